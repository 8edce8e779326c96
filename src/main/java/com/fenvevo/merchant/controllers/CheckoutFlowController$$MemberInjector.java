/*
 * Fills the tracker, user model and location manager fields of a CheckoutFlowController by asking
 * the given scope for an instance of each type, assigning the package-private fields directly.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class CheckoutFlowController$$MemberInjector implements MemberInjector<CheckoutFlowController> {
  @Override public final void inject(CheckoutFlowController target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mLocationManager = scope.getInstance(LocationManager.class);
  }
}
