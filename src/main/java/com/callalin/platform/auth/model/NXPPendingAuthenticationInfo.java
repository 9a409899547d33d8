/*
 * Carries a sign-in the game still has to finish across Android Parcel boundaries such as intents
 * and bundles. writeToParcel flattens the three fields, and CREATOR rebuilds an instance through
 * the protected Parcel constructor.
 */
package com.callalin.platform.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sign-in that the game still has to finish: the provider's authentication info, when a
 * withdrawal in progress expires (0 for none) and the server's result code.
 */
public class NXPPendingAuthenticationInfo implements Parcelable {

    public final NXPProviderAuthenticationInfo providerAuthenticationInfo;
    public final long withdrawExpiresIn;
    public final int errorCode;

    public NXPPendingAuthenticationInfo(NXPProviderAuthenticationInfo providerAuthenticationInfo, long withdrawExpiresIn, int errorCode) {
        this.providerAuthenticationInfo = providerAuthenticationInfo;
        this.withdrawExpiresIn = withdrawExpiresIn;
        this.errorCode = errorCode;
    }

    /**
     * Reads the fields back in the exact order writeToParcel writes them: parcelable, long, int.
     * Reordering one side without the other would misread every field after the change.
     */
    protected NXPPendingAuthenticationInfo(Parcel in) {
        // The nested info is read with its own class's loader so Android can find its CREATOR. A
        // null written by writeParcelable comes back as null.
        providerAuthenticationInfo = in.readParcelable(NXPProviderAuthenticationInfo.class.getClassLoader());
        withdrawExpiresIn = in.readLong();
        errorCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(providerAuthenticationInfo, flags);
        dest.writeLong(withdrawExpiresIn);
        dest.writeInt(errorCode);
    }

    @Override
    public int describeContents() {
        // Neither this object nor the nested info writes file descriptors, so no content flags are
        // reported.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds single instances through the Parcel
     * constructor and sizes arrays for typed-array reads.
     */
    public static final Creator<NXPPendingAuthenticationInfo> CREATOR = new Creator<NXPPendingAuthenticationInfo>() {
        @Override
        public NXPPendingAuthenticationInfo createFromParcel(Parcel in) {
            return new NXPPendingAuthenticationInfo(in);
        }

        @Override
        public NXPPendingAuthenticationInfo[] newArray(int size) {
            return new NXPPendingAuthenticationInfo[size];
        }
    };
}
