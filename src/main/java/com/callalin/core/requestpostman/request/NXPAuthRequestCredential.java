package com.callalin.core.requestpostman.request;

/**
 * The credential of the current session that an auth request carries: the NPSN it is bound to
 * (null for none) and its NP token.
 */
public class NXPAuthRequestCredential {

    public final String npsn;
    public final String npToken;

    public NXPAuthRequestCredential(String npsn, String npToken) {
        this.npsn = npsn;
        this.npToken = npToken;
    }
}
