package br.com.quadevo.mdm.libs.android.notification.models;

import br.com.quadevo.mdm.libs.android.core.Util;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored in-app message: its push data and, once postponed, the time of the postpone.
 */
public class MDMInAppItem {

    /**
     * data is fixed once created; only dateLater changes afterwards.
     */
    private final MDMData data;
    private Date dateLater;

    public MDMInAppItem(MDMData data) {
        this.data = data;
    }

    public MDMInAppItem(JSONObject json) throws JSONException, ParseException {
        data = MDMData.fromJson(json.getJSONObject("data"));
        // Written and parsed with Util.getDateFormat, so the postpone time round-trips; an absent
        // value means never postponed.
        dateLater = json.has("dateLater") ? Util.getDateFormat().parse(json.getString("dateLater")) : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", data.toJson());
            if (dateLater != null) json.put("dateLater", Util.getDateFormat().format(dateLater));
        } catch (JSONException e) {
            // Neither put above can fail, since both keys are fixed and neither value is a number.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public MDMData getData() {
        return data;
    }

    public Date getDateLater() {
        return dateLater;
    }

    public void setDateLater(Date dateLater) {
        this.dateLater = dateLater;
    }
}
