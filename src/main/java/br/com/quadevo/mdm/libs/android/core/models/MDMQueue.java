package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pending requests, oldest first.
 */
public class MDMQueue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MDMQueueData> data = new ArrayList<>();

    public synchronized void addData(MDMQueueData item) {
        data.add(item);
    }

    public synchronized List<MDMQueueData> getData() {
        // Returns a copy, so a caller can iterate it while removeData changes the list, as
        // QueueReceiver does.
        return new ArrayList<>(data);
    }

    public synchronized void removeData(MDMQueueData item) {
        data.remove(item);
    }
}
