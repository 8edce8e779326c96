/*
 * Toothpick factory that builds a JsonRpcHttpClient. createInstance takes the OkHttpClient from
 * the caller's scope, passes it to the constructor, and only then runs the member injector, so the
 * @Inject fields such as the event tracker are filled before the object is returned. The target
 * scope is always the given scope, and both annotation flags report false.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import okhttp3.OkHttpClient;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class JsonRpcHttpClient$$Factory implements Factory<JsonRpcHttpClient> {
  private MemberInjector<JsonRpcHttpClient> memberInjector = new JsonRpcHttpClient$$MemberInjector();

  @Override public JsonRpcHttpClient createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    OkHttpClient okHttpClient = targetScope.getInstance(OkHttpClient.class);
    JsonRpcHttpClient jsonRpcHttpClient = new JsonRpcHttpClient(okHttpClient
    );
    memberInjector.inject(jsonRpcHttpClient, targetScope);
    return jsonRpcHttpClient;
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
