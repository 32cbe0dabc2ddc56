/*
 * Plays a DTMF tone and a short vibration for a dial pad key press, each gated by its own boolean
 * setting. resume() must run before giveFeedback(), because it loads both flags and, when tones
 * are on, creates the ToneGenerator. The generator uses the voice call stream during a call and
 * the DTMF stream otherwise, and pause() releases it again. Creating, releasing and playing the
 * generator all hold mToneLock, and a null generator just means no tone is played.
 */
package com.prirerio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * Key press feedback of the dial pad: a DTMF tone and a short vibration, each as its setting says.
 */
public class DialingFeedback {
    private static final String THIS_FILE = "DialingFeedback";

    private static final int TONE_LENGTH_MS = 150;
    /**
     * Relative volume handed to ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final long VIBRATE_LENGTH_MS = 30;

    private Context mContext;
    /* true while a call is up: tones then go to the voice call stream */
    private boolean mInCall;
    /**
     * These flags are read outside mToneLock, so volatile makes a write by resume() visible to
     * threads that call giveFeedback() or hapticFeedback().
     */
    private volatile boolean mToneMode;
    private volatile boolean mVibrateMode;
    private ToneGenerator mToneGenerator;
    private final Object mToneLock = new Object();

    public DialingFeedback(Context context, boolean inCall) {
        mContext = context;
        mInCall = inCall;
    }

    public void resume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Both settings count as on when they were never stored.
        mToneMode = prefs.getBoolean(AppPrefs.DIAL_PRESS_TONE_MODE, true);
        mVibrateMode = prefs.getBoolean(AppPrefs.DIAL_PRESS_VIBRATE_MODE, true);

        synchronized (mToneLock) {
            // Creation is skipped when a generator already exists, so calling resume() twice
            // without pause() does not make a second one.
            if (mToneMode && mToneGenerator == null) {
                int stream = mInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
                try {
                    mToneGenerator = new ToneGenerator(stream, TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Log.w(THIS_FILE, "Unable to create tone generator", e);
                    mToneGenerator = null;
                }
            }
        }
    }

    public void pause() {
        synchronized (mToneLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    /**
     * tone is a ToneGenerator tone type; the vibration below runs even when tones are off or no
     * generator exists.
     */
    public void giveFeedback(int tone) {
        if (mToneMode) {
            synchronized (mToneLock) {
                if (mToneGenerator != null) {
                    mToneGenerator.startTone(tone, TONE_LENGTH_MS);
                }
            }
        }
        hapticFeedback();
    }

    public void hapticFeedback() {
        if (mVibrateMode) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_LENGTH_MS);
            }
        }
    }
}
