package com.selderix.sdk.pinpad.listener;

/**
 * onRetry takes the remaining count first and the limit second. For example, onRetry(2, 3) means
 * two tries are left out of three, so swapping the arguments would invert the reminder.
 */
public interface OfflinePinInputListener {

	/**
	 * Callback for entering the full number of PINs
	 * 
	 * @param inputResult
	 *            Input result
	 */
	void onConfirm(int inputResult);

	/**
	 * Callback to cancel input
	 * 
	 * @param inputResult
	 *            Input result
	 */
	void onCancel(int inputResult);

	/**
	 * Callback input errors, the device extension according to the current
	 * power, etc.
	 * 
	 * @param errorCode
	 *            error code
	 */
	void onError(int errorCode);

	/**
	 * Timeout callback
	 * 
	 * @param inputResult
	 *            Input result
	 */
	void onTimeOut(int inputResult);

	/**
	 * Callback with retry reminder
	 * 
	 * @param tryCount
	 *            Remaining retry count
	 * @param verifyCount
	 *            Retry limit
	 */
	void onRetry(int tryCount, int verifyCount);

	/**
	 * Callback for successful PIN entry
	 * 
	 * @param inputLen
	 *            The length of the input PIN
	 * @param time
	 *            Timing of various operations during the enter, unit is second
	 */
	void onInput(int inputLen, int time);

}
