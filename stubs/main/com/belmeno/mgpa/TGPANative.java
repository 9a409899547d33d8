/*
 * Stand-in for TGPA's native bridge (a device vendor's native library, which can't be had here).
 * It reports the library as not loaded and does nothing native, so callers take their own
 * not-loaded paths.
 */
package com.belmeno.mgpa;

/**
 * TGPA native calls: thread affinity set and read.
 */
public final class TGPANative {

    private TGPANative() {
    }

    /** The native library is absent on this host. */
    public static boolean isTgpaLibLoad() {
        return false;
    }

    /** Would bind the thread to the cores; without the library nothing is bound. */
    public static boolean setThreadAffinity(int tid, int[] cores, int length) {
        return false;
    }

    /** Would read the thread's affinity mask; without the library there is none. */
    public static long getThreadAffinity(int tid, int coreCount) {
        return -1;
    }
}
