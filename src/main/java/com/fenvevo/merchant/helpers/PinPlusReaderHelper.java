/*
 * Handles PinPlus reader tasks: restarting a BTSmart scan through
 * PinPlusBTSmartDiscoveryController, checking for firmware updates over the RPC manager, and
 * deciding from the user preferences and the USB state whether the reader still needs setting up.
 * The firmware check writes its results into FirmwareUpdateInfoModel.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

public class PinPlusReaderHelper {

	/**
	 * isAirUbsDevice compares an attached USB device with these two IDs.
	 */
	private static final int AIR_VENDOR_ID = 0xfff0;
	private static final int AIR_PRODUCT_ID = 0x0100;

	public PinPlusReaderHelper() {
	}

	/**
	 * Starts BT rescan command in {@link PinPlusBTSmartDiscoveryController}
	 * Call this method when PinPlus reader should be reconnected via BTSmart mode
	 */
	public void startPinPlusBTRescan() {
		// The GMX BTSmart address is read whatever the current reader type is; null means no
		// stored address.
		String previousBtSmartAddress = CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress();
		PinPlusBTSmartDiscoveryController.getInstance().startScan(CoreState.getReaderType(), previousBtSmartAddress);
	}

	/**
	 * Abort scan for BTSmart Reader
	 */
	public void abortBTScan(PinPlusBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
		PinPlusBTSmartDiscoveryController.abortScan(scanAbortListener);
	}

	public static void checkForFirmwareUpdates(final CardReaderDeviceInfo deviceInfo) {

		// When the model says no check is due and the mandatory deadline is soon, the notified
		// flag is reset to false. No request is sent.
		if (!FirmwareUpdateInfoModel.Instance().shouldCheckForUpdates(deviceInfo)) {

			if (FirmwareUpdateInfoModel.Instance().isMandatoryDeadlineSoon())
				FirmwareUpdateInfoModel.Instance().setUserWasNotified(false);

			return;
		}

		// Check for firmware updates
		rpcActionGetFirmwareUpdateInfo action = new rpcActionGetFirmwareUpdateInfo(deviceInfo);
		// With no endpoint given, EndpointResolver uses the transaction gateway URL and the
		// default reader firmware path.
		EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_READER_FW);

		rpcManager.Instance().postAction(action,
				new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetFirmwareUpdateInfo>() {
					// Left empty, so a failed check shows nothing to the user.
					@Override
					public final void showErrorMessage(rpcEvent actionEvent) { }
			
					@Override
					public final void onError(rpcEvent actionEvent) {
						// Errors are only logged; the model is left unchanged, so the next check
						// makes a new request.
						Log.e("Error accessing firmware update API", actionEvent.getTechnicalErrorMessage());
					}

					@Override
					public final void onSuccess(rpcEventGetFirmwareUpdateInfo actionEvent) {
						if (actionEvent.getFirmwareInfo().isUpToDate()) {
							// Recording "no update" for this device lets shouldCheckForUpdates
							// rule on later checks.
							FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
							return;
						}

						// store information for already checked version for later use
						FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, actionEvent.getFirmwareInfo());
					}
				});

	}

	public static boolean isSetupRequired() {
		ReaderType readerType = CoreState.getReaderType();
		switch (readerType) {
			// For GMX, setup is only needed while no connection mode has been chosen.
			case PINPLUS_GMX: //wait for a natural connection mode, no default ones
				ConnectionMode connectionModeGmx = CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode();
				return connectionModeGmx == ConnectionMode.NOT_SET;
			case PINPLUS_AIR: //BT needs the address, cable needs a USB permission
				ConnectionMode connectionModeAir = CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode();
				switch (connectionModeAir) {
					case BLUETOOTH_SMART:
						// For Air over Bluetooth Smart, setup is needed until an address is
						// stored.
						return CoreState.Instance().getUserPreferences().getPinPlusAirBtSmartAddress() == null;
					case CABLE:
						UsbManager manager = (UsbManager) CoreState.Instance().getContext().getSystemService(Context.USB_SERVICE);
						UsbDevice airUsbDevice = OSUtils.retrieveConnectedUsbDevice(CoreState.Instance().getContext());
						// For Air over cable, setup is needed unless an attached USB device has
						// the Air vendor and product IDs and the app holds permission for it.
						return airUsbDevice == null || !isAirUbsDevice(airUsbDevice) || !manager.hasPermission(airUsbDevice);
					default:
						// Other connection modes, such as NOT_SET, throw.
						throw new IllegalStateException("Not a valid connectionMode: " + connectionModeAir);
				}
			default:
				// Reader types other than GMX and Air throw.
				throw new IllegalStateException("Not a valid readerType:" + readerType);
		}
	}

	public static boolean isAirUbsDevice(UsbDevice airUsbDevice) {
		// Both IDs must match; a device with only the vendor ID matching is rejected.
		return airUsbDevice.getVendorId() == AIR_VENDOR_ID && airUsbDevice.getProductId() == AIR_PRODUCT_ID;
	}
}
