package com.fenvevo.merchant.tracking;

import toothpick.Factory;
import toothpick.Scope;

/**
 * EventTracker is a @Singleton: it is built once, in the root scope, so every injection shares
 * its running timings.
 */
@SuppressWarnings({"rawtypes", "unchecked", "UnnecessaryLocalVariable"})
public final class EventTracker$$Factory implements Factory<EventTracker> {
  @Override
  public final EventTracker createInstance(Scope scope) {
    EventTracker eventTracker = new EventTracker();
    return eventTracker;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope.getRootScope();
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return true;
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
