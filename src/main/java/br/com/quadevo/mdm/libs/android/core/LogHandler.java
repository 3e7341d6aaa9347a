/*
 * Reports SDK errors to the collector at GRAYLOG_ENDPOINT, and can append timestamped text to
 * files in the app's external files directory. logException turns a Throwable into a JSON record
 * with its message, stack trace, level, module and device details read from DebugInfo. It then
 * hands the string to send, which posts it from a background thread. logToFile swallows its own
 * errors and reports them through logException, so file failures also travel the network path.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class LogHandler {

    private LogHandler() {
    }

    /**
     * These numbers go into the record's level field and follow syslog severity numbering, where a
     * lower value is more severe: critical is 2 and notice is 5.
     */
    public static final int LEVEL_CRITICAL = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_WARNING = 4;
    public static final int LEVEL_NOTICE = 5;

    /**
     * Opens the file in append mode on each call, so entries accumulate; each entry begins with a
     * blank line, then the formatted current time.
     */
    public static void logToFile(String filename, String message, Context context) {
        try {
            SimpleDateFormat mDateFormat = Util.getDateFormat();
            File file = new File(context.getExternalFilesDir(null), filename);
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            try {
                message = "\n\n" + mDateFormat.format(new Date()) + " " + message;
                fileOutputStream.write(message.getBytes());
            } finally {
                // Closing in finally releases the stream even when the write fails; the outer
                // catch then reports the failure.
                fileOutputStream.close();
            }
        } catch (Throwable e) {
            // Failures are reported at notice level through logException, which sends them over
            // the network rather than writing them to a file.
            logException(new Throwable("Error logging HTTP request to file.", e), "mdm-core", LEVEL_NOTICE);
        }
    }

    public static void logHttpRequestToFile(String message, Context context) {
        // All HTTP request logs share the fixed file log_http.txt.
        logToFile("log_http.txt", message, context);
    }

    public static void logException(Throwable throwable, String module, int level) {

        StringWriter sw = new StringWriter();
        // The full stack trace, causes included, becomes the stackTrace field; with Android's
        // org.json, a null getMessage removes the message key instead of storing null.
        throwable.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();

        SimpleDateFormat mDateFormat = Util.getDateFormat();

        String currentDateAndTime = mDateFormat.format(new Date());

        JSONObject logObj = new JSONObject();
        try {
            logObj.put("host", "android");
            logObj.put("level", level);
            logObj.put("message", throwable.getMessage());
            logObj.put("dateTime", currentDateAndTime);
            logObj.put("stackTrace", stackTrace);
            logObj.put("moduleName", module);
            logObj.put("sdkVersion", DebugInfo.getSdkVersion());
            logObj.put("systemVersion", DebugInfo.getSystemVersion());
            logObj.put("deviceManufacturer", DebugInfo.getDeviceManufacturer());
            logObj.put("deviceModel", DebugInfo.getDeviceModel());
            logObj.put("deviceCodename", DebugInfo.getDeviceCodename());

            // App and resource fields are added only after DebugInfo.start has succeeded, and
            // battery fields only once a battery setter has run, so early records carry just the
            // Build and SDK fields.
            if (DebugInfo.isStarted()) {
                logObj.put("appPackageName", DebugInfo.getAppPackageName());
                logObj.put("appVersionName", DebugInfo.getAppVersionName());
                logObj.put("appVersionCode", DebugInfo.getAppVersionCode());
                logObj.put("isRooted", (DebugInfo.isRooted() ? "true" : "false"));
                logObj.put("storagePercentageFree", DebugInfo.getStoragePercentageFree());
                logObj.put("memoryPercentageFree", DebugInfo.getMemoryPercentageFree());

                if (DebugInfo.isBatteryStarted()) {
                    logObj.put("batteryCharging", (DebugInfo.isBatteryCharging() ? "true" : "false"));
                    logObj.put("batteryPercentage", DebugInfo.getBatteryPercentage());
                    logObj.put("batteryTemperature", DebugInfo.getBatteryTemperature());
                }
            }
        } catch (Throwable e) {
            // A failure while filling fields goes to logcat only when MDMCore.isInDebugMode() is
            // true, and the partly filled record is still sent.
            if (MDMCore.isInDebugMode())
                Log.e("HANDS-MDM", "Error getting Debug Info.", e);
        }

        // Sending happens whether or not building the record fully succeeded.
        send(logObj.toString());
    }

    /**
     * Runs on its own thread so the caller never blocks on network I/O. The loop makes up to three
     * POST attempts and stops at the first 2xx; each exception is swallowed.
     */
    private static void send(final String logJsonString) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                for (Integer i = 0; i < 3; i += 1) {

                    try {

                        // The URL and connection are rebuilt on every attempt, so a failed attempt
                        // leaves no state behind for the next one.
                        URL url = new URL(Constants.GRAYLOG_ENDPOINT);

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestMethod(Constants.POST_METHOD.toUpperCase(Locale.getDefault()));

                        OutputStream outputStream = connection.getOutputStream();
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");

                        outputStreamWriter.write(logJsonString);
                        outputStreamWriter.flush();
                        outputStreamWriter.close();

                        outputStream.close();

                        BufferedReader in;

                        // Any status from 200 to 299 counts as success; other codes read the error
                        // stream, and if that stream is null the resulting exception is swallowed
                        // and the next attempt starts at once.
                        Boolean success = connection.getResponseCode() > 199 && connection.getResponseCode() < 300;

                        if (success) {
                            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        } else {
                            in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                        }

                        // Drain the response body
                        while (in.readLine() != null) {
                        }
                        // Reading the body to its end and then closing it lets HttpURLConnection
                        // reuse the underlying connection.
                        in.close();

                        if (success) {
                            // Only a 2xx ends the loop early; otherwise all three attempts run
                            // back to back with no delay.
                            break;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }).start();
    }
}
