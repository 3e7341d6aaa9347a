/*
 * Shows an issue's pages in a swipeable reader. It loads the pages and indexes from the local
 * read-only data source, or through IssueViewModel when the intent's "online" extra is set, and
 * hands them to a PdfReaderAdapter on a CustomViewPager. In landscape, unless the app config asks
 * for single pages, each pager item after the first shows two pages, so positions are converted
 * between pager items and page indexes in several places: item n starts at page index 2n-1. A
 * bottom navigation bar drives a page-picker overlay inflated from a ViewStub, night mode, spoken
 * reading, search and favourites, while the action bar carries a page counter and share. pages,
 * indexes, cd and actualIssue are lateinit and set only once loading finishes, which is why menu
 * building checks pages first.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.pagetransformer.CarouselEffectTransformer
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.view.adapter.PdfReaderAdapter
import com.maven.mavenflip.view.adapter.PdfReaderPagesAdapter
import com.maven.mavenflip.view.fragment.PdfViewFragment

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class PdfViewActivity : MavenFlipBaseActivity(), PdfViewFragment.OnPdfReaderListener {

    companion object {
        /**
         * Request code for the search screen; onActivityResult reacts only to results that carry
         * this code and RESULT_OK.
         */
        const val SEARCH_RESULT = 9876
    }

    /**
     * Stays null until the first read starts; startSpeech replaces it with a new instance for
     * every page it reads.
     */
    var speechUtil: SpeechUtil? = null

    /**
     * These lazy lookups only work after setContentView has run, which onCreate does before
     * anything touches them.
     */
    val viewPager: CustomViewPager by lazy { findViewById<CustomViewPager>(R.id.pagerPdf) }
    private val bottomBar: BottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar) }
    private val viewStub: ViewStub by lazy { findViewById<ViewStub>(R.id.pagerPdfLayerChoosePages) }
    private val layoutMain: FrameLayout by lazy { findViewById<FrameLayout>(R.id.pagerPdfLayoutMain) }
    private val btnThisPage: Button by lazy { findViewById<Button>(R.id.btn_read_this_page) }
    private val btnToEnd: Button by lazy { findViewById<Button>(R.id.btn_read_end) }
    private val btnStopRead: Button by lazy { findViewById<Button>(R.id.btn_stop_read) }
    private val playBar: ViewGroup by lazy { findViewById<ViewGroup>(R.id.playBar) }
    /**
     * Is flipped by setModeView and handed to each reader fragment in onAttachFragment.
     */
    private var nightMode = false
    private lateinit var actualIssue: Issue
    var isOnline = false
    /**
     * Holds the publish code of the issue's publication, which the thumbnail adapter receives in
     * getAdapterPages.
     */
    private lateinit var cd: String
    lateinit var pages: List<Page>
    private lateinit var indexes: List<Index>
    /**
     * Stays null until openChoosePages first inflates the ViewStub; after that the same view is
     * only shown or hidden.
     */
    private var viewChoosePages: View? = null
    private lateinit var listenerChoosePages: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Is true when "read to end" is selected; the speech done callback then goes on to the next
     * pager item instead of stopping.
     */
    var readUntilEnd = false

    override fun onTap() {
        // When the page-picker overlay is open, a tap only closes it and leaves the bars as they
        // are.
        viewChoosePages?.let {
            if (it.visibility == View.VISIBLE) {
                closeChoosePages()
                return
            }
        }
        toggleBars()
    }

    override fun onLongTap() {

    }

    override fun navigate(pageId: Int) {
        // indexOfFirst gives -1 when no page has this id.
        val pos = pages.indexOfFirst { it.pageId == pageId }
        // In double-page mode each pager item holds two pages
        viewPager.setCurrentItem(if (isDoublePage() && pos > 1) pos / 2 + pos % 2 else pos)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId.let {
            when (it) {
                R.id.nav_share -> openShare()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.pdf_reader_toolbar, menu)
        // Online, the pages arrive after the first menu; onChanged asks for the menu again.
        if (!this::pages.isInitialized) return super.onCreateOptionsMenu(menu)
        if (this.isDoublePage()) {
            if (this.viewPager.currentItem == 0) {
                // Item 0 holds a single page in double mode as well, so it reads "1/N".
                menu?.findItem(R.id.nav_page_index)?.let { it.title = "${(this.viewPager.currentItem + 1)}/${this.pages.size}" }
            } else {
                // In double mode, item n (n > 0) shows pages 2n and 2n+1 counted from one, so item
                // 2 is labelled "4-5/N". Once 2n+1 passes the page count, the item holds one page and
                // reads "N/N".
                if (((this.viewPager.currentItem * 2) + 1) <= this.pages.size) {
                    menu?.findItem(R.id.nav_page_index)?.let {
                        it.title = "${(((this.viewPager.currentItem * 2) - 1) + 1)}-${(((this.viewPager.currentItem * 2) - 1) + 2)}/${this.pages.size}"
                    }
                } else {
                    menu?.findItem(R.id.nav_page_index)?.let { it.title = "${pages.size}/${pages.size}" }
                }
            }
        } else {
            // In single-page mode, item n is page n+1 counted from one.
            menu?.findItem(R.id.nav_page_index)?.let { it.title = "${(viewPager.currentItem + 1)}/${pages.size}" }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the immersive flags whenever the window regains focus, for example after a
        // dialog or the share chooser closes.
        toggleImmersiveMode()
        Log.d("Debug", "onWindowFocusChanged::HERE")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before openData, because completeData uses the lazily found
        // views.
        setContentView(R.layout.activity_pdf_view)
        openData()
        // Enables or disables the bottom items for the orientation at start;
        // onConfigurationChanged calls it again.
        checkBottomResource()
        invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newConfig.let {
            // The orientation is taken from newConfig instead of being read from resources.
            val doublePage = isDoublePage(it.orientation)
            var currentItem = viewPager.currentItem
            // The adapter is rebuilt because its page layout depends on doublePage.
            viewPager.adapter = PdfReaderAdapter(this.supportFragmentManager, isOnline, pages, doublePage)
            if (currentItem > 1) {
                // Converts the old position for the new layout. For example, single item 5 becomes
                // double item 5/2 + 5%2 = 3, and double item 3 becomes single index 3*2-1 = 5.
                // Items 0 and 1 mean the same in both modes, so they are not converted.
                currentItem = if (doublePage) currentItem / 2 + currentItem % 2 else currentItem * 2 - 1
            }
            viewPager.setCurrentItem(currentItem)
            checkBottomResource()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops any reading when the screen is no longer visible.
        speechUtil?.stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The thumbnail adapter exists only if the overlay was ever inflated; it is disposed along
        // with the activity.
        this.viewChoosePages?.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)?.let {
            (it.adapter as PdfReaderPagesAdapter).dispose()
        }
    }

    private fun openData() {
        // The intent must carry extras. Without them this throws NullPointerException and nothing
        // is shown.
        intent.extras?.let {
            val idIssue = it.getInt("id_issue")
            // page_number is optional; null later means "start at the first item".
            val pageNumber = if (it.containsKey("page_number")) it.getInt("page_number") else null
            val datasourcereadonly = (applicationContext as MavenFlipApp).datasourcereadonly
            this.isOnline = it.getBoolean("online", false)
            if (this.isOnline) {
                val issue = (it.getSerializable("issue") as Issue)
                val model = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(com.maven.mavenflip.viewmodel.IssueViewModel::class.java)
                // Pages arrive asynchronously, so every field that needs the loaded issue is
                // filled inside onChanged.
                model.getPages(issue.ed).observe(this, object : androidx.lifecycle.Observer<Issue> {
                    override fun onChanged(loaded: Issue) {
                        actualIssue = issue
                        this@PdfViewActivity.cd = actualIssue.idPublish.publishCd()
                        pages = loaded.pages
                        indexes = loaded.indexes
                        completeData(pageNumber)
                        // Rebuilds the options menu so the page counter appears now that pages are
                        // set.
                        invalidateOptionsMenu()
                    }
                })
            } else {
                // Offline everything is read synchronously. Pages are looked up by the issue's
                // dbId, while indexes use the id from the intent.
                actualIssue = datasourcereadonly.getIssue(idIssue)
                cd = actualIssue.idPublish.publishCd()
                pages = datasourcereadonly.getAllPage(actualIssue.dbId, true)
                indexes = datasourcereadonly.getAllIndex(idIssue)
                completeData(pageNumber)
            }
        } ?: kotlin.run {
            throw NullPointerException()
        }
    }

    /**
     * Treats the receiving Int as a publish id and returns the cd of that publish record from the
     * read-only data source.
     */
    private fun Int.publishCd(): String {
        return (applicationContext as MavenFlipApp).datasourcereadonly.getPublish(this).cd
    }

    private fun isDoublePage(forceOrientation: Int? = null): Boolean {
        // A page pair is shown only in landscape and only when the config flag
        // isSinglePageLandscape is off.
        return (forceOrientation ?: resources.configuration.orientation) == Configuration.ORIENTATION_LANDSCAPE && !(applicationContext as MavenFlipApp).config.isSinglePageLandscape
    }

    private fun completeData(pageNumber: Int?) {
        val doublePage = isDoublePage()
        viewPager.adapter = PdfReaderAdapter(this.supportFragmentManager, isOnline, pages, doublePage)
        // Wires the loaded pages into the pager and sets the starting page. After that, openBar
        // and toggleImmersiveMode set up the controls and the window.
        viewPager.setPageTransformer(true, DepthPageTransformer())
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Every selection refreshes the favourite icon and the page counter in the
                // toolbar.
                getFav(position)
                invalidateOptionsMenu()
            }
        })
        pageNumber?.apply {
            // pageNumber is used both as a pager position and as an index into pages for the
            // favourite icon.
            viewPager.setCurrentItem(this, true)
            getFav(this)
        } ?: run {
            getFav(0)
        }

        openBar()
        toggleImmersiveMode()
    }

    private fun openBar() {
        // Exactly one of the two reading-mode buttons looks selected, and readUntilEnd always
        // matches that choice.
        setButton(btnToEnd)
        setButtonSelected(btnThisPage)
        this.btnThisPage.setOnClickListener {
            readUntilEnd = false
            setButton(btnToEnd)
            setButtonSelected(btnThisPage)
        }
        this.btnToEnd.setOnClickListener {
            readUntilEnd = true
            setButtonSelected(btnToEnd)
            setButton(btnThisPage)
        }
        this.btnStopRead.setOnClickListener {
            // Because startedRead disables every bottom item while reading, this button is how a
            // running read is stopped.
            this@PdfViewActivity.speechUtil!!.stopService()
            stoppedRead()
        }
        bottomBar.setOnNavigationItemSelectedListener {
            // Any bottom item first hides the page picker. nav_choose_book then opens it again.
            closeChoosePages()
            when (it.itemId) {
                R.id.nav_choose_book -> {
                    openChoosePages()
                }

                R.id.nav_mode_view -> {
                    this.setModeView()
                }

                R.id.nav_dynamic_read -> {
                    startRead()
                }

                R.id.nav_search -> {
                    search()
                }

                R.id.nav_favorite -> {
                    // setFav toggles and saves the flag; getFav then redraws the icon from the
                    // updated page.
                    setFav(viewPager.currentItem)
                    getFav(viewPager.currentItem)
                }
            }
            // Returning true marks the tapped item as selected in the bottom bar.
            return@setOnNavigationItemSelectedListener true
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Falls back to an empty subtitle when the issue has no title.
        if (actualIssue.titulo != null) {
            supportActionBar!!.subtitle = actualIssue.titulo
        } else {
            supportActionBar!!.subtitle = ""
        }

        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            // These flags are overwritten by toggleImmersiveMode, which completeData calls right
            // after openBar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("Debug", "PDFVIEWACTIVITY::ACTIVITYRESULTkj $requestCode $resultCode")
        if (requestCode == SEARCH_RESULT && resultCode == Activity.RESULT_OK) {
            data!!
            // The search screen returns page_number. When it is missing, the pager stays on the
            // current item.
            val pageNumber = data.getIntExtra("page_number", this.viewPager.currentItem)
            this.viewPager.setCurrentItem(pageNumber)
        }
    }

    private fun search() {
        // Publishes the issue on App before onSearchRequested starts the platform search.
        App.actualIssue = actualIssue
        onSearchRequested()
    }

    private fun setModeView() {
        nightMode = !nightMode
        val currentItem = this.viewPager.currentItem
        // The adapter is rebuilt and the position kept, so the fragments attached afterward get
        // the new nightMode through onAttachFragment.
        this.viewPager.adapter = PdfReaderAdapter(this.supportFragmentManager, isOnline, pages, isDoublePage())
        this.viewPager.setCurrentItem(currentItem)
        if (nightMode) {
            // Item 3 of the bottom menu is the mode toggle; its icon shows the mode that a tap
            // would switch to.
            bottomBar.menu.getItem(3).icon = ContextCompat.getDrawable(this, R.drawable.ic_normal_view_mode)
        } else {
            bottomBar.menu.getItem(3).icon = ContextCompat.getDrawable(this, R.drawable.ic_night_mode)
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is PdfViewFragment) {
            // Hands each reader fragment this activity as its listener, together with the
            // night-mode flag current at attach time.
            fragment.setProperties(this, nightMode)
        }
    }

    private fun openChoosePages() {
        // A fresh layout listener is built on every call. calculateChoosePagesView removes it
        // after one layout pass, so the overlay is positioned once per opening.
        listenerChoosePages = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                calculateChoosePagesView()
            }
        }
        lateinit var tabLayoutType: TabLayout
        var currentItem = viewPager.currentItem
        // Converts the pager item to a page index for the thumbnail strip, for example double item
        // 3 to index 5.
        currentItem = if (isDoublePage()) {
            currentItem * 2 - 1
        } else {
            currentItem
        }
        this.viewChoosePages?.let {
            it.visibility = View.VISIBLE

            tabLayoutType = it.findViewById(R.id.pdfReaderPagesTabLayout)
            // This local viewPager is the thumbnail pager inside the overlay, not the reader's
            // pager.
            val viewPager = it.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            it.viewTreeObserver.addOnGlobalLayoutListener(listenerChoosePages)
            // The adapter is rebuilt on every opening so it follows the selected tab.
            viewPager.adapter = getAdapterPages(tabLayoutType)
            viewPager.currentItem = currentItem
        } ?: run {
            // The first opening inflates the ViewStub. The ViewStub is then replaced in the
            // layout, so later openings take the branch above.
            viewChoosePages = this.viewStub.inflate()
            viewChoosePages!!.let {
                it.viewTreeObserver.addOnGlobalLayoutListener(listenerChoosePages)
                tabLayoutType = it.findViewById(R.id.pdfReaderPagesTabLayout)
                tabLayoutType.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // Switching tabs runs openChoosePages again, then swaps in an adapter for
                        // the new tab type.
                        openChoosePages()
                        this@PdfViewActivity.viewChoosePages!!.let {
                            it.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager).adapter = getAdapterPages(tabLayoutType)
                        }
                    }
                })
                it.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager).let {
                    // With clipChildren off and three offscreen pages kept, the neighbouring
                    // thumbnails stay drawn next to the centred one for the carousel transformer.
                    it.clipChildren = false
                    it.pageMargin = 5
                    (it).offscreenPageLimit = 3
                    it.setPageTransformer(false, CarouselEffectTransformer(this))
                    it.adapter = getAdapterPages(tabLayoutType)
                    it.currentItem = currentItem
                }
            }
        }
    }

    private fun checkBottomResource() {
        val isDoublePage = isDoublePage()
        // Bottom items 1 and 2 are disabled in double-page mode; item 1 carries the favourite icon
        // set by getFav.
        bottomBar.menu.getItem(1).isEnabled = !isDoublePage
        bottomBar.menu.getItem(2).isEnabled = !isDoublePage
    }

    private fun toggleBars() {
        if (supportActionBar!!.isShowing) {
            supportActionBar!!.hide()
            bottomBar.visibility = View.GONE

            // Without the bars the content takes the full height. With them, a 55 dp bottom margin
            // keeps the content clear of the bottom bar.
            layoutMain.setMargins(bottomMarginDp = 0)
        } else {
            supportActionBar!!.show()
            bottomBar.visibility = View.VISIBLE

            layoutMain.setMargins(bottomMarginDp = 55)
        }
    }

    private fun toggleImmersiveMode() {
        // Sets the light bar flags together with fullscreen and hidden navigation. From KITKAT on,
        // IMMERSIVE_STICKY is added too.
        val newUiOptions: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        window.decorView.systemUiVisibility = newUiOptions
        Log.d("Debug", "IMMERSIVE MODE ON")
    }

    private fun getFav(position: Int) {
        // favority equal to 1 marks a favourite; any other value shows the unselected icon. The
        // position is used directly as an index into pages.
        if (this.pages[position].favority == 1) {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite)
        } else {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_no_selected)
        }
    }

    private fun setFav(position: Int) {
        val page = this.pages[position]
        // Toggles between 1 and 0 and saves the page through the data source, so the flag outlasts
        // this screen.
        page.setFavority(if (page.favority == 1) 0 else 1)
        (applicationContext as MavenFlipApp).datasourcereadonly.updatePage(page)
    }

    private fun openShare() {
        // In double mode item n (n > 0) starts at page index 2n-1, as in openChoosePages.
        val item = viewPager.currentItem
        val page = this.pages[if (isDoublePage() && item > 0) item * 2 - 1 else item]
        // The shared link is the issue's linkshare with the page id appended as ipg.
        val link = "${actualIssue.linkshare}&ipg=${page.pageId}"
        with(Intent(Intent.ACTION_SEND)) {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${resources.getString(R.string.otherMsg)} $link")
            startActivity(Intent.createChooser(this, "Share using generico"))
        }
    }

    private fun getAdapterPages(tabLayoutType: TabLayout): PdfReaderPagesAdapter {
        return PdfReaderPagesAdapter(this,
                this.pages,
                this.indexes,
                if (tabLayoutType.selectedTabPosition == 0) PdfReaderPagesAdapter.TypeView.ByPage else PdfReaderPagesAdapter.TypeView.ByIndex,
                this.cd,
                isOnline,
                object : PdfReaderPagesAdapter.OnPdfReaderPagesListener {
                    override fun onClick(position: Int) {
                        // Uses the same page-index-to-item conversion as navigate.
                        val pos = if (isDoublePage() && position > 1) position / 2 + position % 2 else position
                        viewPager.setCurrentItem(pos)
                    }

                    override fun download(url: String) {
                        // The download runs in GlobalScope, and its result is only printed.
                        GlobalScope.async {
                            PdfFileUtil().downloadPdf(this@PdfViewActivity, url, object : PdfFileUtil.DownloadPdfDelegate {
                                override fun Downloaded(localPath: String?) {
                                    print("downloaded $localPath")
                                }

                                override fun DownloadError() {
                                    print("DownloadError")
                                }
                            }, "", true).run()
                        }
                    }
                }
        )
    }

    private fun calculateChoosePagesView() {
        // Places the overlay just above the bottom bar. For example, a 1920 px display, a 400 px
        // overlay and a 150 px bar give y = 1920 - 400 - 150 - 10 = 1360, and landscape lifts it
        // another 110 px. heightPixels comes from the system display metrics, not from this
        // window.
        val height = Resources.getSystem().displayMetrics.heightPixels - viewChoosePages!!.height - bottomBar.height - 10
        viewChoosePages!!.y = height.toFloat() - if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 110 else 0
        viewChoosePages!!.viewTreeObserver.removeOnGlobalLayoutListener(listenerChoosePages)
    }

    private fun closeChoosePages() {
        this.viewChoosePages?.let {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
            }
        }
    }

    private fun startRead() {
        // While reading, a second call acts as a stop.
        this.speechUtil?.let {
            if (it.playing) {
                it.stopService()
                stoppedRead()
                return
            }
        }
        if (isOnline) {
            val model = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(com.maven.mavenflip.viewmodel.IssueViewModel::class.java)
            // Online, the text of the current item is downloaded from its textURL. An empty or
            // null result stops the service and shows a message.
            model.getPageText(pages[viewPager.currentItem].textURL).observe(this, object : androidx.lifecycle.Observer<String> {
                override fun onChanged(text: String?) {
                    if (!text.isNullOrEmpty()) {
                        startSpeech(text)
                    } else {
                        this@PdfViewActivity.speechUtil?.stopService()
                        Toast.makeText(this@PdfViewActivity, "Erro ao baixar o áudio. Verifique a internet.", Toast.LENGTH_LONG).show()
                    }
                }

            })
        } else {
            // Offline, the text comes from the page record that getPage loads by the current
            // page's id.
            startSpeech(this.getPage().textContent)
        }
    }

    fun stoppedRead() {
        // Both methods run their view changes through runOnUiThread because SpeechDelegate
        // callbacks call them.
        runOnUiThread(object : Runnable {
            override fun run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                playBar.visibility = View.GONE
                viewPager.setPagingEnabled(true)

                // Unlocks all five bottom items that startedRead disabled.
                for (i in 0..4) {
                    bottomBar.menu.getItem(i).isEnabled = true
                }
            }
        })
    }

    fun startedRead() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // While reading, the screen stays on and swiping is off, so the pager stays on the
                // page being spoken.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                playBar.visibility = View.VISIBLE
                viewPager.setPagingEnabled(false)

                for (i in 0..4) {
                    bottomBar.menu.getItem(i).isEnabled = false
                }

                // The overlay is hidden because its bottom items are disabled during reading.
                closeChoosePages()
            }
        })
    }

    fun startSpeech(message: String) {
        // Each call builds a new SpeechUtil. startService comes first, and only the started
        // callback locks the UI and speaks the message.
        this.speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun done() {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // When reading to the end, done moves to the next item and reads it with
                        // the same online or offline lookup as startRead. This chain repeats until
                        // the last item, where it stops.
                        if (this@PdfViewActivity.readUntilEnd) {
                            // Compares against the adapter's count, so in double-page mode the end
                            // is the last pager item.
                            if (viewPager.currentItem + 1 == viewPager.adapter!!.count) {
                                stoppedRead()
                            } else {
                                viewPager.setCurrentItem(viewPager.currentItem + 1)
                                if (isOnline) {
                                    val model = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(this@PdfViewActivity.application).create(com.maven.mavenflip.viewmodel.IssueViewModel::class.java)
                                    model.getPageText(pages[viewPager.currentItem].textURL).observe(this@PdfViewActivity, object : androidx.lifecycle.Observer<String> {
                                        override fun onChanged(text: String?) {
                                            if (!text.isNullOrEmpty()) {
                                                startSpeech(text)
                                            } else {
                                                this@PdfViewActivity.speechUtil?.stopService()
                                                Toast.makeText(this@PdfViewActivity, "Erro ao baixar o áudio. Verifique a internet.", Toast.LENGTH_LONG).show()
                                            }
                                        }

                                    })
                                } else {
                                    this@PdfViewActivity.startSpeech(this@PdfViewActivity.getPage().textContent)
                                }
                            }
                        } else {
                            stoppedRead()
                        }
                    }
                })
            }

            override fun finalized() {
                // finalized and error both return the UI to the not-reading state; error also
                // shows a short message.
                stoppedRead()
            }

            override fun error() {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(this@PdfViewActivity, "Houve um erro ao carregar o áudio.", Toast.LENGTH_SHORT).show()
                    }
                })
                stoppedRead()
            }

            override fun started() {
                startedRead()
                speechUtil?.speech(message)

            }
        })
        this.speechUtil!!.startService(this)
    }

    fun getPage(): Page {
        // Loads the current page again from the data source by pageId, to get a record that
        // includes textContent.
        return (this.applicationContext as MavenFlipApp).datasourcereadonly.getPageText(this.pages[viewPager.currentItem].pageId)

    }

    private fun setButton(button: Button) {
        // The light style marks an unselected reading-mode button; setButtonSelected applies the
        // dark style.
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))
        button.setCompoundDrawablesWithIntrinsicBounds(this.resources.getDrawable(R.drawable.ic_book_play3_light), null, null, null);
    }

    private fun setButtonSelected(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))
        button.setCompoundDrawablesWithIntrinsicBounds(this.resources.getDrawable(R.drawable.ic_book_play3_dark), null, null, null);
    }

    private fun View.setMargins(
            leftMarginDp: Int? = null,
            topMarginDp: Int? = null,
            rightMarginDp: Int? = null,
            bottomMarginDp: Int? = null
    ) {
        // Margins are changed only when the layout params support them. Arguments left null keep
        // their current margin.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            leftMarginDp?.run { params.leftMargin = this.dpToPx(context) }
            topMarginDp?.run { params.topMargin = this.dpToPx(context) }
            rightMarginDp?.run { params.rightMargin = this.dpToPx(context) }
            bottomMarginDp?.run { params.bottomMargin = this.dpToPx(context) }
            // requestLayout applies the changed params.
            requestLayout()
        }
    }

    private fun Int.dpToPx(context: Context): Int {
        // Converts dp to pixels with the display density, dropping any fraction; for example, 55
        // dp at density 2.0 gives 110 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.toFloat(),
                context.resources.displayMetrics
        ).toInt()
    }

}
