package com.selderix.sdk.print;

/**
 * Label positioning modes, held as byte constants with values 0 to 3.
 */
public interface PrinterLabelState {
    /**
     * 黑标定位
     */
    byte PRN_LABEL_STUDY = 0; //连续纸无黑标打印
    byte PRN_LABEL_LOCATION = 1; //下张标签自动定位
    byte PRN_LABEL_CONTINUE = 2; //下张标签继续打印
    byte PRN_LABEL_END = 3; //当前标签结束打印
}
