package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.helpers.VatRateHelper;

import java.math.BigDecimal;

/**
 * A VAT rate of the merchant, as {"id": 1, "rate": 19.0, "description": "Standard rate"}. The rate
 * travels as a percentage. A rate not yet stored on the server has no id. Rates sort by their
 * percentage.
 */
public class VatRate implements Comparable<VatRate> {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    Integer mId;
    BigDecimal mRate;
    String mDescription;

    public Integer getId() {
        return mId;
    }

    /**
     * The percentage, e.g. 19 for 19 %; null when not set.
     */
    public BigDecimal getRate() {
        return mRate;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The rate as a fraction for the price calculations, e.g. 0.19 for 19 %. Zero when no rate is
     * set.
     */
    public BigDecimal getRateValue() {
        return mRate == null ? BigDecimal.ZERO : mRate.divide(HUNDRED);
    }

    /**
     * The percentage in the condensed display format followed by "%", e.g. "19.0%". Needs
     * VatRateHelper.configChanged to have run.
     */
    public String getAsDisplayString() {
        return VatRateHelper.getNF(VatRateHelper.FMT_CONDENSED_DISPLAY).format(getRateValue().multiply(HUNDRED)) + "%";
    }

    @Override
    public int compareTo(VatRate other) {
        return getRateValue().compareTo(other.getRateValue());
    }

    @Override
    public String toString() {
        return "VatRate{id=" + mId + ", rate=" + mRate + ", description='" + mDescription + "'}";
    }
}
