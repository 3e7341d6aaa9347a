/*
 * Registers the app install with a backend and tracks whether that registration still holds,
 * keeping the result in an MDMUser record stored through Database. The public start runs on the
 * SDK executor: it batches listeners, calls the private start, and after a successful registration
 * starts MDMConfig and MDMDeviceBehavior and then notifies the listeners. The private start uses
 * the stored user and the current Google advertising id to decide whether to POST to the start
 * endpoint, and it saves the outcome. restart clears the stored registration, so the following
 * start always sends a request if an advertising id is available.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;
import android.text.TextUtils;

import br.com.quadevo.mdm.libs.android.core.database.Database;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Provides methods to interact with MDM SDK.
 */
public final class MDMCore {

    public static final String MODULE_NAME = "mdm-core";

    /**
     * A null argument to setDebugMode is stored as it is and returned by isInDebugMode.
     */
    private static Boolean debugMode = false;

    /**
     * Listeners gathered while one start run is pending; the run that finds itself first notifies
     * them all.
     */
    private static List<OnStartListener> startListeners = new ArrayList<>();

    private MDMCore() {

    }

    /**
     * Enables or disables debug mode.
     *
     * @param debugMode 'true' will enable debug mode and 'false' will disable debug mode.
     */
    public static void setDebugMode(Boolean debugMode) {
        MDMCore.debugMode = debugMode;
    }

    /**
     * Identifies if debug mode is enabled.
     *
     * @return debug mode state.
     */
    public static Boolean isInDebugMode() {
        return debugMode;
    }

    /**
     * Returns the {@link MDMUser} currently persisted on database.
     *
     * @param context the context.
     * @return The persisted {@link MDMUser}, or a new one whose app id ({@link MDMUser#getAppId()}) is read from the MDMConfig.properties asset under key "MDM_APP_BUNDLE" if none is persisted.
     * <p>Returns null if the MDMConfig.properties asset cannot be loaded.</p>
     */
    public static MDMUser getUser(Context context) {
        MDMUser user = Database.read(context, MDMUser.class);
        if (user == null) {
            try {
                user = new MDMUser();
                Properties properties = new Properties();
                try {
                    try (InputStream in = context.getAssets().open("MDMConfig.properties")) {
                        properties.load(in);
                    }
                } catch (Exception e) {
                    String errorMessageFormat = "Configuration file %s does not exists in assets path or is not filled correctly";
                    String errorMessage = String.format(errorMessageFormat, "MDMConfig.properties");
                    LogHandler.logException(new Throwable(errorMessage, e), MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
                    // A new user is neither created nor saved without the asset, so each later
                    // call tries to load it again.
                    return null;
                }
                // getProperty gives null when the key is absent, so the stored app id may be null.
                user.setAppId(properties.getProperty("MDM_APP_BUNDLE"));
                user.setStarted(false);
                Database.save(context, user, MDMUser.class);
            } catch (Exception e) {
                LogHandler.logException(e, MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
            }
        }
        return user;
    }

    /**
     * Starts the MDM SDK service.
     * <p>Receives a listener to be notified when the SDK has started.</p>
     *
     * @param context the context.
     * @param onStartListener the listener.
     */
    public static void start(final Context context, final OnStartListener onStartListener) {
        MDMExecutorService.getInstance().execute(new MDMRunnable(MODULE_NAME) {
            @Override
            public void run() {
                try {
                    DebugInfo.start(context);

                    startListeners.add(onStartListener);
                    // Only the first call of a batch continues; a call that finds earlier
                    // listeners still queued just adds its own and returns.
                    if (startListeners.size() > 1) {
                        return;
                    }

                    // Listeners are called only when registration succeeds; otherwise they are
                    // dropped with no callback.
                    if (start(context)) {
                        MDMConfig.start(context);
                        MDMDeviceBehavior.start(context);
                        for (OnStartListener listener : startListeners) {
                            if (listener!=null) {
                                listener.onStart();
                            }
                        }
                    }
                    // The list is replaced after each run, and also on failure at 546, so the next
                    // start begins a new batch.
                    startListeners = new ArrayList<>();
                } catch (Throwable e) {
                    startListeners = new ArrayList<>();
                    LogHandler.logException(new Throwable("Could not ask backend permission to start service.", e), MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    private static Boolean start(Context context) {
        MDMUser user = getUser(context);

        Boolean value = false;
        // A blocking call to Google Play services, which that library rejects on the main thread;
        // on any failure it yields an empty string.
        String advertisingId = getAndroidAdvertisingId(context);

        if (user != null) {
            // With no id from either source the method returns false without a request; an empty
            // current id falls back to the stored one.
            if (TextUtils.isEmpty(user.getAdvertisingId()) && TextUtils.isEmpty(advertisingId)) {
                return value;
            } else if (TextUtils.isEmpty(advertisingId)) {
                advertisingId = user.getAdvertisingId();
            }

            try {
                // A user never attempted is always sent. An unregistered user is resent only after
                // a day, and a registered user is resent when the advertising id or the SDK
                // version differs.
                boolean shouldStartOrUpdate = user.getStartedDate() == null;

                if (!shouldStartOrUpdate) {
                    if (!user.isStarted()) {
                        // For example, a failed attempt stamped at 10:00 blocks retries until just
                        // after 10:00 the next day; a call at 09:00 returns false without a
                        // request.
                        Calendar startedDateCalendar = Calendar.getInstance();
                        startedDateCalendar.setTime(user.getStartedDate());
                        startedDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        long startedDatePlusDay = startedDateCalendar.getTimeInMillis();
                        long now = new Date().getTime();
                        shouldStartOrUpdate = startedDatePlusDay < now;
                    } else if (!TextUtils.equals(user.getAdvertisingId(), advertisingId) || !TextUtils.equals(user.getStartedSdkVersion(), "3.3.9")) {
                        shouldStartOrUpdate = true;
                    }
                }

                if (!shouldStartOrUpdate) {
                    return user.isStarted();
                }

                // Reset before the request so a failed or rejected request leaves the user
                // unregistered with the current date, which holds off the next retry for a day.
                user.setStarted(false);
                user.setStartedDate(new Date());

                JSONObject json = new JSONObject();
                json.put("advertisingId", advertisingId);
                json.put("appId", user.getAppId());
                json.put("platform", "ANDROID");
                json.put("sdkVersion", "3.3.9");

                String response = HttpRequest.send(json.toString(), Constants.START_ENDPOINT, "POST", context);
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a non-empty euid counts as success; any other reply keeps started
                    // false.
                    if (jsonObject.has("euid") && jsonObject.getString("euid") != null && !jsonObject.getString("euid").isEmpty()) {
                        user.setStarted(true);
                        user.setStartedSdkVersion("3.3.9");
                        user.setEuid(jsonObject.getString("euid"));
                        user.setAdvertisingId(advertisingId);
                    }
                }
            } catch (Throwable throwable) {
                LogHandler.logException(throwable, MODULE_NAME, LogHandler.LEVEL_WARNING);
            }

            // Saved whatever the outcome, including after a caught exception.
            Database.save(context, user, MDMUser.class);

            value = user.isStarted();
        }

        return value;
    }

    /**
     * Restarts the MDM SDK service.
     *
     * @param context the context.
     * @return restart success status.
     */
    public static Boolean restart(Context context) {
        MDMUser user = getUser(context);
        if (user != null) {
            user.setStarted(false);
            user.setStartedDate(null);
            user.setEuid(null);

            Database.save(context, user, MDMUser.class);
        }

        // With the date cleared, start sends a request unless no advertising id is available from
        // either source.
        return start(context);
    }

    public static String getAndroidAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            LogHandler.logException(e, MDMCore.MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
        return "";
    }
}
