/*
 * Static helpers for exceptions: searching a cause chain for given types, rendering a stack trace
 * to a String, and trimming helper frames from the top of a stack trace so a report starts at the
 * calling code.
 */
package eu.inmite.android.fw.utils;

import cz.alrino.android.fw.DebugLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ExceptionUtil {

    /**
     * Tests e, then each cause in turn, against the listed types, subclasses included; returns
     * false once the chain ends, and a null e throws at getCause.
     */
    public static boolean findCause(Throwable e, Class<? extends Throwable>... causes) {
        while (true) {
            for (Class<? extends Throwable> cause : causes) {
                if (cause.isInstance(e)) {
                    return true;
                }
            }
            e = e.getCause();
            if (e == null) {
                return false;
            }
        }
    }

    public static String getStackTrace(Throwable throwable) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer, true);
        throwable.printStackTrace(printWriter);
        return writer.getBuffer().toString();
    }

    /**
     * throw new RuntimeException("test");
     *
     * becomes:
     *
     * throw RuntimeException("test")
     * at -ConfigurationInitializer.initializeAllReceivers(ConfigurationInitializer.java - 62)
     * at ToastAdHelper.process(ToastAdHelper.java - 53)
     *
     * @param throwable
     * @param classesToRemove to exclude from top - first class that is not
     *            matched stop it
     */
    public static void removeUnwantedClassesFromStacktraceTop(Throwable throwable, Class... classesToRemove) {
        try {
            List<StackTraceElement> stackTrace = new LinkedList<StackTraceElement>(Arrays.asList(throwable.getStackTrace()));
            // At least one frame is always kept, and removal stops when the frame below the top
            // belongs to android or com.android, keeping that top frame.
            while (stackTrace.size() > 1) {
                String stackLine = stackTrace.get(0).getClassName();
                String stackLineNext = stackTrace.get(1).getClassName();

                boolean applied = false;
                if (stackLineNext.startsWith("android") || stackLineNext.startsWith("com.android")) {
                    break;
                }

                // Matching is by substring of the simple name, so nested classes like Helper$1
                // match too; e.g. with Helper and tops a.Helper, a.Helper$1, b.Screen, two frames
                // go and b.Screen becomes the top.
                for (Class clazz : classesToRemove) {
                    String simpleName = clazz.getSimpleName();
                    if (stackLine.contains(simpleName)) {
                        stackTrace.remove(0);
                        applied = true;
                        break;
                    }
                }

                if (!applied) {
                    break;
                }
            }
            throwable.setStackTrace(stackTrace.toArray(new StackTraceElement[stackTrace.size()]));
        }
        catch (Exception e) {
            DebugLog.w("ExceptionUtil.removeUnwantedClassesFromStacktraceTop() failed", e);
        }
    }

}
