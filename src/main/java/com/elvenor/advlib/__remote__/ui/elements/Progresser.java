/*
 * A text strip showing a hint and a percentage on a light shaded background, built on
 * SandWichTextView; the parent constructor has already created the inner text view before
 * ProgresserInit restyles it.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.elvenor.advlib.__remote__.core.ICliUtils;

public class Progresser extends SandWichTextView {

    public Progresser(Context context) {
        super(context);
        ProgresserInit();
    }

    public Progresser(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ProgresserInit();
    }

    public Progresser(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ProgresserInit();
    }

    public String myhint = "";

    public synchronized void setProgress(int percent) {
        if (percent >= 0 && percent <= 100)
            setText(String.format("%c%s %d%%", '　', myhint, percent));
    }

    public void setCustomHint(String new_status) {
        // Not shown until the next setProgress call.
        myhint = new_status;
    }

    public void ProgresserInit() {
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.LEFT);
        tv.setBackgroundColor(ICliUtils.ColorPad.COLOR_LIGHT_DEPRESSION);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            tv.setElevation(5f);
    }
}
