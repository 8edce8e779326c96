/*
 * Injectable through its package-private constructor. init and sendLog have empty bodies, and
 * every metric factory returns null, so callers get null metrics.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.LogType;

import javax.inject.Inject;

public class PythiaHelper {

	@Inject
	PythiaHelper() {

	}

	public void init() {

	}

	public void sendLog(LogType logType, String logMessage, Object metricsObject) {
	}

	public static Object createLoginMetric(boolean isFirstLogin) {
		return null;
	}

	public static Object createMobileCheckoutCreationMetric(boolean isFirstMobileCheckoutCreation) {
		return null;
	}

	public static Object createMobilePaymentStatusMetric(String status) {
		return null;
	}
}
