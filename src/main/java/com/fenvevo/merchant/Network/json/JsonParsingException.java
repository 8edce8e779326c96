package com.fenvevo.merchant.Network.json;

/**
 * Raised when JSON cannot be turned into a model, or a model into JSON. The original failure is
 * kept as the cause.
 */
public class JsonParsingException extends Exception {

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
