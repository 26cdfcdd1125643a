package eu.inmite.android.fw.services;

import android.content.Context;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import eu.inmite.android.fw.helper.BetterWeakReference;
import eu.inmite.android.fw.interfaces.IService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Global {@link Handler} running on the main thread to which any message can be sent.<br>
 * Messages are delivered to registered listeners, which are held by weak references,
 * so listeners that were garbage collected are dropped automatically.<br>
 * <br>
 * Register listeners with {@link #addListener(android.os.Handler.Callback)} and
 * unregister them with {@link #removeListener(android.os.Handler.Callback)}.
 */
public class GlobalHandlerService implements Handler.Callback, IService {

	private Handler mhandler;

	/**
	 * Listener lists keyed by message what; a key is dropped once all of its listeners have been
	 * collected.
	 */
	private SparseArray<List<BetterWeakReference<Callback>>> mListenersSpecific = new SparseArray<List<BetterWeakReference<Callback>>>();
    /**
     * Receives every message, after the specific listeners for its what.
     */
    private List<BetterWeakReference<Callback>> mListenersUniversal = new ArrayList<BetterWeakReference<Callback>>();

	Context mContext;

	public GlobalHandlerService(Context context) {
		mContext = context;
		// Bound to the main looper with this object as callback, so every message reaches
		// handleMessage on the UI thread, whichever thread sends it.
		mhandler = new Handler(Looper.getMainLooper(), this);
	}

	/** Sends message in next event loop step. Message is parsed on the UI thread. */
	public final boolean sendMessage(final Message message) {
		return mhandler.sendMessage(message);
	}

	/** Sends message in next event loop step. Message is parsed on the UI thread. */
	public final boolean sendEmptyMessage(final int what) {
		return mhandler.sendEmptyMessage(what);
	}

	/** Sends message after the given delay. Message is parsed on the UI thread. */
	public final boolean sendEmptyMessageDelayed(final int what, final long delayMillis) {
		// The delay runs on the uptime clock, so time spent in deep sleep does not count.
		return mhandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public final void removeMessages(final int what) {
		// Drops only pending messages with this what that have not yet been delivered.
		mhandler.removeMessages(what);
	}

	/**
	 * This is main handler method invoking all listeners with the received Message.
	 * Order of methods responding on message is undefined.
	 */
	@Override public boolean handleMessage(final Message message) {
        // first call any listeners that are interested in specific 'what'
        synchronized (mListenersSpecific) {
            List<BetterWeakReference<Callback>> listeners = mListenersSpecific.get(message.what);
            if (listeners != null) {
                handleListeners(listeners, message);
                // drop the list once all its listeners have been garbage collected
                if (listeners.size() == 0) {
                    mListenersSpecific.remove(message.what);
                }
            }
        }
        // broadcast to universal listeners who listen for every message
        handleListeners(mListenersUniversal, message);
		// Returning true marks every message as handled, so the Handler's own handleMessage is
		// never reached.
		return true;
	}

    private void handleListeners(List<BetterWeakReference<Callback>> listeners, Message message) {
        // send the message to the registered listeners and remove the garbage collected ones
        synchronized (this) {
            // The loop runs over a copy, so a listener added or removed by a callback does not
            // break it with a ConcurrentModificationException; the lock is the one addListener and
            // removeListener take.
            Iterator<BetterWeakReference<Callback>> iterator = new ArrayList<BetterWeakReference<Callback>>(listeners).iterator();
            while (iterator.hasNext()) {
                BetterWeakReference<Callback> weakCallback = iterator.next();
                Callback callback = weakCallback.get();
                if (callback != null) {
                    callback.handleMessage(message);
                } else {
                    listeners.remove(weakCallback);
                }
            }
        }
    }

	/**
	 * Duplicates are detected through the weak references' equals, not through the callbacks
	 * themselves.
	 */
	public synchronized void addListener(final Callback callback) {
		BetterWeakReference<Callback> weakCallback = new BetterWeakReference<Callback>(callback);
		if (!mListenersUniversal.contains(weakCallback)) {
			mListenersUniversal.add(weakCallback);
		}
	}

	public synchronized void removeListener(final Callback callback) {
		mListenersUniversal.remove(new BetterWeakReference<Callback>(callback));
	}
}
