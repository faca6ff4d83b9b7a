package com.selderix.sdk.rfcard.utils;

/**
 * Tells the card type from what the card answered to request/anticollision. MODE is the reader's
 * mode byte: 'A' for ISO 14443 type A, 'B' for type B. ATQA is given as sent by the card, lowest byte
 * first (MIFARE Classic 1K: 04 00).
 */
public class RFCardType {
    private static final byte MODE_TYPE_B = 'B';

    /**
     * @return a {@link Constant.CardType} value: type B is a CPU card; type A goes by the SAK (NXP
     * table): 08/88 S50, 18 S70, 09 MIFARE Mini (MF1), 28 S50 with ISO 14443-4 (S50_PRO), 38 S70 with
     * ISO 14443-4 (S70_PRO), 20 ISO 14443-4 only (PRO); anything else OTHER
     */
    public static int getCardType(byte sak, byte atqa0, byte atqa1, byte mode) {
        if (mode == MODE_TYPE_B) {
            return Constant.CardType.CPU_CARD;
        }
        switch (sak & 0xFF) {
            case 0x08:
            case 0x88:
                return Constant.CardType.S50_CARD;
            case 0x18:
                return Constant.CardType.S70_CARD;
            case 0x09:
                return Constant.CardType.MF1;
            case 0x28:
                return Constant.CardType.S50_PRO_CARD;
            case 0x38:
                return Constant.CardType.S70_PRO_CARD;
            case 0x20:
                return Constant.CardType.PRO_CARD;
            default:
                return Constant.CardType.OTHER;
        }
    }
}
