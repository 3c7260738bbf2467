/*
 * Bitmap fonts: each Font holds per-character widths and source offsets into one glyph strip
 * image, with the line height taken from that image. loadAll reads fontCount fonts back to back
 * from one stream into the static table and closes the stream even on failure. Characters are
 * looked up by their low eight bits, and drawText copies the visible slice of each glyph from the
 * strip into a Canvas2 buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Font {
    public static Font[] fonts;
    public short[] charWidths;
    public short[] charOffsets;
    public int lineHeight;
    public BmpImage glyphRenderer;

    public Font(DataInputStream in) throws IOException {
        readMetrics(in);
    }

    public static final void loadAll(InputStream inputStream, int fontCount) throws IOException {
        DataInputStream src = new DataInputStream(inputStream);
        fonts = new Font[fontCount];
        try {
            for (int idx = 0; idx < fontCount; idx++) {
                fonts[idx] = new Font(src);
            }
        } finally {
            inputStream.close();
        }
    }

    public static final Font get(int index) {
        return fonts[index];
    }

    public static final Font getDefault() {
        return get(0);
    }

    public final int measure(char[] buffer, int start, int length) {
        int totalWidth = 0;
        for (int idx = start; idx < start + length; idx++) {
            totalWidth += charWidths[buffer[idx] & 0xFF];
        }
        return totalWidth;
    }

    public final int charWidth(char c) {
        return charWidths[c & 0xFF];
    }

    public final int measure(String text) {
        return measure(text, 0, text.length());
    }

    public final int measure(String text, int start, int length) {
        return measure(text.toCharArray(), start, length);
    }

    /**
     * startX and startY give where the visible window begins inside the text's own box, width and
     * height its size, and drawX, drawY the buffer position. Example: glyph widths 6 and 6, startX
     * 4, width 5: the first glyph draws 2 columns from its column 4, the second 3 columns, 5 in
     * total.
     */
    public final void drawText(Canvas2 canvas, char[] buffer, int offset, int length, int startX, int startY, int width, int height, int drawX, int drawY) {
        int targetY = Math.max(0, startY);
        int drawH = Math.min(lineHeight, startY + height) - targetY;
        if (drawH <= 0) {
            return;
        }
        // Palette entry 1 takes the current canvas color on each call.
        glyphRenderer.palette[1] = canvas.color;
        int srcX = 0;
        for (int idx = 0; idx < length; idx++) {
            int c = buffer[offset + idx] & 0xFF;
            int srcStart = charOffsets[c], glyphW = charWidths[c];
            // visible part of this glyph inside the requested horizontal window
            int visibleX = Math.max(srcX, startX);
            int drawW = Math.min(srcX + glyphW, startX + width) - visibleX;
            if (drawW > 0) {
                glyphRenderer.drawPixels(canvas.pixels, canvas.width, srcStart + (visibleX - srcX), targetY, drawW, drawH, drawX, drawY, null);
                drawX+= drawW;
            }
            // srcX advances by the full glyph width even when the glyph was partly or wholly
            // clipped.
            srcX+= charWidths[c];
        }
    }

    public final void readMetrics(DataInputStream in) throws IOException {
        short charCount = in.readShort();
        charWidths = new short[charCount];
        charOffsets = new short[charCount];

        for (short ch = 0; ch < charCount; ch++) {
            charOffsets[ch] = in.readShort();
            in.readShort();
            charWidths[ch] = in.readShort();
            // remaining per-glyph fields are not used
            in.readShort();
            in.readShort();
            in.readShort();
            in.readByte();
        }

        // One short between the metrics table and the image header is skipped.
        in.readShort();
        glyphRenderer = new BmpImage();
        glyphRenderer.readHeader(in);
        lineHeight = glyphRenderer.height;
    }
}
