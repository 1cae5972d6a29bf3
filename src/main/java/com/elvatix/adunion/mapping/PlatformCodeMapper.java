/*
 * Maps an AdPlatform constant to a numeric code string, with "10" for any other platform; a null
 * code throws NullPointerException from the string switch.
 */
package com.elvatix.adunion.mapping;

import com.elvatix.adunion.h.platform.AdPlatform;

public final class PlatformCodeMapper {

  public static String mapCode(String platformCode) {
    switch (platformCode) {
      case AdPlatform.GDT:
        return "2";
      case AdPlatform.TOUTIAO:
        return "1";
      case AdPlatform.KUAISHOU:
        return "3";
      case AdPlatform.BAIDU:
        return "9";
      default:
        return "10";
    }
  }
}
