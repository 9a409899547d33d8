package com.callalin.core.requestpostman.constants;

/** Tags telling which request a result answers (NXToyResult.requestTag). */
public enum NXToyRequestTag {
    LoginWithEmail(101),
    IsRegisteredEmail(102),
    SignUpEmail(103),
    ResetPasswordEmail(104),
    GetLoginHistory(801),
    UpdateExposureLoginHistory(802),
    DeleteLoginHistory(803),
    SendNXLog(901);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
