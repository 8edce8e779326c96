/*
 * Builds updateDetails requests that each change one user setting. Every static factory picks a
 * private constructor, which wraps the single name and value in a settings object. The reply is
 * parsed as rpcEventGetDetails.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class rpcActionUpdateSettings extends rpcAction
{
    @Override
    public Class getEventClass()
    {
        return rpcEventGetDetails.class;
    }

    private static final String COMMAND = "updateDetails";

    /**
     * The boolean is boxed and reaches the Object constructor, since there is no boolean overload.
     */
    public static rpcActionUpdateSettings changeIncludingVat(boolean value)
    {
        return new rpcActionUpdateSettings("include_vat", value);
    }

    public static rpcActionUpdateSettings changeCheckoutPreference(int id)
    {
        return new rpcActionUpdateSettings("checkout_preference_id", id);
    }

    /**
     * A String value also lands in the Object constructor, because it matches neither the int nor
     * the List overload.
     */
    public static rpcActionUpdateSettings changeFeatureSetting(String settingName, String settingValue)
    {
        return new rpcActionUpdateSettings(settingName, settingValue);
    }

    /**
     * Overloads are chosen at compile time, so a List passed with the static type Object goes
     * through the Object constructor, not the JSONArray one.
     */
    public static rpcActionUpdateSettings changeFeatureSetting(String settingName, Object settingValue)
    {
        return new rpcActionUpdateSettings(settingName, settingValue);
    }

    public static rpcActionUpdateSettings changeFeatureSetting(String settingName, List settingValue)
    {
        return new rpcActionUpdateSettings(settingName, settingValue);
    }

    private rpcActionUpdateSettings(String name, int value)
    {
        super(COMMAND, "user");
        JSONObject settings = new JSONObject();
        jsonUtil.setInt(settings, name, value);
        addKV("settings", settings);
    }

    private rpcActionUpdateSettings(String name, Object value)
    {
        super(COMMAND, "user");
        JSONObject settings = new JSONObject();
        jsonUtil.setObject(settings, name, value);
        addKV("settings", settings);
    }

    /**
     * The list is copied into a JSONArray so the setting is sent as a JSON array under its name.
     */
    private rpcActionUpdateSettings(String name, List value)
    {
        super(COMMAND, "user");
        JSONObject settings = new JSONObject();
        JSONArray settingsArray = new JSONArray(value);
        jsonUtil.setArrayObject(settings, name, settingsArray);
        addKV("settings", settings);
    }
}
