package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * What CardReaderPresenter asks of the card reading screen while it detects the reader and reads
 * the card.
 */
public interface ReadCardUI {

    /**
     * Refreshes the reader status shown, from the presenter's current state.
     */
    void updateCardUi();

    /**
     * Asks the user to switch Bluetooth on; detection waits for it.
     */
    void promptForBluetooth();

    /**
     * The detected reader is not allowed for this checkout; null when it could not be identified.
     */
    void handleUnsupportedDevice(CardReaderDevice device);

    /**
     * A chip and signature reader is ready: the user starts the card read.
     */
    void initReadCardButton();

    void showPinPlusSetupButton(boolean show);

    void startPinPlusSetup(ConnectionMode connectionMode);

    void startTroubleshooting(BtTroubleshootingActivity.Mode mode);

    void handleUnreadableCard();

    /**
     * The card's scheme is not accepted, or it is blocked; the notification says why.
     */
    void handleUnsupportedCard(Notification notification);

    void handleExpiredCard();

    /**
     * The same card paid this order a few minutes ago; the user decides whether to charge again.
     */
    void showDoubleTransactionDialog(CardScheme cardScheme, CardReaderDevice.CardInfo cardInfo, long minutesSinceLastTransaction);

    /**
     * The PIN+ reader runs the payment from now on.
     */
    void onEmvCheckoutStarted();

    /**
     * A running EMV payment cannot be left with Back; the user is told to switch the reader off.
     */
    void showTxCancelPowerOffInstructions();
}
