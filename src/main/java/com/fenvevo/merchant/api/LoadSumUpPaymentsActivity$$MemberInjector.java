/*
 * Sets the four injected fields of LoadSumUpPaymentsActivity from a Toothpick scope by direct
 * assignment, so those fields cannot be private.
 */
package com.fenvevo.merchant.api;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class LoadSumUpPaymentsActivity$$MemberInjector implements MemberInjector<LoadSumUpPaymentsActivity> {
  /**
   * Each value comes from scope.getInstance, so the scope's bindings decide whether it is shared.
   * Injection must happen before the activity uses these fields.
   */
  @Override public final void inject(LoadSumUpPaymentsActivity target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mLocationManager = scope.getInstance(LocationManager.class);
  }
}
