/*
 * Base for model entities named by a string ref, with a helper that finds the first entity in a
 * list whose ref equals a given ref.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class RefEntity implements Serializable {

    protected String mRef;

    public String getRef() {
        return mRef;
    }

    protected void setRef(String ref) {
        mRef = ref;
    }

    /**
     * Returns null for a null list, a null ref or no match; the first equal ref wins. equals is
     * called on each entity's own ref, so entities in the list need non-null refs.
     */
    protected static <T extends RefEntity> T getEntity(List<T> entities, String entityRef) {
        if (entities == null || entityRef == null) {
            return null;
        }

        for (T entity : entities) {
            if (entity.getRef().equals(entityRef)) {
                return entity;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Prints under the label BaseEntity for every subclass that does not override toString.
        return String.format("BaseEntity{ref=%s}", mRef);
    }
}
