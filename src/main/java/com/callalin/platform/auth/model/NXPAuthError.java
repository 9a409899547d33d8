package com.callalin.platform.auth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A failed sign-in: the server's or the SDK's error code, text and detail. dataSet carries what a
 * recovery needs: the member's authentication info ("NXPProviderAuthenticationInfo") and, for an
 * inactive member, its guid ("userID"), member id ("memberId") and member type ("memberType").
 */
public class NXPAuthError {

    public final int errorCode;
    public final String errorText;
    public final String errorDetail;
    public final Map<String, Object> dataSet = new HashMap<>();

    public NXPAuthError(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }

    public NXPAuthError(int errorCode, String errorText, String errorDetail, NXPProviderAuthenticationInfo authenticationInfo) {
        this(errorCode, errorText, errorDetail);
        dataSet.put("NXPProviderAuthenticationInfo", authenticationInfo);
    }

    public NXPAuthError(int errorCode, String errorText, String errorDetail, NXPProviderAuthenticationInfo authenticationInfo,
                        String guid, String memberId, int memberType) {
        this(errorCode, errorText, errorDetail, authenticationInfo);
        dataSet.put("userID", guid);
        dataSet.put("memberId", memberId);
        dataSet.put("memberType", memberType);
    }
}
