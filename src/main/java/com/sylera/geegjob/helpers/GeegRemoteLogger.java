package com.sylera.geegjob.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.sylera.geegjob.GEEGApplication;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.models.GEEGLog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends diagnostic logs to the server with the "log" command, one request per log:
 * {"log_uuid", "log_flag", "log_text", "log_meta", "log_timestamp"} (timestamp in the server
 * date-time format, UTC). Every log is first stored as pending in the application's preferences
 * and removed only when the server accepted it, so logs that could not be sent (offline, error
 * reply) are sent again by sendAllPendingLogs, which the application calls at start.
 * <p>
 * Requests go through ServerCommunication with the Application context and without a progress
 * dialog, so they work without any Activity and show nothing to the user.
 */
public class GeegRemoteLogger {

    private static final String TAG = "GeegRemoteLogger";
    private static final String LOG_COMMAND = "log";
    private static final String PREFERENCES_NAME = "com.sylera.geeg.remotelogs";
    private static final String PENDING_LOGS_KEY = "pendingLogs";
    private static final String FLAG_WARNING = "warning";

    private static GeegRemoteLogger sharedInstance;

    /**
     * UUIDs of the logs with a request on the way, so a second sendAllPendingLogs does not send
     * them again meanwhile.
     */
    private final Set<String> sendingLogUUIDs = new HashSet<>();

    private GeegRemoteLogger() {
    }

    public static synchronized GeegRemoteLogger sharedLogger() {
        if (sharedInstance == null) {
            sharedInstance = new GeegRemoteLogger();
        }
        return sharedInstance;
    }

    public void sendWarningLog(String text) {
        Log.w(TAG, text);

        Context context = GEEGApplication.getInstance();

        GEEGLog log = new GEEGLog();
        log.setLogFlag(FLAG_WARNING);
        log.setLogText(text);
        log.setLogMeta(deviceDescription(context));

        try {
            addPendingLog(context, logJSONObject(log));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendAllPendingLogs();
    }

    /**
     * Sends every stored log that is not already on the way.
     */
    public synchronized void sendAllPendingLogs() {
        final Context context = GEEGApplication.getInstance();

        JSONArray pendingLogs = readPendingLogs(context);
        for (int i = 0; i < pendingLogs.length(); i++) {
            JSONObject pendingLog = pendingLogs.optJSONObject(i);
            final String uuid = pendingLog.optString("log_uuid");
            if (sendingLogUUIDs.contains(uuid)) {
                continue;
            }

            JSONObject postObject;
            try {
                // ServerCommunication adds session_id and locale to the object it gets.
                postObject = new JSONObject(pendingLog.toString());
            } catch (JSONException e) {
                continue;
            }

            sendingLogUUIDs.add(uuid);
            ServerCommunication serverCommunication = new ServerCommunication(context);
            serverCommunication.mShowProgress = false;
            serverCommunication.call(LOG_COMMAND, new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject result) {
                    synchronized (GeegRemoteLogger.this) {
                        sendingLogUUIDs.remove(uuid);
                        removePendingLog(context, uuid);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    super.onError(code, message);
                    synchronized (GeegRemoteLogger.this) {
                        // Stays pending for the next sendAllPendingLogs.
                        sendingLogUUIDs.remove(uuid);
                    }
                }
            }, postObject);
        }
    }

    private static JSONObject logJSONObject(GEEGLog log) throws JSONException {
        JSONObject logObject = new JSONObject();
        logObject.put("log_uuid", log.getLogUUIDString());
        logObject.put("log_flag", log.getLogFlag());
        logObject.put("log_text", log.getLogText());
        logObject.put("log_meta", log.getLogMeta());
        logObject.put("log_timestamp", Helpers.serverDateTimeFormatter.print(log.getLogDateTime()));
        return logObject;
    }

    /**
     * E.g. "Android 9 (API 28), Google Pixel 2, app 1.0".
     */
    private static String deviceDescription(Context context) {
        String appVersion = "?";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + ", app " + appVersion;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static JSONArray readPendingLogs(Context context) {
        String stored = preferences(context).getString(PENDING_LOGS_KEY, null);
        if (stored != null) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    private static void writePendingLogs(Context context, JSONArray pendingLogs) {
        preferences(context).edit().putString(PENDING_LOGS_KEY, pendingLogs.toString()).apply();
    }

    private synchronized void addPendingLog(Context context, JSONObject logObject) {
        JSONArray pendingLogs = readPendingLogs(context);
        pendingLogs.put(logObject);
        writePendingLogs(context, pendingLogs);
    }

    private static void removePendingLog(Context context, String uuid) {
        JSONArray pendingLogs = readPendingLogs(context);
        JSONArray remainingLogs = new JSONArray();
        for (int i = 0; i < pendingLogs.length(); i++) {
            JSONObject pendingLog = pendingLogs.optJSONObject(i);
            if (!uuid.equals(pendingLog.optString("log_uuid"))) {
                remainingLogs.put(pendingLog);
            }
        }
        writePendingLogs(context, remainingLogs);
    }
}
