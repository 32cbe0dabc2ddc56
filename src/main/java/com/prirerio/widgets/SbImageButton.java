/*
 * Image button whose background is a StateListDrawable built in setState(), with an optional text
 * label drawn centred on top by onDraw. The constructor prepares one Paint that every draw reuses:
 * anti-aliased, white, centre-aligned, with a black shadow and a 14 sp size.
 */
package com.prirerio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * Image button that draws a text label over the drawable of its state.
 */
public class SbImageButton extends ImageButton {
    private static final float LABEL_TEXT_SP = 14;

    private String mLabel;
    private Paint mPaint;

    public SbImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        // Converting sp to pixels makes the label follow both the display density and the user's
        // font scale.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SP,
                getResources().getDisplayMetrics()));
    }

    /**
     * @param stateCount 2 for normal and pressed, 3 adds the disabled state
     */
    public void setState(String label, int stateCount, int normalId, int pressedId, int disabledId) {
        mLabel = label;
        Resources res = getResources();
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable picks the first entry that matches, so pressed comes first, disabled
        // next, and the empty state set last as the fallback. With the empty set placed first, the
        // normal drawable would always show.
        states.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(pressedId));
        if (stateCount > 2) {
            states.addState(new int[] { -android.R.attr.state_enabled }, res.getDrawable(disabledId));
        }
        states.addState(new int[] {}, res.getDrawable(normalId));
        setBackgroundDrawable(states);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLabel != null) {
            // Baseline that centres the text vertically; ascent is negative. For height 100,
            // ascent -20 and descent 5 this gives (100 - 5 + 20) / 2 = 57.5.
            float y = (getHeight() - mPaint.descent() - mPaint.ascent()) / 2;
            canvas.drawText(mLabel, getWidth() / 2, y, mPaint);
        }
    }
}
