package br.com.quadevo.mdm.libs.android.core.models;


import br.com.quadevo.mdm.libs.android.core.LogHandler;
import br.com.quadevo.mdm.libs.android.core.MDMDeviceBehavior;
import br.com.quadevo.mdm.libs.android.core.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device data that MDMDeviceBehavior reports, stored as JSON between runs.
 */
public class MDMDevice {

    private Date dateStart;
    private boolean started;

    private String os;
    private String osVersion;
    private Boolean rooted;
    private String manufacturer;
    private String model;
    private String carrier;
    private String[] accessibilityServices;
    private String timezone;
    private String locale;

    /**
     * Set by updateDeviceInfo when a value differs from the one held; never stored.
     */
    private boolean updated;

    public MDMDevice() {
    }

    public MDMDevice(JSONObject json) {
        // A failing field ends the parse: the fields read before it keep their values and the rest
        // stay null or false.
        try {
            if (json.has("dateStart")) {
                // Parsed with Util.getDateFormat, the format toJson writes.
                dateStart = Util.getDateFormat().parse(json.getString("dateStart"));
            }
            started = json.optBoolean("started");
            // An absent key stays null rather than becoming "", so updateDeviceInfo compares it as
            // unknown.
            os = json.optString("os", null);
            osVersion = json.optString("osVersion", null);
            // A Boolean, so an unknown value stays null instead of reading as false.
            rooted = json.has("rooted") ? json.getBoolean("rooted") : null;
            manufacturer = json.optString("manufacturer", null);
            model = json.optString("model", null);
            carrier = json.optString("carrier", null);
            JSONArray services = json.optJSONArray("accessibilityServices");
            if (services != null) {
                accessibilityServices = new String[services.length()];
                for (int i = 0; i < services.length(); i++) {
                    accessibilityServices[i] = services.getString(i);
                }
            }
            timezone = json.optString("timezone", null);
            locale = json.optString("locale", null);
        } catch (Throwable t) {
            LogHandler.logException(t, MDMDeviceBehavior.MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (dateStart != null) {
                json.put("dateStart", Util.getDateFormat().format(dateStart));
            }
            json.put("started", started);
            // In org.json, putting a null value removes the key, so a null field is written as
            // absent and read back as null.
            json.put("os", os);
            json.put("osVersion", osVersion);
            json.put("rooted", rooted);
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("carrier", carrier);
            if (accessibilityServices != null) {
                json.put("accessibilityServices", new JSONArray(Arrays.asList(accessibilityServices)));
            }
            json.put("timezone", timezone);
            json.put("locale", locale);
        } catch (Throwable t) {
            LogHandler.logException(t, MDMDeviceBehavior.MODULE_NAME, LogHandler.LEVEL_WARNING);
        }
        return json;
    }

    public void updateDeviceInfo(String os, String osVersion, Boolean rooted, String manufacturer, String model,
                                 String carrier, String[] accessibilityServices, String timezone, String locale) {
        // The array is compared by content and order with Arrays.equals; Objects.equals would
        // compare identity and report nearly every call as a change. updated reflects only the
        // latest call, so a call with the same values clears it.
        updated = !Objects.equals(this.os, os) || !Objects.equals(this.osVersion, osVersion) || !Objects.equals(this.rooted, rooted)
                || !Objects.equals(this.manufacturer, manufacturer) || !Objects.equals(this.model, model) || !Objects.equals(this.carrier, carrier)
                || !Arrays.equals(this.accessibilityServices, accessibilityServices)
                || !Objects.equals(this.timezone, timezone) || !Objects.equals(this.locale, locale);
        this.os = os;
        this.osVersion = osVersion;
        this.rooted = rooted;
        this.manufacturer = manufacturer;
        this.model = model;
        this.carrier = carrier;
        // The array is kept, not copied; changing it afterwards changes this device's data.
        this.accessibilityServices = accessibilityServices;
        this.timezone = timezone;
        this.locale = locale;
    }

    public boolean isUpdated() {
        return updated;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public boolean getStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
