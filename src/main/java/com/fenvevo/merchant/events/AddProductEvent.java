/*
 * Bus event asking for a product to be added, tagged with one of three kinds; the no-argument
 * constructor uses CUSTOM.
 */
package com.fenvevo.merchant.events;

public class AddProductEvent {

    public enum Type {
        CUSTOM, DELIVERY, PICKUP
    }

    private final Type mType;

    public AddProductEvent() {
        this.mType = Type.CUSTOM;
    }

    public AddProductEvent(Type type) {
        this.mType = type;
    }

    public Type getType() {
        return mType;
    }


}
