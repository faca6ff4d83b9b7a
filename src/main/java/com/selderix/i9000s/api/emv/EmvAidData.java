package com.selderix.i9000s.api.emv;

/** One contact AID as the kernel holds it (hex strings, null when not loaded). */
public class EmvAidData {
    public String aid;                 // 9F06
    public String appVersion;          // 9F09
    public String appSelIndicator;     // DF01
    public String floorLimit;          // 9F1B
    public String tacDefault;          // DF11
    public String tacOnline;           // DF12
    public String tacDenial;           // DF13
    public String defaultDDOL;         // DF14
}
