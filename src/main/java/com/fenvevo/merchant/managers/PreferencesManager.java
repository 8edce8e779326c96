/*
 * Reads and writes app settings in the SharedPreferences instance obtained from CoreState, giving
 * each setting a fixed key and a default for when it is absent. Writes go two ways: the setKV
 * overloads and clear use commit, which writes synchronously, while setBoolean and most of the
 * later setters use apply, which writes in the background. Referral flags and migrated terminal
 * data are stored per merchant through convertToPerMerchantKey, so their values follow the
 * UserModel currently held by CoreState. The connection mode enum is stored as an ordinal and
 * checked on read, while getPinPlusAirConnectionMode computes its value instead of reading it.
 */
package com.fenvevo.merchant.managers;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.UUID;

import javax.inject.Inject;

public class PreferencesManager {
    /**
     * These three keys are public, so code outside this class reads them through getString, which
     * takes a raw key.
     */
    public static final String KEY_ENVIRONMENT_NAME = "environment_name";
    public static final String KEY_PYTHIA_ENVIRONMENT = "pythia_environment_name";
    public static final String KEY_STONE_ENVIRONMENT = "stone_environment_name";

    private static final String PREFERENCE_USER_NAME = "user.name";
    private static final String PREFERENCE_LAST_LOGGED_IN_MID = "user.lastMid";
    private static final String PREFERENCE_PASSWORD = "user.password";
    private static final String PREFERENCE_PIN_PLUS_GMX_BT_SMART_NAME = "pp.bt_name";
    private static final String PREFERENCE_PIN_PLUS_GMX_BT_SMART_ADDRESS = "pp.bt_address";
    private static final String PREFERENCE_PIN_PLUS_AUDIO_MANCHESTER = "pp.audio_manchester";
    private static final String PREFERENCE_PIN_PLUS_AIR_BT_SMART_NAME = "pp.air_smart_name";
    private static final String PREFERENCE_PIN_PLUS_AIR_BT_SMART_ADDRESS = "pp.air_smart_address";
    private static final String PREFERENCE_PIN_PLUS_CONNECTION_MODE = "pp.connection_mode";
    private static final String PREFERENCE_MANCHESTER_TX = "manchester.tx";
    private static final String PREFERENCE_MANCHESTER_RX = "manchester.rx";
    private static final String PREFERENCE_MANCHESTER_VOICE_REC = "manchester.voice_rec";
    private static final String PREFERENCE_PAX_STONE_MAC_ADDRESS = "pax_stone.mac_address";
    private static final String PREFERENCE_PAX_STONE_NAME = "pax_stone.name";
    private static final String PREFERENCE_PAX_STONE_SERIAL = "pax_stone.serial";
    private static final String PREFERENCE_PIN_PLUS_AIR_HAS_PIN_PAD = "pp.air_has_pinpad";
    private static final String PREFERENCE_PIN_PLUS_BATTERY_LEVEL_LOW_COUNTER = "battery_low_counter";
    private static final String PREFERENCE_PIN_PLUS_WUBLE = "pp.is_wuble";
    private static final String PREFERENCE_PIN_CSR = "pp.is_pincsr";
    private static final String PREFERENCE_PIN_LITE = "pp.is_pinlite";
    private static final String PREFERENCE_IS_THREE_G = "is_three_g";

    private static final String PREFERENCE_LEAVE_PROTECTED_MODE_COMMAND = "pp.protected_cmd";
    private static final String PREFERENCE_MIGRATED_STONE_MERCHANT_FIRST_SESSION = "migrated_stone_merchant.first_session";
    private static final String PREFERENCE_REFERRAL_BUTTON_TAPPED = "referral.button_tapped";
    private static final String PREFERENCE_REFERRAL_BANNER_SEEN = "referral.banner_seen";
    private static final String PREFERENCE_REFERRAL_BANNER_DISMISSED = "referral.banner_dismissed";
    private static final String PREFERENCE_SALES_FORCE_ID = "sales_force.id";
    private static final String PREFERENCE_REFERRAL_BANNER_TAPPED = "referral.banner_tapped";

    private static final String PREFERENCE_COUNTRY = "user.country";
    /**
     * Joined with a permission name to form one key per permission, for example "can_ask_" plus
     * "android.permission.CAMERA".
     */
    private static final String PREFERENCE_CAN_ASK_PERMISSION_PREFIX = "can_ask_";

    /**
     * getDeviceUUID delegates to this factory on every call, so this class keeps no UUID of its
     * own.
     */
    protected final Utils.DeviceUuidFactory mDeviceUUID;
    private final SharedPreferences mPreferences;

    @Inject
    BluetoothHelper mBluetoothHelper;

    /**
     * Injection runs first, so mBluetoothHelper is set before anything else in the object can use
     * it. The SharedPreferences instance is then fetched from the same CoreState container.
     */
    public PreferencesManager() {
        CoreState.Instance().inject(this);
        mPreferences = CoreState.Instance().get(SharedPreferences.class);
        mDeviceUUID = new Utils.DeviceUuidFactory();
    }

    public void clear() {
        // Removes every key, including per-merchant entries, feature flags and permission flags,
        // and commits synchronously.
        mPreferences.edit().clear().commit();
    }

    public UUID getDeviceUUID() {
        return mDeviceUUID.getDeviceUuid();
    }

    public String getEmailAddress() {
        return mPreferences.getString(PREFERENCE_USER_NAME, null);
    }
    public String getHashedPassword() {
        return mPreferences.getString(PREFERENCE_PASSWORD, null);
    }
    public String getString(String key, String default_value) {
        return mPreferences.getString(key, default_value);
    }

    public boolean getBoolean(String key, boolean default_value) {
        return mPreferences.getBoolean(key, default_value);
    }

    /**
     * Uses apply, unlike setKV(String, boolean), which commits, so this write may not yet be on
     * disk when the method returns.
     */
    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int default_value) {
        return mPreferences.getInt(key, default_value);
    }

    public void setUserName(String username) {
        setKV(PREFERENCE_USER_NAME, username);
    }


    public String getLastLoggedInMerchantCode() {
        return mPreferences.getString(PREFERENCE_LAST_LOGGED_IN_MID, null);
    }

    public void setLastLoggedInMerchantCode(String merchantCode) {
        setKV(PREFERENCE_LAST_LOGGED_IN_MID, merchantCode);
    }

    /**
     * Only the SHA-256 digest from jsonUtil is stored. A null or empty password stores null, which
     * removes the entry, so getHashedPassword then returns null.
     */
    public void setPassword(String password) {
        String hashedPassword = null;
        if (!TextUtils.isEmpty(password)) {
            hashedPassword = jsonUtil.sha256(password);
        }
        setKV(PREFERENCE_PASSWORD, hashedPassword);
    }

    /**
     * Stores the value as given, without hashing, for callers that already hold a digest. Passing
     * it to setPassword instead would hash it a second time.
     */
    public void setHashedPassword(String hashedPassword) {
        setKV(PREFERENCE_PASSWORD, hashedPassword);
    }

    public String getPinPlusGmxBtSmartAddress() {
        return mPreferences.getString(PREFERENCE_PIN_PLUS_GMX_BT_SMART_ADDRESS, null);
    }

    public void setPinPlusGmxBtSmartAddress(String bluetoothSmartDeviceAddress) {
        setKV(PREFERENCE_PIN_PLUS_GMX_BT_SMART_ADDRESS, bluetoothSmartDeviceAddress);
    }

    public String getPinPlusAirBtSmartAddress() {
        return mPreferences.getString(PREFERENCE_PIN_PLUS_AIR_BT_SMART_ADDRESS, null);
    }

    public void setPinPlusAirBtSmartAddress(String btSmartAddress) {
        setKV(PREFERENCE_PIN_PLUS_AIR_BT_SMART_ADDRESS, btSmartAddress);
    }

    public void setPinPlusGmxConnectionMode(ConnectionMode connectionMode) {
        // Stores the ordinal, so reordering ConnectionMode's constants changes what existing
        // stored values mean. A null mode throws NullPointerException here.
        setKV(PREFERENCE_PIN_PLUS_CONNECTION_MODE, connectionMode.ordinal());
    }

    public ConnectionMode getPinPlusGmxConnectionMode() {
        // Falls back to NOT_SET when nothing is stored, or when the stored ordinal is past the
        // last constant. For example, a stored 7 with four constants reads as NOT_SET.
        int ordinal = mPreferences.getInt(PREFERENCE_PIN_PLUS_CONNECTION_MODE, ConnectionMode.NOT_SET.ordinal());
        if (ordinal >= ConnectionMode.values().length) {
            ordinal = ConnectionMode.NOT_SET.ordinal();
        }

        return ConnectionMode.values()[ordinal];
    }

    /**
     * Nothing is read from preferences here and there is no matching setter. The result depends
     * only on the app flavour and the device's BLE support.
     */
    public ConnectionMode getPinPlusAirConnectionMode() {
        // DHL app on devices without BLE support uses a cable connection
        if (CoreState.Instance().isDhlApp() && !mBluetoothHelper.isBTLECapable()) {
            return ConnectionMode.CABLE;
        }
        return ConnectionMode.BLUETOOTH_SMART;
    }

    public void setPinPlusAirHasPinPad(boolean hasPinPad) {
        setKV(PREFERENCE_PIN_PLUS_AIR_HAS_PIN_PAD, hasPinPad);
    }

    public boolean getPinPlusAirHasPinPad() {
        return mPreferences.getBoolean(PREFERENCE_PIN_PLUS_AIR_HAS_PIN_PAD, false);
    }

    public void setIsThreeG(boolean isThreeG) {
        setKV(PREFERENCE_IS_THREE_G, isThreeG);
    }

    public boolean isThreeG() {
        return mPreferences.getBoolean(PREFERENCE_IS_THREE_G, false);
    }

    public String getPinPlusBluetoothDeviceName(ReaderType readerType) {
        String preferenceKeyName = getKeyForPinPlusBluetoothDeviceName(readerType);
        return mPreferences.getString(preferenceKeyName, null);
    }

    public void setPinPlusBluetoothDeviceName(ReaderType readerType, String value) {
        String preferenceKeyName = getKeyForPinPlusBluetoothDeviceName(readerType);
        setKV(preferenceKeyName, value);
    }

    private static String getKeyForPinPlusBluetoothDeviceName(ReaderType readerType) {
        // Only the GMX and Air reader types have a name key. Every other type throws
        // IllegalStateException in both the getter and the setter.
        switch (readerType) {
            case PINPLUS_GMX:
                return PREFERENCE_PIN_PLUS_GMX_BT_SMART_NAME;
            case PINPLUS_AIR:
                return PREFERENCE_PIN_PLUS_AIR_BT_SMART_NAME;
            default:
                throw new IllegalStateException("Not such key for reader type: " + readerType);
        }
    }

    public int getPinPlusBatteryLevelLowCounter() {
        // Defaults to 0 when no counter has been stored.
        return getInt(PREFERENCE_PIN_PLUS_BATTERY_LEVEL_LOW_COUNTER, 0);
    }

    public void setPinPlusBatteryLevelLowCounter(int count) {
        setKV(PREFERENCE_PIN_PLUS_BATTERY_LEVEL_LOW_COUNTER, count);
    }

    public void setPinPlusIsWubleReader(boolean isWuble) {
        setKV(PREFERENCE_PIN_PLUS_WUBLE, isWuble);
    }


    public boolean getPinPlusIsWubleReader() {
        return mPreferences.getBoolean(PREFERENCE_PIN_PLUS_WUBLE, false);
    }

    public void setPinPlusIsPinCSRReader(boolean isPincsr) {
        setKV(PREFERENCE_PIN_CSR, isPincsr);
    }

    public boolean getPinPlusIsPinCSRReader() {
        return mPreferences.getBoolean(PREFERENCE_PIN_CSR, false);
    }

    public boolean getPinPlusIsPinLiteReader() {
        return mPreferences.getBoolean(PREFERENCE_PIN_LITE, false);
    }

    public void setPinPlusIsPinLiteReader(boolean isPinLite) {
        setKV(PREFERENCE_PIN_LITE, isPinLite);
    }


    public void setKV(String key, String value) {
        // commit writes synchronously on the calling thread. Passing a null value removes the key,
        // per the SharedPreferences.Editor contract.
        mPreferences.edit().putString(key, value).commit();
    }

    public void setKV(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Also used for enum ordinals and the battery counter. Each call is its own commit, so
     * multi-field setters are not atomic.
     */
    public void setKV(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void setManchesterPreferences(ManchesterPreferences result) {
        // Three separate commits, so a failure partway through can leave the divider and voice
        // settings out of step.
        setKV(PREFERENCE_MANCHESTER_RX, result.getRxDivider());
        setKV(PREFERENCE_MANCHESTER_TX, result.getTxDivider());
        setKV(PREFERENCE_MANCHESTER_VOICE_REC, result.isUseVoiceRec());
    }

    public ManchesterPreferences getManchesterPreferences() {
        // When a key is missing, the defaults are 20 for both dividers and true for voice
        // recognition.
        int rx = mPreferences.getInt(PREFERENCE_MANCHESTER_RX, 20);
        int tx = mPreferences.getInt(PREFERENCE_MANCHESTER_TX, 20);
        boolean useVoiceRec = mPreferences.getBoolean(PREFERENCE_MANCHESTER_VOICE_REC, true);
        return new ManchesterPreferences(rx, tx, useVoiceRec);
    }

    public void resetManchesterPreferences() {
        // A null literal can only match the String overload, so these calls remove the divider
        // keys rather than store a value. The next getManchesterPreferences therefore returns (20,
        // 20, true).
        setKV(PREFERENCE_MANCHESTER_RX, null);
        setKV(PREFERENCE_MANCHESTER_TX, null);
        setKV(PREFERENCE_MANCHESTER_VOICE_REC, true);
    }

    public boolean wasReferralButtonTapped() {
        // The key is suffixed with the current merchant code, so a flag set before any UserModel
        // exists is stored under the bare key and is not found once a merchant is present.
        return mPreferences.getBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BUTTON_TAPPED), false);
    }

    public void setWasReferralButtonTapped(boolean wasTapped) {
        mPreferences.edit()
                .putBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BUTTON_TAPPED), wasTapped)
                .apply();
    }

    public boolean wasReferralBannerSeen() {
        return mPreferences.getBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_SEEN), false);
    }

    public void setWasReferralBannerSeen(boolean wasMarkedAsSeen) {
        mPreferences.edit()
                .putBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_SEEN), wasMarkedAsSeen)
                .apply();
    }

    public boolean wasReferralBannerDismissed() {
        return mPreferences.getBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_DISMISSED), false);
    }

    public void setWasReferralBannerDismissed(boolean wasDismissed) {
        mPreferences.edit()
                .putBoolean(convertToPerMerchantKey(PREFERENCE_REFERRAL_BANNER_DISMISSED), wasDismissed)
                .apply();
    }

    public String getPaxStoneDefaultMacAddress() {
        return mPreferences.getString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_MAC_ADDRESS), null);
    }

    public void setPaxStoneDefaultMacAddress(String btSmartAddress) {
        mPreferences.edit()
                .putString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_MAC_ADDRESS), btSmartAddress)
                .apply();
    }

    public String getMigratedPaxStoneName() {
        return mPreferences.getString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_NAME), null);
    }

    public void setMigratedPaxStoneName(String paxStoneName) {
        mPreferences.edit()
                .putString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_NAME), paxStoneName)
                .apply();
    }

    public String getMigratedPaxStoneSerial() {
        return mPreferences.getString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_SERIAL), null);
    }

    public void setMigratedPaxStoneSerial(String serial) {
        mPreferences.edit()
                .putString(convertToPerMerchantKey(PREFERENCE_PAX_STONE_SERIAL), serial)
                .apply();
    }

    public String getLeaveProtectedModeCommand() {
        return mPreferences.getString(PREFERENCE_LEAVE_PROTECTED_MODE_COMMAND, null);
    }

    public void setLeaveProtectedModeCommand(String cmd) {
        mPreferences.edit()
                .putString(PREFERENCE_LEAVE_PROTECTED_MODE_COMMAND, cmd)
                .apply();
    }

    public boolean isMigratedStoneMerchantFirstSession() {
        return mPreferences.getBoolean(PREFERENCE_MIGRATED_STONE_MERCHANT_FIRST_SESSION, false);
    }

    public void setIsMigratedStoneMerchantFirstSession(boolean isFirstSession) {
        mPreferences.edit()
                .putBoolean(PREFERENCE_MIGRATED_STONE_MERCHANT_FIRST_SESSION, isFirstSession)
                .apply();
    }

    public boolean getFeatureFlag(String featureFlagName) {
        // The flag name is used as the raw key, so it shares a namespace with every other key in
        // this file. An unknown flag reads as false.
        return mPreferences.getBoolean(featureFlagName, false);
    }

    public void setFeatureFlag(String featureFlagName, boolean value) {
        mPreferences.edit()
                .putBoolean(featureFlagName, value)
                .apply();
    }

    public String getSalesForceId() {
        return mPreferences.getString(PREFERENCE_SALES_FORCE_ID, null);
    }

    public void setSalesForceId(String salesForceId) {
        mPreferences.edit()
                .putString(PREFERENCE_SALES_FORCE_ID, salesForceId)
                .apply();
    }

    /**
     * Appends the current merchant code to the key; returns the key unchanged when no user is available.
     */
    private String convertToPerMerchantKey(String key) {
        // For example, key "pax_stone.serial" with merchant code "ABC" becomes
        // "pax_stone.serial#ABC". If the merchant code is null, String.format writes "null" as the
        // suffix.
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        if (userModel == null) {
            return key;
        }
        return String.format("%s#%s", key, userModel.getMerchantCode());
    }

    public boolean hasTerminalMigrationData() {
        // Both values are read through per-merchant keys, so the answer depends on which merchant
        // CoreState currently holds.
        return getMigratedPaxStoneSerial() != null || getPaxStoneDefaultMacAddress() != null;
    }

    public String getCountry() {
        return mPreferences.getString(PREFERENCE_COUNTRY, null);
    }

    public void setCountry(String countryCode) {
        mPreferences.edit()
                .putString(PREFERENCE_COUNTRY, countryCode)
                .apply();
    }

    public boolean canAskPermission(String permission) {
        // Defaults to true, so a permission never recorded may still be asked for.
        return mPreferences.getBoolean(PREFERENCE_CAN_ASK_PERMISSION_PREFIX + permission, true);
    }

    public void setCanAskPermission(String permission, boolean canAsk) {
        mPreferences.edit()
                .putBoolean(PREFERENCE_CAN_ASK_PERMISSION_PREFIX + permission, canAsk)
                .apply();
    }

    public void setDeepLinkString(String deepLinkString) {
        // Stored under the literal key "dl" with apply. getDeepLinkString returns null until a
        // value is set.
        mPreferences
                .edit()
                .putString("dl", deepLinkString)
                .apply();
    }

    public String getDeepLinkString() {
        return mPreferences.getString("dl", null);
    }
}
