package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/** The answer of a get-SN by membership id: the SN as text, the NPSN, member id and type. */
public class NXToyGetNexonSNByMembershipIdResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    /** The payload. */
    public static class ResultSet {
        public String memSNUuid;
        public String nexonSN;
        public long npSN;
        public String memberId;
        public int memberType;
    }
}
