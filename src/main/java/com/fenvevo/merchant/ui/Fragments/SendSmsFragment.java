/*
 * Concrete SMS-sending screen, built from a server-driven Screen and a transaction code. It is
 * created through SendSmsFragmentBuilder. onCreate restores saved state, reads the arguments, then
 * takes the phone field, its phone spec and the send button from the screen data before the base
 * onCreateView needs them. updateUI records each state's name for saving and then shows, enables
 * or greys out the input, the info text and the button.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.FeatureUtils;

import icepick.Icepick;

public class SendSmsFragment extends SendSmsBaseFragment {

    public static final String TAG = "SendSmsFragment";

    public static Fragment newInstance(Screen screenData, String transactionCode) {
        return SendSmsFragmentBuilder.newSendSmsFragment(screenData, transactionCode);
    }

    Screen mScreenData;
    String mTransactionCode;
    private ImageView mSmsStateImage;

    public SendSmsFragment() {
        // Injection runs in the constructor, so the tracker and user model are set before any
        // lifecycle callback uses them.
        CoreState.Instance().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Runs after the Icepick restore, so the argument values overwrite any restored screen
        // data and transaction code.
        SendSmsFragmentBuilder.injectArguments(this);

        // Uses the first field of the first section; an empty section or field list makes List.get
        // throw.
        mPhoneNumberFieldData = mScreenData.getSections().get(0).getFields().get(0);
        mPhoneSpecData = mPhoneNumberFieldData.getValidation().getPhoneSpec();
        // The send button is looked up under the key "send_sms_only_button".
        mSendSmsButtonData = mScreenData.getButton("send_sms_only_button");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the live field text into mEnteredPhoneNumber before Icepick saves it, so
        // onCreateView can put it back.
        mEnteredPhoneNumber = mPhoneNumberField.getText().toString();
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void setComponents(View view) {
        mPhoneInputContainer = view.findViewById(R.id.phone_input_container);
        mPhoneNumberField = (EditText) view.findViewById(R.id.phone_number_field);
        mSmsActionButton = (Button) view.findViewById(R.id.sms_action_button);
        mSmsInfo = (TextView) view.findViewById(R.id.sms_info);
        mSmsStateImage = (ImageView) view.findViewById(R.id.sms_state_images);

    }

    @Override
    public void updateUI(SmsState state) {
        // Stores the state name, which is saved by Icepick and parsed again by the base
        // onCreateView.
        mSmsState = state.name();

        mPhoneInputContainer.setVisibility(View.VISIBLE);
        mSmsInfo.setVisibility(View.VISIBLE);
        mSmsActionButton.setVisibility(View.VISIBLE);

        mSmsActionButton.setText(mSendSmsButtonData.getName());

        switch (state) {
            case ENTER_PHONE:
                mPhoneInputContainer.setVisibility(View.VISIBLE);

                // The state image is used only when the feature flag is off, that is, with the
                // legacy layout.
                if(!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")){
                    mSmsStateImage.setVisibility(View.VISIBLE);
                    mSmsStateImage.setImageResource(R.drawable.enter_phone);
                }

                mSmsInfo.setText(mPhoneNumberFieldData.getTitle());
                // The send button starts enabled only when the field already holds text, for
                // example a pre-filled receipt number.
                mSmsActionButton.setEnabled(!TextUtils.isEmpty(mPhoneNumberField.getText().toString()));
                return;
            case SENDING_SMS:

                // SENDING_SMS only swaps the legacy image and does not change its visibility.
                if(!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    mSmsStateImage.setImageResource(R.drawable.check_status);
                }
                mSmsInfo.setText(getString(R.string.sumup_sms_info_sending));
                mSmsActionButton.setEnabled(false);
                setEnablePhoneNumberField(false);
                setEnableContactPicker(false);
                return;
            // After a failure the button, the field and the contact picker are enabled again so
            // the user can retry.
            case SMS_FAILURE:
                mSmsInfo.setText(getString(R.string.sumup_sms_info_failed));
                mSmsActionButton.setEnabled(true);
                setEnablePhoneNumberField(true);
                setEnableContactPicker(true);
        }
    }

    @Override
    protected void setUpEditTextState() {
        setUpEditTextAction();
        addEditTextChangeListener();
    }

    @Override
    protected String getTransactionCode() {
        return mTransactionCode;
    }
}
