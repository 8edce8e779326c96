/*
 * Gives a PinPlusNoAudioCableFragment its dependencies by setting mBluetoothHelper to the
 * BluetoothHelper instance the passed toothpick Scope provides.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.helpers.BluetoothHelper;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PinPlusNoAudioCableFragment$$MemberInjector implements MemberInjector<PinPlusNoAudioCableFragment> {
  @Override public final void inject(PinPlusNoAudioCableFragment target, Scope scope) {
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
  }
}
