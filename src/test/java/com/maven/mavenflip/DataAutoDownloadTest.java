/*
 * Checks auto-download with the enable_auto_download string set to "true". After the first update,
 * the issue before the newest one, which is sold and not bought, is flagged for auto-download and
 * all its pages' PDFs are fetched. Once the newest issue is marked bought, deleteAutoDownloads
 * resets that issue's flag and status and removes its PDFs. The string is put in STRINGS in
 * @BeforeClass, before the test's TestApp is created, because TestApp answers getString from that
 * map.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfFileUtil;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestSupport.TestApp.class)
public class DataAutoDownloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DataTestSupport.server();
        // STRINGS is static and shared with the other data test classes, so it is emptied before
        // this class's value goes in.
        DataTestSupport.TestApp.STRINGS.clear();
        DataTestSupport.TestApp.STRINGS.put(R.string.enable_auto_download, "true");
    }

    private static File pdf(MavenFlipApp app, Page page) {
        // A page's PDF file path comes from PdfFileUtil.getPdfPath with the page's pdf value and
        // edition.
        return new File(PdfFileUtil.getPdfPath(app, page.getPdf(), page.getEd()));
    }

    @Test
    public void downloadsTheNewestReadableIssueAndDeletesItWhenANewerOneCanBeRead() throws Exception {
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        Repository db = app.getDatasourcereadonly();
        DataTestSupport.waitForUpdate();
        // the newest issue is sold and not bought: the one before it is downloaded
        Issue auto = db.getIssueByEd("motorshow", "2025-12");
        assertEquals(1, auto.getAutoDownload());
        // A download status of 100 marks the issue as complete; waitUntil gives up after 30
        // seconds.
        DataTestSupport.waitUntil(() -> db.getIssue(auto.getDbId()).getDownloadStatus() == 100);
        Issue downloaded = db.getIssue(auto.getDbId());
        assertEquals(3, downloaded.getPages().size());
        for (Page page : downloaded.getPages()) {
            assertTrue(pdf(app, page).exists());
        }

        Issue bought = db.getIssueBySku("motorshow_2026_01");
        bought.setBuy(1);
        db.updateIssuePricePlayBySku(bought);
        // updateIssuePricePlayBySku stores the buy flag, so deleteAutoDownloads now sees a newer
        // issue that can be read.
        app.deleteAutoDownloads();
        Issue deleted = db.getIssue(auto.getDbId());
        assertEquals(0, deleted.getAutoDownload());
        assertEquals(0, deleted.getDownloadStatus());
        for (Page page : deleted.getPages()) {
            assertFalse(pdf(app, page).exists());
        }
    }
}
