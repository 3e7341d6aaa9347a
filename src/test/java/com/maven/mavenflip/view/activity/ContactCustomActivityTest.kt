/*
 * Drives the contact screen under Robolectric by clicking each row and reading the intent it
 * started from the shadow activity. The first test walks the rows in order. Mail goes through a
 * chooser. Phone goes through a runtime permission request that the test answers by hand. The
 * messaging row is clicked before and after a matching activity is registered, and then the page
 * row. The second test calls the private setDefault by reflection to show that an empty value
 * hides its row and leaves the others shown.
 */
package com.maven.mavenflip.view.activity

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.maven.mavenflip.R

@RunWith(RobolectricTestRunner::class)
class ContactCustomActivityTest {

    /**
     * Built when the test instance is made. JUnit makes a new instance for each test method, so
     * every test gets its own freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(ContactCustomActivity::class.java).setup().get()

    private fun click(id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        // Returns null when the click started nothing. nextStartedActivity also removes the intent
        // from the queue, so each call sees only what its own click launched.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun eachRowStartsItsIntentAndACallAsksForThePermissionFirst() {
        assertEquals("contato@mavenflip.example", activity.findViewById<TextView>(R.id.talkUsMail).text.toString())
        val chooser = click(R.id.talkUsMailLayout)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("contato@mavenflip.example", mail.data!!.schemeSpecificPart)

        // Without the permission, the phone row starts the system permission request instead of
        // the call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, click(R.id.talkUsPhoneLayout)!!.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0])
        // The grant is recorded on the application before the result callback runs. The activity's
        // own permission check then passes, and it starts the call.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+55 11 4000-1234", call.data.toString())

        // No activity handles the link yet, so nothing is started and a toast gives the
        // no_whatsapp message.
        assertNull(click(R.id.talkUsWhatsLayout))
        assertEquals(activity.getString(R.string.no_whatsapp), ShadowToast.getTextOfLatestToast())
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(whatsApp)
        // Once an activity is registered whose filter takes VIEW https links in the default
        // category, the same click resolves and starts the link.
        shadowOf(activity.packageManager).addIntentFilterForActivity(whatsApp,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertEquals("https://api.whatsapp.com/send?phone=+5511999991234&text=", click(R.id.talkUsWhatsLayout)!!.dataString)

        assertEquals("fb://page/100000000000001", click(R.id.talkUsFacebookLayout)!!.dataString)
    }

    @Test
    fun aRowWithoutValueIsHidden() {
        // setDefault is private and takes a String value and two Int view ids, so it is looked up
        // by that exact signature.
        val setDefault = ContactCustomActivity::class.java.getDeclaredMethod(
            "setDefault", String::class.java, Int::class.java, Int::class.java)
        setDefault.isAccessible = true
        setDefault.invoke(activity, "", R.id.talkUsWhats, R.id.talkUsWhatsLayout)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.talkUsWhatsLayout).visibility)
        // The mail row is checked too, to show that only the row passed to setDefault is hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.talkUsMailLayout).visibility)
    }
}
