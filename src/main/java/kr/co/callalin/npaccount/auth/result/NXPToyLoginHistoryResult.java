package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXPToyLoginHistory;

/** Answer of the login history request: the device's sign-ins, latest first. */
public class NXPToyLoginHistoryResult extends NXToyResult {

    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXPToyLoginHistory> histories = new ArrayList<>();
    }
}
