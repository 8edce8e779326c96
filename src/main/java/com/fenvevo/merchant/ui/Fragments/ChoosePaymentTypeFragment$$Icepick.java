/*
 * Saves and restores the mScreenData field of a ChoosePaymentTypeFragment in a Bundle, as a
 * Serializable under the key "mScreenData". restore returns early on a null bundle and leaves the
 * field untouched. Superclass state is restored after this field and saved before it.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ChoosePaymentTypeFragment$$Icepick<T extends ChoosePaymentTypeFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();


  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.ChoosePaymentTypeFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mScreenData = (Screen) H.getSerializable(state, "mScreenData");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
  }
}
