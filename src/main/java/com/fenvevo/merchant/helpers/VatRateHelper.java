/*
 * Formats VAT rates and builds VAT-related UI. It holds three shared NumberFormat instances for
 * backend, condensed display and editor text, renders rates as segments of a SegmentedButton, and
 * builds a single-choice tax dialog. It also validates rates and looks them up by id.
 * configChanged() must run before getNF(); until it does, each format field is null.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VatRateHelper {

    /**
     * The three formats are static and shared, and configChanged replaces them, so a formatter
     * fetched before a locale change keeps the old locale.
     */
    public static NumberFormat sNFVatFormatBackend;
    public static NumberFormat sNFVatFormatDisplay;
    public static NumberFormat sNFVatFormatEditorDisplay;

    public static final int VAT_FRACTIONS = 3;

    public static final int FMT_BACKEND = 1;
    public static final int FMT_CONDENSED_DISPLAY = 2;
    public static final int FMT_EDITOR_DISPLAY = 3;

    public static void configChanged() {
        // The backend format always uses the US locale and exactly five fraction digits, so 19
        // becomes "19.00000" whatever the device locale.
        sNFVatFormatBackend = NumberFormat.getInstance(Locale.US);
        sNFVatFormatBackend.setMinimumFractionDigits(5);
        sNFVatFormatBackend.setMaximumFractionDigits(5);

        // The condensed display uses the locale that is current at the time of the call, with 1 to
        // 3 fraction digits: 19 becomes "19.0" and 7.25 becomes "7.25" in a US locale.
        sNFVatFormatDisplay = NumberFormat.getInstance();
        sNFVatFormatDisplay.setMinimumFractionDigits(1);
        sNFVatFormatDisplay.setMaximumFractionDigits(VAT_FRACTIONS);

        sNFVatFormatEditorDisplay = NumberFormat.getInstance();
        // Editor text always shows exactly VAT_FRACTIONS digits, so 19 becomes "19.000" in a US
        // locale.
        sNFVatFormatEditorDisplay.setMinimumFractionDigits(VAT_FRACTIONS);
        sNFVatFormatEditorDisplay.setMaximumFractionDigits(VAT_FRACTIONS);
    }

    public static NumberFormat getNF(int nfType) {
        switch (nfType) {
            case FMT_CONDENSED_DISPLAY:
                return sNFVatFormatDisplay;

            case FMT_EDITOR_DISPLAY:
                return sNFVatFormatEditorDisplay;

            // Any unknown nfType falls through to the backend format.
            default:
            case FMT_BACKEND:
                return sNFVatFormatBackend;
        }
    }

    /**
     * Add vat rates to UI
     */
    public static void addVatRatesToUI(SegmentedButton vatRatesGroup, List<VatRate> vatRates) {
        // Existing segments are removed first, so an empty list leaves the group empty.
        vatRatesGroup.removeAllViews();

        if (vatRates.isEmpty()) {
            return;
        }

        // A null id throws IllegalStateException after the group has been cleared; segments added
        // before the bad rate stay in the group.
        if(vatRates.get(0).getId() == null) {
            throwNullVatIdException(vatRates);
        }

        TextView segment = (TextView) LayoutInflater.from(vatRatesGroup.getContext())
                .inflate(R.layout.segment_vat_rate_legacy, vatRatesGroup, false);
        segment.setText(vatRates.get(0).getAsDisplayString());
        // The rate id becomes the segment's identifier in the SegmentedButton.
        vatRatesGroup.addSegment(vatRates.get(0).getId(), segment, true);

        if (vatRates.size() == 1) {
            return;
        }

        for (int i = 1; i < vatRates.size(); ++i) {

            if(vatRates.get(i).getId() == null) {
                throwNullVatIdException(vatRates);
            }

            segment = (TextView) LayoutInflater.from(vatRatesGroup.getContext())
                    .inflate(R.layout.segment_vat_rate_legacy, vatRatesGroup, false);
            segment.setText(vatRates.get(i).getAsDisplayString());
            vatRatesGroup.addSegment(vatRates.get(i).getId(), segment, true);
        }
    }

    public static AlertDialog createTaxSelectionDialog(Context context, List<VatRate> taxes,
                                                       DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Labels are added in the same order as taxes, so the position passed to onClickListener
        // indexes taxes directly.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        List<String> displayNames = new ArrayList<>();
        for (VatRate tax : taxes) {
            displayNames.add(getTaxLabel(tax));
        }

        adapter.addAll(displayNames);
        builder.setTitle(R.string.sumup_product_editor_section_taxes);
        builder.setAdapter(adapter, onClickListener);

        return builder.create();
    }

    /**
     * Joins the description, a single space and the rate's display string.
     */
    public static String getTaxLabel(VatRate tax) {
        return tax.getDescription() + ' ' + tax.getAsDisplayString();
    }

    /**
     * The message lists the whole input and then each rate with a null id, so one exception
     * reports every bad entry, not only the first.
     */
    private static void throwNullVatIdException(List<VatRate> vatRates) {
        StringBuilder exceptionMsg = new StringBuilder();
        exceptionMsg.append("List of vat rates: " + vatRates);
        for(VatRate vatRate : vatRates) {
            if(vatRate.getId() == null) {
                exceptionMsg.append("\nThe following vat rate has null id: " + vatRate.toString());
            }
        }
        throw new IllegalStateException(exceptionMsg.toString());
    }

    public static boolean isValid(VatRate newVatRate) {
        // The description must be non-null, because isEmpty is called on it directly; an empty
        // description makes the rate invalid.
        return newVatRate.getRate() != null
                && !newVatRate.getDescription().isEmpty();
    }

    public static BigDecimal getVatRate(final int vatRateId, final UserModel userModel) {
        final VatRate vatRate = userModel.getVatRate(vatRateId);
        if (vatRate == null) {
            // An id the user model does not know yields a rate of zero instead of null, so callers
            // can compute with the result without a null check.
            return BigDecimal.ZERO;
        }
        return vatRate.getRateValue();
    }
}
