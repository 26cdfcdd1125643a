/*
 * Schedules and shows reminder notifications for favorite TV programs. checkAndInit cancels
 * earlier alarms, loads upcoming favorites from the database and, for each one, sets up to three
 * AlarmManager alarms: a status-bar reminder, a sound reminder and a re-planning event shortly
 * after the program starts. Every alarm broadcasts back into onReceive of this same receiver,
 * where the "EXTRA_TYPE" extra picks the branch. The notification branches look favorites up by
 * start time and build notifications whose remove-favorite and record actions also broadcast back
 * here. The mContext and mConfig fields must be set by the Context constructor or by onReceive
 * before any other instance method runs.
 */
package cz.alrino.android.tvprogram.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.AbstractApiService;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.CallApiListener;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.api.RecordingAddRequest;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.util.ImageUtils;

import eu.inmite.android.fw.SL;

public class FavoriteProgramNotificationManager extends BroadcastReceiver {

	/**
	 * Event type codes travel in the "EXTRA_TYPE" extra and are also appended to the broadcast
	 * action, so PendingIntents of different types that share a request code stay distinct.
	 */
	public static int EVENT_TYPE_NOTIFICATION = 0;

	public static int EVENT_TYPE_ALARM = 1;

	public static int EVENT_TYPE_SCHEDULE_NEXT = 2;

    public static int EVENT_TYPE_REMOVE_FAV = 3;

    public static int EVENT_TYPE_RECORD = 4;

	/**
	 * Shared by all instance methods; the no-arg constructor leaves both null, and onReceive fills
	 * them from its own Context.
	 */
	private Context mContext;
	private Config  mConfig;

	public FavoriteProgramNotificationManager() {}

	public FavoriteProgramNotificationManager(Context ctx) {
		mContext = ctx;
		mConfig = Core.getInstance(mContext).getConfig();
	}

	/**
	 * Re-plans every reminder from scratch: cancelling first means a program that is no longer a
	 * favorite loses its alarms, and the loop then reschedules the current set.
	 */
	public void checkAndInit() {
		
		DebugLog.d("FavoriteProgramManager.checkAndInit() - CALLED");

		try {
			if (mConfig.isNotificationEnabled()) {
				cancelAlarm();
				Program[] nextPrograms = getNextFavoritePrograms();
				// Request codes are the array indexes 0, 1, 2, and so on. cancelAlarm clears only
				// codes 0 to 6, so its loop must cover every index this loop can produce.
				int rc = 0;
				for (Program item : nextPrograms) {
					scheduleAlarmForProgramItem(item, rc++);
				}

				if (nextPrograms.length == 0) {
					DebugLog.d("FavoriteProgramNotificationManager.checkAndInit() - no next favorite program");
				}

			} else {
				DebugLog.d("FavoriteProgramNotificationManager.checkAndInit() - notification disabled");
			}
		} catch (Exception e) {
			DebugLog.wtf("FavoriteProgramNotificationManager.checkAndInit() failed", e);
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Fields are refreshed here because the system may deliver the broadcast to an instance
		// made with the no-arg constructor.
		mContext = ctx;
		mConfig = Core.getInstance(ctx).getConfig();

		DebugLog.d("FavoriteProgramNotificationManager: onReceive(" + intent.getAction() + "), type:" + intent.getIntExtra
				("EXTRA_TYPE", -1) + ", RC: " + intent.getIntExtra("EXTRA_REQUEST_CODE", -1)+", FavID: "+intent.getIntExtra("EXTRA_FAVORITE_ID", -1));

		// When notifications are disabled, every event type is ignored, including remove-favorite
		// and record taps.
		if (mConfig.isNotificationEnabled()) {
            if (intent.getExtras() != null && intent.getExtras().getInt("EXTRA_TYPE") == EVENT_TYPE_NOTIFICATION) {
				// EXTRA_TIME holds the program start in milliseconds from getPendingIntent. Every
				// favorite starting at that instant gets its own notification, keyed by its
				// favorite id.
				for (Program p : getFavoriteProgramsByStartTime(intent.getExtras().getLong("EXTRA_TIME"))) {
					createStatusBarNotification(p, false);
				}
			}

			if (intent.getExtras().getInt("EXTRA_TYPE") == EVENT_TYPE_ALARM) {
				for (Program p : getFavoriteProgramsByStartTime(intent.getExtras().getLong("EXTRA_TIME"))) {
					// Same lookup as above, but the notification is flagged as the sound reminder;
					// it replaces the status-bar one for the same favorite because both use the
					// favorite id.
					createStatusBarNotification(p, true);
				}
			}

			if (intent.getExtras().getInt("EXTRA_TYPE") == EVENT_TYPE_SCHEDULE_NEXT) {
				// Fires shortly after a program starts and plans the next batch of reminders,
				// which keeps the chain of alarms going.
				checkAndInit();
			}

            if (intent.getExtras().getInt("EXTRA_TYPE") == EVENT_TYPE_REMOVE_FAV) {
                // The favorite id doubles as the notification id, because
                // createStatusBarNotification posts with getFavoriteId, so this cancel removes the
                // tapped notification.
                int notificationId = intent.getExtras().getInt("EXTRA_FAVORITE_ID");
                new FavoriteProgramManager(mContext).removeFromFavorite(notificationId);

                // close the current notification in statusbar
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notificationId);
            }

            if (intent.getExtras().getInt("EXTRA_TYPE") == EVENT_TYPE_RECORD) {
                final int notificationId = intent.getExtras().getInt("EXTRA_FAVORITE_ID");
                int channelId = intent.getExtras().getInt("CHANNEL_ID");
                long startTimeMillis = intent.getExtras().getLong("EXTRA_PROGRAM_START_TIMESTAMP");

                // The request is asynchronous; the listener only reports the outcome through
                // toasts that use mContext.
                SL.get(ApiService.class).callApi(new RecordingAddRequest(channelId, startTimeMillis, false), new CallApiListener<Void, Void>() {
                    @Override
                    public void onApiCallResponse(Void result) {
                        // force reload programList for proper displaying of recording in list
                        ProgramListActivity.forceReloadProgram();
                        // Reached only when the recording request succeeds.
                        Toast.makeText(mContext, R.string.recording_planned, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onApiCallRequestError(ApiException error) {
                        CharSequence msg = mContext.getString(R.string.error_operation_failed);
                        // A server-supplied user message, when present, replaces the generic
                        // failure text.
                        if (error instanceof ServerApiError && ((ServerApiError) error).getUserMessage() != null) {
                            msg = ((ServerApiError) error).getUserMessage();
                        }
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onApiCallConnectionError(AbstractApiService.Error error) {
                        Toast.makeText(mContext, error.getUserMessage(), Toast.LENGTH_LONG).show();
                    }
                });

                // close the current notification in statusbar
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Runs right after the request is dispatched, not after its response, so the
                // notification disappears even when recording fails.
                manager.cancel(notificationId);
            }
		}
	}

	/**
	 * Returns an empty array on any database error, so callers can loop over the result without a
	 * null check.
	 */
	private Program[] getFavoriteProgramsByStartTime(long startTime) {
		Program[] favoriteProgramItems = new Program[0];
		DbHelper dbHelper = Core.getInstance().getDbHelper();
		try {
			favoriteProgramItems = dbHelper.getFavoriteProgramsByStartTime(startTime);
		} catch (Exception e) {
			DebugLog.w("FavoriteProgramNotificationManager.getFavoriteProgramsByStartTime() failed", e);
		}

		return favoriteProgramItems;
	}
	
	private Program[] getNextFavoritePrograms() {
		Program[] favoriteProgramItems = new Program[0];
		DbHelper dbHelper = Core.getInstance().getDbHelper();
		try {
			// The window starts overlap milliseconds before now, so a program that has just begun
			// stays included while its after-start reminders are still pending. For example, a
			// sound offset of -5 minutes moves the start back to now minus 5 minutes.
			favoriteProgramItems = dbHelper.getFavoriteProgramsFrom(System.currentTimeMillis() - getOverlapTimeInMs(), 7);
		} catch (Exception e) {
			DebugLog.w("FavoriteProgramNotificationManager.getNextFavoritePrograms() failed", e);
		}
		return favoriteProgramItems;
	}

	/**
	 * Cancels by rebuilding matching PendingIntents. Matching compares the request code and the
	 * intent's action and component but not its extras, so passing a null program is enough.
	 */
	private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 7; i++) {
            alarmManager.cancel(getPendingIntent(EVENT_TYPE_NOTIFICATION, null, i));
            alarmManager.cancel(getPendingIntent(EVENT_TYPE_ALARM, null, i));
            alarmManager.cancel(getPendingIntent(EVENT_TYPE_SCHEDULE_NEXT, null, i));
        }
	}

	/**
	 * Each alarm time is computed as start minus an offset in minutes plus a few seconds;
	 * normalize(true) carries any underflow into hours and days. A negative offset yields a time
	 * after the start.
	 */
	private void scheduleAlarmForProgramItem(Program programItem, int requestCode) {

		DebugLog.d("FavoriteProgramNotificationManager.scheduleAlarmForProgramItem(" + programItem + ") - RC: " + requestCode);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		final Time currentTime = new Time();
		currentTime.setToNow();

		final Time timeStartInStatusBar = new Time(programItem.getStart());
		
		Intent intent = ProgramDetailActivity.getProgramDetailActivityIntent(mContext, programItem);
		// Opens the program detail screen. It is only passed as the alarm-clock show intent, used
		// when alarm-style scheduling is allowed.
		PendingIntent pendingIntentOnClick = PendingIntent.getActivity(mContext, programItem.getFavoriteId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (mConfig.isTimeBeforeStatusNotificationSet()) {
			// Example: a start of 20:00:00 with 10 minutes gives 19:50:01. A time already past
			// gets no status-bar alarm.
			timeStartInStatusBar.minute -= mConfig.getMinutesBeforeStatusBarNotification();
			timeStartInStatusBar.second += 1;
			timeStartInStatusBar.normalize(true);

			if (timeStartInStatusBar.after(currentTime)) {
				final PendingIntent intentSB = getPendingIntent(EVENT_TYPE_NOTIFICATION, programItem, requestCode);
				final long startSB = timeStartInStatusBar.toMillis(false);

				compatSetAlarmClock(alarmManager, startSB, intentSB, pendingIntentOnClick);

				DebugLog.d("FavoriteProgramNotificationManager.scheduleAlarmForProgramItem() - time1: " + DateTimeUtil.formatTime(timeStartInStatusBar) + ", intent1:" +
						intentSB);
			}
		}

		// Computed even when no sound reminder is set; the flag check below decides whether it is
		// used.
		final Time timeStart = new Time(programItem.getStart()) ;
		timeStart.minute -= mConfig.getMinutesBeforeSoundNotification();
		timeStart.second += 1;
		timeStart.normalize(true);
		
		if (mConfig.isTimeBeforeSoundNotificationSet() && timeStart.after(currentTime)) {
			final PendingIntent alarmIntent = getPendingIntent(EVENT_TYPE_ALARM, programItem, requestCode);
			long startA = timeStart.toMillis(false);

			compatSetAlarmClock(alarmManager, startA, alarmIntent, pendingIntentOnClick);

			DebugLog.d("FavoriteProgramNotificationManager.scheduleAlarmForProgramItem() - timeStart: " + DateTimeUtil.formatTime(timeStart) + ", intent2:" + alarmIntent);
		}

		// schedule the next planning shortly after the program start (shifted by the overlap time)
		final Time timeStartNext = new Time(programItem.getStart());
		// Example: a start of 20:00:00 with a 5-minute overlap gives 20:05:02. That is one second
		// after the latest possible reminder, 20:05:01 for a -5 offset, so re-planning follows
		// every reminder for this program.
		timeStartNext.second += 2;
		timeStartNext.minute += (getOverlapTimeInMs() / DateUtils.MINUTE_IN_MILLIS);
		timeStartNext.normalize(true);
		
		// Set for every program whether or not any reminder was set. Its null program carries no
		// EXTRA_TIME, and this alarm never gets an alarm-clock show intent.
		final PendingIntent scheduleNextIntent = getPendingIntent(EVENT_TYPE_SCHEDULE_NEXT, null, requestCode);
		long startNext = timeStartNext.toMillis(false);

		compatSetAlarmClock(alarmManager, startNext, scheduleNextIntent, null);
		
		DebugLog.d("FavoriteProgramNotificationManager.scheduleAlarmForProgramItem() - time3: " + DateTimeUtil.formatTime(timeStartNext) + ", intent3:" + scheduleNextIntent);
	}

	/**
	 * Takes the smaller of the two enabled offsets, counting a disabled one as 0, and only a
	 * negative result produces overlap. Example: status 10 and sound -3 gives min -3, which is
	 * 180000 ms; two positive offsets give 0.
	 */
	private long getOverlapTimeInMs() {
		// get the lower value from notification time
		int minTime = Math.min(mConfig.isTimeBeforeStatusNotificationSet() ? mConfig.getMinutesBeforeStatusBarNotification() : 0,
				mConfig.isTimeBeforeSoundNotificationSet() ? mConfig.getMinutesBeforeSoundNotification() : 0);

		if (minTime < 0) {
			return Math.abs(minTime) * DateUtils.MINUTE_IN_MILLIS;
		}

		return 0;
	}

	/**
	 * pending intent
	 */
	private PendingIntent getPendingIntent(int eventType, Program programItem, int requestCode) {
		// Targets this receiver explicitly. FLAG_UPDATE_CURRENT overwrites the extras of a
		// matching existing PendingIntent with this program's values.
		Intent intent = new Intent(mContext, FavoriteProgramNotificationManager.class);
		intent.setAction(mContext.getPackageName() + ".notification." + eventType);
		intent.putExtra("EXTRA_TYPE", eventType);
		if (programItem != null) {
			intent.putExtra("EXTRA_TIME", programItem.getStartInMillis());
			intent.putExtra("EXTRA_PROGRAM_ID", programItem.getId());
			// Read only by the debug log in onReceive.
			intent.putExtra("EXTRA_REQUEST_CODE", requestCode);
		}
		return PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void compatSetAlarmClock(AlarmManager alarmManager, long start, PendingIntent intent, PendingIntent showIntent) {

		// Picks one of three scheduling calls, based on the user's alarm setting and the platform
		// version.
		boolean allowAlarm = mConfig.isNotificationAsAlarmAllowed();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !allowAlarm) {
			// On M and later, without alarm-style permission, the broadcast still fires at the
			// exact time while the device is idle (Doze).
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, intent);
		} else if (showIntent != null && allowAlarm) {
			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(start, showIntent);
			// Alarm-clock alarms are shown to the user as the next alarm, and tapping that opens
			// showIntent, the program detail screen.
			alarmManager.setAlarmClock(alarmClockInfo, intent);
		} else {
			// Reached before M, or when alarms are allowed but no show intent is given, as for the
			// re-planning alarm.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, start, intent);
		}
	}

	protected void createStatusBarNotification(Program programItem, boolean playSound) {

		DebugLog.d("FavoriteProgramNotificationManager.createStatusBarNotification(" + programItem + ")");

		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = ProgramDetailActivity.getProgramDetailActivityIntent(mContext, programItem);
		PendingIntent pendingIntentOnClick = PendingIntent.getActivity(mContext, programItem.getFavoriteId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Config config = Core.getInstance().getConfig();
		String appendText = "";
		if (config.isTimeBeforeStatusNotificationSet() && config.isTimeBeforeSoundNotificationSet()) {
			// When both reminders are enabled, "1. " marks the status-bar reminder and "2. " the
			// sound one, so the user can tell the two apart.
			appendText = playSound ? "2. " : "1. ";
		}

		boolean aboveNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
		boolean aboveOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

		String smallText = programItem.getChannel();
		Channel channel = Core.getInstance().getDbHelper().getChannel(programItem.getChannelId());
		// Prefixes the channel number when it is 0 or more, giving something like "4. " followed
		// by the channel name.
		if (channel != null && channel.getRealChannelNumber() > -1) {
			smallText = channel.getRealChannelNumber() + ". " + smallText;
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
						.setContentIntent(pendingIntentOnClick)
						.setWhen(programItem.getStartInMillis())
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(DateTimeUtil.formatTime(programItem.getStartInMillis())+"  " + programItem.getName() + (aboveNougat ? "" : " - " + smallText))
						.setContentText(appendText + mContext.getString(R.string.notification_content))
						.setTicker(mContext.getString(R.string.notification_ticker))
						.setAutoCancel(true);

		if (aboveNougat) {
			mBuilder.setSubText(smallText);
		}

		// A thumbnail failure, including a missing channel, is only logged; the notification is
		// still posted without a large icon.
		try {
			Bitmap smallIcon = Core.getInstance(mContext).getChannelImageLoader().getBitmapSynchronously(channel);
			int largeIconWidth = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
			int largeIconHeight = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
			Bitmap largeIcon = ImageUtils.resizeBitmapKeepAspectRationAndCenterInside(smallIcon, largeIconWidth, largeIconHeight);
			mBuilder.setLargeIcon(largeIcon);

		} catch (Exception e) {
			DebugLog.e("FavoriteProgramManager.createStatusBarNotification() - load channel thumbnail failed", e);
		}
		
		Config favoriteProgramConfig = Core.getInstance(mContext).getConfig();

		// Muting wins over everything. On Oreo and later the sound and vibration come from the
		// notification channel, so the builder only sets them on older versions.
		if (favoriteProgramConfig.isNotificationSoundMuteEnable()
				&& isMuteTime(favoriteProgramConfig.getFromTimeNotificationSoundMute(), favoriteProgramConfig.getToTimeNotificationSoundMute())) {

			mBuilder.setNotificationSilent();
		} else if (!aboveOreo) {
			try {
				Uri sound = favoriteProgramConfig.getCurrentNotificationSoundUri();
				DebugLog.d("FavoriteProgramNotificationManager.createStatusBarNotification() - sound:" + sound.toString());
				mBuilder.setSound(sound);
			} catch (Exception e) {
				DebugLog.wtf("FavoriteProgramNotificationManager.createStatusBarNotification() failed", e);
			}
			// vibration only for the sound notification or when there is no separate sound notification
			if ((playSound || !favoriteProgramConfig.isTimeBeforeSoundNotificationSet()) && mConfig.isNotificationVibrateEnable()) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				mBuilder.setVibrate(new long[]{100, 400, 400, 200});
			}
		}

		if (playSound) {
			// Priority and lights take effect before Oreo; from Oreo on, the channel importance
			// governs.
			mBuilder.setLights(mContext.getResources().getColor(R.color.brand), 500, 2000);
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
		} else {
			mBuilder.setPriority(Notification.PRIORITY_LOW);
		}

        mBuilder.setCategory(NotificationCompat.CATEGORY_REMINDER);
		mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// remove-favorite action of the notification
        Intent intentFav = new Intent(mContext, FavoriteProgramNotificationManager.class);
        // The distinct action string keeps this intent apart from the scheduled alarm intents. The
        // favorite id serves as request code and as the id later cancelled.
        intentFav.setAction(mContext.getPackageName() + ".notification." + "REMOVE_FAV");
        intentFav.putExtra("EXTRA_TYPE", EVENT_TYPE_REMOVE_FAV);
        intentFav.putExtra("EXTRA_FAVORITE_ID", programItem.getFavoriteId());
        intentFav.putExtra("EXTRA_PROGRAM_ID", programItem.getId());
        PendingIntent pendingIntentFav = PendingIntent.getBroadcast(mContext, programItem.getFavoriteId(), intentFav, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		mBuilder.addAction(R.drawable.ic_channels_favorite_inactive, mContext.getString(R.string.channel_rem_fav), pendingIntentFav);

		// record action of the notification
		if (programItem.isRecordable() && !programItem.isRecording() && favoriteProgramConfig.isUserSignedIn()) {
			Intent intentRecord = new Intent(mContext, FavoriteProgramNotificationManager.class);
			intentRecord.setAction(mContext.getPackageName() + ".notification." + "RECORD");
			intentRecord.putExtra("EXTRA_TYPE", EVENT_TYPE_RECORD);
			intentRecord.putExtra("EXTRA_PROGRAM_ID", programItem.getId());
			intentRecord.putExtra("EXTRA_FAVORITE_ID", programItem.getFavoriteId());
			intentRecord.putExtra("EXTRA_PROGRAM_START_TIMESTAMP", programItem.getStartInMillis());
			intentRecord.putExtra("CHANNEL_ID", programItem.getChannelId());
			PendingIntent pendingIntentRecord = PendingIntent.getBroadcast(mContext, programItem.getId(), intentRecord, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			mBuilder.addAction(R.drawable.ic_record_black_24dp, mContext.getString(R.string.program_record), pendingIntentRecord);
		}

		try {
			// Posting under the favorite id means a later reminder for the same favorite replaces
			// the earlier one.
			mNotificationManager.notify(programItem.getFavoriteId(), mBuilder.build());
		} catch (SecurityException e) {
			DebugLog.wtf("FavoriteProgramNotificationManager.createNotificationChannel() failed", e);
		}
	}

	/**
	 * Compares minutes since midnight, with both ends inclusive; from greater than to means the
	 * range wraps past midnight. Example: 1320 (22:00) to 420 (07:00) matches 23:30 (1410) but not
	 * 12:00 (720). If from equals to, only that one minute matches.
	 */
	private static boolean isMuteTime(int from, int to) {
		Time time = new Time();
		time.setToNow();
		final int curTime = time.hour * 60 + time.minute;

		if (from <= to) {
			return from <= curTime && curTime <= to;
		} else {
			return curTime >= from || curTime <= to;
		}
	}

	/**
	 * Shared by the builder, the channel setup and the settings screen, so all three must use the
	 * same value.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "tvp_fav_program";

	/**
	 * Create the NotificationChannel, but only on API 26+ because
	 * the NotificationChannel class is new and not in the support library
	 */
	public static void createNotificationChannel(Context ctx) {
		// Once a channel exists, the system keeps its sound, vibration and importance as first set
		// or as the user changed them. Calling this again only updates the name and description.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);

			// Create the NotificationChannel
			String name = ctx.getString(R.string.menu_favProgram);
			String description = ctx.getString(R.string.notification_content);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			channel.setDescription(description);

			Config config = SL.get(Config.class);

			// Turn on notification channel sound
			AudioAttributes att = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
			// The sound is read from Config when the channel is created, so a later change in
			// Config does not reach an existing channel.
			channel.setSound(config.getCurrentNotificationSoundUri(), att);

			// Turn on notification channel vibration
			channel.setVibrationPattern(new long[] { 100, 400, 400, 200});

			// notification on lock screen
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// Turn on notification light
			channel.setLightColor(ctx.getResources().getColor(R.color.brand));

			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void openNotificationSettings(Context ctx) {
		// Opens the system settings page for this one channel, where the user can change its sound
		// and vibration.
		Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, NOTIFICATION_CHANNEL_ID);
		ctx.startActivity(intent);
	}

	public static boolean isNotificationUriIncorrect(Uri sound) {
		// Only on N and later, and only a file: URI whose path lies outside /system, counts as
		// incorrect. Content URIs and files under /system pass.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "file".equals(sound.getScheme()) && !sound.getPath().startsWith("/system");
	}

	/**
	 * Posts a sound-style notification for each upcoming favorite immediately, skipping the alarms
	 * and the notifications-enabled check.
	 */
	public void showDebugNotification() {
		Program[] programs = getNextFavoritePrograms();

		for (Program p : programs) {
			createStatusBarNotification(p, true);
		}
	}

}
