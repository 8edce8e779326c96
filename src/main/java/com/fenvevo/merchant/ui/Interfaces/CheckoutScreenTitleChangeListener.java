package com.fenvevo.merchant.ui.Interfaces;

import android.widget.TextView;

/**
 * Implemented by the activity that hosts the checkout screens, so a screen can change the title
 * and the colour of the order summary above it.
 */
public interface CheckoutScreenTitleChangeListener {

    void onScreenTitleChange(String screenTitle);

    void setSummaryViewColor(int color);

    TextView getTitleTextView();
}
