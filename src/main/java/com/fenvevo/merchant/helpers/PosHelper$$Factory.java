/*
 * Toothpick factory for PosHelper. It builds a new instance on every request, with no scope
 * annotation and no singleton, so instances are never shared or cached.
 */
package com.fenvevo.merchant.helpers;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings({"rawtypes", "unchecked", "UnnecessaryLocalVariable"})
public final class PosHelper$$Factory implements Factory<PosHelper> {
  @Override
  public final PosHelper createInstance(Scope scope) {
    PosHelper posHelper = new PosHelper();
    return posHelper;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    // With no scope annotation, the requesting scope is used as is.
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
