/*
 * Copies the seven screen-state fields of a TxFailedFragment into a Bundle and back. Each field is
 * stored under its own field name through the shared helper H. H also holds the BUNDLERS map,
 * which nothing here fills.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class TxFailedFragment$$Icepick<T extends TxFailedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.TxFailedFragment$$Icepick.", BUNDLERS);

  /**
   * A null bundle, as on first creation, leaves every field untouched. Otherwise this class's
   * fields are set first, then super.restore handles any superclass state.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mScreenData = (Screen) H.getSerializable(state, "mScreenData");
    target.mErrorMessage = H.getString(state, "mErrorMessage");
    target.mErrorCode = H.getInt(state, "mErrorCode");
    target.mScreenTitleRes = H.getInt(state, "mScreenTitleRes");
    target.mSecondErrorMessageRes = H.getInt(state, "mSecondErrorMessageRes");
    target.mFirstErrorMessageRes = H.getInt(state, "mFirstErrorMessageRes");
    target.mType = (TxFailedFragment.ScreenType) H.getSerializable(state, "mType");
    super.restore(target, state);
  }

  /**
   * Superclass state is saved first, then the seven fields. The keys and value types must match
   * the ones read in restore, or restored values come back as defaults.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
    H.putString(state, "mErrorMessage", target.mErrorMessage);
    H.putInt(state, "mErrorCode", target.mErrorCode);
    H.putInt(state, "mScreenTitleRes", target.mScreenTitleRes);
    H.putInt(state, "mSecondErrorMessageRes", target.mSecondErrorMessageRes);
    H.putInt(state, "mFirstErrorMessageRes", target.mFirstErrorMessageRes);
    H.putSerializable(state, "mType", target.mType);
  }
}
