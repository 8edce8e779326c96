/*
 * Holds the SDK's process-wide state as one static instance, created by init and dropped by reset.
 * That state is a Toothpick scope owning the shared objects, an EventBus, the preferences manager
 * and the current server environment. init fills the scope in two rounds: first the context,
 * preferences, HTTP client, image loader, user model and scope singletons, then the checkout flow
 * controller, built after the rest. The URL, session and reader helpers all go through Instance(),
 * which throws until init has run. The reader helpers read the selected reader from the user
 * model's checkout preference and derive the connection in use from it.
 */
package com.fenvevo.merchant;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;

import okhttp3.OkHttpClient;
import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;
import toothpick.registries.NoFactoryFoundException;

/**
 * The SDK's state: the event bus, the injection scope with its shared instances, the user
 * preferences and the selected environment. A host app calls {@link #init(Context)} once before
 * it uses {@link com.fenvevo.merchant.api.SumUpAPI}.
 */
public class CoreState {

    /**
     * Name of the private SharedPreferences file bound in the scope; renaming it leaves settings
     * saved earlier behind in the old file.
     */
    private static final String PREFERENCES_NAME = "sumup_sdk";

    /**
     * Null until init runs and again after reset; Instance() throws while it is null.
     */
    private static CoreState sInstance;
    /**
     * Created by init and set to null by reset, so getBus returns null before init and after
     * reset.
     */
    private static EventBus sBus;

    private final Context mContext;
    private final Scope mScope;
    /**
     * Null between the constructor and the point in init where it is built.
     */
    private PreferencesManager mUserPreferences;
    /**
     * Chosen in init from the saved name, or else the first entry of the environments array.
     */
    private Environment mEnvironment;

    private CoreState(Context context) {
        mContext = context;
        // The scope is keyed by this instance, so reset closes it by passing the same object.
        mScope = Toothpick.openScope(this);
    }

    /**
     * Starts the SDK. Later calls keep the state of the first one.
     */
    public static synchronized void init(Context context) {
        // A second call, even with another context, returns here and keeps the first context, bus
        // and scope.
        if (sInstance != null) {
            return;
        }
        // Only the application context is kept, so an activity passed in is not held by the SDK's
        // state.
        final Context appContext = context.getApplicationContext();
        // Events nobody subscribes to are neither logged nor turned into a NoSubscriberEvent.
        sBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
        sInstance = new CoreState(appContext);
        // Runs before anything can format a VAT rate, since VatRate.getAsDisplayString relies on
        // it.
        VatRateHelper.configChanged();

        // The image loader is process-wide; if the host app already set it up, its configuration
        // is kept and reused.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
        }
        // The double braces make an anonymous Module whose instance initializer declares the
        // bindings.
        sInstance.mScope.installModules(new Module() {{
            bind(Context.class).toInstance(appContext);
            bind(SharedPreferences.class).toInstance(appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
            bind(OkHttpClient.class).toInstance(new OkHttpClient());
            bind(ImageLoader.class).toInstance(ImageLoader.getInstance());
            // The one session object; logout and getReaderType both look it up from this scope, so
            // they always see the same user.
            bind(UserModel.class).toInstance(new UserModel());
            // These four are built by the scope on first request and then shared within it until
            // the scope is closed.
            bind(LocationManager.class).singletonInScope();
            bind(ReaderLibManager.class).singletonInScope();
            bind(ReaderQualityIndicatorEventHandler.class).singletonInScope();
            bind(EmvCardReaderController.class).singletonInScope();
        }});
        // Built after the first module is installed, once the scope already holds the context and
        // preferences.
        sInstance.mUserPreferences = new PreferencesManager();

        // A saved name wins; with none saved, the first entry of R.array.environments is the
        // default.
        String environmentName = sInstance.mUserPreferences.getString(PreferencesManager.KEY_ENVIRONMENT_NAME, null);
        if (environmentName == null) {
            environmentName = appContext.getResources().getStringArray(R.array.environments)[0];
        }
        sInstance.mEnvironment = EnvironmentUtil.getEnvironment(environmentName);

        // The controller registers on the bus when it is built, so it is built here, once.
        final CheckoutFlowController checkoutFlowController = new CheckoutFlowController();
        // A second module adds the prebuilt controller to the same scope, so
        // get(CheckoutFlowController.class) returns this object.
        sInstance.mScope.installModules(new Module() {{
            bind(CheckoutFlowController.class).toInstance(checkoutFlowController);
        }});
    }

    /**
     * Drops the SDK's state, so that the next {@link #init(Context)} starts anew.
     */
    static synchronized void reset() {
        // Closing the scope drops the singletons it built. Even with no instance, the other
        // globals below are still cleared.
        if (sInstance != null) {
            Toothpick.closeScope(sInstance);
        }
        sInstance = null;
        sBus = null;
        // State outside the scope is cleared too, so nothing from the old session carries over
        // into the next init.
        rpcManager.reset();
        OrderModel.reset();
        CardReaderManager.destroy();
    }

    public static CoreState Instance() {
        if (sInstance == null) {
            // Calls made before init fail here with a clear message rather than with a
            // NullPointerException somewhere later.
            throw new IllegalStateException("CoreState.init(context) must be called first");
        }
        return sInstance;
    }

    public static EventBus getBus() {
        return sBus;
    }

    /**
     * The instance of the given type from the scope, or null when the scope can't make one.
     */
    public <T> T get(Class<T> clazz) {
        // Only NoFactoryFoundException turns into null; any other error while building an instance
        // still propagates.
        try {
            return mScope.getInstance(clazz);
        } catch (NoFactoryFoundException e) {
            return null;
        }
    }

    public void inject(Object object) {
        // Fills the object's injected members from this scope.
        Toothpick.inject(object, mScope);
    }

    public Context getContext() {
        return mContext;
    }

    public PreferencesManager getUserPreferences() {
        return mUserPreferences;
    }

    public CheckoutFlowController getCheckoutFlowController() {
        return get(CheckoutFlowController.class);
    }

    /**
     * The controller of the card payment, which also keeps the api its requests go to.
     */
    public EmvCardReaderController getPaymentController() {
        // Bound as a scope singleton, so every caller gets the same controller until reset closes
        // the scope.
        return get(EmvCardReaderController.class);
    }

    /**
     * This build is the SDK that a host app embeds.
     */
    public static boolean isSDK() {
        return true;
    }

    public static boolean isProxyMode() {
        return false;
    }

    public boolean isDhlApp() {
        return false;
    }

    /**
     * Receipts are not printed from the SDK.
     */
    public static boolean isPrintingEnabled() {
        return false;
    }

    // Environments

    public void setEnvironment(Environment environment) {
        // The static URL getters see the new environment at once; nothing here writes the saved
        // environment name.
        mEnvironment = environment;
    }

    public String getSelectedEnvironment() {
        return mEnvironment.getName();
    }

    public boolean isProductionEnvironment() {
        // The name is compared exactly, so a custom environment named "Production" counts as
        // non-production.
        return "production".equals(mEnvironment.getName());
    }

    public static String getApiBaseUrl() {
        return Instance().mEnvironment.getApiUrl();
    }

    public static String getApiTriangleUrl() {
        // Returns the same API URL as getApiBaseUrl; the environment has no separate field for it.
        return Instance().mEnvironment.getApiUrl();
    }

    public static String getApiTransactionGatewayUrl() {
        // The environment's EMV URL serves as the transaction gateway address.
        return Instance().mEnvironment.getEmvUrl();
    }

    // Session

    public static void logout() {
        // Clears both the session and the current order; the scope and its other singletons stay
        // as they are.
        Instance().get(UserModel.class).logout();
        OrderModel.Instance().clearOrderPad();
    }

    /**
     * Forgets the saved card reader settings.
     */
    public static void clearCardTerminalSettings() {
        // Each reader's saved address, name, mode and link settings are reset, then the reader
        // library forgets its paired device.
        PreferencesManager preferences = Instance().getUserPreferences();
        preferences.setPinPlusGmxBtSmartAddress(null);
        preferences.setPinPlusAirBtSmartAddress(null);
        preferences.setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX, null);
        preferences.setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR, null);
        preferences.setPinPlusGmxConnectionMode(ConnectionMode.NOT_SET);
        preferences.setPinPlusAirHasPinPad(false);
        preferences.setPaxStoneDefaultMacAddress(null);
        preferences.setLeaveProtectedModeCommand(null);
        preferences.resetManchesterPreferences();
        Instance().get(ReaderLibManager.class).forgetDevice();
    }

    // The card reader, from the merchant's selected checkout preference

    /**
     * The selected reader, or null when the merchant has selected none.
     */
    public static ReaderType getReaderType() {
        // With no details loaded, or no preference selected, this is null, and every reader check
        // below is false.
        CheckoutPreference preference = Instance().get(UserModel.class).getSelectedCheckoutPreference();
        return preference == null ? null : preference.getReaderType();
    }

    public static ConnectionMode getConnectionMode() {
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return ConnectionMode.NOT_SET;
        }
        // CHIPSIG is always CABLE and the PAX reader always BLUETOOTH_SMART; the two PIN+ models
        // use the mode saved in the preferences. For example, PINPLUS_AIR with a saved CABLE mode
        // makes isPinPlusAirUsbSelected true.
        switch (readerType) {
            case CHIPSIG:
                return ConnectionMode.CABLE;
            case PINPLUS_GMX:
                return Instance().getUserPreferences().getPinPlusGmxConnectionMode();
            case PINPLUS_AIR:
                return Instance().getUserPreferences().getPinPlusAirConnectionMode();
            case PAX_STONE_READER:
                return ConnectionMode.BLUETOOTH_SMART;
            default:
                return ConnectionMode.NOT_SET;
        }
    }

    public static boolean isChipSigReaderSelected() {
        return getReaderType() == ReaderType.CHIPSIG;
    }

    public static boolean isPinPlusSelected() {
        // True for either PIN+ model, whatever its connection.
        return getReaderType() == ReaderType.PINPLUS_GMX || getReaderType() == ReaderType.PINPLUS_AIR;
    }

    public static boolean isPinPlusAirSelected() {
        return getReaderType() == ReaderType.PINPLUS_AIR;
    }

    public static boolean isPinPlusAirUsbSelected() {
        return isPinPlusAirSelected() && getConnectionMode() == ConnectionMode.CABLE;
    }

    public static boolean isPinPlusGmxAudioSelected() {
        return getReaderType() == ReaderType.PINPLUS_GMX && getConnectionMode() == ConnectionMode.CABLE;
    }

    public static boolean isPinPlusGMXBtSmartSelected() {
        return getReaderType() == ReaderType.PINPLUS_GMX && getConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
    }

    public static boolean isPinPlusBluetoothReaderSelected() {
        // Unlike isBluetoothReaderSelected, this leaves out the PAX reader, whose mode is always
        // BLUETOOTH_SMART.
        return isPinPlusSelected() && getConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
    }

    public static boolean isBluetoothReaderSelected() {
        // True for the PAX reader and for a PIN+ model saved as Bluetooth Smart.
        return getConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
    }

    /**
     * The SDK wakes a known PIN+ reader over Bluetooth Smart.
     */
    public static boolean isWakeUpPinPlusBtSmartReader() {
        return true;
    }

    /**
     * Whether the selected reader is not one of this SDK's own (the PAX reader of migrated
     * merchants).
     */
    public static boolean isPaylevenReaderType() {
        return getReaderType() == ReaderType.PAX_STONE_READER;
    }

    /**
     * A server environment: its name and the URLs of its APIs. Custom ones are saved to a file.
     */
    public static class Environment implements Serializable {
        /**
         * Fixed so that a saved environment file still reads back; change it only when the fields
         * no longer match.
         */
        private static final long serialVersionUID = 1L;

        private final String mName;
        private final String mApiUrl;
        private final String mEmvUrl;
        private final String mDashboardUrl;
        private final String mPosUrl;
        private final boolean mUseSecureGrpcConnection;
        /**
         * Not final and not set by the constructor, so it is false until setCustom marks the
         * environment as custom.
         */
        private boolean mCustom;

        public Environment(String name, String apiUrl, String emvUrl, String dashboardUrl, String posUrl, boolean useSecureGrpcConnection) {
            mName = name;
            mApiUrl = apiUrl;
            mEmvUrl = emvUrl;
            mDashboardUrl = dashboardUrl;
            mPosUrl = posUrl;
            mUseSecureGrpcConnection = useSecureGrpcConnection;
        }

        public String getName() {
            return mName;
        }

        public String getApiUrl() {
            return mApiUrl;
        }

        public String getEmvUrl() {
            return mEmvUrl;
        }

        public void setCustom(boolean custom) {
            mCustom = custom;
        }
    }
}
