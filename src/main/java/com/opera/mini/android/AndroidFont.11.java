package com.opera.mini.android;
import android.media.MediaScannerConnection;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import java.io.FilenameFilter;
import unnamed.ClipboardListener;
import unnamed.FontHost;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost,
                                    MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    // decoder state, 0 to 6
    public int state;
    public byte[] icon;
    public int pos;
    public int available;

    // ---- Huffman bit buffer
    public int huffBitBuffer;
    public int huffBitBufferLen;

    // ---- Scanline info
    public byte[][] mcuRow;
    public int mcuRowNum;

    // ---- Frame header info
    public int width;
    public int height;
    public int segLength;
    public int numComponents;
    public int[] componentNum;
    public int compWidthInBlocks[];
    // largest sampling factor from the high nibble of the component header
    public int lastGapNextNodePos;
    // largest sampling factor from the low nibble of the component header
    public int maxHSamp;
    public int compVertRes[];
    public int compHorizRes[];
    public int compQTableNum[];

    // ---- Scan header info
    public int numScanComponents;
    public int scanComponents[];
    public int compHTableNum[];

    // ---- work variables from stripes
    public int compDataUnitCount[];
    public int dataUnitsPerMCURow;
    public int curComponentCount;
    public int curComponent;
    public int dataUnitsPerMCU;

    // ---- Sampling and color conversion
    public int samples_width;
    public int samples_height;

    // ---- Restart info
    public int restartInterval;
    public int restartCount;

    // ---- Quantization tables
    public int quantTables[][];

    // ---- Huffman tables
    public byte huffVal[][]; // huffman values
    public byte huffLook[][]; // huffman lookup
    public int huffMaxCode[][]; // max code per length, -1 if there are no codes of that length
    public int huffMinCode[][]; // min code

    public short huffValPtr[][]; // pointer to start of huffVal for each length

    public short huffCompLastDC[]; // last DC for each component

    // ---- Image scaling
    public int scaleShift;
    public int actualWidth;
    public int scaledWidth;
    public int scaledHeight;
    public int[] intHeaders;
    public int[] imageData;
    public int startingPixel;
    public int skipCount;

    // ---- Performance tables
    public static int[] jaypeg_zigzag;

    public static int[] jaypeg_idft_const;

    public int decode(byte[] data, int offset, int remaining, int scaleFactor, boolean getSizeOnly) {
        this.icon = data;
        this.pos = offset;
        this.available = remaining;
        this.scaleShift = scaleFactor;

        int retVal = 0;

        scanLoop:
        while (retVal == 0) {

            while (skipCount > 0) {
                if (skipCount >= available) {
                    skipCount -= available;
                    return 0;
                } else {
                    pos += skipCount;
                    available -= skipCount;
                    skipCount = 0;
                }
            }
            switch (state) {

                case 0:

                    // --- skip the two leading marker bytes
                    if (available < 2) return available;

                    pos += 2;
                    available -= 2;

                    state = 1;
                    break;

                case 1:
                case 2:

                    if (available < 2) return available;

                    while (available >= 2 && retVal == 0 && skipCount == 0 && (state == 1 || state == 2)) {

                        // --- parse the next header if we can
                        if ((icon[pos] & 0xFF) == 0xFF) {
                            switch (icon[pos + 1] & 0xFF) {

                                case 0x00:
                                case 0xFF:
                                    // --- padding bytes, just move along
                                    pos++;
                                    available--;
                                    break;

                                case 0xdb:

                                    // -- quantization table header; read in the entire marker
                                    if (available < 4) {
                                        retVal = -2;
                                        break;
                                    }

                                    // read segment length (2-byte integer)
                                    int segLen = (icon[pos + 2] & 0xFF) << 8 | (icon[pos + 3] & 0xFF);

                                    if (available < segLen + 2) {
                                        retVal = -2;
                                        break;
                                    }

                                    // parse the header 128 or 64 bytes per table,
                                    // depending on the value of the precision flag
                                    segLen -= 2;
                                    pos += 4;
                                    available -= 4;
                                    while (segLen > 0) {
                                        boolean is16Bit = (icon[pos] & 0xF0) != 0;
                                        int table = icon[pos] & 0xF;
                                        pos++;
                                        available--;
                                        segLen--;
                                        if (table >= quantTables.length || segLen < (is16Bit ? 128 : 64)) return -1;
                                        quantTables[table] = new int[64];
                                        if (is16Bit) {
                                            // 2 byte - 16-bit values
                                            for (int j = 0; j < 64; j++) {
                                                quantTables[table][j] = ((icon[pos + (jaypeg_zigzag[j] << 1)] & 0xFF) << 8 | (icon[pos + (jaypeg_zigzag[j] << 1) + 1] & 0xFF)) * jaypeg_idft_const[j];
                                            }
                                            pos += 128;
                                            available -= 128;
                                            segLen -= 128;
                                        } else {
                                            // 1 byte - 8-bit values
                                            for (int j = 0; j < 64; j++) {
                                                quantTables[table][j] = (icon[pos + jaypeg_zigzag[j]] & 0xFF) * jaypeg_idft_const[j];
                                            }
                                            pos += 64;
                                            available -= 64;
                                            segLen -= 64;
                                        }
                                    }
                                    retVal = 0;
                                    break;

                                case 0xC0:
                                case 0xC1:
                                    // --- frame header

                                {
                                    if (available < 4) return available;

                                    // read segment length (2-byte integer)
                                    segLength = ((icon[pos + 2] & 0xFF) << 8) | (icon[pos + 3] & 0xFF);

                                    // --- get size and return them if we just need the sizes
                                    if (available < 10) return available;
                                    pos += 4;
                                    available -= 4;
                                    segLength -= 2;
                                    width = ((icon[pos + 3] & 0xFF) << 8) | (icon[pos + 4] & 0xFF);
                                    height = ((icon[pos + 1] & 0xFF) << 8) | (icon[pos + 2] & 0xFF);

                                    if (getSizeOnly) {
                                        state = 0;
                                        return ((width << 16) | height);
                                    }

                                    scaledWidth = width >> scaleShift;
                                    scaledHeight = height >> scaleShift;
                                    if ((long) scaledWidth * scaledHeight > Integer.MAX_VALUE) return -1;
                                    imageData = new int[scaledWidth * scaledHeight];

                                    numComponents = icon[pos + 5] & 0xFF;
                                    if (numComponents > componentNum.length || numComponents > mcuRow.length
                                            || numComponents > compWidthInBlocks.length || numComponents > compVertRes.length
                                            || numComponents > compHorizRes.length || numComponents > compQTableNum.length) {
                                        return -1;
                                    }
                                    for (int i = 0; i < 3; i++) {
                                        compHTableNum[(i << 1)] = 0;
                                        compHTableNum[(i << 1) + 1] = 4;
                                    }
                                    resetHuffman();

                                    pos += 6;
                                    available -= 6;
                                    segLength -= 6;

                                    state = 3;
                                }
                                break;

                                case 0xC4:

                                    // --- huffman table header
                                {
                                    if (available < 4) {
                                        retVal = -2;
                                        break;
                                    }

                                    // read # bytes (2-byte int)
                                    int vlen = ((icon[pos + 2] & 0xFF) << 8) | (icon[pos + 3] & 0xFF);
                                    if (available < vlen + 2) {
                                        retVal = -2;
                                        break;
                                    }

                                    // --- parse the header and fill in table info
                                    pos += 4;
                                    available -= 4;
                                    vlen -= 2;
                                    while (vlen > 0) {
                                        int table = (icon[pos] & 0x0F) | ((icon[pos] & 0x10) >> 2);
                                        pos++;
                                        available--;
                                        vlen--;
                                        if (table >= huffLook.length || table >= huffVal.length || table >= huffMinCode.length
                                                || table >= huffMaxCode.length || table >= huffValPtr.length || vlen < 16) {
                                            return -1;
                                        }

                                        short vals[] = new short[16];
                                        int totalCodes = 0;
                                        for (int i = 0; i < 16; i++) {
                                            vals[i] = (short) (icon[pos + i] & 0xff);
                                            totalCodes += vals[i];
                                        }
                                        if (vlen - 16 < totalCodes) return -1;
                                        int codeSizes[] = new int[totalCodes + 1];
                                        int huffCode[] = new int[totalCodes];

                                        int huffCount = 0;
                                        for (int i = 0; i < 16; i++) {
                                            int j = 1;
                                            while (j <= vals[i]) {
                                                codeSizes[huffCount] = i + 1;
                                                huffCount++;
                                                j++;
                                            }
                                        }
                                        codeSizes[huffCount] = 0;
                                        int k = 0;
                                        int code = 0;
                                        int size = codeSizes[0];
                                        while (codeSizes[k] != 0) {
                                            while (codeSizes[k] == size) {
                                                huffCode[k] = code;
                                                code++;
                                                k++;
                                            }
                                            if (codeSizes[k] == 0) break;
                                            while (codeSizes[k] != size) {
                                                code <<= 1;
                                                size++;
                                            }
                                        }

                                        huffMinCode[table] = new int[16];
                                        huffMaxCode[table] = new int[16];
                                        huffValPtr[table] = new short[16];
                                        int hc = 0;
                                        for (int i = 0; i < 16; i++) {
                                            if (vals[i] == 0) {
                                                huffMaxCode[table][i] = -1;
                                            } else {
                                                huffValPtr[table][i] = (short) hc;
                                                huffMinCode[table][i] = huffCode[hc];
                                                hc += vals[i] - 1;
                                                huffMaxCode[table][i] = huffCode[hc];
                                                hc++;
                                            }
                                        }

                                        pos += 16;
                                        available -= 16;
                                        vlen -= 16;

                                        huffVal[table] = new byte[huffCount];
                                        for (int i = 0; i < huffCount; i++) {
                                            huffVal[table][i] = icon[pos + i];
                                        }
                                        pos += huffCount;
                                        available -= huffCount;
                                        vlen -= huffCount;

                                        // generate the lookup table
                                        huffLook[table] = new byte[512];
                                        for (int i = 0; i < 256; ++i) {
                                            huffLook[table][i] = 9;
                                        }
                                        int p = 0;
                                        for (int l = 1; l <= 8; ++l) {
                                            for (int i = 0; i < vals[l - 1]; ++i) {
                                                if (huffCode[p] >= (1 << l)) return -1;
                                                int lookbits = huffCode[p] << (8 - l);
                                                for (int ctr = 0; ctr < (1 << (8 - l)); ctr++) {
                                                    huffLook[table][lookbits | ctr] = (byte) l;
                                                    huffLook[table][(lookbits | ctr) + 256] = huffVal[table][p];
                                                }
                                                p++;
                                            }
                                        }

                                    }
                                    retVal = 0;
                                }
                                break;

                                case 0xd9:
                                    // --- end of image
                                    state = 6;
                                    pos += 2;
                                    available -= 2;
                                    retVal = 0;
                                    break;

                                case 0xda:

                                    // --- Scan header

                                    if (available < 4) return available;

                                    // read # bytes (2-byte int)
                                    segLength = ((icon[pos + 2] & 0xFF) << 8) | (icon[pos + 3] & 0xFF);

                                    if (available < segLength + 2) return available;

                                    numScanComponents = icon[pos + 4] & 0xFF;
                                    if (numScanComponents > scanComponents.length || numScanComponents > numComponents
                                            || segLength < 3 + (numScanComponents << 1)) {
                                        return -1;
                                    }
                                    pos += 5;
                                    available -= 5;
                                    segLength -= 3;

                                    for (int i = 0; i < numScanComponents; i++) {

                                        int id = icon[pos] & 0xFF;

                                        scanComponents[i] = i;
                                        for (int j = 0; j < numComponents; j++) {
                                            if (id == componentNum[j]) {
                                                scanComponents[i] = j;
                                                j = numComponents;
                                            }
                                        }

                                        int huffRes = icon[pos + 1] & 0xFF;
                                        if ((huffRes >> 4) >= huffLook.length || 4 + (huffRes & 0x0f) >= huffLook.length) return -1;
                                        compHTableNum[(scanComponents[i] << 1)] = huffRes >> 4;
                                        compHTableNum[(scanComponents[i] << 1) + 1] = 4 + (huffRes & 0x0f);

                                        pos += 2;
                                        available -= 2;
                                        segLength -= 2;

                                    }

                                    resetHuffman();

                                    curComponentCount = 0;
                                    curComponent = 0;
                                    restartCount = 0;

                                    mcuRowNum = 0;
                                    startMCURow();

                                    pos += segLength;
                                    available -= segLength;

                                    state = 4;

                                    retVal = 0;
                                    break;

                                case 0xdd:

                                    // -- DRI restart interval marker
                                    if (available < 4) return available;

                                    // read marker length
                                    skipCount = ((icon[pos + 2] & 0xFF) << 8) | (icon[pos + 3] & 0xFF);
                                    if (available < 6) return available;

                                    // read restart values
                                    restartInterval = (icon[pos + 4] & 0xFF) << 8 | (icon[pos + 5] & 0xFF);
                                    restartCount = 0;

                                    pos += 6;
                                    available -= 6;

                                    skipCount -= 4;

                                    break;

                                default:

                                    if (available < 4) return available;
                                    skipCount = ((icon[pos + 2] & 0xFF) << 8) | (icon[pos + 3] & 0xFF);
                                    pos += 4;
                                    available -= 4;
                                    skipCount -= 2;
                                    break;

                            }

                        } else {
                            pos++;
                            available--;
                        }

                    }

                    break;

                case 3: {
                    if (available < numComponents * 3) return available;
                    for (int i = 0; i < numComponents; i++) {

                        componentNum[i] = icon[pos] & 0xFF;
                        int val = icon[pos + 1] & 0xFF;
                        int vsamp = (val >>> 4);
                        int hsamp = val & 0xF;
                        if (vsamp > lastGapNextNodePos) lastGapNextNodePos = vsamp;
                        if (hsamp > maxHSamp) maxHSamp = hsamp;

                        compVertRes[i] = vsamp;
                        compHorizRes[i] = hsamp;

                        compQTableNum[i] = icon[pos + 2] & 0xFF;
                        if (vsamp == 0 || hsamp == 0 || compQTableNum[i] >= quantTables.length) return -1;

                        pos += 3;
                        available -= 3;
                        segLength -= 3;

                    }

                    if (segLength > 0)
                        skipCount = segLength;

                    for (int i = 0; i < numComponents; i++) {
                        compWidthInBlocks[i] = ((((width * compVertRes[i] + lastGapNextNodePos - 1) / lastGapNextNodePos) + 7) >> 3);
                        if (scaleShift == 0) {
                            mcuRow[i] = new byte[compWidthInBlocks[i] * 64 * compHorizRes[i]];
                        } else {
                            mcuRow[i] = new byte[64 * compHorizRes[i] * compVertRes[i]];
                        }
                    }
                    mcuRowNum = 0;
                    if (numComponents > 1) {
                        samples_width = (lastGapNextNodePos << 3) * (((width + lastGapNextNodePos * 8 - 1) / (lastGapNextNodePos << 3)));
                        samples_height = (maxHSamp << 3) * (((height + maxHSamp * 8 - 1) / (maxHSamp << 3)));
                    }
                    state = 2;
                }
                break;

                case 4: {
                    short[] decodedData = new short[64];
                    if (scaleShift != 0 && intHeaders == null) {
                        intHeaders = new int[lastGapNextNodePos * maxHSamp * 64];
                    }

                    while (true) {

                        int compUnit = scanComponents[curComponent];

                        for (int i = 0; i < 64; i++) {
                            decodedData[i] = 0;
                        }

                        int startLen = available;
                        int sHuffBitBuffer = huffBitBuffer;
                        int sHuffBitBufferLen = huffBitBufferLen;

                        // on a shortage of input, roll back to the start of the data unit
                        decodeUnit:
                        {
                            retVal = decodeHuffman(compHTableNum[compUnit << 1]);
                            if (retVal < 0) {
                                pos -= startLen - available;
                                available = startLen;
                                huffBitBuffer = sHuffBitBuffer;
                                huffBitBufferLen = sHuffBitBufferLen;
                            } else {
                                int diff = 0;

                                int t = readHuffBits(retVal);
                                if (t < 0) {
                                    pos -= startLen - available;
                                    available = startLen;
                                    huffBitBuffer = sHuffBitBuffer;
                                    huffBitBufferLen = sHuffBitBufferLen;
                                    retVal = t;

                                } else {
                                    diff = extendHuffBits(retVal, t);

                                    decodedData[0] = (short) (diff + huffCompLastDC[compUnit]);

                                    int j = compHTableNum[(compUnit << 1) + 1];

                                    retVal = 0;

                                    int loop = 1;
                                    while (loop < 64) {

                                        retVal = decodeHuffman(j);

                                        if (retVal < 0) {
                                            pos -= startLen - available;
                                            available = startLen;
                                            huffBitBuffer = sHuffBitBuffer;
                                            huffBitBufferLen = sHuffBitBufferLen;
                                            break decodeUnit;
                                        } else {

                                            int s = retVal & 0xF;
                                            int r = retVal >> 4;

                                            if (s == 0) {
                                                if (r != 0x0F) break; // all zeros from here on
                                                loop += r;
                                                loop++;                // skip a run of 16 zeros
                                            } else {
                                                retVal = readHuffBits(s);
                                                if (retVal < 0) {
                                                    pos -= startLen - available;
                                                    available = startLen;
                                                    huffBitBuffer = sHuffBitBuffer;
                                                    huffBitBufferLen = sHuffBitBufferLen;
                                                    break decodeUnit;
                                                } else {
                                                    loop += r;
                                                    if (loop >= 64) loop = 63;
                                                    decodedData[loop] = (short) extendHuffBits(s, retVal);
                                                    loop++;
                                                }
                                            } // end of if/else
                                        } // end of if/else
                                    } // end of while

                                    huffCompLastDC[compUnit] = decodedData[0];

                                    retVal = 0; // no error
                                }
                            }
                        }

                        if (retVal != 0) continue scanLoop;

                        int vertOffset = compDataUnitCount[compUnit] / (compHorizRes[compUnit] * compVertRes[compUnit]);
                        int horizOffset = compDataUnitCount[compUnit] % (compHorizRes[compUnit] * compVertRes[compUnit]);
                        vertOffset = vertOffset * compVertRes[compUnit] + horizOffset % compVertRes[compUnit];

                        if (vertOffset < compWidthInBlocks[compUnit]) {

                            if (scaleShift == 0) {
                                horizOffset = (horizOffset / compVertRes[compUnit] * compWidthInBlocks[compUnit] << 3) + vertOffset;
                                horizOffset <<= 3;

                                transform(compUnit, decodedData, mcuRow[compUnit], horizOffset, compWidthInBlocks[compUnit] << 3);
                            } else {
                                int newOffset = horizOffset / compVertRes[compUnit] * (compVertRes[compUnit] << 6) + (horizOffset % compVertRes[compUnit] << 3);
                                transform(compUnit, decodedData, mcuRow[compUnit], newOffset, compVertRes[compUnit] << 3);
                            }
                        }

                        compDataUnitCount[compUnit]++;

                        dataUnitsPerMCURow--;

                        if (dataUnitsPerMCURow % dataUnitsPerMCU == 0 && scaleShift != 0) {
                            writeMCURow(true);

                            int x = startingPixel % width;
                            int y = startingPixel / width;
                            int _cur = (x >> scaleShift) + (y >> scaleShift) * scaledWidth;

                            x = 0;
                            int intMax = maxHSamp << 3 >> scaleShift;
                            for (int cury = 0; cury < intMax && cury + (y >> scaleShift) < scaledHeight; cury++) {
                                for (int curx = 0; curx < actualWidth >> scaleShift; curx++) {
                                    int runY = (curx << scaleShift);
                                    imageData[_cur + curx] = intHeaders[x + runY];
                                }
                                _cur += scaledWidth;
                                x += lastGapNextNodePos << 3 << scaleShift;
                            }
                            startingPixel = -1;
                        }

                        if (dataUnitsPerMCURow == 0) {
                            if (scaleShift == 0) {
                                writeMCURow(false);
                            }

                            mcuRowNum++;

                            if ((numScanComponents > 1 && mcuRowNum >= samples_height / (maxHSamp * 8))
                                    || (numScanComponents == 1 && mcuRowNum >= ((((compHorizRes[compUnit] * height + maxHSamp - 1) / maxHSamp) + 7) >> 3))) {
                                retVal = 0;
                                state = 2;
                                break;
                            }

                            startMCURow();
                        }


                        curComponentCount++;
                        if (curComponentCount >= compHorizRes[compUnit] * compVertRes[compUnit] || numScanComponents == 1) {
                            curComponentCount = 0;
                            curComponent++;
                            if (curComponent >= numScanComponents) {
                                curComponent = 0;
                                restartCount++;
                            }
                        }

                        if (restartCount == restartInterval && restartInterval > 0) {
                            restartCount = 0;
                            resetHuffman();
                            state = 5;
                            retVal = 0;
                            break;
                        }

                    }
                }
                break;

                case 5:
                    while (state == 5) {
                        if (available < 2) return available;
                        if ((icon[pos] & 0xFF) == 0xFF && icon[pos + 1] != 0) {
                            if ((icon[pos + 1] & 0xFF) >= 0xD0 && (icon[pos + 1] & 0xFF) <= 0xD7) {
                                state = 4;
                                pos += 2;
                                available -= 2;
                            } else {
                                state = 2;
                            }
                        } else {
                            pos++;
                            available--;
                        }
                    }
                    break;

                case 6:
                    return 0;

            } // end of switch
        } // end of while


        if (retVal == -2) retVal = available;

        return retVal;
    }

    public int decodeHuffman(int table) {
        int v, b;

        if (huffBitBufferLen < 8) {
            fillHuffBitBuffer();
            if (huffBitBufferLen < 8) {
                return decodeHuffmanSlow(table, 1);
            }
        }

        v = huffBitBuffer >>> 24;
        b = huffLook[table][v];
        if (b <= 8) {
            huffBitBuffer <<= b;
            huffBitBufferLen -= b;
            return huffLook[table][256 + v] & 0xFF;
        } else {
            return decodeHuffmanSlow(table, 9);
        }
    }

}
