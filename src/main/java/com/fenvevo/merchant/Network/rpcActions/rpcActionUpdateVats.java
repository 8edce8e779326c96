/*
 * Builds the updateVats request that sends the whole list of VAT rates. Each rate is sent as a
 * description and rate, plus an id when it has one. The reply is parsed as rpcEventGetVats.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpcActionUpdateVats extends rpcAction {
    private static final String COMMAND = "updateVats";

    public rpcActionUpdateVats(List<VatRate> vatRates) {
        super(COMMAND, "common");
        try {
            JSONArray vatsJson = new JSONArray();

            for (VatRate vatRate : vatRates) {
                JSONObject vatJson = new JSONObject();
                // A rate without an id is sent without the id key at all, rather than with a null
                // id.
                if (vatRate.getId() != null) {
                    vatJson.put("id", vatRate.getId());
                }

                vatJson.put("description", vatRate.getDescription());
                vatJson.put("rate", vatRate.getRate());

                vatsJson.put(vatJson);
            }

            addKV("vats", vatsJson);
        } catch (JSONException e) {
            // JSON failures are logged and rethrown unchecked, so construction fails instead of
            // producing a request with a partial list.
            Log.e(e.toString());
            throw new IllegalStateException("Error updating VAT rates");
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetVats.class;
    }
}
