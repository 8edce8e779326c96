package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

/**
 * Answer to get_firmware_update; the result object is read as a {@link FirmwareInfo}.
 */
public class rpcEventGetFirmwareUpdateInfo extends rpcEvent {

    private FirmwareInfo mFirmwareInfo;

    public rpcEventGetFirmwareUpdateInfo(JSONObject object) {
        super(object);

        // Errors carry no result, so there is nothing to read then.
        if (getResultObject() != null) {
            try {
                mFirmwareInfo = JsonHelperFactory.getParser().parse(getResultObject(), FirmwareInfo.class);
            } catch (JsonParsingException e) {
                Log.e("Could not parse firmware update info", e);
            }
        }
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }
}
