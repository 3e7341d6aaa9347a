/*
 * Drives in-app surveys shown as dialogs over a Robolectric activity: each item is built from a
 * push map whose content holds the survey JSON, stored with MDMInApp.addItem, then shown and
 * answered through the dialog's views. Answer reports are read back from the stub backend filtered
 * by this test's random campaign id. Pausing and resuming the activity makes the SDK look for an
 * item to show, which the second test uses to check postponed and expired items.
 */
package br.com.quadevo.mdm.libs.android.notification;

import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.idle;
import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.push;
import static br.com.quadevo.mdm.libs.android.notification.MdmPushTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import br.com.quadevo.mdm.libs.android.core.Constants;
import br.com.quadevo.mdm.libs.android.core.Util;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInAppItem;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import mdmbackend.MdmBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MDMInAppTest {

    /**
     * Three options with ids x, y and z at positions 0, 1 and 2; the reports are checked against
     * these ids.
     */
    private static final String OPTIONS = "\"options\":[{\"id\":\"x\",\"description\":\"X\"},{\"id\":\"y\",\"description\":\"Y\"},{\"id\":\"z\",\"description\":\"Z\"}]";

    private final String campaign = UUID.randomUUID().toString();
    private Application app;
    private MdmBackend backend;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        backend = MdmPushTestSupport.setUp(app);
        MDMInApp.start(app);
        idle();
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    private MDMInAppItem add(String survey, Map<String, String> push) throws Exception {
        // The survey fields are wrapped as content.survey with a fixed title before the item is
        // created.
        push.put("content", "{\"survey\":{\"title\":\"T\"," + survey + "}}");
        MDMInAppItem item = new MDMInAppItem(new MDMData(push));
        MDMInApp.addItem(item, app);
        return item;
    }

    private MDMInAppItem add(String id, String survey) throws Exception {
        return add(survey, push(id, campaign, "INAPP", null));
    }

    /** Shows the item's dialog, laid out. */
    private Dialog show(MDMInAppItem item) throws Exception {
        MDMInApp.showNotification(item, controller.get());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The option's view holder must already be laid out, which show() gives by idling before
     * returning the dialog.
     */
    private static View option(Dialog dialog, int position, int id) {
        RecyclerView options = dialog.findViewById(R.id.survey_options);
        return options.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void answersAreSentAndTheSurveyRemoved() throws Exception {
        Dialog single = show(add("s", "\"answerType\":\"SINGLE\"," + OPTIONS));
        // A single-choice survey hides the positive button, and tapping an option answers at once:
        // option 1 closes the dialog and reports y.
        assertEquals(View.GONE, single.findViewById(R.id.survey_positive).getVisibility());
        option(single, 1, R.id.survey_option_single_layout).performClick();
        idle();
        assertFalse(single.isShowing());
        assertEquals("y", received(backend, Constants.REPORT_SINGLE_ENDPOINT, campaign).get(0).getString("itemId"));

        Dialog multiple = show(add("m", "\"answerType\":\"MULTIPLE\",\"buttonPositive\":\"Send\"," + OPTIONS));
        option(multiple, 0, R.id.survey_option_multiple_layout).performClick();
        // Tapping the checkbox itself selects the option just as tapping the row does.
        option(multiple, 2, R.id.survey_option_multiple).performClick();
        // This view is taken before notifyDataSetChanged, so its holder has no adapter position
        // and its click must not select y; only x and z are sent.
        View stale = option(multiple, 1, R.id.survey_option_multiple_layout);
        ((RecyclerView) multiple.findViewById(R.id.survey_options)).getAdapter().notifyDataSetChanged();
        stale.performClick();
        assertTrue(multiple.isShowing());
        multiple.findViewById(R.id.survey_positive).performClick();
        idle();
        assertEquals("[\"x\",\"z\"]", received(backend, Constants.REPORT_MULTIPLE_ENDPOINT, campaign).get(0).getJSONArray("itemIds").toString());

        Dialog text = show(add("t", "\"answerType\":\"TEXT\",\"buttonPositive\":\"Send\""));
        ((EditText) text.findViewById(R.id.survey_text)).setText("fine");
        text.findViewById(R.id.survey_positive).performClick();
        idle();
        assertEquals("fine", received(backend, Constants.REPORT_TEXT_ENDPOINT, campaign).get(0).getString("text"));
        // Each answered survey is removed, leaving no items.
        assertEquals(0, MDMInApp.getItems(app).length);
    }

    @Test
    public void negativeRemovesNeutralPostponesAndDatesLimit() throws Exception {
        Dialog negative = show(add("n", "\"answerType\":\"TEXT\",\"buttonNegative\":\"No\""));
        negative.findViewById(R.id.survey_negative).performClick();
        // The negative button removes the item.
        assertNull(MDMInApp.getItem("n", app));

        Dialog neutral = show(add("l", "\"answerType\":\"TEXT\",\"buttonNeutral\":\"Later\""));
        neutral.findViewById(R.id.survey_neutral).performClick();
        assertFalse(neutral.isShowing());
        // The neutral button closes the dialog and stores a later date instead of removing the
        // item, so the resume that follows shows nothing.
        assertNotNull(MDMInApp.getItem("l", app).getDateLater());
        controller.pause().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pressing neutral a second time on the same item removes it.
        show(MDMInApp.getItem("l", app)).findViewById(R.id.survey_neutral).performClick();
        assertNull(MDMInApp.getItem("l", app));

        Map<String, String> ended = push("e", campaign, "INAPP", null);
        // A dateEnd one minute in the past makes the item expired, so resume does not show it.
        ended.put("dateEnd", Util.getDateFormat().format(new Date(System.currentTimeMillis() - 60000)));
        add("\"answerType\":\"TEXT\"", ended);
        controller.pause().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A fresh item is shown on resume, which proves the earlier resumes showed nothing because
        // of the items' state and not for lack of a trigger.
        add("d", "\"answerType\":\"TEXT\"");
        controller.pause().resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
