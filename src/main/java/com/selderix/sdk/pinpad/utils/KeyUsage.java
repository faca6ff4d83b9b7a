/*
 * Holds integer key-usage codes, one nested set per key scheme, with no value shared between sets.
 */
package com.selderix.sdk.pinpad.utils;

/**
 * key use
 * 
 *
 */
public interface KeyUsage {

	interface MKSK{
		 int MAC_KEY = 0x03;

		int PIN_KEY = 0x02;

		int TD_KEY = 0x01;
		
		int MASTER_KEY = 0x04;

		int PIN_KEY_FORMAT4= 0x06;
	}

	interface AES{
		
		/**
		 * AES codes run 0x0a to 0x0d, above every MKSK code.
		 */
		int MAC_KEY = 0x0c;

		int PIN_KEY = 0x0b;
		
		int TD_KEY = 0x0a;

		int MASTER_KEY = 0x0d;
	}
}
