/*
 * Tests favourite-programme reminders on a database holding only channel 2, with the framework
 * clock pinned to the current whole second. favorite stores a programme through DbHelper, marks it
 * with FavoriteProgramManager, which schedules alarms, and reads it back. alarms returns those
 * alarms from the shadow AlarmManager in sorted order. The tests fire the alarms' saved intents
 * into FavoriteProgramNotificationManager.onReceive by hand, then check the notifications, their
 * tap and action intents, the quiet hours, and what each action does to the server and the
 * database.
 */
package cz.alrino.android.tvprogram.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.host.HostRunner;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;

/**
 * Favourite-programme reminders: the alarms before a favourite, the notification they post and its
 * actions.
 */
@RunWith(HostRunner.class)
public class FavoriteProgramReminderTest {
	/**
	 * Milliseconds in one minute.
	 */
	private static final long MIN = 60000;
	private final StubServer mServer = new StubServer();
	private Context mCtx;
	private DbHelper mDb;
	private long mNow;

	@Before
	public void setUp() throws Exception {
		mServer.start();
		mCtx = RuntimeEnvironment.getApplication();
		// the app's services outlive a test here: Config reads this test's preferences
		SL.killService(Config.class);
		SL.get(Config.class).setServerUrl(mServer.baseUrl()).setChannelIconUrl(mServer.baseUrl() + "loga/");
		// Lets the shadow AlarmManager accept exact alarms.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		mDb = Core.getInstance().getDbHelper();
		// Starts with no favourites and no programmes, so the alarm counts below come only from
		// this test.
		mDb.clearFavoriteProgramsItems();
		mDb.truncateProgram();
		Channel channel = new Channel();
		channel.setId(2);
		channel.setName("Dvojka");
		channel.setImage("2.png");
		mDb.updateOrAddChannelItem(channel, 0);
		// Cut to whole seconds because programmes store their start in seconds (start / 1000), so
		// getStartInMillis matches the times the tests compute.
		mNow = System.currentTimeMillis() / 1000 * 1000;
		// the framework's clock (Time.setToNow) at the real time, as the programmes are
		SystemClock.setCurrentTimeMillis(mNow);
	}

	@After
	public void tearDown() {
		mServer.stop();
		SL.killService(Config.class);
	}

	/** A programme of channel 2 as the database has it. */
	private Program stored(String name, long start) {
		Program p = new Program();
		p.setChannelId(2);
		p.setName(name);
		p.setRecordable(true);
		p.setStartSql(start / 1000);
		// The programme ends 3600 seconds, one hour, after it starts. It is read back by channel
		// and start to get the id the database gave it.
		p.setEndSql(start / 1000 + 3600);
		mDb.addNewProgramItem(DateTimeUtil.getDate(0), p);
		return mDb.getProgram(2, start);
	}

	private Program favorite(String name, long start) {
		new FavoriteProgramManager(mCtx).addToFavoriteOnce(stored(name, start), null);
		// Read again to pick up the favourite id and favourite state that were just set.
		return mDb.getProgram(2, start);
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(mCtx.getSystemService(AlarmManager.class)).getScheduledAlarms());
		// A null comparator uses the alarms' natural order, and the indices below rely on it
		// following trigger time.
		alarms.sort(null);
		return alarms;
	}

	private static Intent saved(PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent();
	}

	private NotificationManager notifications() {
		return mCtx.getSystemService(NotificationManager.class);
	}

	@Test
	public void aFavouriteDueSoonIsRemindedAndTheReminderOpensItsDetail() {
		Program news = favorite("Četníci", mNow + 60 * MIN);
		Program film = favorite("Poslední léto", mNow + 120 * MIN);
		// defaults: the status bar 30 minutes before, the sound 3 minutes before, then the next planning
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
		// News at now+60 min gives alarms at now+30 min−1 s, now+57 min−1 s and now+60 min+2 s.
		// Film at now+120 min adds three more, six in all, and its earliest, at now+90 min−1 s, is
		// index 3.
		long[] expected = {30 * MIN - 1000, 3 * MIN - 1000, -2000};
		for (int i = 0; i < 3; i++) {
			assertEquals(news.getStartInMillis() - expected[i], alarms.get(i).getTriggerAtMs());
		}
		assertEquals(6, alarms.size());

		// Firing the earliest alarm's saved intent posts the reminder for news under its favourite
		// id.
		new FavoriteProgramNotificationManager().onReceive(mCtx, saved(alarms.get(0).operation));
		Notification n = shadowOf(notifications()).getNotification(news.getFavoriteId());
		assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith("Četníci"));
		Intent tap = saved(n.contentIntent);
		assertEquals(ProgramDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(news.getStartInMillis(), tap.getLongExtra("start", 0));
		assertEquals(2, tap.getIntExtra("channel", 0));

		// each reminder opens its own programme
		new FavoriteProgramNotificationManager().onReceive(mCtx, saved(alarms.get(3).operation));
		Notification other = shadowOf(notifications()).getNotification(film.getFavoriteId());
		// the next planning schedules both again while their notifications are shown
		new FavoriteProgramNotificationManager().onReceive(mCtx, saved(alarms.get(2).operation));
		// Read after the replanning, each notification's tap must still carry its own programme's
		// start, not the other's.
		assertEquals(film.getStartInMillis(), saved(other.contentIntent).getLongExtra("start", 0));
		assertEquals(news.getStartInMillis(), saved(n.contentIntent).getLongExtra("start", 0));
	}

	@Test
	public void aReminderAfterTheStartKeepsAProgrammeThatIsOnAndPastRemindersAreSkipped() {
		mCtx.getSharedPreferences(mCtx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString("notification_time_before_1", "-1").putString("notification_time_before_2", "-5").commit();
		Program running = favorite("Reportéři", mNow - 2 * MIN);
		favorite("Pohádka", mNow - 10 * MIN);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		assertEquals(running.getStartInMillis() + 5 * MIN + 1000, alarms.get(0).getTriggerAtMs());
		assertEquals(running.getStartInMillis() + 5 * MIN + 2000, alarms.get(1).getTriggerAtMs());
	}

	@Test
	public void quietHoursSilenceTheReminder() {
		Program p = favorite("Četníci", mNow + 60 * MIN);
		Time now = new Time();
		now.setToNow();
		// Minutes since midnight, from 0 to 1439.
		int minute = now.hour * 60 + now.minute;
		Config config = SL.get(Config.class);
		FavoriteProgramNotificationManager manager = new FavoriteProgramNotificationManager(mCtx);

		// The window runs from 10 minutes before now to 10 minutes after and wraps at midnight: at
		// minute 5 it is 1435 to 15. Inside it, GROUP_ALERT_SUMMARY stops the notification from
		// alerting on its own.
		config.setNotificationSoundMuteInterval(true, (minute + 1430) % 1440, (minute + 10) % 1440);
		manager.createStatusBarNotification(p, true);
		assertEquals(Notification.GROUP_ALERT_SUMMARY, shadowOf(notifications()).getNotification(p.getFavoriteId()).getGroupAlertBehavior());

		// A window that starts 10 minutes from now does not include now, so the notification
		// alerts with GROUP_ALERT_ALL.
		config.setNotificationSoundMuteInterval(true, (minute + 10) % 1440, (minute + 20) % 1440);
		manager.createStatusBarNotification(p, true);
		assertEquals(Notification.GROUP_ALERT_ALL, shadowOf(notifications()).getNotification(p.getFavoriteId()).getGroupAlertBehavior());
	}

	@Test
	public void theReminderRecordsTheProgrammeOrRemovesTheFavourite() throws Exception {
		// The server recognises this token, so the record action's request is signed in.
		SL.get(Config.class).setLoginToken(StubServer.ID_TOKEN);
		stored("Zprávy", mNow); // the programme's id is not its favourite's
		Program p = favorite("Četníci", mNow + 60 * MIN);
		FavoriteProgramNotificationManager manager = new FavoriteProgramNotificationManager(mCtx);

		manager.createStatusBarNotification(p, false);
		// actions[1] records the programme and actions[0] removes the favourite, as the checks
		// below show.
		Notification.Action[] actions = shadowOf(notifications()).getNotification(p.getFavoriteId()).actions;
		new FavoriteProgramNotificationManager().onReceive(mCtx, saved(actions[1].actionIntent));
		// Polls for up to 20 seconds, idling the main looper, because the record request's toast
		// arrives later.
		for (long end = System.currentTimeMillis() + 20000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(mCtx.getString(R.string.recording_planned), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(notifications()).getNotification(p.getFavoriteId()));

		// Posted again because recording removed it. The old actions array is reused, so its
		// intents must still point to this favourite.
		manager.createStatusBarNotification(p, false);
		new FavoriteProgramNotificationManager().onReceive(mCtx, saved(actions[0].actionIntent));
		assertNull(shadowOf(notifications()).getNotification(p.getFavoriteId()));
		assertFalse(mDb.getProgram(2, p.getStartInMillis()).isFavorite());
		// Removing the favourite also removes its alarms, and this programme was the only one with
		// any.
		assertTrue(alarms().isEmpty());
	}
}
