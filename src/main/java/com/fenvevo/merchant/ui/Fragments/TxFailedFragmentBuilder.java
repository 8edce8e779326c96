/*
 * Collects the arguments of a TxFailedFragment in a Bundle and hands them to it. build creates the
 * fragment with that Bundle as its arguments, and injectArguments, run by the fragment, copies
 * each key back into its fields. The screen type, set by the constructor, is the one required key;
 * every other key is copied only when present, so an unset field keeps the fragment's own default.
 * Both sides use the same plain string keys, so renaming a key means changing it in both places.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

@SuppressWarnings("UnusedDeclaration")
public final class TxFailedFragmentBuilder {
  private final Bundle mArguments;

  public TxFailedFragmentBuilder(TxFailedFragment.ScreenType type) {
    mArguments = new Bundle();
    // The type is stored as a Serializable, so injectArguments reads it back with a cast to
    // ScreenType.
    mArguments.putSerializable("type", type);
  }

  /**
   * Optional. A null message is not stored, so the field keeps its value.
   */
  public TxFailedFragmentBuilder errorMessage(String errorMessage) {
    if (errorMessage != null) {
      mArguments.putString("errorMessage", errorMessage);
    }
    return this;
  }

  /**
   * An int has no null, so each int setter always stores its key; passing 0 still overrides the
   * fragment's default.
   */
  public TxFailedFragmentBuilder errorCode(int errorCode) {
    mArguments.putInt("errorCode", errorCode);
    return this;
  }

  public TxFailedFragmentBuilder screenTitleRes(int screenTitleRes) {
    mArguments.putInt("screenTitleRes", screenTitleRes);
    return this;
  }

  public TxFailedFragmentBuilder firstErrorMessageRes(int firstErrorMessageRes) {
    mArguments.putInt("firstErrorMessageRes", firstErrorMessageRes);
    return this;
  }

  public TxFailedFragmentBuilder secondErrorMessageRes(int secondErrorMessageRes) {
    mArguments.putInt("secondErrorMessageRes", secondErrorMessageRes);
    return this;
  }

  /**
   * Optional. A null screen is not stored, so the field keeps its value.
   */
  public TxFailedFragmentBuilder screenData(Screen screenData) {
    if (screenData != null) {
      mArguments.putSerializable("screenData", screenData);
    }
    return this;
  }

  /**
   * Called from onCreate. Throws IllegalStateException if arguments or the required type are
   * missing. Optional keys that were not set leave their fields unchanged.
   */
  static final void injectArguments(TxFailedFragment fragment) {
    Bundle args = fragment.getArguments();
    // Fragments made with new TxFailedFragment() instead of build() have no arguments and fail
    // here.
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (args.containsKey("errorMessage")) {
      fragment.mErrorMessage = args.getString("errorMessage");
    }
    if (args.containsKey("errorCode")) {
      fragment.mErrorCode = args.getInt("errorCode");
    }
    if (args.containsKey("screenTitleRes")) {
      fragment.mScreenTitleRes = args.getInt("screenTitleRes");
    }
    if (args.containsKey("firstErrorMessageRes")) {
      fragment.mFirstErrorMessageRes = args.getInt("firstErrorMessageRes");
    }
    if (args.containsKey("secondErrorMessageRes")) {
      fragment.mSecondErrorMessageRes = args.getInt("secondErrorMessageRes");
    }
    if (args.containsKey("screenData")) {
      fragment.mScreenData = (Screen) args.getSerializable("screenData");
    }
    // Optional fields are copied before this check, so they are already set when a missing type
    // throws.
    if (!args.containsKey("type")) {
      throw new IllegalStateException("required argument type is not set");
    }
    fragment.mType = (TxFailedFragment.ScreenType) args.getSerializable("type");
  }

  public final TxFailedFragment build() {
    TxFailedFragment fragment = new TxFailedFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
