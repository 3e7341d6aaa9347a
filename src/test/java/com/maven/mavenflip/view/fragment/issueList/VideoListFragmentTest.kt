/*
 * Runs the video and 360 video tabs inside a bare AppCompatActivity against PublisherServer on
 * port 8089. The server serves either the sample catalog or a catalog.xml that a test writes into
 * its temporary folder. Loads finish off the main thread, so the helpers alternate real sleeps
 * with idling Robolectric's main looper until a condition holds. They then read the spinner's
 * entries and the list's rows.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.adapter.IssueListVideoAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import publisher.PublisherServer
import java.io.File
import java.time.Duration

/** The videos and 360 tabs against the publisher stand-in's sample catalog (20 videos, 3 videos 360). */
@RunWith(RobolectricTestRunner::class)
class VideoListFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Set by show() and by the toast test; its shadow records which activity a tap started.
     */
    private lateinit var activity: AppCompatActivity

    @Before
    fun startServer() {
        // The spinner's own selection (as the dropdown makes it), not Robolectric's extra call.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Tests needing another catalog stop this server and restart it on the same port from the
        // temporary folder.
        PublisherServer.start(File("stubs/publisher/catalog"), 8089)
    }

    @After
    fun stopServer() {
        PublisherServer.stop()
    }

    /**
     * Advances the main looper's clock by ms and runs every task due within it, so delayed posts
     * fire too.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls check for up to 15 seconds, failing with "timed out" past the deadline. Each round
     * sleeps 50 ms of real time for the network threads, then idles the looper 50 ms to deliver
     * what they posted. A last 500 ms lets follow-up work such as binding rows finish.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle(50)
        }
        idle(500)
    }

    /** Shows the tab; both first answers are in before the looper runs, as the tab then loads page 1 once. */
    private fun show(fragment: Fragment, spinnerId: Int, recyclerId: Int): Pair<Spinner, RecyclerView> {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Only real time passes here; the looper stays unrun, so the answers wait as posted tasks.
        Thread.sleep(500)
        val spinner = activity.findViewById<Spinner>(spinnerId)
        val recycler = activity.findViewById<RecyclerView>(recyclerId)
        waitFor { spinner.adapter != null && (recycler.adapter?.itemCount ?: 0) > 0 }
        return Pair(spinner, recycler)
    }

    private fun videos() = show(VideoListFragment.newInstance(2), R.id.dropdown_issue_category_list_video, R.id.recycler_issue_list_video)

    private fun items(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }

    /**
     * Scrolling then idling lays the row out; the !! fails the test if no holder is attached at
     * that position.
     */
    private fun row(recycler: RecyclerView, position: Int): View {
        recycler.scrollToPosition(position)
        idle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Goes through row() for each position, so rows off screen are bound and read too.
     */
    private fun titles(recycler: RecyclerView) = (0 until recycler.adapter!!.itemCount).map { text(row(recycler, it), R.id.txtIssueListVideo) }

    @Test
    fun videosTabListsCategoriesAndLoadsPagesOnScroll() {
        val (spinner, recycler) = videos()
        assertEquals(listOf("Todas as categorias", "Avaliações", "Lançamentos"), items(spinner))
        // The first page holds 15 of the 20 sample videos.
        assertEquals(15, recycler.adapter!!.itemCount)
        val first = row(recycler, 0)
        assertEquals("Avaliação 1", text(first, R.id.txtIssueListVideo))
        assertEquals("Avaliações", text(first, R.id.txtIssueCategoryListVideo))

        // Showing row 14, the last of page 1, asks for page 2, which adds the remaining 5 (15 + 5
        // = 20). The Lançamentos follow the Avaliações, so row 19 is "Lançamento 10".
        row(recycler, 14)
        waitFor { recycler.adapter!!.itemCount > 15 }
        assertEquals(20, recycler.adapter!!.itemCount)
        assertEquals("Lançamento 10", text(row(recycler, 19), R.id.txtIssueListVideo))
    }

    @Test
    fun choosingACategoryReloadsItsVideosFromPageOne() {
        val (spinner, recycler) = videos()
        // Position 2 is "Lançamentos", since position 0 is all categories. With the real spinner
        // selection its listener fires as from the dropdown, and the list restarts from page 1
        // with that category's 10 videos.
        spinner.setSelection(2)
        waitFor { recycler.adapter!!.itemCount == 10 }
        assertEquals((1..10).map { "Lançamento $it" }, titles(recycler))
    }

    @Test
    fun overlappingFirstPageLoadsShowEachVideoOnce() {
        val fragment = VideoListFragment.newInstance(2)
        val (_, recycler) = show(fragment, R.id.dropdown_issue_category_list_video, R.id.recycler_issue_list_video)
        // Two page-1 loads in flight at once, as when the first category pick comes before the first page.
        fragment.loadData()
        fragment.loadData()
        // Both calls start before either answer is delivered. The sleep lets both arrive, and the
        // idle delivers them together.
        Thread.sleep(1000)
        idle(500)
        val shown = (recycler.adapter as IssueListVideoAdapter).listVideo.map { it.title }
        assertEquals(15, shown.size)
        // Fifteen rows with no repeats means the second page-1 answer did not append the same
        // videos again.
        assertEquals(shown.distinct(), shown)
    }

    @Test
    fun tab360UsesItsOwnAddresses() {
        val (spinner, recycler) = show(VideoList360Fragment.newInstance(3),
                R.id.dropdown_issue_category_list_video_360, R.id.recycler_issue_list_video_360)
        assertEquals(listOf("Todas as categorias", "Passeios 360"), items(spinner))
        assertEquals((1..3).map { "Passeio 360 $it" }, titles(recycler))
    }

    @Test
    fun tapOpensYouTubeVideoAndOtherVideosShowThePlaceholderRow() {
        val (_, recycler) = videos()
        row(recycler, 0).findViewById<ImageView>(R.id.imgIssueListVideo).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        // The video_id is the v= value of the href.
        assertEquals("aaaaaaaaa01", started.getStringExtra("video_id"))
        assertEquals("https://www.youtube.com/watch?v=aaaaaaaaa01", started.getStringExtra("href"))
        assertEquals(1, started.getIntExtra("online", 0))

        // In the sample catalog, row 9 has no YouTube path, so it shows the placeholder text with
        // no category and no image.
        val placeholder = row(recycler, 9)
        assertEquals("Este vídeo não é Youtube", text(placeholder, R.id.txtIssueListVideo))
        assertEquals("", text(placeholder, R.id.txtIssueCategoryListVideo))
        assertNull(placeholder.findViewById<ImageView>(R.id.imgIssueListVideo).drawable)

        // A holder that showed a YouTube video, bound again to the placeholder row, opens nothing.
        val adapter = recycler.adapter as IssueListVideoAdapter
        // A fresh holder is bound first to row 0 and then to row 9. The start from the earlier tap
        // was already taken by nextStartedActivity, so null means the rebound row started nothing
        // new.
        val holder = adapter.createViewHolder(recycler, 0)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 9)
        holder.imageView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aPlaceholderLastRowStillLoadsTheNextPage() {
        PublisherServer.stop()
        // Twenty clips in one category, where clip 15 has a non-YouTube path, so row 14, the last
        // of page 1, is a placeholder.
        File(folder.root, "catalog.xml").writeText((1..20).joinToString("", "<catalog><videos><videocategory id=\"1\" name=\"A\"/>",
                "</videos></catalog>") { "<videoclip id=\"$it\" category=\"1\" title=\"V$it\" path=\"https://${if (it == 15) "vimeo.com/" else "www.youtube.com/watch?v=v"}$it\"/>" })
        PublisherServer.start(folder.root, 8089)
        val (_, recycler) = videos()
        row(recycler, 14)
        waitFor { recycler.adapter!!.itemCount > 15 }
        assertEquals(20, recycler.adapter!!.itemCount)
    }

    @Test
    fun aViewMadeAgainShowsTheVideosAgain() {
        val fragment = VideoListFragment.newInstance(2)
        show(fragment, R.id.dropdown_issue_category_list_video, R.id.recycler_issue_list_video)
        // Detach and attach recreate the fragment's view while the instance stays, so the new list
        // must be filled again with the 15 first-page videos.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_issue_list_video)
        waitFor { (recycler.adapter?.itemCount ?: 0) > 0 }
        assertEquals(15, recycler.adapter!!.itemCount)
    }

    @Test
    fun failedCategoriesShowTheToast() {
        // With the server down before the fragment is added, the categories request fails and the
        // list never gets an adapter.
        PublisherServer.stop()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, VideoListFragment.newInstance(2)).commitNow()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Erro ao carregar as categorias", ShadowToast.getTextOfLatestToast())
        assertNull(activity.findViewById<RecyclerView>(R.id.recycler_issue_list_video).adapter)
    }

    @Test
    fun failedPageStopsPaging() {
        val (_, recycler) = videos()
        // Stopped after page 1, so the page-2 request made by showing row 14 fails.
        PublisherServer.stop()
        row(recycler, 14)
        Thread.sleep(500)
        idle(500)
        // A catalog with more pages: a further request would now add a page.
        File(folder.root, "catalog.xml").writeText((1..45).joinToString("", "<catalog><videos><videocategory id=\"1\" name=\"A\"/>",
                "</videos></catalog>") { "<videoclip id=\"$it\" category=\"1\" title=\"V$it\" path=\"https://www.youtube.com/watch?v=v$it\"/>" })
        PublisherServer.start(folder.root, 8089)
        // Rebinding row 14 and scrolling to it again repeats what asked for page 2; the count
        // staying at 15 shows that no further page was requested.
        recycler.adapter!!.notifyItemChanged(14)
        row(recycler, 14)
        Thread.sleep(500)
        idle(500)
        assertEquals(15, recycler.adapter!!.itemCount)
    }
}
