package com.fenvevo.merchant.ui.Interfaces;

/**
 * Called when the user has read why a permission is needed and chose to go on.
 */
public interface PermissionExplanationDialogListener {

    void onContinue();
}
