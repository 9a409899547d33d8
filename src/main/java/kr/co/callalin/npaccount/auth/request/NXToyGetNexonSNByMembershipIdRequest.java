/*
 * Sends all four constructor values in one ordered body, including the fields a given provider
 * does not use.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyGetNexonSNByMembershipIdResult;

/** Get-SN of a member of another membership (login type) by its id there; Facebook adds its business token, Naver a password. */
public class NXToyGetNexonSNByMembershipIdRequest extends NXToyRequest {

    private final int loginType;
    private final String memberId;
    private final String fbBizToken;
    private final String password;

    public NXToyGetNexonSNByMembershipIdRequest(int loginType, String memberId, String fbBizToken, String password) {
        super("/membership/getNexonSN", NXToyGetNexonSNByMembershipIdResult.class, NXToyRequestTag.GetNexonSNByMembershipId.getValue());
        this.loginType = loginType;
        this.memberId = memberId;
        this.fbBizToken = fbBizToken;
        this.password = password;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new LinkedHashMap<>();
        // The login type goes out as a number, the same int the caller passed.
        body.put("loginType", loginType);
        body.put("memberId", memberId);
        // fbBizToken and password are put in even when null. The map therefore always has four
        // keys, in the order loginType, memberId, fbBizToken, password.
        body.put("fbBizToken", fbBizToken);
        body.put("password", password);
        return body;
    }
}
