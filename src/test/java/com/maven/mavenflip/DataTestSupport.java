package com.maven.mavenflip;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.maven.mavenflip.events.EventUpdatedCompleted;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import publisher.PublisherServer;

/** Shared steps of the data tests: the publisher stand-in, waiting, the home rows. */
final class DataTestSupport {

    private DataTestSupport() {
    }

    static PublisherServer server() throws IOException {
        // Port 8089 is also where the proxy in DataStartTest forwards.
        return PublisherServer.start(new File("stubs/publisher/catalog"), 8089);
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked between runs of the main looper. The looper is run once more
        // after it holds, so work that was just posted finishes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForUpdate() throws Exception {
        // TestApp clears sticky events at start, so this waits for the current app's update.
        waitUntil(() -> EventBus.getDefault().getStickyEvent(EventUpdatedCompleted.class) != null);
    }

    /** The titles the home grid shows. */
    static List<String> homeTitles(RecyclerView recycler) {
        // Without a measure and a layout pass the RecyclerView has no child views. Only the rows
        // that fit in 1080×4000 are read.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.txtIssueListHome)).getText().toString());
        }
        return titles;
    }

    /**
     * The app with string resources that a test sets (STRINGS, set before the app starts); it
     * starts with no completion event left by an earlier test.
     */
    public static class TestApp extends MavenFlipApp {
        static final Map<Integer, String> STRINGS = new HashMap<>();
        private Resources resources;

        @Override
        public void onCreate() {
            // EventBus.getDefault() is shared across apps, so this runs before super.onCreate can
            // post a new event.
            EventBus.getDefault().removeAllStickyEvents();
            super.onCreate();
        }

        @Override
        public Resources getResources() {
            // Built once per app and reused.
            if (resources == null) {
                final Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is overridden. Other lookups, such as getText, still
                        // see the resource values.
                        return STRINGS.containsKey(id) ? STRINGS.get(id) : base.getString(id);
                    }
                };
            }
            return resources;
        }
    }
}
