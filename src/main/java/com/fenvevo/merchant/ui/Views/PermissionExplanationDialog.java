/*
 * Shows a titleless window with an image, title and message taken from resource ids passed to the
 * constructor, plus continue and later buttons. The ids are only resolved in onCreate, when the
 * dialog is first shown.
 */
package com.fenvevo.merchant.ui.Views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;

/**
 * Explains, with a picture, why the app asks for a permission before the system asks for it.
 * Continuing closes the dialog and calls the listener; "later" only closes it.
 */
public class PermissionExplanationDialog extends Dialog {

    /**
     * Called without a null check when continue is tapped, so a null listener fails only at that
     * moment.
     */
    private final PermissionExplanationDialogListener mListener;
    @DrawableRes
    private final int mImageRes;
    @StringRes
    private final int mTitleRes;
    @StringRes
    private final int mMessageRes;

    public PermissionExplanationDialog(Activity activity, PermissionExplanationDialogListener listener,
                                       @DrawableRes int imageRes, @StringRes int titleRes, @StringRes int messageRes) {
        super(activity);
        mListener = listener;
        mImageRes = imageRes;
        mTitleRes = titleRes;
        mMessageRes = messageRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sumup_dialog_permission_explanation);

        ((ImageView) findViewById(R.id.permission_explanation_image)).setImageResource(mImageRes);
        ((TextView) findViewById(R.id.permission_explanation_title)).setText(mTitleRes);
        ((TextView) findViewById(R.id.permission_explanation_message)).setText(mMessageRes);

        findViewById(R.id.permission_explanation_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so whatever the listener shows next, such as the system
                // permission request, is not covered by this dialog.
                dismiss();
                mListener.onContinue();
            }
        });
        findViewById(R.id.permission_explanation_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only dismisses; the listener is not told, so the caller learns nothing of
                // this choice.
                dismiss();
            }
        });
    }
}
