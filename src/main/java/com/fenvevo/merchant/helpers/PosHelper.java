/*
 * Injectable through its package-private constructor. Every method has an empty body, so calls
 * have no effect.
 */
package com.fenvevo.merchant.helpers;

import javax.inject.Inject;

public class PosHelper {

	@Inject
	PosHelper() {

	}

	public void setAccessToken(String accessToken) {

	}

	public void setHost(String posHost) {

	}

	public void setSecureConnection(boolean secureConnection) {

	}

	public void createOrderMetadata() {

	}

	public void clear() {

	}
}
