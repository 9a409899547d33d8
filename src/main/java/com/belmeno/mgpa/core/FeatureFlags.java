package com.belmeno.mgpa.core;

/**
 * Build-time switches of the SDK's features.
 */
public final class FeatureFlags {
    private static final boolean HAPTIC_ENABLED = true;
    /** Plays through the plain Vibrator where RichTap is missing. */
    private static final boolean HAPTIC_FALLBACK_ENABLED = true;

    private FeatureFlags() {
    }

    public static boolean isHapticEnabled() {
        return HAPTIC_ENABLED;
    }

    public static boolean isHapticFallbackEnabled() {
        return HAPTIC_FALLBACK_ENABLED;
    }
}
