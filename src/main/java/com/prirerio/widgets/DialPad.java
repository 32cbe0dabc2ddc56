/*
 * Inflates the dial_pad layout into a vertical LinearLayout and routes clicks on its keys to one
 * listener. The KEYS table ties each key's view id to the key code and DTMF tone passed to
 * OnDialKeyListener.onTrigger. The constructor registers this view as click listener for every id
 * in the table, and onClick looks the clicked id up in that same table.
 */
package com.prirerio.widgets;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.prirerio.R;

/**
 * Dial pad: digit, star and pound keys with their DTMF tones, and the contact, call and SMS keys.
 */
public class DialPad extends LinearLayout implements View.OnClickListener {

    /**
     * Chosen well above the KeyEvent codes used in KEYS, so they cannot clash with the digit, star
     * or pound codes.
     */
    public static final int KEY_CONTACT = 10001;
    public static final int KEY_DIAL = 10002;
    public static final int KEY_SMS = 10003;

    /* view id, key code, DTMF tone (-1 for none) */
    private static final int[][] KEYS = {
        { R.id.dial_1, KeyEvent.KEYCODE_1, ToneGenerator.TONE_DTMF_1 },
        { R.id.dial_2, KeyEvent.KEYCODE_2, ToneGenerator.TONE_DTMF_2 },
        { R.id.dial_3, KeyEvent.KEYCODE_3, ToneGenerator.TONE_DTMF_3 },
        { R.id.dial_4, KeyEvent.KEYCODE_4, ToneGenerator.TONE_DTMF_4 },
        { R.id.dial_5, KeyEvent.KEYCODE_5, ToneGenerator.TONE_DTMF_5 },
        { R.id.dial_6, KeyEvent.KEYCODE_6, ToneGenerator.TONE_DTMF_6 },
        { R.id.dial_7, KeyEvent.KEYCODE_7, ToneGenerator.TONE_DTMF_7 },
        { R.id.dial_8, KeyEvent.KEYCODE_8, ToneGenerator.TONE_DTMF_8 },
        { R.id.dial_9, KeyEvent.KEYCODE_9, ToneGenerator.TONE_DTMF_9 },
        { R.id.dial_0, KeyEvent.KEYCODE_0, ToneGenerator.TONE_DTMF_0 },
        { R.id.dial_star, KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S },
        { R.id.dial_pound, KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P },
        { R.id.dial_contact, KEY_CONTACT, -1 },
        { R.id.dial_dial, KEY_DIAL, -1 },
        { R.id.dial_sms, KEY_SMS, -1 },
    };

    private OnDialKeyListener onDialKeyListener;

    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
    }

    public DialPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.dial_pad, this, true);
        for (int[] key : KEYS) {
            // Every id in KEYS must exist in the dial_pad layout; otherwise findViewById returns
            // null and this line throws NullPointerException.
            findViewById(key[0]).setOnClickListener(this);
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        onDialKeyListener = listener;
    }

    public void onClick(View view) {
        // Clicks that arrive before a listener is set are dropped.
        if (onDialKeyListener == null)
            return;
        for (int[] key : KEYS) {
            if (key[0] == view.getId()) {
                // The contact, call and SMS keys pass -1 as dialTone, so a listener gets -1
                // instead of a playable tone for them.
                onDialKeyListener.onTrigger(key[1], key[2]);
                return;
            }
        }
    }
}
