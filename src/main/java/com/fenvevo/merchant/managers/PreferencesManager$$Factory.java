/*
 * Toothpick factory for PreferencesManager. createInstance calls the no-argument constructor,
 * which already pulls its dependencies from CoreState, and then runs the member injector against
 * the caller's scope before returning. No scope or singleton annotation is reported, and the
 * target scope is the given one.
 */
package com.fenvevo.merchant.managers;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class PreferencesManager$$Factory implements Factory<PreferencesManager> {
  private MemberInjector<PreferencesManager> memberInjector = new PreferencesManager$$MemberInjector();

  @Override public PreferencesManager createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PreferencesManager preferencesManager = new PreferencesManager();
    memberInjector.inject(preferencesManager, targetScope);
    return preferencesManager;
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
