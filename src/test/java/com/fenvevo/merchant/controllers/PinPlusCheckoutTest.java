/*
 * Runs card checkouts end to end as a host app would: a bare host activity starts the checkout,
 * then the loading screen and the checkout screen are built by hand from the intents each one
 * started, and the card option is clicked. Setup logs a merchant in with a token issued by the
 * test server, selects a checkout preference on that server, and installs the StandInPinPlusReader
 * as the transport factory; teardown removes the factory. Each test reads its outcome from the
 * checkout screen's result code, the server's last recorded transaction, or the reader settings in
 * PreferencesManager. Timers run by idling the main looper, either once for a fixed span or in
 * half-second steps while waiting.
 */
package com.fenvevo.merchant.controllers;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransports;
import com.fenvevo.readerlib.stub.StandInPinPlusReader;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card payments through SumUpAPI.checkout with a PIN+ or Air reader on Bluetooth Smart: the stand-in
 * reader answers behind the transport seam, the stand-in server runs the EMV side. Also the Stone
 * terminal's payment, which the server runs alone.
 */
public class PinPlusCheckoutTest extends SdkTestCase {

    /**
     * rememberReader saves this as the known reader's address. The device that advertise puts in
     * reach has a different address, and that second address is the one the scan tests expect to
     * find saved.
     */
    private static final String READER_ADDRESS = "00:11:22:33:44:55";
    /** A Visa card's chip data: its number (tag 5A), then the status word 90 00. */
    private static final byte[] CARD = {0x5A, 0x08, 0x41, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, (byte) 0x90, 0x00};
    /** The card with two payment applications, each named by a label (tag 50). */
    private static final byte[] CARD_WITH_TWO_APPLICATIONS = concat(new byte[]{0x5A, 0x08, 0x41, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11},
            label("VISA CREDIT"), label("VISA DEBIT"), new byte[]{(byte) 0x90, 0x00});

    /**
     * The factory for this reader is installed before each test and cleared after it, so any card
     * or connection state set on it applies only to the current test.
     */
    private final StandInPinPlusReader mReader = new StandInPinPlusReader();
    private PreferencesManager mPreferences;
    /**
     * Holds the host built by the latest openCheckout call. startForHost names it as the calling
     * activity of each screen it builds.
     */
    private Activity mHost;

    @Before
    public void logInWithPinPlusOverBluetooth() {
        UserModel user = CoreState.Instance().get(UserModel.class);
        user.setAccessToken(mServer.getMerchant().issueAccessToken());
        user.setAffiliateKey(MerchantAccount.AFFILIATE_KEY);
        // Choosing the preference on the server also replaces the local user details with the
        // server's answer; see selectCheckoutPreference.
        selectCheckoutPreference(MerchantAccount.PREFERENCE_PIN_PLUS);

        mPreferences = CoreState.Instance().getUserPreferences();
        mPreferences.setPinPlusGmxConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        Application app = RuntimeEnvironment.getApplication();
        // These shadow settings make the device report Bluetooth support, an enabled adapter and
        // location turned on. The Bluetooth Smart connection mode set above runs under these
        // conditions.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // From here on, the PIN+ transports the SDK creates are answered by mReader.
        PinPlusTransports.setFactory(mReader.asFactory());
    }

    @After
    public void removeReader() {
        // Clearing the factory means the next test's setup starts with no factory left over from a
        // reader that is no longer in use.
        PinPlusTransports.setFactory(null);
    }

    @Test
    public void knownReaderTakesAnApprovedEmvPayment() {
        rememberReader();
        mReader.presentCard(CARD);
        // prepareForCheckout connects in advance. The wait confirms the remembered reader is
        // reached before the payment begins.
        SumUpAPI.prepareForCheckout();
        waitFor("the reader to wake up", mReader::isConnected);

        CheckoutAPIDrivenPageActivity checkout = payByCard("10.00");
        waitFor("the result", checkout::isFinishing);

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, shadowOf(checkout).getResultCode());
        Payments.Transaction transaction = lastTransaction();
        assertEquals(Payments.STATUS_SUCCESSFUL, transaction.status);
        // These are the last four digits of the card number held in CARD.
        assertEquals("1111", transaction.cardLast4Digits);
    }

    /** The new troubleshooting flow times only the Air; a PIN+ that answers in time shows no setup button. */
    @Test
    public void readerThatAnswersInTimeGetsNoSetupButtonOnTheNewTroubleshootingFlow() {
        FeatureUtils.setFeature(FeatureUtils.NEW_TROUBLESHOOTING_FLOW, true);
        rememberReader();

        CheckoutAPIDrivenPageActivity checkout = payByCard("10.00");
        // The test first waits for the payment to be running. It then moves the main looper's
        // clock forward seven seconds, so any timer due within that span runs before the button is
        // checked.
        waitFor("the payment", CoreState.Instance().getPaymentController()::isTransactionRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertEquals(View.GONE, checkout.findViewById(R.id.read_card_setup_button).getVisibility());
    }

    @Test
    public void cardholderPicksTheCardsApplication() {
        rememberReader();
        mReader.presentCard(CARD_WITH_TWO_APPLICATIONS);

        CheckoutAPIDrivenPageActivity checkout = payByCard("10.00");
        ViewGroup applications = awaitApplicationChoice(checkout);
        // There is one row for each label in CARD_WITH_TWO_APPLICATIONS. Clicking index 1 picks
        // the second label, and the server records that label as the application.
        assertEquals(2, applications.getChildCount());
        applications.getChildAt(1).performClick();
        waitFor("the result", checkout::isFinishing);

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, shadowOf(checkout).getResultCode());
        assertEquals("VISA DEBIT", lastTransaction().application);
        assertEquals(Payments.STATUS_SUCCESSFUL, lastTransaction().status);
    }

    @Test
    public void paymentCancelledByTheUserFailsForTheCaller() {
        rememberReader();
        mReader.presentCard(CARD_WITH_TWO_APPLICATIONS);

        CheckoutAPIDrivenPageActivity checkout = payByCard("10.00");
        awaitApplicationChoice(checkout);
        // Pressing back while the application choice is showing brings up a dialog; clicking its
        // positive button confirms the cancel.
        checkout.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test polls for the dismiss button of the failure screen. Clicking it returns the
        // failure result to the host.
        waitFor("the failure screen", () -> checkout.findViewById(R.id.btn_dismiss) != null);
        checkout.findViewById(R.id.btn_dismiss).performClick();

        assertEquals(SumUpAPI.Response.ResultCode.ERROR_TRANSACTION_FAILED, shadowOf(checkout).getResultCode());
        assertEquals(Payments.STATUS_FAILED, lastTransaction().status);
        // The server's record of a cancelled payment holds no card digits.
        assertNull(lastTransaction().cardLast4Digits);
    }

    /**
     * A PIN+ error while connecting makes the presenter try again; on the second retry it scans for
     * readers, keeps the one found and pays with it.
     */
    @Test
    public void lostReaderIsFoundAgainByAScan() {
        // A reader known by name only: the scan looks for any PIN+.
        mPreferences.setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX, "PIN+ old");
        mReader.presentCard(CARD);
        // The advertised device, which offers the GMX service, is placed in scan reach before the
        // checkout starts.
        BluetoothAdapter adapter = advertise(BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID);

        CheckoutAPIDrivenPageActivity checkout = openCheckout("10.00");
        waitFor("the reader to wake up", mReader::isConnected);
        // Making the reader refuse connections before dropping the link causes the next connection
        // attempts to fail. That failure is what drives the retry and then the scan.
        mReader.setConnectable(false);
        mReader.loseLink();
        waitFor("the link to drop", () -> !mReader.isConnected());
        chooseCardPayment(checkout);
        // The scan appears as an active scan on the shadowed LE scanner. Only then is the reader
        // made connectable again, so the payment goes through the device the scan found.
        waitFor("a scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        mReader.setConnectable(true);
        // The clock has to run during this wait, because the scan depends on timers.
        waitWithTheClockFor("the result", checkout::isFinishing);

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, shadowOf(checkout).getResultCode());
        // The saved name and address now belong to the advertised device, replacing the earlier
        // entry that held a name only.
        assertEquals("PIN+ 7F3A", mPreferences.getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX));
        assertEquals("0A:0B:0C:0D:0E:0F", mPreferences.getPinPlusGmxBtSmartAddress());
    }

    /**
     * The Air, chosen in the payment settings, is not set up yet: the setup finds it by a scan for
     * its services and keeps its address, and the payment runs with it.
     */
    @Test
    public void airIsFoundByItsSetupAndTakesThePayment() {
        selectCheckoutPreference(MerchantAccount.PREFERENCE_AIR);
        mReader.presentCard(CARD);
        // No reader is remembered here, so the checkout has to start the setup screen itself.
        advertise(BtSmartAirTransport.AIR_PIN_SERVICE_UUID);

        CheckoutAPIDrivenPageActivity checkout = payByCard("10.00");
        // The setup screen is started for a result. The test builds it from that intent and later
        // passes its result code back to the checkout through callOnActivityResult, as the
        // framework would.
        waitFor("the setup", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        Activity setup = Robolectric.buildActivity(PinPlusSetupActivity.class, started.intent).setup().get();
        waitWithTheClockFor("the Air", setup::isFinishing);
        shadowOf(checkout).callOnActivityResult(started.requestCode, shadowOf(setup).getResultCode(), null);
        waitWithTheClockFor("the result", checkout::isFinishing);

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, shadowOf(checkout).getResultCode());
        assertEquals("0A:0B:0C:0D:0E:0F", mPreferences.getPinPlusAirBtSmartAddress());
        assertEquals("1111", lastTransaction().cardLast4Digits);
    }

    /** The PAX terminal reads the card itself: its payment is started on the gateway's Stone route. */
    @Test
    public void stoneTerminalPaymentIsApproved() {
        // No card is presented to mReader and no reader is remembered, yet the payment is expected
        // to succeed.
        selectCheckoutPreference(MerchantAccount.PREFERENCE_PAX_STONE);

        CheckoutAPIDrivenPageActivity checkout = payByCard("10.00");
        waitFor("the result", checkout::isFinishing);

        assertEquals(SumUpAPI.Response.ResultCode.SUCCESSFUL, shadowOf(checkout).getResultCode());
        assertEquals(Payments.STATUS_SUCCESSFUL, lastTransaction().status);
    }

    /**
     * Posts the settings change and waits for the first answer, which is cast to
     * rpcEventGetDetails. Its user details then replace those of the logged-in user, so the new
     * preference also applies locally. If the first answer is of another type, the cast throws a
     * ClassCastException.
     */
    private void selectCheckoutPreference(int id) {
        List<rpcEvent> answers = new ArrayList<>();
        rpcManager.Instance().postAction(rpcActionUpdateSettings.changeCheckoutPreference(id),
                (RpcEventProgressHelper.RpcEventHandler<rpcEvent>) answers::add);
        waitFor("the merchant's details", () -> !answers.isEmpty());
        CoreState.Instance().get(UserModel.class).setUserDetails(((rpcEventGetDetails) answers.get(0)).getUserDetails());
    }

    /**
     * Waits with the clock running, for the Bluetooth scans' timers.
     */
    private static void waitWithTheClockFor(String what, BooleanSupplier condition) {
        // Before each check of the condition, the main looper's clock moves forward 500 ms, so
        // timers posted there keep firing while the wait continues.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /**
     * Puts a PIN+ within Bluetooth reach, advertising the service as a complete list of 128-bit
     * UUIDs (type 07), little-endian.
     */
    private static BluetoothAdapter advertise(UUID service) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice advertised = adapter.getRemoteDevice("0A:0B:0C:0D:0E:0F");
        shadowOf(advertised).setName("PIN+ 7F3A");
        // The buffer is 18 bytes. The length byte 17 counts the type byte plus the 16 UUID bytes.
        // The low 64 bits are written first and then the high 64 bits, both little-endian, which
        // puts the whole 128-bit UUID in little-endian order.
        byte[] advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        // The result is added to the shadowed LE scanner so that scans can report it, with a
        // signal strength of -60 dBm.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(advertised, ScanRecord.parseFromBytes(advertisement), -60, 0));
        return adapter;
    }

    /**
     * Saves an address and a name, which is the state the tests call a known reader.
     */
    private void rememberReader() {
        mPreferences.setPinPlusGmxBtSmartAddress(READER_ADDRESS);
        mPreferences.setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX, "PIN+ 1");
    }

    /**
     * Starts the checkout as a host app does and picks the card payment; screens started for a
     * result answer the host, as the intents' forwarded result would.
     */
    private CheckoutAPIDrivenPageActivity payByCard(String total) {
        CheckoutAPIDrivenPageActivity checkout = openCheckout(total);
        chooseCardPayment(checkout);
        return checkout;
    }

    private CheckoutAPIDrivenPageActivity openCheckout(String total) {
        // Every call creates a new host, so startForHost always names the host of the latest
        // checkout.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // skipSuccessScreen lets the checkout screen finish after a successful payment without
        // showing a success screen; 1 is the request code the host passes.
        SumUpAPI.checkout(mHost, SumUpPayment.builder(new BigDecimal(total), SumUpPayment.Currency.EUR).skipSuccessScreen().build(), 1);
        // The checkout call started the loading screen from the host, and startForHost builds that
        // screen from the intent.
        LoadSumUpPaymentsActivity load = startForHost(LoadSumUpPaymentsActivity.class, mHost);
        // The intent is only peeked at here; startForHost takes it off the queue on the next line.
        waitFor("the checkout screens", () -> shadowOf(load).peekNextStartedActivity() != null);
        CheckoutAPIDrivenPageActivity checkout = startForHost(CheckoutAPIDrivenPageActivity.class, load);
        waitFor("the payment options", () -> checkout.findViewById(R.id.list_payment_types) != null);
        return checkout;
    }

    private static void chooseCardPayment(Activity checkout) {
        RecyclerView options = checkout.findViewById(R.id.list_payment_types);
        // The RecyclerView has no window to lay it out, so it is measured and laid out by hand.
        // Without this step, findViewHolderForAdapterPosition would find no holder to click.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        // The option at position 0 is clicked as the card payment.
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private <T extends Activity> T startForHost(Class<T> screen, Activity starter) {
        // getNextStartedActivity removes the intent from the starter's queue, so each started
        // screen is built only once.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(starter).getNextStartedActivity());
        // The calling activity is set before setup, so the result this screen sets is read back as
        // its answer to the host.
        shadowOf(controller.get()).setCallingActivity(mHost.getComponentName());
        return controller.setup().get();
    }

    private static ViewGroup awaitApplicationChoice(Activity checkout) {
        waitFor("the application choice", () -> checkout.findViewById(R.id.application_list) != null);
        return checkout.findViewById(R.id.application_list);
    }

    private Payments.Transaction lastTransaction() {
        List<Payments.Transaction> transactions = mServer.getPayments().getTransactions();
        // This throws IndexOutOfBoundsException if the server has recorded no transaction.
        return transactions.get(transactions.size() - 1);
    }

    private static byte[] label(String label) {
        // Builds a label element: tag 0x50, one length byte, then the label's bytes in the
        // platform's default charset. For example, "VISA CREDIT" has 11 characters and makes a
        // 13-byte element. The length has to fit in a single byte.
        return concat(new byte[]{0x50, (byte) label.length()}, label.getBytes());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Parts are copied in the order given. This write overload of ByteArrayOutputStream
            // declares no IOException, so no handling is needed.
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
