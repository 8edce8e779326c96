/*
 * Exercises the API's login and payment-settings entry points from a plain host activity. Each
 * test calls the API, rebuilds the screen from the intent it queued on the host, fills it in or
 * taps it, and checks how the screen finishes. assertResult is the shared check: it waits for the
 * screen to finish, then expects the given code both as the result code and as the RESULT_CODE
 * extra, plus a message. logInWithToken gives later steps a session without using the form.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.stub.server.MerchantAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's login and payment settings through SumUpAPI against the stand-in server.
 */
public class SumUpAPIHostTest extends SdkTestCase {

    private static final int REQUEST = 7;

    private Activity mHost;

    @Before
    public void startHost() {
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the login screen as SumUpAPI.openLoginActivity starts it for the host. */
    private Activity openLogin(SumUpLogin login) {
        SumUpAPI.openLoginActivity(mHost, login, REQUEST);
        // The API only queues the intent on the host; next checks that it targets LoginActivity,
        // and the screen is built from it.
        return Robolectric.buildActivity(LoginActivity.class, next(mHost, LoginActivity.class)).setup().get();
    }

    /** The intent the screen started last, checked to be addressed to the given activity. */
    private static Intent next(Activity screen, Class<? extends Activity> target) {
        // Consumes the queued intent; if nothing was started, the call fails on the null intent.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void submit(Activity login, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(MerchantAccount.EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static void assertResult(Activity screen, int resultCode) {
        // Login completes after the server answers, so the screen is polled until it is finishing.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        // The extra's default is 0, so a missing extra passes only when the expected code is 0.
        assertEquals(resultCode, data.getIntExtra(SumUpAPI.Response.RESULT_CODE, 0));
        assertNotNull(data.getStringExtra(SumUpAPI.Response.MESSAGE));
    }

    /** Logs in with a token the stand-in issued, as a host app that keeps its merchant's token. */
    private Activity logInWithToken() {
        String token = mServer.getMerchant().issueAccessToken();
        Activity login = openLogin(SumUpLogin.builder(MerchantAccount.AFFILIATE_KEY).accessToken(token).build());
        assertResult(login, SumUpAPI.Response.ResultCode.SUCCESSFUL);
        return login;
    }

    /**
     * Shared by every successful login: the API must report mServer's merchant with EUR, the
     * affiliate key used and the CHIPSIG reader.
     */
    private static void assertSessionOfTheStandInMerchant() {
        assertTrue(SumUpAPI.isLoggedIn());
        assertEquals(MerchantAccount.MERCHANT_CODE, SumUpAPI.getCurrentMerchant().getMerchantCode());
        assertEquals(SumUpPayment.Currency.EUR, SumUpAPI.getCurrentMerchant().getCurrency());
        assertEquals(MerchantAccount.AFFILIATE_KEY, CoreState.Instance().get(UserModel.class).getAffiliateKey());
        assertEquals(ReaderType.CHIPSIG, CoreState.getReaderType());
    }

    @Test
    public void accessTokenLogsInWithoutTheForm() {
        Activity login = logInWithToken();

        // The email field does not exist, so a token login never showed the form.
        assertNull(login.findViewById(R.id.login_email));
        assertSessionOfTheStandInMerchant();
    }

    @Test
    public void wrongPasswordKeepsTheFormThenTheRightOneLogsIn() {
        Activity login = openLogin(SumUpLogin.builder(MerchantAccount.AFFILIATE_KEY).build());

        submit(login, "wrong");
        // The server's refusal shows as a toast while the screen stays open and logged out, so the
        // second submit reuses the same form.
        waitFor("the server's message", () -> "Invalid e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(SumUpAPI.isLoggedIn());

        submit(login, MerchantAccount.PASSWORD);
        assertResult(login, SumUpAPI.Response.ResultCode.SUCCESSFUL);
        assertSessionOfTheStandInMerchant();
    }

    @Test
    public void refusedAffiliateKeyEndsTheLogin() {
        // A key mServer does not accept; even the right password then ends the login with the
        // affiliate-key error and no session.
        Activity login = openLogin(SumUpLogin.builder("someone-elses-key").build());

        submit(login, MerchantAccount.PASSWORD);

        assertResult(login, SumUpAPI.Response.ResultCode.ERROR_INVALID_AFFILIATE_KEY);
        assertFalse(SumUpAPI.isLoggedIn());
    }

    @Test
    public void loginWhileOneIsActiveIsRefused() {
        logInWithToken();

        // A second login opened while one is active finishes with ERROR_ALREADY_LOGGED_IN without
        // any submit.
        Activity login = openLogin(SumUpLogin.builder(MerchantAccount.AFFILIATE_KEY).build());

        assertResult(login, SumUpAPI.Response.ResultCode.ERROR_ALREADY_LOGGED_IN);
    }

    @Test
    public void backingOutOfTheFormReturnsCancelled() {
        Activity login = openLogin(SumUpLogin.builder(MerchantAccount.AFFILIATE_KEY).build());

        login.onBackPressed();

        // Only the cancelled result code is checked here, not the extras that assertResult checks.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(SumUpAPI.isLoggedIn());
    }

    @Test
    public void choosingAnotherReaderInPaymentSettingsChangesTheReader() {
        logInWithToken();
        SumUpAPI.openPaymentSettingsActivity(mHost, REQUEST);
        // The API starts a loader activity first, which then starts PaymentSettingsActivity; each
        // is built from the intent the previous one queued.
        Activity loader = Robolectric.buildActivity(LoadSumUpPaymentSettingsActivity.class,
                next(mHost, LoadSumUpPaymentSettingsActivity.class)).setup().get();
        Activity settings = Robolectric.buildActivity(PaymentSettingsActivity.class,
                next(loader, PaymentSettingsActivity.class)).setup().get();

        ListView list = settings.findViewById(R.id.payment_settings_list);
        // Row 0 gets an image and is then passed as convertView for row 1, a preference without
        // images. The image must be cleared so a recycled row shows no stale reader image.
        View row = list.getAdapter().getView(0, null, list);
        ((ImageView) row.findViewById(R.id.payment_type_image)).setImageResource(R.drawable.settings_cog); // a reader's image
        row = list.getAdapter().getView(1, row, list); // recycled for a preference without images
        assertNull(((ImageView) row.findViewById(R.id.payment_type_image)).getDrawable());
        // Clicking position 1 picks the PIN+ preference: the screen answers SUCCESSFUL, the reader
        // becomes PINPLUS_GMX, and mServer records that preference as selected.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));

        assertResult(settings, SumUpAPI.Response.ResultCode.SUCCESSFUL);
        assertEquals(ReaderType.PINPLUS_GMX, CoreState.getReaderType());
        assertEquals(MerchantAccount.PREFERENCE_PIN_PLUS, mServer.getMerchant().getSelectedCheckoutPreference().get("id").getAsInt());
    }

    @Test
    public void paymentSettingsWithoutSessionAnswerNotLoggedIn() {
        SumUpAPI.openPaymentSettingsActivity(mHost, REQUEST);
        Activity loader = Robolectric.buildActivity(LoadSumUpPaymentSettingsActivity.class,
                next(mHost, LoadSumUpPaymentSettingsActivity.class)).setup().get();

        // Without a session, the loader itself answers not logged in and never starts the settings
        // screen.
        assertResult(loader, SumUpAPI.Response.ResultCode.ERROR_NOT_LOGGED_IN);
        assertNull(shadowOf(loader).getNextStartedActivity());
    }
}
