/*
 * Fills the activity's injected fields by asking the given scope for an instance of each field's
 * class.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class CheckoutAPIDrivenPageActivity$$MemberInjector implements MemberInjector<CheckoutAPIDrivenPageActivity> {
  @Override public final void inject(CheckoutAPIDrivenPageActivity target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mLocationManager = scope.getInstance(LocationManager.class);
    // EventTracker is a singleton built in the root scope, so this activity shares the checkout
    // and reader timings that other screens started.
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
  }
}
