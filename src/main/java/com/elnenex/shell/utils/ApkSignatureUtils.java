/*
 * Reads identifying facts about the running app from a Context: the "Manifest-Digest" main
 * attribute of the installed APK's JAR manifest, an upper-case hex MD5 of the first signing
 * certificate, the current process name found by matching its pid, and the app label. The methods
 * share no state. The two digest methods print the stack trace of any failure and return an empty
 * string instead of throwing.
 */
package com.elnenex.shell.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public final class ApkSignatureUtils {
    public static String getManifestDigest(Context cx) {
        String ret = "";
        String path = cx.getApplicationInfo().sourceDir;
        // sourceDir is the path of the installed base APK, and try-with-resources closes the JAR
        // even when reading fails; an APK without a manifest makes getManifest return null, and
        // the resulting exception is caught so "" is returned.
        try (java.util.jar.JarFile jf = new java.util.jar.JarFile(path)) {
            java.util.jar.Attributes mainAttributes = jf.getManifest().getMainAttributes();
            // Absent attribute leaves ret as "".
            Object signedDigest = mainAttributes.getValue("Manifest-Digest");
            if (signedDigest != null) {
                ret = signedDigest.toString().trim();
            }
        } catch(Throwable tr) {
            tr.printStackTrace();
        }
        return ret;
    }

    public static String getSignatureMd5(Context cx) {
        String signatureStr = "";
        try {
            PackageManager pm = cx.getPackageManager();
            // GET_SIGNATURES is what fills packageInfo.signatures, the array md5Hex reads.
            PackageInfo packageInfo = pm.getPackageInfo(cx.getPackageName(), PackageManager.GET_SIGNATURES);
            signatureStr = md5Hex(packageInfo);
        } catch(Throwable tr) {
            tr.printStackTrace();
        }
        return signatureStr;
    }

    private static String md5Hex(PackageInfo packageInfo) {
        String signatureStr = "";
        try {
            // Only the first certificate is hashed; an empty or null array throws here and the
            // method returns "".
            Signature sig = packageInfo.signatures[0];
            MessageDigest h = MessageDigest.getInstance("MD5");
            byte[] md5 = h.digest(sig.toByteArray());
            // Convert the byte array to an upper-case hex string.
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[md5.length * 2];
            for (int j = 0; j < md5.length; j++) {
                // Masking maps the signed byte to 0..255, so byte -1 becomes 255 and is written as
                // "FF", high nibble first; 16 MD5 bytes give 32 characters.
                int v = md5[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            signatureStr = new String(hexChars);
        } catch(Throwable tr) {
            tr.printStackTrace();
        }
        return signatureStr;
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        // Reached when no listed process has this pid.
        return null;
    }

    public static String getAppLabel(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // A failed package lookup leaves ai null, so the label falls back to "(unknown)".
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        return applicationName;
    }
}
