package com.maven.mavenflip.view.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens a video (extras video_id and href): in the YouTube app when one resolves its id, otherwise
 * href in the browser. The screen itself closes at once.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra("video_id")
        val href = intent.getStringExtra("href")
        val app = videoId?.let { Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$it")) }
        // resolveActivity returns null when no installed app handles vnd.youtube URIs; href then
        // opens in the browser instead.
        if (app != null && app.resolveActivity(packageManager) != null) {
            startActivity(app)
        } else if (href != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)))
        }
        // Runs on every path, even when neither extra is set.
        finish()
    }
}
