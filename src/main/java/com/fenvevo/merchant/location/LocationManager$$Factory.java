package com.fenvevo.merchant.location;

import android.content.Context;

import toothpick.Factory;
import toothpick.Scope;

/**
 * Builds the manager with the scope's Context. Without scope annotations each call builds a new
 * manager; CoreState binds it as a singleton in its scope.
 */
@SuppressWarnings("unused")
public final class LocationManager$$Factory implements Factory<LocationManager> {

  @Override
  public final LocationManager createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    Context context = targetScope.getInstance(Context.class);
    return new LocationManager(context);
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
