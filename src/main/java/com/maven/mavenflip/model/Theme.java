package com.maven.mavenflip.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The publisher's theme: its colours and the address of the zip with its images.
 */
public class Theme {

    private String urlTheme = "";
    private String colorPrimary = "";
    private String colorText = "";

    public String getUrlTheme() {
        return urlTheme;
    }

    public void setUrlTheme(String urlTheme) {
        this.urlTheme = urlTheme;
    }

    public String getColorPrimary() {
        return colorPrimary;
    }

    public void setColorPrimary(String colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public String getColorText() {
        return colorText;
    }

    public void setColorText(String colorText) {
        this.colorText = colorText;
    }

    /** Keeps the theme in the app's preferences, so the next start has it before any download. */
    public void saveTheme(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("theme", Context.MODE_PRIVATE).edit();
        editor.putString("urlTheme", urlTheme);
        editor.putString("colorPrimary", colorPrimary);
        editor.putString("colorText", colorText);
        editor.apply();
    }
}
