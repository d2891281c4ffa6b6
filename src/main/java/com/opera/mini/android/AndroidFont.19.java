/*
 * Holds several unrelated jobs that share one object type and a set of static fields. It builds
 * directory listings into a sorted Vector that next() then walks, and it builds request buffers:
 * the first request carries handshake data, and later ones send only the header slots that
 * changed, tracked in static arrays. It moves a text cursor between text nodes, looks up and
 * copies glyph-like images through a sorted table, and marks VM objects or releases freed ones by
 * their classTypeField. Several fields do double duty depending on which of these paths uses them,
 * so check every caller before changing one.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.view.View;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;
import unnamed.BitOutputStream;
import unnamed.MainActivity;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    public static int basePaintNode;
    public static byte[] context;
    /**
     * Slot 0 is never marked by markLiveObjects; slots holding 0 are skipped there as empty.
     */
    public static int references[];
    public static FontAdapter[] fonts;
    public static boolean disableProgressive;
    public static AndroidFont filesys;
    public static AndroidFont activeLogicalDocument;
    public static AndroidFont platform;
    public static BreamVM vm;
    /**
     * Two uses: the cursor code treats it as the text node holding the cursor, and makeRequest
     * runs handshake bytes through it.
     */
    public AndroidFont clientWriteKey;
    public AndroidFont serverWriteKey;
    /**
     * False until the first makeRequest completes, so only that first request writes the handshake
     * block.
     */
    public boolean enabled;
    /**
     * The 81 header values sent in the previous request, compared against the current ones so
     * unchanged slots are not re-sent; cleared when no context is kept.
     */
    public static Object[] lastHeaders;
    public static int[] lastIntHeaders;
    public static byte[] mtlsCookie;
    public AndroidFont clientWriteHMAC;
    public AndroidFont serverWriteHMAC;
    public static byte[] newSalt;
    public static byte[] encryptedSecret;
    public static int[] signModulus;
    /**
     * Each entry is Object[]{full path, Integer mode, display name, null}; mode 7 marks folders
     * and drive roots, mode 3 marks plain files.
     */
    public Vector files;
    public Enumeration internalListing;
    public DataOutputStream dos;
    public Code zup;
    public static Code persistentZup;
    /**
     * Counts requests built since the handshake; a nonzero count at the next handshake discards
     * the saved context and zup.
     */
    public static int pendingRequests;

    public static Vector logicalDocuments;
    public AndroidFont fileSystem;
    /**
     * Two uses: the read index into files for next(), reset by makeListing, and a running pixel
     * total increased by lookupImageAndCopy.
     */
    public int notifyOnChange;

    public int classTypeField;

    public static FontAdapter font;
    public static byte[] fontHeader;
    /**
     * Guards makeRequest, because it reads and updates the static header cache and request
     * counter.
     */
    public static Object lock;
    public int pos;
    public int samples_width;
    public int selectItemIteratorPos;
    /**
     * Read by lookupEntry as records of 6 ints, with a sort key at offset 0 and flags at offset 2;
     * markLiveObjects also passes every element to the VM as an object reference.
     */
    public int[] compQTableNum;
    public int startingPixel;
    public byte[] icon;
    public byte[] extraData;
    public ImageAdapter[] unscaled;
    public ImageAdapter[] scaled;
    public AndroidFont end;
    /**
     * The number of 6-int records in compQTableNum that lookupEntry searches.
     */
    public int actualWidth;
    public int samples_height;
    public String root;
    public String name;
    public AndroidFont fconn;
    public MainActivity browser;
    public View layout;
    /**
     * Two uses: the cursor's character offset inside clientWriteKey's text, and the count of
     * select items left for nextSelectItem.
     */
    public int lastSelectItemCount;

    /**
     * Binary search for the first record whose key is greater than or equal to c. It returns 0
     * when the table is empty or c is at most the first key, and returns actualWidth (one past the
     * end) when c is above the last key. Example with keys 10, 20, 30 and c = 25: mid 1 fails both
     * tests, so cur becomes 2; mid 2 finds 20 < 25 <= 30 and returns 2.
     */
    public int lookupEntry(final int c) {
        final int[] ca = this.compQTableNum;
        int last = this.actualWidth;
        if (last != 0 && c > ca[0]) {
            if (c <= ca[(last - 1) * 6]) {
                int end = last - 1;
                int cur = 1;
                while (true) {
                    // Shift binds more loosely than addition, so this is (cur + end) / 2.
                    last = cur + end >> 1;
                    if (ca[(last - 1) * 6] >= c) {
                        end = last - 1;
                    }
                    else {
                        if (ca[last * 6] >= c) {
                            break;
                        }
                        cur = last + 1;
                    }
                }
            }
        }
        else {
            last = 0;
        }
        return last;
    }

    /**
     * Looks up the entry for <c> and copies its unscaled image, and its scaled
     * image when <wptr> equals samples_width, to slot <ptr> of <to>.
     * The topmost bit of the entry's flags is carried over.
     *
     * @param c    the character you want to copy
     * @param wptr the width the scaled image has to match
     * @param to   where to copy the char
     * @param ptr  the slot in <to>
     * @return true if transfer was made
     */
    public boolean lookupImageAndCopy(final int c, final int wptr, final AndroidFont to, final int ptr) {
        boolean result = false;
        final int index = lookupEntry(c);
        if (isImageAtIndexEntry(index, c)) {
            ImageAdapter image = unscaled[index];
            if (image != null) {
                // The pixel count (width * height) is what gets added to the target's running
                // totals.
                int size = image.getWidth() * image.getHeight();
                to.unscaled[ptr] = image;
                to.notifyOnChange += size;
                // The totals are only adjusted while the target's startingPixel is positive;
                // samples_height is lowered by the same amount and clamped at 0 below.
                if (to.startingPixel > 0) {
                    to.startingPixel += size;
                    to.samples_height -= size;
                }
            }
            if (wptr == samples_width) {
                image = scaled[index];
                if (image != null) {
                    int size = image.getWidth() * image.getHeight();
                    to.scaled[ptr] = image;
                    to.notifyOnChange += size;
                    if (to.startingPixel > 0) {
                        to.startingPixel += size;
                        to.samples_height -= size;
                    }
                }
            }
            if (to.samples_height < 0) {
                to.samples_height = 0;
            }
            // Only bit 31 of the source record's flags is ORed into the target slot's flags; the
            // target's other bits are left unchanged.
            to.compQTableNum[2 + ptr * 6] |= (compQTableNum[index * 6 + 2] & 0x80000000);
            result = true;
        }
        return result;
    }

    // --- Files listing
    // --------------------------------------------------------------------
    /**
     * Makes the filesys listing of the directory root, folders first
     */
    public void makeListing() {
        // Restarts next() at the first entry of the new listing.
        notifyOnChange = 0;
        // The trailing slash lets each child path be built as root plus filename.
        if (!root.endsWith("/")) {
            root += "/";
        }
        Enumeration list;
        // The top-level URL lists drives as mode 7 entries and returns early, so it never touches
        // internalListing.
        if (root.equals("file:///") || root.equals("file://localhost/")) {
            files = new Vector();
            AndroidFont[] roots = fileSystem.getDrives();
            for (int i = 0; i < roots.length; i++) {
                if (roots[i] == null) {
                    continue;
                }
                insertSorted(files, new Object[]{
                            roots[i].getFileSystemRoot(),
                            new Integer(7), roots[i].getName(), null
                        });
            }
            return;
        } else {
            try {
                fconn = filesys.getFile(root, false, 1);
                // name is passed to list as its filter argument.
                list = fconn.list(name);
                internalListing = list;
            } catch (IOException ignored) {
                // the previous listing is kept
            } finally {
                closeFile(fconn);
            }
        }
        if (internalListing != null) {
            files = new Vector();
            Vector folders = new Vector();
            String filename;
            while (internalListing.hasMoreElements()) {
                filename = (String) internalListing.nextElement();
                // A trailing slash marks a folder and sets bit 4; every entry gets bits 1 and 2,
                // so folders end as 7 and files as 3.
                int mode = filename.endsWith("/") ? 4 : 0;
                mode |= 3;
                insertSorted(
                        (mode & 4) == 0 ? files : folders,
                        new Object[]{
                            new StringBuffer().append(root).append(filename).
                            toString(),
                            new Integer(mode), filename, null
                        });
            }
            // Files and folders are sorted separately and the files appended after the folders,
            // which puts folders first.
            for (int i = 0; i < files.size(); i++) {
                folders.addElement(files.elementAt(i));
            }
            files = folders;
        }
    }


    /**
     Builds an encrypted request for the given code. The first request also carries
     the handshake data; headers are only written where they changed since the
     previous request.

     @param code    The code to encode.
     @param viewptr Written into the handshake data of the first request.
     @return A request with the code encoded and all headers included

     */
    public byte[] makeRequest(Code code, int viewptr) throws IOException {
        synchronized (lock) {
            final Object[] h = code.state;
            final int[] i = code.flags;
            int num = 0;

            // The first request pre-computes the handshake size into num. The constant 41 is the
            // fixed fields summed: 1 marker byte, 8 salt bytes, a 4-byte int, the 2-byte viewptr,
            // the 2-byte UTF length, the 16-byte MAC and one 8-byte packet header.
            if (!enabled) {

                StringBuffer sb = new StringBuffer();

                sb.append(getCookie(0));
                sb.append("\0");
                sb.append("examplevendor");
                sb.append("\0");

                byte[] data = sb.toString().getBytes();
                num = data.length + 41 + mtlsCookie.length
                        + (allowSensitiveData() ? getCookie(1).length() : 0)
                        + (dos == null ? 2 : 0) + encryptedSecret.length;

                // The static saved zup is consumed exactly once, whether or not it survives the
                // checks below.
                this.zup = persistentZup;
                persistentZup = null;

                if (pendingRequests > 0) {
                    AndroidFont.context = null;
                    this.zup = null;
                    pendingRequests = 0;
                }

                // Without a context the header cache is wiped, so every slot in this request is
                // written in full.
                if (AndroidFont.context != null) {
                    num += 8 + AndroidFont.context.length;
                } else {
                    for (int a = 0; a < 81; a++) {
                        lastHeaders[a] = null;
                        lastIntHeaders[a] = 0;
                    }
                    this.zup = null;
                }

                // Room for the empty 0x10 packet written later when no zup is kept.
                if (this.zup == null) {
                    num += 8;
                }
            }

            // Starts at 4 to cover the total-length int written right after the type-22 packet
            // header.
            int payload = 4;

            i[0] = 0x0000000f;

            h[40] = getCookie(0);
            h[33] = getCookie(2);

            if (fontHeader == null) {
                updateFontHeader(false);
            }
            h[6] = fontHeader;

            // Bit 0x20000 of flag slot 24 is set only for connection type 1 while progressive mode
            // is allowed.
            if (getConnectionType() == 1 && disableProgressive == false) {
                i[24] |= 0x20000;
            }

            int index;
            // A sizing pass that must mirror the write loop below byte for byte, since the buffer
            // is allocated from it. Changed strings cost 4 + length (short form) or 7 + length;
            // changed byte arrays cost 7 + length; changed ints cost 4 or 7. Unchanged byte arrays
            // and objects that are neither strings nor byte arrays cost nothing.
            for (int counter = 0; counter < 81; counter++) {
                if (h[counter] != null) {
                    if (!(h[counter] instanceof byte[])
                            || (lastHeaders[counter] instanceof byte[]
                            && equals((byte[]) h[counter],
                                    (byte[]) lastHeaders[counter]))) {
                        if ((lastHeaders[counter] == null || !h[counter].equals(lastHeaders[counter]))
                                && h[counter] instanceof String) {
                            index = getUTF8Size((String) h[counter]);
                            payload += ((index <= 254) ? 3 + 1 : 6 + 1) + index;
                        }
                    } else {
                        payload += 3 + ((byte[]) h[counter]).length + 4;
                    }
                } else if (lastIntHeaders[counter] != i[counter] || lastHeaders[counter] != null) {
                    payload += ((i[counter] <= 254) ? 3 + 1 : 6 + 1);
                }
            }

            int size = 0;
            // The 4 + 4 * 3 covers the two 8-byte packet headers for types 5 and 22; each further
            // 65529-byte chunk adds an 8-byte header. Example: a payload of 140000 adds 2 * 8 = 16
            // bytes.
            final int headersLength = num + payload + 4 + 4 * 3 + (payload / 65529) * 8;

            final BitOutputStream os = new BitOutputStream(headersLength);

            // This local stream shadows the dos field; the field is only tested for null.
            DataOutputStream dos = new DataOutputStream(os);

            if (!enabled) {
                num = 0;

                // num now counts the two leading bytes written when the field is null, so the MAC
                // below skips them.
                if (this.dos == null) {
                    dos.write(1);
                    dos.write(0x02);
                    num += 2;
                }

                dos.write(1);
                dos.write(newSalt, 0, 8);

                dos.writeInt(signModulus[0]);
                dos.write(mtlsCookie);
                dos.writeShort(viewptr);
                dos.write(encryptedSecret);
                // Marks where the part run through clientWriteKey begins: the cookie string and
                // the MAC that follow.
                size = os.size();

                dos.writeUTF(allowSensitiveData() ? getCookie(1) : "");

                // Both MACs absorb the handshake bytes, but only clientWriteHMAC emits its 16-byte
                // tag, which is appended by extending the size.
                clientWriteHMAC.update(os.getBuffer(), num, os.size() - num);
                serverWriteHMAC.update(os.getBuffer(), num, os.size() - num);
                clientWriteHMAC.hmac(os.getBuffer(), os.size(), 16);
                os.setSize(os.size() + 16);
                clientWriteKey.process(os.getBuffer(), size, os.size() - size);

                // everything up to here stays out of encryptPackets
                size = os.size();

                StringBuffer sb = new StringBuffer();

                sb.append(getCookie(0));
                sb.append("\0");
                sb.append("examplevendor");
                sb.append("\0");

                byte[] data = sb.toString().getBytes();

                writePacketHeader(os, 0x80, 0x03, data.length);
                dos.write(data);

                if (AndroidFont.context != null) {
                    writePacketHeader(os, 0x0f, 0x00, 8);
                    dos.write(context);
                }

                if (this.zup == null) {
                    writePacketHeader(os, 0x10, 0, 0);
                }

            }

            // Counted for every request, including the first.
            ++pendingRequests;

            writePacketHeader(os, 5, code.bitCount, 0);
            writePacketHeader(os, 22, code.bitCount, Math.min(payload, 65529));
            // The total excludes the 4 bytes of this int itself and adds the size of the code's
            // own payload.
            dos.writeInt(payload - 4 + getPayloadSize(code.getPayload(false)));

            // The write loop must keep the same branch order as the sizing loop. It records every
            // slot into the cache afterward, whether or not it was written.
            for (int counter = 0; counter < 81; counter++) {
                if (h[counter] != null) {
                    if (!(h[counter] instanceof byte[])
                            || (lastHeaders[counter] instanceof byte[]
                            && equals((byte[]) h[counter],
                                    (byte[]) lastHeaders[counter]))) {
                        if ((lastHeaders[counter] == null || !h[counter].equals(lastHeaders[counter]))
                                && h[counter] instanceof String) {
                            index = getUTF8Size((String) h[counter]);
                            // Short form: writeUTF's high length byte is always 0 for lengths up
                            // to 254, so it is overwritten with the slot number. That yields tag
                            // 0, a two-byte slot, a one-byte length and the bytes.
                            if (index <= 254) {
                                dos.write(0);
                                dos.write(counter >> 16);
                                num = os.size();
                                dos.writeUTF((String) h[counter]);
                                os.getBuffer()[num] = (byte) counter;
                            } else {
                                dos.write(1);
                                dos.writeShort(counter);
                                String str = ((String) h[counter]);
                                byte[] utf8String = new byte[getUTF8Size(str)];
                                int utfOffset = 0;
                                for (int a = 0; a < str.length(); a++) {
                                    utfOffset += encodeUTF8(str.charAt(a), utf8String, utfOffset);
                                }
                                dos.writeInt(utf8String.length);
                                dos.write(utf8String);
                            }
                        }
                    } else {
                        dos.write(1);
                        dos.writeShort(counter);
                        dos.writeInt(((byte[]) h[counter]).length);
                        dos.write((byte[]) h[counter]);
                    }
                } else if (lastIntHeaders[counter] != i[counter] || lastHeaders[counter] != null) {
                    if (i[counter] <= 254) {
                        dos.write(2);
                        dos.writeShort(counter);
                        dos.write(i[counter]);
                    } else {
                        dos.write(3);
                        dos.writeShort(counter);
                        dos.writeInt(i[counter]);
                    }
                }
                lastHeaders[counter] = h[counter];
                lastIntHeaders[counter] = i[counter];
            }

            // splits the header payload into packets of at most 65529 bytes
            int offset = os.size() - payload;
            // Each pass moves the bytes past the first 65529 forward by 8 and writes a new type-22
            // header into the gap. Example: a payload of 70000 moves 4471 bytes and writes one
            // header with length 4471.
            while (payload > 65529) {
                System.arraycopy(os.getBuffer(), num = offset + 65529, os.getBuffer(), num + 8,
                        payload - 65529);
                offset += 65529 + 8;
                payload -= 65529;
                os.setSize(offset - 8);
                writePacketHeader(os, 22, code.bitCount, Math.min(payload, 65529));
            }

            encryptPackets(os.getBuffer(), size, headersLength);

            enabled = true;

            return os.getBuffer();
        }
    }

    /**
     * Makes a list of all filesys roots.
     */
    public void makeRootListing() {
        // Same drive listing as makeListing's top-level branch, but the next() index is not reset
        // here.
        files = new Vector();
        AndroidFont[] roots = fileSystem.getDrives();
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] == null) {
                continue;
            }
            insertSorted(files, new Object[]{
                        roots[i].getFileSystemRoot(),
                        new Integer(7), roots[i].getName(), null
                    });
        }
    }

    /**
     * Marks all live objects.
     */
    @Override
    public void markLiveObjects() {
        // Reports every VM reference this code holds so the VM keeps those objects.
        vm.markObject(basePaintNode);

        for (int i = 1; i < references.length; ++i) {
            if (references[i] != 0) {
                vm.markObject(references[i]);
            }
        }

        platform.hasFileSystem();
        filesys.markCompQTableObjects();
    }

    public void markCompQTableObjects() {
        // Unlike the references loop, zero entries are passed too.
        final int qTableSize = compQTableNum.length;
        for (int i = 0; i < qTableSize; ++i) {
            vm.markObject(compQTableNum[i]);
        }
    }

    /**
     * Returns one '*' per character, so the length is kept and an empty string stays empty.
     */
    public String maskPassword(String s) {
        char[] mask = new char[s.length()];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = '*';
        }
        return new String(mask);
    }

    /**
     * Moves the browser task to the back
     */
    public void minimize() {
        // Passing true moves the task back even when this activity is not the task's root.
        browser.moveTaskToBack(true);
    }

    /**
     * Makes a directory with that filename, including missing parents
     */
    public boolean mkdir(String name) {
        // mkdirs returns false when nothing was created, including when the directory already
        // exists.
        String path = stripPrefix(name);
        File file = new File(path);
        return file.mkdirs();
    }

    public boolean mkdirOnWriteKey(String n) {
        return serverWriteKey.mkdir(n);
    }

    /**
     * Passes a cursor movement to the end node.
     */
    public void move(int n) {
        end.moveCursor(n);
    }

    /**
     * Moves the cursor while adjusting the cursor to the starting position,
     * this depends on how much characters there are on the row.
     */
    public void moveCursor(final int actionType) {
        // The cursor is the pair (clientWriteKey, lastSelectItemCount); each case changes one or
        // both of them.
        AndroidFont nextNode;
        switch (actionType) {
            // previous character
            case 1:
            case 6:
                if (!notSet()) {
                    clearRowX();
                    if (lastSelectItemCount == 0) {
                        // Stepping back past offset 0 enters the previous node at its text length,
                        // or one less when no space separates the two nodes, mirroring
                        // nextCharAtEndOfNode.
                        nextNode = clientWriteKey.getPreviousTextNode();
                        if (nextNode != null) {
                            boolean spaceBetween = clientWriteKey.isSpaceBetween(nextNode);
                            clientWriteKey = nextNode;
                            lastSelectItemCount = nextNode.getText().length();
                            if (!spaceBetween) {
                                --lastSelectItemCount;
                            }
                        }
                    } else {
                        --lastSelectItemCount;
                    }
                }
                break;
            // next character
            case 2:
            case 5:
                nextChar();
                break;
            // previous row
            case 3:
                if (!notSet()) {
                    // The row x is read before moving so advanceOnRowTo can return to the same
                    // column.
                    int xPos = getRowX();
                    String str = clientWriteKey.getText();
                    int end = -1;
                    // Finds the newline that ends the previous line inside the same node.
                    for (int i = lastSelectItemCount - 1; i >= 0; --i) {
                        if (str.charAt(i) == '\n') {
                            end = i;
                            break;
                        }
                    }
                    if (end == -1) {
                        nextNode = clientWriteKey.getPreviousTextNodeAbove();
                        if (nextNode == null) {
                            break;
                        }
                        AndroidFont next;
                        // Walks left along the row above until reaching a node that starts at or
                        // left of the remembered x.
                        while (nextNode.getX() > xPos) {
                            next = nextNode.getPreviousTextNodeOnSameRow();
                            if (next == null) {
                                break;
                            }
                            nextNode = next;
                        }
                        clientWriteKey = nextNode;
                        lastSelectItemCount = 0;
                        str = clientWriteKey.getText();
                        // Leaves the offset just after the node's last newline, the start of its
                        // last line.
                        for (int i = 0; i < str.length(); ++i) {
                            if (str.charAt(i) == '\n') {
                                lastSelectItemCount = i + 1;
                            }
                        }
                    } else {
                        lastSelectItemCount = end;
                        // Example: in "ab\ncd" at offset 4, end is 2, and the scan back reaches 0,
                        // the start of "ab".
                        while (lastSelectItemCount > 0) {
                            if (str.charAt(lastSelectItemCount - 1) == '\n') {
                                break;
                            }
                            lastSelectItemCount--;
                        }
                    }
                    advanceOnRowTo(xPos);
                }
                break;
            // next row
            case 4:
                if (!notSet()) {
                    int xPos = getRowX();
                    String str = clientWriteKey.getText();
                    int start = -1;
                    for (int i = lastSelectItemCount; i < str.length(); ++i) {
                        if (str.charAt(i) == '\n') {
                            start = i + 1;
                            break;
                        }
                    }
                    if (start == -1) {
                        // With no newline ahead in this node, the next row begins in the node
                        // below; when none exists, the cursor stays put.
                        AndroidFont next = clientWriteKey.getNextTextNodeBelow();
                        if (next == null) {
                            break;
                        }
                        clientWriteKey = next;
                        lastSelectItemCount = 0;
                    } else {
                        lastSelectItemCount = start;
                    }
                    advanceOnRowTo(xPos);
                }
                break;
        }
    }

    /**
     * Moves the textbox or the textarea to a new position on the UI thread.
     */
    public void moveNativeTextBox(final Object nativeBoxPtr,
            final int x, final int y, final int h, final int w, final int maxWidth, final int minWidth) {
        // Posting to the layout runs the move on the UI thread. The constructor takes the values
        // in the order x, maxWidth, y, minWidth, h, w, which differs from this method's parameter
        // order.
        layout.post(new AndroidFont(this, nativeBoxPtr, x, maxWidth, y, minWidth, h, w, 0));
    }

    /**
     Skips the entry at the given position in the icon array and reads the
     number that follows it.
     @param startPos The current position in the icon array
     @return The number read
     */
    public int moveToInput(int startPos) {
        final byte[] buffer = icon;
        pos = startPos + 1;
        // The byte after startPos counts 10-byte units to skip. Example: startPos 5 with icon[6] =
        // 2 gives pos 6, then 27, then 29, where readNumber starts.
        pos += 1 + buffer[startPos + 1] * 10;
        pos += 2;
        // pos ends up holding the returned number, not a buffer position.
        return pos = readNumber();
    }

    /**
     * Decodes an image from a buffer
     * @param curDecode buffer holding the encoded image
     * @param imgOff offset of the image in the buffer
     * @param len length of the image
     * @return the decoded image
     */
    public ImageAdapter nativeDecodeImage(byte[] curDecode, int imgOff, int len) {
        // decodeByteArray returns null for undecodable bytes, in which case the next line throws
        // NullPointerException.
        Bitmap bm = BitmapFactory.decodeByteArray(curDecode, imgOff, len);
        int pixels[] = new int[bm.getWidth() * bm.getHeight()];
        // A stride equal to the width packs the ARGB pixels row by row with no gaps.
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return new AndroidImage(pixels, bm.getWidth(), bm.getHeight(), true);
    }

    public boolean nativeTextBoxSupportsFullscreenOnly() {
        return false;
    }

    public boolean nativeTextBoxSupportsNotifyOnChange() {
        return true;
    }

    /**
     Writes 32 bytes derived from extraData and icon into the given buffer, then
     replaces extraData with the next value.
     @param clientWriteKey Where the 32 bytes are written to.
     @param offset         Where to start writing to <code>clientWriteKey</code>.
     */
    public void next(byte[] clientWriteKey, int offset) {
        // Derives the output from the current extraData and the first 64 bytes of icon.
        serverWriteHMAC.update(extraData, 0, 32);
        serverWriteHMAC.update(icon, 0, 64);

        serverWriteHMAC.hmac(clientWriteKey, offset, 32);
        // Runs after the output is written, so the output always comes from the old extraData;
        // each call moves extraData on to a new value.
        serverWriteHMAC.update(extraData, 0, 32);
        serverWriteHMAC.hmac(extraData, 0, 32);
    }

    /**
     * Get next item in the listing. If no items are available <code>null</code>
     * is returned.
     */
    public Object[] next() {
        // Entries come out in listing order, folders first, and advance the shared notifyOnChange
        // index.
        return !hasNext() ? null : (Object[]) files.elementAt(notifyOnChange++);
    }

    /**
     * Move the cursor to the next character of the actual position.
     */
    public void nextChar() {
        if (!notSet()) {
            clearRowX();
            // Only offsets before the last character move within the node; the last character goes
            // through the end-of-node logic.
            if (lastSelectItemCount < clientWriteKey.getText().length() - 1) {
                ++lastSelectItemCount;
            } else {
                nextCharAtEndOfNode();
            }
        }
    }

    public void nextCharAtEndOfNode() {
        AndroidFont next = clientWriteKey.getNextTextNode();
        int length = clientWriteKey.getText().length();
        // With no following node, the cursor may step once past the last character, to the text
        // length, and then stops.
        if (next == null) {
            if (lastSelectItemCount < length) {
                ++lastSelectItemCount;
            }
        } else {
            // Example: in "ab" at offset 1, with a space before the next node, the cursor moves to
            // 2 (the gap); from 2, or with no space, it moves to offset 0 of the next node.
            if (lastSelectItemCount == length - 1 && clientWriteKey.isSpaceBetween(next)) {
                ++lastSelectItemCount;
            } else {
                clientWriteKey = next;
                lastSelectItemCount = 0;
            }
        }
    }

    /**
     * Move the cursor to the next row.
     */
    public void nextRow() {
        // Same logic as case 4 of moveCursor.
        if (!notSet()) {
            int xPos = getRowX();
            String str = clientWriteKey.getText();
            int start = -1;
            for (int i = lastSelectItemCount; i < str.length(); ++i) {
                if (str.charAt(i) == '\n') {
                    start = i + 1;
                    break;
                }
            }
            if (start == -1) {
                AndroidFont next = clientWriteKey.getNextTextNodeBelow();
                if (next == null) {
                    return;
                }
                clientWriteKey = next;
                lastSelectItemCount = 0;
            } else {
                lastSelectItemCount = start;
            }
            advanceOnRowTo(xPos);
        }
    }

    public synchronized int nextSelectItem() {
        // lastSelectItemCount is used here as a remaining-item count. Starting from 3, the calls
        // return 0, 0 and then -1.
        if (--lastSelectItemCount <= 0) {
            return -1;
        }
        pos = selectItemIteratorPos;
        // Each item takes two strings starting at selectItemIteratorPos; the position after them
        // is saved for the next call.
        skipString();
        skipString();
        selectItemIteratorPos = pos;
        return 0;
    }

    /**
     * Checks whether no node is set
     */
    public boolean notSet() {
        return clientWriteKey == null;
    }

    @Override
    public void objectFreed(final Object object) {
        // Objects freed while classTypeField is 11 are ignored.
        if (classTypeField == 11) {
            objectFreedNoOp(object);
        } else {
            objectFreedDefault(object);
        }
    }

    public void objectFreedDefault(final Object object) {
        // Type 14 objects are released, type 7 objects are disposed and removed from the document
        // list, and ImageAdapters tagged -1 are disposed; any other object is left alone.
        boolean condition = (object instanceof AndroidFont) && ((AndroidFont) object).classTypeField == 14 && object instanceof AndroidFont;
        if (condition) {
            ((AndroidFont) object).release();
        } else {
            condition = (object instanceof AndroidFont) && ((AndroidFont) object).classTypeField == 7 && object instanceof AndroidFont;
            if (condition) {
                ((AndroidFont) object).dispose();
                logicalDocuments.removeElement(object);
                // Clears the active document reference so it does not point at a disposed object.
                if (object == activeLogicalDocument) {
                    activeLogicalDocument = null;
                }
            } else {
                condition = (object instanceof ImageAdapter) && ((ImageAdapter) object).classTypeField == -1 && object instanceof ImageAdapter;
                if (condition) {
                    ((ImageAdapter) object).dispose();
                }
            }
        }
    }

    public final void objectFreedNoOp(final Object object) {
    }
}
