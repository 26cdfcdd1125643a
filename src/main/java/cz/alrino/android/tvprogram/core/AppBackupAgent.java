package cz.alrino.android.tvprogram.core;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.alrino.android.fw.DebugLog;

import java.io.File;
import java.io.IOException;

/**
 * This agent receives notifications to back up your app's data and requests to restore your app when it's installed onto new devices.
 * To use BackupAgentHelper, simply create a subclass of it and construct all or one helpers that you need.
 */

public class AppBackupAgent extends BackupAgentHelper {

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        DebugLog.d("AppBackupAgent.onBackup()");
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        DebugLog.d("AppBackupAgent.onRestore()");
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onCreate() {
        try {
            // Name of the SharedPreferences file to back up.
            final String PREFS_NAME = getApplicationContext().getPackageName() + "_preferences";
            // This file name must stay equal to the one Config opens (package name +
            // "_preferences"), or the backup holds a different file from the one the app reads.
            SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS_NAME);
            // Helper keys tag this helper's entities in the backup set; renaming one stops older
            // backups from being restored into it.
            addHelper("prefs", prefs);

            String favChannelsFilename = "backup_fav_channels"; //plain file names, not paths
            String favProgramsFilename = "backup_fav_programs";
            String channelsNumberFilename = "backup_channel_numbers";
            // Names are resolved against the app's files directory, so they must stay bare file
            // names.
            FileBackupHelper hFiles = new FileBackupHelper(this, favChannelsFilename, favProgramsFilename, channelsNumberFilename);
            addHelper("backupFiles", hFiles);
        } catch (Exception e) {
            DebugLog.wtf("AppBackupAgent.onCreate() failed", e);
        }
    }

    @Override
    public void onQuotaExceeded(long backupDataBytes, long recentQuotaBytes) {
        // The event is logged before the default handling so the over-quota case is always
        // counted.
        FirebaseAnalytics.getInstance(this).logEvent("error_backup_over_quota", null);

        super.onQuotaExceeded(backupDataBytes, recentQuotaBytes);
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) throws IOException {
        DebugLog.d("AppBackupAgent.onRestoreFile() -> " + destination.toString());
        super.onRestoreFile(data, size, destination, type, mode, mtime);
    }

    @Override
    public void onRestoreFinished() {
        DebugLog.d("AppBackupAgent.onRestoreFinished");
        super.onRestoreFinished();
    }
}
