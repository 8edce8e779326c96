/*
 * Downloads over HTTP with OkHttp, either synchronously or on a background AsyncTask. The URL
 * overload builds a GET request and hands it to the Request overload. That overload builds a fresh
 * client per call, adds an HTTP proxy when CoreState reports proxy mode, and throws IOException
 * for any non-2xx status. DownloadTask runs the URL download off the main thread, reads the whole
 * body as a string and reports it to its Callback.
 */
package com.fenvevo.merchant.Network;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    private NetworkUtils() {}

    public static Response downloadFile(String url) throws IOException {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return downloadFile(request);
    }

    /**
     * A new OkHttpClient is built on every call, so no connection pool or settings are shared
     * between downloads. The caller owns the returned response and must consume or close its body.
     */
    public static Response downloadFile(Request request) throws IOException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Route the request through an HTTP proxy in proxy mode
        if (CoreState.isProxyMode()) {
            // The proxy port is the integer parsed from the string returned by
            // StringUtils.getAltString.
            int port = Utils.asInt(StringUtils.getAltString("",     "8888"));
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", port)));
        }

        OkHttpClient client = builder.build();

        Response response = client.newCall(request).execute();

        // if the response doesn't have a 2xx HTTP status code(which means success), throw an exception.
        if (!response.isSuccessful()){
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        return response;
    }

    public static class DownloadTask extends AsyncTask<String, Void, String> {
        Callback mCallback;

        public DownloadTask(Callback callback) {
            mCallback = callback;
        }

        /**
         * Only urls[0] is used; extra URLs are ignored. Any IOException, including one thrown for
         * a non-2xx status, is logged and becomes a null result.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                Response response = downloadFile(urls[0]);
                if (response == null) {
                    return null;
                }
                return response.body().string();
            } catch (IOException e) {
                Log.e("Error during download: ", e);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            mCallback.onCancelled();
        }

        @Override
        protected void onPostExecute(String string) {
            if (string == null) {
                mCallback.onError();
            } else {
                mCallback.onSuccess(string);
            }
        }

        public interface Callback {
            void onCancelled();
            void onSuccess(String response);
            void onError();
        }
    }
}
