package com.fenvevo.merchant.Network;

/**
 * Marks the two sides of the JSON-RPC 2.0 exchange: the actions that describe a request
 * ({@link com.fenvevo.merchant.Network.rpcActions.rpcAction}) and the clients that carry it
 * ({@link com.fenvevo.merchant.jsonRpcUtilities.JsonRpcClient}).
 */
public interface rpcProtocol {
}
