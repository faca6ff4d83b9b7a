/*
 * Wraps the platform PiccManager contactless reader behind one shared instance that holds the
 * reader handle and reusable ATR, response and status-word buffers. Each public method checks its
 * arguments, calls the matching PiccManager routine, and turns the driver code into a length, a
 * byte array, or -1/null. Card search runs on a named HandlerThread: its WorkHandler starts a
 * CardNotifyThread that polls request() with no wait between calls. On a hit that thread runs
 * antisel, fills cardInfo and posts it back, and the handler reports the card type and UID to the
 * RFSearchListener. The reader must be opened first, through searchCard or isExist, and authBlock
 * also needs a card found by a search; stopSearch ends the poll, quits the looper and closes the
 * reader.
 */
package com.selderix.sdk.rfcard;

import android.device.PiccManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.rfcard.utils.Constant;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.BytesUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class RFCardHandlerImpl {
	private static final String TAG = RFCardHandlerImpl.class.getSimpleName() + "===>";
	/**
	 * A request() result with this value makes the poll thread post a multi-card message, and the
	 * value is passed unchanged to onFail.
	 */
	private static final int ERROR_MULTI_CARD = -10499;
	private static final int ATR_BUFFER_SIZE = 128;
	/**
	 * Size of the shared response buffer; any driver length above it is treated as a failed
	 * exchange, so the copies below never read past dataOut.
	 */
	private static final int DATA_OUT_BUFFER_SIZE = 258;
	private static final int ATQA_BUFFER_SIZE = 32;
	private static final int STATUS_WORD_SIZE = 2;
	private static final int STATUS_WORD_OFFSET = 2;
	/**
	 * Largest command length that BytesUtil.verifyApdu accepts for every APDU exchange method.
	 */
	private static final int APDU_SIZE_MAX = 265;
	/**
	 * BLOCK_NO_MIN and BLOCK_NO_MAX give the inclusive range 0..255 that every M1 block and value
	 * method checks before reaching the driver.
	 */
	private static final int BLOCK_NO_MIN = 0;
	private static final int BLOCK_NO_MAX = 255;
	/**
	 * Driver results below zero are errors; zero or more is a success code or a byte count.
	 */
	private static final int RETURN_SUCCESS_THRESHOLD = 0;

	/**
	 * Lazily creates the shared instance. enableCardReader(false) sets it back to null, so the
	 * next call returns a fresh object with cleared buffers and no cardInfo.
	 */
	public static RFCardHandlerImpl getInstance() {
		if (mRfCardHandler == null) {
			mRfCardHandler = new RFCardHandlerImpl();
		}
		return mRfCardHandler;
	}

	/**
	 * Static, so the poll thread and every instance see the same handle; null means closed, and
	 * most methods return -1 or null while it is null.
	 */
	private static PiccManager mPiccManager = null;
	/**
	 * atrBuffer receives activateEx output; dataOut and sw below are reused by the exchange
	 * methods and zeroed by resetDataBuff before each transmit.
	 */
	private byte[] atrBuffer = new byte[ATR_BUFFER_SIZE];
	private byte[] dataOut = new byte[DATA_OUT_BUFFER_SIZE];
	private byte[] sw = new byte[STATUS_WORD_SIZE];
	public static RFCardHandlerImpl mRfCardHandler = null;
	/**
	 * Set by the poll thread when a card is found; authBlock passes its UID to the key check.
	 */
	private CardInfo cardInfo;
	private static final String WORK_THREAD_NAME = "RFCARD";

	/**
	 * Creates the PiccManager on demand and opens it, or closes it. Closing also drops both the
	 * handle and the singleton, so later work needs getInstance and a reopened reader. The open
	 * result is only logged.
	 */
	private void enableCardReader(boolean open) {
		if (mPiccManager == null) {
			mPiccManager = new PiccManager();
		}
		int ret;
		if (open) {
			ret = mPiccManager.open();
			logfile.printLog(TAG + "open:" + ret);
		} else {
			ret = mPiccManager.close();
			logfile.printLog(TAG + "close:" + ret);
			mPiccManager = null;
			mRfCardHandler = null;
		}
	}

	/**
	 * Only the four driver names accepted by isValidDriver pass, and the reader must already be
	 * open. Returns the ATR length and copies as much as fits into polResponse: ret 20 with a
	 * 16-byte polResponse copies 16 bytes and still returns 20.
	 */
	public int activate(String strID, byte[] polResponse) throws RemoteException {
		logfile.printLog(TAG + "activate: driver=" + strID);

		//Verify the effectiveness of parameters
		if (!isValidDriver(strID)) {
			logfile.printLog(TAG + "activate error driver:" + strID);
			return -1;
		}

		//Verify the validity of objects
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}

		//Power on the card
		Arrays.fill(atrBuffer, ARRAY_FILL_VALUE);
		int ret = mPiccManager.activateEx(atrBuffer);
		logfile.printLog(TAG + "activateEx:" + ret);
		try {
			//Verify Success Status
			if (ret < RETURN_SUCCESS_THRESHOLD || ret > ATR_BUFFER_SIZE) {
				logfile.printLog(TAG + "invalid activate code");
				return -1;
			}
			logfile.printLog(TAG + "atrBuffer:" + BytesUtil.bytes2HexString(atrBuffer, ret));
			if (polResponse != null) {
				int copyLength = (polResponse.length < ret) ? polResponse.length : ret;
				System.arraycopy(atrBuffer, 0, polResponse, 0, copyLength);
				logfile.printLog(TAG + "atr:" + BytesUtil.bytes2HexString(polResponse));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Success, return the returned length
		return ret;
	}

	/**
	 * Runs the same activation as activate without the driver check, but returns a new array
	 * trimmed to the ATR length, or null on failure; a result of zero gives an empty array.
	 */
	public byte[] cardReset() throws RemoteException {
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return null;
		}
		Arrays.fill(atrBuffer, ARRAY_FILL_VALUE);
		int ret = mPiccManager.activateEx(atrBuffer);
		logfile.printLog(TAG + "activateEx:" + ret);
		try {
			if (ret < RETURN_SUCCESS_THRESHOLD || ret > ATR_BUFFER_SIZE) {
				logfile.printLog(TAG + "invalid activate code");
				return null;
			}
			logfile.printLog(TAG + "atrBuffer:" + BytesUtil.bytes2HexString(atrBuffer, ret));
			byte[] atr = new byte[ret];
			System.arraycopy(atrBuffer, 0, atr, 0, atr.length);
			logfile.printLog(TAG + "atrRsp:" + BytesUtil.bytes2HexString(atr));
			return atr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deactivates, then closes the reader and nulls the handle. The singleton and any search
	 * thread stay, so the next reader call needs the reader opened again.
	 */
	public void halt() throws RemoteException {
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return;
		}
		int ret = mPiccManager.deactivate((byte) 1);
		logfile.printLog(TAG + "deactivate:" + ret);
		ret = mPiccManager.close();
		mPiccManager = null;
		logfile.printLog(TAG + "close:" + ret);
	}

	/**
	 * Passes the driver code straight through; -1 also means the reader is not open.
	 */
	public int idcard_init() {
		logfile.printLog(TAG + "idcard_init");
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.idcard_init();
		logfile.printLog(TAG + "idcard_init:" + ret);
		return ret;
	}

	// idcard
	public byte[] exchangeApdu_idcard(byte[] apduCommand) throws RemoteException {
		// The ID-card path returns only the response data, trimmed to the driver length, with no
		// status word appended.
		logfile.printLog(TAG + "exchangeApdu_idcard");
		if (!BytesUtil.verifyApdu(apduCommand, APDU_SIZE_MAX)) {
			return null;
		}
		logfile.printLog(TAG + "exchangeApdu_idcard, apdu=" + logfile.blockData(BytesUtil.bytes2HexString(apduCommand)));

		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return null;
		}

		resetDataBuff();
		int ret = mPiccManager.idcard_apduTransmit(apduCommand, apduCommand.length, dataOut);
		logfile.printLog(TAG + "exchangeApdu_idcard ret:" + ret);

		// The range check keeps ret within dataOut, so responseLength equals ret; for example ret
		// 12 returns 12 bytes.
		if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE) {
			int responseLength = ret < DATA_OUT_BUFFER_SIZE ? ret : DATA_OUT_BUFFER_SIZE;
			byte[] apduRsp = new byte[responseLength];
			System.arraycopy(dataOut, 0, apduRsp, 0, responseLength);
			logfile.printLog(TAG + "exchangeApdu_idcard response:" + logfile.blockData(BytesUtil.bytes2HexString(apduRsp)));
			return apduRsp;
		} else {
			return null;
		}
	}

	/**
	 * Returns the response data followed by the two status-word bytes from sw: ret 10 gives a
	 * 12-byte array, and ret 0 gives just the status word.
	 */
	public byte[] exchangeApdu(byte[] apduCommand) throws RemoteException {
		logfile.printLog(TAG + "exchangeApdu");
		if (!BytesUtil.verifyApdu(apduCommand, APDU_SIZE_MAX)) {
			return null;
		}
		logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apduCommand)));

		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return null;
		}

		resetDataBuff();
		int ret = mPiccManager.apduTransmit(apduCommand, apduCommand.length, dataOut, sw);
		logfile.printLog(TAG + "apduTransmit:" + ret);

		if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE) {
			logfile.printLog(TAG + "sw:" + BytesUtil.bytes2HexString(sw));
			int responseLength = ret < DATA_OUT_BUFFER_SIZE ? ret : DATA_OUT_BUFFER_SIZE;
			byte[] apduRsp = new byte[responseLength + STATUS_WORD_SIZE];
			System.arraycopy(dataOut, 0, apduRsp, 0, responseLength);
			System.arraycopy(sw, 0, apduRsp, responseLength, STATUS_WORD_SIZE);
			logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(apduRsp)));
			return apduRsp;
		} else {
			return null;
		}
	}

	/**
	 * Receives into a new local array of expectedLength that hides the dataOut field, while
	 * resetDataBuff still clears the field buffer and sw. The result holds min(ret,
	 * expectedLength) data bytes plus the status word: ret 30 and expectedLength 16 give 18 bytes.
	 */
	public byte[] exchangeApdu(byte[] apduCommand, int expectedLength) throws RemoteException {
		logfile.printLog(TAG + "exchangeApdu");
		if (!BytesUtil.verifyApdu(apduCommand, APDU_SIZE_MAX) || expectedLength < 0) {
			return null;
		}
		logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apduCommand)) + ", expectRspLen:" + expectedLength);

		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return null;
		}

		byte[] dataOut = new byte[expectedLength];
		resetDataBuff();
		int ret = mPiccManager.apduTransmit(apduCommand, apduCommand.length, dataOut, sw);
		logfile.printLog(TAG + "apduTransmit:" + ret);

		if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE) {
			logfile.printLog(TAG + "sw:" + BytesUtil.bytes2HexString(sw));
			int responseLength = ret < expectedLength ? ret : expectedLength;
			byte[] apduRsp = new byte[responseLength + STATUS_WORD_SIZE];
			System.arraycopy(dataOut, 0, apduRsp, 0, responseLength);
			System.arraycopy(sw, 0, apduRsp, responseLength, STATUS_WORD_SIZE);
			logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(apduRsp)));
			return apduRsp;
		} else {
			return null;
		}
	}

	/**
	 * With two or more extra ints, the first goes to apduTransmit as crc and the second as speed,
	 * and any further values are ignored. Otherwise the three-argument transmit is used. The
	 * result is raw data with no status word.
	 */
	public byte[] exchangeApdu_M1(byte[] apduCommand, int... par) throws RemoteException {
		logfile.printLog(TAG + "exchangeApdu_M1");
		if (!BytesUtil.verifyApdu(apduCommand, APDU_SIZE_MAX)) {
			return null;
		}
		logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apduCommand)));

		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return null;
		}

		resetDataBuff();
		int ret;
		if (par != null && par.length >= 2) {
			logfile.printLog(TAG + "crc=" + par[0] + ", speed=" + par[1]);
			ret = mPiccManager.apduTransmit(apduCommand, apduCommand.length, dataOut, par[0], par[1]);
		} else {
			ret = mPiccManager.apduTransmit(apduCommand, apduCommand.length, dataOut);
		}
		logfile.printLog(TAG + "apduTransmit:" + ret);

		if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE) {
			int responseLength = ret < DATA_OUT_BUFFER_SIZE ? ret : DATA_OUT_BUFFER_SIZE;
			byte[] apduRsp = new byte[responseLength];
			System.arraycopy(dataOut, 0, apduRsp, 0, responseLength);
			logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(apduRsp)));
			return apduRsp;
		} else {
			return null;
		}
	}

	/**
	 * The key is checked against cardInfo.UID, so a search must have found a card first; keyType
	 * must be KEY_A or KEY_B. The driver code is returned unchanged.
	 */
	public int authBlock(int blockNo, int keyType, byte[] key) throws RemoteException {
		logfile.printLog(TAG + "authBlock: blockNo=" + blockNo + ", keyType=" + keyType + ",keyLen=" + (key == null ? 0 : key.length));
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "authBlock error blockNo:" + blockNo);
			return -1;
		}

		if (keyType != Constant.KeyType.KEY_A && keyType != Constant.KeyType.KEY_B) {
			logfile.printLog(TAG + "authBlock error keyType:" + keyType);
			return -1;
		}

		if (cardInfo == null) {
			logfile.printLog(TAG + "authBlock no check card");
			return -1;
		}

		if (key == null || key.length <= 0) {
			logfile.printLog(TAG + "key is null");
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}

		int ret = mPiccManager.m1_keyAuth(keyType, blockNo, key.length, key, cardInfo.UID.length, cardInfo.UID);
		logfile.printLog(TAG + "authBlock ret:" + ret);
		return ret;
	}

	/**
	 * The driver fills the caller's array in place, and its return code is passed through.
	 */
	public int readBlock(int blockNo, byte[] data) throws RemoteException {
		logfile.printLog(TAG + "readBlock: blockNo=" + blockNo + ", blkValue=" + BytesUtil.bytes2HexString(data));

		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "readBlock error blockNo:" + blockNo);
			return -1;
		}
		if (data == null || data.length == 0) {
			logfile.printLog(TAG + "readBlock error blkValue:" + blockNo);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_readBlock(blockNo, data);
		logfile.printLog(TAG + "readBlock------------ret =>" + ret);
		return ret;
	}

	/**
	 * Writes all data.length bytes. Any non-negative driver result becomes 0, so callers see
	 * either 0 or the driver's negative code.
	 */
	public int writeBlock(int blockNo, byte[] data) throws RemoteException {
		logfile.printLog(TAG + "writeBlock: blockNo=" + blockNo + ", blkValue=" + BytesUtil.bytes2HexString(data));

		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "writeBlock error blockNo:" + blockNo);
			return -1;
		}
		if (data == null || data.length == 0) {
			logfile.printLog(TAG + "writeBlock error blkValue:" + blockNo);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}

		int ret = mPiccManager.m1_writeBlock(blockNo, data.length, data);
		logfile.printLog(TAG + "m1_writeBlock------------ret =>" + ret);
		return ret >= 0 ? 0 : ret;
	}

	/**
	 * Negative values are rejected; the block is set up through m1_init and the driver code is
	 * returned.
	 */
	public int m1_amount_init(int blockNo, int value) throws RemoteException {
		logfile.printLog(TAG + "m1_amount_init: blockNo=" + blockNo + ",value=" + value);
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "blockNo error blockNo:" + blockNo);
			return -1;
		}
		if (value < 0) {
			logfile.printLog(TAG + "blockNo error value:" + value);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_init(blockNo, value);
		logfile.printLog(TAG + "m1_init  ------------ret =>" + ret);
		return ret;
	}


	/**
	 * Returns the m1_amount result directly; the local checks return -1.
	 */
	public int m1_amount_read(int blockNo) throws RemoteException {
		logfile.printLog(TAG + "m1_amount_read: blockNo=" + blockNo);
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "blockNo error blockNo:" + blockNo);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_amount(blockNo);
		logfile.printLog(TAG + "m1_amount:" + ret);
		return ret;
	}

	/**
	 * Forwards to m1_restore after the range and reader checks.
	 */
	public int m1_amount_restore(int blockNo) throws RemoteException {
		logfile.printLog(TAG + "m1_amount_restore: blockNo=" + blockNo);
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "blockNo error blockNo:" + blockNo);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_restore(blockNo);
		logfile.printLog(TAG + "m1_restore:" + ret);
		return ret;
	}

	/**
	 * Forwards to m1_transfer after the same checks.
	 */
	public int m1_amount_transfer(int blockNo) throws RemoteException {
		logfile.printLog(TAG + "m1_amount_transfer: blockNo=" + blockNo);
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "blockNo error blockNo:" + blockNo);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_transfer(blockNo);
		logfile.printLog(TAG + "m1_transfer:" + ret);
		return ret;
	}

	/**
	 * A negative amount is rejected before m1_increment.
	 */
	public int increaseValue(int blockNo, int value) throws RemoteException {
		logfile.printLog(TAG + "increaseValue: blockNo=" + blockNo + ", value=" + value);
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "blockNo error blockNo:" + blockNo);
			return -1;
		}
		if (value < 0) {
			logfile.printLog(TAG + "blockNo error value:" + value);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_increment(blockNo, value);
		logfile.printLog(TAG + "m1_increment:" + ret);
		return ret;
	}

	/**
	 * A negative amount is rejected before m1_decrement.
	 */
	public int decreaseValue(int blockNo, int value) throws RemoteException {
		logfile.printLog(TAG + "decreaseValue: blockNo=" + blockNo + ", value=" + value);
		if (blockNo < BLOCK_NO_MIN || blockNo > BLOCK_NO_MAX) {
			logfile.printLog(TAG + "authBlock error blockNo:" + blockNo);
			return -1;
		}
		if (value < 0) {
			logfile.printLog(TAG + "authBlock error value:" + value);
			return -1;
		}
		if (mPiccManager == null) {
			logfile.printLog(TAG + "mPiccManager is null");
			return -1;
		}
		int ret = mPiccManager.m1_decrement(blockNo, value);
		logfile.printLog(TAG + "decreaseValue, ret:" + ret);
		return ret;
	}

	/**
	 * If no reader is open, it opens one for a single request() and closes it afterwards, which
	 * also resets the singleton through enableCardReader(false). Any positive request result
	 * counts as a card present.
	 */
	public boolean isExist() throws RemoteException {
		logfile.printLog(TAG + "isExist");
		boolean openedHere = false;
		if (mPiccManager == null) {
			openedHere = true;
			enableCardReader(true);
		}
		//receives the RF card type
		byte[] mode = new byte[ATQA_BUFFER_SIZE];
		//receives the ATQA of the card
		byte[] ATQA = new byte[ATQA_BUFFER_SIZE];
		int ret = mPiccManager.request(mode, ATQA);
		logfile.printLog(TAG + "request:" + ret);
		if (openedHere) {
			enableCardReader(false);
		}
		return ret > 0;
	}

	/**
	 * The listener is cleared first, so a card result still queued on the handler reaches no
	 * callback.
	 */
	public synchronized void stopSearch() throws RemoteException {
		logfile.printLog(TAG + "stopSearch");
		mRfSearchListener = null;
		stopWorkThread();
		enableCardReader(false);
	}

	/**
	 * Reuses the work thread if one exists and sends one poll message per call; cardFeedback drops
	 * the message while a poll is already running.
	 */
	public void searchCard(RFSearchListener rfSearchListener) throws RemoteException {
		logfile.printLog(TAG + "searchCard");
		mRfSearchListener = rfSearchListener;
		initializeWorkThread();
		enableCardReader(true);

		// Start polling for a card
		Message mess = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
		mWorkHandler.sendMessage(mess);
	}

	/**
	 * Called on the work thread's looper by handleReadSuccess and handleMultiCardError.
	 */
	private RFSearchListener mRfSearchListener;

	private WorkHandlerThread mWorkHandlerThread;
	private WorkHandler mWorkHandler;


	/**
	 * card handle thread
	 */
	private class WorkHandlerThread extends HandlerThread {
		/**
		 * Looper of this thread, taken once the thread has started.
		 */
		private Looper myLooper;

		/**
		 * The thread creates a thread handler, which processes and listens for various events in the thread.
		 *
		 * @param name the name of the thread
		 */
		public WorkHandlerThread(String name) {
			// getLooper() after start() waits until the new thread has prepared its looper, so
			// myLooper is set before startThread uses it.
			super(name);
			start();
			myLooper = getLooper();
		}

		/**
		 * Stores a handler on this thread's looper in the outer mWorkHandler; initializeWorkThread
		 * calls this right after construction.
		 */
		public void startThread(RFCardHandlerImpl rfCardReader) {
			mWorkHandler = new WorkHandler(myLooper, rfCardReader);
		}
	}

	/**
	 * Event listener handle
	 */
	private static class WorkHandler extends Handler {
		/**
		 * Start searching for a card
		 */
		public static final int MESSAGE_CARD_READ = 1;
		/**
		 * End the monitoring
		 */
		public static final int MESSAGE_STOP_WORK = 2;
		/**
		 * Card read success
		 */
		public static final int MESSAGE_MSRCARD_DATA_OK = 3;
		/**
		 * Multiple cards
		 */
		public static final int MESSAGE_RFREAD_MULTI_CARD = 8;

		/**
		 * A weak reference, so the handler does not keep the reader object alive; messages are
		 * dropped once it is collected.
		 */
		private final WeakReference<RFCardHandlerImpl> mReaderRef;
		/**
		 * Lock for cardNotifyThread and workStopped, and for deciding whether to start a poll.
		 */
		private final Object cardReadEvent = new Object();

		/**
		 * Volatile because the poll thread reads it as its loop condition while the handler thread
		 * and the stopSearch caller clear it.
		 */
		private volatile boolean cardReadNotified = false;
		private CardNotifyThread cardNotifyThread;
		/** Set under cardReadEvent once stopSearch ends the poll; no poll starts after it. */
		private boolean workStopped = false;

		/**
		 * These buffers are reused by every request and antisel; CardInfo receives copies, so a
		 * later poll does not change a card already reported.
		 */
		private byte[] mode = new byte[ATQA_BUFFER_SIZE];
		private byte[] Atqa = new byte[ATQA_BUFFER_SIZE];
		private byte[] sak = new byte[]{SAK_DEFAULT_VALUE};
		private byte[] sn = new byte[ATQA_BUFFER_SIZE];

		/**
		 * Card Reader Event Handling Thread
		 *
		 * @param looper looper
		 */
		public WorkHandler(Looper looper, RFCardHandlerImpl rfCardReader) {
			super(looper);
			mReaderRef = new WeakReference<>(rfCardReader);
		}

		@Override
		public void handleMessage(Message msg) {
			RFCardHandlerImpl rfCardReader = mReaderRef.get();
			if (rfCardReader == null) {
				return;
			}
			logfile.printLog(TAG + "handleMessage Sub Thread ID------------>" + Thread.currentThread().getId()
					+ " pid " + Binder.getCallingPid()
					+ " Uid " + Binder.getCallingUid() + "--msg----------->" + msg.what);
			switch (msg.what) {
				case MESSAGE_CARD_READ:
					handleCardRead(rfCardReader);
					break;
				case MESSAGE_STOP_WORK:
					handleStopWork();
					break;
				case MESSAGE_MSRCARD_DATA_OK:
					handleReadSuccess(msg, rfCardReader);
					break;
				case MESSAGE_RFREAD_MULTI_CARD:
					handleMultiCardError(msg, rfCardReader);
					break;
				default:
					break;
			}
		}

		private void handleCardRead(RFCardHandlerImpl rfCardReader) {
			cardFeedback(rfCardReader);
		}

		/**
		 * Called directly on the stopSearch thread and again through MESSAGE_STOP_WORK; the second
		 * call finds no thread to stop. workStopped is never reset, so this handler starts no
		 * further polls.
		 */
		private void handleStopWork() {
			synchronized (cardReadEvent) {
				workStopped = true;
				cardReadNotified = false;
				stopCardNotifyThread();
			}
		}

		/**
		 * Runs after the poll thread has cleared the flag and is leaving its loop, so the join
		 * returns quickly. The card type stays -1 when ATQA is shorter than two bytes or
		 * getCardType throws. Listener exceptions are caught so the looper keeps running.
		 */
		private void handleReadSuccess(Message msg, RFCardHandlerImpl rfCardReader) {
			cardReadNotified = false;
			stopCardNotifyThread();
			CardInfo cardInfo = (CardInfo) msg.obj;
			byte[] uidBuff = cardInfo.UID;
			int pCardType = -1;
			try {
				if (cardInfo.ATQA != null && cardInfo.ATQA.length >= 2) {
					pCardType = RFCardType.getCardType(cardInfo.SAK, cardInfo.ATQA[0], cardInfo.ATQA[1], cardInfo.MODE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			logfile.printLog(TAG + "CardNotifyThread()->pCardType " + pCardType);
			if (rfCardReader.mRfSearchListener != null) {
				try {
					rfCardReader.mRfSearchListener.onCardPass(pCardType, uidBuff, cardInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void handleMultiCardError(Message msg, RFCardHandlerImpl rfCardReader) {
			// msg.obj carries the boxed ERROR_MULTI_CARD. The poll keeps running after this, so
			// onFail repeats while several cards stay in the field.
			int pErrCode = (int) msg.obj;
			if (rfCardReader.mRfSearchListener != null) {
				try {
					rfCardReader.mRfSearchListener.onFail(pErrCode, "Multi card");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The poll loop tests only cardReadNotified, so callers clear that flag before this; the
		 * join then waits for the current request() to return.
		 */
		private void stopCardNotifyThread() {
			synchronized (cardReadEvent) {
				if (cardNotifyThread != null) {
					cardNotifyThread.interrupt();
					try {
						cardNotifyThread.join();
					} catch (InterruptedException e) {
						// Restores the interrupt flag that join consumed.
						Thread.currentThread().interrupt();
					}
					cardNotifyThread = null;
				}
			}
		}

		/**
		 * Only one CardNotifyThread runs per handler. While the thread is still alive, a repeated
		 * MESSAGE_CARD_READ is dropped. stopCardNotifyThread() nulls the reference and a finished
		 * thread is replaced, so the next search builds a fresh thread.
		 */
		private void cardFeedback(RFCardHandlerImpl rfCardReader) {
			synchronized (cardReadEvent) {
				if (workStopped) {
					return;
				}
				// A terminated Thread cannot be started again, so a finished poll is replaced by a
				// new one.
				if (cardNotifyThread == null || cardNotifyThread.getState() == Thread.State.TERMINATED) {
					cardNotifyThread = new CardNotifyThread(rfCardReader);
				} else if (cardReadNotified || cardNotifyThread.isAlive()) {
					logfile.printLog(TAG + "CardNotify is working " + cardReadNotified);
					return;
				}
				if (cardNotifyThread != null) {
					// The flag is set before start() so the new thread's loop runs at least once.
					cardReadNotified = true;
					cardNotifyThread.start();
				}
			}
		}

		/**
		 * Card Test Threads
		 */
		private class CardNotifyThread extends Thread {
			/**
			 * The poll thread keeps its own weak reference to the reader object.
			 */
			private final WeakReference<RFCardHandlerImpl> mReaderRef;

			public CardNotifyThread(RFCardHandlerImpl rfCardReader) {
				mReaderRef = new WeakReference<>(rfCardReader);
			}

			@Override
			public void run() {
				RFCardHandlerImpl rfCardReader = mReaderRef.get();
				if (rfCardReader == null) {
					return;
				}
				// The loop polls the field with no wait between requests until cardReadNotified is
				// cleared. That happens on a card hit here, by handleStopWork from
				// stopSearch, or by handleReadSuccess on the handler thread.
				while (cardReadNotified) {
					// Reopens the reader if halt or isExist closed it while the search was active.
					if (mPiccManager == null) {
						rfCardReader.enableCardReader(true);
					}
					logfile.printLog(TAG + "request start");
					int ret = mPiccManager.request(mode, Atqa);
					logfile.printLog(TAG + "request:" + ret);
					// Zero and other negative results fall through, and the loop polls again.
					if (ret > 0) {
						handleCardReadSuccess(ret, rfCardReader);
					} else if (ret == ERROR_MULTI_CARD) {
						handleMultiCardError();
					}
				}
			}

			/**
			 * Clearing the flag ends the loop once this returns, so one card is reported per poll.
			 * ATQA keeps the first responseLength bytes: a request result of 2 gives a 2-byte
			 * ATQA.
			 */
			private void handleCardReadSuccess(int responseLength, RFCardHandlerImpl rfCardReader) {
				logfile.printLog(TAG + "mode:" + BytesUtil.bytes2HexString(mode) + "\nAtq:" + BytesUtil.bytes2HexString(Atqa));
				cardReadNotified = false;

				logfile.printLog(TAG + "antisel start");
				int ret = mPiccManager.antisel(sn, sak);
				logfile.printLog(TAG + "antisel:" + ret + "\nSAK:" + BytesUtil.bytes2HexString(sak));
				// A failed antisel gives an empty UID, but the card is still reported.
				if (ret < 0) {
					ret = 0;
				}
				rfCardReader.cardInfo = new CardInfo();
				rfCardReader.cardInfo.MODE = mode[0];
				rfCardReader.cardInfo.SAK = sak[0];
				rfCardReader.cardInfo.UID = new byte[ret];
				System.arraycopy(sn, 0, rfCardReader.cardInfo.UID, 0, ret);
				logfile.printLog(TAG + "UID:" + BytesUtil.bytes2HexString(rfCardReader.cardInfo.UID));
				rfCardReader.cardInfo.ATQA = new byte[responseLength];
				System.arraycopy(Atqa, 0, rfCardReader.cardInfo.ATQA, 0, responseLength);
				WorkHandler handler = WorkHandler.this;
				if (handler != null) {
					Message mess = handler.obtainMessage(WorkHandler.MESSAGE_MSRCARD_DATA_OK);
					mess.obj = rfCardReader.cardInfo;
					handler.sendMessage(mess);
				}
			}

			/**
			 * The flag stays set, so polling continues after the error is posted.
			 */
			private void handleMultiCardError() {
				WorkHandler handler = WorkHandler.this;
				if (handler != null) {
					Message mess = handler.obtainMessage(WorkHandler.MESSAGE_RFREAD_MULTI_CARD);
					mess.obj = ERROR_MULTI_CARD;
					handler.sendMessage(mess);
				}
			}
		}
	}

	/**
	 * Builds a thread only when none exists. After stopWorkThread nulls it, the next search gets a
	 * new thread and a new handler with workStopped false.
	 */
	private void initializeWorkThread() {
		if (mWorkHandlerThread == null) {
			logfile.printLog(TAG + "searchCard mWorkHandlerThread");
			mWorkHandlerThread = new WorkHandlerThread(WORK_THREAD_NAME);
			mWorkHandlerThread.startThread(this);
		}
	}

	private void stopWorkThread() {
		if (mWorkHandlerThread != null) {
			logfile.printLog(TAG + "stopSearch release");
			if (mWorkHandler != null) {
				// The poll is ended here, so stopSearch closes the reader only after it. The work
				// thread is not waited for: its listener may itself be stopping a search.
				mWorkHandler.handleStopWork();
				// STOP_WORK is queued before quitSafely(). quitSafely still delivers messages
				// already due, so handleStopWork runs on the work thread too before the
				// looper exits.
				Message message = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
				mWorkHandler.sendMessage(message);
			}
			// quitSafely lets messages already due, including STOP_WORK, run before the looper
			// ends; nulling the fields makes the next search rebuild both.
			mWorkHandlerThread.getLooper().quitSafely();
			mWorkHandler = null;
			mWorkHandlerThread.interrupt();
			mWorkHandlerThread = null;
			logfile.printLog(TAG + "stopSearch release end");
		}
	}

	private static final byte ARRAY_FILL_VALUE = 0x00;
	private static final byte SAK_DEFAULT_VALUE = 0x01;

	/**
	 * Null-safe; only exact matches with the four Constant.CardDriver names pass.
	 */
	private boolean isValidDriver(String driverName) {
		return driverName != null && (Constant.CardDriver.CPU.equals(driverName) ||
				Constant.CardDriver.PRO.equals(driverName) ||
				Constant.CardDriver.S50.equals(driverName) ||
				Constant.CardDriver.S70.equals(driverName));
	}

	/**
	 * Zeroes the shared response and status buffers so bytes from an earlier, longer response are
	 * not returned with a shorter one.
	 */
	private void resetDataBuff() {
		if (dataOut != null) {
			Arrays.fill(dataOut, ARRAY_FILL_VALUE);
		}
		if(sw != null){
			Arrays.fill(sw, ARRAY_FILL_VALUE);
		}
	}
}
