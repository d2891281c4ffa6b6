/*
 * Runs one of many background or UI tasks from a single class, chosen by the integer
 * classTypeField: run() passes through a chain of run*Dispatch methods, each of which tests one
 * value and otherwise hands off to the next. The tasks are the VM event loop, a surface paint
 * loop, a low-priority image decoder, proxy connection setup and packet sending, download saving,
 * redirect following, document opening, text box show/hide/position and URL autocompletion. The VM
 * thread and the paint thread coordinate through public static fields (entry, paintWaiting, the
 * repaint and clip rectangles, locked, running), using wait/notify on an instance's monitor. The
 * remaining methods store byte blobs as private app files and pick ids for saved pages.
 */
package com.opera.mini.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import unnamed.ClipboardListener;
import unnamed.Connection;
import unnamed.DataStream;
import unnamed.FontHost;
import unnamed.MainActivity;
import unnamed.ResourceLoader;

/**
 * One type plays several roles at once (font, file, connection, VM callback, thread body), so
 * which fields matter depends on the role an instance was created for.
 */
public class AndroidFont implements FontAdapter, Runnable, FilenameFilter,
        FontHost, MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener, VMCallback {
    public int                       width;
    public int                       height;
    /**
     * Selects the task that run() performs; the values tested are 17, 15, 13, 12, 10, 7, 6, 4, 3,
     * 2, 1 and -1.
     */
    public int                       classTypeField;

    /**
     * These fields are read by showTextbox, and several of them (returnKeyType, selectionWidth,
     * cursorPos, boxHeight, constraints, boxWidth, paddingTop) are also passed as plain arguments
     * to asyncDecodeImage in decodeImages, so their meaning depends on the instance's role.
     */
    public int                       returnKeyType;
    public int                       selectionWidth;
    public int                       cursorPos;
    public String                    root;
    public AndroidFont               imageDecoder;
    public AndroidFont               owner;
    public AndroidFont               serverWriteKey;
    public AndroidFont               serverWriteHMAC;
    public EditView                  editView;
    public FontAdapter               textFont;
    public Object                    textbox;
    public DataStream                lastStream;
    public Object[]                  headers;
    public int                       lastGapNextNodePos;
    public int                       boxY;
    public int                       boxWidth;
    public int                       boxHeight;
    public int                       paddingLeft;
    public int                       paddingTop;
    public int                       constraints;
    public int                       notifyOnChange;
    public boolean                   requestedImageSecondary;
    public boolean                   requestedImage;
    public DataInputStream           disToClose;
    public DataOutputStream          dosToClose;
    public MiniView                  miniView;
    public URLEditView               urlEditView;
    public String                    lastSelectValue;
    public boolean                   enableAggressiveCaching;
    public Context                   appContext;
    public byte[]                    icon;
    /**
     * In saveDownload, linky counts the bytes present in the target file, linkw holds the expected
     * total (-1 until the first response), and linkh holds a numeric state that the copy loop
     * requires to be 4.
     */
    public int                       linky;
    public int                       linkw;
    public int                       linkh;
    public String                    imageMimeType;
    public boolean                   closed;
    public boolean                   enabled;
    public Connection                connection;

    /**
     * Starts at -1 and is recomputed by updateBreamMaxImageUsage from the screen size before each
     * size-change notification to the VM.
     */
    public static int                breamMaxImageUsage = -1;

    /**
     * Indexed by currentProxy for every connect call in connectAndSend.
     */
    public static String[]           PROXY_URLS;

    public static boolean            connectionTest;
    /**
     * connectAndSend fills newSalt from a secure random source and copies its first 8 bytes into
     * salt, so both arrays must hold at least 8 bytes.
     */
    public static byte[]             salt;
    public static byte[]             newSalt;
    public static int[]              signModulus;
    /**
     * Set and read under the VM instance's monitor in runVmLoop; paintWaiting with repaintNeeded
     * sets both true, and the loop waits while locked is true and running is false.
     */
    public static boolean            running;
    public static boolean            locked;
    public static BreamVM            vm;
    public static int                currentProxy;
    public static boolean            vmRestarting;
    /**
     * Clip rectangle that runVmLoop compares against the VM's repaint region to skip forwarding a
     * repaint that falls entirely inside it while a paint is waiting.
     */
    public static int                clipx;
    public static int                clipy;
    public static int                cliph;
    public static int                clipw;
    /**
     * A one-shot request: runVmLoop clears it and pushes the entropy value into the VM before
     * scheduling entry 60.
     */
    public static boolean            sendEntropyNeededEvent;
    public static int                entropy;
    public static boolean            closeSplashScreen;
    public static boolean            initialized;
    public static ImageAdapter       brandLogo;
    public static ImageAdapter       operaLogo;
    public static ImageAdapter       emptyBar;
    public static ImageAdapter       fullBar;
    public static FontAdapter        font;
    public static boolean            bootComplete;
    public static boolean            loaded;
    /**
     * Region the VM asked to repaint; a width of 0 means nothing is pending.
     */
    public static int                repaintWidth;
    public static int                repaintHeight;
    public static int                repaintX;
    public static int                repaintY;
    public static boolean            paintWaiting;
    /**
     * callbackTime is an absolute tick compared with getCurrentTick(); once it has passed, the
     * loop disables the callback and runs entry 43.
     */
    public static boolean            callbackEnabled;
    public static int                callbackTime;
    /**
     * Entry point the VM thread should run next; values below 0 mean none, and runVmLoop resets it
     * to -1 with entryObject 0 after each pass.
     */
    public static int                entry;
    public static int                entryObject;
    public static AndroidFont        platform;
    public static AndroidFont        fileSystem;
    public static AndroidFont        layout;
    public static boolean            notifySizeChanged;
    public static boolean            locking;

    /**
     * Two nulls count as equal and one null alone does not.
     */
    public boolean rootEquals(String url) {
        if (root == null || url == null) {
            return root == null && url == null;
        }
        // Only the argument goes through constructRootURL; root is compared as stored.
        return root.equals(constructRootURL(url));
    }

    // Each instance runs one task, chosen by classTypeField.
    @Override
    public void run() {
        if (classTypeField == 17) {
            autoComplete();
            return;
        }
        // Every other value falls through 15, 13, 12, 10, 7, 6, 4, 3, 2 and 1 in turn; -1 ends in
        // positionTextbox, and any value matched by none of these ends in restartVm.
        runSaveDispatch();
    }

    public void restartVm() {
        vmRestarting = false;
        // The new VM and the thread are both bound to owner, so owner's own classTypeField decides
        // what the started thread runs.
        vm = new BreamVM(owner);
        new Thread(owner).start();
    }

    public final void positionTextbox() {
        // Padding is added to the first two bounds and subtracted from the last two; with
        // lastGapNextNodePos 10, paddingLeft 4 and boxWidth 100 the call gets 14 and 96.
        if (textbox instanceof EditView) {
            ((EditView) textbox).setBounds(
                    lastGapNextNodePos + paddingLeft, boxY
                    + paddingTop, boxWidth - paddingLeft, boxHeight
                    - paddingTop);
        }
    }

    public void runVmOrTextbox() {
        if (classTypeField != -1) {
            restartVm();
            return;
        }
        positionTextbox();
    }

    public final void hideTextbox() {
        if (textbox instanceof EditView) {
            // The keyboard is hidden before the view is made GONE.
            setKeyboardVisibility(false);
            ((EditView) textbox).setVisibility(View.GONE);
        }
    }

    public void runTextboxDispatch() {
        if (classTypeField != 1) {
            runVmOrTextbox();
            return;
        }
        hideTextbox();
    }

    public final void showTextbox() {
        editView.setBounds(boxHeight + boxWidth, paddingTop
                + boxY, paddingLeft - boxWidth, lastGapNextNodePos - boxY);
        // textFont must be an AndroidFont here, or the cast throws.
        editView.setTextSize(0, ((AndroidFont) textFont).getSize());
        editView.setConstraints(constraints);
        // The flag stays false while text and selection are filled in, and is only set from
        // notifyOnChange afterwards.
        editView.notifyTextChanges = false;
        editView.setText(root.replace("\r\n", "\n"));
        // A negative cursorPos puts the caret at the end; otherwise selectionWidth characters from
        // cursorPos are selected, e.g. cursorPos 2 and selectionWidth 3 selects 2 to 5.
        if (cursorPos < 0) {
            editView.setSelection(editView.getText().length());
        } else {
            editView.setSelection(cursorPos, cursorPos
                    + selectionWidth);
        }
        // Only 1, 3, 4 and 5 set an IME action; any other value leaves the current IME options
        // unchanged.
        switch (returnKeyType) {
        case 1: {
            editView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            break;
        }
        case 3: {
            editView.setImeOptions(EditorInfo.IME_ACTION_GO);
            break;
        }
        case 4: {
            editView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            break;
        }
        case 5: {
            editView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            break;
        }
        }
        editView.notifyTextChanges = (notifyOnChange == 1);
        editView.setVisibility(View.VISIBLE);
        setKeyboardVisibility(true);
    }

    public void runEditDispatch() {
        if (classTypeField != 2) {
            runTextboxDispatch();
            return;
        }
        showTextbox();
    }

    /**
     * Loops forever on a decode request; any error only drops imageDecoder, so the thread keeps
     * serving later requests.
     */
    public final void decodeImages() {
        // Priority 1 is Thread.MIN_PRIORITY, so decoding yields to the paint and VM threads.
        Thread.currentThread().setPriority(1);
        while (true) {
            try {
                waitForRequest();
                // Cleared before the request so that only a flag set during this round leads to a
                // decode.
                requestedImage = false;
                imageDecoder.requestImageDecode();
                if (requestedImage) {
                    imageDecoder
                            .asyncDecodeImage(
                                    returnKeyType, selectionWidth,
                                    cursorPos, boxHeight, constraints,
                                    boxWidth, paddingTop,
                                    requestedImageSecondary);
                    continue;
                }
                // Without a decode request the reference is dropped before waiting again.
                imageDecoder = null;
            } catch (Throwable t) {
                imageDecoder = null;
            }
        }
    }

    public void runDecoderDispatch() {
        if (classTypeField != 3) {
            runEditDispatch();
            return;
        }
        decodeImages();
    }

    /**
     * Issues a GET on root and, for 301, 302, 303 or 307, replaces root with the Location header
     * and calls run() again; all errors are swallowed.
     */
    public final void followRedirects() {
        try {
            AndroidFont conn = platform
                    .createHTTPConnection(
                            root, "GET");
            conn.openDataInputStream().close();
            int responseCode = conn.getResponseCode();
            if ((responseCode >= 301 && responseCode <= 303) || responseCode == 307) {
                root = conn.getHeaderField("Location");
                // Reached through run() with classTypeField 4, this follows the new location
                // recursively, so a redirect chain is walked before this connection is closed.
                run();
            }
            conn.close();
        } catch (Throwable t) {
        }
    }

    public void runRedirectDispatch() {
        if (classTypeField != 4) {
            runDecoderDispatch();
            return;
        }
        followRedirects();
    }

    /**
     * Returns only once platform reports it is exiting; each pass paints one repaint region to the
     * surface.
     */
    public final void paintLoop() {
        while (true) {
            if (platform.isExiting()) return;
            int x = 0, y = 0, w = 0, h = 0;
            synchronized (this) {
                // The pending check and the wait share the same monitor, so the region is
                // snapshotted and then marked consumed by setting its width to 0.
                if (!MiniView.isRepaintPending()) {
                    mutexWait(this, 0);
                }
                MiniView.beginRepaint();
                x = MiniView.getRepaintX();
                y = MiniView.getRepaintY();
                w = MiniView.getRepaintWidth();
                h = MiniView.getRepaintHeight();
                MiniView.setRepaintWidth(0);
            }

            final int w1 = miniView.getWidth();
            final int h1 = miniView.getHeight();
            // A view with no size yet has nothing to draw on, so the pass is skipped.
            if (w1 <= 0 || h1 <= 0) {
                continue;
            }
            final Canvas c = MiniView.getSurfaceHolder(miniView).lockCanvas();
            // lockCanvas can return null when the surface is not ready; the region was already
            // consumed, so this pass is dropped.
            if (c == null) continue;

            // The offscreen image, graphics, pixel buffer and bitmap are all discarded and rebuilt
            // whenever the view size differs from the buffer size, and a full-surface repaint
            // region is recorded.
            if (MiniView.getBufferImage() == null
                    || MiniView.getBufferImage().getWidth() != w1
                    || MiniView.getBufferImage().getHeight() != h1) {
                if (MiniView.getBufferImage() != null) {
                    MiniView.getBufferImage().dispose();
                }
                MiniView.setBufferImage((AndroidImage) null);
                MiniView.setBufferGraphics((AndroidGraphics) null);
                MiniView.setPixelBuffer((ByteBuffer) null);
                MiniView.setScreenBitmap((Bitmap) null);
                MiniView.clearBuffers();
                MiniView.resetBuffers();
                MiniView.setRepaintWidth(w1);
                MiniView.setRepaintHeight(h1);
                MiniView
                        .setBufferImage((AndroidImage) createImage(
                                w1, h1));
            }
            if (MiniView.getBufferGraphics() == null) {
                MiniView.setBufferGraphics(new AndroidGraphics(MiniView
                        .getBufferImage()));
            }

            // Only the snapshotted region is repainted into the buffer, but the whole bitmap is
            // posted afterwards.
            MiniView.getBufferGraphics().setClip(x, y, w, h);
            MainActivity.display.paint(MiniView.getBufferGraphics());
            // The image's pixels are copied into a reusable ByteBuffer and then into an RGB_565
            // bitmap, which is created once per buffer size.
            MiniView.setPixelBuffer(MiniView.getBufferImage().updateBuffer(
                    MiniView.getPixelBuffer()));
            if (MiniView.getScreenBitmap() == null) {
                MiniView.setScreenBitmap(Bitmap.createBitmap(w1, h1,
                        Bitmap.Config.RGB_565));
            }
            MiniView.getScreenBitmap().copyPixelsFromBuffer(
                    MiniView.getPixelBuffer());
            c.drawBitmap(MiniView.getScreenBitmap(), 0.0F, 0.0F, null);
            MiniView.getSurfaceHolder(miniView).unlockCanvasAndPost(c);
        }
    }

    public void runPaintDispatch() {
        if (classTypeField != 6) {
            runRedirectDispatch();
            return;
        }
        paintLoop();
    }

    public final void openDocument() {
        if (headers[53].toString().startsWith("file://")) {
            String string = headers[53].toString()
                    .substring(7);
            if (string.endsWith(".obml15")) {
                imageDecoder.loadFromFS(string);
            }
        } else {
            try {
                // Any error here is swallowed, so cleanUp runs only after a successful
                // openServerConnection.
                changeState(1);
                openServerConnection();
                cleanUp();
            } catch (Throwable t) {
            }
        }
    }

    public void runOpenDispatch() {
        if (classTypeField != 7) {
            runPaintDispatch();
            return;
        }
        openDocument();
    }

    /**
     * Loads the program into the VM and then alternates between waiting on this monitor for work
     * and running exactly one VM entry or event per pass until exit.
     */
    public void runVmLoop() {
        try {
            setStageProgress(0, 20);
            vm.load(getProgram());
            debug("vm_stat");
            vm.finishInitialization();

            platform.repaint();
            // hasEvent marks a repaint or size event to deliver, and repaintNeeded stays true
            // after any VM execution until a repaint event has been delivered.
            int timeout = 0;
            boolean hasEvent = false, repaintNeeded = true;
            while (!isExiting()) {
                synchronized (this) {
                    // Clears both flags before handing control to a waiting painter, and notifyAll
                    // wakes any thread blocked on this monitor.
                    locked = running = false;
                    if (paintWaiting) {
                        platform.eventWaiting();
                        if (repaintNeeded) {
                            locked = running = true;
                            hasEvent = true;
                        } else {
                            paintWaiting = false;
                            locked = true;
                        }
                    }
                    notifyAll();
                    if (!hasEvent) {
                        while (true) {
                            // While a painter holds locked without running, the VM thread just
                            // waits.
                            if (locked && !running) {
                                wait();
                                continue;
                            }
                            // An entry set from another thread ends the wait at once and is
                            // executed below.
                            if (entry >= 0) {
                                break;
                            }
                            platform.scheduleNextEvent();
                            if (paintWaiting) {
                                hasEvent = true;
                                break;
                            }
                            // Pushes 160, the entropy value and 0, then runs entry 60 with them on
                            // the stack.
                            if (sendEntropyNeededEvent) {
                                sendEntropyNeededEvent = false;
                                vm.ipush(160);
                                vm.ipush(entropy);
                                vm.ipush(0);
                                entry = vm.getEntryOffset(60);
                                break;
                            }
                            // While locking is set, timer callbacks and repaint events are held
                            // back, and the thread waits without a timeout.
                            if (!locking) {
                                if (callbackEnabled) {
                                    // Remaining time until the callback, e.g. callbackTime 1500 at
                                    // tick 1200 gives a 300 ms wait; 0 or less fires entry 43 now.
                                    timeout = callbackTime
                                            - (int) getCurrentTick();
                                    if (timeout <= 0) {
                                        callbackEnabled = false;
                                        entry = vm
                                                .getEntryOffset(43);
                                        break;
                                    }
                                }
                                if (repaintNeeded || notifySizeChanged) {
                                    hasEvent = true;
                                    break;
                                }
                            }
                            // The VM may suspend without waiting only while this thread is blocked
                            // in wait; checkSuspend afterwards honours any suspend requested
                            // meanwhile.
                            vm
                                    .setCanSuspendWithoutWait(true);
                            if (!locking && callbackEnabled) {
                                wait(timeout);
                            } else {
                                wait();
                            }
                            vm
                                    .setCanSuspendWithoutWait(false);
                            vm.checkSuspend();
                        }
                    }
                    // Set before leaving the monitor so that painters see the VM as busy while it
                    // runs.
                    locked = true;
                }
                vm.claimVmForThisThread();
                if (hasEvent) {
                    // On a size change the VM gets, in order, the image usage limit (entry 34),
                    // width and height (entry 41), 0 (entry 35) and the repaint event (entry 37),
                    // and waiters on this monitor are notified.
                    if (notifySizeChanged) {
                        int width = platform.getWidth();
                        int height = platform.getHeight();
                        updateBreamMaxImageUsage(width, height);
                        vm.ipush(breamMaxImageUsage);
                        vm.invokeEntry(0, 34);
                        vm.ipush(width);
                        vm.ipush(height);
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
                    // The splash images and layout are dropped once, the first time the VM asks
                    // for the splash to close after initialization.
                    if (closeSplashScreen) {
                        if (initialized) {
                            brandLogo = operaLogo = emptyBar = fullBar = null;
                            layout = null;
                            initialized = false;
                        }
                        closeSplashScreen = false;
                    }
                    if (bootComplete && !loaded) {
                        loaded = true;
                    }
                    if (repaintWidth > 0) {
                        // With a paint waiting, a region lying entirely inside the clip rectangle
                        // is not forwarded, e.g. clip 0,0,100,100 absorbs a repaint at 10,10 of
                        // size 20×20.
                        if (!paintWaiting || repaintX < clipx
                                || repaintY < clipy
                                || repaintX + repaintWidth > clipx
                                + clipw
                                || repaintY + repaintHeight > clipy
                                + cliph) {
                            platform.repaint(repaintX, repaintY,
                                    repaintWidth, repaintHeight);
                        }
                        repaintWidth = 0;
                        hasEvent = repaintNeeded = false;
                    } else {
                        hasEvent = repaintNeeded = false;
                    }
                } else {
                    // Running any entry may change the screen, so a repaint event is due on a
                    // later pass.
                    vm.execute(entry, entryObject);
                    repaintNeeded = true;
                }
                entry = -1;
                entryObject = 0;
            }
        } catch (Throwable e) {
            // the VM stops on any error; the cleanup below still runs
        }
        // After exit or any error, the flags are left locked and not running and waiters are
        // woken, so a painter does not block on a finished VM.
        locked = true;
        running = false;
        mutexNotify(this);
        programTerminated();
    }

    public void runVmDispatch() {
        if (classTypeField != 10) {
            runOpenDispatch();
            return;
        }
        runVmLoop();
    }

    public final void showLogo() {
        MainActivity.instance
                .showLogo(requestedImageSecondary);
    }

    public void runLogoDispatch() {
        if (classTypeField != 12) {
            runVmDispatch();
            return;
        }
        showLogo();
    }

    /**
     * Either tears down a closed connection, or performs the key exchange with the proxy and then
     * sends the request and processes reply packets; any error in the exchange ends in
     * close(true).
     */
    public final void connectAndSend() {
        try {
            if (closed) {
                closeOutputStream(dosToClose);
                closeInputStream(disToClose);
                connection.close();
                return;
            }

            // A true result means the connection test has taken over this run.
            if (runConnectionTest(this)) {
                return;
            }

            try {
                // This loop has no exit of its own; only a thrown error leaves it, and the catch
                // below then closes the connection.
                if (enabled) {
                    byte[] bs = new byte[8];
                    while (true) {
                        DataStream code = getWriteStream();
                        // An aborted stream gets an 8-byte header built from bitBuf (packet type,
                        // then reset to 0) and bitCount, encrypted and sent; type 7 also removes
                        // the stream.
                        if (code.aborted) {
                            int packetType = code.bitBuf;
                            code.bitBuf = 0;
                            writePacketHeader(bs, 0, packetType,
                                    code.bitCount, 0);
                            encryptPackets(bs, 0, 8);
                            sendPacket(bs, 8);
                            if (packetType == 7) removeStream(code);
                        } else if (!code.hasNoState()) {
                            // Streams with state are connected with a 10 s timeout through the
                            // current proxy.
                            setTimeout(10000);
                            connect(code, PROXY_URLS[currentProxy],
                                    makeRequest(code, 0));
                        }
                    }
                }

                if (connectionTest) {
                }
                encryptSecret();
                int generateKeys = generateKeys(this);

                // A negative result means no usable keys, so a 15-byte key request is sent first:
                // bytes 1, 2, 0, then 8 fresh salt bytes at 3 to 10, then signModulus[0] at 11 to
                // 14.
                if (generateKeys < 0) {
                    byte[] bs = new byte[15];
                    bs[0] = 1;
                    bs[1] = 2;
                    bs[2] = 0;
                    getSecureRandom(newSalt);
                    System.arraycopy(newSalt, 0, salt, 0, 8);
                    System.arraycopy(salt, 0, bs, 3, 8);
                    writeInt(signModulus[0], bs, 11);
                    setTimeout(30000);
                    connect(null, PROXY_URLS[currentProxy],
                            bs);
                    // The 5-byte reply lands in icon, whose first byte selects the response type.
                    read(0, 5);

                    switch (icon[0]) {
                    case 0x48: {
                        if (!handlePossible502OverSocket()) {
                            close(true);
                        }
                        return;
                    }
                    // On a socket connection the switch breaks out so keys are generated again
                    // with the new key and the main request continues; otherwise
                    // requestedImageSecondary is set and the connection closes.
                    case 2: {
                        handleNewPublicKey();
                        finishConnectionTest();
                        if (isKeyExpired()) {
                            revokeKey();
                            closeUnconnectedStreams(1);
                            close(true);
                            return;
                        }
                        if (isSocketConnection()) {
                            break;
                        }
                        requestedImageSecondary = true;
                        close(true);
                        return;
                    }
                    default:
                        close(true);
                        return;
                    }
                }

                if (generateKeys < 0) {
                    encryptSecret();
                    generateKeys = generateKeys(this);
                }

                DataStream stream = getWriteStream();
                // The main request allows up to 240 s.
                setTimeout(240000);
                connect(stream, PROXY_URLS[currentProxy],
                        makeRequest(stream, generateKeys));
                read(0, 5);

                switch (icon[0]) {
                // A 0x48 reply continues only if handlePossible502OverSocket handles it; otherwise
                // it falls through to default and closes.
                case 0x48:
                    if (handlePossible502OverSocket()) {
                        break;
                    }
                default:
                    close(true);
                    return;
                case 0x02:
                    handleNewPublicKey();
                    if (isKeyExpired()) {
                        revokeKey();
                        closeUnconnectedStreams(1);
                    }
                    close(true);
                    return;
                // After processing, bytes 1 to 4 of icon must equal bytes 5 to 8 as produced by
                // serverWriteHMAC, or the connection is closed.
                case 0x03:
                    keepAliveRead();
                    if (!allowSensitiveData()) {
                        revokeKey();
                    }
                    serverWriteKey.process(icon, 1, 4);
                    serverWriteHMAC.hmac(icon, 5, 4);
                    if (icon[1] != icon[5] || icon[2] != icon[6]
                            || icon[3] != icon[7]
                            || icon[4] != icon[8]) {
                        close(true);
                        return;
                    }
                    break;
                }
                // On a socket connection a second thread runs this same instance, so
                // connectAndSend runs again there alongside processPackets.
                if (isSocketConnection()) {
                    new Thread(this).start();
                }
                processPackets(false);
            } catch (Throwable err) {
                close(true);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    public void runConnectionDispatch() {
        if (classTypeField != 13) {
            runLogoDispatch();
            return;
        }
        connectAndSend();
    }

    /**
     * Streams a download into a file, resuming at the current file size when linkh is 4, and
     * leaves linkh at 3 on any failure unless it was 1 or 2.
     */
    public final void saveDownload() {
        try {
            AndroidFont androidFont = null;
            OutputStream outputStream = null;
            try {
                try {
                    androidFont = fileSystem
                            .getFile(
                                    imageMimeType,
                                    !enableAggressiveCaching, 3);
                    // Only the first call asks getFile with a true second argument; afterwards
                    // imageMimeType holds the file's URL.
                    enableAggressiveCaching = true;
                    imageMimeType = androidFont.getURL();
                    int offset = 0;
                    linky = offset;
                    if (linkh == 4) {
                        linky = (int) androidFont
                                .fileSize();
                        offset = linky;
                        updateStatus();
                    }
                    outputStream = androidFont
                            .openOutputStream(offset);
                    stopVm();
                    // The request is described by slots 29, 37 and 53 of these 81-slot arrays: 2,
                    // the resume offset, and lastSelectValue.
                    Object[] requestObjects = new Object[81];
                    int[] requestInts = new int[81];
                    requestInts[29] = 2;
                    requestInts[37] = offset;
                    requestObjects[53] = lastSelectValue;
                    ensureEntropy();
                    lastStream = openStream(requestObjects,
                            requestInts);
                    DataInputStream dataInputStream = new DataInputStream(
                            lastStream);
                    // Total length is a big-endian unsigned 32-bit value, e.g. bytes 00 01 00 00
                    // give 65536.
                    int totalLength = (dataInputStream.readUnsignedByte() << 24)
                            + (dataInputStream.readUnsignedByte() << 16)
                            + (dataInputStream.readUnsignedByte() << 8)
                            + dataInputStream.readUnsignedByte();
                    // A resumed download whose length differs from the earlier one is stopped with
                    // linkh 3, since the partial file would not match.
                    if (linkw != -1 && totalLength != linkw) {
                        linkh = 3;
                        stopVm();
                    } else {
                        linkw = totalLength;
                    }
                    byte[] bs = new byte[512];
                    if (linkh == 0) {
                        updateStatus(0);
                        linkh = 4;
                    }
                    updateStatus();
                    // The loop checks linkh on every 512-byte chunk, so the copy ends as soon as
                    // linkh leaves 4.
                    while (linkh == 4 && linky < linkw) {
                        int count = dataInputStream.read(bs);
                        outputStream.write(bs, 0, count);
                        linky += count;
                    }
                    outputStream.flush();
                } catch (Throwable err) {
                    if (linkh == 1 || linkh == 2) ;
                    else {
                        linkh = 3;
                    }
                }
            } finally {
                updateStatus();
                closeOutputStream(outputStream);
                if (androidFont != null) {
                    androidFont.close();
                }
                stopVm();
                // A final linkh of 2 removes the partial file after the streams are closed.
                if (linkh == 2) {
                    deleteFile();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void runSaveDispatch() {
        if (classTypeField != 15) {
            runConnectionDispatch();
            return;
        }
        saveDownload();
    }

    public final void autoComplete() {
        String urlBefore = this.urlEditView
                .textBeforeSelection(this.urlEditView.getText());
        int length = urlBefore.length();
        // Completes only when the text before the selection is a prefix of lastSelectValue,
        // selecting the added part: typed "abc" with value "abcdef" selects 3 to 6.
        if (this.lastSelectValue.startsWith(urlBefore)) {
            URLEditView.beginAutoComplete(this.urlEditView);
            this.urlEditView.setText(this.lastSelectValue);
            this.urlEditView.setSelection(length, this.lastSelectValue
                    .length());
        }
    }

    /**
     * Returns 0 on success or when data is null (nothing is written), 2 on a SecurityException and
     * 1 on any other error, after deleting the partial file.
     */
    public int save(byte[] data, String name, int magic) {
        DataOutputStream dos = null;
        int result;
        // Only the bare name is used, since openFileOutput rejects names containing a path
        // separator.
        name = stripPath(name);
        try {
            if (data == null) {
                result = 0;
            } else {
                // Mode 0 is Context.MODE_PRIVATE, so an existing file is replaced.
                dos = new DataOutputStream(appContext
                        .openFileOutput(name, 0));
                dos.writeInt(47404304);
                // The length is written as 3 bytes: bits 16 to 23, then the low 16 bits; 70000
                // (0x011170) gives 0x01 then 0x1170.
                dos.writeByte(data.length >> 16);
                dos.writeShort(data.length);
                dos.write(data);
                dos.flush();
                result = 0;
            }
        } catch (Throwable t) {
            if (t instanceof SecurityException) {
                result = 2;
            } else {
                appContext.deleteFile(name);
                result = 1;
            }
            // The finally block still closes the stream before this value is returned.
            return result;
        } finally {
            closeOutputStream(dos);
        }
        return result;
    }

    /**
     * Delegates to serverWriteKey's save.
     */
    public int saveFile(byte[] data, String name) {
        return serverWriteKey.save(data, name, 47404304);
    }

    public void saveImage() {
        if (overImage()) {
            new ResourceLoader(this).start();
        }
    }

    /**
     * Tries up to 5 ids derived from imageMimeType's hash and the current time; returns the id on
     * success and 0 on a permission error or after all tries fail.
     */
    public int savePage() {
        int pageId = 0;
        platform.hasFileSystem();
        int nrOfRetries = 5;
        for (int i = 0; i < nrOfRetries; i++) {
            // The XOR is reduced modulo 100000000 and negated if negative, so ids fall in 0 to
            // 99999999; 0 is skipped as an id.
            pageId = (imageMimeType.hashCode()
                    ^ new Long(System.currentTimeMillis()).hashCode())
                    % 100000000;
            if (pageId < 0) {
                pageId = -pageId;
            }
            if (pageId != 0) {
                String path = fileSystem
                        .getOpenURLForSavedPage(pageId);
                switch (fileSystem.saveFile(icon, path)) {
                case 0:
                    return pageId;
                case 2:
                    return 0;
                }
                // Any result other than 0 or 2 creates the save directory before the next attempt.
                fileSystem.createSavePageDir();
            }
        }
        return 0;
    }
}
