package com.selderix.i9000s.api.emv;

/**
 * Constants of the EMV facade. Where a kernel code maps to a constant, the constants are in the
 * order of those codes.
 */
public class ContantPara {

    public enum CheckCardResult {
        INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MULT_CARD, TIMEOUT, TAP_CARD_DETECTED, NEED_FALLBACK,
        USE_ICC_CARD, CANCEL, DEVICE_BUSY, NO_CARD
    }

    public enum TransactionResult {
        SELECT_APP_FAIL, APPLICATION_BLOCKED_APP_FAIL, NO_EMV_APPS, CARD_BLOCKED_APP_FAIL, CANCELED_OR_TIMEOUT,
        CANCELED, ICC_CARD_REMOVED, OFFLINE_DECLINED, OFFLINE_APPROVAL, TERMINATED, INVALID_ICC_DATA,
        ONLINE_DECLINED, ONLINE_APPROVAL
    }

    public enum DisplayText {
        USE_MAG_STRIPE, APPROVED_PLEASE_SIGN
    }

    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    public enum IssuerScriptResult {
        SUCCESS, NO_OR_FAIL
    }

    public enum PinEntrySource {
        KEYPAD
    }

    public enum PinEntryResult {
        ENTERED, BYPASS, CANCEL
    }

    /** EmvApi.getCardSlot: interface 0 is ICC, 1 and 2 are PICC. */
    public enum CardSlot {
        ICC, PICC, UNKNOWN
    }

    /** Kernel bit mask: INSERT 1, TAP 2, SWIPE 4. */
    public enum CheckCardMode {
        INSERT, TAP, SWIPE, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, SWIPE_OR_INSERT
    }

    public enum Operation {
        ADD, CLEAR, CLEAR_EMV_AID, CLEAR_NFC_AID
    }

    /** The CardType strings of updateAID carry the same names ("VccsCard" is PureCard). */
    public enum NfcCardType {
        ErrorType, MasterCard, VisaCard, AmexCard, JcbCard, DiscoverCard, UpiCard, PureCard, RupayCard, MirCard
    }

    /** Kernel tip ids 0 to 10, then 20 to 23; any other id is UNKNOW. */
    public enum NfcTipMessageID {
        PLS_REMOVE_CARD, PLS_USE_CONTACT_IC_CARD, NEED_SIGNATURE, END_APPLICATION, SEE_PHONE_REMOVE_AND_PRESENT_CARD,
        DISPLAY_BALANCE, CARD_READ_OK, PLS_SECOND_TAP_CARD, APPLICATION_BLOCKED, TRY_AGAIN_RESENT_CARD,
        USE_MAG_STRIPE, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, TERMINATE, CARD_ERROR, PROCESSING_ERROR, UNKNOW
    }

    /** Kernel result bytes 1 to 10 in order (10 and any other value are DECLINE_OFFLINE). */
    public enum NfcTransResult {
        ONLINE_APPROVAL, DECLINE_ONLINE, TERMINATE, OFFLINE_APPROVAL, OTHER_INTERFACES, RETRY, CARD_REMOVED,
        ISSUER_SCRIPT_UPDATE_SUCCESSFUL, ISSUER_SCRIPT_UPDATE_FAILED, DECLINE_OFFLINE
    }

    /** Kernel error codes 0 to 9 in order; any other code is UNKNOW. */
    public enum NfcErrMessageID {
        ERR_LOAD_CALLBACK, ICS_PARAM_NOT_FIND, KERNEL_ERR, ERR_PIN_LENTH, ERR_MULT_CARD, ERR_CHECK_CARD,
        AID_PARAM_NOT_FIND, CAPK_PARAM_NOT_FIND, GET_KERNEL_DATA_FAILED, QPBOC_APPLICATION, UNKNOW
    }
}
