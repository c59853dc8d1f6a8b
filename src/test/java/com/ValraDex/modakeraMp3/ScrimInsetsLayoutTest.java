/*
 * Checks that the three scrim inset layouts paint their insetForeground colour over the
 * window-inset bands and leave the middle untouched. Each layout is built from the same attribute
 * set and given system insets of 5 px left, 10 px top, 0 px right and 20 px bottom. It is then
 * measured and laid out at exactly 100x100 and drawn into a bitmap, and one pixel is sampled
 * inside each painted band and one in the centre. Native graphics mode is needed so the drawing
 * produces real pixels to read back.
 */
package com.ValraDex.modakeraMp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void eachLayoutPaintsItsScrimOverTheInsetBands() {
        // #ffff0000 is opaque red, the value Color.RED equals in the pixel checks below.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        final ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs),
                new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs),
                new ScrimInsetsRelativeLayout(RuntimeEnvironment.getApplication(), attrs)};
        for (final ViewGroup layout : layouts) {
            // Insets must be applied before the draw, since the bands are taken from them.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            // y=5 lies inside the 10 px top band, y=90 inside the bottom band (rows 80-99), and
            // x=2 inside the 5 px left band.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top band
            assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom band
            assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left band
            // 0 is fully transparent: the centre has no background, so anything painted there
            // would fail.
            assertEquals(0, bitmap.getPixel(50, 50));          // content stays clear
        }
    }
}
