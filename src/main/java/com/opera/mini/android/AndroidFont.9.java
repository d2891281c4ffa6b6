/*
 * Collects unrelated browser helpers behind one class that acts as font adapter, clipboard
 * listener, VM callback, file filter and media-scanner client. Static methods write settings and
 * record stores through DataOutputStream in fixed field orders. They also pack bits into
 * fontStream through the shared bits/bytePos accumulator and write big-endian integers and packet
 * headers into byte buffers. Instance methods keep layout ranges in the flat int table
 * compQTableNum, move a text caret across the nodes of one row, and maintain sorted or growable
 * lists. afterEntry runs after VM entries to push size changes and repaints, and asyncDecodeImage
 * retries image decoding after freeing memory.
 */
package com.opera.mini.android;

import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.util.DisplayMetrics;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;
import unnamed.BitOutputStream;
import unnamed.ClipboardListener;
import unnamed.ContentStream;
import unnamed.FontHost;
import unnamed.MainActivity;
import unnamed.RecordStore;

/**
 * Static fields are process-wide state seen by every instance, while instance fields hold
 * per-object layout, caret and list state.
 */
public class AndroidFont implements FontAdapter, ClipboardListener, FontHost, VMCallback, Runnable, FilenameFilter, MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Bit accumulator for writeBits; only its low bytePos bits are still waiting to be written.
     */
    public static int bits;
    public static boolean bootComplete;
    public static ImageAdapter brandLogo;
    public static int bytePos;
    public static String campaignHeader;
    public static int campaignVersionNumber;
    public static int cliph;
    public static int clipw;
    public static int clipx;
    public static int clipy;
    public static boolean closeSplashScreen;
    public static int connectionType;
    public static boolean deleteServerDataOnNextRequest;
    public static byte[] deletedSpeedDials;
    public static int downloadSeqNumber;
    public static ImageAdapter emptyBar;
    public static boolean enableFiltering;
    public static int[] encryptModulus;
    public static int entropy;
    public static FontAdapter font;
    public static BitOutputStream fontStream;
    public static FontAdapter[] fonts;
    public static ImageAdapter fullBar;
    public static boolean initialized;
    public static AndroidFont instance;
    public static byte[] invalidSpeedDials;
    public static long keyExpire;
    public static AndroidFont layout;
    public static boolean loaded;
    public static boolean notifySizeChanged;
    public static ImageAdapter operaLogo;
    public static boolean paintWaiting;
    public static AndroidFont platform;
    public static RecordStore recordStorage;
    public static int repaintHeight;
    public static int repaintWidth;
    public static int repaintX;
    public static int repaintY;
    public static int[] signature;
    public static BreamVM vm;
    /**
     * Starts at -1 and is recomputed by updateBreamMaxImageUsage before afterEntry pushes it to
     * the VM.
     */
    public static int breamMaxImageUsage = -1;
    public static int imageQuality = 2;
    /**
     * Shared instance whose doFinal output becomes the seed in writeDataRMS; each seed is passed
     * back to it through update.
     */
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);
    public static String[] cookies;
    public static ImageAdapter[] asyncSecondary;
    public static int testingProxy;
    public static boolean connectionTest;
    public static byte[] mtlsCookie;
    public static byte[] salt;
    public static int freeMemoryTries;
    public int dataUnitsPerMCU;
    public int dataUnitsPerMCURow;
    public int height;
    public ContentStream inputStream;
    public ContentStream lastStream;
    public int linkh;
    public int nh;
    public int ny;
    public int rx;
    public int ry;
    public int width;
    public Vector files;
    /**
     * Flat int table holding six-int block records and four-int range records;
     * addDriveEventCallback also appends single values to it.
     */
    public int compQTableNum[];
    public byte icon[];
    public boolean requestedImage;
    private Paint.FontMetricsInt metrics;
    public AndroidFont parent;
    public AndroidFont drives[];
    public AndroidFont serverWriteKey;
    public String name;
    public int paddingTop;
    public int compressedTotal;
    public int lastGapNextNodePos;
    /**
     * Substrings that accept requires to appear in order within a file name.
     */
    public String filenameElements[];
    public AndroidFont selection;
    public AndroidFont clientWriteKey;
    public boolean hasClosedStream;
    public AndroidFont fconn;
    public MainActivity browser;
    /**
     * Used as the used-slot count of drives in addFileSystemDrive and as the caret's character
     * index in advanceOnRowTo.
     */
    public int lastSelectItemCount;

    /**
     * Returns true only if construction completes; exceptions other than NumberFormatException
     * reach the caller.
     */
    public static boolean validLayoutValue(String value) {
        boolean valid = false;
        try {
            // The constructor parses the value and throws when it is malformed
            new AndroidFont(value, 0, 0);
            valid = true;
        } catch(NumberFormatException e) {
        }
        return valid;
    }

    /**
     * Needs more than eight bytes, so a buffer holding only the signature is rejected; data must
     * hold offset+7.
     */
    public static boolean validPNG(byte data[], int offset, int length) {
        if(length <= 8) {
            return false;
        }
        // PNG file signature
        return data[offset] == -119 && data[offset + 1] == 80 && data[offset + 2] == 78 && data[offset + 3] == 71
                && data[offset + 4] == 13 && data[offset + 5] == 10 && data[offset + 6] == 26 && data[offset + 7] == 10;
    }

    /**
     * Appends the low count bits of value, most significant first, so count must be below 32.
     * Example: bits 0b10110 with bytePos 5, then writeBits(0b101, 3), gives 0b10110101 and bytePos
     * 8, so byte 0xB5 is written and bytePos returns to 0.
     */
    public static void writeBits(int value, int count) {
        bits <<= count;
        bits |= (1 << count) - 1 & value;
        bytePos += count;
        // Flush every complete byte
        while(bytePos >= 8) {
            bytePos -= 8;
            fontStream.write(bits >> bytePos);
        }
    }

    /**
     * Record layout: leading byte 1, cookie 1 as UTF, then whether entropy has reached 160.
     */
    public static void writeCriticalRMS(DataOutputStream stream) throws IOException {
        stream.write(1);
        stream.writeUTF(getCookie(1));
        stream.writeBoolean(entropy >= 160);
    }

    /**
     * Record layout: leading byte 3, a 32-byte seed, the settings, then the counters in this
     * order; a reader must take fields in the same order. A null campaignHeader is replaced so
     * writeUTF never receives null.
     */
    public static void writeDataRMS(DataOutputStream stream) throws IOException {
        stream.write(3);
        byte seed[] = new byte[32];
        randDigest.doFinal(seed);
        randDigest.update(seed, 0, 32);
        stream.write(seed);
        writeSettings(stream);
        stream.writeBoolean(deleteServerDataOnNextRequest);
        stream.writeInt(downloadSeqNumber);
        stream.writeInt(imageQuality);
        stream.writeInt(campaignVersionNumber);
        stream.writeUTF(campaignHeader != null ? campaignHeader : "");
    }

    /**
     * Big-endian: 0x01020304 at offset 0 gives bytes 01 02 03 04; four bytes from offset must fit.
     */
    public static void writeInt(int value, byte buffer[], int offset) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Writes the element count as a short before the data; null and empty arrays both give only a
     * zero count, and counts above 65535 keep only their low 16 bits.
     */
    public static void writeIntArray(DataOutputStream stream, int values[]) throws IOException {
        if(values != null) {
            stream.writeShort(values.length);
            stream.write(toByteArray(values));
        } else {
            stream.writeShort(0);
        }
    }

    /**
     * Grows the stream by eight bytes and fills the header in that tail; the first four of those
     * bytes are not written here.
     */
    public static void writePacketHeader(BitOutputStream stream, int type, int flags, int length) {
        // Reserve room for the header at the end of the stream
        stream.setSize(stream.size() + 8);
        writePacketHeader(stream.getBuffer(), stream.size() - 8, type, flags, length);
    }

    /**
     * Sets only bytes 4 to 7 after offset: a big-endian length that counts two more than length,
     * then type and flags cut to one byte. Example: length 300 stores 302 as 0x01 0x2E.
     */
    public static void writePacketHeader(byte buffer[], int offset, int type, int flags, int length) {
        buffer[offset + 4 + 0] = (byte) (length + 2 >> 8);
        buffer[offset + 4 + 1] = (byte) (length + 2);
        buffer[offset + 4 + 2] = (byte) type;
        buffer[offset + 4 + 3] = (byte) flags;
    }

    /**
     * Builds the record in memory before touching storage, so a failure while serializing leaves
     * the old record in place; every Throwable is swallowed after debug(). Names other than mc and
     * md store an empty record.
     */
    public static void writeRMS(String storeName) {
        try {
            ByteArrayOutputStream buffer = new BitOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            if("mc".equals(storeName)) {
                writeCriticalRMS(stream);
            } else if("md".equals(storeName)) {
                writeDataRMS(stream);
            }
            byte data[] = buffer.toByteArray();
            recordStorage.delete(storeName);
            recordStorage.write(storeName, data);
        } catch(Throwable t) {
            debug();
        }
    }

    /**
     * Holds the class lock while reading the key fields. salt is written without a length, so a
     * reader must know its size, and the mtlsCookie length is written as one byte, so only lengths
     * under 256 read back correctly.
     */
    public static synchronized void writeSettings(DataOutputStream stream) throws IOException {
        stream.writeUTF(getCurrentProxy());
        stream.write(connectionType);
        stream.write(testingProxy);
        stream.writeBoolean(connectionTest);
        stream.writeBoolean(enableFiltering);
        int modulus[] = encryptModulus;
        int sig[] = signature;
        // cookies must be non-null with at least two entries. Without cookie 1 the signature and
        // modulus go out as empty arrays, while keyExpire and salt are still written.
        if(cookies[1] == null) {
            sig = null;
            modulus = null;
        }
        stream.writeLong(keyExpire);
        stream.write(salt);
        stream.write(mtlsCookie.length);
        stream.write(mtlsCookie);
        writeIntArray(stream, sig);
        writeIntArray(stream, modulus);
    }

    /**
     * Big-endian low 16 bits: 0x12345 stores 0x23 0x45.
     */
    public static void writeShort(int value, byte buffer[], int offset) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * Returns -1 only when the device name contains the checked string, the screen is at most 240
     * wide and 320 high, and Configuration.keyboard is 0 or 1 (undefined or no keys); every other
     * case returns 0.
     */
    public int IMECoversBrowser() {
        if(!Build.DEVICE.contains("SonyEricsson")) {
            return 0;
        }
        // Small screens without a hardware keyboard
        int ki = browser.getResources().getConfiguration().keyboard;
        DisplayMetrics dm = new DisplayMetrics();
        MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if((dm.heightPixels <= 320 && dm.widthPixels <= 240 || dm.widthPixels <= 240 && dm.heightPixels <= 320) && (ki == 1 || ki == 0)) {
            return -1;
        }
        return 0;
    }

    /**
     * linkh is set before stop() runs, so stop sees the new value.
     */
    public void abort() {
        linkh = 2;
        stop();
    }

    /**
     * Each element's first occurrence must come after the previous element's. With elements a and
     * b, the name ab passes, ba fails, and a missing element yields -1, which fails. An empty
     * element list accepts every name.
     */
    @Override
    public boolean accept(File file, String name) {
        int index = -1;
        boolean legit;

        // Every filename element has to appear, in order
        int i = 0;
        for(legit = true; legit && i < filenameElements.length; i++) {
            int next = name.indexOf(filenameElements[i]);
            legit = next > index;
            index = next;
        }

        return legit;
    }

    /**
     * fconn and selection must be non-null, since their state is read before fresh objects bound
     * to focusElement replace them. A visible position and an enabled start and end carry over to
     * the replacements.
     */
    public void activate(AndroidFont focusElement) {
        if(name != null) {
            focusElement.findText(name, 0, null);
        }
        AndroidFont aconn = new AndroidFont(focusElement, 0, 0, 0, 0);
        if(fconn.isVisible()) {
            aconn.setPosition(fconn.getX(), fconn.getY());
            aconn.setShow(true);
        }
        fconn = aconn;
        AndroidFont aselection = new AndroidFont(focusElement, 0, 0, 0);
        if(selection.isEnabled()) {
            aselection.setEnabled(true);
            AndroidFont stext = selection.getStart();
            aselection.setStart(stext.getPointX(), stext.getPointY());
            AndroidFont etext = selection.getEnd();
            aselection.setEnd(etext.getPointX(), etext.getPointY());
        }
        selection = aselection;
    }

    /**
     * icon[1+index] selects the block, which starts at 2 + index + that value times 10. The short
     * at the block gives the byte length of three-byte entries that follow it. Example: icon[1]=3
     * for index 0 gives block 32, and a length of 6 gives entries at 34 and 37. Each entry clears
     * bit 0 of slot 4 in the node's six-int record and ORs in the action byte, and
     * updateBlockOffsets runs once after all entries.
     */
    public void activateContentFold(int index) {
        // List of (flag byte, node short) entries following the block's header
        int block = 2 + index + icon[1 + index] * 10;
        int max = readShort(block) + block + 2;
        for(block += 2; block < max; block += 3) {
            int actionCode = readByte(block);
            int node = readShort(block + 1);
            compQTableNum[4 + node * 6] = compQTableNum[4 + node * 6] & ~1 | actionCode;
        }
        updateBlockOffsets();
    }

    /**
     * Walks back from the tail and inserts after the first element that does not compare greater
     * than chunk, so equal chunks keep their arrival order; if every element is greater, chunk
     * goes to the front.
     */
    public void addChunk(ImageAdapter chunk) {
        // Keeps the list sorted, inserting after equal elements
        for(int size = files.size(); size > 0; size--) {
            int order = chunk.compareTo((ImageAdapter) files.elementAt(size - 1));
            if(order == 0) {
                files.insertElementAt(chunk, size);
                return;
            }
            if(order > 0) {
                files.insertElementAt(chunk, size);
                return;
            }
        }
        files.insertElementAt(chunk, 0);
    }

    /**
     * Adds the growth in inputStream.position since the last call to paddingTop. A different
     * stream resets the baseline to 0. Example: positions 100 then 250 on one new stream add 100
     * and then 150.
     */
    public void addCompressedLoaded(ContentStream stream) {
        if(stream != lastStream) {
            lastGapNextNodePos = 0;
        }
        paddingTop += inputStream.position - lastGapNextNodePos;
        lastGapNextNodePos = inputStream.position;
        lastStream = stream;
    }

    public void addCompressedTotal(int addition) {
        compressedTotal += addition;
    }

    /**
     * Each call copies into an array one longer; compQTableNum must be non-null.
     */
    public void addDriveEventCallback(int callback) {
        int newArr[] = new int[compQTableNum.length + 1];
        for(int i = 0; i < compQTableNum.length; i++) {
            newArr[i] = compQTableNum[i];
        }
        newArr[compQTableNum.length] = callback;
        compQTableNum = newArr;
    }

    /**
     * When every slot is used, capacity grows by five, so a zero-length drives array becomes 5 on
     * the first add; drives must be non-null.
     */
    public void addFileSystemDrive(String label, String path) {
        int length = drives.length;
        if(lastSelectItemCount >= length) {
            length += 5;
            AndroidFont grown[] = new AndroidFont[length];
            for(int i = 0; i < lastSelectItemCount; i++) {
                grown[i] = drives[i];
            }
            drives = grown;
        }
        drives[lastSelectItemCount++] = new AndroidFont(label, path);
    }

    /**
     * invalidSpeedDials is a packed list of big-endian ids with no header, and an id already
     * present is ignored. deletedSpeedDials holds the same ids after one count byte. When it is
     * absent it is built from the whole invalid list; otherwise only the new id is appended.
     */
    public synchronized void addInvalidSpeedDial(int id) {
        int length;
        if(invalidSpeedDials != null) {
            length = invalidSpeedDials.length;
            for(int i = 0; i < length; i += 4) {
                if(readInt(invalidSpeedDials, i) == id) {
                    return;
                }
            }
            byte grown[] = new byte[length + 4];
            System.arraycopy(invalidSpeedDials, 0, grown, 0, length);
            invalidSpeedDials = grown;
        } else {
            invalidSpeedDials = new byte[4];
            length = 0;
        }
        // The top byte is isolated and shifted; sign extension from the arithmetic shift is
        // dropped by the byte cast.
        invalidSpeedDials[length] = (byte) ((~0xffffff & id) >> 24);
        invalidSpeedDials[length + 1] = (byte) ((0xff0000 & id) >> 16);
        invalidSpeedDials[length + 2] = (byte) ((0xff00 & id) >> 8);
        invalidSpeedDials[length + 3] = (byte) (id & 0xff);
        // The deleted list starts with the number of entries
        if(deletedSpeedDials == null) {
            deletedSpeedDials = new byte[invalidSpeedDials.length + 1];
            deletedSpeedDials[0] = (byte) (invalidSpeedDials.length >> 2);
            System.arraycopy(invalidSpeedDials, 0, deletedSpeedDials, 1, invalidSpeedDials.length);
        } else {
            byte grown[] = new byte[deletedSpeedDials.length + 4];
            System.arraycopy(deletedSpeedDials, 0, grown, 0, deletedSpeedDials.length);
            System.arraycopy(invalidSpeedDials, length, grown, deletedSpeedDials.length, 4);
            // The count comes from the length: 13 bytes give (13-1)>>2 = 3 ids. It wraps after 255
            // ids.
            grown[0] = (byte) (grown.length - 1 >> 2);
            deletedSpeedDials = grown;
        }
    }

    public boolean addLineToArray(char chars[], int offset, int length, int line, int maxLines, String ellipsis) {
        boolean lastLine = maxLines > 0 && line >= maxLines - 1;
        if(lastLine && ellipsis != null) {
            if(chars[offset + length - 1] == ' ') {
                length--;
            }
            ellipsis.getChars(0, ellipsis.length(), chars, offset + length);
            length += ellipsis.length();
        }
        vm.nativeArrayDataAdd(vm.createCharArray(chars, offset, length));
        return lastLine;
    }

    /**
     * A range record is start, end and the current rx and ry; index is returned unchanged.
     */
    public int addNewRange(int index, int start, int end) {
        compQTableNum[index + 0] = start;
        compQTableNum[index + 1] = end;
        compQTableNum[index + 2] = rx;
        compQTableNum[index + 3] = ry;
        return index;
    }

    /**
     * Visits consecutive block records from the one findContentBlock returns for ny, at least one,
     * while the index is below dataUnitsPerMCURow and the block start is below ny+nh. Within
     * dataUnitsPerMCU of the last range's end the span is merged by overwriting that end;
     * otherwise a new range follows. Example: last range 10..20 with dataUnitsPerMCU 5: row 24
     * extends it to col, row 30 adds a range.
     */
    public void addToGrid(int row, int col) {
        int index = findContentBlock(ny, 0);
        do {
            // Find the last range in this block's list
            int bld = compQTableNum[2 + index * 6];
            do {
                if(compQTableNum[4 + bld] == 0) {
                    break;
                }
                bld += 4;
            } while(true);
            // A start of 0 marks an unused range, which is filled in place.
            if(compQTableNum[0 + bld] == 0) {
                addNewRange(bld, row, col);
            } else if(compQTableNum[1 + bld] + dataUnitsPerMCU >= row) {
                compQTableNum[1 + bld] = col;
            } else {
                addNewRange(bld + 4, row, col);
            }
            index++;
        } while(index < dataUnitsPerMCURow && ny + nh > compQTableNum[0 + index * 6]);
    }

    /**
     * Moves the caret, node clientWriteKey at index lastSelectItemCount, right to the position
     * nearest destX. Widths are measured from startStringIndex, so each step measures the whole
     * run so far. It stops at a newline and moves into the next node on the same row when no space
     * lies between.
     */
    public void advanceOnRowTo(int destX) {
        char chars[] = null;
        AndroidFont content = null;
        int x = clientWriteKey.getTextX();
        int startStringIndex = lastSelectItemCount;
        for(int cx = x; cx < destX;) {
            int f = clientWriteKey.getFont();
            chars = clientWriteKey.getChars();
            int ncx;
            for(; lastSelectItemCount < chars.length; cx = ncx) {
                if(chars[lastSelectItemCount] == '\n') {
                    return;
                }
                lastSelectItemCount++;
                ncx = x + getCharsWidth(f, chars, startStringIndex, lastSelectItemCount - startStringIndex);
                if(ncx < destX) {
                    continue;
                }
                // Picks the nearer side: cx 40, ncx 50, destX 44 gives 4 < 6, so the caret stays
                // before the character.
                if(destX - cx < ncx - destX) {
                    lastSelectItemCount--;
                }
                if(lastSelectItemCount == chars.length) {
                    content = clientWriteKey.getNextTextNodeOnSameRow();
                    if(content != null && !clientWriteKey.isSpaceBetween(content)) {
                        lastSelectItemCount = 0;
                        clientWriteKey = content;
                    }
                }
                return;
            }

            content = clientWriteKey.getNextTextNodeOnSameRow();
            if(content == null) {
                return;
            }
            x = content.getTextX();
            // Across a gap between nodes the caret stays at the end of the current node when that
            // is closer to destX.
            if(x >= destX && destX - cx < x - destX) {
                return;
            }
            lastSelectItemCount = 0;
            clientWriteKey = content;
            startStringIndex = 0;
            cx = x;
        }

    }

    /**
     * After a size change, runs the size-related VM entries in fixed order, then clears
     * notifySizeChanged and wakes waiters through mutexNotify; otherwise only entry 37 runs. It
     * then drops splash images once, marks loading done after boot, and flushes any pending
     * repaint.
     */
    public void afterEntry()
            throws Throwable {
        if(notifySizeChanged) {
            int newWidth = platform.getWidth();
            int newHeight = platform.getHeight();
            updateBreamMaxImageUsage(newWidth, newHeight);
            vm.ipush(breamMaxImageUsage);
            vm.invokeEntry(0, 34);
            vm.ipush(newWidth);
            vm.ipush(newHeight);
            vm.invokeEntry(0, 41);
            platform.getCurrentScreenRotation();
            vm.ipush(0);
            vm.invokeEntry(0, 35);
            vm.invokeEntry(0, 37);
            notifySizeChanged = false;
            mutexNotify(this);
        } else {
            vm.invokeEntry(0, 37);
        }
        if(closeSplashScreen) {
            if(initialized) {
                brandLogo = null;
                operaLogo = null;
                emptyBar = null;
                fullBar = null;
                layout = null;
                initialized = false;
            }
            closeSplashScreen = false;
        }
        if(bootComplete && !loaded) {
            loaded = true;
        }
        if(repaintWidth > 0) {
            // A repaint is skipped only while a paint is waiting and the rectangle lies fully
            // inside the current clip.
            if(!paintWaiting || repaintX < clipx || repaintY < clipy || repaintX + repaintWidth > clipx + clipw || repaintY + repaintHeight > clipy + cliph) {
                platform.repaint(repaintX, repaintY, repaintWidth, repaintHeight);
            }
            // A repaintWidth of 0 means no repaint is pending.
            repaintWidth = 0;
        }
    }

    @Override
    public void allocatePermanentObjects() {
    }

    public boolean allowExternalLinks() {
        return inputStream.allowsExternalLinks();
    }

    public boolean allowSensitiveData() {
        return requestedImage;
    }

    /**
     * Makes up to freeMemoryTries+1 attempts; freeMemoryTries 2 gives strategies 0, 1 and 2. After
     * a failure it clears asyncSecondary[0], frees memory under the VM lock (a deeper pass after
     * the first retry) and retries without saved images. If the only attempt fails with no retry
     * allowed, nothing is recorded.
     */
    public void asyncDecodeImage(int entry, int data, int mode, int imgWidth, int imgHeight, int type, int quality, boolean useSaved) {
        int strategy = 0;
        ImageAdapter savedImg[] = useSaved ? asyncSecondary : null;
        ImageAdapter img = null;
        // Retry after freeing memory, more aggressively on each attempt
        while(strategy <= freeMemoryTries) {
            try {
                img = decodeImage(data, mode, imgWidth, imgHeight, type, quality, savedImg);
                break;
            } catch(Throwable t) {
                asyncSecondary[0] = null;
                if(strategy == freeMemoryTries) {
                    break;
                }
                if(hasClosedStream && clientWriteKey != null) {
                    dropParentImageCache();
                }
                lockVM();
                serverWriteKey.parent.freeMemory(strategy > 0);
                instance.unlockVM();
                strategy++;
                savedImg = null;
            }
        }
        // Under this object's lock, sets bit 31 of the entry's slot 2 when no image exists or put
        // rejects it, and invalidates the entry either way.
        if(img != null || strategy > 0) {
            synchronized(this) {
                int offset = selection.lookupEntry(entry);
                if(img == null || !selection.put(offset, mode == 256, img, asyncSecondary[0])) {
                    selection.compQTableNum[offset * 6 + 2] |= 0x80000000;
                }
                invalidateImage(offset * 6);
            }
        }
        asyncSecondary[0] = null;
    }

    /**
     * Editors of other types are ignored.
     */
    public void autoCompleteNativeTextBox(Object o1, String s, boolean flag) {
        if(o1 instanceof URLEditView) {
            ((URLEditView) o1).autoComplete(s);
        }
    }
}
