package kr.co.callalin.npaccount.auth.result.model;

import java.util.List;

/**
 * One sign-in of the login history: the account (NPSN), how it signed in, the member types the
 * account has, its email and when it signed in (ms since the epoch).
 */
public class NXPToyLoginHistory {
    public String npsn;
    public int loginType;
    public List<Integer> memTypes;
    public String email;
    public long loginDate;
    public boolean isTestAccount;
}
