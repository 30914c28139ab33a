package com.elvenor.advlib.__remote__.ui.elements;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElementsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void percentageBarLabelsHintAndPercentOnDraw() {
        PercentageBar bar = new PercentageBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setCustomHint("Loading");
        bar.setProgress(42);
        // The label is produced on draw, so the bar gets a size and is drawn before toString is
        // checked.
        bar.layout(0, 0, 200, 20);
        bar.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)));

        assertEquals("DownloadBar STATUS=\"Loading 42%\" Percentage=42%", bar.toString());
    }

    @Test
    public void progresserShowsHintAndPercentAndIgnoresOutOfRange() {
        Progresser progresser = new Progresser(context);
        TextView tv = (TextView) progresser.getChildAt(0);
        progresser.setCustomHint("Loading");

        progresser.setProgress(42);
        // The hint is framed by full-width spaces, two before and one after.
        assertEquals("　　Loading 42%　", tv.getText().toString());
        // 150 is out of range, so the text keeps the last valid value, 42%.
        progresser.setProgress(150);
        assertEquals("　　Loading 42%　", tv.getText().toString());
    }

    @Test
    public void sandWichTextViewPadsTextWithFullWidthSpaces() {
        SandWichTextView view = new SandWichTextView(context);
        view.setText("Hello");

        // One full-width space on each side of the text.
        assertEquals("　Hello　", ((TextView) view.getChildAt(0)).getText().toString());
    }
}
