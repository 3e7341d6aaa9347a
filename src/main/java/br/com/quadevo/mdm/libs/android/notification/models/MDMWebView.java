/*
 * Holds an immutable title and URL for a page to open, and is Serializable so it can be written
 * with Java serialization.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

/**
 * A page to open: its title and URL.
 */
public class MDMWebView implements Serializable {

    private final String title;
    private final String url;

    public MDMWebView(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
