/*
 * Maps an AdPlatform constant to a lowercase name; any value outside the three cases, KUAISHOU
 * included, gives "other", and null throws NullPointerException.
 */
package com.elvatix.adunion.mapping;

import com.elvatix.adunion.h.platform.AdPlatform;

public final class PlatformNameResolver {

  public static String resolveName(String platform) {
    switch (platform) {
      case AdPlatform.GDT:
        return "guangdiantong";
      case AdPlatform.TOUTIAO:
        return "chuanshanjia";
      case AdPlatform.BAIDU:
        return "baidu";
      default:
        return "other";
    }
  }
}
