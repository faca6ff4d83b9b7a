package com.selderix.sdk.emvlogupload.model;

/**
 * The log server's answer, {"code":0,"msg":"..."}; code 0 = accepted. A reply without a code
 * keeps -1, so it never counts as success.
 */
public class LogUploadResponse {
    private int code = -1;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
