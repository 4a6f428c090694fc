package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives the battery, power, airplane-mode and connectivity broadcasts that CellTracker
 * registers on resume. Battery low ends the app.
 */
final class StateReceiver extends BroadcastReceiver {
    /**
     * The activity whose fields and methods every broadcast writes to.
     */
    final CellTracker tracker;

    StateReceiver(CellTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (CellTracker.debugEnabled) Log.i("onReceive", "action " + action);
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // Level over scale in percent; millivolts to volts and tenths of a degree to degrees C.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // This is integer division, so the percent rounds down: level 37 of scale 50 gives 74.
            // A missing scale counts as 100, which takes the level as a percent already.
            tracker.batteryLevel = level * 100 / scale;
            // For example, 4180 mV becomes 4.18 V and 285 tenths become 28.5 °C. A missing extra
            // reads as 0.
            tracker.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
            tracker.batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            tracker.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            tracker.batteryStatus = healthName(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0));
            tracker.updateLine9(true);
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            // The same afterLastDot text used for toasts is passed to exitApp, along with the EXIT
            // reason.
            tracker.exitApp(tracker.afterLastDot(action), WriteReason.EXIT);
        } else {
            String message = tracker.afterLastDot(action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The network description is appended only for connectivity changes. The IP info
                // refresh is started before the toast is shown.
                message += " " + tracker.describeNetwork(tracker.connectivityManager.getActiveNetworkInfo(), false);
                tracker.updateIpInfo();
            }
            tracker.showToast(message, Toast.LENGTH_LONG, -1);
        }
    }

    /**
     * Maps the EXTRA_HEALTH code to a word. Any unlisted code gives "unknown", including the
     * default 0 used when the extra is missing.
     */
    private String healthName(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "good";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "dead";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "overheat";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "over voltage";
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "cold";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "failure";
            default:
                return "unknown";
        }
    }
}
