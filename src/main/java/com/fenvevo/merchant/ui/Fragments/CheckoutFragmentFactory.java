/*
 * Maps a server-driven screen description to the fragment that renders it, chosen by the screen's
 * type. createScreenFragment logs an error and returns null when the type is null or is not one of
 * the handled cases. For signature screens it first builds a SignatureData through
 * createSignatureDataFromScreen, using the order total from the flow state. The card-reading case
 * also records card as the payment method on the shared OrderModel before it builds its fragment.
 */
package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.PaymentMethod;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.util.BeanUtils;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.Map;

/**
 * "Factory" to create views depending on the checkout flow.
 */
public class CheckoutFragmentFactory {

    public static Fragment createScreenFragment(Screen screenData, FlowState flowState) {
        if (screenData.getType() == null) {
            Log.e("!!! Null screen type for screen: " + screenData.getRef());
            return null;
        }

        // PAYMENT_OPTIONS and INSTALLMENTS share one fragment, and the buttons in the screen data
        // decide what it lists.
        switch (screenData.getType()) {
            case PAYMENT_OPTIONS:
            case INSTALLMENTS:
                return ChoosePaymentTypeFragment.newInstance(screenData);
            case INFORMATION:
                return InformationFragment.newInstance(screenData);
            case SMS_ENTRY:
                return MobilePaymentFragment.newInstance(screenData);
            case READ_CARD:
                // The shared order is marked as a card payment at the moment this screen is
                // created, not later when the fragment runs.
                OrderModel.Instance().setPaymentMethod(PaymentMethod.CARD);
                return ReadCardFragment.newInstance(screenData, flowState);
            case MANUAL_PAYMENT:
                return ManualEntryFragment.newInstance(screenData);
            case RECEIPT:
                // The receipt fragment takes its transaction code from the shared order's current
                // transaction, not from the screen.
                return TxSuccessFragment.newInstance(OrderModel.Instance().getTransaction().getTxCode(), screenData);
            case TX_FAILED:
                return TxFailedFragment.newInstance(screenData);
            case APP_SELECT:
                return ApplicationSelectionFragment.newInstance(screenData);
            case SIGNATURE:
                return SignatureFragment.newInstance(createSignatureDataFromScreen(screenData, flowState.getOrderTotal()));
            case TIPPING:
                return TippingFragment.newInstance(screenData);
            case STONE_PAYMENT:
                return StoneCheckoutFragment.newInstance(screenData, flowState);
            default:
                Log.e("!!! Unknown screen type for screen: " + screenData.getRef());
                return null;
        }
    }

    /**
     * Fills a SignatureData in stages. It populates bean properties from the whole supplementary
     * info map, then sets the images map, screen type and amount explicitly. The explicit setters
     * run last, so their values win over anything populate set for the same properties.
     */
    private static SignatureData createSignatureDataFromScreen(final Screen screen,
                                                               final String formattedAmount) {
        final SignatureData signatureData = new SignatureData();
        BeanUtils.populate(signatureData, screen.getSuppInfo());

        final Map imagesMap = screen.getSuppInfo(Screen.IMAGES,
                Map.class);
        signatureData.setImages(imagesMap);

        final String type = screen.getSuppInfo(SignatureData.SIGNATURE_SCREEN_TYPE, String.class);
        signatureData.setType(type);

        signatureData.setAmount(formattedAmount);

        // Card scheme logos only exist if the populate step filled them. When they are present,
        // one image URL is picked for the current context's screen configuration.
        final Map<String, String> cardSchemeLogos = signatureData.getCardSchemeLogos();
        if (cardSchemeLogos != null) {
            final String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(CoreState.Instance().getContext(), cardSchemeLogos);
            signatureData.setCardSchemeLogo(imageUrl);
        }

        return signatureData;
    }
}
