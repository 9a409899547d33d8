/*
 * Sends a body holding only the email. The answer is parsed as the plain NXToyResult, with no
 * payload.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/** Asks the server to send a password reset mail to an email account. */
public class NXToyRequestResetPasswordNPAARequest extends NXToyRequest {

    private final String email;

    public NXToyRequestResetPasswordNPAARequest(String email) {
        super("/email/resetPassword", NXToyResult.class, NXToyRequestTag.ResetPasswordEmail.getValue());
        this.email = email;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new HashMap<>();
        // Sent as given, with no format check; null is allowed into the map.
        body.put("email", email);
        return body;
    }
}
