/*
 * Shows checkout preferences as rows with a title, an optional remote reader image and a selection
 * overlay, and marks at most one row as selected. The selected row is found by matching a saved
 * preference id against item ids, both in the constructor and in update, which also refreshes the
 * list. Text colors and overlay drawables depend on the 2.0 feature flag: colors are read once in
 * the constructor, while drawables are chosen on every bind. Reader images load through the
 * injected image loader, sized to the overlay, and wait for layout while the overlay's height is
 * still zero.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Adapter for listing configured PaymentSettings
 */
public class PaymentSettingAdapter extends BaseAdapter
{
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mDefaultTextColor;
    private final int mSelectedTextColor;
    
    /**
     * Position of the selected row, or -1 when the saved id matched no item; in that case every
     * row draws as unselected.
     */
    private int mSelectedIndex;

    @Inject
    ImageLoader mImageLoader;

    private List<CheckoutPreference> mPreferences;

    public PaymentSettingAdapter(Context context, List<CheckoutPreference> preferences, int savedCheckoutPreferenceId) {
        // Injection runs first so the image loader is set before any row is bound.
        CoreState.Instance().inject(this);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Must be assigned before the index lookup below, which scans this list through getCount
        // and getItemId.
        mPreferences = preferences;
        mSelectedIndex = findItemIndexById(savedCheckoutPreferenceId);
        // Colors are fixed here, so a flag change after construction only takes effect in a new
        // adapter.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mDefaultTextColor = ThemeUtils.getColorFromThemeAttribute(R.attr.sumupTextColor, context);
            mSelectedTextColor = ThemeUtils.getColorFromThemeAttribute(R.attr.colorAccent, context);
        } else {
            mDefaultTextColor = context.getResources().getColor(R.color.sumup_dark_grey);
            mSelectedTextColor = context.getResources().getColor(R.color.sumup_highlight);
        }
    }

    /**
     * Replaces the whole list and recomputes the selection against it. For example, a saved id
     * found at position 2 of the new list selects row 2, even if it was row 0 in the old list.
     */
    public void update(List<CheckoutPreference> preferences, int savedCheckoutPreferenceId) {
        mPreferences = preferences;
        mSelectedIndex = findItemIndexById(savedCheckoutPreferenceId);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPreferences.size();
    }

    @Override
    public CheckoutPreference getItem(int position) {
        return mPreferences.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mPreferences.get(position).getId();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckoutPreference pref = getItem(position);
        // Rows are recycled, so each property below is set on every bind and not only on
        // inflation; otherwise a reused row would keep the previous item's color, overlay or
        // image.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_payment_preference, parent, false);
        }

        TextView preferenceTextView = convertView.findViewById(R.id.payment_type_name);
        preferenceTextView.setText(pref.getTitle());
        preferenceTextView.setTextColor(isSelected(position) ? mSelectedTextColor : mDefaultTextColor);

        final ImageView imageOverlay = convertView.findViewById(R.id.selected_reader_overlay);
        final ImageView imageView = convertView.findViewById(R.id.payment_type_image);
        if (imageView != null) {
            loadReaderImage(pref, imageView, imageOverlay);
        }
        imageOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        // A selected row whose preference includes either of the two reader types checked here
        // counts as configurable and gets a settings cog instead of a plain checkmark.
        final boolean configurable =
                pref.includesPinPlusGmx() || pref.includesPinPlusAir();

        // Layouts without a separate configurable view put the cog into the overlay image itself.
        // Layouts with one show that view and keep a checkmark in the overlay.
        if (convertView.findViewById(R.id.selected_reader_configurable) == null) {
            Drawable drawable;
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                drawable = DrawableUtils.getColoredVectorDrawable(mContext, R.drawable.sumup_vector_check_circle_medium, R.attr.colorAccent);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_checkmark_blue);
            }

            ((ImageView) convertView.findViewById(R.id.selected_reader_overlay)).setImageDrawable(
                    isSelected(position) && configurable
                            ? mContext.getResources().getDrawable(R.drawable.settings_cog)
                            : drawable);
        } else {
            convertView.findViewById(R.id.selected_reader_configurable)
                       .setVisibility(isSelected(position) && configurable
                               ? View.VISIBLE : View.GONE);

            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                DrawableUtils.setColoredDrawableBackground(imageOverlay,
                        R.drawable.generic_rectangle,
                        R.attr.colorPrimary);
                // In the 2.0 look the overlay is a tinted rectangle carrying a check icon, drawn
                // at half opacity over the reader image.
                imageOverlay.setImageDrawable(VectorDrawableCompat.create(mContext.getResources(),
                        R.drawable.sumup_vector_check_medium,
                        null));
                imageOverlay.setAlpha(0.5f);
            } else {
                imageOverlay.setImageDrawable(
                        mContext.getResources().getDrawable(R.drawable.selected_reader));
            }
        }
        return convertView;
    }



    private boolean isSelected(int position) {
        return position == mSelectedIndex;
    }

    /**
     * Picks the preference's image URL for the current screen configuration and either displays it
     * or clears the view.
     */
    private void loadReaderImage(CheckoutPreference pref, final ImageView imageView, final ImageView imageOverlay) {
        if (pref.getImages() != null) {
            final String readerImageURL = BitmapUtils.getImageUrlForScreenConfiguration(mContext, pref.getImages());
            // Only URLs starting with "http" are loaded; any other value, or no images, clears the
            // image view.
            if (readerImageURL != null && readerImageURL.startsWith("http")) {
                // Calculate dimensions after views are inflated
                if (imageOverlay.getHeight() != 0) {
                    // Already inflated (not the first loading)
                    displayImage(readerImageURL, imageView, imageOverlay);
                } else {
                    // A zero overlay height means the row has not been laid out yet, so sizing now
                    // would give 0 by 0. The one-shot listener waits for the first layout pass and
                    // then loads.
                    imageOverlay.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Fit image dimensions in its parent container
                                    displayImage(readerImageURL, imageView, imageOverlay);
                                    // Remove listener after the first layout pass
                                    imageOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            });
                }
                return;
            }
        }
        // A recycled row must not keep the previous item's image, loaded or still loading.
        mImageLoader.cancelDisplayTask(imageView);
        imageView.setImageDrawable(null);
    }

    private void displayImage(final String url, final ImageView imageView, final ImageView imageOverlay) {
        // Gives the image view exactly the overlay's measured size, so an overlay of 240 by 160
        // pixels yields a 240 by 160 image view covering the same area. FrameLayout params are
        // used, so the image view's parent is expected to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageOverlay.getWidth(), imageOverlay.getHeight());
        imageView.setLayoutParams(layoutParams);
        mImageLoader.displayImage(url, imageView);
    }

    /**
     * Linear scan that returns the first position whose item id equals the saved id, so with
     * duplicate ids the earliest wins. An empty list or no match returns -1.
     */
    private int findItemIndexById(int savedCheckoutPreferenceId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == savedCheckoutPreferenceId) {
                return i;
            }
        }
        return -1;
    }


}
