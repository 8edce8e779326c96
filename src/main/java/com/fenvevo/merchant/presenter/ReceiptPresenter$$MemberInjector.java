/*
 * Fills the two injected fields of a ReceiptPresenter by looking up each field's type in the given
 * Toothpick scope.
 */
package com.fenvevo.merchant.presenter;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class ReceiptPresenter$$MemberInjector implements MemberInjector<ReceiptPresenter> {
  @Override
  public final void inject(ReceiptPresenter target, Scope scope) {
    // Each field is resolved by its class alone, so the order of these two lookups does not
    // matter.
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
