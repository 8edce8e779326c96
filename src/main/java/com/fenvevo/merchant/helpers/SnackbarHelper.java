/*
 * Builds Material Snackbars whose message text is recoloured to the app's white colour resource.
 * The create methods return the Snackbar unshown so callers can adjust it, and
 * showNoConnectionSnackbar creates one and shows it at once. Each of them sets the colour through
 * setSnackBarTextColor.
 */
package com.fenvevo.merchant.helpers;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenvevo.merchant.R;

/**
 * Creates SnackBars with a white text color
 */
public class SnackbarHelper {

    public static void showNoConnectionSnackbar(View containerView, View.OnClickListener onClickListener) {
        Snackbar snackbar = createNoConnectionSnackBar(containerView, onClickListener);
        snackbar.show();
    }

    /**
     * LENGTH_INDEFINITE keeps the bar on screen until it is dismissed or its retry action runs
     * onClickListener.
     */
    public static Snackbar createNoConnectionSnackBar(View containerView, View.OnClickListener onClickListener) {
        Snackbar snackbar = Snackbar.make(containerView, R.string.sumup_connection_lost, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.sumup_btn_retry, onClickListener);
        setSnackBarTextColor(snackbar, containerView.getResources().getColor(R.color.sumup_white));
        return snackbar;
    }

    public static Snackbar createSnackBarLong(View containerView, int stringId) {
        Snackbar snackbar = Snackbar.make(containerView, stringId, Snackbar.LENGTH_LONG);
        setSnackBarTextColor(snackbar, ContextCompat.getColor(containerView.getContext(), R.color.sumup_white));
        return snackbar;
    }

    /**
     * The message TextView is looked up by the Material library's snackbar_text id inside the
     * Snackbar's view; the action button keeps its own colour.
     */
    private static void setSnackBarTextColor(Snackbar snackbar, int textColor) {
        TextView snackBarText = (TextView) snackbar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        snackBarText.setTextColor(textColor);
    }

}
