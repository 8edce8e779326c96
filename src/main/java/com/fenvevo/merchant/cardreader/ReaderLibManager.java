/*
 * Drives the single card reader that CardReaderManager owns, and republishes every device callback
 * as an event on the CoreState bus. detectCardReader picks an attach path by reader type and
 * connection mode, and may first scan over Bluetooth Smart. The library then calls
 * mDeviceAttachedListener, which starts the device with a listener whose onReady posts
 * CardReaderReadyEvent. A TRRS hot-plug listener tracks audio-jack plug state, raises the volume
 * and starts cable detection. mDeviceDetectionInProgress, mDeviceListener and
 * mWasShutDownCommandSend are shared per-device state, and forgetDevice resets them. The command
 * methods act only when isReadyToTransmit holds.
 */
package com.fenvevo.merchant.cardreader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.BtSmartScannerFactory;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.LogType;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.EchoResultEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.PythiaLogEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderLibManager {
    /**
     * An encoded command sent unchanged through processMessages by
     * showDefaultMessageOnPinPlusDevice.
     */
    private static final String PINPLUS_SHOW_DEFAULT_MESSAGE = "ABUBAQsAAAABAAtTdW1VcCBQSU4rAP8A";
    /**
     * Sent by powerOffPinPlusDevice. The next processed-message callback after it makes the
     * listener call forgetDevice.
     */
    private static final String PINPLUS_DEVICE_POWER_OFF_COMMAND = "AAIBAQ4=";
    /**
     * 5 * 1000 = 5000 ms, used as the timeout for both single-command helpers, the default-message
     * command included.
     */
    private static final int PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS = 5 * 1000;

    /**
     * Filled by member injection rather than through the constructor. mBtSmartScannerFactory is
     * used only in scanForAirs, and mBluetoothHelper only in wakePinPlusDevice.
     */
    @Inject BtSmartScannerFactory mBtSmartScannerFactory;
    @Inject BluetoothHelper mBluetoothHelper;

    /**
     * Only the TRRS chip device can stop a firmware update; with any other device, or with none,
     * nothing happens.
     */
    public void stopFirmwareUpdate() {
        if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
            ((DatecsTRRSChipReaderDevice)getDevice()).stopFirmwareUpdate();
        }
    }

    /**
     * Multiplies before dividing so integer division does not truncate to 0. For example, a volume
     * of 7 out of 15 gives 700 / 15 = 46.
     */
    public int getVolumePercent() {
        return (mAudioManager.getCurrentVolume() * 100)/mAudioManager.getMaxVolume();
    }

    /**
     * How long scanForAirs scans before it attaches the reader.
     */
    private static final int AIR_3G_READER_SCAN_BEFORE_CONNECTION_MS = 1000;
    /**
     * Set only by the deprecated getInstance; destroy clears it.
     */
    private static ReaderLibManager sInstance;
    protected AudioVolumeManager mAudioManager;
    /**
     * The last TRRS plug state. Cable detection of readers other than PINPLUS_AIR is refused while
     * it is false.
     */
    private boolean mIsDevicePluggedIn;
    /**
     * Captured in onReady and returned by getCurrentDeviceInfo; forgetDevice does not clear it.
     */
    private CardReaderDeviceInfo mCurrentDeviceInfo;
    /**
     * Non-null only while a scan is running, so it also blocks a second concurrent scan.
     */
    private BtSmartScanner mBtSmartScanner;
    /**
     * While true, detectCardReader returns at once. It is cleared by onReady, by the ready-device
     * path of the attached listener, or by forgetDevice.
     */
    private boolean mDeviceDetectionInProgress;
    /**
     * Set by powerOffPinPlusDevice. The next processed message triggers forgetDevice, which sets
     * it back to false.
     */
    private boolean mWasShutDownCommandSend;
    /**
     * Kept so that a device reported again while already ready can be sent to onReady without
     * being restarted.
     */
    private CardReaderDevice.OnCardReaderListener mDeviceListener;

    /**
     * Field initializers run before this body, so mDeviceAttachedListener already exists when it
     * is registered on the manager at the end.
     */
    @Inject
    protected ReaderLibManager(Context context) {
        CoreState.Instance().inject(this);
        mAudioManager = new AudioVolumeManager(context);
        CardReaderManager.Init(context, CoreState.getBus(), false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mDeviceAttachedListener);
    }

    /**
     * The library's answer to an attach request. A null device means none was found: state is
     * reset and CardReaderNotFoundEvent is posted. A ready device with an existing listener is the
     * re-detect path from detectCardReader, and it fires onReady again so subscribers get a fresh
     * CardReaderReadyEvent. Any other device gets a new listener and is started.
     */
    private final CardReaderManager.OnDeviceAttachedListener mDeviceAttachedListener = new CardReaderManager.OnDeviceAttachedListener() {
        @Override
        public void onDeviceAttached(CardReaderDevice device) {
            if (device == null) {
                forgetDevice();
                CoreState.getBus().post(new CardReaderNotFoundEvent());
                return;
            }

            if (isReadyToTransmit() && mDeviceListener != null) {
                mDeviceListener.onReady(device);
                mDeviceDetectionInProgress = false;
                return;
            }

            mDeviceListener = createCardReaderListener();
            device.start(mDeviceListener);
        }
    };

    /**
     * Creates the instance on the first call; later calls ignore their context argument.
     */
    @Deprecated
    public static ReaderLibManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReaderLibManager(context);
        }

        return sInstance;
    }

    /**
     * Registers at most one TRRS listener. It returns if any listener is already set, even one not
     * installed here.
     */
    public void installHotPlugListener() {
        if (CardReaderManager.getInstance().getOnTrrsStateChangeListener() != null) {
            return;
        }

        CardReaderManager.OnTrrsStateChangeListener listener = new CardReaderManager.OnTrrsStateChangeListener() {
            @Override
            public void onTrrsStateChanged(boolean pluggedIn) {
                onPlugStateChanged(pluggedIn);
            }
        };
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(listener);
    }

    /**
     * Leaves mIsDevicePluggedIn at its last value.
     */
    public void clearHotPlugListener() {
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(null);
    }

    /**
     * Repeated states are ignored, and the flag is updated before the other checks. Plug state is
     * therefore tracked even when the reader type is null, a Bluetooth reader is chosen, or
     * microphone permission is missing; in those cases no detection runs and no hot-plug event is
     * posted.
     */
    private void onPlugStateChanged(boolean isPluggedIn) {
        if (mIsDevicePluggedIn == isPluggedIn) {
            return;
        }
        mIsDevicePluggedIn = isPluggedIn;

        if (CoreState.getReaderType() == null) {
            Log.i("Reader type is null");
            return;
        }

        if (CoreState.isBluetoothReaderSelected()) {
            // plug state changes are not relevant for Bluetooth readers
            return;
        }

        // Audio-jack readers need RECORD_AUDIO. Without it the change is recorded, but nothing
        // else happens.
        if (!hasAudioPermission()) {
            return;
        }

        // Clears the old device and the detection flag, so detectCardReader below is not blocked
        // by a stale in-progress flag.
        forgetDevice();
        if (isPluggedIn) {
            try {
                setMaxVolume();
                // Cable detection runs only when the volume actually reads as maximum after the
                // attempt to raise it.
                if(isMaxVolume())
                    detectCardReader(CoreState.getReaderType(), ConnectionMode.CABLE);
            } catch (SecurityException e) {
                Log.e("Error setting volume " + e.getMessage());
            }
        }
        else {
            resetVolume();
        }
        CoreState.getBus().post(new CardReaderHotPluggedEvent(isPluggedIn));
    }

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(CoreState.Instance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void setMaxVolume() {
        mAudioManager.setMaxVolume();
    }

    public void resetVolume() {
        mAudioManager.restoreVolumeSetting();
    }

    public boolean isMaxVolume() {
        return mAudioManager.isMaxVolume();
    }

    /**
     * Runs CardReaderManager.destroy whether or not sInstance was set.
     */
    public static void destroy() {
        if (sInstance != null) {
            sInstance.forgetDevice();
            sInstance = null;
        }
        CardReaderManager.destroy();
    }

    public boolean isDevicePluggedIn() {
        return mIsDevicePluggedIn;
    }

    public CardReaderDeviceInfo getCurrentDeviceInfo() {
        return mCurrentDeviceInfo;
    }

    /**
     * Synchronized on this manager. The checks run in order: a null type throws; detection already
     * in progress returns; an existing ready device is handed to the attached listener again; an
     * existing device that is not ready is stopped. CHIPSIG attaches with no parameters.
     * PINPLUS_GMX chooses cable or Bluetooth parameters. For other types over Bluetooth Smart, the
     * saved address is set and, unless NO_SCAN_BEFORE_RECONNECT is enabled, scanForAirs attaches
     * after 1000 ms. For example, PINPLUS_AIR over Bluetooth Smart with the feature off reaches
     * scanForAirs and returns.
     */
    public synchronized void detectCardReader(ReaderType readerType, ConnectionMode connectionMode) {
        if (readerType == null) {
            throw new IllegalStateException("Reader type is null");
        }

        if (mDeviceDetectionInProgress) {
            return;
        }

        if (getDevice() != null) {
            if (isReadyToTransmit()) {
                mDeviceAttachedListener.onDeviceAttached(getDevice());
                return;
            }
            Log.e("Device found, but not ready to transmit. Cleaning up");
            stopDevice();
        }

        // PINPLUS_AIR is exempt, so it may be detected in cable mode even when nothing is plugged
        // in.
        if (connectionMode == ConnectionMode.CABLE && readerType != ReaderType.PINPLUS_AIR)
        {
            if (!mIsDevicePluggedIn) {
                return;
            }
        }

        // Set before any attach begins, so repeated calls return early until onReady or
        // forgetDevice clears it.
        mDeviceDetectionInProgress = true;
        if (readerType == ReaderType.CHIPSIG) {
            CardReaderManager.getInstance().attachDatecsDevice();
            return;
        }

        ReaderParameters.Builder readerParametersBuilder = new ReaderParameters.Builder()
                .setConnectionMode(connectionMode)
                .setReaderType(readerType);

        // The saved name is stored per reader type and is passed as is, even when null.
        String bluetoothDeviceName = CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(readerType);
        readerParametersBuilder.setBluetoothName(bluetoothDeviceName);

        if (readerType == ReaderType.PINPLUS_GMX) {
            if (connectionMode == ConnectionMode.CABLE) {
                setPinPlusGmxCableReaderParameters(readerParametersBuilder);
            } else {
                setPinPlusGmxBtReaderParameters(readerParametersBuilder);
            }
        } else {
            if (connectionMode == ConnectionMode.BLUETOOTH_SMART) {
                readerParametersBuilder.setAddress(CoreState.Instance().getUserPreferences().getPinPlusAirBtSmartAddress());
            }
            // With the feature enabled, Bluetooth Smart falls through to the immediate attach at
            // the end.
            if (!FeatureUtils.isFeatureEnabled(FeatureUtils.NO_SCAN_BEFORE_RECONNECT)) {
                if (connectionMode == ConnectionMode.BLUETOOTH_SMART) {
                    scanForAirs(readerParametersBuilder);
                    return;
                }
            }
        }

        CardReaderManager.getInstance().attachPinPlusDevice(readerParametersBuilder.create());
    }

    /**
     * Every value comes from user preferences. This is the GMX-specific address, not the Air
     * address set for the other types.
     */
    private void setPinPlusGmxBtReaderParameters(ReaderParameters.Builder readerParametersBuilder) {
        readerParametersBuilder.setAddress(CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress());
        readerParametersBuilder.setIsWubleReader(CoreState.Instance().getUserPreferences().getPinPlusIsWubleReader());
        readerParametersBuilder.setIsPinCSR(CoreState.Instance().getUserPreferences().getPinPlusIsPinCSRReader());
        readerParametersBuilder.setIsPinLite(CoreState.Instance().getUserPreferences().getPinPlusIsPinLiteReader());
    }

    /**
     * For cable GMX, the volume is raised and the audio reader is woken before attaching. The TX
     * sample-rate divider and the voice-recognition mode come from the stored Manchester
     * preferences.
     */
    private void setPinPlusGmxCableReaderParameters(ReaderParameters.Builder readerParametersBuilder) {
        if (!isMaxVolume()) {
            setMaxVolume();
        }
        wakePinPlusAudio();
        ManchesterPreferences prefs = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        readerParametersBuilder.setTxSampleRateDivider(prefs.getTxDivider());
        readerParametersBuilder.setUseVoiceRecognitionMode(prefs.isUseVoiceRec());
    }

    /**
     * Calls forgetDevice first so the detection flag is cleared and the detectCardReader call
     * inside wakePinPlusDevice is not refused.
     */
    public void cleanAndWakePinPlusDevice() {
        forgetDevice();
        wakePinPlusDevice();
    }

    /**
     * Scan results are ignored. The scan runs for AIR_3G_READER_SCAN_BEFORE_CONNECTION_MS, and the
     * attach happens only in the stop callback, after scanning has ended. new Handler() binds to
     * the calling thread's Looper, so this must be called on a thread that has one.
     */
    private void scanForAirs(final ReaderParameters.Builder readerParametersBuilder) {
        if (mBtSmartScanner != null) {
            Log.w("scanForAirs() - scanning already in progress (probably consecutively from pressing back button and entering checkout again). Aborting.");
            return;
        }

        mBtSmartScanner = mBtSmartScannerFactory.create(BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS, null);
        mBtSmartScanner.startScan(new BtSmartScanner.Callback() {
            @Override
            public void onScanResult(List<ScannedPinPlusBluetoothDevice> devices) {
                // not used
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtSmartScanner.stopScan(new BtSmartScanner.ScanStopListener() {
                    @Override
                    public void onScanStopped() {
                        // Cleared before attaching so that a later scanForAirs can start a new
                        // scan.
                        mBtSmartScanner = null;
                        CardReaderManager.getInstance().attachPinPlusDevice(readerParametersBuilder.create());
                    }
                });
            }
        }, AIR_3G_READER_SCAN_BEFORE_CONNECTION_MS);
    }

    /**
     * Acts only when a PIN+ reader is selected. Whether the audio wake is used depends on the GMX
     * connection-mode preference, whatever the current reader type. Otherwise Bluetooth Smart
     * detection runs only when the wake-up flag is set, Bluetooth is on and a device name has been
     * saved.
     */
    public void wakePinPlusDevice() {
        if (!CoreState.isPinPlusSelected()) {
            return;
        }

        if (CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.CABLE) {
            wakePinPlusAudio();
        } else {
            if (CoreState.isWakeUpPinPlusBtSmartReader()) {
                if (!mBluetoothHelper.isBluetoothEnabled()) {
                    return;
                }

                String lastConnectedDeviceName = CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(CoreState.getReaderType());
                if (lastConnectedDeviceName == null) {
                    return;
                }
                detectCardReader(CoreState.getReaderType(), ConnectionMode.BLUETOOTH_SMART);
            }
        }
    }

    /**
     * Does nothing unless the TRRS listener has seen the reader plugged in.
     */
    public void wakePinPlusAudio() {
        if (!this.isDevicePluggedIn()) {
            return;
        }

        wakePinPlusAudioWithRetry();
    }

    /**
     * At most three attempts, stopping at the first success. Nothing is returned, so callers
     * cannot tell whether all three failed.
     */
    private void wakePinPlusAudioWithRetry() {
        boolean result = false;
        int retries = 0;
        final int maxRetries = 3;
        // retry until the wake-up succeeds
        while (!result && retries < maxRetries) {
            result = PinPlusUtils.wakePinPlusAudio();
            retries++;
        }
    }

    /**
     * Each call builds a new listener. Its callbacks turn library events into bus events, so the
     * rest of the app subscribes to the bus rather than to the device.
     */
    private CardReaderDevice.OnCardReaderListener createCardReaderListener() {
        return new CardReaderDevice.OnCardReaderListener() {
            @Override
            public void onStarted(CardReaderDevice device) {

            }

            @Override
            public void onStopped(CardReaderDevice device) {
            }

            @Override
            public void onReady(CardReaderDevice cardReaderDevice) {
                // An unknown type throws before the detection flag is cleared and before any ready
                // event is posted.
                if (cardReaderDevice.getDeviceId().getType() == CardReaderDevice.DeviceType.TYPE_UNKOWN) {
                    throw new IllegalStateException("Unknown device type");
                }
                mDeviceDetectionInProgress = false;
                mCurrentDeviceInfo = cardReaderDevice.getDeviceInfo();
                CoreState.getBus().post(new CardReaderReadyEvent(cardReaderDevice));
            }

            @Override
            public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo cardInfo) {
                CoreState.getBus().post(new CardDetailsReceivedEvent(cardInfo));
            }

            @Override
            public void onEnteredProtectedMode(CardReaderDevice device,
                                               ReaderResponse readerResponse) {
                CoreState.getBus().post(new ProtectedModeEnteredEvent(readerResponse));
            }

            // The reader-name field is read from the PINPLUS_AIR preference whatever the actual
            // reader type.
            @Override
            public void onDeviceInfoReceived(CardReaderDevice sender) {
                CoreState.getBus().post(new PinPlusDeviceInfoEvent());

                //region Log
                Map<String, String> data = new HashMap<>();
                data.put("bt_cycle", "device_info");
                data.put("success", "true");
                data.put("bt_sumup_reader_name", CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR));
                data.put("bt_device_name", sender.getDeviceInfo().getDeviceName());
                data.put("bt_device_firmware_version", sender.getDeviceInfo().getFirmwareVersionString());
                data.put("bt_device_serial_number", sender.getDeviceInfo().getSerialNumber());
                CoreState.getBus().post(new PythiaLogEvent(LogType.DEBUG, "BtCycle", data));
                //endregion
            }

            @Override
            public void onDeviceInfoError(PinPlusParseErrorException ex, ConnectionMode connectionMode) {
                //region Log
                Map<String, String> data = new HashMap<>();
                data.put("bt_cycle", "device_info");
                data.put("success", "false");
                CoreState.getBus().post(new PythiaLogEvent(LogType.DEBUG, "BtCycle", data));
                //endregion

                //region Log to the backend
                JSONObject errorJson = new JSONObject();
                try {
                    errorJson.put("identifier", "device_info_error");
                    errorJson.put("message", ex.getMessage());
                    if (ex.getData() != null) {
                        errorJson.put("reader_response", HexUtils.bsToString(ex.getData()));
                    }
                    errorJson.put("transport", connectionMode);
                    LogUtils.sendLogToBackend(errorJson);
                } catch (JSONException e) {
                    return;
                }
                //endregion
            }

            @Override
            public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> data) {
                // After a power-off command, the first response stops the device and resets its
                // state, and the response event is still posted afterwards.
                if (mWasShutDownCommandSend) {
                    forgetDevice();
                }
                CoreState.getBus().post(new CardReaderResponseEvent(data));
            }

            @Override
            public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer result) {
                CoreState.getBus().post(new WaitForCardResultEvent(result));
            }

            @Override
            public void onWaitingForCardResultPinPlus(
                    CardReaderDevice device, ReaderResponse data) {
                CoreState.getBus().post(new WaitForCardResultEvent(data));
            }

            @Override
            public void onCardStatusResult(CardReaderDevice device,
                                           ReaderResponse data) {
                CoreState.getBus().post(new CardStatusResultEvent(data));
            }

            // The two protected-mode errors trigger one attempt to leave protected mode, and only
            // then is shouldPinPlusTryToLeaveProtectedMode evaluated, through short-circuiting.
            // Once the device's tried flag is set, the same errors are posted as
            // CardReaderErrorEvent. The event also records whether the device was ready to
            // transmit when the error arrived.
            @Override
            public void onError(CardReaderDevice device, List<ReaderResponse> data, ReaderError readerError) {
                if ((readerError == PinPlusReaderError.NOT_ALLOWED ||
                        readerError == PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE) &&
                        shouldPinPlusTryToLeaveProtectedMode()) {
                        leaveProtectedMode();
                } else {
                    CoreState.getBus().post(new CardReaderErrorEvent(readerError, isReadyToTransmit(), data));
                }

            }

            @Override
            public void onDisplayTextPleaseWait(CardReaderDevice device) {
                CoreState.getBus().post(new DisplayedTextPleaseWaitResultEvent());
            }

            @Override
            public void onEchoResult(CardReaderDevice device, ReaderResponse data) {
                CoreState.getBus().post(new EchoResultEvent(data));
            }

            @Override
            public void onSetComParams(CardReaderDevice device) {
                CoreState.getBus().post(new SetCommParamsResultEvent());
            }

            @Override
            public void onPrepareFileLoadResult(CardReaderDevice device) {
                CoreState.getBus().post(new PrepareFileLoadResultEvent());
            }

            @Override
            public void onLoadFileResult(CardReaderDevice device) {
                CoreState.getBus().post(new LoadFileResultEvent());
            }

            @Override
            public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo info) {
                // Reports firmware-update progress as bytes sent out of total bytes.
                CoreState.getBus().post(new FirmwareInfoReceivedEvent(info.getBytesSent(),
                        info.getTotalBytes()));
            }
        };
    }

    /**
     * Throws when the device is not ready or is not PIN+ based. Returns true only if this device
     * has not yet tried to leave protected mode.
     */
    private boolean shouldPinPlusTryToLeaveProtectedMode() {
        if (!isReadyToTransmit()) {
            throw new IllegalStateException("Device not ready");
        }

        if (!(this.getDevice() instanceof PinPlusReaderDevice)) {
            throw new IllegalStateException("Not a PIN+ based reader");
        }

        PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice)this.getDevice();
        return !pinPlusReaderDevice.hasTriedToLeaveProtectedMode();
    }

    private void leaveProtectedMode() {
        if (!isReadyToTransmit()) {
            throw new IllegalStateException("Device not ready");
        }

        if (!(this.getDevice() instanceof PinPlusReaderDevice)) {
            throw new IllegalStateException("Not a PIN+ based reader");
        }

        PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice)this.getDevice();
        // Marked before the command is sent, so an error caused by the attempt itself is not
        // retried.
        pinPlusReaderDevice.setHasTriedToLeaveProtectedMode(true);

        // A stored command takes precedence over the unencrypted path.
        String command = CoreState.Instance().getUserPreferences().getLeaveProtectedModeCommand();
        if (command == null) {
            // no stored command: try to leave protected mode unencrypted
            pinPlusReaderDevice.leaveProtectedModeUnencrypted();
        } else {
            // the stored command is used once and then cleared
            CoreState.Instance().getUserPreferences().setLeaveProtectedModeCommand(null);
            pinPlusReaderDevice.leaveProtectedMode(command);
        }
    }

    /**
     * The flag is set before sending. If processMessages returns false because no device is ready,
     * the flag stays set until forgetDevice.
     */
    public void powerOffPinPlusDevice() {
        mWasShutDownCommandSend = true;
        try {
            processMessages(Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_COMMAND), Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
         } catch (UnsupportedReaderOperationException e) {
            Log.e("Sending power off command failed.", e);
         }
    }

    public void showDefaultMessageOnPinPlusDevice() {
        try {
            processMessages(Collections.singletonList(PINPLUS_SHOW_DEFAULT_MESSAGE), Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
        } catch (UnsupportedReaderOperationException e) {
            Log.e("Sending command failed.", e);
        }
    }

    /**
     * On PIN+ devices, requests and timeouts are combined with Utils.merge; the EMV chip device
     * receives only the requests. No ready device returns false, and a ready device of any other
     * type, such as TRRS, throws.
     */
    public boolean processMessages(List<String> readerRequests, List<Integer> timeoutMilliseconds) throws UnsupportedReaderOperationException {
        if (this.isReadyToTransmit()) {
            if (this.getDevice() instanceof DatecsEmvChipReaderDevice) {
                return ((DatecsEmvChipReaderDevice) this.getDevice()).processMessage(readerRequests);
            } else if (this.getDevice() instanceof PinPlusReaderDevice) {
                return ((PinPlusReaderDevice)this.getDevice()).processMessages(Utils.merge(readerRequests, timeoutMilliseconds));
            } else {
                throw new UnsupportedReaderOperationException(this.getDevice(), DatecsEmvChipReaderDevice.class);
            }
        } else {
            Log.e("Device not ready");
            return false;
        }
    }

    /**
     * True means the wait command was issued. Its outcome arrives through the listener's
     * wait-for-card callbacks, which post WaitForCardResultEvent.
     */
    public boolean waitForCard() throws UnsupportedReaderOperationException {
        if (this.isReadyToTransmit()) {
            if (this.getDevice() instanceof DatecsEmvChipReaderDevice) {
                ((DatecsEmvChipReaderDevice)this.getDevice()).waitForCard();
            }
            else if (this.getDevice() instanceof PinPlusReaderDevice) {
                ((PinPlusReaderDevice)this.getDevice()).waitForCard();
            }
            else {
                throw new UnsupportedReaderOperationException(this.getDevice(), DatecsEmvChipReaderDevice.class);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the TRRS device actually reads. Any other ready device returns true without doing
     * anything, and no ready device returns false.
     */
    public boolean readCardInformation() {
        if (this.isReadyToTransmit()) {
            if (this.getDevice() instanceof DatecsTRRSChipReaderDevice) {
                return ((DatecsTRRSChipReaderDevice)this.getDevice()).readCard();
            }

            return true;
        }

        return false;
    }

    /**
     * Supported on the EMV chip and PIN+ devices. Any other ready device throws, and no ready
     * device returns false.
     */
    public boolean enterProtectedMode() throws UnsupportedReaderOperationException {
        if (this.isReadyToTransmit()) {
            if (this.getDevice() instanceof DatecsEmvChipReaderDevice) {
                return ((DatecsEmvChipReaderDevice)this.getDevice()).enterProtectedMode();
            }
            else {
                if (!(this.getDevice() instanceof PinPlusReaderDevice)) {
                    throw new UnsupportedReaderOperationException(this.getDevice(), DatecsEmvChipReaderDevice.class);
                }

                return ((PinPlusReaderDevice)this.getDevice()).enterProtectedMode();
            }
        }

        return false;
    }

    /**
     * The device belongs to CardReaderManager. Nothing is cached here, so each call sees the
     * manager's current device.
     */
    public CardReaderDevice getDevice() {
        return CardReaderManager.getInstance().getDevice();
    }

    private void stopDevice() {
        CardReaderManager.getInstance().stopDevice();
    }

    /**
     * Requires a device that is both ready and connected. A null device returns false.
     */
    public boolean isReadyToTransmit() {
        if (this.getDevice() == null) {
            return false;
        }

        if (!this.getDevice().isReady()) {
            return false;
        } else if (!this.getDevice().isConnected()) {
            return false;
        }

        return true;
    }

    /**
     * Resets all per-device state except mCurrentDeviceInfo and mIsDevicePluggedIn. Clearing
     * mDeviceListener makes the next attach start the device with a fresh listener.
     */
    public void forgetDevice() {
        stopDevice();
        mDeviceListener = null;
        mDeviceDetectionInProgress = false;
        mWasShutDownCommandSend = false;
    }

    /**
     * Only disconnects. Unlike forgetDevice, it keeps the listener and the flags.
     */
    public void disconnect() {
        CardReaderManager.getInstance().disconnectDevice();
    }

    public boolean isDetectionInProgress() {
        return mDeviceDetectionInProgress;
    }
}
