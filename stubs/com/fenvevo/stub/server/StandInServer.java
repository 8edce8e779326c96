// Stand-in for the payment server: answers the SDK's JSON-RPC calls on loopback.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small working stand-in for the payment server, served on 127.0.0.1 with two ports: the API
 * (login, merchant details, settings, VAT rates, logs, catalogue, checkout, receipts, transaction
 * status) and the transaction gateway (card checkouts, EMV relay, reader firmware). Requests are
 * JSON-RPC 2.0 envelopes {"id", "method", "jsonrpc", "params"} POSTed to the base URL plus a target
 * path; the method decides what is done, and each answer echoes the request's id.
 *
 * <pre>
 * StandInServer server = StandInServer.start(0, 0);   // 0 picks free ports
 * server.getApiUrl();  server.getGatewayUrl();
 * ...
 * server.stop();
 * </pre>
 */
public class StandInServer {

    private final HttpServer mApi;
    private final HttpServer mGateway;
    private final MerchantAccount mMerchant = new MerchantAccount();
    private final Catalogue mCatalogue;
    private final Payments mPayments;

    private StandInServer(int apiPort, int gatewayPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mApi = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        mGateway = HttpServer.create(new InetSocketAddress(loopback, gatewayPort), 0);
        mCatalogue = new Catalogue(this);
        mPayments = new Payments(this);
        mApi.createContext("/", exchange -> handle(exchange, false));
        mGateway.createContext("/", exchange -> handle(exchange, true));
    }

    /**
     * Starts both servers; a port of 0 picks a free one (see the getters).
     */
    public static StandInServer start(int apiPort, int gatewayPort) throws IOException {
        StandInServer server = new StandInServer(apiPort, gatewayPort);
        server.mApi.start();
        server.mGateway.start();
        return server;
    }

    public void stop() {
        mApi.stop(0);
        mGateway.stop(0);
    }

    public int getApiPort() {
        return mApi.getAddress().getPort();
    }

    public int getGatewayPort() {
        return mGateway.getAddress().getPort();
    }

    /** The API base URL, ending with "/". */
    public String getApiUrl() {
        return "http://127.0.0.1:" + getApiPort() + "/";
    }

    /** The transaction gateway base URL, ending with "/". */
    public String getGatewayUrl() {
        return "http://127.0.0.1:" + getGatewayPort() + "/";
    }

    public MerchantAccount getMerchant() {
        return mMerchant;
    }

    public Catalogue getCatalogue() {
        return mCatalogue;
    }

    public Payments getPayments() {
        return mPayments;
    }

    // ------ HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange, boolean gateway) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                handleGet(exchange, path);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith(Payments.PAYMENT_LINK_PATH)) {
                // The customer pays a mobile payment link.
                String page = mPayments.payLink(path.substring(Payments.PAYMENT_LINK_PATH.length()));
                send(exchange, page == null ? 404 : 200, "text/plain", bytes(page == null ? "Unknown link" : page));
                return;
            }
            JsonObject request = JsonParser.parseString(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject answer = answer(request, path, gateway);
            send(exchange, 200, "application/json; charset=utf-8", bytes(answer.toString()));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", bytes(String.valueOf(e.getMessage())));
        }
    }

    private void handleGet(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith(Catalogue.PICTURE_PATH)) {
            Catalogue.Picture picture = mCatalogue.getPicture(path.substring(Catalogue.PICTURE_PATH.length()));
            if (picture != null) {
                send(exchange, 200, picture.mimeType, picture.data);
                return;
            }
        } else if (path.startsWith(Payments.FIRMWARE_PATH)) {
            byte[] file = Payments.firmwareFile(path.substring(Payments.FIRMWARE_PATH.length()));
            if (file != null) {
                send(exchange, 200, "application/octet-stream", file);
                return;
            }
        } else if (path.equals(Screens.TUTORIAL_PATH)) {
            send(exchange, 200, "text/html; charset=utf-8", bytes(Screens.tutorialPage()));
            return;
        } else if (path.startsWith(Payments.RECEIPT_PATH)) {
            byte[] pdf = mPayments.receiptPdf(path.substring(Payments.RECEIPT_PATH.length()));
            if (pdf != null) {
                send(exchange, 200, "application/pdf", pdf);
                return;
            }
        } else if (path.equals(SpeedNegotiationConfigs.PATH)) {
            send(exchange, 200, "application/json; charset=utf-8", bytes(SpeedNegotiationConfigs.document().toString()));
            return;
        } else if (path.startsWith(Payments.PAYMENT_LINK_PATH)) {
            String page = mPayments.describeLink(path.substring(Payments.PAYMENT_LINK_PATH.length()));
            if (page != null) {
                send(exchange, 200, "text/plain", bytes(page));
                return;
            }
        }
        send(exchange, 404, "text/plain", bytes("Not found"));
    }

    /**
     * One JSON-RPC answer: the request's id, and either the method's result or its error.
     */
    JsonObject answer(JsonObject request, String path, boolean gateway) {
        JsonObject answer = new JsonObject();
        answer.add("id", request.get("id"));
        answer.addProperty("jsonrpc", "2.0");
        String method = request.has("method") ? request.get("method").getAsString() : "";
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        try {
            answer.add("result", gateway ? mPayments.gatewayCall(method, path, params) : apiCall(method, params));
        } catch (RpcError e) {
            answer.add("error", e.toJson());
        }
        return answer;
    }

    private JsonElement apiCall(String method, JsonObject params) throws RpcError {
        if ("login".equals(method)) {
            return loginResult(params);
        }
        mMerchant.checkAccessToken(params);
        switch (method) {
            case "getDetails":
                return mMerchant.detailsJson();
            case "updateDetails":
                mMerchant.updateSettings(Json.object(params, "settings"));
                return mMerchant.detailsJson();
            case "updateVats":
                return vatsResult(mMerchant.updateVats(params.has("vats") ? params.getAsJsonArray("vats") : null));
            default:
                JsonElement result = mCatalogue.call(method, params);
                return result != null ? result : mPayments.apiCall(method, params);
        }
    }

    private JsonObject loginResult(JsonObject params) throws RpcError {
        JsonObject result = new JsonObject();
        result.addProperty("access_token", mMerchant.login(params));
        return result;
    }

    private static JsonObject vatsResult(JsonArray vats) {
        JsonObject result = new JsonObject();
        result.add("vats", vats);
        return result;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
