/*
 * Every primitive ends in a native fill, blit or blitRGB on the target image, given only the part
 * of its rectangle inside the clip. Lines, arcs and gradients become one-pixel or one-row fills.
 * Tiling narrows the clip for its loop and restores it afterwards. Text is drawn by Android's
 * Canvas into a temporary bitmap, and its pixels are then blended in. The clip starts as the whole
 * image; setClip replaces it and clipRect intersects with it.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

/**
 * Draws into an AndroidImage's pixels, which live in the native library. Each primitive is
 * clipped here and handed to a native method with the rectangle left to draw.
 */
public class AndroidGraphics extends GraphicsAdapter {
    private final AndroidImage image;
    /**
     * The clip's right and bottom edges, x + w and y + h, are exclusive.
     */
    private int clipX, clipY, clipW, clipH;

    /** Fills the rectangle with argb, blending by its alpha when blend is set. */
    private static native void fill(AndroidImage dst, int x, int y, int w, int h, int argb, boolean blend);

    /** Copies w by h pixels from src at sx, sy to dst at dx, dy, blending by their alpha. */
    private static native void blit(AndroidImage dst, AndroidImage src, int sx, int sy, int w, int h, int dx,
            int dy);

    /** Blends w by h ARGB pixels from argb, rows scan apart, into dst at dx, dy. */
    private static native void blitRGB(AndroidImage dst, int[] argb, int off, int scan, int w, int h, int dx,
            int dy);

    public AndroidGraphics(AndroidImage image) {
        this.image = image;
        clipW = image.getWidth();
        clipH = image.getHeight();
    }

    /**
     * A zero or negative size, or a rectangle outside the clip, draws nothing. Example: clip 0, 0,
     * 100 by 100 and rectangle -10, 5, 30 by 10 fill 20 by 10 at 0, 5.
     */
    private void fillClipped(int x, int y, int w, int h, int argb, boolean blend) {
        int x0 = Math.max(x, clipX), y0 = Math.max(y, clipY);
        int x1 = Math.min(x + w, clipX + clipW), y1 = Math.min(y + h, clipY + clipH);
        if (x1 > x0 && y1 > y0) {
            fill(image, x0, y0, x1 - x0, y1 - y0, argb, blend);
        }
    }

    public void fillRect(int x, int y, int w, int h, int rgb) {
        // The full alpha byte makes any rgb opaque, so no blending is needed.
        fillClipped(x, y, w, h, 0xFF000000 | rgb, false);
    }

    public void fillRectAlpha(int x, int y, int w, int h, int argb) {
        fillClipped(x, y, w, h, argb, true);
    }

    public void fillRectGradient(int x, int y, int w, int h, int startArgb, int endArgb) {
        // Every byte of the colour, alpha included, is a + (b - a) * i / (h - 1), truncated;
        // Math.max keeps an h of 1 from dividing by zero. Example: h 3 and alpha 0 to 255 give
        // rows of 0, 127 and 255.
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (startArgb >>> shift) & 0xFF, b = (endArgb >>> shift) & 0xFF;
                c |= (a + (b - a) * i / Math.max(h - 1, 1)) << shift;
            }
            fillClipped(x, y + i, w, 1, c, true);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        // Bresenham's line with dy kept negative; both endpoints are drawn. Example: 0, 0 to 3, 1
        // plots 0,0 then 1,0 then 2,1 then 3,1.
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1, err = dx + dy;
        while (true) {
            fillClipped(x1, y1, 1, 1, 0xFF000000 | rgb, false);
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /**
     * Keeps pixels whose centres fall inside the ellipse scaled to a unit circle. Angles are
     * measured counterclockwise from the positive x axis, with y flipped. A negative arcAngle
     * sweeps clockwise, and 360 or more takes the whole ellipse.
     */
    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle, int rgb) {
        double rx = w / 2.0, ry = h / 2.0;
        for (int i = 0; i < h; i++) {
            double yy = (i + 0.5 - ry) / ry;
            for (int j = 0; j < w; j++) {
                double xx = (j + 0.5 - rx) / rx;
                if (xx * xx + yy * yy > 1) {
                    continue;
                }
                double angle = Math.toDegrees(Math.atan2(-yy, xx)) - startAngle;
                // Java's % keeps the sign of its left side, so this maps -30 to 330.
                angle = ((angle % 360) + 360) % 360;
                if (Math.abs(arcAngle) >= 360 || (arcAngle > 0 ? angle <= arcAngle : 360 - angle <= -arcAngle)) {
                    fillClipped(x + j, y + i, 1, 1, 0xFF000000 | rgb, false);
                }
            }
        }
    }

    public void drawImage(ImageAdapter img, int x, int y) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y);
    }

    /**
     * The source corner moves as far as the destination was clipped: dx -5 with the clip at 0
     * copies from sx + 5, w - 5 wide.
     */
    public void drawRegion(ImageAdapter img, int sx, int sy, int w, int h, int dx, int dy) {
        int x0 = Math.max(dx, clipX), y0 = Math.max(dy, clipY);
        int x1 = Math.min(dx + w, clipX + clipW), y1 = Math.min(dy + h, clipY + clipH);
        if (x1 > x0 && y1 > y0) {
            blit(image, (AndroidImage) img, sx + x0 - dx, sy + y0 - dy, x1 - x0, y1 - y0, x0, y0);
        }
    }

    public void drawImageTiled(ImageAdapter img, int x, int y, int w, int h, int tileX, int tileY) {
        drawImageRegionTiled(img, 0, 0, img.getWidth(), img.getHeight(), x, y, w, h, tileX, tileY);
    }

    public void drawImageRegionTiled(ImageAdapter img, int sx, int sy, int sw, int sh, int dx, int dy, int dw,
            int dh) {
        drawImageRegionTiled(img, sx, sy, sw, sh, dx, dy, dw, dh, dx, dy);
    }

    private void drawImageRegionTiled(ImageAdapter img, int sx, int sy, int sw, int sh, int dx, int dy, int dw,
            int dh, int tileX, int tileY) {
        // A zero size would make floorMod divide by zero, and the loops would never advance.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // The caller's clip is saved, narrowed to the destination so edge tiles are cut, and
        // restored after the loops.
        int cx = clipX, cy = clipY, cw = clipW, ch = clipH;
        clipRect(dx, dy, dw, dh);
        // Example: clipX 10, tileX 3 and sw 4 give floorMod(7, 4) 3, so tiles start at 7, in line
        // with 3.
        int startX = clipX - Math.floorMod(clipX - tileX, sw);
        int startY = clipY - Math.floorMod(clipY - tileY, sh);
        for (int ty = startY; ty < clipY + clipH; ty += sh) {
            for (int tx = startX; tx < clipX + clipW; tx += sw) {
                drawRegion(img, sx, sy, sw, sh, tx, ty);
            }
        }
        setClip(cx, cy, cw, ch);
    }

    public void drawString(String s, int x, int y, FontAdapter font, int rgb) {
        TextPaint paint = ((AndroidFont) font).getPaint();
        int w = (int) Math.ceil(paint.measureText(s));
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        // The bitmap spans the font's top to bottom, and drawing the baseline at -top puts the
        // text's top at y.
        int h = m.bottom - m.top;
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The font's own paint is drawn with, so its colour is put back afterwards.
        int color = paint.getColor();
        paint.setColor(0xFF000000 | rgb);
        new Canvas(b).drawText(s, 0, -m.top, paint);
        paint.setColor(color);
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        b.recycle();
        // The offset skips clipped rows and columns: 50-wide text at x -10 with the clip at 0
        // starts 10 into each row.
        int x0 = Math.max(x, clipX), y0 = Math.max(y, clipY);
        int x1 = Math.min(x + w, clipX + clipW), y1 = Math.min(y + h, clipY + clipH);
        if (x1 > x0 && y1 > y0) {
            blitRGB(image, px, (y0 - y) * w + x0 - x, w, x1 - x0, y1 - y0, x0, y0);
        }
    }

    public void drawChars(char[] c, int off, int len, int x, int y, FontAdapter font, int rgb) {
        drawString(new String(c, off, len), x, y, font, rgb);
    }

    public void drawSmallChars(int fontStyle, char[] c, int off, int len, int x, int y, int rgb, boolean fullScale,
            int browserWidth, int h, int cursorPos) {
        if (fullScale) {
            // At full scale the text itself, in the page's font, as find draws its matches.
            FontAdapter font = AndroidFont.fonts[fontStyle];
            drawChars(c, off, len, x, y + font.getTopOffset(), font, rgb);
            return;
        }
        // Zoomed out, one pixel of width a character, and a bar a third of the line high for
        // each word.
        int barH = Math.max(h / 3, 1);
        // Example: "ab cd" with h 9 gives half-transparent bars 3 high at y + 3, each two wide, at
        // x and at x + 3.
        for (int i = 0; i < len;) {
            while (i < len && c[off + i] == ' ') {
                i++;
            }
            int start = i;
            while (i < len && c[off + i] != ' ') {
                i++;
            }
            if (i > start) {
                fillRectAlpha(x + start, y + (h - barH) / 2, i - start, barH, 0x80000000 | rgb);
            }
        }
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * A rectangle that misses the clip leaves a zero size, so nothing draws until setClip is
     * called.
     */
    public void clipRect(int x, int y, int w, int h) {
        int x0 = Math.max(x, clipX), y0 = Math.max(y, clipY);
        int x1 = Math.min(x + w, clipX + clipW), y1 = Math.min(y + h, clipY + clipH);
        setClip(x0, y0, Math.max(x1 - x0, 0), Math.max(y1 - y0, 0));
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }
}
