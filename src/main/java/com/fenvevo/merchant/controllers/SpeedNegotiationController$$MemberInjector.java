/*
 * Toothpick member injector that fills the controller's reader manager, event tracker and user
 * model fields with instances looked up in the scope passed to inject.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SpeedNegotiationController$$MemberInjector implements MemberInjector<SpeedNegotiationController> {
  @Override public final void inject(SpeedNegotiationController target, Scope scope) {
    // The fields are assigned from outside the controller class, so they cannot be private.
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
