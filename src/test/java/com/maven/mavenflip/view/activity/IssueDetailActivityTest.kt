/*
 * Tests the issue detail screen against a local publisher server that serves the catalog from stub
 * files. The app's read-only datasource is used to check what each action stored. Before each
 * test, the app's catalog update must have ended and the 2026-01 issue must be stored. Helpers
 * open the screen either directly by database id or by tapping a cover on the home grid. The tests
 * cover a full download and offline read, a cancel mid-download, a free issue read online, and the
 * two ways a sold issue unlocks: a purchase update or a user permission.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Issue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import publisher.PublisherServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IssueDetailActivityTest {

    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()
    /**
     * Lazy, so the datasource is taken from the app on first use rather than when the test
     * instance is built.
     */
    private val db by lazy { app.datasourcereadonly }

    companion object {
        // before the first test's app starts its update
        @BeforeClass
        @JvmStatic
        fun server() {
            // Serves the stub catalog directory on port 8089 for every test in the class.
            PublisherServer.start(File("stubs/publisher/catalog"), 8089)
        }
    }

    @Before
    fun catalog() {
        // Both conditions are needed. loadingIssues being false alone does not show that the
        // catalog was stored, so the lookup of motorshow 2026-01 must also succeed.
        waitUntil { !app.loadingIssues && db.getIssueByEd("motorshow", "2026-01") != null }
    }

    /**
     * Polls the condition and runs the main looper between checks, because results posted by
     * background work only land when the looper runs. Fails once 30000 ms of real time have
     * passed.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        idle()
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Advances the paused main looper's clock by ms, 200 by default, and runs everything due in
     * that span, including delayed messages.
     */
    private fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(ed: String): IssueDetailActivity {
        // The detail screen takes the issue's database id in the id_issue extra.
        val intent = Intent(app, IssueDetailActivity::class.java).putExtra("id_issue", db.getIssueByEd("motorshow", ed).dbId)
        return Robolectric.buildActivity(IssueDetailActivity::class.java, intent).setup().get().also { idle() }
    }

    /** A tap on the issue's cover in the home tab. */
    private fun fromHome(title: String): IssueDetailActivity {
        val home = Robolectric.buildActivity(IssueListActivity::class.java).setup().get()
        idle()
        val grid = home.findViewById<RecyclerView>(R.id.recycler_issue_list)
        // Measuring and laying out the grid in a fixed 1080 x 4000 box makes it bind its rows. Its
        // children then exist and can be searched by title text.
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 4000)
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtIssueListHome).text == title }
            .findViewById<View>(R.id.imgIssueListHome).performClick()
        // The intent the cover tap started is reused as it is. The detail screen therefore gets
        // exactly the extras the home grid sends.
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(IssueDetailActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun IssueDetailActivity.button(id: Int) = findViewById<View>(id)

    private fun IssueDetailActivity.click(id: Int) {
        button(id).performClick()
        idle()
    }

    private fun IssueDetailActivity.message() = findViewById<TextView>(R.id.txtIssueDetailMessage).text.toString()

    private fun pdfs(issue: Issue) = db.getAllPage(issue.dbId, false).map { File(PdfFileUtil.getPdfPath(app, it.pdf, it.ed)) }

    private fun IssueDetailActivity.readIntent(): Intent {
        click(R.id.btnIssueDetailRead)
        return shadowOf(this).nextStartedActivity.also {
            assertEquals(PdfViewActivity::class.java.name, it.component!!.className)
        }
    }

    @Test
    fun downloadReachesAHundredStoresEveryPageAndReadsOffline() {
        val a = fromHome("Motorshow Novembro 2025")
        a.click(R.id.btnIssueDetailDownload)
        // downloadStatus reaches 100 when the download is complete. The extra 600 ms of looper
        // time lets the screen's last posted updates reach the views.
        waitUntil { db.getIssue(a.issue.dbId).downloadStatus == 100 }
        idle(600)

        assertEquals(a.getString(R.string.detail_downloaded), a.message())
        assertEquals(View.GONE, a.button(R.id.btnIssueDetailDownload).visibility)
        val pages = db.getAllPage(a.issue.dbId, false)
        // These counts are those of the November issue in the stub catalog: 4 pages and 3 index
        // entries.
        assertEquals(4, pages.size)
        assertEquals(3, db.getAllIndex(a.issue.dbId).size)
        assertTrue(pdfs(a.issue).all { it.length() > 0 })
        assertTrue(pages.all { File(it.thumb).length() > 0 })
        assertTrue(pages.all { it.textContent.isNotBlank() })

        val intent = a.readIntent()
        // Once the issue is downloaded, the read button opens the reader offline, with the online
        // extra absent or false.
        assertFalse(intent.getBooleanExtra("online", false))
        val reader = Robolectric.buildActivity(PdfViewActivity::class.java, intent).setup().get()
        idle()
        assertFalse(reader.isOnline)
        assertEquals(4, reader.pages.size)
    }

    @Test
    fun cancelDuringTheDownloadRemovesThePdfs() {
        val a = open("2025-11")
        a.click(R.id.btnIssueDetailDownload)
        // the PDF stage has started; its progress messages wait on the main looper
        waitUntil { db.getIssue(a.issue.dbId).downloadMax > 0 }
        // Sleeps without idling the looper until every page's PDF exists. The PDF stage keeps
        // writing files while its progress messages stay queued.
        while (!pdfs(a.issue).all { it.exists() }) Thread.sleep(20)

        a.click(R.id.btnIssueDetailCancel)
        // Real time for the background download to react to the cancel before the queued
        // main-looper work is run.
        Thread.sleep(300)
        idle()
        assertTrue(pdfs(a.issue).none { it.exists() })
        // Cancelling sets the stored progress back to 0 and shows the download button again.
        assertEquals(0, db.getIssue(a.issue.dbId).downloadStatus)
        assertEquals(View.VISIBLE, a.button(R.id.btnIssueDetailDownload).visibility)
    }

    @Test
    fun aFreeIssueNotDownloadedIsReadOnline() {
        val intent = open("2025-12").readIntent()
        assertTrue(intent.getBooleanExtra("online", false))
        // When reading online, the reader gets the whole Issue as a serializable extra.
        assertEquals("2025-12", (intent.getSerializableExtra("issue") as Issue).ed)
    }

    @Test
    fun aSoldIssueStaysLockedUntilItsPurchaseComesIn() {
        val a = open("2026-01")
        // A sold issue that is neither bought nor permitted hides both read and download.
        assertEquals(View.GONE, a.button(R.id.btnIssueDetailRead).visibility)
        assertEquals(View.GONE, a.button(R.id.btnIssueDetailDownload).visibility)

        a.click(R.id.btnIssueDetailBuy)
        // the billing client's own answer: no store on this device
        assertTrue(a.message(), a.message().contains("disconnected"))
        // The failed purchase attempt leaves buy at 0 in the database.
        assertEquals(0, db.getIssue(a.issue.dbId).buy)
        assertEquals(View.GONE, a.button(R.id.btnIssueDetailRead).visibility)

        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A purchase with purchaseState 1 for the product id of this issue. The second constructor
        // argument is the signature.
        val json = "{\"productId\":\"motorshow_2026_01\",\"purchaseToken\":\"token\",\"purchaseState\":1}"
        // Calls the screen's billing listener directly, as the store would on a completed
        // purchase. The screen must then store buy = 1, hide Buy and allow reading online.
        a.billingUtil.onPurchasesUpdated(ok, listOf(Purchase(json, "")))
        idle()
        assertEquals(1, db.getIssue(a.issue.dbId).buy)
        assertEquals(View.GONE, a.button(R.id.btnIssueDetailBuy).visibility)
        assertTrue(a.readIntent().getBooleanExtra("online", false))
    }

    @Test
    fun aSoldIssuePermittedToTheUserIsReadable() {
        val issue = db.getIssueByEd("motorshow", "2026-01")
        // The issue is marked permitted in the database before the screen opens, so the screen
        // finds it readable when it is created.
        db.updateIssuesPermission(listOf(issue))
        val a = open("2026-01")
        assertEquals(View.VISIBLE, a.button(R.id.btnIssueDetailRead).visibility)
        assertEquals(View.GONE, a.button(R.id.btnIssueDetailBuy).visibility)
    }
}
