/*
 * Fills the five injected fields of CardReaderPresenter from a Toothpick Scope, looking each one
 * up by its class and assigning it directly on the target.
 */
package com.fenvevo.merchant.presenter;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

// Generated code from Toothpick. Do not modify!
public final class CardReaderPresenter$$MemberInjector implements MemberInjector<CardReaderPresenter> {

  @Override
  public final void inject(CardReaderPresenter target, Scope scope) {
    // The fields are written directly, so in CardReaderPresenter they must stay visible to this
    // package and must not be private.
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mEmvCardReaderController = scope.getInstance(EmvCardReaderController.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mReaderQualityIndicatorEventHandler = scope.getInstance(ReaderQualityIndicatorEventHandler.class);
  }
}
