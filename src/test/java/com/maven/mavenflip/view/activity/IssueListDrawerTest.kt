/*
 * Exercises the home screen's navigation drawer, tabs, language choice, scroll behaviour and push
 * entry under Robolectric. Each test gets a newly created activity and its NavigationView. Menu
 * items are triggered through the menu itself, and results are read from the shadow activity after
 * the main looper is drained, so that posted work has run. Login state lives in the app's config
 * rows (LOGIN, USER, EMAIL, LANGUAGE), which the tests write and read directly. Only the push test
 * starts the publisher server, and it stops the server in finally.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.issueList.HomeListFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import publisher.PublisherServer

@RunWith(RobolectricTestRunner::class)
class IssueListDrawerTest {

    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()
    private lateinit var activity: IssueListActivity
    private lateinit var navigation: NavigationView

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(IssueListActivity::class.java).setup().get()
        navigation = activity.findViewById(R.id.navigation_issue_list)
    }

    /**
     * Reads the first header view's user text anew on each call, so it reflects the latest drawer
     * refresh.
     */
    private fun header() =
        navigation.getHeaderView(0).findViewById<TextView>(R.id.txtUserLogged).text.toString()

    private fun visible(id: Int) = navigation.menu.findItem(id).isVisible

    private fun select(id: Int): Intent? {
        // Performs the item as if the user had chosen it. The looper is drained so any work the
        // selection posts runs before the check. Returns null when no activity was started.
        navigation.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun menuButtonOpensDrawerWithTheUserAndSwapsLoginItems() {
        assertEquals(3, activity.findViewById<TabLayout>(R.id.tabs).tabCount)
        // With no login stored, the header shows the placeholder text and only the login item is
        // visible.
        assertEquals("Sem usuário", header())
        assertTrue(visible(R.id.nav_issue_list_login))
        assertFalse(visible(R.id.nav_issue_list_logoff))

        // The config rows are written before the menu button is pressed. The header and menu items
        // show the new user only after that button opens the drawer.
        app.datasourceWrite.setConfig("LOGIN", "TRUE")
        app.datasourceWrite.setConfig("USER", "leitor")
        app.datasourceWrite.setConfig("EMAIL", "leitor@example.com")
        // The navigation button is found as the toolbar's first ImageButton child rather than by
        // id.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarIssueList)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

        // The header joins user and email with a newline.
        assertEquals("leitor\nleitor@example.com", header())
        assertFalse(visible(R.id.nav_issue_list_login))
        assertTrue(visible(R.id.nav_issue_list_logoff))
    }

    @Test
    fun eachDrawerItemDoesItsAction() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerIssueList)
        drawer.openDrawer(GravityCompat.START, false)
        // Home starts no activity; it only closes the drawer.
        assertEquals(null, select(R.id.nav_issue_list_home))
        // the closing animation moves on when the drawer is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        val downloads = select(R.id.nav_issue_list_downloads)!!
        assertEquals(MyDownloadsActivity::class.java.name, downloads.component!!.className)
        // Downloads and favorites open the same screen, told apart by the content extra.
        assertEquals("downloads", downloads.getStringExtra("content"))
        assertEquals("favorites", select(R.id.nav_issue_list_favorite)!!.getStringExtra("content"))
        assertEquals(ContactCustomActivity::class.java.name, select(R.id.nav_issue_list_talkus)!!.component!!.className)
        assertEquals(LoginActivity::class.java.name, select(R.id.nav_issue_list_login)!!.component!!.className)
        // Rate-the-app opens the store page for this app's package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.maven.mavenflip",
            select(R.id.nav_issue_list_rate_app)!!.dataString)

        // Search is started for a result, so it is read together with its request code, the
        // reader's SEARCH_RESULT.
        navigation.menu.performIdentifierAction(R.id.nav_issue_search, 0)
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, search.intent.component!!.className)
        assertEquals(PdfViewActivity.SEARCH_RESULT, search.requestCode)

        select(R.id.nav_issue_list_about)
        // About opens a dialog rather than an activity. Its message is the about_version string
        // formatted with 1.0.
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.about_version, "1.0"), about.findViewById<TextView>(android.R.id.message)!!.text.toString())

        app.datasourceWrite.setConfig("LOGIN", "TRUE")
        // Both the stored LOGIN row and the in-memory isLogin are set, so the test sees logoff
        // clear each of them.
        app.isLogin = true
        select(R.id.nav_issue_list_logoff)
        // After logoff, LOGIN reads back as an empty string.
        assertEquals("", app.datasourcereadonly.getConfig("LOGIN"))
        assertFalse(app.isLogin)
    }

    /** Tab 0's title after choosing a language and starting the screen again. */
    private fun chooseLanguage(screen: IssueListActivity, which: Int): CharSequence? {
        // openLanguage shows a list dialog, and clicking position which stores the language. A
        // newly built activity is then used, because the tab titles follow the stored language
        // when a screen is created.
        screen.openLanguage(navigation.menu.findItem(R.id.nav_issue_list_language))
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(which)
        shadowOf(Looper.getMainLooper()).idle()
        val again = Robolectric.buildActivity(IssueListActivity::class.java).setup().get()
        return again.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text
    }

    @Test
    fun theChosenLanguageIsKeptAndApplied() {
        // Robolectric's device speaks English
        assertEquals("Edições", chooseLanguage(activity, 0))
        // Position 0 stores pt and gives the Portuguese tab title. Position 1 stores en and gives
        // the English one.
        assertEquals("pt", app.datasourcereadonly.getConfig("LANGUAGE"))
        assertEquals("Issues", chooseLanguage(activity, 1))
        assertEquals("en", app.datasourcereadonly.getConfig("LANGUAGE"))
    }

    @Test
    fun scrollingTheHomeGridHidesAndShowsTheTabs() {
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeListFragment>().first()
        val grid = home.requireView().findViewById<RecyclerView>(R.id.recycler_issue_list)

        // A downward scroll of 30 px hides the tabs and takes the listener off the grid for a
        // while.
        home.listener!!.onScrolled(grid, 0, 30)
        assertEquals(android.view.View.GONE, tabs.visibility)
        // The listener comes back 250 ms later, on the main thread.
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        // Real time passes while the paused looper does not run, so the listener stays off. Only
        // advancing the looper by 250 ms re-adds it, which shows the delay is posted to the main
        // thread.
        Thread.sleep(400)
        assertFalse((listeners.get(grid) as List<*>).contains(home.listener))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue((listeners.get(grid) as List<*>).contains(home.listener))
        // An upward scroll of the same size shows the tabs again.
        home.listener!!.onScrolled(grid, 0, -30)
        assertEquals(android.view.View.VISIBLE, tabs.visibility)
    }

    @Test
    fun openedFromAPushShowsTheNewestIssueAfterTheUpdate() {
        PublisherServer.start(File("stubs/publisher/catalog"), 8089)
        try {
            // the update the app started before the server ran has to end first
            while (app.loadingIssues) Thread.sleep(50)
            val intent = Intent(app, IssueListActivity::class.java).putExtra("openFromPush", "yes")
            val pushed = Robolectric.buildActivity(IssueListActivity::class.java, intent).setup().get()
            var detail: Intent? = null
            // Polls up to 200 times, 50 ms apart, for about 10 seconds in all. Each round drains
            // the looper, until the pushed screen starts the detail screen.
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idle()
                detail = shadowOf(pushed).nextStartedActivity
                if (detail != null) break
                Thread.sleep(50)
            }
            // The newest issue is the first in allIssue. The push opens that issue's detail
            // screen, passing its database id.
            val newest = app.datasourcereadonly.allIssue.first()
            assertEquals("2026-01", newest.ed)
            assertEquals(IssueDetailActivity::class.java.name, detail!!.component!!.className)
            assertEquals(newest.dbId, detail.getIntExtra("id_issue", 0))
        } finally {
            PublisherServer.stop()
        }
    }
}
