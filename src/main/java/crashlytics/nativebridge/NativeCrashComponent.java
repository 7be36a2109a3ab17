/*
 * Declares operations keyed by a session id: opening a native crash session, and writing its
 * begin, app and OS details. It also covers finalizing the session, asking whether crash data or a
 * native session exists, and getting the files that belong to it.
 */
package crashlytics.nativebridge;

public interface NativeCrashComponent {
  boolean hasCrashDataForSession(String sessionId);

  boolean hasNativeSession(String sessionId);

  NativeCrashFiles getSessionFiles(String sessionId);

  void openSession(
      String sessionId,
      int apiLevel,
      String version,
      int architecture,
      long buildIdLow,
      long buildIdHigh,
      boolean internalBuild,
      int source,
      String tempPath,
      String filesDirPath);

  boolean finalizeSession(String sessionId);

  void writeSessionApp(
      String sessionId,
      String packageName,
      String versionCode,
      String versionName,
      String installUuid,
      int deliveryMechanism,
      String unityVersion);

  void writeBeginSession(String sessionId, String generator, long startedAtSeconds);

  void writeSessionOs(
      String sessionId, String osRelease, String osCodeName, boolean isSandboxed);
}
