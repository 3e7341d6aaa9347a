package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * The SDK's user: the app it belongs to and the state of its start with the backend.
 */
public class MDMUser implements Serializable {

    /**
     * A fixed serialVersionUID keeps a stored user readable after compatible changes to the
     * fields; a field added later reads as null or false.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private boolean started;
    private Date startedDate;
    private String advertisingId;
    private String startedSdkVersion;
    private String euid;
    private String notificationToken;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(Date startedDate) {
        this.startedDate = startedDate;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getStartedSdkVersion() {
        return startedSdkVersion;
    }

    public void setStartedSdkVersion(String startedSdkVersion) {
        this.startedSdkVersion = startedSdkVersion;
    }

    public String getEuid() {
        return euid;
    }

    public void setEuid(String euid) {
        this.euid = euid;
    }

    /**
     * There is no getter for notificationToken; it is only set and stored with the user.
     */
    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }
}
