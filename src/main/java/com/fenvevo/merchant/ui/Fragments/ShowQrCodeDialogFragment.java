package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.QrCodeView;

/**
 * Shows the payment link as a QR code for the customer to scan, with the link below it. When the
 * dialog goes away, the target fragment, a ShowQrCodeDialogListener, is told.
 */
public class ShowQrCodeDialogFragment extends DialogFragment {

    public interface ShowQrCodeDialogListener {
        void onShowQrCodeDialogDismissed();
    }

    private static final String ARG_URL = "url";

    public static ShowQrCodeDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        ShowQrCodeDialogFragment fragment = new ShowQrCodeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String url = getArguments().getString(ARG_URL);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_show_qr_code, null);

        QrCodeView qrCode = view.findViewById(R.id.qr_code);
        try {
            qrCode.setText(url);
        } catch (IllegalArgumentException e) {
            // The link alone is shown; it can still be typed in.
            Log.e("Could not show the link as a QR code", e);
            qrCode.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.qr_code_url)).setText(url);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sumup_mobile_payments_qr_code)
                .setView(view)
                .setPositiveButton(R.string.sumup_btn_close, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getTargetFragment() instanceof ShowQrCodeDialogListener) {
            ((ShowQrCodeDialogListener) getTargetFragment()).onShowQrCodeDialogDismissed();
        }
    }
}
