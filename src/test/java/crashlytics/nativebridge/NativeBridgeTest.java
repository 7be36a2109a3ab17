/*
 * Robolectric tests of two crashlytics native-bridge classes. CrashlyticsLogger is one shared
 * instance that writes under the FirebaseCrashlytics tag. It always logs info and above, but logs
 * debug and verbose only when the platform reports that level loggable for the tag.
 * NoOpNativeCrashComponent accepts session writes and reports no crash data and no files for any
 * session id.
 */
package crashlytics.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * Gives the captured priorities in logging order, so each assertion checks both which calls
     * logged and their order.
     */
    private static List<Integer> loggedLevels() {
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().map(log -> log.type).collect(Collectors.toList());
    }

    @Test
    public void loggerLogsInfoAndUpAndDebugOnlyWhereThePlatformEnablesIt() {
        CrashlyticsLogger logger = CrashlyticsLogger.getLogger();
        assertSame(logger, CrashlyticsLogger.getLogger());
        logger.verbose("v");
        logger.debug("d");
        logger.info("i");
        logger.warn("w");
        logger.error("e", new IllegalStateException());
        assertEquals(List.of(Log.INFO, Log.WARN, Log.ERROR), loggedLevels());

        ShadowLog.clear();
        // Making the tag loggable from DEBUG lets debug through while verbose stays filtered out.
        ShadowLog.setLoggable("FirebaseCrashlytics", Log.DEBUG);
        logger.verbose("v");
        logger.debug("d");
        assertEquals(List.of(Log.DEBUG), loggedLevels());
    }

    @Test
    public void noOpComponentRecordsNothing() {
        NativeCrashComponent crashes = new NoOpNativeCrashComponent();
        crashes.openSession("s1", 35, "1.0", 1, 1L, 2L, false, 0, "/tmp", "/files");
        crashes.writeSessionApp("s1", "com.taldetix.meteodrome", "1", "1.0", "uuid", 0, null);
        crashes.writeBeginSession("s1", "generator", 0L);
        crashes.writeSessionOs("s1", "15", "V", false);
        // An id that was opened and one never seen must give the same empty answers.
        for (String id : new String[] {"s1", "never-opened"}) {
            assertFalse(crashes.hasCrashDataForSession(id));
            assertFalse(crashes.hasNativeSession(id));
            // getSessionFiles must still return an object, since the calls below would fail on
            // null; every file in it is null.
            NativeCrashFiles files = crashes.getSessionFiles(id);
            assertNull(files.getMinidumpFile());
            assertNull(files.getMetadataFile());
            assertNull(files.getSessionFile());
            assertNull(files.getAppFile());
            assertNull(files.getDeviceFile());
            assertNull(files.getOsFile());
            assertFalse(crashes.finalizeSession(id));
        }
    }
}
