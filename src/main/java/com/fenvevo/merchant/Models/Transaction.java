/*
 * Carries a transaction's result fields between Android components as a Parcelable. It has getters
 * and no setters, so in this class values come in only through the parcel constructor.
 * writeToParcel and that constructor must handle the fields in the same order, and CREATOR
 * rebuilds instances from a parcel.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {
    String mTxCode;
    Boolean mTxResult;
    String mExternalReference;
    TransactionInfo mInfo;
    String mUrl;
    String mMcc;
    String mSoftDescriptor;

    public String getTxCode() {
        return mTxCode;
    }

    public String getExternalReference() {
        return mExternalReference;
    }

    public String getMcc() {
        return mMcc;
    }

    public String getSoftDescriptor() {
        return mSoftDescriptor;
    }

    public Boolean getTxResult() {
        return mTxResult;
    }

    public TransactionInfo getTxInfo() {
        return mInfo;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "txCode='" + mTxCode + '\'' +
                ", txResult=" + mTxResult +
                ", info=" + mInfo +
                ", url=" + mUrl +
                '}';
    }

    protected Transaction(Parcel in) {
        mTxCode = in.readString();
        byte txResultByte = in.readByte();
        // Decodes the tri-state byte written below: 2 means null, 0 means false, and any other
        // value means true.
        mTxResult = txResultByte == 2 ? null : txResultByte != 0;
        // Read with TransactionInfo's class loader so that the nested value can be rebuilt.
        mInfo = (TransactionInfo) in.readValue(TransactionInfo.class.getClassLoader());
        mUrl = in.readString();
        mExternalReference = in.readString();
        mMcc = in.readString();
        mSoftDescriptor = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTxCode);
        if (mTxResult == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (mTxResult ? 1 : 0));
        }
        // The order from here down must match the reads in the constructor, or fields will land in
        // the wrong places.
        dest.writeValue(mInfo);
        dest.writeString(mUrl);
        dest.writeString(mExternalReference);
        dest.writeString(mMcc);
        dest.writeString(mSoftDescriptor);
    }

    /**
     * Required by Parcelable. newArray only allocates the array and leaves every slot null.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
