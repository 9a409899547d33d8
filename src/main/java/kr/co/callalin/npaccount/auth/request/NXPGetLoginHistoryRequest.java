package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.util.Collections;

import kr.co.callalin.npaccount.auth.result.NXPToyLoginHistoryResult;

/** Asks for the login history of this device (its UUID): the sign-ins made on it. */
public class NXPGetLoginHistoryRequest extends NXToyRequest {

    public NXPGetLoginHistoryRequest() {
        super("/loginHistory/get", NXPToyLoginHistoryResult.class, NXToyRequestTag.GetLoginHistory.getValue());
    }

    @Override
    protected Object getBody() {
        return Collections.singletonMap("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
    }
}
