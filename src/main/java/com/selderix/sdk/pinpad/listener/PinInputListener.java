package com.selderix.sdk.pinpad.listener;

/**
 * PIN entry callbacks of PinPadProviderImpl.getPinBlockEx, GetDukptPinBlock and
 * GetDukptAesPinBlock. They arrive on the secure element's callback thread.
 */
public interface PinInputListener {

	/**
	 * A key was pressed.
	 *
	 * @param inputLen
	 *            number of PIN digits entered so far
	 * @param eventType
	 *            the secure element's event type
	 */
	void onInput(int inputLen, int eventType);

	/**
	 * PIN entry finished.
	 *
	 * @param pinBlock
	 *            the PIN block as ASCII hex, or null
	 * @param isNonePin
	 *            true when no PIN was entered (bypass)
	 */
	void onConfirm(byte[] pinBlock, boolean isNonePin);

	/**
	 * DUKPT PIN entry finished.
	 *
	 * @param pinBlock
	 *            the PIN block as ASCII hex, or null when no PIN was entered
	 * @param ksn
	 *            the KSN the PIN block was made under
	 */
	void onConfirm_dukpt(byte[] pinBlock, byte[] ksn);

	void onCancel();

	void onTimeOut();

	/**
	 * @param errorCode
	 *            100 for an empty request, 106 for an exception, otherwise the secure element's
	 *            result code or event type
	 */
	void onError(int errorCode);
}
