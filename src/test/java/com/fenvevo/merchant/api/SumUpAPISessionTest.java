/*
 * Checks the API's session queries against state written straight into CoreState. storeSession
 * puts a token and UserDetails parsed from inline JSON into the shared UserModel, with no RPC. The
 * tests read back login state, merchant, currency and reader type, then log out or clear the
 * terminal settings.
 */
package com.fenvevo.merchant.api;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SumUpAPISessionTest extends SdkTestCase {

    private UserModel storeSession(String currency) throws Exception {
        // The currency code is spliced into the JSON, and checkout_preference_id 2 selects the
        // "PIN+" preference, which the tests expect to give reader type PINPLUS_GMX.
        UserDetails details = JsonHelperFactory.getParser().parseModel("{\"business\":{\"merchant_code\":\"M1\","
                + "\"country\":{\"iso_code\":\"DE\",\"currency\":{\"code\":\"" + currency + "\"}}},"
                + "\"settings\":{\"checkout_preference_id\":2},"
                + "\"checkout_preferences\":[{\"id\":1,\"title\":\"Chip\",\"keywords\":[]},"
                + "{\"id\":2,\"title\":\"PIN+\",\"keywords\":[\"pin+\"]}]}", UserDetails.class);
        UserModel session = CoreState.Instance().get(UserModel.class);
        session.setAccessToken("token");
        session.setUserDetails(details);
        return session;
    }

    @Test
    public void storedSessionIsReportedUntilLogout() throws Exception {
        assertFalse(SumUpAPI.isLoggedIn());
        assertNull(SumUpAPI.getCurrentMerchant());

        storeSession("EUR");
        assertTrue(SumUpAPI.isLoggedIn());
        assertEquals("M1", SumUpAPI.getCurrentMerchant().getMerchantCode());
        assertEquals(SumUpPayment.Currency.EUR, SumUpAPI.getCurrentMerchant().getCurrency());
        assertEquals(ReaderType.PINPLUS_GMX, CoreState.getReaderType());

        SumUpAPI.logout();
        assertFalse(SumUpAPI.isLoggedIn());
        assertNull(CoreState.getReaderType());
    }

    @Test
    public void unknownCurrencyOfTheMerchantThrows() throws Exception {
        storeSession("XYZ");
        try {
            SumUpAPI.getCurrentMerchant();
            fail();
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().contains("XYZ"));
        }
    }

    @Test
    public void clearingTheCardTerminalSettingsForgetsTheReader() throws Exception {
        storeSession("EUR");
        // A PIN+ Bluetooth Smart connection with an address is stored first, so clearing has
        // something to forget.
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress("00:11:22:33:44:55");
        assertTrue(CoreState.isPinPlusGMXBtSmartSelected());

        SumUpAPI.clearCardTerminalSettings();

        // Clearing resets the mode to NOT_SET and drops the address, while the session stays
        // logged in.
        assertEquals(ConnectionMode.NOT_SET, CoreState.getConnectionMode());
        assertNull(CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress());
        assertTrue(SumUpAPI.isLoggedIn());
    }
}
