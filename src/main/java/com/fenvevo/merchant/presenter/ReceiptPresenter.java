package com.fenvevo.merchant.presenter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventRequestReceipt;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.print.ReceiptDownloaderListener;
import com.fenvevo.merchant.print.ReceiptPrinterHelper;
import com.fenvevo.merchant.print.event.ReceiptImageDownloadFailedEvent;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;
import com.fenvevo.merchant.print.event.ReceiptPrintingSucceededEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.PhoneNumberValidator;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter for the receipt screen: sending, printing and sharing receipts.
 */
public class ReceiptPresenter {

    /**
     * Request codes that tell the two contact pick results apart in onPickContactResponse.
     */
    private static final int REQUEST_CODE_PICK_EMAIL = 1;
    private static final int REQUEST_CODE_PICK_PHONE_NUMBER = 2;

    private Directive mDirective;
    private ReceiptUI mReceiptUI;
    private String mTransactionCode;
    private Map<String, String> mTransactionReceiptUrls;
    private Screen mScreenData;

    private boolean mCanSubmitPhoneNumber;
    private boolean mCanSubmitEmail;
    /**
     * Starts true because the e-mail field is empty until onEmailChanged reports otherwise.
     */
    private boolean mIsEmptyEmail = true;
    private PhoneSpec mPhoneSpec;
    private boolean mIsHistoryReceiptMode;
    private boolean mIsPrintingInProgress = false;
    private File mReceiptFile;

    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;

    /**
     * Interface that allows this presenter to interact with its related view.
     * This helps us avoid passing the view itself, which comes with potential issues :)
     */
    public interface ReceiptUI {
        /**
         * asks the view to display the receipt with a share intent
         * @param receiptFile file that contains the receipt
         */
        void displayShareSheet(File receiptFile);

        /**
         * informs the view that the receipt request succeeded
         */
        void finishAfterSuccess();

        /**
         * asks the view to clear the e-mail field and optionally
         * put a new value in it
         */
        void setEmail(String email);

        /**
         * asks the view to clear the phone number field and optionally
         * put a new value in it
         */
        void setPhoneNumber(String phoneNumber);

        /**
         * asks the view to change the color of the phone number field between
         * red if something is wrong and black otherwise
         */
        void setPhoneNumberColor(boolean isInvalid);

        /**
         * tells the view whether printing is available
         */
        void setPrintingUI(boolean enabled);

        /**
         * set a flag that indicate if a printing operation is in progress
         */
        void setPrintingInProgress(boolean inProgress);

        /**
         * asks the view to show/hide a progress dialog (used to wait for api responses)
         */
        void setProgressDialog(boolean isVisible);

        /**
         * asks the view to set the activation state of the send button
         */
        void setSendButtonState(boolean enabled);

        /**
         * asks the view to show an alert dialog asking the the user to confirm the input phone number
         */
        void showPhoneNumberConfirmationDialog(String currentPhoneNumber, String countryCode, String countryName);

        /**
         * asks the view to display an error about the receipt download (its image for printing,
         * or its PDF for sharing)
         */
        void showReceiptImageDownloadError();

        /**
         * asks the view to display an error about receipt printing
         */
        void showReceiptPrintingError(ReceiptPrintingFailedEvent e);

        /**
         * asks the view to display the standard toast message warning to the user about request failure
         */
        void showRequestError();
    }

    /**
     * When {@link Screen} is null, the presenter works in history receipt mode.
     *
     * @param receiptUI we pass this interface to {@link ReceiptPresenter} to allow it to interact with the view
     * @param transactionCode the transaction code that the receipt should used
     * @param screen the received screen data
     */
    public ReceiptPresenter(ReceiptUI receiptUI, Screen screen, String transactionCode) {
        // Fields must be injected first, because setupPrinting and the tracking calls use
        // mUserModel and mTracker. Both fields stay non-private so the member injector can set
        // them.
        CoreState.Instance().inject(this);
        mReceiptUI = receiptUI;
        mTransactionCode = transactionCode;
        mScreenData = screen;

        // A null screen means history receipt mode. There are then no receipt URLs and no
        // PhoneSpec, so getCountryCode falls back to the business country.
        if (mScreenData != null) {
            mTransactionReceiptUrls = mScreenData.getSuppInfo(Screen.RECEIPT_URLS, Map.class);
            mPhoneSpec = getPhoneSpec(mScreenData);
            mIsHistoryReceiptMode = false;

            ButtonData receiptButton = mScreenData.getButton("send_success_receipt_button");
            if (receiptButton != null) {
                mDirective = receiptButton.getDirective();
            } else {
                // Used when the screen has no send button, so there is always a directive to post
                // with.
                mDirective = Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.REQUEST_RECEIPT);
            }

        } else {
            mDirective = Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.REQUEST_RECEIPT);
            mIsHistoryReceiptMode = true;
        }

    }

    /**
     * Sets up the UI, if printing is enabled and a printer is selected, by calling
     * {@link ReceiptUI#setPrintingUI(boolean)} and
     * prints the receipt if {@link ReceiptPrinterHelper#isAutoPrintingEnabled()} is true
     *
     * @param activity the activity used for printing and caching the receipt images
     */
    public void setupPrinting(Activity activity) {
        boolean isPrintingOrCurrentDevicePrintingEnabled =
                CoreState.isPrintingEnabled() && !mUserModel.isPrintingUnavailable();
        boolean isProcessingHistoricOrTransactionReceipt =
                mIsHistoryReceiptMode || mTransactionReceiptUrls != null;
        boolean printerIsSelected = ReceiptPrinterHelper.isPrintingEnabled() && ReceiptPrinterHelper.isPrinterSelected();

        // In non-history mode the print buttons need the screen to supply "receipt_urls". Without
        // them printing stays hidden even if a printer is selected.
        if (isPrintingOrCurrentDevicePrintingEnabled && isProcessingHistoricOrTransactionReceipt && printerIsSelected) {

            // Make print buttons visible
            mReceiptUI.setPrintingUI(true);

            // Auto printing applies only to a new transaction receipt, never to a history receipt.
            if (ReceiptPrinterHelper.isAutoPrintingEnabled() && !mIsHistoryReceiptMode) {

                // The flag is set before the print starts so that abortPrinting keeps the cache
                // while this print runs. The printing succeeded and failed event handlers reset
                // it.
                setPrintingInProgress(true);

                // Print the new receipt automatically
                ReceiptPrinterHelper.printReceiptForUrls(activity, mTransactionReceiptUrls);

                mTracker.receiptScreenEvent("print_receipt", "automatic");

            } else {
                // If we're supposed to print it (user-initiated or not), at least cache it now
                if (mIsHistoryReceiptMode) {
                    ReceiptPrinterHelper.cacheReceiptImageForTransactionCode(activity, mTransactionCode);
                } else {
                    ReceiptPrinterHelper.cacheReceiptImageForUrls(activity, mTransactionReceiptUrls);
                }
            }

        } else {
            // Otherwise make sure the UI shows no print buttons
            mReceiptUI.setPrintingUI(false);
        }
    }

    /**
     * Keeps the presenter flag and the view indicator in step; always change the state through
     * this method.
     */
    private void setPrintingInProgress(boolean inProgress) {
        mIsPrintingInProgress = inProgress;
        // Inform the view whether a printing operation is running
        mReceiptUI.setPrintingInProgress(inProgress);
    }

    /**
     * Prints a manual receipt
     */
    public void printReceipt(Activity activity) {

        // Reset by the printing result events, or by onReceiptImageDownloadFailed if the image
        // cannot be fetched.
        setPrintingInProgress(true);

        // Clear the previous messages if the user is re-trying to print a receipt
        Crouton.clearCroutonsForActivity(activity);

        // A history receipt is printed by transaction code; a new receipt uses the URLs from the
        // screen.
        if (mIsHistoryReceiptMode) {
            ReceiptPrinterHelper.printReceiptForTransactionCode(activity, mTransactionCode);
            mTracker.receiptScreenEvent("print_receipt", "historic");

        } else {
            ReceiptPrinterHelper.printReceiptForUrls(activity, mTransactionReceiptUrls);
            mTracker.receiptScreenEvent("print_receipt", "manual");
        }
    }

    /**
     * Fills the UI fields with phone number and email if this information is available, this method
     * relies on {@link UserModel#APIInformation()}
     */
    public void populateFieldsFromApi(Bundle savedInstanceState) {
        UserModel.APIInformation apiInfoStructure = mUserModel.APIInformation();
        if (apiInfoStructure.isApiInformationPopulated()) {
            mReceiptUI.setPhoneNumber(apiInfoStructure.getReceiptPhoneNumber());
            mReceiptUI.setEmail(apiInfoStructure.getReceiptEmailAddress());
        } else {
            // savedInstanceState is null only on first creation. The order phone number is
            // therefore not written again when the screen is recreated.
            if (savedInstanceState == null) {
                String orderPopulatedPhoneNumber = OrderModel.Instance().getCustomerPhone();
                if (!TextUtils.isEmpty(orderPopulatedPhoneNumber)) {
                    mReceiptUI.setPhoneNumber(orderPopulatedPhoneNumber);
                }
            }
        }
    }

    /**
     * validates the input e-mail and enable/disable the send button accordingly
     */
    public void onEmailChanged(Editable s) {
        mIsEmptyEmail = s.toString().isEmpty();
        mCanSubmitEmail = Utils.isEmailValid(s.toString());
        postSendButtonState();
    }

    /**
     * validates the input phone number to the presenter and updates the view accordingly
     */
    public void onPhoneNumberChanged(Editable s) {

        // The colour reflects validity only; it does not block sending.
        boolean isPhoneValid = PhoneNumberValidator.isPhoneValid(s.toString(), mPhoneSpec, getCountryCode());
        mReceiptUI.setPhoneNumberColor(!isPhoneValid);

        // Only non-emptiness is needed to submit, not validity. An invalid number is caught later
        // in sendReceipt, which asks the user to confirm it.
        mCanSubmitPhoneNumber = s.length() > 0;

        postSendButtonState();
    }

    /**
     * Enables the send button if the e-mail is valid, or if the phone number field is not empty
     * and the e-mail field is empty or valid
     */
    private void postSendButtonState() {
        // Phone "123" with empty e-mail enables the button, phone "123" with "a@" disables it, and
        // an empty phone with a valid e-mail enables it. A valid e-mail alone is always enough.
        boolean isButtonEnabled =
                (mCanSubmitPhoneNumber && (mIsEmptyEmail || mCanSubmitEmail)) || (mCanSubmitEmail);

        // Inform the view about the new state
        mReceiptUI.setSendButtonState(isButtonEnabled);
    }

    /**
     * downloads the receipt as a PDF via {@link ReceiptPrinterHelper}
     * and then calls the share API for the downloaded PDF file
     */
    public void shareReceipt() {
        // The PDF is downloaded once per presenter, and later shares reuse it.
        if (mReceiptFile != null) {
            mReceiptUI.displayShareSheet(mReceiptFile);
        } else {
            setPrintingInProgress(true);
            ReceiptDownloaderListener listener = new ReceiptDownloaderListener() {
                @Override
                public void onComplete(File receiptFile) {
                    mReceiptFile = receiptFile;
                    setPrintingInProgress(false);
                    mReceiptUI.displayShareSheet(mReceiptFile);
                }

                @Override
                public void onError(Exception e) {
                    // mReceiptFile stays null here, so the next share attempt downloads again.
                    setPrintingInProgress(false);
                    Log.e("Error while downloading the receipt: " + e);
                    mReceiptUI.showReceiptImageDownloadError();
                }
            };

            if (mIsHistoryReceiptMode) {
                ReceiptPrinterHelper.downloadReceiptAsPdfForTxCode(mTransactionCode, listener);
            } else {
                ReceiptPrinterHelper.downloadReceiptAsPdfForUrls(mTransactionCode, mTransactionReceiptUrls, listener);
            }
            mTracker.receiptScreenEvent("share_receipt");
        }
    }

    /**
     * attempts to send a receipt with checks to ensure that the phone number is valid
     * if the phone number isn't valid, the user gets asked if it's right or not
     */
    public void sendReceipt(String currentPhoneNumber, String email, boolean isPhoneNumberSupported) {
        // Ignore the phone number if we have an empty number (assuming the e-mail is valid)
        if (currentPhoneNumber.isEmpty() && mCanSubmitEmail) {
            processReceiptRequest(currentPhoneNumber, email, isPhoneNumberSupported);

        } else {
            // Otherwise (e.g. phone number not empty) do preliminary checks on the phone number
            // if the phone number is not valid, the user is being asked to confirm his number.
            if (PhoneNumberValidator.isPhoneValidForCountry(currentPhoneNumber, mPhoneSpec, getCountryCode())) {
                processReceiptRequest(currentPhoneNumber, email, isPhoneNumberSupported);
            } else {
                String businessCountryCode = getCountryCode();
                String businessCountryName = mUserModel.getLocalisedBusinessCountryName();
                // Nothing is sent here; the request only goes out through processReceiptRequest.
                mReceiptUI.showPhoneNumberConfirmationDialog(currentPhoneNumber, businessCountryCode, businessCountryName);
            }
        }
    }

    /**
     * sends an API request (via the Bus) containing the e-mail and the normalised phone number
     */
    public void processReceiptRequest(String currentPhoneNumber, String email, boolean isPhoneNumberSupported) {
        mTracker.receiptScreenEvent("send_receipt");

        Params reqParams = new Params();
        reqParams.put(Params.Key.TRANSACTION_CODE, mTransactionCode);
        reqParams.put(Params.Key.CUSTOMER_EMAIL_ADDRESS, email);
        // Without phone support only the transaction code and e-mail are sent.
        if (isPhoneNumberSupported) {
            reqParams.put(Params.Key.CUSTOMER_MOBILE_PHONE,
                    PhoneNumberValidator.normalisePhoneNumber(currentPhoneNumber, mPhoneSpec, getCountryCode()));
        }

        // Creating the handler shows the progress dialog, so it is visible before the event is
        // posted. The handler hides it on both error and success.
        CoreState.getBus().post(new SendRequestReceiptEvent(mDirective, new ReceiptRequestResponseHandler(), reqParams));
    }

    /**
     * Abort printing.
     *
     * Clears the cached receipt if no printing operation is in progress
     */
    public void abortPrinting() {
        // While a print is running the cache is kept; it is cleared only when no print is in
        // progress.
        if (!mIsPrintingInProgress) {
            ReceiptPrinterHelper.clearCache();
        }
    }

    /**
     * Not sticky, so this is only received while registered, between onViewResumed and
     * onViewPaused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiptImageDownloadFailed(ReceiptImageDownloadFailedEvent event) {
        setPrintingInProgress(false);
        mReceiptUI.showReceiptImageDownloadError();
    }

    /**
     * Because this is sticky, a result posted while the view is paused is still delivered at the
     * next onViewResumed registration. It is removed at once so it is not delivered again on a
     * later resume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiptPrintingFailed(ReceiptPrintingFailedEvent e) {
        CoreState.getBus().removeStickyEvent(e);
        setPrintingInProgress(false);
        mReceiptUI.showReceiptPrintingError(e);
    }

    /**
     * Sticky for the same reason as onReceiptPrintingFailed, so a success posted while paused
     * still resets the printing flag.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiptPrintingSucceeded(ReceiptPrintingSucceededEvent e) {
        // Automatically clear the sticky event
        CoreState.getBus().removeStickyEvent(e);
        setPrintingInProgress(false);
    }

    /**
     * The result comes back through onPickContactResponse with REQUEST_CODE_PICK_PHONE_NUMBER.
     */
    public void pickPhone(Fragment targetFragment) {
        mTracker.receiptScreenEvent("pick_phone_contact");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        targetFragment.startActivityForResult(intent, REQUEST_CODE_PICK_PHONE_NUMBER);
    }

    /**
     * The result comes back through onPickContactResponse with REQUEST_CODE_PICK_EMAIL.
     */
    public void pickEmail(Fragment targetFragment) {
        mTracker.receiptScreenEvent("pick_email_contact");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        targetFragment.startActivityForResult(intent, REQUEST_CODE_PICK_EMAIL);
    }

    /**
     * Routes results by the request codes used in pickEmail and pickPhone; any other code is
     * ignored. Only the first row is read, and the cursor is closed whether or not it had a row.
     */
    public void onPickContactResponse(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_EMAIL:
                // A cancelled pick or a result without a URI leaves the field unchanged.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    Uri uri = data.getData();

                    // XXX we shouldn't execute query at this place, this is the UI view duty to manage its AsyncQueryHandler/CursorLoader
                    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        String email = cursor.getString(column);

                        mReceiptUI.setEmail(email);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                break;

            case REQUEST_CODE_PICK_PHONE_NUMBER:
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    Uri uri = data.getData();

                    // XXX same as REQUEST_CODE_PICK_EMAIL case
                    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                        String phone = cursor.getString(column);

                        mReceiptUI.setPhoneNumber(phone);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                break;
        }
    }

    /**
     * Event bus registration is tied to the view being resumed. Non-sticky results posted while
     * paused are not received.
     */
    public void onViewResumed() {
        CoreState.getBus().register(this);
    }

    public void onViewPaused() {
        CoreState.getBus().unregister(this);
    }

    /**
     * @return the PhoneSpec linked to the phone number section, or null if it doesn't exist
     */
    private PhoneSpec getPhoneSpec(Screen screenData) {
        // Any missing link in the section, field or validation chain yields null, so the phone
        // checks fall back to the business country.
        Section inputSection = screenData.getSection("receipt_input_section");
        if (inputSection == null) {
            return null;
        }

        Field phoneField = inputSection.getField("phone");
        if (phoneField == null) {
            return null;
        }

        if (phoneField.getValidation() == null) {
            return null;
        }

        return phoneField.getValidation().getPhoneSpec();
    }

    /**
     * @return the country code of the phone number if phoneSpec is not null
     * or simply the country code associated with the business account
     */
    private String getCountryCode() {
        // mPhoneSpec is null in history mode or when the screen has no phone validation.
        if (mPhoneSpec != null) {
            return mPhoneSpec.getLocalCountry().getCountryCode();
        } else {
            return mUserModel.getBusinessCountryCode();
        }
    }

    /**
     * Shows a progress dialog while the receipt request is running and reports the result to the view.
     */
    private class ReceiptRequestResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventRequestReceipt> {
        /**
         * The progress dialog appears as soon as a handler is created.
         */
        public ReceiptRequestResponseHandler() {
            mReceiptUI.setProgressDialog(true);
        }

        @Override
        public void onError(rpcEvent event) {
            mReceiptUI.setProgressDialog(false);
            mReceiptUI.showRequestError();
        }

        @Override
        public void onSuccess(rpcEventRequestReceipt event) {
            mReceiptUI.setProgressDialog(false);
            mReceiptUI.finishAfterSuccess();
        }
    }
}
