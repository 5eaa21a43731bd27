/*
 * Checks that the default uncaught-exception handler, installed by initCardboardInfo, writes a
 * crash log to external storage and kills the process. When storage is mounted, one file appears
 * in BrisatoSDK.Log. Its name carries the package, a timestamp and "_1.log". Its body starts with
 * time, API version and app version lines, followed by device fields and the stack trace. When
 * storage is not mounted, nothing is written and the reason is logged under tag "ccc".
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.os.Process;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashHandlerTest extends VRTestBase {
    private final File logDir = new File(Environment.getExternalStorageDirectory(), "BrisatoSDK.Log");

    /**
     * Runs initCardboardInfo first so the SDK handler is the default one, then calls it directly
     * instead of letting the exception really escape the test thread.
     */
    private static void crash() {
        BrisatoVR.initCardboardInfo(RuntimeEnvironment.getApplication());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheSdkLogAndEndsTheProcess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        crash();
        File[] logs = logDir.listFiles();
        assertEquals(1, logs.length);
        // The timestamp is four digits followed by five "_dd" pairs; group 1 captures all of it so
        // the log's Time line can be checked against the file name.
        Matcher name = Pattern.compile("com\\.brisato\\.example\\.crash-(\\d{4}(_\\d\\d){5})_1\\.log").matcher(logs[0].getName());
        assertTrue(logs[0].getName(), name.matches());
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The header must be in exactly this order, each line ending in a newline, with the
        // version constants filled in.
        assertTrue(log, log.startsWith("Time : " + name.group(1) + "\nApiVerInfo : ReleaseDate " + BrisatoVRApi.NVR_JAR_RELEASE_DATE
                + ", JarVersion " + BrisatoVRApi.NVR_JAR_VERSION + ", SDKVersion " + BrisatoVRApi.NVR_SDK_VERSION
                + "\nAppVerInfo : VersionName 1.0, VersionCode 1\n"));
        assertTrue(log, log.contains("\nMODEL=" + Build.MODEL + "\n"));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom\n\tat "));
        // The handler ends the process after writing, which Robolectric records instead of
        // actually killing it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withStorageNotMountedNothingIsWrittenAndTheReasonIsLogged() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        crash();
        // Not even the log directory is created when storage is unmounted.
        assertFalse(logDir.exists());
        assertTrue(ShadowLog.getLogsForTag("ccc").stream().anyMatch(l -> l.msg.endsWith("is not MEDIA_MOUNTED ! unmounted")));
    }
}
