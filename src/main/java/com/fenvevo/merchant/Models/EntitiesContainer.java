/*
 * Base for collections of kcEntity objects stored in a HashMap keyed by each entity's integer id.
 * Subclasses share the map through the protected field, and getEntities hands out that same live
 * map.
 */
package com.fenvevo.merchant.Models;

import java.util.HashMap;

public abstract class EntitiesContainer< CLASS_OBJECT extends kcEntity > {

    protected HashMap< Integer, CLASS_OBJECT > mEntities;

    protected EntitiesContainer() {

        mEntities = new HashMap< Integer, CLASS_OBJECT >();
    }

    public int count() {

        return mEntities.size();
    }

    public HashMap< Integer, CLASS_OBJECT > getEntities() {

        return mEntities;
    }

    /**
     * An entity whose id is already present replaces the stored one.
     */
    public void addEntity( final CLASS_OBJECT entity ) {

        mEntities.put( entity.getId(), entity );
    }

    /**
     * Returns null when no entity has this id.
     */
    public CLASS_OBJECT getEntity( final int entityId ) {

        if( mEntities.containsKey( entityId ) ) {

            return mEntities.get( entityId );
        }
        return null;
    }

    public void removeEntity( final CLASS_OBJECT entity ) {

        if( entity != null ) {

            Integer entityId = entity.getId();

            if( mEntities.containsKey( entityId ) ) {

                mEntities.remove( entityId );
            }
        }
    }
}
