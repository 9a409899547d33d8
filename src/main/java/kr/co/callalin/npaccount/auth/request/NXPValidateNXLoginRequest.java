package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXPValidateNXLoginResult;

/** Checks an NXCom id and password without asking for the SN. */
public class NXPValidateNXLoginRequest extends NXToyRequest {

    private final String id;
    private final char[] password;

    public NXPValidateNXLoginRequest(String id, char[] password) {
        super("/nxcom/validate", NXPValidateNXLoginResult.class, NXToyRequestTag.ValidateNXLogin.getValue());
        this.id = id;
        this.password = password;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        // the body is made when the request is posted, before the caller zero-fills the chars
        body.put("password", password == null ? null : new String(password));
        return body;
    }
}
