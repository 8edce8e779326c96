package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

/**
 * Asks the server for the checkout flow of the current order: the screens to show, the readers
 * allowed and the screen to start with. The result is read by FlowState.
 */
public class rpcActionCheckoutFlow extends rpcAction {

    private static final String COMMAND = "checkout_flow";

    public rpcActionCheckoutFlow() {
        super(COMMAND, "payment");

        OrderModel order = OrderModel.Instance();
        OrderModel.kcAmountDetails amounts = order.calculateAmounts();
        addKV("amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.totalAmount()));
        addKV("currency", order.getCurrency());

        // An API caller is identified by its affiliate block, so the server can check the key and
        // the foreign transaction id before any screen is shown.
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            addAffiliateInfo(true);
        }
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEvent.class;
    }
}
