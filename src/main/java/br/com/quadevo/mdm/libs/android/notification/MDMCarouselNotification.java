package br.com.quadevo.mdm.libs.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMGallery;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;
import br.com.quadevo.mdm.libs.android.notification.receivers.MDMNotificationReceiver;
import br.com.quadevo.mdm.libs.android.notification.utils.MDMCarouselUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Posts a push whose content has a gallery. The images are fetched and cached under the names the
 * inbox reads them by, shown side by side as the notification's big picture, and the first three
 * items (the most a notification shows) become actions. A tap on the notification or on an action
 * goes to MDMNotificationReceiver; an action also carries its item id and page. Runs on the
 * caller's thread, which must not be the main one.
 */
public class MDMCarouselNotification {

    public static final String ITEM_INTENT_KEY = "item_intent_key";

    public void buildCarousel(MDMData mdmData, Context context) {

        // This is null when the content has no gallery; the method expects a push that has one.
        MDMGallery[] gallery = mdmData.getContent().getGallery();

        MDMCarouselUtilities.downloadImageBitmap(context, new ArrayList<>(Arrays.asList(gallery)), mdmData.getId());

        List<Bitmap> images = new ArrayList<>();

        for (MDMGallery item : gallery) {

            // The name is "CarouselImage" + push id + item id; for example, push 7 and item 2 give
            // CarouselImage72.
            Bitmap image = MDMCarouselUtilities.loadImageFromStorage(context, "CarouselImage" + mdmData.getId() + item.getId());

            // An image that fails to load is left out of the strip, but its item still gets an
            // action below.
            if (image != null) images.add(image);
        }

        // The channel id must match the channel created below on Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "handsMDM")
                .setSmallIcon(R.drawable.ic_notification_small)
                .setAutoCancel(true)
                .setContentTitle(mdmData.getTitle())
                .setContentText(mdmData.getBody())
                .setContentIntent(receiverIntent(mdmData, null, context));

        if (!images.isEmpty()) {

            // While the picture is expanded, the summary text is shown in place of the content
            // text.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(join(images)).setSummaryText(mdmData.getBody()));
        }

        for (int i = 0; i < gallery.length && i < 3; i++) {

            builder.addAction(0, gallery[i].getCaption(), receiverIntent(mdmData, gallery[i], context));
        }

        NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Creating a channel that already exists only updates its name, so the user's
                // settings for it stay.
                manager.createNotificationChannel(new NotificationChannel("handsMDM", "Hands MDM", NotificationManager.IMPORTANCE_DEFAULT));
            }

            // A new id each time, so a push never replaces one already shown.
            manager.notify(MDMNotificationID.getID(), builder.build());
        }
    }

    private static PendingIntent receiverIntent(MDMData mdmData, MDMGallery item, Context context) {

        Intent intent = new Intent(context, MDMNotificationReceiver.class);
        intent.putExtra(MDMNotification.DATA_INTENT_KEY, mdmData);

        if (item != null) {

            intent.putExtra(ITEM_INTENT_KEY, item.getId());

            if (item.getUrl() != null) intent.putExtra(MDMNotification.WEBVIEW_INTENT_KEY, new MDMWebView(item.getCaption(), item.getUrl()));
        }

        // Each PendingIntent gets its own request code; with a shared code, FLAG_UPDATE_CURRENT
        // would give every action the last item's extras.
        return PendingIntent.getBroadcast(context, MDMNotificationID.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * images must not be empty: a zero width makes createBitmap throw.
     */
    private static Bitmap join(List<Bitmap> images) {

        int width = 0;
        int height = 0;

        for (Bitmap it : images) {

            width += it.getWidth();
            height = Math.max(height, it.getHeight());
        }

        // The width is the sum and the height is the tallest image; for example, 300x200 and
        // 400x250 give a 700x250 strip, with the shorter image aligned to the top.
        Bitmap strip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        int left = 0;

        for (Bitmap it : images) {

            canvas.drawBitmap(it, left, 0, null);
            left += it.getWidth();
        }

        return strip;
    }
}
