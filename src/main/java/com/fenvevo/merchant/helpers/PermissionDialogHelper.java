/*
 * Builds a PermissionExplanationDialog from the given drawable and string resources, and shows it
 * at once.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;
import com.fenvevo.merchant.ui.Views.PermissionExplanationDialog;

public class PermissionDialogHelper {

  public static void showPermissionExplanationDialog(Activity activity, PermissionExplanationDialogListener listener,
                                                     @DrawableRes int backgroundRes, @StringRes int titleRes, @StringRes int messageRes) {
    PermissionExplanationDialog dialog = new PermissionExplanationDialog(activity, listener, backgroundRes, titleRes, messageRes);
    dialog.show();
  }
}
