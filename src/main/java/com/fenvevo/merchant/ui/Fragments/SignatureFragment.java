/*
 * Runs the checkout screen where the cardholder signs and confirms a payment, in one of two
 * layouts chosen by the same feature flag that every method here re-checks: the newer
 * SignatureView screen or the legacy ViewFlipper screen. onCreateView reads the arguments, fills
 * local screen data when the screen is not backend driven, inflates the layout, finds and wires
 * views, then fills them. Each signature change stores the signature JSON and enables confirm only
 * while it is non-null. Confirming locks the input and posts one of three bus events, chosen by
 * the backend-driven flag, the payment API and the reader type. Their handlers post a
 * CompleteTransactionEvent, and a checkout result is also kept so onResume posts it again.
 * Cancelling by menu or back press follows the same three-way routing.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.BrandingLogo;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper.ResponseProgressHandler;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Views.SignatureView;
import com.fenvevo.merchant.ui.Views.SignatureViewLegacy;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

import static com.fenvevo.merchant.Models.TransactionStatus.CANCELLED_IN_APP;
import static com.fenvevo.merchant.Models.TransactionStatus.CANCELLED_IN_APP_LOCAL;
import static com.fenvevo.merchant.Models.TransactionStatus.FAILED;
import static com.fenvevo.merchant.Models.TransactionStatus.SERVER_CONNECTION_LOST;
import static com.fenvevo.merchant.Models.TransactionStatus.SUCCESSFUL;
import static com.fenvevo.merchant.serverdriven.model.Directive.Api.TXGW_ECOM_READER;
import static com.fenvevo.merchant.serverdriven.model.Directive.Api.TXGW_MANUAL_ENTRY;

public class SignatureFragment extends CheckoutFragment implements SignatureView.ChangeListener, SignatureViewLegacy.ChangeListener {
    /**
     * Argument key for the serialized SignatureData that drives the whole screen.
     */
    public static final String EXTRA_SIGNATURE_SCREEN = "signature_screen";
    /**
     * Only the presence of this key is checked, so its value is never read; newInstance always
     * sets it, which marks the screen as backend driven.
     */
    public static final String EXTRA_IS_BACKEND_DRIVEN_SCREEN = "is_backend_driven_screen";
    /**
     * Count of trailing card digits passed to Utils.maskNumber, and the number of last characters
     * getFormattedCardNumber returns.
     */
    private static final int UNMASKED_DIGITS = 4;
    /**
     * Digit count passed to getSubstringOfCardNumber for ELV types, before that substring is
     * masked.
     */
    private static final int ELV_DIGITS_TO_SHOW = 6;
    @SuppressWarnings("NullableProblems") @Inject ReaderLibManager mReaderLibManager;
    /**
     * Taken from the arguments; addStaticScreenData changes it in place when the screen is not
     * backend driven.
     */
    private SignatureData mScreenData;
    private SignatureViewLegacy mSignatureViewLegacy;
    /**
     * This field and mViewAnimator point to the same view id in the legacy layout; this one is
     * used for the co-branding background, the animator for flip transitions.
     */
    private ViewFlipper mViewFlipper;
    private ViewAnimator mViewAnimator;
    /**
     * Latest signature from whichever view is active; confirm is enabled only while it is
     * non-null, and sendCheckoutRequest puts it into mParams.
     */
    private JSONObject mSignatureData;
    private TextView mConfirmText;
    private TextView mLegalTextFlipView;
    private boolean mIsBackendDrivenScreen;
    /**
     * Recreated on every setFragmentArguments call; it holds only what sendCheckoutRequest adds
     * before sending.
     */
    private Params mParams;
    /**
     * mConfirmItem and mCancelLegalItem are set only by the legacy menu, and mCancelMenuItem only
     * under the flag, so each is null in the other layout.
     */
    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;
    private MenuItem mCancelMenuItem;
    @SuppressWarnings("NullableProblems") @Inject ImageLoader mImageLoader;
    private Dialog mProcessingIndicator;
    /**
     * Last checkout result, or the final error after retries, stored by CheckoutResponseHandler so
     * that onResume can post it once more and then clear it.
     */
    private rpcEvent mReveivedEvent;

    @SuppressWarnings("NullableProblems") @Inject EventTracker mTracker;
    @SuppressWarnings("NullableProblems") @Inject UserModel mUserModel;

    /**
     * True when the reader type in CoreState matches the one compared in setFragmentArguments;
     * such a reader sends signature and cancel through the gateway route.
     */
    private boolean mIsStoneSignature;
    /**
     * Set when confirm is pressed and never reset; from then on a back press no longer offers
     * cancellation.
     */
    private boolean mIsSignatureConfirmed;
    private SignatureView mSignatureView;
    private TextView mParceladosAmount;
    private TextView mBusinessName;
    private ImageView mCardSchemeLogo;
    private TextView mCardNumber;
    private WebView mLegalText;
    private View mLegalTextLayout;
    private TextView mShortLegalText;
    private Button mLegalTextButtonCloseTerms;
    private WebView mLongLegalText;
    private ScrollView mLongLegalTextLayout;
    private Button mConfirmButton;

    public SignatureFragment() {
        // Asks CoreState to fill the @Inject fields at construction, so they are ready before
        // onCreateView and setCoBrandingImage use them.
        CoreState.Instance().inject(this);
    }

    /**
     * Builds a backend-driven instance: both argument keys are set, so setFragmentArguments will
     * mark the screen as backend driven.
     */
    public static SignatureFragment newInstance(SignatureData data) {
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_SIGNATURE_SCREEN, data);
        args.putSerializable(EXTRA_IS_BACKEND_DRIVEN_SCREEN, true);
        SignatureFragment signatureFragment = new SignatureFragment();
        signatureFragment.setArguments(args);
        return signatureFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run first: it sets mScreenData and the flags that every later step reads, and it
        // needs arguments that carry SignatureData.
        setFragmentArguments(getArguments());

        /*
          Screens that are not driven by the backend get their static data filled in locally.
         */
        if (!mIsBackendDrivenScreen) {
            addStaticScreenData();
        }

        // The flag picks the layout, and findViews fills only that layout's fields, so the other
        // layout's view fields stay null for the fragment's life.
        boolean isSumUpTwo = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0");
        int layoutId = isSumUpTwo ? R.layout.fragment_signature_view : R.layout.fragment_signature_view_legacy;
        View rootView = inflater.inflate(layoutId, container, false);
        // Order matters: findViews fills the fields that initViews and fillSignatureView write to,
        // and onCreateOptionsMenu later needs mSignatureViewLegacy and mViewAnimator from here.
        findViews(rootView);
        initViews();
        fillSignatureView(mScreenData);
        setHasOptionsMenu(true);
        // The image loads asynchronously, so the background appears only after the view has been
        // returned.
        setCoBrandingImage();
        return rootView;
    }

    /**
     * Walks the user's branding logos and loads only the first one that has a URL for the
     * signature usage and the configured image folder. The loaded bitmap becomes the background of
     * the active layout's root signature view, and start, failure and cancel callbacks do nothing.
     */
    private void setCoBrandingImage() {
        List<BrandingLogo> brandingLogos = mUserModel.getBrandingLogos();
        String emvScreenFolder = getString(R.string.sumup_setting_image_folder);

        if (!brandingLogos.isEmpty()) {
            for (BrandingLogo brandingLogo : brandingLogos) {
                String brandingUrl = brandingLogo.getImageUrlForUsageAndResolution("signature_android", emvScreenFolder);

                if (brandingUrl != null) {
                    mImageLoader.loadImage(brandingUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Runs when loading completes; it picks the target view by the same
                            // flag used to inflate the layout.
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage);
                            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                                mSignatureView.setBackground(bitmapDrawable);
                            } else {
                                mViewFlipper.setBackground(bitmapDrawable);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                    break; // only the first available branding image is displayed
                }
            }
        }
    }

    private void setFragmentArguments(Bundle arguments) {
        mScreenData = (SignatureData) arguments.getSerializable(EXTRA_SIGNATURE_SCREEN);
        // Presence test only: a fragment built without newInstance, with just the screen data key,
        // is treated as locally filled.
        mIsBackendDrivenScreen = arguments.containsKey(EXTRA_IS_BACKEND_DRIVEN_SCREEN);
        mIsStoneSignature = CoreState.getReaderType() == ReaderType.PAX_STONE_READER;
        mParams = new Params();
    }

    /**
     * Legacy layout only, since it uses the legacy menu items: it flips the animator and puts the
     * menu back in the signature state, with confirm shown and cancel-legal hidden.
     */
    public void openSignatureLayout() {
        AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
        mConfirmItem.setVisible(true);
        mCancelLegalItem.setVisible(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // The cast needs an AppCompatActivity host with a support action bar; under the flag
            // the home and up buttons are hidden.
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        } else {
            // The legacy layout uses the business name as the activity title, which is why
            // getTitle returns null for it.
            getActivity().setTitle(mScreenData.getToBusiness());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            inflater.inflate(R.menu.signature, menu);
            mCancelMenuItem = menu.findItem(R.id.signature_menu_cancel);
            // Tints the cancel icon with the theme's primary color; selecting it opens the cancel
            // dialog through onOptionsItemSelected.
            mCancelMenuItem.setIcon(DrawableUtils.getColoredDrawable(getContext(), R.drawable.ic_action_remove, R.attr.colorPrimary));
        } else {
            inflater.inflate(R.menu.signature_legacy, menu);
            mConfirmItem = menu.findItem(R.id.confirm_payment);
            mCancelLegalItem = menu.findItem(R.id.cancel_legal_page);

            // The confirm control is the menu item's action view, not the item itself, so clicks
            // and enabling go through mConfirmText.
            mConfirmText = (TextView) MenuItemCompat.getActionView(mConfirmItem).findViewById(R.id.confirm_text);
            if (mScreenData.getPayButtonText() != null) {
                mConfirmText.setText(mScreenData.getPayButtonText());
            }
            mConfirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPayment();
                }
            });
            // Starts disabled; onSignatureChanged enables it once the legacy view reports a
            // non-null signature.
            mConfirmText.setEnabled(false);

            // Hands the animator and both menu items to the legacy view, which uses them when
            // switching between the signature and legal pages.
            mSignatureViewLegacy.setViewAnimator(mViewAnimator);
            mSignatureViewLegacy.setConfirmItem(mConfirmItem);
            mSignatureViewLegacy.setCancelLegalItem(mCancelLegalItem);
        }
    }

    private void findViews(View rootView) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mSignatureView = rootView.findViewById(R.id.signature_widget_view);
            mParceladosAmount = rootView.findViewById(R.id.parcelados_amount);
            mBusinessName = rootView.findViewById(R.id.business_name);
            mShortLegalText = rootView.findViewById(R.id.short_legal_text);
            mLegalText = rootView.findViewById(R.id.legal_text);
            mLegalTextLayout = rootView.findViewById(R.id.layout_legal_text);
            mLegalTextButtonCloseTerms = rootView.findViewById(R.id.button_legal_text_close_terms);
            mLongLegalText = rootView.findViewById(R.id.long_legal_text);
            mLongLegalTextLayout = rootView.findViewById(R.id.layout_long_legal_text);
            mCardNumber = rootView.findViewById(R.id.cc_number);
            mCardSchemeLogo = rootView.findViewById(R.id.card_scheme);
            mConfirmButton = rootView.findViewById(R.id.button_confirm);
        } else {
            // The same id is cast twice; ViewFlipper extends ViewAnimator, so both fields hold one
            // view.
            mViewAnimator = (ViewAnimator) rootView.findViewById(R.id.signature_flipper);
            mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.signature_flipper);
            mSignatureViewLegacy = (SignatureViewLegacy) rootView.findViewById(R.id.signature_widget_view);
            mLegalTextFlipView = (TextView) rootView.findViewById(R.id.legal_text);
        }
    }

    private void initViews() {
        // The legacy layout only needs the change listener here, because its confirm control is
        // wired in onCreateOptionsMenu.
        if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mSignatureViewLegacy.setOnChangeListener(this);
            return;
        }
        mSignatureView.setOnChangeListener(this);
        mLegalTextButtonCloseTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLongLegalText();
            }
        });

        // The button text comes straight from the screen data, and the button stays disabled until
        // a signature is drawn.
        mConfirmButton.setText(mScreenData.getPayButtonText());
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPayment();
            }
        });
        mConfirmButton.setEnabled(false);
    }

    /**
     * The flag is set before anything else so that a back press during sending cannot cancel.
     * Disabling the UI also detaches the change listener, so later strokes cannot re-enable
     * confirm.
     */
    private void confirmPayment() {
        mIsSignatureConfirmed = true;
        enableUi(false);
        sendCheckoutRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            if (item.getItemId() == R.id.signature_menu_cancel) {
                showCancelPaymentDialog();
                return true;
            }
        } else {
            // Under the legacy layout this item flips back to the signature page, but the call
            // still falls through and returns the base class result.
            if (item.getItemId() == R.id.cancel_legal_page) {
                openSignatureLayout();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces fullscreen landscape while the screen is visible; onPause undoes it.
        setLandscapeOrientation(true);
        if (mReveivedEvent != null) {
            // An error result is posted as SERVER_CONNECTION_LOST with the event's own transaction
            // id and result string.
            if (mReveivedEvent.isError()) {
                CoreState.getBus().post(new CompleteTransactionEvent(mReveivedEvent.getTransactionId(), SERVER_CONNECTION_LOST, mReveivedEvent.getResultString()));
            } else {
                // The cast assumes that any stored non-error event is the checkout result stored
                // by CheckoutResponseHandler.onSuccess.
                rpcEventCheckout resultEvent = (rpcEventCheckout) mReveivedEvent;
                CoreState.getBus().post(new CompleteTransactionEvent(resultEvent.getCheckoutTransactionId(), resultEvent.getTransactionStatus(), resultEvent.getResultString()));
            }
            // Cleared so each stored result is posted again only once.
            mReveivedEvent = null;
        }
        showTipLabelIfAdded(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume in reverse: hides the tip label, then leaves fullscreen and restores the
        // normal orientation.
        showTipLabelIfAdded(false);
        setLandscapeOrientation(false);
        if (mProcessingIndicator != null) {
            mProcessingIndicator.dismiss();
        }
    }

    /**
     * Toggles input for the active layout; with false the change listener is removed as well, so
     * signature callbacks stop reaching this fragment.
     */
    private void enableUi(boolean enabled) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mSignatureView.setEnabled(enabled);
            mConfirmButton.setEnabled(enabled);
            mSignatureView.setOnChangeListener(enabled ? this : null);
        } else {
            mSignatureViewLegacy.setEnabled(enabled);
            mSignatureViewLegacy.setOnChangeListener(enabled ? this : null);
            mConfirmText.setEnabled(enabled);
        }
    }

    /**
     * Fills the screen data locally for screens that are not backend driven: business name, gross
     * amount from OrderModel, and legal text by signature type. Types outside the three cases get
     * only the name and amount.
     */
    private void addStaticScreenData() {
        mScreenData.setToBusiness(mUserModel.getBusinessName());
        mScreenData.setAmount(OrderModel.Instance().getGross());

        switch (mScreenData.getType()) {
            case SIGNATURE_CREDIT:
                mScreenData.setLegalText(getString(R.string.sumup_credit_card_agreement));
                break;
            case SIGNATURE_ELV:
                mScreenData.setShortLegalText(getString(R.string.sumup_elv_legal_text_short));
                UserDetails.Business business = mUserModel.getBusiness();
                // Address lines are joined with one space, so lines "Road 5" and "Floor 2" give
                // "Road 5 Floor 2" for the legal text template.
                String fullAddress = business.getAddressLine1() + " " + business.getAddressLine2();
                String fullLegalText = getString(R.string.sumup_elv_legal_text, business.getBusinessName(), fullAddress, business.getPostCode(), business.getCity());
                mScreenData.setLegalText(fullLegalText);
                break;
            // Unlike SIGNATURE_ELV, this type sets no short legal text, only the full text.
            case SIGNATURE_ELV_LONG:
                UserDetails.Business businessLong = mUserModel.getBusiness();
                String fullAddressLong = businessLong.getAddressLine1() + " " + businessLong.getAddressLine2();
                String fullLegalTextLong = getString(R.string.sumup_elv_legal_text, businessLong.getBusinessName(), fullAddressLong, businessLong.getPostCode(), businessLong.getCity());
                mScreenData.setLegalText(fullLegalTextLong);
                break;
        }

    }

    /**
     * onCreateView passes mScreenData, so the parameter and the field refer to the same data
     * there. Under the flag the views are filled directly; otherwise the legacy view is set up for
     * the signature type and given a masked card number.
     */
    public void fillSignatureView(SignatureData signatureData) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mBusinessName.setText(mScreenData.getToBusiness());

            // The scheme logo loads only for a non-empty URL; otherwise the image view keeps
            // whatever the layout defines.
            if (!TextUtils.isEmpty(signatureData.getCardSchemeLogo())) {
                mImageLoader.displayImage(signatureData.getCardSchemeLogo(), mCardSchemeLogo);
            }

            mParceladosAmount.setText(getParceladosString());
            mCardNumber.setText(getFormattedCardNumber());

            switch (mScreenData.getType()) {
                case SIGNATURE_CREDIT:
                    // Credit screens show their only legal text in the short text view.
                    mShortLegalText.setText(mScreenData.getLegalText());
                    break;
                case SIGNATURE_ELV:
                    mShortLegalText.setText(mScreenData.getShortLegalText());
                    // The full ELV text is HTML loaded into a WebView inside a layout that stays
                    // hidden until the short text is tapped.
                    mLegalText.loadData(mScreenData.getLegalText(), "text/html; charset=utf-8", "UTF-8");
                    linkifyShortLegalText();
                    break;
                case SIGNATURE_ELV_LONG:
                    // The long ELV text is shown at once in its own scrollable layout.
                    mLongLegalText.loadData(mScreenData.getLegalText(), "text/html; charset=utf-8", "UTF-8");
                    mLongLegalTextLayout.setVisibility(View.VISIBLE);
                    break;
            }
            return;
        }


        // Must come before the setters below, since the legacy view inflates its content for the
        // given type first.
        mSignatureViewLegacy.inflateViewForSignatureType(signatureData.getType());

        mSignatureViewLegacy.setCardHolderName(signatureData.getCardholderName());
        mSignatureViewLegacy.setAmount(signatureData.getAmount());
        mSignatureViewLegacy.setCardSchemeLogoUrl(signatureData.getCardSchemeLogo());

        final String legalText = mScreenData.getLegalText();
        String maskedCardNumber;
        switch (mScreenData.getType()) {

            case SIGNATURE_CREDIT:
                mSignatureViewLegacy.setLegalText(legalText);
                mSignatureViewLegacy.setParceladosText(getParceladosString());
                // Credit cards mask the full card number; ELV types first take a substring of
                // ELV_DIGITS_TO_SHOW digits and mask that.
                maskedCardNumber = Utils.maskNumber(signatureData.getCardNumber(), UNMASKED_DIGITS);
                break;
            case SIGNATURE_ELV:
                mSignatureViewLegacy.setShortLegalText(mScreenData.getShortLegalText(), !TextUtils.isEmpty(legalText));
                mLegalTextFlipView.setText(legalText);
                maskedCardNumber = Utils.maskNumber(signatureData.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW), UNMASKED_DIGITS);
                break;
            case SIGNATURE_ELV_LONG:
                mSignatureViewLegacy.setLegalText(legalText);
                maskedCardNumber = Utils.maskNumber(signatureData.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW), UNMASKED_DIGITS);
                break;
            default:
                // Any other type passes a null card number to the legacy view.
                maskedCardNumber = null;
                break;
        }
        mSignatureViewLegacy.setCardNumber(maskedCardNumber);
    }

    /**
     * Turns the short legal text into a link: it is tinted with the theme's primary color and a
     * tap reveals the full legal layout.
     */
    private void linkifyShortLegalText() {
        mShortLegalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLongLegalText();
            }
        });
        mShortLegalText.setTextColor(ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, getContext()));
    }

    private void showLongLegalText() {
        mLegalTextLayout.setVisibility(View.VISIBLE);
    }

    private void hideLongLegalText() {
        mLegalTextLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the last four characters of the card number, for example "************1234" with
     * length 16 gives substring(12, 16), which is "1234"; the number must have at least
     * UNMASKED_DIGITS characters.
     */
    private String getFormattedCardNumber() {
        String maskedCardNumber = mScreenData.getCardNumber();
        int length = maskedCardNumber.length();

        return maskedCardNumber.substring(length - UNMASKED_DIGITS, length);
    }

    private String getParceladosString() {
        // The installment count sits in the order's pass-through params as a Double.
        final Double installments = (Double) OrderModel.Instance().getPassThroughParams().get(Params.PassThroughKey.INSTALLMENTS);
        // Only two or more installments produce text; for example 3.0 becomes 3 in the string,
        // while 1.0 or a missing value returns null.
        if (installments != null && !(installments < 2)) {
            return getString(R.string.sumup_signature_in_parcelados, installments.intValue());
        }
        return null;
    }

    @Override
    public void onSignatureChanged(SignatureViewLegacy signatureView) {
        // Legacy callback: keeps the latest JSON and enables the confirm text only when a
        // signature exists.
        mSignatureData = signatureView.toJson();
        mConfirmText.setEnabled(mSignatureData != null);
    }

    @Override
    public void onSignatureChanged() {
        // Callback for the newer view: same rule as the legacy one, but it reads the stored
        // mSignatureView and toggles the confirm button.
        mSignatureData = mSignatureView.toJson();
        mConfirmButton.setEnabled(mSignatureData != null);
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    /**
     * Adds the signature to mParams, then picks one of three routes. For a backend-driven screen,
     * the ecom or manual-entry API or the matched reader type sends a SendSignatureEvent that
     * completes as SUCCESSFUL, and any other case posts an EMV SIGNATURE action with a processing
     * dialog. A locally filled screen posts a full checkout request with retries.
     */
    private void sendCheckoutRequest() {
        mParams.put(Params.Key.SIGNATURE, mSignatureData);

        if (mIsBackendDrivenScreen) {
            if (isEcomChipOrManualEntry() || mIsStoneSignature) {
                CoreState.getBus().post(new SendSignatureEvent(mParams, new TxGwSignatureResponseHandler(SUCCESSFUL)));
            } else {
                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.SIGNATURE)
                        .setParams(mParams)
                        .setProgressDialog(ProgressDialogHelper.getProcessingDialog(getActivity())));
            }
        } else {
            sendCheckoutRequest(new CheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(getActivity())));
        }
    }

    /**
     * Also used by CheckoutResponseHandler for retries, so each attempt resends the same mParams
     * and reads the current device info again.
     */
    private void sendCheckoutRequest(CheckoutResponseHandler responseHandler) {
        CoreState.getBus().post(new SendCheckoutRequestEvent(responseHandler, mParams, mReaderLibManager.getCurrentDeviceInfo()));
    }

    /**
     * With true it clears forced-non-fullscreen, sets fullscreen and locks to sensor landscape.
     * With false it swaps the flags back and lets tablets follow the user's orientation, while
     * phones use sensor portrait. Clearing the opposite flag first leaves only one of the two set.
     */
    private void setLandscapeOrientation(boolean islandscapeEnabled) {
        Activity activity = getActivity();
        Window window = activity.getWindow();
        window.clearFlags(islandscapeEnabled ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(islandscapeEnabled ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

        if (!islandscapeEnabled) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        }

        activity.setRequestedOrientation(orientation);
    }

    /**
     * Handles the result of the local checkout request, retrying failed sends with the same
     * handler instance, so the retry count and dialog carry over between attempts.
     */
    private class CheckoutResponseHandler extends ResponseProgressHandler<rpcEventCheckout> {

        /**
         * Allows two retries, so three attempts in all before the failure is reported.
         */
        private static final int MAX_RETRY_COUNT = 2;

        private int mRetryCount;

        public CheckoutResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            int checkoutTransactionId = event.getCheckoutTransactionIdAsInt();
            TransactionStatus transactionStatus = event.getTransactionStatus();
            // Confirms the checkout with a handler that does nothing, so the outcome of that
            // confirmation is not awaited.
            CoreState.getBus().post(new ConfirmCheckoutRequestEvent(checkoutTransactionId, transactionStatus, new ResponseProgressHandler() {
                @Override public void onSuccess(rpcEvent event) {
                }

                @Override public void onError(rpcEvent event) {
                }
            }));
            TransactionHelper.storeTransactionIdsForOrder(event);
            TransactionHelper.storeTransactionInfo(event);
            String resultString = event.getResultString();
            CoreState.getBus().post(new CompleteTransactionEvent(event.getCheckoutTransactionId(), transactionStatus, resultString));
            // Kept so onResume posts the same completion again and then clears it.
            mReveivedEvent = event;
        }

        @Override
        public void onError(rpcEvent event) {
            // For example: the first failure raises the count from 0 to 1 and resends, the second
            // raises it to 2 and resends, and the third finds 2 < 2 false and reports
            // SERVER_CONNECTION_LOST.
            if (mRetryCount < MAX_RETRY_COUNT) {
                mRetryCount++;
                sendCheckoutRequest(this);
            } else {
                CoreState.getBus().post(new CompleteTransactionEvent(event.getTransactionId(), SERVER_CONNECTION_LOST, event.getResultString()));
                mReveivedEvent = event;
            }
        }

        /**
         * Left empty so the base handler shows no error message; failures are reported only
         * through the retry or completion path above.
         */
        @Override
        public void showErrorMessage(rpcEvent event) {
            // No error dialog is shown at this point
        }
    }

    /**
     * Completes a gateway signature or cancel request with the status its caller chose: SUCCESSFUL
     * after signing, CANCELLED_IN_APP after cancelling.
     */
    private class TxGwSignatureResponseHandler extends ResponseProgressHandler<rpcEventEmvServerResponse> {

        private final TransactionStatus mTxStatus;

        public TxGwSignatureResponseHandler(TransactionStatus txStatus){
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
            mTxStatus = txStatus;
        }

        @Override
        public void onError(rpcEvent event) {
            // Any error completes as FAILED with no result data, whatever status was requested.
            sendCompletionEvent(FAILED, null);
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse event) {
            TransactionHelper.storeTransactionInfo(event);
            sendCompletionEvent(mTxStatus, event.getResultString());
        }

        private void sendCompletionEvent(TransactionStatus status, String resultData) {
            // The transaction id comes from OrderModel, not from the response event.
            CoreState.getBus().post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(), status, resultData));
        }
    }

    /**
     * True when the payment controller's current API is the ecom reader or manual entry gateway;
     * these take the SendSignatureEvent and SendCancelPaymentEvent route.
     */
    private boolean isEcomChipOrManualEntry() {
        final Directive.Api api = CoreState.Instance().getPaymentController().getApi();
        return api == TXGW_ECOM_READER || api == TXGW_MANUAL_ENTRY;
    }

    /**
     * Always consumes the back press. Under the flag it closes an open legal layout first, ignores
     * the press after confirmation and otherwise asks to cancel. In the legacy layout a hidden
     * confirm item means the legal page is showing, so it flips back instead.
     */
    @Override
    public boolean handleOnBackPressed() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            if (mLegalTextLayout.getVisibility() == View.VISIBLE) {
                hideLongLegalText();
                return true; //consume event by hiding long legal text
            } else if (mIsSignatureConfirmed) {
                return true; // we don't allow canceling the payment if signature has been already confirmed
            }
            showCancelPaymentDialog();
            return true;
        } else {
            if (mConfirmItem.isVisible()) {
                if (mIsSignatureConfirmed) {
                    return true; // we don't allow canceling the payment if signature has been already confirmed
                } else {
                    showCancelPaymentDialog();
                }
            } else {
                openSignatureLayout();
            }
            return true;
        }
    }

    /**
     * Asks the user to confirm cancellation. On confirmation it disables the legacy confirm text
     * and routes the cancel the same way sendCheckoutRequest routes the signature. A locally
     * filled screen completes at once as CANCELLED_IN_APP_LOCAL with no transaction id and records
     * a tracking event.
     */
    private void showCancelPaymentDialog() {
        showConfirmCancelPayment(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    mConfirmText.setEnabled(false);
                }
                if (mIsBackendDrivenScreen) {
                    if (isEcomChipOrManualEntry() || mIsStoneSignature) {
                        CoreState.getBus().post(new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER, new TxGwSignatureResponseHandler(CANCELLED_IN_APP)));
                    } else {
                        CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
                    }
                } else {
                    CoreState.getBus().post(new CompleteTransactionEvent(null, CANCELLED_IN_APP_LOCAL));
                    mTracker.checkoutEvent("cancel", "user_cancelled");
                }
            }
        }, null);
    }

    /**
     * Returns an empty title under the flag and null otherwise; the legacy layout sets the
     * activity title itself in onActivityCreated.
     */
    @Override public String getTitle() {
        return FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? "" : null;
    }

    /**
     * Only a CheckoutAPIDrivenPageActivity host has a tip label; onResume shows it and onPause
     * hides it.
     */
    private void showTipLabelIfAdded(boolean show) {
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
            ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipLabel(show);
        }
    }
}
