package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.internal.ToyLoginResult;

/**
 * Signs in with an id and password of a provider (email), from this device (its two UUIDs). The
 * session's credential goes along. The password array is read when the request is posted, so the
 * caller may zero-fill it once the answer came.
 */
public class NXToySignInRequest extends NXToyRequest {

    private final NXPAuthRequestCredential credential;
    private final String id;
    private final char[] password;
    private final String uuid;
    private final String uuid2;
    private final int loginType;
    private final NXToySignInRequestOptionalBody optionalBody;

    public NXToySignInRequest(NXPAuthRequestCredential credential, String id, char[] password, String uuid, String uuid2, int loginType, NXToySignInRequestOptionalBody optionalBody) {
        super("/email/signIn", ToyLoginResult.class, NXToyRequestTag.LoginWithEmail.getValue());
        this.credential = credential;
        this.id = id;
        this.password = password;
        this.uuid = uuid;
        this.uuid2 = uuid2;
        this.loginType = loginType;
        this.optionalBody = optionalBody;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("npsn", credential.npsn);
        body.put("npToken", credential.npToken);
        body.put("email", id);
        body.put("password", new String(password));
        body.put("uuid", uuid);
        body.put("uuid2", uuid2);
        body.put("loginType", loginType);
        body.put("optional", optionalBody);
        return body;
    }
}
