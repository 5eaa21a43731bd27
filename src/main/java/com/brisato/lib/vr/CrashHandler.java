/*
 * Handles an uncaught exception by gathering the SDK version constants, the app's package version,
 * the static fields of android.os.Build and the stack trace. It logs the trace and, when external
 * storage is mounted, appends all of it to a timestamped file in a log directory on that storage.
 * It then waits two seconds and kills its own process, so the app never resumes after an exception
 * reaches this handler. The context given to the constructor supplies the package name and the
 * package manager lookups.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static String TAG = "ccc";
    private Context context;
    /**
     * The pattern yields only digits and underscores, so the timestamp can go straight into a file
     * name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
    /**
     * Incremented once per handled exception and appended to the file name, so two crashes
     * formatted in the same second still get different files.
     */
    private int id = 0;

    public CrashHandler(Context context) {
        this.context = context;
    }

    /**
     * Reflects over Build's declared fields, skips instance fields and emits one "name=value" line
     * per static field.
     */
    private static String collectBuildInfo() {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Field field : Build.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                String name = field.getName();
                // get(null) works only for static fields, hence the filter above. A null value
                // throws here; the catch below then ends the loop, and the method returns the
                // lines gathered so far.
                String value = field.get(null).toString();
                stringBuffer.append(name).append("=").append(value);
                stringBuffer.append("\n");
            }
        } catch (Exception e) {
            Log.e(TAG, "error : ", e);
        }
        return stringBuffer.toString();
    }

    /**
     * On any failure, such as a package-manager lookup error, this returns a fixed fallback string
     * instead of throwing, so the crash report is still built.
     */
    private String getAppVersionInfo() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            return "AppVerInfo : VersionName " + packageInfo.versionName + ", VersionCode " + packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return "版本号未知";
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        final String appLine;
        final String build_info;
        final String error_info;
        // Bumped before the file name is built, so the first crash in a process writes a file
        // ending in "_1.log".
        this.id++;
        System.out.println(">>>>>>>>>> 程序出错，请查看 sdcard/BrisatoSDK.Log目录下log文件... ");
        final String pkgName = this.context.getPackageName();
        appLine = String.format(Locale.getDefault(), "ApiVerInfo : ReleaseDate %d, JarVersion %d, SDKVersion %d", BrisatoVRApi.NVR_JAR_RELEASE_DATE, BrisatoVRApi.NVR_JAR_VERSION, BrisatoVRApi.NVR_SDK_VERSION);
        final String app_info = this.getAppVersionInfo();
        build_info = CrashHandler.collectBuildInfo();
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        // The trace is rendered into an in-memory string through the StringWriter; closing the
        // PrintWriter flushes it first.
        ex.printStackTrace(printWriter);
        printWriter.close();

        error_info = stringWriter.toString();
        Log.e(TAG, ">>>>>>>>>> " + error_info);
        // only write the log file when external storage is mounted
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/BrisatoSDK.Log");
            // The result is ignored: an existing directory is fine, and a directory that cannot be
            // created makes the stream below throw FileNotFoundException, which is caught and
            // logged.
            file.mkdir();
            long currentTimeMillis = Calendar.getInstance().getTime().getTime();
            String curTime = dateFormat.format(currentTimeMillis);
            // The name is the package, then ".crash-", the formatted time, "_", the counter and
            // ".log".
            File file2 = new File(file.getAbsolutePath(), pkgName + ".crash-" + curTime + "_" + id + ".log");
            try {
                // The stream opens in append mode, so a name that already exists gets this report
                // added at its end.
                FileOutputStream fileOutputStream = new FileOutputStream(file2, true);
                fileOutputStream.write(("Time : " + curTime + "\n").getBytes());
                fileOutputStream.write((appLine + "\n").getBytes());
                fileOutputStream.write((app_info + "\n").getBytes());
                // build_info already ends each entry with a newline, so no separator is added
                // before the stack trace.
                fileOutputStream.write(build_info.getBytes());
                fileOutputStream.write(error_info.getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "error : ", e);
            } catch (IOException e) {
                Log.e(TAG, "error : ", e);
            }
        } else {
            Log.e(TAG, "write error log failed , getExternalStorageState is not MEDIA_MOUNTED ! " + Environment.getExternalStorageState());
        }
        try {
            // An interrupt during the pause is only logged; the process is still killed
            // afterwards.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.e(TAG, "error : ", e);
        }
        // The process ends here, and nothing in this method passes the exception on to any other
        // handler.
        Process.killProcess(Process.myPid());
    }
}
