package br.com.quadevo.mdm.libs.android.core;

/**
 * Notified once the SDK has started.
 */
public interface OnStartListener {

    /**
     * It takes no arguments, so it reports only that the start happened.
     */
    void onStart();
}
