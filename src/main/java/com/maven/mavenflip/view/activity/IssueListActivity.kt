/*
 * Home screen that shows issues in pager tabs under a toolbar whose menu icon opens a navigation
 * drawer. Each drawer item either starts another screen or calls an inherited helper, then closes
 * the drawer. updateMenu reads the login flags from the app's read-only config to show the header
 * text and toggle the login and logoff items; it runs once at creation and again when the drawer
 * starts settling while not yet open. onScroll hides the tabs while scrolling up and shows them
 * again when scrolling down.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.extension.gone
import com.maven.mavenflip.util.extension.visible
import com.maven.mavenflip.view.adapter.IssueListPagerAdapter

class IssueListActivity : MavenFlipBaseActivity() {

    /**
     * Set in onCreate: tabs is read by onScroll, and drawer and navigation by the drawer listener
     * and updateMenu.
     */
    private var tabs: TabLayout? = null
    private var drawer: DrawerLayout? = null
    private var navigation: NavigationView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_list)


        // Setting ViewPager for each Tabs
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val adapter = IssueListPagerAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter

        // Set Tabs
        tabs = findViewById(R.id.tabs)
        // Creates one tab per adapter page and keeps the selected tab and the visible page in
        // sync.
        tabs?.setupWithViewPager(viewPager)

        val toolbar = findViewById<Toolbar>(R.id.toolbarIssueList)
        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.new_layout_issue_tab_text_color))
        // The home button shows a menu icon; its click opens the drawer in onOptionsItemSelected.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        navigation = findViewById(R.id.navigation_issue_list)
        // This listener uses drawer, which is only assigned further down, so that assignment must
        // come before any item can be clicked. Returning true marks every item as handled,
        // including ids not listed.
        navigation?.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.nav_issue_list_about -> {
                        openAbout(item)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_downloads -> {
                        val myDownloadsIntent =
                            Intent(this@IssueListActivity, MyDownloadsActivity::class.java)

                        // The same activity opens for downloads and favorites, told apart only by
                        // the "content" extra.
                        myDownloadsIntent.putExtra("content", "downloads")
                        startActivity(myDownloadsIntent)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_favorite -> {
                        val myDownloadsIntent =
                            Intent(this@IssueListActivity, MyDownloadsActivity::class.java)

                        myDownloadsIntent.putExtra("content", "favorites")
                        startActivity(myDownloadsIntent)
                        drawer?.closeDrawers()
                    }
                    // Home starts no screen; it only closes the drawer.
                    R.id.nav_issue_list_home -> {

                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_language -> {
                        openLanguage(item)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_login -> {
                        openLogin(true)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_logoff -> {
                        openLogout(item)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_rate_app -> {
                        showRate(item)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_list_talkus -> {
                        showContact(item)
                        drawer?.closeDrawers()
                    }
                    R.id.nav_issue_search -> {
                        onSearchRequested()
                        drawer?.closeDrawers()
                    }
                }
                return true
            }
        })


        // The toggle takes drawer through !!, so a null lookup here throws before the activity
        // finishes starting.
        drawer = this.findViewById<DrawerLayout>(com.link.motorshow.R.id.drawerIssueList)
        val drawerToggle = object: ActionBarDrawerToggle(
            this,
            drawer!!,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ){

            override fun onDrawerStateChanged(newState: Int) {
                super.onDrawerStateChanged(newState)

                // Settling begins when the drawer animates after a drag or a call; refreshing only
                // while it is not yet reported open updates the menu as it opens, with forceClose
                // false so it is not shut again.
                if(newState == DrawerLayout.STATE_SETTLING) {
                    if(!findViewById<DrawerLayout>(R.id.drawerIssueList).isDrawerOpen(Gravity.LEFT)) {
                        updateMenu(false)
                    }
                }
            }

        }
        (drawer)?.addDrawerListener(drawerToggle)
        // First fill of the header and items; true also closes the drawer if it is open.
        updateMenu(true)

    }

    fun updateMenu(forceClose: Boolean) {
        val app = this.applicationContext as MavenFlipApp
        // Logged in only when "LOGIN" is exactly "TRUE"; any other value, including null, counts
        // as logged out.
        val islog = (app.datasourcereadonly.getConfig("LOGIN") == "TRUE")
        var txtUserLogged: TextView?

        txtUserLogged = navigation?.getHeaderView(0)?.findViewById<TextView>(R.id.txtUserLogged)

        var user: String = "Sem usuário"
        if (islog) {
            // Header shows the user on one line and the email below it.
            user = app.datasourcereadonly.getConfig("USER") + "\n" +
                        app.datasourcereadonly.getConfig("EMAIL")
        }

        // Exactly one of login and logoff is visible at a time, chosen by islog.
        navigation?.menu?.findItem(R.id.nav_issue_list_login)?.setVisible(!islog)
        navigation?.menu?.findItem(R.id.nav_issue_list_logoff)?.setVisible(islog)

        txtUserLogged?.text = user

        if (forceClose) drawer?.closeDrawers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            drawer!!.openDrawer(Gravity.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Show or hide the tabs depending on scrolling state.  */
    fun onScroll(up: Boolean) {
        // Takes a local non-null copy of the field and does nothing if tabs was never set.
        val tabs = tabs ?: return
        // Visibility is checked first so repeated scroll events in the same direction do not
        // reapply the same state.
        if (up && tabs.visibility == View.VISIBLE) {
            tabs.gone()
        } else if (!up && tabs.visibility == View.GONE) {
            tabs.visible()
        }
    }
}
