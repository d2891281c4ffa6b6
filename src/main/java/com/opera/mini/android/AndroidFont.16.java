/*
 * Bridges a bytecode VM to the Android host. The invoke callback gets a negative native function
 * number, pops that call's arguments off the VM operand stack, and calls into platform, document,
 * download, drive, font, image, record-store and network objects. It then pushes any result back.
 * Objects cross the boundary as integer references, made by vm.wrapObject and turned back into
 * objects by vm.loadObject. Most shared state sits in static fields that every instance and the VM
 * thread read and write. Each case must pop exactly what the VM pushed, last-pushed first, and
 * push exactly the one result expected, or the operand stack falls out of step.
 */
package com.opera.mini.android;

import android.media.MediaScannerConnection;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.IOUtils;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import unnamed.ClipboardListener;
import unnamed.DebugLog;
import unnamed.FontHost;
import unnamed.NetworkRequest;
import unnamed.RecordStore;
import unnamed.RecordStoreInputStream;
import unnamed.RecordStoreOutputStream;
import unnamed.StreamingRequest;

/**
 * A single class stands in for many roles: font adapter, logical document, download, drive,
 * directory iterator, file and VM callback. The invoke switch casts whatever vm.loadObject returns
 * back to AndroidFont and calls the role-specific method. The static fields are shared by every
 * one of those instances.
 */
public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {
    /**
     * Set by function -334 to the document the VM reports as active; updateMaxImageUsage runs
     * after it changes when an image budget is set.
     */
    public static AndroidFont activeLogicalDocument$43e2880f;
    /**
     * Read by capability query 2 of function -247, which reports it shifted right by 10, so
     * 2097152 is reported as 2048.
     */
    public static long availableMemory;
    /**
     * VM reference to the root paint node set by function -151; function -234 resets it to 0 when
     * the VM restarts.
     */
    public static int basePaintNode;
    public static boolean bootComplete;
    /**
     * Error code reported by function -280; the resource download path sets -3 when storing fails
     * and -2 after the last failed download attempt.
     */
    public static int bootError;
    public static byte[] breamChecksums;
    /**
     * Function -216 sets callbackTime and turns this on together, so the pair always describes one
     * pending timed callback.
     */
    public static boolean callbackEnabled;
    public static int callbackTime;
    /**
     * Used ahead of the "OM-Campaign" application property when non-empty, both when building a
     * logical document (-281) and when answering the "campaign" key (-250).
     */
    public static String campaignHeader;
    public static boolean closeSplashScreen;
    public static String currentLanguage;
    public static int currentProxy;
    /**
     * Set by function -114, which also persists the flag with writeRMS("md").
     */
    public static boolean deleteServerDataOnNextRequest;
    /**
     * Built by function -212 and attached to each new logical document as objects[79] when
     * non-null; an empty input is stored as null rather than as a zero-length array.
     */
    public static byte[] deletedSpeedDials;
    public static boolean disableCookies;
    /**
     * When positive, a change of active document (-334) triggers updateMaxImageUsage; zero or
     * negative skips that call.
     */
    public static int documentMaxImageUsage;
    /**
     * Attached to each new logical document as objects[77] when non-null.
     */
    public static byte[] dynamicContentChecksums;
    public static boolean eulaAgreed;
    /**
     * Reported unchanged by capability query 15 of function -247.
     */
    public static int exitMethod;
    /**
     * Shared file-system helper; the saved-page, predefined-path and MIME-path cases all go
     * through it, and -147 wraps it as VM type 35.
     */
    public static AndroidFont filesys$579d2716;
    /**
     * Its height sets how tall a strip is repainted when the loading stage label changes in
     * function -274.
     */
    public static FontAdapter font;
    public static int fontWidthProgress;
    /**
     * Indexed by function -302 with the document's loaded font, where any index of 6 or more falls
     * back to entry 0, so at least six entries are expected.
     */
    public static FontAdapter[] fonts;
    /**
     * Capability query 1 of -247 returns 0 when this is false, whatever hasPointerMotionEvents
     * says.
     */
    public static boolean hasPointerEvents;
    public static boolean hasPointerMotionEvents;
    public static boolean initialized;
    public static byte[] invalidSpeedDials;
    /**
     * Capability-style flag; when it equals 2 the landing page URL built by -250 gets an extra
     * "&showlink" parameter.
     */
    public static int javaPlatform;
    /**
     * Computed at most once by capability query 22 of -247, then frozen by
     * limitedVideoMemoryAvailableLocked; it only ever moves from false to true there.
     */
    public static boolean limitedVideoMemoryAvailable;
    public static boolean limitedVideoMemoryAvailableLocked;
    /**
     * While false, functions -275 and -274 update boot progress; once true they ignore their
     * arguments, and -275 does not even pop its value. Function -234 sets it back to false on a VM
     * restart.
     */
    public static boolean loaded;
    /**
     * Every logical document created by -281 is appended here, and nothing in this code removes
     * it.
     */
    public static Vector logicalDocuments;
    /**
     * Reference index returned by addReference for the most recently opened native text box
     * (-256).
     */
    public static int nativeTextBox;
    /**
     * Capability query 13 of -247 passes only 0, 1 or 2 through; any other value is reported as 0.
     */
    public static int nativeVirtualKeyboardSupport;
    /**
     * Raised by boot completion (-276) and by a change of the "landscape" setting (-312) so that
     * the host re-reads the screen size.
     */
    public static boolean notifySizeChanged;
    /**
     * Platform facade used for screen, clipboard, native text boxes, browser defaults and font
     * creation; most cases that do not touch a document go through it.
     */
    public static AndroidFont platform$460697d9$42cc1a5b;
    /**
     * Entries produced by userDataImport (-254) and drained one per call, front first, by -255;
     * set to null once drained.
     */
    public static Vector preparedUserData;
    /**
     * Persistent record storage; the downloaded resource is kept in its store named "resource",
     * and the RMS cases map VM store types and ids onto it.
     */
    public static RecordStore recordStorage$5e634575;
    public static byte[] resource;
    /**
     * Counts failed resource downloads; reaching 4 stops retrying, and -279 then reports -1 on
     * every call.
     */
    public static int resourceFailure;
    /**
     * Current resource or update download, polled by -279; null means no download is in flight.
     */
    public static DebugLog resourceRequest$4340c134;
    /**
     * Non-null while an update of the resource is due or being downloaded; the verification in
     * -279 then compares against it instead of the name-based digest.
     */
    public static String resourceUpdateDigest;
    /**
     * Attached to new logical documents as objects[73]; function -211 stores an empty array as
     * null.
     */
    public static byte[] speedDialPushHeader;
    /**
     * Label of the current boot stage, replaced by -274 only after initialization.
     */
    public static String stage;
    /**
     * Each of these two flags causes exactly one download in -278, which clears the flag before
     * starting the request, so a second call does not restart it.
     */
    public static boolean startupDownloadResource;
    public static boolean startupDownloadUpdate;
    public static int startupProgress;
    /**
     * One-shot byte buffer: -200 fills it, -199 hands it to the VM and clears it, and -198 reports
     * whether it is present.
     */
    public static byte[] store;
    public static BreamVM vm;
    /**
     * Set by -234 after it cancels requests and unloads the resource.
     */
    public static boolean vmRestarting;
    /**
     * A value of 0 selects input-method answers 3 or 1 in capability query 6 of -247 depending on
     * pointer support; any other value, including the initial -1, answers 2.
     */
    public static int inputMethodAuto = -1;
    public static int holdLimit = -1;
    public static int expensiveToScaleImages = 1;
    public static int screenPixelDensity = -1;
    /**
     * Used for new logical documents unless the caller asks for quality off, in which case 1 is
     * used; the "imagequality" setting (-312) overwrites it.
     */
    public static int imageQuality = 2;
    public static char passwordMask = '*';
    /**
     * Upper bound on memory-recovery retries; the allocation loops try freeMemoryTries + 1 times,
     * calling freeMemory between attempts, with a deeper pass after the first.
     */
    public static int freeMemoryTries;
    /**
     * Changed only through the "landscape" setting, and only a different value raises
     * notifySizeChanged.
     */
    public static int manualLandscapeSetting;
    /**
     * Replaced by a zeroed array of the same length on VM restart (-234), which drops every stored
     * reference at once.
     */
    public static int[] references;
    /**
     * Network requests keyed by Integer request id; -209 and -205 cancel by key, and -234 cancels
     * all and clears the table.
     */
    public static Hashtable requests;
    /**
     * Cached VM handle for this document, created on first request by -284 so later calls return
     * the same handle instead of wrapping again.
     */
    public int vmRef;
    /**
     * The fields icon, root, name and val$notifyOnChange are what -255 copies into a VM object for
     * one imported user-data entry.
     */
    public byte[] icon;
    public int val$notifyOnChange;
    public String root;
    public String name;
    /**
     * For a logical document, the VM handle made by wrapObject(77, 10, ...) in -281; field 1 of
     * that VM object holds the reference the caller passed.
     */
    public int val$constraints;
    /**
     * Passed as objects[9] to a child logical document created with this one as its parent.
     */
    public Hashtable files_2;

    @Override
    public void invoke(int function) throws Throwable {
        switch (function) {
            case -338:
                // A fixed language tag; nothing is popped.
                vm.apush(vm.newString("en-us"));
                return;
            case -337:
                // The scaling factor comes from the platform's font adapter creator for the popped
                // size setting.
                vm.ipush(platform$460697d9$42cc1a5b.getFontAdapterCreator$103ca454$2bb049b6()
                        .getFontScalingFactor(vm.ipop()));
                return;
            case -336:
                vm.ipush(fontWidthProgress);
                return;
            case -335:
                ((AndroidFont) vm.loadObject(vm.apop()))
                        .updateFormValue(vm.ipop(), vm.loadString(vm.apop()));
                return;
            case -334:
                // The popped reference must wrap an AndroidFont document; a different object type
                // fails the cast.
                activeLogicalDocument$43e2880f = (AndroidFont) vm.loadObject(vm.apop());
                if (documentMaxImageUsage > 0) {
                    // The image budget is recomputed only when one is configured, so the new
                    // active document gets its share.
                    updateMaxImageUsage();
                }
                return;
            case -333:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65()
                        .findTextAreas(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop(), vm.apop()));
                return;
            case -332:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().findLinkAreasNext(vm.apop()));
                return;
            case -331:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .findLinkAreasInit(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -330:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument$17349f65();
                    // The upload path is on top of the stack, above the file name, so it is popped
                    // first but passed second.
                    String uploadPath = vm.loadString(vm.apop());
                    document.setFileForUpload(vm.loadString(vm.apop()), uploadPath);
                    return;
                }
            case -329:
                {
                    // Each download case looks the download up by its sequence number; an unknown
                    // number makes the case a no-op, or a 0 result where one is expected.
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    // No download found reads as 0 bytes of progress rather than as an error.
                    vm.ipush(download == null ? 0 : download.getDownloadByteProgress());
                    return;
                }
            case -328:
                {
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    if (download != null) {
                        download.deleteFile();
                    }
                    return;
                }
            case -327:
                {
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    if (download != null) {
                        download.abort();
                    }
                    return;
                }
            case -326:
                {
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    if (download != null) {
                        download.resume$9b75();
                    }
                    return;
                }
            case -325:
                {
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    if (download != null) {
                        download.pause$9b75();
                    }
                    return;
                }
            case -324:
                {
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    if (download != null) {
                        download.start();
                    }
                    return;
                }
            case -323:
                {
                    AndroidFont download = getDownloadRequest$43afd2a(vm.ipop());
                    if (download != null) {
                        // Reports 1 only for an existing download whose file exists; both "no such
                        // download" and "no file yet" give 0.
                        vm.ipush(download.fileHasBeenCreated() ? 1 : 0);
                        return;
                    }
                    vm.ipush(0);
                    return;
                }
            case -322:
                // The number handed out here identifies the next download, which the download
                // cases later look up.
                vm.ipush(getNextDownloadSeqNumber());
                return;
            case -321:
                {
                    // Arguments are popped in reverse of the constructor order: the start flag is
                    // on top and the URL is deepest.
                    boolean startNow = vm.ipop() != 0;
                    String contentType = vm.loadString(vm.apop());
                    int size = vm.ipop();
                    String fileName = vm.loadString(vm.apop());
                    String url = vm.loadString(vm.apop());
                    // The new download is not kept here; the constructor is relied on to register
                    // it so that getDownloadRequest$43afd2a can find it.
                    new AndroidFont(url, fileName, size, contentType, startNow);
                    return;
                }
            case -320:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument$17349f65();
                    vm.ipush(document.getSize$9b68());
                    return;
                }
            case -319:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument$17349f65();
                    vm.ipush(document.getCacheInfo());
                    return;
                }
            case -318:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument$17349f65();
                    vm.ipush(document.getHttpStatus());
                    return;
                }
            case -317:
                {
                    int status;
                    // Status codes 68 and 79 map to 0; every other status, including unknown ones,
                    // maps to 2.
                    switch (((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                            .getLoadStatus()) {
                        case 68:
                        case 79:
                            status = 0;
                            break;
                        default:
                            status = 2;
                            break;
                    }
                    vm.ipush(status);
                    return;
                }
            case -316:
                {
                    int level;
                    // Security levels 0 and 1 map to 1, 2 to 2 and 3 to 4; anything else falls
                    // back to 1.
                    switch (((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                            .getSecurityLevel()) {
                        case 0:
                        case 1:
                            level = 1;
                            break;
                        case 2:
                            level = 2;
                            break;
                        case 3:
                            level = 4;
                            break;
                        default:
                            level = 1;
                            break;
                    }
                    vm.ipush(level);
                    return;
                }
            case -315:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getMagicY());
                return;
            case -314:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getMagicX());
                return;
            case -313:
                {
                    // y is popped before x because the caller pushed x first.
                    int y = vm.ipop();
                    int x = vm.ipop();
                    vm.apush(vm.wrapObject(28, 1,
                            ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                            .getContextMenuInfo$2e8eca9a(x, y)));
                    return;
                }
            case -312:
                {
                    // Applies one named setting and pushes 1 when the key is recognised, otherwise
                    // 0. A null key is rejected by vm.nonNull before loadString.
                    int value = vm.ipop();
                    int keyRef = vm.apop();
                    vm.nonNull(keyRef);
                    String key = vm.loadString(keyRef);
                    int handled;
                    if ("cookies".equals(key)) {
                        // A value of 0 means cookies are off, so the stored flag is the inverse of
                        // the VM value.
                        disableCookies = value == 0;
                        handled = 1;
                    } else if ("protocol".equals(key)) {
                        // Only 1 selects connection type 1; every other value selects 2, matching
                        // the reverse mapping in -251.
                        setConnectionType(value == 1 ? 1 : 2);
                        handled = 1;
                    } else if ("landscape".equals(key)) {
                        // Size-change notification is raised only when the landscape value
                        // actually changes, so repeating the same setting causes no relayout.
                        if (value != manualLandscapeSetting) {
                            manualLandscapeSetting = value;
                            notifySizeChanged = true;
                        }
                        handled = 1;
                    } else if ("imagequality".equals(key)) {
                        imageQuality = value;
                        handled = 1;
                    } else if ("fullscreen".equals(key)) {
                        boolean fullScreen = value == 1;
                        platform$460697d9$42cc1a5b.setFullScreen(fullScreen);
                        handled = 1;
                    } else {
                        handled = 0;
                    }
                    vm.ipush(handled);
                    return;
                }
            case -311:
                // The caret rectangle is written into the shared 4-int buffer and then wrapped as
                // a VM int array.
                vm.allocateIntBuffer(4);
                ((AndroidFont) vm.loadObject(vm.apop()))
                        .caretGetPositionRect$49667a20(BreamVM.intBuffer);
                vm.apush(vm.wrapIntBuffer());
                return;
            case -310:
                {
                    String autoCompleteField = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument$17349f65().getAutoCompleteField(vm.ipop());
                    // A null auto-complete field is pushed as reference 0, the VM's null.
                    if (autoCompleteField != null) {
                        vm.apush(vm.newString(autoCompleteField));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -309:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .setAutoCompleteValues(vm.apop());
                return;
            case -308:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getSelectItemFlags());
                return;
            case -307:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getSelectItemText());
                return;
            case -306:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().nextSelectItem());
                return;
            case -305:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .getSelectItemsInit(vm.ipop());
                return;
            case -304:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .updateFormValue(vm.ipop(), vm.loadString(vm.apop()));
                return;
            case -303:
                vm.apush(vm.newString(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getFormName(vm.ipop())));
                return;
            case -302:
                {
                    // The first int is discarded.
                    vm.ipop();
                    int loadedFont = ((AndroidFont) vm.loadObject(vm.apop())).getLoadedFont();
                    // Indexes from 6 upward fall back to font 0, so loaded font 7 returns fonts[0]
                    // and loaded font 3 returns fonts[3].
                    int fontIndex = loadedFont >= 6 ? 0 : loadedFont;
                    vm.apush(vm.wrapObject(54, 1, fonts[fontIndex]));
                    return;
                }
            case -301:
                vm.apush(vm.newString(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getFormValue(vm.ipop())));
                return;
            case -300:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getFormFlags(vm.ipop()));
                return;
            case -299:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getInputType(vm.ipop()));
                return;
            case -298:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .pushFormSubmitVariableArray(vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -297:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getNamedLinkTargetY(vm.ipop()));
                return;
            case -296:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getNamedLinkTargetX(vm.ipop()));
                return;
            case -295:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().wrapLinkTarget(vm.ipop()));
                return;
            case -294:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().wrapLinkText(vm.ipop()));
                return;
            case -293:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getLinkType(vm.ipop()));
                return;
            case -292:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .activateContentFold(vm.ipop());
                return;
            case -290:
                ((AndroidFont) vm.loadObject(vm.apop())).stop();
                return;
            case -289:
                ((AndroidFont) vm.loadObject(vm.apop())).updateProgressInfo();
                return;
            case -288:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).allowExternalLinks() ? 1 : 0);
                return;
            case -287:
                // The platform answer is ignored; the VM is always told 1.
                platform$460697d9$42cc1a5b.isDoubleBuffered();
                vm.ipush(1);
                return;
            case -286:
                // Four ints above the document reference are discarded, and the four below it
                // become the visible area, the topmost of them first.
                vm.ipop();
                vm.ipop();
                vm.ipop();
                vm.ipop();
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .setVisibleArea(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -285:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65()
                        .clearImageCache(vm.ipop() != 0);
                return;
            case -284:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument$17349f65();
                    // A zero handle means no wrapper yet; the first wrapper is stored so that the
                    // VM always sees one handle per document.
                    if (document.vmRef == 0) {
                        document.vmRef = vm.wrapObject(78, 1, document);
                    }
                    vm.apush(document.vmRef);
                    return;
                }
            case -283:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop())).getThumbnailData());
                return;
            case -282:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument$17349f65().getBannerHeight());
                return;
            case -281:
                {
                    // create a logical document and start loading it on its own thread
                    Object[] objects = new Object[81];
                    int[] ints = new int[81];
                    // The pop order below mirrors the VM caller's push order in reverse;
                    // reordering any line shifts every later argument into the wrong slot.
                    ints[80] = vm.ipop();
                    ints[14] = platform$460697d9$42cc1a5b.getOBMLFontIndex(vm.ipop());
                    // A popped 0 turns image quality down to 1; any other value uses the current
                    // imageQuality.
                    ints[23] = vm.ipop() == 0 ? 1 : imageQuality;
                    // These two flags are OR-ed into one int: bit value 16 for the first argument
                    // equal to 1, and 1073741824 (1 << 30) for the second.
                    ints[24] |= vm.ipop() == 1 ? 16 : 0;
                    ints[24] |= vm.ipop() == 1 ? 1073741824 : 0;
                    // A popped 1 stores 115 and anything else stores 100.
                    ints[21] = vm.ipop() == 1 ? 115 : 100;
                    ints[56] = vm.ipop();
                    int stringRef = vm.apop();
                    // Optional strings stay null in their slots when the VM passes reference 0.
                    if (stringRef != 0) {
                        objects[27] = vm.loadString(stringRef);
                    }
                    ints[20] = vm.ipop();
                    ints[19] = vm.ipop();
                    stringRef = vm.apop();
                    if (stringRef != 0) {
                        objects[42] = vm.loadString(stringRef);
                    }
                    stringRef = vm.apop();
                    if (stringRef != 0) {
                        objects[38] = vm.loadString(stringRef);
                    }
                    // Unlike the optional strings above, this string is loaded without a null
                    // check.
                    objects[53] = vm.loadString(vm.apop());
                    if (dynamicContentChecksums != null) {
                        objects[77] = dynamicContentChecksums;
                    }
                    if (speedDialPushHeader != null) {
                        objects[73] = speedDialPushHeader;
                    }
                    if (deletedSpeedDials != null) {
                        objects[79] = deletedSpeedDials;
                    }
                    String campaign = campaignHeader;
                    // A missing or empty campaign header falls back to the application property;
                    // the slot is filled only when one of the two yields a non-empty value.
                    if (campaign == null || campaign.equals("")) {
                        campaign = platform$460697d9$42cc1a5b.getApplicationProperty("OM-Campaign");
                    }
                    if (campaign != null && !campaign.equals("")) {
                        objects[78] = campaign;
                    }
                    String resolution = getMatchingResolution();
                    // The matched resolution name becomes a code: qqvga 5, hqvga 4, qvga 1, hvga
                    // 2, vga 3, and any other name 0.
                    ints[76] = resolution.equals("qqvga") ? 5
                            : resolution.equals("hqvga") ? 4
                            : resolution.equals("qvga") ? 1
                            : resolution.equals("hvga") ? 2 : resolution.equals("vga") ? 3 : 0;
                    ints[15] = vm.ipop();
                    int parentRef = vm.apop();
                    AndroidFont previousDocument;
                    // With a parent, the new document gets the parent's last loaded document id
                    // and file table and is chained after that document; without one, both slots
                    // stay at their defaults.
                    if (parentRef != 0) {
                        AndroidFont parent = (AndroidFont) vm.loadObject(parentRef);
                        AndroidFont lastDocument = parent.getLastLoadedDocument$17349f65();
                        if (lastDocument != null) {
                            ints[62] = lastDocument.getDocumentId();
                        }
                        objects[9] = parent.files_2;
                        previousDocument = lastDocument;
                    } else {
                        previousDocument = null;
                    }
                    AndroidFont logicalDocument = new AndroidFont(this, objects, ints, previousDocument, 0, 0);
                    logicalDocuments.addElement(logicalDocument);
                    // The wrapped VM object has 10 fields; field 1 gets the reference popped next.
                    logicalDocument.val$constraints = vm.wrapObject(77, 10, logicalDocument);
                    // The popped reference is parked in vm.o1 while checkHeap runs, and
                    // vm.putField reads it back from there, so the reference is kept in a VM
                    // register during the heap check.
                    vm.o1 = vm.apop();
                    vm.checkHeap();
                    vm.putField(logicalDocument.val$constraints, 1, vm.o1);
                    // Clearing o1 drops the temporary hold once the field owns the reference.
                    vm.o1 = 0;
                    // Loading happens on its own thread; the handle is pushed at once, without
                    // waiting for it.
                    new Thread(logicalDocument).start();
                    vm.apush(logicalDocument.val$constraints);
                    return;
                }
            case -280:
                vm.ipush(bootError);
                return;
            case -279:
                {
                    // report resource download progress and store the resource once verified
                    if (resourceFailure >= 4) {
                        vm.ipush(-1);
                        return;
                    }
                    if (resourceRequest$4340c134 != null) {
                        int contentLength = resourceRequest$4340c134.contentLength;
                        boolean failed;
                        // An unknown length (-1) counts as a failed attempt, not as a download
                        // still in progress.
                        if (contentLength != -1) {
                            if (contentLength == 0) {
                                vm.ipush(0);
                                return;
                            }
                            // Progress is capped at 99 until the data has been verified and
                            // stored, so 2000 of 2000 bytes still reports 99 here; 500 of 2000
                            // reports 25.
                            int percent = Math.min(resourceRequest$4340c134.bytesReceived * 100 / contentLength, 99);
                            byte[] data = resourceRequest$4340c134.data;
                            // No data yet means the body is still arriving.
                            if (data == null) {
                                vm.ipush(percent);
                                return;
                            }
                            String resourceName = getMatchingResourceName();
                            String expectedDigest;
                            // An update is verified against its own digest; a first install is
                            // verified against the digest listed for the matching resource name.
                            if (resourceUpdateDigest != null) {
                                expectedDigest = resourceUpdateDigest;
                            } else {
                                expectedDigest = getResourceDigest(resourceName);
                            }
                            // A 32-byte digest of the whole body is formed and compared, as a hex
                            // string, with the expected digest; any mismatch counts as a failure.
                            AndroidFont digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0);
                            digest.update$1cf967a5(data, 0, data.length);
                            byte[] hash = new byte[32];
                            digest.doFinal$49634b87(hash);
                            if (byteArrayToHexString$55a39fc4(hash, hash.length).equals(expectedDigest)) {
                                try {
                                    // A first install appends five records in order: data,
                                    // resource name, digest and two empty records. Index 4 and
                                    // index 5 then exist for later updates to overwrite.
                                    if (resourceUpdateDigest == null) {
                                        byte[] empty = new byte[0];
                                        recordStorage$5e634575.addRecord("resource", data);
                                        recordStorage$5e634575.addRecord("resource", resourceName.getBytes());
                                        recordStorage$5e634575.addRecord("resource", expectedDigest.getBytes());
                                        recordStorage$5e634575.addRecord("resource", empty);
                                        recordStorage$5e634575.addRecord("resource", empty);
                                        // The download itself may announce an update digest; if it
                                        // does, another download is scheduled for startup.
                                        resourceUpdateDigest = resourceRequest$4340c134.updateDigest;
                                        startupDownloadUpdate = resourceUpdateDigest != null;
                                    } else {
                                        boolean alreadyStored = false;
                                        try {
                                            // Record 5 holds the digest of the update already
                                            // stored; a match means the update is already in
                                            // place, so nothing is written and 0 is pushed.
                                            alreadyStored = new String(recordStorage$5e634575.getRecord("resource", 5))
                                                    .equals(resourceUpdateDigest);
                                        } catch (IOException e) {
                                            // An unreadable record 5 is taken to mean the two
                                            // update slots are missing, so two empty records are
                                            // appended to create them before the setRecord calls
                                            // below.
                                            byte[] empty = new byte[0];
                                            recordStorage$5e634575.addRecord("resource", empty);
                                            recordStorage$5e634575.addRecord("resource", empty);
                                        }
                                        if (alreadyStored) {
                                            resourceUpdateDigest = null;
                                            resource = null;
                                            resourceRequest$4340c134 = null;
                                            vm.ipush(0);
                                            return;
                                        }
                                        recordStorage$5e634575.setRecord("resource", 4, data);
                                        recordStorage$5e634575.setRecord("resource", 5, expectedDigest.getBytes());
                                    }
                                } catch (IOException e) {
                                    // A storage failure is fatal for this boot: error -3, no
                                    // retry, and -1 pushed.
                                    bootError = -3;
                                    resourceRequest$4340c134 = null;
                                    vm.ipush(-1);
                                    return;
                                }
                                resource = null;
                                failed = false;
                            } else {
                                failed = true;
                            }
                        } else {
                            failed = true;
                        }
                        if (failed) {
                            // A failed attempt discards the whole "resource" store and, while
                            // fewer than four failures have been counted, starts a fresh download
                            // and reports 0.
                            recordStorage$5e634575.deleteRecordStore("resource");
                            if (++resourceFailure < 4) {
                                resourceRequest$4340c134 = new DebugLog(getResourceServer(), getMatchingResourceDigest());
                                resourceRequest$4340c134.start();
                                vm.ipush(0);
                                return;
                            }
                            // The fourth failure gives up with boot error -2.
                            bootError = -2;
                            resourceRequest$4340c134 = null;
                            vm.ipush(-1);
                            return;
                        }
                        // Success clears the request so that the next call takes the "nothing
                        // pending" branch and reports 100.
                        resourceRequest$4340c134 = null;
                    }
                    vm.ipush(100);
                    return;
                }
            case -278:
                // The cached resource bytes are dropped before any download starts; the full
                // resource download takes priority over the update, and only one of them starts
                // per call.
                resource = null;
                if (startupDownloadResource) {
                    startupDownloadResource = false;
                    resourceRequest$4340c134 = new DebugLog(getResourceServer(), getMatchingResourceDigest());
                    resourceRequest$4340c134.start();
                    vm.ipush(startupProgress);
                    return;
                }
                if (startupDownloadUpdate) {
                    startupDownloadUpdate = false;
                    resourceRequest$4340c134 = new DebugLog(getResourceServer(), resourceUpdateDigest);
                    resourceRequest$4340c134.start();
                    vm.ipush(startupProgress);
                    return;
                }
                vm.ipush(0);
                return;
            case -277:
                closeSplashScreen = true;
                return;
            case -276:
                notifySizeChanged = true;
                bootComplete = true;
                return;
            case -275:
                if (!loaded) {
                    // Boot progress is only updated before loading finishes; afterwards the popped
                    // value is not read at all.
                    setProgress$13462e(vm.ipop());
                }
                return;
            case -274:
                if (!loaded) {
                    int progress = vm.ipop();
                    // The pops happen only while loading, so after loading the three arguments
                    // stay unread on the stack.
                    int stageIndex = vm.ipop();
                    int labelRef = vm.apop();
                    setStageProgress(stageIndex, progress);
                    if (labelRef != 0) {
                        String label = vm.loadString(labelRef);
                        if (initialized) {
                            stage = label;
                            // Only the label strip is repainted: full width, one font height tall,
                            // at getLabelY.
                            platform$460697d9$42cc1a5b.repaint(0, getLabelY(),
                                    platform$460697d9$42cc1a5b.getWidth(), font.getHeight());
                        }
                        return;
                    }
                }
                return;
            case -273:
                vm.ipush(platform$460697d9$42cc1a5b.getClipboardAdapter$69acaa67$1500b7b1().hasText()
                        ? 1 : 0);
                return;
            case -272:
                vm.apush(vm.newString(platform$460697d9$42cc1a5b.getClipboardAdapter$69acaa67$1500b7b1()
                        .getText()));
                return;
            case -271:
                {
                    int textRef = vm.apop();
                    platform$460697d9$42cc1a5b.getClipboardAdapter$69acaa67$1500b7b1()
                            .placeText(vm.loadString(textRef));
                    return;
                }
            case -270:
                vm.ipush(0);
                return;
            case -269:
                vm.ipush(platform$460697d9$42cc1a5b.getNativeVirtualKeyboardHeight());
                return;
            case -268:
                return;
            case -267:
                vm.ipop();
                return;
            case -263:
                vm.ipush(passwordMask);
                return;
            case -262:
                platform$460697d9$42cc1a5b.nativeTextBoxSupportsFullscreenOnly();
                // -1 tells the VM that the input method covers the browser; 0 means it does not.
                if (platform$460697d9$42cc1a5b.IMECoversBrowser() != 0) {
                    vm.ipush(-1);
                    return;
                }
                vm.ipush(0);
                return;
            case -261:
                // The platform answer is ignored and 1 is always reported.
                platform$460697d9$42cc1a5b.nativeTextBoxSupportsNotifyOnChange();
                vm.ipush(1);
                return;
            case -260:
                {
                    Object textBox = vm.loadObject(vm.apop());
                    boolean enabled = vm.ipop() != 0;
                    String text = vm.loadString(vm.apop());
                    platform$460697d9$42cc1a5b.autoCompleteNativeTextBox(textBox, text, enabled);
                    return;
                }
            case -259:
                {
                    Object textBox = vm.loadObject(vm.apop());
                    platform$460697d9$42cc1a5b.closeNativeTextBox(textBox);
                    return;
                }
            case -258:
                {
                    Object textBox = vm.loadObject(vm.apop());
                    boolean offscreen = vm.ipop() != 0;
                    int offsetY = vm.ipop();
                    int offsetX = vm.ipop();
                    int height = vm.ipop();
                    int width = vm.ipop();
                    int y = vm.ipop();
                    int x = vm.ipop();
                    // An offscreen box is moved to y = -1000 so that it is off the visible screen
                    // while keeping its size.
                    platform$460697d9$42cc1a5b.moveNativeTextBox(textBox, x, offscreen ? -1000 : y, width, height,
                            offsetX, offsetY);
                    return;
                }
            case -257:
                {
                    String nativeTextBoxString = platform$460697d9$42cc1a5b
                            .getNativeTextBoxString(vm.loadObject(vm.apop()));
                    if (nativeTextBoxString != null) {
                        vm.apush(vm.newString(nativeTextBoxString));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -256:
                {
                    // Twenty arguments are popped in reverse of openNativeTextBox's parameter
                    // order. The optional font may be 0, which gives a null font adapter.
                    boolean offscreen = vm.ipop() != 0;
                    int notifyFlags = vm.ipop();
                    int caretPosition = vm.ipop();
                    int maxLength = vm.ipop();
                    int fontRef = vm.apop();
                    FontAdapter textFont = (FontAdapter) (fontRef != 0 ? vm.loadObject(fontRef) : null);
                    int selectionColor = vm.ipop();
                    int borderColor = vm.ipop();
                    int backgroundColor = vm.ipop();
                    int textColor = vm.ipop();
                    int height = vm.ipop();
                    int width = vm.ipop();
                    int y = vm.ipop();
                    int x = vm.ipop();
                    int inputType = vm.ipop();
                    int ownerRef = vm.apop();
                    String text = vm.loadString(vm.apop());
                    String title = vm.loadString(vm.apop());
                    int constraints = vm.ipop();
                    String inputMode = vm.loadString(vm.apop());
                    String label = vm.loadString(vm.apop());
                    // As in -258, an offscreen request opens the box at y = -1000.
                    Object textBox = platform$460697d9$42cc1a5b.openNativeTextBox(inputType, ownerRef, text, title,
                            constraints, inputMode, label, x, offscreen ? -1000 : y, width, height, textColor,
                            backgroundColor, borderColor, selectionColor, textFont, maxLength, caretPosition,
                            notifyFlags);
                    int wrapped = vm.wrapObject(71, 1, textBox);
                    // The box is both registered through addReference, whose index is kept in
                    // nativeTextBox, and returned to the VM as its wrapped handle.
                    nativeTextBox = addReference(wrapped);
                    vm.apush(wrapped);
                    return;
                }
            case -255:
                // The target VM object stays in o1 while several newString and newByteArray
                // allocations run, and is read back from o1 for each field write.
                vm.o1 = vm.apop();
                if (preparedUserData != null && preparedUserData.size() > 0) {
                    AndroidFont entry = (AndroidFont) preparedUserData.elementAt(0);
                    preparedUserData.removeElementAt(0);
                    int rootRef = vm.newString(entry.root);
                    vm.aputField(vm.o1, 0, rootRef);
                    int nameRef = vm.newString(entry.name);
                    vm.aputField(vm.o1, 1, nameRef);
                    int iconRef = vm.newByteArray(entry.icon);
                    vm.aputField(vm.o1, 2, iconRef);
                    vm.iputField(vm.o1, 3, entry.val$notifyOnChange);
                    // 1 means the entry was written and more remain. Writing the last entry falls
                    // through, clears the list and pushes 0, so the caller must also use the
                    // fields written in that final call.
                    if (preparedUserData.size() > 0) {
                        vm.o1 = 0;
                        vm.ipush(1);
                        return;
                    }
                }
                // An empty or missing list pushes 0 without touching the target object.
                preparedUserData = null;
                vm.o1 = 0;
                vm.ipush(0);
                return;
            case -254:
                preparedUserData = platform$460697d9$42cc1a5b.userDataImport(vm.ipop());
                // A null import is reported as 0 entries, the same as an empty one.
                if (preparedUserData == null) {
                    vm.ipush(0);
                    return;
                }
                vm.ipush(preparedUserData.size());
                return;
            case -253:
                vm.ipop();
                return;
            case -252:
                // The platform answer is ignored and 0 is always pushed.
                platform$460697d9$42cc1a5b.userDataExists(vm.ipop());
                vm.ipush(0);
                return;
            case -251:
                {
                    int keyRef = vm.apop();
                    if ("Browser.Web.Protocol".equals(vm.loadString(keyRef))) {
                        // Connection type 2 is reported as 0 and anything else as 1, the inverse
                        // of the mapping in -312.
                        vm.ipush(getConnectionType() == 2 ? 0 : 1);
                        return;
                    }
                    vm.ipush(0);
                    return;
                }
            case -250:
                {
                    int keyRef = vm.apop();
                    String key = vm.loadString(keyRef);
                    if (key.equals("com.opera.mini.landingpageurl")) {
                        String proxy = getCurrentProxy();
                        int hostStart = proxy.indexOf("://") + 3;
                        int hostEnd = proxy.indexOf(58, hostStart);
                        if (hostStart >= 3 && hostEnd >= 0) {
                            String host = proxy.substring(hostStart, hostEnd);
                            StringBuffer buffer = new StringBuffer();
                            // The landing page URL keeps the proxy host and adds the current
                            // locale.
                            buffer.append("http://").append(host).append("/hrandom/connected?l=").append(getLocale())
                                    .append("&b=acme");
                            if (javaPlatform == 2) {
                                buffer.append("&showlink");
                            }
                            vm.apush(vm.newString(buffer.toString()));
                            return;
                        }
                        // A proxy without both markers gives null instead of a URL.
                        vm.apush(0);
                        return;
                    }
                    if (key.equals("campaign")) {
                        String campaign = campaignHeader;
                        if (campaign == null || campaign.equals("")) {
                            campaign = platform$460697d9$42cc1a5b.getApplicationProperty("OM-Campaign");
                        }
                        vm.apush(campaign != null && !campaign.equals("")
                                ? vm.newString(campaign) : 0);
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -249:
                {
                    int keyRef = vm.apop();
                    String key = vm.loadString(keyRef);
                    // Only "Browser.Web.Protocol" is reported as a known key.
                    vm.ipush("Browser.Web.Protocol".equals(key) ? 1 : 0);
                    return;
                }
            case -248:
                {
                    int keyRef = vm.apop();
                    vm.loadString(keyRef);
                    vm.ipush(0);
                    return;
                }
            case -247:
                switch (vm.ipop()) {
                    case 1:
                        if (hasPointerEvents) {
                            // Pointer support is reported as 3, or 7 when motion events are also
                            // available; no pointer gives 0.
                            vm.ipush(hasPointerMotionEvents ? 7 : 3);
                            return;
                        }
                        vm.ipush(0);
                        return;
                    case 2:
                        // Free memory in units of 1024 bytes.
                        vm.ipush((int) (availableMemory >> 10));
                        return;
                    case 3:
                        vm.ipush(platform$460697d9$42cc1a5b.getPhysicalKeysInfo());
                        return;
                    case 5:
                        vm.ipush(platform$460697d9$42cc1a5b.getDefaultFontSizeSetting());
                        return;
                    case 6:
                        // The answer is 3 when automatic input is off and there is no pointer, 2
                        // when automatic input is on, and 1 when it is off but a pointer exists.
                        if (inputMethodAuto == 0 && !hasPointerEvents) {
                            vm.ipush(3);
                            return;
                        }
                        if (inputMethodAuto != 0) {
                            vm.ipush(2);
                            return;
                        }
                        vm.ipush(1);
                        return;
                    case 9:
                        vm.ipush(1);
                        return;
                    case 11:
                        vm.ipush(platform$460697d9$42cc1a5b.getScreenRotationSupport());
                        return;
                    case 12:
                        vm.ipush(holdLimit);
                        return;
                    case 13:
                        // Only 0, 1 and 2 pass through; anything else becomes 0.
                        switch (nativeVirtualKeyboardSupport) {
                            case 0:
                            case 1:
                            case 2:
                                vm.ipush(nativeVirtualKeyboardSupport);
                                return;
                            default:
                                vm.ipush(0);
                                return;
                        }
                    case 14:
                        vm.ipush(screenPixelDensity);
                        return;
                    case 15:
                        vm.ipush(exitMethod);
                        return;
                    case 16:
                        vm.ipush(0);
                        return;
                    case 17:
                        vm.ipush(platform$460697d9$42cc1a5b.getNewlineCharacter());
                        return;
                    case 18:
                        vm.ipush(0);
                        return;
                    case 19:
                        platform$460697d9$42cc1a5b.hasCopyArea();
                        vm.ipush(0);
                        return;
                    case 20:
                        vm.ipush(platform$460697d9$42cc1a5b.getSupportedFontSizeSettings());
                        return;
                    case 21:
                        vm.ipush(expensiveToScaleImages);
                        return;
                    case 22:
                        // Computed only on the first query. The resource's "resolution" attribute
                        // is used, and "ri" defers to the screen-matched resolution; hqvga or
                        // qqvga sets the flag, and the lock keeps the answer fixed afterwards.
                        if (!limitedVideoMemoryAvailableLocked) {
                            String resolution = getResourceAttribute("resolution");
                            if ("ri".equals(resolution)) {
                                resolution = getMatchingResolution();
                            }
                            if ("hqvga".equals(resolution) || "qqvga".equals(resolution)) {
                                limitedVideoMemoryAvailable = true;
                            }
                            limitedVideoMemoryAvailableLocked = true;
                        }
                        vm.ipush(limitedVideoMemoryAvailable ? 1 : 0);
                        return;
                    case 23:
                        vm.ipush(platform$460697d9$42cc1a5b.isSetAsDefaultBrowserSupported() ? 1 : 0);
                        return;
                    case 24:
                        platform$460697d9$42cc1a5b.hasTimedPointerEvents();
                        vm.ipush(1);
                        return;
                    // Unknown capability ids answer -1.
                    default:
                        vm.ipush(-1);
                        return;
                }
            case -246:
                {
                    int callbackRef = vm.apop();
                    int urlsRef = vm.apop();
                    // The URL array is loaded into BreamVM.intBuffer as string references, which
                    // are then turned into Java strings one by one.
                    String[] urls = new String[vm.getNativeArraySize(urlsRef)];
                    vm.loadArrayData(urlsRef, urls.length);
                    for (int index = 0; index < urls.length; index++) {
                        urls[index] = vm.loadString(BreamVM.intBuffer[index]);
                    }
                    new DebugLog(urls, callbackRef).start();
                    return;
                }
            case -245:
                vm.apush(vm.newString("http://localhost:3000"));
                return;
            case -244:
                vm.ipush(0);
                return;
            case -243:
                // The pointer time is truncated to an int for the VM.
                vm.ipush((int) platform$460697d9$42cc1a5b.getLatestPointerEventTime());
                return;
            case -242:
                vm.ipush(platform$460697d9$42cc1a5b.isDefaultBrowser() ? 1 : 0);
                return;
            case -241:
                {
                    boolean makeDefault = vm.ipop() != 0;
                    platform$460697d9$42cc1a5b.setAsDefaultBrowser(makeDefault);
                    return;
                }
            case -238:
                platform$460697d9$42cc1a5b.useLandscapeSoftkeys();
                vm.ipush(1);
                return;
            case -237:
                vm.apush(0);
                return;
            case -236:
                eulaAgreed = true;
                closeCurrentSocketMaster();
                return;
            case -235:
                vm.ipop();
                return;
            case -234:
                {
                    // restart the VM: cancel all requests and drop references
                    references = new int[references.length];
                    Enumeration enumeration = requests.elements();
                    while (enumeration.hasMoreElements()) {
                        ((NetworkRequest) enumeration.nextElement()).cancel();
                    }
                    requests.clear();
                    basePaintNode = 0;
                    loaded = false;
                    platform$460697d9$42cc1a5b.repaint();
                    vmRestarting = true;
                    unloadResource();
                    return;
                }
            case -233:
                // Free heap bytes truncated to int.
                vm.ipush((int) Runtime.getRuntime().freeMemory());
                return;
            case -229:
                freeMemory(false);
                return;
            case -228:
                heapFull();
                // heapFull runs before the platform collection is requested.
                platform$460697d9$42cc1a5b.gc();
                return;
            case -225:
                platform$460697d9$42cc1a5b.minimize();
                return;
            case -224:
                platform$460697d9$42cc1a5b.setExitStatus(true);
                // The exit status is set before the throw, which unwinds the interpreter loop out
                // of invoke.
                throw new Throwable("exiting");
            case -223:
                // The tick is truncated to an int.
                vm.ipush((int) getCurrentTick());
                return;
            case -222:
                // The chosen language is stored as given and accepted with 1.
                currentLanguage = vm.loadString(vm.apop());
                vm.ipush(1);
                return;
            case -221:
                vm.apush(vm.newString(getLanguage()));
                return;
            case -220:
                setLocale(vm.loadString(vm.apop()));
                vm.ipush(1);
                return;
            case -219:
                vm.apush(vm.newString(getLocale()));
                return;
            case -218:
                {
                    TimeZone zone = TimeZone.getDefault();
                    Calendar calendar = Calendar.getInstance(zone);
                    // The offset is taken for the current date at midnight, using Calendar fields
                    // 1 (YEAR), 2 (MONTH), 5 (DAY_OF_MONTH) and 7 (DAY_OF_WEEK). It includes
                    // daylight saving in force on that date, in milliseconds, wrapped as a VM
                    // long.
                    vm.apush(vm.wrapLong(zone.getOffset(1, calendar.get(1), calendar.get(2),
                            calendar.get(5), calendar.get(7), 0)));
                    return;
                }
            case -217:
                vm.apush(vm.wrapLong(System.currentTimeMillis()));
                return;
            case -216:
                // Stores the delay and enables the timed callback in one step.
                callbackTime = vm.ipop();
                callbackEnabled = true;
                return;
            case -215:
                {
                    // decode base64; an invalid character yields null
                    String encoded = vm.loadString(vm.apop());
                    // Each group of 4 characters gives at most 3 bytes, so the buffer holds
                    // length*3/4 bytes. For 4 input characters that is 3 bytes.
                    byte[] buffer = new byte[encoded.length() * 3 >> 2];
                    int bits = 0;
                    int position = 0;
                    int outLength = 0;
                    int bitCount = 0;
                    boolean invalid = false;
                    // Decoding stops at the first '=' without reading further, while any character
                    // outside the alphabet sets invalid and makes the result null.
                    while (position < encoded.length()) {
                        char ch = encoded.charAt(position);
                        int value;
                        if (ch >= 'A' && ch <= 'Z') {
                            value = ch - 65;
                        } else if (ch >= 'a' && ch <= 'z') {
                            value = ch - 97 + 26;
                        } else if (ch >= '0' && ch <= '9') {
                            value = ch - 48 + 52;
                        } else if (ch == '+') {
                            value = 62;
                        } else if (ch == '/') {
                            value = 63;
                        } else if (ch == '=') {
                            break;
                        } else {
                            invalid = true;
                            break;
                        }
                        // Six bits are appended per character. Once 8 or more are held, the top 8
                        // are written out and the remainder kept. Example: values 16 and 16 give
                        // bits 1040 and bitCount 12; byte 1040 >> 4 = 65; remaining 65 << 4 ^ 1040
                        // = 0, leaving 4 bits.
                        bits = bits << 6 | value;
                        bitCount += 6;
                        if (bitCount >= 8) {
                            buffer[outLength] = (byte) (bits >> bitCount - 8);
                            int remaining = buffer[outLength] << bitCount - 8 ^ bits;
                            bitCount -= 8;
                            bits = remaining;
                            outLength++;
                        }
                        position++;
                    }
                    byte[] decoded = null;
                    if (!invalid) {
                        // When the output fills the buffer exactly it is used as is; otherwise it
                        // is trimmed to outLength bytes. With "QQ==" one byte is produced out of a
                        // 3-byte buffer.
                        if (outLength == buffer.length) {
                            decoded = buffer;
                        } else {
                            decoded = new byte[outLength];
                            System.arraycopy(buffer, 0, decoded, 0, outLength);
                        }
                    }
                    // An invalid input gives null.
                    vm.apush(vm.newByteArray(decoded));
                    return;
                }
            case -214:
                {
                    // encode base64
                    int arrayRef = vm.apop();
                    int length = vm.ipop();
                    // The third int gives the start offset in the VM array; bytes from there are
                    // copied to vm.bytePage from index 0.
                    vm.loadByteArrayData(arrayRef, vm.ipop(), length, true);
                    byte[] bytePage = vm.bytePage;
                    // Characters needed for length bytes before padding: 1 byte gives 2 characters
                    // plus 2 '=', 2 bytes give 3 plus 1, 3 bytes give 4 with none.
                    int charCount = ((length << 2) + 2) / 3;
                    int padding = (4 - charCount % 4) % 4;
                    byte[] output = new byte[charCount + padding];
                    for (int charIndex = 0; charIndex < charCount; charIndex++) {
                        int sextet = 0;
                        // Each output character takes 6 consecutive bits, most significant first,
                        // from bit index charIndex*6. Bits past the last byte read as 0, which
                        // fills the final partial sextet.
                        for (int bit = 0; bit < 6; bit++) {
                            int shifted = sextet << 1;
                            int bitIndex = charIndex * 6 + bit;
                            byte value = 0;
                            if (bitIndex >> 3 < length) {
                                value = bytePage[bitIndex >> 3];
                            }
                            // The & 1 keeps only the selected bit, so the sign extension of a
                            // negative byte does not leak into the sextet.
                            sextet = shifted | value >> 7 - bitIndex % 8 & 1;
                        }
                        // Sextets 0..25 map to 'A'..'Z', 26..51 to 'a'..'z', 52..61 to '0'..'9',
                        // 62 to '+' and 63 to '/'.
                        output[charIndex] = (byte) (sextet < 26 ? (char) (sextet + 65)
                                : sextet < 52 ? (char) (sextet - 26 + 97)
                                : sextet < 62 ? (char) (sextet - 52 + 48) : sextet == 62 ? '+' : '/');
                    }
                    for (int padIndex = 0; padIndex < padding; padIndex++) {
                        // Padding uses '=' (61) to reach a multiple of 4 characters.
                        output[charCount + padIndex] = 61;
                    }
                    vm.apush(vm.newString(new String(output)));
                    return;
                }
            case -213:
                {
                    // replace every occurrence of the search strings with their replacements
                    int replacementsRef = vm.apop();
                    // The replacement array's length sets how many pairs are used, so the search
                    // array must have at least that many entries.
                    int count = vm.getNativeArraySize(replacementsRef);
                    String[] replacements = new String[count];
                    vm.loadArrayData(replacementsRef, count);
                    for (int index = 0; index < count; index++) {
                        replacements[index] = vm.loadString(BreamVM.intBuffer[index]);
                    }
                    int searchesRef = vm.apop();
                    String[] searches = new String[count];
                    vm.loadArrayData(searchesRef, count);
                    for (int index = 0; index < count; index++) {
                        searches[index] = vm.loadString(BreamVM.intBuffer[index]);
                    }
                    String text = vm.loadString(vm.apop());
                    StringBuffer buffer = new StringBuffer(text.length());
                    int position = 0;
                    while (position < text.length()) {
                        int index = 0;
                        int next;
                        boolean replaced;
                        // At each position the pairs are tried in array order and the first search
                        // string found there wins; its replacement is appended and the scan skips
                        // past the match. Example: "abc" with "b" to "X" gives "aXc".
                        while (true) {
                            if (index >= count) {
                                next = position;
                                replaced = false;
                                break;
                            }
                            if (text.startsWith(searches[index], position)) {
                                buffer.append(replacements[index]);
                                next = position + searches[index].length();
                                replaced = true;
                                break;
                            }
                            index++;
                        }
                        // With no match, the single character is copied and the scan moves on by
                        // one.
                        if (!replaced) {
                            position = next + 1;
                            buffer.append(text.charAt(next));
                        } else {
                            position = next;
                        }
                    }
                    vm.apush(vm.newString(buffer.toString()));
                    return;
                }
            case -212:
                {
                    if (invalidSpeedDials == null) {
                        // Without invalid entries the VM array is stored as is, and an empty one
                        // becomes null.
                        deletedSpeedDials = vm.copyByteArray(vm.apop());
                        if (deletedSpeedDials.length == 0) {
                            deletedSpeedDials = null;
                        }
                        return;
                    }
                    int arrayRef = vm.apop();
                    int size = vm.getNativeByteArraySize(arrayRef);
                    vm.loadByteArrayData(arrayRef, 0, size, true);
                    // The VM bytes come first, then the invalid entries, and byte 0 is overwritten
                    // with (total length - 1) >> 2. A 5-byte VM array plus 8 invalid bytes gives
                    // 13 bytes, and byte 0 becomes 3.
                    deletedSpeedDials = new byte[invalidSpeedDials.length + size];
                    System.arraycopy(vm.bytePage, 0, deletedSpeedDials, 0, size);
                    System.arraycopy(invalidSpeedDials, 0, deletedSpeedDials, size,
                            invalidSpeedDials.length);
                    deletedSpeedDials[0] = (byte) (deletedSpeedDials.length - 1 >> 2);
                    return;
                }
            case -211:
                speedDialPushHeader = vm.copyByteArray(vm.apop());
                if (speedDialPushHeader.length == 0) {
                    speedDialPushHeader = null;
                }
                return;
            case -210:
                breamChecksums = vm.copyByteArray(vm.apop());
                // The header is rebuilt right after the checksums change, so later requests carry
                // the new values.
                updateChecksumHeader();
                return;
            case -209:
            case -205:
                {
                    // Both functions cancel the request registered under the popped id; an unknown
                    // id does nothing.
                    Integer key = new Integer(vm.ipop());
                    NetworkRequest request = (NetworkRequest) requests.get(key);
                    if (request != null) {
                        request.cancel();
                    }
                    return;
                }
            case -208:
                {
                    int callbackRef = vm.apop();
                    int contextRef = vm.apop();
                    String url = vm.loadString(vm.apop());
                    DebugLog request = new DebugLog(url, callbackRef, contextRef);
                    request.start();
                    // The new request's id is returned so that the VM can later cancel it with
                    // -209 or -205.
                    vm.ipush(request.requestId);
                    return;
                }
            case -207:
                vm.ipush(1);
                return;
            case -206:
                enableConnectionTest(0);
                return;
            case -204:
                {
                    int callbackRef = vm.apop();
                    boolean background = vm.ipop() != 0;
                    int headersRef = vm.apop();
                    // Optional header and content-type strings may be 0 and are then passed as
                    // null.
                    String headers = headersRef != 0 ? vm.loadString(headersRef) : null;
                    int contentTypeRef = vm.apop();
                    String contentType = contentTypeRef != 0 ? vm.loadString(contentTypeRef) : null;
                    int bodyRef = vm.apop();
                    String url = vm.loadString(vm.apop());
                    // This string is loaded and discarded; it does not reach the request.
                    vm.loadString(vm.apop());
                    StreamingRequest request = new StreamingRequest(url, callbackRef, bodyRef, contentType, background,
                            headers);
                    request.start();
                    vm.ipush(request.requestId);
                    return;
                }
            case -203:
                {
                    int callbackRef = vm.apop();
                    boolean background = vm.ipop() != 0;
                    int contentTypeRef = vm.apop();
                    String contentType = contentTypeRef != 0 ? vm.loadString(contentTypeRef) : null;
                    int bodyRef = vm.apop();
                    String url = vm.loadString(vm.apop());
                    // As in -204, this string is loaded and not used.
                    vm.loadString(vm.apop());
                    StreamingRequest request = new StreamingRequest(url, callbackRef, bodyRef, contentType, background);
                    request.start();
                    vm.ipush(request.requestId);
                    return;
                }
            case -202:
                // The check looks at the literal itself, which begins with "$", so this case
                // always pushes null.
                if (!"${link.server}".startsWith("$")) {
                    vm.apush(vm.newString("${link.server}"));
                    return;
                }
                vm.apush(0);
                return;
            case -201:
                vm.loadString(vm.apop());
                vm.ipush(1);
                return;
            case -200:
                store = vm.copyByteArray(vm.apop());
                return;
            case -199:
                vm.apush(vm.newByteArray(store));
                // Handing the buffer to the VM consumes it; a second read yields null.
                store = null;
                return;
            case -198:
                vm.ipush(store != null ? 1 : 0);
                return;
            case -197:
                {
                    int type = vm.ipop();
                    // Store types map onto record-store names, and ids onto record ids, through
                    // rmsGetMappedRMS and rmsGetMappedID. Failures in these storage calls are
                    // ignored and leave the VM with the default answer.
                    String storeName = rmsGetMappedRMS(type);
                    try {
                        recordStorage$5e634575.deleteAll(storeName, type);
                    } catch (Throwable e) {
                        // failures are ignored
                    }
                    return;
                }
            case -196:
                {
                    int idRef = vm.apop();
                    int type = vm.ipop();
                    vm.nonNull(idRef);
                    String id = vm.loadString(idRef);
                    String storeName = rmsGetMappedRMS(type);
                    String recordId = rmsGetMappedID(type, id);
                    try {
                        if (recordStorage$5e634575.exists(storeName, recordId)) {
                            vm.ipush(1);
                            return;
                        }
                    } catch (Throwable e) {
                        // treated as missing
                    }
                    vm.ipush(0);
                    return;
                }
            case -195:
                {
                    int idRef = vm.apop();
                    int type = vm.ipop();
                    vm.nonNull(idRef);
                    String id = vm.loadString(idRef);
                    String storeName = rmsGetMappedRMS(type);
                    String recordId = rmsGetMappedID(type, id);
                    try {
                        recordStorage$5e634575.delete(storeName, recordId);
                    } catch (Throwable e) {
                        // failures are ignored
                    }
                    return;
                }
            case -194:
                {
                    int dataRef = vm.apop();
                    int idRef = vm.apop();
                    int type = vm.ipop();
                    vm.nonNull(dataRef);
                    vm.nonNull(idRef);
                    String id = vm.loadString(idRef);
                    int size = vm.getNativeByteArraySize(dataRef);
                    // The record bytes are copied into vm.bytePage first, and only size bytes from
                    // there are written.
                    vm.loadByteArrayData(dataRef, 0, size, true);
                    String storeName = rmsGetMappedRMS(type);
                    String recordId = rmsGetMappedID(type, id);
                    try {
                        recordStorage$5e634575.write(storeName, recordId, vm.bytePage, 0, size);
                    } catch (Throwable e) {
                        // failures are ignored
                    }
                    return;
                }
            case -193:
                {
                    int idRef = vm.apop();
                    int type = vm.ipop();
                    vm.nonNull(idRef);
                    String id = vm.loadString(idRef);
                    // Opening is delegated to RecordStoreOutputStream.open; the stream becomes VM
                    // type 57 and is then fed by -190 through -184 and closed by -185.
                    vm.apush(vm.wrapObject(57, 1, RecordStoreOutputStream.open(type, id)));
                    return;
                }
            case -192:
                {
                    int idRef = vm.apop();
                    int type = vm.ipop();
                    vm.nonNull(idRef);
                    String id = vm.loadString(idRef);
                    String storeName = rmsGetMappedRMS(type);
                    String recordId = rmsGetMappedID(type, id);
                    int result = 0;
                    try {
                        byte[] record = recordStorage$5e634575.read(storeName, recordId);
                        if (record != null) {
                            // Only the first headerPos bytes of the record are handed to the VM;
                            // an unreadable or missing record gives null.
                            int headerPos = rmsGetHeaderPos(record);
                            result = vm.wrapNativeByteArrayData(record, 0, headerPos);
                        }
                    } catch (Throwable e) {
                        // a record that cannot be read is returned as null
                    }
                    vm.apush(result);
                    return;
                }
            case -191:
                {
                    int idRef = vm.apop();
                    int type = vm.ipop();
                    vm.nonNull(idRef);
                    String id = vm.loadString(idRef);
                    String storeName = rmsGetMappedRMS(type);
                    String recordId = rmsGetMappedID(type, id);
                    // The stream becomes VM type 56, which the read cases -182 through -175
                    // expect.
                    vm.apush(vm.wrapObject(56, 1, recordStorage$5e634575.openInputStream(storeName, recordId)));
                    return;
                }
            case -190:
                {
                    RecordStoreOutputStream stream = (RecordStoreOutputStream) vm.loadObject(vm.apop());
                    int stringRef = vm.apop();
                    vm.accessStringData(stringRef);
                    // Strings are written as a short byte length followed by their raw bytes, the
                    // layout that -182 reads back.
                    int size = vm.getStringSize(stringRef);
                    stream.writeShortValue(size);
                    stream.write(vm.bytePage, 0, size);
                    return;
                }
            case -189:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop()))
                        .writeLongValue(vm.loadLong(vm.apop()));
                return;
            case -188:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).writeIntValue(vm.ipop());
                return;
            case -187:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).writeShortValue(vm.ipop());
                return;
            case -186:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).writeByteValue(vm.ipop());
                return;
            case -185:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).close();
                return;
            case -184:
                {
                    RecordStoreOutputStream stream = (RecordStoreOutputStream) vm.loadObject(vm.apop());
                    int arrayRef = vm.apop();
                    int length = vm.ipop();
                    int offset = vm.ipop();
                    int attempt = 0;
                    // The copy and write are retried after freeing memory. The array reference
                    // sits in vm.array during freeMemory and is read back from there afterwards. A
                    // failure on the last attempt raises VM exception 23 instead of a Java
                    // exception.
                    while (attempt <= freeMemoryTries) {
                        try {
                            vm.loadByteArrayData(arrayRef, offset, length, true);
                            stream.write(vm.bytePage, 0, length);
                            return;
                        } catch (Throwable e) {
                            if (attempt == freeMemoryTries) {
                                vm.throwNewException(23, null);
                                return;
                            }
                            vm.array = arrayRef;
                            freeMemory(attempt > 0);
                            arrayRef = vm.array;
                            vm.array = 0;
                            attempt++;
                        }
                    }
                    return;
                }
            case -182:
                {
                    RecordStoreInputStream stream = (RecordStoreInputStream) vm.loadObject(vm.apop());
                    int length = stream.readShortValue();
                    // A negative length reads as null and zero as an empty array, so writes of
                    // null and empty data stay distinguishable.
                    if (length < 0) {
                        vm.apush(0);
                        return;
                    }
                    if (length == 0) {
                        vm.apush(vm.newEmptyByteArray());
                        return;
                    }
                    vm.allocateBytePage(length);
                    stream.read(vm.bytePage, 0, length);
                    vm.apush(vm.wrapBytePage());
                    return;
                }
            case -181:
                vm.apush(vm.wrapLong(((RecordStoreInputStream) vm.loadObject(vm.apop())).readLong()));
                return;
            case -180:
                vm.ipush(((RecordStoreInputStream) vm.loadObject(vm.apop())).readInt());
                return;
            case -179:
                vm.ipush(((RecordStoreInputStream) vm.loadObject(vm.apop())).readShortValue());
                return;
            case -178:
                vm.ipush(((RecordStoreInputStream) vm.loadObject(vm.apop())).readByteValue());
                return;
            case -177:
                ((RecordStoreInputStream) vm.loadObject(vm.apop())).close();
                return;
            case -176:
                vm.ipush(((RecordStoreInputStream) vm.loadObject(vm.apop())).skipData(vm.ipop()));
                return;
            case -175:
                {
                    RecordStoreInputStream stream = (RecordStoreInputStream) vm.loadObject(vm.apop());
                    int arrayRef = vm.apop();
                    int length = vm.ipop();
                    vm.loadByteArrayData(arrayRef, vm.ipop(), length, false);
                    // The count of bytes read is pushed, then ipeek reads it without popping, and
                    // commitByteArrayData copies that many bytes back into the VM array.
                    vm.ipush(stream.read(vm.bytePage, 0, length));
                    vm.commitByteArrayData(vm.ipeek());
                    return;
                }
            case -173:
                vm.apush(vm.wrapObject(56, 1, RecordStoreInputStream.open(vm.ipop())));
                return;
            case -172:
                // Resource ids from the VM are ORed with 0x8000 before lookup, so id 5 is looked
                // up as 0x8005; -155 does the same.
                getResourceDataToVM(vm.ipop() | 0x8000);
                vm.apush(vm.wrapLoadedData());
                return;
            case -171:
                vm.ipush(48);
                return;
            case -170:
                vm.ipush(48);
                return;
            case -169:
                {
                    int key;
                    // Input methods -6, -4, -3 and -1 give key code 35 and all others 42.
                    switch (ImageAdapter.getInputMethod()) {
                        case -6:
                        case -4:
                        case -3:
                        case -1:
                            key = 35;
                            break;
                        default:
                            key = 42;
                            break;
                    }
                    vm.ipush(key);
                    return;
                }
            case -168:
                vm.ipush(0);
                return;
            case -167:
                // Any negative input method reports 1.
                vm.ipush(ImageAdapter.getInputMethod() < 0 ? 1 : 0);
                return;
            case -166:
                platform$460697d9$42cc1a5b.getFontAdapterCreator$103ca454$2bb049b6()
                        .setFontSizes(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -165:
                // Five arguments are discarded and null is returned.
                vm.apop();
                vm.ipop();
                vm.ipop();
                vm.apop();
                vm.apop();
                vm.apush(0);
                return;
            case -164:
                {
                    // wrap text into lines that fit the available width
                    FontAdapter adapter = (FontAdapter) vm.loadObject(vm.apop());
                    int suffixRef = vm.apop();
                    int suffixWidth;
                    String suffix;
                    if (suffixRef != 0) {
                        suffix = vm.loadString(suffixRef);
                        suffixWidth = adapter.stringWidth(suffix);
                    } else {
                        suffixWidth = 0;
                        suffix = null;
                    }
                    int textRef = vm.apop();
                    vm.nonNull(textRef);
                    int textSize = vm.getStringSize(textRef);
                    int maxLines = vm.ipop();
                    int firstLineOffset = vm.ipop();
                    int lineWidth = vm.ipop();
                    char[] chars = null;
                    // Two chars per UTF-8 byte is more than decoding can produce, since even a
                    // 4-byte sequence yields only a surrogate pair; the extra room covers the
                    // suffix.
                    int capacity = textSize * 2 + (suffix == null ? 0 : suffix.length());
                    int textHandle = textRef;
                    int attempt = 0;
                    // Allocation is retried after freeMemory, with the text handle parked in vm.o1
                    // and read back, because freeing memory may change it. The final attempt
                    // allocates outside the catch, so an out-of-memory error there propagates.
                    while (attempt <= freeMemoryTries) {
                        try {
                            chars = new char[capacity];
                        } catch (Throwable e) {
                            if (attempt != freeMemoryTries) {
                                vm.o1 = textHandle;
                                freeMemory(attempt > 0);
                                textHandle = vm.o1;
                                vm.o1 = 0;
                                attempt++;
                                continue;
                            }
                            chars = new char[capacity];
                        }
                        break;
                    }
                    vm.accessStringData(textHandle);
                    int charCount = 0;
                    int bytePosition = 0;
                    while (bytePosition < textSize) {
                        // Code points above 65535 become a surrogate pair: 0x1F600 gives 0xD83D
                        // and 0xDE00.
                        int codePoint = IOUtils.decodeUTF8(vm.bytePage, bytePosition);
                        if (codePoint <= 65535) {
                            chars[charCount++] = (char) codePoint;
                        } else {
                            chars[charCount++] = (char) (0xd800 | codePoint - 65536 >> 10);
                            chars[charCount++] = (char) (codePoint & 0x3ff | 0xdc00);
                        }
                        bytePosition += IOUtils.getUTF8CharLength(vm.bytePage[bytePosition]);
                    }
                    int wordStart = 0;
                    int lineIndex = 0;
                    vm.allocateNativeArrayData(0);
                    int usedWidth = 0;
                    int lineStart = 0;
                    int position = 0;
                    while (position < charCount) {
                        char c = chars[position];
                        char next = '\0';
                        if (position + 1 < charCount) {
                            next = chars[position + 1];
                        }
                        // Characters inside a word only advance the position; a break is
                        // considered at a delimiter or at the last character.
                        if (c != ' ' && c != '.' && c != ',' && c != '-' && !isLineTerminator(c)
                                && position != charCount - 1) {
                            position++;
                            continue;
                        }
                        int breakPosition;
                        int trailing;
                        // CR LF is handled as one break: the position moves past the LF and both
                        // characters are trailing, so they are not measured.
                        if (c == '\r' && next == '\n') {
                            position++;
                            breakPosition = position;
                            trailing = 2;
                        } else if (c != ' ' && !isLineTerminator(c)) {
                            breakPosition = position;
                            trailing = 0;
                        } else {
                            breakPosition = position;
                            trailing = 1;
                        }
                        int lineLength = breakPosition - lineStart + 1;
                        int wordLength = breakPosition - wordStart + 1;
                        int wordWidth = adapter.charsWidth(chars, wordStart, wordLength);
                        // The width of the pending word without its trailing characters, plus the
                        // width already used on the line, is tested against the limit for this
                        // line index.
                        int totalWidth = (trailing != 0 ? adapter.charsWidth(chars, wordStart, wordLength - trailing)
                                : wordWidth) + usedWidth;
                        if (totalWidth > getMaxLineWidth(lineIndex, maxLines, lineWidth, firstLineOffset, suffixWidth)) {
                            int length;
                            // A word that starts the line cannot be moved down, so it is cut
                            // inside itself. The exception is the first line with a positive
                            // offset, where the word moves to the next line instead. A single
                            // character, or a lone surrogate pair, is kept whole even if too wide.
                            if (lineStart == wordStart && (lineIndex != 0 || firstLineOffset <= 0)) {
                                if (wordLength - trailing != 1
                                        && (!isStartOfSurrogatePair(c) || wordLength - trailing != 2)) {
                                    // the word alone is too wide: break it inside
                                    int available = getMaxLineWidth(lineIndex, maxLines, lineWidth, firstLineOffset,
                                            suffixWidth) - usedWidth;
                                    int minEnd = (isStartOfSurrogatePair(chars, wordStart) ? 2 : 1) + wordStart;
                                    int end;
                                    // The cut point walks backwards until the prefix fits. It
                                    // steps over a whole surrogate pair so as not to split one,
                                    // and never goes below the first character or pair.
                                    for (end = breakPosition - trailing; end > minEnd; end--) {
                                        if (isStartOfSurrogatePair(chars, end - 1)) {
                                            end--;
                                        }
                                        if (adapter.charsWidth(chars, wordStart, end - wordStart) <= available
                                                || end <= minEnd) {
                                            break;
                                        }
                                    }
                                    length = Math.max(end, minEnd) - lineStart;
                                } else {
                                    length = lineLength;
                                }
                            } else {
                                // Otherwise the line ends just before the word, which starts the
                                // next line.
                                length = wordStart - lineStart;
                            }
                            // A false result means the line was stored and wrapping continues from
                            // where it ended; true stops wrapping, so no more lines are produced.
                            if (!addLineToArray(chars, lineStart, length, lineIndex, maxLines, suffix)) {
                                lineStart += length;
                                lineIndex++;
                                usedWidth = 0;
                                wordStart = lineStart;
                                position = lineStart;
                                continue;
                            }
                        } else {
                            // A word that fits and is not at a hard break or the end is added to
                            // the line, and scanning continues after it.
                            if (!isLineTerminator(c) && breakPosition != charCount - 1) {
                                wordStart += wordLength;
                                usedWidth += wordWidth;
                                position = breakPosition + 1;
                                continue;
                            }
                            // Text ending in a line terminator needs a final empty line, added
                            // after the last real line.
                            boolean endsWithTerminator = isLineTerminator(c) && lineStart + lineLength == charCount;
                            if (suffix == null) {
                                // Without a suffix, trailing characters are kept on the stored
                                // line; with one they are dropped.
                                trailing = 0;
                            }
                            if (!addLineToArray(chars, lineStart, lineLength - trailing, lineIndex, maxLines,
                                    breakPosition == charCount - 1 && !endsWithTerminator ? null : suffix)) {
                                lineIndex++;
                                position = lineStart + lineLength;
                                if (!endsWithTerminator) {
                                    wordStart = position;
                                    usedWidth = 0;
                                    lineStart = position;
                                    continue;
                                }
                                addLineToArray(chars, 0, 0, lineIndex, maxLines, null);
                            }
                        }
                        break;
                    }
                    vm.apush(vm.wrapNativeArrayData());
                    return;
                }
            case -163:
                vm.ipush(((FontAdapter) vm.loadObject(vm.apop()))
                        .stringWidth(vm.loadString(vm.apop(), vm.ipop(), vm.ipop())));
                return;
            case -162:
                vm.ipush(((FontAdapter) vm.loadObject(vm.apop()))
                        .stringWidth(vm.loadString(vm.apop())));
                return;
            case -161:
                vm.ipush(((FontAdapter) vm.loadObject(vm.apop())).getAdjustedHeight());
                return;
            case -160:
                {
                    // Face is on top of the stack, so the pops run in reverse of getFont's
                    // parameter order.
                    int face = vm.ipop();
                    int style = vm.ipop();
                    int size = vm.ipop();
                    vm.apush(vm.wrapObject(54, 1,
                            platform$460697d9$42cc1a5b.getFontAdapterCreator$103ca454$2bb049b6()
                            .getFont(face, style, size)));
                    return;
                }
            case -159:
                {
                    // Twelve ints are popped, last parameter first, before the image reference
                    // underneath them.
                    boolean smooth = vm.ipop() != 0;
                    int transform = vm.ipop();
                    int clipHeight = vm.ipop();
                    int clipWidth = vm.ipop();
                    int clipY = vm.ipop();
                    int clipX = vm.ipop();
                    int scaledHeight = vm.ipop();
                    int scaledWidth = vm.ipop();
                    int sourceHeight = vm.ipop();
                    int sourceWidth = vm.ipop();
                    int sourceY = vm.ipop();
                    int sourceX = vm.ipop();
                    vm.apush(wrapNativeImage(((ImageAdapter) vm.loadObject(vm.apop()))
                            .scaleSubImage(sourceX, sourceY, sourceWidth, sourceHeight, scaledWidth, scaledHeight,
                            clipX, clipY, clipWidth, clipHeight, transform, smooth)));
                    return;
                }
            case -158:
                {
                    ImageAdapter image = (ImageAdapter) vm.loadObject(vm.apop());
                    int arrayRef = vm.apop();
                    int offset = vm.ipop();
                    // Pixels go into BreamVM.intBuffer loaded from the VM array starting at
                    // offset. The other five ints are popped left to right into getRGB's
                    // parameters.
                    vm.loadIntArrayData(arrayRef, offset, vm.getNativeIntArraySize(arrayRef) - offset);
                    image.getRGB(BreamVM.intBuffer, 0, vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                    return;
                }
            case -157:
                vm.ipush(((ImageAdapter) vm.loadObject(vm.apop())).getHeight());
                return;
            case -156:
                vm.ipush(((ImageAdapter) vm.loadObject(vm.apop())).getWidth());
                return;
            case -155:
                {
                    int resourceId = vm.ipop() | 0x8000;
                    int attempt = 0;
                    ImageAdapter resourceImage;
                    // Loading is retried after freeing memory; running out of attempts leaves the
                    // image null, which raises VM exception 23.
                    while (true) {
                        if (attempt <= freeMemoryTries) {
                            try {
                                resourceImage = getResourceImage(resourceId);
                                break;
                            } catch (Throwable e) {
                                if (attempt != freeMemoryTries) {
                                    freeMemory(attempt > 0);
                                    attempt++;
                                    continue;
                                }
                            }
                        }
                        resourceImage = null;
                        break;
                    }
                    if (resourceImage == null) {
                        vm.throwNewException(23, null);
                        return;
                    }
                    vm.apush(wrapNativeImage(resourceImage));
                    return;
                }
            case -154:
                {
                    // The byte array reference sits in vm.tmp1 across freeMemory and is reloaded
                    // from there on each attempt; after the last failure the result is null, not
                    // an exception.
                    vm.tmp1 = vm.apop();
                    int offset = vm.ipop();
                    int length = vm.ipop();
                    int decodeFlags = vm.ipop();
                    int attempt = 0;
                    ImageAdapter image;
                    while (true) {
                        if (attempt <= freeMemoryTries) {
                            try {
                                vm.loadByteArrayData(vm.tmp1, offset, length, true);
                                image = platform$460697d9$42cc1a5b.getScreenImageAdapterCreator$28e8bd1e()
                                        .decodeImage(vm.bytePage, 0, length, decodeFlags, null);
                                break;
                            } catch (Throwable e) {
                                if (attempt != freeMemoryTries) {
                                    freeMemory(attempt > 0);
                                    attempt++;
                                    continue;
                                }
                            }
                        }
                        image = null;
                        break;
                    }
                    vm.tmp1 = 0;
                    vm.apush(image != null ? wrapNativeImage(image) : 0);
                    return;
                }
            case -153:
                {
                    int arrayRef = vm.apop();
                    int width = vm.ipop();
                    int height = vm.ipop();
                    // width * height ints are read from the VM array starting at the popped
                    // offset; the last int popped selects the alpha option of createRGBImage.
                    int[] pixels = vm.getNativeIntArrayData(arrayRef, vm.ipop(), width * height);
                    vm.apush(wrapNativeImage(platform$460697d9$42cc1a5b.getScreenImageAdapterCreator$28e8bd1e()
                            .createRGBImage(pixels, width, height, vm.ipop() != 0)));
                    return;
                }
            case -152:
                vm.apush(wrapNativeImage(createImage(vm.ipop(), vm.ipop())));
                return;
            case -151:
                basePaintNode = vm.apop();
                return;
            case -150:
                repaint(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -149:
                {
                    String url = vm.loadString(vm.apop());
                    int result;
                    try {
                        // Any IOException from the platform request is reported as 2, success as
                        // 0.
                        platform$460697d9$42cc1a5b.platformRequest(url);
                        result = 0;
                    } catch (IOException e) {
                        result = 2;
                    }
                    vm.ipush(result);
                    return;
                }
            case -148:
                {
                    // The MIME type is lowercased before the check, so matching ignores case.
                    int supported = platform$460697d9$42cc1a5b.isMimeTypeSupported(vm.loadString(vm.apop())
                            .toLowerCase()) ? 1 : 0;
                    vm.ipush(supported);
                    return;
                }
            case -147:
                {
                    // The platform answer is ignored; the shared file-system helper is always
                    // returned, as VM type 35.
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    int wrapped = vm.wrapObject(35, 1, filesys$579d2716);
                    vm.apush(wrapped);
                    return;
                }
            case -146:
                platform$460697d9$42cc1a5b.hasFileSystem();
                vm.ipush(1);
                return;
            case -145:
                vm.apush(vm.newString("J2ME"));
                return;
            case -144:
                {
                    AndroidFont directory = (AndroidFont) vm.loadObject(vm.apop());
                    vm.tmp1 = vm.apop();
                    if (!directory.hasNext()) {
                        vm.ipush(0);
                    } else {
                        Object[] entry = directory.next();
                        // Bit value 4 of entry[1] marks a directory. entry[2] goes to field 0 and
                        // entry[0] to field 1, and field 2 always gets a long of 0. The VM
                        // registers hold the new strings until the field writes are done and are
                        // then cleared.
                        int isDirectory = (((Integer) entry[1]).intValue() & 4) == 0 ? 0 : 1;
                        vm.o1 = vm.newString((String) entry[2]);
                        vm.o2 = vm.newString((String) entry[0]);
                        vm.tmp2 = vm.wrapLong(0L);
                        vm.iputField(vm.tmp1, 3, isDirectory);
                        vm.aputField(vm.tmp1, 0, vm.o1);
                        vm.aputField(vm.tmp1, 1, vm.o2);
                        vm.aputField(vm.tmp1, 2, vm.tmp2);
                        vm.ipush(1);
                    }
                    vm.tmp1 = 0;
                    vm.tmp2 = 0;
                    vm.o1 = 0;
                    vm.o2 = 0;
                    return;
                }
            case -142:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    String path = vm.loadString(vm.apop());
                    // Success becomes 1 and failure 0; -141 and -139 follow the same pattern.
                    vm.ipush(drive.mkdir$552c4dfd(path) ? 1 : 0);
                    return;
                }
            case -141:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    String path = vm.loadString(vm.apop());
                    vm.ipush(drive.rm$552c4dfd(path) ? 1 : 0);
                    return;
                }
            case -139:
                if (((AndroidFont) vm.loadObject(vm.apop()))
                        .fileExists$552c4dfd(vm.loadString(vm.apop()))) {
                    vm.ipush(1);
                    return;
                }
                vm.ipush(0);
                return;
            case -138:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    int pathRef = vm.apop();
                    vm.nonNull(pathRef);
                    String path = vm.loadString(pathRef);
                    vm.apush(vm.wrapLong(drive.getAvailableSpace$552c4e0d(path)));
                    return;
                }
            case -137:
                {
                    int wrapped = 0;
                    // Any failure while reading the arguments or opening the file gives null
                    // instead of an exception.
                    try {
                        vm.loadObject(vm.apop());
                        int fileNameRef = vm.apop();
                        vm.nonNull(fileNameRef);
                        String fileName = vm.loadString(fileNameRef);
                        int directoryRef = vm.apop();
                        vm.nonNull(directoryRef);
                        String directory = vm.loadString(directoryRef);
                        AndroidFont file = new AndroidFont(filesys$579d2716, directory, fileName, 0);
                        wrapped = vm.wrapObject(36, 1, file);
                    } catch (Throwable e) {
                        // a file that cannot be opened is returned as null
                    }
                    vm.apush(wrapped);
                    return;
                }
            case -136:
                {
                    AndroidFont drive = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDefaultDrive$58589e17$5675c00();
                    if (drive != null) {
                        vm.apush(vm.wrapObject(34, 1, drive));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -135:
                ((AndroidFont) vm.loadObject(vm.apop())).removeDriveEventCallback(vm.apop());
                return;
            case -134:
                ((AndroidFont) vm.loadObject(vm.apop())).addDriveEventCallback(vm.apop());
                return;
            case -133:
                {
                    // The arguments are checked and loaded, nothing else happens, and null is
                    // pushed; -132 does the same without pushing a result.
                    vm.loadObject(vm.apop());
                    vm.apop();
                    vm.ipop();
                    int firstRef = vm.apop();
                    vm.nonNull(firstRef);
                    vm.loadString(firstRef);
                    int secondRef = vm.apop();
                    vm.nonNull(secondRef);
                    vm.loadString(secondRef);
                    vm.apush(0);
                    return;
                }
            case -132:
                {
                    vm.loadObject(vm.apop());
                    vm.apop();
                    int firstRef = vm.apop();
                    vm.nonNull(firstRef);
                    vm.loadString(firstRef);
                    int secondRef = vm.apop();
                    vm.nonNull(secondRef);
                    vm.loadString(secondRef);
                    return;
                }
            case -131:
                {
                    vm.loadObject(vm.apop());
                    int typeRef = vm.apop();
                    vm.nonNull(typeRef);
                    String type = vm.loadString(typeRef);
                    int pathRef = vm.apop();
                    vm.nonNull(pathRef);
                    String path = vm.loadString(pathRef);
                    // The path and type are passed through, and the platform's int result is
                    // returned unchanged.
                    vm.ipush(platform$460697d9$42cc1a5b.openDocument(path, type));
                    return;
                }
            case -130:
                vm.loadObject(vm.apop());
                vm.apush(vm.newString("/"));
                return;
            case -129:
                {
                    AndroidFont[] drives = ((AndroidFont) vm.loadObject(vm.apop())).getDrives$56c07870();
                    // Room is reserved for every drive, but null entries are skipped, so the VM
                    // array may hold fewer items.
                    vm.allocateNativeArrayData(drives.length);
                    int index = 0;
                    while (index < drives.length) {
                        if (drives[index] == null) {
                            index++;
                            continue;
                        }
                        vm.nativeArrayDataAdd(vm.wrapObject(34, 1, drives[index]));
                        index++;
                    }
                    vm.apush(vm.wrapNativeArrayData());
                    return;
                }
            case -128:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    int mimeTypeRef = vm.apop();
                    vm.nonNull(mimeTypeRef);
                    String mimeType = vm.loadString(mimeTypeRef);
                    // A drive with no path for this MIME type gives null; -127 does the same for
                    // predefined path kinds.
                    String path = filesys$579d2716.getPathForMimeType$49204fd5$5620a462(drive, mimeType);
                    if (path != null) {
                        vm.apush(vm.newString(path));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -127:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    int kind = vm.ipop();
                    String path = filesys$579d2716.getPredefinedPath$4eefb0b8$692d6a31(drive, kind);
                    if (path != null) {
                        vm.apush(vm.newString(path));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -126:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    vm.ipush(drive.isWritable() ? 1 : 0);
                    return;
                }
            case -125:
                vm.loadObject(vm.apop());
                vm.ipush(1);
                return;
            case -124:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    vm.ipush(drive.isAccessible() ? 1 : 0);
                    return;
                }
            case -123:
                {
                    String fileSystemRoot = ((AndroidFont) vm.loadObject(vm.apop())).getFileSystemRoot();
                    if (fileSystemRoot != null) {
                        vm.apush(vm.newString(fileSystemRoot));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -122:
                {
                    String driveName = ((AndroidFont) vm.loadObject(vm.apop())).getName();
                    if (driveName != null) {
                        vm.apush(vm.newString(driveName));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -121:
                vm.apop();
                // These cases discard their argument and return fixed strings.
                vm.apush(vm.newString(""));
                return;
            case -120:
                vm.apop();
                vm.apush(vm.newString("JavaBream"));
                return;
            case -119:
                vm.apop();
                vm.apush(vm.newString("2010"));
                return;
            case -118:
                vm.apop();
                vm.apush(vm.newString("2005"));
                return;
            case -117:
                vm.apop();
                // The literal does not begin with "$", so the literal itself is always pushed.
                vm.apush(vm.newString("21927".startsWith("$") ? "0000" : "21927"));
                return;
            case -116:
                vm.apop();
                vm.apush(vm.newString("5.1.21927"));
                return;
            case -115:
                vm.apush(vm.wrapObject(33, 1, new Object()));
                return;
            case -114:
                deleteServerDataOnNextRequest = true;
                // The flag is persisted at once, so the deletion request is kept across restarts.
                writeRMS("md");
                return;
            case -113:
                platform$460697d9$42cc1a5b.hasFileSystem();
                // Both platform answers are ignored and 0 is always reported.
                filesys$579d2716.canChangeSavePageDirectory$9b79();
                vm.ipush(0);
                return;
            case -112:
                {
                    int directoryRef = vm.apop();
                    String directory = directoryRef == 0 ? null : vm.loadString(directoryRef);
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    int result;
                    try {
                        // Any exception while verifying the directory is reported as null, the
                        // same as a rejected directory.
                        String verified = filesys$579d2716.verifySavePageDirectorySetting(directory);
                        result = verified != null ? vm.newString(verified) : 0;
                    } catch (Throwable e) {
                        result = 0;
                    }
                    vm.apush(result);
                    return;
                }
            case -111:
                {
                    int handle = vm.ipop();
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    String urlForSavedPage = filesys$579d2716.getURLForSavedPage(handle);
                    int result = urlForSavedPage != null ? vm.newString(urlForSavedPage) : 0;
                    vm.apush(result);
                    return;
                }
            case -110:
                {
                    int handle = vm.ipop();
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    int result = vm.newByteArray(filesys$579d2716.getFaviconDataForSavedPage(handle));
                    vm.apush(result);
                    return;
                }
            case -109:
                {
                    int handle = vm.ipop();
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    String titleForSavedPage = filesys$579d2716.getTitleForSavedPage(handle);
                    int result = titleForSavedPage != null ? vm.newString(titleForSavedPage) : 0;
                    vm.apush(result);
                    return;
                }
            case -108:
                {
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    try {
                        int[] handles = filesys$579d2716.getSavedPageHandles$12d40f();
                        if (handles != null) {
                            vm.allocateIntBuffer(handles.length);
                            int count = 0;
                            // Zero handles are skipped and the others are packed to the front of
                            // the buffer; a null handle list or an exception gives null.
                            for (int index = 0; index < handles.length; index++) {
                                if (handles[index] != 0) {
                                    BreamVM.intBuffer[count] = handles[index];
                                    count++;
                                }
                            }
                            vm.apush(vm.wrapIntBuffer());
                            return;
                        }
                    } catch (Throwable e) {
                        // no saved pages available
                    }
                    vm.apush(0);
                    return;
                }
            case -107:
                {
                    int handle = vm.ipop();
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    String openURLForSavedPage = filesys$579d2716.getOpenURLForSavedPage(handle);
                    if (openURLForSavedPage != null && !"".equals(openURLForSavedPage)) {
                        if (!openURLForSavedPage.startsWith("file://")) {
                            openURLForSavedPage = new StringBuffer().append("file://").append(openURLForSavedPage)
                                    .toString();
                        }
                    } else {
                        openURLForSavedPage = "";
                    }
                    vm.apush(vm.newString(openURLForSavedPage));
                    return;
                }
            case -106:
                {
                    int handle = vm.ipop();
                    platform$460697d9$42cc1a5b.hasFileSystem();
                    String openURLForSavedPage = filesys$579d2716.getOpenURLForSavedPage(handle);
                    // The saved page is removed by deleting the path from its open URL, as given,
                    // without the prefix handling of -107.
                    vm.ipush(filesys$579d2716.rm$552c4dfd(openURLForSavedPage) ? 1 : 0);
                    return;
                }
            case -104:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65();
                    vm.tmp1 = vm.apop();
                    // Security details 6, 5, 1, 2 and 3 fill fields 0 to 4 of the target object in
                    // that order; 0 is always returned.
                    vm.aputField(vm.tmp1, 0, vm.newString(document.getSecurityInfo(6)));
                    vm.aputField(vm.tmp1, 1, vm.newString(document.getSecurityInfo(5)));
                    vm.aputField(vm.tmp1, 2, vm.newString(document.getSecurityInfo(1)));
                    vm.aputField(vm.tmp1, 3, vm.newString(document.getSecurityInfo(2)));
                    vm.aputField(vm.tmp1, 4, vm.newString(document.getSecurityInfo(3)));
                    vm.ipush(0);
                    vm.tmp1 = 0;
                    return;
                }
            case -103:
                {
                    boolean show = vm.ipop() != 0;
                    ((AndroidFont) vm.loadObject(vm.apop())).caretShow(show);
                    return;
                }
            case -102:
                {
                    boolean select = vm.ipop() != 0;
                    int direction = vm.ipop();
                    ((AndroidFont) vm.loadObject(vm.apop())).caretMove(direction, select);
                    return;
                }
            case -101:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).selectionHasText() ? 1 : 0);
                return;
            case -100:
                vm.apush(vm.newString(((AndroidFont) vm.loadObject(vm.apop())).selectionGetText()));
                return;
            case -99:
                ((AndroidFont) vm.loadObject(vm.apop())).selectionCopy();
                return;
            case -98:
                ((AndroidFont) vm.loadObject(vm.apop())).selectionClear();
                return;
            case -97:
                {
                    int y = vm.ipop();
                    int x = vm.ipop();
                    ((AndroidFont) vm.loadObject(vm.apop())).selectionSetEnd(x, y);
                    return;
                }
            case -96:
                {
                    int y = vm.ipop();
                    int x = vm.ipop();
                    ((AndroidFont) vm.loadObject(vm.apop())).selectionSetStart(x, y);
                    return;
                }
            case -95:
                {
                    int y = vm.ipop();
                    int x = vm.ipop();
                    boolean enable = vm.ipop() != 0;
                    ((AndroidFont) vm.loadObject(vm.apop())).selectionEnable(enable, x, y);
                    return;
                }
            case -94:
                {
                    // The int argument is discarded; any exception while saving is reported as 0.
                    vm.ipop();
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65();
                    int savePage;
                    try {
                        savePage = document.savePage();
                    } catch (Throwable e) {
                        savePage = 0;
                    }
                    vm.ipush(savePage);
                    return;
                }
            case -93:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65();
                    vm.tmp1 = vm.apop();
                    String text = vm.loadString(vm.apop());
                    // The match rectangle is written into fields 0 to 3 of the target object,
                    // while the count or status from findText is pushed. With no match, area stays
                    // at zeros.
                    int[] area = {0, 0, 0, 0};
                    int findText = document.findText(text, vm.ipop(), area);
                    vm.iputField(vm.tmp1, 0, area[0]);
                    vm.iputField(vm.tmp1, 1, area[1]);
                    vm.iputField(vm.tmp1, 2, area[2]);
                    vm.iputField(vm.tmp1, 3, area[3]);
                    vm.ipush(findText);
                    vm.tmp1 = 0;
                    return;
                }
            case -92:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument$17349f65().findTextReset();
                return;
            case -91:
                ((AndroidFont) vm.loadObject(vm.apop())).dispose();
                return;
            case -90:
                vm.ipush(1);
                return;
            case -89:
                ((AndroidFont) vm.loadObject(vm.apop())).performAction(vm.ipop());
                return;
            case -88:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).textFormInputTypeIsPassword() ? 1 : 0);
                return;
            case -87:
                vm.loadObject(vm.apop());
                vm.ipush(0);
                return;
            case -86:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).textFormHasText() ? 1 : 0);
                return;
            case -85:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).overTextForm() ? 1 : 0);
                return;
            case -84:
                vm.loadObject(vm.apop());
                vm.ipush(1);
                return;
            case -83:
                vm.loadObject(vm.apop());
                vm.ipush(1);
                return;
            case -82:
                vm.apush(vm.newString(((AndroidFont) vm.loadObject(vm.apop())).getImageURL()));
                return;
            case -81:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).overImage() ? 1 : 0);
                return;
            case -80:
                vm.apush(vm.newString(((AndroidFont) vm.loadObject(vm.apop())).getLinkURL()));
                return;
            case -79:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).overLink() ? 1 : 0);
                return;
            case -78:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).getY$9b69());
                return;
            case -77:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).getX$9b69());
                return;
            default:
                // Unknown function numbers push nothing, so a caller expecting a result finds the
                // operand stack short.
                debug("vm_error");
                return;
        }
    }
}
