/*
 * Builds a progress dialog, shows it at once and returns it, so the caller must dismiss it.
 * Resource-id overloads resolve the text through the Context first.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;

public class ProgressDialogHelper {

    private static Dialog createDialog(Context context, String words) {
        Dialog dialog = new MaterialProgressDialogBuilder(context).setMessage(words).create();
        // Only touches outside the dialog are blocked; back-button cancelling is not changed here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static Dialog getDialog(Context context, String words) {
        return createDialog(context, words);
    }

    public static Dialog getDialog(Context context, int wordsResId) {
        return getDialog(context, context.getString(wordsResId));
    }

    public static Dialog getProcessingDialog(Context context) {
        return getDialog(context, R.string.sumup_l10n_app_processing);
    }
}
