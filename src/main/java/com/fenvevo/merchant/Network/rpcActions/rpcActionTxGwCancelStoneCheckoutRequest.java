package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionEmvBase;

/**
 * Cancels the running Stone terminal payment on the transaction gateway. The payment is named by
 * the gateway id stored on the order.
 */
public class rpcActionTxGwCancelStoneCheckoutRequest extends rpcActionEmvBase {

    public rpcActionTxGwCancelStoneCheckoutRequest() {
        super("cancel", OrderModel.Instance().getTxGatewayTransactionId());
    }
}
