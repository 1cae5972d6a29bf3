package com.elvatix.adunion.mapping;

public final class PlatformNameResolver {

  /**
   * Codes other than "1", "5" and "7" resolve to "other". A null code throws NullPointerException.
   */
  public static String resolveName(String platform) {
    switch (platform) {
      case "1":
        return "guangdiantong";
      case "5":
        return "chuanshanjia";
      case "7":
        return "baidu";
      default:
        return "other";
    }
  }
}
