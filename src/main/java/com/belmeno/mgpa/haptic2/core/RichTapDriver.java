package com.belmeno.mgpa.haptic2.core;

import android.content.Context;

/**
 * Plays pattern files on systems with the RichTap extension, through a worker of its own; the
 * extension's prebaked effects and streams are played by AacHapticPlayer itself.
 */
public class RichTapDriver {
    private static volatile RichTapDriver instance;
    private final HapticWorker worker;

    private RichTapDriver(Context context) {
        worker = new HapticWorker(context);
        worker.start();
    }

    public static RichTapDriver getInstance(Context context) {
        if (instance == null) {
            synchronized (RichTapDriver.class) {
                if (instance == null) {
                    instance = new RichTapDriver(context);
                }
            }
        }
        return instance;
    }

    public void playPattern(String pattern, int loop, int interval, int amplitude, int frequency) {
        worker.playPattern(new HapticCommand(pattern, loop, interval, amplitude, frequency));
    }

    /** Changes the interval and amplitude of the pattern playing; -1 keeps a value. */
    public void applyParameters(int interval, int amplitude, int frequency) {
        worker.applyParameters(new HapticCommand(null, -1, interval, amplitude, frequency));
    }

    public void stop() {
        worker.stopPlayback();
    }
}
