// Stand-in for the payment server: the one test merchant account it knows.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The merchant's credentials, the access tokens issued to it, its business details, settings,
 * checkout preferences and VAT rates. Details are answered in the shape the SDK's UserDetails reads.
 */
public class MerchantAccount {

    public static final String EMAIL = "merchant@stand-in.test";
    public static final String PASSWORD = "stand-in-password";
    public static final String AFFILIATE_KEY = "stand-in-affiliate-key";
    public static final String MERCHANT_CODE = "MSTANDIN1";
    public static final String CURRENCY = "EUR";
    public static final String COUNTRY = "DE";

    /** An access token is accepted for this long after it was issued. */
    public static final long TOKEN_LIFETIME_MS = 12 * 60 * 60 * 1000L;

    /** Checkout preference ids, one per reader type the SDK tells apart by keyword. */
    public static final int PREFERENCE_CHIP_SIGNATURE = 1;
    public static final int PREFERENCE_PIN_PLUS = 2;
    public static final int PREFERENCE_AIR = 3;
    public static final int PREFERENCE_PAX_STONE = 4;

    /** VAT rate ids the account starts with. */
    public static final int VAT_STANDARD = 1;
    public static final int VAT_REDUCED = 2;

    private final Map<String, Long> mTokenIssueTimes = new HashMap<>();
    private final JsonObject mSettings = new JsonObject();
    private final JsonArray mCheckoutPreferences = new JsonArray();
    private JsonArray mVatRates = new JsonArray();
    private int mNextVatId = 1;
    private long mTokenLifetimeMs = TOKEN_LIFETIME_MS;

    MerchantAccount() {
        mSettings.addProperty("sumup_card", true);
        mSettings.addProperty("reader_payment", "on");
        mSettings.addProperty("cash_payment", "on");
        mSettings.addProperty("mobile_payment", "on");
        mSettings.addProperty("manual_entry", "on");
        mSettings.addProperty("tipping", "off");
        mSettings.addProperty("installments", "off");
        mSettings.addProperty("tutorial", "off");
        mSettings.addProperty("virtual_terminal_payment", "unavailable");
        mSettings.addProperty("advanced_mode", "off");
        mSettings.addProperty("barcode_scanner", "unavailable");
        mSettings.addProperty("referral", "unavailable");
        mSettings.addProperty("include_vat", true);
        JsonArray tipRates = new JsonArray();
        tipRates.add(5);
        tipRates.add(10);
        tipRates.add(15);
        mSettings.add("tip_rates", tipRates);
        mSettings.addProperty("checkout_preference_id", PREFERENCE_CHIP_SIGNATURE);
        mSettings.addProperty("printers_unavailable", true);
        mSettings.addProperty("employees_enabled", false);

        // No keyword means the chip & signature reader (ReaderType CHIPSIG).
        mCheckoutPreferences.add(preference(PREFERENCE_CHIP_SIGNATURE, "Chip & Signature reader"));
        mCheckoutPreferences.add(preference(PREFERENCE_PIN_PLUS, "PIN+ reader", "pin+"));
        mCheckoutPreferences.add(preference(PREFERENCE_AIR, "Air reader", "air"));
        mCheckoutPreferences.add(preference(PREFERENCE_PAX_STONE, "Stone reader", "pax-stone"));

        addVatRate("19.00", "Standard rate");
        addVatRate("7.00", "Reduced rate");
    }

    private static JsonObject preference(int id, String title, String... keywords) {
        JsonObject preference = new JsonObject();
        preference.addProperty("id", id);
        preference.addProperty("title", title);
        JsonArray words = new JsonArray();
        for (String keyword : keywords) {
            words.add(keyword);
        }
        preference.add("keywords", words);
        return preference;
    }

    private void addVatRate(String rate, String description) {
        JsonObject vat = new JsonObject();
        vat.addProperty("id", mNextVatId++);
        vat.addProperty("rate", new BigDecimal(rate));
        vat.addProperty("description", description);
        mVatRates.add(vat);
    }

    // ------ access ---------------------------------------------------------------------------

    /**
     * Checks e-mail, password and the calling app's affiliate key ("affiliate": {"key"}, checked
     * only when one is sent) and issues a new access token.
     */
    String login(JsonObject params) throws RpcError {
        String affiliateKey = Json.string(Json.object(params, "affiliate"), "key");
        if (affiliateKey != null) {
            checkAffiliateKey(affiliateKey);
        }
        if (!EMAIL.equalsIgnoreCase(Json.string(params, "email")) || !PASSWORD.equals(Json.string(params, "password"))) {
            throw new RpcError(RpcError.CODE_INVALID_CREDENTIALS, "Invalid e-mail or password.", "auth");
        }
        return issueAccessToken();
    }

    /** A new access token, as a login gives one; tests may use it to skip the login screen. */
    public synchronized String issueAccessToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokenIssueTimes.put(token, System.currentTimeMillis());
        return token;
    }

    public synchronized void setTokenLifetimeMs(long lifetimeMs) {
        mTokenLifetimeMs = lifetimeMs;
    }

    synchronized void checkAccessToken(JsonObject params) throws RpcError {
        String token = Json.string(params, "accesstoken");
        if (token == null) {
            throw new RpcError(RpcError.CODE_TOKEN_MISSING, "Access token missing.", RpcError.ENDPOINT_GENERAL);
        }
        Long issuedAt = mTokenIssueTimes.get(token);
        if (issuedAt == null) {
            throw new RpcError(RpcError.CODE_TOKEN_INVALID, "Invalid access token.", RpcError.ENDPOINT_GENERAL);
        }
        if (System.currentTimeMillis() - issuedAt > mTokenLifetimeMs) {
            throw new RpcError(RpcError.CODE_TOKEN_EXPIRED, "Access token expired.", RpcError.ENDPOINT_GENERAL);
        }
    }

    void checkAffiliateKey(String affiliateKey) throws RpcError {
        if (!AFFILIATE_KEY.equals(affiliateKey)) {
            throw new RpcError(RpcError.CODE_INVALID_AFFILIATE_KEY, "Invalid affiliate key.", "affiliate");
        }
    }

    // ------ details --------------------------------------------------------------------------

    /** The merchant's details as UserDetails reads them. */
    synchronized JsonObject detailsJson() {
        JsonObject user = new JsonObject();
        user.addProperty("email", EMAIL);
        user.addProperty("first_name", "Sam");
        user.addProperty("last_name", "Stand-in");
        user.addProperty("sub_account", false);

        JsonObject currency = new JsonObject();
        currency.addProperty("code", CURRENCY);
        currency.addProperty("description", "Euro");
        JsonObject country = new JsonObject();
        country.addProperty("iso_code", COUNTRY);
        country.addProperty("en_name", "Germany");
        country.add("currency", currency);
        JsonObject category = new JsonObject();
        category.addProperty("code", "5812");
        JsonObject business = new JsonObject();
        business.addProperty("merchant_code", MERCHANT_CODE);
        business.addProperty("business_name", "Stand-in Cafe");
        business.add("country", country);
        business.addProperty("address_line_1", "Teststrasse 1");
        business.addProperty("address_line_2", "");
        business.addProperty("city", "Berlin");
        business.addProperty("post_code", "10115");
        business.add("merchant_category", category);

        JsonObject supportPhone = new JsonObject();
        supportPhone.addProperty("formatted", "+49 30 0000000");
        supportPhone.addProperty("unformatted", "+49300000000");
        JsonObject data = new JsonObject();
        data.add("support_phone", supportPhone);
        data.add("merchant_vat_rates", mVatRates.deepCopy());
        data.add("branding_logos", new JsonArray());

        JsonObject details = new JsonObject();
        details.add("user", user);
        details.add("business", business);
        details.add("settings", mSettings.deepCopy());
        details.add("data", data);
        details.add("checkout_preferences", mCheckoutPreferences.deepCopy());
        return details;
    }

    /**
     * Applies each name/value pair of an updateDetails "settings" object. A checkout preference id
     * must name one of the merchant's preferences.
     */
    public synchronized void updateSettings(JsonObject settings) throws RpcError {
        if (settings == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No settings given.", "user");
        }
        if (settings.has("checkout_preference_id")
                && getCheckoutPreference(settings.get("checkout_preference_id").getAsInt()) == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown checkout preference.", "user");
        }
        for (Map.Entry<String, JsonElement> setting : settings.entrySet()) {
            mSettings.add(setting.getKey(), setting.getValue().deepCopy());
        }
    }

    /**
     * Stores the reader tutorial's "don't show again" switch: on, the tutorial is off for the next
     * checkouts; off, it is on again.
     */
    synchronized void updateTutorial(JsonObject params) throws RpcError {
        if (!Screens.TUTORIAL_SWITCH.equals(Json.string(params, "switch_ref")) || !params.has("switch_value")) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown tutorial switch.", "user");
        }
        mSettings.addProperty("tutorial", params.get("switch_value").getAsBoolean() ? "off" : "on");
    }

    /**
     * Replaces the VAT rates with the list sent; rates without an id get a new one.
     */
    synchronized JsonArray updateVats(JsonArray vats) throws RpcError {
        if (vats == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No VAT rates given.", "vat");
        }
        JsonArray rates = new JsonArray();
        for (JsonElement element : vats) {
            JsonObject vat = element.getAsJsonObject().deepCopy();
            if (!vat.has("id")) {
                vat.addProperty("id", mNextVatId++);
            } else {
                mNextVatId = Math.max(mNextVatId, vat.get("id").getAsInt() + 1);
            }
            vat.addProperty("rate", Json.decimal(vat, "rate"));
            rates.add(vat);
        }
        mVatRates = rates;
        return rates.deepCopy();
    }

    // ------ state for the payment side and for tests -----------------------------------------

    /** The VAT rate in percent for the id, or null when the merchant has none with it. */
    public synchronized BigDecimal getVatRate(int vatId) {
        for (JsonElement vat : mVatRates) {
            if (vat.getAsJsonObject().get("id").getAsInt() == vatId) {
                return Json.decimal(vat.getAsJsonObject(), "rate");
            }
        }
        return null;
    }

    public synchronized JsonObject getSettings() {
        return mSettings.deepCopy();
    }

    /** Whether a feature setting such as "cash_payment" or "tipping" is "on". */
    public synchronized boolean isFeatureOn(String name) {
        return "on".equals(Json.string(mSettings, name));
    }

    public synchronized JsonArray getCheckoutPreferences() {
        return mCheckoutPreferences.deepCopy();
    }

    public synchronized JsonObject getCheckoutPreference(int id) {
        for (JsonElement preference : mCheckoutPreferences) {
            if (preference.getAsJsonObject().get("id").getAsInt() == id) {
                return preference.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    /** The checkout preference the merchant's settings name. */
    public synchronized JsonObject getSelectedCheckoutPreference() {
        return getCheckoutPreference(mSettings.get("checkout_preference_id").getAsInt());
    }
}
