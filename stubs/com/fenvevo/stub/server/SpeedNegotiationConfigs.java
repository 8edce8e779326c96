// Stand-in for the payment server: the speed negotiation configurations it serves for PIN+ audio readers.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The document served by GET under {@link #PATH} on the API: per phone model a list of filters by
 * API level ("api_level_le" the highest level, "api_level_ge" the lowest; the first filter that
 * holds names the configuration), and the named configurations with the dividers to start from and
 * to aim at. Phones without an entry use "default".
 */
public final class SpeedNegotiationConfigs {

    public static final String PATH = "/reader/speed_negotiation.json";

    /** The one phone model with its own filters: up to API 22 "legacy", from API 23 "fast". */
    public static final String FILTERED_MODEL = "Fenvevo Test Phone";

    private SpeedNegotiationConfigs() {
    }

    static JsonObject document() {
        JsonArray filters = new JsonArray();
        filters.add(filter("legacy", "api_level_le", 22));
        filters.add(filter("fast", "api_level_ge", 23));
        JsonObject devices = new JsonObject();
        devices.add(FILTERED_MODEL, filters);

        JsonObject configurations = new JsonObject();
        configurations.add("default", configuration("Most phones", 20, 20, 10, 10, true));
        configurations.add("legacy", configuration("Older Android versions", 24, 24, 16, 16, true));
        configurations.add("fast", configuration("Newer Android versions", 12, 12, 4, 4, false));

        JsonObject document = new JsonObject();
        document.add("devices", devices);
        document.add("configurations", configurations);
        return document;
    }

    private static JsonObject filter(String config, String bound, int apiLevel) {
        JsonObject filter = new JsonObject();
        filter.addProperty("config", config);
        filter.addProperty(bound, apiLevel);
        return filter;
    }

    private static JsonObject configuration(String description, int rxStart, int txStart, int rxTarget, int txTarget,
                                            boolean useVoiceRec) {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("description", description);
        configuration.addProperty("rx_start", rxStart);
        configuration.addProperty("tx_start", txStart);
        configuration.addProperty("rx_target", rxTarget);
        configuration.addProperty("tx_target", txTarget);
        configuration.addProperty("use_voice_rec", useVoiceRec);
        return configuration;
    }
}
