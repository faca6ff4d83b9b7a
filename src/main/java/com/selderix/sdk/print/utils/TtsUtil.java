package com.selderix.sdk.print.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.selderix.file.logfile;

import java.util.Locale;

public class TtsUtil {

    private static Context mContext;
    private static TtsUtil mTtsUtil;
    private static TextToSpeech mTextToSpeech;
    public static final String TAG = TtsUtil.class.getSimpleName() + "==>";

    /**
     * Lazily created shared instance. Every call replaces the stored context with its application
     * context, so no screen is held, and the next initTTS uses the latest one.
     */
    public static TtsUtil getInstance(Context context) {
        if (mTtsUtil == null) {
            mTtsUtil = new TtsUtil();
        }
        mContext = context.getApplicationContext();
        return mTtsUtil;
    }

    /**
     * 播放语音TTS
     *
     * @param text 将要播报的文字
     */
    public void initTTS(final String text) {
        // Each call shuts down the previous engine and binds a new one, so only the latest text is
        // spoken. Speech starts only after onInit reports SUCCESS.
        stopTts();
        // Each engine's callback sets up and speaks on that engine, not on a newer one.
        final TextToSpeech[] engine = new TextToSpeech[1];
        mTextToSpeech = engine[0] = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                logfile.printLog(TAG  + "tts 引擎绑定状态 --> " + status + ", " + text);
                if (status == TextToSpeech.SUCCESS) {
                    engine[0].setPitch(1.0f);  // 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
                    engine[0].setSpeechRate(1.0f); // 设置语速
                    engine[0].setLanguage(Locale.getDefault());
                    // QUEUE_FLUSH drops anything still queued on this engine.
                    engine[0].speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
    }

    public void stopTts() {
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
    }

}
