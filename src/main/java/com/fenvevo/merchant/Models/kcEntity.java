package com.fenvevo.merchant.Models;

/**
 * Base of the catalog entities kept in an {@link EntitiesContainer}, which files them by id.
 */
public abstract class kcEntity {

    protected int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
