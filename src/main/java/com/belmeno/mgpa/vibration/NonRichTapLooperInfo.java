/*
 * Holds the mutable state of one looped vibration effect: its name, loop count, interval,
 * amplitude and frequency, plus playback progress. Name and loop count are fixed by the
 * constructor. Interval, amplitude, frequency and pattern duration change through setters, while
 * enabled, timeStamp and hasVibNum are public fields that callers write directly.
 */
package com.belmeno.mgpa.vibration;

public class NonRichTapLooperInfo {
    /**
     * Every new instance starts enabled until a caller clears this public flag.
     */
    public boolean enabled = true;
    String name;
    int looper;     // 0
    int interval;   // 0
    public long timeStamp;   // 0
    int amplitude;  // 0
    int frequency;  // 0
    int patternLastTime; // 0
    /**
     * The constructor sets this played-vibration counter to zero; callers advance it directly.
     */
    public int hasVibNum;

    public NonRichTapLooperInfo(String name, int looper, int interval, int amplitude, int frequency) {
        this.name = name;
        this.looper = looper;
        this.interval = interval;
        this.amplitude = amplitude;
        this.frequency = frequency;
        this.hasVibNum = 0;
    }

    public int getPatternLastTime() {
        return patternLastTime;
    }

    public void setPatternLastTime(int patternLastTime) {
        this.patternLastTime = patternLastTime;
    }

    public String getName() {
        return name;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getLooper() {
        return looper;
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
    }

    public int getInterval() {
        return interval;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getAmplitude() {
        return amplitude;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public String toString() {
        // Only the numeric settings and hasVibNum appear here; name, enabled and timeStamp are not
        // printed.
        return "NonRichTapLooperInfo{" +
                ", mLooper=" + looper +
                ", mInterval=" + interval +
                ", mAmpltitue=" + amplitude +
                ", mFreq=" + frequency +
                ", mPatternLastTime=" + patternLastTime +
                ", mHasVibNum=" + hasVibNum +
                '}';
    }
}
