/*
 * The presenter is built in onCreate from the screen data and a FlowState taken from the
 * arguments, and it gets this fragment as its ReadCardUI. It calls back through the ReadCardUI
 * methods to change the status text, buttons and dialogs. The views those callbacks touch are set
 * in onCreateView, and mPresenter is used by every lifecycle and click handler, so onCreate must
 * run before any of them. The mAwaitingResult flag is shared between onStart, onActivityResult and
 * the methods that open other screens, so that detection starts once per return.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.presenter.CardReaderPresenter;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * Card reading screen. CardReaderPresenter finds the selected reader and reads the card; this
 * screen shows where that stands, lets the user start the read on a chip and signature reader, and
 * opens the PIN+ setup or troubleshooting screens the presenter asks for. Detection runs while the
 * screen is started, and starts again when such a screen returns successfully.
 */
public class ReadCardFragment extends CheckoutFragment implements ReadCardUI {

    /**
     * Key under which newInstance stores the FlowState and onCreate reads it back.
     */
    private static final String ARG_FLOW_STATE = "flow_state";

    /**
     * The three request codes differ so that onActivityResult can tell its own results apart from
     * any others.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 20;
    private static final int REQUEST_PINPLUS_SETUP = 21;
    private static final int REQUEST_TROUBLESHOOTING = 22;

    /**
     * Set in onCreate and never replaced, so the presenter's state lasts for the whole life of the
     * fragment.
     */
    private CardReaderPresenter mPresenter;

    /**
     * Set in onCreateView; every ReadCardUI callback that uses them needs the view to exist.
     */
    private TextView mStatusText;
    private Button mReadCardButton;
    private Button mSetupButton;

    /**
     * Set while another screen started for a result is open; detection waits for its answer.
     */
    private boolean mAwaitingResult;

    public static ReadCardFragment newInstance(Screen screenData, FlowState flowState) {
        ReadCardFragment fragment = withScreenData(new ReadCardFragment(), screenData);
        // The flow state is put into the fragment's arguments, so it comes back with them when
        // onCreate runs.
        fragment.getArguments().putSerializable(ARG_FLOW_STATE, flowState);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlowState flowState = (FlowState) getArguments().getSerializable(ARG_FLOW_STATE);
        // Passing this fragment as the ReadCardUI makes the presenter's callbacks land in the
        // methods below.
        mPresenter = new CardReaderPresenter(getActivity(), this, getScreenData(), flowState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_card, container, false);
        mStatusText = view.findViewById(R.id.read_card_status);

        TextView hint = view.findViewById(R.id.read_card_hint);
        // The hint is shown only when the screen has text; without it the layout's own visibility
        // stays.
        if (!TextUtils.isEmpty(getScreenData().getText())) {
            hint.setText(getScreenData().getText());
            hint.setVisibility(View.VISIBLE);
        }

        mReadCardButton = view.findViewById(R.id.read_card_button);
        mReadCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on tap so that a second tap cannot start another read;
                // initReadCardButton and the unreadable, unsupported and expired card handlers
                // enable it again.
                mReadCardButton.setEnabled(false);
                // An EMV reader reads the card in the payment it runs with the gateway.
                if (mPresenter.getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV) {
                    mPresenter.startEmvCheckout(mPresenter.getDetectedDevice());
                } else if (!mPresenter.readCardInformation()) {
                    handleUnreadableCard();
                }
            }
        });

        mSetupButton = view.findViewById(R.id.read_card_setup_button);
        mSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller tag is recorded before the setup starts, as the presenter's setup
                // path follows.
                mPresenter.setReaderSetUpCaller("checkout_setup_button");
                mPresenter.prepareForPinPlusSetup();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter is started before detection is asked for.
        mPresenter.onStart();
        // On return from a screen opened for a result the flag is still set here, so detection is
        // left to onActivityResult, which starts it only on OK.
        if (!mAwaitingResult) {
            mPresenter.initDetection();
        }
        // The status is refreshed on every start, whether or not detection was started.
        updateCardUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.onStop();
    }

    /**
     * A payment the reader is running does not survive the app going to the background.
     */
    @Override
    public void handleActivityOnPause() {
        // Delegated to the presenter, which cancels the running EMV payment.
        mPresenter.cancelEmvTransactionOnPause();
    }

    @Override
    public boolean handleOnBackPressed() {
        // The presenter decides whether Back is consumed, for example by asking the user to switch
        // the reader off during an EMV payment.
        return mPresenter.onBackPressed();
    }

    /**
     * A screen opened for the reader that returns OK starts detection again; one that is left
     * without OK leaves the card reading screen too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes return here and leave mAwaitingResult unchanged.
        if (requestCode != REQUEST_ENABLE_BLUETOOTH && requestCode != REQUEST_PINPLUS_SETUP
                && requestCode != REQUEST_TROUBLESHOOTING) {
            return;
        }
        // Cleared for any of the three codes, whatever the result, so the next onStart starts
        // detection again.
        mAwaitingResult = false;
        if (resultCode == Activity.RESULT_OK) {
            mPresenter.initDetection();
            updateCardUi();
        } else {
            // For example, declining the Bluetooth prompt returns RESULT_CANCELED, so the activity
            // handles Back and the user leaves this screen.
            getActivity().onBackPressed();
        }
    }

    @Override
    public String getTitle() {
        return getScreenData().getTitle();
    }

    /**
     * The reader's own message during a PIN+ payment comes first; otherwise the detection state.
     */
    @Override
    public void updateCardUi() {
        // The first matching case wins. For example, a chip and signature reader detected while
        // the volume is low shows the insert card text, because that check comes before the volume
        // check.
        if (mPresenter.hasEmvMessage()) {
            mStatusText.setText(mPresenter.getEmvMessage());
        } else if (mPresenter.isUnsupportedDeviceDetected()) {
            mStatusText.setText(R.string.sumup_read_card_reader_not_supported);
        } else if (mPresenter.detectedDeviceIsChipSigReader()) {
            mStatusText.setText(R.string.sumup_read_card_insert_card);
        } else if (mPresenter.detectedDeviceIsPinPlusReader()) {
            mStatusText.setText(R.string.sumup_read_card_connecting);
        } else if (mPresenter.isPinPlusDetectionRetryInProgress()) {
            mStatusText.setText(R.string.sumup_read_card_connecting);
        } else if (!CoreState.isPinPlusBluetoothReaderSelected() && !mPresenter.isDevicePluggedIn()) {
            mStatusText.setText(R.string.sumup_read_card_plug_in_reader);
        } else if (!CoreState.isPinPlusBluetoothReaderSelected() && !mPresenter.isMaxVolume()) {
            // The volume percent from the presenter is filled into the string, for example 60 for
            // a volume at 60 percent.
            mStatusText.setText(getString(R.string.sumup_read_card_volume_up, mPresenter.getVolumePercent()));
        } else {
            mStatusText.setText(R.string.sumup_read_card_searching);
        }
    }

    @Override
    public void promptForBluetooth() {
        // The flag is set before the prompt opens, so that onStart on return does not start
        // detection on its own.
        mAwaitingResult = true;
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    public void handleUnsupportedDevice(CardReaderDevice device) {
        // The read button is hidden, so no read can be started with this reader.
        mReadCardButton.setVisibility(View.GONE);
        showMessageDialog(getString(R.string.sumup_read_card_reader_not_supported),
                getString(R.string.sumup_read_card_reader_not_supported_detail));
    }

    @Override
    public void initReadCardButton() {
        Reader reader = mPresenter.getCurrentReader();
        // The reader's button text is used only when it is non-empty; otherwise the text the
        // button already has stays.
        if (reader != null && !TextUtils.isEmpty(reader.getButtonText())) {
            mReadCardButton.setText(reader.getButtonText());
        }
        // Enables the button again after the disable done on tap, and shows it if it was hidden.
        mReadCardButton.setEnabled(true);
        mReadCardButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPinPlusSetupButton(boolean show) {
        mSetupButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void startPinPlusSetup(ConnectionMode connectionMode) {
        // Set before the setup screen opens; its result goes to onActivityResult under
        // REQUEST_PINPLUS_SETUP.
        mAwaitingResult = true;
        startActivityForResult(new Intent(getActivity(), PinPlusSetupActivity.class), REQUEST_PINPLUS_SETUP);
    }

    @Override
    public void startTroubleshooting(BtTroubleshootingActivity.Mode mode) {
        // Set before the troubleshooting screen opens; its result is handled like the other two
        // codes.
        mAwaitingResult = true;
        startActivityForResult(BtTroubleshootingActivity.createIntent(getActivity(), mode), REQUEST_TROUBLESHOOTING);
    }

    /**
     * The reader stays connected, so the user can read the card again.
     */
    @Override
    public void handleUnreadableCard() {
        mReadCardButton.setEnabled(true);
        showMessageDialog(getString(R.string.sumup_read_card_unreadable), getString(R.string.sumup_read_card_try_again));
    }

    @Override
    public void handleUnsupportedCard(Notification notification) {
        mReadCardButton.setEnabled(true);
        if (notification == null) {
            // Notification.EMPTY replaces null, so the dialog is still built from a title and a
            // message.
            notification = Notification.EMPTY;
        }
        showMessageDialog(notification.getTitle(), notification.getMessage());
    }

    @Override
    public void handleExpiredCard() {
        mReadCardButton.setEnabled(true);
        showMessageDialog(getString(R.string.sumup_read_card_expired), getString(R.string.sumup_read_card_try_again));
    }

    /**
     * Charging again continues the payment with the card read; otherwise the payment is cancelled
     * here, before anything was sent.
     */
    @Override
    public void showDoubleTransactionDialog(final CardScheme cardScheme, final CardReaderDevice.CardInfo cardInfo,
                                            long minutesSinceLastTransaction) {
        // The dialog cannot be cancelled, so the user must choose one of the two buttons; charging
        // again passes the same card scheme and card info to doEcomCheckout.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sumup_read_card_double_transaction_title)
                .setMessage(getString(R.string.sumup_read_card_double_transaction_message, minutesSinceLastTransaction))
                .setCancelable(false)
                .setPositiveButton(R.string.sumup_read_card_charge_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.doEcomCheckout(cardScheme, cardInfo);
                    }
                })
                .setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The transaction id is null here, and the status is
                        // CANCELLED_IN_APP_LOCAL.
                        CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP_LOCAL));
                    }
                })
                .create();
        showDialog(dialog);
    }

    @Override
    public void onEmvCheckoutStarted() {
        // Both buttons are hidden because the reader runs the payment from here; updateCardUi then
        // shows the reader's message when the presenter has one.
        mReadCardButton.setVisibility(View.GONE);
        mSetupButton.setVisibility(View.GONE);
        updateCardUi();
    }

    @Override
    public void showTxCancelPowerOffInstructions() {
        // A dialog that only informs; the running payment is left to the reader.
        showMessageDialog(getString(R.string.sumup_read_card_cancel_title), getString(R.string.sumup_read_card_power_off));
    }

    /**
     * A dialog whose only button, OK, just closes it; showDialog is the fragment's own way to
     * display it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.sumup_btn_ok, null)
                .create();
        showDialog(dialog);
    }
}
