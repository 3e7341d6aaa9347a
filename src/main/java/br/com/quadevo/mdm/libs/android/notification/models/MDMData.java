package br.com.quadevo.mdm.libs.android.notification.models;

import br.com.quadevo.mdm.libs.android.core.Util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One MDM push message, read from the push's data map (keys in docs/mdm-push.md). The map itself
 * is kept, so the message is stored and restored through toJson / fromJson unchanged.
 */
public class MDMData implements Serializable {

    public enum Feature {INBOX, INAPP, PUSH}

    private final HashMap<String, String> map;

    private final Feature[] features;
    private final Date dateTime;
    private final Date dateStart;
    private final Date dateEnd;
    private final MDMContent content;

    public MDMData(Map<String, String> data) throws JSONException, ParseException {
        // A copy, so later changes to the caller's map do not alter this message.
        map = new HashMap<>(data);

        List<Feature> list = new ArrayList<>();
        if (map.get("features") != null) {
            // Names are trimmed and empty ones skipped, so "INBOX, PUSH," gives INBOX and PUSH;
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
            for (String it : map.get("features").split(",")) {
                if (!it.trim().isEmpty()) list.add(Feature.valueOf(it.trim()));
            }
        }
        // A missing "features" key gives null, while an empty one gives an empty array; hasFeature
        // returns false for both.
        features = map.get("features") == null ? null : list.toArray(new Feature[0]);

        dateTime = date("dateTime");
        dateStart = date("dateStart");
        dateEnd = date("dateEnd");
        // A push without content still gets an MDMContent, with all its parts null.
        content = new MDMContent(map.get("content") == null ? new JSONObject() : new JSONObject(map.get("content")));
    }

    private Date date(String key) throws ParseException {
        return map.get(key) == null ? null : Util.getDateFormat().parse(map.get(key));
    }

    public static MDMData fromJson(JSONObject json) throws JSONException, ParseException {
        Map<String, String> data = new HashMap<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // getString turns non-string values into text, so a number 5 becomes "5", because the
            // map holds only strings.
            data.put(key, json.getString(key));
        }
        return new MDMData(data);
    }

    public JSONObject toJson() {
        // Only the raw map is written, so fromJson parses the dates, features and content again on
        // restore.
        return new JSONObject(map);
    }

    public boolean hasFeature(Feature feature) {
        if (features == null) return false;
        for (Feature it : features) {
            if (it == feature) return true;
        }
        return false;
    }

    public Feature[] getFeatures() {
        return features;
    }

    public String getId() {
        return map.get("id");
    }

    public String getCampaign() {
        return map.get("campaign");
    }

    public String getPushset() {
        return map.get("pushset");
    }

    public Date getDateTime() {
        return dateTime;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public String getTitle() {
        return map.get("title");
    }

    public String getBody() {
        return map.get("body");
    }

    public String getIconLarge() {
        return map.get("iconLarge");
    }

    public MDMContent getContent() {
        return content;
    }
}
