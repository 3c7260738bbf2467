/*
 * Decodes an uncompressed palette-indexed BMP into a palette of packed colours and a
 * byte-per-pixel index array with the top row first, then blits rectangles of it into an int pixel
 * buffer. decode runs readHeader, which fills palette, pixels, stride, height and
 * transparentIndex; drawPixels only reads those fields, so it must come after decoding. The
 * palette entry equal to transparentColor becomes the one index that drawPixels skips.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BmpImage
{
    // Minimal BMP decoder for uncompressed, palette-indexed images. Palette
    // entries of colour (255, 0, 255) mark transparent pixels.
    public static final BmpImage decode(InputStream in) throws IOException
    {
        // The stream is read only up to the end of the pixel rows, plus two bytes when the image
        // size field is set, and is not closed here.
        BmpImage bmp = new BmpImage();
        bmp.readHeader(new DataInputStream(in));
        return bmp;
    }

    // drawPixels blits x1 columns and y1 rows of image data beginning at (x0,y0)
    // to an area of dst beginning at (x2,y2). Negative sizes walk the source
    // backwards. A null palette uses the image's own.
    public final void drawPixels(int[] dst, int dstStride, int x0, int y0, int x1, int y1, int x2, int y2, int[] pal)
    {
        if (null == pal) {
            pal = palette;
        }
        // A zero or negative size walks that axis backwards; a size of exactly zero makes the end
        // equal the start, so nothing is drawn.
        int sx = 1, sy = 1;
        if (x1 <= 0) {
            sx = -1;
        }
        if (y1 <= 0) {
            sy = -1;
        }
        int rowStep = sy * stride;
        int src = x0 + y0 * stride;
        int dstRow = x2 + y2 * dstStride;
        for (int i = y0, j = y0 + y1; i != j; i += sy) {
            int src_start = src;
            int dst_start = dstRow;
            int end = src + x1;
            // Unrolled by eight: with x1 = 21 this runs 21 >> 3 = 2 times for 16 pixels, and the
            // while loop copies the last 5 until src reaches end. A negative x1 gives a negative
            // count, so only the while loop runs, moving src backwards while dst moves forward,
            // which mirrors the row.
            for (int k = x1 >> 3; k > 0; k--) {
                int dig;
                // The mask turns the signed byte into an index 0..255. transparentIndex is -1 when
                // no entry has the key colour, so then every pixel is written; skipped pixels
                // leave dst untouched.
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
            }

            while (src != end) {
                int dig;
                if ((dig = pixels[src] & 0xFF) != transparentIndex) {
                    dst[dst_start] = pal[dig];
                }
                src += sx;
                dst_start++;
            }
            // Each row restarts from its saved start, not from src, so it begins at the same
            // column whichever way it walked; dstRow always moves down, so a negative y1 flips the
            // image vertically.
            src = src_start + rowStep;
            dstRow += dstStride;
        }
    }

    public int[] palette;
    public byte[] pixels;
    public int stride;
    public int paletteSize;
    public int transparentIndex;
    public int height;
    public static final int transparentColor = Canvas2.rgb(255, 0, 255);

    /**
     * Example: bytes 0x34 then 0x12 give 0x1234; the result is always 0..65535.
     */
    public static final int readLE16(DataInputStream in) throws IOException
    {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        return b0 | (b1 << 8);
    }

    /**
     * The last byte shifted by 24 lands in the sign bit, so values of 2^31 and above come back
     * negative.
     */
    public static final int readLE32(DataInputStream in) throws IOException
    {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        int b2 = in.readUnsignedByte();
        int b3 = in.readUnsignedByte();
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public final void readHeader(DataInputStream in) throws IOException
    {
        // 14-byte file header followed by the info header; only the fields
        // needed for the palette and the pixel rows are kept.
        readLE16(in);
        readLE32(in);
        readLE16(in);
        readLE16(in);
        readLE32(in);
        int bi_size = readLE32(in);
        int bi_width = readLE32(in);
        int bi_height = readLE32(in);
        readLE16(in);
        int bi_bitcount = readLE16(in);
        readLE32(in);
        int bi_sizeimage = readLE32(in);
        readLE32(in);
        readLE32(in);
        int bi_clrused = readLE32(in);
        readLE32(in);
        // Skip info header bytes beyond the 40 read above.
        in.skip(14 + bi_size - 54);
        // The skip above drops bi_size - 40 bytes, e.g. 84 for a 124-byte info header. With no
        // colours-used count, an 8-bit file gets 1 << 8 = 256 entries.
        int n = bi_clrused != 0 ? bi_clrused : 1 << bi_bitcount;
        paletteSize = n;
        palette = new int[n];
        transparentIndex = -1;
        for (int i = 0; i < paletteSize; i++) {
            int b = in.readUnsignedByte();
            int g = in.readUnsignedByte();
            int r = in.readUnsignedByte();
            in.readUnsignedByte();
            palette[i] = Canvas2.rgb(r, g, b);
            // If several entries have the key colour, the last one wins. The fourth byte of each
            // entry is read and dropped.
            if (palette[i] == transparentColor) {
                transparentIndex = i;
            }
        }
        // Rows are padded to a 4-byte border and stored bottom-up.
        stride = ((bi_width * bi_bitcount + 7) / 8 + 3) & ~0x3;
        pixels = new byte[stride * bi_height + 8];
        // The file's first row goes to the last row's offset and later rows move upward, so row 0
        // of pixels is the top row. The array keeps 8 spare bytes after the last row.
        for (int i = stride * bi_height - stride; i >= 0; i -= stride) {
            in.readFully(pixels, i, stride);
        }
        if (bi_sizeimage != 0) {
            in.skip(2L);
        }
        height = bi_height;
    }
}
