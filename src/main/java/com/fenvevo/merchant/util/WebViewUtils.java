package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewUtils {

    /**
     * Headers for pages of the SDK's own servers shown in a WebView: the merchant's access token,
     * when logged in, and the device language.
     */
    public static Map<String, String> getSumUpHeader() {
        Map<String, String> headers = new HashMap<>();
        String accessToken = CoreState.Instance().get(UserModel.class).getAccessToken();
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        headers.put("Accept-Language", Locale.getDefault().toString());
        return headers;
    }
}
