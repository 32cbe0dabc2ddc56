/*
 * Hooks the closing of a ListPreference dialog. After the superclass has handled the pick, the
 * optional OnItemSelectListener set through setOnItemSelectListener receives getValue().
 */
package com.prirerio.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference that tells a listener the value once the user has picked and stored it.
 */
public class SbListPreference extends ListPreference {

    private OnItemSelectListener onItemSelectListener;

    public interface OnItemSelectListener {
        void onTrigger(String value);
    }

    public SbListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass handles the pick first, so getValue() below reads what it kept; a
        // cancelled dialog leaves the listener uncalled.
        super.onDialogClosed(positiveResult);
        if (positiveResult && onItemSelectListener != null) {
            onItemSelectListener.onTrigger(getValue());
        }
    }
}
