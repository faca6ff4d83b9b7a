package com.selderix.i9000s.api.emv;

/** A certification authority public key as hex strings; also the element of the kernels' key lists. */
public class CAPK {
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
}
