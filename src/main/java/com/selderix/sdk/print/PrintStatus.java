/*
 * Turns a printer status code into a localized message built from string resources, for showing to
 * the user.
 */
package com.selderix.sdk.print;

import android.content.Context;

import com.selderix.urovosdklibs.R;

public class PrintStatus {
    public final static int ERROR_NONE = 0x00;
    public final static int ERROR_LOWVOL = 0xE1;
    public final static int ERROR_HARDERR = 0xF2;
    public final static int ERROR_OVERHEAT = 0xF3;
    public final static int ERROR_BUSY = 0xF7;
    public final static int ERROR_PAPERENDED = 0xF0;
    public final static int ERROR_MOTORERR = 0xFB;

    /**
     * Some codes join two resource strings with a comma and a line break, for example the
     * paper-out text followed by the insert-paper prompt. Any code without a case goes to the
     * default failed text, and that includes ERROR_NONE.
     */
    public static String getPrinterStatusDes(Context context, int errCode) {
        String statusDes;
        switch (errCode) {
            case ERROR_LOWVOL:
                statusDes = context.getString(R.string.print_low_power) + ",\n" + context.getString(R.string.charge);
                break;
            case ERROR_PAPERENDED:
                statusDes = context.getString(R.string.print_paper_out) + ",\n" + context.getString(R.string.print_insert_paper);
                break;
            case ERROR_HARDERR:
                statusDes = context.getString(R.string.print_error);
                break;
            case ERROR_OVERHEAT:
                statusDes = context.getString(R.string.print_over_heating);
                break;
            case ERROR_MOTORERR:
                statusDes = context.getString(R.string.print_driver_error);
                break;
            case ERROR_BUSY:
                statusDes = context.getString(R.string.print_busy) + ",\n" + context.getString(R.string.wait_a_moment);
                break;
            default:
                statusDes = context.getString(R.string.print_failed);
        }
        return statusDes;
    }
}
