// Stand-in for the payment server: the order a checkout pays for.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The lines of a checkout request, priced by the server: "price_items" name catalogue prices by id,
 * "custom_items" carry their own net unit amount; each line's gross adds its product's VAT rate.
 * The total is the order's gross plus the tip, and must agree with the "amount" the SDK sends. A
 * request without lines is charged its "amount".
 */
final class Order {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** The amount the SDK states may differ from the server's total by rounding, up to a cent. */
    private static final BigDecimal ONE_CENT = new BigDecimal("0.01");

    private final JsonArray mProducts = new JsonArray();
    private BigDecimal mGross = BigDecimal.ZERO;
    private BigDecimal mNet = BigDecimal.ZERO;
    private final BigDecimal mTip;
    private final BigDecimal mTotal;

    Order(MerchantAccount merchant, Catalogue catalogue, JsonObject params) throws RpcError {
        if (params.has("price_items")) {
            for (JsonElement element : params.getAsJsonArray("price_items")) {
                JsonObject item = element.getAsJsonObject();
                int priceId = Json.integer(item, "id", 0);
                JsonObject product = catalogue.findProductByPriceId(priceId);
                if (product == null) {
                    throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown price " + priceId + ".", "payment");
                }
                JsonObject price = Catalogue.price(product, priceId);
                addLine(merchant, Json.string(product, "title"), Catalogue.net(price),
                        Json.integer(product, "vat_id", 0), Json.integer(item, "quantity", 1));
            }
        }
        if (params.has("custom_items")) {
            for (JsonElement element : params.getAsJsonArray("custom_items")) {
                JsonObject item = element.getAsJsonObject();
                addLine(merchant, Json.string(item, "title"), Json.decimal(item, "amount"),
                        Json.integer(item, "vat_id", 0), Json.integer(item, "quantity", 1));
            }
        }
        BigDecimal tip = Json.decimal(params, "tip_amount");
        mTip = Json.cents(tip == null ? BigDecimal.ZERO : tip);
        if (mProducts.size() == 0) {
            BigDecimal amount = Json.decimal(params, "amount");
            if (amount == null || amount.signum() <= 0) {
                throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Nothing to charge.", "payment");
            }
            mGross = amount.subtract(mTip);
            mNet = mGross;
            BigDecimal vat = Json.decimal(params, "vat_amount");
            if (vat != null) {
                mNet = mGross.subtract(vat);
            }
        }
        mTotal = Json.cents(mGross).add(mTip);
        BigDecimal sent = Json.decimal(params, "amount");
        if (sent != null && sent.subtract(mTotal).abs().compareTo(ONE_CENT) > 0) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER,
                    "The amount " + sent + " does not match the order's total " + mTotal + ".", "payment");
        }
    }

    private void addLine(MerchantAccount merchant, String name, BigDecimal unitNet, int vatId, int quantity) throws RpcError {
        if (unitNet == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "An order line has no amount.", "payment");
        }
        BigDecimal rate = merchant.getVatRate(vatId);
        BigDecimal unitGross = rate == null ? unitNet
                : unitNet.multiply(BigDecimal.ONE.add(rate.divide(HUNDRED, 10, RoundingMode.HALF_UP)));
        BigDecimal lineNet = unitNet.multiply(BigDecimal.valueOf(quantity));
        mNet = mNet.add(lineNet);
        mGross = mGross.add(unitGross.multiply(BigDecimal.valueOf(quantity)));

        JsonObject line = new JsonObject();
        line.addProperty("name", name);
        line.addProperty("price", Json.cents(unitGross));
        line.addProperty("quantity", quantity);
        mProducts.add(line);
    }

    /** Gross of the lines plus the tip, to the cent. */
    BigDecimal total() {
        return mTotal;
    }

    BigDecimal tip() {
        return mTip;
    }

    /** The VAT in the order: its gross less its net, to the cent. */
    BigDecimal vat() {
        return Json.cents(mGross).subtract(Json.cents(mNet));
    }

    JsonArray products() {
        return mProducts;
    }
}
