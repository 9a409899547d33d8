package com.belmeno.mgpa.haptic2;

import com.belmeno.mgpa.haptic.HapticEffects;

/**
 * The prebaked effects as AacHapticPlayer plays them. The table itself is HapticEffects.Effect,
 * which implements EffectInfo.
 */
public final class HapticEffect {

    private HapticEffect() {
    }

    /**
     * One prebaked effect: its name and its duration in milliseconds.
     */
    public interface EffectInfo {
        /** Returns the effect with the given name, or EFFECT1 if none matches. */
        static EffectInfo fromName(String name) {
            return HapticEffects.Effect.fromName(name);
        }

        String name();

        String getName();

        int getDuration();
    }
}
