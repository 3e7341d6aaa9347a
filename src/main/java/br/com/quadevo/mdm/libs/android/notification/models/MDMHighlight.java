package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Where a push is highlighted; "inbox" puts it first in the inbox.
 */
public class MDMHighlight implements Serializable {

    private final boolean inbox;

    public MDMHighlight(JSONObject json) {
        // A missing or non-boolean "inbox" reads as false.
        inbox = json.optBoolean("inbox");
    }

    public boolean getInbox() {
        return inbox;
    }
}
