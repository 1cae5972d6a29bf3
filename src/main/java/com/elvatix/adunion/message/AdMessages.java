/*
 * Builds the error texts that banner ads pass to their listeners for throttling, a missing SDK
 * class and load failures.
 */
package com.elvatix.adunion.message;

public class AdMessages {

  public static String frequencyLimitMessage(long frequencyLimit) {
    return String
        .format("Ad requests are too frequent. Please wait %d millisecond before requesting",
            frequencyLimit);
  }

  public static String sdkNotFoundMessage(String sdkClassNmae) {
    return "Can not find target platform sdk. The class name is " + sdkClassNmae;
  }

  public static String loadFailedMessage(String prefix, int errorCode, String errorMessage) {
    // An errorCode of -1 leaves the code out, so loadFailedWithoutCode("Banner", "x") yields
    // "Banner ad load failed, message = x"; any other code, such as 5, adds "error code = 5".
    String msg =
        errorCode == -1 ? String.format(" ad load failed, message = %s", errorMessage)
            : String.format(" ad load failed, error code = %d, message = %s", errorCode,
                errorMessage);
    return prefix + msg;
  }

  public static String loadFailedWithoutCode(String prefix, String errorMessage) {
    return loadFailedMessage(prefix, -1, errorMessage);
  }
}
