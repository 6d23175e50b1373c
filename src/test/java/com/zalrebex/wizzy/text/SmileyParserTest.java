/*
 * Checks that SmileyParser.toHtml turns message text into HTML with emoticon codes replaced by img
 * tags. It then renders that HTML with Html.fromHtml and EmojiImageGetter and confirms the images
 * become ImageSpans with the expected source and size. The second test confirms that markup typed
 * into a message comes out as literal text, not as styling.
 */
package com.zalrebex.wizzy.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.zalrebex.wizzy.model.EmojiImageGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmileyParserTest {

    @Test
    public void turnsSmileyCodesIntoEmoticonImages() {
        String html = SmileyParser.toHtml("hi (heart) :)");
        assertTrue(html, html.contains("<img src=\"heart_smile\""));
        assertTrue(html, html.contains("<img src=\"smile_smile\""));
        // Text with no codes and no markup characters is expected back unchanged.
        assertEquals("no smileys here", SmileyParser.toHtml("no smileys here"));

        Spanned text = Html.fromHtml(html, new EmojiImageGetter(RuntimeEnvironment.getApplication().getResources(), false), null);
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, images.length);
        assertEquals("heart_smile", images[0].getSource());
        // The expected width is 22 dp converted with the display density and rounded; at density
        // 1.5, for example, that is 33 px.
        int size = Math.round(22 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        assertEquals(size, images[0].getDrawable().getBounds().width());
        assertTrue(text.toString().startsWith("hi "));
    }

    @Test
    public void showsMarkupInAMessageAsItsText() {
        // The input mixes <, &, a bold tag, double quotes and the code <3; only <3 is expected to
        // become an image, inlove_smile.
        String html = SmileyParser.toHtml("1 < 2 & <b>bold</b> \"x\" <3");
        Spanned text = Html.fromHtml(html, new EmojiImageGetter(RuntimeEnvironment.getApplication().getResources(), false), null);
        assertTrue(html, text.toString().startsWith("1 < 2 & <b>bold</b> \"x\" "));
        // No StyleSpan means the <b> tag was escaped and shown as text rather than parsed as bold.
        assertEquals(0, text.getSpans(0, text.length(), StyleSpan.class).length);
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals("inlove_smile", images[0].getSource());
    }
}
