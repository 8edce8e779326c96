/*
 * Reads the "dl" extra: a null intent gives "", a missing extra gives null.
 */
package com.fenvevo.merchant.helpers;

import android.content.Intent;

public class PushHelper {

	private static final String DEEP_LINKING_PARAM = "dl";

	public static String retrieveDeepLink(Intent intentPush) {
		return intentPush != null
			? intentPush.getStringExtra(DEEP_LINKING_PARAM)
			: "";
	}
}
