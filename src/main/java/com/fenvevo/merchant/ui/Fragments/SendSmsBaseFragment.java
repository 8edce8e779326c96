/*
 * Lets the user enter or pick a customer phone number, checks it, and posts an SMS request on the
 * event bus; a successful reply finishes the host activity with RESULT_OK. Subclasses supply the
 * views, the drawing of each SmsState, the edit-text wiring and the transaction code. They must
 * also fill the server-driven button and phone-spec data before onCreateView, because setup reads
 * them at once. mSmsState and mEnteredPhoneNumber carry the screen across re-creation:
 * onCreateView turns them back into field text and a UI state.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.SendSmsRequestEvent;
import com.fenvevo.merchant.events.SendSmsResponseEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.ThemeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.PhoneNumberValidator;
import com.fenvevo.merchant.validators.ValidPhoneWatcher;

import javax.inject.Inject;

public abstract class SendSmsBaseFragment extends CheckoutFragment {

    /**
     * Screen states. They are kept as their name() string in mSmsState so that valueOf can rebuild
     * them after a restore.
     */
    public enum SmsState {
        ENTER_PHONE,
        SENDING_SMS,
        SMS_FAILURE
    }

    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_PHONE_NUMBER = 2;
    /**
     * Alpha used to grey out the contact button and the phone field when they are disabled;
     * ALPHA_ENABLED restores full opacity.
     */
    private static final Float ALPHA_DISABLED = 0.5f;
    private static final Float ALPHA_ENABLED = 1.0f;

    //state
    String mEnteredPhoneNumber;
    /**
     * Holds the name of an SmsState constant. Any other non-null value makes valueOf in
     * onCreateView throw IllegalArgumentException.
     */
    String mSmsState;

    // injected data
    @Inject EventTracker mTracker;
    @Inject UserModel mUserModel;

    //data
    protected Button mSmsActionButton;
    /**
     * Server-driven data for the phone field, its validation spec and the send button. It is read
     * by validation, normalisation and the button's label and directive.
     */
    protected Field mPhoneNumberFieldData;
    protected PhoneSpec mPhoneSpecData;
    protected ButtonData mSendSmsButtonData;

    // ui components
    protected TextView mSmsInfo;
    protected EditText mPhoneNumberField;
    protected ImageButton mIBContact;
    protected View mPhoneInputContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The feature flag picks between the new and the legacy layout. Both layouts must contain
        // the view ids that setComponents looks up.
        int resource = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.layout.fragment_sms_entry : R.layout.fragment_sms_entry_legacy;
        View view = inflater.inflate(resource, container, false);

        // Runs before the saved text is applied, so a restored number replaces the receipt number
        // that setUpPhoneNumberField may have filled in.
        setUp(view);

        // Keeps this fragment instance, and so its non-bundled fields, across configuration
        // changes.
        setRetainInstance(true);

        if(mEnteredPhoneNumber != null) {
            mPhoneNumberField.setText(mEnteredPhoneNumber);
        }

        if(mSmsState != null) {
            // Example: a saved "SENDING_SMS" is passed to updateUI again, and the button is drawn
            // pressed so the screen still shows a request in progress.
            SmsState state = SendSmsBaseFragment.SmsState.valueOf(mSmsState);
            updateUI(state);

            if(state == SendSmsBaseFragment.SmsState.SENDING_SMS){
                mSmsActionButton.setPressed(true);
            }
        } else {
            // With no saved state the screen starts in ENTER_PHONE.
            updateUI(SendSmsBaseFragment.SmsState.ENTER_PHONE);
        }

        return view;
    }

    /**
     * setComponents must run first, because every later step uses the views it assigns. The
     * contact button is the one view looked up here instead.
     */
    private void setUp(View view) {
        setComponents(view);
        setUpPhoneNumberField();
        setUpSmsActionButton();
        setUpPickContactButton(view);
        setUpEditTextState();
    }

    private void setUpPhoneNumberField() {

        // Pre-fills the receipt phone number only when the API information is populated and the
        // number is non-empty; otherwise the field stays as inflated.
        if(mUserModel.APIInformation().isApiInformationPopulated() && !TextUtils.isEmpty(mUserModel.APIInformation().getReceiptPhoneNumber())){
            mPhoneNumberField.setText(mUserModel.APIInformation().getReceiptPhoneNumber());
        }
    }

    private void setUpSmsActionButton() {
        mSmsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The directive is read from the button data at click time, not when the listener
                // is set up.
                handleSendSmsClick(mSendSmsButtonData.getDirective());
            }
        });
    }

    private void setUpPickContactButton(View view) {
        mIBContact = (ImageButton) view.findViewById(R.id.pick_phone_contact);
        mIBContact.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Opens a picker limited to phone-number contacts. The chosen row comes back in
                // onActivityResult under request code 2.
                mTracker.checkoutEvent("mobile_payment_pick_contact");
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, REQUEST_CODE_PICK_PHONE_NUMBER);
            }
        });
        // The button is greyed out and disabled when no contact picker is available on the device.
        setEnableContactPicker(OSUtils.isContactPickerAvailable(getActivity()));
    }

    /**
     * A number that passes the validator is sent at once. Otherwise a confirmation dialog shows
     * the number, the country code from the phone spec's local country and the business country
     * name. The request is made only if the dialog calls the listener passed in. Keyboard GO/Enter
     * and the action button both come through here.
     */
    protected void handleSendSmsClick(final Directive directive) {
        final String phoneNumber = mPhoneNumberField.getText().toString();
        final boolean validPhoneNumber = PhoneNumberValidator.isPhoneValid(phoneNumber, mPhoneSpecData, mUserModel.getBusinessCountryCode());
        if (validPhoneNumber) {
            makeSmsRequest(directive);
        } else {
            String userCountryCode = mPhoneSpecData.getLocalCountry().getCountryCode();
            Utils.showPhoneNumberConfimationDialog(
                    getActivity(),
                    phoneNumber,
                    userCountryCode,
                    mUserModel.getLocalisedBusinessCountryName(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeSmsRequest(directive);
                        }
                    }
            );
        }
    }

    /**
     * Builds the request parameters: the normalised form of the typed number plus the subclass's
     * transaction code.
     */
    private Params gatherSmsInput() {
        Params params = new Params();
        params.put(Params.Key.CUSTOMER_MOBILE_PHONE,
                PhoneNumberValidator.normalisePhoneNumber(mPhoneNumberField.getText().toString(), mPhoneSpecData, mUserModel.getBusinessCountryCode()));
        params.put(Params.Key.TRANSACTION_CODE, getTransactionCode());
        return params;
    }

    /**
     * Switches the UI to SENDING_SMS before posting, which disables the inputs while the request
     * runs. The OrderModel gets the raw field text, not the normalised number.
     */
    private void makeSmsRequest(final Directive directive) {
        updateUI(SendSmsBaseFragment.SmsState.SENDING_SMS);
        Params params = gatherSmsInput();
        // The reply comes back through SendSmsResponseHandler's onError or onSuccess.
        CoreState.getBus().post(new SendSmsRequestEvent(directive, new SendSmsResponseHandler(), params));
        OrderModel.Instance().setCustomerPhone(mPhoneNumberField.getText().toString());
    }

    protected void setUpEditTextAction() {
        String name = mSendSmsButtonData.getName();
        // The keyboard's GO key is labelled with the send button's name.
        mPhoneNumberField.setImeActionLabel(name, EditorInfo.IME_ACTION_GO);
        mPhoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on GO only when the field has text, but on any Enter key release whatever
                // the text. It returns true so the event counts as handled.
                if ((mPhoneNumberField.getText().toString().length() > 0 && actionId == EditorInfo.IME_ACTION_GO) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    handleSendSmsClick(mSendSmsButtonData.getDirective());
                    return true;
                }
                return false;
            }
        });
    }

    protected void addEditTextChangeListener() {
        // Re-checks the number on each edit through a ValidPhoneWatcher, given the field, the
        // action button, the phone spec and the business country code.
        mPhoneNumberField.addTextChangedListener(new ValidPhoneWatcher(getActivity(), mPhoneNumberField, mSmsActionButton, mPhoneSpecData, mUserModel.getBusinessCountryCode()));
    }

    private void handleAsError() {
        updateUI(SendSmsBaseFragment.SmsState.SMS_FAILURE);
    }

    /**
     * A blocking error dialog: it can't be cancelled by back or an outside tap, and its OK button
     * has no listener, so OK only closes it.
     */
    public void showFailedToSendSms(){
        //generic error dialog strings
        AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sumup_sms_info_failed)
                .setMessage(R.string.sumup_sms_error_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.sumup_btn_ok, null)
                .create();
        showDialog(errorDialog);
    }

    /**
     * getActivity() is only used while the fragment is attached; once detached nothing is finished
     * here.
     */
    private void finishSuccessfully() {
        if(isAdded()) {
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Hooks for subclasses. setComponents must assign mPhoneNumberField, mSmsActionButton and the
     * other views used here, and updateUI must draw each SmsState.
     */
    protected abstract void setComponents(View view);
    protected abstract void updateUI(final SmsState state);
    protected abstract void setUpEditTextState();
    protected abstract String getTransactionCode();

    protected void setEnableContactPicker(boolean b) {
        mIBContact.setAlpha((b ? ALPHA_ENABLED : ALPHA_DISABLED));
        mIBContact.setEnabled(b);
    }

    protected void setEnablePhoneNumberField(boolean b) {
        mPhoneNumberField.setAlpha(b ? ALPHA_ENABLED : ALPHA_DISABLED);
        // Enabled text uses the theme's text colour attribute; disabled text uses the fixed light
        // grey colour.
        mPhoneNumberField.setTextColor(b ? ThemeUtils.getColorFromThemeAttribute(R.attr.sumupTextColor, getContext()) : getResources().getColor(R.color.sumup_light_grey));
        mPhoneNumberField.setEnabled(b);
    }

    @Override
    public String getTitle() {
        return getString(R.string.sumup_mobile_payments_sms_btn);
    }

    /**
     * Receives the result of the posted SendSmsRequestEvent. Each callback first checks whether
     * the fragment is still attached.
     */
    private class SendSmsResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        @Override
        public void onError(rpcEvent response) {
            // When detached, the error is dropped: no state change and no dialog.
            if(!isAdded()) return; // fragment is no longer attached
            handleAsError();
            // Moves the UI to SMS_FAILURE, which re-enables the inputs, then shows the error
            // dialog.
            showFailedToSendSms();
        }

        @Override
        public void onSuccess(rpcEvent response) {
            // When detached, a success can't finish the activity here, so a SendSmsResponseEvent
            // is posted on the bus instead.
            if(!isAdded()) { // fragment is no longer attached
                CoreState.getBus().post(new SendSmsResponseEvent());
                return;
            }
            finishSuccessfully();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful contact pick that carries a content URI; other results leave
        // the field unchanged.
        if (requestCode == REQUEST_CODE_PICK_PHONE_NUMBER && resultCode == Activity.RESULT_OK && data.getData() != null) {
            Uri uri = data.getData();

            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

            // Only the first row's NUMBER column is used. An empty cursor leaves the field
            // unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                String phoneNumber = cursor
                        .getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                mPhoneNumberField.setText(phoneNumber);
            }
            // The cursor is closed whether or not it had a row.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
