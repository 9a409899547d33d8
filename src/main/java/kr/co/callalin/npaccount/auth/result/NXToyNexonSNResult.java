package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The answer of a get-SN request: the member's Nexon SN (number and text), its guid and NPSN, and
 * for an inactive member the member id and type a reactivation needs.
 */
public class NXToyNexonSNResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public NXToyNexonSNResult() {
    }

    public NXToyNexonSNResult(int errorCode, String errorText) {
        super(errorCode, errorText, errorText);
    }

    /** The payload. */
    public static class ResultSet {
        public long nexonSN;
        public String nexonSNString;
        public String memSNUuid;
        public long npSN;
        public String guid;
        public String memberId;
        public int memberType;

        @Override
        public String toString() {
            return "nexonSN=" + nexonSN + " npSN=" + npSN + " guid=" + guid + " memberId=" + memberId;
        }
    }
}
