/*
 * Decides whether the device looks rooted by running a chain of independent checks and returning
 * the first hit as a RootInfo, which holds a flag and a short text naming the evidence.
 * getRootInfo runs five quick checks in a fixed order: build tags, known su file paths, a which
 * lookup, installed package names and writable system directories. When asked, it then runs two
 * more checks that start processes. It stops at the first non-null result. Each check returns null
 * when it finds nothing or fails, so an exception inside one check simply lets the chain go on.
 * The three static arrays are lookup lists shared by the checks.
 */
package cz.alrino.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Utils for investigating root capabilities of device */
public final class RootDetectionUtils {

    /**
     * Absolute file paths whose existence alone counts as evidence in checkRootMethod2; their
     * order only decides which path is reported when several exist.
     */
    private static final String[] COMMON_SU_PATHS;
    static {
        COMMON_SU_PATHS = new String[] { "/system/app/Superuser.apk", "/sbin/su", "/system/su",
                "/system/bin/su", "/system/bin/.ext/.su", "/system/bin/failsafe/su",
                "/system/sd/xbin/su", "/system/usr/we-need-root/su-backup", "/system/xbin/mu",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/data/local/su" };
    }

    /**
     * Package names looked up through PackageManager in checkRootMethod4; the first one found ends
     * the search.
     */
    private static final String[] SU_APKS;
    static {
        SU_APKS = new String[] { "com.noshufou.android.su", "com.thirdparty.superuser",
                "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.kingouser.com",
                "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine",
                "com.devadvance.rootcloakplus", "com.devadvance.rootcloak2",
                "com.devadvance.rootcloak",

                "stericson.busybox", "stericson.busybox.donate", "ru.meefik.busybox" };
    }    
    
    /**
     * Directories probed by checkRootMethod5; any of them that this process can write to counts as
     * evidence.
     */
    private static final String[] SYSTEM_PATHS;
    static {
        SYSTEM_PATHS = new String[] { "/data", "/", "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sys", "/sbin", "/etc", "/proc", "/dev" };
    }
    
    /** Information about root access detection
     * 
     */
    public static final class RootInfo {
        private final boolean mIsRooted;
        /**
         * Text naming the check that matched; null in the negative result built by getRootInfo.
         */
        private final String mRootInfo;
        
        public RootInfo(boolean isRooted, String rootInfo) {
            mIsRooted = isRooted;
            mRootInfo = rootInfo;
        }
        
        public boolean isRooted() { return mIsRooted; }
        public String getRootInfo() { return mRootInfo; }
    }
    
    /**
     * Quick variant that skips the two checks that run su or busybox.
     */
    public static RootInfo getRootInfo(Context ctx) {
        return getRootInfo(ctx, false);
    }
    
    /** Process all detection methods and return rooting data
     * @param includeExtendedChecks - if true all methods are run, otherwise only speedy methods are run
     * @return first successful method data
     */
    public static RootInfo getRootInfo(Context ctx, boolean includeExtendedChecks) {
        // Each later check runs only while info is still null, so the text names the first
        // matching check. For example, on a build whose tags contain test-keys, no file, process
        // or package is probed.
        RootInfo info = checkRootMethod1();
        
        if (info == null) {
            info = checkRootMethod2();
        }
        
        if (info == null) {
            info = checkRootMethod3();
        }
        
        if (info == null) {
            info = checkRootMethod4(ctx);
        }

        if (info == null) {
            info = checkRootMethod5();
        }
        
        // The extended checks start external processes (su -V, limited to 100 ms, and busybox df),
        // so they run only on request and only if the quick checks found nothing.
        if (includeExtendedChecks) {
            if (info == null) {
                info = checkRootMethod6();
            }
            
            if (info == null) {
                info = checkRootMethod7();
            }
        }

        // Nothing matched, so callers still get a non-null RootInfo, with isRooted false and null
        // text.
        if (info == null) {
            info =  new RootInfo(false, null);
        }
        
        return info;
    }
    
    private static RootInfo checkRootMethod1() {
        RootInfo ret = null;

        final String buildTags = Build.TAGS;
        // Build.TAGS may be null, hence the guard; a match anywhere in the tag string counts.
        if (buildTags != null && buildTags.contains("test-keys")) {
            ret = new RootInfo(true, "android.os.Build.TAGS");
        }

        return ret;
    }

    private static RootInfo checkRootMethod2() {
        RootInfo ret = null;
        
        // Stops at the first path that exists and records that one path.
        for (String path : COMMON_SU_PATHS) {
            File f = new File(path);
            if (f.exists()) {
                ret = new RootInfo(true, "Path: " + f.getPath());
                break;
            }
        }
        
        return ret;
    }

    private static RootInfo checkRootMethod3() {
        RootInfo ret = null;

        Process process = null;
        try {
            // Any non-empty output from the which command counts as a found su. If exec throws,
            // the catch swallows it and ret stays null.
            process = Runtime.getRuntime().exec("/system/xbin/which su");
            String out = StreamUtil.streamToString(process.getInputStream());
            if (!TextUtils.isEmpty(out)) {
                ret = new RootInfo(true, "Path: " + out);
            }
        } catch (Throwable e) {
        } finally {
            if (process != null) {
                // destroy runs in finally, so the child process is released whether or not reading
                // succeeded.
                process.destroy();
            }
        }
        return ret;
    }

    private static RootInfo checkRootMethod4(Context ctx) {
        RootInfo ret = null;
        
        PackageManager pm = ctx.getPackageManager();
        for (String packageName : SU_APKS) {
            try {
                // getPackageInfo throws for a package it cannot find, and the catch turns that
                // into moving on to the next name. The flag also matches packages that are
                // uninstalled but still keep their data.
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                if (info != null) {
                    ret = new RootInfo(true, "Found " + packageName);
                    break;
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }
    
    /**
     * Runs cmd on a new single-thread executor and waits at most 100 ms. A timeout throws to the
     * caller. A command that cannot start yields -1. The executor is shut down at the end, which
     * interrupts a command still running, so its process is destroyed and the thread ends.
     */
    private static int runBlockingCmd(final String cmd) throws Exception {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    Process process = null;
                    int rv = -1;
                    try {
                        process = Runtime.getRuntime().exec(cmd);
                        // The process exit code becomes the result; if exec fails, rv stays -1.
                        rv = process.waitFor();
                    } catch (Throwable e) {
                    } finally {
                        if (process != null) {
                            process.destroy();
                        }
                    }
                    return rv;
                }
            }).get(100, TimeUnit.MILLISECONDS);
        } finally {
            executor.shutdownNow();
        }
    }
    
    private static RootInfo checkRootMethod6() {
        RootInfo ret = null;
        try {
            // Only exit status 0 counts. A timeout or any other exception from runBlockingCmd is
            // swallowed and yields null.
            if (runBlockingCmd("su -V") == 0) {
                ret = new RootInfo(true, "Executed shell cmd: su -V");
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private static RootInfo checkRootMethod5() {
        RootInfo ret = null;
        
        for (String path : SYSTEM_PATHS) {
            File f = new File(path);
            // exists is tested first, so missing directories are skipped; canWrite reports the
            // access of this app's own process.
            if (f.exists() && f.canWrite()) {
                ret = new RootInfo(true, "Writable " + path);
                break;
            }
        }

        return ret;
    }
    
    private static RootInfo checkRootMethod7() {
        RootInfo ret = null;
        
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("busybox", "df");
            // With stderr merged into stdout, even an error message printed by busybox makes the
            // output non-empty and counts as a hit. If the binary cannot be started, start throws
            // instead.
            pb.redirectErrorStream(true);
            process = pb.start();
            
            // Blocks until the child process closes its output.
            String out = StreamUtil.streamToString(process.getInputStream());
            if (!TextUtils.isEmpty(out)) {
                ret = new RootInfo(true, "BusyBox found");
            }
        } catch (Throwable e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        
        return ret;
    }

}
