/*
 * Builds CustomEnvironmentsController instances for injection: each createInstance call returns a
 * new controller with no dependencies, the target scope is the one passed in, and it reports
 * neither a scope nor a singleton annotation.
 */
package com.fenvevo.merchant.controllers;

import toothpick.Factory;
import toothpick.Scope;

public final class CustomEnvironmentsController$$Factory implements Factory<CustomEnvironmentsController> {
  @Override public final CustomEnvironmentsController createInstance(Scope scope) {
    return new CustomEnvironmentsController();
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }
}
