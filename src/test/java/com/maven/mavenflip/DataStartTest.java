/*
 * Checks how the app's data starts up against the publisher server on port 8089, using the sticky
 * EventUpdatedCompleted event as the signal that an update has finished. The first test starts
 * IssueListActivity and checks the database, config values, theme files and the home list once the
 * event arrives. Other tests cover a stopped server, local fields kept across an update,
 * registration of the install and its push token, and a push-started update sent through a local
 * proxy on port 8090 that records the Purge-Page-Flip header. Tests that stop the server or change
 * STRINGS restore them in finally blocks.
 */
package com.maven.mavenflip;

import static com.maven.mavenflip.DataTestSupport.homeTitles;
import static com.maven.mavenflip.DataTestSupport.waitForUpdate;
import static com.maven.mavenflip.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.view.activity.IssueListActivity;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestSupport.TestApp.class)
public class DataStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DataTestSupport.server();
        // No string overrides are used here; the map is emptied of values left by other classes.
        DataTestSupport.TestApp.STRINGS.clear();
    }

    private static MavenFlipApp app() {
        return (MavenFlipApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startFillsTheDatabaseAndTheHomeTab() throws Exception {
        IssueListActivity activity = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        waitForUpdate();
        MavenFlipApp app = app();
        // After the completion event, neither loading flag may still be set.
        assertFalse(app.loadingPublishs || app.loadingIssues);
        Repository db = app.getDatasourcereadonly();

        List<Issue> issues = db.getAllIssue();
        assertEquals(3, issues.size());
        assertEquals("motorshow", db.getPublish(issues.get(0).getIdPublish()).getCd());
        Issue sold = db.getIssueBySku("motorshow_2026_01");
        // The newest issue is marked sold in the database.
        assertEquals(1, sold.getSold());
        assertTrue(db.getConfig("permissionUrl").endsWith("/permissions"));
        assertTrue(db.getConfig("contactUrl").endsWith("/files/contact.html"));
        assertEquals("true", db.getConfig("allowRegister"));
        assertTrue(app.allowForget);
        // Banner and logo files exist under the files dir, and the theme zip's url is kept in the
        // "theme" preferences.
        assertTrue(new File(app.getFilesDir(), "Zip/1/banner.png").exists());
        assertTrue(new File(app.getFilesDir(), "Theme/logo.png").exists());
        assertTrue(app.getSharedPreferences("theme", 0).getString("urlTheme", "").endsWith("/files/theme.zip"));
        // The category table is read by opening the database file directly, read-only; the first
        // row by id must be "Carros", out of two rows.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("mavenflip.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT name FROM category ORDER BY id", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Carros", c.getString(0));
            assertEquals(2, c.getCount());
        }

        // the completion event reached the home tab, which now lists the issues, newest first
        RecyclerView recycler = activity.findViewById(R.id.recycler_issue_list);
        assertEquals(Arrays.asList("Motorshow Janeiro 2026", "Motorshow Dezembro 2025", "Motorshow Novembro 2025"),
                homeTitles(recycler));
        ImageView cover = recycler.getChildAt(0).findViewById(R.id.imgIssueListHome);
        // The cover image loads asynchronously; waitUntil idles the main looper until a drawable
        // is set.
        waitUntil(() -> cover.getDrawable() != null);
    }

    @Test
    public void serverDownKeepsWhatTheDatabaseHolds() throws Exception {
        waitForUpdate();
        // The sticky event from the first update is removed so that null at the end shows the
        // failed update posted none.
        EventBus.getDefault().removeAllStickyEvents();
        MavenFlipApp app = app();
        PublisherServer.stop();
        try {
            // Both flags are set first so the asserts prove the failed run clears them.
            app.loadingPublishs = true;
            app.loadingIssues = true;
            new UpdateDataDownloader(app).execute().get(30, TimeUnit.SECONDS);
            assertFalse(app.loadingPublishs);
            assertFalse(app.loadingIssues);
            assertNull(EventBus.getDefault().getStickyEvent(EventUpdatedCompleted.class));

            IssueListActivity activity = Robolectric.buildActivity(IssueListActivity.class).setup().get();
            // An activity built after the failure still lists the three issues kept in the
            // database.
            assertEquals(3, homeTitles(activity.findViewById(R.id.recycler_issue_list)).size());
        } finally {
            DataTestSupport.server();
        }
    }

    @Test
    public void anUpdateKeepsEachIssuesLocalState() throws Exception {
        waitForUpdate();
        MavenFlipApp app = app();
        Repository db = app.getDatasourcereadonly();
        Issue issue = db.getIssueBySku("motorshow_2026_01");
        // Buy, download status and title are changed locally before another update runs.
        issue.setBuy(1);
        issue.setDownloadStatus(100);
        issue.setTitulo("old title");
        db.updateIssue(issue);

        new UpdateDataDownloader(app).execute().get(30, TimeUnit.SECONDS);
        Issue updated = db.getIssue(issue.getDbId());
        assertEquals(1, updated.getBuy());
        assertEquals(100, updated.getDownloadStatus());
        // The title is taken from the server again, while the buy flag and download status are
        // kept.
        assertEquals("Motorshow Janeiro 2026", updated.getTitulo());
        // Still three issues: the update matched existing rows and added none.
        assertEquals(3, db.getAllIssue().size());
    }

    @Test
    public void registersThisInstallAndItsPushToken() throws Exception {
        waitForUpdate();
        MavenFlipApp app = app();
        Repository db = app.getDatasourcereadonly();
        PublisherServer server = DataTestSupport.server();
        String mavenId = db.getConfig("MAVEN_ID");
        // The install's MAVEN_ID config value was sent to the server both as an id and as an
        // install.
        assertTrue(server.mavenIds().contains(mavenId));
        assertTrue(server.installs().contains(mavenId));

        // Registration stores the id as REG_ID and sends the pair "TOKEN_ID value=reg-42" to the
        // server.
        app.sendRegistrationIdToBackend("reg-42");
        assertEquals("reg-42", db.getConfig("REG_ID"));
        assertTrue(server.tokens().contains(db.getConfig("TOKEN_ID") + "=reg-42"));

        assertNotNull(app.themeImages.get("logo"));
    }

    @Test
    public void aPushUpdateAsksForThePublicationsOnceWithThePurgeHeader() throws Exception {
        waitForUpdate();
        List<String> purges = Collections.synchronizedList(new ArrayList<>());
        // The proxy records each request's Purge-Page-Flip header (null if absent), then forwards
        // the same path and query to port 8089 and streams the body back; a length of 0 means the
        // body length is not known in advance.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        proxy.createContext("/", exchange -> {
            purges.add(exchange.getRequestHeaders().getFirst("Purge-Page-Flip"));
            exchange.sendResponseHeaders(200, 0);
            try (InputStream in = new URL("http://localhost:8089" + exchange.getRequestURI()).openStream();
                 OutputStream out = exchange.getResponseBody()) {
                byte[] data = new byte[8192];
                for (int n; (n = in.read(data)) != -1; ) {
                    out.write(data, 0, n);
                }
            }
        });
        proxy.start();
        // Only the publish url points at the proxy, so purges counts just the publication
        // requests.
        DataTestSupport.TestApp.STRINGS.put(R.string.urlWebservicePublish, "http://localhost:8090/publish");
        try {
            app().openFromPush = "yes";
            new UpdateDataDownloader(app()).execute().get(30, TimeUnit.SECONDS);
            // Exactly one publication request was made, and its header was "1".
            assertEquals(Collections.singletonList("1"), purges);
        } finally {
            // Overrides are removed and port 8090 is released even if the test fails.
            DataTestSupport.TestApp.STRINGS.clear();
            proxy.stop(0);
        }
    }
}
