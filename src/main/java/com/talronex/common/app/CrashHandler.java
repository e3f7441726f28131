/*
 * Installs itself as the process-wide default uncaught exception handler and turns a crash into a
 * saved report. On a crash it shows the exception message in a toast, puts the package version and
 * every declared Build field into the shared crashInfo properties, and writes them with the stack
 * trace to a timestamped .log file under the crash directory on external storage. It then sleeps
 * three seconds and kills the process. init must run before any crash so the context and previous
 * handler are set. sendPreviousReports deletes the saved .log files.
 */
package com.talronex.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

@SuppressWarnings("ALL")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    public static final boolean DEBUG = !true;
    private static final String VERSION_NAME_KEY = "versionName";
    private static final String VERSION_CODE_KEY = "versionCode";
    private static final String STACK_TRACE_KEY = "STACK_TRACE";
    /**
     * Resolved against the external storage root by listLogFiles, saveCrashInfoToFile and
     * clearPreviousReports, so changing it moves both where reports are written and which files
     * get deleted.
     */
    private static final String CRASH_DIR = "/example/crash/";
    private static final String LOG_SUFFIX = ".log";
    /**
     * Single shared handler, created on the first getInstance call.
     */
    private static CrashHandler instance;
    private Context context;

    /**
     * The handler that was the default before init; it is used only when handleException declines
     * a crash.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Collects version, Build fields, exception message and trace for the report file; it is never
     * cleared, so a later put replaces a key of the same name and leaves the other keys in place.
     */
    private Properties crashInfo = new Properties();

    private CrashHandler() {
    }

    /**
     * Returns bare file names ending in .log, not full paths; File.list returns null when the
     * directory is missing or unreadable, which clearPreviousReports checks for.
     */
    private String[] listLogFiles(Context context) {
        return new File(Environment.getExternalStorageDirectory().getPath() + CRASH_DIR).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(LOG_SUFFIX);
            }
        });
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Returns true when the crash is handled here and false only when the exception has no
     * message, which lets uncaughtException pass it to the previous handler; a null exception
     * counts as handled with nothing saved.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            Log.w(TAG, "handleException --- ex==null");
            return true;
        }
        final String msg = ex.getLocalizedMessage();
        if (msg == null) {
            return false;
        }
        // The crashing thread may be the main thread, so the toast is posted from a new thread
        // with its own Looper; Looper.loop keeps that thread alive so the toast can show during
        // the three second sleep.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Looper.loop();
            }
        }.start();
        // Device info must go into crashInfo before saveCrashInfoToFile stores it, so both land in
        // the same file.
        collectDeviceInfo(context);
        saveCrashInfoToFile(ex);
        return true;
    }

    private void saveCrashInfoToFile(Throwable ex) {
        Writer info = new StringWriter();

        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);

        // Walks the cause chain until getCause returns null, appending each cause's own full trace
        // after the top-level one.
        Throwable t = ex.getCause();
        while (t != null) {
            t.printStackTrace(printWriter);
            t = t.getCause();
        }
        String stacktrace = info.toString();
        printWriter.close();

        crashInfo.put("EXCEPTION", ex.getLocalizedMessage());
        crashInfo.put(STACK_TRACE_KEY, stacktrace);
        try {
            // Gives names of the form ems-crash-yyyyMMdd-HHmmss.log at one-second resolution, so
            // two reports in the same second share a file name.
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINESE).format(new Date());
            String fileName = "ems-crash-" + time + LOG_SUFFIX;
            String storagePath = Environment.getExternalStorageDirectory().getPath() + CRASH_DIR;
            File dir = new File(storagePath);
            //  目录不存在则创建
            if (!dir.exists()) {
                // A failed mkdirs is only logged; the FileOutputStream below then throws, and the
                // outer catch logs that too.
                boolean success = dir.mkdirs();
                if (!success) {
                    Log.e(TAG, "mkdirs fail.");
                }
            }
            try (FileOutputStream trace = new FileOutputStream(storagePath + fileName)) {
                // Properties.store writes escaped key=value lines after a comment line for the
                // empty header and a date comment line.
                crashInfo.store(trace, "");
                trace.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "an error occurred while writing report file.", e);
        }
    }

    /**
     * Deletes every .log file in the crash directory in name order, which for the timestamped
     * names is oldest first; markFileSent runs on each file before it is deleted, and a failed
     * delete is only logged.
     */
    private void clearPreviousReports(Context context) {
        String[] crFiles = listLogFiles(context);
        if (crFiles != null && crFiles.length > 0) {
            TreeSet<String> sortedFiles = new TreeSet<>();
            sortedFiles.addAll(Arrays.asList(crFiles));
            for (String fileName : sortedFiles) {
                File cr = new File(Environment.getExternalStorageDirectory().getPath() + CRASH_DIR, fileName);
                markFileSent(cr);
                boolean deleted = cr.delete();
                if (!deleted) {
                    Log.d(TAG, "delete file fail.");
                }
            }
        }
    }

    /**
     * versionName is stored as the text "null" when absent; each Build field is read statically
     * with get(null), concatenated to a string so a null value becomes "null", and a field that
     * fails is logged and skipped.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = (pi.versionName == null) ? "null" : pi.versionName;
                crashInfo.put(VERSION_NAME_KEY, versionName);
                crashInfo.put(VERSION_CODE_KEY, String.valueOf(pi.versionCode));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occurred while collect package info.", e);
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                crashInfo.put(field.getName(), field.get(null) + "");
            } catch (Exception e) {
                Log.e(TAG, "an error occurred while collect crash info.", e);
            }
        }
    }

    /**
     * The old default handler is saved before this one replaces it, so it can still be reached
     * from uncaughtException.
     */
    public void init(Context ctx) {
        context = ctx;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void sendPreviousReports() {
        clearPreviousReports(context);
    }

    @Override
    public void uncaughtException(final Thread thread, Throwable ex) {
        // Only a message-less exception with a previous handler goes to that handler; every other
        // case, including when there is no previous handler, waits three seconds for the toast and
        // then kills the process, and System.exit(10) is reached only if killProcess has not
        // already ended it.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private void markFileSent(File cr) {
    }
}
