package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

/**
 * Answer carrying the merchant's details, e.g. to updateDetails.
 */
public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(JSONObject object) {
        super(object);
    }

    /**
     * The result read as the merchant's details, or null when it cannot be read.
     */
    public UserDetails getUserDetails() {
        try {
            return JsonHelperFactory.getParser().parse(getResultObject(), UserDetails.class);
        } catch (JsonParsingException e) {
            Log.e("Could not parse user details: " + getResultString(), e);
            return null;
        }
    }
}
