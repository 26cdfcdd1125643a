package eu.inmite.android.fw.interfaces;

/**
 * Marks a class that the service locator (SL) may create and hold as a singleton.
 */
public interface IService {

	/** Releases what the service holds; most services hold nothing. */
	default void close() {}
}
