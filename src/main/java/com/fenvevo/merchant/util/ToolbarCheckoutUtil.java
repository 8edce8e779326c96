package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;

/**
 * Texts of the checkout toolbar, from the current order.
 */
public class ToolbarCheckoutUtil {

    /**
     * The order total including the tip, in the order's currency.
     */
    public static String getFormattedTotalText() {
        OrderModel order = OrderModel.Instance();
        return order.formatAmount(order.calculateAmounts().totalAmount());
    }

    /**
     * E.g. "3 items", counting units, not order lines.
     */
    public static String getFormattedOrderItemsText(Context context) {
        int count = OrderModel.Instance().getTotalItemCount();
        return context.getResources().getQuantityString(R.plurals.sumup_order_items_count, count, count);
    }
}
