package com.belmeno.mgpa.haptic2.core;

/**
 * One request to the pattern player: a pattern file played loop times, interval ms apart, at an
 * amplitude of 1 to 255. -1 (or a null pattern) marks a field the request leaves as it is.
 */
public class HapticCommand {
    final String pattern;
    final int loop;
    final int interval;
    final int amplitude;
    final int frequency;

    public HapticCommand(String pattern, int loop, int interval, int amplitude, int frequency) {
        this.pattern = pattern;
        this.loop = loop;
        this.interval = interval;
        this.amplitude = amplitude;
        this.frequency = frequency;
    }
}
