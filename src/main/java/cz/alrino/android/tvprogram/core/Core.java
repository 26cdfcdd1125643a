/*
 * Process-wide singleton that holds the application context, a weak reference to the latest
 * activity, and lazily built shared helpers: the database helper, the data provider and two image
 * loaders, each created under a lock. backup writes internal backup files on a background task
 * and, for an external backup, zips them together with the preferences file into a chosen URI or
 * onto external storage. restoreExternalBackup unpacks such a zip, restores the database and drops
 * the cached Config. The static force methods mark channel data as stale and start a manual
 * update. getInstance(Context) must have received a context before any helper is built, since they
 * all read mContext.
 */
package cz.alrino.android.tvprogram.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.dao.Backup;
import cz.alrino.android.tvprogram.dao.DataProvider;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.imageloader.ImageLoader;
import cz.alrino.android.tvprogram.service.FileLoggerService;
import cz.alrino.android.util.FileCopyStream;
import cz.alrino.android.util.IO;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.utils.ZipUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Core {
	/**
	 * Created eagerly; the context is only filled in by the first getInstance(Context) call.
	 */
	private static Core INSTANCE = new Core();
	private Context mContext = null;
	private WeakReference<Activity> mActvity = null;
	private ImageLoader imageDownloader;
	private ImageLoader imageDownloaderChannels;
	private final Object mImageLoaderLock = new Object();
	private final Object mDbHelperLock = new Object();
	private final Object mDbDataProviderLock = new Object();
	private DbHelper mDb;
	private DataProvider mDataProvider;

	/**
	 * Keeps the first application context for good, but replaces the activity reference whenever a
	 * different Activity is passed. A null context is logged and the instance is returned
	 * unchanged.
	 */
	public static synchronized Core getInstance(Context context) {
		if (context != null) {
			if (INSTANCE.mContext == null) {
				INSTANCE.mContext = context.getApplicationContext();
			}
			// The equals check avoids allocating a new weak reference when the same activity calls
			// again.
			if (context instanceof Activity && (INSTANCE.mActvity == null || !context.equals(INSTANCE.mActvity.get()))) {
				INSTANCE.mActvity = new WeakReference<Activity>((Activity) context);
			}
		} else {
			DebugLog.wtf("Core.getInstance(Context) called with null context", new IllegalStateException());
		}
		return INSTANCE;
	}

	public static synchronized Core getInstance() {
		return INSTANCE;
	}

	public DataProvider getDataProvider() {
		synchronized (mDbDataProviderLock) {
			if (mDataProvider == null) {
				// The provider gets this Core, so it shares the same database helper and context.
				mDataProvider = new DataProvider(this);
			}

			return  mDataProvider;
		}
	}

	public ImageLoader getChannelImageLoader() {
		synchronized (mImageLoaderLock) {
			if (imageDownloaderChannels == null) {
				// Channel icons use their own cache directory, are rescaled to the channel image
				// dimensions, and the cache is tagged with the config's current channels version.
				imageDownloaderChannels = new ImageLoader(mContext, "channelsIcons");
				final int width = mContext.getResources().getDimensionPixelSize(R.dimen.channel_image_width);
				final int height = mContext.getResources().getDimensionPixelSize(R.dimen.channel_image_height);
				imageDownloaderChannels.setRescaleSize(width, height);
				imageDownloaderChannels.setCacheVersion(getConfig().getCurrentChannelsVersion());
			}

			return imageDownloaderChannels;
		}
	}

	public ImageLoader getImageLoader() {
		synchronized (mImageLoaderLock) {
			if (imageDownloader == null) {
				imageDownloader = new ImageLoader(mContext, "images");
				// A memory cache size of 0 is set for the general image loader, unlike the channel
				// loader, which keeps the default.
				imageDownloader.setMemoryCacheSize(0);
			}

			return imageDownloader;
		}
	}

	public Config getConfig() {
		return SL.get(Config.class);
	}

	public DbHelper getDbHelper() {
		return getDbHelper(false);
	}

	public DbHelper getDbHelper(boolean checkDbIntegrity) {
		synchronized (mDbHelperLock) {
			// A closed helper is replaced, so callers that closed the database get a fresh one on
			// the next call.
			if (mDb == null || !mDb.isOpen()) {
				mDb = new DbHelper(mContext.getApplicationContext());
			}

			// The integrity check runs only when requested. A failing check deletes the whole
			// "tvprogram.db" file, so every stored row is lost and the new helper starts from an
			// empty database.
			if (checkDbIntegrity && !mDb.isOK()) {
				// database is corrupted, remove it and create a new one
				FirebaseAnalytics.getInstance(mContext).logEvent("error_db_integrity", null);
				mDb.close();
				mContext.deleteDatabase("tvprogram.db");
				mDb = new DbHelper(mContext.getApplicationContext());
			}

			return mDb;
		}
	}

	public Activity getCurrentActivity() {
		// Returns null when no activity was ever passed in or the last one has been
		// garbage-collected.
		return mActvity == null ? null : mActvity.get();
	}

	public Context getApplicationContext() {
		return mContext;
	}

	public void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	public void backup() {
		backup(false);
	}

	public void backup(boolean external) {
		backup(external, null);
	}

	@SuppressLint("StaticFieldLeak")
	public void backup(final boolean external, final Uri targetFile) {
		DebugLog.i("Core.backup() - perform backup");

		// The background task captures external and targetFile; onPostExecute runs on the main
		// thread, so toasts are shown there.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// currentThreadTimeMillis counts only time this thread spent running, so the
					// reported timing leaves out time the thread spent waiting.
					long start = SystemClock.currentThreadTimeMillis();
					// make data backup
					new Backup(mContext).makeBackup();
					// request to backup app data
					new BackupManager(mContext).dataChanged();

					if (external) {
						AHelper.sendTiming("operation", SystemClock.currentThreadTimeMillis() - start, "backup-manual",
								null);
						String filenameChannels = mContext.getFileStreamPath("backup_fav_channels").getAbsolutePath();
						String filenameFavPrograms = mContext.getFileStreamPath("backup_fav_programs").getAbsolutePath();
						String filenameCustomNumbers = mContext.getFileStreamPath("backup_channel_numbers").getAbsolutePath();

						File prefFile = getMainPreferenceFile();
						// The preferences file is added as a fourth entry only when it exists;
						// otherwise the zip holds the three favourites and numbering files.
						String fileNames[] = {filenameChannels, filenameFavPrograms, filenameCustomNumbers};
						if (prefFile.exists()) {
							fileNames = new String[]{filenameChannels, filenameFavPrograms, filenameCustomNumbers, prefFile.getAbsolutePath()};
						}
						if (targetFile != null) {
							ZipUtil.compress(fileNames, targetFile, mContext);
						} else {
							// Without a target URI the zip goes to a fixed file at the root of
							// external storage.
							ZipUtil.compress(fileNames, Environment.getExternalStorageDirectory().getAbsolutePath() + "/TVProgram.bck");
						}
					} else {
						AHelper.sendTiming("operation", SystemClock.currentThreadTimeMillis() - start, "backup", null);
					}

					DebugLog.d("Core.backup() - DONE");
					return true;
				} catch (Exception e) {
					AHelper.sendException("Backup Failed", false);
					AHelper.sendEvent("error", "backupFailed", e.getMessage(), 0);
					DebugLog.wtf("Core.backup() - failed", e);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Automatic backups finish silently; only external backups report the result to
				// the user.
				if (!external) return;

				if (result) {
					Toast.makeText(mContext, R.string.pref_backup_perform_done, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.pref_backup_perform_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	public File getMainPreferenceFile() throws IOException {
		// Shared preferences sit next to the files directory, and getCanonicalFile resolves the
		// ".." so the path has no relative parts.
		File prefFileFolder = new File(mContext.getFilesDir(), "../shared_prefs").getCanonicalFile();
		String prefFileName = mContext.getPackageName() + "_preferences.xml";
		return new File(prefFileFolder, prefFileName);
	}

	/**
	 * Builds a Storage Access Framework "create document" request whose result URI can be passed
	 * to backup(true, uri).
	 */
	public Intent createBackupUriByByStorageAccessFrameworkIntent() {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/bck");
		intent.putExtra(Intent.EXTRA_TITLE, "TVProgram" + ".bck");
		return intent;
	}

	/**
	 * restore Tv program backup from user manually selected file using Storage Access Framework
	 */
	public boolean restoreExternalBackup(Uri uri) {
		long start = SystemClock.currentThreadTimeMillis();
		try {
			// Becomes true as soon as at least one recognised entry has been extracted; it decides
			// between the success and failure toast.
			boolean done = false;

			// restore backup data
			String prefFileName = mContext.getPackageName() + "_preferences.xml";
			File prefFileFolder = new File(mContext.getFilesDir(), "../shared_prefs").getCanonicalFile();

			ZipInputStream zin = null;
			FileInputStream fis = null;

			ParcelFileDescriptor parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "r");
			// A null descriptor returns false without a toast.
			if (parcelFileDescriptor == null) {
				return false;
			}
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			fis = new FileInputStream(fileDescriptor);

			zin = new ZipInputStream(fis);

			try {
				// extract all files
				ZipEntry ze = null;
				File backupFile = null;
				while ((ze = zin.getNextEntry()) != null) {
					// Entries are matched by exact name, and any other entry in the zip is
					// skipped.
					if (prefFileName.equals(ze.getName())) {
						backupFile = new File(prefFileFolder, prefFileName);
						// The old file is deleted first so the copy does not mix with existing
						// content.
						if (backupFile.exists()) {
							boolean deleted = backupFile.delete();
							DebugLog.v("Core.restoreExternalBackup - prefs file deleted: " + deleted);
						}
						DebugLog.v("Core.restoreExternalBackup - unzipping: " + ze.getName() + " to " + backupFile.getAbsolutePath());
						FileCopyStream.copy(zin, backupFile);
						done = true;
					}
					// These three names are the same files that backup writes through
					// getFileStreamPath, so a restore puts them back where the next makeBackup or
					// restoreBackup reads them.
					if ("backup_fav_channels".equals(ze.getName()) || "backup_fav_programs".equals(ze.getName()) || "backup_channel_numbers".equals(
							ze.getName())) {

						File fileInDir = mContext.getFileStreamPath(ze.getName());
						if (fileInDir.exists()) {
							fileInDir.delete();
						}
						DebugLog.v("Core.restoreExternalBackup - unzipping: " + ze.getName() + " to " + fileInDir.getAbsolutePath());
						FileCopyStream.copy(zin, fileInDir);
						done = true;
					}
				}

				// restore backup to DB
				Backup backup = new Backup(mContext);
				// The database restore and the Config reset run even when no recognised entry was
				// found.
				backup.restoreBackup(true);

				// mark config data as obsolete
				// so on next config call it imports data from DB
				SL.killService(Config.class);
				// the cached preferences re-read the restored file (it changed on disk)
				mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

				// repaint program list
				ProgramListActivity.forceReloadProgram();

				// At this point the database and Config have been reset whatever the result; only
				// the toast and return value depend on done.
				if (done) {
					AHelper.sendTiming("operation", SystemClock.currentThreadTimeMillis() - start, "restore-manual", null);

					Toast.makeText(mContext, R.string.pref_backup_restore_done, Toast.LENGTH_SHORT).show();
					return true;
				}

				Toast.makeText(mContext, R.string.pref_backup_restore_failed, Toast.LENGTH_SHORT).show();
				return false;
			} finally {
				IO.close(fis);
				parcelFileDescriptor.close();
				zin.close();
			}
		} catch (IOException e) {
			AHelper.sendEvent("error", "restore manual backup", e.getMessage(), null);
			DebugLog.e("Restore external backup file failed", e);
			Toast.makeText(mContext, R.string.pref_backup_restore_failed, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	public boolean isDocumentAppAvailable() {
		boolean found;
		try {
			// Only checks that the documents UI package is installed, not whether it is enabled.
			mContext.getPackageManager().getApplicationInfo("com.android.documentsui", 0);
			found = true;
		} catch (PackageManager.NameNotFoundException ignore) {
			found = false;
		}
		return found;
	}

	public boolean isEnableDocumentsRequired() {
		boolean required;
		try {
			// Returns true only when the package is installed but disabled; a missing package
			// returns false.
			required = !mContext.getPackageManager().getApplicationInfo("com.android.documentsui", 0).enabled;
		} catch (PackageManager.NameNotFoundException ignore) {
			required = false;
		}
		return required;
	}

	//region Static forceUpdateChannels methods
	public static void forceReloadEverything() {
		// Wipes all stored programs, marks every channel as stale, clears channel icons if that
		// loader exists, then starts a manual update; a failure at any step is logged and the
		// remaining steps are skipped.
		try {
			SL.get(FileLoggerService.class).logToExternalFile("call forceReloadEverything");
			Core core = Core.getInstance();
			DbHelper db = core.getDbHelper();
			db.truncateProgram();

			// delete all channels metadata cached info
			// next update reload all data (icons, names)
			db.markAllChannelsAsOld();

			// delete images for channels to be reloaded
			if (core.imageDownloaderChannels != null) { // the loader may not have been created yet
				core.imageDownloaderChannels.clearCache();
			}

			// asynchronously reload program and channels info
			UpdateWorker.manualUpdate(core.getApplicationContext(), true);
		} catch (Exception e) {
			DebugLog.wtf("Core.forceReloadEverything() failed", e);
		}
	}

	/**
	 * force next update program to bring data about channels
	 */
	public static void forceUpdateChannels() {
		// Unlike forceReloadEverything, this keeps stored programs and icons and only marks
		// channels stale before the update.
		try {
			SL.get(FileLoggerService.class).logToExternalFile("call forceUpdateChannels");
			Core core = Core.getInstance();
			DbHelper db = core.getDbHelper();

			// delete all channels metadata cached info
			// next update reload all data (icons, names)
			db.markAllChannelsAsOld();

			UpdateWorker.manualUpdate(core.getApplicationContext(), true);
		} catch (Exception e) {
			DebugLog.wtf("Core.forceUpdateChannels() failed", e);
		}
	}

	//endregion


	@Override
	protected void finalize() throws Throwable {
		// Only logs; it adds no cleanup.
		super.finalize();
		DebugLog.d("Finalize tracker");
	}
}
