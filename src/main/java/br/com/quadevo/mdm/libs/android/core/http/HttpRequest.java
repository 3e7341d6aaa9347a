/*
 * Sends JSON requests over HTTPS and returns the response body, or null on failure. The main send
 * retries up to the configured number of attempts, returns on the first 2xx status, and on 401 or
 * 403 asks the core to restart before trying again. Both send methods install the platform's
 * default TLS context and add user identification headers first, and in debug mode they write each
 * exchange to a log file.
 */
package br.com.quadevo.mdm.libs.android.core.http;

import android.content.Context;

import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.core.MDMConfig;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpRequest {
    public static String send(String jsonRepresentation, String endpoint, String method, Context context) {
        initDefaultTrust();
        Integer responseCode = -1;
        String result = null;
        // If the configured attempt count is zero or less, no request is made and null is
        // returned.
        for (Integer i = 0; i < MDMConfig.getAttemptsToSendQueueItem(context); i++) {
            HttpsURLConnection conn = null;
            try {
                URL url = new URL(endpoint);
                // An endpoint that does not use HTTPS fails this cast and counts as a failed
                // attempt.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod(method.toUpperCase(Locale.getDefault()));
                conn = setIdentificationHeaders(conn, context);

                OutputStream httpOutputStream = conn.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpOutputStream, "UTF-8");
                outputStreamWriter.write(jsonRepresentation);
                outputStreamWriter.flush();
                outputStreamWriter.close();

                httpOutputStream.close();

                // The body is read from the error stream for a non-2xx code, because the input
                // stream throws on those codes; a status with an empty body has no error stream.
                Boolean isOk = conn.getResponseCode() > 199 && conn.getResponseCode() < 300;

                BufferedReader reader;

                if (isOk) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                } else if (conn.getErrorStream() != null) {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                } else {
                    reader = new BufferedReader(new StringReader(""));
                }

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();

                result = sb.toString();
                responseCode = conn.getResponseCode();
                if (MDMCore.isInDebugMode()) {
                    LogHandler.logHttpRequestToFile(String.format("%s %s\nCode:%s\neuid:%s\nRequest: %s\nResponse: %s", method, endpoint, responseCode, conn.getRequestProperty("euid"), jsonRepresentation, result), context);
                }
                if (isOk) {
                    return result;
                } else if (responseCode > -1) {
                    // The restart does not end the loop, so the remaining attempts still run.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        MDMCore.restart(context);
                    }
                }
            } catch (Throwable t) {
                if (MDMCore.isInDebugMode()) {
                    LogHandler.logHttpRequestToFile(String.format("%s %s\nRequest: %s\nResponse: %s", method, endpoint, jsonRepresentation, result), context);
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // This is reached after every attempt has failed or returned a non-2xx status.
        return null;
    }

    /**
     * Makes one attempt with the connection's default GET method. A non-2xx status makes
     * getInputStream throw, so the caller gets null, the same as for any other error.
     */
    public static String send(String endpoint, Context context) {
        initDefaultTrust();
        String result = null;
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(endpoint);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            setIdentificationHeaders(urlConnection, context);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            result = Util.convertInputStreamToString(in);
        } catch (Throwable t) {
            if (MDMCore.isInDebugMode()) {
                LogHandler.logHttpRequestToFile(String.format("GET %s\nResponse: %s", endpoint, result), context);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return result;
        }

        if (MDMCore.isInDebugMode()) {
            LogHandler.logHttpRequestToFile(String.format("GET %s\nResponse: %s", endpoint, result), context);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        return result;
    }

    /**
     * This runs on every send and replaces the process-wide default socket factory used by
     * HttpsURLConnection objects created afterwards.
     */
    private static void initDefaultTrust() {
        // Install an SSL context backed by the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Throwable t) {
            LogHandler.logException(t, "mdm-core", LogHandler.LEVEL_WARNING);
        }
    }

    /**
     * The euid header set here is also read back for the debug log. If the user lookup fails, the
     * request goes out without these headers.
     */
    private static HttpsURLConnection setIdentificationHeaders(HttpsURLConnection connection, Context context) {
        try {
            MDMUser user = MDMCore.getUser(context.getApplicationContext());
            if (user != null) {
                connection.setRequestProperty("euid", user.getEuid());
                connection.setRequestProperty("apid", user.getAppId());
            }
        } catch (Exception e) {
            LogHandler.logException(new Throwable("Could not add identification headers to http request.", e), "mdm-core", LogHandler.LEVEL_WARNING);
        }
        return connection;
    }
}
