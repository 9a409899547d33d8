/*
 * Sends a body holding only the device UUID. The answer is parsed as the plain NXToyResult.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.Collections;

/** Deletes the login history of this device (its UUID). */
public class NXPDeleteLoginHistoryRequest extends NXToyRequest {

    public NXPDeleteLoginHistoryRequest() {
        super("/loginHistory/delete", NXToyResult.class, NXToyRequestTag.DeleteLoginHistory.getValue());
    }

    @Override
    protected Object getBody() {
        // The UUID is read from the preferences each time getBody runs, not at construction.
        return Collections.singletonMap("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
    }
}
