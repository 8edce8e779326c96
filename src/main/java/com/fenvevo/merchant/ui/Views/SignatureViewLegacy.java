package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.ui.animations.AnimationFactory;

import org.json.JSONObject;

/**
 * Legacy signature page: the signing pad with the amount, card and legal texts around it. Its
 * content is inflated for the signature type before the texts are set; a text that is null or
 * empty hides its view. When the short legal text links to the full text, tapping it flips the
 * page animator to the legal page and swaps the confirm menu item for the cancel-legal one.
 */
public class SignatureViewLegacy extends LinearLayout implements SignatureView.ChangeListener {

    public interface ChangeListener {
        void onSignatureChanged(SignatureViewLegacy signatureView);
    }

    private SignatureView mSignaturePad;
    private TextView mAmount;
    private TextView mParceladosText;
    private TextView mCardHolderName;
    private TextView mCardNumber;
    private ImageView mCardSchemeLogo;
    private TextView mLegalText;
    private TextView mShortLegalText;

    private ChangeListener mChangeListener;
    private ViewAnimator mViewAnimator;
    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;

    public SignatureViewLegacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the content with the page for this type. ELV signatures carry the short legal
     * text; credit signatures carry the full legal text and the installments line.
     */
    public void inflateViewForSignatureType(SignatureData.Type type) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.view_signature_legacy, this, true);

        mSignaturePad = findViewById(R.id.signature_pad);
        mAmount = findViewById(R.id.signature_amount);
        mParceladosText = findViewById(R.id.signature_parcelados);
        mCardHolderName = findViewById(R.id.signature_cardholder_name);
        mCardNumber = findViewById(R.id.signature_card_number);
        mCardSchemeLogo = findViewById(R.id.signature_card_scheme);
        mLegalText = findViewById(R.id.signature_legal_text);
        mShortLegalText = findViewById(R.id.signature_short_legal_text);

        boolean isElv = type == SignatureData.Type.SIGNATURE_ELV || type == SignatureData.Type.SIGNATURE_ELV_LONG;
        mShortLegalText.setVisibility(isElv ? View.VISIBLE : View.GONE);
        mParceladosText.setVisibility(isElv ? View.GONE : View.VISIBLE);

        mSignaturePad.setEnabled(isEnabled());
        mSignaturePad.setOnChangeListener(mChangeListener != null ? this : null);
    }

    /**
     * Null stops the reports.
     */
    public void setOnChangeListener(ChangeListener listener) {
        mChangeListener = listener;
        if (mSignaturePad != null) {
            mSignaturePad.setOnChangeListener(listener != null ? this : null);
        }
    }

    @Override
    public void onSignatureChanged() {
        if (mChangeListener != null) {
            mChangeListener.onSignatureChanged(this);
        }
    }

    /**
     * The signature drawn so far, or null while the pad is empty.
     */
    public JSONObject toJson() {
        return mSignaturePad != null ? mSignaturePad.toJson() : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mSignaturePad != null) {
            mSignaturePad.setEnabled(enabled);
        }
    }

    public void setViewAnimator(ViewAnimator viewAnimator) {
        mViewAnimator = viewAnimator;
    }

    public void setConfirmItem(MenuItem confirmItem) {
        mConfirmItem = confirmItem;
    }

    public void setCancelLegalItem(MenuItem cancelLegalItem) {
        mCancelLegalItem = cancelLegalItem;
    }

    public void setCardHolderName(String cardHolderName) {
        setText(mCardHolderName, cardHolderName);
    }

    public void setAmount(String amount) {
        setText(mAmount, amount);
    }

    public void setCardNumber(String maskedCardNumber) {
        setText(mCardNumber, maskedCardNumber);
    }

    public void setLegalText(String legalText) {
        setText(mLegalText, legalText);
    }

    public void setParceladosText(String parceladosText) {
        setText(mParceladosText, parceladosText);
    }

    /**
     * With linksToLegalText, tapping the text opens the legal page.
     */
    public void setShortLegalText(String shortLegalText, boolean linksToLegalText) {
        setText(mShortLegalText, shortLegalText);
        if (linksToLegalText) {
            mShortLegalText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLegalPage();
                }
            });
        }
    }

    public void setCardSchemeLogoUrl(String logoUrl) {
        if (TextUtils.isEmpty(logoUrl)) {
            mCardSchemeLogo.setVisibility(View.GONE);
            return;
        }
        mCardSchemeLogo.setVisibility(View.VISIBLE);
        CoreState.Instance().get(ImageLoader.class).displayImage(logoUrl, mCardSchemeLogo);
    }

    private void openLegalPage() {
        AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
        mConfirmItem.setVisible(false);
        mCancelLegalItem.setVisible(true);
    }

    private static void setText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
