package br.com.quadevo.mdm.libs.android.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import br.com.quadevo.mdm.libs.android.core.DebugInfo;

/**
 * Copies each battery update (ACTION_BATTERY_CHANGED) into DebugInfo.
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging.
        DebugInfo.setBatteryCharging(status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying first keeps the precision: level 37 of scale 50 gives 3700 / 50 = 74, where
        // 37 / 50 * 100 would give 0.
        DebugInfo.setBatteryPercentage(level * 100 / scale);

        // The extra is in tenths of a degree Celsius.
        DebugInfo.setBatteryTemperature(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10);
    }
}
