/*
 * Caches the merchant's products in one shared map keyed by product id, and sends product create,
 * update and picture upload requests through rpcManager. Action methods validate their input and
 * post an action with a private handler. The handlers apply the server's JSON to the cached
 * product, move it between shelves where needed, and post bus events or a
 * CatalogOperationErrorEvent. ProductShelvesModel calls shelfRemoved and removeFromCache from its
 * own handlers to keep this cache in step with deleted shelves and products. Price changes are
 * local only and send nothing.
 */
package com.fenvevo.merchant.Models;

import android.graphics.Bitmap;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionAddProductPicture;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.ProductEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ProductsModel extends EntitiesContainer<kcProduct> {
    /**
     * Created by Instance() on first use and never reset in this class.
     */
    protected static ProductsModel sInstance = null;

    protected ProductsModel() {/* private to singleton */}

    public final boolean isVatInUse(VatRate vat) {
        boolean ret = false;
        // Linear scan that stops at the first cached product whose VAT id equals the rate's id. A
        // rate with a null id counts as unused.
        HashMap<Integer, kcProduct> entities = getEntities();

        if (mEntities != null) {
            Integer id = vat.getId();
            if (id != null) {
                Iterator<Map.Entry<Integer, kcProduct>> it = entities.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<Integer, kcProduct> pair = it.next();
                    kcProduct model = pair.getValue();

                    if (model.getVatId() == id) {
                        // Active product that uses this vat rate
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public final void addEntity(kcProduct product) {
        new StringBuilder("addEntity: ").append(product.getId());
        super.addEntity(product);
    }

    @Override
    public final void removeEntity(kcProduct product) {
        new StringBuilder("removeEntity: ").append(product.getId());
        super.removeEntity(product);
    }

    public final kcProduct getProduct(int productId) {
        // Reads the map directly, so an unknown id gives null.
        return getEntities().get(productId);
    }


    ////////////
    // ACTIONS
    //
    public final boolean action_addPrice(int productId, kcPrice price) {
        // Changes only the cached product and sends nothing to the server. The result is whatever
        // kcProduct.addPrice reports, or false for an unknown product or a null price.
        final kcProduct existingProduct = getEntity(productId);
        boolean ok = (existingProduct != null && price != null);

        if (ok) {
            ok = existingProduct.addPrice(price);
        }
        return ok;
    }

    public final boolean action_removePrice(int productId, kcPrice price) {
        // Same checks as action_addPrice. The outcome comes from kcProduct.removePrice.
        final kcProduct existingProduct = getEntity(productId);
        boolean ok = (existingProduct != null && price != null);

        if (ok) {
            ok = existingProduct.removePrice(price);
        }
        return ok;
    }

    public final boolean action_addProductPicture(int productId, Bitmap bmp, RpcEventProgressHelper.RpcEventHandler onCompleteHandler) {
        // Id 0 or a null bitmap sends nothing and finishes the callback with a null event.
        boolean ok = productId != 0 && bmp != null;


        if (ok) {

            final rpcActionAddProductPicture action = new rpcActionAddProductPicture(productId, bmp);

            rpcManager.Instance().postAction(action, true, null, new AddPictureHandler(productId, onCompleteHandler));
        } else {
            RpcEventProgressHelper.finish(onCompleteHandler, null);
        }

        return ok;
    }

    final boolean removeFromCache(kcProduct product) {
        // Returns true only when the product was actually cached under its id, so a caller can
        // tell a removal from a no-op.
        boolean res = product != null && mEntities.containsKey(product.getId());

        if (res) mEntities.remove(product.getId());
        return res;
    }

    final void shelfRemoved(int shelfId) {
        // Copy items
        final ArrayList<kcProduct> products = new ArrayList<>();
        // Matches are collected first and removed in a second pass, so the map is not changed
        // while its entries are being iterated.
        for (Map.Entry<Integer, kcProduct> entry : mEntities.entrySet()) {
            final kcProduct item = entry.getValue();
            if (item != null && item.getShelfId() == shelfId) {
                products.add(item);
            }
        }

        // Remove all items
        for (kcProduct item : products) {
            removeFromCache(item);
        }
        products.clear();
    }

    public final boolean action_updateProduct(kcProduct product, int oldShelf_id, UserModel owner, RpcEventProgressHelper.RpcEventHandler progress) {
        // Only null is rejected. The old shelf id goes to the handler, which treats 0 as meaning
        // there is no shelf move to undo or apply.
        boolean ok = product != null;

        if (ok) {
            rpcManager.Instance().postAction(new rpcActionUpdateProduct(product), true, null, new UpdateProductHandler(product, progress, oldShelf_id, owner));
        }
        return ok;
    }

    public final boolean action_createProduct(kcProduct product, int shelf_id, RpcEventProgressHelper.RpcEventHandler progress) {
        // Only a product still marked new, with a positive shelf id, is sent. Otherwise false is
        // returned and nothing is posted.
        boolean ok = product != null && product.isNewProduct() && shelf_id > 0;

        if (ok) {
            rpcManager.Instance().postAction(new rpcActionCreateProduct(shelf_id, product), true, null, new CreateProductHandler(product, progress));
        }
        return ok;
    }


    //
    // Singleton methods
    //
    public static ProductsModel Instance() {
        // The first call creates the instance, and later calls return the same one.
        if (sInstance == null) {
            sInstance = new ProductsModel();
        }
        return sInstance;
    }

    private class CreateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateProduct> {

        /**
         * The id the product had before creation, used to find the cached copy when the response
         * arrives.
         */
        private final int mProductId;

        public CreateProductHandler(kcProduct oldProduct, RpcEventProgressHelper.RpcEventHandler progress) {
            super(progress);
            mProductId = oldProduct.getId();
        }

        @Override
        public void onError(rpcEvent response) {
            CoreState.getBus().post(new CatalogOperationErrorEvent(response));
        }

        @Override
        public void onSuccess(rpcEventCreateProduct response) {
            final kcProduct newProduct = response.getSelf();

            // Update the ID in map. Remove and re-add
            final kcProduct oldProduct = getEntity(mProductId);
            if (oldProduct != null) {
                removeEntity(oldProduct);
                // Removing first drops the old key. Copying the server product's JSON then gives
                // the local object the server's id, so re-adding files it under the new key. A
                // product cached under its pre-creation id ends up under the id the server
                // assigned.
                oldProduct.fromJson(newProduct.toJson());
                addEntity(oldProduct);

                // The product joins its shelf only after re-keying. If it had left the cache,
                // nothing here runs and no event is posted.
                oldProduct.getShelf().addProduct(oldProduct);

                CoreState.getBus().post(new ProductEditedEvent());
            }
        }
    }

    private class UpdateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateProduct> {

        final int mId;
        /**
         * 0 turns off both the error revert and the shelf move below.
         */
        final int mOldShelfId;
        /**
         * Owner whose shelves model supplies the old shelf when the product changes shelf.
         */
        private final UserModel mUserModel;

        UpdateProductHandler(kcProduct updatedProduct, RpcEventProgressHelper.RpcEventHandler progress, int oldShelf_id, UserModel owner) {
            super(progress);
            mId = updatedProduct.getId();
            mOldShelfId = oldShelf_id;
            mUserModel = owner;
        }

        @Override
        public void onError(rpcEvent response) {
            // Revert eager action update
            final kcProduct product = getEntity(mId);
            // Only the shelf id is restored, and only when an old one was given.
            if (product != null && mOldShelfId != 0) {
                product.setShelfId(mOldShelfId);
            }

            CoreState.getBus().post(new CatalogOperationErrorEvent(response));
        }

        @Override
        public void onSuccess(rpcEventUpdateProduct response) {
            final kcProduct existingProduct = getEntity(mId);
            if (existingProduct != null) {
                existingProduct.fromJson(response.getResultObject());

                // A move is detected by comparing the old shelf id with the one just read from the
                // server. With old 5 and new 7, the product leaves shelf 5, found through the
                // owner's shelves model, and joins shelf 7 through getShelf().
                if (mOldShelfId != 0 && mOldShelfId != existingProduct.getShelfId()) {
                    // Remove product from the previous shelf
                    final kcShelf oldShelf = mUserModel.getShelvesModel().getShelf(mOldShelfId);
                    if (oldShelf != null) {
                        oldShelf.removeProduct(existingProduct);
                    }

                    // Add product to the new shelf
                    existingProduct.getShelf().addProduct(existingProduct);
                }
            }

            // Posted even when the product is no longer cached.
            CoreState.getBus().post(new ProductEditedEvent());
        }
    }

    /**
     * Declared without a type argument, so onSuccess receives a plain rpcEvent and casts it to the
     * picture response.
     */
    private class AddPictureHandler extends RpcEventProgressHelper.ResponseProgressHandler {
        int mProductId;

        AddPictureHandler(int productId, RpcEventProgressHelper.RpcEventHandler progressIndicator) {
            super(progressIndicator);
            mProductId = productId;
        }

        @Override
        public void onError(rpcEvent response) {
            CoreState.getBus().post(new CatalogOperationErrorEvent(response));
        }

        @Override
        public void onSuccess(rpcEvent response) {

            rpcEventAddProductPicture realResponse = (rpcEventAddProductPicture) response;
            final kcProduct existingProduct = ProductsModel.Instance().getEntity(mProductId);
            // The product may have left the cache, e.g. with its shelf, while the upload ran.
            if (existingProduct != null) {
                // Only the image URL is copied from the server's product. Every other cached field
                // stays as it was.
                existingProduct.setImageUrl(realResponse.getSelf().getImageUrl());
            }
            CoreState.getBus().post(new ProductEditedEvent());
        }
    }
}
