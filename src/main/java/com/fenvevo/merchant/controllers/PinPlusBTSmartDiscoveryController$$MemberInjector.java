/*
 * Fills the four injected fields of PinPlusBTSmartDiscoveryController by looking up each field's
 * type in the given Toothpick scope, which works because those fields are package-private in the
 * same package.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.BtSmartScannerFactory;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusBTSmartDiscoveryController$$MemberInjector implements MemberInjector<PinPlusBTSmartDiscoveryController> {
  @Override public final void inject(PinPlusBTSmartDiscoveryController target, Scope scope) {
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mBtSmartScannerFactory = scope.getInstance(BtSmartScannerFactory.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
