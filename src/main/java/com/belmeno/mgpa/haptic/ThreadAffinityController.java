/*
 * Sets and reports per-thread CPU affinity through TGPANative, taking core lists and counts from
 * ConfigHolder's affinityConfig. handleAffinityUpdates parses a map of command codes to thread-id
 * strings and passes each pair to handleAffinityUpdate. That method accepts only the three thread
 * commands and passes them to applyTidAffinity, which picks a core set per command and then always
 * hands the pair to ThreadDispatcher. reportAffinity reads the current mask and sends it through
 * EventReporter. Native calls happen only when the library is loaded; otherwise setting returns
 * false and reading returns -1.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.TGPANative;
import com.belmeno.mgpa.constants.ControlCommand;
import com.belmeno.mgpa.scheduler.ThreadDispatcher;
import com.belmeno.mgpa.config.ConfigHolder;
import com.belmeno.mgpa.core.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread affinity controller.
 */
public final class ThreadAffinityController {

    private static volatile ThreadAffinityController instance = null;

    private ThreadAffinityController() {
    }

    /**
     * Get thread affinity controller instance.
     *
     * @return ThreadAffinityController instance.
     */
    public static ThreadAffinityController getInstance() {
        // Same double-checked locking as the other singletons: the volatile field makes the
        // unlocked first check see a fully built instance.
        if (instance == null) {
            synchronized (ThreadAffinityController.class) {
                if (instance == null) {
                    instance = new ThreadAffinityController();
                }
            }
        }
        return instance;
    }

    /**
     * Apply affinity settings for a specific thread.
     *
     * @param tid    thread id
     * @param cores  array of target core ids
     * @param length number of cores
     * @return    true indicating affinity was set successfully, false otherwise.
     */
    private boolean applyAffinity(int tid, int[] cores, int length) {
        // Without the native library the set is skipped and reported as failure.
        if (TGPANative.isTgpaLibLoad()) {
            return TGPANative.setThreadAffinity(tid, cores, length);
        } else {
            return false;
        }
    }

    /**
     * Bind thread affinity to the first N cores.
     *
     * @param tid      thread id
     * @param coreNum  number of cores to bind from core 0
     * @return   true indicating affinity was set successfully, false otherwise.
     */
    private boolean bindToFirstCores(int tid, int coreNum) {
        // Builds the core ids 0..coreNum-1, so coreNum 4 gives {0,1,2,3}. A coreNum of 0 gives an
        // empty array, and a negative coreNum makes the allocation throw
        // NegativeArraySizeException.
        int[] cores = new int[coreNum];
        for (int i = 0; i < coreNum; i++) {
            cores[i] = i;
        }
        return applyAffinity(tid, cores, cores.length);
    }

    /**
     * Retrieve affinity mask of a given thread.
     *
     * @param tid       thread id
     * @param coreCount total number of CPU cores
     * @return affinity mask, or -1 if unavailable.
     */
    private long getAffinity(int tid, int coreCount) {
        if (TGPANative.isTgpaLibLoad()) {
            return TGPANative.getThreadAffinity(tid, coreCount);
        } else {
            return -1;
        }
    }

    /**
     * Apply affinity settings based on control command type.
     *
     * @param cmd  control command type (e.g., LIGHT_THREAD_TID, THREAD_TID, RESET_THREAD_TID)
     * @param tid  thread id to apply settings to
     */
    private void applyTidAffinity(int cmd, int tid) {
        // With no affinityConfig nothing is bound, but the dispatch below still runs. The light
        // and normal commands pass their configured core arrays with the array length. The reset
        // command binds to the first coreCount cores. The boolean result of each bind is
        // discarded.
        if (ConfigHolder.getInstance().config.affinityConfig != null) {
            if (cmd == ControlCommand.LIGHT_THREAD_TID.getValue()) {
                applyAffinity(tid, ConfigHolder.getInstance().config.affinityConfig.lightThreadCores, ConfigHolder.getInstance().config.affinityConfig.lightThreadCores.length);
            } else if (cmd == ControlCommand.THREAD_TID.getValue()) {
                applyAffinity(tid, ConfigHolder.getInstance().config.affinityConfig.threadCores, ConfigHolder.getInstance().config.affinityConfig.threadCores.length);
            } else if (cmd == ControlCommand.RESET_THREAD_TID.getValue()) {
                bindToFirstCores(tid, ConfigHolder.getInstance().config.affinityConfig.coreCount);
            }
        }
        // Runs for every command that reaches here, whatever the config holds or the native call
        // returned.
        ThreadDispatcher.getInstance().dispatch(cmd, tid);
    }

    /**
     * Report affinity information of a given thread.
     *
     * @param cmd   control command type
     * @param tid   thread id
     */
    public void reportAffinity(int cmd, int tid) {
        // coreCount comes from the config, or is 10 when affinityConfig is null. Without the
        // native library the reported mask is -1.
        long affinity = getAffinity(tid, ConfigHolder.getInstance().config.affinityConfig != null ? ConfigHolder.getInstance().config.affinityConfig.coreCount : 10);

        // Every value is sent as a string: "affinity" holds the mask, "tid" the thread id and
        // "key" the command code.
        HashMap<String, String> extra = new HashMap<>();
        extra.put("affinity", String.valueOf(affinity));
        extra.put("tid", String.valueOf(tid));
        extra.put("key", String.valueOf(cmd));
        EventReporter.reportThreadAffinity(extra);
    }

    /**
     * Handle affinity update from a single control command and thread id.
     *
     * @param cmd    control command type
     * @param tidStr thread id as string
     */
    public void handleAffinityUpdate(int cmd, String tidStr) {
        // Other command codes are ignored. A non-numeric tidStr makes parseInt throw
        // NumberFormatException, which is not caught here and reaches the caller.
        if (cmd == ControlCommand.LIGHT_THREAD_TID.getValue()
                || cmd == ControlCommand.THREAD_TID.getValue()
                || cmd == ControlCommand.RESET_THREAD_TID.getValue()) {
            applyTidAffinity(cmd, (Integer.parseInt(tidStr)));
        }
    }

    /**
     * Handle affinity update for multiple control commands and thread ids.
     *
     * @param tidList HashMap where key = command code (as string), value = thread id (as string)
     */
    public void handleAffinityUpdates(HashMap<String, String> tidList) {

        // Iterates in HashMap order, not insertion order. A non-numeric key or thread id throws
        // and ends the loop, so the remaining entries are not applied.
        for (Map.Entry<String, String> entry : tidList.entrySet()) {
            int cmd = Integer.parseInt(entry.getKey());
            String tidStr = entry.getValue();
            handleAffinityUpdate(cmd, tidStr);
        }
    }
}
