package br.com.quadevo.mdm.libs.android.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.quadevo.mdm.libs.android.core.MDMConfig;

/**
 * Fired by the alarm that MDMConfig.scheduleConfigUpdate sets: reloads the remote settings, which
 * sets the next alarm.
 */
public class ConfigUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread; without this call, no next alarm is set.
        MDMConfig.loadRemoteConfig(context);
    }
}
