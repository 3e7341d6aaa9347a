/*
 * Lists contact channels read from string resources and turns a tap on each row into an outgoing
 * intent for email, phone, a chat link or a social page. In onCreate, loadData fills the lateinit
 * fields and hides any row whose resource is empty, then setListeners attaches the click handlers
 * that read those fields. Calling needs the CALL_PHONE runtime permission: callPhone asks for it
 * through requestPermission, and onRequestPermissionsResult calls callPhone again once it is
 * granted.
 */
package com.maven.mavenflip.view.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.maven.mavenflip.R
import java.net.URLEncoder

class ContactCustomActivity : AppCompatActivity() {

    private lateinit var mailTo: String
    private lateinit var phoneNumber: String
    private lateinit var facebookPageId: String
    private lateinit var facebookPage: String
    private lateinit var whatsNumber: String
    /**
     * Request code for the CALL_PHONE request, matched in onRequestPermissionsResult to pick out
     * that reply.
     */
    private val permissionCode = 9876

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_custom)
        // Fills the lateinit fields that every click handler reads, so it must run before any
        // handler can fire, or reading them throws UninitializedPropertyAccessException.
        loadData()
        setListeners()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.talkToUs)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A non-empty value goes into the TextView; an empty one sets the whole row container to GONE,
     * which removes it from layout and also makes its click listener unreachable.
     */
    private fun setDefault(value: String, idResourceText: Int, idResourceView: Int) {
        val txt = findViewById<TextView>(idResourceText)
        if(value.isNotEmpty()) {
            txt.text = value

        }else{
            val fmtView = findViewById<ViewGroup>(idResourceView)
            fmtView.visibility = View.GONE
        }
    }

    private fun loadData() {
        mailTo = getString(R.string.emailFaleConosco)
        setDefault(mailTo, R.id.talkUsMail, R.id.talkUsMailLayout)

        phoneNumber = getString(R.string.telefoneFaleConosco)
        setDefault(phoneNumber, R.id.talkUsPhone, R.id.talkUsPhoneLayout)

        whatsNumber = getString(R.string.whatsFaleConosco)
        setDefault(whatsNumber, R.id.talkUsWhats, R.id.talkUsWhatsLayout)

        // The id builds the app URI and the page string is the browser fallback, but only the page
        // string decides whether the row is shown.
        facebookPageId = getString(R.string.facebookPageIdFaleConosco)
        facebookPage = getString(R.string.facebookPageFaleConosco)
        setDefault(facebookPage, R.id.talkUsFacebook, R.id.talkUsFacebookLayout)
    }

    private fun setListeners(){
        findViewById<ViewGroup>(R.id.talkUsMailLayout).setOnClickListener { sendEmail() }
        findViewById<ViewGroup>(R.id.talkUsPhoneLayout).setOnClickListener { callPhone() }
        findViewById<ViewGroup>(R.id.talkUsWhatsLayout).setOnClickListener { sendWhatsApp() }
        findViewById<ViewGroup>(R.id.talkUsFacebookLayout).setOnClickListener { openFacebook() }
    }

    /**
     * Chama o FaceBook ou abre a pagina caso o app nao esteja instalado
     */
    private fun openFacebook() {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("fb://page/" + facebookPageId)
            )

            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Abrindo pelo navegador", Toast.LENGTH_SHORT).show()
            val uri = Uri.parse(facebookPage)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return
        }
    }

    /**
     * Chama o telefone para contato
     */
    private fun callPhone() {
        // ACTION_CALL places the call directly rather than opening the dialer, so it is only
        // started once CALL_PHONE is granted; otherwise the permission flow runs and brings the
        // call back here.
        val callPhoneIntent = Intent(Intent.ACTION_CALL)
        callPhoneIntent.setData(Uri.parse("tel:$phoneNumber"))
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermission()
        } else {
            startActivity(callPhoneIntent)
        }
    }

    /**
     * Envia e-mail
     */
    private fun sendEmail() {
        // fromParts builds a "mailto:" URI with the address as its scheme-specific part, and
        // ACTION_SENDTO with that scheme asks only apps that handle mailto.
        val uri = Uri.fromParts("mailto", mailTo, null)

        val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Teste 1")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Teste 2")

        val chooser =
            Intent.createChooser(
                emailIntent,
                "Teste 3"
            )

        startActivity(chooser)
    }

    private fun sendWhatsApp() {
        // Strips spaces and hyphens before the number goes into the URL, e.g. "12 345-678" becomes
        // "12345678".
        val contact: String = whatsNumber.replace(" ", "").replace("-", "")
        // Encoding an empty string yields an empty text parameter, so the URL ends in "&text=".
        val url = "https://api.whatsapp.com/send?phone=$contact&text=" + URLEncoder.encode("", "UTF-8")

        val pm: PackageManager = packageManager
        // The ACTION_MAIN given here is replaced by ACTION_VIEW on the next line.
        val sendIntent = Intent(Intent.ACTION_MAIN)
        sendIntent.action = Intent.ACTION_VIEW
        sendIntent.setPackage("com.whatsapp")
        sendIntent.data = Uri.parse(url)

        // Because setPackage limits resolution to that one package, resolveActivity returns null
        // when it is missing, and a toast is shown instead of letting startActivity throw.
        if (sendIntent.resolveActivity(pm) == null) {
            // Nenhuma aplicação resolve a ação
            Toast.makeText(this, getString(R.string.no_whatsapp), Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(sendIntent)
    }

    /// PERMISSOES ///

    private fun requestPermission() {
        // The rationale check is false on the first request, so the system dialog appears; after
        // an earlier denial it is true, and only a toast is shown with no dialog.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CALL_PHONE), permissionCode)

        } else {
            Toast.makeText(
                this, getString(R.string.no_call_permission),
                Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            permissionCode -> {
                // grantResults can be empty when the request is interrupted, and index 0 is
                // CALL_PHONE because it is the only permission requested; a denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                }
                return
            }
        }
    }

}
