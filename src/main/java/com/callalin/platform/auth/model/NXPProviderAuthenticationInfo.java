package com.callalin.platform.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a provider sign-in produced: login type, the provider's id, the password and the email. The
 * password is copied, since callers zero-fill their own array after use.
 */
public class NXPProviderAuthenticationInfo implements Parcelable {

    public final int loginType;
    public final String id;
    public final char[] password;
    public final String email;

    public NXPProviderAuthenticationInfo(int loginType, String id, char[] password, String email) {
        this.loginType = loginType;
        this.id = id;
        this.password = password == null ? null : password.clone();
        this.email = email;
    }

    protected NXPProviderAuthenticationInfo(Parcel in) {
        loginType = in.readInt();
        id = in.readString();
        password = in.createCharArray();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(loginType);
        dest.writeString(id);
        dest.writeCharArray(password);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NXPProviderAuthenticationInfo> CREATOR = new Creator<NXPProviderAuthenticationInfo>() {
        @Override
        public NXPProviderAuthenticationInfo createFromParcel(Parcel in) {
            return new NXPProviderAuthenticationInfo(in);
        }

        @Override
        public NXPProviderAuthenticationInfo[] newArray(int size) {
            return new NXPProviderAuthenticationInfo[size];
        }
    };

    /** Facebook's business token; set by a provider that has one, else null. */
    protected String fbBizToken;

    public int getLoginType() {
        return loginType;
    }

    public String getId() {
        return id;
    }

    public char[] getPasswordChars() {
        return password;
    }

    public String getFbBizToken() {
        return fbBizToken;
    }

    /** Zero-fills the password copy this info holds. */
    public void clearPasswordChars() {
        if (password != null) {
            java.util.Arrays.fill(password, (char) 0);
        }
    }
}
