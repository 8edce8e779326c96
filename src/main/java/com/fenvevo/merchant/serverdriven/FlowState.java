package com.fenvevo.merchant.serverdriven;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Fragments.CashCheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one server-driven checkout: the screens the server sent so far, keyed by ref, the
 * readers it allows and the merchant's last transaction. It is saved with the activity's instance
 * state. Screens come from answers of the form {"show_screen": "...", "screens": [...],
 * "readers": [...], "last_transaction": {...}}; later answers add screens and replace those with
 * the same ref.
 */
public class FlowState implements Serializable {

    /**
     * Refs of the screens the app shows itself rather than building them from server data.
     */
    public static final class StaticScreen {
        public static final String SIGNATURE_SCREEN = "signature_screen";
        public static final String CASH_CHECKOUT_SCREEN = "cash_checkout_screen";
        public static final String PAYMENT_SETTINGS_SCREEN = "payment_settings_screen";
        public static final String DASHBOARD_SCREEN = "dashboard_screen";
        public static final String VERIFICATION_SCREEN = "verification_screen";

        private StaticScreen() {
        }
    }

    private static final Map<String, StaticScreenEntry> STATIC_SCREENS = new HashMap<>();

    static {
        STATIC_SCREENS.put(StaticScreen.SIGNATURE_SCREEN, new StaticScreenEntry(SignatureFragment.class, true));
        STATIC_SCREENS.put(StaticScreen.CASH_CHECKOUT_SCREEN, new StaticScreenEntry(CashCheckoutFragment.class, true));
        STATIC_SCREENS.put(StaticScreen.PAYMENT_SETTINGS_SCREEN, new StaticScreenEntry(PaymentSettingsActivity.class));
        STATIC_SCREENS.put(StaticScreen.DASHBOARD_SCREEN, new StaticScreenEntry(DashboardActivity.class));
        // Verification is started from the dashboard, which picks up the verification event.
        STATIC_SCREENS.put(StaticScreen.VERIFICATION_SCREEN, new StaticScreenEntry(DashboardActivity.class));
    }

    private final HashMap<String, Screen> mScreens = new HashMap<>();
    private List<Reader> mReaders;
    private LastTransaction mLastTransaction;

    public FlowState() {
    }

    /**
     * Null for a ref that names no static screen.
     */
    public static StaticScreenEntry getStaticScreenForRef(String screenRef) {
        return STATIC_SCREENS.get(screenRef);
    }

    /**
     * Starts the flow from the server's checkout flow answer, dropping any screens held before.
     *
     * @return the ref of the screen to show first
     */
    public String createScreens(String json) throws JsonParsingException {
        mScreens.clear();
        return addResult(JsonHelperFactory.getParser().parseResult(json));
    }

    /**
     * Adds the screens of a later answer.
     *
     * @return the ref of the screen to show next, or null when the answer cannot be read
     */
    public String addScreens(String json) {
        try {
            return addResult(JsonHelperFactory.getParser().parseResult(json));
        } catch (JsonParsingException e) {
            Log.e("Could not parse screens", e);
            return null;
        }
    }

    private String addResult(RpcResult result) {
        if (result.getScreens() != null) {
            mScreens.putAll(result.getScreenMap());
        }
        if (result.getReaders() != null) {
            mReaders = result.getReaders();
        }
        if (result.getLastTransaction() != null) {
            mLastTransaction = result.getLastTransaction();
        }
        return result.getShowScreen();
    }

    /**
     * The screen's data, or null for an unknown ref.
     */
    public Screen getScreenData(String screenRef) {
        return mScreens.get(screenRef);
    }

    /**
     * A new fragment showing the screen, or null for an unknown ref or a screen type the app does
     * not show.
     */
    public Fragment getScreen(String screenRef) {
        Screen screenData = getScreenData(screenRef);
        if (screenData == null) {
            return null;
        }
        return CheckoutFragmentFactory.createScreenFragment(screenData, this);
    }

    /**
     * The readers the server allows for this checkout; null until an answer lists them.
     */
    public List<Reader> getReaders() {
        return mReaders;
    }

    /**
     * The merchant's last transaction as the server reported it; null when it did not.
     */
    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    /**
     * The amount the order charges, tip included, formatted in the merchant's currency.
     */
    public String getOrderTotal() {
        OrderModel order = OrderModel.Instance();
        return order.formatAmount(order.calculateAmounts().totalAmount());
    }
}
