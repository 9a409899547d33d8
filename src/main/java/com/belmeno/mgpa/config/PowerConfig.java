package com.belmeno.mgpa.config;

/**
 * Power and performance settings: the callback switches and the thread affinity cores. The static
 * getters read the configuration in force (ConfigHolder).
 */
public class PowerConfig {
    /** null when no affinity is configured. */
    public AffinityConfig affinityConfig;
    /** Switch for the general callbacks (vendor, app data). */
    public boolean callbackEnabled = true;
    /** Switch for the low-power (frame-rate strategy) callback; off until the game opts in. */
    public boolean lowPowerCallbackEnabled = false;

    public static boolean isCallbackEnabled() {
        return ConfigHolder.getInstance().config.callbackEnabled;
    }

    public static boolean isLowPowerCallbackEnabled() {
        return ConfigHolder.getInstance().config.lowPowerCallbackEnabled;
    }

    /**
     * Cores for light and normal game threads, out of coreCount cores.
     */
    public static class AffinityConfig {
        public int coreCount;
        public int[] lightThreadCores;
        public int[] threadCores;
    }
}
