/*
 * Tests helpers from the util package under HostRunner: URL correction for subtitle links, copying
 * one zip entry at a time from a shared stream, and the debug-log cycle. That cycle enables
 * debugging, sends the logs as a zip and then cleans them up. The log test listens on the app's
 * EventBus through Receiver. It waits up to ten seconds on Receiver's latch for the
 * SendLogToDevelopersDone event before it checks the started activity and the zip.
 */
package cz.alrino.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import cz.alrino.android.tvprogram.events.SendLogToDevelopersDone;
import cz.alrino.android.tvprogram.service.EventBus;
import eu.inmite.android.fw.SL;

/**
 * The Config annotation makes Robolectric create a plain Application instead of the app's own
 * application class.
 */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class UtilTest {

	// subtitle URLs as they come from the server
	@Test
	public void subtitleUrlIsCorrected() {
		// Surrounding spaces are trimmed and a missing scheme becomes http. Spaces, the non-ASCII
		// letter and the pipe are percent-encoded as UTF-8, while = and & in the query are kept.
		assertEquals("http://host/a%20b/%C5%BE.xml?x=1&y=%7C", UrlCorrector.convertURL(" host/a b/ž.xml?x=1&y=| "));
		// An https URL keeps its scheme, and the existing escape %41 is not encoded again.
		assertEquals("https://host/p%41", UrlCorrector.convertURL("https://host/p%41"));
		// A URL starting with // gets http in front.
		assertEquals("http://host/p", UrlCorrector.convertURL("//host/p"));
	}

	// the backup restore copies entry after entry from one zip stream
	@Test
	public void copyTakesOneZipEntryAndLeavesTheStreamOpen() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream in try-with-resources finishes the archive before its bytes
		// are read.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String name : new String[] {"a", "b"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write((name + name).getBytes());
			}
		}
		final File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// The whole loop shares one ZipInputStream. Each getNextEntry moves it to the next entry's
		// data.
		final ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			// copy must read only to the end of the current entry and leave the stream open. A
			// closed ZipInputStream throws on the next getNextEntry.
			FileCopyStream.copy(in, new File(dir, entry.getName()));
		}
		// Each file holds exactly its own entry's bytes, so no data crossed between entries.
		assertEquals("aa", StreamUtil.streamToString(new FileInputStream(new File(dir, "a"))));
		assertEquals("bb", StreamUtil.streamToString(new FileInputStream(new File(dir, "b"))));
	}

	/**
	 * EventBus subscriber that keeps the received event and releases the latch.
	 */
	public static class Receiver {
		/**
		 * A count of one, so the first event releases any waiter.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		SendLogToDevelopersDone event;

		@Subscribe
		public void onDone(SendLogToDevelopersDone e) {
			event = e;
			latch.countDown();
		}
	}

	// debug mode preference: logs kept while debugging is on, sent as a zip, cleaned afterwards
	@Test
	public void logsAreKeptSentAsZipAndCleaned() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Log file in the logging directory, under the name the zip is later expected to contain.
		final File log = new File(DebugUtils.getLoggingDirectory(app), "tvprogram.logcat");
		FileUtils.writeTextFile(log, "line\n", true);
		DebugUtils.enableDebuggingProgrammatically(app, true);
		// Cleaning while debugging is enabled must keep both the log and the enable marker.
		DebugUtils.clean(app);
		assertTrue(log.exists() && DebugUtils.existsDebugEnableFile(app));

		final Receiver receiver = new Receiver();
		// Registered on the app's EventBus from SL before sendLogs is called, so the done event
		// reaches it.
		SL.get(app, EventBus.class).register(receiver);
		DebugUtils.sendLogs(app);
		assertTrue(receiver.latch.await(10, TimeUnit.SECONDS));
		assertTrue(receiver.event.isSuccess());
		// The started activity wraps the send intent as EXTRA_INTENT. That intent's EXTRA_STREAM
		// URI points at logs.zip.
		final Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("logs.zip", uri.getLastPathSegment());
		// The zip in the cache directory holds exactly one entry, the log file.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app.getCacheDir(), "logs.zip")))) {
			assertEquals("tvprogram.logcat", zip.getNextEntry().getName());
			assertNull(zip.getNextEntry());
		}

		// Disabling debugging leaves the zip in place. Only the clean that follows removes both
		// the log and the zip.
		DebugUtils.enableDebuggingProgrammatically(app, false);
		assertTrue(DebugUtils.existsZipFile(app));
		DebugUtils.clean(app);
		assertFalse(log.exists() || DebugUtils.existsZipFile(app));
	}
}
