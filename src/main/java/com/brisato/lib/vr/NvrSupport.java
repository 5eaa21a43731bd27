/*
 * Holds process-wide NVR state flags and decides whether NVR features may be used. readSdkKey
 * copies a key from the launching activity's intent into this class and into DATBuilder.
 * getNVRState accepts the run if the NVRUtils OS check passes, if that key equals the MD5 hex of
 * the modulus text of the app's first signing certificate's public key, or if a fixed marker file
 * exists on external storage. hasNvrComponent checks whether the app's own package declares a MAIN
 * entry in the NVR intent category.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.brisato.lib.vr.engine.DATBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

final class NvrSupport {
    public static boolean nvrAvailable = false;
    public static boolean nvrChecked = false;
    public static boolean nvrEnabled = false;
    public static TRACKER trackerSource = TRACKER.ORIGIN;
    private static String sdkKey = "";

    static void readSdkKey(Activity activity) {
        if (activity != null) {
            // Each call overwrites any earlier key; an absent extra stores null.
            String readKey = activity.getIntent().getStringExtra("brisato_vr_sdk");
            sdkKey = readKey;
            DATBuilder.value = readKey;
        }
    }

    static boolean hasNvrComponent(Context context) {

        boolean found = false;
        if (context != null) {
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.addCategory("com.brisato.intent.category.NVR");
            intent.setPackage(context.getPackageName());
            // Activity contexts query activities and other contexts query services, in both cases
            // only within this package.
            List<ResolveInfo> resolveInfos = (context instanceof Activity ? context.getPackageManager().queryIntentActivities(intent, 0) : context.getPackageManager().queryIntentServices(intent, 0));
            found = resolveInfos != null && resolveInfos.size() > 0;
        }
        return found;
    }

    static String getChecker(Context context) {

        if (context == null) {
            return null;
        }
        try {
            // Only the first signature is used. Any exception, such as a lookup failure or an
            // empty signature array, is logged and yields null.
            return md5(getPublicSig(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray()));
        } catch (Exception e) {
            Logger.error(e.toString());
            return null;
        }
    }

    static boolean getNVRState(Context context) {

        // The checks short-circuit in order, so the signature digest is computed only when the OS
        // check fails, and the file is probed only when both earlier checks fail.
        return NVRUtils.isBrisatoOS() ||
                TextUtils.equals(sdkKey, getChecker(context)) ||
                (new File(Environment.getExternalStorageDirectory() + "/usr/data/com.brisato/922169d4a8d08ca1b6a7d392bbdd6863")).exists();
    }

    private static String getPublicSig(byte[] sigBytes) {
        if (sigBytes == null) {
            return null;
        }
        try {
            String sig = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(sigBytes))).getPublicKey().toString();
            // This parses the key's toString text. For example, "modulus: ab,cd public exponent:
            // 3" splits into ": ab,cd public exponent: 3", which loses its first character, is cut
            // before "public", has its commas removed and is trimmed, giving "abcd". Text without
            // "modulus" is returned whole.
            String[] splits = sig.split("modulus");
            // replace("\\n", "") removes a literal backslash followed by n, not a newline
            // character.
            return splits.length > 1 ? splits[1].replace("\\n", "").substring(1).trim().split("public")[0].replace("\\n", "").replace(",", "").trim() : sig;
        } catch (CertificateException e2) {
            e2.printStackTrace();
            Logger.error(e2.toString());
            return null;
        }
    }

    // MD5 摘要，返回十六进制字符串
    private static String md5(String input) {
        if (input == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset.
            digest.update(input.getBytes());
            byte[] bytes = digest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two lowercase hex digits, with 0x0A padded from "a" to "0a",
                // so the 16-byte digest always yields 32 characters.
                String str = Integer.toHexString(0xFF & bytes[i]);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                buffer.append(str);
            }
            String str = buffer.toString();
            return str;
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e.toString());
            e.printStackTrace();
        }
        // This is reached only when the MD5 algorithm is unavailable.
        return "-1";
    }
}
