/*
 * Builds SpeedNegotiationController instances for the Toothpick injector. createInstance takes a
 * Context from the scope it is given, passes it to the constructor, then runs the member injector
 * over the new object in that same scope. getTargetScope returns the given scope unchanged, and
 * the factory reports neither a scope annotation nor a singleton binding.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class SpeedNegotiationController$$Factory implements Factory<SpeedNegotiationController> {
  private MemberInjector<SpeedNegotiationController> memberInjector = new SpeedNegotiationController$$MemberInjector();

  @Override public final SpeedNegotiationController createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    Context context = targetScope.getInstance(Context.class);
    SpeedNegotiationController speedNegotiationController = new SpeedNegotiationController(context);
    // Member injection runs after the constructor returns, so the controller's @Inject fields are
    // filled again from the target scope before the instance is handed out.
    memberInjector.inject(speedNegotiationController, targetScope);
    return speedNegotiationController;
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
