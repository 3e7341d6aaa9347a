package com.maven.mavenflip.view.activity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.UpdateDataDownloader
import java.util.Locale

/**
 * The app's screens: the language kept in config, the drawer's shared actions (about, language,
 * login, logout, rate, contact, search) and the open from a push.
 */
open class MavenFlipBaseActivity : AppCompatActivity() {

    val App: MavenFlipApp by lazy { applicationContext as MavenFlipApp }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyLanguage()
        super.onCreate(savedInstanceState)
        // A push opens the launcher with this extra: the issues are updated (the downloader purges
        // the server's cache for a push) and tratarOpenPush runs when the update ends.
        if (savedInstanceState == null && "yes" == intent.getStringExtra(EXTRA_OPEN_FROM_PUSH)) {
            App.openFromPush = "yes"
            if (!App.loadingIssues) UpdateDataDownloader(App).execute()
        }
    }

    /** Applies the language chosen in openLanguage to the app's and this screen's resources. */
    private fun applyLanguage() {
        val language = App.datasourcereadonly.getConfig(CONFIG_LANGUAGE)
        if (language.isNullOrEmpty()) return
        for (res in arrayOf(App.resources, resources)) {
            val config = Configuration(res.configuration)
            config.setLocale(Locale(language))
            res.updateConfiguration(config, res.displayMetrics)
        }
    }

    fun openAbout(item: MenuItem) {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.about_version, version))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Portuguese (the default strings) or English, in the order of R.array.language_names. */
    fun openLanguage(item: MenuItem) {
        val languages = arrayOf("pt", "en")
        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setItems(R.array.language_names) { _, which ->
                App.datasourceWrite.setConfig(CONFIG_LANGUAGE, languages[which])
                recreate()
            }
            .show()
    }

    fun openLogin(fromMenu: Boolean) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun openLogout(item: MenuItem) {
        for (key in arrayOf("LOGIN", "USER", "EMAIL")) {
            App.datasourceWrite.setConfig(key, "")
        }
        App.isLogin = false
    }

    /** The app's store page, or its web address when no store app is installed. */
    fun showRate(item: MenuItem) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        if (market.resolveActivity(packageManager) != null) {
            startActivity(market)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    fun showContact(item: MenuItem) {
        startActivity(Intent(this, ContactCustomActivity::class.java))
    }

    /** The search screen; the reader gets the chosen page back with PdfViewActivity.SEARCH_RESULT. */
    override fun onSearchRequested(): Boolean {
        startActivityForResult(Intent(this, SearchActivity::class.java), PdfViewActivity.SEARCH_RESULT)
        return true
    }

    /**
     * Called when an update of the issues ends (from its background thread): a screen opened from
     * a push shows the detail of the newest issue, once.
     */
    fun tratarOpenPush() {
        runOnUiThread {
            if ("yes" == intent.getStringExtra(EXTRA_OPEN_FROM_PUSH)) {
                val issue = App.datasourcereadonly.allIssue.firstOrNull()
                if (issue != null) {
                    intent.removeExtra(EXTRA_OPEN_FROM_PUSH)
                    startActivity(Intent(this, IssueDetailActivity::class.java).putExtra("id_issue", issue.dbId))
                }
            }
        }
    }

    companion object {
        const val EXTRA_OPEN_FROM_PUSH = "openFromPush"
        const val CONFIG_LANGUAGE = "LANGUAGE"
    }
}
