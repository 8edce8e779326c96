/*
 * Exercises the upkeep of a PIN+ reader on an audio cable: detection, firmware upload,
 * link-quality logs, speed negotiation, the setup and troubleshooting screens, and the start and
 * stop of the Bluetooth Smart scanner. Setup installs the StandInPinPlusReader as the transport
 * factory, selects the PIN+ preference from the server's own data, resets FirmwareUpdateInfoModel,
 * and registers the test on the event bus. onEvent then keeps each posted event in mEvents, where
 * lastEvent searches for it. Two more subscribers take the place of the upload screen, so once the
 * firmware upload starts it advances by events alone. Detection has to follow a fixed order: plug
 * in the cable, detect the reader, then request its device info.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.controllers.PinPlusFirmwareFileLoadController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransports;
import com.fenvevo.readerlib.stub.StandInPinPlusReader;
import com.fenvevo.stub.server.MerchantAccount;
import com.fenvevo.stub.server.Payments;
import com.fenvevo.stub.server.SpeedNegotiationConfigs;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Looking after the PIN+ reader: firmware updates, the audio link's speed, quality logging and the
 * setup screens, with the stand-in PIN+ and the stand-in server.
 */
public class PinPlusReaderCareTest extends SdkTestCase {

    /**
     * onEvent and lastEvent both synchronize on this list, because events are added on the main
     * thread while the tests' waits read them.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private final StandInPinPlusReader mReader = new StandInPinPlusReader();
    /**
     * Only the firmware test sets this, before the upload starts. The two upload subscribers call
     * it, so an event of their types posted while it is unset would throw a NullPointerException.
     */
    private PinPlusFirmwareFileLoadController mLoader;

    @Before
    public void selectPinPlusOnCable() throws Exception {
        UserModel user = CoreState.Instance().get(UserModel.class);
        user.setAccessToken(mServer.getMerchant().issueAccessToken());
        // The preference is parsed from the server's own JSON for the PIN+ preference, so the
        // local choice matches the server's without a network call.
        user.setSelectedCheckoutPreference(JsonHelperFactory.getParser().parseModel(
                mServer.getMerchant().getCheckoutPreference(MerchantAccount.PREFERENCE_PIN_PLUS).toString(), CheckoutPreference.class));
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        PinPlusTransports.setFactory(mReader.asFactory());
        // The model is cleared before each test, because the firmware test waits for
        // isUpdateAvailable to change.
        FirmwareUpdateInfoModel.reset();
        CoreState.getBus().register(this);
    }

    @After
    public void unplug() {
        // This unregister pairs with the register call in setup; without it the bus would keep
        // delivering events to a finished test instance.
        CoreState.getBus().unregister(this);
        PinPlusTransports.setFactory(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    /** Drives the upload as its screen would: the binary once the signature is in, then block by block. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignatureLoaded(PrepareFileLoadResultEvent event) {
        mLoader.uploadBinary(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockLoaded(LoadFileResultEvent event) {
        // Each loaded block asks the loader for the next one; the loader's result callback reports
        // when the upload ends.
        mLoader.onFileBlockLoaded();
    }

    private <T> T lastEvent(Class<T> type) {
        synchronized (mEvents) {
            // The search runs from the newest event back, so for a repeated type it returns the
            // latest instance. It returns null when no event of that type has arrived.
            for (int i = mEvents.size() - 1; i >= 0; i--) {
                if (type.isInstance(mEvents.get(i))) {
                    return type.cast(mEvents.get(i));
                }
            }
        }
        return null;
    }

    private ReaderLibManager plugInAudioCable() {
        ReaderLibManager readerLib = CoreState.Instance().get(ReaderLibManager.class);
        readerLib.installHotPlugListener();
        // A sticky ACTION_HEADSET_PLUG broadcast with state 1 and microphone 1 reports a headset
        // with a microphone plugged in. Because it is sticky, it also reaches receivers registered
        // after it was sent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        waitFor("the plugged cable", readerLib::isDevicePluggedIn);
        return readerLib;
    }

    private PinPlusReaderDevice detectReaderAndReadItsInfo() {
        // Detection reports through a CardReaderReadyEvent on the bus. The device info, requested
        // next, reports through a PinPlusDeviceInfoEvent.
        plugInAudioCable().detectCardReader(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE);
        waitFor("the reader", () -> lastEvent(CardReaderReadyEvent.class) != null);
        PinPlusReaderDevice device = (PinPlusReaderDevice) lastEvent(CardReaderReadyEvent.class).getDevice();
        device.deviceInfo();
        waitFor("the reader's info", () -> lastEvent(PinPlusDeviceInfoEvent.class) != null);
        return device;
    }

    @Test
    public void firmwareUpdateIsOfferedForTheReadersVersionAndUploadedBlockByBlock() throws Exception {
        PinPlusReaderDevice device = detectReaderAndReadItsInfo();
        // The check uses the info just read from the reader, so the server is asked about that
        // reader's version.
        PinPlusReaderHelper.checkForFirmwareUpdates(device.getDeviceInfo());
        waitFor("the update info", () -> FirmwareUpdateInfoModel.Instance().isUpdateAvailable());

        // The model is turned back into JSON to read the first file's two URLs. The test then
        // downloads the binary and its signature itself.
        JSONObject file = new JSONObject(JsonHelperFactory.getParser().toJsonString(
                FirmwareUpdateInfoModel.Instance().getFirmwareInfo())).getJSONArray("files").getJSONObject(0);
        byte[] binary = NetworkUtils.downloadFile(file.getString("firmware_url")).body().bytes();
        byte[] signature = NetworkUtils.downloadFile(file.getString("signature_url")).body().bytes();
        List<PinPlusResultEvent.Result> results = new ArrayList<>();
        // results collects the loader's outcomes; a single SUCCESS means the signature and every
        // block were loaded.
        mLoader = new PinPlusFirmwareFileLoadController(results::add);
        mLoader.setPinPlusReaderDevice(device);
        mLoader.setFirmwareBytes(Collections.singletonList(new FirmwareBytes(signature, binary)));
        // A 300-byte block size splits the binary into several blocks, so progress is reported
        // more than once.
        mLoader.setLoadFileBlockSize(300);
        mLoader.uploadNextFile(0);
        waitFor("the upload's end", () -> !results.isEmpty());

        assertEquals(Collections.singletonList(PinPlusResultEvent.Result.SUCCESS), results);
        // The reader has to hold exactly the downloaded binary. In the progress check below, the
        // percentages are whole numbers rounded down: 300, 600 and 900 of 1024 bytes are 29.3,
        // 58.6 and 87.9 percent, asserted as 29, 58 and 87.
        assertTrue(Arrays.equals(binary, mReader.getLastLoadedFile()));
        // 300 of 1024 bytes per block, each reported; the final block carries the rest and ends at 100 %.
        assertEquals(Arrays.asList(29, 58, 87, 100), mEvents.stream().filter(event -> event instanceof FirmwareFileLoadUpdateEvent)
                .map(event -> ((FirmwareFileLoadUpdateEvent) event).getProgressPercent()).collect(Collectors.toList()));

        // The updated reader is checked again only once six hours have passed, and is up to date.
        CardReaderDeviceInfo updated = new CardReaderDeviceInfo(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE, "PIN+",
                device.getDeviceInfo().getSerialNumber(), "1.1.0", Payments.LATEST_FIRMWARE_VSN_INT, 1, 100);
        // Right after the update, no new check is due for this reader.
        assertFalse(FirmwareUpdateInfoModel.Instance().shouldCheckForUpdates(updated));
        // Moving the main looper's clock forward six hours and one second passes the six-hour
        // wait. The second check then finds the reader already at LATEST_FIRMWARE_VSN_INT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6).plusSeconds(1));
        PinPlusReaderHelper.checkForFirmwareUpdates(updated);
        waitFor("the up to date answer", () -> !FirmwareUpdateInfoModel.Instance().isUpdateAvailable());
    }

    @Test
    public void qualityFiguresOfTheReadersExchangesAreLoggedToTheServer() {
        ReaderQualityIndicatorEventHandler handler = CoreState.Instance().get(ReaderQualityIndicatorEventHandler.class);
        // start opens a collection of quality figures and finishAndSend closes and sends it. The
        // exchanges made during detection and the device-info request fall between the two calls.
        handler.start();
        detectReaderAndReadItsInfo();
        // The two constants combine into the identifier asserted on the log below.
        handler.finishAndSend(ReaderQualityIndicatorEventHandler.IDENTIFIER_PIN_PLUS_SETUP + ReaderQualityIndicatorEventHandler.IDENTIFIER_SUCCESS);
        waitFor("the log", () -> !mServer.getPayments().getLogs().isEmpty());

        JsonObject log = mServer.getPayments().getLogs().get(0);
        assertEquals("quality_indicator#pinplus#setup#success", log.get("identifier").getAsString());
        JsonObject message = log.getAsJsonObject("message");
        assertEquals("audio_pp", message.get("connection_type").getAsString());
        // The total rsp_length equals the first event's, so only that exchange added to the
        // response length.
        JsonObject deviceInfo = message.getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("DEVICE_INFO", deviceInfo.get("command").getAsString());
        assertEquals(1, message.getAsJsonObject("total").get("ack_recv").getAsInt());
        assertEquals(deviceInfo.get("rsp_length"), message.getAsJsonObject("total").get("rsp_length"));
    }

    @Test
    public void setupAsksForTheCableOrSwitchesToBluetoothAndTroubleshootingRetries() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Built with no cable plugged in, the setup screen first shows the cable-disconnected
        // status.
        Activity setup = Robolectric.buildActivity(PinPlusSetupActivity.class).setup().get();
        assertEquals(setup.getString(R.string.sumup_pp_setup_cable_disconnected),
                ((TextView) setup.findViewById(R.id.pin_plus_status_text)).getText().toString());
        ArrayList<View> close = new ArrayList<>();
        // The cancel control is found by its content description rather than by an id.
        setup.getWindow().getDecorView().findViewsWithText(close, setup.getString(R.string.sumup_btn_cancel),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());

        // Each step builds a new setup screen, because the previous one has already finished.
        setup = Robolectric.buildActivity(PinPlusSetupActivity.class).setup().get();
        setup.findViewById(R.id.switch_mode).performClick();
        assertEquals(ConnectionMode.BLUETOOTH_SMART, CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());

        setup = Robolectric.buildActivity(PinPlusSetupActivity.class).setup().get();
        // The cable alone, no jack listener before: the setup makes the reader library follow the jack.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // The wait depends on ReaderLibManager noticing the jack, which it does only because the
        // setup made it listen. plugInAudioCable is not used here because it installs that
        // listener itself.
        waitFor("the plugged cable", CoreState.Instance().get(ReaderLibManager.class)::isDevicePluggedIn);
        assertEquals(ConnectionMode.CABLE, CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());

        // The troubleshooting screen is built from createIntent in SHORT mode, the mode whose tips
        // text is checked below.
        Activity troubleshooting = Robolectric.buildActivity(BtTroubleshootingActivity.class,
                BtTroubleshootingActivity.createIntent(setup, BtTroubleshootingActivity.Mode.SHORT)).setup().get();
        assertEquals(setup.getString(R.string.sumup_bt_troubleshooting_short),
                ((TextView) troubleshooting.findViewById(R.id.bt_troubleshooting_tips)).getText().toString());
        troubleshooting.findViewById(R.id.bt_troubleshooting_retry).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(troubleshooting).getResultCode());
    }

    @Test
    public void speedNegotiationStepsToTheFastestWorkingDividersAndTheNextDetectionUsesThem() {
        // The device model is set to the one the server's speed configurations are filtered by, so
        // getConfigurationForDevice finds an entry for this phone.
        ShadowBuild.setModel(SpeedNegotiationConfigs.FILTERED_MODEL);
        // The reader works only with dividers at or above these values: 6 for receive and 8 for
        // transmit, judging by the asserts below.
        mReader.setMinimumDividers(6, 8);
        ReaderLibManager readerLib = plugInAudioCable();
        SpeedNegotiationController controller = new SpeedNegotiationController(RuntimeEnvironment.getApplication());

        // substring(1) drops the path's first character before it is appended to the API URL. On
        // success, the downloaded configurations are parsed and the entry for this device starts
        // the negotiation.
        controller.fetchConfigurations(mServer.getApiUrl() + SpeedNegotiationConfigs.PATH.substring(1),
                new NetworkUtils.DownloadTask.Callback() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            controller.startNegotiation(SpeedNegotiationController.getConfigurationForDevice(
                                    JsonHelperFactory.getParser().parseModel(response, SpeedNegotiationConfigurations.class)));
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }

                    @Override
                    public void onError() {
                        throw new AssertionError("no configurations");
                    }
                });
        // The negotiation's outcome arrives as a ResultEvent on the bus.
        waitFor("the negotiation's end", () -> lastEvent(SpeedNegotiationController.ResultEvent.class) != null);

        assertTrue(lastEvent(SpeedNegotiationController.ResultEvent.class).isSuccessful());
        // The saved dividers are the reader's minimums, the fastest values that still work.
        ManchesterPreferences saved = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(6, saved.getRxDivider());
        assertEquals(8, saved.getTxDivider());
        assertFalse(saved.isUseVoiceRec());
        // The connected reader was also switched to the receive divider that was found.
        assertEquals(6, mReader.getRxDivider());

        // A fresh reader with no divider set replaces the first one, and forgetDevice drops the
        // old device. Clearing mEvents means the wait sees only the new CardReaderReadyEvent.
        StandInPinPlusReader pluggedAgain = new StandInPinPlusReader();
        PinPlusTransports.setFactory(pluggedAgain.asFactory());
        readerLib.forgetDevice();
        mEvents.clear();
        readerLib.detectCardReader(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE);
        waitFor("the reader", () -> lastEvent(CardReaderReadyEvent.class) != null);
        // Detection applied the saved transmit divider to the new reader.
        assertEquals(8, pluggedAgain.getTxDivider());
    }

    /** A phone without Bluetooth has no bonds to check or remove. */
    @Test
    public void bondsOnAPhoneWithoutBluetoothAreNone() {
        // This static flag is set before BluetoothHelper is constructed, so the helper sees a
        // phone without Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothHelper bluetooth = new BluetoothHelper(RuntimeEnvironment.getApplication());

        assertFalse(bluetooth.isBondedDevice("0A:0B:0C:0D:0E:0F"));
        // The test passes if removeBond returns without throwing.
        bluetooth.removeBond("0A:0B:0C:0D:0E:0F");
    }

    @Test
    public void scanStartedWithBluetoothOffStopsAfterItIsTurnedOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The scan is started while the adapter is off. The wait looks for the log line that
        // reports the skipped start.
        BtSmartScanner scanner = airScanner();
        scanner.startScan(devices -> { });
        waitFor("the skipped start", () -> ShadowLog.getLogsForTag("Fenvevo").stream()
                .anyMatch(log -> log.msg.startsWith("Adapter was turned off before start")));
        // The adapter is turned on only after the start was skipped, and the stop still has to
        // reach its callback.
        shadowOf(adapter).setEnabled(true);

        AtomicBoolean stopped = new AtomicBoolean();
        scanner.stopScan(() -> stopped.set(true));
        waitFor("the stop", stopped::get);
    }

    /** The caller stops the scan while the stop of a round that found nothing is on its way. */
    @Test
    public void scanStoppedJustAfterARoundTimedOutIsNotStartedAgain() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BtSmartScanner scanner = airScanner();
        scanner.startScan(devices -> { });
        waitFor("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Moving the clock forward three seconds lets the first round time out with nothing found,
        // which begins that round's stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        AtomicBoolean stopped = new AtomicBoolean();
        scanner.stopScan(() -> stopped.set(true));
        // The round's stop reports on the main thread once the scanner thread has stopped.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            if (i == 1500) {
                fail("Timed out waiting for the round's stop");
            }
            Thread.sleep(10);
        }
        // Running that work delivers the round's stop and then the caller's stop callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(stopped.get());
        Application app = RuntimeEnvironment.getApplication();
        // After the stop, no receiver for adapter state changes is left registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    private static BtSmartScanner airScanner() {
        return new ModernBtSmartScanner(new BluetoothHelper(RuntimeEnvironment.getApplication()),
                BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS, null);
    }
}
