/*
 * Keeps a persisted device record and reports device details to the server in two stages on a
 * background executor. The start path posts to the start endpoint once the configured number of
 * hours has passed since the last start, stores the outcome, then calls every waiting listener.
 * The default listener runs the update check, which, for a started device, collects OS, root
 * status, manufacturer, model, carrier, accessibility features, timezone and locale. It posts them
 * when the record reports a change and saves the record only after a reply. Two static fields are
 * shared across runs: the list of pending start listeners and the flag that keeps update checks
 * from overlapping.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;

import br.com.quadevo.mdm.libs.android.core.database.Database;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.models.MDMDevice;

import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class MDMDeviceBehavior {

    /**
     * Tag passed to the executor runnables and to every log entry from this class.
     */
    public final static String MODULE_NAME = "mdm-devicebehavior";

    private MDMDeviceBehavior() {

    }
    /**
     * Listeners waiting for the current start run. A non-empty list means a run is already under
     * way, and it is replaced by a new list after each run.
     */
    private static List<OnStartListener> startListeners = new ArrayList<>();
    private static Boolean verifyingUpdate = false;

    /**
     * Starts with a listener that runs the update check, so device details are only sent after the
     * start step has stored its result.
     */
    public static void start(final Context context) {
        start(context, new OnStartListener() {
            @Override
            public void onStart() {
                verifyUpdate(context);
            }
        });
    }

    public static void start(final Context context, final OnStartListener onStartListener) {
        MDMExecutorService.getInstance().execute(new MDMRunnable(MODULE_NAME) {
            @Override
            public void run() {
                try {
                    // Only the caller that finds the list empty does the work. Later callers just
                    // add their listener, which the running start calls when it finishes.
                    startListeners.add(onStartListener);
                    if (startListeners.size() > 1) {
                        return;
                    }

                    MDMDevice deviceInfo = getPersistedInfo(context);

                    if (deviceInfo == null)
                        deviceInfo = new MDMDevice();

                    // A record that has never been started, or a new one, has no start date and
                    // always posts.
                    boolean postNewData = deviceInfo.getDateStart() == null;

                    if (!postNewData) {
                        // For example, with a start date of 08:00 and a configured 24 hours, the
                        // deadline is 08:00 the next day, and a new post is made only once the
                        // current time is past it.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(deviceInfo.getDateStart());
                        cal.add(Calendar.HOUR_OF_DAY, MDMConfig.getHoursToCallStartDevicebehavior(context.getApplicationContext()));
                        postNewData = cal.getTimeInMillis() < new Date().getTime();
                    }

                    if (postNewData) {
                        // The start request has an empty body. A null reply means every attempt
                        // failed or got no 2xx status.
                        String responseStart = HttpRequest.send("", Constants.DEVICE_START_ENDPOINT, "POST", context);
                        if (responseStart != null) {
                            deviceInfo.setStarted(true);
                        } else {
                            // On failure the whole record is replaced, so earlier details are
                            // dropped and the update check will skip it until a later start
                            // succeeds.
                            deviceInfo = new MDMDevice();
                            deviceInfo.setStarted(false);
                        }
                        // The date is set even after a failure, so the next start post waits the
                        // full interval.
                        deviceInfo.setDateStart(new Date());
                    }

                    // Saved before the listeners run, so the update check they trigger reads this
                    // outcome.
                    setPersistedInfo(deviceInfo, context);
                    for (OnStartListener startListener : startListeners) {
                        if (startListener != null) {
                            startListener.onStart();
                        }
                    }
                    startListeners = new ArrayList<>();
                } catch (Throwable t) {
                    // Clearing the list here lets the next start call run again; the listeners
                    // collected so far are not called.
                    startListeners = new ArrayList<>();
                    LogHandler.logException(new Throwable("Could not start MDMDeviceBehavior.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    private static void verifyUpdate(final Context context) {
        MDMExecutorService.getInstance().execute(new MDMRunnable(MODULE_NAME) {
            @Override
            public void run() {
                // This flag keeps overlapping checks from sending the same data twice; the
                // finally block clears it even when a step throws, and a check that returns here
                // leaves it to the check that set it.
                if (verifyingUpdate) {
                    return;
                }

                try {
                    verifyingUpdate = true;

                    MDMDevice deviceInfo = getPersistedInfo(context);
                    // Only records marked started by a successful start post are checked and sent.
                    if (deviceInfo != null && deviceInfo.getStarted()) {
                        deviceInfo = getUpdatedInfo(deviceInfo, context);

                        if (deviceInfo.isUpdated()) {
                            String response = HttpRequest.send(deviceInfo.toJson().toString(), Constants.DEVICE_BEHAVIOR_ENDPOINT, "POST", context);
                            if (response != null) {
                                // The record is stored only when the post returned a body;
                                // otherwise the stored copy stays as it was.
                                Database.saveJson(context, deviceInfo.toJson().toString(), MDMDevice.class);
                            }
                        }
                    }
                } catch (Throwable t) {
                    LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
                } finally {
                    verifyingUpdate = false;
                }
            }
        });
    }

    /**
     * Returns null when nothing is stored. If the stored text is not valid JSON, the error is
     * logged and a device is built from an empty JSON object instead.
     */
    private static MDMDevice getPersistedInfo(Context context) {
        String deviceJson = Database.readJson(context, MDMDevice.class);

        if (deviceJson.isEmpty()) {
            return null;
        }

        JSONObject deviceObj = new JSONObject();
        try {
            deviceObj = new JSONObject(deviceJson);
        } catch (Throwable t) {
            LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
        return new MDMDevice(deviceObj);
    }

    private static void setPersistedInfo(MDMDevice info, Context context) {
        Database.saveJson(context, info.toJson().toString(), MDMDevice.class);
    }

    /**
     * Fills the given record in place with current device values and returns the same object.
     * Whether it counts as changed is left to the record's own update logic.
     */
    private static MDMDevice getUpdatedInfo(MDMDevice info, Context context) {
        String os = "ANDROID";
        String osVersion = Build.VERSION.RELEASE;

        Boolean rootInfo;
        try {
            // The root check runs only if RootBeer's native library loads. If it cannot load or
            // the check throws, the device is reported as not rooted and a log entry is written.
            if (new RootBeer(context).canLoadNativeLibrary()) {
                rootInfo = new RootBeer(context).isRootedWithoutBusyBoxCheck();
            } else {
                rootInfo = false;
                LogHandler.logException(new Throwable("Cannot verify if device is rooted."), MODULE_NAME, LogHandler.LEVEL_NOTICE);
            }
        } catch (Throwable t) {
            rootInfo = false;
            LogHandler.logException(new Throwable("Cannot verify if device is rooted.", t), MODULE_NAME, LogHandler.LEVEL_WARNING);
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String carrier = getCarrier(context);

        String[] accessibilityServices = getEnabledAccessibilityServices(context);

        // Combines the default zone's display name and its ID, separated by a comma and a space.
        String timezone = TimeZone.getDefault().getDisplayName() + ", " + TimeZone.getDefault().getID();

        String locale = Locale.getDefault().toString();

        info.updateDeviceInfo(os, osVersion, rootInfo, manufacturer, model, carrier,
                accessibilityServices, timezone, locale);

        return info;
    }


    /**
     * Returns null when the telephony service is unavailable; otherwise it returns the SIM
     * operator name as the platform reports it.
     */
    private static String getCarrier(Context context) {
        String carrier = null;

        TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            carrier = manager.getSimOperatorName();
        }

        return carrier;
    }

    /**
     * Returns feature labels and never null, with an empty array when nothing is on. If the
     * accessibility service is unavailable, even the settings checks below are skipped.
     */
    private static String[] getEnabledAccessibilityServices(Context context) {
        List<String> list = new ArrayList<>();

        AccessibilityManager accessibilityManager = (AccessibilityManager)
                context.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (accessibilityManager != null) {
            List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo service : runningServices) {

                // Services are matched by the suffix of their ID. Any enabled service that matches
                // none of these three adds nothing.
                if (service.getId().endsWith("TalkBackService")) {
                    list.add("SCREEN_READER");
                } else if (service.getId().endsWith("SwitchAccessService")) {
                    list.add("ASSISTIVE_CONTROL");
                } else if (service.getId().endsWith("SelectToSpeakService")) {
                    list.add("SPEAK_SELECTION");
                }
            }

            //Captions
            boolean captionsOn;
            // A missing or unreadable setting counts as off, so each feature is added only when
            // its value is exactly 1.
            try {
                captionsOn = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                        "accessibility_captioning_enabled") == 1;
            } catch (Exception e) {
                captionsOn = false;
            }
            if (captionsOn) {
                list.add("CAPTIONING");
            }

            //Display Magnification
            boolean displayMagnificationOn;
            try {
                displayMagnificationOn = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                        "accessibility_display_magnification_enabled") == 1;
            } catch (Exception e) {
                displayMagnificationOn = false;
            }
            if (displayMagnificationOn) {
                list.add("DISPLAY_MAGNIFICATION");
            }

            //Color Correction
            boolean colorCorrectionOn;
            try {
                colorCorrectionOn = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                        "accessibility_display_daltonizer_enabled") == 1;
            } catch (Exception e) {
                colorCorrectionOn = false;
            }
            if (colorCorrectionOn) {
                list.add("COLOR_CORRECTION");
            }

            //Large Text
            boolean largeTextOn;
            try {
                // Any font scale above the default 1.0 counts as large text, for example 1.15.
                largeTextOn = context.getApplicationContext().getResources().getConfiguration().fontScale > 1.0;
            } catch (Exception e) {
                largeTextOn = false;
            }
            if (largeTextOn) {
                list.add("LARGE_TEXT");
            }

            //Mono audio
            boolean monoAudioOn;
            try {
                // This reads the system settings table with a default of 0, so an absent value
                // means off.
                monoAudioOn = Settings.System.getInt(context.getContentResolver(), "master_mono", 0) == 1;
            } catch (Exception e) {
                monoAudioOn = false;
            }
            if (monoAudioOn) {
                list.add("MONO_AUDIO");
            }
        }

        return list.toArray(new String[0]);
    }
}
