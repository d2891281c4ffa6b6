/*
 * Holds many unrelated jobs on one class, all driven by shared public fields. It pushes download
 * requests onto the static BreamVM stack. It draws a caret, selection highlights and multi-line
 * text, where the start and end marks and the document node supply positions and rescaling. It
 * also writes per-packet MACs before encrypting, fills an MSB-aligned Huffman bit buffer from
 * icon, walks a tagged byte layout for absolute coordinates, searches packed int tables, and picks
 * the next image to request from a size estimate in the static guessResult. The field
 * lastGapNextNodePos ties the forward and backward selection-gap drawing together so a shared gap
 * is only painted from one side.
 */
package com.opera.mini.android;
import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.MainActivity;

/**
 * Each instance uses only the fields its methods touch; for example, selection marks rely on
 * clientWriteKey and lastSelectItemCount, and the painter relies on start, end and document.
 */
public class AndroidFont
        implements FontAdapter,
        Runnable,
        FilenameFilter,
        FontHost,
        MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener,
        VMCallback {
    public static FontAdapter font;
    public static GraphicsAdapter graphics;
    public static AndroidFont instance;
    public static BreamVM vm;
    /**
     * When false, findImageRequests picks a power-of-two JPEG divisor for downscaled images and
     * counts it in the peak-size estimate.
     */
    public static boolean hasNativeJPEGDecoder = true;
    /**
     * Set by findImageRequests to the requested width and height (-1 when unknown), or to 0 for
     * data whose size is read straight from its first header bytes.
     */
    public static int lastGuessedWidth;
    public static int lastGuessedHeight;
    public static AndroidFont imageDecoder;
    /**
     * Three-slot size estimate written by findImageRequests: [0] is the scaled pixel count, [1] is
     * the unscaled count and [2] is the peak checked against spaceForImage.
     */
    public static int[] guessResult;
    public AndroidFont clientWriteHMAC;
    public boolean closed;
    public int dataUnitsPerMCURow;
    public boolean enabled;
    public int headerSize;
    public int height;
    public int huffBitBuffer;
    public int huffBitBufferLen;
    public int linkh;
    public int linkx;
    public int linky;
    /**
     * Set to -1 by findLinkAreasInit when height is zero; otherwise it starts at height.
     */
    public int nextLinkCandidate;
    public int nh;
    public int nw;
    public int nx;
    public int ny;
    public int pos;
    public int[] compHTableNum;
    public int[] compQTableNum;
    public int startingPixel;
    public byte[] icon;
    public ImageAdapter[] unscaled;
    public ImageAdapter[] scaled;
    public boolean requestedImageSecondary;
    public AndroidFont document;
    public AndroidFont start;
    public AndroidFont end;
    public int actualWidth;
    public int samples_height;
    public AndroidFont serverWriteKey;
    public int h;
    /**
     * Data position of the node the last forward gap reached, so the backward gap for that same
     * node is skipped rather than painted twice.
     */
    public int lastGapNextNodePos;
    public int constraints;
    public int cursorPos;
    public File file;
    public AndroidFont selection;
    public boolean enableAggressiveCaching;
    /**
     * Used two ways here: in selection marks its getDataPos gives the node a mark sits in, and in
     * encryptPackets its process call encrypts the packet range.
     */
    public AndroidFont clientWriteKey;
    public MainActivity browser;
    public int linkw;
    public int lastSelectItemCount;

    /**
     * The VM is locked before any push, and the operands go on in a fixed order: sequence number,
     * url, fileName, contentType. Entry 55 is dispatched on the listener only after all four are
     * on the stack.
     */
    public void downloadImageRequest(String url, String fileName, String contentType) {
        serverWriteKey.lockVM();
        vm.ipush(getNextDownloadSeqNumber());
        vm.apush(vm.createString(url));
        vm.apush(vm.createString(fileName));
        vm.apush(vm.createString(contentType));
        instance.dispatchWaitUnlockEntry(getListener(), 55);
    }

    /**
     * Draws the caret at the selection end.
     */
    public void draw(GraphicsAdapter adapter, int offsetX, int offsetY, int color) {
        // Draws an I-beam: a 3-pixel bar at the top, a 1-pixel stem caretHeight tall, and a
        // 3-pixel bar at the bottom. Only x and y are rescaled; the height is used as is. For
        // example, a rescaled caretX of 40 with offsetX 10 puts the stem at x=50 and the bars from
        // 49 to 51.
        if (enabled) {
            int caretX = end.getCaretX();
            int caretY = end.getCaretY();
            int caretHeight = end.getCaretHeight();
            int x = document.rescale(caretX) + offsetX;
            int y = document.rescale(caretY) + offsetY;
            adapter.fillRect(x - 1, y, 3, 1, color);
            adapter.fillRect(x, y, 1, caretHeight, color);
            adapter.fillRect(x - 1, y + caretHeight - 1, 3, 1, color);
        }
    }

    /**
     * Highlights the selected part of a text node, line by line, and fills the
     * gaps to the neighbouring text nodes.
     */
    public void draw(GraphicsAdapter adapter, int offsetX, int offsetY, int textX, int textY, int searchFrom,
            int searchTo, int nodePos, char[] chars, int length, int fontStyle, int textHeight) {
        // Nothing is painted unless both marks are set, because every offset below is read from
        // them.
        if (enabled && !start.notSet() && !end.notSet()) {
            int fontHeight = getFontHeight(fontStyle);
            // Counts the lines by newlines and stops scanning once the count passes maxLines. If
            // fontHeight exceeds textHeight, maxLines is 0 and lineCount stays 1.
            int maxLines = textHeight / fontHeight;
            int lineCount = 1;
            int index = 0;
            for (; index < length && lineCount <= maxLines;
                    lineCount = chars[index] == '\n' ? lineCount + 1 : lineCount, index++) {}
            int line = 0;
            int lineStart = 0;
            while (line < lineCount) {
                int lineLength = 0;
                int scan = lineStart;
                // The line length excludes the terminating newline, which is skipped later when
                // lineStart advances.
                while (scan < length && chars[scan] != '\n') {
                    scan++;
                    lineLength++;
                }
                // Orders the two marks so that earlier is the minimum and later is the other one,
                // whichever of start and end that is.
                AndroidFont later = start;
                AndroidFont other = end;
                AndroidFont earlier = minimum(later, other);
                if (earlier == later) {
                    later = other;
                }
                int lineEnd = lineStart + lineLength;
                // A mark counts on this node only if it sits in it; otherwise the selection runs
                // from offset 0 or up to this line's end.
                int selStart = earlier.clientWriteKey.getDataPos() == nodePos ? earlier.lastSelectItemCount : 0;
                int selEnd = later.clientWriteKey.getDataPos() == nodePos ? later.lastSelectItemCount : lineEnd;
                // Only lines whose character range overlaps the selection range are painted.
                if (selStart <= lineEnd && selEnd >= lineStart) {
                    int lineY = textY + document.rescale(textHeight * line / lineCount);
                    AndroidFont upper = maximum(start, end);
                    // If the upper mark is in this node, characters past its offset are trimmed
                    // from the width. For example, lineStart 10, lineLength 8 and a mark at 14
                    // trim 4, leaving the width of 4 characters.
                    int selectionWidth = getCharsWidth(fontStyle, chars, lineStart,
                            lineLength - (upper.clientWriteKey.getDataPos() != nodePos ? 0
                            : Math.max(0, lineStart + lineLength - upper.lastSelectItemCount)));
                    AndroidFont lower = minimum(start, end);
                    int skipped;
                    // Counts the characters on this line that come before the lower mark; the
                    // count is 0 when that mark lies in another node.
                    if (lower.clientWriteKey.getDataPos() != nodePos) {
                        skipped = 0;
                    } else {
                        skipped = Math.max(0, lower.lastSelectItemCount - lineStart);
                    }
                    int selectionX;
                    // Skipped characters move the highlight right by their width and shrink it by
                    // the same amount.
                    if (skipped > 0) {
                        int skippedWidth = getCharsWidth(fontStyle, chars, lineStart, skipped);
                        selectionWidth -= skippedWidth;
                        selectionX = textX + skippedWidth;
                    } else {
                        selectionX = textX;
                    }
                    // On the first line, this bridges back to the previous text node's right edge,
                    // unless the forward gap from that node already reached this one. The same
                    // logic appears in drawGapToPrevious.
                    if (line == 0) {
                        int gapEndX = selectionX - 1;
                        if (nodePos != lastGapNextNodePos) {
                            AndroidFont startMark = start;
                            AndroidFont endMark = end;
                            // The backward gap is drawn only when this node lies after the node
                            // holding the lower mark.
                            if (!startMark.notSet() && !endMark.notSet()
                                    && nodePos > minimum(startMark, endMark).clientWriteKey.getDataPos()) {
                                AndroidFont previous = document.readPreviousTextNode(nodePos);
                                int previousRight = document.rescale(previous.getX() + previous.getWidth());
                                int previousY = previous.getY();
                                int previousBottom = document.rescale(previous.getHeight() + previousY);
                                int previousTop = document.rescale(previousY);
                                drawGap(adapter, previousRight + offsetX, previousTop + offsetY,
                                        previousBottom - previousTop, gapEndX, lineY, fontHeight);
                            }
                        }
                    }
                    // selection highlight colour
                    adapter.fillRect(selectionX, lineY, selectionWidth, fontHeight, -5189377);
                    // On the last line, this bridges forward to the next text node while this node
                    // is still before the upper mark's node. The same logic appears in
                    // drawGapToNext.
                    if (line == lineCount - 1) {
                        int gapStartX = selectionX + selectionWidth;
                        AndroidFont startMark = start;
                        AndroidFont endMark = end;
                        if (!startMark.notSet() && !endMark.notSet()
                                && nodePos < maximum(startMark, endMark).clientWriteKey.getDataPos()) {
                            AndroidFont next = document.readNextTextNode(nodePos, searchFrom, searchTo);
                            int nextX = document.rescale(next.getX());
                            int nextY = next.getY();
                            int nextBottom = document.rescale(next.getHeight() + nextY);
                            int nextTop = document.rescale(nextY);
                            drawGap(adapter, gapStartX, lineY, fontHeight, nextX + offsetX, nextTop + offsetY,
                                    nextBottom - nextTop);
                            // Remembers the node reached so that node's own first-line backward
                            // gap is skipped.
                            lastGapNextNodePos = next.getDataPos();
                        }
                    }
                }
                line++;
                // Adds 1 to step over the newline that ended this line.
                lineStart = lineLength + 1 + lineStart;
            }
        }
    }

    public void drawGap(GraphicsAdapter adapter, int fromX, int fromY, int fromHeight, int toX, int toY,
            int toHeight) {
        // Fills only when the source lies left of the target and their vertical ranges overlap.
        // The fill uses the taller side's top and height, and the source wins ties. The width
        // includes toX: for example, fromX 100 and toX 120 give 21 pixels.
        if (fromX < toX && fromY < toY + toHeight && fromY + fromHeight > toY) {
            int useFrom;
            if (fromHeight >= toHeight) {
                useFrom = 1;
            } else {
                useFrom = 0;
            }
            adapter.fillRect(fromX, useFrom != 0 ? fromY : toY, toX - fromX + 1,
                    useFrom != 0 ? fromHeight : toHeight, -5189377);
        }
    }

    /**
     * Standalone form of the last-line gap in draw. It also records lastGapNextNodePos so
     * drawGapToPrevious skips the reached node.
     */
    public void drawGapToNext(GraphicsAdapter adapter, int offsetX, int offsetY, int nodePos, int searchFrom,
            int searchTo, int gapX, int gapY, int gapHeight) {
        AndroidFont startMark = start;
        AndroidFont endMark = end;
        if (!startMark.notSet() && !endMark.notSet()
                && nodePos < maximum(startMark, endMark).clientWriteKey.getDataPos()) {
            AndroidFont next = document.readNextTextNode(nodePos, searchFrom, searchTo);
            int nextX = document.rescale(next.getX());
            int nextY = next.getY();
            int nextBottom = document.rescale(next.getHeight() + nextY);
            int nextTop = document.rescale(nextY);
            drawGap(adapter, gapX, gapY, gapHeight, nextX + offsetX, nextTop + offsetY, nextBottom - nextTop);
            lastGapNextNodePos = next.getDataPos();
        }
    }

    /**
     * Standalone form of the first-line gap in draw. It is skipped for the node a forward gap
     * already reached.
     */
    public void drawGapToPrevious(GraphicsAdapter adapter, int offsetX, int offsetY, int nodePos, int gapEndX,
            int gapY, int gapHeight) {
        if (nodePos != lastGapNextNodePos) {
            AndroidFont startMark = start;
            AndroidFont endMark = end;
            if (!startMark.notSet() && !endMark.notSet()
                    && nodePos > minimum(startMark, endMark).clientWriteKey.getDataPos()) {
                AndroidFont previous = document.readPreviousTextNode(nodePos);
                int previousRight = document.rescale(previous.getX() + previous.getWidth());
                int previousY = previous.getY();
                int previousBottom = document.rescale(previous.getHeight() + previousY);
                int previousTop = document.rescale(previousY);
                drawGap(adapter, previousRight + offsetX, previousTop + offsetY, previousBottom - previousTop,
                        gapEndX, gapY, gapHeight);
            }
        }
    }

    public void drawImageRegionTiled(ImageAdapter image, int x, int y, int width, int height, int regionX,
            int regionY, int regionWidth, int regionHeight) {
        // Zero or negative sizes are dropped here, so the static graphics adapter never receives
        // an empty area.
        if (width > 0 && height > 0) {
            graphics.drawImageRegionTiled(image, x, y, width, height, regionX, regionY, regionWidth, regionHeight);
        }
    }

    /**
     * Draws the text line by line, starting from the last visible line.
     */
    public void drawText(GraphicsAdapter adapter, char[] chars, int length, int color, int fontStyle,
            int textHeight) {
        // At least one line is drawn even when textHeight is smaller than the font height.
        int maxLines = Math.max(textHeight / getFontHeight(fontStyle), 1);
        int lineCount = 1;
        int newline;
        int charCount;
        for (charCount = 0; charCount < length && lineCount <= maxLines;
                charCount++, lineCount = newline + lineCount) {
            newline = chars[charCount] == '\n' ? 1 : 0;
        }
        // Draws from the last counted line back to the first, with charCount holding the current
        // line's end index.
        int line = lineCount;
        int lineStart;
        for (; charCount > 0; charCount = lineStart - 1) {
            int ny = this.ny;
            line--;
            // The line's y is an even share of textHeight, rescaled and added to the ny field.
            int lineY = ny + rescale(textHeight * line / lineCount);
            if (line != 0) {
                lineStart = charCount;
                charCount = 0;
                while (chars[lineStart - 1] != '\n') {
                    charCount++;
                    if (--lineStart == 0) {
                        break;
                    }
                }
            } else {
                // The first line always starts at index 0, and its length is the end index left in
                // charCount. The loop step then makes charCount -1, which ends the loop.
                lineStart = 0;
            }
            // A trailing carriage return is not drawn.
            if (charCount > 0 && chars[lineStart + charCount - 1] == '\r') {
                charCount--;
            }
            adapter.drawSmallChars(fontStyle, chars, lineStart, charCount, nx, lineY, color, requestedImageSecondary,
                    serverWriteKey.getBrowserWidth(), h, cursorPos);
        }
    }

    public void dropParentImageCache() {
        // Calls setMaxUsage with the sum of the two selection fields only when both are positive.
        // clientWriteKey is cleared in either case.
        if (selection.startingPixel > 0 && selection.samples_height > 0) {
            selection.setMaxUsage(selection.startingPixel + selection.samples_height, 0);
        }
        clientWriteKey = null;
    }

    /**
     * Writes the MAC of every packet into its header, then encrypts the whole range.
     */
    public void encryptPackets(byte[] data, int offset, int endOffset) {
        int packetLength;
        // Each packet is laid out as a 4-byte MAC slot, a 2-byte length at offset 4, then the
        // payload, so the next packet starts length+6 bytes later. For example, a packet at 0 with
        // length 10 puts the next one at 16.
        for (int packet = offset; packet < endOffset; packet += packetLength + 6) {
            packetLength = readUnsignedShort(data, packet + 4);
            // The sequence counter goes into the MAC first and is post-incremented, so every
            // packet gets a distinct number that carries across calls.
            clientWriteHMAC.update(samples_height++);
            // The MAC covers the length field plus the payload (length+2 bytes) and is written
            // into the packet's first 4 bytes.
            clientWriteHMAC.update(data, packet + 4, packetLength + 2);
            clientWriteHMAC.hmac(data, packet, 4);
        }
        // Encryption runs once over the whole range, after all MACs are written, so the MACs are
        // computed over plaintext and are encrypted along with it.
        clientWriteKey.process(data, offset, endOffset - offset);
    }

    public boolean positionEquals(AndroidFont other) {
        // When both marks are set, they are equal only if both the node position and the character
        // offset match. Otherwise they are equal only when both are unset.
        return !notSet() && !other.notSet()
                ? clientWriteKey.getDataPos() == other.clientWriteKey.getDataPos()
                && lastSelectItemCount == other.lastSelectItemCount : notSet() == other.notSet();
    }

    public boolean eventWaiting() {
        return false;
    }

    public boolean exists() {
        return file.exists();
    }

    public void exit() {
        browser.finish();
    }

    public void fail() {
        // Sets linkh to 3 before calling stop.
        linkh = 3;
        stop();
    }

    public boolean fileExists(String s) {
        // The prefix is stripped before the path is checked on the file system.
        String path = stripPrefix(s);
        return new File(path).exists();
    }

    public boolean delegatedFileExists(String s) {
        return serverWriteKey.fileExists(s);
    }

    public boolean fileHasBeenCreated() {
        // Reports the enableAggressiveCaching flag, the same flag findImageRequests uses to choose
        // secondary requests.
        return enableAggressiveCaching;
    }

    public long fileSize() throws IOException {
        return file.length();
    }

    public void fillHuffBitBuffer() {
        // Keeps the buffer aligned to bit 31 and refills only while at most 24 bits are used, so a
        // whole byte always fits. constraints counts the bytes left and cursorPos is the read
        // index.
        while (huffBitBufferLen <= 24 && constraints > 0) {
            int nextByte = icon[cursorPos] & 0xff;
            if (nextByte == 255) {
                // 0xFF must be followed by a stuffed zero byte; anything else is a marker
                if (constraints < 2 || icon[cursorPos + 1] != 0) {
                    // A marker is left unconsumed at cursorPos, and the buffer stays partly
                    // filled.
                    return;
                }
                cursorPos++;
                constraints--;
            }
            cursorPos++;
            constraints--;
            int huffBitBuffer = this.huffBitBuffer;
            // Places the byte just below the bits already held. For example, with 5 bits held the
            // byte is shifted left by 19.
            this.huffBitBuffer = nextByte << 24 - huffBitBufferLen | huffBitBuffer;
            huffBitBufferLen += 8;
        }
    }

    public void findAbsoluteCoords(int targetPos, int baseX, int baseY) {
        int absoluteX = 0;
        // Saves pos, nw and nh because the scan below overwrites them through readRelativeArea and
        // readByte.
        int pos = this.pos;
        int nw = this.nw;
        int nh = this.nh;
        this.pos = headerSize;
        int absoluteY = 0;
        // Scans every tag from headerSize up to targetPos. Only the four listed tags carry a
        // relative area, and each such area is added to the running offset.
        while (this.pos < targetPos) {
            int tag = readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    readRelativeArea();
                    absoluteX += nx;
                    absoluteY += ny;
                    break;
                default:
                    break;
            }
            // Every tag, including the ones with an area, is skipped afterwards so the scan moves
            // on to the next tag.
            skipTag(tag);
        }
        // The result is left in nx and ny; pos, nw and nh go back to their values from before the
        // scan.
        nx = absoluteX + baseX;
        ny = absoluteY + baseY;
        this.nw = nw;
        this.nh = nh;
        this.pos = pos;
    }

    public int findClosestSnapBlock(int x, int y) {
        // compHTableNum holds 4-int records of x, y, width and height, and y is folded through
        // getFoldedY. Returns the int offset of the first record that contains the point,
        // otherwise the nearest one; returns -1 when the table is null or empty.
        if (compHTableNum != null) {
            int index = 0;
            int closest = -1;
            int closestDistance = Integer.MAX_VALUE;
            while (index < compHTableNum.length) {
                int blockX = compHTableNum[index];
                int foldedY = getFoldedY(compHTableNum[index + 1]);
                int blockWidth = compHTableNum[index + 2];
                int blockHeight = compHTableNum[index + 3];
                if (intersects(x, y, 1, 1, blockX, foldedY, blockWidth, blockHeight)) {
                    return index;
                }
                // Distance is measured to the nearest point inside the block. For example, point
                // (0,0) and a block at (10,5) give a squared distance of 125.
                int nearestX = clamp(x, blockX, blockX + blockWidth - 1);
                int nearestY = clamp(y, foldedY, foldedY + blockHeight - 1);
                int dx = x - nearestX;
                int dy = y - nearestY;
                int distance = dx * dx + dy * dy;
                // Only a strictly smaller distance replaces the best one, so on a tie the earlier
                // block wins.
                if (distance < closestDistance) {
                    closest = index;
                } else {
                    distance = closestDistance;
                }
                index += 4;
                closestDistance = distance;
            }
            return closest;
        }
        return -1;
    }

    public int findContentBlock(int value, int column) {
        // Binary search over dataUnitsPerMCURow records of 6 ints, where the record's start value
        // is at the given column and its length at slot 1. It assumes the records are sorted by
        // that start value, returns the record whose half-open range holds value, and throws when
        // none does.
        int high = dataUnitsPerMCURow - 1;
        int low = 0;
        do {
            int mid = low + high >> 1;
            if (compQTableNum[mid * 6 + column] > value) {
                high = mid - 1;
            } else {
                if (compQTableNum[mid * 6 + column] + compQTableNum[mid * 6 + 1] > value) {
                    return mid;
                }
                low = mid + 1;
            }
        } while (low <= high);
        throw new RuntimeException("Error in findContentBlock.");
    }

    public synchronized boolean findImageRequests() {
        // When closed, it uses the unscaled images at full scale (256 = 1:1); otherwise it uses
        // the scaled images at the overview scale.
        ImageAdapter[] images = closed ? selection.unscaled : selection.scaled;
        int scale;
        if (closed) {
            scale = 256;
        } else {
            scale = overviewScale();
        }
        int entry = 0;
        int index = 0;
        while (index < selection.actualWidth) {
            checkImage: {
                // A candidate has no image yet and does not have bit 31 set (the out-of-space
                // mark), and it must also be visible and loaded.
                if (images[index] == null && (selection.compQTableNum[entry + 2] & 0x80000000) == 0
                        && isImageVisible(entry) && isImageLoaded(selection.compQTableNum[entry + 1])) {
                    boolean secondary;
                    // A secondary request is made only with aggressive caching on and no requested
                    // size packed in slot 5.
                    if (enableAggressiveCaching && selection.compQTableNum[entry + 5] == 0) {
                        secondary = true;
                    } else {
                        secondary = false;
                    }
                    // The memory estimate below runs only when selection.startingPixel is
                    // positive; otherwise the request goes out unchecked.
                    if (selection.startingPixel > 0) {
                        int dataOffset = selection.compQTableNum[entry + 1];
                        // Slot 5 packs the requested height in the high 16 bits and the width in
                        // the low 16 bits.
                        int imageHeight = selection.compQTableNum[entry + 5] >>> 16;
                        int imageWidth = selection.compQTableNum[entry + 5] & 0xffff;
                        int[] guessResult = AndroidFont.guessResult;
                        byte[] icon = this.icon;
                        int imagePos = dataOffset + 2;
                        int dataLength = readUnsignedShort(this.icon, dataOffset);
                        // A zero dimension means unknown and becomes -1, and hasSize is set only
                        // when both are known.
                        if (imageHeight == 0) {
                            imageHeight = -1;
                        }
                        if (imageWidth == 0) {
                            imageWidth = -1;
                        }
                        int hasSize = imageHeight != -1 && imageWidth != -1 ? 1 : 0;
                        // For data starting with one of these three bytes, the pixel count comes
                        // straight from the header bytes, all three estimates are equal and no
                        // dimensions are guessed.
                        if (dataLength >= 4 && icon[imagePos] == 82 || icon[imagePos] == 67
                                || icon[imagePos] == 88) {
                            if (icon[imagePos] == 88) {
                                guessResult[0] = icon[imagePos + 1] << 3
                                        | (icon[imagePos + 2] >>> 5 & 7) * ((icon[imagePos + 2] & 0x1f) << 6)
                                        | icon[imagePos + 3] >>> 2 & 0x3f;
                            } else {
                                guessResult[0] = icon[imagePos + 1] * icon[imagePos + 2];
                            }
                            guessResult[1] = guessResult[2] = guessResult[0];
                            lastGuessedWidth = 0;
                            lastGuessedHeight = 0;
                        } else {
                            int sourceHeight;
                            int sourceWidth;
                            int divisor;
                            if (dataLength >= 23 && icon[imagePos] == -119) {
                                // PNG: size from the IHDR chunk
                                sourceWidth = readInt(icon, imagePos + 16);
                                imagePos += 20;
                                sourceHeight = readInt(icon, imagePos);
                                divisor = 0;
                            } else if (icon[imagePos] == -1 && icon[imagePos + 1] == -40) {
                                // JPEG: walk the markers up to the SOF0 or SOF2 segment
                                int markerPos = 2;
                                while (true) {
                                    if (markerPos < dataLength && icon[imagePos + markerPos] == -1) {
                                        markerPos++;
                                        if (icon[imagePos + markerPos] == -1) {
                                            continue;
                                        }
                                        if (icon[imagePos + markerPos] != 0) {
                                            if (icon[imagePos + markerPos] != 1 && (icon[imagePos + markerPos] < -48
                                                    || icon[imagePos + markerPos] > -41)) {
                                                if (icon[imagePos + markerPos] != -64
                                                        && icon[imagePos + markerPos] != -62) {
                                                    markerPos++;
                                                    markerPos += readUnsignedShort(icon, imagePos + markerPos);
                                                    continue;
                                                }
                                                sourceWidth = readUnsignedShort(icon, imagePos + markerPos + 6);
                                                sourceHeight = readUnsignedShort(icon, imagePos + markerPos + 4);
                                                break;
                                            }
                                            markerPos++;
                                            continue;
                                        }
                                    }
                                    sourceHeight = 0;
                                    sourceWidth = 0;
                                    break;
                                }
                                int targetScale;
                                if (hasSize != 0) {
                                    // Target scale in 1/256 units from the requested width. For
                                    // example, 100 requested over a 400 source gives 64.
                                    targetScale = imageWidth * 256 / sourceWidth;
                                } else {
                                    targetScale = scale;
                                }
                                if (!hasNativeJPEGDecoder && targetScale < 256) {
                                    // Starts at 8 and halves the divisor while 256/divisor still
                                    // fits within targetScale. For example, targetScale 64 gives
                                    // 2, 200 gives 1 and 20 keeps 8.
                                    for (divisor = 8; 256 / divisor <= targetScale; divisor >>= 1) {}
                                } else {
                                    divisor = 0;
                                }
                            } else {
                                divisor = 0;
                                sourceHeight = 0;
                                sourceWidth = 0;
                            }
                            lastGuessedWidth = imageWidth;
                            lastGuessedHeight = imageHeight;
                            // Slot 1 is the unscaled count. Slot 0 rounds each dimension up after
                            // scaling: 100x50 at scale 128 gives 50x25, which is 1250. Slot 2 adds
                            // either the decoded source size over the divisor or the unscaled
                            // count.
                            guessResult[1] = imageWidth * imageHeight;
                            if (scale != 256) {
                                guessResult[0] = ((imageHeight * scale - 1 >> 8) + 1)
                                        * ((imageWidth * scale - 1 >> 8) + 1);
                                if (divisor > 0) {
                                    int scaledSize = guessResult[0];
                                    guessResult[2] = sourceHeight * sourceWidth / divisor + scaledSize;
                                } else {
                                    guessResult[2] = guessResult[0] + guessResult[1];
                                }
                            } else {
                                guessResult[0] = guessResult[2] = guessResult[1];
                            }
                        }
                        // When the estimate does not fit, bit 31 is set so the entry is no longer
                        // a candidate, and the scan moves on to the next image.
                        if (!selection.spaceForImage(AndroidFont.guessResult[2])) {
                            selection.compQTableNum[entry + 2] |= 0x80000000;
                            invalidateImage(entry);
                            break checkImage;
                        }
                        // A secondary request needs room for both the scaled and the unscaled
                        // copy; otherwise it falls back to a single request.
                        if (secondary && scale != 256 && !selection.spaceForImage(AndroidFont.guessResult[0]
                                + AndroidFont.guessResult[1])) {
                            secondary = false;
                        }
                    }
                    AndroidFont decoder = imageDecoder;
                    int imageKey = selection.compQTableNum[entry + 0];
                    int dataOffset = selection.compQTableNum[entry + 1];
                    // The top two flag bits, including the out-of-space mark, are masked off
                    // before the request.
                    int imageFlags = selection.compQTableNum[entry + 2] & 0x3fffffff;
                    int imageExtent = selection.compQTableNum[entry + 3];
                    int requestHeight = selection.compQTableNum[entry + 5] >>> 16;
                    int[] compQTableNum = selection.compQTableNum;
                    // Moves entry to slot 5 so the width in its low 16 bits is passed after the
                    // height. Only one request is made per call, and the method returns true right
                    // after it.
                    entry += 5;
                    decoder.requestImage(imageKey, dataOffset, scale, imageFlags, imageExtent, requestHeight,
                            compQTableNum[entry] & 0xffff, secondary);
                    return true;
                }
            }
            index++;
            entry += 6;
        }
        return false;
    }

    public void findLinkAreasInit(int linkx, int linky, int linkw, int linkh) {
        // A zero height stores no link rectangle and marks that there is no candidate.
        if (height == 0) {
            nextLinkCandidate = -1;
        } else {
            nextLinkCandidate = height;
            this.linkx = linkx;
            this.linky = linky;
            this.linkw = linkw;
            this.linkh = linkh;
        }
    }
}
