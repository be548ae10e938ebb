/*
 * Exposes fixed identity values (tenant, app type, version, contract) to page JavaScript through
 * @JavascriptInterface methods. The WebView makes them callable once an instance is registered as
 * a JavaScript interface.
 */
package uy.dalmebex.app;

import android.webkit.JavascriptInterface;

public final class FRPPlatformBridge {
  public static final String TENANT_ID = "frp-main";
  public static final String APP_TYPE = "client";
  public static final String APP_VERSION = "1.0.78";
  public static final String CONTRACT_VERSION = "1.0";

  @JavascriptInterface public String tenantId() { return TENANT_ID; }
  @JavascriptInterface public String appType() { return APP_TYPE; }
  @JavascriptInterface public String appVersion() { return APP_VERSION; }
  @JavascriptInterface public String contractVersion() { return CONTRACT_VERSION; }
  /**
   * Builds the JSON by string concatenation, which stays valid only while the constants contain no
   * quotes or backslashes.
   */
  @JavascriptInterface public String identityJson() {
    return "{\"tenant_id\":\"" + TENANT_ID + "\",\"app\":\"" + APP_TYPE + "\",\"version\":\"" + APP_VERSION + "\",\"contract\":\"" + CONTRACT_VERSION + "\"}";
  }
}
