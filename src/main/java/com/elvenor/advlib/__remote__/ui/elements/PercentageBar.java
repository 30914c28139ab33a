/*
 * A horizontal progress bar with a gray track and a dark green fill, drawing a centered caption
 * made of the hint, the progress value and a percent sign. Every constructor ends in
 * PercentageBarInit, which builds the paint and the layered drawable, so onDraw can rely on both.
 * setCustomHint only stores the hint, and onDraw rebuilds the caption from it on each draw.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

public class PercentageBar extends ProgressBar {

    private String cur_text = "";
    private String cur_hint = "";
    /**
     * Created in PercentageBarInit from every constructor, so it is set before the first onDraw.
     */
    private Paint mPaint = null;


    public PercentageBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        PercentageBarInit();
    }

    public PercentageBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        PercentageBarInit();
    }

    public PercentageBar(Context context) {
        super(context);
        PercentageBarInit();
    }

    // 深绿
    private static final int COLOR_DARK_GREEN = Color.argb(255, 106, 165, 29);


    public void setCustomHint(String new_status) {
        // A null hint is ignored and the previous one kept; a new hint shows on the next redraw,
        // since no redraw is requested here.
        if (new_status == null) return;
        cur_hint = new_status;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: hint "Saving" and progress 42 give "Saving 42%"; with the default empty hint
        // the caption begins with a space.
        cur_text = String.format("%s %d%%", cur_hint, getProgress());

        Rect rect = new Rect();

        mPaint.setTextSize(28); //设置字体大小
        // Bounds are measured from the baseline origin, so top is negative; subtracting centerX
        // and centerY centres the text, e.g. width 200, height 40, bounds 0..80 by -20..0 give x =
        // 60 and y = 30.
        mPaint.getTextBounds(cur_text, 0, cur_text.length(), rect);
        // 获取当前进度的百分比为整数,计算进度百分比在x轴的位置
        int x = getWidth() / 2 - rect.centerX();
        // 获取进度值的垂直位置y
        int y = getHeight() / 2 - rect.centerY();
        // 绘制字体
        canvas.drawText(cur_text, x, y, mPaint);
    }


    private void PercentageBarInit() {
        mPaint = new Paint();
        mPaint.setColor(Color.GRAY);

        Drawable bg = getResources().getDrawable(android.R.color.darker_gray);
        // The clip shows only the left share of the green layer matching its level, which the bar
        // sets from the progress.
        Drawable prog = new ClipDrawable(new ColorDrawable(COLOR_DARK_GREEN), Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable Theme_Style = new LayerDrawable(new Drawable[]{bg, prog});
        Theme_Style.setDrawableByLayerId(0, bg);
        Theme_Style.setDrawableByLayerId(1, prog);

        setProgressDrawable(Theme_Style);
    }

    @Override
    public String toString() {
        // cur_text starts as "", not null, so this branch is not reached.
        if (cur_text == null)
            return "DownloadBar (not initialized)";
        return "DownloadBar STATUS=\"" + cur_text + "\" " +
                "Percentage=" + getProgress() + "%";
    }


    @Override
    protected void finalize() {
        Log.i("DownloadBar", "download bar (offset " + hashCode()
                + ") died");
    }
}
