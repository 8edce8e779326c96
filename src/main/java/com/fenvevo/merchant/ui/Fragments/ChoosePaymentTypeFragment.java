/*
 * Lists the payment options of a server-driven screen. When one is picked, it records the matching
 * payment method on the shared order and moves the checkout flow on. A selection first checks
 * location services through LocationManager. If they are enabled, the button's directive is posted
 * as a ShowCheckoutScreenEvent, or a confirmation dialog is shown first when the button carries a
 * valid confirmation. If they are disabled and a settings change is needed, a location dialog is
 * shown instead. The screen data survives recreation through Icepick state plus fragment
 * arguments.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.PaymentMethod;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.helpers.LocationHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

import icepick.Icepick;
import icepick.State;

import java.util.Map;

public class ChoosePaymentTypeFragment extends CheckoutFragment {

    /**
     * Supplementary-info key whose text, when non-empty, is shown in the info label above the
     * list.
     */
    private static final String SUPP_INFO_KEY = "disabled_text";

    @Arg
    @State
    Screen mScreenData;

    /**
     * The option tapped last. The asynchronous location callback reads it later, so it is set
     * before onPaymentOptionSelected starts the check.
     */
    private ButtonData mSelectedPaymentOptionButton;

    public static ChoosePaymentTypeFragment newInstance(Screen screenData) {
        return ChoosePaymentTypeFragmentBuilder.newChoosePaymentTypeFragment(screenData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // injectArguments runs after the Icepick restore, so the value from the fragment arguments
        // is applied last.
        Icepick.restoreInstanceState(this, savedInstanceState);
        ChoosePaymentTypeFragmentBuilder.injectArguments(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The feature flag picks between two layouts. Both must contain info_label and
        // list_payment_types, because initAdapter looks both up.
        final int viewId = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                ? R.layout.fragment_choose_payment_type : R.layout.fragment_choose_payment_type_legacy;
        final View rootView = inflater.inflate(viewId, container, false);
        initAdapter(rootView);
        return rootView;
    }

    /**
     * When the text is null or empty, the label keeps its layout state. Otherwise the text is
     * shown, and it gets a warning-coloured rounded background only under the feature flag.
     */
    public void fillSuppInfo(final TextView suppInfoLabel, final String suppInfoText) {
        if (!TextUtils.isEmpty(suppInfoText)) {
            suppInfoLabel.setText(suppInfoText);
            suppInfoLabel.setVisibility(View.VISIBLE);
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                DrawableUtils.setColoredDrawableBackground(
                        suppInfoLabel, R.drawable.generic_corner_rectangle, R.attr.sumupColorWarning);
            }
        }
    }

    private void initAdapter(View rootView) {
        fillSuppInfo((TextView) rootView.findViewById(R.id.info_label), mScreenData.getSuppInfo(SUPP_INFO_KEY, String.class));

        final Map imagesMap = mScreenData.getSuppInfo(Screen.IMAGES, Map.class);

        // The adapter gets the screen's buttons and image map. A tap does three things in order:
        // it stores the button, updates the order's payment method, then starts the location
        // check.
        final PaymentTypeAdapter adapter = new PaymentTypeAdapter(mScreenData.getButtons(), imagesMap, new PaymentTypeAdapter.OnPaymentMethodSelectedListener() {
            @Override
            public void onPaymentMethodSelected(ButtonData selectedPaymentOption) {
                mSelectedPaymentOptionButton = selectedPaymentOption;
                setOrderPaymentMethod(mSelectedPaymentOptionButton);
                onPaymentOptionSelected();
            }
        });
        final RecyclerView list = (RecyclerView) rootView.findViewById(R.id.list_payment_types);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the button has a valid confirmation and a dialog was shown instead of
     * navigating. Agreeing posts the button's directive. Cancelling posts the cancel directive
     * only if the button has one; otherwise the negative button just closes the dialog.
     */
    private boolean confirmationRequired(final ButtonData button) {
        if (button.hasValidConfirmation()) {
            final Runnable runOnAgree = new Runnable() {
                @Override
                public void run() {
                    postEventToChangeScreen(button.getDirective());
                }
            };
            final Runnable runOnCancel = !button.hasCancelDirective() ? null : new Runnable() {
                @Override
                public void run() {
                    postEventToChangeScreen(button.getCancelDirective());
                }
            };
            showConfirmationDialog(button.getConfirmation(), runOnAgree, runOnCancel);
            return true;
        }
        return false;
    }

    /**
     * Shows confirmation dialog if the user has to take confirmation action. When user takes action run runOnAgree
     * runnable.
     */
    private void showConfirmationDialog(final Confirmation confirmationObject, final Runnable runOnAgree, final Runnable runOnCancel) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        final DialogInterface.OnClickListener cancelClickListener = runOnCancel == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnCancel.run();
            }
        };

        // The dialog is not cancelable, so it can only be left through its two buttons. Its title
        // and message come from the confirmation's notification.
        alertDialog.setCancelable(false)
                .setMessage(confirmationObject.getNotification().getMessage())
                .setTitle(confirmationObject.getNotification().getTitle())
                .setPositiveButton(confirmationObject.getOkText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnAgree.run();
                    }
                })
                .setNegativeButton(confirmationObject.getCancelText(), cancelClickListener);

        final Dialog dialog = alertDialog.create();
        dialog.show();
    }

    private void setOrderPaymentMethod(final ButtonData selectedPaymentOptionButton) {
        // The order's payment method is derived from the selected button's ref string.
        OrderModel.Instance().setPaymentMethod(PaymentMethod.create(selectedPaymentOptionButton.getRef()));
    }

    private void postEventToChangeScreen(final Directive directive) {
        // Navigation happens by posting to the shared event bus. The subscriber handling
        // ShowCheckoutScreenEvent acts on the directive.
        CoreState.getBus().post(new ShowCheckoutScreenEvent(directive));
    }

    @Override
    public String getTitle() {
        // Guards against a call before the screen data has been injected.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    public void showCustomDialogAlert() {
        LocationHelper.showLocationDialog(getActivity());
    }

    public void onPaymentOptionSelected() {
        // The callback reads mSelectedPaymentOptionButton when the status arrives, not when the
        // check started.
        CoreState.Instance().get(LocationManager.class).areLocationServicesEnabled(new LocationManager.LocationStatusListener() {
            @Override
            public void onStatus(final boolean enabled, final boolean needsExternalSettingsChange) {
                if (enabled) {
                    if (!confirmationRequired(mSelectedPaymentOptionButton)) {
                        postEventToChangeScreen(mSelectedPaymentOptionButton.getDirective());
                    }
                } else if (needsExternalSettingsChange) {
                    showCustomDialogAlert();
                }
            }
        }, getActivity());
    }
}
