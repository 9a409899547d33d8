package com.callalin.pub.bar;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class NXNetworkInfo {
    private final String defaultIPAddress = "0.0.0.0";
    private final String LOOK_UP_URL = "https://lookup.service.example/address";
    private String carrierCode;
    private String carrierName;
    private int connectionType;
    private String deviceIP;

    private boolean needLookUP;

    private boolean needToLookUP() {
        return needLookUP;
    }

    private void finishLookUP() {
        this.needLookUP = false;
    }

    /**
     * When a handler is given, it is called once per call: on the network thread after the lookup,
     * or at once on the caller's thread when no lookup is needed. An error response leaves
     * deviceIP and the lookup flag unchanged.
     */
    private void setDeviceIP(final Context context, final NXReport.ICheckIPAddressHandler handler) {
        if (needToLookUP()) {
            NXNetwork.sendRequest(context,
                    NXNetwork.Methods.GET,
                    LOOK_UP_URL,
                    null,
                    new NXNetwork.CompleteHandler() {
                        @Override
                        public void onResult(NXResponse response) {
                            if (response.getError() == null) {
                                JSONObject node = null;
                                JSONObject data = response.getData();
                                if (data != null) {
                                    // Expects a body shaped like {"result":{"ip":...}}. Without
                                    // "result" or "ip", the previous value stays and the lookup is
                                    // tried again on the next refresh.
                                    node = data.optJSONObject("result");
                                }

                                if (node != null) {
                                    if (node.has("ip")) {
                                        deviceIP = node.optString("ip", defaultIPAddress);
                                    }
                                }

                                // 검색 완료
                                if (!TextUtils.equals(defaultIPAddress, deviceIP)) {
                                    finishLookUP();
                                }
                            }

                            if (handler != null) {
                                handler.onResult();
                            }
                        }
                    });
        } else {
            if (handler != null) {
                handler.onResult();
            }
        }
    }

    NXNetworkInfo(final Context context) {
        this.carrierCode = NXSystemInfo.getCarrierCode(context);
        this.carrierName = NXSystemInfo.getCarrierName(context);
        this.connectionType = NXSystemInfo.getConnectionType(context);
        this.deviceIP = defaultIPAddress;

        // Must be set before setDeviceIP, whose lookup runs only while this flag is true. The
        // handler is null because nothing waits on this first lookup.
        needLookUP = true;

        setDeviceIP(context, null);
    }

    void setCurrentNetworkStatus(Context context, NXReport.ICheckIPAddressHandler handler) {
        this.carrierCode = NXSystemInfo.getCarrierCode(context);
        this.carrierName = NXSystemInfo.getCarrierName(context);
        this.connectionType = NXSystemInfo.getConnectionType(context);

        setDeviceIP(context, handler);
    }

    JSONObject toJsonObject() {
        JSONObject data = new JSONObject();
        try {
            data.put("carrier_code", this.carrierCode);
            data.put("connection_type", this.connectionType);
            data.put("carrier_name", this.carrierName);
            data.put("ip", this.deviceIP);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
