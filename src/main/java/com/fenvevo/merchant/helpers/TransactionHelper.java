package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;

/**
 * Copies what a transaction answer says about the transaction onto the current order, where the
 * following screens and requests read it.
 */
public class TransactionHelper {

    /**
     * The server's checkout id becomes the order's transaction id, which later cancel and
     * completion requests send back. The transaction code is taken too when the answer has a
     * transaction.
     */
    public static void storeTransactionIdsForOrder(rpcEventTransactionInfo event) {
        OrderModel.Instance().setTransactionId(event.getCheckoutTransactionId());
        Transaction transaction = event.getTransaction();
        if (transaction != null) {
            OrderModel.Instance().setTransactionCode(transaction.getTxCode());
        }
    }

    /**
     * Keeps the answer's transaction (code, result and info) on the order for the receipt screen
     * and the response to the calling app. An answer without a transaction leaves the stored one.
     */
    public static void storeTransactionInfo(rpcEventTransactionInfo event) {
        Transaction transaction = event.getTransaction();
        if (transaction != null) {
            OrderModel.Instance().setTransaction(transaction);
        }
    }
}
