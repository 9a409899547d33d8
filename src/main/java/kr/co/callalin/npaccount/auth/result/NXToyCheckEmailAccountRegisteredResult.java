package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/** Answer of the is-registered request: isRegistered is 1 for an address with an account. */
public class NXToyCheckEmailAccountRegisteredResult extends NXToyResult {

    public ResultSet result;

    public static class ResultSet {
        public int isRegistered;
    }
}
