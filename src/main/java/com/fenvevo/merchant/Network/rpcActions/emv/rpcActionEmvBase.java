/*
 * Shared base for EMV requests. The constructors set the command and, optionally, a tx_id
 * parameter. getEventClass is final, so the reply to every subclass is parsed as
 * rpcEventEmvServerResponse. addReaderBytes packs raw reader responses into a reader object.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class rpcActionEmvBase extends rpcAction {
    public static final String PARAM_READER = "reader";

    public rpcActionEmvBase(String command) {
        super(command, "");
    }

    public rpcActionEmvBase(String command, String txId) {
        this(command);
        addKV("tx_id", txId);
    }

    @Override
    public final Class getEventClass() {
        return rpcEventEmvServerResponse.class;
    }

    /**
     * Each response becomes is_successful plus either its Base64 bytes under response or the
     * reader's error code under error, never both. A null list adds nothing, so the request has no
     * reader entry. An empty list still adds a reader object with an empty responses array.
     */
    protected void addReaderBytes(List<ReaderResponse> responsesFromReader) {
        if (responsesFromReader == null) {
            return;
        }

        JSONObject reader = new JSONObject();
        JSONArray responses = new JSONArray();

        for (ReaderResponse r : responsesFromReader) {
            JSONObject rpcValue = new JSONObject();
            jsonUtil.setBool(rpcValue, "is_successful", r.isSuccessful());

            if (r.isSuccessful()) {
                addKV(rpcValue, "response", r.getBase64String());
            } else {
                addKV(rpcValue, "error", r.getReaderError().getErrorCode());
            }

            responses.put(rpcValue);
        }

        // "responses": [ {"response": ".....", "is_successful":true}, { ...  }, { ...  } ]
        jsonUtil.setArrayObject(reader, "responses", responses);
        addKV(PARAM_READER, reader);
    }
}
