package com.selderix.sdk.rfcard.listener;

import com.selderix.sdk.rfcard.utils.CardInfo;

/**
 * RF Card detection
 */
public interface RFSearchListener {
    /**
     * 50/70 Card detection
     * @param cardType {@link com.selderix.sdk.rfcard.utils.Constant.CardType#S50_CARD} {@link com.selderix.sdk.rfcard.utils.Constant.CardType#S70_CARD} {@link com.selderix.sdk.rfcard.utils.Constant.CardType#S50_PRO_CARD} {@link com.selderix.sdk.rfcard.utils.Constant.CardType#S70_PRO_CARD}
     * @param uid Card Number
     * @param cardInfo Card information
     */
    void onCardPass(int cardType, byte[] uid, CardInfo cardInfo);

    /**
     * failed
     * @param error error code
     * @param message information
     */
    void onFail(int error, String message);
}
