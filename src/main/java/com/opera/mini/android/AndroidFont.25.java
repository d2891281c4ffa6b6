/*
 * Bundles several jobs that share one set of public fields: a SHA-256 block compressor fed word by
 * word, a loop that reads, decrypts and MAC-checks packets and routes their payloads to per-stream
 * buffers, a writer loop for stream commands and connections, methods that push form, header and
 * invalidated-area values onto the Bream VM, a size-budgeted image store, an extension-patch chunk
 * parser and a JPEG Huffman table builder. Several fields play different roles on different paths.
 * icon is both the packet buffer and the byte source for readByte and readDHT. pos is both the
 * hash word index and a read cursor. compQTableNum is both the hash message schedule and a table
 * of six-int records. Calls that share one of these fields must not interleave, and static fields
 * such as vm, zup and context are shared by every instance.
 */
package com.opera.mini.android;
import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ClipboardListener;
import unnamed.DataStream;
import unnamed.FontHost;
import unnamed.ImageChunk;
import unnamed.PatchFormatException;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, ClipboardListener,
        MediaScannerConnection.MediaScannerConnectionClient, FontHost, VMCallback {
    /**
     * Eight bytes copied from a type-15 packet payload; it is null until the first such packet,
     * and a second one ends the read loop.
     */
    public static byte[] context;
    public static int currentProxy;
    public static boolean deleteServerDataOnNextRequest;
    public static AndroidFont instance;
    /**
     * Decremented on each type-9 packet and clamped so it never goes below zero.
     */
    public static int pendingRequests;
    public static DataStream persistentZup;
    public static AndroidFont platform;
    public static BreamVM vm;
    public static boolean vmRestarting;
    public static String[] PROXY_URLS;
    public static int[] lastIntHeaders;
    /**
     * Eighth word of the running SHA-256 state; lastSelectItemCount, linkh, linkw, linky, linkx,
     * nextLinkCandidate and vmRef hold the first seven, in that order.
     */
    public int BLOCK_SIZE;
    public int curComponent;
    public int curComponentCount;
    public DataInputStream dis;
    public boolean enabled;
    public int linkh;
    public int linkx;
    public int linky;
    public int nextLinkCandidate;
    public int nh;
    public int numScanComponents;
    public int nw;
    public int nx;
    public int ny;
    /**
     * Shared cursor: the count of words buffered in the current hash block, and also the read
     * position in icon used by readByte and pushFormSubmitVariableArray.
     */
    public int pos;
    public AndroidFont serverWriteHMAC;
    public int vmRef;
    public int width;
    public DataStream zup;
    public Vector files;
    public int[][] huffMaxCode;
    public int[][] huffMinCode;
    public short[][] huffValPtr;
    public byte[][] huffVal;
    public byte[][] huffLook;
    /**
     * Needs at least 64 ints for processBlock's message schedule; pushFormSubmitVariableArray
     * reads it instead as records of six ints per block.
     */
    public int[] compQTableNum;
    public int startingPixel;
    /**
     * Packet buffer; processPackets writes up to index 1023, so it needs at least 1024 bytes.
     * Bytes 0-3 hold the received MAC, 4-5 the length, 6 the packet type, 7 the stream id, and the
     * payload starts at 8.
     */
    public byte[] icon;
    public byte[] headerBytes;
    public ImageAdapter[] unscaled;
    public ImageAdapter[] scaled;
    /**
     * Running sum of width times height over all images held in unscaled and scaled.
     */
    public int notifyOnChange;
    public boolean requestedImageSecondary;
    public int samples_height;
    public AndroidFont serverWriteKey;
    public String imageMimeType;
    public int lastGapNextNodePos;
    /**
     * Bytes left to parse from cursorPos in readDHT, reduced as each part is consumed.
     */
    public int constraints;
    public int cursorPos;
    public Hashtable formValues;
    public int linkw;
    public int lastSelectItemCount;

    // SHA-256 compression of the 16-word block held in compQTableNum.
    public void processBlock() {
        // Expand the 16 input words to 64: each new word adds the sigma1 mix of word i-2, word
        // i-7, the sigma0 mix of word i-15 and word i-16, with rotations built from shift pairs
        // such as w>>>17 | w<<15.
        for (int i = 16; i <= 63; i++) {
            int w2 = this.compQTableNum[i - 2];
            int partial = (w2 >>> 10 ^ ((w2 >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13))) + this.compQTableNum[i - 7];
            int w15 = this.compQTableNum[i - 15];
            this.compQTableNum[i] = partial + (w15 >>> 3 ^ ((w15 >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14)))
                    + this.compQTableNum[i - 16];
        }
        // Working copies of state words a to h; the fields keep their old values until the
        // feed-forward below.
        int lastSelectItemCount = this.lastSelectItemCount;
        int linkh = this.linkh;
        int linkw = this.linkw;
        int linky = this.linky;
        int linkx = this.linkx;
        int nextLinkCandidate = this.nextLinkCandidate;
        int vmRef = this.vmRef;
        int h = BLOCK_SIZE;
        int round = 0;
        int t = 0;
        // Eight passes of eight unrolled rounds give the 64 rounds. Instead of shifting a to h
        // each round, each round's new a and e get fresh names that the next rounds read. For
        // example, round 0 makes e1 = d + T1 and a1 = T1 + sum0Maj(a, b, c).
        while (round < 8) {
            int s0 = sum1Ch(linkx, nextLinkCandidate, vmRef) + K[t];
            int t1 = t + 1;
            int temp0 = this.compQTableNum[t] + s0 + h;
            int e1 = linky + temp0;
            int a1 = temp0 + sum0Maj(lastSelectItemCount, linkh, linkw);
            int s1 = sum1Ch(e1, linkx, nextLinkCandidate) + K[t1];
            int t2 = t1 + 1;
            int temp1 = vmRef + (s1 + this.compQTableNum[t1]);
            int e2 = linkw + temp1;
            int a2 = temp1 + sum0Maj(a1, lastSelectItemCount, linkh);
            int s2 = sum1Ch(e2, e1, linkx) + K[t2];
            int t3 = t2 + 1;
            int temp2 = nextLinkCandidate + (s2 + this.compQTableNum[t2]);
            int e3 = linkh + temp2;
            int a3 = temp2 + sum0Maj(a2, a1, lastSelectItemCount);
            int s3 = sum1Ch(e3, e2, e1) + K[t3];
            int t4 = t3 + 1;
            int temp3 = linkx + (s3 + this.compQTableNum[t3]);
            int e4 = lastSelectItemCount + temp3;
            int a4 = temp3 + sum0Maj(a3, a2, a1);
            int s4 = sum1Ch(e4, e3, e2) + K[t4];
            int t5 = t4 + 1;
            int temp4 = e1 + (s4 + this.compQTableNum[t4]);
            // From the fifth round on, results go straight back into the long-lived locals, so at
            // the end of a pass lastSelectItemCount, linkh, linkw and linky hold a to d, and
            // linkx, nextLinkCandidate, vmRef and h hold e to h, ready for the next pass.
            h = a1 + temp4;
            linky = temp4 + sum0Maj(a4, a3, a2);
            int s5 = sum1Ch(h, e4, e3) + K[t5];
            int t6 = t5 + 1;
            int temp5 = e2 + (s5 + this.compQTableNum[t5]);
            vmRef = a2 + temp5;
            linkw = temp5 + sum0Maj(linky, a4, a3);
            int s6 = sum1Ch(vmRef, h, e4) + K[t6];
            int t7 = t6 + 1;
            int temp6 = e3 + (s6 + this.compQTableNum[t6]);
            nextLinkCandidate = a3 + temp6;
            linkh = temp6 + sum0Maj(linkw, linky, a4);
            int temp7 = e4 + (sum1Ch(nextLinkCandidate, vmRef, h) + K[t7] + this.compQTableNum[t7]);
            linkx = a4 + temp7;
            lastSelectItemCount = temp7 + sum0Maj(linkh, linkw, linky);
            round++;
            t = t7 + 1;
        }
        // Feed-forward: the compressed result is added to the stored state with 32-bit wraparound.
        this.lastSelectItemCount += lastSelectItemCount;
        this.linkh += linkh;
        this.linkw += linkw;
        this.linky += linky;
        this.linkx += linkx;
        this.nextLinkCandidate += nextLinkCandidate;
        this.vmRef += vmRef;
        BLOCK_SIZE += h;
        // Clearing words 0-15 matters because processLength relies on word 14 being zero.
        pos = 0;
        for (int i = 0; i < 16; i++) {
            this.compQTableNum[i] = 0;
        }
    }

    /**
     * Places length in word 15 and leaves word 14 zero. If pos is 15, word 14 is already taken, so
     * that block is compressed first and the length goes into a fresh, zeroed block. The block
     * holding the length is not compressed here, so processBlock must run afterwards for the
     * length to reach the state.
     */
    public void processLength(int length) {
        if (pos > 14) {
            processBlock();
        }
        compQTableNum[15] = length;
    }

    // Reads, decrypts and verifies incoming packets and dispatches them by type.
    public void processPackets(boolean returnAfterCompressed) throws IOException {
        packets: while (true) {
            // Header bytes 0-5 are read first so the length is known before the payload is read.
            read(0, 8 - 2);
            serverWriteKey.process(this.icon, 0, 6);
            int length = readUnsignedShort(this.icon, 8 - 4);
            // The payload ends at 6 + length, so the 1014 limit keeps it below 1020, where the
            // computed MAC is written.
            if (length > 1014) {
                throw new IOException();
            }
            read(8 - 2, length);
            keepAliveRead();
            serverWriteKey.process(this.icon, 6, length);
            // The MAC covers a per-packet counter, then the length field and payload (bytes 4 to
            // 6+length). The counter advances on every packet, so sender and reader must stay in
            // step.
            serverWriteHMAC.update(startingPixel++);
            serverWriteHMAC.updateMac(this.icon, 4, length + 2);
            serverWriteHMAC.hmac(this.icon, 1020, 4);
            // Only four MAC bytes are compared: the computed ones at 1020-1023 against the
            // received ones at 0-3.
            if (this.icon[1020] != this.icon[0] || this.icon[1021] != this.icon[1] || this.icon[1022] != this.icon[2]
                    || this.icon[1023] != this.icon[3]) {
                throw new IOException();
            }
            byte packetType = this.icon[8 - 2];
            byte streamId = this.icon[8 - 1];
            // From here, length counts only the data that starts at offset 8.
            length -= 2;
            switch (packetType) {
                case 4:
                    close(true);
                    continue;
                case 6:
                case 10:
                    break;
                case 7:
                    removeStream(streamId);
                    continue;
                case 9:
                    // Clamped so an extra completion packet cannot drive the count negative.
                    pendingRequests = Math.max(pendingRequests - 1, 0);
                    getStreamByID(streamId).requestDone();
                    updateFontHeader(false);
                    continue;
                case 11:
                    // The compressed payload is handed to zup; with returnAfterCompressed the
                    // caller consumes it and no stream copy takes place.
                    zup.owner = this;
                    zup.setInput(this.icon, 8, length);
                    if (returnAfterCompressed) {
                        return;
                    }
                    break;
                case 15:
                    // Without allowSensitiveData the packet is ignored. Otherwise the first one
                    // stores its eight bytes, and a later one overwrites them, sets
                    // requestedImageSecondary, closes and leaves the loop.
                    if (allowSensitiveData()) {
                        if (context != null) {
                            System.arraycopy(this.icon, 8, context, 0, 8);
                            requestedImageSecondary = true;
                            close(true);
                            return;
                        }
                        context = new byte[8];
                        System.arraycopy(this.icon, 8, context, 0, 8);
                    }
                    continue;
                case 17:
                    zup = new DataStream(0);
                    continue;
                case 20:
                    {
                        byte[] icon = this.icon;
                        // 8 + length is the payload's end offset in icon.
                        length += 8;
                        String utf8String = getUTF8String(icon, 8, length);
                        runAsNewThread(new AndroidFont(utf8String));
                        continue;
                    }
                // Unknown packet types are skipped.
                default:
                    continue;
            }
            // Only types 6, 10 and 11 reach here. An id with no stream leaves stream null, and the
            // payload is dropped.
            DataStream stream = getStreamByID(streamId);
            int done = 0;
            int offset = 8;
            while (stream != null) {
                while (true) {
                    if (stream.buffer == null) {
                        if (!stream.closed) {
                            // An open stream with no buffer yet is waited on for up to a second
                            // and then retried; a closed one ends delivery.
                            mutexWait(stream, 1000);
                            continue;
                        }
                        stream = null;
                    } else {
                        int min = Math.min(stream.available, length);
                        switch (packetType) {
                            // End-of-stream packet: the stream is finished and closed, zup may be
                            // kept in persistentZup, and no data is copied.
                            case 6:
                                stream.finish();
                                closeStream(stream, true);
                                if (allowSensitiveData() && !isSocketConnection()) {
                                    persistentZup = zup;
                                }
                                if (lastIntHeaders[50] == 1) {
                                    deleteServerDataOnNextRequest = false;
                                    writeRMS("md");
                                }
                                continue packets;
                            case 10:
                                System.arraycopy(this.icon, offset, stream.buffer, stream.bufferPos, min);
                                // Done once the rest of the payload fits; otherwise the outer loop
                                // repeats and waits for buffer space again.
                                done = min == length ? 1 : 0;
                                stream.received(min);
                                break;
                            case 11:
                                // Decompressed bytes are read up to the space available. received
                                // is given the compressed bytes zup consumed, while advance below
                                // is given the decompressed count. A zero read means the payload
                                // is used up.
                                min = zup.read(stream.buffer, stream.bufferPos, stream.available);
                                done = min == 0 ? 1 : 0;
                                stream.received(zup.consumed);
                                break;
                            default:
                                break;
                        }
                        stream.advance(min);
                        offset += min;
                        length -= min;
                    }
                    if (done != 0) {
                        continue packets;
                    }
                    break;
                }
            }
            // Reached only when the stream went away before delivery finished, because finished
            // deliveries jump to the next packet; the remaining decompressed data is read and
            // discarded until zup reports none.
            if (packetType == 11) {
                while (zup.read(null, 0, 1024) > 0) {}
            }
        }
    }

    /**
     * Packs four bytes big-endian into the next block word, so 01 02 03 04 gives 0x01020304. The &
     * 0xff masks stop negative bytes from sign-extending over the higher bytes. The sixteenth word
     * triggers compression, which resets pos to 0.
     */
    public void processWord(byte[] bs, int offset) {
        compQTableNum[pos++] = (bs[offset] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8
                | bs[offset + 3] & 0xff;
        if (pos == 16) {
            processBlock();
        }
    }

    /**
     * Loops until an exception. A closed stream gets its pending command sent once as an empty,
     * encrypted 8-byte packet. An unconnected stream is connected to the current proxy with a
     * 10-second timeout.
     */
    public void processWriteRequests() throws IOException {
        byte[] header = new byte[8];
        while (true) {
            DataStream stream = getWriteStream();
            if (stream.closed) {
                int command = stream.pendingCommand;
                // Cleared before sending so the command is not repeated on a later pass.
                stream.pendingCommand = 0;
                writePacketHeader(header, 0, command, stream.streamId, 0);
                encryptPackets(header, 0, 8);
                send(header, 8);
                // Command 7 removes the stream only after its packet has gone out.
                if (command == 7) {
                    removeStream(stream);
                }
                continue;
            }
            if (!stream.isConnected()) {
                setTimeout(10000);
                connect(stream, PROXY_URLS[currentProxy], makeRequest(stream, 0));
            }
        }
    }

    @Override
    public void programTerminated() {
        // When a restart is flagged, a fresh instance runs on a new thread instead of the platform
        // exiting.
        if (vmRestarting) {
            runAsNewThread(new AndroidFont(this, 0));
        } else {
            platform.exit();
        }
    }

    public synchronized void pushFormSubmitVariableArray(int offset, int x, int node) {
        // Room for the x and y pairs, the node's name and value pair, and one key and value per
        // form entry; 4 form values need 14 slots.
        AndroidFont.vm.allocateNativeArrayData((serverWriteKey.formValues.size() << 1) + 6);
        AndroidFont.vm.nativeArrayDataAddString("x");
        AndroidFont.vm.nativeArrayDataAddString(String.valueOf(x));
        AndroidFont.vm.nativeArrayDataAddString("y");
        BreamVM vm = AndroidFont.vm;
        // y is offset shifted by the content block's record. With block 2, ints 12 and 17 are
        // used, giving compQTableNum[12] + offset - compQTableNum[17].
        int block = findContentBlock(offset, 5);
        vm.nativeArrayDataAddString(String.valueOf(compQTableNum[block * 6 + 0] + offset - compQTableNum[block * 6 + 5]));
        // Only a node whose type byte is 83 adds a name and value.
        if (readByte(node) == 83) {
            // Skip the node's two leading bytes plus ten bytes for each entry counted in its
            // second byte; pos then points at the name string.
            pos = node + 2 + icon[node + 1] * 10;
            String s = escape(readString());
            AndroidFont.vm.nativeArrayDataAddString(s);
            int valueRef = AndroidFont.vm.nullRef();
            // Attributes are scanned for type 116, whose string becomes the value; others are
            // skipped by their short length. If none is found, the VM null ref is pushed.
            for (int attributes = readByte(); attributes > 0; attributes--) {
                if (readByte() == 116) {
                    valueRef = AndroidFont.vm.newString(escape(readString()));
                    break;
                }
                pos += readShort();
            }
            AndroidFont.vm.nativeArrayDataAdd(valueRef);
        }
        Enumeration enumeration = serverWriteKey.formValues.keys();
        while (enumeration.hasMoreElements()) {
            String s = (String) enumeration.nextElement();
            // Keys starting with "o:" are left out. Hashtable enumeration order is unspecified, so
            // the pairs arrive in no fixed order.
            if (!s.startsWith("o:")) {
                AndroidFont.vm.nativeArrayDataAddString(escape(s));
                AndroidFont.vm.nativeArrayDataAddString(escape(serverWriteKey.formValues.get(s).toString()));
            }
        }
        AndroidFont.vm.apush(AndroidFont.vm.wrapNativeArrayData());
    }

    public void pushHeader() {
        pushHeader(true);
    }

    public void pushHeader(boolean lock) {
        // Callers that already hold the VM lock pass false. The push order defines the stack
        // layout seen when entry 48 is dispatched.
        if (lock) {
            serverWriteKey.lockVM();
        }
        vm.ipush(cursorPos);
        vm.ipush(constraints);
        vm.apush(wrapString(samples_height));
        vm.apush(vm.newString(imageMimeType));
        vm.apush(vm.newByteArray(headerBytes));
        vm.ipush(enabled ? 1 : 0);
        instance.dispatchWaitUnlockEntry(getListener(), 48);
    }

    public synchronized void pushInvalidatedArea() {
        vm.ipush(lastGapNextNodePos);
        vm.ipush(numScanComponents);
        vm.ipush(curComponent);
        vm.ipush(curComponentCount);
        // curComponent is reset after being reported, so the next report starts from zero.
        curComponent = 0;
    }

    public boolean put(int index, boolean unscaledFirst, ImageAdapter image, ImageAdapter alternate) {
        ImageAdapter[] unscaled;
        ImageAdapter[] scaled;
        // unscaledFirst chooses which array takes image; alternate goes to the other one.
        if (unscaledFirst) {
            unscaled = this.unscaled;
            scaled = this.scaled;
        } else {
            unscaled = this.scaled;
            scaled = this.unscaled;
        }
        boolean result;
        if (!putImage(unscaled, index, image)) {
            result = false;
        } else {
            // The alternate is stored only after the primary succeeded, and its own success is not
            // reported.
            if (alternate != null) {
                putImage(scaled, index, alternate);
            }
            result = true;
        }
        return result;
    }

    public boolean putImage(ImageAdapter[] adapters, int index, ImageAdapter adapter) {
        // Any image at index is dropped and its area released before the size check, so it stays
        // removed even if the new one does not fit. Replacing a 10x20 image with a 30x40 one
        // subtracts 200, then adds 1200 only if spaceForImage(1200) allows it.
        ImageAdapter old = adapters[index];
        if (old != null) {
            int used = notifyOnChange;
            int width = old.getWidth();
            notifyOnChange = used - old.getHeight() * width;
            adapters[index] = null;
        }
        int size = adapter.getWidth() * adapter.getHeight();
        boolean stored;
        if (!spaceForImage(size)) {
            stored = false;
        } else {
            adapters[index] = adapter;
            notifyOnChange = size + notifyOnChange;
            stored = true;
        }
        return stored;
    }

    public void putInvalidatedArea() {
        // Writes the same four values as pushInvalidatedArea, but into fields 6 to 9 of
        // serverWriteKey's VM object instead of onto the stack.
        vm.putField(serverWriteKey.getVmRef(), 6, lastGapNextNodePos);
        vm.putField(serverWriteKey.getVmRef(), 7, numScanComponents);
        vm.putField(serverWriteKey.getVmRef(), 8, curComponent);
        vm.putField(serverWriteKey.getVmRef(), 9, curComponentCount);
        curComponent = 0;
    }

    public void read(int offset, int length) throws IOException {
        // readFully blocks until exactly length bytes have arrived, or throws EOFException if the
        // stream ends first.
        dis.readFully(icon, offset, length);
    }

    public void read(InputStream stream) throws IOException, PatchFormatException {
        // The chunk list is emptied first, so a failed parse leaves only the chunks added before
        // the failure.
        files.removeAllElements();
        DataStream reader = new DataStream(stream, 0);
        // The input must start with the two bytes 69 and 80.
        if (reader.readByte() != 69 || reader.readByte() != 80) {
            throw new PatchFormatException("Missing or incorrect header - this is not an extension patch");
        }
        // offset carries from chunk to chunk: each read returns the value the next one starts
        // from.
        int offset = 0;
        int hasTarget = 0;
        while (true) {
            byte chunkType;
            try {
                chunkType = reader.readByte();
            } catch (EOFException eof) {
                if (hasTarget == 0) {
                    throw new PatchFormatException("Missing target chunk");
                }
                return;
            }
            ImageAdapter chunk;
            switch (chunkType) {
                case 0:
                    // A second type-0 chunk is rejected, although hasTarget itself is set later
                    // from classTypeField.
                    if (hasTarget != 0) {
                        throw new PatchFormatException("Multiple target chunks");
                    }
                    chunk = new ImageChunk(0);
                    break;
                case 1:
                    chunk = new ImageChunk(0, 0);
                    break;
                case 2:
                    chunk = new ImageChunk(0, 0, 0);
                    break;
                case 4:
                    chunk = new ImageChunk();
                    break;
                default:
                    throw new PatchFormatException(new StringBuffer().append("Unknown chunktype: ").append(chunkType).toString());
            }
            offset = chunk.read(reader, offset);
            // Every chunk built above is an ImageChunk, so the instanceof tests only guard the
            // casts. The condition is true exactly when classTypeField is -1.
            boolean isChunk = chunk instanceof ImageChunk;
            if (isChunk && ((ImageChunk) chunk).classTypeField != -1 ? false : isChunk) {
                // A multi-entry chunk is split into one chunk per entry.
                ImageChunk multi = (ImageChunk) chunk;
                for (int i = 0; i < multi.entries.length; i++) {
                    // Each split chunk shares offset, length, flags and data, and split chunks
                    // never count as the target.
                    addChunk(new ImageChunk(multi.entries[i], multi.offset, multi.length, multi.flags, multi.data));
                }
                continue;
            }
            boolean isTarget = chunk instanceof ImageChunk;
            // A chunk counts as the target only when its classTypeField is 1.
            if (isTarget && ((ImageChunk) chunk).classTypeField != 1) {
                isTarget = false;
            }
            hasTarget = isTarget ? 1 : hasTarget;
            addChunk(chunk);
        }
    }

    public void readArea() {
        // Values are filled in input order, alternating readShort and readNumber; reordering these
        // lines changes which field gets which value.
        nx = readShort();
        ny = readNumber();
        nw = readShort();
        nh = readNumber();
    }

    public int readByte() {
        // Reads at pos and then advances it by one.
        return readByte(pos++);
    }

    public int readByte(int offset) {
        // & 0xff turns the signed byte into 0 to 255 without moving pos.
        return icon[offset] & 0xff;
    }

    // Parses a JPEG DHT segment at cursorPos and builds the Huffman decoding and lookup tables.
    public int readDHT() {
        // cursorPos points at the segment's two marker bytes, and constraints counts the bytes
        // buffered from there. -2 means more input is needed, -1 a malformed table, and 0 that
        // every table in the segment was built.
        int result;
        if (constraints < 4) {
            result = -2;
        } else {
            // Big-endian length that counts its own two bytes but not the marker: bytes 00 1F give
            // 31, so 33 bytes must be buffered.
            int length = (icon[cursorPos + 2] & 0xff) << 8 | icon[cursorPos + 3] & 0xff;
            if (constraints < length + 2) {
                result = -2;
            } else {
                // Step past the marker and length; a length of 31 leaves 29 bytes of tables.
                length -= 2;
                cursorPos += 4;
                constraints -= 4;
                while (length > 0) {
                    // Each table needs one index byte and 16 count bytes before any symbols.
                    if (length < 17) {
                        return -1;
                    }
                    // The low nibble is the table id, and bit 4 (the class) moves to bit 2, so
                    // 0x01 maps to 1 and 0x11 to 5.
                    int tableIndex = icon[cursorPos] & 0xf | (icon[cursorPos] & 0x10) >> 2;
                    if (tableIndex >= huffMinCode.length || tableIndex >= huffMaxCode.length
                            || tableIndex >= huffValPtr.length || tableIndex >= huffVal.length
                            || tableIndex >= huffLook.length) {
                        return -1;
                    }
                    cursorPos++;
                    constraints--;
                    length--;
                    short[] counts = new short[16];
                    int total = 0;
                    for (int k = 0; k < 16; k++) {
                        counts[k] = (short) (icon[cursorPos + k] & 0xff);
                        total += counts[k];
                    }
                    // The counted symbols must fit in what remains of the segment after the 16
                    // counts.
                    if (total > length - 16) {
                        return -1;
                    }
                    int[] sizes = new int[total + 1];
                    int[] codes = new int[total];
                    int symbolCount = 0;
                    // Lists each symbol's code length in ascending order, ending with a 0 stop
                    // marker: counts 0, 2, 1 for lengths 1 to 3 give 2, 2, 3, 0.
                    for (int bits = 0; bits < 16; bits++) {
                        int n = 1;
                        while (n <= counts[bits]) {
                            sizes[symbolCount] = bits + 1;
                            n++;
                            symbolCount++;
                        }
                    }
                    sizes[symbolCount] = 0;
                    // Canonical codes run consecutively within one length and shift left once per
                    // length step, so sizes 2, 2, 3 give 00, 01, then 10 shifted to 100.
                    int huffCode = 0;
                    int size = sizes[0];
                    int j = 0;
                    while (sizes[j] != 0) {
                        for (; sizes[j] == size; j++) {
                            // A code that no longer fits in its length means the counts describe
                            // too many codes.
                            if (huffCode >= 1 << size) {
                                return -1;
                            }
                            codes[j] = huffCode;
                            huffCode++;
                        }
                        if (sizes[j] != 0) {
                            for (; sizes[j] != size; size++) {
                                huffCode <<= 1;
                            }
                        }
                    }
                    huffMinCode[tableIndex] = new int[16];
                    huffMaxCode[tableIndex] = new int[16];
                    huffValPtr[tableIndex] = new short[16];
                    int valueIndex = 0;
                    int len = 0;
                    // For each length, record where its symbols start in huffVal and its smallest
                    // and largest code, or -1 as the max when it has none. In the example, 2-bit
                    // codes get pointer 0, min 0, max 1, and 3-bit codes get pointer 2, min 4, max
                    // 4.
                    while (len < 16) {
                        if (counts[len] == 0) {
                            huffMaxCode[tableIndex][len] = -1;
                            len++;
                            continue;
                        }
                        huffValPtr[tableIndex][len] = (short) valueIndex;
                        huffMinCode[tableIndex][len] = codes[valueIndex];
                        int last = valueIndex + (counts[len] - 1);
                        huffMaxCode[tableIndex][len] = codes[last];
                        valueIndex = last + 1;
                        len++;
                    }
                    cursorPos += 16;
                    constraints -= 16;
                    length -= 16;
                    // Symbol bytes follow the counts directly, one per code in code order.
                    huffVal[tableIndex] = new byte[symbolCount];
                    for (int k = 0; k < symbolCount; k++) {
                        huffVal[tableIndex][k] = icon[cursorPos + k];
                    }
                    cursorPos += symbolCount;
                    constraints -= symbolCount;
                    length -= symbolCount;
                    // First half holds code lengths, second half the decoded symbols, for 8-bit prefixes.
                    huffLook[tableIndex] = new byte[512];
                    // Length 9 in the first half marks byte values that no code of 8 bits or fewer
                    // starts.
                    for (int k = 0; k < 256; k++) {
                        huffLook[tableIndex][k] = 9;
                    }
                    int symbol = 0;
                    // Each code of up to 8 bits fills every byte value that begins with it. Code
                    // 01 of length 2 gives prefix 0x40 and entries 64-127, each set to length 2
                    // and, 256 further on, to its symbol.
                    for (int bitLength = 1; bitLength <= 8; bitLength++) {
                        for (int k = 0; k < counts[bitLength - 1]; k++) {
                            int prefix = codes[symbol] << 8 - bitLength;
                            for (int suffix = 0; suffix < 1 << 8 - bitLength; suffix++) {
                                huffLook[tableIndex][prefix | suffix] = (byte) bitLength;
                                huffLook[tableIndex][(prefix | suffix) + 256] = huffVal[tableIndex][symbol];
                            }
                            symbol++;
                        }
                    }
                }
                result = 0;
            }
        }
        return result;
    }
}
