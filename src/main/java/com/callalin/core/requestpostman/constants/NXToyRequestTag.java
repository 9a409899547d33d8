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
    SendNXLog(901),
    GetNexonSNByNXKLogin(301),
    ValidateNXLogin(302),
    GetNexonSNByMembershipId(303),
    GetNexonSNByTPA(304),
    ReactivateAccount(305);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
