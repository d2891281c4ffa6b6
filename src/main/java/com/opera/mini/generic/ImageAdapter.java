/*
 * Abstract image with pixel access, cropping, scaling and ordering, plus static helpers that pick
 * multitap keys from AndroidFont.inputMethodAuto. Subclasses supply the size, type, offset, pixel
 * and graphics methods. scaleSubImage does the cropping and scaling, and subImage routes through
 * it.
 */
package com.opera.mini.generic;

import com.opera.mini.android.AndroidFont;

import java.io.DataInput;
import java.io.IOException;

public abstract class ImageAdapter {

    public boolean hasAlpha;
    public int vmRef;

    public static final int DOWNSCALING_METHOD = 0;
    public static final int SCALE_IMAGE_NEAREST = 0;
    public static final int SCALE_IMAGE_BILINEAR = 1;
    public static final int SCALE_IMAGE_LANCZOS = 2;

    public int classTypeField;

    /**
     * Every key helper below switches on this value, so changing inputMethodAuto changes all of
     * them at once.
     */
    public static int getInputMethod() {
        return AndroidFont.inputMethodAuto;
    }

    /**
     * Any negative input method value selects the Bream keymap.
     */
    public static boolean useBreamKeymap() {
        return getInputMethod() < 0;
    }
    
    public static char[][] currentKeyMap;
    
    /**
     * Methods -1, -3, -4 and -6 use '#' as the shift key; every other value, zero and positive
     * values included, uses '*'.
     */
    public static int getMultitapShiftKey() {
        switch(getInputMethod()) {
        case -1:
        case -3:
        case -4:
        case -6:
            return '#';
        default:
            return '*';
        }
    }

    public static boolean useMultitapPostfixDigit() {
        switch(getInputMethod()) {
        case -1:
        case -3:
        case -4:
        case -6:
            return false;
        default:
            return false;
        }
    }

    public static int getMultitapNewlineKey() {
        switch(getInputMethod()) {
        case -1:
        case -3:
        case -4:
        case -6:
            return '0';
        default:
            return '0';
        }
    }

    public static int getMultitapSpaceKey() {
        switch(getInputMethod()) {
        case -1:
        case -3:
        case -4:
        case -6:
            return '0';
        default:
            return '0';
        }
    }

    public ImageAdapter(int i, int j) {
    }

    public ImageAdapter(int i) {
    }

    public ImageAdapter() {
        // Only the no-argument constructor sets classTypeField to -1; the int constructors leave
        // it at 0.
        classTypeField = -1;
    }

    /**
     * Returns null here, so scaleSubImage's scaling path works only if a subclass overrides this.
     */
    public AndroidFont getImageCreator() {
        return null;
    }

    public abstract byte getType();
    public abstract int getWidth();
    public abstract int getOffset();
    public abstract int getHeight();

    public abstract void getRGB(int[] rgbData, int offset, int scanlength,
                                int x, int y, int width, int height);

    public abstract int read(DataInput input, int baseOffset) throws IOException;
    public abstract GraphicsAdapter getGraphics();

    public ImageAdapter subImage(int xpos, int ypos, int width, int height) {
        return scaleSubImage(xpos, ypos, width, height, width, height, 0, 0, 0, 0, 0, true);
    }

    public ImageAdapter scaleSubImage(int xpos, int ypos, int width, int height, int destWidth, int destHeight, int left, int top, int right, int bottom, int mode, boolean processAlpha) {
        ImageAdapter imageadapter;
        // Scaling happens only when the target size differs from the region size. Cropping to the
        // same size skips the pixel copy.
        if(width != destWidth || height != destHeight) {
            int pixels[] = new int[width * height];
            getRGB(pixels, 0, width, xpos, ypos, width, height);
            // The region is first read out as ARGB ints, then handed to the creator's raw scaler.
            int scaled[] = getImageCreator().scaleImageRaw(pixels, width, height, destWidth, destHeight, left, top,
                    right, bottom, mode, processAlpha);
            // The width is derived from the scaled pixel count: scaling 40x20 to 20x10 gives 200
            // ints, and 200 / 10 = 20.
            return getImageCreator().createRGBImage(scaled, scaled.length / destHeight, destHeight, true);
        }
        // A region covering the whole image returns this image itself, not a copy; a smaller one
        // is copied out as ARGB ints into a new image of its size.
        if(width != getWidth() || height != getHeight()) {
            int pixels[] = new int[width * height];
            getRGB(pixels, 0, width, xpos, ypos, width, height);
            imageadapter = getImageCreator().createRGBImage(pixels, width, height, true);
        } else {
            imageadapter = this;
        }
        return imageadapter;
    }

    /**
     * Orders by offset, then by type. Equal offsets of 5 with types 2 and 1 give 1. The argument
     * must be an ImageAdapter, or the cast throws.
     */
    public int compareTo(Object obj) {
        int i = getOffset() - ((ImageAdapter) obj).getOffset();
        if(i == 0) {
            i = getType() - ((ImageAdapter) obj).getType();
        }
        return i;
    }

    public void dispose() {
        // Only clears the VM reference; no pixel data is released here.
        vmRef = 0;
    }
}
