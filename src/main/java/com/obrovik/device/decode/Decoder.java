/*
 * Wraps a native decoding library, loaded in the static block, behind parameter setters, image
 * decoding and result getters. Callers run init before anything else and release at the end.
 * Native code calls back into callbackKeepGoing and callbackMultiRead. Both forward to the
 * listener given to setDecoderListeners and return false when no listener is set.
 */
package com.obrovik.device.decode;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Decoder {
	private static final String TAG = "UBXDCLAPI";

	static { System.loadLibrary("UBXDCLAPI"); }

	public final int setParameter(int paramID, int value)
	{
		return setNumParameter(paramID, value);
	}

	public final int setParameter(int paramID, byte[] paramArray)
	{
		return setStrParameter(paramID, paramArray);
	}

	int init(int deviceIndex, Context appContext)
	{
		// The weak reference lets native code reach this object without keeping it from being
		// garbage collected.
		return native_setup(new WeakReference <Decoder> (this), deviceIndex, appContext);		
	}

	public final void release()
	{
		native_release();
		// Clearing the listener after native release means any later callback returns false
		// instead of reaching the old listener.
		mDecoderListener = null;
	}
	public final static int CONST_DISABLE = 0;
	public final static int CONST_ENABLE = 1;
	public final static int CONST_INVERSE_ENABLE = 2;

	public final static int CONST_ENABLE_0F = 15;
	public final static int CONST_ENABLE_1F = 31;
	public final static int CONST_ENABLE_3C = 60;
	public final static int CONST_ENABLE_7F = 127;

	private final native int setNumParameter(int paramId, int value);

	public final native int getNumParameter(int paramID);

	private final native int setStrParameter(int parameterID, byte[] paramArray);

	public native void setDecodeAttemptLimit(int limit);

	public native int decodeImage(byte[] pixels, int width, int height);

	public native DecodeResult getDecodeData();

	public native ArrayList<DecodeResult> getAllDecodeData();

	private final native int native_setup(Object decoder_this, int deviceIndex,Object appContext);

	private final native int native_release();

	public native int reportDecoderVersion(byte[] retArray);

	public final native void stopDecode();

	public native void setMultiReadCount(int count );
	/**
	 * decode结果监听器
	 */
	public static interface DecoderListener
	{
		abstract boolean onKeepGoingCallback();
		abstract boolean onMultiReadCallback();
	}
	
	private DecoderListener mDecoderListener;
	
	public boolean callbackKeepGoing()
	{  
		// Reading the field into a local once means a concurrent setDecoderListeners(null) or
		// release between the null check and the call cannot cause a NullPointerException.
		DecoderListener mDecoderListener = this.mDecoderListener;
		if (mDecoderListener!=null)
		{
			return mDecoderListener.onKeepGoingCallback();
		}
		return false;
	}

	public boolean callbackMultiRead()
	{
		DecoderListener mDecoderListener = this.mDecoderListener;
		if (mDecoderListener!=null)
		{
			return mDecoderListener.onMultiReadCallback();
		}
		return false;
	}
	//和java内部消息处理机制非常类似，这是c里面的监听器设置方法
	public void setDecoderListeners(DecoderListener observer){
		this.mDecoderListener = observer;
	}
}
