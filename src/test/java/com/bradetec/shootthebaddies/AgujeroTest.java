/*
 * Checks on a canvas that renders real pixels that an Agujero built with 20, 20 paints nothing
 * until pintar is set. Once set, it paints a dark grey pixel at (20, 20), a lighter grey one 7
 * pixels to the right, and leaves 12 pixels to the right untouched.
 */
package com.bradetec.shootthebaddies;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgujeroTest {
    @Test
    public void drawsTheHoleOnlyOncePintarIsSet() {
        Agujero agujero = new Agujero(RuntimeEnvironment.getApplication(), 20, 20);
        // The 40x40 bitmap starts fully transparent, so any pixel the hole does not paint reads as
        // Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        agujero.draw(new Canvas(bitmap));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 20));

        agujero.pintar = true;
        agujero.draw(new Canvas(bitmap));
        assertEquals(Color.rgb(100, 100, 100), bitmap.getPixel(20, 20));
        assertEquals(Color.rgb(150, 150, 150), bitmap.getPixel(27, 20));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(32, 20));
    }
}
