package com.belmeno.mgpa.constant;

/**
 * Kinds of system information forwarded to the game's callback.
 */
public enum CallbackKey {
    FPSSTRATEGY,
    VENDOR,
    APP_DATEFORWARD
}
