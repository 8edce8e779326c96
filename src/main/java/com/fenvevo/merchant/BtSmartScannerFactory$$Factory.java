/*
 * Lets Toothpick build a BtSmartScannerFactory by looking up the helper it needs in the scope that
 * asked. Both annotation flags report false, so no scope is tied to the result.
 */
package com.fenvevo.merchant;

import com.fenvevo.merchant.helpers.BluetoothHelper;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("unused")
public final class BtSmartScannerFactory$$Factory implements Factory<BtSmartScannerFactory> {

  /**
   * Resolves the BluetoothHelper from the given scope and builds a new factory on every call.
   */
  @Override
  public final BtSmartScannerFactory createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Nothing here catches a failure, so if the scope can't make a BluetoothHelper the error
    // reaches the caller.
    BluetoothHelper bluetoothHelper = targetScope.getInstance(BluetoothHelper.class);
    return new BtSmartScannerFactory(bluetoothHelper);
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
