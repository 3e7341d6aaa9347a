/*
 * Tests sign-in against the publisher server, which setUp starts and tearDown stops around each
 * test. The app's own update ran before the server was up. setUp therefore waits for it, sets
 * loadingIssues itself, runs a new update and waits again, so the publication and issues are
 * stored before the screen opens. The tests then check a refused and an accepted sign-in, and the
 * forget and register links.
 */
package com.maven.mavenflip.view.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.UpdateDataDownloader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import publisher.PublisherServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app = ApplicationProvider.getApplicationContext<MavenFlipApp>()

    @Before
    fun setUp() {
        PublisherServer.start(File("stubs/publisher/catalog"), 8089)
        // the app's own update ran before the server: load the publication (with its sign-in
        // address) and the issues again
        while (app.loadingIssues) Thread.sleep(50)
        // Set before execute so the wait below cannot see false before the update has begun.
        app.loadingIssues = true
        UpdateDataDownloader(app).execute()
        while (app.loadingIssues) Thread.sleep(50)
    }

    @After
    fun tearDown() {
        PublisherServer.stop()
    }

    /**
     * Fills the fields and presses login, then polls up to 200 times, 50 ms apart, draining the
     * main looper so the server's answer reaches the screen. Returns as soon as done holds.
     * Otherwise it just stops, and the caller's assertions report the failure.
     */
    private fun signIn(activity: LoginActivity, password: String, done: () -> Boolean) {
        activity.findViewById<EditText>(R.id.edtLoginUser).setText("leitor")
        activity.findViewById<EditText>(R.id.edtLoginPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneSignsIn() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A refused sign-in is detected by a toast appearing.
        signIn(activity, "wrong") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast())
        assertFalse(app.isLogin)
        assertFalse(activity.isFinishing)

        // An accepted sign-in finishes the screen and stores the user's config rows. Among the
        // stored issues, only 2026-01 ends up with permission 1.
        signIn(activity, "maven123") { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertTrue(app.isLogin)
        assertEquals("TRUE", app.datasourcereadonly.getConfig("LOGIN"))
        assertEquals("leitor", app.datasourcereadonly.getConfig("USER"))
        assertEquals("leitor@example.com", app.datasourcereadonly.getConfig("EMAIL"))
        assertEquals(listOf("2026-01"), app.datasourcereadonly.allIssue.filter { it.permission == 1 }.map { it.ed })
    }

    @Test
    fun forgetAndRegisterLinksOpenThePublisherPages() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.txtLoginForget).performClick()
        // The forget link opens whatever forgetUrl the update stored.
        assertEquals(app.datasourcereadonly.getConfig("forgetUrl"), shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.txtLoginRegister).performClick()
        val register = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, register.action)
        assertTrue(register.dataString!!.endsWith("files/cadastro.html"))
    }
}
