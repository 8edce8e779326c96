/*
 * Sends one JSON-RPC call as an HTTP POST through OkHttp and turns the reply into a JSONObject or
 * a JsonRpcException. The constructor derives a long-lived client from the injected one.
 * doJSONRequest then copies that client for each call, so it can set a read timeout chosen from
 * the base URL, path and method and add the screen-and-reader interceptor. Along the way it logs
 * both bodies, reports the round-trip time to the event tracker, and maps HTTP 515, TLS failures,
 * other I/O failures and malformed replies to distinct exceptions. resultIsValidJSON and
 * getBackendFromUri are stateless helpers for the reply check and the timing label.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.ScreenAndReaderCommandsInterceptor;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcHttpClient extends JsonRpcClient {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built once when the class loads, so the SDK-or-app prefix and the OS release are fixed for
     * the life of the process.
     */
    private static final String USER_AGENT_NAME = (CoreState.isSDK() ? "sumupsdk" : "sumup") + "/3.2.2" + " android/" + Build.VERSION.RELEASE;
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Ten seconds expressed in milliseconds; it is passed with TimeUnit.MILLISECONDS, not seconds.
     */
    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10 * 1000;
    private static final int JSON_INDENTATION_SPACES = 3;

    /**
     * The client derived once in the constructor; each request copies it with newBuilder, so
     * per-call timeouts and interceptors never accumulate on this instance.
     */
    private final OkHttpClient mHttpClient;

    /**
     * Filled by the member injector after construction; doJSONRequest dereferences it whenever a
     * backend label is found, so it must be injected before the first request.
     */
    @Inject
    EventTracker mTracker;

    @Inject
    public JsonRpcHttpClient(OkHttpClient baseHttpClient) {
        // newBuilder leaves the injected shared client untouched, so the proxy setting below
        // applies only to this instance.
        OkHttpClient.Builder builder = baseHttpClient.newBuilder();

        if (CoreState.isProxyMode()) {
            int altProxyPort = Utils.asInt(StringUtils.getAltString("", "8888"));
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", altProxyPort)));
        }
        mHttpClient = builder.build();
    }

    @Override
    protected JSONObject doJSONRequest(JSONObject json,
            String serverRequestPath,
            String serverRequestMethod,
            String apiBaseUrl) throws JsonRpcException {

        Request.Builder requestBuilder = new Request.Builder()
                .url(apiBaseUrl + serverRequestPath)
                .addHeader("Content-Type", CONTENT_TYPE_JSON)
                .addHeader("Accept", CONTENT_TYPE_JSON)
                .addHeader("User-Agent", USER_AGENT_NAME)
                .addHeader("Accept-Language", Locale.getDefault().toString());
        // The transaction id is read from the shared OrderModel at call time, and the header is
        // added only when that id is non-empty.
        String transId = OrderModel.Instance().getClientUniqueTransactionId();
        if (!TextUtils.isEmpty(transId)) {
            requestBuilder = requestBuilder.addHeader("X-Transaction-Id", transId);
        }

        final OkHttpClient.Builder okHttpClientBuilder = mHttpClient.newBuilder();
        // The branches are checked in order, so a "payment" call whose base URL contains the
        // gateway URL gets 300 seconds, not 160. For example, path "auth" on any other base URL
        // gets 20 seconds, and path "status" gets the 10-second default.
        if (apiBaseUrl.contains(CoreState.getApiTransactionGatewayUrl())) {
            // Use 5 minutes timeout for transaction gateway api.
            okHttpClientBuilder.readTimeout(300, TimeUnit.SECONDS);
        } else if (serverRequestPath.equals("payment") ||
                serverRequestMethod.equals("checkout")) {
            okHttpClientBuilder.readTimeout(160, TimeUnit.SECONDS);
        } else if (serverRequestPath.equals("auth")) {
            okHttpClientBuilder.readTimeout(20, TimeUnit.SECONDS);
        } else {
            // Default 10 seconds timeout for all other api calls
            okHttpClientBuilder.readTimeout(TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT, TimeUnit.MILLISECONDS);
        }

        // The gateway URL is read again on every request, so the interceptor always sees the
        // current value from CoreState.
        okHttpClientBuilder.addInterceptor(new ScreenAndReaderCommandsInterceptor(CoreState.getApiTransactionGatewayUrl()));
        OkHttpClient httpClient = okHttpClientBuilder.build();
        String jsonString = json.toString();
        // post() sets the body on the builder itself, so the request built inside the try below
        // carries this JSON body even though this build result is dropped.
        requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, jsonString)).build();

        Response response = null;
        try {
            Request request = requestBuilder.build();
            URI uri = request.url().uri();

            try {
                Log.d(uri + " >>> " + json.toString(JSON_INDENTATION_SPACES));
            } catch (JSONException e) {
                Log.d(uri + " >>> " + jsonString);
            }
            // elapsedRealtime is monotonic, so a wall-clock change cannot distort the measurement.
            // The timing ends when execute returns, before the body is read.
            final long requestSendStartTime = SystemClock.elapsedRealtime();
            // OkHttp reports -1 as the content length when it is unknown, so these log lines can
            // show -1 bytes.
            Log.d(String.format("Sending request of size %d bytes to URL: %s with method: %s",
                    request.body().contentLength(), uri, serverRequestMethod));
            response = httpClient.newCall(request).execute();
            final long requestReceiveElapsedTime = SystemClock.elapsedRealtime() - requestSendStartTime;
            Log.d(String.format("Received result of size %d bytes in %d ms",
                    response.body().contentLength(), requestReceiveElapsedTime));

            // Timing is reported only when the host yields a label. An IP-address or single-label
            // host sends no metric.
            String backend = getBackendFromUri(uri);
            if (backend != null) {
                mTracker.networkTiming(requestReceiveElapsedTime, "rpc", backend, serverRequestMethod);
            }
            // A 515 status is turned into an exception with error code 515 before the body is
            // read. The generic catch below rethrows it unchanged.
            if (response.code() == 515) {
                JsonRpcException jsonRpcException = new JsonRpcException("Server Maintenance");
                jsonRpcException.setErrorCode(515);
                throw jsonRpcException;
            }

            String resultBody = response.body().string();
            Log.d(uri + " <<< " + resultBody);
            // A body that is not a JSON object makes this constructor throw JSONException, which
            // the generic catch wraps as an unexpected-response error.
            json = new JSONObject(resultBody);
            // Only replies that carry a "result" key are checked, so an error-only reply is
            // returned to the caller as is.
            if (json.has("result") &&
                    !resultIsValidJSON(json)) {
                //we will consider this an exception
                Log.d("Result is broken: " + json);

                throw new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response));
            }

            return json;
        } catch (IOException e) {
            // TLS failures get error code 8 and the app-outdated message. All other I/O failures
            // are flagged with setIOException, so callers can tell them apart from server errors.
            if (e instanceof SSLException) {
                Log.e("Certificate exception!", e);
                JsonRpcException jsonRpcException = new JsonRpcException(Utils.getString(R.string.sumup_app_outdated), e);
                jsonRpcException.setErrorCode(8);
                throw jsonRpcException;
            }

            JsonRpcException jsonRpcException = new JsonRpcException(Utils.getString(R.string.sumup_error_io), e);
            jsonRpcException.setIOException(true);

            throw jsonRpcException;
        } catch (Exception e) {
            // Keeps the JsonRpcExceptions thrown inside the try, such as the 515 case and the
            // broken-result case, from being wrapped a second time.
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException)e;
            }
            throw new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response), e);
        } finally {
            // The response is closed on every path, including after a thrown exception, which
            // releases its connection. It is null only when execute itself failed.
            if (response != null) {
                response.close();
            }
        }
    }

    // A result is valid if it parses as a JSON object or array, equals "ok", or is a boolean.
    protected static boolean resultIsValidJSON(JSONObject json) {

        // Tries the strictest forms first: object, then array, then the literal "ok" in any case,
        // and finally a boolean. Any form that matches returns true. A result that fails all four,
        // or makes getBool throw ClassCastException, returns false.
        String s = jsonUtil.getString(json, "result");

        try {
            new JSONObject(s);
        } catch (JSONException e) {
            try {
                new JSONArray(s);
            } catch (JSONException e1) {

                if (s.equalsIgnoreCase("ok")) {
                    return true;
                }

                Boolean b = null;
                try {
                    b = jsonUtil.getBool(json, "result", null);
                } catch (ClassCastException e2) {
                    return false;
                }

                return b != null;
            }
        }
        return true;
    }

    private static String getBackendFromUri(URI requestUri) {
        if (requestUri == null) {
            return null;
        }
        String[] domains = requestUri.getHost().split("\\.");
        if (domains.length >= 2) {
            if (!TextUtils.isDigitsOnly(domains[0])) {
                return domains[0].toLowerCase(Locale.ENGLISH);
            }
        }
        return null;
    }
}
