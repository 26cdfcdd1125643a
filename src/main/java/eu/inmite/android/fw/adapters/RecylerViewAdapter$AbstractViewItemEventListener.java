package eu.inmite.android.fw.adapters;

/**
 * Implements none of the callbacks; concrete subclasses must supply all three.
 */
public abstract class RecylerViewAdapter$AbstractViewItemEventListener<T> implements RecylerViewAdapter$ViewItemEventListener<T> {
}
