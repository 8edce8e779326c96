/*
 * Carries the firmware URL, signature URL, integer version and optional mandatory date for a
 * firmware download as an Android Parcelable. writeToParcel and the Parcel constructor must use
 * the same field order (string, string, int, long), because Parcel values are read back by
 * position only. CREATOR is what Android uses to rebuild instances.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FirmwareFile implements Parcelable {
    String mFirmwareUrl;
    String mSignatureUrl;
    int mFirmwareVsnInt;
    Date mMandatoryBy;

    public String getFirmwareUrl() {
        return mFirmwareUrl;
    }

    public String getSignatureUrl() {
        return mSignatureUrl;
    }

    public int getFirmwareVsnInt() {
        return mFirmwareVsnInt;
    }

    public Date getMandatoryBy() {
        return mMandatoryBy;
    }

    public FirmwareFile() {
    }

    protected FirmwareFile(Parcel in) {
        mFirmwareUrl = in.readString();
        mSignatureUrl = in.readString();
        mFirmwareVsnInt = in.readInt();
        // -1 marks a missing mandatory date
        final long mandatoryBy = in.readLong();
        mMandatoryBy = mandatoryBy != -1 ? new Date(mandatoryBy) : null;
    }

    public static final Parcelable.Creator<FirmwareFile> CREATOR = new Parcelable.Creator<FirmwareFile>() {
        public FirmwareFile createFromParcel(Parcel in) {
            return new FirmwareFile(in);
        }

        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirmwareUrl);
        dest.writeString(mSignatureUrl);
        dest.writeInt(mFirmwareVsnInt);
        // A missing date is written as -1 so that a primitive long can carry it; the constructor
        // turns -1 back into null.
        dest.writeLong(mMandatoryBy != null ? mMandatoryBy.getTime() : -1L);
    }
}
