/*
 * A SeekBar that ignores touch and draws thin black vertical lines over its track to mark where
 * consecutive segments end. Callers set the public fields mDurations (the length of each segment)
 * and mDuration (the total the positions are scaled against), and onDraw reads both again on every
 * redraw. No line is drawn for the last segment.
 */
package com.dalvera.poikilia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;

public class PoiSeekBar extends SeekBar {

    private Paint mPaint;

    /**
     * Same unit as the mDurations entries; each marker's position is its cumulative sum divided by
     * this value.
     */
    public long mDuration = 1000;

    public ArrayList<Double> mDurations = new ArrayList<>();

    public PoiSeekBar(final Context context) {
        super(context);
    }

    public PoiSeekBar(final Context context,final AttributeSet attrs) {
        super(context,attrs);
    }

    /*  Disable touch input on the SeekBar */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Consuming every touch keeps the thumb from being dragged, so progress changes only
        // through code.
        return true;
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The Paint is created on the first draw and reused on later ones.
        if(mPaint==null){
            this.mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(2);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        final float width = (float) getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final float height = (float) getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        
        double currLenth = 0;
        // Stops one entry short: with durations [300, 200, 500] and mDuration 1000, lines fall at
        // 30% and 50% of the width, and the end of the final segment gets none.
        for(int i=0;i<mDurations.size()-1;i++){
        	final double duration = mDurations.get(i);
        	// Width excludes padding, so the left padding is added back to place x inside the
        	// track.
        	final float x = (float) (width*(currLenth+duration)/mDuration)+getPaddingLeft();
        	currLenth+=duration;
            canvas.drawLine(x,getPaddingTop(),x, getPaddingTop() + height, mPaint);
        }
    }
}
