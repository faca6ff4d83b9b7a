/*
 * Parses an ISO/IEC 7816 Answer To Reset held in a byte buffer into its interface characters,
 * historical bytes and check byte. The byte-array constructor parses at once. checkATR copies
 * bytes in, clears earlier results, parses, and then checks the historical bytes with
 * parseHistoricalBytes. parse7816 follows T0 and each TD(n) through checkABCDExist and reads
 * through byteAt, so a short buffer yields zeros instead of exceptions. compactTLV moves a shared
 * cursor over the historical bytes, and static helpers convert single bytes to and from bit
 * strings.
 */
package com.selderix.i9000s.api.emv;

public class ATR {
    /**
     * Decides whether the last byte is taken as TCK; parse7816 clears it when TD1 is absent, and
     * the historical bytes may then run to the end of the buffer.
     */
    private boolean mbHasTCK;

    /**
     * Set only once parsing has run for a TS of 0x3B or 0x3F; getCardType and toString check it.
     */
    private boolean mbATRParsed;
    /**parsed card type*/
    private int mCardType;
    /**
     * Bit flags OR'ed into mCardType by parseCardType from TA3 bits 0, 1 and 2, so TA3 = 0x03
     * gives 0x11; the value stays 0 when TA3 is absent or has none of those bits.
     */
    public static final int CARD_TYPE_UNKNOWN = 0;
    public static final int CARD_TYPE_A = 1;
    public static final int CARD_TYPE_B = 1<<4;
    public static final int CARD_TYPE_C = 1<<8;
    public byte T0;
    /**parsed protocol*/
    public byte protocol;
    public byte TS;
    public byte TA1,TB1,TC1,TD1;
    public byte TA2,TB2,TC2,TD2;
    public byte TA3,TB3,TC3,TD3;
    public byte TA4,TB4,TC4,TD4;
	/**
	 * Allocated by parse7816 with the count from T0's low nibble, so it is null when that count is
	 * 0; bytes missing from a short ATR stay 0.
	 */
	public byte[] THistory;
    public byte TCK;
    /**
     * Cursor into THistory shared by parseHistoricalBytes, which sets its start, and compactTLV,
     * which moves it past each object.
     */
    int currentIndex = 0;
    /**parsed buffer length*/

    public int nLength;
    /**
     * contain parsed info.<br/>
     * raw buffer length is Dynamic
     */
    public byte[] buffer;

    /**
     * Size of the buffer the no-argument constructor allocates; checkATR replaces that buffer only
     * when it is shorter than the ATR given.
     */
    public static int ATR_BUFFER_LENGTH = 64;

    /**
     * nLength stays 0, so nothing is parsed until checkATR supplies bytes, and getCardType before
     * that returns CARD_TYPE_UNKNOWN.
     */
    public ATR(){
        protocol = 0;
        mCardType = CARD_TYPE_UNKNOWN;
        mbHasTCK = true;
        mbATRParsed = false;
        buffer = new byte[ATR_BUFFER_LENGTH];
        nLength = 0;
    }

    /**
     * Keeps the caller's array itself as buffer and parses at once; the historical bytes are not
     * checked on this path.
     */
    public ATR(byte[] receivedATR) {
        protocol = 0;
        mCardType = CARD_TYPE_UNKNOWN;
        mbHasTCK = true;
        mbATRParsed = false;
        nLength = receivedATR.length;
        buffer = receivedATR;

        parseATR();
    }
    /*
	 * returns the result of parseHistoricalBytes, or 0 when there are no historical bytes
	 */
    public int checkATR(byte[] atr, int atrlen) {
        int ret = 0;

        // A buffer large enough is reused, so nLength, not buffer.length, marks the valid bytes;
        // atrlen must not exceed atr.length, or arraycopy throws.
        if (buffer == null || buffer.length < atrlen) {
            buffer = new byte[atrlen];
        }
        System.arraycopy(atr, 0, buffer, 0, atrlen);
        nLength = atrlen;
        // Nothing of an ATR checked before on this instance is kept.
        TA1 = TB1 = TC1 = TD1 = TA2 = TB2 = TC2 = TD2 = TA3 = TB3 = TC3 = TD3 = TA4 = TB4 = TC4 = TD4 = TCK = 0;
        THistory = null;
        protocol = 0;
        mCardType = CARD_TYPE_UNKNOWN;
        mbHasTCK = true;
        mbATRParsed = false;
        parseATR();

        // Historical bytes are checked only when T0 announced some; otherwise 0 is returned.
        if (THistory != null) {
            ret = parseHistoricalBytes();
        }
        return ret;
    }

    public void parseATR() {
        // Parsing runs at most once per ATR (checkATR starts over for a new one). Only TS 0x3B
        // (direct) or 0x3F (inverse convention) starts it; any other TS leaves the fields at their
        // defaults, and a later call tries again.
        if (mbATRParsed)
            return;
        // byteAt gives 0 for an empty buffer, so an ATR of length 0 is never parsed.
        TS = byteAt(0);
        if (0x3B == TS || 0x3f == TS) {
            parse7816();
            mbATRParsed = true;
        }
    }

    /**
     * Moves currentIndex past one compact-TLV object whose first byte holds the tag in its high
     * nibble and the length in its low nibble. It returns false for an unknown tag or when the
     * object would pass the last allowed index, THistory.length-1-offset, where offset keeps
     * trailing status bytes out. Example with offset 0 and THistory = 80 31 C0: at index 1, 0x31
     * gives tag 3, length 1; 1+1 <= 2, so the cursor moves to 3.
     */
    private boolean compactTLV(int offset){
        int tb = (THistory[currentIndex] & 0xFF) & 0xFF;
        int tag = ((tb >>4) & 0x0F);
        int len = ((tb & 0x0F) & 0x0F);
        int allLength = THistory.length-1-offset;

        // Tags 0 and 0xF always advance; 1, 2, 4, 5 and 6 need the whole value to fit; 3 checks
        // only one value byte; 7 and 8 accept lengths 1 to 3 and check the bound only for length
        // 1; tags 9 to 0xE fail.
        switch (tag) {
            case 0x00:
                currentIndex += len+1;
                return true;
            case 0x01:
                if (currentIndex + len <= allLength) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x02:
                if (currentIndex + len <= allLength) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x03:
                if (currentIndex + 1 <= allLength)
                {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x04:
                if (currentIndex + len <= allLength) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x05:
                if (currentIndex + len <= allLength) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x06:
                if (currentIndex + len <= allLength) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x07:
                if (len == 1) {
                    if (currentIndex + 1 <= allLength) {
                        currentIndex += len+1;
                        return true;
                    }
                } else if (len == 2) {
                    currentIndex += len+1;
                    return true;
                } else if (len == 3) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x08:
                if (len == 1) {
                    if (currentIndex + 1 <= allLength) {
                        currentIndex += len+1;
                        return true;
                    }
                } else if (len == 2) {
                    currentIndex += len+1;
                    return true;
                } else if (len == 3) {
                    currentIndex += len+1;
                    return true;
                }
                break;
            case 0x0F:
                currentIndex += len+1;
                return true;

            default:
                break;
        }
        return false;
    }
	/*
	 * return 0  ATR History bytes format correct
	 * return -1 ATR History bytes format error
	 * return 1  no History bytes, or category 0x10 with too few bytes
	 */
    public int parseHistoricalBytes(){
        /**check high nibble of TB1*/
        int T = (TB1 & 0xF0) >> 4;
        // Any nonzero high nibble in TB1 rejects the ATR before the historical bytes are read.
        if (T != 0) {
            return -1;
        }

        boolean ret = false;
        // The cursor restarts here, so repeated calls give the same result.
        currentIndex = 0;
        if (THistory != null) {
            int len = THistory.length;
            // A non-null THistory always has at least one byte, since parse7816 allocates it only
            // for a nonzero count.
            int categoryInB = THistory[0]&0xFF;

            // Category 0x00 ends with three status bytes, so at least four bytes are needed and
            // the walk stops before the last three (offset 3); the walk is the same whether or not
            // the last two bytes are 90 00.
            if (categoryInB == 0x00)
            {
                /**
                 * 1 - 15 bytes of TLV data objects
                 * 2 - may be 2, 3 or more mandatory status information BYTES
                 */
                if(len-1 < 3)
                {
                    return -1;
                }
                if(THistory[len-2] == (byte)0x90 && THistory[len-1] == 0x00)
                {
                    currentIndex =  1;
                    while (currentIndex < len-3)
                    {
                        ret = compactTLV(3);
                        if(!ret)
                            return -1;
                    }
                    ret = true;
                }else{
                    currentIndex = 1;
                    while (currentIndex < len-3)
                    {
                        ret = compactTLV(3);
                        if(!ret)
                            return -1;
                    }
                    ret = true;
                }
            } else if (categoryInB == 0x80) {
                // Category 0x80 holds TLV objects up to the last byte, so the walk uses offset 0.
                currentIndex = 1;
                while (currentIndex < len)
                {
                    ret = compactTLV(0);
                    if(!ret)
                        return -1;
                }
                ret = true;
            } else if (categoryInB == 0x10) {
                // Category 0x10 needs one byte after the category; a lone 0x10 leaves ret false
                // and yields 1.
                if (len >= 2)
                {
                    ret = true;
                }
            }else {
                // Any other category is accepted without looking further.
                ret =true;
            }

        }
        // A null THistory also leaves ret false, giving 1.
        return ret ? 0 : 1;
    }
    /**
     * Reads T0 at index 1, then each group TA(n)..TD(n) as flagged by the preceding T0 or TD(n),
     * one index per present byte. Example: 3B 81 80 01 47 C5 gives T0 0x81 (TD1 present, one
     * historical byte), TD1 0x80 (only TD2), TD2 0x01 (nothing more), historical byte 47 at index
     * 4 and TCK C5.
     */
    private void parse7816() {
        // TA(n)..TD(n) presence flags
        boolean[] hasTABCD = new boolean[4];

        int nCurrentParsedLength = 1;
        T0 = byteAt(nCurrentParsedLength++);
        // The low nibble of T0 counts the historical bytes, from 0 to 15.
        int nHistoricalCharacter = T0 & 0x0F;
        if (0 != nHistoricalCharacter)
        {
            THistory = new byte[nHistoricalCharacter];
        }

        checkABCDExist(hasTABCD, T0);

        if (hasTABCD[0]) {
            TA1 = byteAt(nCurrentParsedLength++);
            hasTABCD[0] = false;
        }
        if (hasTABCD[1]) {
            TB1 = byteAt(nCurrentParsedLength++);

            hasTABCD[1] = false;
        }
        if (hasTABCD[2]) {
            TC1 = byteAt(nCurrentParsedLength++);
            hasTABCD[2] = false;

        }
        if (hasTABCD[3]) {
            TD1 = byteAt(nCurrentParsedLength++);
            hasTABCD[3] = false;
            checkABCDExist(hasTABCD, TD1);
        } else {
            //no TD1 present protocol can only T=0
            protocol = 0;
            // Without TD1 the last byte is not taken as TCK and stays available as a historical
            // byte.
            mbHasTCK = false;
        }

        // When TD1 was absent it is still 0, because checkATR resets it and a new instance starts
        // at 0, so this call clears every flag and no group-2 byte is read.
        checkABCDExist(hasTABCD, TD1);
        if (hasTABCD[0]) {
            TA2 = byteAt(nCurrentParsedLength++);
            hasTABCD[0] = false;
        }
        if (hasTABCD[1]) {
            TB2 = byteAt(nCurrentParsedLength++);
            hasTABCD[1] = false;
        }
        if (hasTABCD[2]) {
            TC2 = byteAt(nCurrentParsedLength++);
            hasTABCD[2] = false;

        }
        if (hasTABCD[3]) {
            TD2 = byteAt(nCurrentParsedLength++);
            hasTABCD[3] = false;
            checkABCDExist(hasTABCD, TD2);
            // protocol becomes 1 whenever TD2 is present, whatever TD1's low nibble holds;
            // otherwise it stays 0.
            protocol = 1;
        }

        // Recomputed from TD2, which is 0 when absent, leaving group 3 empty.
        checkABCDExist(hasTABCD, TD2);
        if (hasTABCD[0]) {
            TA3 = byteAt(nCurrentParsedLength++);
            // Card type comes only from TA3, so parseCardType runs right after TA3 is stored.
            parseCardType();
            hasTABCD[0] = false;
        }
        if (hasTABCD[1]) {
            TB3 = byteAt(nCurrentParsedLength++);
            hasTABCD[1] = false;
        }
        if (hasTABCD[2]) {
            TC3 = byteAt(nCurrentParsedLength++);
            hasTABCD[2] = false;

        }
        if (hasTABCD[3]) {
            TD3 = byteAt(nCurrentParsedLength++);
            hasTABCD[3] = false;
            checkABCDExist(hasTABCD, TD3);
        }

        // Group-4 flags are set only inside the TD3 branch; without TD3 each flag was cleared
        // after its group-3 read, so nothing is read here, and TD4 is stored but not followed.
        if (hasTABCD[0]) {
            TA4 = byteAt(nCurrentParsedLength++);
            hasTABCD[0] = false;
        }
        if (hasTABCD[1]) {
            TB4 = byteAt(nCurrentParsedLength++);
            hasTABCD[1] = false;
        }
        if (hasTABCD[2]) {
            TC4 = byteAt(nCurrentParsedLength++);
            hasTABCD[2] = false;

        }
        if (hasTABCD[3]) {
            TD4 = byteAt(nCurrentParsedLength++);
            hasTABCD[3] = false;
        }

        int nLastIndex = nLength-1;

        if(mbHasTCK){
            // TCK is always the very last byte, however many characters precede it, and that index
            // is kept out of the historical bytes.
            TCK = byteAt(nLength-1);
            nLastIndex--;
        }
        if( (THistory!=null) && (THistory.length!=0))
        {
            // Copies the bytes between the interface characters and TCK, stopping at the count
            // from T0; extra bytes are ignored and a short ATR leaves the rest 0.
            for(int i=nCurrentParsedLength; i<=nLastIndex ; i++)
            {
                if((i-nCurrentParsedLength)<THistory.length)
                    THistory[i-nCurrentParsedLength] = byteAt(i);
            }
        }
    }

    /***
     * check bit 4,5,6,7 to decide if TD(n)has ABCD
     *
     * @param hasTABCD
     *            true when ABCD present. the index is from A at 0 to D at 3
     * @param TD
     *            each TD(n)
     */
    private void checkABCDExist(boolean[] hasTABCD, byte TD) {
        // Flags are cleared first, so a byte with a clear high nibble, such as an absent TD left
        // at 0, ends the chain. Example: 0x90 sets only TD and TA.
        for (int i = 0; i < hasTABCD.length; i++) {
            hasTABCD[i] = false;
        }

        if ((TD & 0x80) == 0x80) {
            hasTABCD[3] = true;
        }
        if ((TD & 0x40) == 0x40) {
            hasTABCD[2] = true;
        }
        if ((TD & 0x20) == 0x20) {
            hasTABCD[1] = true;
        }
        if ((TD & 0x10) == 0x10) {
            hasTABCD[0] = true;
        }
    }

    private byte byteAt(int index) {
        // Indexes out of range, or a buffer released by destroy, read as 0, so parsing a truncated
        // ATR does not throw.
        if (buffer == null || index < 0 || index >= nLength || index >= buffer.length) {
            return 0;
        }
        return buffer[index];
    }

    private void parseCardType() {
        // Only ORs flags in; mCardType is reset to CARD_TYPE_UNKNOWN by checkATR and the
        // constructors.
        if ((TA3 & 0x01) == 0x01) {
            mCardType |= CARD_TYPE_A;
        }
        if ((TA3 & 0x02) == 0x02) {
            mCardType |= CARD_TYPE_B;
        }
        if ((TA3 & 0x04) == 0x04) {
            mCardType |= CARD_TYPE_C;
        }
    }

    public void destroy() {
        // Afterwards byteAt returns 0, toString prints no raw bytes, and checkATR allocates a
        // fresh buffer.
        buffer = null;
        nLength = 0;
    }

    /**
     *
     * @return  {@link #CARD_TYPE_A}<br/>
     *          {@link #CARD_TYPE_B}<br/>
     *          {@link #CARD_TYPE_C}<br/>
     */
    public int getCardType(){
        // Parses on demand, which changes the result only when the earlier attempt met an
        // unsupported TS or no bytes.
        if (!mbATRParsed)
            parseATR();
        return mCardType;
    }

    public static byte[] getBooleanArray(byte b)
    {
        byte[] array = new byte[8];
        // Fills from index 7 backwards, shifting b right each time, so index 0 holds the most
        // significant bit; 0x05 gives 0,0,0,0,0,1,0,1.
        for (int i = 7; i >= 0; i--)
        {
            array[i] = (byte)(b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    public static  String byteToBit(byte b) {
     // The leading empty string turns every + into string concatenation rather than byte addition,
     // giving eight characters with the most significant bit first, e.g. 0x05 gives 00000101.
     return  ""
        +(byte)((b >> 7) & 0x1) + (byte)((b >> 6) & 0x1)
        +(byte)((b >> 5) & 0x1) + (byte)((b >> 4) & 0x1)
        +(byte)((b >> 3) & 0x1) + (byte)((b >> 2) & 0x1)
        +(byte)((b >> 1) & 0x1) + (byte)((b >> 0) & 0x1);
     }

    /**
     *
     * @param byteStr string of byte. length of this param <b>MUST BE 4</b> or <b>8</b>
     * @return decoded byte obtained from this number's binary string.
     */
    public static byte decodeBinaryString(String byteStr){
        int re, len;
        if(null == byteStr){
            return 0;
        }
        len = byteStr.length();
        // Characters other than 0 and 1 make Integer.parseInt throw NumberFormatException.
        if(len != 4 && len != 8){
            return 0;
        }
        if(len == 8){
            // 8 bits
            if(byteStr.charAt(0) == '0'){ // 正数
                re = Integer.parseInt(byteStr,2);
            }else{ // 负数
                // A leading 1 in eight bits is read as two's complement: 11111111 is 255, minus
                // 256 gives -1.
                re = Integer.parseInt(byteStr,2)-256;
            }
        } else {
            //4 bits
            re = Integer.parseInt(byteStr,2);
        }
        return (byte)re;
    }

    /**
     * format raw buffer to HexString included parsed info if exist
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("0x");
        // Raw bytes are listed up to nLength as two hex digits and a space each; parsed fields
        // follow only after a successful parse, with cardType printed in decimal.
        for (int i = 0; i < nLength; i++) {
            sb.append(String.format("%02X ", buffer[i]));
        }
        if (!mbATRParsed) {
            return sb.toString();
        }
        sb.append("\n");
        sb.append("parsed ATR:");
        sb.append("TS="+ String.format("0x%02X ",TS));

        sb.append(" T0="+ String.format("0x%02X ",T0));
        sb.append(" cardType=" + mCardType);
        if (THistory != null) {
            sb.append(" History:0x");
            for (int i = 0; i < THistory.length; i++) {
                sb.append(String.format("%02X ", THistory[i]));
            }
        }
        if (mbHasTCK) {
            sb.append(" TCK=" + String.format("0x%02X ",TCK));
        }
        return sb.toString();
    }
}
