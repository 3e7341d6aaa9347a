/*
 * Checks the inbox list adapter and the reports sent from it. Items are built from inbox pushes
 * whose gallery has a set number of images, and the images are saved ahead as the carousel would
 * cache them, so rows can bind pictures without downloads. Rows are obtained by laying the list
 * out at a fixed size. Clicks, long clicks and gallery taps are then checked against the
 * listeners, the read state, the status, share and delete reports found in the backend under this
 * test's campaign id, and the web screen the gallery opens.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import br.com.quadevo.mdm.libs.android.core.Constants;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.notification.activities.MDMWebViewActivity;
import br.com.quadevo.mdm.libs.android.notification.adapters.MDMInboxAdapter;
import br.com.quadevo.mdm.libs.android.notification.models.MDMData;
import br.com.quadevo.mdm.libs.android.notification.models.MDMInboxItem;
import br.com.quadevo.mdm.libs.android.notification.utils.MDMCarouselUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mdmbackend.MdmBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MDMInboxTest {

    private final String campaign = UUID.randomUUID().toString();
    private final Application app = ApplicationProvider.getApplicationContext();

    /** An inbox item whose gallery has this many images, cached as the carousel leaves them. */
    private MDMInboxItem add(String id, int images, String extra) throws Exception {
        StringBuilder gallery = new StringBuilder();
        for (int i = 0; i < images; i++) {
            // Entry i gets id i, caption c followed by i and a URL ending in the item id followed
            // by i, so the gallery tap later can be matched to its caption and address.
            gallery.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i).append("\",\"picture\":\"-\",\"caption\":\"c")
                    .append(i).append("\",\"url\":\"https://example.com/").append(id).append(i).append("\"}");
            // The saved name is CarouselImage plus item id plus index, and the picture field is
            // only a placeholder.
            MDMCarouselUtilities.saveBitmapToInternalStorage(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "CarouselImage" + id + i);
        }
        MDMInboxItem item = new MDMInboxItem(new MDMData(push(id, campaign, "INBOX", "{\"gallery\":[" + gallery + "]" + extra + "}")));
        MDMInbox.addItem(item, app);
        return item;
    }

    private static View row(RecyclerView list, int position) {
        // An exact 480 by 8000 size lets every row of these small lists be bound, so
        // findViewHolderForAdapterPosition finds each one. Each call lays the list out again.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowReboundBeforeItsLogoArrivesShowsNoLogo() throws Exception {
        Map<String, String> withLogo = push("a", campaign, "INBOX", null);
        withLogo.put("iconLarge", MdmPushTestSupport.picture(app, "logo", Color.RED));
        MDMInboxItem[] items = {new MDMInboxItem(new MDMData(withLogo)), new MDMInboxItem(new MDMData(push("b", campaign, "INBOX", null)))};
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new MDMInboxAdapter(items, null, null, app);
        // Two holders of the same view type: rebound is bound to the item with a logo and then to
        // the one without, before the logo load has finished.
        RecyclerView.ViewHolder rebound = adapter.createViewHolder(list, 1);
        RecyclerView.ViewHolder shown = adapter.createViewHolder(list, 1);
        adapter.bindViewHolder(rebound, 0);
        adapter.bindViewHolder(shown, 0);
        adapter.bindViewHolder(rebound, 1);
        // Once the logo has appeared on shown, the load has finished; the extra wait and the
        // looper drain let any late result reach rebound, which must still show no logo.
        MdmPushTestSupport.await(() -> shown.itemView.findViewById(R.id.inbox_item_logo).getVisibility() == View.VISIBLE);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, rebound.itemView.findViewById(R.id.inbox_item_logo).getVisibility());
    }

    @Test
    public void adapterAndReports() throws Exception {
        MdmBackend backend = MdmPushTestSupport.setUp(app);
        MDMCore.start(app, null);
        idle();
        // Rows come out with the highlighted item first and the others newest first: h, three,
        // two, one. Hence row 1 has a gallery of three, row 2 a double image and row 3 a single
        // image.
        add("h", 0, ",\"highlight\":{\"inbox\":true}");
        add("one", 1, "");
        add("two", 2, "");
        add("three", 3, "");
        List<String> clicked = new ArrayList<>();
        int[] selected = {0};
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new MDMInboxAdapter(MDMInbox.getItems(app), count -> selected[0] = count,
                item -> clicked.add(item.getData().getId()), app));

        assertEquals("Title h", ((TextView) row(list, 0).findViewById(R.id.inbox_item_title)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.inbox_item_image_single).getVisibility());
        assertNotNull(((ImageView) row(list, 3).findViewById(R.id.inbox_item_image)).getDrawable());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.inbox_item_image_double).getVisibility());
        RecyclerView gallery = row(list, 1).findViewById(R.id.inbox_item_gallery);
        assertEquals(3, gallery.getAdapter().getItemCount());

        // Tapping row 3 opens one: the click listener gets it, it is marked read and a READ status
        // with read true is reported.
        row(list, 3).performClick();
        idle();
        assertEquals("one", clicked.get(0));
        assertFalse(MDMInbox.getItem("one", app).isUnread());
        JSONObject status = received(backend, Constants.REPORT_STATUS_ENDPOINT, campaign).get(0);
        assertEquals("READ", status.getString("status"));
        assertTrue(status.getBoolean("read"));

        // A long click enters selection, counting one and showing the row's selected mark. In
        // selection a plain click adds the row, making two, and does not reach the click listener.
        row(list, 2).performLongClick();
        assertEquals(1, selected[0]);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.inbox_item_selected).getVisibility());
        row(list, 0).performClick();
        assertEquals(2, selected[0]);
        assertEquals(1, clicked.size());

        gallery = row(list, 1).findViewById(R.id.inbox_item_gallery);
        // Tapping image 2 of item three marks the item read and opens the web screen with that
        // image's caption c2 as title and its URL with the advertising id appended as adid.
        gallery.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertFalse(MDMInbox.getItem("three", app).isUnread());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MDMWebViewActivity.class.getName(), open.getComponent().getClassName());
        MDMWebViewActivity screen = Robolectric.buildActivity(MDMWebViewActivity.class, open).setup().get();
        assertEquals("c2", screen.getTitle().toString());
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/three2?adid=" + MDMCore.getUser(app).getAdvertisingId(), shadowOf(web).getLastLoadedUrl());

        // Taps while a list is changing (no adapter position) do nothing.
        View image = gallery.findViewHolderForAdapterPosition(0).itemView;
        gallery.getAdapter().notifyDataSetChanged();
        image.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        View stale = row(list, 2);
        list.getAdapter().notifyDataSetChanged();
        stale.performLongClick();
        assertEquals(2, selected[0]);

        MDMInboxItem two = MDMInbox.getItem("two", app);
        // Share and delete each send one report, and removeItem takes two out of the inbox,
        // leaving three items.
        MDMInbox.processShare(two.getData(), app);
        MDMInbox.processDelete(two.getData(), app);
        MDMInbox.removeItem(two, app);
        idle();
        assertEquals(1, received(backend, Constants.REPORT_SHARE_ENDPOINT, campaign).size());
        assertEquals(1, received(backend, Constants.REPORT_DELETE_ENDPOINT, campaign).size());
        assertEquals(3, MDMInbox.getItems(app).length);
        assertEquals(null, MDMInbox.getItem("two", app));
    }
}
