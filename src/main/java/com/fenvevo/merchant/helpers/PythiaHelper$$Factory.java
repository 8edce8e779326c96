/*
 * Toothpick factory for PythiaHelper. It builds a new instance for every request, with no scope
 * annotation and no singleton.
 */
package com.fenvevo.merchant.helpers;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings({"rawtypes", "unchecked", "UnnecessaryLocalVariable"})
public final class PythiaHelper$$Factory implements Factory<PythiaHelper> {
  @Override
  public final PythiaHelper createInstance(Scope scope) {
    PythiaHelper pythiaHelper = new PythiaHelper();
    return pythiaHelper;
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
