/*
 * Keeps the activity's mFlowState across recreation by writing it to the Android Bundle as a
 * Serializable under the key "mFlowState" and reading it back, with each direction also running
 * the parent injector.
 */
package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CheckoutAPIDrivenPageActivity$$Icepick<T extends CheckoutAPIDrivenPageActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so mFlowState keeps its current value and the
    // parent restore is skipped as well.
    if (state == null) return;
    target.mFlowState = (FlowState) H.getSerializable(state, "mFlowState");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mFlowState", target.mFlowState);
  }
}
