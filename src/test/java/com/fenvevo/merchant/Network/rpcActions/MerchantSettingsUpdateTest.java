/*
 * Checks the merchant VAT-rate update and the checkout-preference choice against the local test
 * server, looking both at what the caller receives and at what the server then stores. Setup logs
 * in as the login screen does and keeps the user details the server returns, so the tests start
 * from the server's VAT rates and preferences.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.app.Activity;
import android.widget.ListView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.stub.server.MerchantAccount;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The merchant's VAT rates and settings saved on the stand-in, as their callers receive the answers.
 */
public class MerchantSettingsUpdateTest extends SdkTestCase {

    private final List<rpcEvent> mAnswers = new ArrayList<>();
    private final RpcEventProgressHelper.RpcEventHandler<rpcEvent> mCaller = mAnswers::add;
    private UserModel mUser;

    /** Logs in as the login screen does: the token, then the details the server gives for it. */
    @Before
    public void logIn() {
        mUser = CoreState.Instance().get(UserModel.class);
        String token = mServer.getMerchant().issueAccessToken();
        // The details request carries the token itself, so it can be posted before the session
        // stores that token.
        rpcManager.Instance().postAction(new rpcActionGetDetails(token), mCaller);
        mUser.setAccessToken(token);
        // awaitAnswer returns the first answer, which here is the details answer.
        mUser.setUserDetails(((rpcEventGetDetails) awaitAnswer()).getUserDetails());
    }

    @Test
    public void sentVatRatesReplaceTheMerchantsAndComeBackWithIds() throws Exception {
        VatRate takeaway = JsonHelperFactory.getParser().parseModel("{\"rate\":10.5,\"description\":\"Takeaway\"}", VatRate.class);

        // Sends the fetched standard rate with its id and a new rate without one; the server
        // replaces the merchant's whole list.
        rpcManager.Instance().postAction(new rpcActionUpdateVats(Arrays.asList(mUser.getVatRate(MerchantAccount.VAT_STANDARD), takeaway)), mCaller);
        rpcEvent answer = awaitAnswer();

        assertTrue(answer instanceof rpcEventGetVats);
        assertFalse(answer.isError());
        JSONArray vats = answer.getResultObject().getJSONArray("vats");
        assertEquals(2, vats.length());
        assertEquals(MerchantAccount.VAT_STANDARD, vats.getJSONObject(0).getInt("id"));
        // The new rate gets id 3, the standard rate keeps its id and 19 percent, and the reduced
        // rate, which was not sent, is gone.
        assertEquals(3, vats.getJSONObject(1).getInt("id"));
        assertEquals(0, new BigDecimal("10.5").compareTo(mServer.getMerchant().getVatRate(3)));
        assertEquals(0, new BigDecimal("19").compareTo(mServer.getMerchant().getVatRate(MerchantAccount.VAT_STANDARD)));
        assertNull(mServer.getMerchant().getVatRate(MerchantAccount.VAT_REDUCED));
    }

    @Test
    public void refusedCheckoutPreferenceKeepsPaymentSettingsOpenAndTheOldSelection() {
        // A preference the server has withdrawn since the details were fetched.
        mUser.getCheckoutPreferences().add(new CheckoutPreference(9, "Withdrawn reader"));
        Activity screen = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();

        choose(screen, 4);
        // The server's refusal shows up as a toast carrying its message.
        waitFor("the server's message", () -> "Unknown checkout preference.".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(screen.isFinishing());
        // Both the session and the server still hold the earlier selection.
        assertEquals(MerchantAccount.PREFERENCE_CHIP_SIGNATURE, mUser.getSelectedCheckoutPreference().getId());
        assertEquals(MerchantAccount.PREFERENCE_CHIP_SIGNATURE, mServer.getMerchant().getSelectedCheckoutPreference().get("id").getAsInt());
    }

    private static void choose(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.payment_settings_list);
        // Clicks with a null view and the adapter's id for that row, which reaches the list's item
        // click listener like a tap.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private rpcEvent awaitAnswer() {
        int count = mAnswers.size();
        waitFor("the server's answer", () -> mAnswers.size() > count);
        return mAnswers.get(count);
    }
}
