/*
 * Draws square avatar bitmaps showing the upper-cased first character of a name, centred on a
 * coloured background. The constructor sets up the paint and the colour array, and picks one of
 * two font-size and tile-size pairs from isMessagescreen. Every createLetterTile call then reuses
 * the same Canvas, Rect and char buffer, so calls on one instance share that drawing state.
 */
package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.wizzy.R;

/**
 * A {@link android.graphics.Bitmap} provider that generates a letter tile.
 */
public class LetterTileProvider {

    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    private final Bitmap defaultAvatar;
    /**
     * Only index 0 is ever written and drawn.
     */
    private final char[] letterBuffer = new char[2];
    private final TypedArray colors;
    private final int fontSize;
    private final int tileSize;

    /**
     * Constructor for LetterTileProvider.
     *
     * @param context The context, used to retrieve resources.
     */
    public LetterTileProvider(Context context, boolean isMessagescreen) {
        final Resources res = context.getResources();

        textPaint.setTypeface(Typeface.create("sans-serif-light",
                Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        colors = res.obtainTypedArray(R.array.letter_tile_colors);
        
        // Message-screen tiles use the tile_letter_font_size and letter_tile_size dimensions;
        // other callers get the _tumb pair.
        if (isMessagescreen)
        {
        fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        }
        else
        {
        fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_tumb);
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        }
        
        defaultAvatar = BitmapFactory.decodeResource(res,R.drawable.chat_default_avatar);
    }
    private int pickColor(final long colorKey) {
        // "% 1" always selects the first color of the array
        final int color = (int)colorKey % 1;
        return colors.getColor(color, Color.BLACK);
    }

    /**
     * Only ASCII letters and digits pass; accented or other non-ASCII letters return false.
     */
    private static boolean isAsciiAlphanumeric(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
                || ('0' <= c && c <= '9');
    }

    /**
     * Create a letter tile for the first character of the given name.
     *
     * @param displayName The name used to generate the letter.
     * @param cnt The key used to pick the tile color.
     */
    public Bitmap createLetterTile(final String displayName, final String identifier, final long cnt) {

    	final Bitmap bitmap;
    	final int width, height;
    	width = height = this.tileSize;
    	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An empty name becomes a single space so charAt(0) cannot fail; a null displayName would
        // throw NullPointerException at isEmpty().
        final String name = displayName.isEmpty() ? " " : displayName;
        final String character;
        character = name;
        final char firstChar = character.charAt(0);
        
        final Canvas c = canvas;
        // The shared canvas is pointed at the new bitmap on every call, so earlier returned
        // bitmaps are no longer drawn into.
        c.setBitmap(bitmap);
        c.drawColor(pickColor(cnt));
        if (isAsciiAlphanumeric(firstChar)) {
            int coff = tileSize / 2;
            int xoff = coff;
            int yoff = coff + 0;
            // toUpperCase leaves digits unchanged.
            letterBuffer[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            // Centre align puts xoff at the horizontal middle; shifting the baseline down by half
            // the glyph height centres it vertically. Example: tileSize 100 gives 50; bounds top
            // -30 and bottom 0 give a baseline at 65, so the glyph spans 35 to 65.
            yoff += (textBounds.bottom - textBounds.top)/2;
            c.drawText(letterBuffer, 0, 1, xoff, yoff, textPaint);
        } 
        else {
        	letterBuffer[0] = Character.toUpperCase(firstChar);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            int coff = tileSize / 2;
            int xoff = coff;
            int yoff = coff + 0;
            yoff += (textBounds.bottom - textBounds.top)/2;
            c.drawText(letterBuffer, 0, 1, xoff, yoff, textPaint);
        }
        return bitmap;
    }
}
