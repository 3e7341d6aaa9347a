/*
 * Seeds the app's database with two issues and three text pages of the December issue, then drives
 * SearchActivity by typing a query and firing the keyboard's search action. Started on its own,
 * the activity searches issue titles, and a tap opens IssueDetailActivity. Started for a result
 * from PdfViewActivity, it searches the pages of app.actualIssue, and a tap finishes with the
 * chosen page.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()
    /**
     * Only december's title contains "motos" in any letter case, which the first test relies on.
     */
    private val november = Issue().apply { ed = "2025-11"; titulo = "Salão de novembro" }
    private val december = Issue().apply { ed = "2025-12"; titulo = "Motos de dezembro" }

    @Before
    fun setUp() {
        // the app's own update (no server here) ends first
        while (app.loadingIssues) Thread.sleep(50)
        val datasource = app.datasourceWrite
        datasource.updateIssueFromXMLissues(1, listOf(november, december))
        val texts = listOf("Capa", "Carros elétricos", "Motos novas")
        // Indices 0..2 give pageId and number 1, 2 and 3, so "Capa" is page 1.
        val pages = texts.indices.map { i -> Page().apply { pageId = i + 1; number = i + 1 } }
        datasource.updatePagesFromXML(december.dbId, pages)
        // The text is saved in a second step, through updatePage, once the pages exist under
        // december's dbId.
        pages.forEachIndexed { i, page -> page.textContent = texts[i]; datasource.updatePage(page) }
    }

    /** Searches for query and taps the first row found, whose text is returned. */
    private fun search(activity: SearchActivity, query: String): List<String> {
        val edit = activity.findViewById<EditText>(R.id.edtSearch)
        edit.setText(query)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Runs the work posted to the main looper so the result rows are bound before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSearch)
        // Collects the text of every row laid out, not just the first; the tap that follows is on
        // row 0.
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        list.getChildAt(0).performClick()
        return rows
    }

    @Test
    fun fromTheIssueListTitlesAreSearchedAndTheIssueDetailOpens() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        assertEquals(listOf("Motos de dezembro"), search(activity, "motos"))
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(IssueDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(december.dbId, detail.getIntExtra("id_issue", 0))
    }

    @Test
    fun fromTheReaderThePagesTextIsSearchedAndThePageReturned() {
        app.actualIssue = december
        val controller = Robolectric.buildActivity(SearchActivity::class.java)
        // Set on the activity before setup() runs its lifecycle, so it already has PdfViewActivity
        // as its caller when created.
        shadowOf(controller.get()).setCallingActivity(ComponentName(app, PdfViewActivity::class.java))
        val activity = controller.setup().get()
        // The query "o" skips "Capa" and matches pages 2 and 3, each row formatted with
        // R.string.search_page.
        assertEquals(listOf(2, 3).map { app.getString(R.string.search_page, it) }, search(activity, "o"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Tapping the row for page 2 returns a page_number of 1.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("page_number", -1))
    }
}
