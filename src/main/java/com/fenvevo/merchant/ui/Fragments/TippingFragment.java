package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Lets the customer add a tip. Each button of the screen is a choice; the percentage of the order
 * amount it adds is the "tip_percentage" param of its directive (none means no tip). Picking one
 * sets the order's tip and follows the button's directive to the next screen.
 */
public class TippingFragment extends CheckoutFragment {

    private static final String PARAM_TIP_PERCENTAGE = "tip_percentage";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static TippingFragment newInstance(Screen screenData) {
        return withScreenData(new TippingFragment(), screenData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tipping, container, false);

        TextView message = view.findViewById(R.id.tipping_message);
        if (getScreenData().getMessage() != null) {
            message.setText(getScreenData().getMessage());
        }

        OrderModel order = OrderModel.Instance();
        LinearLayout choices = view.findViewById(R.id.tipping_choices);
        for (final ButtonData choice : getScreenData().getButtons()) {
            final BigDecimal tip = getTipAmount(choice);
            Button button = (Button) inflater.inflate(R.layout.item_choice_button, choices, false);
            button.setText(tip.signum() > 0
                    ? getString(R.string.sumup_tipping_choice, choice.getName(), order.formatAmount(tip))
                    : choice.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTipChosen(choice, tip);
                }
            });
            choices.addView(button);
        }
        return view;
    }

    /**
     * The choice's percentage of the order amount, in the currency's precision; zero without one.
     */
    private BigDecimal getTipAmount(ButtonData choice) {
        Map<String, Object> params = choice.getDirective() != null ? choice.getDirective().getParams() : null;
        if (params == null || !(params.get(PARAM_TIP_PERCENTAGE) instanceof Number)) {
            return BigDecimal.ZERO;
        }
        BigDecimal percentage = new BigDecimal(params.get(PARAM_TIP_PERCENTAGE).toString());
        BigDecimal tip = OrderModel.Instance().getGrossAmount().multiply(percentage).divide(HUNDRED);
        return LocalMoneyFormatUtils.roundAmount(tip);
    }

    private void onTipChosen(ButtonData choice, BigDecimal tip) {
        OrderModel.Instance().setTipAmount(tip);
        // The legacy layout shows the added tip in its tip bar.
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity && !FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipBar(true);
        }
        CoreState.getBus().post(new ShowCheckoutScreenEvent(choice.getDirective()));
    }

    @Override
    public String getTitle() {
        return getScreenData().getTitle();
    }
}
