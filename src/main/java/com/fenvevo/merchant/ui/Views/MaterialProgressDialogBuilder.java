/*
 * Collects a message, then on create inflates the progress layout, fills in the message and wraps
 * the view in an AppCompat AlertDialog.
 */
package com.fenvevo.merchant.ui.Views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;

/**
 * Builds a dialog with a spinning progress indicator beside a message.
 */
public class MaterialProgressDialogBuilder {

    private final Context mContext;
    /**
     * Null until setMessage; create passes it to the TextView unchanged.
     */
    private CharSequence mMessage;

    public MaterialProgressDialogBuilder(Context context) {
        mContext = context;
    }

    public MaterialProgressDialogBuilder setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }

    public Dialog create() {
        // Inflated with no parent, since the dialog gives the view its own container.
        View view = LayoutInflater.from(mContext).inflate(R.layout.sumup_dialog_progress, null);
        ((TextView) view.findViewById(R.id.progress_dialog_message)).setText(mMessage);
        return new AlertDialog.Builder(mContext)
                .setView(view)
                .create();
    }
}
