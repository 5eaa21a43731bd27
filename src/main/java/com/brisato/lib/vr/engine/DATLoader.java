/*
 * Parses a comma-separated list of decimal byte values into a byte array kept in static state, and
 * separately reports whether a platform, signing-certificate or marker-file check passes.
 * startLoadDAT calls start, which creates mBuilder and then a ChunkWriteThread whose constructor
 * parses the text in parallel chunks and writes them into mBuilder.writer. waitFinish then copies
 * the builder's bytes into mDAT, and stop closes the writer. getDAT, stop and waitFinish
 * dereference mBuilder unchecked, so start must have run first.
 */
package com.brisato.lib.vr.engine;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.NVRUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DATLoader {
    static DATBuilder mBuilder;
    static byte[] mDAT;
    static ChunkWriteThread mThread;

    static boolean isRun = false;

    /**
     * True when a marker file exists at a fixed path under external storage.
     */
    static boolean checkDebugFile() {
        return new File(Environment.getExternalStorageDirectory() + "/usr/data/com.brisato/922169d4a8d08ca1b6a7d392bbdd6863").exists();
    }

    /**
     * Hashes the modulus text of the app's first signing certificate; 64 is
     * PackageManager.GET_SIGNATURES. Any exception, such as a missing package or an empty
     * signatures array, leaves the result null.
     */
    static String getChecker(Context context) {
        String str = null;
        if (context != null) {
            String packageName = context.getPackageName();
            try {
                str = md5(getPublicSig(context.getPackageManager().getPackageInfo(packageName, 64).signatures[0].toByteArray()));
            } catch (Exception e) {
            }
        }
        return str;
    }

    /**
     * Fills mDAT from the builder on the first call only; later calls return the cached array.
     */
    public static byte[] getDAT() {
        if (mDAT == null) {
            mDAT = mBuilder.getData();
        }
        return mDAT;
    }

    /**
     * Checks run in order and stop at the first success: platform OS, then checker hash equal to
     * DATBuilder.value, then the marker file.
     */
    static boolean getNVRState(Context context) {
        if (NVRUtils.isBrisatoOS()) {
            return true;
        }
        if (TextUtils.equals(DATBuilder.value, getChecker(context))) {
            return true;
        }
        if (checkDebugFile()) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the text after "modulus", drops its first character, cuts it before "public", and
     * removes literal backslash-n pairs and commas, so ": 00ab,cd public exponent" becomes
     * "00abcd". If the key text has no "modulus", it is returned whole.
     */
    private static String getPublicSig(byte[] bArr) {
        if (bArr == null) {
            return null;
        }
        String str;
        try {
            X509Certificate x509Certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(bArr));
            str = x509Certificate.getPublicKey().toString();
            String[] split = str.split("modulus");
            if (split.length > 1) {
                str = split[1];
                str = str.replace("\\n", "");
                str = str.substring(1).trim();
                split = str.split("public");
                str = split[0];
                str = str.replace("\\n", "");
                return str.replace(",", "").trim();
            }
        } catch (CertificateException e22) {
            e22.printStackTrace();
            Logger.error(e22.toString());
            str = null;
        }
        return str;
    }

    /**
     * Each digest byte is masked with 255 so negative bytes map to 128-255, then padded to two hex
     * digits: -1 gives "ff" and 5 gives "05", for 32 lowercase digits in all. The string is
     * encoded with the platform default charset.
     */
    static final String md5(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes());
            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : digest) {
                String toHexString = Integer.toHexString(b & 255);
                while (toHexString.length() < 2) {
                    toHexString = "0" + toHexString;
                }
                stringBuffer.append(toHexString);
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * mBuilder is assigned before the ChunkWriteThread is built, because that constructor writes
     * into mBuilder.writer.
     */
    static void start(String str) {
        mBuilder = new DATBuilder();
        isRun = true;
        mThread = new ChunkWriteThread(str);
        mThread.start();
    }

    /**
     * Loads only while mDAT is null, so later calls reuse the first result; never returns null.
     */
    static byte[] startLoadDAT(String str) {
        if (mDAT == null) {
            start(str);
            waitFinish();
            stop();
        }
        if (mDAT == null) {
            return new byte[0];
        }
        return mDAT;
    }

    /**
     * The writer is set to null after closing, so the writer != null checks skip any later write.
     */
    static void stop() {
        isRun = false;
        if (mThread != null && mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mThread = null;
            }
        }
        if (mBuilder.writer != null) {
            try {
                mBuilder.writer.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                mBuilder.writer = null;
            }
        }
    }

    /**
     * On the startLoadDAT path every chunk was already written while the thread was being
     * constructed, so the snapshot below holds the full data.
     */
    static void waitFinish() {
        if (mThread != null && mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mThread = null;
        mDAT = mBuilder.getData();
    }

    static final class ByteParseThread extends Thread {
        byte[] data;
        private String[] texts;

        /**
         * Entries must be plain decimal values in -128..127 with no spaces; otherwise
         * Byte.parseByte throws, the thread ends, and that entry and the rest of the chunk stay 0.
         */
        public ByteParseThread(String[] strArr) {
            super("thread-dat-data");
            this.data = new byte[strArr.length];
            this.texts = strArr;
        }

        @Override
        public final void run() {
            int length = this.texts.length;
            for (int i = 0; i < length; i++) {
                this.data[i] = Byte.parseByte(this.texts[i]);
            }
        }
    }

    static final class ChunkWriteThread extends Thread {
        private List threads;

        /**
         * All parsing and writing happen here on the constructing thread; run is not overridden,
         * so starting the thread adds no work.
         */
        public ChunkWriteThread(String str) {
            super("thread-dat");
            this.threads = new ArrayList();
            String[] toBytes = str.split(",");
            int length = toBytes.length;
            // Chunks hold at most 2000 entries, each parsed on its own thread: 4500 entries give
            // [0,2000), [2000,4000) and [4000,4500).
            for (int i = 0; i < length; i += 2000) {
                int i2 = i + 2000;
                if (i2 > toBytes.length) {
                    i2 = toBytes.length;
                }
                String[] copyOfRange = Arrays.copyOfRange(toBytes, i, i2);
                ByteParseThread parseThread = new ByteParseThread(copyOfRange);
                this.threads.add(parseThread);
                parseThread.start();
            }
            int size = this.threads.size();
            // Joining and writing in list order keeps the output in input order whichever worker
            // finishes first; after an interrupted join that chunk is still written as it stands.
            for (int i3 = 0; i3 < size; i3++) {
                if (((ByteParseThread) this.threads.get(i3)).isAlive()) {
                    try {
                        ((ByteParseThread) this.threads.get(i3)).join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mBuilder.writer != null) {
                    try {
                        mBuilder.writer.write(((ByteParseThread) this.threads.get(i3)).data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
