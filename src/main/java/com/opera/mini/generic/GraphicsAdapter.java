package com.opera.mini.generic;

/**
 * A drawing surface with a clip. Colours given as rgb carry no alpha and are opaque; the alpha
 * fill, the gradient and images blend by their alpha.
 */
public abstract class GraphicsAdapter {
    public abstract void fillRect(int x, int y, int w, int h, int rgb);

    public abstract void fillRectAlpha(int x, int y, int w, int h, int argb);

    /** Fills from startArgb at the top to endArgb at the bottom. */
    public abstract void fillRectGradient(int x, int y, int w, int h, int startArgb, int endArgb);

    public abstract void drawLine(int x1, int y1, int x2, int y2, int rgb);

    /** Fills the part of the ellipse in the rectangle from startAngle over arcAngle degrees. */
    public abstract void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle, int rgb);

    public abstract void drawImage(ImageAdapter img, int x, int y);

    public abstract void drawRegion(ImageAdapter img, int sx, int sy, int w, int h, int dx, int dy);

    /** Tiles the image over the rectangle, with a tile's corner at tileX, tileY. */
    public abstract void drawImageTiled(ImageAdapter img, int x, int y, int w, int h, int tileX, int tileY);

    /** Tiles the source region over the destination rectangle. */
    public abstract void drawImageRegionTiled(ImageAdapter img, int sx, int sy, int sw, int sh, int dx, int dy,
            int dw, int dh);

    /** Draws the string with its top at y. */
    public abstract void drawString(String s, int x, int y, FontAdapter font, int rgb);

    public abstract void drawChars(char[] c, int off, int len, int x, int y, FontAdapter font, int rgb);

    /** Draws text too small to read as a bar per word, in the font style's height. */
    public abstract void drawSmallChars(int fontStyle, char[] c, int off, int len, int x, int y, int rgb,
            boolean fullScale, int browserWidth, int h, int cursorPos);

    public abstract void setClip(int x, int y, int w, int h);

    public abstract void clipRect(int x, int y, int w, int h);

    public abstract int getClipX();

    public abstract int getClipY();

    public abstract int getClipWidth();

    public abstract int getClipHeight();
}
