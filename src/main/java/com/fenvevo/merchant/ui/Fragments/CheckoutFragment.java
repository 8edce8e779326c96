package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Interfaces.CheckoutScreenTitleChangeListener;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.FeatureUtils;

import java.util.Map;

/**
 * Base of every checkout screen. On resume it hands its title to the hosting activity and, in the
 * legacy layout, shows or hides the activity's total bar. It also gives the screens the shared
 * dialogs and exits of the checkout.
 */
public abstract class CheckoutFragment extends SumUpBaseFragment {

    private static final String ARG_SCREEN_DATA = "screen_data";

    /**
     * The dialog shown through showDialog; it is dismissed with the fragment so its window does not
     * outlive the activity.
     */
    private Dialog mDialog;

    /**
     * Gives a new screen fragment the screen it shows as its arguments; getScreenData reads it back.
     */
    static <T extends CheckoutFragment> T withScreenData(T fragment, Screen screenData) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SCREEN_DATA, screenData);
        fragment.setArguments(args);
        return fragment;
    }

    Screen getScreenData() {
        return (Screen) getArguments().getSerializable(ARG_SCREEN_DATA);
    }

    /**
     * The title for the activity. Null leaves the current title in place.
     */
    public abstract String getTitle();

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof CheckoutScreenTitleChangeListener) {
            ((CheckoutScreenTitleChangeListener) getActivity()).onScreenTitleChange(getTitle());
        }

        // Only the legacy checkout layout has a total bar below the title.
        if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            View totalBar = getActivity().findViewById(R.id.order_total_bar);
            if (totalBar != null) {
                totalBar.setVisibility(shouldShowTotalBar() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called by the hosting activity from its onResume while this screen is shown.
     */
    public void handleActivityOnResume() {
    }

    /**
     * Called by the hosting activity from its onPause while this screen is shown.
     */
    public void handleActivityOnPause() {
    }

    /**
     * Returns true when the screen consumed Back; false lets the activity handle it.
     */
    public boolean handleOnBackPressed() {
        return false;
    }

    protected boolean shouldShowTotalBar() {
        return true;
    }

    /**
     * Shows the dialog in place of any dialog this screen showed before.
     */
    protected void showDialog(Dialog dialog) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = dialog;
        mDialog.show();
    }

    /**
     * Asks whether the payment should be cancelled. Either listener may be null, in which case
     * that button only closes the dialog.
     */
    protected void showConfirmCancelPayment(DialogInterface.OnClickListener onConfirm,
                                            DialogInterface.OnClickListener onDecline) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sumup_cancel_payment_dialog_title)
                .setMessage(R.string.sumup_cancel_payment_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.sumup_btn_yes, onConfirm)
                .setNegativeButton(R.string.sumup_btn_no, onDecline)
                .create();
        showDialog(dialog);
    }

    /**
     * Reports a failure to the app that started the checkout, and closes the activity.
     */
    protected void sendAffiliateResponseError(int statusCode, String message) {
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(), statusCode, message, false);
    }

    /**
     * Drops the transaction data of the order, keeping its items, and closes the activity.
     */
    protected void cleanOrderTransactionDataAndFinish() {
        OrderModel.Instance().resetTransactionDetails();
        OrderModel.Instance().resetServerTransactionDetails();
        getActivity().finish();
    }

    /**
     * Loads the screen image stored under imageKey in the "images" supp info, in the resolution
     * that fits this device. Without such an image the view keeps its layout image.
     */
    protected void setUpImageView(Screen screen, ImageLoader imageLoader, ImageView imageView, String imageKey) {
        Map images = screen.getSuppInfo(Screen.IMAGES, Map.class);
        if (images == null || !(images.get(imageKey) instanceof Map)) {
            return;
        }
        String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(getContext(), (Map) images.get(imageKey));
        if (imageUrl != null) {
            imageLoader.displayImage(imageUrl, imageView);
        }
    }
}
