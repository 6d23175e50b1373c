/*
 * Checks that LetterTileProvider renders a name into a square bitmap whose side is the
 * letter_tile_size_tumb dimension and whose background is the first colour of letter_tile_colors,
 * with at least some white pixels for the initial. Native graphics mode makes the canvas really
 * draw pixels, so the test can read them back.
 */
package com.zalrebex.wizzy.screens.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalrebex.wizzy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LetterTileProviderTest {

    @Test
    public void nameGetsASquareColouredTileWithItsInitial() {
        Context context = RuntimeEnvironment.getApplication();
        int size = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        // Entry 0 of the colour array is the background this name and key are expected to get; the
        // default 0 is returned only if that entry holds no colour.
        int background = context.getResources().obtainTypedArray(R.array.letter_tile_colors).getColor(0, 0);

        Bitmap tile = new LetterTileProvider(context, false).createLetterTile("anna", "1", 1);

        assertEquals(size, tile.getWidth());
        assertEquals(size, tile.getHeight());
        // The corner pixel lies outside the glyph, so it must show the plain background.
        assertEquals(background, tile.getPixel(0, 0));
        int letterPixels = 0;
        // Scans the whole tile and counts white pixels; one is enough, because the exact shape of
        // the glyph depends on the font.
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (tile.getPixel(x, y) == Color.WHITE) {
                    letterPixels++;
                }
            }
        }
        assertTrue("the initial is drawn in white", letterPixels > 0);
    }
}
