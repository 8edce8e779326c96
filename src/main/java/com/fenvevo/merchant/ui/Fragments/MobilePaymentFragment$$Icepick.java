/*
 * Writes four MobilePaymentFragment fields into a Bundle and reads them back, keyed by field name
 * under the helper's common prefix. save stores the parent's state first and then these fields.
 * restore reads these fields first and then delegates to the parent. The Screen travels as a
 * Serializable and the three transaction values as strings.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MobilePaymentFragment$$Icepick<T extends com.fenvevo.merchant.ui.Fragments.MobilePaymentFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.MobilePaymentFragment$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // A null bundle, as on first creation, leaves all four fields as they are and also skips the
    // parent restore.
    if (state == null) return;
    target.mScreenData = (Screen) H.getSerializable(state, "mScreenData");
    target.mTransactionCode = H.getString(state, "mTransactionCode");
    target.mTransactionUrl = H.getString(state, "mTransactionUrl");
    target.mLastTransactionStatus = H.getString(state, "mLastTransactionStatus");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
    H.putString(state, "mTransactionCode", target.mTransactionCode);
    H.putString(state, "mTransactionUrl", target.mTransactionUrl);
    H.putString(state, "mLastTransactionStatus", target.mLastTransactionStatus);
  }
}
