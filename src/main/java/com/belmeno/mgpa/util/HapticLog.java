package com.belmeno.mgpa.util;

/**
 * printf-style log lines of the haptic and callback parts.
 */
public final class HapticLog {

    private HapticLog() {
    }

    public static void log(String format, Object... args) {
        Logger.debug(format, args);
    }
}
