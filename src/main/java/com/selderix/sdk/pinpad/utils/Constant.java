package com.selderix.sdk.pinpad.utils;

/**
 * In this interface to define constants and method return value
 * 
 */
public interface Constant {

	/**
	 * method return value
	 * 
	 */
	interface ErrorCode {
		/**
		 * There is no security device
		 */
		int ERROR_NO_SUCH_PINPAD = 32;

		/**
		 * Invalid parameters
		 */
		int ERROR_INVALID_ARGUMENT = 33;

		/**
		 * Operation is interrupted
		 */
		int ERROR_ABOLISH = 27;

		/**
		 * Operation timed out
		 */
		int ERROR_TIME_OUT = 35;

		/**
		 * Communication failure
		 */
		int ERROR_COMM_ERR = 36;

		/**
		 * Operation is not supported
		 */
		int ERROR_UNSUPPORTED_FUNC = 37;

		/**
		 * There is no specified key in the module
		 */
		int ERROR_NO_SUCH_KEY = 39;

		/**
		 * Device in an abnormal state
		 */
		int ERROR_BAD_STATUS = 46;

		/**
		 * No specified key protection mechanism
		 */
		int ERROR_NO_SUCH_KAP = 50;

		/**
		 * There has been a key protection mechanism
		 */
		int ERROR_KAP_ALREADY_EXIST = 51;

		/**
		 * Input mode is not consistent
		 */
		int ERROR_WRONG_KAP_MODE = 64;

		/**
		 * Internal device timeout
		 */
		int EXTEND_ERR_INPUT_TIMEOUT = 0xff01;

		/**
		 * Internal Device Communication Failure
		 */
		int EXTEND_ERR_INPUT_COMM_ERR = 0xff02;

		/**
		 * Internal device unknown error
		 */
		int EXTEND_ERR_INPUT_UNKNOWN = 0xff03;
	}

	/**
	 * Equipment type
	 * 
	 *
	 */
	interface DeviceName {
		/**
		 * The device is inside the device
		 */
		String INNER = "IPP";

		/**
		 * The device is an external device
		 */
		String EXTERNAL = "COM_EPP";
	}

	/**
	 * Key Type
	 * 
	 *
	 */
	interface KeyType {
		/**
		 * main key
		 */
		int MAIN_KEY = 0x0;
		/**
		 * mac key
		 */
		int MAC_KEY = 0x01;
		/**
		 * pin key
		 */
		int PIN_KEY = 0x02;
		/**
		 * Track key
		 */
		int TD_KEY = 0x03;
		/**
		 * Encrypt Decrypt Key
		 */
		int ENCDEC_KEY = 0x04;
	}

	/**
	 * Encryption mode
	 * 
	 *
	 */
	interface KeyAlgorithm {

		/**
		 * These numbers are a separate scheme from Algorithm below. SM4 is 0x1 here but 0x03
		 * there.
		 */
		int DES = 0x0;

		int SM4 = 0x1;

		int AES = 0x2;
	}

	interface DukptKeyType {

		/**
		 * Values in this interface overlap: TDEA_3 and DUKPT_PIN are both 1, and AES128, AES192
		 * and AES256 equal DUKPT_MAC, DUKPT_DATA and DUKPT_MAC_CMAC, so read a value by the
		 * argument it fills.
		 */
		int TDEA_2 = 0x0;

		int TDEA_3 = 0x1;
		/**
		 * pin key
		 */
		int DUKPT_PIN = 0x01;

		/**
		 * Mac key
		 */
		int DUKPT_MAC = 0x2;

		/**
		 * data key
		 */
		int DUKPT_DATA = 0x3;
		/**
		 * cmac key
		 */
		int DUKPT_MAC_CMAC = 0x4;

		int AES128 = 0x02;

		int AES192 = 0x03;

		int AES256 = 0x04;

		/**
		 * 0x102 is 258, so unlike the other values here it does not fit in one byte.
		 */
		int DUKPT_MAC_AES_CMAC = 0x102;

	}

	interface Algorithm {
		/**
		 * The codes skip 4 to 6, so they cannot index a dense array.
		 */
		int DES_ECB = 0x01;

		int DES_CBC = 0x02;

		int SM4 = 0x03;

		int AES_ECB = 0x07;

		int AES_CBC = 0x08;

	}

	interface DesMode {
		/**
		 * encrypt
		 */
		int ENC = 0x0;
		/**
		 * decrypt
		 */
		int DEC = 0x1;
	}
}
