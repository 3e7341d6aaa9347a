/*
 * Helpers the notification tests use in a fixed order: setUp before each test, push() to build a
 * map, then idle() or await() after each processNotification call, and received() to read what the
 * backend recorded. setUp starts the backend, empties the SDK queue, clears SDK static fields by
 * reflection, and gives the connectivity shadow an active connected Wi-Fi network. picture()
 * writes a solid PNG into the cache dir and returns its file URI, which gallery pushes reference.
 */
package br.com.quadevo.mdm.libs.android.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import br.com.quadevo.mdm.libs.android.core.DebugInfo;
import br.com.quadevo.mdm.libs.android.core.MDMExecutorService;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mdmbackend.MdmBackend;

import org.json.JSONObject;

/** Shared set-up for the notification tests: the backend stand-in, pushes, waiting. */
final class MdmPushTestSupport {

    private MdmPushTestSupport() {}

    /** Starts the backend once; each test's new app gets Wi-Fi and none of the SDK's memory of the last one. */
    static MdmBackend setUp(Context context) throws Exception {
        // The backend keeps its files in an "mdmbackend" folder under java.io.tmpdir.
        MdmBackend backend = MdmBackend.start(new File(System.getProperty("java.io.tmpdir"), "mdmbackend"));
        // Replaces the stored queue with an empty MDMQueue so items queued by a previous test are
        // not sent again.
        Queue.refreshQueue(new MDMQueue(), context);
        // These static fields outlive each test's Application, so they are cleared by reflection
        // to keep state set while an earlier test ran from carrying over.
        setStatic(DebugInfo.class, "started", false);
        setStatic(MDMInApp.class, "lifecycleHandler", null);
        setStatic(MDMNotification.class, "notificationIsProcessing", false);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network (type TYPE_WIFI, subtype 0, available) is reported as active.
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return backend;
    }

    /**
     * setAccessible lets private fields be written; the null receiver works only for static
     * fields, and a wrong name throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Robolectric's process list says "foreground"; an empty one is the app in the background. */
    static void setBackground(Context context) {
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    }

    /** Runs the SDK's executor and the main looper until the chained tasks are done. */
    static void idle() throws Exception {
        // Each of the five rounds queues a marker task on the SDK executor, waits for it, then
        // advances the main looper by 50 ms; work posted to the looper can queue further executor
        // tasks, which the next round waits for.
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            MDMExecutorService.getInstance().execute(done::countDown);
            // Fails the test if the executor does not reach the marker within 60 seconds.
            assertTrue(done.await(60, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Polls up to 200 times 50 ms, about 10 seconds, idling the main looper between checks; the
     * final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A push map (docs/mdm-push.md). */
    static Map<String, String> push(String id, String campaign, String features, String content) {
        // The pushset ("set-" + id) and title ("Title " + id) are derived from the id so tests can
        // find reports and notifications by it; content is left out when null rather than stored
        // as null.
        Map<String, String> push = new HashMap<>();
        push.put("sender", "mdm");
        push.put("id", id);
        push.put("campaign", campaign);
        push.put("pushset", "set-" + id);
        // The timestamp is the current time in the SDK's own date format from Util.
        push.put("dateTime", Util.getDateFormat().format(new Date()));
        push.put("features", features);
        push.put("title", "Title " + id);
        push.put("body", "Body " + id);
        if (content != null) push.put("content", content);
        return push;
    }

    /** The bodies the backend got at this endpoint for this campaign. */
    static List<JSONObject> received(MdmBackend backend, String url, String campaign) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        // Each request body must parse as a JSON object; optString does not throw when campaign is
        // missing, so such bodies simply don't match and are skipped.
        for (MdmBackend.Request request : backend.getRequests(url)) {
            JSONObject body = new JSONObject(request.body);
            if (campaign.equals(body.optString("campaign"))) bodies.add(body);
        }
        return bodies;
    }

    /** A small solid picture written to a file, and its file: address. */
    static String picture(Context context, String name, int color) throws Exception {
        // The 40-pixel width is what the carousel's 80-pixel expectation is built from.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }
}
