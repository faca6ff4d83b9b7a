/*
 * Maps the integer return codes handed to install callbacks to short English messages for
 * InstallApkListener. Success is 1 and the listed failures are negative. The codes between -12 and
 * -25 have no constant, so they fall through to the generic message, which carries the number.
 */
package com.selderix.sdk.install.utils;

public class InstallAppCodeConstant {
    /**
     * The only non-negative listed code; the uninstall callbacks in InstallManagerImpl also treat
     * 1 as success.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
    public static final int INSTALL_FAILED_DUPLICATE_PACKAGE = -5;
    public static final int INSTALL_FAILED_NO_SHARED_USER = -6;
    public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;
    public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8;
    public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9;
    public static final int INSTALL_FAILED_REPLACE_COULDNT_DELETE = -10;
    public static final int INSTALL_FAILED_DEXOPT = -11;
    public static final int INSTALL_FAILED_OLDER_SDK = -12;
    /**
     * The one listed code outside the run from -1 to -12.
     */
    public static final int INSTALL_FAILED_VERSION_DOWNGRADE = -25;

    /**
     * Never returns null or an empty string. Each listed code has a fixed text, and any other
     * value, including 0 and the -1000 used by InstallManagerImpl, yields "Other error：" followed
     * by the number. For example, -1000 gives "Other error：-1000".
     */
    public static String returnRspMsg(int returnCode) {
        String rspMsg = "";
        switch (returnCode) {
            case INSTALL_SUCCEEDED:
                rspMsg = "Install successfully";
                break;
            case INSTALL_FAILED_ALREADY_EXISTS:
                rspMsg = "Install failed, the package is already installed";
                break;
            case INSTALL_FAILED_INVALID_APK:
                rspMsg = "Invalid APK";
                break;
            case INSTALL_FAILED_INVALID_URI:
                rspMsg = "Invalid URI";
                break;
            case INSTALL_FAILED_INSUFFICIENT_STORAGE:
                rspMsg = "Insufficient storage";
                break;
            case INSTALL_FAILED_DUPLICATE_PACKAGE:
                rspMsg = "Duplicate package";
                break;
            case INSTALL_FAILED_NO_SHARED_USER:
                rspMsg = "No shared user";
                break;
            case INSTALL_FAILED_UPDATE_INCOMPATIBLE:
                rspMsg = "Update incompatible";
                break;
            case INSTALL_FAILED_SHARED_USER_INCOMPATIBLE:
                rspMsg = "Shared user incompatible";
                break;
            case INSTALL_FAILED_MISSING_SHARED_LIBRARY:
                rspMsg = "Missing shareed library";
                break;
            case INSTALL_FAILED_REPLACE_COULDNT_DELETE:
                rspMsg = "Replace could not delete";
                break;
            case INSTALL_FAILED_DEXOPT:
                rspMsg = "No enough storage or the validation failed";
                break;
            case INSTALL_FAILED_OLDER_SDK:
                rspMsg = "The current SDK version is older";
                break;
            case INSTALL_FAILED_VERSION_DOWNGRADE:
                rspMsg = "The version is same or lower";
                break;
            default:
                // Keeping the number in the text lets callers still tell unlisted failures apart.
                rspMsg = "Other error：" + returnCode;
        }
        return rspMsg;
    }

}
