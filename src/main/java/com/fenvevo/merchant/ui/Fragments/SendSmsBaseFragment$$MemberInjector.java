/*
 * Fills a SendSmsBaseFragment's event tracker and user model by asking the given Toothpick scope
 * for an instance of each field's type.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SendSmsBaseFragment$$MemberInjector implements MemberInjector<SendSmsBaseFragment> {
  @Override public final void inject(final SendSmsBaseFragment target, final Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
