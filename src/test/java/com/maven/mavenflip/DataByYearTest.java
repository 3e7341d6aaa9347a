/*
 * Checks loading issues by year with filtro_ano_inicial set to "sim". The first load stores only
 * issues whose year is the current year. Setting app.year to 2025 and running UpdateDataDownloader
 * for one publication adds that year's issues, newest first. With the server stopped, the same run
 * still clears loadingIssues, and the finally block restarts the server for later tests.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestSupport.TestApp.class)
public class DataByYearTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DataTestSupport.server();
        DataTestSupport.TestApp.STRINGS.clear();
        DataTestSupport.TestApp.STRINGS.put(R.string.filtro_ano_inicial, "sim");
    }

    private static List<String> eds(List<Issue> issues) {
        List<String> eds = new ArrayList<>();
        for (Issue i : issues) {
            // Year and edition are joined so the assertions check both at once.
            eds.add(i.getAno() + "/" + i.getEd());
        }
        return eds;
    }

    @Test
    public void loadsTheIssuesOfTheYear() throws Exception {
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        DataTestSupport.waitUntil(() -> !app.loadingIssues);
        // The current year as a string, in the same form as getAno returns.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        for (Issue issue : app.getDatasourcereadonly().getAllIssue()) {
            assertEquals(year, issue.getAno());
        }

        Publish publish = app.getDatasourcereadonly().getPublish(1);
        assertEquals("motorshow", publish.getCd());
        // loadingIssues is set to true by hand so the assertFalse afterwards proves the downloader
        // cleared it.
        app.year = 2025;
        app.loadingIssues = true;
        // get blocks until the task ends; if it runs longer than 30 seconds, TimeoutException
        // fails the test.
        new UpdateDataDownloader(app).execute(publish).get(30, TimeUnit.SECONDS);
        assertFalse(app.loadingIssues);
        List<String> eds = eds(app.getDatasourcereadonly().getAllIssue());
        // List.remove leaves the list unchanged if the 2026-01 row is absent, so only the 2025
        // issues and their order are compared.
        eds.remove("2026/2026-01");
        assertEquals(Arrays.asList("2025/2025-12", "2025/2025-11"), eds);

        // with the server down the loading ends too
        PublisherServer.stop();
        try {
            app.loadingIssues = true;
            new UpdateDataDownloader(app).execute(publish).get(30, TimeUnit.SECONDS);
            assertFalse(app.loadingIssues);
        } finally {
            DataTestSupport.server();
        }
    }
}
