package eu.inmite.android.fw.interfaces;

/**
 * Adapter interface for defining destroy method for cleaning resources
 */
public interface IDestroyable {
	/**
	 * Method for clearing resources. <br />
	 * For Example removing listeners, Opened files, ThreadPoolExecutor, etc.
	 */
	void destroy();
}
