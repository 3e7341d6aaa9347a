package com.maven.mavenflip.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The publisher's theme: the address of the zip with its images.
 */
public class Theme {

    private String urlTheme = "";

    public String getUrlTheme() {
        return urlTheme;
    }

    public void setUrlTheme(String urlTheme) {
        this.urlTheme = urlTheme;
    }

    /** Keeps the theme in the app's preferences, so the next start has it before any download. */
    public void saveTheme(Context context) {
        // Stored in the "theme" preferences under "urlTheme". apply writes in the background, so
        // this returns before the disk write.
        SharedPreferences.Editor editor = context.getSharedPreferences("theme", Context.MODE_PRIVATE).edit();
        editor.putString("urlTheme", urlTheme);
        editor.apply();
    }
}
