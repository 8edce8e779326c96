package com.fenvevo.merchant.Network.json;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Maps the models' field names to the JSON keys: the "m" member prefix is dropped and the camel
 * case name is written in lower case with underscores, e.g. mShowScreen is "show_screen" and
 * mTxCode is "tx_code". Fields without the prefix are only converted, e.g. ackRecv is "ack_recv".
 */
public class SumUpFieldNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field f) {
        String name = f.getName();
        // Only an "m" followed by an upper-case letter is the member prefix; "mode" stays as is.
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }

        StringBuilder translation = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            // Every upper-case letter starts a new word, so mLast4Digits is "last4_digits".
            if (Character.isUpperCase(character) && translation.length() != 0) {
                translation.append('_');
            }
            translation.append(character);
        }
        return translation.toString().toLowerCase(Locale.US);
    }
}
