package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * One pending request: where it goes, its body and HTTP method, and when it was queued.
 */
public class MDMQueueData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The time the request was queued; off Wi-Fi, QueueReceiver holds the item until
     * hoursBeforeSendQueueNonWifi after it.
     */
    private final Date date;
    private final String endpoint;
    private final String payload;
    /**
     * The HTTP method passed to HttpRequest.send along with the endpoint and payload.
     */
    private final String method;
    /**
     * When such an item cannot be sent, the sender stops there and leaves the later items for the
     * next run, so they don't overtake it (a token DELETE after its POST).
     */
    private final boolean terminate;

    public MDMQueueData(Date date, String endpoint, String payload, String method, boolean terminate) {
        this.date = date;
        this.endpoint = endpoint;
        this.payload = payload;
        this.method = method;
        this.terminate = terminate;
    }

    public Date getDate() {
        return date;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getPayload() {
        return payload;
    }

    public String getMethod() {
        return method;
    }

    public boolean isTerminate() {
        return terminate;
    }
}
