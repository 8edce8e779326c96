/*
 * Turns parameters that arrive from other apps into a normalised Bundle and checks their callback
 * targets. getParametersFromIntent collects raw values according to the caller type.
 * getNormalisedParameters maps them onto the ApiParameter set, and putParameter converts each
 * value to the parameter's declared type. The callback checks resolve an intent against the
 * package manager, and reportApiVersion records which callback URL scheme a caller used.
 */
package com.fenvevo.merchant.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;

public class ApiUtils {

    /**
     * Values whose conversion yields null or NaN are skipped, leaving the key absent. A
     * Serializable parameter is cast unchecked, so a non-serializable value throws
     * ClassCastException. Booleans are always stored, and any other declared type stores nothing.
     */
    static void putParameter(Bundle bundle, ApiParameter apiParameter, Object value) {
        Class type = apiParameter.getType();
        if (type == String.class) {
            String valueString = Utils.getString(value);
            if (valueString != null) {
                bundle.putString(apiParameter.canonicalName(), valueString);
            }
        } else if (type == Double.class) {
            double valueDouble = Utils.getDouble(value);
            if (!Double.isNaN(valueDouble)) {
                bundle.putDouble(apiParameter.canonicalName(), valueDouble);
            }
        } else if (type == BigDecimal.class) {
            BigDecimal valueBigDecimal = BigDecimalUtils.getBigDecimal(value);
            if (valueBigDecimal != null) {
                bundle.putSerializable(apiParameter.canonicalName(), valueBigDecimal);
            }
        } else if (type == Serializable.class) {
            bundle.putSerializable(apiParameter.canonicalName(), (Serializable) value);
        } else if (type == Boolean.class) {
            bundle.putBoolean(apiParameter.canonicalName(), Utils.getBoolean(value));
        }
    }

    /**
     * Keys that match no parameter are dropped, and one key can fill several parameters if each of
     * them matches it.
     */
    static Bundle getNormalisedParameters(Bundle originalParameters) {
        if (originalParameters == null) {
            throw new IllegalArgumentException("No parameters passed");
        }

        Bundle normalisedParams = new Bundle();
        // for each parameter, the first matching key with a non-null value wins
        for (ApiParameter apiParameter : ApiParameter.values()) {
            // Which key counts as first follows the Bundle's key set iteration order. The break
            // runs even when putParameter skips a value it cannot convert, so a later matching key
            // is not tried.
            for (String key : originalParameters.keySet()) {
                Object originalValue = originalParameters.get(key);
                if (originalValue != null && apiParameter.nameMatches(key)) {
                    putParameter(normalisedParams, apiParameter, originalValue);
                    break;
                }
            }
        }
        return normalisedParams;
    }

    /**
     * Activity callers pass extras, which may be null. URL callers pass query parameters, which
     * are copied as strings, keeping the first value of a repeated name. An unknown callerType
     * returns null, which getNormalisedParameters rejects.
     */
    static Bundle getParametersFromIntent(Intent intent, String callerType) {
        switch (callerType) {
            case "activity_for_result":
            case "callback_activity":
                return intent.getExtras();
            case "callback_url": {
                Bundle bundle = new Bundle();
                for (String queryParam : Utils.getUriQueryParameterNames(intent.getData())) {
                    bundle.putString(queryParam, intent.getData().getQueryParameter(queryParam));
                }
                return bundle;
            }
            default:
                return null;
        }
    }

    static boolean isCallbackActivityValid(Context ctx, String callbackClass) {
        if (callbackClass == null) {
            return false;
        }

        // The class string is used as an intent action, and the result is true only if some
        // installed activity handles it.
        return new Intent(callbackClass).resolveActivity(ctx.getPackageManager()) != null;
    }

    static boolean isCallbackURLValid(Context ctx, String callbackUrl) {
        if (TextUtils.isEmpty(callbackUrl)) {
            return false;
        }
        // For a non-empty URL, the result is true when some activity can view the parsed URI.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl)).resolveActivity(ctx.getPackageManager()) != null;
    }

    /**
     * Event values look like "callback_url-1.0" or "callback_url-old". Unrecognised prefixes, and
     * a null callbackUrl (an intent without data), are only logged, and no event is sent.
     */
    static void reportApiVersion(EventTracker eventTracker, Uri callbackUrl, String callerType) {
        // The 1.0 prefix is checked first, so a URL matching both the new and an old prefix counts
        // as 1.0.
        if (String.valueOf(callbackUrl).startsWith(LoadSumUpPaymentsActivity.URI_NEW_PATTERN)) {
            // 1.0 API
            sendApiVersionEvent(eventTracker, callerType + "-1.0");
        } else if (String.valueOf(callbackUrl).startsWith(LoadSumUpPaymentsActivity.URI_OLD_ACTION_PATTERN) || String.valueOf(callbackUrl).startsWith(LoadSumUpPaymentsActivity.URI_OLD_URL_PATTERN)) {
            // old API

            sendApiVersionEvent(eventTracker, callerType + "-old");
        } else {
            Log.e("Unknown API version in " + callbackUrl);
        }
    }

    private static void sendApiVersionEvent(EventTracker eventTracker, String value) {
        eventTracker.event("affiliate", "api_version", value);
    }
}
