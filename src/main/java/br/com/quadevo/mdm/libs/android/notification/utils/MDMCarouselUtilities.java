/*
 * Fetches carousel images from URLs, shrinks each by a power-of-two factor against a 250x250
 * target, and stores them as named files in the app's private directories, then reads or deletes
 * them by the same name. The download methods use carouselCalculateInSampleSize and then
 * saveBitmapToInternalStorage. That method writes to the "cache" directory under the given name
 * plus ".jpg". loadImageFromStorage and removeStorageOfImage rebuild that same path, so callers
 * must pass the identical key. carouselSaveBitmapToInternalStorage writes to a separate "imageDir"
 * directory and returns its path for carouselLoadImageFromStorage. I/O failures are logged as
 * warnings instead of being thrown.
 */
package br.com.quadevo.mdm.libs.android.notification.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.notification.models.MDMGallery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public final class MDMCarouselUtilities {

    /**
     * Returns the drawable's own bitmap when it already wraps one. Otherwise it renders the
     * drawable onto a new ARGB_8888 bitmap of its intrinsic size, falling back to 1x1 when either
     * intrinsic dimension is zero or negative.
     */
    public static Bitmap carouselDrawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
            // will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas so the drawable fills the whole bitmap; otherwise it
        // draws with whatever bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reads the icon resource id from the app's own ApplicationInfo, returning -1 when the package
     * manager cannot find the package.
     */
    public static int carouselGetAppIconResourceId(Context context) {

        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        int appIconResId;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            appIconResId = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException ex) {
            appIconResId = -1;
        }
        return appIconResId;
    }

    /**
     * A labelRes of 0 means the app has no label resource, so the plain nonLocalizedLabel is
     * returned. Otherwise the localized string is resolved.
     */
    public static String carouselGetApplicationName(Context context) {

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel
                .toString() : context.getString(stringId);
    }

    /**
     * Returns the directory path, not the file path, on success and null on failure. Pass that
     * path with the same filepath to carouselLoadImageFromStorage to read the image back.
     */
    public static String carouselSaveBitmapToInternalStorage(Context context, Bitmap bitmap,
                                                             String filepath) {

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // path to the app's private imageDir directory
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File fileImage = new File(directory, filepath + ".jpg");
        boolean bSaveImage = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileImage);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // This is set only after compress returns, so any exception while opening or writing
            // leaves the result null.
            bSaveImage = true;
        } catch (Throwable t) {
            LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
        } finally {
            try {
                fos.close();
            } catch (Throwable t) {
                LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
            }
        }
        return bSaveImage ? directory.getAbsolutePath() : null;
    }

    /**
     * Performs the same write into the "cache" directory but gives no success signal.
     * loadImageFromStorage and removeStorageOfImage look for images at this location.
     */
    public static void saveBitmapToInternalStorage(Context context, Bitmap bitmap,
                                                   String filePath) {

        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        // path to the app's private cache directory
        File directory = contextWrapper.getDir("cache", Context.MODE_PRIVATE);

        File fileImage = new File(directory, filePath + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileImage);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Throwable t) {
            LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
        } finally {
            try {
                fos.close();
            } catch (Throwable t) {
                LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
            }
        }
    }

    /**
     * Opens path/filePath.jpg and returns null, after logging, when the file is missing or cannot
     * be decoded.
     */
    public static Bitmap carouselLoadImageFromStorage(String path, String filePath) {

        Bitmap bitmap = null;
        try {
            File fileImage = new File(path, filePath + ".jpg");
            FileInputStream fis = new FileInputStream(fileImage);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Throwable t) {
            LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
        }
        return bitmap;
    }

    public static Bitmap loadImageFromStorage(Context context, String filePath) {

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // path to the app's private cache directory
        File directory = cw.getDir("cache", Context.MODE_PRIVATE);
        String path = directory.getAbsolutePath();
        Bitmap bitmap = null;
        try {
            File fileImage = new File(path, filePath + ".jpg");
            FileInputStream fis = new FileInputStream(fileImage);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Throwable t) {
            LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
        }
        return bitmap;
    }

    /**
     * Deletes the named image and then tries to delete the "cache" directory. File.delete removes
     * a directory only when it is empty, so the directory survives while other images remain in
     * it.
     */
    public static void removeStorageOfImage(Context context, String filePath) {

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // path to the app's private cache directory
        File directory = cw.getDir("cache", Context.MODE_PRIVATE);
        String path = directory.getAbsolutePath();
        File fileImage = new File(path, filePath + ".jpg");
        if (fileImage.delete()) {
            directory.delete();
        }
    }

    /**
     * Example with 1000x800 and a 250x250 request: the halves are 500 and 400. With factor 1, both
     * halves are at least 250, so the factor doubles to 2. With factor 2, 500/2=250 still passes
     * but 400/2=200 fails, so the result is 2 and the image becomes 500x400. The factor stays a
     * power of two, so neither scaled side falls below the request.
     */
    public static int carouselCalculateInSampleSize(int width, int height, int reqWidth,
                                                    int reqHeight) {
        // Half height and width of image
        final int halfWidth = width / 2;
        final int halfHeight = height / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        int inSampleSize = 1;
        // The loop runs only if at least one side exceeds the request. A 200x100 image keeps a
        // factor of 1 and is never enlarged.
        if (height > reqHeight || width > reqWidth) {
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the full-size downloaded bitmap and stores only a scaled copy, under "CarouselImage"
     * + carouselId + "LargeIcon". Android rejects network I/O on the main thread, so a call from
     * there ends in the catch and returns null.
     */
    public static Bitmap getBitmap(Context context, String imageLink, String carouselId) {
        Bitmap bitmap = null;
        try {
            InputStream is = new URL(imageLink).openStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int inSampleSizeLarge =
                        carouselCalculateInSampleSize(width, height, 250, 250);
                Bitmap bitmapLargeIcon = Bitmap.createScaledBitmap(bitmap,
                        width / inSampleSizeLarge, height / inSampleSizeLarge, false);
                saveBitmapToInternalStorage(context, bitmapLargeIcon,
                        "CarouselImage" + carouselId + "LargeIcon");
            }
        } catch (Throwable t) {
            // This discards a bitmap that was decoded before a later step threw, so callers see
            // null for any failure.
            bitmap = null;
            LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
        }
        return bitmap;
    }

    /**
     * Stores each gallery picture under "CarouselImage" + carouselId + item id, the key
     * loadImageFromStorage needs. A null or empty list does nothing, and one item's failure is
     * logged without stopping the rest.
     */
    public static void downloadImageBitmap(Context context, ArrayList<MDMGallery> carouselImage,
                                           String carouselId) {
        if (carouselImage != null && carouselImage.size() > 0) {
            for (MDMGallery item : carouselImage) {
                try {
                    String imageLink = item.getPicture();
                    InputStream is = new URL(imageLink).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // decodeStream returns null for data it cannot parse; such items are skipped
                    // and no file is written for them.
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int inSampleSize =
                                carouselCalculateInSampleSize(width, height, 250, 250);
                        Bitmap bitmapLargeIcon = Bitmap.createScaledBitmap(bitmap,
                                width / inSampleSize, height / inSampleSize, false);
                        saveBitmapToInternalStorage(context, bitmapLargeIcon,
                                "CarouselImage" + carouselId + item.getId());
                    }
                } catch (Throwable t) {
                    LogHandler.logException(t, "mdm-notification", LogHandler.LEVEL_WARNING);
                }
            }
        }
    }
}
