package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcEntity;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * An answer whose result is one catalog entity, e.g. {"result": {"id": 5, "title": "Tea", ...}}.
 * The entity is built by the subclass from the result object; an answer without a result object,
 * such as an error, gives an empty entity.
 */
public abstract class rpcEventEntity<T extends kcEntity> extends rpcEvent {

    private final T mSelf;

    public rpcEventEntity(JSONObject object) {
        super(object);

        JSONObject result = jsonUtil.getJSONObject(object, "result");
        mSelf = result != null ? newInstance(result) : newInstance();
    }

    public T getSelf() {
        return mSelf;
    }

    abstract T newInstance();

    abstract T newInstance(Object object);
}
