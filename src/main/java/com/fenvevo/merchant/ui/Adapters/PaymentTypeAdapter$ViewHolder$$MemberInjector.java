/*
 * Toothpick member injector: when a PaymentTypeAdapter.ViewHolder is injected, sets its
 * mImageLoader field to the scope's ImageLoader instance.
 */
package com.fenvevo.merchant.ui.Adapters;

import com.nostra13.universalimageloader.core.ImageLoader;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PaymentTypeAdapter$ViewHolder$$MemberInjector implements MemberInjector<PaymentTypeAdapter.ViewHolder> {
  @Override public final void inject(PaymentTypeAdapter.ViewHolder target, Scope scope) {
    target.mImageLoader = scope.getInstance(ImageLoader.class);
  }
}
