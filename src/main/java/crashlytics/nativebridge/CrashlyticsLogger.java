/*
 * Wraps android.util.Log with a fixed tag and a minimum level, which is INFO by default. A message
 * is written when its level is at or above that minimum, or when Log.isLoggable enables the tag at
 * that level. One static instance, tagged FirebaseCrashlytics, is shared through getLogger.
 */
package crashlytics.nativebridge;

import android.util.Log;

public class CrashlyticsLogger {
  final static CrashlyticsLogger logger = new CrashlyticsLogger("FirebaseCrashlytics");

  private final String tag;

  private int logLevel;

  public CrashlyticsLogger(String tag) {
    this.tag = tag;
    this.logLevel = Log.INFO;
  }

  private boolean isLoggable(int logLevel) {
    // With the INFO default, warn, error and info always pass. Debug and verbose pass only if
    // Log.isLoggable enables them for the tag.
    return this.logLevel <= logLevel || Log.isLoggable(tag, logLevel);
  }

  public static CrashlyticsLogger getLogger() {
    return logger;
  }

  public void debug(String message) {
    debug(message, null);
  }

  public void debug(String message, Throwable throwable) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, message, throwable);
    }
  }

  public void error(String message) {
    error(message, null);
  }

  public void error(String message, Throwable throwable) {
    if (isLoggable(Log.ERROR)) {
      Log.e(tag, message, throwable);
    }
  }

  public void info(String message) {
    info(message, null);
  }

  public void info(String message, Throwable throwable) {
    if (isLoggable(Log.INFO)) {
      Log.i(tag, message, throwable);
    }
  }

  public void verbose(String message) {
    verbose(message, null);
  }

  public void verbose(String message, Throwable throwable) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, message, throwable);
    }
  }

  public void warn(String message) {
    warn(message, null);
  }

  public void warn(String message, Throwable throwable) {
    if (isLoggable(Log.WARN)) {
      Log.w(tag, message, throwable);
    }
  }
}
