/*
 * Checks that BitmapFont.wrap splits a sentence from the fontText.ssf resource into six lines that
 * each fit 60 by stringWidth, ending with the last word alone.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitmapFontTest {

    @Test
    public void wrapsIntoTheWidth() {
        BitmapFont font = new BitmapFont(new ResourceLoader().loadData("fontText.ssf"));
        char[] text = "Lift the slabs and uncover the picture underneath".toCharArray();
        short[][] lines = font.wrap(text, 60);
        assertEquals(6, lines.length);
        for (int i = 0; i < lines.length; i++) {
            // Each row of lines holds a start and an exclusive end index into text.
            String line = new String(text, lines[i][0], lines[i][1] - lines[i][0]);
            assertTrue(line, font.stringWidth(line.toCharArray()) <= 60);
        }
        assertEquals("underneath", new String(text, lines[5][0], lines[5][1] - lines[5][0]));
    }
}
