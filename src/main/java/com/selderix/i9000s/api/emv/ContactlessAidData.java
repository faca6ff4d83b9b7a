package com.selderix.i9000s.api.emv;

/** One contactless AID as the kernel holds it (hex strings, null when not loaded). */
public class ContactlessAidData {
    public String aid;                 // 9F06
    public String kernelId;            // DF02
    public String transType;           // DF36
    public String appSelIndicator;     // DF01
    public String appVersion;          // 9F09
}
