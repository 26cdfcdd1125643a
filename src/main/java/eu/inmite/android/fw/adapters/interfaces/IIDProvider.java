package eu.inmite.android.fw.adapters.interfaces;

/**
 * ID provider used by adapters for generate stable ID
 */
public interface IIDProvider {
	/**
	 * Function for generate stable ID
	 *
	 * @return stable unique ID
	 */
	public long getId();
}
