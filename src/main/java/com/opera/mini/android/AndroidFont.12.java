package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.io.IOException;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;

public class AndroidFont
        implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    public static int entry;
    public static int entryObject;
    public static AndroidFont fileSystem;
    public static FontAdapter font;
    public static AndroidFont platform;
    public static boolean running;
    public static BreamVM vm;
    public static boolean hasNativeJPEGDecoder = true;
    public static int lastGuessedWidth;
    public static int lastGuessedHeight;
    public int BLOCK_SIZE;
    public int curComponent;
    public int curComponentCount;
    public int dataUnitsPerMCU;
    public int dataUnitsPerMCURow;
    public int height;
    public int huffBitBuffer;
    public int huffBitBufferLen;
    public int[] imageData;
    public int linkh;
    public int linkx;
    public int linky;
    public int mcuRowNum;
    public int nextLinkCandidate;
    public int numScanComponents;
    public int pos;
    public int restartCount;
    public int restartInterval;
    public int ry;
    public int thumbnail;
    public int vmRef;
    public int width;
    public int[] compHorizRes;
    public int[] compVertRes;
    public int[] compWidthInBlocks;
    public int[] scanComponents;
    public int[] compDataUnitCount;
    public byte[][] mcuRow;
    public int[] compHTableNum;
    public int[][] huffMaxCode;
    public int[][] huffMinCode;
    public short[][] huffValPtr;
    public byte[][] huffVal;
    public short[] huffCompLastDC;
    public int[] compQTableNum;
    public int startingPixel;
    public byte[] icon;
    public int val$notifyOnChange;
    public AndroidFont decoder;
    public int actualWidth;
    public int samples_height;
    public String imageMimeType;
    public int val$h;
    public int val$paddingLeft;
    public int lastGapNextNodePos;
    public int val$constraints;
    public int val$cursorPos;
    public int val$selectionWidth;
    public int val$returnKeyType;
    public boolean enableAggressiveCaching;
    public int[] intHeaders;
    public int linkw;
    public int lastSelectItemCount;

    public int decodeHuffmanSlow(int tableNumber, int bitCount) {
        int code = readHuffBits(bitCount);
        if (code < 0) {
            return code;
        }
        int i = bitCount - 1;
        while (i < 16 && code > huffMaxCode[tableNumber][i]) {
            int b = readHuffBits(1);
            if (b < 0) {
                return b;
            }
            code = (code << 1) | b;
            i++;
        }
        int index = huffValPtr[tableNumber][i];
        index += (code - huffMinCode[tableNumber][i]);
        return huffVal[tableNumber][index] & 0xff;
    }

    public ImageAdapter decodeImage(
            int offset,
            int scale,
            int targetWidth,
            int targetHeight,
            int x,
            int y,
            ImageAdapter[] resources
    ) throws Throwable {
        ImageAdapter image;
        boolean useScale = false;
        ImageAdapter[] unscaled = enableAggressiveCaching
                && targetWidth <= 0 && targetHeight <= 0
                ? resources
                : null;

        if (targetWidth > 0 && targetHeight > 0) {
            if (scale < 256 && scale > 0) {
                targetWidth = Math.max(1, rescaleToOverview(x + targetWidth) - rescaleToOverview(x));
                targetHeight = Math.max(1, rescaleToOverview(y + targetHeight) - rescaleToOverview(y));
            }
        } else {
            useScale = true;
        }

        // the image data in icon is prefixed by its length as an unsigned short
        if (useScale) {
            image = platform.getOffscreenImageAdapterCreator().decodeImage(
                    icon, offset + 2, readUnsignedShort(icon, offset), scale, unscaled);
        } else {
            image = platform.getOffscreenImageAdapterCreator().decodeImage(
                    icon, offset + 2, readUnsignedShort(icon, offset), targetWidth, targetHeight, unscaled);
        }
        return image;
    }

    public ImageAdapter decodeImage(
            byte[] source, int sourceStart, int inputLen,
            int expectedWidth, int expectedHeight,
            int scale,
            ImageAdapter[] resources
    ) throws Throwable {
        ImageAdapter image = null;
        if (expectedWidth != 0 && expectedHeight != 0 && scale != 0) {
            if (source[sourceStart] == 'R' || source[sourceStart] == 'C' || source[sourceStart] == 'X') {
                int w;
                int h;

                if (source[sourceStart] == 'X') {
                    w = (source[sourceStart + 1] << 3) | ((source[sourceStart + 2] >>> 5) & 0x7);
                    h = ((source[sourceStart + 2] & 31) << 6) | ((source[sourceStart + 3] >>> 2) & 0x3f);
                } else {
                    w = source[sourceStart + 1];
                    h = source[sourceStart + 2];
                }
                int[] res = new int[w * h];

                if (source[sourceStart] == 'R') {
                    int pos = sourceStart + 3;
                    for (int i = 0; i < w * h; i++) {
                        res[i] = ((source[pos] & 0xff) << 24) + ((source[pos + 1] & 0xff) << 16) +
                                ((source[pos + 2] & 0xff) << 8) + (source[pos + 3] & 0xff);
                        pos += 4;
                    }
                } else if (source[sourceStart] == 'C') {
                    byte[] c = new byte[w * h << 1];
                    Code cod = new Code(c);
                    unnamed.Code(source, sourceStart + 3, inputLen - 3);
                    cod.read(null, 0, c.length);
                    // two bytes per pixel, each nibble expanded to a full channel byte
                    for (int i = 0; i < w * h << 1; i++) {
                        int a = (c[i] & 0xf0) >>> 4 | c[i] & 0xf0;
                        int r = (c[i] & 0xf) << 4 | c[i] & 0xf;
                        i++;
                        res[i >> 1] = (a << 24) + (r << 16) + (((c[i] & 0xf0) >>> 4 | c[i] & 0xf0) << 8)
                                + ((c[i] & 0xf) << 4 | c[i] & 0xf);
                    }
                } else {
                    byte[] c = new byte[w * h * 3];
                    Code cod = new Code(c);
                    unnamed.Code(source, sourceStart + 4, inputLen - 4);
                    cod.read(null, 0, c.length);
                    for (int i = 0; i < w * h * 3; i++) {
                        int a = c[i] & 0xfc;
                        a |= a >> 6;
                        int r = c[i] << 6 & 0xf0;
                        r |= r >> 6;
                        i++;
                        r |= c[i] >>> 2 & 0x3c;
                        int g = c[i] << 4 & 0xf0;
                        g |= g >> 6;
                        i++;
                        g |= c[i] >>> 4 & 0xc;
                        int b = c[i] << 2 & 0xfc;
                        b |= b >> 6;
                        res[i / 3] = (a << 24) + (r << 16) + (g << 8) + b;
                    }
                }
                image = createRGBImage(res, w, h, true);
            } else if (hasNativeJPEGDecoder || source[sourceStart] == (byte) 0x89) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(source, sourceStart, inputLen);
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                image = new AndroidImage(pixels, bitmap.getWidth(), bitmap.getHeight(), true);
                if (scale == 256) {
                    expectedHeight = image.getHeight();
                    expectedWidth = image.getWidth();
                } else if (scale != -1) {
                    expectedHeight = (scale * image.getHeight() << 8) + 0xffff >> 16;
                    expectedWidth = Math.max(1, image.getWidth() * expectedHeight / image.getHeight());
                }
                if (!(image.getHeight() == expectedHeight && image.getWidth() == expectedWidth)) {
                    if (resources != null) {
                        resources[0] = image;
                    }
                    platform.disableRefinedScaling();
                    int interpolate = expectedHeight <= image.getHeight() && expectedWidth <= image.getWidth() ? 0 : 1;
                    image = image.scaleSubImage(
                            0,
                            0,
                            image.getWidth(),
                            image.getHeight(),
                            expectedWidth,
                            expectedHeight,
                            0,
                            0,
                            0,
                            0,
                            interpolate,
                            image.hasAlpha);
                }
            } else {
                if (scale == -1) {
                    int width = 0;
                    int height = 0;
                    int byteCount = 0;
                    if (inputLen >= 4 && source[sourceStart] == 'R' || source[sourceStart] == 'C' || source[sourceStart] == 'X') {
                        if (source[sourceStart] == 'X') {
                            width = (source[sourceStart + 1] << 3) | ((source[sourceStart + 2] >>> 5) & 0x7);
                            height = ((source[sourceStart + 2] & 31) << 6) | ((source[sourceStart + 3] >>> 2) & 0x3f);
                        } else {
                            width = source[sourceStart + 1];
                            height = source[sourceStart + 2];
                        }
                        lastGuessedWidth = 0;
                        lastGuessedHeight = 0;
                        byteCount = width * height;
                    } else if (inputLen >= 23 && source[sourceStart] == (byte) 0x89) {
                        // PNG: width and height from the IHDR chunk
                        lastGuessedWidth = width = readInt(source, sourceStart + 16);
                        lastGuessedHeight = height = readInt(source, sourceStart + 20);
                        byteCount = width * height;
                    } else if (source[sourceStart] == (byte) 0xff && source[sourceStart + 1] == (byte) 0xd8) {
                        // JPEG: walk the markers up to the first SOF0 or SOF2 segment
                        int pos = 2;
                        short marker;
                        int len;
                        while (pos < inputLen && source[pos + sourceStart] == (byte) 0xff) {
                            pos++;
                            if (source[pos + sourceStart] == (byte) 0xff) {
                                continue;
                            }
                            marker = (short) (source[sourceStart + pos] & 0xff);
                            if (marker != 0) {
                                if (marker == 1 || (marker >= 0xd0 && marker <= 0xd7)) {
                                    pos++;
                                } else {
                                    if (marker == 0xc0 || marker == 0xc2) {
                                        width = readUnsignedShort(source, sourceStart + pos + 6);
                                        height = readUnsignedShort(source, sourceStart + pos + 4);
                                        break;
                                    }
                                    pos++;
                                    len = readUnsignedShort(source, pos + sourceStart);
                                    pos += len;
                                }
                            } else {
                                break;
                            }
                        }
                        lastGuessedWidth = width;
                        lastGuessedHeight = height;
                        byteCount = width * height;
                    } else {
                        lastGuessedWidth = 0;
                        lastGuessedHeight = 0;
                    }
                    width = lastGuessedWidth;
                    height = lastGuessedHeight;
                    if (width <= 0) {
                        return null;
                    }
                    scale = Math.max(Math.min(256, expectedWidth * 256 / width),
                            Math.min(256, expectedHeight * 256 / height));
                }
                AndroidFont jpegDecoder = new AndroidFont(0, 0, 0, 0, 0, 0);
                if (scale == 256) {
                    boolean success = jpegDecoder.decode(source, sourceStart, inputLen, 0, false) == 0;
                    if (success && jpegDecoder.val$returnKeyType != 0 && jpegDecoder.val$selectionWidth != 0) {
                        if (jpegDecoder.val$returnKeyType >= expectedWidth && jpegDecoder.val$selectionWidth >= expectedHeight) {
                            image = createRGBImage(
                                    jpegDecoder.imageData, jpegDecoder.val$returnKeyType, jpegDecoder.val$selectionWidth, false);
                        } else {
                            image = createScaledRGBImage(
                                    jpegDecoder.imageData, jpegDecoder.val$returnKeyType, jpegDecoder.val$selectionWidth,
                                    expectedWidth, expectedHeight, 1);
                        }
                    }
                } else {
                    platform.disableRefinedScaling();
                    // the first pass only reports the size, packed as width << 16 | height
                    int res = jpegDecoder.decode(source, sourceStart, inputLen, 0, true);
                    int outWidth = (res & 0xffff0000) >> 16;
                    int outHeight = res & 0xffff;
                    int scaleShift = 3;
                    while ((256 >> scaleShift) <= scale) {
                        scaleShift--;
                    }
                    if ((outWidth >> scaleShift) == 0 || (outHeight >> scaleShift) == 0) {
                        return null;
                    }
                    boolean success = jpegDecoder.decode(source, sourceStart, inputLen, scaleShift, false) == 0;
                    if (success) {
                        if (expectedWidth == -1 || expectedHeight == -1) {
                            expectedHeight = (outHeight * scale << 8) + 0xffff >> 16;
                            expectedWidth = (outWidth * scale << 8) + 0xffff >> 16;
                        }
                        boolean interpolate;
                        if (jpegDecoder.val$returnKeyType >= expectedWidth && jpegDecoder.val$selectionWidth >= expectedHeight) {
                            interpolate = false;
                        } else {
                            interpolate = true;
                        }
                        image = createScaledRGBImage(
                                jpegDecoder.imageData,
                                jpegDecoder.val$returnKeyType,
                                jpegDecoder.val$selectionWidth,
                                expectedWidth,
                                expectedHeight,
                                interpolate ? 1 : 0
                        );
                    }
                }
            }
            if (image != null && image.getHeight() == 0) {
                throw new OutOfMemoryError("");
            }
        }
        return image;
    }

    public ImageAdapter decodeImage(
            byte[] source, int sourceStart, int sourceLen,
            int expectedWidth, int expectedHeight, ImageAdapter[] resources
    ) throws Throwable {
        return decodeImage(
                source,
                sourceStart,
                sourceLen,
                expectedWidth,
                expectedHeight,
                -1,
                resources
        );
    }

    public ImageAdapter decodeImage(byte[] source, int sourceStart, int sourceLen, int scale,
            ImageAdapter[] resources) throws Throwable {
        return decodeImage(source, sourceStart, sourceLen, -1, -1, scale, resources);
    }

    public ImageAdapter decodeImage(byte[] source, int len) throws Throwable {
        return decodeImage(source, 0, len, 256, null);
    }

    public int decodeMCU() {
        short[] coefficients = new short[64];
        if (val$notifyOnChange != 0 && intHeaders == null) {
            intHeaders = new int[val$paddingLeft * lastGapNextNodePos << 6];
        }
        int result;
        do {
            int comp = scanComponents[curComponent];
            for (int k = 0; k < 64; k++) {
                coefficients[k] = 0;
            }
            // saved reader state, restored when the data unit is incomplete
            int savedConstraints = val$constraints;
            int savedBitBuffer = this.huffBitBuffer;
            int savedBitBufferLen = this.huffBitBufferLen;
            result = decodeHuffman(compHTableNum[comp << 1]);
            dataUnit: {
                if (result < 0) {
                    val$cursorPos -= savedConstraints - val$constraints;
                    val$constraints = savedConstraints;
                    this.huffBitBuffer = savedBitBuffer;
                    this.huffBitBufferLen = savedBitBufferLen;
                } else {
                    int bits = readHuffBits(result);
                    if (bits >= 0) {
                        coefficients[0] = (short) (extendHuffBits(result, bits) + huffCompLastDC[comp]);
                        int acTable = compHTableNum[(comp << 1) + 1];
                        int k = 1;
                        while (k < 64) {
                            result = decodeHuffman(acTable);
                            if (result < 0) {
                                val$cursorPos -= savedConstraints - val$constraints;
                                val$constraints = savedConstraints;
                                this.huffBitBuffer = savedBitBuffer;
                                this.huffBitBufferLen = savedBitBufferLen;
                                break dataUnit;
                            }
                            int size = result & 0xf;
                            int run = result >> 4;
                            if (size != 0) {
                                result = readHuffBits(size);
                                if (result < 0) {
                                    val$cursorPos -= savedConstraints - val$constraints;
                                    val$constraints = savedConstraints;
                                    this.huffBitBuffer = savedBitBuffer;
                                    this.huffBitBufferLen = savedBitBufferLen;
                                    break dataUnit;
                                }
                                k += run;
                                if (k >= 64) {
                                    k = 63;
                                }
                                coefficients[k] = (short) extendHuffBits(size, result);
                                k++;
                                continue;
                            }
                            // end of block unless it is a run of 16 zeros
                            if (run != 15) {
                                break;
                            }
                            k = k + run + 1;
                        }
                        huffCompLastDC[comp] = coefficients[0];
                        result = 0;
                    } else {
                        val$cursorPos -= savedConstraints - val$constraints;
                        val$constraints = savedConstraints;
                        this.huffBitBuffer = savedBitBuffer;
                        this.huffBitBufferLen = savedBitBufferLen;
                        result = bits;
                    }
                }
            }
            if (result != 0) {
                return result;
            }
            int mcuIndex = compDataUnitCount[comp] / (compHorizRes[comp] * compVertRes[comp]);
            int unitInMcu = compDataUnitCount[comp] % (compHorizRes[comp] * compVertRes[comp]);
            int blockX = mcuIndex * compVertRes[comp] + unitInMcu % compVertRes[comp];
            if (blockX < compWidthInBlocks[comp]) {
                if (val$notifyOnChange == 0) {
                    int offset = blockX + (unitInMcu / compVertRes[comp] * compWidthInBlocks[comp] << 3) << 3;
                    transform(comp, coefficients, mcuRow[comp], offset, compWidthInBlocks[comp] << 3);
                } else {
                    int offset = unitInMcu / compVertRes[comp] * (compVertRes[comp] << 6) + (unitInMcu % compVertRes[comp] << 3);
                    transform(comp, coefficients, mcuRow[comp], offset, compVertRes[comp] << 3);
                }
            }
            compDataUnitCount[comp]++;
            dataUnitsPerMCURow--;
            if (dataUnitsPerMCURow % dataUnitsPerMCU == 0 && val$notifyOnChange != 0) {
                writeMCURow(true);
                // copy the downscaled MCU into the output image
                int pixelX = startingPixel % width;
                int pixelY = startingPixel / width;
                int scaledX = pixelX >> val$notifyOnChange;
                int scaledY = pixelY >> val$notifyOnChange;
                int dst = scaledX + val$returnKeyType * scaledY;
                int src = 0;
                for (int row = 0; row < val$paddingLeft << 3 >> val$notifyOnChange && row + scaledY < val$selectionWidth; row++) {
                    for (int col = 0; col < actualWidth >> val$notifyOnChange; col++) {
                        imageData[dst + col] = intHeaders[(col << val$notifyOnChange) + src];
                    }
                    dst += val$returnKeyType;
                    src += lastGapNextNodePos << 3 << val$notifyOnChange;
                }
                startingPixel = -1;
            }
            if (dataUnitsPerMCURow == 0) {
                if (val$notifyOnChange == 0) {
                    writeMCURow(false);
                }
                mcuRowNum++;
                if (numScanComponents > 1 && mcuRowNum >= samples_height / (val$paddingLeft * 8) || numScanComponents
                        == 1 && mcuRowNum >= (compHorizRes[comp] * height + val$paddingLeft - 1) / val$paddingLeft + 7 >> 3) {
                    val$h = 2;
                    return 0;
                }
                startMCURow();
            }
            this.curComponentCount++;
            int count = this.curComponentCount;
            int horizRes = compHorizRes[comp];
            if (count >= compVertRes[comp] * horizRes || numScanComponents == 1) {
                this.curComponentCount = 0;
                curComponent++;
                if (curComponent >= numScanComponents) {
                    curComponent = 0;
                    restartCount++;
                }
            }
        } while (restartCount != restartInterval || restartInterval <= 0);
        restartCount = 0;
        resetHuffman();
        val$h = 5;
        result = 0;
        return result;
    }

    public void deleteFile() {
        if (enableAggressiveCaching && fileSystem.deleteFileViaBrowser(imageMimeType)) {
            enableAggressiveCaching = false;
        }
    }

    public boolean disableRefinedScaling() {
        return false;
    }

    public synchronized void disableTimeout() throws IOException {
        checkTimeout();
        actualWidth = 0;
    }

    // dispatch unlock
    public synchronized void dispatchUnlockEntry() {
        running = true;
        entry = vm.getEntryOffset(42);
        notifyAll();
    }

    public synchronized void dispatchWaitUnlock(int entryOffset) {
        try {
            if (isExiting()) {
                return;
            }
            running = true;
            entry = entryOffset;
            notifyAll();
            while (running) {
                wait();
            }
        } catch (InterruptedException ie) {
            return;
        }
    }

    public void dispatchWaitUnlockApplicationEntry(int function) {
        dispatchWaitUnlockEntry(vm.getApplicationObject(), function);
    }

    // dispatch wait / unlock
    public void dispatchWaitUnlockEntry(int entryObject, int function) {
        AndroidFont.entryObject = entryObject;
        dispatchWaitUnlock(vm.getEntryOffset(function));
    }

    // dispatch wait / unlock
    public void dispatchWaitUnlockFunction(int function) {
        entryObject = vm.getField(function, 0);
        dispatchWaitUnlock(vm.getField(function, 1));
    }

    public synchronized void dispose() {
        stop();
        val$constraints = 0;
        decoder.clearVmRef();
    }

    public synchronized void clearVmRef() {
        vmRef = 0;
    }

    public void doFinal(byte[] out) {
        int bitLength = ry << 3;
        // pad with 0x80 followed by zero bytes, then append the bit length
        update((byte) 0x80);
        while (thumbnail != 0) {
            update((byte) 0);
        }

        if (pos > 14) {
            processBlock();
        }

        compQTableNum[15] = bitLength;
        processBlock();
        unpackWord(lastSelectItemCount, out, 0);
        unpackWord(linkh, out, 4);
        unpackWord(linkw, out, 8);
        unpackWord(linky, out, 12);
        unpackWord(linkx, out, 16);
        unpackWord(nextLinkCandidate, out, 20);
        unpackWord(vmRef, out, 24);
        unpackWord(BLOCK_SIZE, out, 28);
        reset();
    }

}
