/*
 * Describes one payment for SumUpAPI.checkout. A Builder collects total, currency, tip, title,
 * receipt contacts, extra key-value info and a skip-success flag, and build() copies them into the
 * payment. prepareIntent then turns the payment's getters into intent extras. Setters check input
 * by logging and keeping the earlier value rather than throwing. The affiliate key is not set on
 * the builder but read from the shared user model when build() runs.
 */
package com.fenvevo.merchant.api;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public final class SumUpPayment {

    private String mAffiliateKey;
    private Currency mCurrency;
    private BigDecimal mTotal;
    private String mTitle;
    private BigDecimal mTip;
    private String mForeignTransactionId;
    private String mReceiptPhoneNumber;
    private String mReceiptEmailAddress;
    private HashMap<String, String> mAdditionalInfo;
    private Boolean mIsSkipSuccess;

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final BigDecimal total, final Currency currency) {
        return new Builder(total, currency);
    }

    private SumUpPayment(final Builder builder) {
        // Read at build time, so the payment carries whatever key the user model held when build()
        // was called.
        mAffiliateKey = CoreState.Instance().get(UserModel.class).getAffiliateKey();
        mForeignTransactionId = builder.mForeignTransactionId;
        mCurrency = builder.mCurrency;
        mTotal = builder.mTotal;
        mTip = builder.mTip;
        mTitle = builder.mTitle;
        mReceiptPhoneNumber = builder.mReceiptPhoneNumber;
        mReceiptEmailAddress = builder.mReceiptEmailAddress;
        mAdditionalInfo = builder.mAdditionalInfo;
        mIsSkipSuccess = builder.mSkipSuccessScreen;
    }

    public final String getAffiliateKey() {
        return mAffiliateKey;
    }

    public final String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    public final Currency getCurrency() {
        return mCurrency;
    }

    public final BigDecimal getTotal() {
        return mTotal;
    }

    public final BigDecimal getTip() {
        return mTip;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getReceiptPhoneNumber() {
        return mReceiptPhoneNumber;
    }

    public final String getReceiptEmailAddress() {
        return mReceiptEmailAddress;
    }

    /**
     * The constructor keeps the builder's map reference, so later addAdditionalInfo calls on the
     * same builder also change this payment's map.
     */
    public final HashMap<String, String> getAdditionalInfo() {
        return mAdditionalInfo;
    }

    public final Boolean isSkipSuccess() {
        return mIsSkipSuccess;
    }

    public enum Currency {

        BGN("BGN"),
        BRL("BRL"),
        CHF("CHF"),
        CLP("CLP"),
        CZK("CZK"),
        DKK("DKK"),
        EUR("EUR"),
        GBP("GBP"),
        HUF("HUF"),
        NOK("NOK"),
        PLN("PLN"),
        RON("RON"),
        SEK("SEK"),
        USD("USD");

        /**
         * getCurrentMerchant matches the server currency code against this value; a code with no
         * matching constant raises AssertionError there.
         */
        private final String mIsoCode;

        Currency(String isoCode) {
            mIsoCode = isoCode;
        }

        public final String getIsoCode() {
            return mIsoCode;
        }
    }

    public final static class Builder {

        private String mForeignTransactionId;
        private BigDecimal mTotal;
        private BigDecimal mTip;
        private Currency mCurrency;
        private String mTitle;
        private String mReceiptPhoneNumber;
        private String mReceiptEmailAddress;
        private HashMap<String, String> mAdditionalInfo;
        private Boolean mSkipSuccessScreen;

        private Builder(final BigDecimal total, final Currency currency) {
            // Goes through total() so the amount is rounded and a null is only logged, while
            // currency is stored directly, so a null currency is accepted here unlike in
            // currency().
            total(total);
            mCurrency = currency;
        }

        /**
         * Leaves total and currency null until their setters are called.
         */
        private Builder() {
        }

        public final SumUpPayment build() {
            return new SumUpPayment(this);
        }

        public final Builder foreignTransactionId(final String foreignTransactionId) {
            // A null id throws NullPointerException here; a 129-char id is logged and the earlier
            // id kept.
            if (foreignTransactionId.length() > 128) {
                Log.e("Foreign transaction id can not exceed 128 chars");
            } else {
                mForeignTransactionId = foreignTransactionId;
            }
            return this;
        }

        public final Builder title(final String title) {
            mTitle = title;
            return this;
        }

        public final Builder total(final BigDecimal total) {
            if (total == null) {
                Log.e("total cannot be null");
            } else {
                // Rounds to cents half-up: 10.005 becomes 10.01, 10.004 becomes 10.00.
                mTotal = total.setScale(2, RoundingMode.HALF_UP);
            }
            return this;
        }

        public final Builder currency(final Currency currency) {
            if (currency == null) {
                Log.e("currency cannot be null");
            } else {
                mCurrency = currency;
            }
            return this;
        }

        public final Builder tip(final BigDecimal tip) {
            if (tip == null) {
                // A null tip keeps any earlier tip, and prepareIntent omits the tip extra if none
                // was set.
                Log.e("tip cannot be null. Skipping");
            } else {
                mTip = tip.setScale(2, RoundingMode.HALF_UP);
            }
            return this;
        }

        public final Builder receiptEmail(final String receiptEmail) {
            mReceiptEmailAddress = receiptEmail;
            return this;
        }

        public final Builder receiptSMS(final String receiptSMS) {
            mReceiptPhoneNumber = receiptSMS;
            return this;
        }

        public final Builder addAdditionalInfo(final String key, final String value) {
            // Created lazily, so getAdditionalInfo stays null when nothing was added and
            // prepareIntent skips the extra; a repeated key overwrites its earlier value.
            if (mAdditionalInfo == null) {
                mAdditionalInfo = new HashMap<>();
            }
            mAdditionalInfo.put(key, value);
            return this;
        }

        public final Builder skipSuccessScreen() {
            // The flag is null until this runs and can only become true, so prepareIntent sends
            // this extra only as true.
            mSkipSuccessScreen = true;
            return this;
        }
    }
}
