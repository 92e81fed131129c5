/*
 * Static logging facade that sends each message to Android logcat and, when a stored preference
 * allows it, to a comma-separated file in the public DCIM/ReceivedData folder. A lazily created
 * singleton owns the buffered file writer, and every level method passes through its synchronized
 * write. The enabled flag is static and starts false. Nothing reaches the file until
 * setLoggingStatus has read the preference through a context supplied once.
 */
package com.seldevo.handheld.treadreader_handheld.SVLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SVLogger {

    private static SVLogger instance;

    /**
     * Changed only by setLoggingStatus; write checks it after the writer has been opened.
     */
    private static boolean loggingEnabled = false;

    private BufferedWriter file;

    /**
     * Kept from the first setLoggingStatus(Context) call; any later context passed in is ignored.
     */
    private static Context _context;

    /**
     * Synchronized so that concurrent first calls still share a single instance.
     */
    private static synchronized SVLogger get(){
        if(instance == null){
            instance = new SVLogger();
        }

        return instance;
    }

    public static void d(String tag, String message){
        SVLogger.get().write("Log", tag, message);
        Log.d(String.format("SVLogger | %s", tag), message);
    }

    public static void e(String tag, String message){
        SVLogger.get().write("Error", tag, message);
        Log.e(String.format("SVLogger | %s", tag), message);
    }

    public static void e(String tag, String message, Throwable e){
        e(tag, message, e, false);
    }

    public static void ee(String tag, String message, Throwable e){
        e(tag, message, e, true);
    }

    /**
     * When detailedTrace is true, the whole printed stack trace goes to the file; when false, only
     * the throwable's message is written, via getStackTraceString. Logcat receives the full
     * throwable either way.
     */
    public static void e(String tag, String message, Throwable e, boolean detailedTrace){
        SVLogger.get().write("Error", tag, message);
        if(detailedTrace) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String trace =  errors.toString();
            SVLogger.get().write("Error", "Full Stack Trace", trace);
        } else {
            SVLogger.get().write("Error", "Stack Trace", getStackTraceString(e));
        }
        Log.e(String.format("SVLogger | %s", tag), message, e);
    }

    public static void i(String tag, String message){
        SVLogger.get().write("Info", tag, message);
        Log.i(String.format("SVLogger | %s", tag), message);
    }

    public static void w(String tag, String message){
        SVLogger.get().write("Warn", tag, message);
        Log.w(String.format("SVLogger | %s", tag), message);
    }

    /**
     * Returns only the message, which is null for a throwable built without one.
     */
    public static String getStackTraceString(Throwable e){
        return e.getMessage();
    }

    public static File getLogFilePath(){
        return SVLogger.get().getPathToLogFile();
    }

    public static void setLoggingStatus(Context context) {
        if (_context == null) {
            _context = context;
        }
        setLoggingStatus();
    }

    public static void setLoggingStatus() {
        if (_context != null) {
            SharedPreferences sharedPreferences = _context.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);
            loggingEnabled = sharedPreferences.getBoolean("loggingKey", false);

            // Logcat always receives the new status; the log file only when logging is enabled.
            w("Logging Status", loggingEnabled ? "Enabled" : "Disabled");
        }
    }

    private File getPathToLogFile(){
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        path = new File(path, "ReceivedData");
        path = new File(path, "TreadReaderLog.csv");

        return path;

    }

    private void createLogFileWriter(){

        File path = getPathToLogFile();

        File pathDir = path.getParentFile();

        try {

            if(!pathDir.exists())
                pathDir.mkdirs();

            path.createNewFile();

            FileWriter fileWriter = new FileWriter(path, true);
            file = new BufferedWriter(fileWriter);

            Log.d("SVLogger", "Log file writer ready.");
        } catch (Exception e) {
            Log.e("SVLogger", String.format("Could not create log file writer! %s", e.getMessage()));
        }
    }

    /**
     * Opens the writer on first use even while logging is disabled, so the folder and file are
     * created anyway. If opening fails, it is retried on every later call.
     */
    private synchronized void write(String severity, String tag, String message) {

        if(file == null)
            createLogFileWriter();

        if(file == null)
            return;

        if (!loggingEnabled) {
            return;
        }

        String timestamp = getTimestamp();
        try {
            // Each entry starts with a newline and wraps the timestamp, severity, tag and message
            // in backticks, separated by commas. Flushing after each entry keeps the file current
            // if the process stops.
            file.write(String.format("\n`%s`,`%s`,`%s`,`%s`", timestamp, severity, tag, message));
            file.flush();
        } catch(Exception e){
            Log.e("SVLogger", String.format("Could not write to log file! %s", e.getMessage()));
        }
    }

    private String getDatestamp(){
        return getTimestamp("yyyy-MM-dd");
    }

    private String getTimestamp(){
        return getTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Builds a new formatter on each call, in UTC with the UK locale; for example, the pattern
     * yyyy-MM-dd yields the current UTC date.
     */
    private String getTimestamp(String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
