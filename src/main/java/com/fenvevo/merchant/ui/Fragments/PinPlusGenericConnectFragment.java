package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.R;

/**
 * Base of the PIN+ connection setup screens: a status image over a status text, which the
 * subclass supplies. The root view is a ViewGroup, so subclasses can append their own buttons.
 */
public abstract class PinPlusGenericConnectFragment extends SetupFragment {

    protected abstract Drawable getStatusImageIcon();

    /**
     * May be null for no background.
     */
    protected abstract Drawable getStatusImageBackground();

    protected abstract String getStatusText();

    @Override
    protected View createInstructionView(ViewGroup container) {
        final View view = getLayoutInflater().inflate(R.layout.fragment_pin_plus_connect_status, container, false);

        final ImageView statusImage = view.findViewById(R.id.pin_plus_status_image);
        statusImage.setImageDrawable(getStatusImageIcon());
        statusImage.setBackground(getStatusImageBackground());

        ((TextView) view.findViewById(R.id.pin_plus_status_text)).setText(getStatusText());
        return view;
    }
}
