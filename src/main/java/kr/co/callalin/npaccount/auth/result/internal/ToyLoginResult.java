package kr.co.callalin.npaccount.auth.result.internal;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of a sign-in or sign-up: the account's NPSN and NP token, and when a withdrawal in
 * progress expires (0 for none). A result made on the device (a cancel) has no result set.
 */
public class ToyLoginResult extends NXToyResult {

    public ResultSet result;

    public static class ResultSet {
        public String npsn;
        public String npToken;
        public long withdrawExpiresIn;
    }

    public ToyLoginResult() {
    }

    public ToyLoginResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        super(errorCode, errorText, errorDetail, requestTag);
    }
}
