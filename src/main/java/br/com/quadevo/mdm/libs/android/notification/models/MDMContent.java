package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "content" JSON of a push: each part is null when the push has none.
 */
public class MDMContent implements Serializable {

    private final MDMSurvey survey;
    private final MDMWebView webView;
    private final MDMGallery[] gallery;
    private final MDMHighlight highlight;

    /**
     * An absent part is null; a part that is present but malformed throws and fails the whole
     * content.
     */
    public MDMContent(JSONObject json) throws JSONException {
        survey = json.has("survey") ? new MDMSurvey(json.getJSONObject("survey")) : null;

        JSONObject web = json.optJSONObject("webView");
        // The title may be absent, but a webView without "url" throws JSONException.
        webView = web == null ? null : new MDMWebView(web.optString("title", null), web.getString("url"));

        JSONArray array = json.optJSONArray("gallery");
        if (array != null) {
            gallery = new MDMGallery[array.length()];
            // A single malformed gallery entry fails the whole content, not just that image.
            for (int i = 0; i < array.length(); i++) gallery[i] = new MDMGallery(array.getJSONObject(i));
        } else {
            gallery = null;
        }

        highlight = json.has("highlight") ? new MDMHighlight(json.getJSONObject("highlight")) : null;
    }

    public MDMSurvey getSurvey() {
        return survey;
    }

    public MDMWebView getWebView() {
        return webView;
    }

    public MDMGallery[] getGallery() {
        return gallery;
    }

    public MDMHighlight getHighlight() {
        return highlight;
    }
}
