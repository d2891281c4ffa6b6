/*
 * Answers platform questions (default browser, MIME handlers, permissions), reads and lists files,
 * loads length-prefixed records from app-private storage, and tracks image decoding state. Image
 * checks share one picture: compQTableNum holds six-int image records, and icon with dataRead is a
 * partly filled byte buffer. isRipeForDecoding combines the decoded bit, isImageVisible and
 * isImageLoaded. File queries get a handle from the static fileSystem and always release it in
 * finally. load() runs code again and again, rebuilding connection and selection on every pass
 * after the first.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;
import unnamed.MainActivity;
import unnamed.ScriptException;

public class AndroidFont implements FontAdapter, Runnable,
        FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    public static AndroidFont fileSystem;
    public static FontAdapter font;
    public static AndroidFont instance;
    public static AndroidFont platform;
    public static boolean vmRestarting;
    public boolean closed;
    public int dataRead;
    public boolean enabled;
    public Code codeStream;
    public long lastReadActivity;
    public long lastWriteActivity;
    public int classTypeField;
    public Context context;
    public Vector files;
    public int[] compQTableNum;
    public byte[] icon;
    public boolean requestedImageSecondary;
    public AndroidFont document;
    public AndroidFont decodingDocument;
    public int actualWidth;
    public AndroidFont serverWriteKey;
    public String root;
    public String name;
    public int visibleX;
    public int visibleY;
    public int visibleWidth;
    public int visibleHeight;
    public AndroidFont parent;
    public File file;
    public AndroidFont selection;
    public AndroidFont clientWriteKey;
    public int[] intHeaders;
    public AndroidFont connection;
    public MainActivity browser;

    /**
     * Asks fileSystem for root in mode 1; any IOException counts as inaccessible, and closeFile
     * runs even when getFile threw and font is still null.
     */
    public boolean isAccessible() {
        AndroidFont font = null;
        try {
            font = fileSystem.getFile(root, false, 1);
            return font.exists();
        } catch (IOException e) {
            return false;
        } finally {
            closeFile(font);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Counts how many of the two schemes resolve to an activity in this package. If only some do,
     * for example 1 of 2, it calls setAsDefaultBrowser(true) once and checks again; clearing
     * redirect stops a second attempt, so the loop runs at most twice. The result is true only
     * when every scheme resolves here.
     */
    public boolean isDefaultBrowser() {
        String[] schemes = { "http:", "https:" };
        int defaultSchemes = 0;
        boolean redirect = true;
    PERFORM_CHECKS:
        do {
            defaultSchemes = 0;
            for (int i = 0; i < schemes.length; ++i) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(schemes[i]));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                ResolveInfo ri = browser.getPackageManager()
                        .resolveActivity(intent, 0);
                if (browser.getPackageName().equals(ri.activityInfo.packageName))
                    ++defaultSchemes;
            }
            // only some schemes point to us: try once to claim the rest
            if (defaultSchemes > 0 && defaultSchemes < schemes.length
                    && redirect) {
                setAsDefaultBrowser(true);
                redirect = false;

            } else
                break PERFORM_CHECKS;
        } while (true);
        return (defaultSchemes >= schemes.length);
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExiting() {
        // When classTypeField is 11 the requested flag decides; any other value defers to the
        // VM-wide state.
        return (classTypeField != 11 ? isExitingInVm()
                : isExitingRequested());
    }

    public boolean isExitingInVm() {
        // A set vmRestarting counts as exiting without consulting platform.
        return vmRestarting || platform.isExiting();
    }

    public final boolean isExitingRequested() {
        return this.requestedImageSecondary;
    }

    public boolean isImageAtIndexEntry(int imageIndex,
            int offset) {
        // Records are six ints wide and slot 0 holds the data offset, so image 2 is checked at
        // compQTableNum[12]; the actualWidth test short-circuits before the array is read.
        return imageIndex < this.actualWidth
                && this.compQTableNum[imageIndex * 6 + 0] == offset;
    }

    // the entry at the offset must be complete: a two-byte length followed by its data
    public boolean isImageLoaded(int offset) {
        // The first clause ensures the two length bytes have arrived before they are read. The
        // stored length counts from offset itself: offset 10, length 25 and dataRead 40 gives 35
        // <= 40, so the entry is loaded.
        return offset + 2 <= dataRead && readUnsignedShort(icon, offset) + offset <= dataRead;
    }

    // unpacks the entry's bounds and tests them against the visible area
    public boolean isImageVisible(int index) {
        // Unlike isImageAtIndexEntry, index here is the array position of a record, not an image
        // number. Only the low 30 bits are x, because bit 31 is the decoded flag.
        int x = selection.compQTableNum[index + 2] & 0x3fffffff;
        int y = getFoldedY(selection.compQTableNum[index + 3]);
        // Width sits in the high 16 bits and height in the low 16: the value 0x00640032 gives
        // width 100 and height 50.
        int width = selection.compQTableNum[index + 4] >>> 16;
        int height = selection.compQTableNum[index + 4] & 0xffff;
        // A negative folded y always counts as invisible, whatever the overlap.
        return y >= 0 && intersects(x, y, width, height, visibleX, visibleY, visibleWidth, visibleHeight);
    }

    public boolean isLoaded() {
        // Fully received only when dataRead has reached the buffer's length.
        return dataRead == icon.length;
    }

    public boolean isMimeTypeSupported(final String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI only carries the type for resolution. The type is lowercased because
        // Android matches MIME types case-sensitively.
        intent.setDataAndType(Uri.fromFile(new File("/dummy_file.txt")),
                mimeType.toLowerCase());
        return (intent.resolveActivity(browser.getPackageManager()) != null);
    }

    public boolean isOnSameRowAs(final AndroidFont otherWord) {
        int myY = this.getTop();
        int myHeight = this.getBoxHeight();
        int otherY = otherWord.getTop();
        int otherHeight = otherWord.getBoxHeight();
        // A strict overlap of vertical extents, so boxes that only touch are on different rows: y
        // 0 with height 10 against y 10 gives 10 > 10, which is false.
        return (myY < otherY + otherHeight && myY + myHeight > otherY);
    }

    public boolean isReloadRequest() {
        // Only a header value of exactly 1 marks a reload.
        return this.intHeaders[56] == 1;
    }

    // not yet decoded, on screen and with its data fully received
    public boolean isRipeForDecoding(int index) {
        // Bit 31 clear means not yet decoded, and record slot 1 supplies the data offset for the
        // completeness check.
        return (selection.compQTableNum[index + 2] & 0x80000000) == 0 && isImageVisible(index)
                && isImageLoaded(selection.compQTableNum[index + 1]);
    }

    public boolean isSetAsDefaultBrowserSupported() {
        // True only when this package holds the permission.
        String permission = "android.permission.SET_PREFERRED_APPLICATIONS";
        return browser.getPackageManager().checkPermission(permission,
                browser.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isSpaceBetween(final AndroidFont previousWord) {
        // Words on different rows always count as separated. On the same row there is a space
        // unless one word's edge meets the other's exactly: a right edge of 50 against a left edge
        // of 50 gives no space.
        if (this.isOnSameRowAs(previousWord)) {
            int myLeft = this.getLeft();
            int myRight = myLeft + this.getWidth();
            int otherLeft = previousWord.getLeft();
            int otherRight = otherLeft + previousWord.getWidth();
            if (myRight != otherLeft && myLeft != otherRight)
                return true;
        } else
            return true;

        return false;
    }

    public boolean isStartOfSurrogatePair(char[] data,
            int offset) {
        // An offset outside the array gives false instead of throwing.
        return offset >= 0 && offset < data.length
                && isStartOfSurrogatePair(data[offset]);
    }

    public boolean isVisible() {
        return enabled;
    }

    public boolean isWritable() {
        AndroidFont font = null;
        try {
            // Same pattern as isAccessible, but mode 2 and a canWrite check.
            font = fileSystem.getFile(root, false, 2);
            return font.canWrite();
        } catch (IOException e) {
            return false;
        } finally {
            closeFile(font);
        }
    }

    public void keepAliveRead() {
        lastReadActivity = System.currentTimeMillis();
    }

    public void keepAliveWrite() {
        lastWriteActivity = System.currentTimeMillis();
    }

    /**
     * A non-empty path becomes a filter built from parent and path; a null or empty path lists
     * every entry. Directory names get a trailing slash.
     */
    public Enumeration<String> list(String path)
            throws IOException {
        File[] l;
        if (path != null && path.length() > 0) {
            FilenameFilter ff = new AndroidFont(parent, path, 0);
            l = this.file.listFiles(ff);
        } else {
            l = this.file.listFiles();
        }
        Vector<String> list = new Vector<String>();
        for (int i = 0; i < l.length; i++)
            list.addElement(l[i].getName()
                    + (l[i].isDirectory() ? "/" : ""));
        return list.elements();
    }

    /**
     * The for loop has no exit test, so it ends only when something inside it throws. finally then
     * clears document. The first pass only lowers the thread priority.
     */
    public void load() throws ScriptException, IOException {
        this.document = this.decodingDocument;
        try {
            for (int runCount = 1;; ++runCount) {
                this.document.loadCode(this.codeStream);
                if (runCount > 1) {
                    // Later passes lock the VM and rebuild connection and selection against the
                    // new document.
                    this.instance.lockVM();

                    this.decodingDocument.clientWriteKey = null;

                    AndroidFont color = this.document;
                    if (this.name != null)
                        color.findText(this.name, 0, null);

                    AndroidFont style = new AndroidFont(color, 0, 0, 0,
                            0);

                    if (this.connection.isVisible()) {
                        // Position and visibility carry over only if the old connection was
                        // visible.
                        style.setPosition(this.connection.getX(),
                                this.connection.getY());
                        style.setShow(true);
                    }
                    this.connection = style;

                    AndroidFont accesskey = new AndroidFont(color, 0,
                            0, 0);

                    if (this.selection.isEnabled()) {
                        // Start and end points are copied only from an enabled selection.
                        accesskey.setEnabled(true);
                        AndroidFont caretPos = this.selection
                                .getStartPoint();
                        accesskey.setStart(caretPos.getPointX(),
                                caretPos.getPointY());
                        caretPos = this.selection.getEndPoint();
                        accesskey.setEnd(caretPos.getPointX(),
                                caretPos.getPointY());
                    }
                    this.selection = accesskey;

                    // The just-loaded document becomes the decoding document for the next pass.
                    this.decodingDocument = this.document;
                    this.decodingDocument.pushHeader(false);

                } else
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                // Each pass ends with a fresh document built on decodingDocument, ready for the
                // next loadCode.
                this.document = new AndroidFont(this.decodingDocument,
                        false, this, 0, 0);
            }

        } finally {
            this.document = null;
        }
    }

    // file layout: 4-byte magic, 3-byte big-endian length, then the data
    public byte[] load(String name, int format) {
        // Reduced to a bare name, because openFileInput rejects names with path separators.
        name = stripPath(name);
        DataInputStream in = null;

        try {
            in = new DataInputStream(context.openFileInput(name));

            int magic;
            magic = in.readInt();

            // A file with any other leading int yields null.
            if (magic == 47404304) {
                byte[] buf = new byte[3];
                for (int i = 0; i < buf.length; i++)
                    buf[i] = in.readByte();

                // Masking with 0xFF stops sign extension: bytes 0x01 0x02 0x03 give 66051.
                int len = ((buf[0] & 0xFF) << 16) + ((buf[1] & 0xFF) << 8)
                        + ((buf[2] & 0xFF) << 0);

                byte[] data = new byte[len];
                // Reads in chunks of at most 1024 bytes; an early end of stream returns null
                // rather than a partial array.
                for (int n, offs = 0; offs < data.length; offs += n)
                    if ((n = in.read(data, offs, Math.min(1024,
                            data.length - offs))) == -1)
                        return null;

                return data;

            } else
                return null;

        } catch (IOException e) {
            // Any read failure, including a missing file, gives null. The stream is closed in
            // finally, where in may still be null if opening failed.
            return null;

        } finally {
            closeInputStream(in);
        }
    }

    public byte[] loadRecord(String name) {
        // Delegates to serverWriteKey, passing the same magic value as the format.
        return serverWriteKey.load(name, 47404304);
    }
}
