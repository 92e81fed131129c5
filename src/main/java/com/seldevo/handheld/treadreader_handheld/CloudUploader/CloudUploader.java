/*
 * Process-wide singleton that uploads locally saved vehicle scans and keeps the cloud login state.
 * Login, logout and whoami send GraphQL requests through GraphQLTask to the URL stored in
 * preferences, and their replies pass through parseWhoami, which saves or clears the last
 * logged-in email in those preferences. The static isLoggedIn flag is derived from that email
 * being non-empty and is recomputed each time the email is read or written. uploadScans is gated
 * on connectivity and that flag; it reads unuploaded scans from SQLite and queues one
 * ScanUploadRunnable per scan on a private thread pool.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seldevo.handheld.treadreader_handheld.BuildConfig;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CloudUploader {
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final String DEVICE_NAME = String.format("%s %s (%s) running Android %s", Build.MANUFACTURER, Build.MODEL, Build.BOARD, Build.VERSION.RELEASE);
    private static final String APP_VERSION_NAME = String.format("%s (%s)", BuildConfig.VERSION_NAME, Build.TAGS);
    /**
     * Preference key under which the signed-in account's email is kept in generalPreferences; a
     * non-empty value is what this class treats as logged in.
     */
    private static final String LAST_LOGGED_IN_EMAIL = "LAST_LOGGED_IN_EMAIL";
    private static final String LOGIN_QUERY =
            "mutation login($email: String!, $password: String!) { login(email: $email, password: $password) { id, email, name } }";
    private static final String WHOAMI_QUERY =
            "{ me { id, email, name } }";
    private static final String LOGOUT_QUERY =
            "mutation { logout }";
    /**
     * Set by the first get(context) call and not replaced afterwards; get() returns null until
     * then.
     */
    private static CloudUploader _instance = null;
    /**
     * Number of unuploaded scans from the latest updateRemainingScansCount call, readable by other
     * classes without a database query.
     */
    public static int remainingScans = 0;
    /**
     * Mirror of whether the stored email is non-empty, rewritten by setLoggedInStateFromEmail
     * whenever this class reads or saves the email.
     */
    public static boolean isLoggedIn = false;
    private Context _context;
    private ThreadPoolExecutor _pool;
    /**
     * Created lazily by getScansFromSQLite; markScanAsUploaded uses it without a null check, so a
     * scan query must come first.
     */
    private SqlResults _dbClient;

    /**
     * The IonClient is created first because GraphQLTask.query later calls IonClient.get() without
     * a context, and the pool is built here so that uploadScans has somewhere to queue work.
     */
    private CloudUploader(Context context) {
        /*
         * Create the IonClient because this makes the GraphQL queries.
         */
        IonClient.get(context);

        _context = context;

        _pool = createThreadPool();

        /*
         * Initialize the logged in state from the last logged in email.
         */
        haveLastLoggedInEmail();

        /*
         * Refresh the logging status.
         */
        SVLogger.setLoggingStatus(_context);

        /*
         * Debug log to mark last uploader created.
         */
        SVLogger.d("CloudUploader#constructor", String.format("Hello! CloudUploader %s created on %s.", APP_VERSION_NAME, DEVICE_NAME));

        // Broadcast so the media scanner indexes the log file each time an uploader is created.
        getMediaScannerToScanForLogFile();
    }

    public static CloudUploader get() {
        return _instance;
    }

    /**
     * The context passed to the first call is kept for the life of the process; contexts given in
     * later calls are ignored.
     */
    public static CloudUploader get(Context context) {
        if (_instance == null) {
            _instance = new CloudUploader(context);
        }

        return _instance;
    }

    /**
     * Does nothing unless online and isLoggedIn. Scans are read twice, once for the list and once
     * inside updateRemainingScansCount for the logged count. execute only queues each runnable, so
     * this method returns, and logs its final message, before the uploads complete.
     */
    public void uploadScans() {
        final boolean connected = isConnected();
        final String integrationURL = getIntegrationURL();

        if (connected && isLoggedIn) {
            SVLogger.d("CloudUploader#uploadScans", "Uploading scans!");

            List<VehicleScan> scans = getScansFromSQLite();

            SVLogger.d("CloudUploader#uploadScans", "Found " + updateRemainingScansCount() + " scans to upload!");

            int size = scans.size();
            for (int i = 0; i < size; i++) {
                _pool.execute(new ScanUploadRunnable(scans.get(i), integrationURL));
            }

            SVLogger.d("CloudUploader#uploadScans", "All uploads finished!");
        }
    }

    /**
     * Reads the upload endpoint from generalPreferences under contiUploadUrlKey, falling back to
     * the default URL when unset; GraphQLTask also treats an empty value as its own default.
     */
    private String getIntegrationURL() {
        SharedPreferences sp = _context.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);
        String key = "contiUploadUrlKey";
        final String defaultUrl = "https://api.tread-cloud.example";

        return sp.getString(key, defaultUrl);
    }

    private boolean isEmpty(String string) {
        return string == null || string.equals("");
    }

    // Note: this is true if a last logged-in email has been saved.
    public boolean haveLastLoggedInEmail() {
        return ! isEmpty(getLastLoggedInEmail());
    }

    /**
     * Re-reads the stored email, and getLastLoggedInEmail already updates isLoggedIn from it, so
     * the flag reflects preferences at call time.
     */
    public boolean getIsLoggedIn() {
        setLoggedInStateFromEmail(getLastLoggedInEmail());

        SVLogger.w("CloudUploader#getIsLoggedIn", String.format("Does the app believe that it is logged in? %s", isLoggedIn ? "Yes." : "No."));

        return isLoggedIn;
    }

    /**
     * Returns an empty string when nothing is stored; as a side effect, resets isLoggedIn from the
     * value read.
     */
    public String getLastLoggedInEmail() {
        SharedPreferences sp = _context.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);
        String key = LAST_LOGGED_IN_EMAIL;
        String defaultEmail = "";
        String email = sp.getString(key, defaultEmail);

        SVLogger.w("CloudUploader#getLastLoggedInEmail", String.format("App believes that the last logged in email is '%s'", email));

        setLoggedInStateFromEmail(email);

        return email;
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences and isLoggedIn change
     * at once, so a following read sees the new email.
     */
    private void setLastLoggedInEmail(String email) {
        SVLogger.w("CloudUploader#setLastLoggedInEmail", String.format("Setting last logged in email to '%s'", email));

        SharedPreferences sp = _context.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();

        spEditor.putString(LAST_LOGGED_IN_EMAIL, email);
        spEditor.apply();

        setLoggedInStateFromEmail(email);
    }

    private void setLoggedInStateFromEmail(String email) {
        CloudUploader.isLoggedIn = !isEmpty(email);
    }

    /**
     * Offline, the callback gets null synchronously and no request is made. Online, the reply,
     * which is null on any failure, is first parsed by parseWhoami to save the account email, then
     * handed to the callback on the main thread.
     */
    public void login(String email, String password, GraphQLCallback callback) {
        final GraphQLCallback finalCallback = callback;

        SVLogger.d("CloudUploader#login", "Attempting to login now.");

        if (! isConnected()) {
            SVLogger.w("CloudUploader#login", "App does not think it is connected to the Internet; skipping.");

            if (finalCallback != null) {
                finalCallback.call(null);
            }
        }
        else {
            SVLogger.w("CloudUploader#login", "App thinks it is connected to the Internet, making login request now.");

            final String url = getIntegrationURL();

            GraphQLTask gqlTask = new GraphQLTask(url, LOGIN_QUERY, new GraphQLCallback() {
                @Override
                public void call(JsonObject res) {
                    SVLogger.w("CloudUploader#login", "Login response received, parsing now.");

                    parseWhoami(res);

                    if (finalCallback != null) {
                        finalCallback.call(res);
                    }
                }
            });
            gqlTask.addVariable("email", email);
            gqlTask.addVariable("password", password);
            gqlTask.execute();
        }
    }

    /**
     * Only the first entry of errors is examined, and its message becomes the GraphQLException;
     * for example {"errors":[{"message":"Cannot find this user"}]} throws with that text. A
     * missing or JSON-null errors member passes.
     */
    private void resHasGraphQLErrors(JsonObject res) throws GraphQLException {
        JsonElement errorsOrNull = res.get("errors");

        if (! isJsonNull(errorsOrNull)) {
            final JsonArray errorsArray = errorsOrNull.getAsJsonArray();
            final JsonElement errorOrNull = errorsArray.get(0);

            if (! isJsonNull(errorOrNull)) {
                SVLogger.w("CloudUploader#resHasGraphQLErrors", "This GraphQL response has an error in it!");

                final JsonObject errorObj = errorOrNull.getAsJsonObject();
                final String message = errorObj.get("message").getAsString();

                throw new GraphQLException(message);
            }
        }

        SVLogger.w("CloudUploader#resHasGraphQLErrors", "This GraphQL response is okay.");
    }

    /**
     * Returns true after saving the email from data.login, which is checked first, or else from
     * data.me; a null reply returns false with nothing changed. Among GraphQL errors, only "Cannot
     * find this user" clears the stored email. Malformed JSON, such as a missing data object,
     * throws inside the try and is logged by the general catch.
     */
    private boolean parseWhoami(JsonObject res) {
        try {
            SVLogger.d("CloudUploader#parseWhoami", "Parsing whoami now.");

            if (res != null) {
                resHasGraphQLErrors(res);

                if (!isJsonNull(res.getAsJsonObject("data").get("login"))) {
                    SVLogger.d("CloudUploader#parseWhoami", "This was a login request.");

                    final JsonObject obj = res.getAsJsonObject("data").getAsJsonObject("login");
                    final String email = obj.get("email").getAsString();

                    SVLogger.d("CloudUploader#parseWhoami", String.format("Login attempt as %s successful.", email));

                    setLastLoggedInEmail(email);

                    return true;
                }
                else if (!isJsonNull(res.getAsJsonObject("data").get("me"))) {
                    SVLogger.d("CloudUploader#parseWhoami", "This was a me request.");

                    final JsonObject obj = res.getAsJsonObject("data").getAsJsonObject("me");
                    final String email = obj.get("email").getAsString();

                    SVLogger.d("CloudUploader#parseWhoami", String.format("I am %s", email));

                    setLastLoggedInEmail(email);

                    return true;
                }
            }
        }
        catch(GraphQLException ex) {
            SVLogger.e("CloudUploader#parseWhoami", String.format("GraphQL Error: %s", ex.getMessage()));

            if (ex.getMessage().equals("Cannot find this user")) {
                SVLogger.w("CloudUploader#parseWhoami", "Cannot find this user.");
                SVLogger.w("CloudUploader#parseWhoami", "Clearing last logged in email.");

                setLastLoggedInEmail("");
            }
        }
        catch(Exception ex) {
            SVLogger.e("CloudUploader#parseWhoami", "General Error", ex);
        }

        return false;
    }

    private boolean isJsonNull(JsonElement obj) {
        return obj == null || obj.isJsonNull();
    }

    /**
     * The stored email is cleared in both branches; online it is cleared whatever the reply,
     * including null, so the app logs out locally even when the request fails.
     */
    public void logout(GraphQLCallback callback) {
        final GraphQLCallback finalCallback = callback;

        SVLogger.d("CloudUploader#logout", "Logging out.");

        if (! isConnected()) {
            SVLogger.d("CloudUploader#logout", "Not connected to Internet; clearing last logged in email without making logout request.");
            setLastLoggedInEmail("");

            if (finalCallback != null) {
                finalCallback.call(null);
            }
        }
        else {
            SVLogger.d("CloudUploader#logout", "Have Internet connection; sending logout request.");

            final String url = getIntegrationURL();

            GraphQLTask gqlTask = new GraphQLTask(url, LOGOUT_QUERY, new GraphQLCallback() {
                @Override
                public void call(JsonObject res) {
                    SVLogger.d("CloudUploader#logout", "Logout response received; clearing last logged in email.");

                    setLastLoggedInEmail("");

                    if (finalCallback != null) {
                        finalCallback.call(res);
                    }
                }
            });
            gqlTask.execute();
        }
    }

    /**
     * Sends the me query only when an email is stored and the device is online; otherwise the
     * callback gets null at once. A reply re-saves the returned email or, for an unknown user,
     * clears it.
     */
    public void whoami(GraphQLCallback callback) {
        final GraphQLCallback finalCallback = callback;

        SVLogger.d("CloudUploader#whoami", "Making whoami request now.");

        if (! (haveLastLoggedInEmail() && isConnected())) {
            SVLogger.d("CloudUploader#whoami", "Either not connected to the Internet, or not logged in; skipping.");

            if (finalCallback != null) {
                finalCallback.call(null);
            }
        }
        else {
            SVLogger.d("CloudUploader#whoami", "Have Internet connection, and we think we're logged in; attempting me request now.");
            final String url = getIntegrationURL();
            GraphQLTask gqlTask = new GraphQLTask(url, WHOAMI_QUERY, new GraphQLCallback() {
                @Override
                public void call(JsonObject res) {
                    parseWhoami(res);

                    if (finalCallback != null) {
                        finalCallback.call(res);
                    }
                }
            });
            gqlTask.execute();
        }
    }

    /*
    Ping a GraphQL endpoint by making it
    perform a me query and see what is returned.

    The callback receives the response, or null on failure.
     */
    public void ping(GraphQLCallback callback) {
        // Unlike whoami, sends regardless of connectivity or login state and does not parse the
        // reply, so the login state is left untouched.
        final String url = getIntegrationURL();
        final GraphQLCallback finalCallback = callback;

        SVLogger.d("CloudUploader#ping", "Attempting to ping GraphQL endpoint.");

        GraphQLTask gqlTask = new GraphQLTask(url, WHOAMI_QUERY, new GraphQLCallback() {
            @Override
            public void call(JsonObject res) {
                SVLogger.d("CloudUploader#ping", "Response received.");

                if (finalCallback != null) {
                    finalCallback.call(res);
                }
            }
        });
        gqlTask.execute();
    }

    /**
     * Calls InitCurrentScan with an empty string before every query, then returns the scans that
     * the database reports as not yet uploaded.
     */
    private List<VehicleScan> getScansFromSQLite() {
        if (_dbClient == null)
            _dbClient = new SqlResults(_context);

        _dbClient.InitCurrentScan("");

        return _dbClient.getUnUploadedScans();
    }

    public int updateRemainingScansCount() {
        remainingScans = getScansFromSQLite().size();

        SVLogger.d("CloudUploader#updateRemainingScansCount", String.format("%s scans remaining now.", remainingScans));

        return remainingScans;
    }

    /**
     * With no core threads, idle workers end after 30 minutes. The maximum is one fewer than the
     * processor count but at least one: 4 cores give 3, and 1 core gives 1. The queue is
     * unbounded, so queuing does not fail for lack of space.
     */
    private ThreadPoolExecutor createThreadPool() {
        final int corePoolSize = 0;
        final int maximumPoolSize = Math.max(NUMBER_OF_CORES - 1, 1);
        final int keepAliveTime = 30;
        final TimeUnit units = TimeUnit.MINUTES;
        final LinkedBlockingQueue<Runnable> taskQueue =
                new LinkedBlockingQueue<>();

        return new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                units,
                taskQueue
        );
    }

    /**
     * Expects _dbClient to exist, which getScansFromSQLite ensures; after marking, the remaining
     * count is recomputed with a fresh query.
     */
    public void markScanAsUploaded(VehicleScan scan) {
        _dbClient.markScanAsUploaded(scan);
        updateRemainingScansCount();
    }

    /**
     * Delegates to WifiDirectModeManager.isConnectedAndNotInDirectMode, so being in direct mode
     * counts as offline for login, logout, whoami and uploads.
     */
    public boolean isConnected() {
        return WifiDirectModeManager.get(_context).isConnectedAndNotInDirectMode();
    }

    public void disconnectAndUploadScans(Context context) {
        WifiDirectModeManager wm = WifiDirectModeManager.get(_context);

        wm.disconnectAndUploadScans(context);
    }

    /**
     * getActiveCount is approximate and counts only tasks being executed, not ones still waiting
     * in the queue, so this can return false while uploads are queued.
     */
    public boolean areUploadsRunning() {
        return _pool.getActiveCount() > 0;
    }

    /*
    Asks the media scanner to scan the log file.
     */
    public void getMediaScannerToScanForLogFile() {
        File logFile = SVLogger.getLogFilePath();

        Uri uri = Uri.fromFile(logFile);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(uri);
        _context.sendBroadcast(scanFileIntent);
    }
}
