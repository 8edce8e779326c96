/*
 * Toothpick factory that builds the no-cable fragment with its no-argument constructor, then fills
 * its injected members from the scope it is given.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusNoAudioCableFragment$$Factory implements Factory<PinPlusNoAudioCableFragment> {
  private MemberInjector<PinPlusNoAudioCableFragment> memberInjector =
      new PinPlusNoAudioCableFragment$$MemberInjector();

  @Override public PinPlusNoAudioCableFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PinPlusNoAudioCableFragment pinPlusNoAudioCableFragment = new PinPlusNoAudioCableFragment();
    // Members are injected from the scope passed in unchanged, because getTargetScope returns that
    // scope as is.
    memberInjector.inject(pinPlusNoAudioCableFragment, targetScope);
    return pinPlusNoAudioCableFragment;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
