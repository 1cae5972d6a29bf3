package com.elvatix.adunion.mapping;

public final class PlatformCodeMapper {

  /**
   * Unlisted codes map to "10". A null code throws NullPointerException, because a String switch
   * dereferences its argument.
   */
  public static String mapCode(String platformCode) {
    switch (platformCode) {
      case "1":
        return "2";
      case "5":
        return "1";
      case "6":
        return "3";
      case "7":
        return "9";
      default:
        return "10";
    }
  }
}
