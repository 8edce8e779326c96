package com.fenvevo.merchant.controllers;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Creates a new controller on every request; the scope binds it as a singleton.
 */
public final class EmvCardReaderController$$Factory implements Factory<EmvCardReaderController> {
  @Override public final EmvCardReaderController createInstance(Scope scope) {
    return new EmvCardReaderController();
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
