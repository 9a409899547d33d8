package com.belmeno.mgpa.constants;

/**
 * Command codes the game sends: the thread affinity commands and the three haptic ones.
 * fromValue gives UNKNOWN for any other code.
 */
public enum ControlCommand {
    UNKNOWN(-1),
    LIGHT_THREAD_TID(1),
    THREAD_TID(2),
    RESET_THREAD_TID(3),
    RichtapHapticExtPrebaked(11),
    RichtapHapticRTPStream(12),
    RichtapHapticPattern(13);

    private final int value;

    ControlCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Returns the command with the given code, or UNKNOWN if none has it. */
    public static ControlCommand fromValue(int value) {
        for (ControlCommand command : values()) {
            if (command.value == value) {
                return command;
            }
        }
        return UNKNOWN;
    }
}
