/*
 * Accessors for the files one native crash session exposes.
 */
package crashlytics.nativebridge;

import java.io.File;

public interface NativeCrashFiles {
  File getMinidumpFile();

  File getMetadataFile();

  File getSessionFile();

  File getAppFile();

  File getDeviceFile();

  File getOsFile();
}
