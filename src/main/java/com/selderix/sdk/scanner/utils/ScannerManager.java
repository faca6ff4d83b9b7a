/*
 * Static helpers that prepare a camera barcode decoder and choose a camera for it.
 * setSymbologySettings writes the default symbology properties first and only then applies the
 * named disables, so the disables win. Camera helpers translate the caller's Constant.CameraID
 * into a device index, check that index, count cameras and briefly open one to inspect its flash
 * modes. handleResolutionIndex reads a device setting, and setPropertyLightsMode switches decoder
 * illumination. None of the helpers keeps state between calls; symID is only read.
 */
package com.selderix.sdk.scanner.utils;

import android.device.DeviceManager;
import android.hardware.Camera;
import android.text.TextUtils;

import com.obrovik.device.decode.PropertyID;
import com.obrovik.imagealgorithm.decode.LegacyCameraScanner;
import com.selderix.file.logfile;

import java.util.List;

public class ScannerManager {
    private static final String TAG = "CameraManager===>";

    // pseudo property id, expanded to the UPC/EAN/JAN properties
    private static final int UPC=10000;

    // symbology property ids enabled by default
    private static int[] symID = new int[]{
            PropertyID.AZTEC_ENABLE,
            PropertyID.CODE128_ENABLE,
            PropertyID.CODE39_ENABLE,
            PropertyID.CODE93_ENABLE,
            PropertyID.EAN13_ENABLE,
            PropertyID.EAN8_ENABLE,
            PropertyID.DATAMATRIX_ENABLE,
            PropertyID.HANXIN_ENABLE,
            PropertyID.IATA25_ENABLE,
            PropertyID.I25_ENABLE,
            PropertyID.MATRIX25_ENABLE,
            PropertyID.MAXICODE_ENABLE,
            PropertyID.MICROPDF417_ENABLE,
            PropertyID.MSI_ENABLE,
            PropertyID.PDF417_ENABLE,
            PropertyID.QR_ENABLE,
            PropertyID.TRIOPTIC_ENABLE,
            UPC,
            PropertyID.EAN_EXT_2_5_DIGIT
    };

    /**
     * Device camera indices as passed to Camera.open; BACK and FRONT are swapped compared with
     * Constant.CameraID.
     */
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
     * @param decoderManager decoder to configure
     * @param codeTypeList_disable names of the symbologies to disable
     */
    @SuppressWarnings("all")
    public static void setSymbologySettings(LegacyCameraScanner decoderManager, String[] codeTypeList_disable) {
        // Walks every default symbology id and turns each on; the UPC pseudo id is expanded
        // instead of being sent to the decoder.
        for (int i = 0; i < symID.length; i++) {
            // enable is fixed to true, so every ternary below writes its "on" value of 1.
            boolean enable = true;
            int prop = symID[i];
            // Id 271 uses a 1/2 pair instead of 1/0; with enable true it still receives 1.
            if (prop == 271){
                decoderManager.setProperty(prop, enable ? 1 : 2);
            } else if (prop == UPC){
                //code UPC/EAN/JAN enable,
                decoderManager.setProperty(PropertyID.UPCA_ENABLE, enable ? 1 : 0);
                // The UPC pseudo value 10000 is never written itself; it stands for the UPC-A,
                // UPC-E and UPC-E1 properties set here.
                decoderManager.setProperty(PropertyID.UPCE_ENABLE, enable ? 1 : 0);
                decoderManager.setProperty(PropertyID.UPCE1_ENABLE, enable ? 1 : 0);
            } else if (prop == PropertyID.CODE128_ENABLE){
                // Enabling Code 128 also turns on GS1-128 and three GS1 DataBar properties, which
                // have no entries of their own in symID.
                decoderManager.setProperty(prop, enable ? 1 : 0);
                decoderManager.setProperty(PropertyID.GS1_128_ENABLE, enable ? 1 : 0);

                decoderManager.setProperty(PropertyID.GS1_DATABAR_ENABLE, enable ? 1 : 0);

                decoderManager.setProperty(PropertyID.GS1_DATABAR_LIMITED_ENABLE, enable ? 1 : 0);
                decoderManager.setProperty(PropertyID.GS1_DATABAR_EXPANDED_ENABLE, enable ? 1 : 0);
            }else {
                decoderManager.setProperty(prop, enable ? 1 : 0);
            }
        }
        //disable the requested symbologies
        if (codeTypeList_disable != null && codeTypeList_disable.length>0){
            for (int i = 0; i < codeTypeList_disable.length; i++) {
                String symName = codeTypeList_disable[i];
                logfile.printLog("CameraManager===>===codeTypeList_disable:"+symName);
                // Runs after the enable pass so a name listed here overrides the default; names
                // are passed as given, with value 0.
                decoderManager.setPropertyMy(symName,0);
            }
        }
    }

    /**
     * flash is on off
     * @param cameraId camera id
     * @return true if the flash is treated as supported
     */
    public static boolean isFlashSupportedSys(int cameraId) {
        logfile.printLog(TAG+"isFlashSupportedSys: mCameraId="+cameraId);
        // A negative id returns true without opening any camera.
        if (cameraId < 0) {
            return true;
        }
        Camera camera = null;
        try {
            // 尝试打开摄像头（指定ID，0通常是后置）
            camera = Camera.open(cameraId);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // 获取摄像头参数
            Camera.Parameters parameters = camera.getParameters();
            // 1. 检查闪光灯模式（最核心的判断）
            List<String> flashModes = parameters.getSupportedFlashModes();
            // The result depends on flash modes only for a front-facing camera: with modes it
            // returns true, without them false.
            if (flashModes != null && !flashModes.isEmpty() && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                logfile.printLog(TAG+"isFlashSupportedSys mCameraId:"+cameraId+", type:顶摄");
                return true; // 有闪光灯模式，支持闪光灯
            }else {
                if ((flashModes == null || flashModes.isEmpty()) && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    logfile.printLog(TAG+"isFlashSupportedSys mCameraId:"+cameraId+", type:前摄");
                    return false; // 无闪光灯模式，不支持闪光灯
                }
            }
            // Any camera that is not front-facing reports true, whether or not it lists flash
            // modes.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG+"摄像头打开失败:"+e.getMessage());
            // Failure to open or query the camera reports no flash; finally still releases any
            // camera that was opened.
            return false;
        } finally {
            // 释放资源
            if (camera != null) {
                // Release is needed so the scanner can open the same camera later.
                camera.release();
            }
        }
    }

    /**
     * converted camera index
     * @param cameraID CameraID
     * @return local camera id
     */
    public static int convertCameraId(int cameraID) {
        // The mapping depends on how many cameras the device reports, not on the id alone.
        int numberOfCameras = Camera.getNumberOfCameras();
        logfile.printLog( TAG+"getNumberOfCameras:"+numberOfCameras);
        int newCameraIndex = 0;
        // With one camera every requested id maps to index 0.
        if (numberOfCameras == 1) {
            newCameraIndex = LocalCamereID.BACK;
        }else if (numberOfCameras == 2) {
            // With two cameras, BACK (1) maps to 0 and any other id, including TOP (2), maps to 1.
            if (cameraID == Constant.CameraID.BACK) {
                newCameraIndex = LocalCamereID.BACK;
            } else {
                newCameraIndex = LocalCamereID.FRONT;
            }
        }else if (numberOfCameras == 3) {
            // With three cameras, BACK 1 gives 0, FRONT 0 gives 1 and any other value gives 2.
            if (cameraID == Constant.CameraID.BACK) {
                newCameraIndex = LocalCamereID.BACK;
            } else if (cameraID == Constant.CameraID.FRONT) {
                newCameraIndex = LocalCamereID.FRONT;
            } else {
                newCameraIndex = LocalCamereID.TOP;
            }

        }
        // A camera count of 0 or more than 3 falls through with index 0.
        return newCameraIndex;
    }

    /**
     * It Determine which camera to use
     * @param cameraId camera id
     * @return true is cameraId is LocalCamereID in
     */
    public static boolean isValidCameraId(int cameraId){
        // Checks a local device index, so it should be given the output of convertCameraId; with
        // the values 0, 1 and 2 this accepts exactly 0 to 2.
        return cameraId == LocalCamereID.BACK || cameraId == LocalCamereID.FRONT || cameraId == LocalCamereID.TOP;
    }

    /**
     * Determine if the camera is available
     * @return true if at least one camera exists
     */
    public static boolean isCameraAvailable() {
        // Any exception while counting is treated as no camera available.
        try {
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
        DeviceManager deviceManager = new DeviceManager();
        String sqMode = deviceManager.getSettingProperty("pwv.project");
        logfile.printLog(TAG + "pwv.project:" + sqMode);
        // TextUtils.isEmpty also covers null, so the toUpperCase call below never runs on null.
        if(TextUtils.isEmpty(sqMode)){
            sqMode = "";
        }
        // Matching ignores case and accepts substrings; for example "sq29m_pro" yields 1, while an
        // empty or missing property yields 0.
        if (sqMode.toUpperCase().contains("SQ29M".toUpperCase())) {
            resolutionIndex = "1";
        }
        // Only "0" or "1" can reach parseInt, so it cannot throw here.
        return Integer.parseInt(resolutionIndex);
    }

    public static void setPropertyLightsMode(LegacyCameraScanner decoderManager, boolean enable) {
        logfile.printLog(TAG + "setPropertyLightsMode()   enable :" + enable);
        // A null decoder is skipped silently.
        if (decoderManager != null) {
            try {
                // Any failure is logged and swallowed, so the caller gets no sign that
                // illumination was not changed.
                decoderManager.setProperty(PropertyID.ILLUMINATION, enable ? 1 : 0);
            } catch (Throwable e) {
                e.printStackTrace();
                logfile.printLog(TAG + "setPropertyLightsMode Throwable:" + e.getMessage());
            }
        }
    }
}
