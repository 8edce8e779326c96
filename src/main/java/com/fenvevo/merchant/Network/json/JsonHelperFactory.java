package com.fenvevo.merchant.Network.json;

/**
 * Hands out the one parser the app uses.
 */
public class JsonHelperFactory {

    private static JsonHelper sParser;

    /**
     * Created on first use and shared afterwards.
     */
    public static JsonHelper getParser() {
        if (sParser == null) {
            sParser = new GsonHelper();
        }
        return sParser;
    }
}
