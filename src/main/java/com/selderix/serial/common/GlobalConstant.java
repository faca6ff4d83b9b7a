/*
 * Defines the integer result codes used by the serial-port helper and turns each code into a short
 * English message, so callers can report either the number or readable text.
 */
package com.selderix.serial.common;

public class GlobalConstant {
    /**
     * Success is zero, failures are small positive numbers, and Unknown is the only negative code.
     */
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

    /**
     * Unknown and any unlisted value reach the default branch, so both getErrorMessage(-1) and
     * getErrorMessage(99) return "Unknown error".
     */
    public static String getErrorMessage(int result) {
        String errMessage;
        switch (result) {
            case SerialPortResp.Success:
                errMessage = "Success";
                break;
            case SerialPortResp.InvalidParameter:
                errMessage = "Invalid parameter";
                break;
            case SerialPortResp.PermissionDenied:
                errMessage = "Permission denied";
                break;
            case SerialPortResp.IoException:
                errMessage = "Io Exception";
                break;
            case SerialPortResp.ParameterError:
                errMessage = "Parameter error";
                break;
            case SerialPortResp.NotConnected:
                errMessage = "Not connected";
                break;
            case SerialPortResp.FailedToSend:
                errMessage = "Failed to send";
                break;
            case SerialPortResp.TimeOut:
                errMessage = "Time out";
                break;
            default:
                errMessage = "Unknown error";
        }

        return errMessage;
    }
}
