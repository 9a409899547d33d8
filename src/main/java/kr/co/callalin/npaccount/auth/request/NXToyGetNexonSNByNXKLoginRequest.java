package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

/** Get-SN of an NXCom member by id and password (and the token of a passed Turnstile check, or ""). */
public class NXToyGetNexonSNByNXKLoginRequest extends NXToyRequest {

    private final String id;
    private final char[] password;
    private final String cfToken;

    public NXToyGetNexonSNByNXKLoginRequest(String id, char[] password, String cfToken) {
        super("/nxcom/getNexonSN", NXToyNexonSNResult.class, NXToyRequestTag.GetNexonSNByNXKLogin.getValue());
        this.id = id;
        this.password = password;
        this.cfToken = cfToken;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        // the body is made when the request is posted, before the caller zero-fills the chars
        body.put("password", password == null ? null : new String(password));
        body.put("cfToken", cfToken);
        return body;
    }
}
