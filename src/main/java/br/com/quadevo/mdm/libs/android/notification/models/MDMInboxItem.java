/*
 * Pairs one inbox message's push data with a read flag and converts both to and from a JSON object
 * holding the keys "data" and "unread". An item built from push data starts unread, while one
 * rebuilt from JSON takes the stored flag.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored inbox message: its push data and whether it is still unread.
 */
public class MDMInboxItem {

    public enum Status {UNREAD, READ}

    private final MDMData data;
    private boolean unread;

    public MDMInboxItem(MDMData data) {
        this.data = data;
        unread = true;
    }

    public MDMInboxItem(JSONObject json) throws JSONException, ParseException {
        // Both keys are required: getJSONObject and getBoolean throw JSONException when a key is
        // missing.
        data = MDMData.fromJson(json.getJSONObject("data"));
        unread = json.getBoolean("unread");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", data.toJson());
            json.put("unread", unread);
        } catch (JSONException e) {
            // The keys are fixed literals, so a JSONException here is rethrown unchecked instead
            // of being declared by toJson.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public Status getStatus() {
        return unread ? Status.UNREAD : Status.READ;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public MDMData getData() {
        return data;
    }
}
