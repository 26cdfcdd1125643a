package eu.inmite.android.fw.helper;

import java.lang.ref.WeakReference;

/**
 * A weak reference that equals another one to the same referent, so lists of them can be
 * searched by the object they hold.
 */
public class BetterWeakReference<T> extends WeakReference<T> {

	public BetterWeakReference(T referent) {
		super(referent);
	}

	@Override
	public boolean equals(Object o) {
		final Object referent = get();
		return o == this || o instanceof BetterWeakReference && referent != null && referent.equals(((BetterWeakReference<?>) o).get());
	}

	@Override
	public int hashCode() {
		final Object referent = get();
		return referent == null ? 0 : referent.hashCode();
	}
}
