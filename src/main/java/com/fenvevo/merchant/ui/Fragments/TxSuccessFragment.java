/*
 * Shows the receipt options after a paid transaction and hands their work to a ReceiptPresenter,
 * acting as its ReceiptUI. The constructor injects UserModel, newInstance stores the transaction
 * code beside the screen data in the arguments, and onCreate builds the presenter from both.
 * onCreateView binds the views, applies the server screen's receipt section and routes text edits
 * and button taps to the presenter, which drives the view back through the ReceiptUI setters and
 * dialogs below. Prefilling and printing setup wait for onActivityCreated, after the watchers
 * exist, and both ways out end in finishCheckout.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.events.ClearShoppingBagEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.presenter.ReceiptPresenter;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.util.Utils;

import java.io.File;

import javax.inject.Inject;

/**
 * Receipt screen after a successful payment. The customer's e-mail address or phone number gets
 * the receipt through ReceiptPresenter, which also prints and shares it. Done (or Back) ends the
 * checkout: the calling app is told the transaction was successful, otherwise the order is cleared.
 */
public class TxSuccessFragment extends CheckoutFragment implements ReceiptPresenter.ReceiptUI {

    /**
     * Argument key for the transaction code; newInstance writes it and onCreate reads it back, so
     * it is kept with the rest of the arguments when the fragment is recreated.
     */
    private static final String ARG_TRANSACTION_CODE = "transaction_code";

    /**
     * Ids looked up in the server screen; a screen whose section or fields use other ids keeps the
     * layout's hints and gets a hidden phone input.
     */
    private static final String RECEIPT_INPUT_SECTION = "receipt_input_section";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_PHONE = "phone";

    /**
     * Set by TxSuccessFragment$$MemberInjector when the constructor calls CoreState.inject;
     * finishCheckout reads its API information.
     */
    @Inject
    UserModel mUserModel;

    /**
     * Built in onCreate, so it exists for every later callback, including the view listeners and
     * onDestroy.
     */
    private ReceiptPresenter mPresenter;

    private EditText mEmailField;
    private EditText mPhoneField;
    private Button mSendButton;
    private Button mPrintButton;
    private Button mShareButton;
    private ProgressBar mPrintingProgress;
    private Dialog mProgressDialog;
    /**
     * Original phone text colour, captured in onCreateView before any change, which
     * setPhoneNumberColor restores once the number is not marked invalid.
     */
    private int mPhoneTextColor;
    /**
     * Becomes true only in finishAfterSuccess and is reported to a calling app by finishCheckout.
     */
    private boolean mReceiptSent;

    public TxSuccessFragment() {
        // Injection sits in the constructor because the system recreates fragments through this
        // no-argument constructor, which does not pass through newInstance.
        CoreState.Instance().inject(this);
    }

    /**
     * Receipt for a transaction that came without a receipt screen; the presenter then works on the
     * transaction code alone.
     */
    public static TxSuccessFragment newInstance(String transactionCode) {
        // Null screen data makes the screen checks below fall back: the title is left as laid out,
        // hints keep the layout's text, and the phone input stays visible.
        return newInstance(transactionCode, null);
    }

    public static TxSuccessFragment newInstance(String transactionCode, Screen screenData) {
        TxSuccessFragment fragment = withScreenData(new TxSuccessFragment(), screenData);
        // Relies on withScreenData leaving an arguments bundle on the fragment; the code is added
        // to that same bundle.
        fragment.getArguments().putString(ARG_TRANSACTION_CODE, transactionCode);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen data may be null here when the fragment came from the one-argument newInstance.
        mPresenter = new ReceiptPresenter(this, getScreenData(), getArguments().getString(ARG_TRANSACTION_CODE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tx_success, container, false);

        TextView title = view.findViewById(R.id.tx_success_title);
        if (getScreenData() != null && getScreenData().getTitle() != null) {
            title.setText(getScreenData().getTitle());
        }

        mEmailField = view.findViewById(R.id.receipt_email);
        mPhoneField = view.findViewById(R.id.receipt_phone);
        mPhoneTextColor = mPhoneField.getCurrentTextColor();
        mSendButton = view.findViewById(R.id.receipt_send_button);
        mPrintButton = view.findViewById(R.id.receipt_print_button);
        mShareButton = view.findViewById(R.id.receipt_share_button);
        mPrintingProgress = view.findViewById(R.id.receipt_printing_progress);

        // Runs after the fields are found, because it sets their hints and may hide the phone
        // container.
        setUpFieldsFromScreen(view);

        // Each finished edit goes to the presenter; text set through setEmail or setPhoneNumber
        // also passes through these watchers.
        mEmailField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mPresenter.onEmailChanged(s);
            }
        });
        mPhoneField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mPresenter.onPhoneNumberChanged(s);
            }
        });

        // The fragment itself is handed over for the pick; a result reaching onActivityResult is
        // forwarded to the presenter there.
        ImageButton pickEmail = view.findViewById(R.id.receipt_pick_email);
        pickEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.pickEmail(TxSuccessFragment.this);
            }
        });
        ImageButton pickPhone = view.findViewById(R.id.receipt_pick_phone);
        pickPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.pickPhone(TxSuccessFragment.this);
            }
        });

        // Disabled at first; it is enabled only through setSendButtonState.
        mSendButton.setEnabled(false);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPhoneNumber yields an empty string when the screen takes no phone, so text in
                // the hidden field is never sent.
                mPresenter.sendReceipt(getPhoneNumber(), getEmail(), isPhoneNumberSupported());
            }
        });
        mPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.printReceipt(getActivity());
            }
        });
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.shareReceipt();
            }
        });

        // Done and Back both call finishCheckout, so they leave the screen the same way.
        Button doneButton = view.findViewById(R.id.tx_success_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCheckout();
            }
        });
        return view;
    }

    /**
     * The receipt section names the inputs and its send button; a screen whose section has no
     * phone field takes e-mail only.
     */
    private void setUpFieldsFromScreen(View view) {
        // Without screen data the layout defaults stay and the phone input stays visible, matching
        // isPhoneNumberSupported returning true.
        if (getScreenData() == null) {
            return;
        }
        Section inputSection = getScreenData().getSection(RECEIPT_INPUT_SECTION);
        if (inputSection != null) {
            Field emailField = inputSection.getField(FIELD_EMAIL);
            if (emailField != null) {
                mEmailField.setHint(emailField.getTitle());
            }
            Field phoneField = inputSection.getField(FIELD_PHONE);
            if (phoneField != null) {
                mPhoneField.setHint(phoneField.getTitle());
            }
        }
        // A screen lacking the section or its phone field hides the whole phone row, including its
        // pick button container.
        if (!isPhoneNumberSupported()) {
            view.findViewById(R.id.receipt_phone_container).setVisibility(View.GONE);
        }
        // The send button text comes from the screen's button with this id; without it the
        // layout's label is kept.
        ButtonData sendButton = getScreenData().getButton("send_success_receipt_button");
        if (sendButton != null) {
            mSendButton.setText(sendButton.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The watchers are in place, so prefilled values update the send button.
        mPresenter.populateFieldsFromApi(savedInstanceState);
        // Printing setup takes the activity, which is attached by this point.
        mPresenter.setupPrinting(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onViewResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onViewPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any running print is stopped and a progress dialog still shown is dismissed, so neither
        // outlives the fragment.
        mPresenter.abortPrinting();
        setProgressDialog(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onPickContactResponse(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Back is always consumed here; the screen is left only through finishCheckout.
     */
    @Override
    public boolean handleOnBackPressed() {
        finishCheckout();
        return true;
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.sumup_successful_transaction);
    }

    /**
     * Without a receipt screen, any number may be entered; with one, only if it asks for a phone.
     */
    private boolean isPhoneNumberSupported() {
        // Example: no screen data gives true; a receipt section holding only an email field gives
        // false; one with email and phone gives true; a screen without the section gives false.
        if (getScreenData() == null) {
            return true;
        }
        Section inputSection = getScreenData().getSection(RECEIPT_INPUT_SECTION);
        return inputSection != null && inputSection.getField(FIELD_PHONE) != null;
    }

    private String getEmail() {
        return mEmailField.getText().toString().trim();
    }

    private String getPhoneNumber() {
        // Returns an empty string, never null, when phone input is off.
        return isPhoneNumberSupported() ? mPhoneField.getText().toString().trim() : "";
    }

    /**
     * An app that started the checkout is answered with success (and whether a receipt went out),
     * which also closes the checkout. Otherwise the paid order is cleared for the next sale.
     */
    private void finishCheckout() {
        // Populated API information means another app started the checkout; it is answered and the
        // method returns without clearing the order or finishing the activity itself.
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(), SumUpAPI.Response.ResultCode.SUCCESSFUL,
                    LoadSumUpPaymentsActivity.TRANSACTION_SUCCESSFUL_MESSAGE, mReceiptSent);
            return;
        }
        // Otherwise the bag and order pad are emptied before the activity closes, so the next sale
        // starts from an empty order.
        CoreState.getBus().post(new ClearShoppingBagEvent());
        OrderModel.Instance().clearOrderPad();
        getActivity().finish();
    }

    @Override
    public void displayShareSheet(File receiptFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        // Another app reads it through the manifest's FileProvider: a file URI would not reach it.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.fenvevo.merchant.receipts", receiptFile));
        // Grants the receiving app read access to the content URI of the shared PDF.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.sumup_receipt_share)));
    }

    @Override
    public void finishAfterSuccess() {
        // Set before finishCheckout so the response to a calling app reports the receipt as sent.
        mReceiptSent = true;
        Toast.makeText(getActivity(), R.string.sumup_receipt_sent, Toast.LENGTH_SHORT).show();
        finishCheckout();
    }

    @Override
    public void setEmail(String email) {
        // Null becomes empty text; either way setText fires the email watcher, so the presenter
        // sees the new value.
        mEmailField.setText(email == null ? "" : email);
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        mPhoneField.setText(phoneNumber == null ? "" : phoneNumber);
    }

    @Override
    public void setPhoneNumberColor(boolean isInvalid) {
        // Invalid input takes the invalid colour resource; otherwise the colour saved in
        // onCreateView is put back.
        mPhoneField.setTextColor(isInvalid
                ? ContextCompat.getColor(getContext(), R.color.sumup_receipt_invalid_input)
                : mPhoneTextColor);
    }

    @Override
    public void setPrintingUI(boolean enabled) {
        // With printing off the print button is removed from the layout altogether.
        mPrintButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setPrintingInProgress(boolean inProgress) {
        mPrintingProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        // Print and share are both disabled while printing, so neither can be started again until
        // it ends.
        mPrintButton.setEnabled(!inProgress);
        mShareButton.setEnabled(!inProgress);
    }

    @Override
    public void setProgressDialog(boolean isVisible) {
        // True always creates a new dialog from the helper; false dismisses the stored one and
        // clears it, and does nothing when none is stored, as in onDestroy.
        if (isVisible) {
            mProgressDialog = ProgressDialogHelper.getProcessingDialog(getActivity());
        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void setSendButtonState(boolean enabled) {
        mSendButton.setEnabled(enabled);
    }

    @Override
    public void showPhoneNumberConfirmationDialog(final String currentPhoneNumber, String countryCode, String countryName) {
        Utils.showPhoneNumberConfimationDialog(getActivity(), currentPhoneNumber, countryCode, countryName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming resends the number shown in the dialog with the email field's
                        // current text.
                        mPresenter.processReceiptRequest(currentPhoneNumber, getEmail(), isPhoneNumberSupported());
                    }
                });
    }

    @Override
    public void showReceiptImageDownloadError() {
        Toast.makeText(getActivity(), R.string.sumup_receipt_download_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showReceiptPrintingError(ReceiptPrintingFailedEvent e) {
        // The event's details are not shown; the user only sees a general printing failure.
        Toast.makeText(getActivity(), R.string.sumup_receipt_printing_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showRequestError() {
        Toast.makeText(getActivity(), R.string.sumup_receipt_sending_failed, Toast.LENGTH_LONG).show();
    }
}
