package kr.co.callalin.npaccount.auth.request.model;

/** The optional part of a sign-in / sign-up body: the email the account is known by. */
public class NXToySignInRequestOptionalBody {

    public final String email;

    public NXToySignInRequestOptionalBody(String email) {
        this.email = email;
    }
}
