/*
 * Builds MobilePaymentFragment instances for Toothpick: createInstance calls the no-argument
 * constructor, then lets the member injector fill the injected fields from the scope that
 * getTargetScope returns unchanged.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class MobilePaymentFragment$$Factory implements Factory<MobilePaymentFragment> {
  private MemberInjector<MobilePaymentFragment> memberInjector = new MobilePaymentFragment$$MemberInjector();

  @Override public final MobilePaymentFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    MobilePaymentFragment mobilePaymentFragment = new MobilePaymentFragment();
    memberInjector.inject(mobilePaymentFragment, targetScope);
    return mobilePaymentFragment;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }
  /**
   * With both flags false, the factory is bound to no particular scope and keeps no singleton, so
   * every createInstance call returns a new fragment.
   */
  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
