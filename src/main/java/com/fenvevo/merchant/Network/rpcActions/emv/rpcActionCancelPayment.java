/*
 * Builds the EMV cancel request for a transaction. The reason is sent as its toString text,
 * followed by any reader responses, which the base class encodes.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class rpcActionCancelPayment extends rpcActionEmvBase {
    public rpcActionCancelPayment(String txId, EmvCancelReason reason, List<ReaderResponse> responsesFromReader) {
        super("cancel", txId);
        addKV("reason", reason.toString());

        addReaderBytes(responsesFromReader);
    }
}
