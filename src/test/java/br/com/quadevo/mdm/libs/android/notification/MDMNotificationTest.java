/*
 * Runs pushes through the notification SDK and checks what each one leads to: stored inbox and
 * in-app items, posted system notifications, started activities, survey dialogs and the reports
 * the backend records. Each test builds a push map with push(), passes it to
 * MDMNotification.processNotification, then calls idle() or await() so the SDK's executor work and
 * main-looper posts finish before anything is asserted. Reports are read back with received(),
 * filtered by this instance's campaign. The tests put the app in different states: left as set up,
 * in the background through an empty process list, or in the foreground through a running activity
 * and MDMInApp.start.
 */
package br.com.quadevo.mdm.libs.android.notification;

import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.await;
import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.idle;
import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.picture;
import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.push;
import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import br.com.quadevo.mdm.libs.android.core.Constants;
import br.com.quadevo.mdm.libs.android.core.MDMCore;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mdmbackend.MdmBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MDMNotificationTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own random campaign,
     * and received() counts only that test's reports even if the backend keeps requests from
     * earlier tests.
     */
    private final String campaign = UUID.randomUUID().toString();
    private Application app;
    private MdmBackend backend;

    @Before
    public void setUp() throws Exception {
        // setUp runs against this test's new Application and clears SDK state held in statics, so
        // nothing from an earlier test's app leaks in.
        app = ApplicationProvider.getApplicationContext();
        backend = MdmPushTestSupport.setUp(app);
    }

    private List<Notification> posted() {
        // The shadow returns every notification posted through the manager so far.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification posted for this push (the list is in no set order). */
    private Notification posted(String id) {
        // push() sets the title to "Title " + id, which is what this loop matches; a null result
        // makes the caller's next dereference throw.
        for (Notification it : posted()) {
            if (("Title " + id).equals(it.extras.getString(Notification.EXTRA_TITLE))) return it;
        }
        return null;
    }

    @Test
    public void pushIsStoredByFeatureAndDeliverIsReported() throws Exception {
        // push() always sets sender "mdm"; a map whose sender differs, or an empty map, must not
        // be claimed by the SDK.
        assertFalse(MDMNotification.isMDMNotification(Collections.singletonMap("sender", "other")));
        assertFalse(MDMNotification.isMDMNotification(Collections.<String, String>emptyMap()));
        assertTrue(MDMNotification.isMDMNotification(push("i1", campaign, "INBOX", null)));

        // The features value routes each push: "INBOX" to the inbox store and "INAPP" to the
        // in-app store. Idling between the two calls lets the first push finish before the second
        // starts.
        MDMNotification.processNotification(push("i1", campaign, "INBOX", null), app);
        idle();
        MDMNotification.processNotification(push("a1", campaign, "INAPP",
                "{\"survey\":{\"answerType\":\"TEXT\",\"title\":\"Q\"}}"), app);
        idle();

        // Each store holds exactly its own push, one item each.
        assertEquals(1, MDMInbox.getItems(app).length);
        assertEquals("i1", MDMInbox.getItems(app)[0].getData().getId());
        assertEquals(1, MDMInApp.getItems(app).length);
        assertEquals("a1", MDMInApp.getItems(app)[0].getData().getId());
        // Both pushes share the campaign, so two deliver reports arrive; the first one carries the
        // pushset push() derives as "set-" + id, here "set-i1".
        List<JSONObject> delivered = received(backend, Constants.REPORT_DELIVER_ENDPOINT, campaign);
        assertEquals(2, delivered.size());
        assertEquals("set-i1", delivered.get(0).getString("pushset"));
    }

    @Test
    public void inTheBackgroundPushesAreNotifiedAndTapsReachTheReceiver() throws Exception {
        // "INBOX,PUSH" both stores the item, which the read check after the tap relies on, and
        // posts it as a system notification because the app now looks like it is in the
        // background.
        MdmPushTestSupport.setBackground(app);
        MDMNotification.processNotification(push("p1", campaign, "INBOX,PUSH",
                "{\"webView\":{\"url\":\"example.com/page\"}}"), app);
        idle();
        // Posting can finish after idle()'s rounds, so the list is polled until one notification
        // is there.
        await(() -> posted().size() == 1);

        Notification plain = posted("p1");
        assertEquals("Body p1", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Body p1", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Sending the content intent acts as a tap: it reports an open, marks the inbox item read,
        // and starts a VIEW activity for the web view url.
        plain.contentIntent.send();
        idle();
        assertEquals(1, received(backend, Constants.REPORT_OPEN_ENDPOINT, campaign).size());
        assertFalse(MDMInbox.getItem("p1", app).isUnread());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page?adid=" + MDMCore.getUser(app).getAdvertisingId(), view.getDataString());

        // Two gallery items whose pictures are 40x30 PNG files in the cache dir given as file:
        // URIs; only item b has a url.
        String gallery = "{\"gallery\":[{\"id\":\"a\",\"picture\":\"" + picture(app, "a", Color.RED) + "\",\"caption\":\"A\"},"
                + "{\"id\":\"b\",\"picture\":\"" + picture(app, "b", Color.BLUE) + "\",\"caption\":\"B\",\"url\":\"https://example.com/b\"}]}";
        MDMNotification.processNotification(push("g1", campaign, "PUSH", gallery), app);
        idle();
        await(() -> posted().size() == 2);

        Notification carousel = posted("g1");
        // 80 equals the 40-pixel width picture() draws times the two gallery items.
        assertEquals(80, ((android.graphics.Bitmap) carousel.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals(2, carousel.actions.length);
        assertEquals("B", carousel.actions[1].title.toString());

        // Tapping item b's action gives one interact report and a second open report (index 1,
        // after the open for p1), both with itemId "b", and then opens b's url.
        carousel.actions[1].actionIntent.send();
        idle();
        List<JSONObject> interactions = received(backend, Constants.REPORT_INTERACT_ENDPOINT, campaign);
        assertEquals(1, interactions.size());
        assertEquals("b", interactions.get(0).getString("itemId"));
        assertEquals("b", received(backend, Constants.REPORT_OPEN_ENDPOINT, campaign).get(1).getString("itemId"));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://example.com/b?adid="));
    }

    @Test
    public void inTheForegroundASurveyIsShownAndAWebViewOpened() throws Exception {
        // Starting the in-app lifecycle and setting up an activity makes the app look foreground,
        // so a survey is shown as a dialog and nothing is posted.
        MDMInApp.start(app);
        idle();
        Robolectric.buildActivity(Activity.class).setup();

        MDMNotification.processNotification(push("s1", campaign, "INAPP",
                "{\"survey\":{\"answerType\":\"SINGLE\",\"title\":\"Which?\",\"options\":[{\"id\":\"x\",\"description\":\"X\"}]}}"), app);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Which?", ((TextView) dialog.findViewById(R.id.survey_title)).getText().toString());
        assertTrue(posted().isEmpty());

        // Empty features still let webView content act: its url is opened right away.
        MDMNotification.processNotification(push("w1", campaign, "", "{\"webView\":{\"url\":\"https://example.com/w\"}}"), app);
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertTrue(view.getDataString().startsWith("https://example.com/w?adid="));
        // null proves the push started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
