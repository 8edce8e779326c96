/*
 * Keeps one merchant session in memory: the token that marks it logged in, an optional affiliate
 * key, the server's merchant details and the checkout preference picked from them, plus a shelves
 * model and the API caller's checkout information. Most getters walk the details down to one value
 * and stop at the first missing link, returning null, an empty list or false, so they work before
 * any details arrive. setUserDetails replaces the details and picks the preference again. reset
 * drops only the API information, while logout clears everything and starts fresh shelves and API
 * information.
 */
package com.fenvevo.merchant.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The merchant's session: the access token and affiliate key, the merchant's details as the server
 * sent them, the selected checkout preference, the shelves, and the information that an API caller
 * passed with the current checkout.
 */
public class UserModel {

    /**
     * Its presence alone decides isLoggedIn; clearAccessToken and logout set it back to null.
     */
    private String mAccessToken;
    /**
     * Non-null marks transactions as affiliate ones; logout clears it, as does setting it to null.
     */
    private String mAffiliateKey;
    /**
     * Null until setUserDetails runs, so each derived getter checks for it.
     */
    private UserDetails mUserDetails;
    /**
     * Picked by setUserDetails from the id in the settings; setSelectedCheckoutPreference can
     * replace it with any preference.
     */
    private CheckoutPreference mSelectedCheckoutPreference;
    /**
     * Never null: logout replaces it with a new empty model instead of nulling it.
     */
    private ProductShelvesModel mShelvesModel = new ProductShelvesModel();
    /**
     * Never null either: clearAPIInformation swaps in a new empty object, so a reference taken
     * earlier keeps the old values.
     */
    private APIInformation mAPIInformation = new APIInformation();

    public boolean isLoggedIn() {
        return mAccessToken != null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void clearAccessToken() {
        mAccessToken = null;
    }

    public String getAffiliateKey() {
        return mAffiliateKey;
    }

    public void setAffiliateKey(String affiliateKey) {
        mAffiliateKey = affiliateKey;
    }

    /**
     * A transaction is an affiliate one when the session was opened with an affiliate key.
     */
    public boolean isAffiliateTransaction() {
        return mAffiliateKey != null;
    }

    /**
     * Stores the merchant's details and selects the checkout preference that their settings name.
     */
    public void setUserDetails(UserDetails userDetails) {
        mUserDetails = userDetails;
        // Cleared first, so details with no matching id leave nothing selected from the previous
        // details.
        mSelectedCheckoutPreference = null;
        // With no settings, or no id in them, selectedId stays null and no preference is selected.
        Integer selectedId = userDetails.getSettings() != null ? userDetails.getSettings().getCheckoutPreferenceId() : null;
        // userDetails and its checkout preference list must both be non-null, or this line throws.
        for (CheckoutPreference preference : userDetails.getCheckoutPreferences()) {
            // The loop does not stop at a match, so with duplicate ids the last matching
            // preference in the list is selected.
            if (selectedId != null && preference.getId() == selectedId) {
                mSelectedCheckoutPreference = preference;
            }
        }
    }

    public List<CheckoutPreference> getCheckoutPreferences() {
        // An empty list before any details arrive, so callers can iterate without a null check.
        return mUserDetails == null ? Collections.<CheckoutPreference>emptyList() : mUserDetails.getCheckoutPreferences();
    }

    public CheckoutPreference getSelectedCheckoutPreference() {
        return mSelectedCheckoutPreference;
    }

    public void setSelectedCheckoutPreference(CheckoutPreference preference) {
        mSelectedCheckoutPreference = preference;
    }

    public UserDetails.Business getBusiness() {
        return mUserDetails == null ? null : mUserDetails.getBusiness();
    }

    public String getMerchantCode() {
        return getBusiness() == null ? null : getBusiness().getMerchantCode();
    }

    public String getBusinessName() {
        return getBusiness() == null ? null : getBusiness().getBusinessName();
    }

    private UserDetails.Country getBusinessCountry() {
        return getBusiness() == null ? null : getBusiness().getCountry();
    }

    public String getBusinessCountryCode() {
        return getBusinessCountry() == null ? null : getBusinessCountry().getIsoCode();
    }

    /**
     * The business country's name in the device's language, from its ISO code.
     */
    public String getLocalisedBusinessCountryName() {
        String isoCode = getBusinessCountryCode();
        // A locale with an empty language and only the country, so the name comes in the default
        // locale's language. For example, "DE" gives "Germany" on an English device.
        return isoCode == null ? null : new Locale("", isoCode).getDisplayCountry();
    }

    /**
     * The currency of the merchant's account, as the server names it.
     */
    public String getServerCurrencyCode() {
        UserDetails.Country country = getBusinessCountry();
        // Null when either the country or its currency is missing.
        return country == null || country.getCurrency() == null ? null : country.getCurrency().getCode();
    }

    public boolean getServerSetting_IncludingVat() {
        // False when details or settings are missing, so a merchant without loaded settings reads
        // as not including VAT.
        return mUserDetails != null && mUserDetails.getSettings() != null && mUserDetails.getSettings().isIncludeVat();
    }

    public boolean isPrintingUnavailable() {
        return mUserDetails != null && mUserDetails.getSettings() != null && mUserDetails.getSettings().isPrintersUnavailable();
    }

    private UserDetails.SupportPhone getSupportPhone() {
        return mUserDetails == null || mUserDetails.getData() == null ? null : mUserDetails.getData().getSupportPhone();
    }

    /**
     * The support number to dial.
     */
    public String getSupportPhoneNumber() {
        return getSupportPhone() == null ? null : getSupportPhone().getUnformatted();
    }

    /**
     * The support number as it is shown to the user.
     */
    public String getUserVisibleSupportPhoneNumber() {
        return getSupportPhone() == null ? null : getSupportPhone().getFormatted();
    }

    public List<BrandingLogo> getBrandingLogos() {
        return mUserDetails == null || mUserDetails.getData() == null ? Collections.<BrandingLogo>emptyList() : mUserDetails.getData().getBrandingLogos();
    }

    public ArrayList<VatRate> getVatRates() {
        // Without details this is a new empty list each time, so a caller adding to it stores
        // nothing.
        return mUserDetails == null || mUserDetails.getData() == null ? new ArrayList<VatRate>() : mUserDetails.getData().getVatRates();
    }

    /**
     * The VAT rate with the given id, or null when the merchant has none with it.
     */
    public VatRate getVatRate(int vatId) {
        for (VatRate vatRate : getVatRates()) {
            // Rates without an id are skipped. The Integer unboxes to compare with vatId by value,
            // and the first match is returned: a rate with id 2 matches vatId 2.
            if (vatRate.getId() != null && vatRate.getId() == vatId) {
                return vatRate;
            }
        }
        return null;
    }

    public ProductShelvesModel getShelvesModel() {
        return mShelvesModel;
    }

    public APIInformation APIInformation() {
        return mAPIInformation;
    }

    public void clearAPIInformation() {
        // A new object rather than cleared fields, so nothing the previous caller passed survives.
        mAPIInformation = new APIInformation();
    }

    /**
     * Ends the API caller's checkout: its information is dropped, the session stays.
     */
    public void reset() {
        // The token, details, selection and shelves stay, unlike in logout.
        clearAPIInformation();
    }

    /**
     * Ends the session.
     */
    public void logout() {
        // Every field goes back to how a new UserModel starts.
        mAccessToken = null;
        mAffiliateKey = null;
        mUserDetails = null;
        mSelectedCheckoutPreference = null;
        mShelvesModel = new ProductShelvesModel();
        clearAPIInformation();
    }

    /**
     * What the API caller passed with the current checkout, and where its result goes.
     */
    public static class APIInformation {
        /**
         * False in a new object, so after clearAPIInformation the information reads as not filled
         * in.
         */
        private boolean mApiInformationPopulated;
        private String mCallbackType;
        private String mCallbackActivity;
        private String mCallbackUrl;
        private String mCallbackUrlForSuccess;
        private String mCallbackUrlForFailure;
        private boolean mIsStartedFromOldApi;
        private String mAppId;
        private String mCurrency;
        private String mReceiptEmailAddress;
        private String mReceiptPhoneNumber;
        private String mForeignTransactionId;
        /**
         * Final and only ever added to, so entries last until the whole APIInformation object is
         * replaced.
         */
        private final Map<String, String> mAdditionalInfo = new HashMap<>();

        public boolean isApiInformationPopulated() {
            return mApiInformationPopulated;
        }

        public void setApiInformationPopulated(boolean populated) {
            mApiInformationPopulated = populated;
        }

        public String getCallbackType() {
            return mCallbackType;
        }

        public void setCallbackType(String callbackType) {
            mCallbackType = callbackType;
        }

        public String getCallbackActivity() {
            return mCallbackActivity;
        }

        public void setCallbackActivity(String callbackActivity) {
            mCallbackActivity = callbackActivity;
        }

        public String getCallbackUrl() {
            return mCallbackUrl;
        }

        public void setCallbackUrl(String callbackUrl) {
            mCallbackUrl = callbackUrl;
        }

        public void setCallbackUrls(String callbackUrlForSuccess, String callbackUrlForFailure) {
            mCallbackUrlForSuccess = callbackUrlForSuccess;
            mCallbackUrlForFailure = callbackUrlForFailure;
        }

        public String getCallbackUrlForSuccess() {
            return mCallbackUrlForSuccess;
        }

        public String getCallbackUrlForFailure() {
            return mCallbackUrlForFailure;
        }

        public boolean isStartedFromOldApi() {
            return mIsStartedFromOldApi;
        }

        public void setIsStartedFromOldApi(boolean isStartedFromOldApi) {
            mIsStartedFromOldApi = isStartedFromOldApi;
        }

        public String getAppId() {
            return mAppId;
        }

        public void setAppId(String appId) {
            mAppId = appId;
        }

        public String getCurrency() {
            return mCurrency;
        }

        public void setCurrency(String currency) {
            mCurrency = currency;
        }

        public String getReceiptEmailAddress() {
            return mReceiptEmailAddress;
        }

        public void setReceiptEmailAddress(String receiptEmailAddress) {
            mReceiptEmailAddress = receiptEmailAddress;
        }

        public String getReceiptPhoneNumber() {
            return mReceiptPhoneNumber;
        }

        public void setReceiptPhoneNumber(String receiptPhoneNumber) {
            mReceiptPhoneNumber = receiptPhoneNumber;
        }

        public String getForeignTransactionId() {
            return mForeignTransactionId;
        }

        public void setForeignTransactionId(String foreignTransactionId) {
            mForeignTransactionId = foreignTransactionId;
        }

        public Map<String, String> getAdditionalInfo() {
            // Returns the live map, so changes a caller makes to it show up here.
            return mAdditionalInfo;
        }

        public void addAdditionalInfo(Map<String, String> additionalInfo) {
            // putAll merges the entries, so a key passed again takes the newer value; a null map
            // throws a NullPointerException.
            mAdditionalInfo.putAll(additionalInfo);
        }
    }
}
