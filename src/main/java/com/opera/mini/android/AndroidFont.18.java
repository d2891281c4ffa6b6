/*
 * Parses a byte stream into an in-memory document buffer and passes side records to the script VM.
 * load reads an optional progress prefix and a compressed size, then walks the size-prefixed
 * command records. Most records take the VM, push arguments onto the shared BreamVM and call
 * dispatchWaitUnlockEntry. It then allocates the buffer with memory-freeing retries, copies ranges
 * reused from decodingDocument and streams in the rest, building the header and grid either while
 * data arrives or once at the end. loadFromFS fills the same buffer from storage, and acquireVm
 * and lockVM serialize VM use through the static instance and its locked flag.
 */
package com.opera.mini.android;

import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import java.io.DataInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.CountingInputStream;
import unnamed.DebugLog;
import unnamed.FontHost;
import unnamed.ScriptException;

/**
 * The static fields are shared by every object: instance owns the monitor and the locked flag that
 * serialize VM use, and fileSystem and platform are the objects that storage loads and platform
 * requests go to.
 */
public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

    /**
     * Set together by a command 99 entry of type 4; the header string is then pushed to the VM.
     */
    public static String campaignHeader;
    public static int campaignVersionNumber;
    /**
     * Multiplied by 1024 (shifted left by 10) before it is passed to setMaxImageCacheUsage once
     * the range copy is done.
     */
    public static int documentMaxImageUsage;
    public static AndroidFont fileSystem;
    public static FontAdapter font;
    public static AndroidFont instance;
    /**
     * When true, loadProgress ignores further progress values.
     */
    public static boolean loaded;
    /**
     * locked is true while a thread holds the VM through acquireVm; locking is set while a thread
     * waits for it and cleared once it gets it.
     */
    public static boolean locked;
    public static boolean locking;
    public static AndroidFont platform;
    public static BreamVM vm;
    /**
     * Bytes of icon filled so far; load advances it as ranges are skipped or read, and loadFromFS
     * sets it to the whole length at once.
     */
    public int dataRead;
    public boolean enabled;
    /**
     * Zero until readHeader has run; in progressive mode the first nonzero value shows that the
     * header was pushed and grid building may start.
     */
    public int headerSize;
    public byte loadStatus;
    public int restartCount;
    public int restartInterval;
    public int samples_width;
    public String serverDetectedPasswordField;
    /**
     * When nonzero after the data is complete, entry 50 is dispatched.
     */
    public int thumbnail;
    /**
     * Must be zero for the memory-freeing retries to clear this object's data when it serves as
     * decodingDocument.
     */
    public int vmRef;
    /**
     * Receives the file names listed by command 87, so it must exist before such a record arrives.
     */
    public Vector files;
    /**
     * The document buffer, sized from the 24-bit total that follows the command records.
     */
    public byte[] icon;
    /**
     * One-shot flag, checked after each chunk in progressive mode and cleared before entry 49 may
     * be dispatched.
     */
    public boolean requestedImage;
    public int notifyOnChange;
    public AndroidFont owner;
    /**
     * Previous document whose icon supplies the ranges listed by command 79; load clears it after
     * the copy so it is no longer held.
     */
    public AndroidFont decodingDocument;
    public AndroidFont loader;
    public String name;
    /**
     * lockVM throws after taking the VM when this is zero.
     */
    public int constraints;
    public int returnKeyType;
    public AndroidFont layout;
    /**
     * True selects progressive handling: state changes, latency updates and header and grid
     * building happen while data still arrives instead of once at the end.
     */
    public boolean hasClosedStream;

    /**
     * Consumes the stream in a fixed order: progress prefix, compressed size, command section,
     * uncompressed size, reused ranges, then raw bytes. Anything that throws, such as command
     * 114's ScriptException or an invalid range's IOException, ends the load with icon partly
     * filled.
     */
    public void load(CountingInputStream input) throws ScriptException, IOException {
        DataInputStream src = new DataInputStream(input);
        // Marks the stream position at entry, so the prefix bytes can be counted into the
        // compressed total.
        int total = input.bytesRead;
        int ch = 0;
        int marker;
        // Each 0xFF marker is followed by a progress value
        for (; ; ) {
            marker = src.readUnsignedByte();
            // The first byte that is not 0xFF is no marker but the top byte of a 24-bit size, so
            // it is kept for the size below.
            if (marker != 0xFF) {
                break;
            }
            ch = src.readUnsignedByte();
            if (hasClosedStream) {
                loader.changeState(2);
            }
            loader.setProgress(ch);
        }
        // For example, bytes 0x01 0x00 0x10 give 65552; after two marker pairs, 4 prefix bytes
        // plus the 3 size bytes are added, giving 65559 as the compressed total from the start of
        // the stream.
        samples_width = (marker << 16) | src.readUnsignedShort();
        samples_width = (input.bytesRead - total) + samples_width;
        loader.addCompressedTotal(samples_width);
        loader.changeState(3);
        // The byte count and clock restart here, so the bandwidth estimate covers only the command
        // section and the body.
        total = input.bytesRead;
        long time = System.currentTimeMillis();
        int pos = 0;
        // len is the byte length of the command section. Each record has a one-byte signed code
        // and a two-byte size, and pos advances by 3 plus size whatever the handler read, so
        // handlers must consume exactly size bytes to keep the stream aligned.
        int len = readNumber(src);
        int[] coords = null;
        int num = 0;
        while (pos < len) {
            int cmd = src.readByte();
            int size = src.readUnsignedShort();
            switch (cmd) {
                case 102: {
                    // The priority is lowered only for these two calls and restored afterwards, so
                    // later records are parsed at the original priority.
                    int priority = Thread.currentThread().getPriority();
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    loader.scheduleReconnect();
                    updateFontHeader(true);
                    Thread.currentThread().setPriority(priority);
                    break;
                }
                case 99: {
                    int n = src.readByte();
                    // Each entry starts with a short flag; only a flag of 1 is followed by a type
                    // byte, otherwise the type is -1 and the entry takes the generic branch.
                    for (int app = 0; app != n; ++app) {
                        int preferredSize = src.readShort() == 1
                                ? src.readByte() : -1;
                        int space = src.readInt();
                        int size_ = src.readUnsignedShort();
                        // Type 4 carries a UTF string instead of size_ raw bytes; size_ is read
                        // but not used to skip.
                        if (preferredSize == 4) {
                            campaignVersionNumber = space;
                            campaignHeader = src.readUTF();
                            writeRMS("md");
                            updateChecksumHeader();
                            loader.lockVM();
                            vm.apush(vm.wrapString(campaignHeader));
                            instance.dispatchWaitUnlockEntry(getListener(), 12);
                            continue;
                        }
                        byte[] data = new byte[size_];
                        src.readFully(data);
                        // Type 3 data goes only to pushedSplashScreenPayload and never reaches the
                        // VM.
                        if (preferredSize == 3) {
                            pushedSplashScreenPayload(space, data);
                            updateChecksumHeader();
                            continue;
                        }
                        instance.acquireVm();
                        vm.ipush(preferredSize);
                        vm.ipush(space);
                        // Data failing validDynamicContent is still dispatched, with 0 in place of
                        // the wrapped array, so entry 13 always gets three arguments.
                        vm.apush(!validDynamicContent(preferredSize, data, data.length)
                                ? 0 : vm.wrapNativeByteArrayData(data, 0, data.length));
                        instance.dispatchWaitUnlockEntry(0, 13);
                    }
                    break;
                }
                case 76: {
                    loadStatus = src.readByte();
                    returnKeyType = src.readShort();
                    break;
                }
                case 35: {
                    // Each entry holds an id byte, an image length with its bytes, text, a label
                    // and an int index that is reported back on rejection.
                    int var = src.readByte();
                    for (int app = 0; app < var; ++app) {
                        int derId = src.readByte();
                        int size_ = src.readUnsignedShort();
                        byte[] image = size_ > 0 ? new byte[size_] : null;
                        if (image != null) {
                            src.readFully(image);
                        }
                        String text = src.readUTF();
                        String label = src.readUTF();
                        int index = src.readInt();
                        // Ids outside 1..9 are rejected before anything is pushed; accepted ids
                        // are passed zero-based, so id 9 becomes 8.
                        if (derId < 1 || derId > 9) {
                            instance.addInvalidSpeedDial(index);
                            continue;
                        }
                        // Accepted are an entry with text, label and image all empty, pushed with
                        // 0 for the image, or one with a label and an image that passes validPNG.
                        // An entry with text but no label or image matches neither and is reported
                        // invalid.
                        if ((label.length() <= 0
                                && text.length() <= 0 && size_ <= 0) ||
                                (label.length() != 0 && image != null
                                        && validPNG(image, 0, image.length))) {
                            loader.lockVM();
                            vm.ipush(index);
                            vm.ipush(derId - 1);
                            vm.apush(vm.wrapString(text));
                            vm.apush(vm.wrapString(label));
                            vm.apush(size_ > 0
                                    ? vm.wrapNativeByteArrayData(
                                    image, 0, image.length) : 0);
                            instance.dispatchWaitUnlockEntry(getListener(), 14);
                            continue;
                        }
                        instance.addInvalidSpeedDial(index);
                        continue;
                    }
                    break;
                }
                default: {
                    // All remaining codes are handled only when the stream allows sensitive data;
                    // otherwise their size bytes are skipped.
                    if (input.allowSensitiveData()) {
                        switch (cmd) {
                            case 72: {
                                String user = src.readUTF();
                                String pass = src.readUTF();
                                String realm = src.readUTF();
                                String host = src.readUTF();
                                // With no host given, it is taken from the realm's auth_server=
                                // parameter up to the next '&': realm "x=1&auth_server=h1&y=2"
                                // gives "h1". If no '&' follows, or one follows at once, host
                                // stays empty.
                                if (host.equals("") && realm != null) {
                                    final String AUTH_SERVER_TAG = "auth_server=";
                                    int index = realm.indexOf(AUTH_SERVER_TAG);
                                    if (index > -1) {
                                        int from = index + AUTH_SERVER_TAG.length();
                                        int end = realm.indexOf('&', from);
                                        if (end > from) {
                                            host = realm.substring(from, end);
                                        }
                                    }
                                }
                                // Pushed as host, user, pass, realm, which is not the read order.
                                loader.lockVM();
                                vm.apush(vm.wrapString(host));
                                vm.apush(vm.wrapString(user));
                                vm.apush(vm.wrapString(pass));
                                vm.apush(vm.wrapString(realm));
                                instance.dispatchWaitUnlockEntry(getListener(), 53);
                                break;
                            }
                            case 70: {
                                String user = src.readUTF();
                                long pass = src.readLong();
                                String realm = src.readUTF();
                                String host = src.readUTF();
                                String ext = null;
                                String data = null;
                                // Keys other than 'o' and 's' are read and dropped, a repeated key
                                // keeps its last value, and missing values are pushed as 0.
                                for (int var = src.readByte(); --var >= 0; ) {
                                    int key = (char) src.readByte();
                                    String value = src.readUTF();
                                    switch (key) {
                                        case 'o':
                                            ext = value;
                                            break;
                                        case 's':
                                            data = value;
                                            break;
                                    }
                                }
                                loader.lockVM();
                                vm.apush(vm.wrapString(user));
                                // The long read second is not pushed here; a sequence number from
                                // getNextDownloadSeqNumber takes its place, and the long is pushed
                                // last, wrapped.
                                vm.ipush(getNextDownloadSeqNumber());
                                vm.apush(vm.wrapString(realm));
                                vm.apush(vm.wrapString(host));
                                vm.apush(ext != null ? vm.wrapString(ext) : 0);
                                vm.apush(data != null ? vm.wrapString(data) : 0);
                                vm.apush(vm.wrapLong(pass));
                                instance.dispatchWaitUnlockEntry(getListener(), 54);
                                break;
                            }
                            case 75: {
                                setCookie(src.readUnsignedByte(), src.readUTF(), true);
                                break;
                            }
                            case 67: {
                                notifyOnChange = src.readUnsignedByte();
                                break;
                            }
                            case 68: {
                                String user = src.readUTF();
                                String pass = src.readUTF();
                                String realm = src.readUTF();
                                // Codes 68, 78 and 80 share entry 56: a leading 0, 1 or 2 gives
                                // the variant, followed by six object slots with 0 in those the
                                // variant lacks.
                                loader.lockVM();
                                vm.ipush(0);
                                vm.apush(vm.wrapString(user));
                                vm.apush(vm.wrapString(pass));
                                vm.apush(vm.wrapString(realm));
                                vm.apush(0);
                                vm.apush(0);
                                vm.apush(0);
                                instance.dispatchWaitUnlockEntry(getListener(), 56);
                                break;
                            }
                            case 78: {
                                String user = src.readUTF();
                                String pass = src.readUTF();
                                String realm = src.readUTF();
                                String host = src.readUTF();
                                String ext = src.readUTF();
                                loader.lockVM();
                                vm.ipush(1);
                                vm.apush(vm.wrapString(user));
                                vm.apush(vm.wrapString(pass));
                                // ext is pushed third, before realm and host, unlike its read
                                // order.
                                vm.apush(vm.wrapString(ext));
                                vm.apush(vm.wrapString(realm));
                                vm.apush(vm.wrapString(host));
                                vm.apush(0);
                                instance.dispatchWaitUnlockEntry(getListener(), 56);
                                break;
                            }
                            case 80: {
                                String user = src.readUTF();
                                String pass = src.readUTF();
                                String realm = src.readUTF();
                                String host = src.readUTF();
                                String ext = src.readUTF();
                                String data = src.readUTF();
                                loader.lockVM();
                                vm.ipush(2);
                                vm.apush(vm.wrapString(user));
                                vm.apush(vm.wrapString(pass));
                                vm.apush(vm.wrapString(data));
                                vm.apush(vm.wrapString(realm));
                                vm.apush(vm.wrapString(host));
                                vm.apush(vm.wrapString(ext));
                                instance.dispatchWaitUnlockEntry(getListener(), 56);
                                break;
                            }
                            case 87: {
                                // The first two strings are read only to reach name.
                                src.readUTF();
                                src.readUTF();
                                name = src.readUTF();
                                serverDetectedPasswordField = src.readUTF();
                                for (int i = src.readByte(); --i >= 0; ) {
                                    String fileName = src.readUTF();
                                    files.addElement(fileName);
                                }
                                break;
                            }
                            case 79: {
                                // The record holds one skipped byte, then 9-byte triples of 3-byte
                                // numbers: source offset, target offset and count. For size 19,
                                // num is 2 and 18 bytes are read. A later 79 record replaces the
                                // earlier ranges.
                                num = (size - 1) / 9;
                                coords = new int[num * 3];
                                src.readUnsignedByte();
                                final byte[] coordBytes = new byte[num * 9];
                                src.readFully(coordBytes);
                                for (int i = 0; i < num; i++) {
                                    coords[i * 3 + 0] = readNumber(coordBytes, i * 9 + 0);
                                    coords[i * 3 + 1] = readNumber(coordBytes, i * 9 + 3);
                                    coords[i * 3 + 2] = readNumber(coordBytes, i * 9 + 6);
                                }
                                break;
                            }
                            case 114: {
                                String error = src.readUTF();
                                // Ends the whole load, with the string read as the message.
                                throw new ScriptException(error);
                            }
                            case 103: {
                                instance.clearInvalidSpeedDials();
                                loader.lockVM();
                                instance.dispatchWaitUnlockEntry(getListener(), 15);
                                break;
                            }
                            case 108: {
                                DebugLog.log(src.readInt());
                                break;
                            }
                            case 111: {
                                int estimate = src.readShort();
                                // The estimate is used only in progressive mode; otherwise it is
                                // read and dropped.
                                if (hasClosedStream) {
                                    loader.updateLatencyEstimate(estimate);
                                }
                                break;
                            }
                            case 112: {
                                platform.platformRequest(src.readUTF());
                                break;
                            }
                            case 43: {
                                int info = readNumber(src);
                                loader.lockVM();
                                vm.ipush(info);
                                instance.dispatchWaitUnlockEntry(0, 63);
                                break;
                            }
                            default: {
                                // Unknown codes are skipped by their size so later records stay
                                // aligned.
                                performExactSkip(src, size);
                                break;
                            }
                        }
                    } else {
                        performExactSkip(src, size);
                    }
                    break;
                }
            }
            pos += 3 + size;
        }
        // 24-bit uncompressed body size, read the same way as the compressed size.
        int ubfg = src.readUnsignedByte();
        ubfg <<= 16;
        ubfg |= src.readUnsignedShort();
        loader.setUncompressedTotal(ubfg);
        // Retry the allocation, freeing more memory on each attempt
        int limit = decodingDocument != null ? 3 : 2;
        // The loop runs retries 0 through limit. Without a previous document, retry 1 already
        // reaches the final branch. With one whose vmRef is 0, retries 1 and 2 also drop its data
        // and cache, and retry 3 gives up.
        for (int retry = 0; retry <= limit; ++retry) {
            try {
                this.icon = new byte[ubfg];
                break;
            } catch (Throwable err) {
                instance.acquireVm();
                loader.owner.freeMemory(retry > 0);
                // The first failure frees memory lightly and clears the previous document's image
                // cache with the false flag only.
                if (retry == 0) {
                    if (decodingDocument != null) {
                        decodingDocument.clearImageCache(false);
                    }
                    instance.unlockVM();
                } else if (retry <= 2
                        && decodingDocument != null && decodingDocument.vmRef == 0) {
                    decodingDocument.clearData();
                    decodingDocument.clearImageCache(true);
                    instance.unlockVM();
                } else {
                    // Giving up pushes 1 and dispatches entry 45 instead of calling unlockVM,
                    // leaving icon null.
                    vm.ipush(1);
                    instance.dispatchWaitUnlockEntry(0, 45);
                    break;
                }
            }
        }
        // Ranges cannot be copied once the previous document has lost its buffer, so the load
        // fails with OutOfMemoryError even if this allocation succeeded.
        if (decodingDocument != null && num > 0 && decodingDocument.icon == null) {
            this.icon = null;
            throw new OutOfMemoryError();
        }
        // Last unguarded attempt; an OutOfMemoryError here reaches the caller.
        if (this.icon == null) {
            this.icon = new byte[ubfg];
        }
        // Reuse unchanged ranges from the previous document
        int copyEnd = 0;
        for (int i = 0; i < num; ++i) {
            int from = coords[i * 3 + 0];
            int to = coords[i * 3 + 1];
            int count = coords[i * 3 + 2];
            // Ranges must come in ascending target order without overlap, with to not below the
            // previous end, and fit both buffers. Bounds are written as length minus count so a
            // large count cannot overflow a sum. Range (100, 0, 50) followed by one at to 40
            // throws.
            if (decodingDocument == null || from < 0 || to < copyEnd || count < 0
                    || from > decodingDocument.icon.length - count
                    || to > this.icon.length - count) {
                throw new IOException();
            }
            System.arraycopy(decodingDocument.icon,
                    from, this.icon, to, count);
            copyEnd = to + count;
        }
        // Drops the previous document so its buffer is no longer held by this object.
        decodingDocument = null;
        setMaxImageCacheUsage(documentMaxImageUsage << 10);
        dataRead = 0;
        int amount2 = 0;
        int k = 0;
        // Fills the gaps between copied ranges from the stream in chunks of about 1024 bytes,
        // running the progressive steps after each chunk.
        while (dataRead < ubfg) {
            int start = dataRead;
            while (dataRead - start < 1024 && dataRead < ubfg) {
                // Reads stop at the next copied range's start, so stream bytes never overwrite
                // copied data. When dataRead reaches that start, the range's count is skipped in
                // one step, so a chunk can exceed 1024. With a range (to 0, count 50) and ubfg
                // 3000, the first step jumps to 50, then a full read reaches 1074.
                int breakpoint = k < num ? coords[k * 3 + 1] : ubfg;
                int max = Math.min(1024, breakpoint - dataRead);
                max = Math.min(max, ubfg - dataRead);
                if (k < num && dataRead == coords[k * 3 + 1]) {
                    dataRead += coords[k * 3 + 2];
                    ++k;
                } else {
                    dataRead += input.read(this.icon, dataRead, max);
                }
            }
            if (hasClosedStream) {
                // The header is read once, as soon as 2000 bytes are in, or when a smaller body is
                // complete; grid building then starts from headerSize.
                if (headerSize == 0 && (dataRead >= 2000 || dataRead == ubfg)) {
                    readHeader();
                    amount2 = headerSize;
                    pushHeader();
                    layout.setScale(overviewScale());
                }
                if (headerSize > 0) {
                    repaintUndecodedImages();
                    // buildGrid returns the position it reached, which is passed back next time so
                    // the grid grows chunk by chunk.
                    amount2 = buildGrid(amount2);
                }
                if (requestedImage) {
                    requestedImage = false;
                    if (enabled && !loader.isReloadRequest()) {
                        loader.lockVM();
                        vm.ipush(restartCount);
                        vm.ipush(restartInterval);
                        instance.dispatchWaitUnlockEntry(getListener(), 49);
                    }
                }
            }
        }
        // Bytes per second over the command section and body: 50000 bytes in 250 ms gives 200000.
        // Skipped when no millisecond elapsed, to avoid dividing by zero; the long cast keeps
        // bytes times 1000 from overflowing int.
        long elapsed = System.currentTimeMillis() - time;
        if (elapsed != 0) {
            updateBandwidthEstimate(
                    (int) ((long) (input.bytesRead - total) * 1000 / elapsed));
        }
        // Without progressive mode the header, scale and grid are built once over the full buffer,
        // and pushHeader is not called here.
        if (!hasClosedStream) {
            readHeader();
            layout.setScale(overviewScale());
            buildGrid(headerSize);
        }
        if (thumbnail != 0) {
            loader.lockVM();
            instance.dispatchWaitUnlockEntry(getListener(), 50);
        }
        // ch holds the last progress value of the prefix, or 0 if there was none; state 4 follows
        // only when it was 100.
        if (ch == 100) {
            loader.changeState(4);
        }
    }

    /**
     * Uses the same memory-freeing retries as load but stops at i < limit. Without a previous
     * document, the second failure dispatches entry 45. With one whose vmRef is 0, the third
     * failure only frees memory, the loop ends and icon stays null, giving state 7.
     */
    public void loadFromFS(String name) {
        int limit = decodingDocument != null ? 3 : 2;
        for (int i = 0; i < limit; ++i) {
            try {
                icon = fileSystem.load(name);
                // A null result means nothing is stored, so entry 3 is dispatched under
                // lockVMStatic and the state becomes 7.
                if (icon == null) {
                    lockVMStatic();
                    instance.dispatchWaitUnlockEntry(0, 3);
                    loader.changeState(7);
                    return;
                }
                break;
            } catch (Throwable err) {
                instance.acquireVm();
                loader.owner.freeMemory(i > 0);
                if (i == 0) {
                    if (decodingDocument != null) {
                        decodingDocument.clearImageCache(false);
                    }
                    instance.unlockVM();
                } else if (i <= 2
                        && decodingDocument != null && decodingDocument.vmRef == 0) {
                    decodingDocument.clearData();
                    decodingDocument.clearImageCache(true);
                    instance.unlockVM();
                } else {
                    vm.ipush(1);
                    instance.dispatchWaitUnlockEntry(0, 45);
                    break;
                }
            }
        }
        if (icon == null) {
            loader.changeState(7);
            return;
        }
        try {
            // Stored data must begin with byte 15; otherwise, or if parsing throws, the state
            // becomes 7.
            if (readByte(0) != 15) {
                loader.changeState(7);
            } else {
                // All data is present, so dataRead is set to the full length before the header and
                // grid are built once; state 5 follows.
                dataRead = icon.length;
                readHeader();
                pushHeader();
                buildGrid(headerSize);
                if (thumbnail != 0) {
                    loader.lockVM();
                    instance.dispatchWaitUnlockEntry(getListener(), 50);
                }
                loader.changeState(5);
            }
        } catch (Throwable err) {
            loader.changeState(7);
        }
    }

    @Override
    public void loadProgress(int n) {
        // Once the static loaded flag is set, progress values are ignored.
        if (loaded) {
            return;
        }
        setLoadProgress(n);
    }

    /**
     * Takes the VM through the shared instance, then checks constraints under this object's
     * monitor. When it is zero, the VM is released again and a RuntimeException tells the caller
     * not to push. After a normal return this thread holds the VM, unless acquireVm returned
     * early.
     */
    public void lockVM() {
        instance.acquireVm();
        synchronized (this) {
            if (constraints == 0) {
                instance.unlockVM();
                throw new RuntimeException();
            }
        }
    }

    /**
     * Waits on this object's monitor until locked is false; every shown caller goes through
     * instance, so they all share one monitor. If isExiting is true it returns without setting
     * locked or claiming the VM, and the caller goes on without holding it.
     */
    public synchronized void acquireVm() {
        try {
            while (locked) {
                if (isExiting()) {
                    return;
                }
                // Marks that a thread is waiting; cleared once the VM is claimed.
                locking = true;
                wait();
            }
            locking = false;
            locked = true;
            vm.claimVmForThisThread();
        } catch (InterruptedException iex) {
            // interrupted while waiting: give up without claiming the VM
        }
    }

}
