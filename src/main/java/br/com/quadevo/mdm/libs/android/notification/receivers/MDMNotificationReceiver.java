package br.com.quadevo.mdm.libs.android.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.quadevo.mdm.libs.android.notification.MDMCarouselNotification;
import br.com.quadevo.mdm.libs.android.notification.MDMNotification;
import br.com.quadevo.mdm.libs.android.notification.activities.MDMWebViewActivity;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;

/**
 * BroadcastReceiver that intercepts broadcast to open configurations to interact with HandsPush
 */
public class MDMNotificationReceiver extends BroadcastReceiver {

    /**
     * This will trigger when a broadcast is sent to it
     *
     * @param context The Context in which the receiver is running
     * @param intent  The Intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {

            MDMData data = null;
            MDMWebView webView = null;

            // A data payload takes precedence over a bare web view extra; the open is recorded
            // before its web view is read, so it is processed even when there is no web view.
            if (MDMNotification.hasData(intent)) {
                data = MDMNotification.extractData(intent);
                // A tap on a carousel item carries the item's id and page.
                String itemId = intent.getStringExtra(MDMCarouselNotification.ITEM_INTENT_KEY);
                MDMNotification.processOpen(data, itemId, context);
                if (itemId != null) MDMNotification.processInteract(data, itemId, context);
                webView = MDMNotification.hasWebView(intent) ? MDMNotification.extractWebView(intent) : data.getContent().getWebView();
            } else if (MDMNotification.hasWebView(intent)) {
                webView = MDMNotification.extractWebView(intent);
            }

            // Nothing to open: neither extra carried a web view.
            if (webView == null) return;

            String url = MDMWebViewActivity.expandUrl(webView.getUrl());
            String jwtUrl = MDMWebViewActivity.appendAdIDtoUrl(context.getApplicationContext(), url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(jwtUrl));
            // Needed because a receiver context is not an activity; starting from it without a new
            // task fails.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
