package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font read from an .ssf resource: height, line spacing, colour (RGB), then for each
 * character from 32 to 126 its width and one byte a pixel row (leftmost pixel in the top bit).
 * Each glyph is drawn with its own clip, so the caller's clip does not cut the text.
 */
public final class BitmapFont {

    public int height;
    public int lineSpacing;
    private int color;
    private byte[] data;

    public BitmapFont(byte[] data) {
        this.data = data;
        height = data[0];
        lineSpacing = data[1];
        // The colour is packed as 0xRRGGBB from bytes 2 to 4. The & 0xFF stops a byte above 127
        // from sign-extending into the higher bytes.
        color = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
    }

    // Posición del glifo; los caracteres sin glifo se dibujan como '?'
    private int glyph(char c) {
        if (c < 32 || c > 126) c = '?';
        // Each glyph takes height + 1 bytes (a width byte, then one byte per row) after the 5-byte
        // header. For example, with height 8, 'A' (65) starts at 5 + 33 * 9 = 302.
        return 5 + (c - 32) * (height + 1);
    }

    private int width(char[] s, int from, int to) {
        int w = 0;
        // The range is half-open, [from, to), and the width is the sum of the glyphs' width bytes.
        for (int i = from; i < to; i++) w += data[glyph(s[i])];
        return w;
    }

    public int stringWidth(char[] s) {
        return width(s, 0, s.length);
    }

    private static int left(int x, int w, int anchor) {
        // HCENTER wins over RIGHT. With neither flag, x is the left edge. Halving rounds toward
        // zero.
        if ((anchor & Graphics.HCENTER) != 0) return x - w / 2;
        if ((anchor & Graphics.RIGHT) != 0) return x - w;
        return x;
    }

    private static int top(int y, int h, int anchor) {
        // VCENTER wins over BOTTOM. With neither flag, y is the top edge.
        if ((anchor & Graphics.VCENTER) != 0) return y - h / 2;
        if ((anchor & Graphics.BOTTOM) != 0) return y - h;
        return y;
    }

    private void draw(Graphics g, char[] s, int from, int to, int x, int y) {
        g.setColor(color);
        for (int i = from; i < to; i++) {
            int o = glyph(s[i]);
            // The clip is replaced for every glyph and is not restored, so g keeps the last
            // glyph's clip after the call.
            g.setClip(x, y, data[o], height);
            for (int r = 0; r < height; r++) {
                // The & 0xFF makes the top bit read as pixel 0 and not as a sign.
                int bits = data[o + 1 + r] & 0xFF;
                // Un rectángulo por cada tramo de píxeles seguidos
                for (int b = 0, x0 = -1; b <= 8; b++) {
                    // b runs to 8 with on false there, so a run that reaches the rightmost pixel
                    // is still closed. For example, bits 0xF0 give one 4-pixel rectangle at x0 =
                    // 0.
                    boolean on = b < 8 && (bits & (0x80 >> b)) != 0;
                    if (on && x0 < 0) {
                        x0 = b;
                    } else if (!on && x0 >= 0) {
                        g.fillRect(x + x0, y + r, b - x0, 1);
                        x0 = -1;
                    }
                }
            }
            x += data[o];
        }
    }

    public void drawString(Graphics g, char[] s, int x, int y, int anchor) {
        draw(g, s, 0, s.length, left(x, stringWidth(s), anchor), top(y, height, anchor));
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where it can, and returns the
     * start and end of each line.
     */
    public short[][] wrap(char[] s, int width) {
        // There is never more than one line per character, so s.length slots are enough. An empty
        // s gives no lines.
        short[][] tmp = new short[s.length][];
        int n = 0;
        int start = 0;
        while (start < s.length) {
            int end = start, lastSpace = -1, w = 0;
            while (end < s.length && s[end] != '\n') {
                if (s[end] == ' ') lastSpace = end;
                w += data[glyph(s[end])];
                // The character that overflows is not counted, and end stays on it.
                if (w > width) break;
                end++;
            }
            // The break fell inside a word: back up to the last space after start. If not even one
            // character fits, take it anyway so the loop always advances.
            if (end < s.length && s[end] != '\n' && s[end] != ' ') {
                if (lastSpace > start) end = lastSpace;
                else if (end == start) end++;
            }
            // Offsets are stored as shorts, so the text must stay within 32767 characters.
            tmp[n++] = new short[] {(short) start, (short) end};
            start = end;
            // Only the one space or newline at the break is dropped. Any further spaces start the
            // next line.
            if (start < s.length && (s[start] == ' ' || s[start] == '\n')) start++;
        }
        short[][] lines = new short[n][];
        System.arraycopy(tmp, 0, lines, 0, n);
        return lines;
    }

    private void drawLine(Graphics g, char[] s, short[] line, int x, int y, int width, int anchor) {
        int lw = width(s, line[0], line[1]);
        if ((anchor & Graphics.HCENTER) != 0) x += (width - lw) / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x += width - lw;
        draw(g, s, line[0], line[1], x, y);
    }

    /**
     * Wraps the text into width and places the block inside the box by the anchor.
     */
    public short[][] drawText(Graphics g, char[] s, int x, int y, int width, int height, int anchor) {
        short[][] lines = wrap(s, width);
        int pitch = this.height + lineSpacing;
        // There is no spacing after the last line. For example, 3 lines of height 8 with spacing 2
        // give 3 * 10 - 2 = 28. With no lines, the result is -lineSpacing.
        int blockHeight = lines.length * pitch - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) y += (height - blockHeight) / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y += height - blockHeight;
        for (int i = 0; i < lines.length; i++) {
            drawLine(g, s, lines[i], x, y + i * pitch, width, anchor);
        }
        return lines;
    }

    /**
     * Draws lineCount lines from firstLine of a line table made by wrap.
     */
    public void drawScrollingText(Graphics g, char[] s, short[][] lines, int x, int y, int width,
            int anchor, int firstLine, int lineCount) {
        // Stops at the end of the table even when lineCount asks for more lines.
        for (int i = firstLine; i < firstLine + lineCount && i < lines.length; i++) {
            drawLine(g, s, lines[i], x, y, width, anchor);
            y += height + lineSpacing;
        }
    }

    /**
     * Each character rides a wave of amplitude pixels (top to bottom) that moves with step.
     * anchor places the string, charAnchor places each character around its place on the wave.
     */
    public void drawAnimatedString(Graphics g, char[] s, int x, int y, int step, int amplitude,
            int charAnchor, int anchor) {
        x = left(x, stringWidth(s), anchor);
        y = top(y, height, anchor);
        for (int i = 0; i < s.length; i++) {
            int w = data[glyph(s[i])];
            // Each character's phase is one step ahead of the one before it, so the wave travels
            // along the string.
            int dy = TextUtil.oscillate(step + i) * amplitude / 20000;
            // The centre of the character's cell, moved by dy, is the point that charAnchor places
            // the glyph around.
            draw(g, s, i, i + 1, left(x + w / 2, w, charAnchor), top(y + height / 2 + dy, height, charAnchor));
            x += w;
        }
    }
}
