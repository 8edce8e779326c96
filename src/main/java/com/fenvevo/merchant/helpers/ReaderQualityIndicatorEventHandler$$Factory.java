package com.fenvevo.merchant.helpers;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Toothpick factory without scope annotations, so each createInstance call returns a new handler
 * for the requesting scope.
 */
public final class ReaderQualityIndicatorEventHandler$$Factory implements Factory<ReaderQualityIndicatorEventHandler> {
  @Override
  public final ReaderQualityIndicatorEventHandler createInstance(Scope scope) {
    return new ReaderQualityIndicatorEventHandler();
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
