package cz.alrino.android.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads named "prefix-N" that run with background priority.
 */
public class LowPriorityThreadFactory implements ThreadFactory {

	private final String mNamePrefix;
	private final AtomicInteger mCount = new AtomicInteger();

	public LowPriorityThreadFactory(String namePrefix) {
		mNamePrefix = namePrefix;
	}

	@Override
	public Thread newThread(final Runnable r) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				r.run();
			}
		}, mNamePrefix + "-" + mCount.incrementAndGet());
	}
}
