package eu.inmite.android.fw.interfaces;

/**
 * Content that can reload its data on demand.
 */
public interface IRefreshable {
	void refresh();
}
