package com.maven.mavenflip.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import br.com.quadevo.mdm.libs.android.core.MDMExecutorService;
import br.com.quadevo.mdm.libs.android.notification.MDMInApp;
import br.com.quadevo.mdm.libs.android.notification.MDMInbox;
import br.com.quadevo.mdm.libs.android.notification.MDMNotification;
import br.com.quadevo.mdm.libs.android.notification.adapters.MDMInboxAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mdmbackend.MdmBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The messaging library's example under Robolectric, against the backend stand-in (stubs/mdmbackend).
 * With the app in the background it starts MDMInApp with the Application and hands
 * MDMNotification.processNotification the push map read from the JSON file given (keys:
 * docs/mdm-push.md; samples: start/mdm-push-*.json; an object value is passed as its JSON text, as a
 * push carries it; the samples' pictures are file: addresses from the repository's root). It then prints the notification posted,
 * opens an activity listing the inbox through MDMInboxAdapter, whose resume shows a pending survey,
 * prints that screen and dialog (PNG in target/start/MdmExample.png), and the requests the backend got.
 */
public class MdmExample {

    public static void main(String[] args) throws Exception {
        // A system property reaches the Robolectric sandbox, whose class loader has its own statics.
        System.setProperty("mdm.push", args.length > 0 ? args[0] : "start/mdm-push-survey.json");
        // Run under JUnit so that Robolectric builds its sandbox, which gives Android classes
        // their behaviour.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A non-zero exit status marks a failure. System.exit ends the JVM even while the
        // library's or the backend's threads still run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = Application.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void run() throws Exception {
            MdmBackend backend = MdmBackend.start(new File(System.getProperty("java.io.tmpdir"), "mdmbackend"));
            Application app = ApplicationProvider.getApplicationContext();
            // On Wi-Fi the queued reports go out at once; with no process in the foreground, the app is in the background.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());

            MDMInApp.start(app);

            String pushFile = System.getProperty("mdm.push");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(pushFile)), StandardCharsets.UTF_8));
            Map<String, String> push = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Strings pass through as they are. Objects, arrays and numbers become their JSON
                // text, as a push carries them.
                push.put(key, json.get(key).toString());
            }
            System.out.println("== push " + pushFile + ", isMDMNotification: " + MDMNotification.isMDMNotification(push));
            MDMNotification.processNotification(push, app);
            // The library works on its executor (start, reports), then posts from a thread of its own.
            for (int i = 0; i < 5; i++) {
                CountDownLatch done = new CountDownLatch(1);
                MDMExecutorService.getInstance().execute(done::countDown);
                done.await(60, TimeUnit.SECONDS);
                StartApp.runFor(0.5);
            }
            // Leaves time for the notification the library posts from its own thread.
            StartApp.runFor(2);

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) {
                    System.out.println(" big text: " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
                }
                // Null for a notification that has no picture.
                Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
                if (picture != null) {
                    System.out.println(" picture: " + picture.getWidth() + "x" + picture.getHeight());
                }
                // actions is null when the notification has no buttons.
                for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                    System.out.println(" action: " + notification.actions[i].title);
                }
            }

            // Only created here: the list is set as content before the activity resumes.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
            Activity activity = controller.get();
            activity.setTitle("Inbox");
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(new MDMInboxAdapter(MDMInbox.getItems(app),
                    count -> System.out.println("== inbox: " + count + " selected"),
                    item -> System.out.println("== inbox: opened " + item.getData().getId()), activity));
            activity.setContentView(list);
            // The adapter is already in place at resume, which is when it shows a pending survey.
            controller.start().resume().visible();
            StartApp.runFor(2);
            // Prints the screen and the survey dialog and writes the PNG under target/start.
            StartApp.show(activity, "MdmExample");

            System.out.println("== the backend got");
            // Lists every request the library made, reports included.
            for (MdmBackend.Request request : backend.getRequests()) {
                System.out.println(request.method + " " + request.url + " " + request.body);
            }
        }
    }
}
