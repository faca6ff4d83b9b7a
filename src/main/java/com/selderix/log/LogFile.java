package com.selderix.log;

import com.selderix.file.logfile;

/**
 * Log output of the EMV and key-exchange classes.
 */
public class LogFile {

    public static void printLog(String msg) {
        logfile.printLog(msg);
    }
}
