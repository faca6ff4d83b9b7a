package com.selderix.serial.common;

public class GlobalConstant {
    public interface SerialPortResp{
        int Success=0;///<操作成功
        int Unknown=-1;///<未知
        int InvalidParameter=1;///<无效的 指令中参数非法
        int PermissionDenied=2;///<没有操作权限
        int IoException=3;///<其他IO错误
        int ParameterError=4;///<参数错误
        int NotConnected=5;///<未连接
        int FailedToSend=6;///<发送失败
        int TimeOut=7;///<超时
    }

    public static String getErrorMessage(int result) {
        String errMessage;
        switch (result) {
            case 0:
                errMessage = "Success";
                break;
            case 1:
                errMessage = "Invalid parameter";
                break;
            case 2:
                errMessage = "Permission denied";
                break;
            case 3:
                errMessage = "Io Exception";
                break;
            case 4:
                errMessage = "Parameter error";
                break;
            case 5:
                errMessage = "Not connected";
                break;
            case 6:
                errMessage = "Failed to send";
                break;
            case 7:
                errMessage = "Time out";
                break;
            default:
                errMessage = "Unknown error";
        }

        return errMessage;
    }
}
