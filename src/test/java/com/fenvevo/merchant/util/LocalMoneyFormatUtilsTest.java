package com.fenvevo.merchant.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalMoneyFormatUtilsTest {

    @Test
    public void amountsShowTheirCurrencyWithItsMinorDigits() {
        // Robolectric's default locale is en-US.
        assertEquals("€1,234.50", LocalMoneyFormatUtils.formatAmount(new BigDecimal("1234.5"), "EUR"));
        // CLP has no minor digits; en-US names it "CLP", which gives way to the fallback "$".
        assertEquals("$1,235", LocalMoneyFormatUtils.formatAmount(new BigDecimal("1234.6"), "CLP"));
        assertEquals("\u2212 €2.00", LocalMoneyFormatUtils.formatAsNegativeAmount(2, "EUR"));
        assertEquals(2, LocalMoneyFormatUtils.getNumberOfMinorDigits("EUR"));
        assertEquals(0, LocalMoneyFormatUtils.getNumberOfMinorDigits("JPY"));
        // Yen and won have no minor digits either.
        assertEquals("¥1,235", LocalMoneyFormatUtils.formatAmount(new BigDecimal("1234.6"), "JPY"));
        assertEquals("₩5,000", LocalMoneyFormatUtils.formatAmount(new BigDecimal("5000"), "KRW"));
    }
}
