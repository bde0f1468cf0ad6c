/*
 * Static helpers for an Android app. They cover size and unit formatting, package install and
 * uninstall, MD5 hashing, file and stream I/O, JSON and list conversion, zip extraction, and
 * intents that open other apps or settings screens. Many methods catch their own failures and
 * return a default such as false, null, "" or 0. readAllBytes, readFileBytes, writeFileBytes and
 * downloadFile instead pass IOException to the caller. getDeviceInfo builds one cached DeviceInfo
 * from getCpuHardware, is64BitCpu and the version getters. toHexString and getSignatureMd5 feed
 * getPackageSignature and isTrustedPackage, and md5OfFile checks what downloadFile wrote.
 */
package com.elnenex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.core.Bootstrap;
import com.elnenex.model.DeviceInfo;
import com.elnenex.model.X8DataModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public final class AppUtils {
    /**
     * Multiplies by the display density factor without rounding; with density 2.0, 16 dp gives
     * 32.0 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // 转化大小
    public static String formatSize(long byteCount) {
        // Zero is handled apart because log(0) is negative infinity, which would not give a usable
        // index into units.
        String result = "0B";

        if (byteCount != 0) {
            String units[] = {"B", "K", "M", "G", "T", "P", "E", "Z", "Y"};

            // digitGroups is the whole part of log base 1024. For 1536 bytes, log1024(1536) is
            // about 1.06, which floors to 1. A negative count makes the log NaN, which casts to 0,
            // so the value prints in B.
            int digitGroups = (int) Math.floor(Math.log(byteCount)
                    / Math.log(1024));

            // For 1536 bytes, 1536 / 1024^1 = 1.5, giving "1.50K". String.format uses the default
            // locale, so the decimal separator can be a comma.
            result = String.format("%.2f%s", byteCount / Math.pow(1024, digitGroups),
                    units[digitGroups]);
        }

        return result;
    }

    public static void launchApp(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage yields no launchable intent for a package that is not
            // installed or has no launcher activity. The failure that follows is caught and only
            // printed, so the caller gets no signal.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public static boolean isValidEmail(String emailStr) {
        Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher m = p.matcher(emailStr);
        return m.matches();
    }

    /**
     * Process-wide cache filled by the first getDeviceInfo call; every later call returns this
     * same instance.
     */
    static private DeviceInfo deviceInfo = null;

    /**
     * Synchronized on the class, so two threads making the first call cannot create two uuids or
     * two DeviceInfo objects.
     */
    synchronized public static DeviceInfo getDeviceInfo(Context app) {
        // The uuid is read from the private preferences file "uuid" on every call, even after
        // deviceInfo is cached. It is generated once and then reused until the app's data is
        // cleared.
        SharedPreferences pref = app.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", "");

        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // commit() writes synchronously, so the new id is stored before it is placed in
            // DeviceInfo.
            pref.edit().putString("uuid", uuid).commit();
        }

        // Only the first call fills the fields, so every value read here, including those from
        // Bootstrap, is frozen at that moment.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.uuid = uuid;
            deviceInfo.osInfo = "Android " + Build.VERSION.RELEASE + " " + Build.DISPLAY + " " + Build.VERSION.SDK_INT;
            deviceInfo.brand = Build.BRAND;
            deviceInfo.model = Build.MODEL;
            deviceInfo.fingerprint = Build.FINGERPRINT;
            deviceInfo.cpuHardware = AppUtils.getCpuHardware();
            deviceInfo.versionCode = AppUtils.getVersionCode(app);
            deviceInfo.versionName = AppUtils.getVersionName(app);
            deviceInfo.cpuBits = AppUtils.is64BitCpu() ? "64" : "32";
            deviceInfo.channel = "gw";
            deviceInfo.envId = Bootstrap.getEnvId();
            deviceInfo.envVersion = Bootstrap.getEnvVersion();
            deviceInfo.envName = Bootstrap.getEnvName();
            deviceInfo.envType = Bootstrap.getEnvType();

            // readyId and readyVersion are set only if the environment is ready during the first
            // call. Because the object is cached, they stay unset even if it becomes ready later.
            if (Bootstrap.isEnvReady(app)) {
                deviceInfo.readyId = Bootstrap.getReadyId();
                deviceInfo.readyVersion = Bootstrap.getReadyVersion();
            }
        }

        return deviceInfo;
    }


    /////////////////////////////////////////////////////////////////////////////
    //
    // File/Stream
    //
    ///////////////////////////////////////////////////////////////////////////

    public static void closeQuietly(Closeable closable) {
        // Null is skipped and any Throwable from close() is swallowed, so it can sit in finally
        // blocks without replacing an exception already in flight.
        if (closable != null) {
            try {
                closable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean copyFile(File src, File dst) {
        boolean status = false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            // The bytes go into a sibling file named dst's path plus ".tmp", which is then renamed
            // onto dst. dst is replaced in one rename step rather than written in place.
            File tmp = new File(dst.getAbsolutePath() + ".tmp");
            outStream = new FileOutputStream(tmp);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // transferTo moves the whole source, from offset 0 to its current size, directly
            // between the two channels.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            tmp.renameTo(dst);
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inStream);
            closeQuietly(outStream);
        }
        return status;
    }


    public static void installApk(Activity activity, String filePath)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri file = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filePath));
                intent.setDataAndType(file, "application/vnd.android.package-archive");
                // The installer reads the APK through the content URI, which it may only do with
                // this grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 101 lets the activity's onActivityResult recognise the installer
                // returning.
                activity.startActivityForResult(intent, 101);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                activity.startActivityForResult(intent, 101);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public static void uninstallApp(Activity activity, String packageName) {
        try {
            // The "package:" URI names the app to remove. Its result arrives under request code
            // 100, the same code openAppSettings uses, so the two cannot be told apart by code.
            Uri packageURI = Uri.parse("package:" + packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            activity.startActivityForResult(uninstallIntent, 100);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    // 检查存储空间
    @SuppressWarnings("deprecation")
    public static long getAvailableStorage() {
        // Measures the primary external storage volume, not the app's internal storage.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Both counts are stored as long before multiplying. 4096-byte blocks times 1,000,000 free
        // blocks gives 4,096,000,000, which would not fit in an int.
        return blockSize * availableBlocks;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 asks only for basic info. NameNotFoundException, or any other Throwable, is
            // read as "not installed".
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static long getPackageSize(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // sourceDir is the base APK, so only that file's length is returned. 0 on failure
            // looks the same as an empty file.
            File file = new File(packageInfo.applicationInfo.sourceDir);
            return file.length();
        } catch (Throwable e) {
            return 0;
        }
    }

    // 打开存储管理使用情况
    public static void openStorageSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            activity.startActivityForResult(intent, 0);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public static void openAppSettings(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
            // and the recents list. Because of NEW_TASK, the platform delivers RESULT_CANCELED for
            // request code 100 at once rather than when the user leaves settings.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivityForResult(intent, 100);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public static String getPackageSignature(Context context, String packageName) {
        try {
            // GET_SIGNATURES is required; without it, info.signatures is null and getSignatureMd5
            // returns "". The result is the uppercase hex MD5 of the first signature, or "" when
            // the package is missing.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return getSignatureMd5(info);
        } catch (Throwable thr) {
            thr.printStackTrace();
            return "";
        }
    }

    private static String getSignatureMd5(PackageInfo info) {
        String result = "";

        try {
            Signature[] signs = info.signatures;
            // Only the first certificate is hashed. A null or empty signatures array throws here,
            // and the method returns "".
            Signature sign = signs[0];
            MessageDigest complete = java.security.MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, which toHexString turns into 32 uppercase hex characters.
            result = toHexString(complete.digest(sign.toByteArray()));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getStringMd5(String content) {
        String result = "";

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so equal
            // text hashes equal only under the same encoding. Null content throws inside the try
            // and gives "".
            result = toHexString(digest.digest(content.getBytes()));
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        return result;
    }

    public static String getBytesMd5(byte[] content) {
        String result = "";

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // Null content throws inside the try here too, so the result is "".
            result = toHexString(digest.digest(content));
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so the output is twice as
     * long as the input.
     */
    private static String toHexString(byte[] b) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            byte temp = b[i];
            // The mask is needed because >> keeps the sign. Byte 0xAB is -85, and -85 >> 4 is -6;
            // -6 & 0x0F is 10, giving 'A'. The low nibble, 0xAB & 0x0F, is 11, giving 'B', so the
            // pair is "AB".
            chars[i * 2] = hexDigits[temp >> 4 & 0x0F];
            chars[i * 2 + 1] = hexDigits[temp & 0x0F];
        }

        return new String(chars);
    }

    // 壳应用 ProxyApplication 直接视为可信，否则比对签名 MD5
    public static boolean isTrustedPackage(PackageInfo info) {
        // Compares against applicationInfo.className, the Application subclass the package
        // declares. A match returns true without looking at signatures. info.applicationInfo must
        // not be null.
        String device_package_name = "com.elnenex.shell.ProxyApplication";

        if (device_package_name.equals(info.applicationInfo.className))
            return true;

        // getSignatureMd5 produces uppercase hex and equals is case-sensitive, so this constant
        // has to stay uppercase to match. An empty result from a failed hash never matches.
        String my_signature = "08C424D49777D5A45AFB89A06DA6F798";
        String pkg_signature = getSignatureMd5(info);

        return my_signature.equals(pkg_signature);
    }

    /**
     * The caller's stream is closed in finally whether reading succeeds or fails, so it must not
     * be reused. Read errors still reach the caller as IOException.
     */
    public static byte[] readAllBytes(InputStream inStream) throws IOException {
        try {
            // Reads 1 KB at a time until read returns -1, so the whole content ends up in memory.
            byte[] buffer = new byte[1024];  // buffer size, adjust as needed
            int c = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((c = inStream.read(buffer)) != -1) {
                output.write(buffer, 0, c);
            }
            return output.toByteArray();
        } finally {
            closeQuietly(inStream);
        }
    }

    /**
     * Opens the path itself and otherwise behaves like readAllBytes. A missing file throws
     * FileNotFoundException to the caller.
     */
    public static byte[] readFileBytes(String filePath) throws IOException {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];  // buffer size, adjust as needed
            int c = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((c = inStream.read(buffer)) != -1) {
                output.write(buffer, 0, c);
            }
            return output.toByteArray();
        } finally {
            closeQuietly(inStream);
        }
    }

    public static void writeFileBytes(String filePath, byte[] content) throws IOException {
        FileOutputStream fos = null;
        try {
            // Creates or truncates the file, so old content is gone even if the write then fails.
            fos = new FileOutputStream(filePath);
            fos.write(content);
        } finally {
            closeQuietly(fos);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // JSON/List
    //
    ///////////////////////////////////////////////////////////////////////////

    public static void jsonArrayToList(JSONArray arr, List list) throws JSONException {
        // getString turns numbers and booleans into their text, so the list receives strings. A
        // null array leaves the list unchanged.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        }
    }

    public static void listToJsonArray(List list, JSONArray arr) throws JSONException {
        if (isListEmpty(list) == false) {
            for (int i = 0; i < list.size(); i++) {
                // put(i, ...) sets index i rather than appending, so entries already in arr at
                // those indices are overwritten. A null or empty list leaves arr untouched.
                arr.put(i, list.get(i));
            }
        }
    }

    /**
     * Each element is cast to String, so a non-String element throws ClassCastException, while a
     * null element appends "null". ["a","b","c"] with "," gives "a,b,c", and an empty list gives
     * "".
     */
    public static String joinList(List list, String delim) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append((String) list.get(i));
            if (i != list.size() - 1) {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    /**
     * delim is a regular expression, so "." or "|" must be escaped. Trailing empty parts are
     * dropped: "a,b,," split on "," gives [a, b].
     */
    public static List splitToList(String str, String delim) {
        if (TextUtils.isEmpty(str)) {
            // Null or empty input gives a new modifiable ArrayList. Arrays.asList below returns a
            // fixed-size list whose add and remove throw UnsupportedOperationException.
            return new ArrayList();
        } else {
            return Arrays.asList(str.split(delim));
        }
    }

    public static byte[] serialize(Serializable obj) {
        // Null input and an IOException both return null, so the result alone does not show which
        // happened.
        if (obj == null) return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(buffer);
            out.writeObject(obj);
            out.flush();
            // toByteArray is called after flush, so data still buffered in the object stream is
            // included.
            return buffer.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            closeQuietly(buffer);
        }
    }

    /**
     * Every Exception is caught, so null data, a truncated or corrupt stream, and a class missing
     * from the classpath all return null.
     */
    public static Serializable deserialize(byte[] data) {
        ByteArrayInputStream in = null;

        try {
            in = new ByteArrayInputStream(data);
            ObjectInputStream is = new ObjectInputStream(in);
            return (Serializable) is.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * isDestroyed exists only from API 17. The version test before && keeps it from being called
     * on older releases, where only null and isFinishing are checked.
     */
    public static boolean isActivityDead(Activity activity) {
        return activity == null ||
                activity.isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static boolean saveBitmap(File file, Bitmap bm) {
        boolean status = false;
        FileOutputStream ostream = null;
        try {
            ostream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output. status becomes
            // true once compress returns without throwing.
            bm.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ostream);
        }
        return status;
    }

    // 删除文件夹，返回删除的文件和目录数
    // 如果是文件返回 -1
    public static int deleteDirectoryCount(File root) {
        // Each deleted file and directory is counted, root included. A non-directory root returns
        // -1. An empty directory returns 1, or 0 if it cannot be removed.
        int deleteCount = 0;

        if (root.isDirectory()) {

            //空文件夹才直接删除
            if (root.listFiles().length == 0) {

                if (root.delete()) {
                    deleteCount += 1;
                }

            } else if (root.listFiles().length > 0) {//目录下有文件时

                // Each pass starts at root, deletes plain files at the current level and descends
                // into the first subdirectory found. A directory is deleted once emptied, and the
                // walk restarts from root until root is gone. With root holding file a and
                // directory d containing file b, a, b, d and root are each counted once, so the
                // result is 4 in either listing order.
                while (true) {
                    File[] files = root.listFiles();
                    File path = root;

                    // 当前目录删不掉时，继续处理已深入的子目录
                    do {
                        // break exits the for loop right after descending, so later siblings at
                        // that level wait for a later pass. The do-while then retries with files
                        // pointing into the subdirectory just entered.
                        for (File file : files) {
                            if (file.isDirectory()) {
                                files = file.listFiles();
                                path = file;
                                break;
                            } else {
                                if (file.delete()) {
                                    deleteCount += 1;
                                } else {
                                    // A file that cannot be deleted ends the walk with the count so far.
                                    return deleteCount;
                                }
                            }
                        }
                    } while (!path.delete());

                    // Counts the directory that path.delete() just removed.
                    deleteCount += 1;

                    // Restarting from root picks up the siblings skipped when the walk descended.
                    if (root.exists()) {
                        if (!root.exists()) {
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            deleteCount = -1;
        }

        return deleteCount;
    }

    public static String getArchivePackageName(Context context, String filePath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, 0);
        // getPackageArchiveInfo returns null for a file the platform cannot parse as an APK, and
        // that becomes "" here.
        return packageInfo != null ? packageInfo.packageName : "";
    }

    public static PackageInfo getArchivePackageInfo(Context context, String filePath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, 0);
        if (packageInfo == null) {
            return null;
        }
        return packageInfo;
    }


    static public String getApkLabel(Context context, ApplicationInfo appInfo, String path) {
        PackageManager packageManager = context.getPackageManager();
        String name = "Unknown";

        try {
            // These two paths are written into the caller's ApplicationInfo so the label is loaded
            // from the archive at path. The caller's object keeps the new paths afterwards.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            // getApplicationLabel returns a CharSequence. A failing cast, or a null appInfo
            // throwing on the lines above, lands in the catch and yields "Unknown".
            name = appInfo != null ? (String) packageManager.getApplicationLabel(appInfo) : "Unknown";
        } catch (Exception e) {
        }

        return name;
    }

    public static String getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String code = "";

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // The version code is returned as decimal text, or "" if this package cannot be found.
            code = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return code;
    }

    private static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = "";

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;
    }

    public static int getErrorCode(Throwable thr) {
        // 255 is the fallback when neither the exception type nor its message is recognised,
        // including a null or empty message.
        int errorCode = 255;

        if (thr instanceof UnknownHostException) {
            errorCode = 2;
        } else {
            String msg = thr.getMessage();

            if (!TextUtils.isEmpty(msg)) {
                // Matching is by substring of the message, tested in this order, so the first
                // phrase found decides the code.
                if (msg.contains("open failed: EACCES (Permission denied)")) {
                    errorCode = 7;
                } else if (msg.contains("No space left on device")) {
                    errorCode = 8;
                } else if (msg.contains("open failed: EBUSY (Device or resource busy)")) {
                    errorCode = 10;
                }
            }
        }

        return errorCode;
    }

    public static boolean hasX8App(List apps) {
        if (apps != null) {
            for (Object app : apps) {
                // Every element must be an X8DataModel.AppDataModel or the cast throws. The scan
                // stops at the first one whose isX8Version is true; a null list gives false.
                if (((X8DataModel.AppDataModel) app).isX8Version) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isListEmpty(List list) {
        return list == null || list.size() == 0;
    }

    public static boolean listsEqual(List l1, List l2) {
        // Two null lists count as equal; one null and one non-null do not.
        if (l1 == null && l2 == null) {
            return true;
        }
        if (l1 == null && l2 != null) {
            return false;
        }
        if (l1 != null && l2 == null) {
            return false;
        }

        if (l1.size() != l2.size()) {
            return false;
        }

        // Comparison is by position using equals, so [1, 2] and [2, 1] differ. Two nulls at the
        // same index count as equal.
        for (int i = 0, count = l1.size(); i < count; ++i) {
            Object v1 = l1.get(i);
            Object v2 = l2.get(i);
            if (v1 == null && v2 == null) {
                continue;
            }
            if (v1 == null && v2 != null) {
                return false;
            }
            if (v1 != null && v2 == null) {
                return false;
            }
            if (v1.equals(v2) == false) {
                return false;
            }
        }

        return true;
    }

    private static String getCpuHardware() {
        FileReader fr = null;
        BufferedReader reader = null;

        try {
            // Returns the text after the first ':' on the first line containing "Hardware",
            // untrimmed, so "Hardware\t: XYZ" yields " XYZ". A value that itself contains ':' is
            // cut there. A matching line with nothing after ':' throws inside the try and gives
            // "".
            fr = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fr);
            String line = "";

            while ((line = reader.readLine()) != null) {
                if (line.contains("Hardware")) {
                    // data 即为 CPU 型号
                    String data = line.split(":")[1];
                    return data;
                }
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        } finally {
            closeQuietly(reader);
            closeQuietly(fr);
        }

        // "" is also the result when no line mentions Hardware or the file cannot be read.
        return "";

    }

    /**
     * folderPath is joined to each entry name by plain concatenation, so it must end with a
     * separator. "/data/out/" + "lib/a.so" gives "/data/out/lib/a.so", while "/data/out" would
     * give "/data/outlib/a.so".
     */
    public static boolean unzip(String folderPath, String zipFilePath) {
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(zipFilePath);

            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry = null;

            byte[] buffer = new byte[1024];
            int count = 0;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entry = zipEntry.getName();

                // 拒绝跳出目标目录的条目
                for (String part : entry.split("[/\\\\]")) {
                    // Names are split on both '/' and '\'. A single ".." segment, as in "a/../b",
                    // aborts the whole extraction and returns false, and files already extracted
                    // stay on disk.
                    if (part.equals("..")) {
                        throw new IOException("Unsafe zip entry: " + entry);
                    }
                }

                if (zipEntry.isDirectory()) {
                    File folder = new File(folderPath + entry);
                    folder.mkdirs();
                } else {
                    // Parent folders are created here because a file entry need not come after an
                    // entry for its folder.
                    new File(folderPath + entry).getParentFile().mkdirs();
                    fileOutputStream = new FileOutputStream(folderPath + entry);

                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }

                    // Each entry's output is closed before the next opens. The finally block
                    // closes the last one again, which closeQuietly tolerates.
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }

            }

            zipInputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(zipInputStream);
        }
    }

    public static boolean openQqQrCode(Context context) {
        Intent intent = new Intent();
        // Only an app that registers this URI scheme can handle the intent. If none does,
        // startActivity throws, the catch shows the no_qq_installed toast, and false is returned.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DYOUR_QQ_GROUP_KEY"));

        try {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise the platform throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable thr) {
            Toast.makeText(context, R.string.no_qq_installed, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // 拷贝文件/目录
    //
    ///////////////////////////////////////////////////////////////////////////

    private static void copyFileOrDirectory(File source, File target) {
        // Directories go back into copyDirectory and files go through copyFile's temp-and-rename
        // copy, which makes the copy recursive.
        if (source.isDirectory()) {
            copyDirectory(source, target);
        } else {
            copyFile(source, target);
        }
    }

    public static void copyDirectory(File sourceLocation, File targetLocation) {

        // mkdir creates only the last path level, so targetLocation's parent must already exist.
        if (!targetLocation.exists()) {
            targetLocation.mkdir();
        }

        // list() gives null when sourceLocation is not a readable directory, which makes the loop
        // throw, so callers must pass an existing directory. Subdirectories are copied
        // depth-first.
        for (String fileName : sourceLocation.list()) {
            File sourceFile = new File(sourceLocation, fileName);
            File targetFile = new File(targetLocation, fileName);
            copyFileOrDirectory(sourceFile, targetFile);
        }

    }

    /**
     * Unlike writeFileBytes, errors are printed and swallowed, so the caller cannot tell whether
     * the write happened.
     */
    public static void writeBytes(String file, byte[] bytes) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            // Closing inside the try lets an error raised by close reach the IOException handler;
            // the later closeQuietly call on the same stream has nothing left to do.
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Unlike readFileBytes, a failure returns null instead of throwing; reads go in 8 KB chunks.
     */
    public static byte[] readFile(String file) {
        byte[] result = null;

        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int size = 0;
            byte[] buffer = new byte[8192];

            while ((size = in.read(buffer)) != -1) {
                bos.write(buffer, 0, size);
            }

            result = bos.toByteArray();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Scans /proc/cpuinfo for "arch64" in any letter case, so a line like "Processor : AArch64
     * Processor rev 4" returns true. A missing file, a read error or no such line gives false.
     */
    private static boolean is64BitCpu() {
        // checks a file on the device
        String fname = "/proc/cpuinfo";
        File file = new File(fname);
        BufferedReader bReader = null;
        InputStream fs = null;

        // if tha file isn't found, returns false
        if (!file.exists()) {
            return false;
        }

        try {

            fs = new FileInputStream(file);
            bReader = new BufferedReader(new InputStreamReader(fs), 512);

            String line;

            // check each line to see if it contains arch64
            while ((line = bReader.readLine()) != null) {

                if (line.toLowerCase(Locale.US).contains("arch64")) {
                    return true;
                }

            }
        } catch (Throwable e) {
            return false;
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    public static byte[] getUninstallSignature(Context ctx, String filePath) {
        // From API 14, the public getPackageArchiveInfo with GET_SIGNATURES is used. The first
        // signature's bytes are returned, or null if the archive cannot be parsed or carries none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);

            if (info != null && info.signatures != null && info.signatures.length > 0) {
                return info.signatures[0].toByteArray();
            }
        } else {
            // Older releases fall back to parsePackageInfo, which drives the platform's internal
            // PackageParser through reflection.
            PackageInfo info = parsePackageInfo(filePath);

            if (info != null) {
                Log.e("AppUtils", " getUninstallPkgSig okay");
                return info.signatures[0].toByteArray();
            } else {
                Log.e("AppUtils", " getUninstallPkgSig failed");
            }
        }
        return null;
    }

    private static PackageInfo parsePackageInfo(String apkPath)
    {
        try {
            // The steps run in a fixed order: construct the parser with the path, then
            // parsePackage for its internal Package object, then collectCertificates to fill that
            // object's signatures, then the static generatePackageInfo. collectCertificates must
            // run before generatePackageInfo, or the PackageInfo has no signatures.
            Class<?> packageParserClas = Class.forName("android.content.pm.PackageParser");
            Class<?>[] innerClasses = packageParserClas.getDeclaredClasses();
            Class<?> pkgParserPkgClas = null;
            // The nested Package class is found by its binary name because it is the parameter
            // type for two of the method lookups below.
            for(Class<?> innerClass : innerClasses) {
                if(innerClass.getName().compareTo("android.content.pm.PackageParser$Package") == 0) {
                    pkgParserPkgClas = innerClass;
                    break;
                }
            }
            // These lookups need exact parameter lists. A platform release with different lists
            // throws NoSuchMethodException, which is logged and turned into null.
            Constructor<?> pkgParserClassConstructor = packageParserClas.getConstructor(String.class);
            Method pkgParserGetPkgInfoMethod = packageParserClas.getDeclaredMethod("parsePackage",
                    File.class, String.class, DisplayMetrics.class, int.class);
            Method pkgParserCollectCertsMethod = packageParserClas.getDeclaredMethod("collectCertificates", pkgParserPkgClas, int.class);
            Method pkgParserGenPkgMethod = packageParserClas.getDeclaredMethod("generatePackageInfo", pkgParserPkgClas,int[].class, int.class, long.class, long.class);

            pkgParserClassConstructor.setAccessible(true);
            pkgParserGetPkgInfoMethod.setAccessible(true);
            pkgParserCollectCertsMethod.setAccessible(true);
            pkgParserGenPkgMethod.setAccessible(true);

            Object packageParser = pkgParserClassConstructor.newInstance(apkPath);
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            final File sourceFile = new File(apkPath);
            Object pkgParserPkg = pkgParserGetPkgInfoMethod.invoke(packageParser, sourceFile, apkPath, metrics, 0);

            if(pkgParserPkg == null) {
                return null;
            }
            pkgParserCollectCertsMethod.invoke(packageParser, pkgParserPkg, 0);

            // The target is null because generatePackageInfo is static; GET_SIGNATURES asks for
            // the signatures collected above.
            return (PackageInfo) pkgParserGenPkgMethod.invoke(null, pkgParserPkg, null, PackageManager.GET_SIGNATURES, 0, 0);

        }catch(Exception e){
            Log.e("Signature Monitor", "android.content.pm.PackageParser reflection failed: " + e.toString());
        }
        return null;
    }

    public static void openFacebookPage(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // The web URL is the fallback. If the package is not installed, getPackageInfo throws and
        // the empty catch leaves this value.
        String facebook_url = "https://www.facebook.com/examplepage";

        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
            // Installed versions at or above 3002850 get the facewebmodal link; lower versions
            // open the page by its numeric id.
            if (packageInfo.versionCode >= 3002850) { //newer versions of fb app
                facebook_url = "fb://facewebmodal/f?href=" + "https://www.facebook.com/examplepage";
            } else { //older versions of fb app
                facebook_url = "fb://page/" + "100000000000000";
            }
        } catch (Throwable thr) {

        }

        try {
            // If nothing handles the chosen URI, startActivity throws and the error is only
            // printed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebook_url)));
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public static Uri getIconUri(Context context) {
        // Builds an android.resource URI that names the resource by its integer id in this
        // package, not by type and name.
        return Uri.parse("android.resource://" + context.getPackageName() + "/2130837622");
    }

    // Deletes a file or entire directory depending on what the path refers to.
    public static boolean deleteRecursively(final File fileOrDirectory) {
        // Children are removed first because File.delete fails on a non-empty directory. The
        // result says whether fileOrDirectory itself was deleted, and is false if it did not
        // exist; a child that stays keeps its parent's delete from succeeding.
        boolean status = false;

        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                status = fileOrDirectory.delete();
            } else {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursively(child);
                }

                status = fileOrDirectory.delete();
            }
        }

        return status;
    }

    // 下载某个文件
    public static boolean downloadFile(String url, String filePath, String md5) throws IOException {
        // Only a 200 response is saved; any other code is logged and gives false. Connection and
        // read failures reach the caller as IOException.
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        int response = conn.getResponseCode();

        if (response == HttpURLConnection.HTTP_OK) {
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            String contentType = conn.getContentType();
            int contentLength = conn.getContentLength();

            Log.e("AppUtils", "Content-Type = " + contentType);
            Log.e("AppUtils", "Content-Disposition = " + contentDisposition);
            Log.e("AppUtils", "Content-Length = " + contentLength);

            InputStream inputStream = conn.getInputStream();

            // The body goes to filePath + ".tmp" and is renamed to filePath only after the
            // optional MD5 check passes.
            String tmpFilePath = filePath + ".tmp";
            FileOutputStream outputStream = new FileOutputStream(tmpFilePath);

            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                // Both streams close and the connection drops even when reading fails. That
                // IOException then propagates, and the partial .tmp file stays on disk.
                closeQuietly(inputStream);
                conn.disconnect();
                outputStream.close();
            }

            File file = new File(tmpFilePath);

            // The check runs only when md5 is non-empty, and ignores case because md5OfFile
            // returns lowercase. A null result from md5OfFile never equals md5, so it too deletes
            // the temp file and returns false.
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(md5OfFile(file))) {
                file.delete();
                return false;
            }

            // The result is renameTo's, so a failed rename returns false while the verified data
            // stays in the .tmp file.
            return file.renameTo(new File(filePath));
        } else {
            Log.e("AppUtils", "No file to download. Server replied HTTP code: " + response);
            conn.disconnect();
            return false;
        }
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened. A read error is wrapped
     * in RuntimeException and escapes to downloadFile's caller.
     */
    private static String md5OfFile(File file) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream in = null;

        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] buf = new byte[8192];
        int len;

        try {
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }

            byte[] res = digest.digest();

            // BigInteger drops leading zeros, so a digest starting with byte 0x0F gives only 31
            // hex digits. "%32s" left-pads to 32 with spaces, and replace turns them into '0'.
            return String.format("%32s", new BigInteger(1, res).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    public static void showKeyboard(Context context, View focusView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
        // hideKeyboard.
        imm.showSoftInput(focusView, InputMethodManager.SHOW_FORCED);
    }

    public static void hideKeyboard(Context context, View focusView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from focusView, so that view must be attached to a window. Flags
        // 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    // 保留两个小数点
    public static double roundToTwoDecimals(double d) {
        // Scales by 100, rounds half up to a long, then scales back: 1.234 becomes 123.4, then
        // 123, then 1.23.
        return Math.round(d * 100.0) / 100.0;
    }
}
