package br.com.quadevo.mdm.libs.android.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import br.com.quadevo.mdm.libs.android.core.Constants;
import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.MDMExecutorService;
import br.com.quadevo.mdm.libs.android.core.MDMRunnable;
import br.com.quadevo.mdm.libs.android.core.OnStartListener;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.core.database.Database;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.core.receivers.QueueReceiver;
import br.com.quadevo.mdm.libs.android.notification.models.MDMContent;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInAppItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;
import br.com.quadevo.mdm.libs.android.notification.receivers.MDMNotificationReceiver;
import br.com.quadevo.mdm.libs.android.notification.utils.MDMCarouselUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MDMNotification {

    private MDMNotification() {}

    /*
        *********************
        ***    CLASS CONSTANTS
        *********************
     */
    public static final String DATA_INTENT_KEY = "data_intent_key";

    public static final String WEBVIEW_INTENT_KEY = "webview_intent_key";

    public static final String MODULE_NAME = "mdm-notification";

    /*
        *********************
        ***    STATIC METHODS
        *********************
     */

    public static void start(final Context context) {

        start(context, null);
    }

    /**
     * @param listener - If there is no listener, use: null.
     * @param context - Application's context
     */
    private static void start(final Context context, final OnStartListener listener) {

        // The listener runs only after MDMCore.start calls back. Exceptions from it are logged and
        // never reach the caller.
        MDMCore.start(context, new OnStartListener() {
            @Override
            public void onStart() {

                try {

                    if(listener != null) listener.onStart();

                } catch (Throwable e) {

                    LogHandler.logException(e, MODULE_NAME, LogHandler.LEVEL_WARNING);
                }

            }
        });
    }
    /**
     * This method is responsible to register the token of the user
     * who just logged in the app.
     * @param token - String that represents the device's token for Notifications
     * @param context - Application's context
     */
    public static void registerToken(final String token, final Context context) {

        start(context, new OnStartListener() {
            @Override
            public void onStart() {

                try {

                    // A null or empty token is treated as a logout and unregisters the stored
                    // token.
                    if (token == null || token.isEmpty()) {

                        unregisterToken(context);
                        return;
                    }

                    MDMUser user = null;

                    // If the user cannot be read, the method returns before the queue broadcast is
                    // sent.
                    try {
                        user = MDMCore.getUser(context);
                    } catch (Exception e) {
                        return;
                    }

                    JSONObject body = new JSONObject();
                    // With no stored user, nothing is enqueued, but the queue is still triggered
                    // to send any earlier pending items.
                    if (user != null) {
                        user.setNotificationToken(token);

                        body.put("token", token);
                        // The token POST is enqueued before the user is saved, so the request
                        // exists even if the save throws.
                        Queue.enqueue(Constants.NOTIFICATION_TOKEN_ENDPOINT, body.toString(), "POST", new Date(), true, context);

                        Database.save(context, user, MDMUser.class);
                    }

                    Intent queue = new Intent(context, QueueReceiver.class);

                    context.getApplicationContext().sendBroadcast(queue);

                } catch (Throwable e) {

                    LogHandler.logException(e, MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    /**
     * This method is responsible to make the token of the user
     * unavailable to be used.
     * It must be used when the user logs out of the app.
     * @param context - Application's context
     */
    public static void unregisterToken(final Context context) {

        start(context, new OnStartListener() {
            @Override
            public void onStart() {

                try {

                    MDMUser user = null;

                    try {
                        user = MDMCore.getUser(context);
                    } catch (Exception e) {
                        return;
                    }

                    if (user != null) {
                        user.setNotificationToken(null);

                        // The DELETE has an empty body because the server identifies the token
                        // from the user, not from the payload.
                        Queue.enqueue(Constants.NOTIFICATION_TOKEN_ENDPOINT, "", "DELETE", new Date(), true, context);

                        Database.save(context, user, MDMUser.class);
                    }

                    Intent queue = new Intent(context, QueueReceiver.class);

                    context.getApplicationContext().sendBroadcast(queue);

                } catch (Throwable e) {

                    LogHandler.logException(e, MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    /**
     * Call this method in the 'onMessageReceived' method of the class that extends 'FirebaseMessagingService'.
     * It must be the first method to be called.
     * @param data - App's received notification
     */
    public static Boolean isMDMNotification(Map<String, String> data) {

        try {

            // Returns false while another notification is being processed, so a message received
            // during that window is treated as not belonging to this library.
            return (!notificationIsProcessing && data != null && data.get("sender") != null && data.get("sender").equals("mdm"));

        } catch (Throwable e) {

            LogHandler.logException(e, MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);

            return false;
        }

    }

    public static Boolean hasData (Intent intent) {

        return intent.hasExtra(DATA_INTENT_KEY);
    }

    public static MDMData extractData (Intent intent) {

        return (MDMData) intent.getSerializableExtra(DATA_INTENT_KEY);
    }

    public static Boolean hasWebView (Intent intent) {

        return intent.hasExtra(WEBVIEW_INTENT_KEY);
    }

    public static MDMWebView extractWebView (Intent intent) {

        return (MDMWebView) intent.getSerializableExtra(WEBVIEW_INTENT_KEY);
    }

    private static Boolean notificationIsProcessing = false;

    /**
     * Call this method in the 'onMessageReceived' method of the class that extends 'FirebaseMessagingService'.
     * This method must be called only if 'isMDMNotification' returns true, and this method must be placed
     * right after the 'isMDMNotification' method.
     * @param data - App's received notification
     * @param context - App's context
     */
    public static void processNotification(final Map<String, String> data, final Context context) {

        start(context, new OnStartListener() {
            @Override
            public void onStart() {

                try {

                    // The check is repeated inside the callback because MDMCore.start may run it
                    // later, after another message has set the processing flag.
                    if (data != null && !notificationIsProcessing && MDMNotification.isMDMNotification(data)) {

                        // The flag is set before any feature handling, so a second MDM message
                        // arriving while this one runs is rejected by isMDMNotification and
                        // dropped, not queued. It is cleared at the end of _showNotification or by
                        // any catch block that runs.
                        notificationIsProcessing = true;

                        MDMData mdmData = new MDMData(data);

                        if (mdmData.hasFeature(MDMData.Feature.INBOX)) {

                            MDMInbox.addItem(new MDMInboxItem(mdmData), context);

                        }

                        if (mdmData.hasFeature(MDMData.Feature.INAPP)) {

                            MDMInApp.addItem(new MDMInAppItem(mdmData), context);

                        }

                        // The deliver pixel is queued before display, so delivery is reported even
                        // when nothing is shown, for example when the user has no euid.
                        _dropDeliverPixel(mdmData, context); // Drop deliver pixel immediately
                        _showNotification(mdmData, context); // Show notification (or in-app)
                    }

                } catch (Throwable e) {

                    notificationIsProcessing = false;
                    LogHandler.logException(e, MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);
                }
            }
        });
    }

    /**
     * Method to process both a TAP on a Banner Carousel item and an action button.
     * This method must be called by a "mini version" of the MDMNotificationReceiver,
     * and it must pass the MDMData object whose has the corresponding campaign and itemId.
     * @param mdmData - MDMData object.
     * @param itemId - Id of the Banner Carousel item who was clicked.
     * @param context - App's context.
     */
    public static void processInteract(final MDMData mdmData, final String itemId, final Context context) {

        MDMExecutorService
                .getInstance()
                .execute(new MDMRunnable(MDMNotification.MODULE_NAME) {
                    @Override
                    public void run() {

                        try {

                            _dropInteractPixel(mdmData, itemId, context);

                        } catch (Throwable e) {

                            LogHandler.logException(new Throwable("Could not process interact.", e),
                                    MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);

                        }

                    }
                });
    }

    /**
     * Method to process an OPEN to a notification (inbox or push) or an in-app item.
     * This method must be called by the MDMNotificationReceiver class
     * when the user clicks the push or the in-app notification.
     * The MDMData object passed must have the corresponding campaign and pushset, whose
     * are found in the 'sourceData' field of Inbox or In-App items.
     * If the open is made on a Banner Carousel, it is necessary to pass the item id.
     * If it's not, just pass null to itemId parameter.
     * The method is also responsible to set the inbox item as 'READ'.
     * @param mdmData - MDMData object whose has campaign and pushset (inbox or in-app 'sourceData' field).
     * @param itemId - Id of Banner Carousel item.
     * @param context - App's context.
     */
    public static void processOpen(final MDMData mdmData, final String itemId, final Context context) {

        MDMExecutorService
                .getInstance()
                .execute(new MDMRunnable(MDMNotification.MODULE_NAME) {
                    @Override
                    public void run() {

                        try {

                            // Drops the OPEN pixel
                            _dropOpenPixel(mdmData, itemId, context);

                            // The inbox item is looked up by the campaign data's id. Only an
                            // unread item is written back, which avoids a redundant update.
                            MDMInboxItem inboxItem = MDMInbox.getItem(mdmData.getId(), context);

                            if (inboxItem != null && inboxItem.isUnread()) {

                                inboxItem.setUnread(false);
                                MDMInbox.updateItem(inboxItem, context);
                            }

                        } catch (Throwable e) {

                            LogHandler.logException(new Throwable("Could not process open.", e),
                                    MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);

                        }
                    }
                });
    }
       
    /*
        *********************
        ***    PRIVATE METHODS
        *********************
     */

    private static void _dropDeliverPixel(MDMData data, Context context) {

        JSONObject pixelData = new JSONObject();

        try {

            SimpleDateFormat sdf = Util.getDateFormat();

            pixelData.put("campaign", data.getCampaign());
            pixelData.put("pushset", data.getPushset());
            pixelData.put("dateTime", sdf.format(data.getDateTime()));

            _saveInQueue(pixelData.toString(), Constants.REPORT_DELIVER_ENDPOINT, context);

        } catch (Throwable e) {

            // Clearing the flag here lets later notifications through even though
            // _showNotification still runs for this one and clears it again.
            notificationIsProcessing = false;

            LogHandler.logException(e, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    private static void _dropInteractPixel (MDMData data, String itemId, Context context) {

        JSONObject pixelData = new JSONObject();

        try {

            SimpleDateFormat sdf = Util.getDateFormat();

            pixelData.put("campaign", data.getCampaign());
            pixelData.put("pushset", data.getPushset());
            pixelData.put("dateTime", sdf.format(data.getDateTime()));

            if(itemId != null) pixelData.put("itemId", itemId);

            _saveInQueue(pixelData.toString(), Constants.REPORT_INTERACT_ENDPOINT, context);

        } catch (Throwable e) {

            notificationIsProcessing = false;

            LogHandler.logException(e, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    private static void _dropOpenPixel (MDMData data, String itemId, Context context) {

        JSONObject pixelData = new JSONObject();

        try {

            SimpleDateFormat sdf = Util.getDateFormat();

            pixelData.put("campaign", data.getCampaign());
            pixelData.put("pushset", data.getPushset());
            pixelData.put("dateTime", sdf.format(data.getDateTime()));

            if(itemId != null) pixelData.put("itemId", itemId);

            _saveInQueue(pixelData.toString(), Constants.REPORT_OPEN_ENDPOINT, context);

        } catch (Throwable e) {

            notificationIsProcessing = false;

            LogHandler.logException(e, MODULE_NAME, LogHandler.LEVEL_WARNING);
        }

    }

    private static void _saveInQueue(String message, String endPoint, Context context) {

        try {

            // Report pixels are enqueued with false for the flag that the token requests set to
            // true. The broadcast then prompts QueueReceiver to flush the queue.
            Queue.enqueue(endPoint, message, "POST", new Date(), false, context);

            Intent it = new Intent(context, QueueReceiver.class);

            context.getApplicationContext().sendBroadcast(it);

        } catch (Throwable e) {

            notificationIsProcessing = false;

            LogHandler.logException(new Throwable("Could not save push report in queue.", e), MODULE_NAME, LogHandler.LEVEL_WARNING);
        }

    }

    private static void _showNotification(MDMData mdmData, Context context) {

        try {

            MDMUser user = MDMCore.getUser(context);

            if (user != null && user.getEuid() != null) {

                // When the app is in the foreground no system notification is posted. The open is
                // recorded at once and only a survey or a webview is shown.
                if(isInForeground(context)) {

                    // Drop open pixel and set to unread = false
                    processOpen(mdmData, null, context);
                    MDMContent content = mdmData.getContent();

                    // If there's the survey object, we should open the survey
                    if (mdmData.hasFeature(MDMData.Feature.INAPP) && content.getSurvey() != null) {

                        // A survey is shown only when the message also has the INAPP feature,
                        // because the in-app item was stored earlier in processNotification and is
                        // looked up here by id.
                        MDMInApp.showNotification(MDMInApp.getItem(mdmData.getId(), context));

                    } else if (content.getWebView() != null) { // If there's the webview object, we should open the webview.

                        Intent in = new Intent(context, MDMNotificationReceiver.class);
                        Bundle args = new Bundle();
                        args.putSerializable(WEBVIEW_INTENT_KEY, content.getWebView());
                        in.putExtras(args);
                        context.getApplicationContext().sendBroadcast(in);
                    }

                    // We must not display a notification because the app is in the foreground

                } else if (mdmData.hasFeature(MDMData.Feature.PUSH) || mdmData.getFeatures() == null || mdmData.getFeatures().length == 0) { // If there's no feature, it must be a push notification

                    // A non-empty gallery selects the carousel layout. Any other content uses a
                    // standard big-text notification.
                    if(mdmData.getContent() != null && mdmData.getContent().getGallery() != null && mdmData.getContent().getGallery().length > 0) {

                        // Carousel handling
                        new MDMCarouselNotification().buildCarousel(mdmData, context);

                    } else {

                        // Normal push handling
                        Thread thread = new Thread() {
                            @Override
                            public void run() {

                                int id = MDMNotificationID.getID();
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "handsMDM")
                                        .setSmallIcon(R.drawable.ic_notification_small)
                                        .setAutoCancel(true)
                                        .setContentTitle(mdmData.getTitle())
                                        .setContentText(mdmData.getBody())
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mdmData.getBody()));

                                // Set the large icon if it's necessary
                                if(mdmData.getIconLarge() != null) {

                                    // If the large icon fails, the notification is still posted
                                    // without it.
                                    try {

                                        mBuilder.setLargeIcon(MDMCarouselUtilities.getBitmap(context, mdmData.getIconLarge(), mdmData.getId()));

                                    } catch (Throwable t) {

                                        LogHandler.logException(t, MODULE_NAME, LogHandler.LEVEL_WARNING);

                                    }
                                }

                                Intent intent = new Intent(context, MDMNotificationReceiver.class);
                                Bundle args = new Bundle();
                                args.putSerializable(DATA_INTENT_KEY, mdmData);
                                intent.putExtras(args);

                                // The request code comes from the current time truncated to int,
                                // so each notification gets its own PendingIntent and
                                // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
                                // one. Two builds within the same millisecond would share one.
                                mBuilder.setContentIntent(PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                NotificationManager mNotificationManager = (NotificationManager) context
                                        .getApplicationContext()
                                        .getSystemService(Context.NOTIFICATION_SERVICE);

                                if (null != mNotificationManager) {

                                    // Notification channels exist only from Android O (API 26).
                                    // Creating a channel with an id that already exists leaves its
                                    // settings unchanged, so calling this on every notification is
                                    // harmless. The id must match the "handsMDM" id given to the
                                    // builder.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        NotificationChannel channel = new NotificationChannel("handsMDM",
                                                "Hands MDM",
                                                NotificationManager.IMPORTANCE_DEFAULT);

                                        mNotificationManager.createNotificationChannel(channel);
                                    }

                                    mNotificationManager.notify(id, mBuilder.build());
                                }
                            }
                        };

                        thread.start();
                    }
                }
            }

        } catch (Throwable e) {

            LogHandler.logException(e, MDMNotification.MODULE_NAME, LogHandler.LEVEL_WARNING);
        }

        // Runs after the try/catch, so the processing flag is cleared whether the notification was
        // shown, skipped (no user or no euid) or failed. The normal push path clears it before its
        // background thread has posted the notification.
        notificationIsProcessing = false;
    }

    private static Boolean isInForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Boolean isInForeground = false;

        if (activityManager != null) {

            List<ActivityManager.RunningAppProcessInfo> taskList = activityManager.getRunningAppProcesses();

            // getRunningAppProcesses may return null, and that is treated as background.
            if(taskList == null) return isInForeground;

            String packageName = context.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : taskList) {

                // The app counts as foreground only when a process whose name equals the package
                // name has IMPORTANCE_FOREGROUND. Processes with a suffixed name are not matched.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {

                    isInForeground = true;
                    break;
                }
            }
        }

        return isInForeground;
    }

}
