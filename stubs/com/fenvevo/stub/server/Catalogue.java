// Stand-in for the payment server: the merchant's product catalogue.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shelves holding products, each product with its prices and an optional picture. Products are
 * kept as the JSON the SDK sent, with the ids the server gives them; pictures are served back under
 * {@link #PICTURE_PATH}.
 */
public class Catalogue {

    public static final String PICTURE_PATH = "/pictures/";

    private final StandInServer mServer;
    private final List<JsonObject> mShelves = new ArrayList<>();
    private final Map<String, Picture> mPictures = new HashMap<>();
    private int mNextShelfId = 1;
    private int mNextProductId = 1;
    private int mNextPriceId = 1;

    /** A picture as uploaded. */
    public static final class Picture {
        public final String mimeType;
        public final byte[] data;

        Picture(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    Catalogue(StandInServer server) {
        mServer = server;
        JsonObject drinks = newShelf("Drinks");
        addProduct(drinks, product("Coffee", MerchantAccount.VAT_STANDARD, "2.10084"));
        addProduct(drinks, product("Tea", MerchantAccount.VAT_STANDARD, "1.68067"));
        JsonObject food = newShelf("Food");
        addProduct(food, product("Croissant", MerchantAccount.VAT_REDUCED, "1.68224"));
    }

    private static JsonObject product(String title, int vatId, String net) {
        JsonObject price = new JsonObject();
        price.addProperty("net", net);
        JsonArray prices = new JsonArray();
        prices.add(price);
        JsonObject product = new JsonObject();
        product.addProperty("title", title);
        product.addProperty("vat_id", vatId);
        product.add("prices", prices);
        return product;
    }

    /**
     * Answers the catalogue methods, or returns null for any other method.
     */
    synchronized JsonElement call(String method, JsonObject params) throws RpcError {
        switch (method) {
            case "createShelf":
                return newShelf(require(Json.string(params, "name"), "name")).deepCopy();
            case "updateShelf":
                return updateShelf(entity(params, "shelf"));
            case "deleteShelf":
                mShelves.remove(shelf(Json.integer(entity(params, "shelf"), "id", 0)));
                return new JsonPrimitive(true);
            case "createProduct":
                return addProduct(shelf(Json.integer(params, "shelf_id", 0)), entity(params, "product")).deepCopy();
            case "updateProduct":
                return updateProduct(entity(params, "product"));
            case "deleteProduct":
                deleteProduct(Json.integer(entity(params, "product"), "id", 0));
                return new JsonPrimitive(true);
            case "addProductPicture":
                return addPicture(Json.integer(params, "product_id", 0), Json.string(params, "mime_type"),
                        require(Json.string(params, "file_data"), "file_data"));
            default:
                return null;
        }
    }

    /** The object under the key, or the parameters themselves when they hold its fields directly. */
    private static JsonObject entity(JsonObject params, String key) {
        JsonObject nested = Json.object(params, key);
        return nested != null ? nested : params;
    }

    private static String require(String value, String name) throws RpcError {
        if (value == null || value.isEmpty()) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Missing " + name + ".", "catalog");
        }
        return value;
    }

    private JsonObject newShelf(String name) {
        JsonObject shelf = new JsonObject();
        shelf.addProperty("id", mNextShelfId++);
        shelf.addProperty("name", name);
        shelf.addProperty("order", mShelves.size());
        shelf.add("products", new JsonArray());
        mShelves.add(shelf);
        return shelf;
    }

    private JsonObject shelf(int id) throws RpcError {
        for (JsonObject shelf : mShelves) {
            if (shelf.get("id").getAsInt() == id) {
                return shelf;
            }
        }
        throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown shelf " + id + ".", "catalog");
    }

    private JsonObject updateShelf(JsonObject update) throws RpcError {
        JsonObject shelf = shelf(Json.integer(update, "id", 0));
        if (update.has("name")) {
            shelf.addProperty("name", require(Json.string(update, "name"), "name"));
        }
        if (update.has("order")) {
            shelf.add("order", update.get("order"));
        }
        return shelf.deepCopy();
    }

    /** Stores the product on the shelf, giving it and its new prices ids. */
    private JsonObject addProduct(JsonObject shelf, JsonObject sent) {
        JsonObject product = sent.deepCopy();
        product.addProperty("id", mNextProductId++);
        product.add("shelf_id", shelf.get("id"));
        givePriceIds(product);
        shelf.getAsJsonArray("products").add(product);
        return product;
    }

    private void givePriceIds(JsonObject product) {
        if (product.has("prices")) {
            for (JsonElement price : product.getAsJsonArray("prices")) {
                JsonObject priceObject = price.getAsJsonObject();
                if (!priceObject.has("id") || priceObject.get("id").getAsInt() <= 0) {
                    priceObject.addProperty("id", mNextPriceId++);
                }
            }
        }
    }

    /** The stored product, or null. */
    private JsonObject findProduct(int id) {
        for (JsonObject shelf : mShelves) {
            for (JsonElement product : shelf.getAsJsonArray("products")) {
                if (product.getAsJsonObject().get("id").getAsInt() == id) {
                    return product.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject product(int id) throws RpcError {
        JsonObject product = findProduct(id);
        if (product == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown product " + id + ".", "catalog");
        }
        return product;
    }

    /** Replaces the product's fields with those sent; a new shelf id moves it. */
    private JsonObject updateProduct(JsonObject sent) throws RpcError {
        JsonObject product = product(Json.integer(sent, "id", 0));
        int oldShelfId = product.get("shelf_id").getAsInt();
        int newShelfId = Json.integer(sent, "shelf_id", oldShelfId);
        JsonObject newShelf = shelf(newShelfId);
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            product.add(field.getKey(), field.getValue().deepCopy());
        }
        givePriceIds(product);
        if (newShelfId != oldShelfId) {
            shelf(oldShelfId).getAsJsonArray("products").remove(product);
            newShelf.getAsJsonArray("products").add(product);
        }
        return product.deepCopy();
    }

    private void deleteProduct(int id) throws RpcError {
        JsonObject product = product(id);
        shelf(product.get("shelf_id").getAsInt()).getAsJsonArray("products").remove(product);
    }

    private JsonObject addPicture(int productId, String mimeType, String base64) throws RpcError {
        JsonObject product = product(productId);
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Picture is not Base64.", "upload");
        }
        String name = productId + "-" + (mPictures.size() + 1) + ".jpg";
        mPictures.put(name, new Picture(mimeType != null ? mimeType : "image/jpeg", data));
        product.addProperty("image_url", mServer.getApiUrl() + PICTURE_PATH.substring(1) + name);
        return product.deepCopy();
    }

    // ------ state for the payment side and for tests -----------------------------------------

    public synchronized Picture getPicture(String name) {
        return mPictures.get(name);
    }

    /** All shelves with their products, as the server holds them. */
    public synchronized JsonArray getShelves() {
        JsonArray shelves = new JsonArray();
        for (JsonObject shelf : mShelves) {
            shelves.add(shelf.deepCopy());
        }
        return shelves;
    }

    /** A copy of the product with the id, or null. */
    public synchronized JsonObject getProduct(int id) {
        JsonObject product = findProduct(id);
        return product == null ? null : product.deepCopy();
    }

    /**
     * The product holding the price with the id, or null. The price itself is the product's entry
     * in "prices" with that id.
     */
    synchronized JsonObject findProductByPriceId(int priceId) {
        for (JsonObject shelf : mShelves) {
            for (JsonElement product : shelf.getAsJsonArray("products")) {
                if (price(product.getAsJsonObject(), priceId) != null) {
                    return product.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    static JsonObject price(JsonObject product, int priceId) {
        if (product.has("prices")) {
            for (JsonElement price : product.getAsJsonArray("prices")) {
                if (price.getAsJsonObject().has("id") && price.getAsJsonObject().get("id").getAsInt() == priceId) {
                    return price.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static BigDecimal net(JsonObject price) {
        return Json.decimal(price, "net");
    }
}
