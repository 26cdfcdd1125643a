package eu.inmite.android.fw.adapters.interfaces;

/**
 * Interface for set data to generic view in adapters. {@link #setData(Object)}
 */
public interface ISettableView<T> {
	/**
	 * The main method where implementing will set data to the view
	 *
	 * @param data the object with data
	 */
	public void setData(T data);
}
