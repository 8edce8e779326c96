package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.SdkTestCase;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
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

    @Test
    public void themeColorsAreReadWhateverTheirValueAndTheirArraysGoBackToThePool() {
        Context context = RuntimeEnvironment.getApplication();
        // Opaque white is a color like any other.
        assertEquals(Color.WHITE, ThemeUtils.getColorFromThemeAttribute(android.R.attr.textColorPrimaryInverse, context));

        // An attribute the theme lacks fails, and the array it was read with is recycled first.
        TypedArray pooled = context.obtainStyledAttributes(new int[]{android.R.attr.id});
        pooled.recycle();
        assertThrows(IllegalStateException.class, () -> ThemeUtils.getColorFromThemeAttribute(android.R.attr.id, context));
        assertSame(pooled, context.obtainStyledAttributes(new int[]{android.R.attr.id}));
    }
}
