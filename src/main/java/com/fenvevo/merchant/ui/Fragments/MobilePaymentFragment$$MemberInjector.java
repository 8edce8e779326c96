/*
 * Sets the fragment's tracker and user model from the given Toothpick scope; the factory calls
 * this right after constructing the fragment.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MobilePaymentFragment$$MemberInjector implements MemberInjector<MobilePaymentFragment> {

  @Override public final void inject(MobilePaymentFragment target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
