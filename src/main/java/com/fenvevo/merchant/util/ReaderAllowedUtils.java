/*
 * Finds the allowed reader entry that matches a reader's reported name and Android version. It
 * scans the list in order and returns the first reader whose description matches and whose
 * getVersionAndroid list contains the exact version string, or null if none does. When PIN+ is
 * selected in CoreState, the list is not consulted.
 */
package com.fenvevo.merchant.util;

import androidx.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.serverdriven.model.Reader;

import java.util.List;

public class ReaderAllowedUtils {

    public static Reader findAllowedReader(@NonNull final List<Reader> allowedReaders, @NonNull final String readerName,
                                           @NonNull final String androidVersionReader) {
        // A selected PIN+ always maps to the PIN+ reader
        if (CoreState.isPinPlusSelected()) {
            return Reader.PIN_PLUS_READER;
        }

        final boolean isProduction = CoreState.Instance().isProductionEnvironment();

        for (final Reader reader : allowedReaders) {
            if (isReaderNameSupported(readerName, reader, isProduction)) {
                for (final String readerVersion : reader.getVersionAndroid()) {
                    if (readerVersion.equals(androidVersionReader)) {
                        return reader;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isReaderNameSupported(@NonNull final String readerName, @NonNull final Reader reader, final boolean isProduction) {
        // Outside production, reader names with the suffix (TEST) are accepted as well
        if (reader.getDescription().equals(readerName)) {
            return true;
        } else {
            // Example: a description "X" also accepts "X(TEST)" outside production, with no space
            // before the parenthesis; in production only "X" matches.
            return !isProduction && (reader.getDescription() + "(TEST)").equals(readerName);
        }
    }
}
