package com.callalin.platform.stat;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's NXLog events (a log type and its JSON text) to the account server's log
 * endpoint, tagged with the device's UUID. Sending is fire and forget: nothing waits for the
 * answer.
 */
public final class NXPNXLog {

    public static final NXPNXLog INSTANCE = new NXPNXLog();

    private NXPNXLog() {
    }

    public void sendNXLog(final String type, final String log) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyRequest("/nxlog", NXToyResult.class, NXToyRequestTag.SendNXLog.getValue()) {
            @Override
            protected Object getBody() {
                Map<String, String> body = new HashMap<>();
                body.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
                body.put("type", type);
                body.put("log", log);
                return body;
            }
        }, null);
    }
}
