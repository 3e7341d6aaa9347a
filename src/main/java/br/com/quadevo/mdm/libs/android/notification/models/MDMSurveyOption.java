/*
 * Holds one answer choice of a survey, read from JSON. The id is required, and the constructor
 * throws JSONException without it, while the description is null when absent.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMSurveyOption implements Serializable {

    private final String id;
    private final String description;

    public MDMSurveyOption(JSONObject json) throws JSONException {
        id = json.getString("id");
        description = json.optString("description", null);
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
