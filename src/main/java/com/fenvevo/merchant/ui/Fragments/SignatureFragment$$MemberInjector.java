/*
 * Fills the four injected fields of SignatureFragment by looking each one up by type in the given
 * Toothpick scope. It assigns the fields directly, so they must stay visible to this package, and
 * the order of lookups does not matter.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SignatureFragment$$MemberInjector implements MemberInjector<SignatureFragment> {
  @Override public final void inject(SignatureFragment target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mImageLoader = scope.getInstance(ImageLoader.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);

  }
}
