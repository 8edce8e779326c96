/*
 * Thin facade over EnvironmentUtil for listing, adding, editing, deleting and selecting API
 * environments. It holds no state of its own, so each call goes straight to the utility, or to
 * CoreState for the selected environment name.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.EnvironmentUtil;

import java.util.List;

import javax.inject.Inject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CustomEnvironmentsController {

    @Inject
    public CustomEnvironmentsController() {
        // Nothing is required. Default constructor only exists for Toothpick DI.
    }

    public List<CoreState.Environment> getEnvironments() {
        return EnvironmentUtil.getEnvironmentsAsList();
    }

    public void addCustomEnvironment(String environmentName, String apiHost, String authHost, String websocketHost, String websocketPath, boolean showDevOptions) {
        EnvironmentUtil.addCustomEnvironment(environmentName, apiHost, authHost, websocketHost, websocketPath, showDevOptions);
    }

    public void editCustomEnvironment(String environmentName, String apiHost, String authHost, String websocketHost, String websocketPath, String originalName, boolean showDevOptions) {
        // The original name moves to the first argument here, ahead of the new values, while this
        // method's callers pass it near the end; keep the two orders matched when changing either
        // signature.
        EnvironmentUtil.editSelectedEnvironment(originalName, environmentName, apiHost, authHost, websocketHost, websocketPath, showDevOptions);
    }

    public void deleteCustomEnvironment(String environmentName) {
        EnvironmentUtil.deleteCustomEnvironment(environmentName);
    }

    public void setSelectedEnvironment(String selectedEnvironmentName) {
        EnvironmentUtil.setSelectedEnvironment(selectedEnvironmentName);
    }

    public CoreState.Environment getEnvironmentByName(String environmentName) {
        return EnvironmentUtil.getEnvironment(environmentName);
    }

    public String getSelectedEnvironment() {
        return CoreState.Instance().getSelectedEnvironment();
    }

    public boolean containsEnvironment(String environmentName) {
        List<CoreState.Environment> environments = EnvironmentUtil.getEnvironmentsAsList();
        // A linear scan with a case-sensitive exact match, so "Dev" does not match "dev", and an
        // empty list returns false.
        for (CoreState.Environment environment : environments) {
            if (environment.getName().equals(environmentName)) {
                return true;
            }

        }
        return false;
    }
}
