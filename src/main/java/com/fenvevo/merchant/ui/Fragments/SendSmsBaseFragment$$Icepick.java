/*
 * Copies the phone number typed into a SendSmsBaseFragment and its SMS state name into a Bundle
 * and back, through Icepick's helper. Restore does nothing on a null bundle, otherwise fills both
 * fields and then lets the superclass injector restore its part. Save lets the superclass write
 * first, then adds both strings under their field names.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SendSmsBaseFragment$$Icepick<T extends com.fenvevo.merchant.ui.Fragments.SendSmsBaseFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.SendSmsBaseFragment$$Icepick.", BUNDLERS);

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the target's fields keep their current
    // values and the superclass restore is skipped.
    if (state == null) return;
    target.mEnteredPhoneNumber = H.getString(state, "mEnteredPhoneNumber");
    target.mSmsState = H.getString(state, "mSmsState");
    super.restore(target, state);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mEnteredPhoneNumber", target.mEnteredPhoneNumber);
    H.putString(state, "mSmsState", target.mSmsState);
  }
}
