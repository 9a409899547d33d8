/*
 * Sends the email, password and optional body under three keys. The answer is parsed as
 * ToyLoginResult, the same type a sign-in gets, carrying the NPSN and NP token.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.internal.ToyLoginResult;

/** Creates an email account with a password; the answer is a sign-in's. */
public class NXToySignUpNPAARequest extends NXToyRequest {

    private final String email;
    /**
     * Unlike the sign-in request's char array, this is a String, so it cannot be zero-filled after
     * posting.
     */
    private final String password;
    private final NXToySignInRequestOptionalBody optionalBody;

    public NXToySignUpNPAARequest(String email, String password, NXToySignInRequestOptionalBody optionalBody) {
        super("/email/signUp", ToyLoginResult.class, NXToyRequestTag.SignUpEmail.getValue());
        this.email = email;
        this.password = password;
        this.optionalBody = optionalBody;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        // The optional body object itself goes in under "optional", and may be null.
        body.put("optional", optionalBody);
        return body;
    }
}
