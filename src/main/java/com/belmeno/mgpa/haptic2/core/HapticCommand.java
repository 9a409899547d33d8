package com.belmeno.mgpa.haptic2.core;

import com.belmeno.mgpa.vibration.NonRichTapLooperInfo;

/**
 * One request to the pattern player: the looper info of a pattern file (its name) played looper
 * times, interval ms apart, at an amplitude of 1 to 255. -1 (or a null pattern) marks a field the
 * request leaves as it is.
 */
public class HapticCommand extends NonRichTapLooperInfo {
    public HapticCommand(String pattern, int loop, int interval, int amplitude, int frequency) {
        super(pattern, loop, interval, amplitude, frequency);
    }
}
