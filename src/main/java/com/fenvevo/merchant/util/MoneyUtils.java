/*
 * Converts between net and gross prices, with the VAT rate given as a fraction such as 0.19. The
 * int vatType overloads resolve the rate for the user through VatRateHelper. Gross is net × (1 +
 * rate) and net is gross ÷ (1 + rate), both computed through BigDecimalUtils.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.VatRateHelper;

import java.math.BigDecimal;

public class MoneyUtils {

    public static BigDecimal calculateDisplayPrice(BigDecimal netValue, int vatType, UserModel userModel) {
        return calculateDisplayPrice(netValue, VatRateHelper.getVatRate(vatType, userModel), userModel);
    }

    private static BigDecimal calculateDisplayPrice(BigDecimal netValue, BigDecimal vatRate, UserModel userModel) {
        return calculateDisplayPrice(netValue, vatRate, userModel.getServerSetting_IncludingVat());
    }

    /**
     * The display price is gross only when the server setting says prices include VAT; otherwise
     * the net value is returned unchanged. For example, net 10 at 0.19 displays as 10 × 1.19 =
     * 11.90.
     */
    public static BigDecimal calculateDisplayPrice(BigDecimal netValue, BigDecimal vatRate, boolean serverSetting_IncludingVat) {
        if (serverSetting_IncludingVat) {
            return calculateGrossPrice(netValue, vatRate);
        } else {
            return netValue;
        }
    }

    public static BigDecimal calculateGrossPrice(BigDecimal netValue, BigDecimal vatRate) {
        return BigDecimalUtils.multiply(netValue, BigDecimal.ONE.add(vatRate));
    }

    public static BigDecimal calculateNetPrice(BigDecimal grossValue, int vatType, UserModel userModel) {
        return calculateNetPrice(grossValue, VatRateHelper.getVatRate(vatType, userModel));
    }

    /**
     * This is the inverse of calculateGrossPrice: 11.90 ÷ 1.19 gives 10.
     */
    public static BigDecimal calculateNetPrice(BigDecimal grossValue, BigDecimal vatRate) {
        return BigDecimalUtils.divide(grossValue, BigDecimal.ONE.add(vatRate));
    }

}
