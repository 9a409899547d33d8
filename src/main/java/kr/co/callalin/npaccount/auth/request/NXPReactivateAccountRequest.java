/*
 * Stores the member id, guid and membership id given at construction and returns them in a new
 * body map each time getBody runs.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reactivates an inactive member, named by member id and guid, of the given membership (member type). */
public class NXPReactivateAccountRequest extends NXToyRequest {

    private final String memberId;
    private final String guid;
    private final int membershipId;

    public NXPReactivateAccountRequest(String memberId, String guid, int membershipId) {
        super("/member/reactivate", NXToyResult.class, NXToyRequestTag.ReactivateAccount.getValue());
        this.memberId = memberId;
        this.guid = guid;
        this.membershipId = membershipId;
    }

    @Override
    protected Object getBody() {
        // LinkedHashMap keeps the keys in insertion order: memberId, guid, memberType.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("memberId", memberId);
        body.put("guid", guid);
        // The membership id goes out under "memberType", matching the memberType field of the
        // get-SN and validate answers.
        body.put("memberType", membershipId);
        return body;
    }
}
