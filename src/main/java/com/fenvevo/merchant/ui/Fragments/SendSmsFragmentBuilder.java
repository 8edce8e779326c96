/*
 * Creates SendSmsFragment instances with a screen and a transaction code stored in their argument
 * Bundle, and reads them back into the fragment's fields. The argument bundle is handed to the
 * fragment, so the values survive when the system re-creates it. injectArguments throws
 * IllegalStateException when the bundle or either key is missing.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

@SuppressWarnings("UnusedDeclaration")
public final class SendSmsFragmentBuilder {
  private final Bundle mArguments;

  public SendSmsFragmentBuilder(Screen screenData, String transactionCode) {
    mArguments = new Bundle();
    mArguments.putSerializable("screenData", screenData);
    mArguments.putString("transactionCode", transactionCode);
  }

  public static SendSmsFragment newSendSmsFragment(Screen screenData, String transactionCode) {
    return new SendSmsFragmentBuilder(screenData,transactionCode).build();
  }

  /**
   * A key that is present but holds null is accepted, and the field is set to null.
   */
  static final void injectArguments(SendSmsFragment fragment) {
    Bundle args = fragment.getArguments();
    // Fails fast when the fragment was created without arguments instead of through this builder.
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }
    fragment.mScreenData = (Screen) args.getSerializable("screenData");
    if (!args.containsKey("transactionCode")) {
      throw new IllegalStateException("required argument transactionCode is not set");
    }
    fragment.mTransactionCode = args.getString("transactionCode");
  }

  public final SendSmsFragment build() {
    SendSmsFragment fragment = new SendSmsFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
