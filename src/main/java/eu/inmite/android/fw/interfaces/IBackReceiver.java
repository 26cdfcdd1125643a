package eu.inmite.android.fw.interfaces;

/**
 * Receives back presses from its host; returns true when it consumed the press.
 */
public interface IBackReceiver {
	boolean onBackPressed(boolean byRealBackButton);
}
