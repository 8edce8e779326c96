/*
 * Fragment argument builder: stores the Screen in a Bundle under "screenData", and build sets that
 * Bundle as the new InformationFragment's arguments. injectArguments later reads the value back
 * into the fragment's mScreenData field.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

@SuppressWarnings("UnusedDeclaration")
public final class InformationFragmentBuilder {
  private final Bundle mArguments;

  public InformationFragmentBuilder(Screen screenData) {
    mArguments = new Bundle();
    // This key must match the one read in injectArguments.
    mArguments.putSerializable("screenData", screenData);
  }

  /**
   * Shortcut for a one-off builder, the usual way to create the fragment.
   */
  public static InformationFragment newInformationFragment(Screen screenData) {
    return new InformationFragmentBuilder(screenData).build();
  }

  /**
   * Called from onCreate. Throws IllegalStateException if arguments or the key are missing.
   */
  static final void injectArguments(InformationFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    // Checks only that the key is present; a null Screen put in the constructor passes and reaches
    // mScreenData as null.
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }
    fragment.mScreenData = (Screen) args.getSerializable("screenData");
  }

  /**
   * Each call sets the same Bundle instance, so fragments built from one builder share their
   * arguments object.
   */
  public final InformationFragment build() {
    InformationFragment fragment = new InformationFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
