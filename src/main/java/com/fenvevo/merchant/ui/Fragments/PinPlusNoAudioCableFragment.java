/*
 * Setup screen shown when the reader needs setup but no audio cable is attached. It reuses the
 * generic connect layout and supplies its own status icon, background and text through the
 * overridden getters. On creation it adds a close button and, on devices with Bluetooth LE
 * support, a button that asks the hosting setup activity to switch connection mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

import javax.inject.Inject;

/**
 * Used when PinPlus needs setup but no audio cable is connected to the Android device
 */
public class PinPlusNoAudioCableFragment extends PinPlusGenericConnectFragment {

    @Inject
    BluetoothHelper mBluetoothHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection must come before the Bluetooth helper is queried below.
        CoreState.Instance().inject(this);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base view is treated as a ViewGroup so the close and switch-mode buttons can be
        // inflated straight into it.
        getLayoutInflater(savedInstanceState).inflate(R.layout.button_close, (ViewGroup) view);

        if (mBluetoothHelper.isBTLECapable()) {
            LayoutInflater.from(getActivity()).inflate(R.layout.button_switch_mode, ((ViewGroup) view));
            TextView switchMode = (TextView) view.findViewById(R.id.switch_mode);
            switchMode.setText(R.string.sumup_pp_setup_try_bluetooth);
            // The click handler casts the host activity, so this button relies on the fragment
            // sitting inside the setup activity that provides switchGmxConnectionMode.
            switchMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PinPlusSetupActivity) getActivity()).switchGmxConnectionMode();
                }
            });
        }
        return view;
    }

    @Override
    protected Drawable getStatusImageIcon() {
        return FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                ? ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_please_wait)
                : ContextCompat.getDrawable(getContext(), R.drawable.sumup_setup_please_wait_legacy);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        // The legacy look returns null, which gives the status image no extra background. The 2.0
        // look tints a circle with the theme's primary color.
        return FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                ? DrawableUtils.getColoredDrawable(getContext(),
                                                   R.drawable.generic_circle,
                                                   R.attr.colorPrimary)
                : null;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_cable_disconnected);
    }

}
