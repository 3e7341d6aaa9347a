package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of a push's gallery: the picture's address, its caption and the page it opens.
 */
public class MDMGallery implements Serializable {

    private final String id;
    private final String caption;
    private final String url;
    private final String picture;

    public MDMGallery(JSONObject json) throws JSONException {
        // id and picture are required, and a missing one throws JSONException; caption and url
        // stay null when absent.
        id = json.getString("id");
        caption = json.optString("caption", null);
        url = json.optString("url", null);
        picture = json.getString("picture");
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    public String getPicture() {
        return picture;
    }
}
