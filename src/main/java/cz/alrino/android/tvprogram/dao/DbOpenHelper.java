/*
 * SQLite open helper for "tvprogram.db" at schema version 18. Creation runs the bundled create
 * script. An upgrade drops the program tables, reruns that script, then applies channel and
 * favourite changes for each older version in ascending order. Each step runs in its own
 * transaction, so a later failing step leaves the earlier ones committed. Debug builds copy the
 * database file to the logging directory when the helper is constructed.
 */
package cz.alrino.android.tvprogram.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.model.ChannelColumns;
import cz.alrino.android.tvprogram.model.FavoriteColumns;
import cz.alrino.android.util.DebugUtils;
import cz.alrino.android.util.FileUtils;
import cz.alrino.android.util.StreamUtil;

import java.io.Closeable;
import java.io.File;

public class DbOpenHelper extends SQLiteOpenHelper implements Closeable {

	private Context mContext;

	/**
	 * Raising the version number passed to super makes the next open call onUpgrade with the
	 * stored old version. The debug copy is best-effort, and its errors are only logged.
	 */
	DbOpenHelper(Context context) {
		super(context, "tvprogram.db", null, 18);
		DebugLog.d("DbOpenHelper contructor");
		mContext = context;

		if (ProjectApp.isDebugBuild()) {
			try {
				File dbFile = context.getDatabasePath("tvprogram.db");
				DebugLog.i("Database size: " + FileUtils.getHumanReadableByteCount(dbFile.length()));
				if (dbFile.exists()) {
					File dbLogFile = new File(DebugUtils.getLoggingDirectory(context), "tvprogram" + (ProjectApp.isDebugBuildByPackageName() ? "-debug"  : "") + ".db");
					FileUtils.copy(dbFile, dbLogFile);
				}
			} catch (Exception e) {
				DebugLog.wtf("DbOpenHelper copy db to external storage failed", e);
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugLog.d("DbOpenHelper.onCreated() - create empty DB");
		executeSqlScript(db, R.raw.sql_create_db);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.d("DbOpenHelper.onUpgrade(" + oldVersion + ", " + newVersion + ")");

		try {
			db.beginTransaction();
			// Program data is discarded on every upgrade and rebuilt by the create script.
			db.execSQL("DROP TABLE program");

			if (oldVersion > 7) {
				db.execSQL("DROP TABLE program_updates");
			}

			executeSqlScript(db, R.raw.sql_create_db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// The version checks add up: a database at version 4 runs the <5, <11, <15, <16, <17 and
		// <18 blocks in that order.
		if (oldVersion < 5) {
			try {
				db.beginTransaction();
				ChannelColumns col = ChannelColumns.version;
				db.execSQL("ALTER TABLE channel ADD " + col + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE channel ADD " + ChannelColumns.created + " TIMESTAMP DEFAULT 0");
				DbHelper dbHelper = new DbHelper(mContext, db);
				// DbHelper is built over the database being upgraded, and its channels version
				// fills the new column for existing rows.
				db.execSQL("UPDATE channel SET " + col + " = " + dbHelper.getChannelsVersion());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 11) {
			try {
				db.beginTransaction();
				try {
					ChannelColumns col = ChannelColumns.id;
					// Rows with ids ≤ 0 are deleted first, so after negation every remaining id is
					// negative (12 becomes −12), and version is set to −1. If this fails, all
					// channels are deleted instead.
					db.execSQL("DELETE FROM channel WHERE " + col + " <= 0");
					db.execSQL("UPDATE channel SET " + col + " = -" + col + ", " + ChannelColumns.version + " = -1");
				} catch (Exception e) {
					DebugLog.wtf("DbOpenHelper.onUpgrade() - update for version < 11 failed, current version is: " + oldVersion);
					try {
						db.execSQL("DELETE FROM channel");
					} catch (Exception e2) {
						DebugLog.wtf("DbOpenHelper.onUpgrade() - update for version < 11 failed, handled code", e2);
					}
				}
				// Databases older than 9 also get favorite.channel_id in the same transaction.
				if (oldVersion < 9) {
					db.execSQL("ALTER TABLE favorite ADD COLUMN " + FavoriteColumns.channel_id + " INTEGER DEFAULT NULL;");
				}
				db.setTransactionSuccessful();
				// Set only after the block is marked successful, so favourite conversion is
				// requested once the channel ids have changed.
				Core.getInstance(mContext).getConfig().setFavoriteConversionRequired(true);
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 15) {
			try {
				db.beginTransaction();

				db.execSQL("ALTER TABLE channel ADD " + ChannelColumns.recordable + " INTEGER DEFAULT 0");

				DbHelper dbHelper = new DbHelper(mContext, db);
				dbHelper.markAllChannelsAsOld();

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 16) {
			try {
				db.beginTransaction();

				DbHelper dbHelper = new DbHelper(mContext, db);
				dbHelper.markAllChannelsAsOld();

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 17) {
			// Changes no schema; it only sets the alarm-notification default for Huawei devices on
			// Android 6 or later.
			Core.getInstance(mContext).getConfig().setNotificationAsAlarm(Build.BRAND.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		}

		if (oldVersion < 18) {
			try {
				db.beginTransaction();

				db.execSQL("ALTER TABLE channel ADD " + ChannelColumns.numbers + " TEXT");
				db.execSQL("ALTER TABLE channel ADD " + ChannelColumns.number + " INTEGER DEFAULT 0");

				DbHelper dbHelper = new DbHelper(mContext, db);
				dbHelper.markAllChannelsAsOld();

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private void executeSqlScript(SQLiteDatabase db, int scriptFileId) {
		String sql = StreamUtil.streamToString(mContext.getResources().openRawResource(scriptFileId));
		sql = sql.replaceAll("\\/\\*.*?\\*/", "").trim();

		// Each statement is separated by ";" and must contain none itself.
		String[] commands = sql.split(";");

		for (String command : commands) {
			DebugLog.d(command);
			db.execSQL(command);
		}
	}
	
	@Override
	public synchronized void close() {
		super.close();
	}

}
