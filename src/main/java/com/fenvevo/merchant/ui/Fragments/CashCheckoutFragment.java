package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

/**
 * Static checkout screen for a cash payment: shows the amount to collect and a charge button. The
 * charge itself is done by whoever listens, the checkout activity sending a cash checkout.
 */
public class CashCheckoutFragment extends CheckoutFragment {

    public interface OnChargeListener {
        void onChargeClicked();
    }

    private OnChargeListener mOnChargeListener;

    public void setOnChargeListener(OnChargeListener onChargeListener) {
        mOnChargeListener = onChargeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_checkout, container, false);

        OrderModel order = OrderModel.Instance();
        TextView amount = view.findViewById(R.id.cash_amount);
        amount.setText(LocalMoneyFormatUtils.formatAmount(order.calculateAmounts().totalAmount(), order.getCurrency()));

        Button chargeButton = view.findViewById(R.id.cash_charge_button);
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A screen restored without its listener has nobody to charge for it.
                if (mOnChargeListener != null) {
                    mOnChargeListener.onChargeClicked();
                }
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.sumup_cash_payment_title);
    }
}
