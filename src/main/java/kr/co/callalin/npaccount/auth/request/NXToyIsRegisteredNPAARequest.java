/*
 * Sends one "email" key; the answer's isRegistered tells whether the address has an account.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyCheckEmailAccountRegisteredResult;

/** Asks whether an email address has an account. */
public class NXToyIsRegisteredNPAARequest extends NXToyRequest {

    private final String email;

    public NXToyIsRegisteredNPAARequest(String email) {
        super("/email/isRegistered", NXToyCheckEmailAccountRegisteredResult.class, NXToyRequestTag.IsRegisteredEmail.getValue());
        this.email = email;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new HashMap<>();
        // The address goes in as given. There is no trimming or format check here, and null is
        // allowed into the map.
        body.put("email", email);
        return body;
    }
}
