package com.selderix.log;

import android.content.Context;
import android.os.Environment;

import com.selderix.file.logfile;

import java.io.File;

/**
 * Log output of the EMV and key-exchange classes.
 */
public class LogFile {

    public static void printLog(String msg) {
        logfile.printLog(msg);
    }

    /**
     * A card number (or a track starting with one) fit for the log: of the digits before '=' or
     * 'D' the first 6 and the last 4 stay, the others and everything after them become '*'.
     */
    public static String getPan(String pan) {
        if (pan == null) {
            return "";
        }
        int end = 0;
        while (end < pan.length() && Character.isDigit(pan.charAt(end))) {
            end++;
        }
        StringBuilder sb = new StringBuilder(pan.length());
        for (int i = 0; i < pan.length(); i++) {
            boolean shown = i < end && (i < 6 || i >= end - 4);
            sb.append(shown ? pan.charAt(i) : '*');
        }
        return sb.toString();
    }

    /** Deletes the kernels' Trace* log files in <filesDir>/UROPE/; true when none is left. */
    public static boolean deleteInternalLogFiles(Context context) {
        return deleteTraceFiles(new File(context.getFilesDir(), "UROPE"));
    }

    /** Deletes the kernels' Trace* log files in /sdcard/UROPE/; true when none is left. */
    public static boolean deleteExternalLogFiles(Context context) {
        return deleteTraceFiles(new File(Environment.getExternalStorageDirectory(), "UROPE"));
    }

    private static boolean deleteTraceFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.startsWith("Trace"));
        boolean ok = true;
        if (files != null) {
            for (File f : files) {
                ok &= f.delete();
                printLog("delete log file " + f.getName());
            }
        }
        return ok;
    }
}
