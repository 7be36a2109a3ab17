/*
 * Implements the native crash component with no behaviour. Every query returns false, every open
 * or write does nothing, and getSessionFiles hands back one shared holder whose getters all return
 * null. Callers get a component that records nothing while keeping the same call shape as a
 * working one.
 */
package crashlytics.nativebridge;

import java.io.File;

public final class NoOpNativeCrashComponent implements NativeCrashComponent {
  /**
   * One instance is shared for every session id, so getSessionFiles itself never returns null and
   * never allocates.
   */
  private static final NativeCrashFiles noOpFiles = new NoOpNativeCrashFiles();

  /**
   * Reports no crash data for any id, as nothing is recorded.
   */
  @Override
  public boolean hasCrashDataForSession(String sessionId) {
    return false;
  }

  @Override
  public boolean hasNativeSession(String sessionId) {
    return false;
  }

  @Override
  public NativeCrashFiles getSessionFiles(String sessionId) {
    return noOpFiles;
  }

  @Override
  public void openSession(
      String sessionId,
      int apiLevel,
      String version,
      int architecture,
      long buildIdLow,
      long buildIdHigh,
      boolean internalBuild,
      int source,
      String tempPath,
      String filesDirPath) {}

  @Override
  public boolean finalizeSession(String sessionId) {
    // Reports that finalizing did not happen, since no session is ever opened.
    return false;
  }

  @Override
  public void writeSessionApp(
      String sessionId,
      String packageName,
      String versionCode,
      String versionName,
      String installUuid,
      int deliveryMechanism,
      String unityVersion) {}

  @Override
  public void writeBeginSession(String sessionId, String generator, long startedAtSeconds) {}

  @Override
  public void writeSessionOs(
      String sessionId, String osRelease, String osCodeName, boolean isSandboxed) {}

  /**
   * Every getter returns null, so callers must check each file before using it.
   */
  private static final class NoOpNativeCrashFiles implements NativeCrashFiles {
    @Override
    public File getMinidumpFile() {
      return null;
    }

    @Override
    public File getMetadataFile() {
      return null;
    }

    @Override
    public File getSessionFile() {
      return null;
    }

    @Override
    public File getAppFile() {
      return null;
    }

    @Override
    public File getDeviceFile() {
      return null;
    }

    @Override
    public File getOsFile() {
      return null;
    }
  }
}
