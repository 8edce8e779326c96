package com.fenvevo.merchant.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * EndpointResolver - Resolves the base URL and the target API of an
 * rpcAction depending on the api a directive specifies.
 *
 * TXGW apis point to the transaction gateway, with a default endpoint per api
 * when the directive gives none. The TRIANGLE api points to the triangle URL
 * when an endpoint is given, otherwise to the API base URL.
 */

public class EndpointResolver {

    /**
     * Default paths used when a TXGW directive gives no endpoint of its own.
     */
    private static final String TX_CHIPSIG_ENDPOINT     = "api/payment/chipnsign_pos/v0";
    private static final String TX_READER_FW_ENDPOINT   = "api/reader/get_fw_update/v1";
    private static final String TX_ECOM_CHIP_ENDPOINT   = "api/payment/ecom/v0";
    private static final String TX_PINPLUS_PAYMENT_ENDPOINT = "api/payment/pinplus/v0";
    private static final String TX_MANUAL_ENTRY_ENDPOINT = "api/payment/manual_entry/v0";
    private static final String TX_STONE_ENDPOINT = "api/payment/pax-stone/v0";

    /**
     * Sets the target URL and the target api on
     * the provided rpcAction, using the api and the
     * endpoint of the directive.
     *
     * @param action the {@link rpcAction} it needs to be set baseUrl * and target API params
     * @param directive the {@link Directive} the request is being made for.
     */
    public static void setActionUrlForDirective(@NonNull rpcAction action,  @NonNull Directive directive) {

        // The endpoint may be null; setActionUrlForApi then picks the default path for the api.
        Directive.Api api = directive.getApi();
        String targetApi = directive.getEndpoint();

        setActionUrlForApi(action, api, targetApi);
    }

    /**
     * Every TXGW variant sends the action to the transaction gateway. A null endpoint falls back
     * to that variant's default path, so a directive without an endpoint still has a route.
     */
    private static void setActionUrlForApi(rpcAction action,  @NonNull Directive.Api api, @Nullable String endpoint) {

        switch (api) {
            case TXGW:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint != null ? endpoint : TX_CHIPSIG_ENDPOINT);
                break;
            case TXGW_ECOM_READER:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint != null ? endpoint : TX_ECOM_CHIP_ENDPOINT);
                break;
            case TXGW_PINPLUS_READER:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint != null ? endpoint : TX_PINPLUS_PAYMENT_ENDPOINT);
                break;
            case TXGW_READER_FW:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint != null ? endpoint : TX_READER_FW_ENDPOINT);
                break;
            case TXGW_MANUAL_ENTRY:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(endpoint != null ? endpoint : TX_MANUAL_ENTRY_ENDPOINT);
                break;
            // Stone payments always use TX_STONE_ENDPOINT; an endpoint given by the directive is
            // not used here.
            case TXGW_STONE_PAYMENT:
                action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
                action.setTargetApi(TX_STONE_ENDPOINT);
                break;
            case TRIANGLE:
                // With no endpoint only the base URL changes, to the API base URL; the action
                // keeps whatever target api it already had.
                if (endpoint == null) {
                    action.setBaseUrl(CoreState.getApiBaseUrl());
                } else {
                    action.setBaseUrl(CoreState.getApiTriangleUrl());
                    action.setTargetApi(endpoint);
                }
                break;
            // Any api value without a case above throws, so a new Directive.Api constant needs its
            // own case here.
            default:
                throw new RuntimeException(String.format("Unknown API endpoint: %s", api));
        }
    }

    /**
     * Sets the target URL and the target api on the provided action
     *
     * @param action the {@link rpcAction} it needs to be set baseUrl * and target API params
     * @param api the {@link Directive.Api} the request is being made for.
     */
    public static void setActionUrlForApi(rpcAction action,  @NonNull Directive.Api api) {
        // A null endpoint selects the default path for a TXGW api, or the API base URL for
        // TRIANGLE.
        setActionUrlForApi(action, api, null);
    }
}
