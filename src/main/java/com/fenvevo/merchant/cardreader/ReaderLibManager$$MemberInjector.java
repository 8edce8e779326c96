/*
 * Fills ReaderLibManager's two injected fields by looking up BluetoothHelper and
 * BtSmartScannerFactory in the given scope; the factory calls it right after construction.
 */
package com.fenvevo.merchant.cardreader;

import com.fenvevo.merchant.BtSmartScannerFactory;
import com.fenvevo.merchant.helpers.BluetoothHelper;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class ReaderLibManager$$MemberInjector implements MemberInjector<ReaderLibManager> {

  public void inject(ReaderLibManager target, Scope scope) {
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mBtSmartScannerFactory = scope.getInstance(BtSmartScannerFactory.class);
  }

}
