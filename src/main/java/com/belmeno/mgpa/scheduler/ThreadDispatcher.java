package com.belmeno.mgpa.scheduler;

import com.belmeno.mgpa.haptic.ThreadAffinityController;

/**
 * Hands each thread command that was applied on to the report of that thread's affinity.
 */
public final class ThreadDispatcher {
    private static final ThreadDispatcher instance = new ThreadDispatcher();

    private ThreadDispatcher() {
    }

    public static ThreadDispatcher getInstance() {
        return instance;
    }

    public void dispatch(int cmd, int tid) {
        ThreadAffinityController.getInstance().reportAffinity(cmd, tid);
    }
}
