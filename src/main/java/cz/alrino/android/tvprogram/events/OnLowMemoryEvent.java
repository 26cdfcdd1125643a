/*
 * Event carrying no data, recognised by its type alone.
 */
package cz.alrino.android.tvprogram.events;

public class OnLowMemoryEvent implements IEvent {

}
