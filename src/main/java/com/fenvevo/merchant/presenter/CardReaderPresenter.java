/*
 * Drives card-reader detection on the read-card screen and hands the result to checkout.
 * initDetection either opens PIN+ setup or starts a scan. startDeviceScan checks Bluetooth, volume
 * and the saved Bluetooth name before asking ReaderLibManager to detect, and the results come back
 * as bus events to onCardReaderEvent once onStart has registered. An allowed device becomes
 * mCurrentReader and mDetectedDevice: chip-and-signature devices get the read-card button and
 * their card details go to ecom checkout, while PIN+ devices pass through comm parameters and
 * device info into startEmvCheckout. Failures retry with counters, and timers on mHandler show a
 * setup button or troubleshooting screen until unregister clears them.
 */
package com.fenvevo.merchant.presenter;

import android.content.Context;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.DatecsReaderHelper;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.PinPlusReaderHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.merchant.ui.Fragments.ReadCardUI;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ReaderAllowedUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardReaderPresenter {

	/**
	 * Number of times the audio reader detection is retried before giving up.
	 */
	public static final long AUDIO_READER_MAX_CONNECTION_RETRIES = 2;
	/**
	 * Delay after the first PIN+ scan before the setup button appears; device info arriving first
	 * cancels it in handlePinPlusDeviceInfoEvent.
	 */
	private static final long PINPLUS_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS = 7000;
	/**
	 * Same delay for the troubleshooting screen, used instead of the setup-button timer when
	 * isAirOnNewTroubleshootingFlow holds.
	 */
	private static final long PINPLUS_CONNECTION_TIMEOUT_TO_TROUBLESHOOTING_SCREEN_MS = 7000;
	/**
	 * Inclusive bound: a battery at 75 percent increments the stored low-battery counter, while 76
	 * resets it to 0.
	 */
	public static final int PINPLUS_MIN_BATTERY_LEVEL = 75;
	/**
	 * startDeviceScan compares this with equality, so a GMX Bluetooth Smart reader rescans on
	 * exactly the second retry; later retries go back to direct detection unless a rescan is
	 * otherwise required.
	 */
	static final int PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY = 2;
	/**
	 * Key of the supplementary screen data holding the message map passed to the EMV controller.
	 */
	private static final String SUPP_INFO_TRANSACTION_MESSAGES = "transaction_messages";

	private final Context mContext;
	@Inject
	BluetoothHelper mBluetoothHelper;
	@Inject
	EmvCardReaderController mEmvCardReaderController;
	@Inject
	ReaderLibManager mReaderLibManager;
	@Inject
	ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;
	@Inject
	EventTracker mTracker;
	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper; it runs
	 * the volume poll, setup-button and troubleshooting timers.
	 */
	private Handler mHandler = new Handler();
	DatecsReaderHelper mDatecsReaderHelper;
	PinPlusReaderHelper mPinPlusReaderHelper;

	private final Screen mScreenData;
	private final ReadCardUI mReadCardUI;
	private final FlowState mFlowState;
	/**
	 * The allowed Reader configuration matching the detected device; set in onDeviceReady and
	 * cleared on unplug.
	 */
	private Reader mCurrentReader;

	/**
	 * Set together with mCurrentReader; null means no usable device, so getBatteryLevel returns -1
	 * and getDetectedDeviceType returns null.
	 */
	private CardReaderDevice mDetectedDevice;
	/**
	 * True between prepareForPinPlusSetup and the next initDetection; while true, scan results and
	 * PIN+ retries are ignored.
	 */
	private boolean mPinPlusSetupInProgress;
	private boolean mIsPinPlusDetectionRetryInProgress;
	private boolean mUnsupportedDeviceDetected;
	/**
	 * Read in onBackPressed to log a failed detection when the user leaves after the button
	 * appeared.
	 */
	private boolean mPinPlusSetupButtonIsShown;

	/**
	 * Incremented by each retryPinPlusDeviceScan and reset only by prepareForPinPlusSetup; also
	 * reported with rescan tracking events.
	 */
	int mPinPlusConnectionRetries;
	/**
	 * Counts not-found events for non-PIN+ readers: counts 1 and 2 each trigger a new cable
	 * detection, and count 3 exceeds the limit and ends the transaction.
	 */
	public long mChipSigConnectionRetries = 0L;
	private String mReaderSetUpCaller;

	public CardReaderPresenter(final Context context, final ReadCardUI readCardUI, Screen screenData, FlowState flowState) {

		// Runs before the other assignments, so the injected fields are already usable in the rest
		// of the constructor.
		CoreState.Instance().inject(this);

		mContext = context;
		mReadCardUI = readCardUI;
		mScreenData = screenData;
		mFlowState = flowState;
		mDatecsReaderHelper = new DatecsReaderHelper(context);
		mPinPlusReaderHelper = new PinPlusReaderHelper();
	}

	public void onStart() {
		// Reader and scan-result events reach this presenter only while it is registered.
		register();
	}

	public void onStop() {
		// Unregistering also cancels every pending timer on mHandler.
		unregister();

		if (isEmvTransactionRunning()) {
			// don't terminate running EMV transactions
			return;
		}

		mDetectedDevice = null;

		// Only non-PIN+ readers are forgotten here.
		if (!isPinPlusSelected()) {
			mReaderLibManager.forgetDevice();
		}
	}

	public void initDetection() {
		mPinPlusSetupInProgress = false;

		UserModel userModel = CoreState.Instance().get(UserModel.class);
		// Precondition: the user model must carry a checkout preference, otherwise detection
		// aborts with an exception.
		if (userModel.getSelectedCheckoutPreference() == null) {
			throw new IllegalStateException("No checkout preference selected in user model - Not sent by the backend?");
		}

		if (isPinPlusSelected()) {
			// When PIN+ setup is required, no scan is started; the caller tag records that setup
			// came from checkout.
			if (PinPlusReaderHelper.isSetupRequired()) {
				mReaderSetUpCaller = "checkout_no_reader_setup";
				prepareForPinPlusSetup();
				return;
			}
		}
		startFirstDeviceScan();
	}

	private void startFirstDeviceScan() {
		// Exactly one timer is posted, chosen by isAirOnNewTroubleshootingFlow, and
		// handlePinPlusDeviceInfoEvent makes the same choice when cancelling it.
		if (isPinPlusSelected()) {
			if (isAirOnNewTroubleshootingFlow()) {
				mHandler.postDelayed(mShowTroubleshootingRetryScreenRunnable, PINPLUS_CONNECTION_TIMEOUT_TO_TROUBLESHOOTING_SCREEN_MS);
			} else {
				mHandler.postDelayed(mShowSetupButtonRunnable, PINPLUS_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS);
			}
		}
		startDeviceScan();
	}

	/**
	 * An Air (not 3G) on the new troubleshooting flow waits for the troubleshooting screen; every
	 * other PIN+ waits for the setup button.
	 */
	private boolean isAirOnNewTroubleshootingFlow() {
		return FeatureUtils.isFeatureEnabled("sumup_new_troubleshooting_flow")
				&& CoreState.getReaderType() == ReaderType.PINPLUS_AIR
				&& !CoreState.Instance().getUserPreferences().isThreeG();
	}

	public void startDeviceScan() {
		// A USB Air skips the Bluetooth, volume and saved-name checks.
		if (CoreState.isPinPlusAirUsbSelected()) {
			startDeviceDetection();
			return;
		}

		if (CoreState.isPinPlusBluetoothReaderSelected() && !isBluetoothEnabled()) {
			mReadCardUI.promptForBluetooth();
			return;
		}

		// For a plugged-in reader that is not PIN+ Bluetooth and is below maximum volume,
		// mCheckVolumeRunnable polls once a second and restarts the scan once the volume is at
		// maximum.
		if (!CoreState.isPinPlusBluetoothReaderSelected() && mReaderLibManager.isDevicePluggedIn() && !mReaderLibManager.isMaxVolume()) {
			promptForVolumeIncrease();
			return;
		}

		if (CoreState.isPinPlusGMXBtSmartSelected()) {

			if (mPinPlusConnectionRetries == PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY ||
					BluetoothUtils.isBTRescanRequiredForDevice()) {

				// Skipped while a detection is running, so two scans never overlap; the outcome
				// arrives in handleScanResult.
				if (!mReaderLibManager.isDetectionInProgress()) {
					mPinPlusReaderHelper.startPinPlusBTRescan();
				}
				return;
			}

			String readerId = CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX);

			// With no saved device name there is nothing to connect to, so the reader is found by
			// a rescan.
			if (readerId == null) {
				if (!mReaderLibManager.isDetectionInProgress()) {
					mPinPlusReaderHelper.startPinPlusBTRescan();
				}
				return;
			}
		}

		// Card details are already stored, so no detection is needed.
		if (DatecsReaderHelper.haveCardInfo()) {
			return;
		}

		startDeviceDetection();
	}

	private void startDeviceDetection() {
		// The reader timing started here is ended by endReaderTiming in the event handlers.
		mReaderQualityIndicatorEventHandler.start();
		mTracker.startReaderTiming("detection");
		mTracker.startCheckoutReaderTiming();
		mReaderLibManager.detectCardReader(CoreState.getReaderType(),
				CoreState.getConnectionMode());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCardReaderEvent(CardReaderEvent cardReaderEvent) {
		// ignore reader events while an EMV transaction is running
		if (isEmvTransactionRunning()) {
			return;
		}

		// Each subtype is handled separately; a subtype that matches no branch only refreshes the
		// UI.
		if (cardReaderEvent instanceof CardReaderErrorEvent) {
			onCardReaderError((CardReaderErrorEvent) cardReaderEvent);
		} else if (cardReaderEvent instanceof CardReaderHotPluggedEvent) {
			onDevicePlugStateChanged(((CardReaderHotPluggedEvent) cardReaderEvent).getPluggedIn());
		} else if (cardReaderEvent instanceof CardReaderNotFoundEvent) {
			mTracker.endReaderTiming();
			onDeviceNotFound();
		} else if (cardReaderEvent instanceof CardReaderReadyEvent) {
			onDeviceReady(((CardReaderReadyEvent) cardReaderEvent).getDevice());
		} else if (cardReaderEvent instanceof CardDetailsReceivedEvent) {
			mTracker.endReaderTiming(mDetectedDevice);
			onCardDetailsReceived(((CardDetailsReceivedEvent) cardReaderEvent).getCardDetails());
		} else if (cardReaderEvent instanceof PinPlusDeviceInfoEvent) {
			mTracker.endReaderTiming(mDetectedDevice);
			mTracker.setCardReaderForCheckoutReaderTiming(mDetectedDevice);
			handlePinPlusDeviceInfoEvent();
		} else if (cardReaderEvent instanceof SetCommParamsResultEvent) {
			// execute the logic here in onCardReaderEvent thread
			((PinPlusReaderDevice) mDetectedDevice).deviceInfo();
		}

		mReadCardUI.updateCardUi();
	}

	private void onDeviceReady(final CardReaderDevice device) {
		try {
			// Matches the device by name and version against the readers the flow allows; null
			// means the device is not allowed.
			Reader reader = ReaderAllowedUtils.findAllowedReader(mFlowState.getReaders(), device.getDeviceName(), device.getDeviceVersion());

			if (reader == null) {
				mTracker.endReaderTiming(device);
				mReadCardUI.handleUnsupportedDevice(device);
				mUnsupportedDeviceDetected = true;
				return;
			}

			mTracker.compatibilityEvent("detection_successful");

			mCurrentReader = reader;
			mDetectedDevice = device;

			// For PIN+ devices the timing ends later, when the device-info event arrives.
			if (!detectedDeviceIsPinPlusReader()) {
				mTracker.endReaderTiming(device);
				mTracker.setCardReaderForCheckoutReaderTiming(device);
			}

			// Both controllers use the API of the matched reader from here on.
			CoreState.Instance().getCheckoutFlowController().setApi(mCurrentReader.getApi());

			CoreState.Instance().getPaymentController().setApi(mCurrentReader.getApi());

			if (DatecsReaderHelper.haveCardInfo()) {
				return;
			}

			// EMV and ECOM readers wait for the read-card button, and PIN+ continues setup. An
			// unknown type throws IllegalStateException, which the NullPointerException catch
			// below does not intercept.
			switch (mDetectedDevice.getDeviceId().getType()) {

				case TYPE_ECOM:
				case TYPE_EMV:
					mReadCardUI.initReadCardButton();
					break;

				case TYPE_PINPLUS:
					onPinPlusDeviceReady();
					return;

				default:
					throw new IllegalStateException("Unknown reader type");
			}
		} catch (final NullPointerException error) {
			Log.e("Unexpected NullPointerException: ", error);
			CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
		}
	}

	private void onPinPlusDeviceReady() {
		if (!(mDetectedDevice instanceof PinPlusReaderDevice)) {
			throw new IllegalStateException("Not a PIN+ reader");
		}

		PinPlusReaderDevice pinPlusReader = (PinPlusReaderDevice) mDetectedDevice;

		// For audio GMX, comm parameters are sent first with a timeout of 30 and the stored
		// rxDivider, and device info is requested only after SetCommParamsResultEvent. Other PIN+
		// connections request device info directly.
		if (CoreState.isPinPlusGmxAudioSelected()) {
			int timeout = 30;

			int rxDivider = CoreState.Instance().getUserPreferences().getManchesterPreferences().getRxDivider();

			pinPlusReader.setComParameters(
					timeout,
					rxDivider
			);
		} else {
			((PinPlusReaderDevice) mDetectedDevice).deviceInfo();
		}
	}

	private void handlePinPlusDeviceInfoEvent() {
		// The timer to cancel is the one startFirstDeviceScan picked.
		if (isAirOnNewTroubleshootingFlow()) {
			mHandler.removeCallbacks(mShowTroubleshootingRetryScreenRunnable);
		} else {
			mReadCardUI.showPinPlusSetupButton(false);
			mHandler.removeCallbacks(mShowSetupButtonRunnable);
		}
		PinPlusReaderDevice device = (PinPlusReaderDevice) mDetectedDevice;
		// The device answered, so the retry state shown by isPinPlusDetectionRetryInProgress is
		// cleared.
		mIsPinPlusDetectionRetryInProgress = false;
		onPinPlusBatteryLevelRead(device.getPinPlusDeviceInfo());

		mPinPlusSetupButtonIsShown = false;
		// The EMV transaction starts before the firmware update check.
		startEmvCheckout(mDetectedDevice);
		PinPlusReaderHelper.checkForFirmwareUpdates(device.getDeviceInfo());
	}

	private void onDeviceNotFound() {
		// PIN+ goes through the shared retry path; other readers count attempts against
		// AUDIO_READER_MAX_CONNECTION_RETRIES.
		if (CoreState.isPinPlusSelected()) {
			retryPinPlusDeviceScan();
		} else {
			mChipSigConnectionRetries++;
			if (mChipSigConnectionRetries <= AUDIO_READER_MAX_CONNECTION_RETRIES) {
				mReaderLibManager.forgetDevice();
				mReaderLibManager.detectCardReader(ReaderType.CHIPSIG, ConnectionMode.CABLE);
			} else {
				mTracker.compatibilityEvent("detection_failed");
				CoreState.getBus().post(
						new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
			}
		}
	}

	private void onCardReaderError(CardReaderErrorEvent cardReaderEvent) {

		ReaderError readerError = cardReaderEvent.getReaderError();

		// Every PIN+ error triggers a rescan; any other error is expected to be a
		// ChipSigReaderError.
		if (readerError instanceof PinPlusReaderError) {
			handlePinPlusError();
			return;
		}
		ChipSigReaderError cardReaderError = (ChipSigReaderError) readerError;
		handleChipSigError(cardReaderError);
	}

	private void handlePinPlusError() {
		retryPinPlusDeviceScan();
	}

	private void handleChipSigError(ChipSigReaderError cardReaderError) {

		// With a device already detected, any error counts as an unreadable card. Without one,
		// code 1 marks an unsupported device and code 2 fails the transaction.
		if (mDetectedDevice != null) {
			mReadCardUI.handleUnreadableCard();
			mTracker.compatibilityEvent("read_card_error");
		} else if (cardReaderError.getErrorCode() == 1) {
			mDetectedDevice = null; // we have no detected device
			mReadCardUI.handleUnsupportedDevice(null);

		} else if (cardReaderError.getErrorCode() == 2) {
			// Error with audio reader
			CoreState.getBus().post(
					new CompleteTransactionEvent(null, TransactionStatus.FAILED));
		} else {
			Log.e("Unhandled error" + cardReaderError.getErrorCode());
		}
	}

	private void onDevicePlugStateChanged(boolean devicePresent) {

		// For PIN+, plug events matter only in cable mode.
		if (isPinPlusSelected() && CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() != ConnectionMode.CABLE) {
			return;
		}

		if (devicePresent) {
			startDeviceScan();
		} else {
			// Unplugging clears the reader state so a later event cannot act on the removed
			// device.
			mCurrentReader = null;
			mDetectedDevice = null;
			mUnsupportedDeviceDetected = false;
		}
	}

	/**
	 * Each failed check reposts itself one second later through promptForVolumeIncrease, so
	 * polling continues until maximum volume is reached or unregister clears the handler.
	 */
	Runnable mCheckVolumeRunnable = new Runnable() {
		@Override
		public void run() {
			if (isMaxVolume()) {
				mReadCardUI.updateCardUi();
				startDeviceScan();
			} else {
				promptForVolumeIncrease();
			}
		}
	};
	private Runnable mShowTroubleshootingRetryScreenRunnable = new Runnable() {
		@Override
		public void run() {
			mReadCardUI.startTroubleshooting(BtTroubleshootingActivity.Mode.SHORT);
		}
	};

	private void promptForVolumeIncrease() {
		mReadCardUI.updateCardUi();
		mHandler.postDelayed(mCheckVolumeRunnable, 1000);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleScanResult(PinPlusBluetoothScanResultEvent event) {
		if (mPinPlusSetupInProgress) {
			Log.w("Event should not be threaded here. Aborting");
			return;
		}

		// Only the first device found is used: its name is saved under the current reader type,
		// and its address is saved per Air or GMX model.
		if (!event.getDevices().isEmpty()) {
			mTracker.pinPlusEvent("rescan_sucessful",
					ConnectionMode.BLUETOOTH_SMART,
					mPinPlusConnectionRetries);

			CoreState.Instance().getUserPreferences().setPinPlusBluetoothDeviceName(
					CoreState.getReaderType(), event.getDevices().get(0).getName()
			);
			// Its address too, which the connection to it needs.
			String address = event.getDevices().get(0).getAddress();
			if (CoreState.isPinPlusAirSelected()) {
				CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(address);
			} else {
				CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(address);
			}
			startDeviceDetection();
		} else {
			mTracker.pinPlusEvent("rescan_failed", ConnectionMode.BLUETOOTH_SMART, mPinPlusConnectionRetries);
			// An empty result is posted as a PIN+ transport error, which leads back through
			// onCardReaderError to retryPinPlusDeviceScan, incrementing the retry count.
			CoreState.getBus().post(new CardReaderErrorEvent(
					PinPlusReaderError.TRANSPORT_ERROR, false, null));
		}
	}

	public void prepareForPinPlusSetup() {
		// Detection state is reset first; the setup UI opens only once the running scan has been
		// aborted, with the Air or GMX connection mode.
		mReaderLibManager.forgetDevice();
		mPinPlusSetupInProgress = true;
		mIsPinPlusDetectionRetryInProgress = false;
		mPinPlusConnectionRetries = 0;

		// abort any running BT scan
		mPinPlusReaderHelper.abortBTScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {
			@Override
			public void onScanAborted() {
				if(CoreState.isPinPlusAirSelected()){
					mReadCardUI.startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode());
				}else{
					mReadCardUI.startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode());
				}
			}
		});
	}

	public void abortBTScan() {
		// Aborts with no callback, so no setup UI follows.
		mPinPlusReaderHelper.abortBTScan(null);
	}

	public int getBatteryLevel() {
		// Returns -1 when no device is detected.
		if (mDetectedDevice == null) {
			return -1;
		}

		return mDetectedDevice.getBatteryLevel();
	}

	private void onPinPlusBatteryLevelRead(PinPlusDeviceInfo deviceInfo) {

		if (deviceInfo.getBatteryStatePercent() <= PINPLUS_MIN_BATTERY_LEVEL) {

			int counter = CoreState.Instance().getUserPreferences().getPinPlusBatteryLevelLowCounter();

			counter++;
			CoreState.Instance().getUserPreferences().setPinPlusBatteryLevelLowCounter(counter);
		} else {
			CoreState.Instance().getUserPreferences().setPinPlusBatteryLevelLowCounter(0);
		}
	}

	private void retryPinPlusDeviceScan() {
		// During PIN+ setup, errors and not-found events cause no retries.
		if (mPinPlusSetupInProgress) {
			return;
		}
		// before handling a bluetooth error the device should be forgotten
		mReaderLibManager.forgetDevice();
		mIsPinPlusDetectionRetryInProgress = true;
		mPinPlusConnectionRetries++;
		startDeviceScan();
	}

	private void onCardDetailsReceived(CardReaderDevice.CardInfo cardInfo) {

		// The quality-indicator session started in startDeviceDetection finishes with a card read.
		mReaderQualityIndicatorEventHandler.finishAndSend(null);

		// An unmatched, blocked or expired card returns before forgetDevice, so the current reader
		// stays detected for another swipe.
		CardScheme cardScheme = mCurrentReader.getCardScheme(cardInfo.getCard());

		if (cardScheme == null) {
			// Card is not supported
			mReadCardUI.handleUnsupportedCard(mCurrentReader.getNotificationUnmatchedCard());
			return;
		}

		if (cardScheme.isBlocked()) {
			// Card is blocked
			mReadCardUI.handleUnsupportedCard(cardScheme.getNotification());
			return;
		}

		if (mDatecsReaderHelper.isCardExpired(cardInfo)) {
			mReadCardUI.handleExpiredCard();
			return;
		}

		// Accepted card: the stored card info makes later scans and onDeviceReady return early.
		mReaderLibManager.forgetDevice();

		mTracker.endCheckoutReaderTiming();
		mTracker.compatibilityEvent("read_card_successful");

		mDatecsReaderHelper.setCardInfo(cardInfo);

		// check if it's double transaction
		if (isDoubleTransaction()) {
			// The dialog receives the elapsed whole minutes since the last transaction; otherwise
			// ecom checkout proceeds immediately.
			long timeAgo = getMinutesSinceLastTx(mFlowState.getLastTransaction());
			mReadCardUI.showDoubleTransactionDialog(cardScheme, cardInfo, timeAgo);
		} else {
			doEcomCheckout(cardScheme, cardInfo);
		}
	}

	public void startEmvCheckout(CardReaderDevice device) {
		// The message map is read from this screen's supplementary data under the
		// transaction_messages key.
		Map transactionMessages = mScreenData.getSuppInfo(SUPP_INFO_TRANSACTION_MESSAGES, Map.class);

		mEmvCardReaderController.startNewTransaction(device, mReaderLibManager, transactionMessages);
		mReadCardUI.onEmvCheckoutStarted();
	}

	public boolean cancelEmvTransactionOnPause() {
		if (isEmvTransactionRunning()) {
			// Over Bluetooth Smart the transport is disconnected before the user cancellation is
			// signalled.
			if (CoreState.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
				Log.i("For bluetooth, cancelling will happen by disconnecting the transport");
				mReaderLibManager.disconnect();
			}
			// under any situation, we signal to the EMV lib that a cancellation was done by the user
			mEmvCardReaderController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND);
			// Returns true only when a running transaction was cancelled.
			return true;
		}

		return false;
	}

	public void doEcomCheckout(CardScheme cardScheme, CardReaderDevice.CardInfo cardInfo) {
		mDatecsReaderHelper.doEcomCheckout(mCurrentReader, cardScheme, cardInfo);
	}

	public boolean readCardInformation() {
		return mReaderLibManager.readCardInformation();
	}

	public boolean hasEmvMessage() {
		return mEmvCardReaderController.hasEmvMessage();
	}

	public String getEmvMessage() {
		return mEmvCardReaderController.getEmvMessage();
	}

	public void resumeTransaction() {
		mEmvCardReaderController.resumeTransaction();
	}

	public void pauseTransaction() {
		mEmvCardReaderController.pauseTransaction();
	}

	public boolean isEmvTransactionRunning() {
		return mEmvCardReaderController.isTransactionRunning();
	}

	private boolean isWaitingForCard() {
		return mEmvCardReaderController.isWaitingForCard();
	}

	public int getVolumePercent() {
		return mReaderLibManager.getVolumePercent();
	}

	public boolean isDevicePluggedIn() {
		return mReaderLibManager.isDevicePluggedIn();
	}

	public Reader getCurrentReader() {
		return mCurrentReader;
	}

	public CardReaderDevice.DeviceType getDetectedDeviceType() {
		if (mDetectedDevice == null) {
			return null;
		}
		return mDetectedDevice.getDeviceId().getType();
	}

	public CardReaderDevice getDetectedDevice() {
		return mDetectedDevice;
	}

	public boolean detectedDeviceIsChipSigReader() {
		return getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM || getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV;
	}

	public boolean detectedDeviceIsPinPlusReader() {
		return getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_PINPLUS;
	}

	private boolean isPinPlusSelected() {
		return CoreState.isPinPlusSelected();
	}

	public boolean isPinPlusDetectionRetryInProgress() {
		return mIsPinPlusDetectionRetryInProgress;
	}

	public boolean isUnsupportedDeviceDetected() {
		return mUnsupportedDeviceDetected;
	}

	protected boolean isBluetoothEnabled() {
		return mBluetoothHelper.isBluetoothEnabled();
	}

	public boolean isMaxVolume() {
		// True only when a reader is plugged in and the volume is at maximum.
		return mReaderLibManager.isDevicePluggedIn() && mReaderLibManager.isMaxVolume();
	}

	public boolean isDoubleTransaction() {
		return OrderModel.Instance().isDoubleTransaction(mFlowState.getLastTransaction());
	}

	public void register() {
		CoreState.getBus().register(this);
	}

	public void unregister() {
		// Timers are removed before unregistering, so they are cleared even when the bus
		// unregister throws.
		mHandler.removeCallbacksAndMessages(null);
		try {
			CoreState.getBus().unregister(this);
		} catch (IllegalArgumentException e) {
			// not registered
			return;
		}
	}

	Runnable mShowSetupButtonRunnable = new Runnable() {
		@Override
		public void run() {

			// The flag lets onBackPressed report a failed detection.
			mPinPlusSetupButtonIsShown = true;
			mReadCardUI.showPinPlusSetupButton(true);
		}
	};

	public boolean onBackPressed() {
		// With no EMV transaction running, leaving unregisters, aborts any Bluetooth scan and
		// returns false. During a transaction it shows power-off instructions and returns true
		// instead.
		if (!isEmvTransactionRunning()) {
			unregister();
			if (mPinPlusSetupButtonIsShown && getDetectedDevice() == null) {
				mTracker.compatibilityEvent("detection_failed");
			}
			abortBTScan();
			return false;
		}

		mReadCardUI.showTxCancelPowerOffInstructions();
		return true;
	}

	/**
	 * Whole minutes, truncated: a gap of 150,000 ms gives 2.
	 */
	protected static long getMinutesSinceLastTx(LastTransaction lastTransaction) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastTransaction.getTimeStamp());
		long lastTransactionTime = calendar.getTimeInMillis();
		long timeDiff = System.currentTimeMillis() - lastTransactionTime;
		return TimeUnit.MILLISECONDS.toMinutes(timeDiff);
	}

	/**
	 * @param readerSetUpCaller from where have the Reader Setup been called
	 */
	public void setReaderSetUpCaller(String readerSetUpCaller) {
		mReaderSetUpCaller = readerSetUpCaller;
	}

	public String getReaderSetUpCaller() {
		return mReaderSetUpCaller;
	}
}
