/*
 * Collects key-value pairs for an analytics event in one shared JSON object, then wraps them with
 * SDK, app and device sections and a timestamp. Subclasses supply the event name; callers chain
 * setSubject, withParam, putString or putThirdPartyInfo and finish with report, which builds the
 * payload and passes it to ReportSender. buildPayload writes its sections into the same json the
 * setters fill, so a caller key named sdk, app or device is overwritten.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.Md5Utils;

/**
 * Build a event for reporting.
 */
public abstract class EventBuilder {
  /**
   * Holds every parameter set on this builder; buildPayload later nests it under kv.
   */
  protected final JSONObject json = new JSONObject();

  /**
   * Lowercases the current carrier's enum name and looks it up in carrierKeys, passing unknown as
   * the fallback value.
   */
  static String getOperatorName() {
    String op = CarrierType.currentCarrier().name().toLowerCase();
    return CarrierType.carrierKeys.valueOr(op, "unknown");
  }

  public abstract String getEventName();

  public EventBuilder setSubject(String subject) {
    putString("subject", subject);
    return this;
  }

  /**
   * Strings are first tried as JSON object text, so withParam("k", "{"a":1}") stores a nested
   * object, while withParam("k", "abc") fails to parse and the catch stores the plain string abc;
   * null becomes an empty string and other values their string form.
   */
  public EventBuilder withParam(String key, Object value) {
    try {
      if (value == null) {
        json.put(key, "");
      } else if (value instanceof JSONObject) {
        json.put(key, value);
      } else if (value instanceof String) {
        json.put(key, new JSONObject(String.valueOf(value)));
      } else {
        json.put(key, String.valueOf(value));
      }
    } catch (JSONException e) {
      try {
        json.put(key, String.valueOf(value));
      } catch (JSONException e2) {
      }
    }
    return this;
  }

  public EventBuilder putString(String key, String value) {
    // Empty keys and null values are skipped without storing anything.
    if (!TextUtils.isEmpty(key) && value != null) {
      try {
        json.put(key, value);
      } catch (JSONException ignored) {
      }
    }
    return this;
  }

  public EventBuilder putThirdPartyInfo(String name, String version, String operator, String appid) {
    try {
      // operator must not be null, since getBytes is called on it.
      json.put("p3rdInfo", new JSONObject()
          .put("name", name)
          .put("version", version)
          .put("appId", appid)
          .put("carrier", CarrierType.getProviderKey(operator))
          .put("mnc_prev", String.valueOf(Md5Utils.md5Bytes(operator.getBytes())))
      );
    } catch (JSONException e) {
    }
    return this;
  }

  public JSONObject buildPayload() {
    PackageInfo pkg = AppUtils.getPackageInfo(Support.getContext().getPackageName());
    // Without package info for the app itself, the payload is an empty object.
    if (pkg == null) {
      return new JSONObject();
    }

    try {
      json
          .put("sdk", new JSONObject()
              .put("versionName", "2.10.1")
              .put("versionCode", 116)
          )
          .put("app", new JSONObject()
              .put("clientId", AccountManager.getInstance().getAppId())
              .put("pkgName", pkg.packageName)
              .put("versionName", pkg.versionName)
              .put("versionCode", pkg.versionCode)
          )
          .put("device", new JSONObject()
              .put("platform", "Android")
              .put("model", DeviceUtils.model)
              .put("version", DeviceUtils.release)
              .put("apiLevel", DeviceUtils.sdkInt)
              .put("carrier", getOperatorName())
              .put("mnc_now", String.valueOf(Md5Utils.md5Bytes(CarrierType.getSimOperator().getBytes())))
          );
      // The result has two top-level keys: ts with the current epoch milliseconds and kv with all
      // collected fields.
      return new JSONObject()
          .put("ts", System.currentTimeMillis())
          .put("kv", json);
    } catch (JSONException e) {
      // ignore.
    }
    return new JSONObject();
  }

  public void report() {
    ReportSender.send(getEventName(), buildPayload());
  }
}
