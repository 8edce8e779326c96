/*
 * Holds the affiliate key and optional access token for a login. The builder takes the key up
 * front, the token is chained on, and build() copies both. SumUpAPI.openLoginActivity puts them
 * into the login intent extras.
 */
package com.fenvevo.merchant.api;

public final class SumUpLogin {

    private String mAffiliateKey;
    private String mAccessToken;

    public static Builder builder(final String affiliateKey) {
        return new Builder(affiliateKey);
    }

    private SumUpLogin(final Builder builder) {
        mAffiliateKey = builder.mAffiliateKey;
        mAccessToken = builder.mAccessToken;
    }

    public final String getAffiliateKey() {
        return mAffiliateKey;
    }

    public final String getAccessToken() {
        return mAccessToken;
    }

    public final static class Builder {

        private String mAffiliateKey;
        private String mAccessToken;

        private Builder(final String affiliateKey) {
            mAffiliateKey = affiliateKey;
        }

        /**
         * Left null if never called; returns this for chaining.
         */
        public final Builder accessToken(final String accessToken) {
            mAccessToken = accessToken;
            return this;
        }

        public final SumUpLogin build() {
            return new SumUpLogin(this);
        }
    }
}
