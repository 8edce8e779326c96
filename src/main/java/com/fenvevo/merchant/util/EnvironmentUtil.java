/*
 * Keeps the list of backend environments the app can point at. Built-in environments come from a
 * string-array resource, and their URLs and gRPC flag are read from per-environment string and
 * bool resources. User-defined environments are a name-keyed map, written with Java object streams
 * to a file in the cache directory. Each read or edit of custom environments reloads the whole map
 * from that file, and each change rewrites the whole file, so no in-memory copy has to be kept in
 * sync. Selecting an environment stores its name in user preferences and then sets the resolved
 * object on CoreState.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.managers.PreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnvironmentUtil {

    /**
     * Stores the entry under its name, so reusing a custom name replaces the earlier entry. If the
     * file is missing or unreadable, a fresh map is started, and whatever the unreadable file held
     * is lost on save.
     */
    public static void addCustomEnvironment(String name, String apiUrl, String emvUrl, String dashboardUrl, String posUrl, boolean useSecureGrpcConnection) {
        CoreState.Environment environment = new CoreState.Environment(name, apiUrl, emvUrl, dashboardUrl, posUrl, useSecureGrpcConnection);
        environment.setCustom(true);
        Map<String, CoreState.Environment> list = getCustomEnvironments();
        if (list == null) {
            list = new HashMap<>();
        }
        list.put(name, environment);
        saveCustomEnvironments(list);

    }

    /**
     * The old key is removed before the new one is put, so an edit that keeps the same name still
     * leaves exactly one entry. When the old name is not a custom one, the removal does nothing
     * and a custom entry is simply added.
     */
    public static void editSelectedEnvironment(String environment, String name, String apiUrl, String emvUrl, String dashboardUrl, String posUrl, boolean useSecureGrpcConnection) {
        CoreState.Environment environmentObj = new CoreState.Environment(name, apiUrl, emvUrl, dashboardUrl, posUrl, useSecureGrpcConnection);
        environmentObj.setCustom(true);
        Map<String, CoreState.Environment> list = getCustomEnvironments();
        if (list == null) {
            list = new HashMap<>();
        }
        list.remove(environment);
        list.put(name, environmentObj);
        saveCustomEnvironments(list);
        // Reselecting by the new name updates both the stored preference and the environment held
        // by CoreState, so they follow the edit or rename.
        if (environment.equals(CoreState.Instance().getSelectedEnvironment())) {
            setSelectedEnvironment(name);
        }
    }

    /**
     * Built-in names come first, in resource order, followed by custom names in the map's
     * unspecified key order. A custom name equal to a built-in one appears twice.
     */
    public static String[] getEnvironments() {
        List<String> environments = new ArrayList<>();
        Map<String, CoreState.Environment> customEnvironments = getCustomEnvironments();
        String[] defaultEnvironments = CoreState.Instance().getContext().getResources().getStringArray(R.array.environments);
        List<String> list = Arrays.asList(defaultEnvironments);
        environments.addAll(list);
        if (customEnvironments != null) {
            Set<String> customKeys = customEnvironments.keySet();
            environments.addAll(customKeys);
        }
        return environments.toArray(new String[environments.size()]);
    }

    /**
     * Each built-in name is resolved through getEnvironment, which rereads the custom file each
     * time. With n built-ins, the file is deserialized n + 1 times, and a custom entry that shares
     * a built-in's name appears in both parts of the list.
     */
    public static List<CoreState.Environment> getEnvironmentsAsList() {
        List<CoreState.Environment> environments = new ArrayList<>();
        String[] values = CoreState.Instance().getContext().getResources().getStringArray(R.array.environments);
        List<String> defaultEnvironments = Arrays.asList(values);
        Map<String, CoreState.Environment> customEnvironments = getCustomEnvironments();
        for (String name : defaultEnvironments) {
            environments.add(getEnvironment(name));
        }
        if (customEnvironments != null) {
            environments.addAll(customEnvironments.values());
        }
        return environments;
    }

    /**
     * Returns null, not an empty map, both when the file is absent and when reading fails. Callers
     * treat null as "no custom environments". The cast is unchecked, so a file holding a
     * differently typed map only fails later, when its values are used.
     */
    public static Map<String, CoreState.Environment> getCustomEnvironments() {
        File file = new File(CoreState.Instance().getContext().getCacheDir(), "custom_environments");
        FileInputStream in = null;
        ObjectInputStream obs = null;

        if (file.exists()) {
            try {
                in = new FileInputStream(file.getPath());
                obs = new ObjectInputStream(in);
                //noinspection unchecked
                return (Map<String, CoreState.Environment>) obs.readObject();
            } catch (Exception e) {
                // The failure is only printed, and control falls through to the final null return.
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (obs != null) {
                        obs.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Overwrites the file with the given map as a whole. A write failure is only printed, so the
     * caller cannot tell that the change was not saved.
     */
    private static void saveCustomEnvironments(Map<String, CoreState.Environment> list) {
        File file = new File(CoreState.Instance().getContext().getCacheDir(), "custom_environments");
        FileOutputStream out = null;
        ObjectOutputStream obs = null;
        try {
            out = new FileOutputStream(file.getPath());
            obs = new ObjectOutputStream(out);
            obs.writeObject(list);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The object stream is closed before the file stream, so its buffered bytes are
            // flushed into the file first.
            try {
                if (obs != null) {
                    obs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the file is absent or the name is not custom. The stored selection is not
     * touched, even if it named the deleted entry.
     */
    public static void deleteCustomEnvironment(String name) {
        Map<String, CoreState.Environment> customEnvironments = getCustomEnvironments();
        if (customEnvironments == null) {
            return;
        }
        CoreState.Environment environment = customEnvironments.get(name);
        if (environment != null) {
            customEnvironments.remove(name);
            saveCustomEnvironments(customEnvironments);
        }
    }

    /**
     * A custom entry wins over a built-in of the same name. Otherwise, each value is looked up by
     * resource name; for example, name "x" with "api" becomes "<package>:string/sumup_url_x_api".
     * A name with no such resources gets identifier 0, and getString or getBoolean then throws
     * Resources.NotFoundException.
     */
    public static CoreState.Environment getEnvironment(String name) {
        Map<String, CoreState.Environment> customEnvironments = getCustomEnvironments();
        if (customEnvironments != null && customEnvironments.containsKey(name)) {
            return customEnvironments.get(name);
        } else {
            String apiUrl = getAPIUrlForEnvironment(name, "api");
            String emvUrl = getAPIUrlForEnvironment(name, "emv");
            String dashboardUrl = getAPIUrlForEnvironment(name, "dashboard");
            String posUrl = getAPIUrlForEnvironment(name, "pos");
            boolean useSecureGrpcConnection = getSettingForEnvironment(name, "grpc_connection_secure");
            return new CoreState.Environment(name, apiUrl, emvUrl, dashboardUrl, posUrl, useSecureGrpcConnection);
        }
    }

    /**
     * The name is written to preferences before it is resolved. If resolving throws, the
     * preference already holds the new name.
     */
    public static void setSelectedEnvironment(String environment) {
        CoreState.Instance().getUserPreferences().setKV(PreferencesManager.KEY_ENVIRONMENT_NAME, environment);
        CoreState.Instance().setEnvironment(getEnvironment(environment));
    }

    public static String getAPIUrlForEnvironment(String environment, String api) {
        return CoreState.Instance().getContext().getString(EnvironmentUtil.getURLResIdForEnvironment(environment, api));
    }

    private static int getURLResIdForEnvironment(String environment, String urlName) {
        // Builds a fully qualified "package:type/entry" name, which getIdentifier accepts with
        // null type and package arguments.
        String name = String.format("%s:%s/sumup_url_%s_%s", getPackageName(), "string", environment, urlName);
        return CoreState.Instance().getContext().getResources().getIdentifier(name, null, null);
    }

    private static boolean getSettingForEnvironment(String environment, String settingName) {
        return CoreState.Instance().getContext().getResources().getBoolean(EnvironmentUtil.getSettingResIdForEnvironment(environment, settingName));
    }

    private static int getSettingResIdForEnvironment(String environment, String settingName) {
        // Bool settings are named "<environment>_<setting>", without the sumup_url_ prefix used
        // for URLs.
        String name = String.format("%s:%s/%s_%s", getPackageName(), "bool", environment, settingName);
        return CoreState.Instance().getContext().getResources().getIdentifier(name, null, null);
    }

    private static String getPackageName() {
        return CoreState.Instance().getContext().getPackageName();
    }
}
