/*
 * Value object for the most recent transaction: its code, amount, timestamp, integer status and
 * the card's last four digits. Fields are set only through the full constructor and read through
 * getters, and the class is Serializable so it can be passed whole.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class LastTransaction implements Serializable {

    /**
     * The annotation makes Gson read and write this field under the JSON key last_4_digits; the
     * other fields carry no such annotation.
     */
    @SerializedName("last_4_digits")
    private String mLast4Digits;

    private String mTransactionCode;
    private BigDecimal mAmount;
    private Date mTimeStamp;
    private int mStatus;

    /**
     * Leaves every reference field null and status 0, for code that builds the object
     * reflectively.
     */
    public LastTransaction() {
    }

    public LastTransaction(String transactionCode, BigDecimal amount, Date timeStamp, int status, String last4Digits) {
        mTransactionCode = transactionCode;
        mAmount = amount;
        mTimeStamp = timeStamp;
        mStatus = status;
        mLast4Digits = last4Digits;
    }

    public String getTransactionCode() {
        return mTransactionCode;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getLast4Digits() {
        return mLast4Digits;
    }
}
