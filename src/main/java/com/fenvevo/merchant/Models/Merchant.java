/*
 * Pairs a merchant code with its currency. Both are set once in the constructor and only read
 * afterwards.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.api.SumUpPayment;

public class Merchant {

    private String mMerchantCode;

    private SumUpPayment.Currency mCurrency;

    public Merchant( final SumUpPayment.Currency currency, final String merchantCode ) {

        mCurrency = currency;
        mMerchantCode = merchantCode;
    }

    public SumUpPayment.Currency getCurrency() {

        return mCurrency;
    }

    public String getMerchantCode() {

        return mMerchantCode;
    }
}
