package com.fenvevo.merchant.ui;

/**
 * Shows the icon of the card scheme that a card number being typed belongs to.
 */
public interface CardIconUpdater {

    /**
     * @param cardNumber the card number as typed so far, with its spaces
     */
    void updateDrawableForInput(String cardNumber);
}
