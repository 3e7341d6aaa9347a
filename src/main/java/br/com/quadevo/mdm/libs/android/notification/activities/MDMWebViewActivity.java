package br.com.quadevo.mdm.libs.android.notification.activities;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.models.MDMUser;
import br.com.quadevo.mdm.libs.android.notification.MDMNotification;
import br.com.quadevo.mdm.libs.android.notification.models.MDMWebView;

/**
 * Shows the page of the MDMWebView passed under MDMNotification.WEBVIEW_INTENT_KEY, with the
 * advertising id added to its address.
 */
public class MDMWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView view = new WebView(this);
        // Without a WebViewClient, links tapped in the page would open outside this view.
        view.setWebViewClient(new WebViewClient());
        setContentView(view);

        MDMWebView webView = MDMNotification.extractWebView(getIntent());

        if (webView.getTitle() != null) setTitle(webView.getTitle());

        view.loadUrl(appendAdIDtoUrl(getApplicationContext(), expandUrl(webView.getUrl())));
    }

    /**
     * Gives an address without a scheme, such as "example.com/page", the https scheme.
     */
    public static String expandUrl(String url) {
        // An address that already has a scheme, such as http or mailto, is kept as it is.
        return Uri.parse(url).getScheme() == null ? "https://" + url : url;
    }

    /**
     * Adds the stored user's advertising id as the "adid" query parameter; the address is left as
     * it is when there is none.
     */
    public static String appendAdIDtoUrl(Context context, String url) {
        MDMUser user = MDMCore.getUser(context);

        if (user == null || user.getAdvertisingId() == null || user.getAdvertisingId().isEmpty()) return url;

        // appendQueryParameter encodes the id and adds it after any parameters the address already
        // has.
        return Uri.parse(url).buildUpon().appendQueryParameter("adid", user.getAdvertisingId()).build().toString();
    }
}
