package br.com.quadevo.mdm.libs.android.core.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.quadevo.mdm.libs.android.core.MDMConfig;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.MDMExecutorService;
import br.com.quadevo.mdm.libs.android.core.MDMRunnable;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;

/**
 * Sends the queued requests, oldest first, on the SDK's executor. A sent item leaves the queue; an
 * item that fails stays for the next run, which an alarm starts minutesBeforeRetryQueue later.
 */
public class QueueReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver's own context is only valid during onReceive; the application context
        // outlives it.
        final Context applicationContext = context.getApplicationContext();
        // The send runs on the SDK's single thread, off the main thread, and never overlaps
        // another send or other SDK tasks.
        MDMExecutorService.getInstance().execute(new MDMRunnable(MDMCore.MODULE_NAME) {
            @Override
            public void run() {
                sendQueue(applicationContext);
            }
        });
    }

    private static void sendQueue(Context context) {
        MDMQueue queue = Queue.getQueue(context);
        boolean onWifi = isOnWifi(context);
        // The long literals keep the product from overflowing int; for example, 6 hours gives 6 *
        // 60 * 60 * 1000 = 21,600,000 ms.
        long holdMillis = MDMConfig.getHoursBeforeSendQueueNonWifi(context) * 60L * 60L * 1000L;

        // Iterating a copy lets removeData change the queue inside the loop.
        for (MDMQueueData item : queue.getData()) {
            // Off Wi-Fi an item waits until it has been queued for hoursBeforeSendQueueNonWifi;
            // the items after it are younger, so they wait too.
            if (!onWifi && item.getDate().getTime() + holdMillis > System.currentTimeMillis()) {
                break;
            }
            // HttpRequest makes attemptsToSendQueueItem attempts.
            String response = HttpRequest.send(item.getPayload(), item.getEndpoint(), item.getMethod(), context);
            if (response != null) {
                queue.removeData(item);
                // The queue is stored after each success, so if the process dies midway, items
                // already sent are not sent again.
                Queue.refreshQueue(queue, context);
            } else if (item.isTerminate()) {
                // A failed item without terminate stays queued while the later items are still
                // tried.
                break;
            }
        }

        // Any item left, whether held back or failed, sets a retry alarm; an empty queue sets
        // none.
        if (!queue.getData().isEmpty()) {
            scheduleRetry(context);
        }
    }

    private static boolean isOnWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // No network, or one that is not connected, counts as off Wi-Fi, and that holds items
        // back.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static void scheduleRetry(Context context) {
        long time = System.currentTimeMillis() + MDMConfig.getMinutesBeforeRetryQueue(context) * 60L * 1000L;
        // Request code 0 and an equal intent give the same PendingIntent, so each call replaces
        // the pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, QueueReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
}
