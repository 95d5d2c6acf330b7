/*
 * Maps the integer action codes 1 through 7, the same codes AdActionDispatcher switches on, to
 * readable upper-case action names.
 */
package com.tapsdk.tapad;

public final class ActionNames {

  public static String nameOf(int action) {
    switch (action) {
      case 1:
        return "OPEN_APP";
      case 2:
        return "START_DOWNLOAD";
      case 3:
        return "RESUME_DOWNLOAD";
      case 4:
        return "INSTALL_APK";
      case 5:
        return "RETRY_DOWNLOAD";
      case 6:
        return "OPEN_DEEPLINK";
      case 7:
        return "NO_ACTION";
    }
    throw null;
  }
}
