/*
 * Lists the mobile payment choices (QR code, share link, SMS). Each one is bound to a drawable
 * icon id and a string resource id, read through getIcon and getText.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.R;

public enum MobilePaymentOption {

    QR_CODE( R.drawable.sumup_vector_mobile_payments_qr_scan, R.string.sumup_mobile_payments_qr_code ),
    SHARE( R.drawable.sumup_vector_mobile_payments_share, R.string.sumup_mobile_payments_share_link_button ),
    SMS( R.drawable.sumup_vector_mobile_payments_sms, R.string.sumup_mobile_payments_sms_btn );

    // Attributes
    private int mText;
    private int mIcon;

    // Constructor
    MobilePaymentOption( final int icon, final int text ) {

        // Assign attributes
        mIcon = icon;
        mText = text;
    }

    public final int getIcon() {

        return mIcon;
    }

    public final int getText() {

        return mText;
    }
}
