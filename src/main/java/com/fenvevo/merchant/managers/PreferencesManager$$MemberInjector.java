/*
 * Toothpick member injector that sets the manager's Bluetooth helper field with the instance the
 * scope passed to inject provides.
 */
package com.fenvevo.merchant.managers;

import com.fenvevo.merchant.helpers.BluetoothHelper;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PreferencesManager$$MemberInjector implements MemberInjector<PreferencesManager> {
  @Override public final void inject(PreferencesManager target, Scope scope) {
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
  }
}
