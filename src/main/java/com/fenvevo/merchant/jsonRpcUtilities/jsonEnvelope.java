/*
 * Builds the params object of an RPC request: callers chain addKV calls and the add* helpers to
 * attach app, host app, language, locale, affiliate and device data, then read the result with
 * jsonObject(). mUserModel is read only by addAffiliateInfo and is never assigned in this class,
 * so it must be set before that call. The static addKV overloads and getDeviceInfoObject work on
 * any JSONObject without an envelope.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.LocationHelper;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class jsonEnvelope {
	protected static final String EMPTY_STRING = "";

	protected UserModel mUserModel;
	private JSONObject mParams;

	public jsonEnvelope() {
		this(new JSONObject());
	}

	public jsonEnvelope(JSONObject params) {
		mParams = params;
	}

	public JSONObject jsonObject() {
		return mParams;
	}

	protected void setParams(JSONObject params) {
		mParams = params;
	}

	/**
	 * Each instance addKV writes into the current params object and returns this so calls chain;
	 * the overload only picks which static overload runs.
	 */
	public jsonEnvelope addKV(String key, Object value) {
		addKV(jsonObject(), key, value);
		return this;
	}

	public jsonEnvelope addKV(String key, boolean value) {
		addKV(jsonObject(), key, value);
		return this;
	}

	public jsonEnvelope addKV(String key, String value) {
		addKV(jsonObject(), key, value);
		return this;
	}

	public jsonEnvelope addKV(String key, double value) {
		addKV(jsonObject(), key, value);
		return this;
	}

	/**
	 * Errors from put, such as a null key or a non-finite double, are swallowed and the object is
	 * returned unchanged.
	 */
	public static JSONObject addKV(JSONObject jsonObject, String key, Object value) {
		try {
			jsonObject.put(key, value);
		} catch (Exception te) {
		}
		return jsonObject;
	}

	public static JSONObject addKV(JSONObject jsonObject, String key, boolean value) {
		try {
			jsonObject.put(key, value);
		} catch (Exception e) {
		}
		return jsonObject;
	}

	public static JSONObject addKV(JSONObject jsonObject, String key, String value) {
		try {
			jsonObject.put(key, value);
		} catch (Exception e) {
		}
		return jsonObject;
	}

	public static JSONObject addKV(JSONObject jsonObject, String key, double value) {
		try {
			jsonObject.put(key, value);
		} catch (Exception e) {
		}
		return jsonObject;
	}

	/**
	 * The "app" object identifies this library, with a different id in SDK mode, where a second
	 * "host_app" object also describes the package owning the CoreState context.
	 */
	public void addAppInfo() {
		JSONObject app = new JSONObject();
		jsonUtil.setString(app, "version", "193231518");
		jsonUtil.setString(app, "version_name", "3.2.2");
		if (CoreState.isSDK()) {
			jsonUtil.setString(app, "id", "com.fenvevo.merchant.sdk");
		} else {
			jsonUtil.setString(app, "id", "com.fenvevo.merchant");
		}
		addKV("app", app);
		if (CoreState.isSDK()) {
			JSONObject hostAppInfo = new JSONObject();
			// When the package lookup fails, the getters log and return null, and the
			// concatenation turns that into the text "null".
			jsonUtil.setString(hostAppInfo, "version", getHostAppVersionCode() + "");
			jsonUtil.setString(hostAppInfo, "target_sdk_version", getHostAppTargetSdkVersionCode() + "");
			jsonUtil.setString(hostAppInfo, "id", getHostAppPackage());
			jsonUtil.setBool(hostAppInfo, "with_GSL", LocationHelper.hasGoogleLocationServicesAPI());
			addKV("host_app", hostAppInfo);
		}
	}

	private Integer getHostAppVersionCode() {
		try {
			PackageManager manager = CoreState.Instance().getContext().getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(getHostAppPackage(), 0);

			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("package: %s not found.", getHostAppPackage());
		}
		return null;
	}

	private Integer getHostAppTargetSdkVersionCode() {
		try {
			PackageManager manager = CoreState.Instance().getContext().getPackageManager();
			ApplicationInfo packageInfo = manager.getApplicationInfo(getHostAppPackage(), 0);

			return packageInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("package: %s not found.", getHostAppPackage());
		}
		return null;
	}

	/**
	 * Both version getters query PackageManager with this package name.
	 */
	private String getHostAppPackage() {
		return CoreState.Instance().getContext().getPackageName();
	}

	public void addLanguage() {
		// Only the language code goes here, e.g. "en" for an English United States default locale,
		// while addLocale sends the full "en_US".
		addKV("language", Locale.getDefault().getLanguage());
	}

	public void addLocale() {
		addKV("locale", Locale.getDefault().toString());
	}

	/**
	 * key and app_id are always written; "tags" copies every additional-info entry only when
	 * sendAdditionalInfo is true; foreign_transaction_id and the callback type are added only when
	 * non-null, so missing values leave the key out.
	 */
	public void addAffiliateInfo(boolean sendAdditionalInfo) {
		JSONObject affiliate = new JSONObject();
		jsonUtil.setString(affiliate, "key", mUserModel.getAffiliateKey());
		jsonUtil.setString(affiliate, "app_id", mUserModel.APIInformation().getAppId());
		if (sendAdditionalInfo) {
			JSONObject additionalInfo = new JSONObject();
			Map<String, String> infos = mUserModel.APIInformation().getAdditionalInfo();
			for (String key : infos.keySet()) {
				jsonUtil.setString(additionalInfo, key, infos.get(key));
			}
			jsonUtil.setObject(affiliate, "tags", additionalInfo);
		}
		if (mUserModel.APIInformation().getForeignTransactionId() != null) {
			jsonUtil.setString(affiliate, "foreign_transaction_id", mUserModel.APIInformation().getForeignTransactionId());
		}

		if (mUserModel.APIInformation().getCallbackType() != null) {
			jsonUtil.setString(affiliate, "android_api_callback_type", mUserModel.APIInformation().getCallbackType());
		}

		addKV("affiliate", affiliate);
	}

	public void addDeviceInfo() {
		addKV("device", getDeviceInfoObject());
	}

	/**
	 * The uuid comes from user preferences and the rest from android.os.Build, with system_name
	 * fixed to "Android".
	 */
	public static JSONObject getDeviceInfoObject() {
		String deviceUUID = CoreState.Instance().getUserPreferences().getDeviceUUID().toString();
		JSONObject deviceInfo = new JSONObject();
		addKV(deviceInfo, "name", android.os.Build.PRODUCT);
		addKV(deviceInfo, "system_name", "Android");
		addKV(deviceInfo, "model", android.os.Build.MODEL);
		addKV(deviceInfo, "system_version", android.os.Build.VERSION.RELEASE);
		addKV(deviceInfo, "uuid", deviceUUID);
		return deviceInfo;
	}
}
