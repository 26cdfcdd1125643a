package eu.inmite.android.fw.interfaces;

/**
 * A service that SL calls on every lookup, not only on creation.
 */
public interface IGetInstanceInit {
	void getInstanceInit();
}
