/*
 * Fills the injected UserModel field of a TxSuccessFragment from the given Toothpick scope when
 * inject is called.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class TxSuccessFragment$$MemberInjector implements MemberInjector<TxSuccessFragment> {
  @Override public final void inject(TxSuccessFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
