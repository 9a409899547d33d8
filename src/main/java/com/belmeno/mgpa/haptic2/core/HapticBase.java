package com.belmeno.mgpa.haptic2.core;

/**
 * Base of the haptic players.
 */
public abstract class HapticBase {
}
