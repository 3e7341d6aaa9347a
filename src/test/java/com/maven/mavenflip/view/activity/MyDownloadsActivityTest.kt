/*
 * Tests the screen that lists either downloaded issues or favourite pages, chosen by its content
 * extra. setUp waits for the app's own update to end and then writes two issues straight into the
 * database. November is marked fully downloaded. December gets three pages, and the third is a
 * favourite. The open helper reads the row texts of the screen's list and taps the first row to
 * get the reader's intent.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyDownloadsActivityTest {

    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()
    private val november = Issue().apply { ed = "2025-11"; titulo = "Novembro" }
    private val december = Issue().apply { ed = "2025-12"; titulo = "Dezembro" }

    @Before
    fun setUp() {
        // the app's own update (no server here) ends first
        while (app.loadingIssues) Thread.sleep(50)
        val datasource = app.datasourceWrite
        // The later steps read dbId from these same Issue objects after this call.
        datasource.updateIssueFromXMLissues(1, listOf(november, december))
        november.downloadStatus = 100
        datasource.updateIssueDownload(november)
        // Page ids 5, 6 and 7 get numbers 1, 2 and 3 (id - 4).
        val pages = (5..7).map { id -> Page().apply { pageId = id; number = id - 4 } }
        datasource.updatePagesFromXML(december.dbId, pages)
        // pages[2] is id 7, number 3, and it is the only favourite.
        pages[2].favority = 1
        datasource.updatePage(pages[2])
    }

    /** The list's texts, and the reader's intent from a tap on its first row. */
    private fun open(content: String): Pair<List<String>, Intent> {
        val intent = Intent(app, MyDownloadsActivity::class.java).putExtra("content", content)
        val activity = Robolectric.buildActivity(MyDownloadsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The list is found by position, as the first child of the content view.
        val list = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        list.getChildAt(0).performClick()
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewActivity::class.java.name, reader.component!!.className)
        return rows to reader
    }

    @Test
    fun downloadsListsTheDownloadedIssuesAndReadsOneOffline() {
        val (rows, reader) = open("downloads")
        assertEquals(listOf("Novembro"), rows)
        assertEquals(november.dbId, reader.getIntExtra("id_issue", 0))
        // A downloaded issue is read offline.
        assertFalse(reader.getBooleanExtra("online", false))
    }

    @Test
    fun favoritesListsTheFavouritePagesAndOpensTheReaderThere() {
        val (rows, reader) = open("favorites")
        // The row text is the issue title, a dash, and the search_page label for page number 3.
        assertEquals(listOf("Dezembro - " + app.getString(R.string.search_page, 3)), rows)
        assertEquals(december.dbId, reader.getIntExtra("id_issue", 0))
        // Page number 3 arrives as page_number 2, so the reader is given a zero-based position.
        assertEquals(2, reader.getIntExtra("page_number", -1))
    }
}
