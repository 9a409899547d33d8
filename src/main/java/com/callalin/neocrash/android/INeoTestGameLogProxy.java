/*
 * Declares two logging callbacks: one with an event tag, one plain.
 */
package com.callalin.neocrash.android;

public interface INeoTestGameLogProxy {
    void EventLog(String eventTag, String message);

    void DevLog(String msg);
}
