package cz.alrino.android.tvprogram.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cz.alrino.android.tvprogram.AppPreferenceActivity;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;

/**
 * The update as the app runs it against the programme server's stand-in: the boot receiver
 * schedules the periodic update (every 8 hours for a user who opened a screen lately), the menu's
 * reload runs UpdateWorker at once and fills the database.
 */
@RunWith(HostRunner.class)
public class UpdateWorkerTest {

	@Test
	public void reloadFillsTheDatabaseFromTheServer() throws Exception {
		StubServer server = new StubServer();
		server.start();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			SL.get(Config.class).setServerUrl(server.baseUrl());
			DbHelper db = Core.getInstance().getDbHelper();
			// a favourite channel kept from an older channel list
			Channel fav = new Channel();
			fav.setId(2);
			fav.setName("Dvojka");
			fav.setFavorite(1);
			db.updateOrAddChannelItem(fav, 0);

			new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals(WorkInfo.State.ENQUEUED, await(ctx, "UPDATE_DATA", false).getState());

			Core.forceReloadEverything();
			assertEquals(WorkInfo.State.SUCCEEDED, await(ctx, "UPDATE_DATA_ONE_TIME", true).getState());
			assertEquals(500, db.getChannelsCount());
			Program[] today = db.getProgramsForDay(DateTimeUtil.getDate(0), 2, true, false);
			assertEquals("Zvířata světa", today[0].getName());
			assertTrue(db.isProgramForDay(DateTimeUtil.getDate(1), 2));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aResumedScreenMakesTheScheduledUpdateTheActiveUsersOne() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Robolectric.setupActivity(AppPreferenceActivity.class);
		Channel fav = new Channel();
		fav.setId(2);
		fav.setName("Dvojka");
		fav.setFavorite(1);
		Core.getInstance().getDbHelper().updateOrAddChannelItem(fav, 0);

		new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		WorkInfo update = await(ctx, "UPDATE_DATA", false);
		assertTrue(update.getTags().toString(), update.getTags().contains("REGULAR"));
	}

	/** The unique work once it exists (and has finished, if asked), running the main looper meanwhile. */
	static WorkInfo await(Context ctx, String name, boolean finished) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get();
			if (!infos.isEmpty() && (!finished || infos.get(0).getState().isFinished())) {
				return infos.get(0);
			}
		}
		throw new AssertionError(name + " did not run");
	}
}
