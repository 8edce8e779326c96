/*
 * Keeps the merchant's list of shelves and turns shelf create, delete and rename requests, plus
 * product removal, into RPC actions posted through rpcManager. Each action method checks its
 * input. It then either posts an action with a private handler, or it finishes the progress
 * callback at once and returns false. When the response arrives, the handlers update mShelves or
 * the shared ProductsModel cache and post bus events so listeners can refresh. A rename changes
 * the shelf locally before the call, and its handler puts the old name back on error.
 */
package com.fenvevo.merchant.Models;

import android.app.Dialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.RemoveProductEvent;
import com.fenvevo.merchant.events.ShelvesEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ProductShelvesModel {
    /**
     * Shelf list shared by every handler below. It may hold null entries, which getPosFromId and
     * getTitles skip.
     */
    protected ArrayList<kcShelf> mShelves = new ArrayList<>();

    public ProductShelvesModel() {
    }

    public final int getShelfCount() {
        return mShelves.size();
    }

    /**
     * Please, use this method ONLY if you know what you are doing.
     */
    public final void setShelves(ArrayList<kcShelf> shelves) {
        // Stores the caller's list object itself, so later changes on either side are seen by
        // both, and nothing here re-sorts it.
        mShelves = shelves;
    }

    public final boolean action_createShelf(String shelfName, RpcEventProgressHelper.RpcEventHandler progress) {
        // A null or empty name posts nothing. The progress callback is still finished, with a null
        // event.
        boolean ok = shelfName != null && !shelfName.isEmpty();

        if (ok) rpcManager.Instance().postAction(new rpcActionCreateShelf(shelfName),true, null, new CreateShelfHandler(progress));
        else RpcEventProgressHelper.finish(progress, null);
        return ok;
    }
    
    
    public final boolean action_deleteShelf(int shelf_id, RpcEventProgressHelper.RpcEventHandler progress) {
        // Id 0 is rejected before any request is sent.
        boolean ok = shelf_id != 0;

        // The handler keeps the id, not the position, because the list may change before the
        // response comes back.
        if (ok) rpcManager.Instance().postAction(new rpcActionDeleteShelf(shelf_id),true, null, new DeleteShelfHandler(shelf_id, progress));
        else RpcEventProgressHelper.finish(progress, null);
        return ok;
    }


    public final boolean action_renameShelf(int id, String newName, RpcEventProgressHelper.RpcEventHandler progress) {
        boolean ok = id != 0 && newName != null && !newName.isEmpty();

        if (ok) {
            final kcShelf entity = getShelf(id);
            ok = (entity != null);

            if (ok) {

                // Update the local information for eager UI update
                final String oldValue = entity.getName();
                entity.setName(newName);

                // The action is built from the entity that already carries the new name.
                rpcManager.Instance().postAction(new rpcActionUpdateShelf(entity),true, null, new RenameShelfHandler(id, oldValue, progress));
            }
        }
        // Reached for a bad id or name, and also when no shelf has that id. In each case nothing
        // is posted.
        if (!ok) RpcEventProgressHelper.finish(progress, null);
        return ok;
    }

    public final boolean action_removeProduct(kcProduct product, Dialog progress) {
        // A product without a shelf is refused, because the success handler removes the product
        // from that shelf.
        boolean ok = product != null && product.getShelf() != null;

        if (ok) {
            rpcManager.Instance().postAction(new rpcActionDeleteProduct(product), true, null, new RemoveProductHandler(product, progress));
        } else RpcEventProgressHelper.finish(progress, null);
        return ok;
    }


    public final ArrayList<kcShelf> getEntities() {
        return mShelves;
    }

    public final kcShelf getEntity(int position) {
        kcShelf ret = null;
        // Out-of-range positions, negatives included, return null rather than throwing.
        if (position >= 0 && position < mShelves.size()) {
            ret = mShelves.get(position);
        }
        return ret;
    }

    public final String [] getTitles() {
        return getTitles(null);
    }

    public final String [] getTitles(String OptionalItem) {
        final boolean hasOptionalItem = (OptionalItem != null && !OptionalItem.isEmpty());
        int pos = 0;
        // The array is sized for every entry plus the optional leading item. A null shelf is
        // skipped, which leaves an unfilled null slot at the end. With two shelves and "All", the
        // result is {"All", name0, name1}.
        final String [] res = new String[mShelves.size()+(hasOptionalItem?1:0)];

        if (hasOptionalItem) res[pos++] = OptionalItem;

        for (kcShelf model: mShelves) if (model != null) res[pos++] = model.getName();

        return res;
    }

    public final int getPosFromId(int id) {
        int res = -1;
        // Scans backwards from the last index and stops at the first match, so when ids repeat the
        // highest position wins. -1 means not found. For ids [4, 9, 4] and id 4, position 2 is
        // checked first and returned.
        for (int pos = mShelves.size(); res < 0 && --pos >= 0; ) {
            final kcShelf thisEntity = mShelves.get(pos);
            if (thisEntity != null && thisEntity.getId() == id) {
                res = pos;
            }
        }
        return res;
    }

    public final kcShelf getShelf(int id) {
        kcShelf res = null;
        final int pos = getPosFromId(id);

        if (pos >= 0) {
            res = mShelves.get(pos);
        }
        return res;
    }

    final public void sortShelves() {
        // Sorts in place by order ascending, then by name ignoring case, then by id, so shelves
        // with the same order and name still get a fixed sequence. Orders 1 and 3 compare as -2,
        // which puts order 1 first.
        Collections.sort(mShelves, new Comparator<kcShelf>() {
            @Override
            public int compare(final kcShelf lhs, final kcShelf rhs) {

                int res = lhs.getOrder() - rhs.getOrder();

                if (res == 0) {
                    res = lhs.getName().compareToIgnoreCase(rhs.getName());

                    if (res == 0) {
                        res = lhs.getId() - rhs.getId();
                    }
                }

                return res;
            }
        });
    }

    
    /**
     * Adds the new shelf only once the server confirms it. Errors are only logged and leave the
     * list unchanged.
     */
    private class CreateShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateShelf> {

        public CreateShelfHandler(RpcEventProgressHelper.RpcEventHandler progress) {
            super(progress);
        }

        @Override
        public void onError(rpcEvent response) {
            Log.w("CreateShelfHandler.onError: " + response.getPrintableErrorMessage());
        }

        @Override
        public void onSuccess(rpcEventCreateShelf response) {
            final kcShelf newshelf = response.getSelf();
            mShelves.add(newshelf);
            // Products come from the result's "products" array. The list is then re-sorted so that
            // the appended shelf moves to its ordered place.
            newshelf.loadProducts(jsonUtil.getArrayObject(response.getResultObject(), "products"));
            sortShelves();
            CoreState.getBus().post(new ShelvesEditedEvent());
        }
    }

    private class DeleteShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteShelf> {
        protected final int mShelfId;

        public DeleteShelfHandler(int shelf_id, RpcEventProgressHelper.RpcEventHandler progress) {
            super(progress);
            mShelfId = shelf_id;
        }

        @Override
        public void onError(rpcEvent response) {
            Log.w("DeleteShelfHandler.onError: " + response.getPrintableErrorMessage());
        }

        @Override
        public void onSuccess(rpcEventDeleteShelf response) {
            // The position is looked up again here because the list may have changed since the
            // request. If the shelf is already gone, the removal is skipped, but its products are
            // still dropped from the cache.
            final int pos = getPosFromId(mShelfId);
            //
            // Remove the shelf from the model
            //
            if (pos >= 0) mShelves.remove(pos);

            // Drop the cached products of the removed shelf
            ProductsModel.Instance().shelfRemoved(mShelfId);
            CoreState.getBus().post(new ShelvesEditedEvent());
        }
    }

    /**
     * Keeps the id and the name from before the rename, so the eager change made by
     * action_renameShelf can be undone.
     */
    private class RenameShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateShelf> {

        protected final int mShelfId;
        protected final String mOldName;

        public RenameShelfHandler(int shelf_id, String oldName, RpcEventProgressHelper.RpcEventHandler progress) {
            super(progress);
            mShelfId = shelf_id;
            mOldName = oldName;
        }

        @Override
        public void onError(rpcEvent response) {
            // Try to restore any failed edition
            final kcShelf entity = getShelf(mShelfId);
            // If the shelf left the list in the meantime, there is nothing to restore. No event is
            // posted on this path.
            if (entity != null) entity.setName(mOldName);
        }

        @Override
        public void onSuccess(rpcEventUpdateShelf response) {
            // We update locally with the JSON that we got back, unless the shelf has left the list
            // while the rename ran.
            final kcShelf entity = getShelf(mShelfId);
            if (entity != null) entity.fromJson(response.getResultObject());

            // Posted even when the shelf was no longer found.
            CoreState.getBus().post(new ShelvesEditedEvent());
        }
    }

    private class RemoveProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteProduct> {

        /**
         * Holds the product itself rather than its id, so it can be logged as JSON on failure and
         * taken off its own shelf on success.
         */
        protected final kcProduct mProduct;

        public RemoveProductHandler(kcProduct product, Dialog progress) {
            super(progress);
            mProduct = product;
        }

        @Override
        public void onError(rpcEvent response) {
            Log.e("RemoveProductHandler.onEvent - Product remove failed " + mProduct.toJson().toString());
            CoreState.getBus().post(new CatalogOperationErrorEvent(response));
        }

        @Override
        public void onSuccess(rpcEventDeleteProduct response) {
            // The cache and listeners are only touched when the shelf, if still in the list,
            // actually held this product.
            final kcShelf shelf = mProduct.getShelf();
            if (shelf != null && shelf.removeProduct(mProduct)) {
                // ProductsModel removes it from the cache using the product's id as the key.
                ProductsModel.Instance().removeFromCache(mProduct);
                CoreState.getBus().post(new RemoveProductEvent());
            }
        }
    }
}
