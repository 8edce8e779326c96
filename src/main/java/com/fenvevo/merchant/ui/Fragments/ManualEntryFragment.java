package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.ui.CardIconUpdater;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.RSAUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.validators.CardNumberTextWatcher;
import com.fenvevo.merchant.validators.ExpiryValidator;
import com.fenvevo.merchant.validators.FieldValidator;
import com.fenvevo.merchant.validators.Validator;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Card details typed in by hand. The screen's sections name the fields asked for, by ref, and
 * their validations; inputs the screen does not ask for stay hidden. On pay the entries are
 * checked, put together as the card detail and encrypted with the server's public key, a
 * checkout is created, and the encrypted card detail is sent to the manual entry payment of the
 * transaction gateway for that checkout.
 */
public class ManualEntryFragment extends CheckoutFragment implements CardIconUpdater {

    /**
     * Supp info of the screen holding the server's RSA public key (PEM or bare Base64).
     */
    private static final String SUPP_INFO_PUBLIC_KEY = "public_key";

    private static final String FIELD_CARD_NUMBER = "card_number";
    private static final String FIELD_EXPIRY_MONTH = "expiry_month";
    private static final String FIELD_EXPIRY_YEAR = "expiry_year";
    private static final String FIELD_CVV = "cvv";
    private static final String FIELD_CARDHOLDER_NAME = "cardholder_name";

    /**
     * The inputs the screen asks for, by field ref, in the screen's order.
     */
    private final Map<String, EditText> mInputs = new LinkedHashMap<>();
    private final Map<String, FieldValidator> mFieldValidators = new LinkedHashMap<>();
    private final List<Validator> mValidators = new ArrayList<>();
    private Button mPayButton;

    public static ManualEntryFragment newInstance(Screen screenData) {
        return withScreenData(new ManualEntryFragment(), screenData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_entry, container, false);

        Map<String, EditText> layoutInputs = new LinkedHashMap<>();
        layoutInputs.put(FIELD_CARD_NUMBER, (EditText) view.findViewById(R.id.manual_entry_card_number));
        layoutInputs.put(FIELD_EXPIRY_MONTH, (EditText) view.findViewById(R.id.manual_entry_expiry_month));
        layoutInputs.put(FIELD_EXPIRY_YEAR, (EditText) view.findViewById(R.id.manual_entry_expiry_year));
        layoutInputs.put(FIELD_CVV, (EditText) view.findViewById(R.id.manual_entry_cvv));
        layoutInputs.put(FIELD_CARDHOLDER_NAME, (EditText) view.findViewById(R.id.manual_entry_cardholder_name));

        mInputs.clear();
        mFieldValidators.clear();
        mValidators.clear();
        for (Section section : getScreenData().getSections()) {
            if (section.getFields() == null) {
                continue;
            }
            for (Field field : section.getFields()) {
                EditText input = layoutInputs.get(field.getRef());
                if (input == null) {
                    Log.w("Manual entry field without an input: " + field.getRef());
                    continue;
                }
                input.setHint(field.getTitle());
                mInputs.put(field.getRef(), input);
                if (field.getValidation() != null) {
                    mFieldValidators.put(field.getRef(), new FieldValidator(input, field.getValidation()));
                }
            }
        }

        for (Map.Entry<String, EditText> layoutInput : layoutInputs.entrySet()) {
            if (!mInputs.containsKey(layoutInput.getKey())) {
                layoutInput.getValue().setVisibility(View.GONE);
            }
        }

        EditText cardNumber = mInputs.get(FIELD_CARD_NUMBER);
        if (cardNumber != null) {
            cardNumber.addTextChangedListener(new CardNumberTextWatcher(cardNumber, this));
        }

        setUpValidators();

        mPayButton = view.findViewById(R.id.manual_entry_pay_button);
        ButtonData payButton = getPayButton();
        if (payButton != null) {
            mPayButton.setText(payButton.getName());
        }
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        return view;
    }

    /**
     * Month and year are checked together as one expiry date that must not have passed; every
     * other field is checked on its own.
     */
    private void setUpValidators() {
        EditText month = mInputs.get(FIELD_EXPIRY_MONTH);
        EditText year = mInputs.get(FIELD_EXPIRY_YEAR);
        boolean checkExpiry = month != null && year != null;

        for (Map.Entry<String, FieldValidator> validator : mFieldValidators.entrySet()) {
            boolean isExpiryField = FIELD_EXPIRY_MONTH.equals(validator.getKey()) || FIELD_EXPIRY_YEAR.equals(validator.getKey());
            if (!(checkExpiry && isExpiryField)) {
                mValidators.add(validator.getValue());
            }
        }
        if (checkExpiry) {
            mValidators.add(new ExpiryValidator(mFieldValidators.get(FIELD_EXPIRY_MONTH), month,
                    mFieldValidators.get(FIELD_EXPIRY_YEAR), year,
                    getString(R.string.sumup_manual_entry_card_expired)));
        }
    }

    /**
     * The screen's first button pays; when it is an API call, its directive routes the card
     * detail.
     */
    private ButtonData getPayButton() {
        return getScreenData().getButtons().isEmpty() ? null : getScreenData().getButtons().get(0);
    }

    private void pay() {
        // Every validator runs, so each invalid field shows its error.
        boolean valid = true;
        for (Validator validator : mValidators) {
            valid &= validator.validate();
        }
        if (!valid) {
            return;
        }

        final String encryptedCardDetail = encryptCardDetail();
        if (encryptedCardDetail == null) {
            Toast.makeText(getActivity(), R.string.sumup_manual_entry_encryption_failed, Toast.LENGTH_LONG).show();
            return;
        }

        KeyboardUtils.hideKeyboard(getActivity());
        mPayButton.setEnabled(false);

        // The signature screen that may follow sends its data on the same API.
        CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TXGW_MANUAL_ENTRY);
        CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW_MANUAL_ENTRY);

        CoreState.getBus().post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT,
                new CheckoutResponseHandler(encryptedCardDetail), null));
    }

    /**
     * The entries by field ref, the card number without its spaces, as a JSON object encrypted
     * with the server's key and Base64-encoded. Null when the screen gives no usable key.
     */
    private String encryptCardDetail() {
        JSONObject cardDetail = new JSONObject();
        try {
            for (Map.Entry<String, EditText> input : mInputs.entrySet()) {
                String value = input.getValue().getText().toString().trim();
                if (FIELD_CARD_NUMBER.equals(input.getKey())) {
                    value = StringUtils.removeWhiteSpaces(value);
                }
                cardDetail.put(input.getKey(), value);
            }
        } catch (JSONException e) {
            Log.e("Could not write the card detail", e);
            return null;
        }

        String publicKeyString = getScreenData().getSuppInfo(SUPP_INFO_PUBLIC_KEY, String.class);
        if (TextUtils.isEmpty(publicKeyString)) {
            Log.e("Manual entry screen without a public key");
            return null;
        }
        PublicKey publicKey = RSAUtils.getKey(publicKeyString);
        return RSAUtils.encryptAndBase64(publicKey, cardDetail.toString());
    }

    /**
     * Shows the scheme of the number typed so far as the input's icon: Visa, Mastercard, American
     * Express, or a plain card while the scheme is not known yet.
     */
    @Override
    public void updateDrawableForInput(String cardNumber) {
        EditText input = mInputs.get(FIELD_CARD_NUMBER);
        String digits = StringUtils.removeWhiteSpaces(cardNumber);
        int icon;
        if (digits.startsWith("4")) {
            icon = R.drawable.sumup_card_scheme_visa;
        } else if (digits.matches("^(5[1-5]|2[2-7]).*")) {
            icon = R.drawable.sumup_card_scheme_mastercard;
        } else if (digits.matches("^3[47].*")) {
            icon = R.drawable.sumup_card_scheme_amex;
        } else {
            icon = R.drawable.sumup_card_scheme_unknown;
        }
        input.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
    }

    @Override
    public String getTitle() {
        return getScreenData().getTitle();
    }

    private void failTransaction() {
        CoreState.getBus().post(new CompleteTransactionEvent(
                OrderModel.Instance().getTransactionId(), TransactionStatus.FAILED));
    }

    /**
     * The checkout gives the data the manual entry payment continues.
     */
    private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        private final String mEncryptedCardDetail;

        private CheckoutResponseHandler(String encryptedCardDetail) {
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
            mEncryptedCardDetail = encryptedCardDetail;
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            TransactionHelper.storeTransactionIdsForOrder(event);
            ButtonData payButton = getPayButton();
            Directive directive = payButton != null && payButton.getDirective() != null
                    && payButton.getDirective().getAction() == Directive.Action.API_CALL
                    ? payButton.getDirective()
                    : Directive.createForApiCall(Directive.Api.TXGW_MANUAL_ENTRY, Directive.Method.START);
            CoreState.getBus().post(new SendManualEntryRequestEvent(mEncryptedCardDetail,
                    event.getCheckoutResponseData(), directive,
                    new ManualEntryResponseHandler()));
        }

        @Override
        public void onError(rpcEvent event) {
            if (isAdded()) {
                mPayButton.setEnabled(true);
            }
        }
    }

    private class ManualEntryResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        private ManualEntryResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            TransactionHelper.storeTransactionInfo(event);
            CoreState.getBus().post(new CompleteTransactionEvent(event.getCheckoutTransactionId(),
                    event.getTransactionStatus(), event.getResultString()));
        }

        @Override
        public void onError(rpcEvent event) {
            failTransaction();
        }
    }
}
