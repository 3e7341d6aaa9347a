package br.com.quadevo.mdm.libs.android.notification;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for posted notifications. They start from the current time in seconds, so a new process
 * does not reuse the ids of notifications still shown from an earlier one.
 */
public final class MDMNotificationID {

    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private MDMNotificationID() {}

    public static int getID() {
        // incrementAndGet gives each caller a distinct id, even across threads.
        return counter.incrementAndGet();
    }
}
