/*
 * Holds one process-wide queue of pending requests. It is loaded from the database the first time
 * it is needed, and every change is written back right away. All methods synchronize on the class,
 * so adds, reads and replacements do not interleave. The cached object returned by getQueue is the
 * live instance.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;

import br.com.quadevo.mdm.libs.android.core.database.Database;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;

import java.util.Date;

public final class Queue {
    private static MDMQueue queue;

    public static synchronized void enqueue(String endpoint, String payload, String method, Date date, boolean terminate, Context context) {
        if (queue == null) {
            queue = Database.read(context, MDMQueue.class);
            if (queue == null) {
                queue = new MDMQueue();
            }
        }
        MDMQueueData queueItem = new MDMQueueData(date, endpoint, payload, method, terminate);
        queue.addData(queueItem);
        Database.save(context, queue, MDMQueue.class);
    }

    public static synchronized MDMQueue getQueue(Context context) {
        if (queue == null) {
            queue = Database.read(context, MDMQueue.class);
            if (queue == null) {
                queue = new MDMQueue();
            }
        }
        return queue;
    }

    /**
     * Replaces the cached queue with the caller's queue and saves it, so later calls see exactly
     * this object.
     */
    public static synchronized void refreshQueue(MDMQueue q, Context context) {
        queue = q;
        Database.save(context, q, MDMQueue.class);
    }
}
