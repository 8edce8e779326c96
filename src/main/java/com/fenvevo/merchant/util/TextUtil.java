/*
 * Reads plain text from the clipboard and builds InputFilters that keep an integer field within a
 * range. The filter rebuilds the text as it would be after the edit, using createNewValue. It
 * accepts the edit by returning null and rejects it by returning "".
 */
package com.fenvevo.merchant.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.fenvevo.merchant.CoreState;

public class TextUtil {

    public static String extractPlainTextFromClipboardManager() {
        final Context context = CoreState.Instance().getContext();
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }

        // Only the first clip item is read. coerceToText turns non-text items such as URIs into
        // text where it can.
        final CharSequence text = clipboard.getPrimaryClip()
                .getItemAt(0).coerceToText(CoreState.Instance().getContext());

        if (text != null) {
            return text.toString();
        }
        return null;
    }

    public static InputFilter createNumberInputFilter(final int min, final int max) {
        return (source, start, end, dest, dstart, dend) -> {
            // An empty source is a deletion and is always accepted, even if the remaining value
            // falls outside the range.
            if (source.toString().isEmpty()) {
                return null;
            }

            int input = 0;
            // A leading 0 is rejected
            if (source.charAt(0) == '0' && dstart == 0) return "";

            // Example for 1..100: dest "1" plus a typed "5" at the end gives "15", which is
            // accepted; "10" then "0" gives "100", accepted, while "1000" is rejected. A blank
            // result leaves input at 0, which fails whenever min > 0.
            final String inputText = createNewValue(source, dest, dstart, dend).trim();

            try {
                // Integer.valueOf throws NumberFormatException if string is empty
                if (!inputText.isEmpty()) {
                    input = Integer.valueOf(inputText);
                }

                if (input >= min && input <= max) {
                    return null;
                }
            } catch (final NumberFormatException exception) {
                // Not a valid number, the input is rejected below
            }
            return "";
        };
    }

    /**
     * Splices source into dest in place of the range dstart..dend, giving the text the field would
     * hold.
     */
    private static String createNewValue(
            final CharSequence source,
            final Spanned dest,
            final int dstart,
            final int dend) {
        final String oldDestStart = dest.subSequence(0, dstart).toString();
        final String oldDestEnd = dend < dest.length() ? dest.subSequence(dend, dest.length()).toString() : "";
        return oldDestStart + source + oldDestEnd;
    }

    public static InputFilter createPercentageInputFilter() {
        // Accepts whole numbers from 1 to 100 inclusive.
        return createNumberInputFilter(1, 100);
    }
}
