/*
 * Reports whether the calling code runs in the app process whose name ends with ":x8process",
 * found by matching this pid among the running app processes.
 */
package com.elnenex.shell.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MiscHelper {
    public static boolean isOurProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        String procName = null;
        for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
            if (procInfo.pid == pid) {
                procName = procInfo.processName;
                break;
            }
        }
        // A pid with no matching process leaves procName null, giving false.
        return (procName != null && procName.endsWith(":x8process"));
    }
}
