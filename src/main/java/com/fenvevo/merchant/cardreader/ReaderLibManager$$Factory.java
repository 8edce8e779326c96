/*
 * A Toothpick factory that builds ReaderLibManager. createInstance looks up a Context in the given
 * scope and passes it to the constructor. It then runs the member injector to fill the two @Inject
 * fields. Each call makes a new manager, and getTargetScope returns the scope unchanged.
 */
package com.fenvevo.merchant.cardreader;

import android.content.Context;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class ReaderLibManager$$Factory implements Factory<ReaderLibManager> {

  private MemberInjector<ReaderLibManager> memberInjector = new ReaderLibManager$$MemberInjector();

  public ReaderLibManager createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    Context param1 = targetScope.getInstance(Context.class);
    ReaderLibManager readerLibManager = new ReaderLibManager(param1);
    memberInjector.inject(readerLibManager, targetScope);
    return readerLibManager;
  }

  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  public boolean hasScopeAnnotation() {
    return false;
  }

  public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

}
