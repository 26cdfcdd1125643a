/*
 * Appends the app's debug log to files on one background HandlerThread, so file writes never block
 * callers and run in posting order. As a DebugLog callback it receives log lines and handled
 * exceptions, stamps each with the time of the call, and queues the write. The constructor queues
 * a separator and a crash-log file count into the ".logcat" file. logToExternalFile writes to a
 * separate ".log" file, and only in debug builds. If any queued callback write fails, every
 * DebugLog callback is removed.
 */
package cz.alrino.android.tvprogram.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.FirebaseLogsInfoProvider;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.util.DateTimeUtils;
import cz.alrino.android.util.DebugUtils;
import cz.alrino.android.util.FileUtils;

import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.fw.utils.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

public class FileLoggerService implements IService, DebugLog.IEventCallback {

    private final Context mContext;
    /**
     * Bound to the looper of the thread started in the constructor; every file write in this class
     * is posted here.
     */
    private final Handler mHandler;
    /**
     * SimpleDateFormat is not thread-safe, so each use on a caller thread is wrapped in a lock on
     * this instance.
     */
    private final SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final File logFile;
    private final String TAG;

    public FileLoggerService(Context context) {
        this.mContext = context;
        HandlerThread handlerThread = new HandlerThread("LoggerServiceThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        // The "-debug" suffix keeps logs of debug packages apart from release ones in the same
        // directory.
        logFile = new File(DebugUtils.getLoggingDirectory(context), "tvprogram" + (ProjectApp.isDebugBuildByPackageName() ? "-debug" : "") + ".logcat");
        TAG = context.getString(R.string.config_fw_logtag);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.writeTextFile(logFile, "-------------------------------------------------------------------------------\n", true);
                    // The count is written from the callback, so it may land after lines queued
                    // later; returning Unit satisfies the Kotlin function type.
                    FirebaseLogsInfoProvider.INSTANCE.evalCount(logListsCount -> {
                        try {
                            FileUtils.writeTextFile(logFile, "Files inside of crashlytics folder:" + logListsCount + "\n", true);
                        } catch (IOException e) {
                            DebugLog.e("FileLoggerService.constructor() failed to write to file " + logFile, e);
                        }
                        return Unit.INSTANCE;
                    });
                } catch (IOException e) {
                    DebugLog.e("FileLoggerService.constructor() failed to write to file " + logFile, e);
                }
            }
        });
        // Separator for the ".log" file, which is distinct from the ".logcat" file written above.
        logToExternalFile("-------------------------------------------------------------------------------");
    }

    public void logToExternalFile(String data) {
        if (ProjectApp.isDebugBuild()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Date now = new Date();
                        // The date and time formats here come from DateTimeUtils, not the
                        // millisecond formatter used for the ".logcat" lines.
                        String nowStr = DateTimeUtils.formatDate(now) + " " + DateTimeUtils.formatTime(mContext, now) + ": ";
                        String name = "tvprogram" + (ProjectApp.isDebugBuildByPackageName() ? "-debug" : "") + ".log";
                        FileUtils.writeTextFile(new File(DebugUtils.getLoggingDirectory(mContext), name), nowStr + data + "\n", true);
                    } catch (IOException e) {
                        DebugLog.e("FileLoggerService.logToExternalFile() failed", e);
                    }
                }
            });
        }
    }

    @Override
    public void onEvent(DebugLog.Level level, String tag, String msg) {
        final String levelStr = level.name();
        // Logcat-style letter: the first character of the enum constant name, e.g. a level named
        // DEBUG gives "D".
        final String levelLetter = levelStr.substring(0, 1);
        final String time;
        // Time is taken on the calling thread so the line shows when it was logged, not when the
        // queue got to it.
        synchronized (timestampFormatter) {
            time = timestampFormatter.format(new Date());
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.writeTextFile(logFile, time + "  " + levelLetter + "/" + tag + " " + msg + "\n", true);
                } catch (Exception e) {
                    // Reports straight to Log rather than DebugLog, which would call back here and
                    // fail again.
                    Log.e(TAG, "Write event to log failed", e);
                    // Detaching every callback stops later events from queuing writes that would
                    // fail the same way.
                    DebugLog.removeAllEventCallbacks();
                }
            }
        });
    }

    @Override
    public void onHandledException(String tag, String description, DebugLog.HandledException exceptionType, final Throwable throwable) {
        final String time;
        synchronized (timestampFormatter) {
            time = timestampFormatter.format(new Date());
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The description line is written first and the stack trace follows with a
                    // blank line after it.
                    FileUtils.writeTextFile(logFile, time + "  wtf/" + tag + " " + description + ": " + throwable.toString() + ": " + throwable.getMessage() + "\n", true);
                    FileUtils.writeTextFile(logFile, ExceptionUtil.getStackTrace(throwable) + "\n\n", true);
                } catch (Exception e) {
                    Log.e(TAG, "Write event to log failed", e);
                    DebugLog.removeAllEventCallbacks();
                }
            }
        });
    }
}
