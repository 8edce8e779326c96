package com.fenvevo.merchant.serverdriven.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

/**
 * What the app does when a button is pressed or a step is reached: open a server screen
 * ({"action": "open_screen", "screen_ref": "..."}), open a screen of the app
 * ({"action": "open_static_screen", "screen_ref": "...", "params": {...}}), or call an API
 * ({"action": "api_call", "api": "txgw", "endpoint": "...", "params": {...}}). Params are the
 * request fields the call adds; pass-through params are kept on the order for the later requests.
 */
public class Directive implements Serializable {

    /**
     * Starts an e-commerce chip payment on the transaction gateway.
     */
    public static final Directive SEND_ECOM_TXGW_REQUEST = createForApiCall(Api.TXGW_ECOM_READER, Method.START);

    /**
     * Creates on the API the checkout that a transaction gateway payment continues.
     */
    public static final Directive SEND_TXGW_CHECKOUT = createForApiCall(Api.TRIANGLE, Method.CHECKOUT);

    private Action mAction;
    private String mScreenRef;
    private Api mApi;
    private Method mMethod;
    private String mEndpoint;
    private Map<String, Object> mParams;
    private Map<String, Object> mPassThroughParams;

    public Directive() {
    }

    /**
     * A directive for calling the api with no endpoint of its own, so the default route of the api
     * is used.
     */
    public static Directive createForApiCall(Api api, Method method) {
        Directive directive = new Directive();
        directive.mAction = Action.API_CALL;
        directive.mApi = api;
        directive.mMethod = method;
        return directive;
    }

    public Action getAction() {
        return mAction;
    }

    public String getScreenRef() {
        return mScreenRef;
    }

    public Api getApi() {
        return mApi;
    }

    /**
     * Null when the default route of the api is to be used.
     */
    public String getEndpoint() {
        return mEndpoint;
    }

    /**
     * May be null.
     */
    public Map<String, Object> getParams() {
        return mParams;
    }

    /**
     * May be null.
     */
    public Map<String, Object> getPassThroughParams() {
        return mPassThroughParams;
    }

    /**
     * The params as intent extras. Texts, booleans and numbers keep their type (numbers arrive as
     * doubles); any other serializable value is put as it is. Empty when there are no params.
     */
    public Bundle getParamsAsBundle() {
        Bundle bundle = new Bundle();
        if (mParams != null) {
            for (Map.Entry<String, Object> param : mParams.entrySet()) {
                Object value = param.getValue();
                if (value instanceof String) {
                    bundle.putString(param.getKey(), (String) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(param.getKey(), (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(param.getKey(), (Double) value);
                } else if (value instanceof Serializable) {
                    bundle.putSerializable(param.getKey(), (Serializable) value);
                }
            }
        }
        return bundle;
    }

    @Override
    public String toString() {
        return "Directive{" +
                "action=" + mAction +
                ", screenRef='" + mScreenRef + '\'' +
                ", api=" + mApi +
                ", method=" + mMethod +
                ", endpoint='" + mEndpoint + '\'' +
                ", params=" + mParams +
                '}';
    }

    public enum Action {
        OPEN_SCREEN,
        OPEN_STATIC_SCREEN,
        API_CALL
    }

    /**
     * The backend a call goes to: TRIANGLE is the API, every TXGW kind is the transaction gateway.
     */
    public enum Api {
        TRIANGLE,
        TXGW,
        TXGW_ECOM_READER,
        TXGW_PINPLUS_READER,
        TXGW_READER_FW,
        TXGW_MANUAL_ENTRY,
        TXGW_STONE_PAYMENT
    }

    public enum Method {
        CHECKOUT,
        GET_TRANSACTION_STATUS,
        REQUEST_RECEIPT,
        START
    }
}
