package com.fenvevo.merchant.Network.rpcActions;

import android.location.Location;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for all RPC requests. The constructor adds the shared fields (location, token, language,
 * locale, device and app info) before any subclass adds its own keys.
 */
public abstract class rpcAction extends jsonEnvelope implements rpcProtocol {

    /**
     * Regex pattern that matches "id" fields with a negative value in serialized JSON,
     * including the trailing comma, or else the leading one when the field is the last.
     *
     * \- matches a minus.
     *
     * [0-9]+ matches the digits after the minus.
     *
     * \"id\" restricts the match to id fields (note the escape chars for the quotes).
     */
    protected static final String NEGATIVE_IDS_PATTERN = "\"id\"\\:\\-[0-9]+,|(,)?\"id\"\\:\\-[0-9]+";

    /**
     * Each action names the rpcEvent class that is paired with it.
     */
    public abstract Class<? extends rpcEvent> getEventClass();

    private final String mMethod;
    private String mTargetApi;
    private String mRpcId = "";
    private String mBaseUrl;

    /**
     * Remove all ids < 0
     * Go through the whole model and delete all ids that are < 0
     */
    public JSONObject removeNegativeIds(JSONObject toBeAddedJson) {
        if (toBeAddedJson != null) {
            // Example: {"id":-3,"name":"a"} becomes {"name":"a"}. The regex runs over the whole
            // string, so nested negative ids are removed too, while "id":0 and positive ids stay.
            // If the result does not parse, the original object is returned.
            final String jsonModel = toBeAddedJson.toString().replaceAll(NEGATIVE_IDS_PATTERN, "");

            if (!TextUtils.isEmpty(jsonModel)) {
                try {
                    toBeAddedJson = new JSONObject(jsonModel);

                } catch (JSONException e) {
                    // Keep the original object if the result cannot be parsed.
                }
            }
        }

        return toBeAddedJson;
    }

    /**
     * Sets the rpc ID. Defaults to the empty
     * string
     *
     * @param id the rpc ID
     */
    public void setRpcId(String id) {
        this.mRpcId = id;
    }

    /**
     * Returns the rpc ID
     *
     * @return the rpc ID
     */
    public String getRpcId() {
        return mRpcId;
    }

    /**
     * rpcAction constructor
     */
    public rpcAction(String method, String targetApi) {
        mMethod = method;
        mTargetApi = targetApi;
        mBaseUrl = CoreState.getApiBaseUrl();
        // This must be assigned before addAccessToken runs, because getAccessToken reads it.
        mUserModel = CoreState.Instance().get(UserModel.class);

        // These run inside the base constructor. Subclass overrides of requiresAuthentication or
        // getAccessToken are called before the subclass's own fields are initialised.
        addLocation();
        addAccessToken();
        addLanguage();
        addLocale();
        addDeviceInfo();
        addAppInfo();
    }

    public void addLocation() {
        LocationManager locationManager = CoreState.Instance().get(LocationManager.class);

        Location last = locationManager.getLatestLocation();
        if (last == null) {
            // A Location without a fix keeps zero latitude, longitude, accuracy and time. The
            // location block is therefore always sent.
            last = new Location("invalid");
        }

        JSONObject location = new JSONObject();
        addKV(location, "lat", last.getLatitude());
        addKV(location, "lon", last.getLongitude());
        addKV(location, "horizontal_accuracy", last.getAccuracy());
        addKV(location, "time_stamp", TimeUtils.getGMTDateAndTime(last.getTime()));

        addKV("location", location);
    }

    private void addAccessToken() {
        // Subclasses return false from requiresAuthentication to leave the access token out
        // entirely.
        boolean isMandatory = requiresAuthentication();

        if (isMandatory) {
            String accessToken = getAccessToken();

            // we only send our token if we have it and are an authenticated user
            if (accessToken != null) {
                addKV("accesstoken", accessToken);
            }
        }
    }

    protected String getAccessToken() {
        return mUserModel.getAccessToken();
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    /**
     * This utility function is intended to deduplicate the reader portion of this RPC chunk of
     * code, which is come up so often in actions that require sending of reader information
     */
    protected JSONObject createReaderInfo(CardReaderDeviceInfo info) {
        // A null info yields an empty object. Each field is added only when its value is non-null.
        JSONObject result = new JSONObject();
        if (info != null) {
            if (info.getSerialNumber() != null) {
                jsonUtil.setString(result, "serial_number", info.getSerialNumber());
            }

            if (info.getFirmwareVersionString() != null) {
                jsonUtil.setString(result, "firmware_vsn", info.getFirmwareVersionString());
            }

            if (info.getFirmwareVersionInt() != null) {
                jsonUtil.setInt(result, "firmware_vsn_int", info.getFirmwareVersionInt());
            }

            if (info.getDeviceName() != null) {
                jsonUtil.setString(result, "firmware_identifier", info.getDeviceName());
            }

            if (info.getBaseFirmwareVersion() != null) {
                jsonUtil.setInt(result, "basefirmware_vsn_int", info.getBaseFirmwareVersion());
            }

            String connectionType = null;
            // Only positive battery levels are sent, so both -1 and 0 are left out.
            if (info.getBatteryLevel() != -1 && info.getBatteryLevel() > 0) {
                jsonUtil.setInt(result, "battery_level", info.getBatteryLevel());
            }

            ConnectionMode connectionMode = info.getConnectionMode();

            // Only BLUETOOTH_SMART and CABLE are accepted. Any other mode throws, and the
            // exception escapes the calling action's constructor.
            switch (connectionMode) {
                case BLUETOOTH_SMART:
                    connectionType = "btle";
                    break;
                case CABLE:
                    switch (info.getReaderType()) {
                        case CHIPSIG:
                        case PINPLUS_GMX:
                            connectionType = "audio";
                            break;
                        case PINPLUS_AIR:
                            connectionType = "usb";
                            break;
                        default:
                            throw new IllegalStateException("Cable is not a valid connection mode for reader: "
                                    + info.getReaderType());
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown connection mode " + connectionMode);
            }
            jsonUtil.setString(result, "connection_type", connectionType);
        }

        return result;
    }

    public final String getMethod() {
        // Never returns null. A missing method comes back as "".
        if (mMethod != null) {
            return mMethod;
        } else {
            return "";
        }
    }

    public final String getTargetApi() {
        return mTargetApi;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String rpcBaseUrl) {
        this.mBaseUrl = rpcBaseUrl;
    }

    /**
     * Sets the target api so that exactly one "/" separates it from the base url.
     */
    public void setTargetApi(String target) {
        // Example: base "api/" with "/payment" gives "payment", and base "api" with "payment"
        // gives "/payment". If either value is null, the target is left unchanged. Calling
        // setBaseUrl later does not re-normalise it.
        if ((mBaseUrl != null) && target != null) {
            if (mBaseUrl.endsWith("/") && target.startsWith("/")) {
                mTargetApi = target.substring(1);
            } else if (!mBaseUrl.endsWith("/") && !target.startsWith("/")) {
                mTargetApi = "/" + target;
            } else {
                mTargetApi = target;
            }
        }
    }


}
