package com.fenvevo.merchant.Network.json;

/**
 * Raised when null is handed to the parser in place of JSON or of a model.
 */
public class GsonParsingNullException extends Exception {

    public GsonParsingNullException() {
        super("Nothing to parse: the input is null");
    }
}
