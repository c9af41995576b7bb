/*
 * Records an authentication that did not complete: the provider info, an error code, and either a
 * withdrawal expiry or two serial numbers, depending on the constructor used. Fields the chosen
 * constructor does not set stay at their default of 0. writeToParcel and the private Parcel
 * constructor must use the same field order. If the nested provider info cannot be read back, a
 * not-logged-in placeholder keeps the non-null contract of getProviderAuthenticationInfo.
 */
package com.callalin.platform.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.toylog.ToyLog;

/**
 * Represents pending authentication information for a provider.
 * This class contains details necessary for handling incomplete authentication processes.
 */
public class NXPPendingAuthenticationInfo implements Parcelable {

    @NonNull
    private NXPProviderAuthenticationInfo providerAuthenticationInfo;

    private int errorCode;

    private int withdrawExpiresIn;

    private long nexonSN;

    private long npsn;


    /**
     * With this constructor nexonSN and npsn remain 0.
     */
    public NXPPendingAuthenticationInfo(@NonNull NXPProviderAuthenticationInfo providerAuthenticationInfo, int withdrawExpiresIn, int errorCode){
        this.providerAuthenticationInfo = providerAuthenticationInfo;
        this.withdrawExpiresIn = withdrawExpiresIn;
        this.errorCode = errorCode;
    }

    /**
     * With this constructor withdrawExpiresIn remains 0.
     */
    public NXPPendingAuthenticationInfo(@NonNull NXPProviderAuthenticationInfo providerAuthenticationInfo, long nexonSN, long npsn, int errorCode){
        this.providerAuthenticationInfo = providerAuthenticationInfo;
        this.nexonSN = nexonSN;
        this.npsn = npsn;
        this.errorCode = errorCode;
    }

    @NonNull
    public NXPProviderAuthenticationInfo getProviderAuthenticationInfo() {
        return providerAuthenticationInfo;
    }
    public int getWithdrawExpiresIn() {
        return withdrawExpiresIn;
    }
    public long getNexonSN() { return nexonSN; }
    public long getNpsn() {
        return npsn;
    }

    public int getErrorCode() {
        return errorCode;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is provider info, errorCode, withdrawExpiresIn, nexonSN, npsn. The
        // reading constructor consumes the values in exactly this order, so swapping two writes on
        // one side only would put each value into the wrong field.
        dest.writeParcelable(providerAuthenticationInfo, flags);
        dest.writeInt(errorCode);
        dest.writeInt(withdrawExpiresIn);
        dest.writeLong(nexonSN);
        dest.writeLong(npsn);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel, delegating to the
     * private constructor.
     */
    public static final Parcelable.Creator<NXPPendingAuthenticationInfo> CREATOR =
            new Parcelable.Creator<NXPPendingAuthenticationInfo>() {
                @Override
                public NXPPendingAuthenticationInfo createFromParcel(Parcel source) {
                    return new NXPPendingAuthenticationInfo(source);
                }

                @Override
                public NXPPendingAuthenticationInfo[] newArray(int size) {
                    return new NXPPendingAuthenticationInfo[size];
                }
            };

    private NXPPendingAuthenticationInfo(Parcel in) {

        NXPProviderAuthenticationInfo pendingAuthInfo =
                in.readParcelable(NXPProviderAuthenticationInfo.class.getClassLoader());
        if (pendingAuthInfo == null) {
            ToyLog.e("Failed to readParcel NXPProviderAuthenticationInfo");
            // The placeholder has LoginTypeNotLogined, an empty id and an empty password. The
            // remaining ints and longs are still read afterwards, so the stream position stays
            // aligned.
            this.providerAuthenticationInfo = new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNotLogined.getValue(), "", "".toCharArray());
        } else {
            this.providerAuthenticationInfo = pendingAuthInfo;
        }
        // These reads follow the nested parcelable in the same order writeToParcel used.
        this.errorCode = in.readInt();
        this.withdrawExpiresIn = in.readInt();
        this.nexonSN = in.readLong();
        this.npsn = in.readLong();
    }
}
