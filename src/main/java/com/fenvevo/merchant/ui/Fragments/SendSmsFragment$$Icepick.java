/*
 * Saves and restores SendSmsFragment's screen data as a Serializable and its transaction code as a
 * string, in the same way as the base injector it extends. Restore fills these two fields and then
 * calls the base restore for the phone number and SMS state. Save runs the base save first, so one
 * Bundle ends up holding all four entries.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SendSmsFragment$$Icepick<T extends com.fenvevo.merchant.ui.Fragments.SendSmsFragment> extends SendSmsBaseFragment$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.SendSmsFragment$$Icepick.", BUNDLERS);

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override public void restore(T target, Bundle state) {
    // With a null bundle neither this class nor the base class restores anything.
    if (state == null) return;
    // The cast to Screen is safe only because save stored a Screen under the same key.
    target.mScreenData = (Screen) H.getSerializable(state, "mScreenData");
    target.mTransactionCode = H.getString(state, "mTransactionCode");
    super.restore(target, state);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
    H.putString(state, "mTransactionCode", target.mTransactionCode);
  }
}
