package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.opera.bream.vm.BreamVM;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    /** Decodes the bytes as the program does with -154 at full scale. */
    private static int decode(byte[] data) throws Throwable {
        return Launch.started().call(154, 256, data.length, 0, AndroidFont.vm.newByteArray(data))[0];
    }

    /** The ARGB pixel at x, y, read back with -158. */
    private static int pixel(int image, int x, int y) throws Throwable {
        AndroidFont.vm.allocateIntBuffer(1);
        int array = AndroidFont.vm.wrapIntBuffer();
        Launch.started().call(158, 1, 1, y, x, 1, 0, array, image);
        return BreamVM.intBuffer[0];
    }

    private static int[] size(int image) throws Throwable {
        return new int[] {Launch.started().call(156, image)[0], Launch.started().call(157, image)[0]};
    }

    /** A bitmap of two colours side by side, compressed by Android's encoder. */
    private static byte[] compressed(Bitmap.CompressFormat format, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, x < width / 2 ? 0xFFFF0000 : 0xFF0000FF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    /** Raw 'R', PNG and baseline JPEG decode to their size and colours; bad blobs give null. */
    @Test
    public void decodes() throws Throwable {
        int raw = decode(new byte[] {'R', 2, 1, (byte) 0xFF, 0x10, 0x20, 0x30, (byte) 0x80, 0, (byte) 0xFF, 0});
        assertEquals(2, size(raw)[0]);
        assertEquals(1, size(raw)[1]);
        assertEquals(0xFF102030, pixel(raw, 0, 0));
        assertEquals(0x8000FF00, pixel(raw, 1, 0));

        int png = decode(compressed(Bitmap.CompressFormat.PNG, 6, 4));
        assertEquals(6, size(png)[0]);
        assertEquals(4, size(png)[1]);
        assertEquals(0xFFFF0000, pixel(png, 0, 0));
        assertEquals(0xFF0000FF, pixel(png, 5, 3));

        int jpeg = decode(compressed(Bitmap.CompressFormat.JPEG, 32, 16));
        assertNotEquals(0, jpeg);
        assertEquals(32, size(jpeg)[0]);
        assertEquals(16, size(jpeg)[1]);
        Launch.near(0xFF0000, pixel(jpeg, 2, 8), 40);
        Launch.near(0x0000FF, pixel(jpeg, 29, 8), 40);

        byte[] whole = compressed(Bitmap.CompressFormat.JPEG, 32, 16);
        assertEquals("truncated JPEG", 0, decode(java.util.Arrays.copyOf(whole, whole.length / 2)));
        whole = compressed(Bitmap.CompressFormat.PNG, 6, 4);
        assertEquals("truncated PNG", 0, decode(java.util.Arrays.copyOf(whole, 20)));
        assertEquals("unknown", 0, decode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
    }

    /**
     * A boot-resource image by id and its raw bytes; an image made from ARGB ints, scaled down
     * to the asked size with its colours kept; a mutable image of the asked size.
     */
    @Test
    public void resourceAndScale() throws Throwable {
        int logo = Launch.started().call(155, 2)[0];
        assertEquals(64, size(logo)[0]);
        assertEquals(32, size(logo)[1]);
        assertEquals(0xFF2060C0, pixel(logo, 10, 10));
        byte[] raw = AndroidFont.vm.copyByteArray(Launch.started().call(172, 2)[0]);
        assertEquals('R', raw[0]);
        assertEquals(3 + 64 * 32 * 4, raw.length);

        int[] argb = new int[40 * 20];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i % 40 < 20 ? 0xFFFF0000 : 0xFF00FF00;
        }
        AndroidFont.vm.allocateIntBuffer(argb.length);
        System.arraycopy(argb, 0, BreamVM.intBuffer, 0, argb.length);
        int image = Launch.started().call(153, 1, 0, 20, 40, AndroidFont.vm.wrapIntBuffer())[0];
        assertEquals(40, size(image)[0]);
        int scaled = Launch.started().call(159, image, 0, 0, 40, 20, 20, 10, 0, 0, 0, 0, 0, 1)[0];
        assertEquals(20, size(scaled)[0]);
        assertEquals(10, size(scaled)[1]);
        assertEquals(0xFFFF0000, pixel(scaled, 2, 5));
        assertEquals(0xFF00FF00, pixel(scaled, 17, 5));

        int mutable = Launch.started().call(152, 5, 7)[0];
        assertEquals(7, size(mutable)[0]);
        assertEquals(5, size(mutable)[1]);
    }

    /**
     * The code's own JPEG decoder, which runs when the platform has no native one: colour with
     * subsampled chroma, at full and at half scale, and
     * with restart markers.
     */
    @Test
    public void ownJpegDecoder() throws Throwable {
        Launch.started();
        AndroidFont.hasNativeJPEGDecoder = false;
        try {
            byte[] colour = compressed(Bitmap.CompressFormat.JPEG, 32, 16);
            int jpeg = decode(colour);
            assertEquals(32, size(jpeg)[0]);
            assertEquals(16, size(jpeg)[1]);
            Launch.near(0xFF0000, pixel(jpeg, 2, 8), 40);
            Launch.near(0x0000FF, pixel(jpeg, 29, 8), 40);

            int half = Launch.started().call(154, 128, colour.length, 0, AndroidFont.vm.newByteArray(colour))[0];
            assertEquals(16, size(half)[0]);
            assertEquals(8, size(half)[1]);
            Launch.near(0xFF0000, pixel(half, 1, 4), 48);
            Launch.near(0x0000FF, pixel(half, 14, 4), 48);


            // Restart markers after every MCU: the decoder resets its predictions at each one.
            java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(32, 16,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 32; x++) {
                    rgb.setRGB(x, y, x < 16 ? 0x00FF00 : 0xFFFF00);
                }
            }
            javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next();
            javax.imageio.metadata.IIOMetadata metadata = writer.getDefaultImageMetadata(
                    new javax.imageio.ImageTypeSpecifier(rgb), null);
            String format = "javax_imageio_jpeg_image_1.0";
            javax.imageio.metadata.IIOMetadataNode tree =
                    (javax.imageio.metadata.IIOMetadataNode) metadata.getAsTree(format);
            org.w3c.dom.Node markers = tree.getElementsByTagName("markerSequence").item(0);
            javax.imageio.metadata.IIOMetadataNode dri = new javax.imageio.metadata.IIOMetadataNode("dri");
            dri.setAttribute("interval", "1");
            markers.insertBefore(dri, markers.getFirstChild());
            metadata.setFromTree(format, tree);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.setOutput(javax.imageio.ImageIO.createImageOutputStream(out));
            writer.write(new javax.imageio.IIOImage(rgb, null, metadata));
            byte[] restarts = out.toByteArray();
            int decoded = decode(restarts);
            assertEquals(32, size(decoded)[0]);
            Launch.near(0x00FF00, pixel(decoded, 3, 12), 40);
            Launch.near(0xFFFF00, pixel(decoded, 28, 12), 40);
        } finally {
            AndroidFont.hasNativeJPEGDecoder = true;
        }
    }

    /** A raw-format image: the head bytes, then the pixels deflated as the code inflates them. */
    private static byte[] raw(byte[] head, byte[] pixels) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(9, true);
        deflater.setInput(pixels);
        deflater.finish();
        byte[] out = new byte[256];
        int n = deflater.deflate(out);
        byte[] blob = java.util.Arrays.copyOf(head, head.length + n);
        System.arraycopy(out, 0, blob, head.length, n);
        return blob;
    }

    /** The compressed raw formats: 'C' widens 4-bit channels, 'X' 6-bit ones, to 8 bits. */
    @Test
    public void compressedRawFormats() throws Throwable {
        int c = decode(raw(new byte[] {'C', 2, 1}, new byte[] {(byte) 0xFF, 0x00, (byte) 0x80, (byte) 0xF0}));
        assertEquals(0xFFFF0000, pixel(c, 0, 0));
        assertEquals(0x8800FF00, pixel(c, 1, 0));

        // 1 by 1: width 1 is bits 3.. of byte 1 and 5.. of byte 2, height 1 is bits 2.. of byte 3.
        int x = decode(raw(new byte[] {'X', 0, 0x20, 0x04}, new byte[] {(byte) 0xFC, 0x00, 0x3F}));
        assertEquals(1, size(x)[0]);
        assertEquals(1, size(x)[1]);
        assertEquals(0xFF0000FF, pixel(x, 0, 0));
    }
}
