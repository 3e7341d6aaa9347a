/*
 * Exercises the core SDK against a local stub backend under Robolectric. The SDK's own executor
 * and the main looper both run its work: tests start the core, device behavior, token calls or
 * logging, drain both with idle(), then check the requests the backend recorded and the state kept
 * on the device. The backend reuses one directory and keeps its requests between tests, so each
 * test counts an endpoint's requests first and asserts only on what it adds. setUp clears the
 * SDK's in-memory state so each test starts from a fresh install.
 */
package br.com.quadevo.mdm.libs.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.core.receivers.ConfigUpdateReceiver;
import br.com.quadevo.mdm.libs.android.core.receivers.QueueReceiver;
import br.com.quadevo.mdm.libs.android.notification.MDMNotification;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import mdmbackend.MdmBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MDMCoreTest {

    private MdmBackend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A new backend is started for each test in the same temp directory, which is why request
        // counts below are taken relative to a baseline.
        backend = MdmBackend.start(new File(System.getProperty("java.io.tmpdir"), "mdmbackend"));
        context = ApplicationProvider.getApplicationContext();
        // Each test has a new app (new storage, no receivers): drop what the SDK keeps in memory.
        Queue.refreshQueue(new MDMQueue(), context);
        // DebugInfo keeps a static started flag; it is reset through reflection so that
        // DebugInfo.start in a later test registers again instead of returning early.
        Field started = DebugInfo.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
    }

    /** Runs the SDK's executor and the main looper until the chained tasks are done. */
    private static void idle() throws Exception {
        // Work hops between the SDK's executor and the main thread. Each of the five rounds waits
        // for a marker task on the executor, up to 60 seconds, then drains the main looper, so
        // chains of up to five such hops finish before the asserts run.
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            MDMExecutorService.getInstance().execute(done::countDown);
            assertTrue(done.await(60, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<MdmBackend.Request> received(String url) throws Exception {
        return backend.getRequests(url);
    }

    @Test
    public void startSendsOncePerDayAndRestartSendsAgain() throws Exception {
        // The user's first start on a day posts to the start endpoint once. A second start the
        // same day posts nothing but still calls the listener, and restart posts again and issues
        // a new euid.
        int starts = received(Constants.START_ENDPOINT).size();
        AtomicInteger notified = new AtomicInteger();

        MDMCore.start(context, notified::incrementAndGet);
        idle();

        List<MdmBackend.Request> sent = received(Constants.START_ENDPOINT);
        assertEquals(starts + 1, sent.size());
        // sent.get(starts) is the first request this test added, because starts was the count
        // before it.
        JSONObject body = new JSONObject(sent.get(starts).body);
        assertEquals("com.maven.mavenflip", body.getString("appId"));
        MDMUser user = MDMCore.getUser(context);
        assertTrue(user.isStarted());
        assertEquals(body.getString("advertisingId"), user.getAdvertisingId());
        assertNotNull(user.getEuid());
        assertEquals(1, notified.get());

        // notified reaching 2 with no new request shows that the listener is called even when the
        // start is skipped.
        MDMCore.start(context, notified::incrementAndGet);
        idle();
        assertEquals(starts + 1, received(Constants.START_ENDPOINT).size());
        assertEquals(2, notified.get());

        assertTrue(MDMCore.restart(context));
        assertEquals(starts + 2, received(Constants.START_ENDPOINT).size());
        assertNotEquals(user.getEuid(), MDMCore.getUser(context).getEuid());
    }

    @Test
    public void aThrowingListenerLeavesLaterStartsWorking() throws Exception {
        AtomicInteger notified = new AtomicInteger();
        // An exception thrown by one listener must not leave the SDK stuck; the next start with a
        // normal listener is still notified, for both MDMCore and MDMDeviceBehavior.
        MDMCore.start(context, () -> { throw new IllegalStateException("listener"); });
        idle();
        MDMCore.start(context, notified::incrementAndGet);
        idle();
        assertEquals(1, notified.get());

        MDMDeviceBehavior.start(context, () -> { throw new IllegalStateException("listener"); });
        idle();
        MDMDeviceBehavior.start(context, notified::incrementAndGet);
        idle();
        assertEquals(2, notified.get());
    }

    @Test
    public void bareUnauthorizedAnswerRestartsTheCore() throws Exception {
        MDMCore.start(context, null);
        idle();
        String euid = MDMCore.getUser(context).getEuid();
        // The server's key pair is loaded from the same store the JVM uses as its trust store, so
        // HttpRequest's TLS handshake with localhost succeeds without extra client setup.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // A 401 with length -1 sends the status with no body at all, which is the bare
            // unauthorized answer under test.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            // send returns null on the 401, and as a side effect the core restarts, which is what
            // the euid comparison after the finally block checks.
            assertNull(HttpRequest.send("{}", "https://localhost:" + server.getAddress().getPort() + "/", "POST", context));
        } finally {
            server.stop(0);
        }
        assertNotEquals(euid, MDMCore.getUser(context).getEuid());
    }

    @Test
    public void withoutTheAssetNothingStarts() throws Exception {
        // Every call to getAssets throws here, so anything that needs the SDK's asset fails:
        // getUser returns null, start posts nothing and the listener is never called.
        Context noAssets = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        };
        int starts = received(Constants.START_ENDPOINT).size();
        AtomicInteger notified = new AtomicInteger();

        assertNull(MDMCore.getUser(noAssets));
        MDMCore.start(noAssets, notified::incrementAndGet);
        idle();

        assertEquals(starts, received(Constants.START_ENDPOINT).size());
        assertEquals(0, notified.get());
    }

    @Test
    public void firstStartLoadsRemoteConfigAndItsAlarmReloadsIt() throws Exception {
        File settings = backend.getSettingsFile();
        // The backend serves this file as the remote config. The unknown key must not stop the
        // known ones from loading.
        Files.write(settings.toPath(), "{\"daysToUpdateConfig\":3,\"hoursToPostponeInAppNotification\":2,\"unknown\":1}"
                .getBytes(StandardCharsets.UTF_8));
        try {
            MDMCore.start(context, null);
            idle();

            assertEquals(3, MDMConfig.getDaysToUpdateConfig(context));
            assertEquals(2, MDMConfig.getHoursToPostponeInAppNotification(context));
            // minutesBeforeRetryQueue is absent from the file and reads as 60.
            assertEquals(60, MDMConfig.getMinutesBeforeRetryQueue(context));

            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertNotNull(alarm);
            assertEquals(ConfigUpdateReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            Calendar expected = Calendar.getInstance();
            expected.setTime(MDMConfig.getLastUpdateDate(context));
            expected.add(Calendar.DAY_OF_MONTH, 3);
            // The config alarm targets ConfigUpdateReceiver and fires daysToUpdateConfig days
            // after the last update, here last update plus 3 days.
            assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());

            Files.write(settings.toPath(), "{\"daysToUpdateConfig\":5}".getBytes(StandardCharsets.UTF_8));
            // Firing the alarm reloads the config. The new file sets only daysToUpdateConfig, so
            // days becomes 5 and hoursToPostponeInAppNotification drops back to 6 instead of
            // keeping the earlier 2.
            alarms.fireAlarm(alarm);
            idle();

            assertEquals(5, MDMConfig.getDaysToUpdateConfig(context));
            assertEquals(6, MDMConfig.getHoursToPostponeInAppNotification(context));
        } finally {
            // Deleting the file keeps the custom config away from later tests.
            settings.delete();
        }
    }

    @Test
    public void deviceBehaviorSendsOnlyWhatChanged() throws Exception {
        int inits = received(Constants.DEVICE_START_ENDPOINT).size();
        int reports = received(Constants.DEVICE_BEHAVIOR_ENDPOINT).size();

        // The first core start sends one device init and one behavior report. A repeat start with
        // nothing changed sends neither. A changed SIM operator name sends one more report
        // carrying the new carrier and no new init.
        MDMCore.start(context, null);
        idle();
        assertEquals(inits + 1, received(Constants.DEVICE_START_ENDPOINT).size());
        assertEquals(reports + 1, received(Constants.DEVICE_BEHAVIOR_ENDPOINT).size());

        MDMDeviceBehavior.start(context);
        idle();
        assertEquals(inits + 1, received(Constants.DEVICE_START_ENDPOINT).size());
        assertEquals(reports + 1, received(Constants.DEVICE_BEHAVIOR_ENDPOINT).size());

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Carrier X");
        MDMDeviceBehavior.start(context);
        idle();
        List<MdmBackend.Request> sent = received(Constants.DEVICE_BEHAVIOR_ENDPOINT);
        assertEquals(reports + 2, sent.size());
        assertEquals("Carrier X", new JSONObject(sent.get(reports + 1).body).getString("carrier"));
        assertEquals(inits + 1, received(Constants.DEVICE_START_ENDPOINT).size());
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a connected active network of the chosen type; the SDK's queue uses
        // Wi-Fi versus mobile to decide when to send.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void tokenRequestsGoThroughTheQueue() throws Exception {
        setWifi(true);
        int tokens = received(Constants.NOTIFICATION_TOKEN_ENDPOINT).size();

        // On Wi-Fi each token call passes through the queue and goes out at once: register as POST
        // with the token and the user's euid, unregister as DELETE, and the queue is empty
        // afterwards.
        MDMNotification.registerToken("token-1", context);
        idle();
        MDMNotification.unregisterToken(context);
        idle();

        List<MdmBackend.Request> sent = received(Constants.NOTIFICATION_TOKEN_ENDPOINT);
        assertEquals(tokens + 2, sent.size());
        assertEquals("POST", sent.get(tokens).method);
        assertEquals("token-1", new JSONObject(sent.get(tokens).body).getString("token"));
        assertEquals(MDMCore.getUser(context).getEuid(), sent.get(tokens).euid);
        assertEquals("DELETE", sent.get(tokens + 1).method);
        assertTrue(Queue.getQueue(context).getData().isEmpty());
    }

    @Test
    public void unsentRequestsStayQueued() throws Exception {
        setWifi(false);
        int tokens = received(Constants.NOTIFICATION_TOKEN_ENDPOINT).size();

        // Off Wi-Fi a new item waits hoursBeforeSendQueueNonWifi.
        MDMNotification.registerToken("token-2", context);
        idle();
        assertEquals(tokens, received(Constants.NOTIFICATION_TOKEN_ENDPOINT).size());
        List<MDMQueueData> queued = Queue.getQueue(context).getData();
        assertEquals(1, queued.size());
        assertEquals(Constants.NOTIFICATION_TOKEN_ENDPOINT, queued.get(0).getEndpoint());

        // A failed send stays, and an alarm retries it.
        setWifi(true);
        // The next token request gets a 500, so the broadcast's attempt counts as one request but
        // the item stays in the queue.
        backend.failNext(Constants.NOTIFICATION_TOKEN_ENDPOINT, 500);
        context.sendBroadcast(new Intent(context, QueueReceiver.class));
        idle();
        assertEquals(tokens + 1, received(Constants.NOTIFICATION_TOKEN_ENDPOINT).size());
        assertEquals(1, Queue.getQueue(context).getData().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = null;
        // The loop keeps the last alarm aimed at QueueReceiver, which is the retry the failed send
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (QueueReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                retry = alarm;
            }
        }
        assertNotNull(retry);

        // An unknown euid gets 401, which restarts the core with a new euid; the item stays.
        String euid = MDMCore.getUser(context).getEuid();
        // Three token requests are expected in total: the 500, the 401 for the forgotten euid, and
        // the final success sent under the new euid, after which the queue is empty.
        backend.forgetUsers();
        alarms.fireAlarm(retry);
        idle();
        assertEquals(1, Queue.getQueue(context).getData().size());
        String newEuid = MDMCore.getUser(context).getEuid();
        assertNotEquals(euid, newEuid);

        context.sendBroadcast(new Intent(context, QueueReceiver.class));
        idle();
        List<MdmBackend.Request> sent = received(Constants.NOTIFICATION_TOKEN_ENDPOINT);
        assertEquals(tokens + 3, sent.size());
        assertEquals(newEuid, sent.get(tokens + 2).euid);
        assertTrue(Queue.getQueue(context).getData().isEmpty());
    }

    @Test
    public void exceptionReportCarriesDebugAndBatteryInfo() throws Exception {
        DebugInfo.start(context);
        // Battery values as the platform reports them: level 21 of scale 50 is 42 percent, and
        // temperature 315 is in tenths of a degree, so the report shows 31 after truncation.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        // Draining the main looper delivers the sticky broadcast to the receiver DebugInfo.start
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        // The random message lets this test's report be told apart from reports sent earlier to
        // the same backend.
        String message = "probe " + UUID.randomUUID();

        LogHandler.logException(new Throwable(message), "mdm-test", LogHandler.LEVEL_ERROR);

        JSONObject report = null;
        // The report is sent off the test's threads, so the backend is polled up to 100 times at
        // 100 ms, about 10 seconds in all.
        for (int i = 0; i < 100 && report == null; i++) {
            Thread.sleep(100);
            for (MdmBackend.Request request : received("https://graylog.mobilesdk.example/gelf")) {
                if (request.body.contains(message)) {
                    report = new JSONObject(request.body);
                }
            }
        }
        assertNotNull(report);
        assertEquals("mdm-test", report.getString("moduleName"));
        assertEquals(LogHandler.LEVEL_ERROR, report.getInt("level"));
        assertEquals(context.getPackageName(), report.getString("appPackageName"));
        assertEquals(42, report.getInt("batteryPercentage"));
        assertEquals("true", report.getString("batteryCharging"));
        assertEquals(31, report.getInt("batteryTemperature"));
        // After a further pause exactly one log request may carry the message, so one exception is
        // reported once and not twice.
        Thread.sleep(500);
        int copies = 0;
        for (MdmBackend.Request request : received(Constants.GRAYLOG_ENDPOINT)) {
            copies += request.body.contains(message) ? 1 : 0;
        }
        assertEquals(1, copies);
    }

    @Test
    public void debugModeWritesHttpLog() throws Exception {
        // Debug mode is switched off in finally so that later tests do not write the HTTP log.
        MDMCore.setDebugMode(true);
        try {
            MDMCore.start(context, null);
            idle();
        } finally {
            MDMCore.setDebugMode(false);
        }
        String log = new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "log_http.txt").toPath()),
                StandardCharsets.UTF_8);
        // Each logged call has the method and URL on one line and the code on the next. A
        // successful start logs code 200 and no 401.
        assertTrue(log, log.contains("POST " + Constants.START_ENDPOINT + "\nCode:200"));
        assertFalse(log.contains("Code:401"));
    }
}
