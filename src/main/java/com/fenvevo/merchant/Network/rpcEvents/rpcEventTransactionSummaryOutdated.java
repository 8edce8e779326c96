/*
 * Reads the result object once at construction and answers from its outdated flag whether the
 * transaction summary is outdated.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventTransactionSummaryOutdated extends rpcEvent{

    private JSONObject mResponse = null;

    public rpcEventTransactionSummaryOutdated(JSONObject object)
    {
        super(object);

        mResponse = (JSONObject) jsonUtil.getObject(object,"result");
    }

    public boolean getTransactionOutdated()
    {
        return jsonUtil.getBool(mResponse, "outdated");
    }

}
