package com.maven.mavenflip.view.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.maven.mavenflip.R
import com.maven.mavenflip.util.extension.gone
import java.io.StringReader

/**
 * Signs in at the publisher's sign-in address (config postIt), which answers the user's name and
 * e-mail or refuses a wrong password; then the user's permitted issues are loaded.
 */
class LoginActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title = getString(R.string.nav_issue_list_login)

        setLink(R.id.txtLoginForget, App.allowForget, "forgetUrl")
        setLink(R.id.txtLoginRegister, App.allowRegister, "cadastroUrl")
        findViewById<Button>(R.id.btnLogin).setOnClickListener { login() }
    }

    /** A link to the web page in that config, or hidden when the publisher doesn't allow it. */
    private fun setLink(idView: Int, allowed: Boolean, urlConfig: String) {
        val link = findViewById<TextView>(idView)
        if (allowed) {
            link.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(App.datasourcereadonly.getConfig(urlConfig))))
            }
        } else {
            link.gone()
        }
    }

    private fun login() {
        val user = findViewById<EditText>(R.id.edtLoginUser).text.toString().trim()
        val password = findViewById<EditText>(R.id.edtLoginPassword).text.toString()
        val url = App.datasourcereadonly.getConfig("postIt")
        Thread {
            // null when the server refuses the user or password, or can't be reached
            val answer = App.post(url, mapOf("username" to user, "password" to password))
            if (answer != null) {
                val parser = Xml.newPullParser()
                parser.setInput(StringReader(answer))
                parser.nextTag()
                val datasource = App.datasourceWrite
                datasource.setConfig("LOGIN", "TRUE")
                datasource.setConfig("USER", parser.getAttributeValue(null, "name"))
                datasource.setConfig("EMAIL", parser.getAttributeValue(null, "email"))
                App.isLogin = true
                App.DownloadPermission(App)
            }
            runOnUiThread {
                if (answer != null) {
                    finish()
                } else {
                    Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
