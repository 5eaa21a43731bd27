// Stand-in for the data provider's client helper (outside code), from the SDK's calls.
package com.dlodlo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * The MD5, as 32 lower-case hex digits, of the app's first signing certificate; null when the
     * app has none.
     */
    public static String getMd5String(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
