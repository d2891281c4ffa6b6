/*
 * Wraps a natively allocated image behind the ImageAdapter interface: every constructor hands its
 * arguments to a native create method, and size queries, release on finalize and pixel copying are
 * also native. Scaling builds a new instance from an existing image through the private
 * constructor. Drawing goes through a graphics adapter bound to this image. Pixel export fills a
 * byte array at two bytes per pixel.
 */
package com.opera.mini.android;

import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidImage extends ImageAdapter {
    
    // for native library
    private long data;
    
    private native void createMutableImage(int width, int height);
    
    private native void createImmutableImage(int[] rgbData, int offset,
            int scanlength, int width, int height, int transform, boolean processAlpha);
    
    private native void createImmutableSubImage(ImageAdapter original, int x, int y, int width,
            int height, int destWidth, int destHeight, int clipX, int clipY, int clipWidth, int clipHeight, int mode, boolean processAlpha);
    
    private native void updateBuffer(byte[] buffer);

    /** Copies the ARGB pixels of the region at x, y into rgbData from offset, rows scanlength apart. */
    private native void readPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height);
    
    public native void finalize();
    
    /**
     * Used only by scaleSubImage, with the source image passed through so the native side can read
     * from it.
     */
    private AndroidImage(ImageAdapter original, int x, int y, int width, int height,
            int destWidth, int destHeight, int clipX, int clipY, int clipWidth, int clipHeight, int mode, boolean processAlpha) {
        createImmutableSubImage(original, x, y, width, height, destWidth, destHeight, clipX, clipY, clipWidth, clipHeight, mode, processAlpha);
    }
    
    public AndroidImage(int width, int height) {
        createMutableImage(width, height);
    }
    
    public AndroidImage(int[] rgbData, int offset, int scanlength, boolean processAlpha) {
        createImmutableImage(rgbData, offset, scanlength, offset, scanlength, 0, processAlpha);
    }
    
    public AndroidImage(int[] rgbData, int offset, int scanlength, int width, int height, int transform,
            boolean processAlpha) {
        createImmutableImage(rgbData, offset, scanlength, width, height, transform, processAlpha);
    }
    
    @Override
    public native int getHeight();
    
    @Override
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
            int height) {   
        readPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    /** A decoded image has no place in a stream: its type and offset are 0. */
    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public int getOffset() {
        return 0;
    }

    /** Its pixels are complete when made, so it reads nothing more. */
    @Override
    public int read(DataInput input, int i) throws IOException {
        return 0;
    }

    @Override
    public GraphicsAdapter getGraphics() {
        // A new adapter is created on every call, all bound to the same image.
        return new AndroidGraphics(this);
    }

    @Override
    public native int getWidth();

    @Override
    public ImageAdapter scaleSubImage(int x, int y, int width, int height,
            int destWidth, int destHeight, int clipX, int clipY,
            int clipWidth, int clipHeight, int mode, boolean processAlpha) {
        return new AndroidImage(this, x, y, width, height, destWidth, destHeight, clipX, clipY, clipWidth, clipHeight, mode, processAlpha);
    }
    
    public ByteBuffer updateBuffer(ByteBuffer buffer) {
        // A null buffer gets a fresh heap array at two bytes per pixel, so a 10 by 4 image gets 80
        // bytes. A caller can pass the returned buffer back in to reuse it.
        if (buffer == null) buffer = ByteBuffer.wrap(new byte[getWidth() * getHeight() * 2]);
        // array() only works for buffers backed by an array; a direct buffer throws
        // UnsupportedOperationException here.
        updateBuffer(buffer.array());
        return buffer;
    }
}
