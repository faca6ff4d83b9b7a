package com.selderix.i9000s.api.emv;

/**
 * A contactless CA public key in the kernel's layout: 7F11{9F06 RID, DF33 index, DF34 modulus,
 * DF35 exponent}. DF35 is left out while no exponent is set (the SM keys have none).
 */
public class CapkData {
    private String strRid_9F06 = "";
    private String strIndex_DF33 = "";
    private String strMode_DF34 = "";
    private String strExp_DF35 = null;

    public void setStrRid_9F06(String strRid_9F06) {
        this.strRid_9F06 = strRid_9F06;
    }

    public void setStrIndex_DF33(String strIndex_DF33) {
        this.strIndex_DF33 = strIndex_DF33;
    }

    public void setStrMode_DF34(String strMode_DF34) {
        this.strMode_DF34 = strMode_DF34;
    }

    public void setStrExp_DF35(String strExp_DF35) {
        this.strExp_DF35 = strExp_DF35;
    }

    public String formTLVFormat() {
        String str = Funs.New_TLV("9F06", strRid_9F06) + Funs.New_TLV("DF33", strIndex_DF33)
                + Funs.New_TLV("DF34", strMode_DF34);
        if (strExp_DF35 != null) {
            str += Funs.New_TLV("DF35", strExp_DF35);
        }
        return Funs.New_TLV("7F11", str);
    }
}
