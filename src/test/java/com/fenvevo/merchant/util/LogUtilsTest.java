/*
 * Sends one text log and one JSON log through LogUtils.sendLogToBackend to the test server from
 * SdkTestCase, then checks that both arrive at info level with their messages intact. An access
 * token from the server's merchant is stored in the user model first, and the test polls until the
 * server holds two logs.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.SdkTestCase;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogUtilsTest extends SdkTestCase {

    @Test
    public void textAndJsonLogsArriveAtTheServer() throws Exception {
        CoreState.Instance().get(UserModel.class).setAccessToken(mServer.getMerchant().issueAccessToken());

        LogUtils.sendLogToBackend("reader lost");
        LogUtils.sendLogToBackend(new JSONObject().put("reader_type", "air"));
        waitFor("both logs", () -> mServer.getPayments().getLogs().size() == 2);

        boolean text = false;
        boolean json = false;
        // A JSON message arrives as a nested object and a text message as a plain string, so each
        // flag is set by its own branch and the order in which the logs arrive does not matter.
        for (JsonObject log : mServer.getPayments().getLogs()) {
            assertEquals("info", log.get("log_level").getAsString());
            if (log.get("message").isJsonObject()) {
                json = "air".equals(log.getAsJsonObject("message").get("reader_type").getAsString());
            } else {
                text = "reader lost".equals(log.get("message").getAsString());
            }
        }
        assertTrue(text);
        assertTrue(json);
    }
}
