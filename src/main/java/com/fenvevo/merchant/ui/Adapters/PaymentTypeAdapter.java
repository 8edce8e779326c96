/*
 * Binds a list of server-driven payment buttons to RecyclerView rows, each showing an image, a
 * title and, for mobile payment directives outside the SDK, a subtitle. A shared image map, keyed
 * by each button's ref, supplies per-button image maps from which a URL for the screen is picked.
 * Missing or non-http URLs fall back to a placeholder. Tapping a row passes its button data to the
 * listener given at construction, and disabled buttons stop taking clicks.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.DirectiveUtil;
import com.fenvevo.merchant.util.FeatureUtils;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.ViewHolder> {

    /**
     * Stored as passed in; getItemCount and binding read the caller's list and map directly.
     */
    private final List<ButtonData> mButtons;
    private final Map<String, Object> mImages;
    private OnPaymentMethodSelectedListener mListener;

    public interface OnPaymentMethodSelectedListener {
        void onPaymentMethodSelected(ButtonData data);
    }

    public PaymentTypeAdapter(List<ButtonData> buttons,Map<String, Object> images, OnPaymentMethodSelectedListener listener) {
        mButtons = buttons;
        mImages = images;
        mListener = listener;
    }

    @Override
    public int getItemCount() { return mButtons.size(); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row layout is picked per created holder from the 2.0 feature flag, so both layouts
        // must provide the layout, image, name and subtitle ids the holder looks up.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                        ? R.layout.item_choose_payment_type
                        : R.layout.item_choose_payment_type_legacy,
                viewGroup,
                false
        );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Passes the shared image map and listener on each bind, so a recycled holder always
        // reflects the button at its new position.
        viewHolder.bind(mButtons.get(i), mImages, mListener);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @Inject
        ImageLoader mImageLoader;
        ViewGroup mPaymentTypeLayout;
        ImageView mPaymentTypeImage;
        TextView mPaymentTypeName;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each holder is injected on creation so it has an image loader before bind uses it.
            CoreState.Instance().inject(this);
            mPaymentTypeLayout = itemView.findViewById(R.id.payment_type_layout);
            mPaymentTypeImage = itemView.findViewById(R.id.payment_type_image);
            mPaymentTypeName = itemView.findViewById(R.id.payment_type_name);
        }

        public void bind(final ButtonData buttonData,
                         Map<String, Object> images,
                         final OnPaymentMethodSelectedListener listener) {

            // The click listener is replaced on every bind, so a recycled row reports the button
            // it now shows rather than an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPaymentMethodSelected(buttonData);
                }
            });

            Context context = itemView.getContext();
            setImage(context,images, mPaymentTypeImage, buttonData);

            //Show mobile payments title and subtitle outside the SDK
            boolean showMobilePayments = DirectiveUtil.isMobilePaymentDirective(buttonData.getDirective());
            // Outside the SDK, a mobile payment directive replaces the button's own name with
            // fixed title and subtitle strings. Inside the SDK, or for other directives, the name
            // is shown and the subtitle is hidden.
            showMobilePayments &= !CoreState.isSDK();

            if (showMobilePayments){
                mPaymentTypeName.setText(context.getString(R.string.sumup_payment_option_mobile_payments));
                TextView paymentTypeSubtitle = (TextView) itemView.findViewById(R.id.payment_type_subtitle);
                paymentTypeSubtitle.setText(R.string.sumup_payment_option_mobile_payments_subtitle);
                paymentTypeSubtitle.setVisibility(View.VISIBLE);
            }else{
                mPaymentTypeName.setText(buttonData.getName());
                // Hiding the subtitle here matters because a recycled row may have shown it for a
                // mobile payment button.
                itemView.findViewById(R.id.payment_type_subtitle).setVisibility(View.GONE);
            }

            // Disabled buttons stop taking clicks; only the 2.0 look also dims them to half
            // opacity, and shows enabled ones at full opacity.
            itemView.setEnabled(!buttonData.isDisabled());
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                mPaymentTypeLayout.setAlpha(buttonData.isDisabled() ? 0.5f : 1f);
            }
        }

        /**
         * Looks up the button's ref in the image map, casts the value found to a Map of screen
         * variants and resolves it to one URL. A null at any step, or a URL not starting with
         * http, leads to the placeholder.
         */
        private void setImage(Context context, Map<String, Object> images, ImageView view, ButtonData data) {
            if (images != null) {
                //Load image if there is a payment type ref image url
                Map paymentTypeImage = (Map) images.get(data.getRef());
                if (paymentTypeImage != null) {
                    String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(context, paymentTypeImage);
                    if (imageUrl != null && imageUrl.startsWith("http")) {
                        mImageLoader.displayImage(imageUrl, view);
                        return;
                    }
                }
            }

            // Fall back to a placeholder image
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                view.setImageDrawable(VectorDrawableCompat.create(
                        view.getResources(),
                        R.drawable.sumup_vector_placeholder_payment,
                        null
                ));
            } else {
                view.setImageResource(R.drawable.placeholder_payment);
            }
        }

    }

}
