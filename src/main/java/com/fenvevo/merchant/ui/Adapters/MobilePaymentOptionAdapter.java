/*
 * Inflates one row per option from the list passed in and binds its icon and text. Each bind also
 * installs a click handler that passes that row's option to the listener.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevo.merchant.Models.MobilePaymentOption;
import com.fenvevo.merchant.R;

import java.util.List;

/**
 * RecyclerView adapter for the ways a mobile payment link reaches the customer (QR code, share,
 * SMS), each shown with its icon and text. A tap reports the option to the listener.
 */
public class MobilePaymentOptionAdapter extends RecyclerView.Adapter<MobilePaymentOptionAdapter.ViewHolder> {

    public interface Listener {
        void onMobilePaymentOptionSelected(MobilePaymentOption mobilePaymentOption);
    }

    /**
     * The list is kept by reference, not copied; changing it later needs the adapter's notify
     * calls to redraw the rows.
     */
    private final List<MobilePaymentOption> mOptions;
    private final Listener mListener;

    /**
     * Neither argument is checked: a null list fails at the first getItemCount, while a null
     * listener fails only when a row is tapped.
     */
    public MobilePaymentOptionAdapter(List<MobilePaymentOption> options, Listener listener) {
        mOptions = options;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mOptions.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mobile_payment_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rebinding runs on every reuse of a holder, so the icon, text and click handler all come
        // from the option now at this position.
        holder.bind(mOptions.get(position), mListener);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mIcon;
        private final TextView mText;

        public ViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.mobile_payment_option_icon);
            mText = itemView.findViewById(R.id.mobile_payment_option_text);
        }

        void bind(final MobilePaymentOption option, final Listener listener) {
            mIcon.setImageResource(option.getIcon());
            mText.setText(option.getText());
            // A new listener per bind captures this option, replacing the one a recycled row had
            // for its earlier option.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMobilePaymentOptionSelected(option);
                }
            });
        }
    }
}
