/*
 * Tests the PDF reader against an issue that storeIssue writes to the database and to disk before
 * each test. It has five one-page PDFs, page texts and one index entry, and page 1 has two links
 * and a video area. Most tests open the reader offline at a zero-based position through an
 * ActivityController, so configuration and lifecycle steps can be driven. They then read the
 * pager, the toolbar counter and the bottom bar. Taps are synthesised on the current page's
 * PDFView after drawing it, and the paused main looper is advanced between steps.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.PublishIssue
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import publisher.PublisherServer
import java.io.File
import java.time.Duration

@RunWith(org.robolectric.RobolectricTestRunner::class)
class PdfViewActivityTest {
    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()
    private var issueId = 0
    private var publishId = 0

    /** An issue of 5 pages (ids 101..105) in the database, its PDFs on disk; page 1 has two links and a video. */
    @Before
    fun storeIssue() {
        val db = app.datasourceWrite
        // updatePublish returns the stored publication, and the issue is filed under its dbId.
        publishId = db.updatePublish(PublishIssue().apply { cd = "rd"; ep = "rd"; name = "Reader" }).dbId
        val issue = Issue().apply { ed = "r1"; titulo = "Reader 1"; linkshare = "https://example.com/r?ed=r1" }
        db.updateIssueFromXMLissues(publishId, listOf(issue))
        issueId = issue.dbId
        // Page ids 101 to 105 carry numbers 1 to 5. Every page is 600 x 800 points, the size of
        // the PDFs written below, so tap coordinates in page points land where expected.
        val pages = (1..5).map { n ->
            Page().apply { pageId = 100 + n; number = n; cd = "rd"; ed = "r1"; pdf = "http://localhost:8089/files/r$n.pdf"; width = 600f; height = 800f }
        }
        // The left link covers x 0 to 300, y 0 to 200, and points at anch104, which leads to page
        // id 104. The right link covers x 300 to 600 and is an external URL.
        pages[0].links.add(Link().apply { x = 0f; y = 0f; width = 300f; height = 200f; href = "anch104" })
        pages[0].links.add(Link().apply { x = 300f; y = 0f; width = 300f; height = 200f; href = "https://example.com/ext" })
        // The video area is the full-width band from y 400 to 600.
        pages[0].videos.add(Video().apply { x = 0f; y = 400f; width = 600; height = 200; href = "https://www.youtube.com/watch?v=abc"; video_id = "abc"; online = 1 })
        db.updatePagesFromXML(issueId, pages)
        // The single index entry, Esportes, points at page id 103, which is position 2.
        db.updateIndexesFromXML(issueId, listOf(Index().apply { title = "Esportes"; pageId = 103 }))
        for (p in pages) {
            p.textContent = "Texto ${p.number}"
            db.updatePage(p)
            // Each page's PDF is a blank 600 x 800 document saved at the path PdfFileUtil gives
            // for edition r1, so the reader finds it offline.
            PDDocument().use { it.addPage(PDPage(PDRectangle(600f, 800f))); it.save(PdfFileUtil.getPdfPath(app, p.pdf, "r1")) }
        }
    }

    private fun open(intent: Intent): ActivityController<PdfViewActivity> =
            Robolectric.buildActivity(PdfViewActivity::class.java, intent).setup().also { idle() }

    /**
     * page is the zero-based pager position, so openOffline(2) shows 3/5.
     */
    private fun openOffline(page: Int) = open(Intent(app, PdfViewActivity::class.java).putExtra("id_issue", issueId).putExtra("page_number", page))

    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The page counter is the title of the nav_page_index toolbar item.
     */
    private fun title(a: Activity) = a.findViewById<Toolbar>(R.id.action_bar).menu.findItem(R.id.nav_page_index).title.toString()

    private fun bottom(a: Activity) = a.findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar)

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /** The fragment that shows the pager's current item. */
    private fun current(a: PdfViewActivity): PdfViewFragment {
        // In landscape, item 0 holds one page and each later item n holds two pages starting at
        // index 2n - 1. Item 1 starts at pages[1] (pages 2-3), and item 2 at pages[3] (pages 4-5).
        // Only a resumed fragment counts, because fragments from before a configuration change may
        // still be attached.
        val item = a.viewPager.currentItem
        val double = a.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        val first = a.pages[if (double && item > 0) item * 2 - 1 else item]
        return a.supportFragmentManager.fragments.filterIsInstance<PdfViewFragment>()
                .first { (it.requireArguments().getSerializable("page") as Page).pageId == first.pageId && it.isResumed }
    }

    /** Draws the page (so its link and video areas are laid out) and taps it at page point x, y. */
    private fun tap(a: PdfViewActivity, x: Float, y: Float) {
        val v = current(a).requireView().findViewById<PDFView>(R.id.readerPdfView)
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        // View pixels per page point, taken from the 600-point page width. The current offsets
        // move the point to where the page is drawn now.
        val scale = v.width / 600f
        val t = SystemClock.uptimeMillis()
        // A down and an up 20 ms apart at the same spot make a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.currentXOffset + x * scale, v.currentYOffset + y * scale, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, v.currentXOffset + x * scale, v.currentYOffset + y * scale, 0))
        idle()
    }

    /**
     * Compares the resource the bottom-bar item's icon was created from, so a swapped icon shows a
     * change of state.
     */
    private fun iconOf(a: Activity, index: Int, drawable: Int): Boolean =
            shadowOf(bottom(a).menu.getItem(index).icon as Drawable).createdFromResId == drawable

    @Test
    fun offlineOpensAtThePageSwipesAndATapTogglesTheBars() {
        val a = openOffline(2).get()
        assertEquals(2, a.viewPager.currentItem)
        assertEquals("3/5", title(a))
        // The page file exists offline, so no progress spinner shows.
        assertEquals(View.GONE, current(a).progress.visibility)

        a.viewPager.beginFakeDrag()
        // A fake drag to the left by 70% of the pager width moves one page forward, from position
        // 2 to 3.
        a.viewPager.fakeDragBy(-a.viewPager.width * 0.7f)
        a.viewPager.endFakeDrag()
        idle()
        assertEquals(3, a.viewPager.currentItem)
        assertEquals("4/5", title(a))

        // A tap in the middle of page 4, which has no link or video, hides the toolbar and bottom
        // bar. A second tap shows them again.
        tap(a, 300f, 300f)
        assertFalse(a.supportActionBar!!.isShowing)
        assertEquals(View.GONE, bottom(a).visibility)
        tap(a, 300f, 300f)
        assertTrue(a.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, bottom(a).visibility)
    }

    @Test
    fun landscapeMergesTwoPagesAndPortraitComesBackToThePage() {
        val c = openOffline(1)
        val a = c.get()
        // Portrait position 1, page 2, becomes landscape item 1, which shows pages 2-3.
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange()
        idle()
        assertEquals(1, a.viewPager.currentItem)
        assertEquals("2-3/5", title(a))
        assertTrue(current(a) is PdfViewLandscapeFragment)
        assertEquals(View.GONE, current(a).progress.visibility)
        // Pages 2 and 3 have no video: a tap in the corner toggles the bars.
        tap(a, 20f, 20f)
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.supportActionBar!!.isShowing)
        tap(a, 20f, 20f)
        // The landscape pair is read from a merged two-page file in the external cache.
        assertEquals(2, PDDocument.load(File(a.externalCacheDir, "r2_r3.pdf")).use { it.numberOfPages })
        // The favourite item, index 1, is disabled while two pages are shown.
        assertFalse(bottom(a).menu.getItem(1).isEnabled)
        a.viewPager.currentItem = 2
        idle()
        assertEquals("4-5/5", title(a))
        shadowOf(a).clickMenuItem(R.id.nav_share)
        // Share in landscape names the first page of the pair: item 2 shows pages 4-5, so the
        // shared page id is 104.
        assertTrue(shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("ipg=104"))
        // Moved back to item 1 (pages 2-3) before rotating, so portrait should land on page 2, the
        // first page of the pair.
        a.viewPager.currentItem = 1

        RuntimeEnvironment.setQualifiers("+port")
        c.configurationChange()
        idle()
        assertEquals(1, a.viewPager.currentItem)
        assertEquals("2/5", title(a))
        assertTrue(bottom(a).menu.getItem(1).isEnabled)
    }

    @Test
    fun landscapeWaitsForAMissingFirstPageUntilClosed() {
        val pdf = File(PdfFileUtil.getPdfPath(app, "http://localhost:8089/files/r2.pdf", "r1"))
        val bytes = pdf.readBytes()
        // Page 2's file is removed before the reader opens in landscape at position 1. The pair's
        // first page is therefore missing, and the spinner shows until the file is written back.
        pdf.delete()
        RuntimeEnvironment.setQualifiers("+land")
        val c = openOffline(1)
        assertEquals(View.VISIBLE, current(c.get()).progress.visibility)
        pdf.writeBytes(bytes)
        // Real time for the background wait to find the restored file, before the looper runs what
        // it posted.
        Thread.sleep(1200)
        idle()
        assertEquals(View.GONE, current(c.get()).progress.visibility)

        pdf.delete()
        // With the file gone again, the screen is left waiting. The handler below records any
        // exception a background thread throws after the screen is destroyed, and the test
        // requires none.
        c.pause().resume()
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        c.pause().stop().destroy()
        Thread.sleep(1200)
        // The previous handler is restored before the assertion, so a failure does not leave this
        // test's handler installed.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertNull(crash)
    }

    @Test
    fun otherLinksOpenOutsideOrDoNothingAndABrokenFileShowsTheMessage() {
        // Page 3's file is overwritten with text that is not a PDF. The reader opened at position
        // 2 must hide the spinner and show its message view.
        File(PdfFileUtil.getPdfPath(app, "http://localhost:8089/files/r3.pdf", "r1")).writeText("not a pdf")
        val a = openOffline(2).get()
        assertEquals(View.GONE, current(a).progress.visibility)
        assertEquals(View.VISIBLE, current(a).requireView().findViewById<View>(R.id.pdfViewMessage).visibility)
        current(a).openLink("https://example.com/branch")
        assertEquals("https://example.com/branch", shadowOf(a).nextStartedActivity.dataString)
        // With checkActivities on, starting an intent that no activity resolves throws. The last
        // call therefore passes only if no such exception escapes openLink for a link without a
        // scheme.
        shadowOf(app).checkActivities(true)
        current(a).openLink("example.com/page")
    }

    @Test
    fun linksGoToTheAnchorPageOrOutAndVideoAreasOpenTheVideo() {
        val a = openOffline(0).get()
        // x 450, y 100 lies inside the right link, so the external URL opens.
        tap(a, 450f, 100f)
        assertEquals("https://example.com/ext", shadowOf(a).nextStartedActivity.dataString)
        // y 500 falls in the video band. The video screen starts with the video id, and the bars
        // stay shown.
        tap(a, 300f, 500f)
        val video = shadowOf(a).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals("abc", video.getStringExtra("video_id"))
        assertTrue(a.supportActionBar!!.isShowing)
        // x 100, y 100 lies inside the left link, anch104, which turns the pager to page id 104 at
        // position 3.
        tap(a, 100f, 100f)
        assertEquals(3, a.viewPager.currentItem)

        // No YouTube app here: the video opens in the browser.
        val v = Robolectric.buildActivity(VideoActivity::class.java, video).setup().get()
        assertEquals("https://www.youtube.com/watch?v=abc", shadowOf(v).nextStartedActivity.dataString)
        assertTrue(v.isFinishing)
    }

    @Test
    fun favouriteNightModeAndShare() {
        val a = openOffline(1).get()
        // Position 1 is page id 102. The first tap stores it as a favourite, the second clears it,
        // and the bar icon follows each change.
        click(a, R.id.nav_favorite)
        assertEquals(listOf(102), app.datasourcereadonly.getAllFavoritePages().map { it.pageId })
        assertTrue(iconOf(a, 1, R.drawable.ic_favorite))
        click(a, R.id.nav_favorite)
        assertTrue(app.datasourcereadonly.getAllFavoritePages().isEmpty())
        assertTrue(iconOf(a, 1, R.drawable.ic_favorite_no_selected))

        // Night mode is set on the page fragment and keeps the current position.
        click(a, R.id.nav_mode_view)
        assertTrue(current(a).nightMode)
        assertTrue(iconOf(a, 3, R.drawable.ic_normal_view_mode))
        assertEquals(1, a.viewPager.currentItem)

        shadowOf(a).clickMenuItem(R.id.nav_share)
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the otherMsg string, a space, then the issue's linkshare with &ipg=
        // and the current page id appended.
        assertEquals("${a.getString(R.string.otherMsg)} https://example.com/r?ed=r1&ipg=102", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun choosePagesPanelJumpsByPageAndByIndex() {
        val a = openOffline(0).get()
        // The page panel shows page numbers on its first tab and index titles on its second.
        click(a, R.id.nav_choose_book)
        val panel = a.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        fun item(text: String) = (0 until panel.childCount).map { panel.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.pdfReaderPageText).text == text }
        // Page number 4 is position 3.
        item("4").performClick()
        assertEquals(3, a.viewPager.currentItem)

        a.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout).getTabAt(1)!!.select()
        idle()
        // Esportes points to page id 103, which is position 2.
        item("Esportes").performClick()
        assertEquals(2, a.viewPager.currentItem)
        // A tap on the page hides the panel's container and shows the bars.
        tap(a, 300f, 300f)
        assertEquals(View.GONE, (panel.parent as View).visibility)
        assertTrue(a.supportActionBar!!.isShowing)
    }

    @Test
    fun searchResultBecomesTheCurrentPage() {
        val a = openOffline(0).get()
        click(a, R.id.nav_search)
        val search = shadowOf(a).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, search.intent.component!!.className)
        // Opening search sets the app's actualIssue to this issue.
        assertEquals(issueId, app.actualIssue.dbId)
        // The result's page_number is a zero-based position, so 4 gives 5/5.
        shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("page_number", 4))
        idle()
        assertEquals(4, a.viewPager.currentItem)
        assertEquals("5/5", title(a))
    }

    /** Robolectric's TextToSpeech never reports its engine ready: the test does, as the engine would. */
    private fun engineReady(then: () -> Unit = { idle() }) {
        // Calls the init listener the reader registered, with SUCCESS. It then runs then, which by
        // default drains the looper so speech can start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        then()
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun readsAloudToTheEndOrThisPageAndStops() {
        // Opened at position 3, page 4, and read-to-end is chosen before reading starts.
        val a = openOffline(3).get()
        val playBar = a.findViewById<View>(R.id.playBar)
        click(a, R.id.btn_read_end)
        click(a, R.id.nav_dynamic_read)
        val first = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Each page's text is spoken only after a ready call. After page 4 the reader turns to
        // page 5, and after the last page the play bar is gone.
        engineReady()
        assertEquals("Texto 4", shadowOf(first).lastSpokenText)
        assertEquals(4, a.viewPager.currentItem)
        engineReady()
        assertEquals("Texto 5", spoken())
        assertEquals(View.GONE, playBar.visibility)

        click(a, R.id.btn_read_this_page)
        click(a, R.id.nav_dynamic_read)
        // An empty block skips draining, so the play bar is still seen while reading. The first
        // bottom item stays disabled until stop is pressed.
        engineReady {}
        assertEquals(View.VISIBLE, playBar.visibility)
        assertFalse(bottom(a).menu.getItem(0).isEnabled)
        click(a, R.id.btn_stop_read)
        assertEquals(View.GONE, playBar.visibility)
        assertEquals(4, a.viewPager.currentItem)
        assertTrue(bottom(a).menu.getItem(0).isEnabled)

        // The text of page id 105 is emptied in the database, so reading this page gives the audio
        // error toast.
        app.datasourceWrite.updatePage(app.datasourcereadonly.getPageText(105).apply { textContent = "" })
        click(a, R.id.btn_read_this_page)
        click(a, R.id.nav_dynamic_read)
        engineReady()
        assertEquals("Houve um erro ao carregar o áudio.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlineFetchesPagesAndTheirFilesFromTheServer() {
        PublisherServer.start(File("stubs/publisher/catalog"), 8089)
        try {
            // The online issue carries only ed and publishId. The reader loads the pages for
            // 2025-11 from the server.
            val issue = Issue().apply { ed = "2025-11"; idPublish = publishId }
            val a = open(Intent(app, PdfViewActivity::class.java).putExtra("online", true).putExtra("issue", issue)).get()
            // Polls for up to 15 seconds, advancing the looper 100 ms each round. It does not fail
            // by itself; the assertions after it do.
            fun waitFor(check: () -> Boolean) {
                val end = System.currentTimeMillis() + 15000
                while (!check() && System.currentTimeMillis() < end) {
                    Thread.sleep(100)
                    idle(100)
                }
            }
            waitFor { a.viewPager.adapter != null }
            assertEquals("1/4", title(a))
            waitFor { current(a).progress.visibility == View.GONE }
            assertEquals(View.GONE, current(a).progress.visibility)
            // Online page files go to PdfFileUtil's temporary path rather than the offline one.
            assertTrue(File(PdfFileUtil.getPdfPathTemporary(app, a.pages[0].pdf)).exists())

            click(a, R.id.nav_dynamic_read)
            waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            engineReady()
            // Online, the spoken text is the page's text file from the server, compared here with
            // the stub file it was served from.
            assertEquals(File("stubs/publisher/catalog/files/motorshow/2025-11/p1.txt").readText(), spoken())

            // Pointing textURL at a file the server lacks gives the download-error toast.
            a.pages[0].textURL = a.pages[0].textURL.replace("p1.txt", "none.txt")
            click(a, R.id.nav_dynamic_read)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Erro ao baixar o áudio. Verifique a internet.", ShadowToast.getTextOfLatestToast())
        } finally {
            PublisherServer.stop()
        }
    }
}
