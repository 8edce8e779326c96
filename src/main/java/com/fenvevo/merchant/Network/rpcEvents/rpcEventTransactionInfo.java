package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * An answer about a transaction. Its result holds "transaction_id" (the server's id of the
 * checkout), "status" (a {@link TransactionStatus} code) and a "transaction" object read as a
 * {@link Transaction}.
 */
public class rpcEventTransactionInfo extends rpcEvent {

    private Transaction mTransaction;

    public rpcEventTransactionInfo(JSONObject object) {
        super(object);

        JSONObject transaction = jsonUtil.getJSONObject(getResultObject(), "transaction");
        if (transaction != null) {
            try {
                mTransaction = JsonHelperFactory.getParser().parse(transaction, Transaction.class);
            } catch (JsonParsingException e) {
                Log.e("Could not parse transaction: " + transaction, e);
            }
        }
    }

    /**
     * Null when the result has no "transaction".
     */
    public Transaction getTransaction() {
        return mTransaction;
    }

    /**
     * UNKNOWN when the result has no status or one with an unknown code.
     */
    public TransactionStatus getTransactionStatus() {
        return TransactionStatus.valueOf(jsonUtil.getInt(getResultObject(), "status"));
    }

    public String getCheckoutTransactionId() {
        return jsonUtil.getString(getResultObject(), "transaction_id");
    }

    /**
     * The id must be numeric; otherwise NumberFormatException is thrown.
     */
    public int getCheckoutTransactionIdAsInt() {
        return Integer.parseInt(getCheckoutTransactionId());
    }
}
