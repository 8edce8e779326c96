/*
 * Feature flags are stored in user preferences under keys taken from string resources. Each
 * constant is a resource name, and that resource's value is the actual preference key. setFeature
 * and isFeatureEnabled both resolve the name to a resource id, then the id to its string, and then
 * write or read the flag under that string. A name with no matching resource is ignored when
 * writing and reads as disabled.
 */
package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.res.Resources;

import com.fenvevo.merchant.CoreState;

public class FeatureUtils {

    /**
     * getIdentifier returns 0 when no resource matches, so 0 means "not found".
     */
    public static final int RESOURCE_NOT_FOUND = 0;
    /**
     * These are resource names, not preference keys; renaming the resource breaks the lookup,
     * while changing its value moves the flag to a new key.
     */
    public static final String DEBUG_THEME = "sumup_debug_theme";
    public static final String FEATURE_CATALOG_2_0 = "sumup_feature_catalog_2_0";
    public static final String FEATURE_REFERRAL = "redesigned_feature_referral";
    public static final String REWARD_HISTORY = "sumup_reward_history";
    public static final String REWARD_BONUS_PROGRESS = "sumup_reward_bonus_progress";
    public static final String NO_SCAN_BEFORE_RECONNECT = "sumup_feature_no_scan_before_reconnect";
    public static final String NEW_TROUBLESHOOTING_FLOW = "sumup_new_troubleshooting_flow";
    public static final String FEATURE_SUMUP_2_0 = "sumup_feature_sumup_2_0";


    /**
     * With no matching resource the call returns quietly and stores nothing.
     */
    public static void setFeature(String featureName, boolean featureStatus) {
        Context context = CoreState.Instance().getContext();

        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(featureName, "string", packageName);

        if (resourceId == RESOURCE_NOT_FOUND) {
            return;
        }

        String key = context.getString(resourceId);
        CoreState.Instance().getUserPreferences().setFeatureFlag(key, featureStatus);
    }


    /**
     * A missing resource reads as false whatever is stored in preferences, so removing the
     * resource turns the feature off.
     */
    public static boolean isFeatureEnabled(String featureName) {
        Context context = CoreState.Instance().getContext();

        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(featureName, "string", packageName);

        if (resourceId == RESOURCE_NOT_FOUND) {
            return false;
        }

        String key = context.getString(resourceId);

        return CoreState.Instance().getUserPreferences().getFeatureFlag(key);
    }

    /**
     * Looks up the "local_features" array resource. Both branches return the looked-up id, so
     * callers get 0 when the resource is absent.
     */
    public static int getLocalFeaturesResourceId() {
        // Get the context
        Context c = CoreState.Instance().getContext();

        // Get the package name of the context and resources
        String packageName = c.getPackageName();
        Resources resources = c.getResources();
        // Get the corresponding integer resource id
        int resourceId = resources.getIdentifier("local_features", "array", packageName);

        if (resourceId == RESOURCE_NOT_FOUND) {
            return 0;
        }
        return resourceId;
    }



}
