package com.callalin.core.session;

/**
 * The signed-in state the game hands to the account screens as JSON: login type, user id (NPSN)
 * and NP token. A fresh session is not logged in.
 */
public class NXToySession {

    private int type;
    private String userId;
    private String nptoken;

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getNptoken() {
        return nptoken;
    }
}
