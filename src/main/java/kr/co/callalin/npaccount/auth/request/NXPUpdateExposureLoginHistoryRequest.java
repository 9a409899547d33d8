/*
 * Sends the device UUID together with the exposure flag fixed at construction.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/** Turns the exposure of this device's login history on (1) or off (0). */
public class NXPUpdateExposureLoginHistoryRequest extends NXToyRequest {

    private final int exposure;

    public NXPUpdateExposureLoginHistoryRequest(int exposure) {
        super("/loginHistory/exposure", NXToyResult.class, NXToyRequestTag.UpdateExposureLoginHistory.getValue());
        // Any int is stored as given; nothing here limits it to 0 or 1.
        this.exposure = exposure;
    }

    @Override
    protected Object getBody() {
        Map<String, Object> body = new HashMap<>();
        // Read from the common preferences each time the body is built. HashMap gives no fixed key
        // order.
        body.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
        body.put("exposure", exposure);
        return body;
    }
}
