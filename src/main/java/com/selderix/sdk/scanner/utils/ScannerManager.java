package com.selderix.sdk.scanner.utils;

import android.device.DeviceManager;
import android.hardware.Camera;
import android.text.TextUtils;

import com.obrovik.imagealgorithm.decode.LegacyCameraScanner;
import com.selderix.file.logfile;

import java.util.List;

public class ScannerManager {
    private static final String TAG = "CameraManager===>";

    // pseudo property id, expanded to the UPC/EAN/JAN properties
    private static final int UPC=10000;

    // symbology property ids enabled by default
    private static int[] symID = new int[]{
            2840,
            1032,
            256,
            1024,
            1296,
            1304,
            2816,
            2626,
            546,
            528,
            520,
            2824,
            2568,
            1544,
            2560,
            2832,
            264,
            UPC,
            1308
    };

    private interface LocalCamereID {
        // 后置摄像头
        int BACK = 0;
        // 前置摄像头
        int FRONT = 1;
        //顶置摄像头
        int TOP = 2;
    }

    /**
     * Enables the default symbologies, then disables the requested ones
     * @param mDecoderManager decoder to configure
     * @param codeTypeList_disable names of the symbologies to disable
     */
    @SuppressWarnings("all")
    public static void setSymbologySettings(LegacyCameraScanner mDecoderManager, String[] codeTypeList_disable) {
        // enable is always true, so this loop only switches symbologies on. The disable loop below
        // runs afterwards, so its zeros override these ones.
        for (int i = 0; i < symID.length; i++) {
            boolean enable = true;
            int prop = symID[i];
            if (prop == 271){
                mDecoderManager.setProperty(prop, enable ? 1 : 2);
            } else if (prop == UPC){
                //code UPC/EAN/JAN enable,
                mDecoderManager.setProperty(1280, enable ? 1 : 0);
                mDecoderManager.setProperty(1288, enable ? 1 : 0);
                mDecoderManager.setProperty(1292, enable ? 1 : 0);
            } else if (prop == 1032){
                mDecoderManager.setProperty(prop, enable ? 1 : 0);
                int prop1 = 1036;
                mDecoderManager.setProperty(prop1, enable ? 1 : 0);

                mDecoderManager.setProperty(2048, enable ? 1 : 0);

                prop = 2056;
                mDecoderManager.setProperty(prop, enable ? 1 : 0);
                prop = 2064;
                mDecoderManager.setProperty(prop, enable ? 1 : 0);
            }else {
                mDecoderManager.setProperty(prop, enable ? 1 : 0);
            }
        }
        //disable the requested symbologies
        if (codeTypeList_disable != null && codeTypeList_disable.length>0){
            for (int i = 0; i < codeTypeList_disable.length; i++) {
                String symName = codeTypeList_disable[i];
                logfile.printLog("CameraManager===>===codeTypeList_disable:"+symName);
                mDecoderManager.setPropertyMy(symName,0);
            }
        }
    }

    /**
     * flash is on off
     * @param mCameraId camera id
     * @return true if the flash is treated as supported
     */
    public static boolean isFlashSupportedSys(int mCameraId) {
        logfile.printLog(TAG+"isFlashSupportedSys: mCameraId="+mCameraId);
        // A negative id skips opening the camera and counts as supported.
        if (mCameraId < 0) {
            return true;
        }
        Camera mCamera = null;
        try {
            // 尝试打开摄像头（指定ID，0通常是后置）
            mCamera = Camera.open(mCameraId);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            // 获取摄像头参数
            Camera.Parameters parameters = mCamera.getParameters();
            // 1. 检查闪光灯模式（最核心的判断）
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Only a front-facing camera can give false. Any other facing returns true whatever
            // its flash modes are.
            if (flashModes != null && !flashModes.isEmpty() && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                logfile.printLog(TAG+"isFlashSupportedSys mCameraId:"+mCameraId+", type:顶摄");
                return true; // 有闪光灯模式，支持闪光灯
            }else {
                if ((flashModes == null || flashModes.isEmpty()) && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    logfile.printLog(TAG+"isFlashSupportedSys mCameraId:"+mCameraId+", type:前摄");
                    return false; // 无闪光灯模式，不支持闪光灯
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG+"摄像头打开失败:"+e.getMessage());
            return false;
        } finally {
            // 释放资源
            if (mCamera != null) {
                mCamera.release();
            }
        }
    }

    /**
     * converted camera index
     * @param cameraID CameraID
     * @return local camera id
     */
    public static int convertCameraId(int cameraID) {
        // The mapping depends on how many cameras the device reports. A count of 0 or more than 3
        // falls through to index 0.
        int value = Camera.getNumberOfCameras();
        logfile.printLog( TAG+"getNumberOfCameras:"+value);
        int newCameraIndex = 0;
        // With one camera every request maps to the back camera.
        if (value == 1) {
            newCameraIndex = LocalCamereID.BACK;
        }else if (value == 2) {
            // Example: Constant.CameraID.BACK (1) gives local 0. Any other id, TOP included, gives
            // local 1.
            if (cameraID == Constant.CameraID.BACK) {
                newCameraIndex = LocalCamereID.BACK;
            } else {
                newCameraIndex = LocalCamereID.FRONT;
            }
        }else if (value == 3) {
            if (cameraID == Constant.CameraID.BACK) {
                newCameraIndex = LocalCamereID.BACK;
            } else if (cameraID == Constant.CameraID.FRONT) {
                newCameraIndex = LocalCamereID.FRONT;
            } else {
                newCameraIndex = LocalCamereID.TOP;
            }

        }
        return newCameraIndex;
    }

    /**
     * It Determine which camera to use
     * @param cameraId camera id
     * @return true is cameraId is LocalCamereID in
     */
    public static boolean isValidCameraId(int cameraId){
        // This checks local indexes 0 to 2, not the public Constant.CameraID values.
        return cameraId == LocalCamereID.BACK || cameraId == LocalCamereID.FRONT || cameraId == LocalCamereID.TOP;
    }

    /**
     * Determine if the camera is available
     * @return true if at least one camera exists
     */
    public static boolean isCameraAvailable() {
        try {
            // Any failure while counting is reported as no camera.
            int numberOfCameras = Camera.getNumberOfCameras();
            logfile.printLog(TAG+"Camera count: " + numberOfCameras);
            return numberOfCameras > 0;
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG+"Error checking camera availability:"+e.getMessage());
            return false;
        }
    }

    // Returns 1 on SQ29M projects, otherwise 0
    public static int handleResolutionIndex() {
        String resolutionIndex = "0";
        DeviceManager mDeviceManager = new DeviceManager();
        String sqMode = mDeviceManager.getSettingProperty("pwv.project");
        logfile.printLog(TAG + "pwv.project:" + sqMode);
        // A null or empty property is replaced so the match below cannot throw. It then gives 0.
        if(TextUtils.isEmpty(sqMode)){
            sqMode = "";
        }
        // The match is a case-insensitive substring test, so "sq29m-xx" also gives 1.
        if (sqMode.toUpperCase().contains("SQ29M".toUpperCase())) {
            resolutionIndex = "1";
        }
        return Integer.parseInt(resolutionIndex);
    }

    public static void setPropertyLightsMode(LegacyCameraScanner mDecoderManager, boolean enable) {
        logfile.printLog(TAG + "setPropertyLightsMode()   enable :" + enable);
        // A null decoder is skipped, and any Throwable from the decoder is logged and swallowed.
        if (mDecoderManager != null) {
            try {
                int data = enable ? 1 : 0;
                mDecoderManager.setProperty(2851, data);
            } catch (Throwable e) {
                e.printStackTrace();
                logfile.printLog(TAG + "setPropertyLightsMode Throwable:" + e.getMessage());
            }
        }
    }
}
