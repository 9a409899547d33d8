/*
 * Wraps one keyed string value so it can be run as a task that forwards it to a single game
 * callback shared by all instances. The callback is registered once through the static setter.
 * Each run logs the key and value, then picks a gate by key. FPSSTRATEGY needs the low-power
 * callback flag, while VENDOR and APP_DATEFORWARD need the general callback flag. A value is
 * passed to notifySystemInfo only when its flag is on, a callback is registered and the value is
 * non-null; otherwise it is dropped with a log line.
 */
package com.belmeno.mgpa.callback;

import com.belmeno.mgpa.MgpaCallback;
import com.belmeno.mgpa.config.PowerConfig;
import com.belmeno.mgpa.constant.CallbackKey;
import com.belmeno.mgpa.util.HapticLog;

public class CallbackRunnable implements Runnable {

    private CallbackKey key;

    private String value;

    /**
     * Static, so it is shared by every instance: a run that starts before setCallback has stored a
     * non-null callback drops its value.
     */
    private static MgpaCallback callback;

    public CallbackRunnable(CallbackKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public static void setCallback(MgpaCallback callback){
        CallbackRunnable.callback = callback;
    }

    @Override
    public void run() {

        HapticLog.log("start to handle callback data. key: %s , value: %s .", key, value);

        // A key with no case here is only logged and reaches no callback.
        switch (key) {
            case FPSSTRATEGY:
                // This case is gated by the low-power flag, unlike the two cases below.
                if (!PowerConfig.isLowPowerCallbackEnabled() || callback == null || value == null) {
                    HapticLog.log("low power callback func is not open, or no game' callback is registered, ple check!");
                    return;
                }
                callback.notifySystemInfo(value);
                break;
            case VENDOR:
                if (!PowerConfig.isCallbackEnabled() || callback == null || value == null) {
                    HapticLog.log("low power callback func is not open, or no game' callback is registered, ple check!");
                    return;
                }
                callback.notifySystemInfo(value);
                break;
            case APP_DATEFORWARD:
                if (!PowerConfig.isCallbackEnabled() || callback == null || value == null){
                    HapticLog.log("callback func is not open, or no game' callback is registered, ple check!");
                    return;
                }
                callback.notifySystemInfo(value);

                break;
        }
    }
}
