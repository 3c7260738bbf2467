/*
 * Maintains a width×height software frame buffer of 0xRRGGBB ints, draws clipped images, text,
 * lines and rectangles into it, and hands the whole buffer to an LCDUI Graphics with drawRGB.
 * Callers pass coordinates relative to a movable origin; each primitive adds originX/originY and
 * clips against a clip rectangle held in buffer coordinates. A frame runs beginFrame, which resets
 * origin and clip, then drawing calls, then flush, which blits the buffer and releases the
 * Graphics. The drawX..drawH fields are scratch shared by all primitives, so no call's values
 * survive the next. The constructor reads Font.getDefault, so Font.loadAll must run first.
 */
import javax.microedition.lcdui.Graphics;

public final class Canvas2 {
    public int width, height;

    /**
     * Clip values are absolute buffer coordinates clamped to the buffer, so clipW and clipH are
     * never negative; getClipX/getClipY convert back to origin-relative values, and color is what
     * setPixel, lines, fillRect and text write.
     */
    public int originX, originY, clipX, clipY, clipW, clipH, color;

    /**
     * Row-major: pixel (x, y) lives at index y*width+x.
     */
    public int[] pixels;

    public Graphics graphics;

    public Font font;

    /**
     * Scratch rectangle overwritten by intersectClip and each drawing method; drawLine also reuses
     * drawX/drawY as step directions.
     */
    private int drawX, drawY, drawW, drawH;

    public Canvas2(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[this.width * this.height];
        font = Font.getDefault();
        setClipRect(0, 0, width, height);
    }

    public final void beginFrame(Graphics graphics) {
        this.graphics = graphics;
        if (null != graphics) {
        	// Subtracting the current translation returns the Graphics to an untranslated state
        	// before its clip is set, so the drawRGB in flush lands at the screen origin.
        	this.graphics.translate(- this.graphics.getTranslateX(), - this.graphics.getTranslateY());
            this.graphics.setClip(0, 0, width, height);
        }
        originX = 0;
        originY = 0;
        setClipRect(0, 0, width, height);
    }

    public final void flush() {
        if (null != graphics) {
            // Nulling graphics after the blit makes a second flush do nothing until beginFrame
            // supplies a new Graphics.
            graphics.drawRGB(pixels, 0, width, 0, 0, width, height, false);
            graphics = null;
        }
    }

    public static final int rgb(int r, int g, int b) {
        // Channels are not masked, so r, g and b must each be 0..255; for example rgb(255, 128, 0)
        // gives 0xFF8000.
        return 0 | r << 16 | g << 8 | b << 0;
    }

    public final void translate(int x, int y) {
        originX += x;
        originY += y;
    }

    public final void setClipRect(int x, int y, int w, int h) {
        // Example: with originX 10, setClipRect(-20, 5, 50, 10) gives x=-10, clipX=0 and
        // clipW=min(width, 40)-0=40, cutting off the part left of the buffer; a rectangle wholly
        // outside gets zero size.
        x += originX;
        y += originY;
        clipX = Math.max(0, x);
        clipY = Math.max(0, y);
        clipW = Math.max(0, Math.min(width, x + w) - clipX);
        clipH = Math.max(0, Math.min(height, y + h) - clipY);
        return;
    }

    public final void intersectClip(int x, int y, int w, int h) {
        // Works in origin-relative terms: the new clip is the overlap of the current clip and the
        // given rectangle, and setClipRect re-adds the origin; with no overlap the size comes out
        // negative and setClipRect clamps it to 0.
        drawX = Math.max(getClipX(), x);
        drawY = Math.max(getClipY(), y);
        setClipRect(drawX, drawY, Math.min(getClipX() + clipW, x + w) - drawX, Math.min(getClipY() + clipH, y + h) - drawY);
    }

    public final int getClipX() {
        return clipX - originX;
    }

    public final int getClipY() {
        return clipY - originY;
    }

    public final void drawImage(BmpImage image, int sx, int sy, int sw, int sh, int dx, int dy, boolean flipX, boolean flipY, int[] pal) {        
        dx += originX;
        dy += originY;
        drawX = Math.max(clipX, dx);
        drawY = Math.max(clipY, dy);
        // flipped images are read from the opposite edge of the source
        sx += flipX ? sw - (drawX - dx) - 1 : drawX - dx;
        sy += flipY ? sh - (drawY - dy) - 1 : drawY - dy;
        drawW = Math.min(clipX + clipW, dx + sw) - drawX;
        drawH = Math.min(clipY + clipH, dy + sh) - drawY;
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        // Width and height are passed negated when flipped, so drawPixels receives the flip
        // through their sign.
        image.drawPixels(pixels, width, sx, sy, flipX ? -drawW : drawW, flipY ? -drawH : drawH, drawX, drawY, pal);
    }

    public final void drawRawText(String text, int x, int y, int anchor) {
        drawChars(text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    public final void drawChars(char[] buffer, int offset, int length, int x, int y, int anchor) {
        x += originX;
        y += originY;
        // The text is treated as one box of its measured width and a single lineHeight, placed by
        // the Graphics anchor bits.
        int totalWidth = font.measure(buffer, offset, length), totalHeight = font.lineHeight;
        if (0 != (anchor & Graphics.RIGHT)) {
            x-= totalWidth;
        } else if (0 != (anchor & Graphics.HCENTER)){
            x-= totalWidth / 2;
        }
        // BASELINE is handled like BOTTOM, shifting the box up by the full line height.
        if (0 != (anchor & (Graphics.BASELINE|Graphics.BOTTOM))) {
            y-= totalHeight;
        } else if (0 != (anchor & Graphics.VCENTER)){
            y-= totalHeight / 2;
        }
        drawX = Math.max(clipX, x);
        drawY = Math.max(clipY, y);
        // drawX-x and drawY-y tell the font how far into the text box the visible part starts;
        // there is no early return because Font.drawText draws nothing when the visible width or
        // height is not positive.
        drawW = Math.min(clipX + clipW, x + totalWidth) - drawX;
        drawH = Math.min(clipY + clipH, y + totalHeight) - drawY;
        font.drawText(this, buffer, offset, length, drawX-x, drawY-y, drawW, drawH, drawX, drawY);        
    }

    public final void setPixel(int x, int y) {
        // Takes buffer coordinates with no origin added; drawLine calls it with already translated
        // points.
        if (x < clipX || x >= clipX+clipW || y < clipY || y >= clipY+clipH) {
            return;
        }
        pixels[y*width+x] = color;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        x1+= originX;
        y1+= originY;
        x2+= originX;
        y2+= originY;
        // The line's bounding box is clipped with inclusive right and bottom edges; an empty box
        // means the line lies wholly outside and nothing is drawn.
        drawX = Math.max(Math.min(x1, x2), clipX);
        drawY = Math.max(Math.min(y1, y2), clipY);
        drawW = Math.min(Math.max(x1, x2), clipX+clipW - 1) - drawX;
        drawH = Math.min(Math.max(y1, y2), clipY+clipH - 1) - drawY;
        if (drawW < 0 || drawH < 0) {
            return;
        } else if (y1 == y2) {
            for (int i = drawY*width+drawX, to = i+drawW; i <= to; i++) {
                pixels[i] = color;
            }
        } else if ( x1 == x2) {
            for (int i = drawY*width+drawX, to = i+drawH*width; i <= to; i+= width) {
                pixels[i] = color;
            }
        } else {
            // Diagonal lines step one pixel along the longer axis and carry an error term p on the
            // other, clipping each pixel through setPixel. Example (0,0) to (4,2): dx=4, dy=2, p
            // reaches 4 on the second and fourth steps, giving (0,0),(1,0),(2,1),(3,1),(4,2).
            drawW = x2-x1;
            drawH = y2-y1;
            drawX = (drawW >= 0) ? 1 : -1;
            drawY = (drawH >= 0) ? 1 : -1;
            int dx = Math.abs(drawW), dy = Math.abs(drawH);
            int p = 0;
            setPixel(x1, y1);
            if (dx >= dy) {
                while (x1 != x2) {
                    x1+= drawX;
                    p+= dy;
                    if (p >= dx) {
                        p-= dx;
                        y1+= drawY;
                    }
                    setPixel(x1, y1);
                }
            } else {
                while (y1 != y2) {
                    y1+= drawY;
                    p+= dx;
                    if (p >= dy) {
                        p-= dy;
                        x1+= drawX;
                    }
                    setPixel(x1, y1);
                }
            }
        }
    }

    public final void drawRect(int x, int y, int w, int h) {
        // End points are inclusive, so the outline covers exactly w by h pixels; each drawLine
        // applies the origin itself.
        drawLine(x, y, x+w-1, y);
        drawLine(x, y+h-1, x+w-1, y+h-1);
        drawLine(x, y, x, y+h-1);
        drawLine(x+w-1, y, x+w-1, y+h-1);
    }

    public final void fillRect(int x, int y, int w, int h) {
        x+= originX;
        y+= originY;
        drawX = Math.max(clipX, x);
        drawY = Math.max(clipY, y);
        drawW = Math.min(clipX+clipW, x+w) - drawX;
        drawH = Math.min(clipY+clipH, y+h) - drawY;
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        // drawY++ counts rows until it reaches ty, so drawY no longer holds the top edge after the
        // loop; t moves one row down per pass.
        for (int t = drawY*width+drawX, ty = drawY + drawH; drawY++ != ty; t+= width) {
            for (int i = t, to = t+drawW; i != to; i++) {
                pixels[i] = color;
            }
        }
    }

    public final void drawBorder(int x, int y, int w, int h, int slopeW, int slopeH) {
        // Corners are cut by diagonals slopeW across and slopeH down, giving an octagon; fx and fy
        // are inclusive, so the outline spans w+1 by h+1 pixels.
        int fx = x+w, fy = y+h;
        drawLine(x+slopeW, y, fx-slopeW, y);
        drawLine(x+slopeW, fy, fx-slopeW, fy);
        drawLine(x, y+slopeH, x, fy-slopeH);
        drawLine(fx, y+slopeH, fx, fy-slopeH);
        // Each corner diagonal joins the end of one straight edge to the start of the next.
        drawLine(x, y+slopeH, x+slopeW, y);
        drawLine(fx-slopeW, y, fx, y+slopeH);
        drawLine(fx, fy-slopeH, fx-slopeW, fy);
        drawLine(x+slopeW, fy, x, fy-slopeH);
    }

    public final void copyPixelsTo(int[] pixels) {
        // Copies this.pixels.length entries, so the other array must be at least that long; origin
        // and clip are ignored.
        System.arraycopy(this.pixels, 0, pixels, 0, this.pixels.length);
    }

    public final void copyPixelsFrom(int[] pixels) {
        System.arraycopy(pixels, 0, this.pixels, 0, this.pixels.length);
    }

    public final void blendPixels(int[] oldPixels, int[] newPixels, int w) {
        // runs until an index passes the end of one of the arrays
        try {
        	// w is the weight of newPixels from 0 to 255 and backMask that of oldPixels; each
        	// channel is (backMask*old>>8)+(w*new>>8). Example w=128, old red 200, new red 100:
        	// 127*200>>8=99 plus 128*100>>8=50 gives 149. The weights sum to 255 over 256, so a
        	// full weight yields at most 254.
        	int    backMask = 255 - w, r, g, b, oldPixel, newPixel;
        	for (int i = oldPixel = newPixel = 0; ; i++) {
        		oldPixel = oldPixels[i];
        		newPixel = newPixels[i];
        		r = backMask * ((oldPixel >> 16) & 255) >> 8;
        		r+= w * ((newPixel >> 16) & 255) >> 8;	
        		g = backMask * ((oldPixel >> 8) & 255) >> 8;
        		g+= w * ((newPixel >> 8) & 255) >> 8;
        		b = backMask * ((oldPixel >> 0) & 255) >> 8;
        		b+= w * ((newPixel >> 0) & 255) >> 8;
        		pixels[i] = (r << 16) | (g << 8) | (b << 0);
        	}
        } catch (Exception ex) {
        }
    }

    public final void tintPixels(int[] oldPixels, int tintColor, int tintMask) {
        // runs until an index passes the end of one of the arrays
        try {
        	int mask = 255 - tintMask, oldPixel, r, g, b;
            // The tint's share of each channel is computed once; every pixel keeps
            // (255-tintMask)/256 of its own value and adds that share.
            int tintR = (tintMask * ((tintColor >> 16) & 255)) >> 8; 
            int tintG = (tintMask * ((tintColor >> 8) & 255)) >> 8; 
            int tintB = (tintMask * ((tintColor >> 0) & 255)) >> 8;
        	for (int i = oldPixel = 0; ; i++) {
        		oldPixel = oldPixels[i];
        		r = (mask * ((oldPixel >> 16) & 255)) >> 8;
        		r+= tintR;
        		g = (mask * ((oldPixel >> 8) & 255)) >> 8;
        		g+= tintG;
        		b = (mask * ((oldPixel >> 0) & 255)) >> 8;
        		b+= tintB;
        		pixels[i] = (r << 16) | (g << 8) |(b << 0);
        	}            
        } catch (Exception ex) {
        }
    }

    public final void mixByDistance(int[] pixelA, int[] pixelB, int threshold) {
        try {
        	// radius is compared with a squared distance, so it is threshold/255 of the squared
        	// half-diagonal. Example 240×320 at threshold 128: (14400+25600)*128/255=20078.
        	// Threshold 0 gives radius 0 and every pixel from pixelB.
        	int radius = (width * width / 4 + height * height / 4) * threshold / 255;
        	for (int y = 0, i = 0; y < height; y++) {
        		int y2 = (y - height / 2) * (y - height / 2);
        		for (int x = 0; x < width; x++) {
        			int x2 = (x - width / 2) * (x - width / 2);
        			// Distance is measured from (width/2, height/2), and i walks in the buffer's
        			// row-major order.
        			pixels[i] = (x2 + y2 < radius) ? pixelA[i] : pixelB[i];
        			i++;
        		}
        	}
        }
        catch (Exception ex) {
        }
    }
}
