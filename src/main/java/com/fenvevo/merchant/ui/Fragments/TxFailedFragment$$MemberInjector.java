/*
 * Sets the fragment's three injected fields (image loader, user model and POS helper) by asking
 * the given Scope for an instance of each type.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.PosHelper;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class TxFailedFragment$$MemberInjector implements MemberInjector<TxFailedFragment> {
  @Override public final void inject(TxFailedFragment target, Scope scope) {
    target.mImageLoader = scope.getInstance(ImageLoader.class);
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mPosHelper = scope.getInstance(PosHelper.class);
  }
}
