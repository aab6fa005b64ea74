package com.pelvofen.mailapplib.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Logger for debugging
 */
public final class Logger {

    private static final String TAG = "Logger";

    /**
     * If true, write log entries to file as well as logcat
     */
    private static boolean fileLogging;

    /**
     * Path to log file
     */
    private static String logFilePath;

    /**
     * Max log file size
     */
    private static int maxFileSizeMb;

    /**
     * If true, include message details in diagnostics log
     */
    private static boolean logMsgDetails;

    private static SharedPreferences prefs;

    /**
     * False until a call to init()
     */
    private static boolean initialized;

    /**
     * Number of recent entries to keep in memory
     */
    private static final int RECENT_CAPACITY = 100;

    private static final int LEVEL_DEBUG = 100;
    private static final int LEVEL_INFO = 200;
    private static final int LEVEL_WARN = 300;

    /**
     * Entries with a level above this one are written to the log file
     */
    private static int level = LEVEL_DEBUG;

    /**
     * In-memory buffer of recent log entries.
     * newest entries are first, oldest are last
     */
    private static final LinkedList<String> recentLines = new LinkedList<>();

    /**
     * Class responsible for writing entries to log file
     */
    private static LogWriter fileWriter = new LogWriter();

    /**
     * Thread-safe lock for log buffer
     */
    private static final Object recentLock = new Object();

    /**
     * Thread-safe list of listeners
     */
    private static Vector<Listener> listeners = new Vector<>();

    /**
     * Thread-safe lock for listeners
     */
    private static final Object listenersLock = new Object();

    /**
     * Interface for listener reporting a new log entry
     */
    public interface Listener {

        /**
         * Called with a new log entry
         *
         * @param text The entry text
         */
        void onLog(String text);
    }

    /**
     * Set the logging minimum log level
     *
     * @param context Caller's context
     * @param level The log level
     */
    public static void setLevel(Context context, int level) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("log_level", level).apply();
        Logger.level = level;
    }

    private static void loadLevel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.level = prefs.getInt("log_level", LEVEL_DEBUG);
    }

    /**
     * Get the current logging minimum level
     * @param context Caller's context
     * @return The level if known, otherwise LEVEL_DEBUG
     */
    public static int getLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("log_level", LEVEL_DEBUG);
    }

    /**
     * Configure logging details of message information
     *
     * @param context Caller's context
     */
    public static void setMsgDetails(Context context, boolean msgDetails) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("log_msg_details", msgDetails).apply();
        Logger.logMsgDetails = msgDetails;
    }

    private static void loadMsgDetails(Context context) {
        Logger.logMsgDetails = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log_msg_details", false);
    }

    public static boolean isMsgDetails() {
        return Logger.logMsgDetails;
    }

    /**
     * Call once before using any other methods
     */
    public static void init(Context context) {

        // Repeated calls return at once, so preferences and the listener are loaded and registered
        // only once.
        if (Logger.initialized) {
            return;
        }

        Logger.initialized = true;

        loadLevel(context);

        loadMsgDetails(context);

        listeners = new Vector<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        fileLogging = prefs.getBoolean("log_file", false);

        // Kept in a static field because SharedPreferences holds its listeners weakly. This field
        // keeps the listener alive and lets shutdown unregister it.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                if (key.equals("log_file")) {
                    fileLogging = Logger.prefs.getBoolean("log_file", false);

                    // A Thread cannot be restarted, so the writer is dropped here. writeEntry
                    // creates a fresh one when file logging is turned back on.
                    if (!fileLogging && fileWriter != null) {
                        fileWriter.clearFile();
                        fileWriter = null;
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        String dir = null;

        try {
            dir = AppHelper.StorageDirs.getLogDir(context);
        } catch (Exception e) {
        }

        // if external storage is not available, turn logging to file off
        if (dir == null) {
            IntentHelper.showToast(context, context.getString(R.string.external_storage_not_available), Toast.LENGTH_SHORT);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("log_file", false).apply();
            Log.w(TAG, "turning log to file off -> no external storage");
            fileLogging = false;
        } else {
            logFilePath = dir + "/log.txt";
        }

        // The size is in megabytes, with 10 as the default. The writer reloads it if it is not
        // positive.
        maxFileSizeMb = prefs.getInt("log_file_max_size", 10);
    }

    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Return location of log file
     */
    public static String getLogFilePath() {
        return logFilePath;
    }

    /**
     * Shut down the log writing thread
     * Call once before finalizing
     */
    public static void shutdown() {
        try {
            if (fileWriter != null) {
                fileWriter.requestStop();
            }

            clearListeners();
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param listener The listener that wants to receive new log entries
     * Add a listener to the list
     */
    private static void addListener(Listener listener) {

        synchronized (listenersLock) {
            if (listener == null || listeners.contains(listener)) {
                return;
            }

            listeners.add(listener);
        }
    }

    /**
     * @param listener The listener to be removed
     */
    public static void removeListener(Listener listener) {
        synchronized (listenersLock){
            listeners.remove(listener);
        }
    }

    /**
     * Clear the list of listeners
     */
    private static void clearListeners() {
        synchronized (listenersLock) {
            listeners.clear();
        }
    }

    /**
     * Notify subscribed listeners with new log entry
     */
    private static void onLog(String entry) {

        // Listeners run on the logging thread while this lock is held. A slow listener delays
        // every logging call.
        synchronized (listenersLock) {
            for (Listener listener : listeners) {
                if (listener != null) {
                    listener.onLog(entry);
                }
            }
        }
    }

    public static void debug(String clazz, String entry) {

        if (entry == null) {
            return;
        }

        Log.d(clazz, entry);

        if (level < LEVEL_DEBUG) {
            writeEntry(entry);
        }
    }

    public static void info(String clazz, String entry) {

        if (entry == null) {
            return;
        }

        Log.i(clazz, entry);

        if (level < LEVEL_INFO) {
            writeEntry(entry);
        }
    }

    public static void warn(String clazz, String entry) {

        if (entry == null) {
            return;
        }

        Log.w(clazz, entry);

        if (level < LEVEL_WARN) {
            writeEntry(entry);
        }
    }

    public static void error(String clazz, String entry) {

        if (entry == null) {
            return;
        }

        Log.e(clazz, entry);

        // Errors skip the level check and always reach the buffer, the listeners and, when
        // enabled, the file.
        writeEntry(entry);
    }

    private static void writeEntry(String entry) {

        String text = String.format("%s - %s", timestamp(), entry);

        addRecent(text);

        // notify listeners with new entry
        onLog(text);

        // The writer is created and started lazily on the first entry while file logging is on.
        // begin() sets started, so start() is never called twice on one thread.
        if (fileLogging) {

            if (fileWriter == null) {
                fileWriter = new LogWriter();
            }

            if (!fileWriter.isStarted()) {
                fileWriter.begin();
            }

            fileWriter.enqueue(text);
        }
    }

    private static String timestamp() {
        long now = System.currentTimeMillis();
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Output is day/month/year with a 24-hour time.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(now));
    }

    public static void clearRecent() {

        synchronized (recentLock) {
            recentLines.clear();
        }
    }

    private static void addRecent(String text) {

        synchronized (recentLock) {
            // Dropping the oldest entry before inserting at the head keeps the buffer at 100
            // entries or fewer.
            if (recentLines.size() == RECENT_CAPACITY) {
                recentLines.removeLast();
            }

            recentLines.add(0, text);
        }
    }

    public static List<String> getRecent(Listener listener) {
        Vector<String> lines = new Vector<>(recentLines.size());

        synchronized (recentLock) {
            // The listener is registered under the buffer lock, so no entry added after this
            // snapshot is missed by the listener.
            addListener(listener);
            for (String line : recentLines) {
                lines.add(line);
            }
        }

        // A copy is returned, so callers never iterate the live buffer.
        return lines;
    }

    public static boolean deleteLogFile() {
        // Returns false when no path is set, which happens before init or without storage, and
        // also when the delete fails.
        return !TextUtils.isEmpty(logFilePath)
                && new File(logFilePath).delete();
    }

    /**
     * Class to encapsulate log file writing on background thread
     */
    public static class LogWriter extends Thread {

        /**
         * Volatile because requestStop and clearFile set it from other threads.
         */
        private volatile boolean stopped = false;

        private final LinkedList<String> pending = new LinkedList<>();

        /**
         * Static, so all writer instances, including one replaced after clearFile, share this lock
         * and never write at the same time.
         */
        private static final Object fileLock = new Object();

        private boolean started = false;

        public LogWriter() { }

        @Override
        public void run() {

            // The stop flag is only checked between lines. A writer waiting on an empty queue
            // stays blocked until the next enqueue.
            while (!stopped) {

                String line = takeNext();

                writeLine(line);
            }
        }

        /**
         * Start the writer thread
         */
        public void begin() {
            started = true;
            start();
        }

        /**
         * Add a new line for writing to log file
         * @param text The log entry
         */
        public void enqueue(String text) {

            synchronized (fileLock) {

                pending.add(text);
                fileLock.notify();
            }
        }

        /**
         * Stop the thread
         */
        public void requestStop() {
            stopped = true;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Delete the log file and stop the thread
         */
        public void clearFile() {
            synchronized (fileLock) {
                pending.clear();

                if (!TextUtils.isEmpty(logFilePath)) {
                    final File file = new File(logFilePath);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.i(TAG, "deleted log file");
                        }
                        else {
                            Log.w(TAG, "cannot delete log file");
                        }
                    }
                }

                stopped = true;
            }
        }

        private String takeNext() {
            // Stays empty if waiting is interrupted or the queue is empty. writeLine ignores empty
            // lines.
            String line = "";

            synchronized (fileLock) {
                try {
                    if (pending.size() == 0) {
                        fileLock.wait();
                    }

                    line = pending.removeFirst();
                } catch (InterruptedException e) {
                    System.out.println("Thread interrupted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return line;
        }

        private void writeLine(String line) {

            BufferedWriter fileWriter = null;

            try {
                if (TextUtils.isEmpty(line)) {
                    return;
                }

                try {
                    File file = new File(logFilePath);

                    if (maxFileSizeMb <= 0) {
                        maxFileSizeMb = prefs.getInt("log_file_max_size", 10);
                    }

                    boolean canWrite = false;

                    if (!file.exists()) {
                        canWrite = file.createNewFile();
                    }
                    else if (file.length() > (maxFileSizeMb * 1048576)) {
                        boolean deleted = file.delete(); // delete oversized log file
                        info(TAG, "Deleting log file, reason: too large: " + deleted);
                        canWrite = file.createNewFile();
                    }
                    else {
                        canWrite = true;
                    }

                    if (!canWrite) {
                        Log.e(TAG, "Cannot create log file");
                        return;
                    }

                    // The file is opened in append mode and closed after every line, so nothing
                    // stays buffered between entries.
                    fileWriter = new BufferedWriter(new FileWriter(logFilePath, true));
                    fileWriter.append(line);
                    fileWriter.newLine();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
