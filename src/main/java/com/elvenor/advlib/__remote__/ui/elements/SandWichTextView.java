/*
 * A LinearLayout that wraps a single centered TextView and forwards text, size, color, gravity and
 * measuring calls to it. Each constructor calls onViewInit, which creates the TextView and stores
 * it in tv, so subclasses may use tv in their own init methods after super returns.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * TextView的简单封装
 */


@SuppressWarnings({"WeakerAccess", "unused"})
public class SandWichTextView extends LinearLayout {


    protected TextView tv;

    public SandWichTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onViewInit();
    }

    public SandWichTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        onViewInit();
    }

    public SandWichTextView(Context context) {
        super(context);
        onViewInit();
    }

    // Each call adds a new TextView child and repoints tv at it.
    public void onViewInit() {
        setGravity(Gravity.CENTER);
        tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        addView(tv);
    }

    public void setText(String cur_text) {
        tv.setText("　" + cur_text + "　"); // Chinese spaces
    }


    public void setTextSize(float textSize) {
        tv.setTextSize(textSize);
    }

    public void setTextColor(int color) {
        tv.setTextColor(color);
    }

    public void setTextGravity(int cur_gravity) {
        if (tv != null) tv.setGravity(cur_gravity);
    }

    // Call before getTextMeasuredHeight or getTextMeasuredWidth; those return whatever the last
    // measure of the inner view produced.
    public void text_measure(int widthMeasureSpec, int heightMeasureSpec) {
        tv.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getTextMeasuredHeight() {
        return tv.getMeasuredHeight();
    }

    public int getTextMeasuredWidth() {
        return tv.getMeasuredWidth();
    }

    public void setSingleLine() {
        tv.setSingleLine();
    }


}
