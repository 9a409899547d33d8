/*
 * Packs the token and state from a web sign-in into a two-key body. The answer is the same
 * NXToyNexonSNResult the NXCom get-SN uses.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

/** Get-SN by the token and state a web third-party sign-in gave. */
public class NXToyGetNexonSNByTPARequest extends NXToyRequest {

    private final String token;
    private final String state;

    public NXToyGetNexonSNByTPARequest(String token, String state) {
        super("/tpa/getNexonSN", NXToyNexonSNResult.class, NXToyRequestTag.GetNexonSNByTPA.getValue());
        this.token = token;
        this.state = state;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("token", token);
        // The state is sent back unchanged beside its token, with token first in the ordered map.
        body.put("state", state);
        return body;
    }
}
