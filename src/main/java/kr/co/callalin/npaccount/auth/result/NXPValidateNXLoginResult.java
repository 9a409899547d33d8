package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/** The answer of an NXCom id / password check: for an inactive member, its member id, guid and type. */
public class NXPValidateNXLoginResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    /** The payload. */
    public static class ResultSet {
        public String memberId;
        public String guid;
        public int memberType;
    }
}
