/*
 * Models a merchant's account profile. It holds the user identity, the business with address,
 * country, currency and category, feature settings, extra data (support phone, signup, branding
 * logos, campaign, VAT rates), checkout preferences and server-driven description fields. There
 * are no setters apart from setVatRates, and Gson annotations map JSON keys that differ from field
 * names. Many getters replace a missing value on first call with a default (UNAVAILABLE or an
 * empty list) and store it. Plain getters such as getBusiness or getSettings return the field as
 * is and can yield null.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;
import com.fenvevo.merchant.serverdriven.model.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserDetails {
    User mUser;
    Business mBusiness;
    Settings mSettings;
    Data mData;
    List<CheckoutPreference> mCheckoutPreferences;
    /**
     * getDescription substitutes an empty list without storing it, so this field stays null when
     * absent.
     */
    List<Field> mDescription;

    public static class User {
        @SerializedName("email")
        String mEMail;

        @SerializedName("first_name")
        String mFirstName;

        @SerializedName("last_name")
        String mLastName;

        String mCredentialsStone;

        /**
         * Primitive flags read false when the source leaves them out.
         */
        boolean mIsMigratedPaylevenBr;

        boolean mSubAccount;

        public String getStoneCredentials() {
            return mCredentialsStone;
        }

        public boolean isMigratedPaylevenBr() {
            return mIsMigratedPaylevenBr;
        }

        public boolean isSubAccount() {
            return mSubAccount;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getEMail() {
            return mEMail;
        }
    }

    public static class Country {

        /**
         * Two-letter ISO 3166-1 country code for Brazil, kept as a constant for comparing with an
         * ISO code value.
         */
        public static final String ISOCODE_BRAZIL = "BR";
        String mIsoCode;
        String mEnName;
        Currency mCurrency;

        public String getIsoCode() {
            return mIsoCode;
        }

        public String getEnName() {
            return mEnName;
        }

        public Currency getCurrency() {
            return mCurrency;
        }
    }

    public static class Currency {
        String mCode;
        String mDescription;

        public String getCode() {
            return mCode;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    public static class Business {
        String mMerchantCode;
        String mBusinessName;
        Country mCountry;
        @SerializedName("address_line_1")
        String mAddressLine1;
        @SerializedName("address_line_2")
        String mAddressLine2;

        String mCity;
        String mPostCode;

        MerchantCategory mMerchantCategory;

        public String getMerchantCode() {
            return mMerchantCode;
        }

        public String getBusinessName() {
            return mBusinessName;
        }

        public Country getCountry() {
            return mCountry;
        }

        public String getAddressLine1() {
            return mAddressLine1;
        }

        public String getAddressLine2() {
            return mAddressLine2;
        }

        public String getCity() {
            return mCity;
        }

        public String getPostCode() {
            return mPostCode;
        }

        public MerchantCategory getMerchantCategory() {
            return mMerchantCategory;
        }
    }

    public static class MerchantCategory {
        String mCode;

        public String getCode() {
            return mCode;
        }
    }

    public static class Settings {

        /**
         * Plain boolean bound to a differently named JSON key; getCard turns it into ON or OFF.
         */
        @SerializedName("sumup_card")
        boolean mCardEnabled;
        FeatureSetting mMobilePayment;
        FeatureSetting mReaderPayment;
        FeatureSetting mCashPayment;
        FeatureSetting mVirtualTerminalPayment;
        FeatureSetting mAdvancedMode;
        FeatureSetting mManualEntry;
        FeatureSetting mBarcodeScanner;
        FeatureSetting mTipping;
        FeatureSetting mReferral;
        /**
         * Absent booleans stay false, so VAT inclusion, printer unavailability and employees
         * default to off.
         */
        boolean mIncludeVat;
        List<BigDecimal> mTipRates;
        /**
         * Boxed so a missing preference ID is null rather than 0.
         */
        Integer mCheckoutPreferenceId;
        boolean mPrintersUnavailable;
        boolean mEmployeesEnabled;

        public boolean isIncludeVat() {
            return mIncludeVat;
        }

        /**
         * Replaces a missing setting with UNAVAILABLE and stores it. Each FeatureSetting getter
         * below repeats this, so absence from the source means unavailable, not off.
         */
        public FeatureSetting getMobilePayment() {
            if (mMobilePayment == null) {
                mMobilePayment = FeatureSetting.UNAVAILABLE;
            }
            return mMobilePayment;
        }

        public FeatureSetting getReaderPayment() {
            if (mReaderPayment == null) {
                mReaderPayment = FeatureSetting.UNAVAILABLE;
            }
            return mReaderPayment;
        }

        public FeatureSetting getCashPayment() {
            if (mCashPayment == null) {
                mCashPayment = FeatureSetting.UNAVAILABLE;
            }
            return mCashPayment;
        }

        public FeatureSetting getVirtualTerminalPayment() {
            if (mVirtualTerminalPayment == null) {
                mVirtualTerminalPayment = FeatureSetting.UNAVAILABLE;
            }
            return mVirtualTerminalPayment;
        }

        public FeatureSetting getAdvancedMode() {
            if (mAdvancedMode == null) {
                mAdvancedMode = FeatureSetting.UNAVAILABLE;
            }
            return mAdvancedMode;
        }

        public FeatureSetting getManualEntry() {
            if (mManualEntry == null) {
                mManualEntry = FeatureSetting.UNAVAILABLE;
            }
            return mManualEntry;
        }

        public FeatureSetting getBarcodeScanner() {
            if (mBarcodeScanner == null) {
                mBarcodeScanner = FeatureSetting.UNAVAILABLE;
            }
            return mBarcodeScanner;
        }

        public FeatureSetting getReferral() {
            if (mReferral == null) {
                mReferral = FeatureSetting.UNAVAILABLE;
            }
            return mReferral;
        }

        public FeatureSetting getTipping() {
            if (mTipping == null) {
                mTipping = FeatureSetting.UNAVAILABLE;
            }
            return mTipping;
        }

        /**
         * Unlike the other feature getters this never yields UNAVAILABLE: the source is a
         * primitive boolean, so a missing value reads false and gives OFF.
         */
        public FeatureSetting getCard() {
            if (mCardEnabled) {
                return FeatureSetting.ON;
            }
            return FeatureSetting.OFF;
        }

        /**
         * Collections.emptyList is immutable, so adding rates to this default throws
         * UnsupportedOperationException.
         */
        public List<BigDecimal> getTipRates() {
            if (mTipRates == null) {
                mTipRates = Collections.emptyList();
            }
            return mTipRates;
        }

        public Integer getCheckoutPreferenceId() {
            return mCheckoutPreferenceId;
        }

        public boolean isPrintersUnavailable() {
            return mPrintersUnavailable;
        }

        public boolean isEmployeesEnabled() {
            return mEmployeesEnabled;
        }
    }


    /**
     * The stored empty default is immutable, like the tip-rate default.
     */
    public List<CheckoutPreference> getCheckoutPreferences() {
        if (mCheckoutPreferences == null) {
            mCheckoutPreferences = Collections.emptyList();
        }
        return mCheckoutPreferences;
    }

    /**
     * Business, Settings, User and Data are returned as stored, with no default, and may be null.
     */
    public Business getBusiness() {
        return mBusiness;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public User getUser() {
        return mUser;
    }

    public Data getData() {
        return mData;
    }

    public List<Field> getDescription() {
        if (mDescription == null) {
            return Collections.emptyList();
        }

        return mDescription;
    }

    public static class Data {

        SupportPhone mSupportPhone;
        Signup mSignup;
        List<BrandingLogo> mBrandingLogos;
        /**
         * Bound to the JSON key named in the annotation; it is separate from the referral
         * FeatureSetting in Settings.
         */
        @SerializedName("referral")
        Campaign mCampaign;
        @SerializedName("merchant_vat_rates")
        ArrayList<VatRate> mVatRates;


        public SupportPhone getSupportPhone() {
            return mSupportPhone;
        }

        public Signup getSignup() {
            return mSignup;
        }

        public List<BrandingLogo> getBrandingLogos() {

            if (mBrandingLogos == null) {
                mBrandingLogos = Collections.emptyList();
            }
            return mBrandingLogos;
        }

        /**
         * Sorts the given list in place by VatRate's natural order before keeping it, so the
         * caller's list is reordered too. A null argument throws NullPointerException. Rates that
         * arrive any other way keep their incoming order, since getVatRates does not sort.
         */
        public void setVatRates(ArrayList<VatRate> vatRates) {
            Collections.sort(vatRates);
            this.mVatRates = vatRates;
        }

        /**
         * Unlike the other list defaults this stores a mutable ArrayList, so items a caller adds
         * persist in this Data object.
         */
        public ArrayList<VatRate> getVatRates() {
            if (mVatRates == null) {
                mVatRates = new ArrayList<>();
            }
            return mVatRates;
        }

        public Campaign getCampaign() {
            return mCampaign;
        }
    }

    public static class Signup {
        String mLabel;
        boolean mEnforced;
        String mUrl;
        String mSignupFlowType;
        List<VerificationProvider> mIdVerificationProviders;
        /**
         * Fully qualified because a bare Error would resolve to java.lang.Error.
         */
        com.fenvevo.merchant.serverdriven.model.Error.Proposal mProposal;

        public boolean isEnforced() {
            return mEnforced;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getSignupFlowType() {
            return mSignupFlowType;
        }

        /**
         * Returns the field as stored, so it can be null when no providers were given, unlike the
         * defaulted lists elsewhere.
         */
        public List<VerificationProvider> getIdVerificationProviders() {
            return mIdVerificationProviders;
        }

        public com.fenvevo.merchant.serverdriven.model.Error.Proposal getVerificationProposal() {
            return mProposal;
        }
    }

    public static class VerificationProvider {
        String mType;

        public String getType() {
            return mType;
        }
    }

    public static class SupportPhone {
        String mFormatted;
        String mUnformatted;

        public String getFormatted() {
            return mFormatted;
        }

        public String getUnformatted() {
            return mUnformatted;
        }
    }
}
