/*
 * Toothpick member injector: when a PaymentSettingAdapter is injected, sets its mImageLoader field
 * to the scope's ImageLoader instance.
 */
package com.fenvevo.merchant.ui.Adapters;

import com.nostra13.universalimageloader.core.ImageLoader;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PaymentSettingAdapter$$MemberInjector implements MemberInjector<PaymentSettingAdapter> {
  @Override public final void inject(PaymentSettingAdapter target, Scope scope) {
    target.mImageLoader = scope.getInstance(ImageLoader.class);
  }
}
