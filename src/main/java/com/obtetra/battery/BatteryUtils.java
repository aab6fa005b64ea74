package com.obtetra.battery;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryUtils {

    /**
     * @param batteryStatus battery intent
     * @return Percentage of battery power remaining - returns -1 if any
     * problem occurred
     */
    public static int getBatteryLevel(Intent batteryStatus) {
        int level = -1;
        int scale = -1;

        if (batteryStatus == null) {
            return -1;
        }

        level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A zero scale would divide by zero, and -1 from either extra means that extra was absent.
        if (level < 0 || scale <= 0) {
            return -1;
        }

        // Multiplying first keeps the percentage: level 45 of scale 200 gives 4500 / 200 = 22
        // (integer division truncates), where 45 / 200 * 100 would be 0.
        return level * 100 / scale;
    }
}
