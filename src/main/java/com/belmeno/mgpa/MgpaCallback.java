package com.belmeno.mgpa;

/**
 * The game's callback: receives the system information the SDK forwards.
 */
public interface MgpaCallback {
    void notifySystemInfo(String info);
}
