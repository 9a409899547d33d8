/*
 * Routes haptic play, stop and state requests to the shared AacHapticPlayer, and only acts when
 * FeatureFlags.isHapticEnabled is true. play turns the integer code into a ControlCommand and
 * hands the string parameter map to one of three private handlers. Each handler reads its own
 * keys, keeps a default when a key is absent, null or not a number, and pulls values back into
 * range before it calls the player. The class keeps no per-instance state; the only shared value
 * is the static minimum interval that playPattern uses as its default and floor.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.constants.ControlCommand;
import com.belmeno.mgpa.haptic2.AacHapticPlayer;
import com.belmeno.mgpa.haptic2.HapticEffect;
import com.belmeno.mgpa.core.FeatureFlags;
import com.belmeno.mgpa.util.Logger;
import com.belmeno.mgpa.utils.PathResolver;
import com.belmeno.mgpa.utils.StringUtils;

import java.util.Map;

/**
 * Haptic Controller
 *
 */
public final class HapticController {
    /**
     * Static instance.
     */
    private static volatile HapticController instance = null;

    /**
     * Min vibration interval.
     */
    private static int minInterval = 50;

    /**
     * Private singleton constructor
     */
    private HapticController() {
    }

    /**
     * Get the singleton instance of HapticController.
     *
     * @return HapticController instance.
     */
    public static HapticController getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see only a
        // fully built instance, and the second check inside the lock stops two threads that both
        // saw null from each creating one.
        if (instance == null) {
            synchronized (HapticController.class) {
                if (instance == null) {
                    instance = new HapticController();
                }
            }
        }
        return instance;
    }


    /**
     * Reads "effect" (default "EFFECT1") and "strength" (default 100); a strength like "abc"
     * prints its stack trace and keeps 100. extra must be non-null, because containsKey is called
     * on it directly.
     */
    private void playExtPrebaked(Map<String, String> extra) {
        String effect = "EFFECT1";

        if (extra.containsKey("effect")) {
            effect = extra.get("effect");
        }
        int strength = 100;
        if (extra.containsKey("strength")) {
            try {
                String strengthStr = extra.get("strength");
                if (strengthStr != null) {
                    strength = Integer.parseInt(strengthStr);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        HapticEffect.EffectInfo effectInfo = HapticEffect.EffectInfo.fromName(effect);
        // Out-of-range strength is reset to 100 rather than clamped to the nearest bound, so both
        // 0 and 150 play at 100.
        if (strength > 100 || strength < 1) {
            strength = 100;
        }
        Logger.debug("playExtPrebaked: effect=%s, strength=%d", effectInfo.name(), strength);
        AacHapticPlayer.getInstance().playEffect(effectInfo, strength);
    }

    /**
     * Plays nothing without a "path" key. The amplitude defaults to 255, and a value outside
     * 1..255 also becomes 255, so 300 and 0 both give 255. Unlike playPattern, the path reaches
     * the player without being resolved.
     */
    private void playRtpStream(Map<String, String> extra) {
        String path = null;
        int amplitude = 255;
        if (extra.containsKey("path")) {
            path = extra.get("path");
        }
        if (extra.containsKey("amplitude")) {
            try {
                String amplitudeStr = extra.get("amplitude");
                if (amplitudeStr != null) {
                    amplitude = Integer.parseInt(amplitudeStr);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (path != null) {
            if (amplitude < 1 || amplitude > 255) {
                amplitude = 255;
            }
            Logger.debug("playRTPStream: path=%s, amplitude=%d", path, amplitude);
            AacHapticPlayer.getInstance().playActFile(path, amplitude);
        }
    }

    /**
     * Parses "amplitude", "loop" and "interval" each in its own try block, so one bad value only
     * drops that field back to its default while the others keep their parsed values.
     */
    private void playPattern(Map<String, String> extra) {
        String path = null;
        int amplitude = 255;
        int loop = 1;
        int interval = minInterval;
        if (extra.containsKey("path")) {
            path = extra.get("path");
        }
        if (extra.containsKey("amplitude")) {
            try {
                String amplitudeStr = extra.get("amplitude");
                if (amplitudeStr != null) {
                    amplitude = Integer.parseInt(amplitudeStr);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (extra.containsKey("loop")) {
            try {
                String loopStr = extra.get("loop");
                if (loopStr != null) {
                    loop = Integer.parseInt(loopStr);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (extra.containsKey("interval")) {
            try {
                String intervalStr = extra.get("interval");
                if (intervalStr != null) {
                    interval = Integer.parseInt(intervalStr);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (path != null) {
            // The range fixes run only when a path exists: loop below 1 becomes 1, amplitude
            // outside 1..255 becomes 255, and an interval below minInterval is raised to it, so
            // interval 20 becomes 50.
            if (loop < 1) {
                loop = 1;
            }
            if (amplitude < 1 || amplitude > 255) {
                amplitude = 255;
            }
            if (interval < minInterval) {
                interval = minInterval;
            }
            Logger.debug("playPattern: path=%s, loop=%d, amplitude=%d, interval=%d",
                    path, loop, amplitude, interval);
            try {
                // The path is resolved first, and an empty resolved path skips both player calls.
                // Any exception from resolving or playing is caught and printed, so nothing from
                // this step reaches play's caller.
                String newPath = PathResolver.resolve(path);
                if (!StringUtils.isEmpty(newPath)) {
                    // The looped pattern is started before vibrate, and both calls use the same
                    // validated amplitude.
                    AacHapticPlayer.getInstance().playLoopPattern(newPath, loop, amplitude);
                    AacHapticPlayer.getInstance().vibrate(amplitude, interval);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Command values other than the three handled ones, and every call made while the flag is off,
     * do nothing. extraData must be non-null for the handled commands.
     */
    public void play(int cmd, Map<String, String> extraData) {
        if (FeatureFlags.isHapticEnabled()) {
            switch (ControlCommand.fromValue(cmd)) {
                case RichtapHapticExtPrebaked:
                    playExtPrebaked(extraData);
                    break;
                case RichtapHapticRTPStream:
                    playRtpStream(extraData);
                    break;
                case RichtapHapticPattern:
                    playPattern(extraData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns 0 when haptics are disabled and 1 when isRichTapSupported is true. It returns 3 when
     * the fallback flag is on and needsNonRichTap is true, and -1 otherwise. Because of
     * short-circuiting, needsNonRichTap is only queried when the fallback flag is on.
     */
    public int getState() {
        if (FeatureFlags.isHapticEnabled()) {
            if (AacHapticPlayer.getInstance().isRichTapSupported()) {
                return 1;
            } else {
                if (FeatureFlags.isHapticFallbackEnabled() && AacHapticPlayer.getInstance().needsNonRichTap()) {
                    return 3;
                }
                return -1;
            }
        }
        return 0;
    }


    /**
     * Forwards to the player only while haptics are enabled; when they are disabled, the call does
     * nothing.
     */
    public void stop() {
        if (FeatureFlags.isHapticEnabled()) {
            AacHapticPlayer.getInstance().stop();
        }
    }
}
