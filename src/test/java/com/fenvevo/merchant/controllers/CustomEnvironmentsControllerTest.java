/*
 * Checks that custom environments added, edited, selected and deleted through one
 * CustomEnvironmentsController are found by name, and that the selected environment's two URLs are
 * the ones request objects and CoreState return. Each test adds its own environment, so no test
 * depends on another, and the selection is checked both before and after restartSdk.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CustomEnvironmentsControllerTest extends SdkTestCase {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own controller
     * and no in-memory state carries over from an earlier test.
     */
    private final CustomEnvironmentsController mController = new CustomEnvironmentsController();

    @Test
    public void editedEnvironmentIsFoundUnderItsNewNameWithItsNewUrls() {
        mController.addCustomEnvironment("staging", "http://127.0.0.1:1/", "http://127.0.0.1:2/", "d", "p", false);

        // The first name argument is the new name and the later one is the name being replaced:
        // afterwards the old name is gone and the new one holds the new URLs.
        mController.editCustomEnvironment("staging-2", "http://127.0.0.1:3/", "http://127.0.0.1:4/", "d", "p", "staging", false);

        assertFalse(mController.containsEnvironment("staging"));
        assertTrue(mController.containsEnvironment("staging-2"));
        CoreState.Environment edited = mController.getEnvironmentByName("staging-2");
        assertEquals("http://127.0.0.1:3/", edited.getApiUrl());
        assertEquals("http://127.0.0.1:4/", edited.getEmvUrl());
    }

    @Test
    public void selectedEnvironmentIsWhereRequestsGoAndDeletingForgetsIt() {
        mController.addCustomEnvironment("other", "http://127.0.0.1:5/", "http://127.0.0.1:6/", "d", "p", false);
        mController.setSelectedEnvironment("other");

        assertEquals("other", mController.getSelectedEnvironment());
        // The first URL given to addCustomEnvironment becomes the base URL for rpc actions, and
        // the second becomes the transaction gateway URL.
        assertEquals("http://127.0.0.1:5/", new rpcActionLog("x").getBaseUrl());
        assertEquals("http://127.0.0.1:6/", CoreState.getApiTransactionGatewayUrl());

        restartSdk();
        assertEquals("other", mController.getSelectedEnvironment());

        mController.deleteCustomEnvironment("other");
        assertFalse(mController.containsEnvironment("other"));
    }

    @Test
    public void editingTheSelectedEnvironmentMovesTheSelectionToItsNewNameAndUrls() {
        mController.addCustomEnvironment("dock-7", "http://127.0.0.1:7/", "http://127.0.0.1:8/", "d", "p", false);
        mController.setSelectedEnvironment("dock-7");

        mController.editCustomEnvironment("dock-7b", "http://127.0.0.1:9/", "http://127.0.0.1:10/", "d", "p", "dock-7", false);

        assertEquals("dock-7b", mController.getSelectedEnvironment());
        assertEquals("http://127.0.0.1:9/", new rpcActionLog("x").getBaseUrl());
        restartSdk();
        assertEquals("http://127.0.0.1:10/", CoreState.getApiTransactionGatewayUrl());
    }
}
