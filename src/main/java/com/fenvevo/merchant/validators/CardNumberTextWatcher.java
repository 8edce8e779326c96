/*
 * Groups a card number into blocks of four as it is typed and rejects input that makes a block
 * longer than four. Each change first refreshes the card icon. It then restores the last accepted
 * text, or appends a space after a full block unless delete was just pressed.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.ui.CardIconUpdater;

/**
 * This is used to add spaces into the card number while the user is typing.
 */
public class CardNumberTextWatcher implements TextWatcher {

    /**
     * Last accepted text, written back when a block grows past four characters.
     */
    String mPreviousText = "";

    /**
     * Set to 1 by the key listener on delete. The next text change clears it, so no space is added
     * while deleting.
     */
    int mKeyDel = 0;

    private final EditText mInputField;

    private final CardIconUpdater mCardIconUpdater;

    public CardNumberTextWatcher(EditText inputField, CardIconUpdater cardIconUpdater) {
        this.mInputField = inputField;
        this.mCardIconUpdater = cardIconUpdater;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
   	
    	String cardNumber = mInputField.getText().toString();

        
        mCardIconUpdater.updateDrawableForInput(cardNumber);

        
        String[] chunks = mInputField.getText().toString().split(" ");

        boolean shouldAcceptNumber = true;

        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i].length() > 4) {
                shouldAcceptNumber = false;
            }
        }

        if (shouldAcceptNumber) {

        mInputField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        mKeyDel = 1;
                    }
                    return false;
                }
            });

            if (mKeyDel == 0) {
                // Lengths 4, 9 and 14 pass this test. split drops trailing empty strings, so "1234
                // 5678 9012 3456" has four blocks and gets no fifth space.
                if (((mInputField.getText().length() + 1) % 5) == 0) {
                    if (mInputField.getText().toString().split(" ").length <= 3) {
                        // setText re-enters onTextChanged. The new length, such as 5, fails the
                        // test, so only one space is added.
                        mInputField.setText(mInputField.getText() + " ");
                        mInputField.setSelection(mInputField.getText().length());
                    }
                }
                mPreviousText = mInputField.getText().toString();
            } else {
                mPreviousText = mInputField.getText().toString();
                mKeyDel = 0;
            }
        } else {
            mInputField.setText(mPreviousText);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
