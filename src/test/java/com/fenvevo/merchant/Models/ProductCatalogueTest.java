/*
 * Drives the shelf and product jobs of ProductShelvesModel and ProductsModel against the local
 * test server, and checks each result twice: in the models and in the server's stored catalogue.
 * Setup logs in with a server-issued token and loads the server's catalogue into the models, so
 * both sides start equal. Each job gets mCaller, which appends the answer to mAnswers, and
 * awaitAnswer runs the main looper until a new answer arrives. Jobs given no handler are awaited
 * by polling the state they change.
 */
package com.fenvevo.merchant.Models;

import android.app.Dialog;
import android.graphics.Bitmap;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.stub.server.Catalogue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue jobs of ProductShelvesModel and ProductsModel against the stand-in, whose catalogue
 * starts with shelf 1 "Drinks" (Coffee 1, Tea 2) and shelf 2 "Food" (Croissant 3).
 */
public class ProductCatalogueTest extends SdkTestCase {

    /**
     * Answers in arrival order; awaitAnswer reads them by index.
     */
    private final List<rpcEvent> mAnswers = new ArrayList<>();
    private final RpcEventProgressHelper.RpcEventHandler<rpcEvent> mCaller = mAnswers::add;
    private final ProductsModel mProducts = ProductsModel.Instance();
    private UserModel mUser;
    private ProductShelvesModel mShelves;

    /** Logs in and loads the stand-in's catalogue into the models. */
    @Before
    public void logInWithTheServersCatalogue() throws Exception {
        mUser = CoreState.Instance().get(UserModel.class);
        // A token the server issued, so its requests pass the token check.
        mUser.setAccessToken(mServer.getMerchant().issueAccessToken());
        mShelves = mUser.getShelvesModel();
        // Emptied before loading, so the cache holds only the server's current products.
        mProducts.getEntities().clear();
        // The server keeps its shelves as Gson JSON; the text is reparsed with org.json because
        // kcShelf is built from a JSONObject.
        JSONArray json = new JSONArray(mServer.getCatalogue().getShelves().toString());
        ArrayList<kcShelf> shelves = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            kcShelf shelf = new kcShelf(json.getJSONObject(i));
            // Each shelf's products come from its nested products array; the products the tests
            // later find through mProducts come from this loading.
            shelf.loadProducts(json.getJSONObject(i).getJSONArray("products"));
            shelves.add(shelf);
        }
        mShelves.setShelves(shelves);
    }

    @Test
    public void createdShelfTakesItsPlaceInTheModelAndIsStored() {
        assertTrue(mShelves.action_createShelf("Desserts", mCaller));
        rpcEvent answer = awaitAnswer();

        assertFalse(answer.isError());
        // The new shelf follows the two loaded ones, so it sits at index 2, and its id is the one
        // the server answered with.
        kcShelf created = mShelves.getEntity(2);
        assertEquals("Desserts", created.getName());
        assertEquals("Desserts", serverShelf(created.getId()).get("name").getAsString());
    }

    @Test
    public void renamedShelfIsStored() {
        assertTrue(mShelves.action_renameShelf(2, "Snacks", mCaller));
        assertFalse(awaitAnswer().isError());

        assertEquals("Snacks", mShelves.getShelf(2).getName());
        assertEquals("Snacks", serverShelf(2).get("name").getAsString());
    }

    @Test
    public void deletedShelfLeavesTheModelWithItsProductsAndTheServer() {
        // Deleting shelf 1 must also drop Coffee (1) and Tea (2) from the cache, while Croissant
        // (3) on shelf 2 stays.
        assertTrue(mShelves.action_deleteShelf(1, mCaller));
        assertFalse(awaitAnswer().isError());

        assertNull(mShelves.getShelf(1));
        assertNull(mProducts.getProduct(1));
        assertNull(mProducts.getProduct(2));
        assertNotNull(mProducts.getProduct(3));
        assertNull(serverShelf(1));
        assertNull(mServer.getCatalogue().getProduct(1));
    }

    @Test
    public void createdProductTakesTheServersIdAndJoinsItsShelf() throws Exception {
        // The id -1 marks a product the server has not stored yet.
        kcProduct juice = new kcProduct(new JSONObject(
                "{\"id\":-1,\"title\":\"Juice\",\"vat_id\":1,\"shelf_id\":1,\"prices\":[{\"net\":\"2.50000\"}]}"));
        mProducts.addEntity(juice);

        assertTrue(mProducts.action_createProduct(juice, 1, mCaller));
        assertFalse(awaitAnswer().isError());

        // The server numbers the product 4, after its three products. The cache now finds the same
        // object under 4 and nothing under -1, and removeProduct returning true shows the product
        // was put on shelf 1.
        assertEquals(4, juice.getId());
        assertSame(juice, mProducts.getProduct(4));
        assertNull(mProducts.getProduct(-1));
        assertTrue(mShelves.getShelf(1).removeProduct(juice));
        JsonObject stored = mServer.getCatalogue().getProduct(4);
        assertEquals("Juice", stored.get("title").getAsString());
        assertEquals(1, stored.get("shelf_id").getAsInt());
        assertEquals("2.50000", stored.getAsJsonArray("prices").get(0).getAsJsonObject().get("net").getAsString());
    }

    @Test
    public void negativeIdsLeaveTheSentProductWhereverTheyStand() throws Exception {
        kcProduct juice = new kcProduct(new JSONObject("{\"id\":-1,\"title\":\"Juice\",\"prices\":[]}"));
        rpcActionCreateProduct action = new rpcActionCreateProduct(1, juice);

        JSONObject sent = action.removeNegativeIds(new JSONObject(
                "{\"title\":\"Juice\",\"prices\":[{\"net\":\"2.50000\",\"id\":-2}],\"id\":-1}"));

        // Both the product's id and the price's negative id are gone; the assert compares exact
        // text, so the remaining keys must also keep their order.
        assertEquals("{\"title\":\"Juice\",\"prices\":[{\"net\":\"2.50000\"}]}", sent.toString());
    }

    @Test
    public void productMovedToAnotherShelfChangesShelfInTheModelAndOnTheServer() {
        kcProduct tea = mProducts.getProduct(2);
        tea.setTitle("Green tea");
        tea.setShelfId(2);

        assertTrue(mProducts.action_updateProduct(tea, 1, mUser, mCaller));
        assertFalse(awaitAnswer().isError());

        assertEquals(2, tea.getShelfId());
        // removeProduct serves as a membership probe: false on the old shelf, true on the new one.
        assertFalse(mShelves.getShelf(1).removeProduct(tea));
        assertTrue(mShelves.getShelf(2).removeProduct(tea));
        JsonObject stored = mServer.getCatalogue().getProduct(2);
        assertEquals(2, stored.get("shelf_id").getAsInt());
        assertEquals("Green tea", stored.get("title").getAsString());
    }

    @Test
    public void refusedEditsAreUndoneInTheModel() throws Exception {
        // A shelf the server does not know keeps its name.
        mShelves.getEntities().add(new kcShelf(new JSONObject("{\"id\":99,\"name\":\"Local\"}")));
        assertTrue(mShelves.action_renameShelf(99, "Renamed", mCaller));
        assertTrue(awaitAnswer().isError());
        assertEquals("Local", mShelves.getShelf(99).getName());

        // A move to a shelf the server does not know puts the product back.
        kcProduct tea = mProducts.getProduct(2);
        tea.setShelfId(99);
        assertTrue(mProducts.action_updateProduct(tea, 1, mUser, mCaller));
        assertTrue(awaitAnswer().isError());
        // After the refusal the model's shelf id is back at 1, matching the server's unchanged
        // value.
        assertEquals(1, tea.getShelfId());
        assertEquals(1, mServer.getCatalogue().getProduct(2).get("shelf_id").getAsInt());
    }

    @Test
    public void removedProductLeavesItsShelfTheCacheAndTheServer() {
        kcProduct coffee = mProducts.getProduct(1);

        // No handler is passed, so the test waits on the cache instead of on awaitAnswer.
        assertTrue(mShelves.action_removeProduct(coffee, null));
        waitFor("the product to leave the cache", () -> mProducts.getProduct(1) == null);

        assertFalse(mShelves.getShelf(1).removeProduct(coffee));
        assertNull(mServer.getCatalogue().getProduct(1));
        assertNotNull(mServer.getCatalogue().getProduct(2));
    }

    @Test
    public void uploadedPictureIsServedUnderTheProductsNewImageUrl() {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        assertTrue(mProducts.action_addProductPicture(3, picture, mCaller));
        assertFalse(awaitAnswer().isError());

        String url = mProducts.getProduct(3).getImageUrl();
        assertEquals(mServer.getCatalogue().getProduct(3).get("image_url").getAsString(), url);
        // The picture's key on the server is the last path segment of the new URL; besides the
        // MIME type, the first two stored bytes are checked.
        Catalogue.Picture stored = mServer.getCatalogue().getPicture(url.substring(url.lastIndexOf('/') + 1));
        assertEquals("image/jpeg", stored.mimeType);
        assertEquals((byte) 0xFF, stored.data[0]);
        assertEquals((byte) 0xD8, stored.data[1]);
    }

    @Test
    public void answersForShelvesThatLeftTheListMeanwhileAreTaken() {
        // The dialog is handed to the remove job in place of a handler, so that job's end shows as
        // the dialog no longer showing, and mAnswers gets only the rename and picture answers.
        Dialog removing = new Dialog(RuntimeEnvironment.getApplication());
        removing.show();
        assertTrue(mShelves.action_renameShelf(2, "Snacks", mCaller));
        assertTrue(mProducts.action_addProductPicture(3, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), mCaller));
        assertTrue(mShelves.action_removeProduct(mProducts.getProduct(1), removing));
        // Both shelves leave the list, with their products, before the answers arrive.
        mShelves.getEntities().clear();
        mProducts.shelfRemoved(1);
        mProducts.shelfRemoved(2);

        waitFor("all three answers", () -> mAnswers.size() == 2 && !removing.isShowing());
        // Neither answer may be an error even though their shelves are gone, and the removal must
        // still reach the server.
        assertFalse(mAnswers.get(0).isError() || mAnswers.get(1).isError());
        assertNull(mServer.getCatalogue().getProduct(1));
    }

    /**
     * The count is taken when the wait starts and the answer at that index is returned, so with
     * several jobs pending it is whichever arrived first.
     */
    private rpcEvent awaitAnswer() {
        int count = mAnswers.size();
        waitFor("the server's answer", () -> mAnswers.size() > count);
        return mAnswers.get(count);
    }

    /**
     * Scans the server's shelves for the id and returns null when none matches, which the delete
     * test relies on.
     */
    private JsonObject serverShelf(int id) {
        for (JsonElement shelf : mServer.getCatalogue().getShelves()) {
            if (shelf.getAsJsonObject().get("id").getAsInt() == id) {
                return shelf.getAsJsonObject();
            }
        }
        return null;
    }
}
