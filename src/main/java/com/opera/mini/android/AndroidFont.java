/*
 * Holds the program's shared state as static fields of one class and builds instances whose role
 * is chosen by how many int arguments the constructor gets. Each overload allocates only the
 * buffers its role needs, and a few stamp classTypeField with a tag. Static field initializers and
 * the static block run in textual order when the class loads, so ourInstance, randDigest and the
 * instances created inside the static block are built in that order. Some overloads hand the new
 * object to another thread or a media scanner connection, so their fields are set before that
 * hand-off. Fields of roles an instance does not take keep their Java defaults.
 */
package com.opera.mini.android;
import android.content.Context;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.ResultReceiver;
import android.text.ClipboardManager;
import android.text.TextPaint;
import android.view.View;
import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.StreamCloser;
import unnamed.ClipboardListener;
import unnamed.InflateStream;
import unnamed.FontHost;
import unnamed.RecordStore;
import unnamed.BitOutputStream;
import unnamed.DebugLog;
import unnamed.MainActivity;
import android.net.Uri;
import com.opera.mini.samsung.R;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import unnamed.NetworkRequest;
import unnamed.PatchException;
import unnamed.ImageChunk;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import android.view.inputmethod.InputMethodManager;
import com.opera.bream.vm.IOUtils;
import unnamed.AndroidSetup;
import unnamed.KeyboardReceiver;
import unnamed.PatchFormatException;
import java.util.Random;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.content.res.Configuration;
import android.widget.EditText;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.TimeZone;
import unnamed.RecordStoreOutputStream;
import unnamed.StreamingRequest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import unnamed.ScriptException;
import android.content.ActivityNotFoundException;
import java.io.EOFException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import android.os.Environment;
import java.util.List;
import unnamed.ResourceLoader;
import java.io.DataInput;
import android.graphics.Canvas;
import android.view.inputmethod.EditorInfo;
import java.nio.ByteBuffer;
import android.content.ComponentName;
import android.content.IntentFilter;

/**
 * One class serves many roles: the constructor overload picks which instance fields get allocated,
 * and classTypeField records a tag (3, 13 or 16) for three of them. It stays 0 for every other
 * overload, so code that branches on the tag must treat 0 as "untagged".
 */
public class AndroidFont implements FontAdapter, Runnable,
        FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback, StreamCloser
{
    public static int JFIFheight;

    public static int JFIFwidth;

    public static int TEXTSIZE_XSMALL;

    public static int YPOS_WAY_ABOVE_SCREEN = -1000;

    /**
     * Set by function -334 to the document the VM reports as active; updateMaxImageUsage runs
     * after it changes when an image budget is set.
     */
    
    public static AndroidFont activeLogicalDocument;

    /**
     * Read by capability query 2 of function -247, which reports it shifted right by 10, so
     * 2097152 is reported as 2048.
     */
    
    public static long availableMemory;

    /**
     * Zero means no estimate yet; see updateBandwidthEstimate.
     */
    
    public static int bandwidthEstimate;

    /**
     * Height of the progress bar.
     */
    
    /**
     * Height of the progress bar strip that setProgress repaints.
     */
    
    public static int barH;

    /**
     * VM reference to the root paint node set by function -151; function -234 resets it to 0 when
     * the VM restarts.
     */
    
   
	/**
	 * VM reference of the root paint node; objectsMoved remaps it and every VM paint starts its
	 * traversal here.
	 */
	
    public static int basePaintNode;

    /**
     * Current field width for deltas; starts at 4 and only grows during an encode.
     */
    
    /**
     * bitWidth, bits, bytePos and escapeCode are bit-writer state that updateFontHeader resets for
     * each font and writeBits uses; bits holds pending bits and bytePos counts them.
     */
    
    public static int bitWidth;

    /**
     * Pending bit value that the final flush left-aligns into a byte.
     */
    
    /**
     * Bit accumulator for writeBits; only its low bytePos bits are still waiting to be written.
     */
    
    public static int bits;

    public static String blockInfoURL;

    public static boolean bootComplete;

    /**
     * Error code reported by function -280; the resource download path sets -3 when storing fails
     * and -2 after the last failed download attempt.
     */
    
    public static int bootError;

    /**
     * These images are cleared, together with layout, by dispose.
     */
    
    /**
     * Brand logo image.
     */
    
    public static ImageAdapter brandLogo;

    /**
     * Byte 0 is an entry count and each entry is five bytes (a tag byte plus a big-endian int), as
     * read by updateChecksumHeader.
     */
    
    public static byte[] breamChecksums;

    public static boolean breamIsFullScreen;

    public static ImageAdapter brokenCharWidthImg;

    public static boolean brokenCharWidthWorkaround;

    /**
     * Counters are only incremented here, once per node of the matching type painted; nothing in
     * this method reads or resets them.
     */
    
    public static int bufferedPaintNodeCount;

    /**
     * calculateFontInfo resets this to 0 at its start; when it is non-zero at the end, the pending
     * bits are flushed as one more byte.
     */
    
    public static int bytePos;

    /**
     * Function -216 sets callbackTime and turns this on together, so the pair always describes one
     * pending timed callback.
     */
    
    /**
     * callbackTime is an absolute tick compared with getCurrentTick(); once it has passed, the
     * loop disables the callback and runs entry 43.
     */
    
    public static boolean callbackEnabled;

    public static int callbackTime;

	/**
	 * An alert message for the current campaign.
	 */
	
    /**
     * Used ahead of the "OM-Campaign" application property when non-empty, both when building a
     * logical document (-281) and when answering the "campaign" key (-250).
     */
    
    /**
     * Set together by a command 99 entry of type 4; the header string is then pushed to the VM.
     */
    
    public static String campaignHeader;

    public static int campaignVersionNumber;

    public static byte[][] charWidths;

    public static int checksum;

    public static boolean clientHandlesDRMFiles;

    public static boolean clientHandlesUnknownProtocols;

    public static boolean clientSupportsPushToTalk;

    public static int cliph;

    /**
     * clipx, clipy, clipw and cliph are the current clip rectangle in target coordinates, used for
     * list culling, nested clip intersection and sizing the document background fill.
     */
    
    public static int clipw;

    /**
     * Clip rectangle that runVmLoop compares against the VM's repaint region to skip forwarding a
     * repaint that falls entirely inside it while a paint is waiting.
     */
    
    public static int clipx;

    public static int clipy;

    public static boolean closeSplashScreen;

    public static String codeDigest;

    public static boolean codePatched;

    public static int[] componentSizes;

    public static boolean connectionTestRunning;

    public static int connectionType;

    /**
     * Eight bytes copied from a type-15 packet payload; it is null until the first such packet,
     * and a second one ends the read loop.
     */
    
    public static byte[] context;

    
	// -----------------------------------------------------------------------
	// Text field support. This variable holds a reference to the text field
	// which is currently being modified, while it is being modified.
	// -----------------------------------------------------------------------

	
    public static EditView currentEditView;

    public static String currentLanguage;

    public static String currentLocale;

    /**
     * Index into PROXY_URLS chosen by setProxy.
     */
    
    public static int currentProxy;

    public static AndroidFont currentSocketMaster;

    /**
     * Set by function -114, which also persists the flag with writeRMS("md").
     */
    
    public static boolean deleteServerDataOnNextRequest;

    /**
     * Built by function -212 and attached to each new logical document as objects[79] when
     * non-null; an empty input is stored as null rather than as a zero-length array.
     */
    
    public static byte[] deletedSpeedDials;

    public static String deviceUA;

    public static int disableAnimations;

    public static boolean disableAsyncImageDecoder;

    public static boolean disableBoldFont;

    public static boolean disableCookies;

    public static boolean disableNativeJPEGDecoder;

    public static int disableOptionsMenu;

    public static boolean disableProgressive;

    public static boolean disableRefinedScale;

    public static boolean disableSockets;

    /**
     * When positive, a change of active document (-334) triggers updateMaxImageUsage; zero or
     * negative skips that call.
     */
    
    /**
     * Multiplied by 1024 (shifted left by 10) before it is passed to setMaxImageCacheUsage once
     * the range copy is done.
     */
    
    /**
     * The budget and per-document minimum are in units of 1024, since updateMaxImageUsage shifts
     * both left by 10 before use.
     */
    
    public static int documentMaxImageUsage;

    public static int documentMinImageUsage;

    public static int downloadSeqNumber;

    public static boolean drawCharsWorkaround;

    /**
     * Rebuilt by updateChecksumHeader; byte 0 counts the five-byte entries that follow.
     */
    
    /**
     * Attached to each new logical document as objects[77] when non-null.
     */
    
    public static byte[] dynamicContentChecksums;

    /**
     * Empty progress bar image.
     */
    
    public static ImageAdapter emptyBar;

    public static boolean enableFiltering;

    /**
     * Public modulus held as ints; its byte length (length times 4) sets the size of the random
     * block that encryptSecret builds.
     */
    
    public static int[] encryptModulus;

    /**
     * Stays null until encryptSecret succeeds; while it is null, generateKeys returns -1.
     */
    
    public static byte[] encryptedSecret;

    /**
     * Compared against 160 in ensureEntropy, which blocks until it reaches that value.
     */
    
    public static int entropy;

	/**
	 * Is the current collected entropy enough to ask for a new key?
	 */
	
    public static boolean entropyCollected;

    /**
     * Entry point the VM thread should run next; values below 0 mean none, and runVmLoop resets it
     * to -1 with entryObject 0 after each pass.
     */
    
    public static int entry;

    public static int entryObject;

    /**
     * Always 1 << (bitWidth - 1), the one bitWidth-bit value a delta can never take, so it marks a
     * control word.
     */
    
    public static int escapeCode;

    public static boolean eulaAgreed;

    public static boolean everConnected;

    public static boolean everConnectedSession;

    /**
     * Reported unchanged by capability query 15 of function -247.
     */
    
    public static int exitMethod;

    public static boolean expectingRepaint;

    /**
     * Shared file-system helper; the saved-page, predefined-path and MIME-path cases all go
     * through it, and -147 wraps it as VM type 35.
     */
    
    public static AndroidFont filesys;

    public static boolean flushPayloadHTTP;

    /**
     * Its height sets how tall a strip is repainted when the loading stage label changes in
     * function -274.
     */
    
    public static FontAdapter font;

    /**
     * Either only the 32-byte digest of font metrics, or that digest followed by the encoded width
     * tables when built with progress shown.
     */
    
    public static byte[] fontHeader;

    public static int fontProgressMax;

    /**
     * Receives the final partial byte of an encode.
     */
    
    public static BitOutputStream fontStream;

    /**
     * calculateFontInfo adds one for each character it measures and never resets it, so it counts
     * across calls.
     */
    
    public static int fontWidthProgress;

    /**
     * Reference to the system fonts.
     */
    
    /**
     * Indexed by function -302 with the document's loaded font, where any index of 6 or more falls
     * back to entry 0, so at least six entries are expected.
     */
    
    /**
     * Fonts indexed by the font id byte of a text tag; the find-match highlight draws its
     * characters with fonts[fontId].
     */
    
    public static FontAdapter[] fonts;

    /**
     * Full progress bar image.
     */
    
    public static ImageAdapter fullBar;

    public static ResultReceiver fullscreenToggler;

    /**
     * The current drawing target; a buffered node temporarily replaces it with its buffer image's
     * graphics.
     */
    
    public static GraphicsAdapter graphics;

    public static boolean hasPointerClickEvents;

    /**
     * Capability query 1 of -247 returns 0 when this is false, whatever hasPointerMotionEvents
     * says.
     */
    
    public static boolean hasPointerEvents;

    public static boolean hasPointerMotionEvents;

    public static boolean haveAlphaBlending;

    public static boolean imageOffsetWorkaround;

    /**
     * Reentry guard, set only while updateMaxImageUsage calls freeMemory, so that a call back into
     * updateMaxImageUsage returns at once.
     */
    
    public static boolean inUpdateMaxImageUsage;

    /**
     * Initialization done.
     */
    
    public static boolean initialized;

    public static boolean inputHasDelete;

    public static int inputMethodUserSelection;

    /**
     * Shared instance through which updateStatus locks the VM and dispatches the entry.
     */
    
    public static AndroidFont instance;

    public static byte[] invalidSpeedDials;

    /**
     * Capability-style flag; when it equals 2 the landing page URL built by -250 gets an extra
     * "&showlink" parameter.
     */
    
    public static int javaPlatform;

    /**
     * These decoder lookup tables are not initialized here, so they stay null until something
     * assigns them.
     */
    public static short[] jay_cb_to_b;

    /**
     * Indexed as sum+256, so channel sums down to -256 still fall at a non-negative index.
     */
    
    public static short[] jay_clamp_data;

    // variables for JPEG Decoding
    
    public static short[] jay_cr_to_r;

    public static int[] jaypeg_idft_const;

    // ---- Performance tables
    
    public static int[] jaypeg_zigzag;

    public static long keyExpire;

    /**
     * Reset to 0 whenever a new secret is encrypted, and incremented once per generateKeys call.
     */
    
    public static int keySeqNumber;

    public static ResultReceiver keyboardReopener;

    /**
     * Color of the progress label.
     */
    
    public static int labelColor;

    public static int latencyEstimate;

    public static long latestPointerEventTime;

    public static AndroidFont layoutDocument;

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
    
    /**
     * When true, loadProgress ignores further progress values.
     */
    
    public static boolean loaded;

    /**
     * locked is true while a thread holds the VM through acquireVm; locking is set while a thread
     * waits for it and cleared once it gets it.
     */
    
    /**
     * While true, scheduleEvent and sendEntropyNeededEvent skip waking waiting threads, but any
     * flag they set stays set.
     */
    
    public static boolean locked;

    public static boolean locking;

    /**
     * Every logical document created by -281 is appended here, and nothing in this code removes
     * it.
     */
    
    /**
     * Documents that share the image budget; each element is cast to AndroidFont and asked for its
     * document.
     */
    
    public static Vector logicalDocuments;

    public static MediaScannerConnection mconn;

    public static int multipaint;

    /**
     * Reference index returned by addReference for the most recently opened native text box
     * (-256).
     */
    
    public static int nativeTextBox;

    /**
     * Capability query 13 of -247 passes only 0, 1 or 2 through; any other value is reported as 0.
     */
    
    public static int nativeVirtualKeyboardSupport;

    public static boolean noPaint;

    /**
     * Raised by boot completion (-276) and by a change of the "landscape" setting (-312) so that
     * the host re-reads the screen size.
     */
    
    public static boolean notifySizeChanged;

    /**
     * Opera logo image.
     */
    
    public static ImageAdapter operaLogo;

    /**
     * The paint node counters all start at 0 and are never reset in this class.
     */
    public static int paintClipNodeCount;

    public static int paintFillRectGradientNodeCount;

    public static int paintFillRectNodeCount;

    public static int paintGridNodeCount;

    public static int paintImageNodeCount;

    public static int paintImageRegionNodeTiledCount;

    public static int paintLineNodeCount;

    public static int paintListNodeCount;

    public static int paintListNodes;

    public static int paintListSize;

    public static int paintOBMLNodeCount;

    public static int paintOffsetNodeCount;

    public static int paintStringNodeCount;

    
	// -----------------------------------------------------------------------
	// Paint management. Variables for debugging and informational purposes as
	// well as the handle on the root node in the paint tree.
	// -----------------------------------------------------------------------
    
	
    public static boolean paintWaiting;

    /**
     * Counts requests built since the handshake; a nonzero count at the next handshake discards
     * the saved context and zup.
     */
    
    /**
     * Decremented on each type-9 packet and clamped so it never goes below zero.
     */
    
    public static int pendingRequests;

    public static InflateStream persistentZup;

	/**
	 * A reference to our platform object.
	 */
	
    /**
     * Platform facade used for screen, clipboard, native text boxes, browser defaults and font
     * creation; most cases that do not touch a document go through it.
     */
    
    public static AndroidFont platform;

    /**
     * Entries produced by userDataImport (-254) and drained one per call, front first, by -255;
     * set to null once drained.
     */
    
    public static Vector preparedUserData;

	/**
	 * Progress of download, 1000 = 100.0%.
	 */
	
    /**
     * Progress in tenths of a percent, from 0 to 1000, set by setProgress.
     */
    
    public static int progress;

    /** Counter fed into churnRandom. */
    
    public static int randCounter;

    /**
     * Persistent record storage; the downloaded resource is kept in its store named "resource",
     * and the RMS cases map VM store types and ids onto it.
     */
    
    public static RecordStore recordStorage;

    public static int repaintHeight;

    /**
     * Region the VM asked to repaint; a width of 0 means nothing is pending.
     */
    
    public static int repaintWidth;

    public static int repaintX;

    public static int repaintY;

    public static byte[] resource;

    public static Hashtable resourceAttributes;

    public static String resourceDigest;

    public static Hashtable resourceDigestMap;

    /**
     * Counts failed resource downloads; reaching 4 stops retrying, and -279 then reports -1 on
     * every call.
     */
    
    public static int resourceFailure;

    public static boolean resourcePatched;

    /**
     * Current resource or update download, polled by -279; null means no download is in flight.
     */
    
    public static DebugLog resourceRequest;

    /**
     * Non-null while an update of the resource is due or being downloaded; the verification in
     * -279 then compares against it instead of the name-based digest.
     */
    
    public static String resourceUpdateDigest;

    /**
     * Set and read under the VM instance's monitor in runVmLoop; paintWaiting with repaintNeeded
     * sets both true, and the loop waits while locked is true and running is false.
     */
    
    public static boolean running;

    public static boolean safeMode;

    /**
     * A one-shot request: runVmLoop clears it and pushes the entropy value into the VM before
     * scheduling entry 60.
     */
    
    /**
     * Set only by sendEntropyNeededEvent, and only once loaded is true.
     */
    
    public static boolean sendEntropyNeededEvent;

    public static char separatorChar;

    public static int[] signature;

    public static int[] smallText;

    public static int smallTextAlpha;

    public static int smallTextAlphaSecond;

    public static int smallTextColor;

    public static int smallTextColorSecond;

    public static int[] smallTextColored;

    public static int[] smallTextIntensity;

    /**
     * Attached to new logical documents as objects[73]; function -211 stores an empty array as
     * null.
     */
    
    public static byte[] speedDialPushHeader;

	/**
	 * Text on the label under the progress bar.
	 */
	
    /**
     * Label of the current boot stage, replaced by -274 only after initialization.
     */
    
	// ---------------------------------------------------------------------------
	// Variables for progress bar stuff.
	// ---------------------------------------------------------------------------
    
    
    public static String stage;

    public static int stageEnd;

    public static int stageStart;

    public static boolean startConnectionTest;

    /**
     * Each of these two flags causes exactly one download in -278, which clears the flag before
     * starting the request, so a second call does not restart it.
     */
    
    public static boolean startupDownloadResource;

    public static boolean startupDownloadUpdate;

    public static int startupProgress;

    public static boolean statisticsSent;

    /**
     * One-shot byte buffer: -200 fills it, -199 hands it to the VM and clears it, and -198 reports
     * whether it is present.
     */
    
    public static byte[] store;

    public static boolean supportsBidiScript;

    public static boolean supportsSMS;

    public static int systemIconAreaHeight;

    public static int systemIconAreaWidth;

    public static int thumbnailLength;

    public static int thumbnailOffset;

    public static int thumbnailType;

    public static boolean tryEnablingFilter;

	/**
	 * The virtual machine.
	 */
	
    public static BreamVM vm;

    /**
     * Set by -234 after it cancels requests and unloads the resource.
     */
    
    public static boolean vmRestarting;

    public static Thread vmThread;

    /**
     * Head of the singly linked list of requests that have no connection yet; nodes are chained
     * through next, and the list is read and changed only while holding lock.
     */
    
    public static InflateStream writeStream;

	
	// -----------------------------------------------------------------------
	// Fullscreen management.
	// -----------------------------------------------------------------------
    
	
    /**
     * Origin that node coordinates are drawn relative to; every draw call adds xoff and yoff.
     */
    
    public static int xoff;

    public static int yoff;

    /**
     * Background color of the splash screen.
     */
    
	/**
	 * Passed to fillRect in paint as the splash background colour.
	 */
	
    
	// -----------------------------------------------------------------------
	// Splash screen state: colours, bar images, logos and their positions.
	// The {@code vmRestarting} flag keeps painting away from the VM while it
	// is being restarted.
	// -----------------------------------------------------------------------
	
    public static int backgroundColor = 16777215;

    /**
     * Brand logo vertical position.
     */
    
	/**
	 * The vertical position of the brand logo and opera logo, and the width of
	 * the progress bar.
	 */
	
    public static AndroidFont brandLogoVpos = new AndroidFont(40, true);

    /**
     * Opera logo vertical position.
     */
    
    public static AndroidFont operaLogoVpos = new AndroidFont(15, false);

    /**
     * drawBar converts this value against each bar's width through getAbsolute to size the end
     * caps.
     */
    
    /**
     * Progress bar layout values.
     */
    
    public static AndroidFont barEdge = new AndroidFont(10, false);

    public static AndroidFont barVpos = new AndroidFont(80, true);

    public static AndroidFont barWidth = new AndroidFont(180, false);

    /**
     * Label vertical position.
     */
    
    public static AndroidFont labelVpos = new AndroidFont(15, false);

    // SHA-256 round constants.
    public static int[] K = toIntArray(hexStringToByteArray("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
            0, 256);

    /**
     * Eighteen arguments select the empty eighteen-int constructor, so this instance keeps only
     * default field values.
     */
    /**
     * Returned by getInstance; the instance field, not this one, is what finishConnectionTest and
     * ensureEntropy use to lock and dispatch into the VM.
     */
    
    public static AndroidFont ourInstance = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);

	/**
	 * `getSystemFont` maps the setting codes 0, 8 and 16 to these pixel sizes.
	 */
	
    /**
     * Defaults that setFontSizes overwrites.
     */
    
    public static int TEXTSIZE_SMALL = 16;

    public static int TEXTSIZE_MEDIUM = 20;

    public static int TEXTSIZE_LARGE = 26;

    /**
     * With the denominator this scales requested sizes by 5/7 in integer math, so 28 becomes 20
     * and 20 becomes 14.
     */
    
    public static int FONT_SCALE_FACTOR_NUMERATOR = 5;

    public static int FONT_SCALE_FACTOR_DENOMINATOR = 7;

    /**
     * Three rows of three ints. The first two rows are identical, and only the third differs.
     */
  /**
   * Scale percentages, indexed first by getSkinResolutionIndex() and then by the column that
   * getFontScalingFactor derives from a size code.
   */
  
    public static int[][] fontScaleFactors = new int[][] {
        new int[] { 100, 100,  80 },
        new int[] { 100, 100,  80 },
        new int[] {  82,  63,  42 }
    };

    /**
     * -1 here, and in the later -1 fields, is set before any other code runs, so it can act as a
     * "not yet set" marker distinct from any valid index or size of 0 or more.
     */
    /**
     * Resource index of the optimum skin.
     */
    
    public static int skinResIndex = -1;

    public static long reservedMemory = 500000L;

    /**
     * Stays -1 until updateBreamMaxImageUsage has run.
     */
    
    /**
     * Starts at -1 and is recomputed by updateBreamMaxImageUsage before afterEntry pushes it to
     * the VM.
     */
    
    /**
     * Starts at -1 and is recomputed by updateBreamMaxImageUsage from the screen size before each
     * size-change notification to the VM.
     */
    
    /**
     * Stays -1 until updateBreamMaxImageUsage stores a budget in kilobytes.
     */
    
    public static int breamMaxImageUsage = -1;

	/** Bytes per pixel for turning array lengths into the actual cache size. */
	
    /**
     * Divisor that turns byte counts into pixel units in setMaxImageCacheUsage.
     */
    
    /**
     * Bytes per pixel, used as the divisor when updateBreamMaxImageUsage converts available memory
     * into an image budget.
     */
    
    public static int pixelByteSize = 4;

	/**
	 * When false, `getImageCacheUsage` leaves `icon` and `compQTableNum` out of the total.
	 */
	
    public static boolean imagesTakeHeapSpace = true;

    public static int availableImageMemory = -1;

    /**
     * A value of 0 selects input-method answers 3 or 1 in capability query 6 of -247 depending on
     * pointer support; any other value, including the initial -1, answers 2.
     */
    
    public static int inputMethodAuto = -1;

    public static int holdLimit = -1;

    public static int expensiveToScaleImages = 1;

    public static int screenPixelDensity = -1;

    /**
     * When false, findImageRequests picks a power-of-two JPEG divisor for downscaled images and
     * counts it in the peak-size estimate.
     */
    
    public static boolean hasNativeJPEGDecoder = true;

	/**
	 * Default quality, used until readDataRMS loads a stored value from a version 3 record.
	 */
	
    /**
     * Used for new logical documents unless the caller asks for quality off, in which case 1 is
     * used; the "imagequality" setting (-312) overwrites it.
     */
    
    public static int imageQuality = 2;

    /**
     * Character that replaces every character of a password field's value, so the masked text
     * keeps the value's length.
     */
    
    public static char passwordMask = '*';

    /**
     * Nineteen arguments select the constructor that allocates a 4-byte temp buffer and a 64-entry
     * compQTableNum and then calls reset(). This instance is built before the static block runs.
     */
    /**
     * Accumulator that churnRandom feeds integers and byte arrays into.
     */
    
    /** Recently computed hash of entropy sources */
    
    /**
     * Notified by updateEntropy once enough entropy has been counted.
     */
    
    /**
     * Shared instance whose doFinal output becomes the seed in writeDataRMS; each seed is passed
     * back to it through update.
     */
    
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);

    public static boolean collectingEntropy = true;

    /**
     * Slot 1 holds the random hex cookie created by ensureEntropy; encryptSecret only calls
     * writeRMS("md") when that slot is set.
     */
    
	/**
	 * Indexed list of cookies.
	 */
	
    public static String[] cookies;

    /**
     * Set by findImageRequests to the requested width and height (-1 when unknown), or to 0 for
     * data whose size is read straight from its first header bytes.
     */
    
    public static int lastGuessedWidth;

    public static int lastGuessedHeight;

    public static Hashtable downloadRequests;

    /**
     * Shared decode buffer for text tags; a tag whose byte length exceeds it gets its own array,
     * so this buffer is never overrun.
     */
    
    public static char[] tempChars;

    /**
     * Shared object that is paused while a page paints, resumed in a finally block, and pointed
     * back at the painted document afterwards.
     */
    
    public static AndroidFont imageDecoder;

    public static ImageAdapter[] syncSecondary;

    /**
     * Three-slot size estimate written by findImageRequests: [0] is the scaled pixel count, [1] is
     * the unscaled count and [2] is the peak checked against spaceForImage.
     */
    
    public static int[] guessResult;

    public static ImageAdapter[] asyncSecondary;

    /**
     * Lookup table for hex digits, indexed by a nibble (0 to 15), so it needs at least 16 entries;
     * the field has no initializer here.
     */
    
    public static char[] HEX_CHARS;

    /**
     * Indexed by currentProxy for every connect call in connectAndSend.
     */
    
    public static String[] PROXY_URLS;

    public static int testingProxy;

    public static boolean connectionTest;

    /**
     * The 81 header values sent in the previous request, compared against the current ones so
     * unchanged slots are not re-sent; cleared when no context is kept.
     */
    
    public static Object[] lastHeaders;

    public static int[] lastIntHeaders;

    public static AndroidFont secretPRF;

    /** Cookie mixed into the random seed. */
    
    public static byte[] mtlsCookie;

    /**
     * Only its first 8 bytes are fed to each HMAC built in generateKeys.
     */
    
    /**
     * connectAndSend fills newSalt from a secure random source and copies its first 8 bytes into
     * salt, so both arrays must hold at least 8 bytes.
     */
    
    public static byte[] salt;

    public static byte[] newSalt;

    /**
     * Monitor for all stream and connection state; synchronizing on it while it is null throws a
     * NullPointerException.
     */
    
    /**
     * Guards the connection test flags and connectionType while finishConnectionTest updates them.
     */
    
	/**
	 * Guards the connection test state.
	 */
	
    /**
     * Guards makeRequest, because it reads and updates the static header cache and request
     * counter.
     */
    
    public static Object lock;

    public static int[] signModulus;

    public static AndroidFont imageCreator;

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
	 * Slots read and cleared by removeReference; an id outside the array simply yields 0.
	 */
	
    /**
     * Replaced by a zeroed array of the same length on VM restart (-234), which drops every stored
     * reference at once.
     */
    
    /**
     * Slot 0 is never marked by markLiveObjects; slots holding 0 are skipped there as empty.
     */
    
	/**
	 * Slot 0 and empty (zero) slots are never remapped by objectsMoved, so zero keeps meaning
	 * empty.
	 */
	
    public static int[] references;

	/**
	 * Pending requests.
	 */
	
    /**
     * Network requests keyed by Integer request id; -209 and -205 cancel by key, and -234 cancels
     * all and clears the table.
     */
    
    public static Hashtable requests;

    /**
     * Never assigned in this class, so it reads 0 unless set elsewhere.
     */
    /**
     * Eighth word of the running SHA-256 state; lastSelectItemCount, linkh, linkw, linky, linkx,
     * nextLinkCandidate and vmRef hold the first seven, in that order.
     */
    
    public int BLOCK_SIZE;

    public AndroidFont clientWriteHMAC;

    public boolean closed;

    public StreamCloser connection;

    public int curComponent;

    public int curComponentCount;

    /**
     * Bytes of icon filled so far; load advances it as ranges are skipped or read, and loadFromFS
     * sets it to the whole length at once.
     */
    
    public int dataRead;

    /**
     * Gap allowed when merging stream ranges: a range that starts within this many bytes of the
     * current read end is folded into the same read.
     */
    
    public int dataUnitsPerMCU;

    /**
     * Number of content blocks in compQTableNum; every block loop stops when its index reaches
     * this value.
     */
    
    public int dataUnitsPerMCURow;

    public DataInputStream dis;

    public DataInputStream disToClose;

    public DataOutputStream dos;

    public DataOutputStream dosToClose;

    /**
     * False until the first makeRequest completes, so only that first request writes the handshake
     * block.
     */
    
    public boolean enabled;

    public InputStream fin;

    /**
     * Find-text match boxes as int arrays: entries 0 to 3 are an unscaled rectangle relative to
     * the text area, and entry 7 is the first matched character.
     */
    
    public Vector findTextMatches;

    public OutputStream fout;

    /**
     * Zero until readHeader has run; in progressive mode the first nonzero value shows that the
     * header was pushed and grid building may start.
     */
    
    public int headerSize;

    public int height;

    // ---- Huffman bit buffer
    
    public int huffBitBuffer;

    public int huffBitBufferLen;

    public int[] imageData;

    public Enumeration internalListing;

    public InflateStream is;

    public long lastReadActivity;

    public InflateStream lastStream;

    /**
     * Time in milliseconds of the last send call.
     */
    
    public long lastWriteActivity;

	/**
	 * Cache for `getRowX`; `Integer.MIN_VALUE` marks it as not yet computed.
	 */
	
    public int linkh;

    public int linkx;

    /**
     * In saveDownload, linky counts the bytes present in the target file, linkw holds the expected
     * total (-1 until the first response), and linkh holds a numeric state that the copy loop
     * requires to be 4.
     */
    
    public int linky;

    public byte loadStatus;

    /**
     * Height in source rows of the top strip that is painted at full scale before the scaled
     * remainder.
     */
    
    public int mcuRowNum;

    /**
     * Set to -1 by findLinkAreasInit when height is zero; otherwise it starts at height.
     */
    
    public int nextLinkCandidate;

    /**
     * Area of the current feature: readRelativeArea fills it with relative source values, and
     * paintContentBlocks turns it in place into absolute, scaled screen coordinates.
     */
    
    public int nh;

    // ---- Scan header info
    
    public int numScanComponents;

    public int nw;

	/**
	 * Area fields; `getFormFlags` reads them after `readRelativeArea` and, for select controls,
	 * rewrites them as absolute coordinates.
	 */
	
    public int nx;

    public int ny;

    /**
     * Read cursor into icon, shared by the read methods; it is also moved directly to skip
     * attribute records or to jump to select options.
     */
    
    /**
     * Shared cursor: the count of words buffered in the current hash block, and also the read
     * position in icon used by readByte and pushFormSubmitVariableArray.
     */
    
    /**
     * Read cursor into the record buffer; the skip methods only ever move it forward by sizes
     * taken from the data.
     */
    
    public int pos;

    public int restartCount;

    // ---- Restart info
    
    public int restartInterval;

    public int rx;

    public int ry;

    // ---- Sampling and color conversion
    
    public int samples_width;

    public int selectItemIteratorPos;

    /**
     * Name of a password field; on a match, the pending value under key "1" in pendingFormValues is
     * applied and the owner's root takes this name.
     */
    
    public String serverDetectedPasswordField;

    public AndroidFont serverWriteHMAC;

    public AndroidFont outerPlatform;

    /**
     * When nonzero after the data is complete, entry 50 is dispatched.
     */
    
    public int thumbnail;

    public long timeoutStarted;

    /**
     * Cached VM handle for this document, created on first request by -284 so later calls return
     * the same handle instead of wrapping again.
     */
    
    /**
     * Must be zero for the memory-freeing retries to clear this object's data when it serves as
     * decodingDocument.
     */
    
    public int vmRef;

    // ---- Frame header info
    
    public int width;

    public InflateStream zup;

    /**
     * Set only by the no-arg (3), seven-int (13) and sixteen-int (16) constructors.
     */
    /**
     * Selects the task that run() performs; the values tested are 17, 15, 13, 12, 10, 7, 6, 4, 3,
     * 2, 1 and -1.
     */
    
    public int classTypeField;

    public static Context appContext;

	/**
	 * Holds `Code` objects; `getStreamByID` scans it in order and returns the first whose
	 * `bitCount` matches.
	 */
	
    /**
     * Receives the file names listed by command 87, so it must exist before such a record arrives.
     */
    
    /**
     * Each entry is Object[]{full path, Integer mode, display name, null}; mode 7 marks folders
     * and drive roots, mode 3 marks plain files.
     */
    
    /**
     * Names of fields that never take initial values from pendingFormValues.
     */
    
    public Vector files;

    public int[] componentNum;

    public int[] compVertRes;

    public int[] compHorizRes;

    public int[] compWidthInBlocks;

    public int[] scanComponents;

    // ---- work variables from stripes
    
    public int[] compDataUnitCount;

    /**
     * Holds one row buffer per component slot. The JPEG constructor creates the outer array of 3
     * but leaves every row null.
     */
    // ---- Scanline info
    
    public byte[][] mcuRow;

  /**
   * Flat list of text areas, four ints each: x, unfolded y, width, height.
   */
  
    public int[] compHTableNum;

 // huffman lookup
    
    public int[][] huffMaxCode;

 // max code per length, -1 if there are no codes of that length
    
    public int[][] huffMinCode;

 // min code

    
    public short[][] huffValPtr;

    // ---- Huffman tables
    
    public byte[][] huffVal;

 // huffman values
    
    public byte[][] huffLook;

 // pointer to start of huffVal for each length

    
    public short[] huffCompLastDC;

    /**
     * Flat int table holding six-int block records and four-int range records;
     * addDriveEventCallback also appends single values to it.
     */
    
  /**
   * Content-block records of six ints each, read by getFoldedY: start y at offset 0, a flag word
   * at 4 whose bit 0 must be set, and the mapped y at 5.
   */
  
    /**
     * Read by lookupEntry as records of 6 ints, with a sort key at offset 0 and flags at offset 2;
     * markLiveObjects also passes every element to the VM as an object reference.
     */
    
    /**
     * Block table with six ints per block. Entry 0 is subtracted to map source rows to the screen,
     * entries 0 and 1 of the last block give the clip height, entry 2 indexes the block's range
     * list, entry 3 is a cursor into that list, bit 0 of entry 4 means visible, and entry 5 is the
     * block's vertical position. Range lists are groups of four ints (start, end, x, y) that end
     * at a zero start.
     */
    
    /**
     * Needs at least 64 ints for processBlock's message schedule; pushFormSubmitVariableArray
     * reads it instead as records of six ints per block.
     */
    
    public int[] compQTableNum;

    // ---- Quantization tables
    
    public int[][] quantTables;

    /**
     * Holds a linear pixel index in scaleMCUPixels but a cache budget in setMaxUsage.
     */
    
    /**
     * Image space limit checked by spaceForImage, where 0 means no limit.
     */
    
    /**
     * Holds -1 until writeMCURow records an MCU's first pixel; the URL code also reads it as an
     * offset into icon.
     */
    
    public int startingPixel;

	/**
	 * Byte buffer that the `read*` helpers walk via `pos`; `getInputType(int)`, `getLinkType` and
	 * the named-link getters index it directly.
	 */
	
    /**
     * The fields icon, root, name and notifyOnChange are what -255 copies into a VM object for
     * one imported user-data entry.
     */
    
    /**
     * The document buffer, sized from the 24-bit total that follows the command records.
     */
    
    /**
     * Page feature stream holding tags, areas, colors, strings and UTF-8 text, all read through
     * pos.
     */
    
    /**
     * Packet buffer; processPackets writes up to index 1023, so it needs at least 1024 bytes.
     * Bytes 0-3 hold the received MAC, 4-5 the length, 6 the packet type, 7 the stream id, and the
     * payload starts at 8.
     */
    
    public byte[] icon;

    /**
     * One-shot flag, checked after each chunk in progressive mode and cleared before entry 49 may
     * be dispatched.
     */
    
    public boolean requestedImage;

    public byte[] A;

    /**
     * Allocated with 256 slots each in the nine-int constructor, so the same index addresses both
     * the unscaled and the scaled entry.
     */
    public ImageAdapter[] unscaled;

    public ImageAdapter[] scaled;

    public byte[] temp;

  /**
   * On the shared instance this is the index of the current find match, with -1 meaning none;
   * getAbsolute and getCacheInfo read it as a plain value.
   */
  
    /**
     * Two uses: the read index into files for next(), reset by makeListing, and a running pixel
     * total increased by lookupImageAndCopy.
     */
    
    /**
     * Index into findTextMatches of the active match, which is drawn with its own colors.
     */
    
    /**
     * Running sum of width times height over all images held in unscaled and scaled.
     */
    
    /**
     * Image space already used, compared against startingPixel.
     */
    
    public int notifyOnChange;

	/**
	 * When set, a successful connection goes to state 7 instead of load, and a failed one does not
	 * retry.
	 */
	
    /**
     * When true, images are fetched at scale 256 and the selection and fconn highlights are drawn.
     * It is set for the top strip and, for the rest of the page, only when the width exceeds half
     * the view width.
     */
    
    public boolean requestedImageSecondary;

    public ClipboardManager clipboardManager;

    public char[] tmpCh;

    private TextPaint paint;

    private Paint.FontMetricsInt metrics;

    public AndroidFont outerInstance;

    public AndroidFont document;

    public AndroidFont rangeStart;

    public AndroidFont rangeEnd;

    /**
     * Previous document whose icon supplies the ranges listed by command 79; load clears it after
     * the copy so it is no longer held.
     */
    
    public AndroidFont decodingDocument;

    /**
     * The number of 6-int records in compQTableNum that lookupEntry searches.
     */
    
    public int actualWidth;

    public int samples_height;

    public AndroidFont[] drives;

    public AndroidFont serverWriteKey;

	// -----------------------------------------------------------------------

	
    public String root;

    /**
     * Compared with form field names: the field with this name takes the pending value under key
     * "0" in pendingFormValues. On the owner, its length is the length of each highlighted match.
     */
    
    public String name;

    public String imageMimeType;

    public EditView editView;

    /**
     * Used both as the height of the view clip and as the last source row bound (viewHeight - 1).
     */
    
    public int viewHeight;

    public int viewWidth;

    public int paddingTop;

    public int viewY;

    public int paddingLeft;

    // largest sampling factor from the high nibble of the component header
    
    /**
     * Data position of the node the last forward gap reached, so the backward gap for that same
     * node is skipped rather than painted twice.
     */
    
    public int lastGapNextNodePos;

    public FontAdapter capturedFont;

    /**
     * For a logical document, the VM handle made by wrapObject(77, 10, ...) in -281; field 1 of
     * that VM object holds the reference the caller passed.
     */
    
    /**
     * lockVM throws after taking the VM when this is zero.
     */
    
    /**
     * Bytes left to parse from cursorPos in readDHT, reduced as each part is consumed.
     */
    
    public int constraints;

    public int cursorPos;

    public int selectionWidth;

    /**
     * These fields are read by showTextbox; returnKeyType and paddingTop also carry an image
     * request from requestImage to decodeImages, so their meaning depends on the instance's role.
     */
    
    public int returnKeyType;

    public AndroidFont outerFont;

    public File file;

    public Object textbox;

    /**
     * Substrings that accept requires to appear in order within a file name.
     */
    
    public String[] filenameElements;

	// -----------------------------------------------------------------------
	// References held on behalf of the VM; they are updated whenever the VM
	// moves objects around.
	// -----------------------------------------------------------------------
    
	
    public static AndroidFont fileSystem;

    public Hashtable fileTable;

    public AndroidFont selection;

    public boolean enableAggressiveCaching;

    /**
     * The row-edge methods compare getDataPos() of this object with a row's start or end x, so it
     * must be non-null on objects passed to them.
     */
    
    /**
     * Used two ways here: in selection marks its getDataPos gives the node a mark sits in, and in
     * encryptPackets its process call encrypts the packet range.
     */
    
    /**
     * Two uses: the cursor code treats it as the text node holding the cursor, and makeRequest
     * runs handshake bytes through it.
     */
    
    /**
     * Text node holding the caret; the row-navigation methods read its text.
     */
    
    public AndroidFont clientWriteKey;

    /**
     * Set by closeStream for socket connections in place of an immediate close; the thread waiting
     * on lock is notified so it can act on the flag.
     */
    
    /**
     * True selects progressive handling: state changes, latency updates and header and grid
     * building happen while data still arrives instead of once at the end.
     */
    
    public boolean hasClosedStream;

    /**
     * On the painted object, maps Integer(feature offset + 11) to indices into findTextMatches. On
     * the owner, maps field name to current value, and a missing entry means the stream's own
     * default value is shown.
     */
    
    public Hashtable formValues;

    public Object[] headers;

    public int[] intHeaders;

    /**
     * Highlight drawn over a text node in full-scale mode when withinTextNode accepts the node's
     * stream offset.
     */
    
    public AndroidFont fconn;

    public MiniView miniView;

    public URLEditView urlEditView;

	
	/**
	 * Holds the current control's value wrapped in NUL characters (see `getFormFlags`), and also
	 * the cached saved-page folder URL.
	 */
	
    public String lastSelectValue;

    public MainActivity browser;

    public View editLayout;

    public Socket socket;

    public HttpURLConnection httpConnection;

    public int linkw;

    /**
     * Used by the row-edge methods as the x boundary that characters are measured against.
     */
    
    /**
     * Used as the used-slot count of drives in addFileSystemDrive and as the caret's character
     * index in advanceOnRowTo.
     */
    
    /**
     * Two uses: the cursor's character offset inside clientWriteKey's text, and the count of
     * select items left for nextSelectItem.
     */
    
    /**
     * Caret index within clientWriteKey's text for the text methods, but the byte sum for
     * update(byte[], int, int).
     */
    
    public int lastSelectItemCount;

    public AndroidFont digest;

    static {
        // Runs after every static field initializer above, because Java runs static initializers
        // in textual order.
        int[] is = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
        cookies = new String[3];
        lastGuessedWidth = -1;
        lastGuessedHeight = -1;
        downloadRequests = new Hashtable<>();
        // A 512-char scratch buffer shared by all callers. Because it is static, two threads using
        // it at once would overwrite each other's contents.
        tempChars = new char[512];
        // The no-arg constructor starts a thread running this object's run(). While the class is
        // still initializing, that thread blocks on any static access of AndroidFont until the
        // static block finishes.
        imageDecoder = new AndroidFont();
        syncSecondary = new ImageAdapter[1];
        guessResult = new int[3];
        asyncSecondary = new ImageAdapter[1];
        // Maps a nibble value 0–15 to a lowercase hex digit. For example, the byte 0x3C becomes
        // HEX_CHARS[3] then HEX_CHARS[12], giving "3c".
        HEX_CHARS = new char[]
        {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        PROXY_URLS = new String[]{"socket://proxy.example:1080", "http://proxy.example:80/"};
        // Starts at -1, outside PROXY_URLS' index range of 0–1, so no entry is selected at start.
        testingProxy = -1;
        connectionTest = true;
        // Both header arrays have 81 slots, so any index valid in one is valid in the other.
        lastHeaders = new Object[81];
        lastIntHeaders = new int[81];
        // Eight arguments select the constructor that allocates a 64-byte icon and a 32-byte A
        // buffer for this instance.
        secretPRF = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0);
        mtlsCookie = new byte[0];
        // Allocated zero-filled: salt is 8 bytes and newSalt is 32 bytes.
        salt = new byte[8];
        newSalt = new byte[32];
        lock = new Object();
        // The "key" system property overrides the built-in signing modulus.
        signModulus = toIntArray(hexStringToByteArray(getSystemProperty("key") != null ? getSystemProperty("key")
                : "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
                0, 160);
        // Fifteen arguments delegate to the empty fourteen-int constructor, so this instance is
        // left with default field values only.
        imageCreator = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        freeMemoryTries = 1;
        manualLandscapeSetting = -1;
        // A fixed table of 32 ints, all 0 at start.
        references = new int[32];
        requests = new Hashtable<>();
    }

    /**
     * The tag is assigned before the thread starts. Thread.start guarantees the new thread sees
     * classTypeField as 3, but it gives no such guarantee for fields written after start.
     */
    public AndroidFont() {
        classTypeField = 3;
        // Passes a partly constructed object to a running thread. Any field a caller sets after
        // this constructor returns may not yet be set when run() starts.
        new Thread(this).start();
    }

    /**
     * The one- to three-int overloads set nothing, so such instances keep default values.
     */
    public AndroidFont(int i) {}

    public AndroidFont(int i, int i1) {}

    public AndroidFont(int i, int i1, int i2) {}

    public AndroidFont(int i, int i1, int i2, int i3) {
        // MainActivity.instance must already be set, or this line throws a NullPointerException
        // before anything else is set.
        appContext = MainActivity.instance.getApplicationContext();
        // mconn is static, so only the first instance built this way creates and connects it and
        // becomes its client. Later instances reuse that connection, and its callbacks still go to
        // the first instance.
        if (mconn == null) {
            mconn = new MediaScannerConnection(appContext, this);
            mconn.connect();
        }
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4) {
        // The five-int role only needs an empty files vector.
        files = new Vector<>();
    }

    // JPEG decoder state.
    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5) {
        // Per-component arrays hold 3 slots, compHTableNum holds 6, the Huffman table arrays hold
        // 16 and quantTables holds 4. All are allocated before init() so that init() finds them
        // non-null.
        componentNum = new int[3];
        compVertRes = new int[3];
        compHorizRes = new int[3];
        compWidthInBlocks = new int[3];
        scanComponents = new int[3];
        compDataUnitCount = new int[3];
        mcuRow = new byte[3][];
        compHTableNum = new int[6];
        huffMaxCode = new int[16][];
        huffMinCode = new int[16][];
        huffValPtr = new short[16][];
        huffVal = new byte[16][];
        huffLook = new byte[16][];
        huffCompLastDC = new short[3];
        compQTableNum = new int[3];
        quantTables = new int[4][];
        // -1 is outside any pixel index of 0 or more, so it marks "no starting pixel" until one is
        // set.
        startingPixel = -1;
        // init() runs after the arrays exist and before the loop below. The loop therefore
        // overrides whatever init() left in slots 0–2.
        init();
        // Clears only the first three slots of the 16-slot Huffman arrays, so entries 3–15 keep
        // whatever init() stored.
        for (int i6 = 0; i6 < 3; i6++) {
            mcuRow[i6] = null;
            huffMaxCode[i6] = null;
            huffMinCode[i6] = null;
            huffValPtr[i6] = null;
            huffVal[i6] = null;
            huffLook[i6] = null;
        }
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        // Tag 13 marks this role. files and icon (1024 bytes) are allocated before the object is
        // handed off below, so the other thread finds them ready.
        classTypeField = 13;
        files = new Vector<>();
        icon = new byte[1024];
        // True only when both conditions hold. For example, with eulaAgreed set, entropy 160 gives
        // true and 159 gives false.
        requestedImage = eulaAgreed && entropy >= 160;
        // A static field, so each newer seven-int instance replaces the previous one as
        // currentSocketMaster.
        currentSocketMaster = this;
        // Comes last so that every field above, including currentSocketMaster, is set before the
        // object runs on its new thread.
        runAsNewThread(this);
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        // The eight-int role gets a 64-byte icon and a 32-byte A buffer, both zero-filled.
        icon = new byte[64];
        A = new byte[32];
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // compQTableNum holds 1536 ints in this role, unlike the JPEG role's 3 and the
        // nineteen-int role's 64, so its length depends on which constructor built the instance.
        compQTableNum = new int[1536];
        unscaled = new ImageAdapter[256];
        scaled = new ImageAdapter[256];
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13, int i14) {
        // Delegates to the empty fourteen-int overload, so no field is set beyond its default.
        this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13, int i14, int i15) {
        // Tag 16 is the only thing this role sets.
        classTypeField = 16;
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13, int i14, int i15, int i16) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13, int i14, int i15, int i16, int i17) {}

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13, int i14, int i15, int i16, int i17, int i18) {
        // Allocates temp (4 bytes) and a 64-int compQTableNum before reset(), so reset() finds
        // both buffers non-null.
        temp = new byte[4];
        compQTableNum = new int[64];
        reset();
    }

    public AndroidFont(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11,
            int i12, int i13, int i14, int i15, int i16, int i17, int i18, int i19) {}

    public static InflateStream outputWriter;

    public byte[] extraData;

    public AndroidFont outer;

    public AndroidFont start;

    public AndroidFont end;

    public int y;

    public AndroidFont parentFile;

    // The parameters only select this constructor.
    public AndroidFont(int overload0, int overload1, int overload2, int overload3, int overload4, int overload5,
            int overload6, int overload7, int overload8, int overload9, int overload10, int overload11,
            int overload12, int overload13, int overload14, int overload15, int overload16, int overload17,
            int overload18, int overload19, int overload20) {}

    public AndroidFont(int flag, boolean secondary) {
        this.notifyOnChange = flag;
        this.requestedImageSecondary = secondary;
    }

    public AndroidFont(ClipboardManager clipboardmanager) {
        classTypeField = 9;
        clipboardManager = clipboardmanager;
    }

    private AndroidFont(TextPaint paint) {
        tmpCh = new char[1];
        this.paint = paint;
        metrics = paint.getFontMetricsInt();
    }

    public AndroidFont(AndroidFont font, int overload) {
        // restartVm starts the VM anew for this owner.
        outer = owner = font;
    }

    public AndroidFont(AndroidFont requirement, int overload1, int overload2) {
        classTypeField = 10;
        locked = true;
        entry = -1;
        logicalDocuments = new Vector();
        instance = this;
        platform = requirement;
    }

    public AndroidFont(AndroidFont doc, int overload1, int overload2, int overload3) {
        document = doc;
        start = new AndroidFont(doc, 0, 0, 0, 0, 0, 0, 0);
        end = new AndroidFont(doc, 0, 0, 0, 0, 0, 0, 0);
    }

    public AndroidFont(AndroidFont doc, int overload1, int overload2, int overload3, int overload4) {
        document = doc;
        end = new AndroidFont(doc, 0, 0, 0, 0, 0, 0, 0);
    }

    public AndroidFont(AndroidFont font, int actualWidth, int startingPixel, int samples_height, int overload1,
            int overload2) {
        decodingDocument = font;
        this.actualWidth = actualWidth;
        this.startingPixel = startingPixel;
        this.samples_height = samples_height;
    }

    public AndroidFont(AndroidFont font, int overload1, int overload2, int overload3, int overload4, int overload5,
            int overload6) {
        compQTableNum = new int[0];
        drives = new AndroidFont[10];
        serverWriteKey = font;
    }

    public AndroidFont(AndroidFont font, int overload1, int overload2, int overload3, int overload4, int overload5,
            int overload6, int overload7) {
        serverWriteKey = font;
        clearRowX();
    }

    public AndroidFont(AndroidFont font, int overload1, int overload2, int overload3, int overload4, int overload5,
            int overload6, int overload7, int overload8) {
        set(font);
    }

    public AndroidFont(AndroidFont document, int selectItemCount, int selectedIndex, String value, String name, String imageMimeType, int height, int padding) {
        // performAction calls the page document.
        this.document = decodingDocument = document;
        actualWidth = selectItemCount;
        startingPixel = selectedIndex;
        this.root = value;
        this.name = name;
        this.imageMimeType = imageMimeType;
        samples_height = height;
    }

    public AndroidFont(AndroidFont font, EditView editbox, int n2, int n3, int n4, int n5, int n6, int n7, FontAdapter font2, int constraints, String title, int cursorPos, int selectionWidth, int returnKeyType, int notifyOnChange, int lastGapNextNodePos1) {
        classTypeField = 2;
        this.editView = editbox;
        this.height = n2;
        this.width = n3;
        paddingTop = n4;
        y = n5;
        paddingLeft = n6;
        lastGapNextNodePos = n7;
        this.textFont = font2;
        this.constraints = constraints;
        this.root = title;
        this.cursorPos = cursorPos;
        this.selectionWidth = selectionWidth;
        this.returnKeyType = returnKeyType;
        this.notifyOnChange = notifyOnChange;
    }

    public AndroidFont(AndroidFont font, File file, int position) {
        parentFile = font;
        this.file = file;
    }

    public AndroidFont(AndroidFont flag, Object urlformencode, int flag1) {
    	this.classTypeField = 1;
    	this.textbox = urlformencode;
    }

    public AndroidFont(AndroidFont font, Object textField, int textboxAlign, int textboxVisible, int textboxFont, int textboxHeight, int textboxWidth, int maxWidthText, int textboxColor) {
        classTypeField = -1;
        this.textbox = textField;
        lastGapNextNodePos = textboxAlign;
        paddingLeft = textboxVisible;
        y = textboxFont;
        paddingTop = textboxHeight;
        width = textboxWidth;
        height = maxWidthText;
    }

    public AndroidFont(AndroidFont font, String descriptor, int overload) {
        StringTokenizer lineTokenizer = new StringTokenizer(descriptor, "*");
        filenameElements = new String[lineTokenizer.countTokens()];
        int tokenId = 0;
        while (lineTokenizer.hasMoreTokens()) {
            filenameElements[tokenId] = lineTokenizer.nextToken();
            tokenId++;
        }
    }

    public AndroidFont(AndroidFont parent, String dirName, String rootName, int popup) {
        String url = constructURL(dirName);
        fileSystem = parent;
        root = url;
        name = rootName;
        makeListing();
    }

    public AndroidFont(AndroidFont vector0, boolean secondary, int flag) {
        classTypeField = 12;
        this.requestedImageSecondary = secondary;
    }

	public AndroidFont (AndroidFont font,boolean flag,AndroidFont font2, int selectItemsCount, int selectionCount){		
		this.classTypeField = 14;
		selectionWidth = 1;
		// The pending form values.
		this.fileTable = this.pendingFormValues = new Hashtable();
		this.files = new Vector();
		this.selection = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0,0);
		this.enableAggressiveCaching = true;
		this.decodingDocument = font;
		if (font != null) {
            this.clientWriteKey = font.selection;
        }
		this.hasClosedStream = flag;		
		// The logical document that loads this one is also what the loading, form and paint code
		// calls loader, owner, serverFont, shared, host and zoomLayout.
		this.serverWriteKey = this.loader = this.owner = this.serverFont = this.shared = this.host = this.zoomLayout = font2;
        this.actualWidth = font2.getFontScale();
        if ((font != null) && (actualWidth != font.actualWidth)) {
            font.clearImageCache(true);
        }
	}

	public AndroidFont(AndroidFont http,Object[] header,int[] intheader, AndroidFont tmr, int lastSelectItemsCount, int socket) {
		this.classTypeField = 7;
		this.formValues = new Hashtable();
		this.notifyOnChange = -1;
		this.outer = this.owner = http;
		this.headers = header;
		this.intHeaders = intheader;
		this.selectionWidth = intheader[19];
		this.cursorPos = intheader[14];        
        this.decodingDocument = new AndroidFont(tmr,true,this,0,0);
        // The caret, which the selection code calls cursor.
        this.cursor = this.fconn = new AndroidFont(this.decodingDocument,0,0,0,0);
        this.selection = new AndroidFont(decodingDocument,0,0,0);
	}

    public AndroidFont(MiniView miniview) {
        classTypeField = 6;
        miniView = miniview;
    }

    public AndroidFont(MiniView miniview, AndroidFont x, int y) {
        this(miniview);
    }

    public AndroidFont(URLEditView urleditbox, String lastselectvalue) {
        classTypeField = 17;
        urlEditView = urleditbox;
        lastSelectValue = lastselectvalue;
    }

    public AndroidFont(MainActivity activity) {
        classTypeField = 11;
        browser = activity;
        miniView = (MiniView) browser.findViewById(R.id.miniview);
        editLayout = browser.findViewById(R.id.editlayout);
        recordStorage = new RecordStore(activity);
    }

    public AndroidFont(DataInputStream stream) throws IOException {
        // The sections are what getHexValue and getLayoutValue read as layoutValues, and getBitmap
        // as filesByName.
        fileTable = layoutValues = filesByName = new Hashtable();
        formValues = new Hashtable();
        // Stream format marker
        if (stream.readInt() != 1397764400) {
            throw new Error("unknown version");
        }
        short tableCount = stream.readShort();
        for (int i = 0; i < tableCount; i++) {
            Hashtable table = new Hashtable();
            fileTable.put(stream.readUTF(), table);
            short entryCount = stream.readShort();
            for (int j = 0; j < entryCount; j++) {
                table.put(stream.readUTF(), stream.readUTF());
            }
        }
        short imageCount = stream.readShort();
        for (int i = 0; i < imageCount; i++) {
            String key = stream.readUTF();
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            try {
                ImageAdapter image = platform.getScreenImageAdapterCreator().decodeImage(data, data.length);
                formValues.put(key, image);
            } catch (Throwable e) {
                // an image that cannot be decoded is skipped
            }
        }
    }

    public AndroidFont(String valuetSelect) {
        classTypeField = 4;
        root = valuetSelect;
    }

    public AndroidFont(String url, int overload) throws IOException {
        classTypeField = 5;
        Uri uri = Uri.parse(url);
        socket = new Socket(uri.getHost(), uri.getPort());
        socket.setSoLinger(true, 0);
    }

    public AndroidFont(String line, int overload1, int overload2) {
        if (line.endsWith("px")) {
            notifyOnChange = Integer.parseInt(line.substring(0, line.length() - 2));
        } else if (line.endsWith("%")) {
            this.requestedImageSecondary = true;
            notifyOnChange = Integer.parseInt(line.substring(0, line.length() - 1));
        } else {
            this.requestedImageSecondary = true;
            notifyOnChange = Integer.parseInt(line);
        }
    }

    public AndroidFont(String name, String url) {
        this.name = name;
        root = constructRootURL(url);
    }

    public AndroidFont(String url, String method, int overload) throws IOException {
        classTypeField = 8;
        httpConnection = (HttpURLConnection) new URL(url).openConnection();
        httpConnection.setRequestMethod(method);
        httpConnection.setDoInput(true);
        httpConnection.setDoOutput(true);
    }

    public AndroidFont(String lastSelectValue, String linkFileName, int lastSelectItemCount, String imageMimeType, boolean flag) {
        classTypeField = 15;
        linkw = -1;
		enableAggressiveCaching = false;
        this.lastSelectValue = lastSelectValue;
        downloadRequests.put(new Integer(lastSelectItemCount), this);
        this.lastSelectItemCount = lastSelectItemCount;
        this.imageMimeType = imageMimeType;
        enableAggressiveCaching = !flag;
    }

    // Builds the 256-byte permutation from a 32-byte key.
    public AndroidFont(byte[] password) {
        extraData = new byte[256];
        for (int i = 0; i < 256; i++) {
            extraData[i] = (byte) i;
        }
        int j = 0;
        int k = 0;
        for (int l = 0; l < 256; l++) {
            j = (j + (password[k] + extraData[l])) & 0xff;
            byte swap = extraData[l];
            extraData[l] = extraData[j];
            extraData[j] = swap;
            if (++k >= 32) {
                k = 0;
            }
        }

    }

    // Prepares the inner (0x36) and outer (0x5c) key pads and feeds the inner one to the digest.
    public AndroidFont(byte[] ivParameters, int length) {
        digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        extraData = new byte[64];
        icon = new byte[64];
        temp = new byte[32];
        System.arraycopy(ivParameters, length, extraData, 0, 32);
        System.arraycopy(ivParameters, length, icon, 0, 32);
        for (int padding = 0; padding < 64; padding++) {
            icon[padding] ^= 0x36;
            extraData[padding] ^= 0x5c;
        }

        digest.update(icon, 0, 64);
    }

    // File name without query and path; adds an extension from the image MIME type when it has none.
    public static String getFileName(AndroidFont font) {
        String name = font.name;
        int queryStart = name.indexOf('?');
        if (queryStart > 0) {
            name = name.substring(0, queryStart);
        }
        int lastSlash = name.lastIndexOf('/');
        if (lastSlash > 0) {
            lastSlash++;
            name = name.substring(lastSlash);
        }
        return name.indexOf('.') == -1 && font.imageMimeType != null && font.imageMimeType.startsWith("image/")
                ? new StringBuffer().append(name).append(".")
                .append(font.imageMimeType.substring(font.imageMimeType.indexOf('/') + 1)).toString() : name;
    }

    public static int getNotifyOnChange(AndroidFont font) {
        return font.notifyOnChange;
    }

    public static String getImageMimeType(AndroidFont font) {
        return font.imageMimeType;
    }

    public static String getName(AndroidFont font) {
        return font.name;
    }

    public static AndroidFont getDecodingDocument(AndroidFont font) {
        return font.decodingDocument;
    }

    public static int addReference(int file) {
        if (file != 0) {
            for (int index = 1; index < references.length; index++) {
                if (references[index] == 0) {
                    references[index] = file;
                    return index;
                }
            }

            int[] newTable = new int[references.length + 32];
            System.arraycopy(references, 0, newTable, 0, references.length);
            references = newTable;
            return addReference(file);
        } else {
            return 0;
        }
    }

    public static void addRequest(Integer value, NetworkRequest request) {
        requests.put(value, request);
    }

    public static void addWriteStream(InflateStream out) {
        synchronized (lock) {
            out.next = writeStream;
            writeStream = out;
        }
    }

    public static int altCharWidth(int fontIndex, char character) {
        return fonts[fontIndex].charWidth(character);
    }
/*
 * Static helpers that share one class. apply rebuilds a target stream by copying input bytes,
 * XOR-patching byte ranges and rewriting big-endian integers at chunk offsets, and hashes every
 * input byte so it can check the original's size and digest at the end. calculateFontInfo measures
 * character widths and packs their deltas into a variable-width bit stream, keeping its cursor in
 * static fields. The remaining methods format hex, binary-search 6-int records, measure row-edge
 * overhang, decode length-prefixed modified UTF-8, and check that length-prefixed content blocks
 * with PNG images fill a buffer exactly.
 */

    /**
     * Chunks are handled in vector order and must have rising getOffset values: if an offset lies
     * behind the current position, nothing is copied and the edit applies where reading stands.
     * Any IOException, including an EOF from readFully on short input, leaves as a PatchException.
     */
    public static void apply(InputStream patch, OutputStream target, AndroidFont stream)
            throws PatchException {
        try {
            DataInputStream diff            = new DataInputStream(patch);
            DataOutputStream output         = new DataOutputStream(target);
            byte[] buffer                   = new byte[1024];
            // This object serves only as a digest: init once, update with every byte read from the
            // input, finish once after the last byte.
            AndroidFont adigest              = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            ImageChunk checksumChunk        = null;
            byte[] digest                   = null;
            adigest.init();
            Vector chunks = stream.getChunks();
            int cix = 0;
            int position = 0;
            while (cix < chunks.size()) {
                ImageAdapter chunk =
                        (ImageAdapter) chunks.elementAt(cix);
                // Type 0 holds the expected size and checksum of the original
                if (chunk.getType() == 0)
                    checksumChunk = (ImageChunk) chunk;
                else {
                    // Copies untouched input up to the chunk's offset in buffer-sized steps,
                    // hashing it as it goes.
                    while (position < chunk.getOffset()) {
                        int count = chunk.getOffset() - position;
                        if (count > buffer.length)
                            count = buffer.length;
                        diff.readFully(buffer, 0, count);
                        adigest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        position += count;
                    }

                    switch (chunk.getType()) {
                        case 1: {
                            // XOR the input with the chunk data
                            ImageChunk yChunk = (ImageChunk) chunk;
                            // Only min(size, offset) input bytes are XORed. For size 10 and offset
                            // 4, four bytes are XORed and written, then six more are read and
                            // hashed but not written. For size 3 and offset 5, three bytes are
                            // XORed, then data[3..5) is written with no input read.
                            int y = yChunk.size;
                            if (y > yChunk.offset)
                                y = yChunk.offset;
                            int fix = 0;
                            while (fix < y) {
                                int count = y - fix;
                                if (count > buffer.length)
                                    count = buffer.length;
                                diff.readFully(buffer, 0, count);
                                adigest.update(buffer, 0, count);
                                position += count;
                                for (int i = 0; i < count; i++)
                                    buffer[i] ^= yChunk.data[fix++];
                                output.write(buffer, 0, count);
                            }
                            // A chunk with more data than input bytes to cover appends the extra
                            // data bytes as-is.
                            if (fix < yChunk.offset) {
                                output.write(yChunk.data, fix, yChunk.offset - fix);
                                break;
                            }
                            // Input bytes past the written part are consumed, so they count toward
                            // the digest and the position but never reach the output.
                            while (fix < yChunk.size) {
                                int count = yChunk.size - fix;
                                if (count > buffer.length)
                                    count = buffer.length;
                                diff.readFully(buffer, 0, count);
                                adigest.update(buffer, 0, count);
                                position += count;
                                fix += count;
                            }
                            break;
                        }
                        case 2: {
                            // Read a number, add the delta and write it back
                            ImageChunk deltaChunk = (ImageChunk) chunk;
                            // format is the byte count read big-endian from the input.
                            int length = deltaChunk.format;
                            diff.readFully(buffer, 0, length);
                            adigest.update(buffer, 0, length);
                            position += length;
                            // When visible is false, the value read is treated as signed for
                            // formats 1, 2 and 4. For example, format 2 with bytes FF FE gives -2;
                            // with size 5 the result is 3.
                            boolean hob = deltaChunk.visible;
                            long value = 0;
                            int aix = 0;
                            while (length-- > 0)
                                value = value << 8 | ((int) buffer[aix++] & 0xff);

                            if (!hob)
                                switch (deltaChunk.format) {
                                    case 4:
                                        value = (int) value;
                                        break;
                                    case 1:
                                        value = (byte) value;
                                        break;
                                    case 2:
                                        value = (short) value;
                                        break;
                                    case 3:
                                        value = value << 40 >> 40;
                                        break;
                                    default:
                                        value = -1;
                                        break;
                                }
                            // size is the delta added to the value, and kind picks the output
                            // width: 1 to 4 big-endian bytes, with kind 3 written as a short of
                            // the high bits followed by the low byte. Any other kind writes
                            // nothing.
                            value += deltaChunk.size;
                            switch (deltaChunk.kind) {
                                case 1:
                                    output.writeByte((int) value);
                                    break;
                                case 2:
                                    output.writeShort((int) value);
                                    break;
                                case 3:
                                    output.writeShort((int) (value >> 8));
                                    output.writeByte((int) (value & 0xFF));
                                    break;
                                case 4:
                                    output.writeInt((int) value);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                }
                ++cix;
            }

            // Whatever input follows the last chunk is copied unchanged and hashed.
            while (true) {
                int count = diff.read(buffer);
                if (count == -1)
                    break;
                adigest.update(buffer, 0, count);
                output.write(buffer, 0, count);
                position += count;
            }
            digest = adigest.finish();
            // The checks compare the number of input bytes read and the digest of the input, not
            // of the output, against the type 0 chunk. So a patch fails when it is applied to the
            // wrong original.
            if (checksumChunk.baseOffset != position)
                throw new PatchException("Original size doesn't match ("
                        + position + " != " + checksumChunk.baseOffset + ")");
            if (checksumChunk.data.length != digest.length)
                throw new PatchException("Original checksum doesn't match ("
                        + digest.length + " != " + checksumChunk.data.length + ")");
            for (int i = 0; i < checksumChunk.data.length; i++)
                if (checksumChunk.data[i] != digest[i])
                    throw new PatchException("Original checksum doesn't match ("
                            + asHex(digest) + " != " + asHex(checksumChunk.data) + ")");
        } catch (IOException e) {
            throw new PatchException("IO error: " + e.getMessage());
        }
    }

    /**
     * Each byte becomes two characters, high nibble first; masking with 0xF undoes the sign
     * extension of negative bytes, so 0xA7 maps to table entries 10 and 7.
     */
    public static String asHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        int i = 0;
        for (int iByte = 0; iByte < bytes.length; iByte++) {
            chars[i++] = HEX_CHARS[(bytes[iByte] >>> 4) & 0xF];
            chars[i++] = HEX_CHARS[bytes[iByte] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Gives the same output as asHex for the same input.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        int i = 0;
        for (int iByte = 0; iByte < bytes.length; iByte++) {
            chars[i++] = HEX_CHARS[(bytes[iByte] >>> 4) & 0xF];
            chars[i++] = HEX_CHARS[bytes[iByte] & 0xF];
        }
        return new String(chars);
    }

    // The table holds entries of 6 ints, searched by their first value
    public static int binarySearch(int table[], int maxIdx, int ii) {
        int i, j;

        // Returns the index of the first record whose key is at least ii: 0 when the table is
        // empty or ii is no larger than the first key, and maxIdx when every key is smaller. Keys
        // must be in ascending order.
        if ((maxIdx == 0) || (ii <= table[0])) {
            i = 0;
        } else if (ii <= table[(maxIdx - 1) * 6]) {
            // Loop invariant: record i has a key >= ii, and record 0 has one < ii. For keys 10,
            // 20, 30, 40 and ii 25: i=3, j=1, h=2; key[1]=20 is below 25 and key[2]=30 is not, so
            // the result is 2.
            i = maxIdx - 1;
            j = 1;
            while (true) {
                int h = (j + i) >> 1;
                if (table[(h - 1) * 6] >= ii) {
                    i = h - 1;
                } else if (table[h * 6] >= ii) {
                    return h;
                } else {
                    j = h + 1;
                }
            }
        } else {
            i = maxIdx;
        }

        return i;
    }

    /**
     * Output is lowercase with two digits per byte, so 0x0A gives "0a". At most the first 128
     * bytes are formatted.
     */
    public static String byteArrayToHexString(byte b[], int len) {
        int n;

        StringBuffer sb = new StringBuffer();
        len = Math.min(len, 128);
        for (int i = 0; i < 0 + len; i++) {
            n = (int) b[i] & 0xff;
            if (n < 0x10) sb.append('0');
            sb.append(Integer.toString(n, 16));
        }

        return sb.toString();
    }

    /**
     * Measures widths from ch through 0xFFFF and emits each change of width as a signed
     * bitWidth-bit delta. A run of 4 or more equal deltas becomes escape, count. Following an
     * escape, a double-width field of 1 widens the fields, 2 announces a 16-bit count, and 3 ends
     * the stream. Counts written after an escape are always 4 or more, which keeps 1 to 3 free.
     */
    public static void calculateFontInfo(int fontid, int ch) {
        int oldwidth = 0;
        int maxch = 0x0000FFFF;
        int charcnt = 0;
        int diff = Integer.MAX_VALUE;
        int i = 0;
        int width;
        int absDiff;
        // Pairs of interval bounds that are skipped while encoding
        int zeroIntervals[] = new int[]{0x00000001,
                0x0000001F,
                0x000007FB,
                0x000008FF,
                0x00001B7D,
                0x00001CFF,
                0x00003041,
                0x000030FF,
                0x00003400,
                0x00004DBF,
                0x00004E00,
                0x00009FBF,
                0x0000A4C7,
                0x0000A6FF,
                0x0000D800,
                0x0000FAFF,
                0x00010000};
        bytePos = 0;
        bitWidth = 4;                        // starting bit width
        escapeCode = (1 << (bitWidth - 1));
        // diff starts at Integer.MAX_VALUE, so the first character always starts a new delta,
        // which is its width minus 0.
        while (ch <= maxch) {
            width = altCharWidth(fontid, (char) ch++);
            ++fontWidthProgress;
            absDiff = Math.abs(width - oldwidth);
            // The second test also fires at the start of a skip interval, closing the pending run
            // before the skip.
            if (width - oldwidth != diff || ch - 1 == zeroIntervals[i]) {
                if (charcnt > 0) {
                    // Short runs are written as literal deltas at the current width, which is
                    // known to fit because that delta was written before.
                    if (charcnt < 4) {
                        for (int j = 0; j < charcnt; ++j)
                            writeBits(diff, bitWidth);
                        charcnt = 0;
                    } else {
                        writeBits(escapeCode, bitWidth);
                        // For bitWidth 4 the count field has 8 bits, so counts up to 128 go
                        // inline; larger ones use control 2 and a 16-bit count.
                        if (charcnt <= 1 << ((bitWidth << 1) - 1)) {
                            writeBits(charcnt, bitWidth << 1);
                            charcnt = 0;
                        } else {
                            writeBits(2, bitWidth << 1);
                            writeBits(charcnt, 16);
                            charcnt = 0;
                        }
                    }
                }
                // The field widens until |delta| fits in bitWidth - 1 bits, and it never shrinks.
                // For example, delta 9 at width 4 gives 9 >>> 3 = 1, so the width becomes 5 with
                // escape 16; 9 >>> 4 = 0 stops the loop.
                while ((absDiff >>> (bitWidth - 1)) != 0) {
                    writeBits(escapeCode, bitWidth);
                    writeBits(1, bitWidth << 1);
                    // Precedence makes this 1 << (++bitWidth - 1).
                    escapeCode = 1 << ++bitWidth - 1;
                }
                writeBits(width - oldwidth, bitWidth);
                // Characters from start+1 through end are not measured. They are encoded as zero
                // deltas, one written here plus end - start - 1 left in charcnt with diff 0. That
                // run is flushed when a later delta differs.
                if (ch - 1 == zeroIntervals[i]) {
                    writeBits(0, bitWidth);
                    charcnt = zeroIntervals[i + 1] - zeroIntervals[i] - 1;
                    // The lone last table entry is above maxch, so it never matches, and i + 1 is
                    // never read past the table.
                    ch = zeroIntervals[i + 1] + 1;
                    i += 2;
                    diff = 0;
                } else
                    diff = width - oldwidth;
            } else {
                ++charcnt;
            }
            oldwidth = width;
        }
        // A run that is still open at the end always uses the long form, even when it holds fewer
        // than 4.
        if (charcnt > 0) {
            writeBits(escapeCode, bitWidth);
            writeBits(2, bitWidth << 1);
            writeBits(charcnt, 16);
        }
        // Control 3 ends the stream.
        writeBits(escapeCode, bitWidth);
        writeBits(3, bitWidth << 1);
        // Left-aligns the pending bits into one last byte, so its low bits are zero padding.
        if (bytePos != 0) {
            fontStream.write(bits << (8 - bytePos));
        }
    }

    public static int charsAtEndOfRowNotWithin(AndroidFont fpLast,
                                               AndroidFont fpActive, int rowEndX, int charX, int charW) {
        AndroidFont fpMax = maximum(fpLast, fpActive);
        // Counts only when the chosen object's data position equals the row end. It returns how
        // far charX + charW passes lastSelectItemCount, never less than 0; for example, charX 10,
        // charW 8 and a boundary of 15 give 3.
        if (fpMax.clientWriteKey.getDataPos() != rowEndX)
            return 0;
        return Math.max(0, charX + charW - fpMax.lastSelectItemCount);
    }

    public static int charsAtStartOfRowNotWithin(AndroidFont fpFirst,
                                                 AndroidFont fpActive, int rowStartX, int charX) {
        AndroidFont fpMin = minimum(fpFirst, fpActive);
        // Mirrors the row-end case: for a boundary of 15 and charX 10 the result is 5, and a
        // character starting past the boundary gives 0.
        if (fpMin.clientWriteKey.getDataPos() != rowStartX)
            return 0;
        return Math.max(0, fpMin.lastSelectItemCount - charX);
    }

    public static String checkAndReadUTF(byte[] data, int offset, int len,
                                         int result[]) {
        // The two-byte prefix is a byte count, not a character count; each byte consumed lowers
        // it, and reading starts right after the prefix.
        int utfLength = readUnsignedShort(data, offset);
        int ix = offset + 2;
        // len must cover the prefix and the declared byte count, or null is returned.
        if (len < utfLength + 2)
            return null;
        StringBuffer sb = new StringBuffer(utfLength);
        while (utfLength-- > 0) {
            int c2, c3;
            // The high nibble picks the form: 0 to 7 is one byte, 12 and 13 are two bytes, 14 is
            // three bytes. A stray continuation byte (8 to 11) or 15 gives null.
            switch ((data[ix] & 0xF0) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    sb.append((char) (data[ix] & 0x7F));
                    break;
                case 12:
                case 13:
                    // For example, C3 A9 gives 0x03 << 6 | 0x29 = 0xE9.
                    c3 = ((data[ix] & 0x3F) << 6);
                    // A sequence that runs past the declared count gives null.
                    if (utfLength-- == 0)
                        return null;

                    // Each continuation byte must have the form 10xxxxxx.
                    if ((data[++ix] & 0xC0) != 0x80)
                        return null;
                    c3 |= (data[ix] & 0x3F) << 0;

                    sb.append((char) c3);
                    break;
                case 14:
                    c2 = ((data[ix] & 0xf) << 12);
                    if (utfLength-- == 0 || ((data[++ix] & 0xc0) != 0x80))
                        return null;

                    c2 |= ((data[ix] & 0x3F) << 6);
                    if (utfLength-- == 0 || ((data[++ix] & 0xc0) != 0x80))
                        return null;

                    c2 |= ((data[ix] & 0x3F) << 0);
                    sb.append((char) c2);
                    break;
                default:
                    return null;
            }
            ++ix;
        }
        // result[0] gets the index just past the last decoded byte, so callers can continue
        // parsing from there.
        result[0] = ix;
        return sb.toString();
    }

    // 0 uses the service toolbar layout, 1 and 2 the search engine layout
    public static boolean checkDynamicContent(int pin, byte[] data, int len) {
        // Layout: a count byte, then for each entry two strings and two images. The whole buffer
        // must be used, so trailing bytes fail and a count of 0 passes only when len is 1.
        if (pin == 0) {
            if (len == 0)
                return false;

            int count = data[0] & 0xFF;
            int ix = 1;
            int rix;
            while (count-- > 0) {
                rix = checkUTF8(data, ix, len - ix);

                if (rix < 0)
                    return false;
                ix += rix;
                rix = checkUTF8(data, ix, len - ix);
                // The second string's span must be more than 2 bytes, not just non-negative.
                if (rix <= 2)
                    return false;
                ix += rix;

                // Check the first image
                rix = checkImage(data, ix, len - ix);
                if (rix < 0)
                    return false;

                ix += rix;

                // Check the second image
                rix = checkImage(data, ix, len - ix);
                if (rix < 0)
                    return false;

                ix += rix;
            }
            return ix == len;
        } else {
            // For each entry, a flag byte follows the two strings, and an image follows it only
            // when the flag is non-zero.
            if (pin == 1 || pin == 2) {
                if (len == 0)
                    return false;

                int count = data[0] & 0xFF;
                int ix = 1;
                int rix;
                while (count-- > 0) {
                    rix = checkUTF8(data, ix, len - ix);

                    if (rix < 0)
                        return false;
                    ix += rix;

                    rix = checkUTF8(data, ix, len - ix);
                    if (rix <= 2)
                        return false;
                    ix += rix;

                    // A flag byte must follow
                    if (ix == len)
                        return false;

                    // Check for flag
                    ++ix;

                    if (data[ix - 1] != 0) {
                        // Check for image
                        rix = checkImage(data, ix, len - ix);
                        if (rix < 0)
                            return false;

                        ix += rix;
                    }
                }
                return ix == len;
            } else {
                // Any other pin value is rejected.
                return false;
            }
        }
    }

    /**
     * Runs the same checks as checkDynamicContent with pin 1 or 2.
     */
    public static boolean checkDynamicContentPushedSearchEngines(byte[] data, int len) {
        if (len == 0)
            return false;

        int count = data[0] & 0xFF;
        int ix = 1;
        int rix;
        while (count-- > 0) {
            rix = checkUTF8(data, ix, len - ix);

            if (rix < 0)
                return false;
            ix += rix;

            rix = checkUTF8(data, ix, len - ix);
            if (rix <= 2)
                return false;
            ix += rix;

            // A flag byte must follow
            if (ix == len)
                return false;

            // Check for flag
            ++ix;

            // A zero flag means no image follows this entry.
            if (data[ix - 1] != 0) {
                // Check for image
                rix = checkImage(data, ix, len - ix);
                if (rix < 0)
                    return false;

                ix += rix;
            }
        }
        // Passes only when the entries end exactly at len.
        return ix == len;
    }

    /**
     * Runs the same checks as checkDynamicContent with pin 0.
     */
    public static boolean checkDynamicContentServiceToolbar(byte[] data, int len) {
        if (len == 0)
            return false;

        int count = data[0] & 0xFF;
        int ix = 1;
        int rix;
        while (count-- > 0) {
            rix = checkUTF8(data, ix, len - ix);

            if (rix < 0)
                return false;
            ix += rix;
            rix = checkUTF8(data, ix, len - ix);
            if (rix <= 2)
                return false;
            ix += rix;

            // Check the first image
            rix = checkImage(data, ix, len - ix);
            if (rix < 0)
                return false;

            ix += rix;

            // Check the second image
            rix = checkImage(data, ix, len - ix);
            if (rix < 0)
                return false;

            ix += rix;
        }
        // Leftover bytes after the last entry make the block invalid.
        return ix == len;
    }

    /**
     * Returns the bytes used, the 2-byte prefix plus the payload, or -1. For example, a length of
     * 100 with 101 bytes left gives 102 > 101, so the result is -1.
     */
    public static int checkImage(byte[] data, int offset, int left) {
        // Check for length
        if (left < 2)
            return -1;

        int len = readUnsignedShort(data, offset);
        if (len + 2 > left)
            return -1;

        // Check the PNG header
        if (!validPNG(data, offset + 2, len))
            return -1;
        // Callers add this to their index to reach the next field.
        return len + 2;
    }
/*
 * Holds static helpers and shared state for the client. Stored resources are revalidated against
 * the resource server. Layout blobs, UTF-8 payloads and embedded PNG references are checked byte
 * by byte. Base64 and length-prefixed UTF-8 text are encoded and decoded. Android fonts and images
 * are built, and three-slice bars are drawn. Pending stream requests are coordinated with the
 * active socket master. The stream methods all synchronize on the static lock and share
 * writeStream, currentSocketMaster and the connection-test flags, so lock must be assigned before
 * any of them runs.
 */

    /**
     * Splash screen layout read from the record store.
     */
    
    public static AndroidFont layout;

    /**
     * If the server is "undefined", the resource store is deleted and nothing else happens.
     * Otherwise the stored copy is kept only when its digest (record 3) and the matching
     * resource's version agree with those derived from the stored server string (record 2). A
     * mismatch deletes the store. A mismatch, an IOException or a missing record all set
     * startupDownloadResource. An IOException leaves the store in place.
     */
    public static void checkResourceAvailability() {
        if (getResourceServer().equals("undefined")) {
            recordStorage.deleteStore("resource");
        } else {
            if (recordStorage.hasRecord("resource")) {
                try {
                    String resourceServer =
                            new String(recordStorage.readRecord(
                                    "resource", 2));
                    String matchingName =
                            getMatchingResourceName();
                    String resourceDigest =
                            new String(recordStorage.readRecord(
                                    "resource", 3));
                    if (resourceDigest.equals(
                            getResourceDigest(resourceServer)) &&
                            getResourceVersion(matchingName).equals(
                                    getResourceVersion(resourceServer))) {
                        return;
                    }
                    recordStorage.deleteStore("resource");
                } catch (IOException ignored) {
                }
            }
            startupDownloadResource = true;
        }
    }

    /**
     * Accepts the blob only if every byte is accounted for. After the header comes a 2-byte group
     * count. Each group has a UTF name, a 2-byte property count and key/value UTF pairs. A 2-byte
     * count of named images follows, each with a 4-byte length and PNG bytes. The smallest valid
     * blob is 8 bytes: header, group count 0 and image count 0, which leaves p == buf.length.
     */
    public static boolean checkLayout(byte[] buf) {
        int len, count, i, j, n, p;
        final int[] read;
        Hashtable nameSet;
        String key, value;

        // layout resource header "SP10"
        if (buf.length < 6 || readInt(buf, 0) != 0x53503130)
            return false;
        count = readShort(buf, 4);
        read = new int[1];
        nameSet = new Hashtable();
        p = 4 + 2;
        for (i = 0; i < count; ++i) {
            // The group name is only checked for well-formedness; its value is not kept.
            if ((p = checkUTF(buf, p, buf.length - p)) < 0) return false;
            if (p + 2 > buf.length) return false;
            n = readShort(buf, p);
            p += 2;
            for (j = 0; j < n; ++j) {
                // read acts as an out-parameter, so read[0] holds the offset just past the string
                // that was read.
                if ((key = checkAndReadUTF(buf, p, buf.length - p, read)) == null) return false;
                p = read[0];
                if (key.equals("color")) {
                    if (checkAndReadUTF(buf,
                            p, buf.length - p, read) == null) return false;
                } else if (key.equals("vpos") ||
                        key.equals("width") || key.equals("edge")) {
                    if ((value = checkAndReadUTF(buf,
                            p, buf.length - p, read)) == null || !validLayoutValue(value)) {
                        return false;
                    }
                } else if (key.equals("bitmap") || key.equals("empty") || key.equals("full")) {
                    if ((value = checkAndReadUTF(buf, p, buf.length - p, read)) == null) return false;
                    nameSet.put(value, value);
                } else return false;
                p = read[0];
            }
        }
        // every referenced bitmap must be present as a valid PNG
        if (p + 2 > buf.length) return false;
        n = readShort(buf, p);
        p += 2;
        for (i = 0; i < n; ++i) {
            if ((key = checkAndReadUTF(buf, p, buf.length - p, read)) == null) return false;
            p = read[0];
            if (p + 4 > buf.length) return false;
            len = readInt(buf, p);
            p += 4;
            // Bounds are checked before validPNG so that a negative or oversized length can never
            // index past the buffer.
            if (len < 0 || len > buf.length - p) return false;
            if (!validPNG(buf, p, len)) return false;
            // Removing a name that was never referenced does nothing, so extra images are
            // tolerated; only missing ones cause a rejection.
            nameSet.remove(key);
            p += len;
        }
        if (nameSet.isEmpty()) {
            if (p == buf.length) return true;
            return false;
        }
        return false;
    }

    // Returns the offset just past a well-formed length-prefixed UTF string, or -1.
    public static int checkUTF(byte[] buf, int offset, int len) {
        int remain, total;

        if (len < 2) return -1;
        // The prefix counts bytes, not characters.
        remain = readUnsignedShort(buf, offset);
        total = offset + 2;
        if (len - 2 >= remain) {
            while (remain-- > 0) {
                // The top nibble of each lead byte selects the case. Values 0 to 7 are single
                // bytes, 8 to B (continuation bytes) and F are rejected, C and D start two-byte
                // sequences, and E starts three-byte ones. Four-byte sequences are therefore never
                // accepted. For example, prefix 2 with C3 A9 returns offset + 4.
                switch ((buf[total] & 0xF0) >> 4) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        return -1;
                    case 12:
                    case 13:
                        // Each continuation byte also consumes remain, so a sequence cut off by
                        // the declared length returns -1.
                        if (remain-- == 0) return -1;
                        if ((buf[++total] & 0xC0) != 0x80) return -1;
                        break;
                    case 14:
                        if (remain-- == 0) return -1;
                        if ((buf[++total] & 0xC0) != 0x80) return -1;
                        if (remain-- == 0) return -1;
                        if ((buf[++total] & 0xC0) != 0x80) return -1;
                        break;
                    default:
                        break;
                }
                ++total;
            }
            return total;
        }
        return -1;
    }

    /**
     * Validates a 2-byte length-prefixed payload more strictly than checkUTF, rejecting zero bytes
     * and some overlong forms. It returns the payload length, not an end offset, or -1.
     */
    public static int checkUTF8(byte[] buf, int offset, int len) {
        int tail, guard;

        if (len < 2) return -1;
        tail = readUnsignedShort(buf, offset);
        if (tail + 2 > len) return -1;
        guard = offset + 2 + tail;
        for (offset += 2; offset < guard; ) {
            // Bytes are signed, so a positive value is ASCII 1 to 127. Comparisons against (byte)
            // casts work in the signed range, so the next test rejects 0x80 to 0xC1 (stray
            // continuation bytes and the C0/C1 leads) and 0xF5 to 0xFF.
            if (buf[offset] > 0) {
                ++offset;
                continue;
            }
            if (buf[offset] == 0) return -1;
            if (buf[offset] <= (byte) 0xC1 || buf[offset] >= (byte) 0xF5) return -1;
            if (buf[offset] <= (byte) 0xDF) {
                if (offset + 2 > guard) return -1;
                if ((buf[++offset] & 0xC0) != 0x80) return -1;
                ++offset;
            } else if (buf[offset] <= (byte) 0xEF) {
                if (offset + 3 > guard) return -1;
                if ((buf[offset + 1] & 0xC0) != 0x80 || (buf[offset + 2] & 0xC0) != 0x80) return -1;
                // A lead of E0 needs a second byte of at least A0; lower values are overlong
                // encodings.
                if ((buf[offset] & 0x0F) == 0x00 && (buf[offset + 1] & 0x3F) < 0x20) return -1;
                offset += 3;
            } else {
                if (offset + 4 > guard) return -1;
                if ((buf[offset + 1] & 0xC0) != 0x80 || (buf[offset + 2] & 0xC0) != 0x80
                        || (buf[offset + 3] & 0xC0) != 0x80) return -1;
                // A four-byte sequence passes only when the lead has bit 0x04 set, its low two
                // bits are clear, and the 0x30 bits of the second byte are clear.
                if ((buf[offset] & 0x04) == 0x00) return -1;
                if ((buf[offset] & 0x03) != 0x00 || (buf[offset + 1] & 0x30) != 0x00) return -1;
                offset += 4;
            }
        }
        return tail;
    }

    /**
     * Applies the same byte rules as checkUTF8 to bytes with no length prefix. It returns false at
     * the first rejected byte and true once the loop ends, so an empty range gives true.
     */
    public static boolean checkUTF8_2(byte[] buf, int offset, int len) {
        int end;

        for (end = offset + len; offset < end; ) {
            if (buf[offset] > 0) {
                ++offset;
                continue;
            }
            if (buf[offset] == 0) return false;
            if (buf[offset] <= (byte) 0xC1 || buf[offset] >= (byte) 0xF5) return false;
            if (buf[offset] <= (byte) 0xDF) {
                if (offset + 1 + 1 > end) return false;
                if ((buf[++offset] & 0xC0) == 0x80) {
                    offset++;
                    continue;
                }
                return false;
            }
            if (buf[offset] <= (byte) 0xEF) {
                if (offset + 1 + 2 > end) return false;
                if ((buf[offset + 1] & 0xC0) == 0x80 && (buf[offset + 2] & 0xC0) == 0x80) {
                    if ((buf[offset] & 0x0F) != 0x00 || (buf[offset + 1] & 0x3F) >= 0x20) {
                        offset += 3;
                        continue;
                    }
                }
                return false;
            }
            if (offset + 1 + 3 <= end && (buf[offset + 1] & 0xC0) == 0x80 && (buf[offset + 2] & 0xC0) == 0x80 && (buf[offset + 3] & 0xC0) == 0x80) {
                if ((buf[offset] & 0x04) == 0x00) return false;
                if ((buf[offset] & 0x03) == 0x00 && (buf[offset + 1] & 0x30) == 0x00) {
                    offset += 4;
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    public static void churnRandom(int i) {
        // Every value passes into randDigest, so its state depends on the whole sequence of calls.
        randDigest.update(i);
    }

    public static void churnRandom(byte[] data) {
        randDigest.update(data, 0, data.length);
    }

    public static void churnRandomTime() {
        // Only the low 32 bits of the millisecond clock are fed in.
        churnRandom((int) System.currentTimeMillis());
    }

    /**
     * When min exceeds max, min wins. For example, clamp(15, 0, 10) gives 10 and clamp(5, 10, 0)
     * gives 10.
     */
    public static int clamp(int i, int min, int max) {
        return Math.max(Math.min(i, max), min);
    }

    /**
     * Any failure while closing is swallowed, so callers inside lock never see an exception from
     * here.
     */
    static public void closeCurrentSocketMaster() {
        try {
            if (currentSocketMaster != null)
                currentSocketMaster.close(false);
        } catch (Throwable ignored) {
        }
    }

    static public void closeFile(AndroidFont con) {
        try {
            con.close();
        } catch (Throwable ignored) {
        }
    }

    static public void closeInputStream(InputStream is) {
        try {
            is.close();
        } catch (Throwable ignored) {
        }
    }

    static public void closeOutputStream(OutputStream os) {
        try {
            os.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requests that are already aborted are skipped, so repeated calls are harmless. A request
     * bound to a socket connection is marked and the waiting thread is woken. bitBuf records
     * whether the close came from the main thread (7) or another thread (6). Other connections are
     * closed at once, and an unbound request is removed from the pending list; unlink returns the
     * new head.
     */
    static public void closeStream(final InflateStream op, boolean fromMainThread) {
        synchronized (lock) {
            AndroidFont con;

            if (!op.aborted) {
                op.abort(0);
                con = op.font;
                if (con != null) {
                    if (isSocketConnection()) {
                        con.hasClosedStream = true;
                        op.bitBuf = fromMainThread ? 7 : 6;
                        mutexNotify(lock);
                    } else {
                        con.close(false);
                    }
                } else if (writeStream != null) {
                    writeStream = writeStream.unlink(op);
                }
            }
        }
    }

    /**
     * Aborts every pending request with the given reason and leaves writeStream null.
     */
    static public void closeUnconnectedStreams(final int reason) {
        synchronized (lock) {
            while (writeStream != null) {
                writeStream.abort(reason);
                writeStream = writeStream.next;
            }
        }
    }

    /**
     * Compares two multiword values by their significant words. A differing word count returns the
     * count difference. Otherwise the first differing word, or the last word, is compared
     * unsigned. The difference is shifted right 63, giving -1 when the first value's word is
     * smaller and 0 otherwise. For example, {5} versus {7} gives -1 and {7} versus {5} gives 0.
     */
    public static int compareTo(int v1, int[] o1, int v2, int[] o2) {
        int p1 = o1.length - intLength(v1, o1);
        int p2 = o2.length - intLength(v2, o2);
        if (o1.length - p1 != o2.length - p2)
            return o1.length - p1 - (o2.length - p2);
        while (p1 < o1.length - 1)
            if (o1[p1] != o2[p2]) break;
            else {
                ++p1;
                ++p2;
            }
        return (int) ((o1[p1] & 0xFFFFFFFFL) - (o2[p2] & 0xFFFFFFFFL) >> 63);
    }

    /**
     * Nothing happens while a connection test is running. An existing socket master is only woken.
     * A new one is created for a requested test or when requests are pending.
     */
    static public void connectPendingRequest() {
        synchronized (lock) {
            if (!connectionTestRunning) {
                if (currentSocketMaster != null) {
                    mutexNotify(lock);
                } else if (connectionTest) {
                    startConnectionTest = true;
                    platform.createSocketMaster();
                } else if (writeStream != null)
                    platform.createSocketMaster();
            }
        }
    }

    static public String constructURL(String path) {
        if (path == null)
            return null;
        if (!path.startsWith("file://", 0)) {
            if (!path.startsWith("/", 0))
                path = "/" + path;
            path = "file://" + path;
        }
        return path;
    }

    /**
     * Type 32 selects monospace and every other type the default face. Style 1 is bold, 2 italic
     * and 4 underlined at normal weight (case 4 falls through to default). Styles are not
     * combined, so 3 renders normal.
     */
    public static AndroidFont createFont(int type, int style, int size) {
        AndroidFont font;
        TextPaint pf;
        Typeface tf;
        int typefaceStyle;

        pf = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (type == 32) {
            tf = Typeface.MONOSPACE;
        } else {
            tf = Typeface.DEFAULT;
        }
        switch (style) {
            case 1:
                typefaceStyle = Typeface.BOLD;
                break;
            case 2:
                typefaceStyle = Typeface.ITALIC;
                break;
            case 4:
                pf.setUnderlineText(true);
            default:
                typefaceStyle = Typeface.NORMAL;
        }

        pf.setTypeface(Typeface.create(tf, typefaceStyle));
        pf.setTextSize(size);
        font = new AndroidFont(pf);
        return font;
    }

    public static ImageAdapter createImage(int w, int h) {
        return new AndroidImage(w, h);
    }

    public static ImageAdapter createImage(Bitmap bmp) {
        int[] pixels;

        // The pixels are copied row by row with a stride equal to the bitmap width, giving one int
        // per pixel.
        pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new AndroidImage(pixels, bmp.getWidth(), bmp.getHeight(), true);
    }

    static public boolean debug() {
        return false;
    }

    /**
     * Decodes standard base64. Decoding stops at the first '=', and any other character outside
     * the alphabet, whitespace included, returns null. The output is sized to three quarters of
     * the input and trimmed to the bytes produced. For example, "TWE=" yields 77 and 97 ("Ma"),
     * two bytes.
     */
    public static byte[] decode(String data) {
        int buffer, limit, j, i;
        byte[] bytes;
        char ch;

        bytes = new byte[(data.length() * 3) >> 2];
        buffer = limit = j = 0;
        for (i = 0; i < data.length(); ++i) {
            ch = data.charAt(i);
            buffer = (buffer << 6);
            limit += 6;
            if (ch >= 'A' && ch <= 'Z') {
                buffer |= (ch - 'A');
            } else if (ch >= 'a' && ch <= 'z') {
                buffer |= (26 + (ch - 'a'));
            } else if (ch >= '0' && ch <= '9') {
                buffer |= (52 + (ch - '0'));
            } else if (ch == '+') {
                buffer |= 62;
            } else if (ch == '/') {
                buffer |= 63;
            } else if (ch == '=') {
                break;
            } else return null;

            if (limit >= 8) {
                bytes[j] = (byte) (buffer >> (limit - 8));
                // The XOR clears the bits just emitted. Higher bits left set by sign extension are
                // dropped later by the byte cast, since each extraction keeps only the low 8 bits.
                buffer ^= (bytes[j] << (limit - 8));
                limit -= 8;
                ++j;
            }
        }
        if (j != bytes.length) {
            byte[] dBytes;

            dBytes = new byte[j];
            System.arraycopy(bytes, 0, dBytes, 0, j);
            bytes = dBytes;
        }
        return bytes;
    }

    /**
     * Failures, including a record that does not exist, are ignored.
     */
    public static void deleteCodePatch() {
        try {
            recordStorage.deleteRecord(
                    rmsGetMappedRMS(10),
                    rmsGetMappedID(10, "code.patch"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each deletion catches its own failures, so one failing does not stop the others.
     */
    static public void deleteExtensions() {
        deleteCodePatch();
        deleteResourcePatch();
        try {
            recordStorage.deleteRecord(
                    rmsGetMappedRMS(10), rmsGetMappedID(10, "list"));
        } catch (Throwable ignored) {
        }
    }

    public static void deleteResourcePatch() {
        try {
            recordStorage.deleteRecord(rmsGetMappedRMS(10),
                    rmsGetMappedID(10, "resource.patch"));
        } catch (Throwable e) {
        }
    }

    public static void detectBiDiSupport() {
        // sample Hebrew letters
        final char[] s1 = {(char) 0x05E0, (char) 0x05E1, (char) 0x05E2};
        // The second probe runs only if the first reports no support.
        supportsBidiScript = probeBiDiSupport();
        if (!supportsBidiScript) {
            // sample Arabic letters
            final char[] s2 = {(char) 0x0628, (char) 0x062A, (char) 0x062B};
            supportsBidiScript = probeBiDiSupport();
        }
    }

    /**
     * Always reports support.
     */
    public static boolean probeBiDiSupport() {
        return true;
    }

    public static void disposeSplash() {
        // Does nothing until initialized is set again, so repeated calls are harmless.
        if (initialized) {
            brandLogo =
                    operaLogo = emptyBar = fullBar = null;
            layout = null;
            initialized = false;
        }
    }

    /**
     * Draws the bar as three slices. The left and right caps are copied as-is, and the middle is
     * tiled across the remaining width. The bar is centred vertically when the target area is
     * taller. For example, a bar 30 wide drawn 100 wide, with barEdge yielding 12, gives end =
     * min(10, 50, 12) = 10. Source columns 0 to 10 land at x, columns 20 to 30 at x+90, and
     * columns 10 to 20 are tiled over 80 pixels from x+10.
     */
    static public void drawBar(GraphicsAdapter ga, ImageAdapter bar, int x, int y, int width, int height) {
        int end;

        if (height > bar.getHeight())
            y += (height - bar.getHeight()) >> 1;
        end = Math.min(bar.getWidth() / 3, Math.min(width >> 1, barEdge.getAbsolute(bar.getWidth())));
        ga.drawRegion(bar, 0, 0,
                end, bar.getHeight(), x, y);
        ga.drawRegion(bar, bar.getWidth() - end, 0,
                end, bar.getHeight(), x + width - end, y);
        ga.drawImageRegionTiled(bar, end, 0,
                bar.getWidth() - (end << 1), bar.getHeight(),
                x + end, y, width - (end << 1), bar.getHeight());
    }

    static public void drawChars(GraphicsAdapter ga, int x, char[] image, int pos,
                                 int len, int size, int fontColor, int font) {
        // fonts[x] supplies both the font and a top offset; that offset is added to the fontColor
        // argument before the call.
        ga.drawChars(
                image, pos, len, size, fontColor + fonts[x].getTopOffset(), fonts[x], font);
    }

    public static void enableConnectionTest(int type) {
        // Closing the current socket master makes the next connectPendingRequest start the test.
        synchronized (lock) {
            connectionType = type;
            connectionTest = true;
            testingProxy = -1;
            closeCurrentSocketMaster();
        }
    }

    /**
     * p is the unpadded character count: 1 byte gives 2, 2 give 3, 3 give 4. Each 6-bit group is
     * assembled bit by bit, reading bits past len as zero, and '=' pads the output to a multiple
     * of 4. For example, the single byte 0x4D gives "TQ==".
     */
    public static String encode(byte[] buf, int len) {
        int p, i, s, b, bit;
        byte[] encb;

        p = (4 * len + 2) / 3;
        encb = new byte[p + ((4 - (p % 4)) % 4)];
        for (i = 0; i < p; ++i) {
            for (s = b = 0; b < 6; ++b) {
                bit = i * 6 + b;
                s <<= 1;
                s |= ((bit >> 3) < len ? buf[bit >> 3] :
                        (byte) 0) >> (7 - (bit % 8)) & 1;
            }
            encb[i] = (byte) (s < 26 ? 'A' + s :
                    s < 52 ? 'a' + (s - 26) :
                            s < 62 ? '0' + (s - 52) :
                                    s < 63 ? '+' : '/');
        }
        for (i = 0; i < encb.length - p; ++i)
            encb[p + i] = '=';
        return new String(encb);
    }

    /**
     * Writes one to three bytes and returns the count, so buf needs up to 3 free bytes at offset.
     * For example, 0xE9 becomes C3 A9 and the call returns 2.
     */
    public static int encodeUTF8(int c, byte[] buf, int offset) {
        int i;

        if (c <= 0x007F) {
            buf[offset] = (byte) c;
            i = 1;
        } else if (c <= 0x07FF) {
            buf[offset + 0] = (byte) (0xC0 | c >> 6);
            buf[offset + 1] = (byte) (0x80 | c & 0x3F);
            i = 2;
        } else {
            buf[offset + 0] = (byte) (0xE0 | c >> 12);
            buf[offset + 1] = (byte) (0x80 | c >> 6 & 0x3F);
            buf[offset + 2] = (byte) (0x80 | c & 0x3F);
            i = 3;
        }
        return i;
    }

    /**
     * Encodes each UTF-16 char on its own, so a surrogate pair becomes two three-byte sequences.
     * Bytes are written from offset + 2, and the byte count is then stored in the two prefix
     * bytes. The return value excludes the prefix, and buf needs up to 2 + 3 × length bytes. For
     * example, "é" writes prefix 2 and then C3 A9, and returns 2.
     */
    static public int encodeUTF8(final String uc, byte[] buf, int offset) {
        int i, p, c;

        p = 0;
        for (i = 0; i < uc.length(); ++i) {
            c = uc.charAt(i);
            p += encodeUTF8(c, buf, offset + p + 2);
        }
        writeShort(p, buf, offset);
        return p;
    }
/*
 * Static support hub for the client runtime. It answers font metric queries by index into fonts
 * and works out the locale, language and country. It loads resources from bundled streams and from
 * the record store, applying patches where they exist. It places the splash logo, bar and label,
 * and sets up a session by checking a signed key, encrypting a random secret and deriving
 * per-request keys from it. Most state is static and cached on first use. encryptSecret must
 * produce encryptedSecret before generateKeys can succeed, and getResource feeds the attribute and
 * digest caches.
 */

    public static int getFontHeight(int index) {
        return fonts[index].getAdjustedHeight();
    }

    /**
     * A positive reported baseline wins; otherwise the baseline is the adjusted height minus the
     * top offset, e.g. height 16 and top offset 3 give 13.
     */
    public static int getFontBaseline(int index) {
        return fonts[index].getBaselinePosition() > 0 ?
                fonts[index].getBaselinePosition() :
                fonts[index].getAdjustedHeight() -
                        fonts[index].getTopOffset();
    }

    public static int getCharsWidth(int index, char[] chars,
                                    int offset, int length) {
        return fonts[index].charsWidth(chars, offset, length);
    }

    public static AndroidFont getInstance() {
        return ourInstance;
    }

    /**
     * An explicit language overrides the locale; otherwise the first two characters of the locale
     * are used, e.g. "en-GB" gives "en". This reads currentLocale directly, so it returns "" if
     * getLocale has not loaded it yet.
     */
    public static String getLanguage() {
        if (currentLanguage != null) return currentLanguage;
        if (currentLocale != null && currentLocale.length() >= 2) {
            return currentLocale.substring(0, 2);
        } else {
            return "";
        }
    }

    public static String getLocale() {
        if (currentLocale == null) {
            currentLocale = getResourceAttribute("locale");
        }
        return currentLocale;
    }

    /**
     * An empty slot reads as "", so callers never see null; an index outside the array still
     * throws.
     */
    public static String getCookie(int index) {
        return cookies[index] != null ? cookies[index] : "";
    }

    /**
     * Lengths are compared first so the loop never indexes past either array; both arrays must be
     * non-null.
     */
    public static boolean equals(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) return false;
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }

    /**
     * Escapes only NUL, '%', '&' and '=' with the lowercase hex of the char, so "a=b" becomes
     * "a%3db" and "%" becomes "%25"; everything else passes through unchanged.
     */
    public static String escape(String s) {
        StringBuffer out = new StringBuffer();
        int index = 0;
        while (index < s.length()) {
            char c = s.charAt(index);
            if (c == '\0') {
                out.append("%00");
                index++;
            } else if ("%&=".indexOf(c) >= 0) {
                out.append('%').append(Integer.toString(c, 16));
                index++;
            } else {
                out.append(c);
                index++;
            }
        }
        return out.toString();
    }

    /**
     * Values below half the n-bit range map to negatives: for n=3, bits=2 gives 2 - 8 + 1 = -5,
     * while bits=5 (not below 4) stays 5.
     */
    public static int extendHuffBits(int n, int bits) {
        return bits < (1 << (n - 1)) ? bits + (-1 << n) + 1 : bits;
    }

    public static void finishConnectionTest() {
        // Does nothing unless a test is pending. The state change and the writeRMS("md") happen
        // under lock before the VM is told. The VM is locked before the two values are pushed, so
        // they are on its stack when entry 62 is dispatched.
        if (connectionTest) {
            synchronized (lock) {
                connectionTest = false;
                connectionTestRunning = false;
                connectionType = isSocketConnection() ? 1 : 2;
                writeRMS("md");
            }
            instance.lockVM();
            vm.ipush(connectionType == 1 ? 1 : 0);
            vm.ipush(0);
            instance.dispatchWaitUnlockEntry(0, 62);
        }
    }

    /**
     * Synchronized so concurrent requests each get a distinct sequence number. The request's icon
     * array is the scratch buffer. Bits 16-23 of the sequence number go to iv[0] and the low byte
     * to iv[1], so 0x010203 gives 0x01, 0x03. After seeding from those two bytes, four successive
     * next outputs become the client HMAC, server HMAC, client key and server key, in that order.
     * The returned number is the one used; the counter then moves on.
     */
    public static synchronized int generateKeys(AndroidFont requestContext) {
        if (encryptedSecret == null) return -1;
        // generate keys
        byte[] iv = requestContext.icon;
        iv[0] = (byte) (keySeqNumber >> 16 & 0xFF);
        iv[1] = (byte) (keySeqNumber & 0xFF);
        secretPRF.setSeed(iv, 2);
        secretPRF.next(iv, 0);
        requestContext.clientWriteHMAC = new AndroidFont(iv, 0);
        requestContext.clientWriteHMAC.updateMac(salt, 0, 8);
        secretPRF.next(iv, 0);
        requestContext.serverWriteHMAC = new AndroidFont(iv, 0);
        requestContext.serverWriteHMAC.updateMac(salt, 0, 8);
        secretPRF.next(iv, 0);
        requestContext.clientWriteKey = new AndroidFont(iv);
        requestContext.clientWriteKey.process(iv, 0, 1024);
        secretPRF.next(iv, 0);
        requestContext.serverWriteKey = new AndroidFont(iv);
        requestContext.serverWriteKey.process(iv, 0, 1024);
        return keySeqNumber++;
    }

    public static String getArrayDigest(byte[] b) {
        // Digests the whole array into 32 bytes and returns them through byteArrayToHexString,
        // which covers every byte.
        AndroidFont digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        digest.update(b, 0, b.length);
        byte[] digestValue = new byte[32];
        digest.doFinal(digestValue);
        return byteArrayToHexString(digestValue, digestValue.length);
    }

    public static int getBarY() {
        // The bar's absolute position is its centre, so half the bar height is subtracted; a
        // centre of 160 with barH 20 gives 150.
        return barVpos.getAbsolute(platform.getHeight()) - (barH >> 1);
    }

    public static int getLabelY() {
        // When the flag is set the label is centred on its own position; otherwise it sits below
        // the bar, offset by its spacing.
        return labelVpos.requestedImageSecondary ?
                labelVpos.getAbsolute(platform.getHeight()) - (font.getHeight() >> 1) :
                getBarY() + barH + labelVpos.notifyOnChange;
    }

    public static int getOperaLogoY() {
        // Mirrors getLabelY: the logo is either centred on its own position or placed above the
        // bar with its full height and spacing subtracted.
        return operaLogoVpos.requestedImageSecondary ?
                operaLogoVpos.getAbsolute(platform.getHeight()) - (operaLogo.getHeight() >> 1) :
                getBarY() - operaLogoVpos.notifyOnChange - operaLogo.getHeight();
    }

    public static byte[] getBootResource() {
        return getResourceData("/v");
    }

    public static String getCodeDigest() {
        // Computed once from the "/a" stream and cached for later calls.
        if (codeDigest == null) codeDigest =
                getStreamDigest(openResourceStream("/a"));
        return codeDigest;
    }

    public static int getConnectionType() {
        return connectionType;
    }

    public static String getCountry() {
        return currentLocale != null && currentLocale.indexOf("-") >= 0 ?
                currentLocale.substring(currentLocale.indexOf("-") + 1) :
                "";
    }

    public static String getCurrentProxy() {
        return PROXY_URLS[currentProxy];
    }

    public static InputStream getDebugInfo() throws IOException {
        return null;
    }

    public static String getDirectoryURL() {
        return "http://localhost:3000";
    }

    public static AndroidFont getDownloadRequest(int hid) {
        return (AndroidFont) downloadRequests.get(new Integer(hid));
    }

    public static int getLastGuessedHeight() {
        return lastGuessedHeight;
    }

    public static int getLastGuessedWidth() {
        return lastGuessedWidth;
    }

    public static String getMatchingResolution() {
        // Chosen by the smaller screen side. With 240x320, min 240 passes the 170 and 210 checks
        // and is under 300, so the result is "qvga". Limited video memory caps anything 170 or
        // wider at "hqvga".
        int min = Math.min(platform.getWidth(), platform.getHeight());
        if (min < 170) {
            return "qqvga";
        }
        if (min < 210 || limitedVideoMemoryAvailable) {
            return "hqvga";
        }
        return min < 300 ? "qvga" : min < 440 ? "hvga" : "vga";
    }

    public static String getMatchingResourceDigest() {
        return getResourceDigest(getMatchingResourceName());
    }

    public static String getMatchingResourceName() {
        // Combines resolution and input mode, e.g. "qvga-touch".
        return new StringBuffer().append(getMatchingResolution()).append("-")
                .append(hasPointerEvents ? "touch" : "keypad").toString();
    }

    public static int getMaxLineWidth(int row, int rowCount, int width, int firstIndent, int lastIndent) {
        // The first row loses firstIndent and the last row loses lastIndent, so a single row loses
        // both. Width 100 with indents 10 and 20 gives 70. The result is clamped at 0.
        if (row == 0) {
            width -= firstIndent;
        }
        return Math.max(0, row == rowCount - 1 ? width - lastIndent : width);
    }

    public static int getMaxPacketPayload() {
        // Evaluates to 65529.
        return 65535 - 8 + 2;
    }

    public static synchronized int getNextDownloadSeqNumber() {
        // The counter is pre-incremented and writeRMS("md") is called before the number is
        // returned.
        int seq = ++downloadSeqNumber;
        writeRMS("md");
        return seq;
    }

    public static int getNumRows(char[] chars, int length, int maxRows) {
        int rows = 1;
        // Counts newlines plus one, stopping once the count exceeds maxRows. For "a\nb\nc" with
        // maxRows 1 it returns 2, so results can be maxRows + 1.
        for (int i = 0; i < length && rows <= maxRows; i++) {
            if (chars[i] == '\n') {
                rows++;
            }
        }
        return rows;
    }

    public static int getRowLength(char[] chars, int length, int start) {
        int count = 0;
        // Counts from start up to the next newline or the end; a start at or past length gives 0.
        for (; start < length && chars[start] != '\n'; start++) {
            count++;
        }
        return count;
    }

    public static String getResourceAttribute(String name) {
        return (String) getResourceAttributes().get(name);
    }

    public static Hashtable getResourceAttributes() {
        // Parsed once from the UTF string at the start of getResource(). An IOException leaves
        // whatever was parsed so far in the cached table, and no retry is made.
        if (resourceAttributes == null) {
            resourceAttributes = new Hashtable();
            InputStream in = null;
            try {
                in = new ByteArrayInputStream(getResource());
                DataInputStream dataIn = new DataInputStream(in);
                String data = dataIn.readUTF();
                // attributes are separated by new lines, or by '&' when there are none
                int sepEnd = data.indexOf('\n') >= 0 ?
                        '\n' : '&';
                for (int i = 0; i < data.length(); i++) {
                    int start = i;
                    int end = data.indexOf(sepEnd, start);
                    if (end < 0) {
                        end = data.length();
                    }
                    String attr = data.substring(start, end).trim();
                    // Jumping to the separator lets the loop's i++ step past it to the next
                    // attribute.
                    i = end;
                    if (attr.equals("")) continue;
                    String name;
                    String value;
                    int index = attr.indexOf('=');
                    if (index >= 0) {
                        name = attr.substring(0, index).trim();
                        value = attr.substring(index + 1).trim();
                    } else {
                        // A bare name is stored as the flag value "true", so "a=1&b" yields a ->
                        // "1" and b -> "true".
                        name = attr;
                        value = "true";
                    }
                    resourceAttributes.put(name, value);
                }
            } catch (IOException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return resourceAttributes;
    }

    public static byte[] getResourceData(int id) {
        byte bytes[] = null;
        DataInputStream stream = null;
        try {
            int length = 0;
            // Bit 0x8000 picks the source. When it is clear, the index stream "/t" is positioned
            // by lookupIndexPosition, which returns the length. When it is set, e.g. 0x8003,
            // ResourceStream supplies the data and its limit.
            if ((id & 0x8000) == 0) {
                stream = new DataInputStream(openResourceStream("/t"));
                length = lookupIndexPosition(id, stream);
            } else {
                InflateStream res = InflateStream.open(id);
                stream = new DataInputStream(res);
                length = res.limit;
            }
            bytes = new byte[length];
            stream.readFully(bytes, 0, length);
        } catch (Exception e) {
            bytes = null;
        } finally {
            closeInputStream(stream);
        }
        return bytes;
    }

    public static byte[] getResourceData(String name) {
        ByteArrayOutputStream bytes;
        int read = 0;
        InputStream input = openResourceStream(name);
        bytes = new ByteArrayOutputStream();
        try {
            // Copies the stream in 1 KB chunks. Any read error returns null, and the stream is
            // closed either way.
            byte[] buffer = new byte[1024];
            while (true) {
                read = input.read(buffer);
                if (read < 0) break;
                bytes.write(buffer, 0, read);
            }
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                input.close();
            } catch (IOException ignore) {
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Uses the same source selection as getResourceData(int) but reads into the VM's byte page
     * after sizing it. Errors are swallowed, so the page may be left reset or partly filled.
     */
    public static void getResourceDataToVM(int id) {
        DataInputStream stream = null;
        try {
            int length = 0;
            if ((id & 0x8000) == 0) {
                stream = new DataInputStream(openResourceStream("/t"));
                length = lookupIndexPosition(id, stream);
            } else {
                InflateStream res = InflateStream.open(id);
                stream = new DataInputStream(res);
                length = res.limit;
            }
            vm.resetBytePage(length);
            stream.readFully(vm.bytePage, 0, length);
        } catch (Exception e) {
        } finally {
            closeInputStream(stream);
        }
    }

    public static String getResourceDigest() {
        // Cached digest of the possibly patched resource, so it reflects the resource.patch
        // result.
        if (resourceDigest == null) {
            resourceDigest =
                    getStreamDigest(new ByteArrayInputStream(getResource()));
        }
        return resourceDigest;
    }

    public static String getResourceDigest(String url) {
        // Built once from "/resources" as trimmed key=value lines; getResourceServer reads the
        // "server-url" entry from it.
        if (resourceDigestMap == null) {
            resourceDigestMap = new Hashtable();
            byte[] data = getResourceData("/resources");
            String str = (new String(data)).trim();
            for (int i = 0; i < str.length(); i++) {
                int ix = str.indexOf('=', i);
                int leftover = str.indexOf('\n', ix + 1);
                int len = leftover >= 0 ? leftover : str.length();
                String servletUrl = str.substring(i, ix).trim();
                String digest = str.substring(ix + 1, len).trim();
                resourceDigestMap.put(servletUrl, digest);
                i = len;
            }
        }
        return (String) resourceDigestMap.get(url);
    }

    public static ImageAdapter getResourceImage(int id) throws Throwable {
        byte[] bytes = getResourceData(id);
        ImageAdapter img = platform.getScreenImageAdapterCreator()
                .decodeImage(bytes, bytes.length);
        return img;
    }

    public static String getResourceServer() {
        String hostUrl = getResourceDigest("server-url");
        // A missing or empty server entry falls back to the fixed default.
        return hostUrl != null && !hostUrl.equals("") ?
                hostUrl :
                "http://resources.example";
    }

    public static DataInputStream getResourceStream() throws IOException {
        DataInputStream s =
                new DataInputStream(openResourceStream("/t"));
        // Positions the stream at index entry 1; the length returned by lookupIndexPosition is
        // discarded.
        lookupIndexPosition(1, s);
        return s;
    }

    public static InputStream openResourceStream(String name) {
        return platform.getResourceStream(name);
    }

    public static String getResourceVersion(String url) {
        // Returns the text after the first '-', e.g. "qvga-touch" gives "touch". With no '-',
        // indexOf yields -1 and the whole string comes back.
        return url.substring(url.indexOf('-') + 1);
    }

    public static String getRTSPURL(String url) {
        return url != null && url.startsWith("http://") && url.indexOf("&url=rtsp://") >= 0 ?
                url.substring(url.indexOf("rtsp://")) :
                url;
    }

    public static int getSavePageHandleForFilename(String name) {
        int result = 0;
        // Strips the seven-character suffix and parses the rest, so "42.obml15" gives 42; other
        // suffixes or non-numeric names give 0.
        if (name.endsWith(".obml15")) {
            name = name.substring(0, name.length() - 7); // .obml15
            try {
                result = Integer.parseInt(name);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public static synchronized void encryptSecret() {
        // An expired key or a missing modulus revokes the key instead of building a secret.
        if (isKeyExpired() || encryptModulus == null) {
            revokeKey();
            return;
        }

        if (signature != null) {
            AndroidFont ctx = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // The signature is run through modPow3 with the signing modulus, then checked for the
            // 00 01 ff..ff 00 layout before its trailing 32 bytes are compared.
            byte[] hashBytes =
                    toByteArray(modPow3(signature, signModulus));
            // expected padding: 00 01 ff .. ff 00 followed by the 32 byte digest
            if (hashBytes[0] != 0 || hashBytes[1] != 1 ||
                    hashBytes[hashBytes.length - 32 - 1] != 0) {
                revokeKey();
                return;
            }
            for (int i = 2; i < hashBytes.length - 32 - 1;
                 i++) {
                if (hashBytes[i] != (byte) 0xff) {
                    revokeKey();
                    return;
                }
            }

            // The expected digest covers the expiry as high and low ints, then the modulus bytes.
            // doFinal writes it over the front of hashBytes, which the padding check has already
            // used.
            ctx.update((int) (keyExpire >> 32));
            ctx.update((int) keyExpire);
            ctx.update(toByteArray(encryptModulus), 0, encryptModulus.length << 2);
            ctx.doFinal(hashBytes);

            int offset = hashBytes.length - 32;
            for (int i = 0; i < 32; i++) {
                if (hashBytes[i] != hashBytes[offset + i]) {
                    revokeKey();
                    return;
                }
            }

            // Clearing the signature means later calls skip verification.
            signature = null;
            if (cookies[1] != null)
                writeRMS("md");
        }

        if (encryptedSecret == null) {
            AndroidFont anotherRandomDigest = getSecureRandom(newSalt);
            // Same byte length as the modulus; a 64-int modulus gives 256 bytes, a zero separator
            // at index 223 and the secret in bytes 224-255.
            byte[] rand = new byte[
                    encryptModulus.length << 2]; // 4 bytes in an int
            for (int i = 2; i < rand.length - 32; i++) {
                // Each padding byte is redrawn until it is nonzero, so the zero at length - 33 is
                // the only separator after the header.
                while (rand[i] == 0) {
                    anotherRandomDigest.next(rand, i);
                }
            }
            rand[0] = 0;
            rand[1] = 2;
            rand[rand.length - 32 - 1] = 0;
            anotherRandomDigest.next(rand, rand.length - 32);

            // Only the trailing 32-byte secret seeds secretPRF and the local generator; the whole
            // block is what gets encrypted.
            secretPRF.setSecret(rand, rand.length - 32);
            anotherRandomDigest.setSecret(
                    rand, rand.length - 32);

            encryptedSecret =
                    toByteArray(
                            modPow3(
                                    toIntArray(rand, 0, rand.length),
                                    encryptModulus));
            // Restarts the per-request numbering that generateKeys stamps into each IV for the new
            // secret.
            keySeqNumber = 0;
        }
    }

    public static void ensureEntropy() {
        // Below 160 and with the EULA accepted, the VM is asked via entry 60 with the target, the
        // current value and 1 on its stack. The thread then waits on randDigest in 5-second slices
        // until entropy reaches 160, then calls writeRMS for "mc" and "md". Without EULA
        // acceptance nothing waits.
        if (entropy < 160) {
            if (eulaAgreed) {
                instance.lockVM();
                vm.ipush(160);
                vm.ipush(entropy);
                vm.ipush(1);
                instance.dispatchWaitUnlockEntry(0, 60);
                while (entropy < 160) {
                    mutexWait(randDigest, 5000);
                }
                writeRMS("mc");
                writeRMS("md");
            }
        }
        // Creates cookie slot 1 once, from 32 secure random bytes rendered by
        // byteArrayToHexString.
        if (entropy >= 160 && cookies[1] == null) {
            byte[] buffer = new byte[32];
            getSecureRandom(buffer);
            String digest = byteArrayToHexString(buffer, buffer.length);
            setCookie(1, digest, true);
        }
    }

    public static int getPacketOverhead() {
        return 8;
    }

    public static int getPayloadOffset() {
        return 8;
    }

    /**
     * Each header value is an Object[] of a String and an Integer. The total is a base of 7, plus
     * for each key its UTF-8 size + 2, the string's UTF-8 size + 2, and the integer + 4. One key
     * "ab" with "x" and 10 gives 7+4+3+14 = 28. A null table gives 0, an empty one 7.
     */
    public static int getPayloadSize(Hashtable headers) {
        if (headers == null) {
            return 0;
        }
        Enumeration keys = headers.keys();
        int size = 7;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object[] value = (Object[]) headers.get(key);
            size += getUTF8Size(key) + 2 + getUTF8Size((String) value[0]) + 2
                    + ((Integer) value[1]).intValue() + 4;
        }
        return size;
    }

    public static InputStream getProgram() throws IOException {
        try {
            // Prefers "/a" with code.patch applied. An IOException from patching calls
            // deleteExtensions and unloads a patched resource, then falls back to plain "/a". A
            // null patch result also falls back.
            byte[] patched = patchStream(openResourceStream("/a"), "code.patch");
            if (patched != null) {
                return new ByteArrayInputStream(patched);
            }
        } catch (IOException e) {
            deleteExtensions();
            if (resourcePatched) {
                unloadResource();
            }
        }
        return openResourceStream("/a");
    }

    public static NetworkRequest getRequest(Integer id) {
        return (NetworkRequest) requests.get(id);
    }

    public static byte[] getOriginalResource() {
        byte[] original;
        try {
            // An unreadable "resource" record falls back to the boot resource.
            original = recordStorage.readRecord("resource");
        } catch (IOException e) {
            return getBootResource();
        }
        byte[] patch;
        try {
            // Part 4 of the same record is treated as a patch; if it is unreadable or empty, the
            // stored original is used unpatched.
            patch = recordStorage.readRecordPart("resource", 4);
        } catch (IOException e) {
            return original;
        }
        if (patch == null || patch.length == 0) {
            return original;
        }
        try {
            return patchStream(new ByteArrayInputStream(original), new ByteArrayInputStream(patch));
        } catch (IOException e) {
            // A failed patch falls back to the boot resource, not to the stored original.
            return getBootResource();
        }
    }

    public static byte[] getResource() {
        if (resource != null) {
            return resource;
        }
        byte[] original = getOriginalResource();
        // Set before patching so that, if patching throws, the unpatched resource stays cached.
        resource = original;
        try {
            byte[] patch = patchStream(
                        new ByteArrayInputStream(original),
                        "resource.patch");
            resourcePatched = patch != null;
            if (resourcePatched) {
                resource = patch;
            }
        } catch (IOException e3) {
            deleteExtensions();
        }
        return resource;
    }

    public static int getReference(int ix) {
        // Indexes outside the array read as 0 instead of throwing.
        return 0 <= ix && ix < references.length ? references[ix] : 0;
    }
/**
 * Android support functions.
 */

    /**
     * Mixes fresh entropy into the seed and returns a generator seeded from it.
     */
    public static synchronized AndroidFont getSecureRandom(byte[] seed) {
        churnRandom(randCounter++);
        randDigest.doFinal(seed);
        randDigest.update(seed, 0, 32);
        AndroidFont rand = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0);
        rand.setSecret(seed, 0);
        rand.setSeed(mtlsCookie, mtlsCookie.length);
        rand.next(seed, 0);
        return rand;
    }

    public static int getSkinResolutionIndex() {
        if (skinResIndex == -1) {
            int size = Math.min(AndroidSetup.displayMetrics.widthPixels,
                    AndroidSetup.displayMetrics.heightPixels);
            if (size < 300 || limitedVideoMemoryAvailable) {
                skinResIndex = 0;
            } else if (size < 440) {
                skinResIndex = 1;
            } else {
                skinResIndex = 2;
            }
        }
        return skinResIndex;
    }

    /**
     * Returns the hex encoded digest of the stream's content, or null on a read error.
     */
    public static String getStreamDigest(InputStream stream) {
        AndroidFont digest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0);
        byte[] buffer = new byte[256];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        byte[] hash = new byte[32];
        digest.doFinal(hash);
        return byteArrayToHexString(hash, hash.length);
    }

    public static int getStringWidth(int fontIndex, String s) {
        return fonts[fontIndex].stringWidth(s);
    }

    /**
     * Reads a system property and feeds its value into the random digest.
     */
    public static String getSystemProperty(String key) {
        String property = System.getProperty(key);
        if (property != null) {
            byte[] bytes = property.getBytes();
            randDigest.update(bytes, 0, bytes.length);
        }
        return property;
    }

    public static int getUTF8CodePointLength(int codePoint) {
        return codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : 3;
    }

    public static int getUTF8Size(String s) {
        int i = 0;
        int size = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c >= '\u0001' && c <= '\u007f') {
                size++;
                i++;
                continue;
            }
            if (c > '\u07ff') {
                size += 3;
                i++;
                continue;
            }
            size += 2;
            i++;
        }
        return size;
    }

    public static int getUTF8Size(char[] chars, int offset, int length) {
        int size = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            size += c <= '\u007f' ? 1 : c <= '\u07ff' ? 2 : 3;
        }
        return size;
    }

    public static String getUTF8String(byte[] data, int offset) {
        int length = readUnsignedShort(data, offset);
        int start = offset + 2;
        return getUTF8String(data, start, length + start);
    }

    public static String getUTF8String(byte[] data, int start, int end) {
        StringBuffer buffer = new StringBuffer(end - start);
        for (; start < end; start += IOUtils.getUTF8CharLength(data[start])) {
            int codePoint = IOUtils.decodeUTF8(data, start);
            if (codePoint <= 65535) {
                buffer.append((char) codePoint);
            } else {
                // encode as a surrogate pair
                buffer.append((char) (0xd800 | codePoint - 65536 >> 10));
                buffer.append((char) (codePoint & 0x3ff | 0xdc00));
            }
        }
        return buffer.toString();
    }

    public static long getValue(byte[] data, int length, boolean unsigned) {
        long value = 0L;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[i + 0] & 0xff;
        }
        if (!unsigned) {
            // sign extend to the given byte length
            switch (length) {
                case 1:
                    value = (byte) (int) value;
                    break;
                case 2:
                    value = (short) (int) value;
                    break;
                case 3:
                    value = value << 40 >> 40;
                    break;
                case 4:
                    value = (int) value;
                    break;
                default:
                    value = -1;
                    break;
            }
        }
        return value;
    }

    public static void guessImageSize(byte[] imageBuffer, int offset, int length, int scale,
                                      int targetHeight, int targetWidth, int[] result) {
        boolean fixupNeeded = targetHeight != -1 && targetWidth != -1;
        if (length >= 4 && imageBuffer[offset] == 'R' || imageBuffer[offset] == 'C'
                || imageBuffer[offset] == 'X') {
            if (imageBuffer[offset] == 'X') {
                result[0] = ((imageBuffer[offset + 1] & 0xff) << 3 | imageBuffer[offset + 2] >>> 5 & 7)
                        * ((imageBuffer[offset + 2] & 0x1f) << 6 | imageBuffer[offset + 3] >>> 2 & 0x3f);
            } else {
                result[0] = imageBuffer[offset + 1] * imageBuffer[offset + 2];
            }
            result[1] = result[2] = result[0];
            lastGuessedWidth = 0;
            lastGuessedHeight = 0;
        } else {
            int imageHeight;
            int imageWidth;
            int thumbReduction;
            if (length >= 23 && imageBuffer[offset] == -119) {
                imageWidth = readInt(imageBuffer, offset + 16);
                imageHeight = readInt(imageBuffer, offset + 20);
                thumbReduction = 0;
            } else if (imageBuffer[offset] == -1 && imageBuffer[offset + 1] == -40) {
                // walk the JPEG markers up to the SOF0/SOF2 frame header
                int i = 2;
                while (true) {
                    if (i < length && imageBuffer[offset + i] == -1) {
                        i++;
                        if (imageBuffer[offset + i] == -1) {
                            continue;
                        }
                        if (imageBuffer[offset + i] != 0) {
                            if (imageBuffer[offset + i] != 1
                                    && (imageBuffer[offset + i] < -48 || imageBuffer[offset + i] > -41)) {
                                if (imageBuffer[offset + i] != -64 && imageBuffer[offset + i] != -62) {
                                    // skip the marker segment
                                    i++;
                                    i += readUnsignedShort(imageBuffer, offset + i);
                                    continue;
                                }
                                imageWidth = readUnsignedShort(imageBuffer, offset + i + 6);
                                imageHeight = readUnsignedShort(imageBuffer, i + offset + 4);
                                break;
                            }
                            i++;
                            continue;
                        }
                    }
                    imageHeight = 0;
                    imageWidth = 0;
                    break;
                }
                int outRatio;
                if (fixupNeeded && imageWidth != 0) {
                    outRatio = targetWidth * 256 / imageWidth;
                } else {
                    outRatio = scale;
                }
                if (!hasNativeJPEGDecoder && outRatio < 256) {
                    // halve the reduction until it fits the ratio
                    for (thumbReduction = 8; 256 / thumbReduction <= outRatio; thumbReduction >>= 1) {}
                } else {
                    thumbReduction = 0;
                }
            } else {
                thumbReduction = 0;
                imageHeight = 0;
                imageWidth = 0;
            }
            lastGuessedWidth = targetWidth;
            lastGuessedHeight = targetHeight;
            result[1] = targetWidth * targetHeight;
            if (scale != 256) {
                result[0] = ((targetWidth * scale - 1 >> 8) + 1) * ((targetHeight * scale - 1 >> 8) + 1);
                if (thumbReduction > 0) {
                    int scaledSize = result[0];
                    result[2] = imageHeight * imageWidth / thumbReduction + scaledSize;
                } else {
                    result[2] = result[0] + result[1];
                }
            } else {
                result[0] = result[2] = result[1];
            }
        }
    }

    public static void guessImageSize(byte[] imageBuffer, int offset, int length, int[] result) {
        if (length >= 4 && imageBuffer[offset] == 'R' || imageBuffer[offset] == 'C'
                || imageBuffer[offset] == 'X') {
            if (imageBuffer[offset] == 'X') {
                result[0] = ((imageBuffer[offset + 1] & 0xff) << 3 | imageBuffer[offset + 2] >>> 5 & 7)
                        * ((imageBuffer[offset + 2] & 0x1f) << 6 | imageBuffer[offset + 3] >>> 2 & 0x3f);
            } else {
                result[0] = imageBuffer[offset + 1] * imageBuffer[offset + 2];
            }
            result[1] = result[2] = result[0];
            lastGuessedWidth = 0;
            lastGuessedHeight = 0;
        } else {
            int imageWidth;
            int imageHeight;
            if (length >= 23 && imageBuffer[offset] == -119) {
                imageWidth = readInt(imageBuffer, offset + 16);
                imageHeight = readInt(imageBuffer, offset + 20);
            } else if (imageBuffer[offset] == -1 && imageBuffer[offset + 1] == -40) {
                // walk the JPEG markers up to the SOF0/SOF2 frame header
                int i = 2;
                while (true) {
                    if (i < length && imageBuffer[offset + i] == -1) {
                        i++;
                        if (imageBuffer[offset + i] == -1) {
                            continue;
                        }
                        if (imageBuffer[offset + i] != 0) {
                            if (imageBuffer[offset + i] != 1
                                    && (imageBuffer[offset + i] < -48 || imageBuffer[offset + i] > -41)) {
                                if (imageBuffer[offset + i] != -64 && imageBuffer[offset + i] != -62) {
                                    // skip the marker segment
                                    i++;
                                    i += readUnsignedShort(imageBuffer, offset + i);
                                    continue;
                                }
                                imageWidth = readUnsignedShort(imageBuffer, offset + i + 6);
                                imageHeight = readUnsignedShort(imageBuffer, i + offset + 4);
                                break;
                            }
                            i++;
                            continue;
                        }
                    }
                    imageHeight = 0;
                    imageWidth = 0;
                    break;
                }
                if (!hasNativeJPEGDecoder) {}
            } else {
                imageHeight = 0;
                imageWidth = 0;
            }
            result[1] = imageWidth * imageHeight;
            lastGuessedWidth = imageWidth;
            lastGuessedHeight = imageHeight;
            result[0] = result[2] = result[1];
        }
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] bytes = new byte[s.length() >> 1];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static void hideAndShowKeyboard() {
        if (currentEditView != null) {
            if (keyboardReopener == null) {
                keyboardReopener = new KeyboardReceiver(
                        MiniView.instance.getHandler(), 0);
            }
            ((InputMethodManager) MainActivity.instance.getSystemService("input_method"))
                    .hideSoftInputFromWindow(currentEditView.getWindowToken(), 0,
                            keyboardReopener);
        }
    }

    /**
     * Returns true if full quality image has just been loaded.
     *
     * @return true if full quality image is loaded
     */
    public static boolean imageIsLoaded() {
        return true;
    }

    public static boolean imageIsLoadedInFullQuality() {
        return true;
    }

    /**
     * Loads the JPEG decoder tables, stored as deltas, from the "/t" resource.
     */
    public static synchronized void initJayTables() {
        if (AndroidFont.jay_clamp_data == null) {
            DataInputStream input = null;
            try {
                DataInputStream tableInput = new DataInputStream(
                        openResourceStream("/t"));
                lookupIndexPosition(1, tableInput);
                input = tableInput;
                AndroidFont.jay_clamp_data = new short[768];
                AndroidFont.jay_cr_to_r = new short[256];
                AndroidFont.jay_cb_to_b = new short[256];
                AndroidFont.jaypeg_zigzag = new int[64];
                AndroidFont.jaypeg_idft_const = new int[64];
                short accu = 0;
                for (int i = 0; i < AndroidFont.jay_clamp_data.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jay_clamp_data[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jay_cr_to_r.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jay_cr_to_r[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jay_cb_to_b.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jay_cb_to_b[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jaypeg_zigzag.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jaypeg_zigzag[i] = accu;
                }
                accu = 0;
                for (int i = 0; i < AndroidFont.jaypeg_idft_const.length; i++) {
                    accu += input.readShort();
                    AndroidFont.jaypeg_idft_const[i] = accu;
                }
            } catch (Throwable t) {
                // Table initialization failed
            }
            closeInputStream(input);
        }
    }

    public static void initSplash() {
        if (!initialized) {
            try {
                if (recordStorage.exists("splash")) {
                    byte[] data = recordStorage.readRecord("splash", 1);
                    if (data != null) {
                        checksum = readInt(data, 0);
                    }
                    data = recordStorage.readRecord("splash", 2);
                    if (data != null) {
                        layout = new AndroidFont(new DataInputStream(
                                new ByteArrayInputStream(data)));
                    }
                }
            } catch (Throwable t) {
                // probably no file to open
            }
            try {
                if (layout != null) {
                    backgroundColor = layout.getHexValue("background", "color", backgroundColor);

                    brandLogo = layout.getBitmap("brand-logo", "bitmap");
                    brandLogoVpos = layout.getLayoutValue("brand-logo", "vpos", brandLogoVpos);

                    operaLogo = layout.getBitmap("opera-logo", "bitmap");
                    operaLogoVpos = layout.getLayoutValue("opera-logo", "vpos", operaLogoVpos);

                    barVpos = layout.getLayoutValue("progress-bar", "vpos", barVpos);
                    barWidth = layout.getLayoutValue("progress-bar", "width", barWidth);
                    barEdge = layout.getLayoutValue("progress-bar", "edge", barEdge);

                    emptyBar = layout.getBitmap("progress-bar", "empty");
                    fullBar = layout.getBitmap("progress-bar", "full");

                    labelVpos = layout.getLayoutValue("progress-label", "vpos", labelVpos);
                    labelColor = layout.getHexValue("progress-label", "color", labelColor);
                }
            } catch (Throwable t) {
                // A layout that fails part way leaves the images it did not set to the ones below.
            }
            try {
                if (operaLogo == null) {
                    operaLogo = getResourceImage(32770);
                }
                if (emptyBar == null) {
                    emptyBar = getResourceImage(32771);
                }
                if (fullBar == null) {
                    fullBar = getResourceImage(32772);
                }
            } catch (Throwable t) {
                // No splash data available.
            }
            font = platform.getFontAdapterCreator().getSystemFont(64, 0, 8);

            final int emptyBarH = emptyBar.getHeight();
            final int fullBarH = fullBar.getHeight();
            barH = Math.max(emptyBarH, fullBarH);

            initialized = true;
        }
    }

    /**
     * Inserts an entry into the vector, ordered case-insensitively by its third element.
     */
    public static void insertSorted(Vector vector, Object entry) {
        String key = ((String) ((Object[]) entry)[2]).toLowerCase();
        int i = vector.size() - 1;
        if (i >= 0 && key.compareTo(((String) ((Object[]) vector.lastElement())[2]).toLowerCase()) < 0) {
            for (; i > 0 && key.compareTo(((String) ((Object[]) vector.elementAt(i - 1))[2]).toLowerCase()) < 0; i--) {}
            vector.insertElementAt(entry, i);
        } else {
            vector.addElement(entry);
        }
    }

    /**
     * Returns the number of ints from the first non-zero one to the end of the array.
     */
    public static int intLength(int start, int[] value) {
        while (value[start] == 0) {
            start++;
            if (start == value.length) {
                return 0;
            }
        }
        return value.length - start;
    }

    public static boolean intersects(int x, int y, int width, int height,
                                     int x1, int y1, int width1, int height1) {
        return x < x1 + width1 && x + width > x1 && y < y1 + height1 && y + height > y1;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isKeyExpired() {
        if (eulaAgreed) {
            return keyExpire < System.currentTimeMillis() ||
                    keyExpire - 1814400000L >
                            System.currentTimeMillis();
        } else {
            return false;
        }
    }

    public static boolean isLineTerminator(char c) {
        return c == '\n' || c == '\r' || c == '\u0085' || c == '\u000C'
                || c == '\u2028' || c == '\u2029';
    }

    public static boolean isRemovable() {
        return true;
    }

    public static boolean isSocketConnection() {
        return PROXY_URLS [currentProxy] .startsWith("socket://");
    }

    public static boolean isStartOfSurrogatePair(char c) {
        return (c & 0xfc00) == 0xd800;
    }

    public static boolean isSupported() {
        return false;
    }

    public static int jayConstMul(int a, int b) {
        return (a >> 8) * b;
    }

    public static void lockVM() {
        instance.acquireVm();
    }

    /**
     * Positions the stream at the indexed entry and returns its length.
     */
    public static int lookupIndexPosition(int index, DataInputStream stream) throws IOException {
        performExactSkip(stream, (index & 0x7fff) * 4);
        int start = stream.readInt();
        int length = stream.readInt() + 4 - start;
        performExactSkip(stream, start);
        return length;
    }

    public static AndroidFont maximum(AndroidFont first, AndroidFont second) {
        return minimum(first, second) != first ? first : second;
    }

    public static AndroidFont minimum(AndroidFont first, AndroidFont second) {
        return first.notSet() ? first
                : second.notSet() ? second
                : first.clientWriteKey.getDataPos() < second.clientWriteKey.getDataPos() ? first
                : first.clientWriteKey.getDataPos() > second.clientWriteKey.getDataPos() ? second
                : first.lastSelectItemCount <= second.lastSelectItemCount ? first : second;
    }

    /**
     * Computes base^3 mod modulus.
     */
    public static int[] modPow3(int[] base, int[] modulus) {
        int[] result = new int[modulus.length];
        int[] product = new int[modulus.length << 1];
        multiply(product, base, base);
        remainder(product, modulus);
        System.arraycopy(product, product.length - result.length, result, 0, result.length);
        for (int i = 0; i < product.length; i++) {
            product[i] = 0;
        }
        multiply(product, result, base);
        remainder(product, modulus);
        System.arraycopy(product, product.length - result.length, result, 0, result.length);
        return result;
    }

    public static int[] multiply(int[] b, int[] i, int[] a) {
        // b += 0xffffffff&i[k]*0xffffffff&a[j]
        for (int j = a.length - 1; j >= 0; j--) {
            long _a = 0xffffffffL & a[j];
            long c = 0;
            for (int k = i.length - 1; k >= 0; k--) {
                 c += (0xffffffffL & i[k]) * _a + (0xffffffffL & b[j + k + 1]);
                 b[j + k + 1] = (int) c;
                 c >>>= 32;
            }
            b[j] = (int) c;
        }
        return b;
    }

    public static void mutexNotify(Object mutex) {
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }

    public static void mutexWait(Object mutex, int timeout) {
        synchronized (mutex) {
            try {
                mutex.wait(timeout);
            } catch (InterruptedException e) {}
        }
    }

    public static boolean nextTextNodeAlsoWithin(AndroidFont first, AndroidFont second, int position) {
        return !first.notSet() && !second.notSet()
                ? position < maximum(first, second).clientWriteKey.getDataPos() : false;
    }

    public static InflateStream open(Object[] data, int[] info) {
        InflateStream stream = new InflateStream(data, info);
        addWriteStream(stream);
        connectPendingRequest();
        return stream;
    }
/*
 * Holds the client's process-wide state in static fields and the static helpers that act on it. It
 * paints the splash screen from the logo, bar and progress fields, and loads persisted records
 * ("mc", then "md") into cookies, entropy, proxy and key settings. It also applies downloaded
 * patches against stored records and builds or parses the trailing header those records carry. It
 * runs the proxy connection test under the shared lock, reduces big numbers held as int word
 * arrays, and routes keyboard and dynamic-content events into the VM. Most methods read or write
 * the same static fields, so callers must set up recordStorage, PROXY_URLS, cookies, salt, lock
 * and vm before use.
 */

	/**
	 * Adds the given write stream and connects any pending request.
	 */
	public static void open(InflateStream code) {
		// The stream is registered before connectPendingRequest runs, so a waiting request can be
		// attached to this stream.
		addWriteStream(code);
		connectPendingRequest();
	}


	/**
	 * Patches a stream, reading the patch from one stream and the original
	 * data from the other.
	 * 
	 * @param localStream    The stream to read in the whole original data
	 * @param remoteStream   The stream to read in the patch data
	 * @return a byte array containing the patched data.
	 * 
	 * @throws IOException   If reading or applying the patch fails.
	 */
	public static byte[]
	patchStream(InputStream localStream, InputStream remoteStream)
			throws IOException {
		try {
			// Read the patch.
			AndroidFont result = new AndroidFont(0, 0, 0, 0, 0);
			// The patch is parsed completely from the remote stream before any original data is
			// read.
			result.read(remoteStream);

			// Apply the patch to the original data.
			ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

			apply(localStream, resultStream, result);
			return resultStream.toByteArray();
		} catch (PatchException e) {
			// Both failure types are rethrown as IOException carrying only the message, so callers
			// handle one exception type.
			throw new IOException(e.getMessage());
		} catch (PatchFormatException h) {
			throw new IOException(h.getMessage());
		}
	}

	/**
	 * Patches a given stream against the record stored in the RMS under the
	 * given ID. If the RMS record doesn't exist, then we return null; any
	 * failure is thrown as an IOException.
	 * 
	 * @param remoteStream   The stream to read in the patch data
	 * @param rmsID          The ID of the stored record to patch
	 * @return a byte array containing the patched data.
	 * @throws IOException   If reading or applying the patch fails.
	 *
	 * @see AndroidFont#patchStream(InputStream, InputStream)
	 */
	public static byte[] patchStream(InputStream remoteStream, String rmsID) throws IOException {
		try {
			// Patchable records live in store "b_10" under the ID prefixed by the character for
			// type 10, built by rmsGetMappedRMS and rmsGetMappedID.
			byte readData[] = recordStorage.readMapped(rmsGetMappedRMS(10), rmsGetMappedID(10, rmsID));

			// If we have a record then patch against its data, without the header.
			if (null != readData) {
				// The header is appended at the end of the record, so only bytes before hdrP take
				// part in patching.
				int hdrP = rmsGetHeaderPos(readData);
				return patchStream(remoteStream, new ByteArrayInputStream(readData, 0, hdrP));
			}
		} catch (Throwable th) {
			// Any error, including a runtime one from reading or parsing, surfaces as IOException;
			// a missing record instead falls through to return null.
			throw new IOException(th.getMessage());
		}

		return null;
	}

	/**
	 * Skips exactly the given number of bytes on the stream.
	 */
	public static void performExactSkip(InputStream ris, int skip) throws IOException {
		while (skip > 0) {
			// skip may return fewer bytes than asked, so the loop keeps asking for the remainder;
			// when it skips nothing, one byte is read, and the end of the stream throws.
			long skipped = ris.skip(skip);
			if (skipped <= 0) {
				if (ris.read() < 0) {
					throw new java.io.EOFException();
				}
				skipped = 1;
			}
			skip -= skipped;
		}
	}

	/**
	 * If both are set, tells whether the id lies after the data position of
	 * the minimum of the two.
	 */
	public static boolean previousTextNodeAlsoWithin(AndroidFont first, AndroidFont second, int id) {
		// Returns false unless both positions are set; then only the earlier one's data position
		// is compared against id.
		if (!first.notSet() && !second.notSet()) {
			AndroidFont m = minimum(first, second);
			return id > m.clientWriteKey.getDataPos();
		}

		return false;
	}

	/**
	 * Handles a dynamic content payload. Splash screens (type 3) are stored
	 * directly; everything else is handed to the VM.
	 */
	public static void processDynamicContentPayload(int type, int id, byte[] data) {
		if (type != 3) {
			// The VM is locked before the three pushes so they land together;
			// dispatchWaitUnlockEntry then runs entry 13 on them and releases the lock.
			instance.lockVM();
			vm.ipush(type);
			vm.ipush(id);
			vm.apush(
					!validDynamicContent(type, data, data.length) ? 0 :
							vm.wrapNativeByteArrayData(data, 0, data.length));
			instance.dispatchWaitUnlockEntry(0, 13);
		} else {
			// For splash screens the id is stored as the checksum, and the checksum header is
			// refreshed afterwards.
			pushedSplashScreenPayload(id, data);
			updateChecksumHeader();
		}
	}

	/**
	 * Builds a cleaned-up URL of at most 127 characters. For an SSL URL only
	 * the part before the path is kept; otherwise the query is appended.
	 */
	public static String processURL(String absURL, String updateContext) {
		if (null == absURL) {
			// A null URL yields an empty string rather than an exception.
			return "";
		}

		// Strip the URI
		int endSSL = absURL.indexOf("https://"),
				firstSlash = absURL.indexOf('/', endSSL + 8);

		StringBuffer result = new StringBuffer(absURL);

		// Append the query if there is one and this is not an SSL connection.
		if (null != updateContext && updateContext.length() > 0 && endSSL == -1) {
			// The query is added only when the URL is not HTTPS; an HTTPS URL keeps no query and
			// loses its path below.
			result.append('?').append(updateContext);
		}

		// For an SSL connection, drop the path.
		if (endSSL != -1 && firstSlash != -1) {
			result.delete(firstSlash, result.length());
		}

		boolean inSub = false, inDisk = false;

		// Scanning runs backwards so deleteCharAt does not shift the characters still to be
		// visited, and so each '=' or '.' is seen before the rest of its pair's name.
		for (int i = result.length() - 1; i > -1; i--) {
			// Drop anything outside printable ASCII.
			char c = result.charAt(i);
			// Spaces, control characters and anything above '~' are removed from the whole URL.
			if (c < '!' || c > '~') {
				result.deleteCharAt(i);
				continue;
			} else if (c == '=') {
				inSub = true;
			} else if (c == '&') {
				inSub = inDisk = false;
			} else if ((c == '.')) {
				inDisk = true;
			}

			// In the appended part, drop characters of values holding a '.'.
			if (i > absURL.length() && inSub && inDisk) {
				result.deleteCharAt(i);
			}
		}

		// Cut to 127 characters.
		result.setLength(127);
		return result.toString().trim();
	}

	/**
	 * Stores a pushed splash screen: first its checksum, then the layout if
	 * it is valid.
	 */
	public static void pushedSplashScreenPayload(int checksum, byte[] data) {
		// The old record is deleted first so the new checksum is always the first entry under
		// "splash".
		recordStorage.delete("splash");
		byte sum[] = new byte[4];
		// The checksum is stored as a 4-byte big-endian int, matching readInt.
		writeInt(checksum, sum, 0);
		try {
			recordStorage.addRecord("splash", sum);
			// The field is updated only after the checksum record was stored; an invalid layout
			// leaves just the checksum, and storage errors are silently dropped.
			AndroidFont.checksum = checksum;
			if (validLayout(data)) {
				recordStorage.addRecord("splash", data);
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Reads the critical RMS record: the cookie and whether enough entropy
	 * was collected.
	 */
	public static void readCriticalRMS(DataInputStream dis) throws IOException {
		// Only format 1 is understood; any other leading byte leaves the cookie and
		// entropyCollected untouched.
		int whichOne = dis.readByte();
		if (whichOne == 1) {
			String enc = dis.readUTF();
			if (enc.length() >= 64) {
				// Cookies shorter than 64 characters are ignored, and needLocking is false so
				// reading the record does not immediately write "mc" back.
				AndroidFont.setCookie(1, enc, false);
			}

			entropyCollected = dis.readBoolean();
		}
	}

	/**
	 * Reads the data RMS record: entropy, settings and download state.
	 */
	public static void readDataRMS(DataInputStream rmsD) throws IOException {
		int version = rmsD.readByte();
		try {
			switch (version) {
				case 3:
					readEntropy(rmsD, 8);
					// entropyCollected comes from the "mc" record, so "mc" must be read before
					// "md" for this to take effect.
					if (entropyCollected) entropy = 160;
					readSettings(rmsD);
					deleteServerDataOnNextRequest = rmsD.readBoolean();

					downloadSeqNumber = rmsD.readInt();
					imageQuality = rmsD.readInt();

					campaignVersionNumber = rmsD.readInt();
					campaignHeader = rmsD.readUTF();

					// Fields are read in the same order they are written; a record that ends early
					// stops at the EOF below, keeping what was read so far.
					break;
				default:
					// Other versions are treated as pure entropy: ints are read until the stream
					// ends and the EOF is swallowed below.
					readEntropy(rmsD, Integer.MAX_VALUE);
					break;
			}
		} catch (IOException ioe) { /* EOF exception. */ }
	}

	/**
	 * Reads in entropy from the input stream.
	 * The limit value specifies a cap on how much entropy should be read.
	 *
	 * @throws java.io.IOException on failure
	 */
	public static void readEntropy(DataInputStream dis, int limit)
			throws IOException {
		for (int i = 0; i < limit; ++i) {
			int randomBits = dis.readInt();
			// Each 32-bit value read is mixed into the random state; the loop ends at the limit or
			// when readInt throws at end of stream.
			churnRandom(randomBits);
		}
	}

	/**
	 * Big-endian; the first byte is not masked, so the result is signed, e.g. bytes FF FF FF FE
	 * give -2.
	 */
	public static int readInt(byte array[], int pos) {
		return (array[pos] << 24)
				+ ((array[pos + 1] & 0xFF) << 16)
				+ ((array[pos + 2] & 0xFF) << 8)
				+ ((array[pos + 3] & 0xFF));
	}

	/**
	 * Reads in an integer array from the stream passed in.
	 */
	public static int[] readIntArray(final DataInputStream is) throws IOException {
		// The length counts ints, not bytes; 0 means no array and yields null, and 3 reads 12
		// bytes.
		int len = is.readUnsignedShort();
		if (len == 0) {
			return null;
		} else {
			byte data[] = new byte[len << 2];
			is.readFully(data);
			return toIntArray(data, 0, data.length);
		}
	}

	/**
	 * Reads an 8 byte value MSB-first.
	 */
	public static long readLong(byte array[], int offset) {
		// The low word is masked so its sign bit does not spread into the high 32 bits.
		return ((long) readInt(array, offset)) << 32
				| (((long) readInt(array, offset + 4)) & 0xFFFFFFFFL);
	}

	/**
	 * Unsigned 24-bit big-endian value starting at pos, in the range 0 to 16777215.
	 */
	public static int readNumber(byte array[], int pos) {
		return ((array[pos] & 0xFF) << 16)
				+ ((array[pos + 1] & 0xFF) << 8)
				+ (array[pos + 2] & 0xFF);
	}

	/**
	 * Reads a specific RMS record.
	 */
	public static void readRMS(String name) {
		try {
			// Read errors and unknown names are both silent: the Throwable handler only calls
			// debug, leaving fields at their previous values.
			byte rmsBytes[] = recordStorage.read(name);

			ByteArrayInputStream bais = new ByteArrayInputStream(rmsBytes);
			DataInputStream rmsD = new DataInputStream(bais);
			if ("mc".equals(name)) {
				readCriticalRMS(rmsD);
			} else if ("md".equals(name)) {
				readDataRMS(rmsD);
			}
		} catch (Throwable t) {
			debug();
		}
	}

	/**
	 * Reads settings in.
	 */
	public synchronized static void readSettings(DataInputStream rmsD)
			throws IOException {
		String ourURL = rmsD.readUTF();

		// Search for a proxy in our list.
		for (int i = PROXY_URLS.length; --i >= 0; ) {
			if (ourURL.equals(PROXY_URLS[i])) {
				currentProxy = i;
				break;
			} else if (PROXY_URLS[i].substring(0, PROXY_URLS[i].indexOf(':')).
					equals(
							ourURL.substring(0, ourURL.indexOf(':')))) {
				// If we have a proxy with the same scheme, use it.
				currentProxy = i;
			}
		}

		// Close the current socket master.
		closeCurrentSocketMaster();

		// Read the rest of the settings in.
		connectionType = rmsD.readByte();
		testingProxy = rmsD.readByte();
		connectionTest = rmsD.readBoolean();
		enableFiltering = rmsD.readBoolean();
		keyExpire = rmsD.readLong();
		// salt must already be allocated; its length fixes how many bytes are read here.
		rmsD.readFully(salt);
		// The mtls cookie is length-prefixed by one unsigned byte, so it holds at most 255 bytes.
		mtlsCookie = new byte[rmsD.readUnsignedByte()];
		rmsD.readFully(mtlsCookie);
		signature = readIntArray(rmsD);
		encryptModulus = readIntArray(rmsD);
	}

	/** Reads a big-endian short from a byte array at one index point. */
	public static int readShort(byte i[], int p) {
		// Signed: the first byte is sign-extended, so bytes FF FE give -2.
		return (i[p] << 8) + (i[p + 1] & 0xFF);
	}

	public static int readUnsignedInt24(byte array[]) {
		// Reads only the first three bytes, as readNumber does at offset 0.
		return ((array[0] & 0xFF) << 16)
				+ ((array[1] & 0xFF) << 8)
				+ (array[2] & 0xFF);
	}

	public static int readUnsignedShort(byte array[], int offset) {
		return ((array[offset] & 0xFF) << 8)
				+ (array[offset + 1] & 0xFF);
	}

	/** Reduces the dividend modulo the divisor in place, by shifted subtraction. */
	public static void remainder(int[] dividend, int[] divisor) {
		// Words are big-endian with index 0 most significant; dSign and sSign are the offsets
		// where the significant words start, derived from intLength.
		int dSign = dividend.length - intLength(0, dividend);
		int sSign = divisor.length - intLength(0, divisor);
		int cmp = (dividend.length - dSign) - (divisor.length - sSign);
		int[] result = new int[divisor.length - sSign + cmp];

		// The search starts with the divisor shifted left by the whole word-count difference, in
		// bits, and moves down one bit at a time.
		int shift = cmp << 5;
		while (shift >= 0) {
			int n_word = shift >>> 5;
			int r_bitShift = shift & 0x1f;

			// Place the divisor, shifted left by shift bits, into result.
			int c = divisor.length - sSign;
			if (r_bitShift == 0) {
				System.arraycopy(divisor, sSign, result,
						result.length - c - n_word,
						c);
			} else {
				int d_r_bitShift = 32 - r_bitShift;
				// Bits pushed out of the top word become an extra leading word, so the shifted
				// divisor occupies one more slot.
				int top = divisor[sSign] >>> d_r_bitShift;
				if (top != 0) {
					n_word++;
				}
				int pos = result.length - c - n_word;
				if (top != 0) {
					result[pos] = top;
					pos++;
				}
				int w = divisor[sSign];
				for (int i = sSign + 1; i < sSign + c; i++, pos++) {
					int word = divisor[i];
					result[pos] = w << r_bitShift | word >>> d_r_bitShift;
					w = word;
				}
				result[pos] = divisor[c + sSign - 1] << r_bitShift;
			}

			int c_o = result.length - c - n_word;

			// Subtract while the dividend is not less than the shifted divisor.
			while (true) {
				int d_o = dividend.length - intLength(dSign, dividend);
				int r_o = result.length - intLength(c_o, result);

				// A dividend with fewer significant words than the shifted divisor is smaller, so
				// the shift is reduced; more words means subtraction can proceed.
				if (dividend.length - d_o != result.length - r_o) {
					if (dividend.length - d_o - (result.length - r_o) < 0) {
						shift--;
						break;
					}
				} else {
					// Compare the rest of both sides as unsigned ints.
					while (d_o < dividend.length - 1 && dividend[d_o] == result[r_o]) {
						d_o++;
						r_o++;
					}
					// Subtracts the words as unsigned longs; the sign of the 64-bit difference
					// shows whether the dividend word is below the divisor word.
					if ((int) ((dividend[d_o] & 0xffffffffL) - (result[r_o] & 0xffffffffL) >> 63) < 0) {
						shift--;
						break;
					}
				}

				int d_l = dividend.length - 1;
				int c_l = result.length - 1;
				int sign = 0;
				while (true) {
					long v = sign + ((dividend[d_l] & 0xffffffffL) - (result[c_l] & 0xffffffffL));
					dividend[d_l] = (int) v;

					// borrow
					sign = (int) (v >> 63);

					c_l--;
					d_l--;
					if (c_l < c_o) {
						// dec all other words while the borrow is non-zero
						for (; d_l >= dSign && v < 0L; d_l--) {
							v = (dividend[d_l] & 0xffffffffL) + sign;
							dividend[d_l] = (int) v;
						}
						break;
					}
				}
			}
		}
	}

	public static int removeReference(int id) {
		int ref = 0;
		// Returns the stored value and clears the slot, so a second call for the same id gives 0.
		if (id >= 0 && id < references.length) {
			ref = references[id];
			references[id] = 0;
		}
		return ref;
	}

	/**
	 * Removes a NetworkRequest currently in the hash table.
	 */
	public static NetworkRequest removeRequest(Integer cookieInt) {
		// The key must be an Integer equal to the cookie used when the request was stored; an
		// unknown cookie yields null.
		return (NetworkRequest) requests.remove(cookieInt);
	}

	/**
	 * Deletes a saved page.
	 *
	 * @return the result of removing the page's file
	 */
	public static boolean removeSavedPage(int id) {
		platform.hasFileSystem();
		String processURL = filesys.getOpenURLForSavedPage(id);

		return filesys.rm(processURL);
	}

	/**
	 * Requests a patch to be downloaded.
	 */
	public static void requestPatch(String[] urls, int cookie)
			throws IOException {
		// The download runs on the DebugLog thread, so this returns before the patch arrives.
		new DebugLog(urls, cookie).start();
	}

	/**
	 * Used to grow intArrays.
	 */
	public static int[] resize(int array[], int len) {
		int newArray[] = new int[len];
		// len must be at least array.length, or arraycopy throws; the extra slots stay 0.
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}

	public static ImageAdapter[] resize(ImageAdapter array[], int len) {
		ImageAdapter newArray[] = new ImageAdapter[len];
		// As above; the extra slots stay null.
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}

	/**
	 * Revokes the key we used previously. This clears out the keys and the
	 * encrypted secret, and restores the salt from newSalt.
	 */
	public synchronized static void revokeKey() {
		encryptModulus = signature = null;
		encryptedSecret = null;
		// Exactly 8 bytes are copied, so both salt arrays must hold at least 8.
		System.arraycopy(newSalt, 0, salt, 0, 8);
	}

	/**
	 * Adds the necessary bytes to a record so that it has a valid header:
	 * the ID, its length, a flag and a marker.
	 */
	public static byte[] rmsAppendHeader(String metadata, byte dw[], int dependant) {
		// Calculate what the header will be first.
		int sum = 0, phexLength = getUTF8Size(metadata) + 2;

		// The new array holds the original bytes, the ID part, a 2-byte length, the flag byte and
		// the 2-byte marker: the 5 extra bytes.
		byte nData[] = new byte[dependant + phexLength + 5];

		// Write the ID as UTF-8 after room for its length.
		for (int stripHant = 0; stripHant < metadata.length(); ++stripHant) {
			// sum accumulates the bytes written so far, so each character is encoded right after
			// the previous one.
			sum += encodeUTF8(metadata.charAt(stripHant), nData, dependant + sum + 2);
		}

		writeShort(sum, nData, dependant);

		// Then the length of the ID part.
		int pos = dependant + phexLength;
		// This length sits 5 bytes from the end, which is where rmsGetHeaderPos reads it to find
		// the header start.
		writeShort(phexLength, nData, pos);

		// Then the flag.
		pos += 2;
		nData[pos] = 1;
		pos += 1;

		// And the marker.
		writeShort(32528, nData, pos);

		// The first dependant bytes of dw are copied in front, so dw must hold at least that many.
		System.arraycopy(dw, 0, nData, 0, dependant);

		return nData;
	}

	/**
	 * Figures out the start position of the header in an RMS record.
	 */
	public static int rmsGetHeaderPos(byte[] rmsData) {
		// With 10 data bytes and an ID whose UTF-8 size is 2, the record is 19 bytes and this
		// length is 4, so 19 - 5 - 4 gives 10, the header start.
		int correctHeaderPos = rmsData.length - 5 - readShort(rmsData, rmsData.length - 5);
		return correctHeaderPos;
	}

	/** Answers the ID from a header. */
	public static String rmsGetIDFromHeader(byte[] rmsData, int headerPos) {
		return getUTF8String(rmsData, headerPos);
	}

	/**
	 * Maps an ID onto the given type by prefixing a character for the type.
	 */
	public static String rmsGetMappedID(int type, String id) {
		if (type < 0) throw new IllegalArgumentException();
		// The prefix is character 33 plus the type, so type 10 gives '+'; rmsGetTypeFromID undoes
		// this.
		return "" + ((char) (33 + type)) + id;
	}

	/**
	 * Returns the record store name for the given type.
	 */
	public static String rmsGetMappedRMS(int type) {
		if (type < 0) throw new IllegalArgumentException();
		return "b_" + type;
	}

	/** Gets the type from a "mapped" ID from above. */
	public static int rmsGetTypeFromID(String localId) {
		// Reverses rmsGetMappedID; the id must be non-empty.
		return ((int) localId.charAt(0)) - 33;
	}

	/**
	 * Ensures that a given record array ends in a record header of the
	 * correct format.
	 */
	public static boolean rmsValidRecord(byte rmsData[]) {
		// We require at least 3 bytes.
		if (rmsData.length < 3) {
			return false;
		}

		// We require the last 2 bytes to be 32528, and the one before to be 1.
		int testValue = ((int) rmsData[rmsData.length - 3]);
		// These are the flag byte and marker written last by rmsAppendHeader.
		if (readShort(rmsData, rmsData.length - 2) != 32528 ||
				testValue != 1) {
			return false;
		}

		return true;
	}

	/**
	 * First determines the minimum of the two elements, then tests whether
	 * the row from h to h + x overlaps the range they span.
	 */
	public static boolean rowWithin(AndroidFont n, AndroidFont l, int w, int h, int x) {
		// Determine the minimum of the two first.
		AndroidFont m = minimum(n, l);
		// max is whichever of the two arguments is not the minimum.
		AndroidFont max = (m != n ? n : l);

		// The range starts at m's lastSelectItemCount if m lies at position w, else 0, and ends at
		// max's lastSelectItemCount if max lies at w, else h + x; the result is true when it
		// overlaps h to h + x, e.g. with h 10 and x 5 a range starting at 12 overlaps.
		return (m.clientWriteKey.getDataPos() == w ?
				m.lastSelectItemCount : 0) <= h + x &&
				(max.clientWriteKey.getDataPos() == w ?
						max.lastSelectItemCount : h + x) >= h;
	}

	/**
	 * Run a runnable as a new thread.
	 */
	public static void runAsNewThread(Runnable r) {
		new Thread(r).start();
	}

	/**
	 * Runs a connection test, trying the proxies in turn.
	 *
	 * @param m The socket master to use first in the connection test.
	 */
	public static boolean runConnectionTest(AndroidFont m) {
		// The whole test runs holding lock; mutexWait below is given the same lock to wait on.
		synchronized (lock) {
			// A test runs only once per request: the start flag is cleared here, so a second call
			// returns false until it is set again.
			if (!startConnectionTest) {
				return false;
			}
			startConnectionTest = false;
			connectionTestRunning = true;

			try {
				// Start over from the first proxy once the last one was reached.
				if (testingProxy >= PROXY_URLS.length - 1) {
					// Starting from -1 means the first increment below tries entry 0.
					testingProxy = -1;
				}

				while (true) {
					// Retry an HTTP proxy with filtering on before moving on
					// to the next one.
					if (tryEnablingFilter && !enableFiltering &&
							testingProxy > -1 &&
							PROXY_URLS[testingProxy].startsWith("http://")) {
						enableFiltering = true;
					} else {
						enableFiltering = false;
						testingProxy++;
					}
					tryEnablingFilter = false;

					// Have we gone through the list completely?
					if (testingProxy >= PROXY_URLS.length) {
						// Close all the streams out now.
						closeUnconnectedStreams(0);

						testingProxy = -1;
						// testingProxy is reset to -1 and saved, so the next test starts from the
						// first proxy.
						writeRMS("md");
						break;
					}

					int ctsay = connectionType;
					// A proxy is tested only if it suits the connection type: socket proxies are
					// skipped when the type is 2, others when it is 1.
					if (PROXY_URLS[testingProxy].startsWith("socket://") ?
							ctsay != 2 : ctsay != 1) {
						currentProxy = testingProxy;

						// Revoke our key (so it is created again).
						context = null;
						persistentZup = null;
						revokeKey();

						// Write out this change to the RMS.
						writeRMS("md");

						// And create a connection to use.
						if (m == null) {
							// Only a passed-in master is recorded as current and started on its
							// own thread here.
							m = platform.createSocketMaster();
						} else {
							currentSocketMaster = m;
							runAsNewThread(m);
						}

						// Wait for it to finish, close or time out.
						while (connectionTest && !m.isClosed() &&
								!m.hasTimedOut()) {
							// Each wait lasts at most 1000 ms, after which the flags are checked
							// again.
							mutexWait(lock, 1000);
						}

						// If the connection test was turned off, return now.
						if (!connectionTest) {
							// connectionTest being cleared by another thread means the current
							// proxy works; the finally block still clears connectionTestRunning.
							return true;
						}

						// The failed master is closed and discarded so the next proxy gets a new
						// one.
						m.close(false);
						m = null;
					}
				}
			} finally {
				connectionTestRunning = false;
			}
			return true;
		}
	}

	/** Seeds a random number generator with the mtls cookie. */
	public static void seed(AndroidFont gen) {
		// mtlsCookie must be non-null; its whole length is used as the seed.
		gen.setSeed(mtlsCookie, mtlsCookie.length);
	}

	/**
	 * Sets a specified connection type to follow.
	 */
	public static void setConnectionType(int type) {
		// Don't toggle unless we have to.
		synchronized (lock) {
			// The type changes only if it differs and either no test is pending or the current
			// type is non-zero; a change restarts the test from the first proxy.
			if (connectionType != type &&
					(!connectionTest || connectionType != 0)) {
				connectionType = type;
				connectionTest = true;
				testingProxy = -1;
				closeCurrentSocketMaster();
			}
		}
	}

	/**
	 * Sets a cookie in the cookie array at the specified index.
	 */
	public static void setCookie(int index, String cookie,
	                              boolean needLocking) {
		// A repeated value does nothing, so the "mc" record is rewritten only when cookie 1
		// actually changes and the caller asks for it.
		if (cookies[index] == null || !cookies[index].equals(cookie)) {
			cookies[index] = cookie;
			if (index == 1 && needLocking) {
				// Persist the cookie right away.
				writeRMS("mc");
			}
		}
	}

	/**
	 * Shows or hides the soft keyboard for the current edit view.
	 */
	public static void setKeyboardVisibility(final boolean t) {
		final InputMethodManager manager = (InputMethodManager)
				MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);

		// If a receiver is not already hooked, then prepare one now.
		if (fullscreenToggler == null) {
			// One receiver is created lazily and reused by every later show request.
			fullscreenToggler = new KeyboardReceiver(
					MiniView.instance.getHandler());
		}

		// With no current edit view, neither showing nor hiding does anything.
		if (t && currentEditView != null) {
			// Show the keyboard. Focus on the editView first.
			currentEditView.requestFocus();
			// fullscreen is set before the keyboard opens so the view lays out for it.
			MiniView.fullScreen = true;
			manager.showSoftInput(currentEditView, 0, fullscreenToggler);
		} else if (currentEditView != null) {
			// Close the keyboard. This resets the keyboard size.
			MiniView.fullScreen = false;
			MiniView.keyboardOffset = 0;
			// The layout is rebuilt after the keyboard offset is reset, before the VM handles
			// entry 16 under its lock and the keyboard is hidden.
			MainActivity.instance.setFullScreen(true);
			instance.lockVM();
			instance.dispatchWaitUnlockApplicationEntry(16);
			manager.hideSoftInputFromWindow(
					currentEditView.getWindowToken(), 0);
		}
	}
/*
 * Holds shared static state and helpers used across the program: checks that downloaded byte
 * payloads (dynamic content and layout resources) are well-formed, builds a font header from a
 * digest of per-font metrics and, when progress is shown, a compressed table of per-code-point
 * widths, and provides SHA-256 round functions and big-endian word-array arithmetic. Most state
 * lives in public static fields that callers set before use; progress and stage updates act only
 * after `initialized` is true and repaint through `platform`. updateFontHeader expects `fonts` to
 * hold at least six adapters, and also needs `instance` and `vm` when progress is shown.
 * updateChecksumHeader combines `breamChecksums` or the previous `dynamicContentChecksums` with
 * `checksum` and `campaignVersionNumber`.
 */

    public static boolean textFormIsReadOnly() {
        return false;
    }

    /**
     * Returns true only if the payload is consumed exactly to `length` with no malformed part;
     * checkUTF8 and checkImage results are used as byte counts, and a negative count is treated as
     * failure. Campaign 0 needs, per button, a text, a URL longer than two bytes and two images;
     * campaigns 1 and 2 need a text, a URL, a flag byte and an image when the flag is non-zero.
     * Any other campaign, or a length of zero, gives false.
     */
    public static boolean validDynamicContent(final int campaign, final byte[] payload,
            final int length) {
        try {
            switch (campaign) {
                case 0:
                    if (length != 0) {
                        int offset = 0;
                        // The first byte is an unsigned button count from 0 to 255; each button's
                        // fields follow back to back.
                        final int buttonCount = payload[offset + 0] & 0xFF;
                        offset += 1;
                        for (int i = 0; i < buttonCount; i++) {
                            final int buttonTextLen = checkUTF8(payload, offset + 0, length - offset);
                            if (buttonTextLen < 0) {
                                return false;
                            }
                            offset += buttonTextLen;
                            final int urlLen = checkUTF8(payload, offset + 0, length - offset);
                            if (urlLen <= 2) {
                                return false;
                            }
                            offset += urlLen;
                            final int firstImageLen = checkImage(payload, offset + 0, length - offset);
                            if (firstImageLen < 0) {
                                return false;
                            }
                            offset += firstImageLen;
                            final int secondImageLen = checkImage(payload, offset + 0, length - offset);
                            if (secondImageLen < 0) {
                                return false;
                            }
                            offset += secondImageLen;
                        }
                        // Trailing bytes after the last button make the payload invalid.
                        if (offset == length) {
                            return true;
                        }
                    }
                    return false;

                case 1:
                case 2:
                    if (length != 0) {
                        int offset = 0;
                        final int buttonCount = payload[offset + 0] & 0xFF;
                        offset += 1;
                        for (int i = 0; i < buttonCount; i++) {
                            final int buttonTextLen = checkUTF8(payload, offset + 0, length - offset);
                            if (buttonTextLen < 0) {
                                return false;
                            }
                            offset += buttonTextLen;
                            final int urlLen = checkUTF8(payload, offset + 0, length - offset);
                            if (urlLen <= 2) {
                                return false;
                            }
                            offset += urlLen;
                            // The flag byte must exist, so a payload that ends right after the URL
                            // is rejected here.
                            if (offset == length)
                             {
                                return false; // Need to read the byte at offset
                            }
                            // Byte signifying if an image is included or not
                            final boolean imageExists = payload[offset++ + 0] != 0;
                            // Read the image
                            if (imageExists) {
                                final int imageLen = checkImage(payload, offset + 0, length - offset);
                                if (imageLen < 0) {
                                    return false;
                                }
                                offset += imageLen;
                            }
                        }
                        if (offset == length) {
                            return true;
                        }
                    }
                    return false;

                default:
                    return false;
            }
        } catch (final Throwable t) {
            // A malformed payload is treated as invalid
            return false;
        }
    }

    /**
     * SHA-256 small sigma 0: rotate right by 7, rotate right by 18 and shift right by 3, XORed
     * together.
     */
    public static int theta0(final int x) {
        return (((x >>> 7) | (x << 25)) ^ ((x >>> 18) | (x << 14)) ^ (x >>> 3));
    }

    /**
     * SHA-256 small sigma 1: rotate right by 17, rotate right by 19 and shift right by 10, XORed
     * together.
     */
    public static int theta1(final int x) {
        return (((x >>> 17) | (x << 15)) ^ ((x >>> 19) | (x << 13)) ^ (x >>> 10));
    }

    /**
     * Builds a new checksum record with room for the old entries plus two new ones, tag 3 holding
     * `checksum` and tag 4 holding `campaignVersionNumber`, both big-endian. For example,
     * breamChecksums with count 2 (length 11) gives a 21-byte array: byte 0 is 4, bytes 1–10 are
     * copied, tag 3 is at 11 with the checksum in 12–15, and tag 4 is at 16 with the version in
     * 17–20.
     */
    public static void updateChecksumHeader() {
        byte[] dynamicContentChecksum;
        int oldChecksumsCount;
        if (breamChecksums != null) {
            oldChecksumsCount = breamChecksums[0];
        } else if (dynamicContentChecksums != null) {
            // The previous record's count already includes the two entries this method appends, so
            // they are subtracted to get the count of earlier entries.
            oldChecksumsCount = dynamicContentChecksums[0] - 2;
        } else {
            oldChecksumsCount = 0;
        }

        dynamicContentChecksum = new byte[(oldChecksumsCount + 2) * 5 + 1];
        int newChecksumIndex;

        dynamicContentChecksum[0] = (byte) (oldChecksumsCount + 2);
        if (breamChecksums == null) {
            newChecksumIndex = oldChecksumsCount * 5 + 1;
            // The earlier entries come over from the previous record.
            if (oldChecksumsCount > 0) {
                System.arraycopy(dynamicContentChecksums, 1, dynamicContentChecksum, 1, newChecksumIndex - 1);
            }
        } else {
            // The copy covers every byte after the count, so the new entries start at index
            // breamChecksums.length.
            newChecksumIndex = breamChecksums.length - 1;
            System.arraycopy(breamChecksums, 1, dynamicContentChecksum, 1,
                    newChecksumIndex);
            newChecksumIndex++;
        }

        dynamicContentChecksum[newChecksumIndex++] = 3;
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((checksum & 0xff000000) >> 24);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((checksum & 0x00ff0000) >> 16);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((checksum & 0x0000ff00) >> 8);
        dynamicContentChecksum[newChecksumIndex++] = (byte) (checksum & 0x000000ff);

        dynamicContentChecksum[newChecksumIndex++] = 4;
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((campaignVersionNumber & 0xff000000) >> 24);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((campaignVersionNumber & 0x00ff0000) >> 16);
        dynamicContentChecksum[newChecksumIndex++] = (byte) ((campaignVersionNumber & 0x0000ff00) >> 8);
        dynamicContentChecksum[newChecksumIndex] = (byte) (campaignVersionNumber & 0x000000ff);
        dynamicContentChecksums = dynamicContentChecksum;
    }

    /**
     * Packs bytes into big-endian ints, four bytes per word, so bytes 01 02 03 04 become
     * 0x01020304. Only len >> 2 words are produced, so up to three trailing bytes are ignored; the
     * unmasked top byte is fine because its sign bits are shifted out by << 24.
     */
    public static int[] toIntArray(final byte[] buffer, final int initPos,
            final int len) {
        final int[] result = new int[len >> 2];
        for (int i = result.length; --i >= 0;) {
            result[i] = buffer[(i << 2) + initPos] << 24
                    | (buffer[(i << 2) + initPos + 1] & 0xFF) << 16
                    | (buffer[(i << 2) + initPos + 2] & 0xFF) << 8
                    | (buffer[(i << 2) + initPos + 3] & 0xFF);
        }
        return result;
    }

    public static boolean validHexValue() {
        return true;
    }

    /**
     * Runs only when forced by showProgress or when no 32-byte header exists yet. It first hashes,
     * for each of the six fonts, the top clip, adjusted height and widths of thirteen sample
     * characters, and writes the 32-byte digest into fontStream. With showProgress it then appends
     * each font's width table for code points 1 to 0xFFFF, encoded as bit-packed deltas with
     * run-length escapes, and signals the VM before and after the work.
     */
    public static synchronized void updateFontHeader(final boolean showProgress) throws IOException {
        if (showProgress || (fontHeader == null) || (fontHeader.length != 32)) {
            final AndroidFont sha256 = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

            final char[] codePoints = { ' ', 'm', 'i', '0', 'X', 'å', 'ا', 'ן',
                    'Ψ', 'ぁ', 'ю', '一', '㌏' };

            fontStream = new BitOutputStream(32);
            fontProgressMax = 165744;

            if (showProgress) {
                // The VM is locked before the maximum is pushed so the value is on the VM stack
                // when the entry is dispatched.
                instance.lockVM();
                vm.ipush(fontProgressMax);
                instance.dispatchWaitUnlockEntry(0, 58);
            }

            final int numFonts = 3 * 2 * 1;
            for (int i = 0; i < numFonts; ++i) {
                // Base position is the height left below baseline plus top offset, never negative;
                // for height 20, baseline 15 and offset 2 it is 3 and the top clip is 17. If
                // baseline plus offset exceed the height, the base is 0 and the top clip is the
                // full height.
                final int currentBasePos = Math.max(0, fonts[i].getAdjustedHeight() - getFontBaseline(i) - fonts[i].getTopOffset());
                final int currentTopClip = fonts[i].getAdjustedHeight() - currentBasePos;

                fontStream.write(currentTopClip);
                fontStream.write(fonts[i].getAdjustedHeight());
                for (int j = 0; j < codePoints.length; j++) {
                    fontStream.write(altCharWidth(i, codePoints[j]));
                }
                sha256.update(fontStream.getBuffer(), 0, fontStream.size());
                fontStream.reset();
            }
            // The digest is written into the first 32 bytes of the stream buffer, so it always
            // leads fontHeader.
            fontStream.setSize(32);
            sha256.doFinal(fontStream.getBuffer());

            if (showProgress) {
                for (int i = 0; i < numFonts; ++i) {
                    final int currentBasePos = Math.max(0, fonts[i].getAdjustedHeight() - getFontBaseline(i) - fonts[i].getTopOffset());
                    final int currentTopClip = fonts[i].getAdjustedHeight() - currentBasePos;

                    // Write font index
                    fontStream.write(i);
                    // Write top clip
                    fontStream.write(currentTopClip);
                    fontStream.write(currentBasePos);

                    int prevCharWidth = 0;
                    int lastDelta = Integer.MAX_VALUE;
                    int runLen = 0;
                    // Each font's table starts with 4-bit fields; the escape code is the lowest
                    // negative value at the current width, which no literal delta can equal
                    // because the widening loop below keeps |delta| below it.
                    bytePos = 0;
                    bitWidth = 4;
                    escapeCode = 1 << (bitWidth - 1);

                    // Pairs of code points: at the first one the widths up to the
                    // second one are skipped
                    int[] properRanges = { 0x0001, 0x001f, 0x07FB, 0x08FF,
                            0x1B7D, 0x1CFF, 0x3041, 0x30FF, 0x3400, 0x4DBF,
                            0x4E00, 0x9FBF, 0xA4C7, 0xA6FF, 0xD800, 0xFAFF,
                            0x10000 };
                    // The list starts at 1, so the first code point is always a range start; the
                    // final 0x10000 is never reached and stops the index from running past the
                    // array.
                    int nextRangeLimitIndex = 0;

                    for (int codePoint = 0x0001; codePoint <= 0xffff; ++codePoint) {
                        final char cp = (char) codePoint;

                        final int codePointWidth = altCharWidth(i, cp);
                        fontWidthProgress++;
                        final int delta = codePointWidth - prevCharWidth;
                        final int absdelta = Math.abs(delta);
                        prevCharWidth = codePointWidth;

                        // A change of delta or the start of a skipped range ends the pending run
                        // of repeated deltas.
                        if ((delta != lastDelta)
                                || codePoint == properRanges[nextRangeLimitIndex]) {
                            if (runLen > 0) {
                                // Runs shorter than four are cheaper as literals. Longer runs use
                                // the escape code followed by a double-width length; since those
                                // lengths are at least 4 they cannot be confused with the control
                                // values 1, 2 and 3 in that field. A run over 1 << (2 * bitWidth -
                                // 1), such as over 128 at width 4, uses control value 2 plus a
                                // 16-bit length.
                                if (runLen < 4) {
                                    for (int it = 0; it < runLen; ++it) {
                                        writeBits(lastDelta, bitWidth);
                                    }
                                } else {
                                    writeBits(escapeCode, bitWidth);
                                    if (runLen <= (1 << ((bitWidth << 1) - 1))) {
                                        writeBits(runLen, bitWidth << 1);
                                    } else {
                                        writeBits(2, bitWidth << 1);
                                        writeBits(runLen, 16);
                                    }
                                }
                                runLen = 0;
                            }

                            // Control value 1 widens every later field by one bit until the
                            // delta's magnitude fits in bitWidth - 1 bits; for example, a delta of
                            // 9 at width 4 widens to 5 bits.
                            while ((absdelta >>> (bitWidth - 1)) != 0) {
                                writeBits(escapeCode, bitWidth);
                                writeBits(1, bitWidth << 1);
                                bitWidth++;
                                escapeCode = 1 << (bitWidth - 1);
                            }
                            writeBits(delta, bitWidth);
                            // Code points after a range start are encoded as zero deltas without
                            // reading their widths: one literal zero, then a pending run of end -
                            // start - 1 zeros. For the range 1 to 0x1F this is one zero plus a run
                            // of 29, covering code points 2 to 31; prevCharWidth keeps the start's
                            // width, so the zero deltas stay consistent.
                            if (codePoint == properRanges[nextRangeLimitIndex]) {

                                writeBits(0, bitWidth);

                                runLen = properRanges[nextRangeLimitIndex + 1]
                                        - properRanges[nextRangeLimitIndex] - 1;
                                // It will be increased by the for loop
                                codePoint = properRanges[nextRangeLimitIndex + 1];
                                nextRangeLimitIndex += 2;
                                lastDelta = 0;
                            } else
                             {
                                lastDelta = delta;
                            }
                        } else
                         {
                            ++runLen;
                        }
                    }
                    // A run still pending at the end is always written in the long 16-bit form.
                    if (runLen > 0) {
                        writeBits(escapeCode, bitWidth);
                        writeBits(2, bitWidth << 1);
                        writeBits(runLen, 16);
                    }

                    // Code for font end
                    writeBits(escapeCode, bitWidth);
                    writeBits(3, bitWidth << 1);

                    // Pending bits are moved to the top of one final byte so each font's table
                    // ends on a byte boundary.
                    if (bytePos != 0) {
                        fontStream.write(bits << (8 - bytePos));
                    }
                }
            }
            fontHeader = fontStream.toByteArray();
            fontStream = null;
            if (showProgress) {
                instance.lockVM();
                instance.dispatchWaitUnlockEntry(0, 59);
            }
        }
    }

    // SHA-256 big sigma 0 plus majority function
    public static int sum0Maj(final int x, final int y, final int z) {
        return (((x >>> 2) | (x << 30)) ^ ((x >>> 13) | (x << 19)) ^ ((x >>> 22) | (x << 10))) +
                ((x & y) ^ (x & z) ^ (y & z));
    }

    // SHA-256 big sigma 1 plus choice function
    public static int sum1Ch(final int x, final int y, final int z) {
        return (((x >>> 6) | (x << 26)) ^ ((x >>> 11) | (x << 21)) ^ ((x >>> 25) | (x << 7))) +
                ((x & y) ^ ((~x) & z));
    }

    public static boolean useEncryption() {
        return true;
    }

    /**
     * Inverse of toIntArray: writes each int as four big-endian bytes, shifting by 24, 16, 8 and 0
     * for i % 4 equal to 0 to 3.
     */
    public static byte[] toByteArray(final int[] vec) {
        final byte[] result = new byte[vec.length << 2];
        for (int i = result.length; --i >= 0;) {
            result[i] = (byte) (vec[i >> 2] >> ((3 - i % 4) * 8));
        }
        return result;
    }

    /**
     * Subtracts b from a in place, both big-endian word arrays aligned at their last elements.
     * Words of b are used from the end down to index c, so at least one word is always processed;
     * a borrow is then carried into a no lower than index s. Example with s = c = 0: a = [1, 0]
     * minus b = [1] sets a[1] to 0xFFFFFFFF with borrow -1, and propagation makes a[0] 0, giving
     * [0, 0xFFFFFFFF].
     */
    public static void subtract(final int s, final int[] a, final int c,
            final int[] b) {
        int ia = a.length - 1;
        int ib = b.length - 1;
        int borrow = 0;
        while (true) {
            long diff = borrow + ((a[ia] & 0xFFFFFFFFL) - (b[ib] & 0xFFFFFFFFL));
            a[ia] = (int) diff;
            // Arithmetic shift of the sign bit turns a negative 64-bit difference into a borrow of
            // -1.
            borrow = (int) (diff >> 63); // 0 or -1
            ia--;
            if (--ib < c) {
                // Propagate the borrow
                for (; ia >= s && diff < 0L; ia--) {
                    diff = (a[ia] & 0xFFFFFFFFL) + borrow;
                    a[ia] = (int) diff;
                }
                return;
            }
        }
    }

    /**
     * Shifts the words of <code>src</code> from <code>start</code> on left by
     * <code>shift</code> bits into the end of <code>dst</code>.
     *
     * @return the index of the first word written in <code>dst</code>
     */
    public static int shiftLeft(final int start, final int[] src, final int shift,
            final int[] dst) {
        // Example: src [0x80000001] shifted by 1 spills a high word of 1, so dst ends with [1, 2]
        // and the return value is dst.length - 2. Words of dst below the returned index, and the
        // wordShift low words when bitShift is 0, are left unwritten.
        int wordShift = shift >>> 5;
        final int bitShift = shift & 0x1f;
        final int len = src.length - start;
        if (bitShift == 0) {
            System.arraycopy(src, start, dst, dst.length - len - wordShift, len);
        } else {
            final int rightShift = 32 - bitShift;
            final int highBits = src[start] >>> rightShift;
            // Bits pushed out of the top word need one more word in dst, placed before the shifted
            // words.
            if (highBits != 0) {
                wordShift++;
            }
            int pos = dst.length - len - wordShift;
            if (highBits != 0) {
                dst[pos] = highBits;
                pos++;
            }
            int prev = src[start];
            for (int i = start + 1; i < src.length; i++, pos++) {
                final int next = src[i];
                dst[pos] = prev << bitShift | next >>> rightShift;
                prev = next;
            }
            // The last source word has no following word, so its low bits are filled with zeros.
            dst[pos] = src[len + start - 1] << bitShift;
        }
        return dst.length - len - wordShift;
    }

    /**
     * Unpacks a word (int) into four bytes, starting with the most significant
     * byte at <code>offset</code> in <code>bytes</code>.
     * 
     * @param word
     *            the word to unpack
     * @param bytes
     *            the byte array to write into
     * @param offset
     *            the offset to write the most significant byte at
     */
    public static void unpackWord(final int word, final byte[] bytes,
            final int offset) {
        bytes[offset] = (byte) (word >>> 24);
        bytes[offset + 1] = (byte) (word >>> 16);
        bytes[offset + 2] = (byte) (word >>> 8);
        bytes[offset + 3] = (byte) word;
    }

    public static void setLanguage(final String aCurrentLanguage) {
        currentLanguage = aCurrentLanguage;
    }

    public static void setLatestPointerEventTime(final long aLatestPointerEventTime) {
        latestPointerEventTime = aLatestPointerEventTime;
    }

    public static void setLocale(final String aCurrentLocale) {
        currentLocale = aCurrentLocale;
    }

    /**
     * Accepts a layout only if it starts with the expected magic int, has well-formed lambda
     * blocks and an image section, gives every referenced icon name a valid PNG, and ends exactly
     * at the array end. Any exception from reading past the data makes it return false.
     */
    public static boolean validLayout(final byte[] resource) {
        int pos = 0;
        try {
            if (readInt(resource, pos) != 0x53503130) {
                return false;
            }
            String str = null;
            pos += 4;
            final int numLambdas = readShort(resource, pos);
            // Position following the last string read
            final int[] nextPos = new int[1];
            // Collects icon names from bitmap, empty and full properties; images remove them, so
            // an image without a reference is allowed, but a reference without an image is not.
            final Hashtable lambdaMap = new Hashtable();

            int lambdaBlockNum = 0;
            pos += 2;
            while (lambdaBlockNum < numLambdas) {
                final int available = resource.length - pos;
                int remaining = readUnsignedShort(resource, pos);
                pos += 2;
                if (available < remaining) {
                    return false;
                }
                // The lambda must be well-formed UTF-8
                while (remaining-- > 0) {
                    // The top nibble classifies each byte: 8 to 11 are continuation bytes in a
                    // lead position, 15 starts a sequence longer than accepted, 12 and 13 lead
                    // two-byte sequences, and 14 leads a three-byte sequence. Each continuation
                    // consumes one from remaining, so a sequence cut off by the block length is
                    // rejected.
                    switch ((resource[pos] & 0xF0) >> 4) {
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 15:
                            return false;
                        case 12: // Fall through
                        case 13:
                            if (remaining-- == 0) {
                                return false;
                            }
                            pos++;
                            if ((resource[pos] & 0xC0) != 0x80) {
                                return false;
                            }
                            break;
                        case 14:
                            if (remaining-- == 0) {
                                return false;
                            }
                            pos++;
                            if ((resource[pos] & 0xC0) != 0x80) {
                                return false;
                            }
                            if (remaining-- == 0) {
                                return false;
                            }
                            pos++;
                            if ((resource[pos] & 0xC0) != 0x80) {
                                return false;
                            }
                            break;
                        default:
                            // Nothing to do
                            break;
                    }
                    pos++;
                }
                final int numProps = readShort(resource, pos);
                pos += 2;
                int propNum = 0;
                while (propNum < numProps) {
                    str = checkAndReadUTF(resource, pos, resource.length - pos, nextPos);
                    if (str == null) {
                        return false;
                    }

                    final int start = nextPos[0];
                    // Each property name is followed by a value string; a color value only has to
                    // be readable, while vpos, width and edge values must also pass
                    // validLayoutValue, and any other name rejects the layout.
                    if (str.equals("color")) {
                        final String result = checkAndReadUTF(resource, start, resource.length - start, nextPos);
                        if (result == null) {
                            return false;
                        }
                    } else if (str.equals("vpos") || str.equals("width")
                                || str.equals("edge")) {
                        str = checkAndReadUTF(resource, start, resource.length - start, nextPos);
                        if (str == null || !validLayoutValue(str)) {
                            return false;
                        }
                    } else if (str.equals("bitmap") || str.equals("empty")
                            || str.equals("full")) {
                        if ((str = checkAndReadUTF(resource, start, resource.length - start, nextPos)) != null) {
                            // Add the icon name.
                            lambdaMap.put(str, str);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    pos = nextPos[0];
                    propNum++;
                }
                lambdaBlockNum++;
            }
            final int imgLambdas = readShort(resource, pos);
            pos += 2;
            int imgLambdaNum = 0;
            while (imgLambdaNum < imgLambdas) {
                // Read next image
                str = checkAndReadUTF(resource, pos, resource.length - pos, nextPos);
                if (str == null) {
                    return false;
                }
                int start = nextPos[0];
                // Each image is a name, a four-byte length and that many bytes checked by
                // validPNG; pos then moves past the image data.
                int tLen = readInt(resource, start);
                start += 4;
                if (validPNG(resource, start, tLen)) {
                    // Remove image name
                    lambdaMap.remove(str);
                    imgLambdaNum++;
                    start += tLen;
                    pos = start;
                } else
                        {
                    return false;
                }
            }
            if (!lambdaMap.isEmpty()) // Every referenced icon needs an image
            {
                return false;
            }
            if (pos == resource.length) {
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Both ends must be set. The one minimum returns becomes the left end and the other argument
     * the right end, and the index must lie between their data positions, both bounds included.
     */
    public static boolean textNodeWithin(final AndroidFont atLeft, final AndroidFont atRight,
            final int newIndex) {
        if (atLeft.notSet() || atRight.notSet()) {
            return false;
        }
        final AndroidFont left = minimum(atLeft, atRight);
        final AndroidFont right = left != atLeft ? atLeft : atRight;
        return (left.clientWriteKey.getDataPos() <= newIndex)
                && (right.clientWriteKey.getDataPos() >= newIndex);
    }

    /**
     * Scans from the last entry down: an exact match is chosen and stops the scan, otherwise an
     * entry whose text before the first ':' matches the argument's is chosen and the scan goes on,
     * so a lower-index match overrides it. An exact match therefore always wins, and currentProxy
     * stays unchanged if nothing matches. Both the argument and every entry are expected to
     * contain ':'. The current socket is closed even if the proxy did not change.
     */
    public static void setProxy(final String aProxyUrl) {
        int index = PROXY_URLS.length;
        while (--index >= 0) {
            if (aProxyUrl.equals(PROXY_URLS[index])) {
                currentProxy = index;
                break;
            } else if (PROXY_URLS[index].substring(0, PROXY_URLS[index].indexOf(':')).equals(aProxyUrl.substring(0, aProxyUrl.indexOf(':')))) {

                currentProxy = index;
            }
        }
        closeCurrentSocketMaster();
    }

    public static void setStage(final String aStage) {
        if (initialized) {
            stage = aStage;
            // Only the label strip, one font height tall, is repainted.
            platform.repaint(0, getLabelY(), platform.getWidth(), font.getHeight());
        }
    }

    /**
     * Maps a percentage of the current stage onto the overall range in tenths of a percent, capped
     * at 1000. For a stage from 20 to 50, set as 200 to 500, 40 percent gives 200 + 300 * 40 / 100
     * = 320, shown as 32.0 percent. The bar is repainted only when the value changes.
     */
    public static void setProgress(final int percentage) {
        if (initialized) {
            final int newProgress = Math.min(stageStart
                    + ((stageEnd - stageStart) * percentage / 100), 100 * 10);
            if (newProgress != progress) {
                progress = newProgress;
                platform.repaint(0, getBarY(), platform.getWidth(),
                        barH);
            }
        }
    }

    public static void setStageProgress(final int aStart, final int aEnd) {
        if (initialized) {
            // Stage bounds are given in percent and kept in tenths, to match progress.
            stageStart = aStart * 10;
            stageEnd = aEnd * 10;

            setProgress(0);
        }
    }

    /**
     * Example: "a/b/c.txt" gives "c.txt"; a name ending in '/' gives an empty string and one with
     * no '/' is returned unchanged.
     */
    public static String stripPath(final String fileName) {
        String strippedName = fileName;
        final int index = fileName.lastIndexOf('/');
        if (index != -1) {
            strippedName = fileName.substring(index + 1);
        }
        return strippedName;
    }

    public static String stripPrefix(final String fileName) {
        if (fileName.startsWith("file://")) {
            return fileName.substring(7);
        } else if (fileName.startsWith("file:")) {
            return fileName.substring(5);
        } else {
            return fileName;
        }
    }

    /**
     * Updates the bandwidth estimate.
     * <p>
     * The method sets the new estimate using the formula
     * <code>newEstimate = (0.7 * observed) + (0.3 * oldEstimate)</code>,
     * or takes the observed value if there is no estimate yet.
     *
     * @param observedKBitsPerS
     *            the observed data transfer rate
     */
    public static synchronized void updateBandwidthEstimate(
            final int observedKBitsPerS) {
        if (bandwidthEstimate != 0) {
            // Long arithmetic avoids int overflow, and the integer division truncates; an old
            // estimate of 100 and an observed 200 give (1400 + 300) / 10 = 170. An observation of
            // 0 with no estimate leaves it 0, so the next observation is taken whole.
            bandwidthEstimate = (int) (((long) observedKBitsPerS * 7 + (long) bandwidthEstimate * 3) / 10);
        } else {
            bandwidthEstimate = observedKBitsPerS;
        }
    }

    public static void updateBreamMaxImageUsage(final int width, final int height) {
        // The expression is evaluated as ((width * height) << 1) >> 10; 480 by 800 gives 768000 >>
        // 10 = 750.
        final int screenUsage = width * height << 1 >> 10;
        // The result is the largest of the screen term (raised by a fifth with pointer events, so
        // 750 becomes 900), availableMemory * 3 / ((pixelByteSize * 10) << 10), and 150. With
        // pixelByteSize 4 the divisor is 40960, so 16777216 bytes give 1228 and the result is
        // 1228.
        breamMaxImageUsage = Math.max(Math.max(hasPointerEvents ? screenUsage * 12 / 10 : screenUsage,
                (int) (availableMemory * 3 / (pixelByteSize * 10 << 10))), 150);
        if (!imagesTakeHeapSpace) {}
    }

    /**
     * Reallocates only when the buffers hold fewer than 2 * size entries, so repeated calls with
     * smaller sizes keep the existing arrays. The fixed seed fills the first half of
     * smallTextIntensity with the same values from 0 to 127 each time, and the second half with
     * those values plus 64, from 64 to 191; smallText starts as zeros.
     */
    public static void updateSmallTextBuffer(final int size) {
        if (smallTextIntensity == null || smallTextIntensity.length < size * 2) {
            smallText = null;
            smallTextIntensity = null;
            smallText = new int[size * 2];
            smallTextIntensity = new int[smallText.length];
            final Random random = new Random(4711);
            for (int i = 0; i < smallTextIntensity.length >> 1; i++) {
                smallTextIntensity[i] = random.nextInt() & 0x7f;
                smallTextIntensity[(smallTextIntensity.length >> 1) + i] = smallTextIntensity[i] + 64;
            }
        }
    }

    /**
     * The count keeps growing after collection stops. While collecting, every call sends an
     * entropy-needed event, and the first call that brings the total to 160 or more ends
     * collection and notifies randDigest once.
     */
    public static void updateEntropy(final int len) {
        entropy += len;
        if (collectingEntropy) {
            instance.sendEntropyNeededEvent();

            if (entropy >= 160) {
                collectingEntropy = false;

                mutexNotify(randDigest);
            }
        }
    }

    /**
     * Drops the static reference so the resource bytes can be garbage collected once no other
     * references remain.
     */
    public static void unloadResource() {
        resource = null;
    }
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
/**
 * Static fields are process-wide state seen by every instance, while instance fields hold
 * per-object layout, caret and list state.
 */

    public InflateStream inputStream;

    public AndroidFont parent;

    public int compressedTotal;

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
        if((dm.heightPixels <= 320 && dm.widthPixels <= 240 || dm.widthPixels <= 240 && dm.heightPixels <= 320)
                && (ki == Configuration.KEYBOARD_NOKEYS || ki == Configuration.KEYBOARD_UNDEFINED)) {
            return -1;
        }
        return 0;
    }

    /**
     * linkh is set before the transfer's stream is closed, so the download ends as aborted.
     */
    public void abort() {
        linkh = 2;
        stopLastStream();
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
    public void addCompressedLoaded(InflateStream stream) {
        if(stream != lastStream) {
            lastGapNextNodePos = 0;
        }
        paddingTop += inputStream.bytesRead - lastGapNextNodePos;
        lastGapNextNodePos = inputStream.bytesRead;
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
            vm.ipush(platform.getCurrentScreenRotation() ? 1 : 0);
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
        return inputStream.allowSensitiveData();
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
                try {
                    serverWriteKey.parent.freeMemory(strategy > 0);
                } finally {
                    instance.unlockVM();
                }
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
    public void autoCompleteNativeTextBox(Object textBox, String text, boolean enabled) {
        if(textBox instanceof URLEditView) {
            ((URLEditView) textBox).setUrlText(text);
        }
    }

    // decoder state, 0 to 6
    
    public int state;

    // parses the tags received so far and records which content block each drawn area belongs to
    public synchronized int buildGrid(int pos) {
        this.pos = pos;
        while (this.pos < icon.length && dataRead == icon.length || this.pos < dataRead - 16) {
            int tagStart = this.pos;
            int tag = readByte();
            switch (tag) {
                case 76: {
                    readNumber();
                    height = readNumber();
                    huffBitBuffer = readNumber();
                    break;
                }
                case 77: {
                    int subTag = readByte();
                    int length = readNumber();
                    if (length < 0 || length > dataRead - this.pos) {
                        return pos;
                    }
                    switch (subTag) {
                        case 67: {
                            dataUnitsPerMCURow = (length - 8) / 6;
                            compQTableNum = new int[(readShort() << 2) + dataUnitsPerMCURow * 7];
                            dataUnitsPerMCU = readByte();
                            restartCount = readShort();
                            restartInterval = readNumber();
                            requestedImage = true;
                            // range entries follow the block entries, six ints per block
                            int rangeOffset = dataUnitsPerMCURow * 6;
                            int blockTop = 0;
                            for (int entry = 0; entry / 6 < dataUnitsPerMCURow; entry += 6) {
                                int blockHeight = readNumber();
                                compQTableNum[entry + 0] = blockTop;
                                compQTableNum[entry + 1] = blockHeight;
                                compQTableNum[entry + 2] = rangeOffset;
                                compQTableNum[entry + 4] = readByte();
                                rangeOffset += readShort() * 4 + 1;
                                blockTop += blockHeight;
                            }
                            updateBlockOffsets();
                            break;
                        }
                        case 83:
                            filenameElements = new String[7];
                            for (int i = 0; i < 7; i++) {
                                filenameElements[i] = readString();
                            }
                            break;
                        case 84:
                            compHTableNum = new int[length / 12 << 2];
                            for (int i = 0; i < compHTableNum.length; i += 4) {
                                compHTableNum[i] = readNumber();
                                compHTableNum[i + 1] = readNumber();
                                compHTableNum[i + 2] = readNumber() - compHTableNum[i];
                                compHTableNum[i + 3] = readNumber() - compHTableNum[i + 1];
                            }
                            break;
                        case 116:
                            thumbnail = this.pos - 2;
                            this.pos += length;
                            break;
                        default:
                            this.pos += length;
                            break;
                    }
                    break;
                }
                case 83: {
                    int skip = readNumber();
                    if (skip < 0) {
                        return pos;
                    }
                    this.pos += skip;
                    break;
                }
                default:
                    readRelativeArea();
                    skipTag(tag);
                    if (this.pos <= dataRead) {
                        nx += rx;
                        ny += ry;
                        int tagEnd = this.pos;
                        int block = findContentBlock(ny, 0);
                        do {
                            int range;
                            for (range = compQTableNum[block * 6 + 2]; compQTableNum[range + 4] != 0; range += 4) {}
                            if (compQTableNum[range + 0] == 0) {
                                addNewRange(range, tagStart, tagEnd);
                            } else if (compQTableNum[range + 1] + dataUnitsPerMCU >= tagStart) {
                                range++;
                                compQTableNum[range] = tagEnd;
                            } else {
                                range += 4;
                                addNewRange(range, tagStart, tagEnd);
                            }
                            block++;
                        } while (block < dataUnitsPerMCURow
                                && ny + nh > compQTableNum[block * 6 + 0]);
                        rx = nx;
                        ry = ny;
                        invalidate(nx, ny, nw, nh);
                        break;
                    }
                    return pos;
            }
            pos = this.pos;
        }
        return pos;
    }

    public boolean canChangeSavePageDirectory() {
        return false;
    }

    public boolean canDelegateChangeSavePageDirectory() {
        return serverWriteKey.canChangeSavePageDirectory();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public synchronized void caretGetPositionRect(int[] rect) {
        AndroidFont position = fconn.getPosition();
        rect[0] = position.getRectX();
        rect[1] = position.getRectY();
        rect[2] = position.getRectWidth();
        rect[3] = position.getRectHeight();
    }

    public synchronized void caretMove(int direction, boolean extendSelection) {
        fconn.move(direction);
        if (selection.isEnabled()) {
            if (!extendSelection) {
                selection.setStart(fconn.getPosition());
            }
            selection.setEnd(fconn.getPosition());
        }
    }

    public synchronized void caretShow(boolean show) {
        fconn.setShow(show);
    }

    public void changeState(int newState) {
        if (state != newState) {
            if (newState == 3 && returnKeyType == 0) {
                returnKeyType = is.elapsedMillis();
            }
            state = newState;
            instance.lockVM();
            if (constraints != 0) {
                int listener = getListener();
                if (listener != 0) {
                    vm.ipush(newState);
                    instance.dispatchWaitUnlockEntry(listener, 51);
                } else {
                    instance.unlockVM();
                }
            } else {
                instance.unlockVM();
            }
        }
    }

    @Override
    public int charWidth(char c) {
        tmpCh[0] = c;
        return (int) paint.measureText(tmpCh, 0, 1);
    }

    @Override
    public int charsWidth(char[] chars, int offset, int length) {
        return (int) paint.measureText(chars, offset, length);
    }

    public synchronized void checkTimeout() throws IOException {
        if (closed) {
            throw new IOException();
        }
        keepAliveRead();
    }

    public synchronized void checkTimeout(InflateStream code) throws IOException {
        if (hasTimedOut()) {
            close(false, 2);
            if (code.aborted) {
                throw new IOException();
            }
        }
    }

    public void cleanUp() {
        is.close();
    }

    public boolean cleanupSocketMaster(int newJobStatus) {
        synchronized (lock) {
            if (currentSocketMaster == this) {
                currentSocketMaster = null;
            }
            boolean connectionTest =
                    AndroidFont.connectionTest || requestedImageSecondary;

            for (int i = 0; i < files.size(); i++) {
                InflateStream job = (InflateStream) files.elementAt(i);
                if (!job.aborted && !job.hasNoState() && (connectionTest || !job.isRetried())) {
                    if (!connectionTest) {
                        job.setRetried();
                    }
                    job.clearFont();
                    addWriteStream(job);
                } else {
                    job.abort(newJobStatus);
                }
            }
            files.removeAllElements();
            if (!closed) {
                closed = true;
                dos = null;
                dis = null;
                connectPendingRequest();
                mutexNotify(lock);
                return true;
            }
            return false;
        }
    }

    public void clear() {
        start.unset();
        end.unset();
    }

    public void clearData() {
        icon = null;
        nextLinkCandidate = -1;
        height = 0;
    }

    public void clearImageCache(boolean all) {
        synchronized (this) {
            if (all) {
                clearImages();
            } else {
                clearInvisibleImages(true);
            }
        }
    }

    public int clearImageCache(AndroidFont target, int limit) {
        int usage;
        if (target.clearParentImageCache()) {
            usage = target.getImageCacheUsage();
            if (usage <= limit) {
                return usage;
            }
        }
        target.clearImageCache(false);
        usage = target.getImageCacheUsage();
        if (usage > limit) {
            target.clearImageCache(true);
            usage = target.getImageCacheUsage();
        }
        return usage;
    }

    public void clearImages() {
        int i = 0;
        int entry = 0;
        while (i < selection.actualWidth) {
            if (selection.unscaled[i] != null || selection.scaled[i] != null) {
                selection.compQTableNum[entry + 2] |= 0x80000000;
                selection.remove(i, true, true);
            }
            i++;
            entry += 6;
        }
    }

    public synchronized void clearInvalidSpeedDials() {
        invalidSpeedDials = null;
    }

    public void clearInvisibleImages(boolean keepUnscaled) {
        int i = 0;
        int entry = 0;
        while (i < selection.actualWidth) {
            if (closed) {
                if (selection.unscaled[i] != null && !isImageVisible(entry)) {
                    selection.remove(i, true, true);
                } else {
                    selection.remove(i, true, false);
                }
            } else if (selection.scaled[i] != null && !isImageVisible(entry)) {
                selection.remove(i, true, true);
            } else if (!keepUnscaled && selection.unscaled[i] != null) {
                selection.remove(i, false, true);
            }
            i++;
            entry += 6;
        }
    }

    public boolean clearParentImageCache() {
        boolean cleared;
        if (clientWriteKey != null) {
            synchronized (this) {
                dropParentImageCache();
                cleared = true;
            }
        } else {
            cleared = false;
        }
        return cleared;
    }

    public void clearRowX() {
        linkh = Integer.MIN_VALUE;
    }

    @Override
    public void close() throws IOException {
        if (classTypeField != 8) {
            closeStreamOrSocket();
        } else {
            closeHttpConnection();
        }
    }

    public void close(boolean runNow) {
      close(runNow, 0);
    }

    public void close(boolean runNow, int setJobStatus) {
      if (cleanupSocketMaster(setJobStatus)) {
        if (runNow) run(); else runAsNewThread(this);
      }
    }

    public void closeFile() {
        try {
            if (fout != null) {
                fout.flush();
                fout.close();
                fout = null;
            }
            if (fin != null) {
                fin.close();
                fin = null;
            }
            // let the media scanner pick up the written file
            if (file.exists() && !file.isDirectory() && !file.getName().endsWith(".obml15") && mconn.isConnected()) {
                mconn.scanFile(file.getAbsolutePath(), null);
            }
        } catch (Throwable ignored) {}
    }

    public final void closeSocket() throws IOException {
        socket.close();
    }

    public void closeStreamOrSocket() throws IOException {
        if (classTypeField != 5) {
            closeFile();
        } else {
            closeSocket();
        }
    }

    public final void closeHttpConnection() throws IOException {
        httpConnection.disconnect();
    }

    @Override
    public void closeDebuggerConnection() throws IOException {
    }

    public void closeDebuggerSocket() {
    }

    public void closeNativeTextBox(Object textBox) {
        editLayout.post(new AndroidFont(this, textBox, 0));
    }

    public boolean connect(InflateStream job, String serverURL, byte[] content) throws IOException {
        boolean reconnected = connection != null;
        if (serverURL.startsWith("socket://")) {
            if (dos == null) {
                AndroidFont socketConnection = platform.createSocketConnection(serverURL);
                connection = socketConnection;
                dos = socketConnection.openDataOutputStream();
                dosToClose = dos;
                dis = socketConnection.openDataInputStream();
                disToClose = dis;
            }
            send(content, content.length);
            if (job != null) {
                job.startTimer();
            }
            sendPayload(job);
        } else {
            String pageURL;
            String query;
            if (job != null) {
                Object[] properties = job.state;
                pageURL = (String) properties[53];
                query = (String) properties[42];
            } else {
                pageURL = "server:test";
                query = "";
            }
            String filterURL;
            String requestURL;
            if (enableFiltering) {
                if (pageURL == null) {
                    filterURL = "";
                } else {
                    int httpsIndex = pageURL.indexOf("https://");
                    int pathIndex = pageURL.indexOf('/', httpsIndex + 8);
                    StringBuffer buffer = new StringBuffer(pageURL);
                    if (query != null && query.length() > 0 && httpsIndex == -1) {
                        buffer.append('?').append(query);
                    }
                    // only the host of https pages is passed on
                    if (httpsIndex != -1 && pathIndex != -1) {
                        buffer.delete(pathIndex, buffer.length());
                    }
                    // drop non-printable characters and dotted parameter values of the query
                    boolean sawDot = false;
                    boolean sawEquals = false;
                    for (int i = buffer.length() - 1; i > -1; i--) {
                        char c = buffer.charAt(i);
                        if (c >= '!' && c <= '~') {
                            if (c == '=') {
                                sawEquals = true;
                            } else if (c == '&') {
                                sawDot = false;
                                sawEquals = false;
                            } else if (c == '.') {
                                sawDot = true;
                            }
                            if (i > pageURL.length() && sawEquals && sawDot) {
                                buffer.deleteCharAt(i);
                            }
                        } else {
                            buffer.deleteCharAt(i);
                        }
                    }
                    buffer.setLength(127);
                    filterURL = buffer.toString().trim();
                }
                requestURL = new StringBuffer().append(serverURL).append(filterURL).toString();
            } else {
                filterURL = null;
                requestURL = serverURL;
            }
            AndroidFont request = platform.createHTTPConnection(requestURL, "POST");
            connection = request;
            request.setRequestProperty("Content-Type", "application/xml");
            if (enableFiltering) {
                request.setRequestProperty("X-OperaMini-URL", filterURL);
            }
            dos = request.openDataOutputStream();
            dosToClose = dos;
            send(content, content.length);
            sendPayload(job);
            dos.close();
            if (job != null) {
                job.startTimer();
            }
            dos = null;
            dis = request.openDataInputStream();
            disToClose = dis;
            int responseCode = request.getResponseCode();
            if (responseCode == 502) {
                if (!connectionTest) {
                    enableConnectionTest(2);
                } else {
                    tryEnablingFilter = true;
                }
                requestedImageSecondary = true;
                close(true);
            }
            if (responseCode == 403) {
                StringBuffer body = new StringBuffer();
                while (true) {
                    int read = dis.read();
                    if (read < 0) {
                        break;
                    }
                    body.append((char) read);
                }
                if (body.length() <= 0) {}
                close(false, 4);
            }
        }
        return reconnected;
    }

    public String constructRootURL(String path) {
        if (path.startsWith("file://")) {
            return path;
        }
        String absolutePath = !path.startsWith("/") ? "/" + path : path;
        return "file://" + absolutePath;
    }

    public void copy() {
        if (enabled) {
            String text = getText();
            platform.getClipboardAdapter().placeText(text);
        }
    }

    public void copyImageArea(int[] src, int srcX, int srcY, int srcScanlength, int[] dst, int dstX, int dstY,
            int dstScanlength, int areaWidth, int areaHeight) {
        if (areaWidth != 0) {
            for (int row = 0; row < areaHeight; row++) {
                System.arraycopy(src, (srcY + row) * srcScanlength + srcX, dst, (dstY + row) * dstScanlength + dstX,
                        areaWidth);
            }
        }
    }

    public void copyTextFormValue() {
        if (overTextForm()) {
            String formValue = decodingDocument.getFormValue(samples_height);
            String text = textFormInputTypeIsPassword() ? maskPassword(formValue) : formValue;
            platform.getClipboardAdapter().placeText(text);
        }
    }

    public AndroidFont createHTTPConnection(String url, String method) throws IOException {
        return new AndroidFont(url, method, 0);
    }

    public void createIndexEntry(int index, int rangeStart, int rangeEnd) {
        if (actualWidth == unscaled.length) {
            int[] entries = new int[(actualWidth << 1) * 6];
            System.arraycopy(compQTableNum, 0, entries, 0, compQTableNum.length);
            compQTableNum = entries;
            unscaled = resize(unscaled, actualWidth << 1);
            scaled = resize(scaled, actualWidth << 1);
        }
        int offset = index * 6;
        System.arraycopy(compQTableNum, offset, compQTableNum, offset + 6, actualWidth * 6 - offset);
        System.arraycopy(unscaled, index, unscaled, index + 1, actualWidth - index);
        System.arraycopy(scaled, index, scaled, index + 1, actualWidth - index);
        actualWidth++;
        compQTableNum[offset + 0] = rangeStart;
        compQTableNum[offset + 1] = rangeEnd;
        compQTableNum[offset + 4] = 0;
        scaled[index] = null;
        unscaled[index] = null;
    }

    public ImageAdapter createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return new AndroidImage(rgb, width, height, processAlpha);
    }

    public void createSavePageDir() {
        mkdir(getSavePageDirURL());
    }

    public ImageAdapter createScaledRGBImage(int[] rgb, int sourceWidth, int sourceHeight, int targetWidth,
            int targetHeight, int flags) {
        return new AndroidImage(rgb, sourceWidth, sourceHeight, targetWidth, targetHeight, flags, false);
    }

    public AndroidFont createSocketConnection(String url) throws IOException {
        return new AndroidFont(url, 0);
    }

    public AndroidFont createSocketMaster() {
        return new AndroidFont(0, 0, 0, 0, 0, 0, 0);
    }

    public void cutTextFormValue() {
        if (overTextForm()) {
            String formValue = decodingDocument.getFormValue(samples_height);
            String text = textFormInputTypeIsPassword() ? maskPassword(formValue) : formValue;
            platform.getClipboardAdapter().placeText(text);
            decodingDocument.updateFormValue(samples_height, "");
        }
    }

    @Override
    public boolean debug(String s) {
        return false;
    }

    public int available;

    public int segLength;

    public int numComponents;

    // largest sampling factor from the low nibble of the component header
    public int maxVSamp;
 // last DC for each component

    // ---- Image scaling
    /**
     * Power-of-two downscale: 0 keeps every pixel, 1 keeps every second pixel of every second row.
     * setDocument wakes a waiter only when it is 0.
     */
    
    public int scaleShift;

    public int scaledWidth;

    public int scaledHeight;

    public int skipCount;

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
                                            || numComponents > compWidthInBlocks.length || numComponents > compHorizRes.length
                                            || numComponents > compVertRes.length || numComponents > compQTableNum.length) {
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
                        int hsamp = (val >>> 4);
                        int vsamp = val & 0xF;
                        if (hsamp > lastGapNextNodePos) lastGapNextNodePos = hsamp;
                        if (vsamp > maxVSamp) maxVSamp = vsamp;

                        compHorizRes[i] = hsamp;
                        compVertRes[i] = vsamp;

                        compQTableNum[i] = icon[pos + 2] & 0xFF;
                        if (hsamp == 0 || vsamp == 0 || compQTableNum[i] >= quantTables.length) return -1;

                        pos += 3;
                        available -= 3;
                        segLength -= 3;

                    }

                    if (segLength > 0)
                        skipCount = segLength;

                    for (int i = 0; i < numComponents; i++) {
                        compWidthInBlocks[i] = ((((width * compHorizRes[i] + lastGapNextNodePos - 1) / lastGapNextNodePos) + 7) >> 3);
                        if (scaleShift == 0) {
                            mcuRow[i] = new byte[compWidthInBlocks[i] * 64 * compVertRes[i]];
                        } else {
                            mcuRow[i] = new byte[64 * compVertRes[i] * compHorizRes[i]];
                        }
                    }
                    mcuRowNum = 0;
                    if (numComponents > 1) {
                        samples_width = (lastGapNextNodePos << 3) * (((width + lastGapNextNodePos * 8 - 1) / (lastGapNextNodePos << 3)));
                        samples_height = (maxVSamp << 3) * (((height + maxVSamp * 8 - 1) / (maxVSamp << 3)));
                    }
                    state = 2;
                }
                break;

                case 4: {
                    short[] decodedData = new short[64];
                    if (scaleShift != 0 && intHeaders == null) {
                        intHeaders = new int[lastGapNextNodePos * maxVSamp * 64];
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

                        int vertOffset = compDataUnitCount[compUnit] / (compVertRes[compUnit] * compHorizRes[compUnit]);
                        int horizOffset = compDataUnitCount[compUnit] % (compVertRes[compUnit] * compHorizRes[compUnit]);
                        vertOffset = vertOffset * compHorizRes[compUnit] + horizOffset % compHorizRes[compUnit];

                        if (vertOffset < compWidthInBlocks[compUnit]) {

                            if (scaleShift == 0) {
                                horizOffset = (horizOffset / compHorizRes[compUnit] * compWidthInBlocks[compUnit] << 3) + vertOffset;
                                horizOffset <<= 3;

                                transform(compUnit, decodedData, mcuRow[compUnit], horizOffset, compWidthInBlocks[compUnit] << 3);
                            } else {
                                int newOffset = horizOffset / compHorizRes[compUnit] * (compHorizRes[compUnit] << 6) + (horizOffset % compHorizRes[compUnit] << 3);
                                transform(compUnit, decodedData, mcuRow[compUnit], newOffset, compHorizRes[compUnit] << 3);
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
                            int intMax = maxVSamp << 3 >> scaleShift;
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

                            if ((numScanComponents > 1 && mcuRowNum >= samples_height / (maxVSamp * 8))
                                    || (numScanComponents == 1 && mcuRowNum >= ((((compVertRes[compUnit] * height + maxVSamp - 1) / maxVSamp) + 7) >> 3))) {
                                retVal = 0;
                                state = 2;
                                break;
                            }

                            startMCURow();
                        }

                        curComponentCount++;
                        if (curComponentCount >= compVertRes[compUnit] * compHorizRes[compUnit] || numScanComponents == 1) {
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

    public AndroidFont decoder;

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
                    w = ((source[sourceStart + 1] & 0xff) << 3) | ((source[sourceStart + 2] >>> 5) & 0x7);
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
                    InflateStream cod = new InflateStream(c);
                    cod.setInput(source, sourceStart + 3, inputLen - 3);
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
                    InflateStream cod = new InflateStream(c);
                    cod.setInput(source, sourceStart + 4, inputLen - 4);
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
                    if (success && jpegDecoder.scaledWidth != 0 && jpegDecoder.scaledHeight != 0) {
                        if (jpegDecoder.scaledWidth >= expectedWidth && jpegDecoder.scaledHeight >= expectedHeight) {
                            image = createRGBImage(
                                    jpegDecoder.imageData, jpegDecoder.scaledWidth, jpegDecoder.scaledHeight, false);
                        } else {
                            image = createScaledRGBImage(
                                    jpegDecoder.imageData, jpegDecoder.scaledWidth, jpegDecoder.scaledHeight,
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
                        if (jpegDecoder.scaledWidth >= expectedWidth && jpegDecoder.scaledHeight >= expectedHeight) {
                            interpolate = false;
                        } else {
                            interpolate = true;
                        }
                        image = createScaledRGBImage(
                                jpegDecoder.imageData,
                                jpegDecoder.scaledWidth,
                                jpegDecoder.scaledHeight,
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
        if (scaleShift != 0 && intHeaders == null) {
            intHeaders = new int[maxVSamp * lastGapNextNodePos << 6];
        }
        int result;
        do {
            int comp = scanComponents[curComponent];
            for (int k = 0; k < 64; k++) {
                coefficients[k] = 0;
            }
            // saved reader state, restored when the data unit is incomplete
            int savedAvailable = available;
            int savedBitBuffer = this.huffBitBuffer;
            int savedBitBufferLen = this.huffBitBufferLen;
            result = decodeHuffman(compHTableNum[comp << 1]);
            dataUnit: {
                if (result < 0) {
                    pos -= savedAvailable - available;
                    available = savedAvailable;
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
                                pos -= savedAvailable - available;
                                available = savedAvailable;
                                this.huffBitBuffer = savedBitBuffer;
                                this.huffBitBufferLen = savedBitBufferLen;
                                break dataUnit;
                            }
                            int size = result & 0xf;
                            int run = result >> 4;
                            if (size != 0) {
                                result = readHuffBits(size);
                                if (result < 0) {
                                    pos -= savedAvailable - available;
                                    available = savedAvailable;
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
                        pos -= savedAvailable - available;
                        available = savedAvailable;
                        this.huffBitBuffer = savedBitBuffer;
                        this.huffBitBufferLen = savedBitBufferLen;
                        result = bits;
                    }
                }
            }
            if (result != 0) {
                return result;
            }
            int mcuIndex = compDataUnitCount[comp] / (compVertRes[comp] * compHorizRes[comp]);
            int unitInMcu = compDataUnitCount[comp] % (compVertRes[comp] * compHorizRes[comp]);
            int blockX = mcuIndex * compHorizRes[comp] + unitInMcu % compHorizRes[comp];
            if (blockX < compWidthInBlocks[comp]) {
                if (scaleShift == 0) {
                    int offset = blockX + (unitInMcu / compHorizRes[comp] * compWidthInBlocks[comp] << 3) << 3;
                    transform(comp, coefficients, mcuRow[comp], offset, compWidthInBlocks[comp] << 3);
                } else {
                    int offset = unitInMcu / compHorizRes[comp] * (compHorizRes[comp] << 6) + (unitInMcu % compHorizRes[comp] << 3);
                    transform(comp, coefficients, mcuRow[comp], offset, compHorizRes[comp] << 3);
                }
            }
            compDataUnitCount[comp]++;
            dataUnitsPerMCURow--;
            if (dataUnitsPerMCURow % dataUnitsPerMCU == 0 && scaleShift != 0) {
                writeMCURow(true);
                // copy the downscaled MCU into the output image
                int pixelX = startingPixel % width;
                int pixelY = startingPixel / width;
                int scaledX = pixelX >> scaleShift;
                int scaledY = pixelY >> scaleShift;
                int dst = scaledX + scaledWidth * scaledY;
                int src = 0;
                for (int row = 0; row < maxVSamp << 3 >> scaleShift && row + scaledY < scaledHeight; row++) {
                    for (int col = 0; col < actualWidth >> scaleShift; col++) {
                        imageData[dst + col] = intHeaders[(col << scaleShift) + src];
                    }
                    dst += scaledWidth;
                    src += lastGapNextNodePos << 3 << scaleShift;
                }
                startingPixel = -1;
            }
            if (dataUnitsPerMCURow == 0) {
                if (scaleShift == 0) {
                    writeMCURow(false);
                }
                mcuRowNum++;
                if (numScanComponents > 1 && mcuRowNum >= samples_height / (maxVSamp * 8) || numScanComponents
                        == 1 && mcuRowNum >= (compVertRes[comp] * height + maxVSamp - 1) / maxVSamp + 7 >> 3) {
                    state = 2;
                    return 0;
                }
                startMCURow();
            }
            this.curComponentCount++;
            int count = this.curComponentCount;
            int vertRes = compVertRes[comp];
            if (count >= compHorizRes[comp] * vertRes || numScanComponents == 1) {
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
        state = 5;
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
        constraints = 0;
        getDocument().clearVmRef();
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
/**
 * Each instance uses only the fields its methods touch; for example, selection marks rely on
 * clientWriteKey and lastSelectItemCount, and the painter relies on start, end and document.
 */

    public int h;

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
        // whole byte always fits. available counts the bytes left and pos is the read index, as
        // decode keeps them.
        while (huffBitBufferLen <= 24 && available > 0) {
            int nextByte = icon[pos] & 0xff;
            if (nextByte == 255) {
                // 0xFF must be followed by a stuffed zero byte; anything else is a marker
                if (available < 2 || icon[pos + 1] != 0) {
                    // A marker is left unconsumed at pos, and the buffer stays partly
                    // filled.
                    return;
                }
                pos++;
                available--;
            }
            pos++;
            available--;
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
                                guessResult[0] = ((icon[imagePos + 1] & 0xff) << 3 | icon[imagePos + 2] >>> 5 & 7)
                                        * ((icon[imagePos + 2] & 0x1f) << 6 | icon[imagePos + 3] >>> 2 & 0x3f);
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
                                if (hasSize != 0 && sourceWidth != 0) {
                                    // Target scale in 1/256 units from the requested width. For
                                    // example, 100 requested over a 400 source gives 64; a frame
                                    // header not found keeps the scale.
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
/*
 * Serves as one object type for many roles: font metrics, a cursor over a serialized page buffer,
 * find-in-page state, file and drive access, and memory housekeeping for the script VM. Page
 * queries move an integer cursor pos through the byte buffer icon with readByte, readArea,
 * readShort and skipMetas. Each block holds a tag, an area count, ten-byte areas and a short
 * offset counted from just past that short. Every y found is mapped through getFoldedY, which
 * yields -1 for content blocks whose flag bit is clear. Results bound for the VM are written into
 * BreamVM.Code after an allocate call and returned through wrapCodeArray.
 */

  public static InflateStream persistentCode;

  public InflateStream code;

  public AndroidFont shared;

  public Hashtable filesByName;

  public AndroidFont textNode;

  /**
   * Resumes the link scan at nextLinkCandidate and returns 1 for the first block, up to offset
   * huffBitBuffer, with an area meeting linkx, linky, linkw, linkh; returns 0 when none is left or
   * the scan is marked done with -1.
   */
  public synchronized int findLinkAreasNext(int direction) {
    if (nextLinkCandidate == -1) {
      return 0;
    }

    // The VM object handle travels through vm.tmp1 and is read back just before its fields are
    // set; every exit below resets tmp1 to 0.
    vm.tmp1 = direction;
    pos = nextLinkCandidate;
    while (pos <= huffBitBuffer) {
      // Remembers the block start so a hit can rewind and reread all its areas.
      nextLinkCandidate = pos;
      readByte(); // Skip the tag

      for (int areas = readByte(); areas > 0; areas--) {
        readArea();
        ny = getFoldedY(ny);

        if (ny < 0) {
          // readArea already consumed one area, so the other areas-1 of ten bytes are skipped; a
          // block with a negative folded y is not tested further.
          pos += (areas - 1) * 10;
          break;
        }

        if (intersects(linkx, linky, linkw, linkh, nx, ny, nw, nh)) {
          pos = nextLinkCandidate;
          readByte(); // Skip the tag
          int count = readByte();

          // Four ints per area, so a block of 3 areas gives a 12-int array of x, folded y, width
          // and height.
          vm.allocateCodeArray(count << 2);
          int idx = 0;

          while (count-- > 0) {
            readArea();
            BreamVM.Code[idx++] = nx;
            BreamVM.Code[idx++] = getFoldedY(ny);
            BreamVM.Code[idx++] = nw;
            BreamVM.Code[idx++] = nh;
          }
          // readShort runs before pos is read, so the jump counts from just past the short.
          pos = readShort() + pos;
          skipMetas();
          int values = vm.tmp1;
          // Field 3 gets the block start, field 4 the constant 9, field 5 zero, and field 2 the
          // wrapped array.
          vm.iputField(values, 3, nextLinkCandidate);
          vm.iputField(values, 4, 9);
          vm.iputField(values, 5, 0);
          vm.aputField(values, 2, vm.wrapCodeArray());

          vm.tmp1 = 0;
          // Next searches should start at the end of the current inline block
          nextLinkCandidate = pos;
          return 1;
        }
      }

      pos = readShort() + pos;
      skipMetas();
    }
    vm.tmp1 = 0;
    return 0;
  }

  /**
   * Returns -1 for an empty query, 0 for no match, 2 when a repeated query wraps to the first
   * match and 1 otherwise, writing the current match's box into b when b is given.
   */
  public synchronized int findText(String s, int values, int[] b) {
    if (s == null || s.length() == 0) {
      return -1;
    }

    s = s.toLowerCase();

    // A repeated query steps through stored matches: with 3 matches and current index 2, the index
    // becomes 3, wraps to 0 and the call returns 2.
    if (s.equals(shared.name) && findTextMatches != null) {
      if (shared.notifyOnChange == -1) {
        return 0;
      }

      int l = findTextMatches.size();
      shared.notifyOnChange++;
      if (shared.notifyOnChange == l) {
        shared.notifyOnChange = 0;
      }
      if (b != null) {
        int[] match = (int[]) findTextMatches.elementAt(shared.notifyOnChange);
        b[0] = match[0] + match[4];
        b[1] = getFoldedY(match[1] + match[5]);
        b[2] = match[2];
        b[3] = match[3];
      }
      return shared.notifyOnChange == 0 ? 2 : 1;
    } else {
      if (findTextMatches != null) {
        findTextReset();
      }
      shared.name = s;
      findTextMatches = new Vector();
    }

    int lastX = 0;
    int lastY = 0;
    String t = null;
    // Scans every record from headerSize to the end of icon; skipTag must advance pos past any
    // record this loop does not read.
    for (pos = headerSize; pos < icon.length; ) {
      int tag = readByte();
      if (tag == 'T' || tag == 'B' || tag == 'I' || tag == 'F') {
        readRelativeArea();
        nx += lastX;
        ny += lastY;
        lastX = nx;
        lastY = ny;
      }
      if (tag == 'T') {
        int nodePos = pos;
        // Skips four bytes, then reads the font index used for width measuring, then the text.
        pos += 4;
        values = readByte();
        t = readString();
        String u = t.toLowerCase();
        int q = u.indexOf(s);
        if (q >= 0) {
          // Newlines are counted so the node's height can be split evenly into n+1 lines.
          int n = 0;
          for (int j = 0; j < t.length(); j++) {
            if (t.charAt(j) == '\n') {
              n++;
            }
          }
          int r = 0;
          int lineNr = 0;
          for (int j = 0, i = 0; j < u.length(); j++) {
            if (u.charAt(j) == '\n') {
              lineNr++;
              i = j + 1;
              r = 0;
            } else {
              // r counts query characters matched so far; a mismatch restarts the match at the
              // character after the one where it began, and reaching the query length records a
              // match ending at j.
              if (r < s.length() && u.charAt(j) == s.charAt(r)) {
                r++;
              } else {
                j -= r;
                r = 0;
              }

              if (r == s.length()) {
                int w = getStringWidth(values, t.substring(i, j - s.length() + 1));
                int candidate = getStringWidth(values, t.substring(i, j + 1));
                int h = nh / (n + 1);
                int[] area = new int[8];
                area[0] = w;
                area[1] = lineNr * h;
                area[2] = candidate - w;
                area[3] = h;
                area[4] = nx;
                area[5] = ny;
                area[6] = nodePos;
                area[7] = j - s.length() + 1;

                int m = area[1] + area[5];
                // Keep the list sorted by vertical position.
                int k;
                for (k = findTextMatches.size() - 1; k > -1; k--) {
                  int[] a = (int[]) findTextMatches.elementAt(k);
                  if (m >= a[1] + a[5]) {
                    break;
                  }
                }
                // Inserts after the last entry at or above this y, so matches at equal height keep
                // scan order.
                findTextMatches.insertElementAt(area, k + 1);
                r = 0;
              }
            }
          }
        }
      } else {
        skipTag(tag);
      }
    }

    /*
     * formValues maps the position of each text node to the indices of its
     * matches in the list above.
     */
    formValues = new Hashtable();
    for (int k = 0; k < findTextMatches.size(); k++) {
      int[] match = (int[]) findTextMatches.elementAt(k);
      Integer pNodeId = new Integer(match[6]);
      int[] pPosMap = {k};
      if (formValues.containsKey(pNodeId)) {
        int[] oldMap = (int[]) formValues.get(pNodeId);
        pPosMap = new int[oldMap.length + 1];
        pPosMap[oldMap.length] = k;
        System.arraycopy(oldMap, 0, pPosMap, 0, oldMap.length);
      }
      formValues.put(pNodeId, pPosMap);
    }
    if (findTextMatches.size() > 0) {
      // A fresh search points at the first match; an index already set is kept.
      if (shared.notifyOnChange == -1) {
        shared.notifyOnChange = 0;
      }
      if (b != null) {
        int[] match = (int[]) findTextMatches.elementAt(shared.notifyOnChange);
        b[0] = match[0] + match[4];
        b[1] = getFoldedY(match[1] + match[5]);
        b[2] = match[2];
        b[3] = match[3];
      }
      return 1;
    }

    return 0;
  }

  /**
   * Returns a VM array with the text areas that intersect the given
   * rectangle, four ints per area.
   */
  public int findTextAreas(int nodeCode, int possWidth, int x, int y, int scrollType) {
    // Without text areas no VM array is made and 0 is returned.
    if (compHTableNum == null) {
      return 0;
    }
    int count = 0;
    // The first pass only counts hits so the array has exact size; the second pass must apply the
    // same test, including a folded y that is not -1 (hidden).
    for (int j = 0; j < compHTableNum.length; j += 4) {
      int foldedY = getFoldedY(compHTableNum[j + 1]);
      if (foldedY >= 0 && intersects(nodeCode, possWidth, x, y, compHTableNum[j], foldedY, compHTableNum[j + 2], compHTableNum[j + 3])) {
        count++;
      }
    }

    // scrollType 0 selects allocateCodeArray and any other value allocateIntCodeArray; both are
    // filled through BreamVM.Code.
    if (scrollType == 0) {
      vm.allocateCodeArray(count << 2);
    } else {
      vm.allocateIntCodeArray(count << 2);
    }

    int idx = 0;

    for (int j = 0; j < compHTableNum.length; j += 4) {
      int foldedY = getFoldedY(compHTableNum[j + 1]);
      if (foldedY >= 0 && intersects(nodeCode, possWidth, x, y, compHTableNum[j], foldedY, compHTableNum[j + 2], compHTableNum[j + 3])) {
        BreamVM.Code[idx++] = compHTableNum[j];
        BreamVM.Code[idx++] = foldedY;
        BreamVM.Code[idx++] = compHTableNum[j + 2];
        BreamVM.Code[idx++] = compHTableNum[j + 3];
      }
    }
    return vm.wrapCodeArray();
  }

  public void findTextDraw(GraphicsAdapter g, int valuesX, char[] nodeX, int nodeY) {
    // The key valuesX + 11 must equal the nodePos findText stored for this text node; no entry
    // means nothing to highlight.
    int[] map = (int[]) formValues.get(new Integer(valuesX + 1 + 10));

    if (map != null) {
      for (int j = 0; j < map.length; j++) {
        // The current match gets fill 0xee66 with white text and others 0xffee66 with black text;
        // match offsets are rescaled before the node origin nx, ny is added.
        boolean current = map[j] == shared.notifyOnChange;
        int color = current ? 0xee66 : 0xffee66;
        int textColor = current ? 0xffffff : 0x0;
        int[] match = (int[]) findTextMatches.elementAt(map[j]);
        int x = this.nx + rescale(match[0]);
        int y = this.ny + rescale(match[1]);
        int nodeWidth = rescale(match[2]);
        int nodeHeight = rescale(match[3]);
        g.fillRect(x, y, nodeWidth, nodeHeight, color);
        // Redraws only the matched characters, from match[7] for as many chars as the query has.
        g.drawChars(nodeX, match[7], shared.name.length(), x, y + fonts[nodeY].getTopOffset(), fonts[nodeY], textColor);
      }
    }
  }

  /**
   * Clears this document's matches and the shared query, so the next findText call rescans.
   */
  public synchronized void findTextReset() {
    this.findTextMatches = null;
    formValues = null;
    shared.name = null;
    shared.notifyOnChange = -1;
  }

  public byte[] finish() {
    // Both counters are reduced modulo 65521 and packed big-endian with linkh in the high 16 bits;
    // linkh 2 and lastSelectItemCount 3 give bytes 0, 2, 0, 3.
    lastSelectItemCount = lastSelectItemCount % 65521;
    linkh = linkh % 65521;
    int val = (linkh << 16) | lastSelectItemCount;
    byte[] b = new byte[4];

    b[3] = (byte)val;
    b[2] = (byte) (val >>> 8);
    b[1] = (byte) (val >>> 16);
    b[0] = (byte) (val >>> 24);

    return b;
  }

  public void finishRequest() {
    // code goes into the static persistentCode only when sensitive data is allowed and the
    // connection is not a socket.
    if (allowSensitiveData() && !isSocketConnection()) {
      persistentCode = code;
    }

    // When header slot 50 is 1, the pending delete flag is cleared and the md record is written.
    if (lastIntHeaders[50] == 1) {
      deleteServerDataOnNextRequest = false;
      writeRMS("md");
    }
  }

  public boolean formValueChanged(String key, String value) {
    // A null value removes the key, since a Hashtable cannot hold null values; the result is
    // always true.
    if (value == null) {
      shared.formValues.remove(key);
    } else {
      shared.formValues.put(key, value);
    }
    return true;
  }

  @Override
  public void freeMemory(boolean aggressive) {
    if (aggressive) {
      showMemoryUsage();
    }
    if (imagesTakeHeapSpace) {
      // When images live on the heap, VM cleanup always runs aggressively and image caches are not
      // touched here.
      vm.Code(true);
    } else {
      int size = logicalDocuments.size();
      for (int j = 0; j < size; j++) {
        AndroidFont document = (AndroidFont) logicalDocuments.elementAt(j);
        AndroidFont doc = document.getDocument();
        // The active document's cache is always cleared non-aggressively; every other document
        // follows the flag.
        if (document != activeLogicalDocument) {
          doc.clearImageCache(aggressive);
        } else {
          doc.clearImageCache(false);
        }
      }
      vm.Code(aggressive);
    }
    platform.gc();
    if (documentMaxImageUsage > 0) {
      updateMaxImageUsage();
    }
  }

  public void gc() {
    System.gc();
  }

  public int getAbsolute(int absoluteFontSize) {
    // Scales notifyOnChange by absoluteFontSize percent with integer division: 200 and 75 give
    // 150.
    if (requestedImageSecondary) {
      return notifyOnChange * absoluteFontSize / 100;
    }

    return notifyOnChange;
  }

  public int getAdjustedBaselinePosition() {
    return getBaselinePosition();
  }

  @Override
  public int getAdjustedHeight() {
    return getHeight();
  }

  public String getApplicationProperty(String key) {
    return null;
  }

  public String getAutoCompleteField(int j) {
    String filename;

    switch (j) {
      case 0:
        // Index 0 gives this name only when the shared object has a root, index 1 gives that root,
        // others null.
        filename = shared.root != null ? name : null;
        break;
      case 1:
        filename = shared.root;
        break;
      default:
        filename = null;
    }
    return filename;
  }

  public long getAvailableSpace(String subDir) {
    subDir = stripPrefix(subDir);
    StatFs stats = new StatFs(subDir);
    // Casting before multiplying keeps the product in long, so 3,000,000 blocks of 4096 bytes do
    // not overflow an int.
    return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
  }

  public long getSharedAvailableSpace(String path) {
    return shared.getAvailableSpace(path);
  }

  public int getBannerHeight() {
    return mcuRowNum;
  }

  @Override
  public int getBaselinePosition() {
    // metrics.top is negative above the baseline, so negating it gives the baseline's distance
    // from the top.
    return -metrics.top;
  }

  public ImageAdapter getBitmap(String mimeType, String id) {
    // A type and id map through filesByName to a key that selects the image in formValues; a miss
    // at either step gives null.
    Hashtable formItem = (Hashtable) filesByName.get(mimeType);
    mimeType = formItem == null ? null : (String) formItem.get(id);
    return mimeType == null ? null : (ImageAdapter) formValues.get(mimeType);
  }

  public int getBrowserWidth() {
    return selectionWidth;
  }

  public int getCacheInfo() {
    return notifyOnChange;
  }

  public char getChar() {
    if (notSet()) {
      return 0;
    }
    char c;
    // The position's text node is clientWriteKey, as set and nextChar keep it.
    String posText = clientWriteKey.getText();
    // Past the node's end a separator is reported: a space if the next text node shares the row, a
    // newline if not, 0 if there is none.
    if (lastSelectItemCount < posText.length()) {
      c = posText.charAt(lastSelectItemCount);
    } else {
      AndroidFont nextTextNode = clientWriteKey.getNextTextNode();
      if (nextTextNode == null) {
        c = 0;
      } else {
        c = clientWriteKey.isOnSameRowAs(nextTextNode) ? ' ' : '\n';
      }
    }
    return c;
  }

  public char[] getChars() {
    // Built once and cached, so tmpCh must be cleared for later text changes to show.
    if (tmpCh == null) {
      tmpCh = getText().toCharArray();
    }
    return tmpCh;
  }

  public Vector getChunks() {
    return files;
  }

  public AndroidFont getClipboardAdapter() {
    return new AndroidFont((ClipboardManager) browser.getSystemService("clipboard"));
  }

  public synchronized AndroidFont getContextMenuInfo(int nodeX, int nodeY) {
    // With height 0 there is no link section, so only the point is returned.
    if (height == 0) {
      return new AndroidFont(this, nodeX, nodeY, null, null, null, 0, 0);
    }

    int nodei = 0; // Start of the hit 'I' node
    int sNodei = 0; // Start of the hit 'S' node
    String title = null;
    String altText = null;
    String href = null;

    // Scans blocks from offset height to huffBitBuffer; earlier blocks win, since each result is
    // set only while still empty.
    for (pos = height; pos <= huffBitBuffer; ) {
      int inlineBlockStart = pos;
      int tag = readByte();
      int areas = readByte();

      link_area_loop:
      while (areas > 0) {
        readArea();
        ny = getFoldedY(ny);
        if (ny < 0 || !intersects(nodeX, nodeY, 1, 1, nx, ny, nw, nh)) {
          areas--;
          continue;
        }
        // On a hit, skips the remaining ten-byte areas so pre marks the start of the trailing
        // short.
        pos += (areas - 1) * 10;
        int pre = pos;
        switch (tag) {
          case 'L':
            if (href == null) {
              href = readURL();
            }
            break;
          case 'i':
            if (title == null) {
              title = readURL();
            }
            // An image block holds nested sub-records; the first 't' one gives the alt text and
            // others are skipped by their short offset.
            areas = readByte();
            while (areas > 0 && altText == null) {
              if (readByte() == 't') {
                altText = readString();
                areas--;
              } else {
                pos = readShort() + pos;
                areas--;
              }
            }
            break;
          case 'N':
            if (href == null) {
              // Skips seven bytes to the anchor name; the link becomes imageMimeType, '#', and
              // that name.
              pos += 7;
              href = imageMimeType + '#' + readString();
            }
            break;
          case 'S':
            if (sNodei == 0) {
              sNodei = inlineBlockStart;
            }
            break;
          case 'I':
            if (nodei == 0) {
              nodei = inlineBlockStart;
            }
            break;
        }
        // Rewinding to pre lets every tag end the same way below, however much its case read.
        pos = pre;
        break link_area_loop;
      }

      pos = readShort() + pos;
      skipMetas();
    }

    // A hit on an 'I' or 'S' node drops the link and the title.
    if (nodei != 0 || sNodei != 0) {
      title = null;
      href = null;
    }

    return new AndroidFont(this, nodeX, nodeY, href, title, altText, nodei, 0);
  }

  public boolean getCurrentScreenRotation() {
    return false;
  }

  public long getCurrentTick() {
    return System.currentTimeMillis();
  }

  public void getData(byte[] chunk, int start, int p, int len) {
    System.arraycopy(icon, p, chunk, start, len);
  }

  public int getDataPos() {
    return actualWidth;
  }

  public AndroidFont getDefaultDrive() {
    return null;
  }

  public AndroidFont getSharedDefaultDrive() {
    return shared.getDefaultDrive();
  }

  public int getDefaultFontSizeSetting() {
    return 1;
  }

  public AndroidFont getDocument() {
    return decodingDocument;
  }

  public int getDocumentId() {
    return huffBitBufferLen;
  }

  public int getDownloadByteProgress() {
    return linky;
  }

  public AndroidFont[] getDrives() {
    // Failures while populating drives are ignored and drives is returned as it stands.
    try {
      shared.populateDrives();
    } catch (Throwable t) {
    }
    return drives;
  }

  public AndroidFont getEnd() {
    return end;
  }

  public byte[] getFaviconDataForSavedPage(int pageId) {
    Object obj[] = shared.readTitleURLAndFaviconForSavedPage(pageId);
    return obj != null ? (byte[]) obj[2] : null;
  }

  public AndroidFont getFile(String root, boolean create, int append) throws IOException {
    root = stripPrefix(root);
    File newFile = new File(root);
    // With create set, an existing file is deleted so createNewFile starts fresh, and a failed
    // create throws IOException.
    if (create) {
      if (newFile.exists()) {
        newFile.delete();
      }
      if (!newFile.createNewFile()) {
        throw new IOException();
      }
    }
    return new AndroidFont(this, newFile, 0);
  }

  public AndroidFont getSharedFile(String path, boolean create, int mode) throws IOException {
    return shared.getFile(path, create, mode);
  }

  public AndroidFont getFileSystem() {
    return new AndroidFont(new AndroidFont(0, 0, 0, 0), 0, 0, 0, 0, 0, 0);
  }

  public AndroidFont getFileSystemDrive(String root) {
    // lastSelectItemCount is taken as the count of valid entries in drives; the first matching
    // root wins.
    for (int x = 0; x < lastSelectItemCount; x++) {
      AndroidFont drive = drives[x];
      if (drive.rootEquals(root)) {
        return drive;
      }
    }
    return null;
  }

  public String getFileSystemRoot() {
    return root;
  }

  public int getFoldedY(int nodeY) {
    // A clear bit 0 yields -1; otherwise y moves from the block start to its target, so start
    // 1000, target 400 and y 1050 give 450.
    int i = findContentBlock(nodeY, 0) * 6;
    return (compQTableNum[4 + i] & 1) == 0 ? -1 : nodeY - compQTableNum[i] + compQTableNum[i + 5];
  }

  public int getFont() {
    return decodingDocument.readByte(actualWidth + 15);
  }

  public FontAdapter getFont(int face, int style, int size) {
    return createFont(face, style, size);
  }

  public AndroidFont getFontAdapterCreator() {
    return getInstance();
  }

  public int getFontScale() {
    return intHeaders[80];
  }

  public int getFontScalingFactor(int size) {
    // Size codes 0, 8 and 16 become columns 1, 0 and 2; any other value is used directly and must
    // be 0 to 2, so code 16 at resolution index 2 gives 42.
    switch (size) {
      case 0:
        size = 1;
        break;
      case 8:
        size = 0;
        break;
      case 16:
        size = 2;
        break;
    }
    return fontScaleFactors[getSkinResolutionIndex()][size];
  }
/*
 * Serves as the host object for a BreamVM program. It reads form controls, select items, link
 * targets and text nodes out of a byte buffer with a moving cursor (`pos`), and passes integer
 * results back as VM code arrays. It also looks up and decodes images through the index tables of
 * `selection`, falling back to `clientFont`. It lists saved pages and picks their folder, and
 * opens asset streams with language fallbacks. Most form readers start with `moveToInput`, so
 * `pos` is shared state and these methods are synchronized. `lastSelectValue` is written both by
 * `getFormFlags` and by `getSavePageDirURL`.
 */

	public AndroidFont serverFont;

	public Hashtable layoutValues;

	public AndroidFont clientFont;

	/**
	 * Returns a VM handle to an int array describing the control, or 0 for an unknown control
	 * type. The cursor first skips one byte, the area and 4 more bytes, then reads the type, the
	 * flags and two strings.
	 */
	public synchronized int getFormFlags(int docHandle) {
		int querySrcHandle = moveToInput(docHandle);
		pos++;
		readRelativeArea();
		pos += 4;
		int docHandleControlType = readByte();
		int docHandleControlFlags = readByte();
		// Bit 8 of the flags marks read-only; it is cleared below once a saved value exists for
		// the control.
		int readOnlyFlag = (docHandleControlFlags & 8);
		String srcValueTextBoxVal = readString();
		String docValueTextBoxVal = readString();
		// retrieve saved form values
		lastSelectValue = (String) serverFont.formValues.get(srcValueTextBoxVal);
		// The first string is the key into the saved form values; the second is the document's own
		// value, used when nothing was saved.
		if (lastSelectValue == null) {
			lastSelectValue = docValueTextBoxVal;
		} else {
			readOnlyFlag = 0;
		}
		// NUL delimiters let `getSelectItemFlags` match only whole values: "\0re\0" is not found
		// in "\0red\0".
		lastSelectValue = "\0" + lastSelectValue + "\0";
		
		int focusFlag = docHandleControlFlags & 1;
		switch (docHandleControlType) {
		// Checkbox and radio controls report only the focus bit (flags bit 1).
		case 'c':
		case 'r':
			vm.allocateCodeArray(1);
			BreamVM.Code[0] = focusFlag;				
			return vm.wrapCodeArray();

		case 'a':
		case 'p':
		case 'U':
		case 'S':
		case 'x':
			// Text-like controls report focus, read-only and a fixed -1 third slot.
			vm.allocateCodeArray(3);
			BreamVM.Code[0] = docHandleControlFlags & 1; // focus flag

			BreamVM.Code[1] = readOnlyFlag; // readonly flag							
			BreamVM.Code[2] = -1; 				
			return vm.wrapCodeArray();
		case 's':
			// For select controls this reads the offset of the first item and the item count.
			pos = readNumber();
			lastSelectItemCount = readNumber();
			// the clip area inside the select
			vm.allocateCodeArray(8);	
			// Saved because the scan below moves `pos` and overwrites `nx`..`nh` through
			// `readRelativeArea`.
			int x = nx;
			int y = ny;
			int p = pos;
			int w = nw;
			int h = nh;
				
			// we calculate node coordinates for choices inside						 
			int dx = 0;
			int dy = 0;
			pos = headerSize;
			while (pos < querySrcHandle) {
				int tag = readByte();
				switch (tag) {
				case 'B':
				case 'T':
				case 'I':
				case 'F':
					readRelativeArea();
					dx += nx;
					dy += ny;
				}
				// Every tag, including those whose area was just read, goes through `skipTag` so
				// the walk moves on.
				skipTag(tag);
			}
				 
			nx = x + dx;
			ny = y + dy; 
			nw = w;
			nh = h;
			// Restores `pos` to the first select item.
			pos = p;
				
			BreamVM.Code[0] = docHandleControlFlags & 1; // focus flag
			BreamVM.Code[1] = readOnlyFlag; // readonly flag							
			BreamVM.Code[2] = lastSelectItemCount;
			// Evaluates to 2 when flags bit 4 is clear and to 1 when it is set.
			BreamVM.Code[3] = ((docHandleControlFlags & 4) == 0 ? 2 : 0) + 
			((docHandleControlFlags & 4) != 0 ? 1 : 0);
			BreamVM.Code[4] = nx;
			// The y coordinate is passed through `getFoldedY` before it reaches the VM; the others
			// are sent unchanged.
			BreamVM.Code[5] = getFoldedY(ny);
			BreamVM.Code[6] = nw;							
			BreamVM.Code[7] = nh;
				 
			return vm.wrapCodeArray();
		}
		return 0;
	}

	public synchronized String getFormName(int docHandle) {
		moveToInput(docHandle);
		// The name string sits 17 bytes from the control start: 15 bytes, then the type byte and
		// the flags byte, as `getFormValue` reads them.
		pos += 17;
		return readString();
	}

	public synchronized String getFormValue(int docHandle) {
		moveToInput(docHandle);
		pos += 15;
		int docHandleControlType = readByte();
		int docHandleControlFlags = readByte();
		String value = readString();
		// now get saved form values, return this one if exists!
		value = (String) serverFont.formValues.get(value);
		switch (docHandleControlType) {
		case 'a':
		case 'p':
		case 'U':
		case 'S':
		case 'x':
		case 's':
			// With no saved value, text and select controls take the next string, the document's
			// value.
			if (value == null) {
				value = readString();			
			}
			break;
		case 'c':
			// Checkbox result is the XOR of the document's checked bit (flags bit 2) and the
			// presence of a saved entry. Checked with no entry gives "1"; checked with an entry
			// gives "0".
			boolean docHandleCheckBoxVal= ((docHandleControlFlags & 2) != 0) ;
			boolean savedCheckBoxVal = (value != null);
			
			if (docHandleCheckBoxVal ^ savedCheckBoxVal)
				value="1";
				else 	value="0";
			break;				
		default:
			// Unlisted control types always yield an empty string.
			value="";
		}					
		return value;

	}

	public int[] getSavedPageHandles() {
		// collect the handles of all saved pages (files ending in .obml15)
		// and return them as an array
		String[] files = appContext.fileList();

		// First pass counts the files so the array is sized exactly; names without the suffix or
		// with handle 0 are left out.
		int count = 0;
		int i;
		for (i = 0; i < files.length; i++) {
			if (files[i].endsWith(".obml15")) {
				if (getSavePageHandleForFilename(files[i]) != 0)
				{
					count++;
				}
			}
		}
		int [] docHandles = new int[count]; 

		// filled from the end of the array
		int docHandleIndex = count;
		for (i = 0; i < files.length; i++) {
			if (files[i].endsWith(".obml15")) {
				int docHandle = getSavePageHandleForFilename(files[i]);
				if (docHandle != 0)
				{
					docHandles[--docHandleIndex] = docHandle;
				}
			}
		}
		return docHandles;
	}

	public int[] getServerSavedPageHandles() {
		return serverFont.getSavedPageHandles();
	}

	public String getHeaderField(String header) throws IOException {
		return httpConnection.getHeaderField(header);
	}

	@Override
	public int getHeight() {
		// `classTypeField` 11 reports the view height; every other kind reports the font line
		// height.
		switch (classTypeField) {
		case 11:
			return getScreenHeight();
		default:
			return getFontMetricsHeight();
		}
	}

	public int getDocumentHeight() {
		// The height is stored in the decoding document at offset `actualWidth + 8`;
		// `getRootString` reads at `+ 16` of the same base.
		return this.decodingDocument.readNumber(actualWidth + 8);
	}

	public int getFontMetricsHeight() {
		// `top` is negative above the baseline, so top -20, bottom 5 and leading 2 give 27.
		return (-metrics.top + metrics.bottom + metrics.leading);
	}

	public final int getScreenHeight() {
		return MiniView.getViewHeight();
	}

	public int getCurrentFontHeight() {
		// Yields 0 while this position is not set, before `clientFont` is touched.
		if (notSet())
			return 0;

		return getFontHeight(clientFont.getFont());
	}

	public int getHexValue(String key1, String key2, int defaultValue) {
		Hashtable t = (Hashtable)layoutValues.get(key1);
		if (t != null) {
			String v = (String)t.get(key2);
			if (v != null) {
				// Values are hexadecimal, so "ff" gives 255; a non-hex string throws
				// `NumberFormatException`.
				defaultValue = Integer.parseInt(v, 16);
			}
		}
		return defaultValue;
	}

	public int getHttpStatus() {
		return returnKeyType;
	}

	public ImageAdapter getImage(int id, int index, int origWidth,
								 int origHeight, int outlineColor, int ignoreColor) {
		// A scale of 256 selects the unscaled cache; -1 source coordinates are stored as 0.
		return getImage(id, index, origWidth, origHeight, outlineColor, ignoreColor, 256, -1, -1);
	}

	/**
	 * Returns the image for the given id at the given scale, or null if it
	 * is not available yet.
	 */
	public synchronized ImageAdapter getImage(
			int id, int imgIndex, int origWidth, int origHeight, int outlineColor, int ignoreColor, int scale, int sourceX, int sourceY)
	{
		// Works in three steps: reuse the cached image if `selection`'s entry at this index
		// already belongs to `id`. Otherwise copy the entry from `clientFont`. Failing that,
		// update the entry and decode now if possible.
		boolean scaled = scale != 256;
		ImageAdapter result = null;

		int index = selection.lookupEntry(id);
		ImageAdapter[] images = (scaled?selection.scaled:selection.unscaled);
		// A different id at the looked-up index means the slot is reused, so a fresh entry is
		// created before anything is read from it.
		boolean currFont = !selection.isImageAtIndexEntry(index, id);

		if (currFont) {
			selection.createIndexEntry(index, id, imgIndex);
		} else if (images[index] != null) {
			// look-up image
			result = images[index];
		}

		if (result == null) {
			// not found - copy the image index entry from clientFont
			if(clientFont != null) {
				if(clientFont.lookupImageAndCopy(id, scale, selection, index)) {
					// image found, and index entry copied
					result = images[index];
				}
			}

			// this is a new font, or there is no image for a particular size
			if (result == null) {
				selection.updateIndexEntry(index, origWidth, origHeight, outlineColor, ignoreColor,
						sourceX < 0 ? 0 : sourceX, sourceY < 0 ? 0 : sourceY);
				// decode right away when the image data is already loaded
				if ((selection.compQTableNum[6*index + 2] & 0x80000000) != 0 && isImageLoaded(imgIndex)) {
					result = synchronouslyDecodeImage(index, imgIndex, scale, sourceX, sourceY, origWidth, origHeight);
				}
			}
		}
		return result; // <-- return image or null
	}

	public int getImageCacheUsage() {
		// based on image data and table array size
		int usageBytes = 0;
		if (imagesTakeHeapSpace && icon != null) {
			// Counts in pixels: `icon` bytes divided by `pixelByteSize`, plus 4 bytes per table
			// int. 4000 bytes and 100 ints give 1000 + 100 = 1100.
			usageBytes += (icon.length / pixelByteSize) + (compQTableNum == null ? 0 : (4 * compQTableNum.length) / pixelByteSize);
		}
		usageBytes += getCacheUsage(selection);
		if (clientFont != null)
			usageBytes += getCacheUsage(clientFont);
		return usageBytes;
	}

	public String getImageFileName() {
		String name = this.name;
		// Drops the query, then the path; a '?' or '/' at index 0 is kept because of the `> 0`
		// tests. "a/pic?s=1" with "image/png" becomes "pic.png".
		int i=name.indexOf('?');
		if(i>0)
			name = name.substring(0, i);
		i=name.lastIndexOf('/');
		if(i>0)
			name = name.substring(i+1);
		if (name.indexOf('.')==-1 && imageMimeType!=null && imageMimeType.startsWith("image/")) {
			name = name+ "." + imageMimeType.substring(imageMimeType.indexOf('/')+1);
		}
		return name;
	}

	public String getImageURL() {
		if (overImage()) {
			return name;
		} else {
			return "";
		}
	}

	public int getInputType() {
		int ret = 0;
		// Returns 0 unless `samples_height` is positive; otherwise it is the handle looked up in
		// the decoding document.
		if (samples_height > 0) {
			ret = this.decodingDocument.getInputType(samples_height);
		}
		return ret;
	}

	public synchronized int getInputType(int docHandle) {
		moveToInput(docHandle);
		pos += 15;
		// Byte 15 from the control start is the control type, the same byte `getFormValue` reads
		// first.
		return icon[pos];
	}

	public AndroidFont getLastLoadedDocument() {
		// Returns null while the decoding document is still loading.
		return decodingDocument.isLoaded() ? decodingDocument : null;
	}

	public long getLatestPointerEventTime() {
		return latestPointerEventTime;
	}

	public AndroidFont getLayoutValue(String key1, String key2, AndroidFont defaultValue) {
		AndroidFont v = defaultValue;
		Hashtable t = (Hashtable)layoutValues.get(key1);
		if (t != null) {
			String tmp = (String)t.get(key2);
			if (tmp != null) {
				// Builds a new `AndroidFont` from the string on every call; nothing is cached.
				v = new AndroidFont(tmp, 0, 0);
			}
		}
		return v;
	}

	public int getLinkType(int docHandle) {
		return icon[docHandle];
	}

	public String getLinkURL() {
		if (overLink()) {
			return this.root;
		} else {
			return "";
		}
	}

	public int getListener() {
		// Two nested VM field reads: field 1 of `constraints`, then field 0 of that object. A
		// page's content (14) keeps its height in constraints and answers with its loader's.
		if (classTypeField == 14) {
			return getServerListener();
		}
		return vm.getField(vm.getField(constraints, 1), 0);
	}

	public int getServerListener() {
		return serverFont.getListener();
	}

	public byte getLoadStatus() {
		return loadStatus;
	}

	public int getLoadedFont() {
		return cursorPos;
	}

	public int getMagicX() {
		return restartCount;
	}

	public int getMagicY() {
		return restartInterval;
	}

	public Paint.FontMetricsInt getMetrics() {
		return metrics;
	}

	public String getName() {
		return name;
	}

	public int getNamedLinkTargetX(int tagStart) {
		// The byte at `tagStart + 1` counts 10-byte records. With a count of 2, x is the short at
		// `tagStart + 24` and y is the number at `tagStart + 26`.
		return readShort(tagStart + 2 + icon[tagStart + 1] * 10 + 2);
	}

	public int getNamedLinkTargetY(int tagStart) {
		return readNumber(tagStart + 2 + icon[tagStart + 1] * 10 + 4);
	}

	public String getNativeTextBoxString(Object nativeArea) {
		if (nativeArea instanceof EditText) {
			return ((EditText)nativeArea).getText().toString();
		}
		return null;
	}

	public int getNativeVirtualKeyboardHeight() {
		return MiniView.keyboardOffset;
	}

	public int getNewlineCharacter() {
		return -1;
	}

	public AndroidFont getNextTextNode() {
		return decodingDocument.readNextTextNode(actualWidth, startingPixel, samples_height);
	}

	public AndroidFont getNextTextNodeBelow() {

		// Last row this node covers; nodes are walked forward one by one until one starts below
		// it, or null at the end.
		int bottom = getY() + getDocumentHeight() - 1;
		// OPT -- cache these nodes
		AndroidFont nextNode = this.getNextTextNode();
		while (nextNode != null) {
			if (nextNode.getY() > bottom) {
				return nextNode;
			}
			nextNode = nextNode.getNextTextNode();
		}
		return null;
	}

	public AndroidFont getNextTextNodeOnSameRow() {
		AndroidFont result = this.getNextTextNode();
		if (result != null && !this.isOnSameRowAs(result)) {
			result = null;
		}
		return result;
	}

	public int getOBMLFontIndex(int obmlIndex) {
		// Doubles the index, so OBML index 3 becomes 6.
		return obmlIndex << 1;
	}

	public AndroidFont getOffscreenImageAdapterCreator() {
		return imageCreator;
	}

	public String getOpenURLForSavedPage(int docHandle) {
		String path = getSavePageDirURL();
		// Adds a slash only when missing; folder ".../saved" and handle 42 give
		// ".../saved/42.obml15".
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += docHandle + ".obml15";
		return path;
	}

	public TextPaint getPaint() {
		return paint;
	}

	
	public String getPathForMimeType(AndroidFont mimeType, String extensions) {
		return null;
	}

	
	public String getServerPathForMimeType(AndroidFont mimeType, String extensions) {
		return serverFont.getPathForMimeType(mimeType, extensions);
	}

	
	public int getPhysicalKeysInfo() {
		Configuration configuration = browser.getResources().getConfiguration();
		
		int physicalKeys=0;    
		if (configuration.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO) {
			// Bits 0x4 and 0x8 are always set; bit 1 is added only when the configuration reports
			// the hard keyboard as not hidden.
			physicalKeys |= 0xc | 1;
		} else {
			physicalKeys |= 0xc;
		}

		return physicalKeys;
	}

	public AndroidFont getPosition() {
		return end;
	}

	public String getPredefinedPath(AndroidFont folder, int type) {
		return null;
	}

	public String getServerPredefinedPath(AndroidFont folder, int pathType) {
		return serverFont.getPredefinedPath(folder, pathType);
	}

	
	public AndroidFont getPreviousTextNode() {
		return decodingDocument.readPreviousTextNode(actualWidth);
	}

	public AndroidFont getPreviousTextNodeAbove() {
		int y = getY();
		// OPT -- cache these nodes
		AndroidFont previousNode = this.getPreviousTextNode();
		while (previousNode != null) {
			// Accepts the first earlier node whose last row lies above this node's top.
			if (previousNode.getY() + previousNode.getDocumentHeight() - 1 < y) {
				return previousNode;
			}
			previousNode = previousNode.getPreviousTextNode();
		}
		return null;
	}

	public AndroidFont getPreviousTextNodeOnSameRow() {
		AndroidFont result = this.getPreviousTextNode();
		if (result != null && !this.isOnSameRowAs(result)) {
			result = null;
		}
		return result;
	}

	public String getPrivateDirectory() {
		return appContext.getFilesDir().getAbsolutePath();
	}

	
	public InputStream getResourceStream(String name) {
		// A lone "/" is not stripped, because the length must exceed 1.
		if (name.length() > 1 && name.charAt(0) == '/')
			name = name.substring(1);
		InputStream result = null;
		// Only "v" and "resources" get locale fallbacks. Language "de" and country "AT" try
		// "resources-de-AT", then "resources-de", then "resources".
		if (name.equals("v") || name.equals("resources")) {
			// translated resource?
			result = getResourceStream(name, "-" + AndroidSetup.language + "-" + AndroidSetup.country);
			if (result == null) {
				result = getResourceStream(name, "-" + AndroidSetup.language);
			}
			if (result != null) {
				return result;
			}
		}
		return getResourceStream(name, "");
	}

	public InputStream getResourceStream(String name, String lang) {
		name = name + lang;
		// "debuginfo" is first read from external storage; if that file is missing, the asset
		// lookup below still runs.
		if (name.equals("debuginfo")) {
			File f = new File("/sdcard/"+name);
			try {
				return new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}		
		}
		InputStream result = null;
		try {
			// A missing asset is not an error here; the caller gets null.
			result = browser.getResources().getAssets().open(name);
		} catch (IOException e1) {
		}
		return result;
	}

	public int getResponseCode() throws IOException {
		return httpConnection.getResponseCode();
	}

	public int getRowX() {
		// Computed once per object; later calls reuse the cached x.
		if (linkh == Integer.MIN_VALUE) {
			linkh = getX();
		}
		return linkh;
	}

	
	/**
	 * Returns the URL of the directory that holds saved pages.
	 */
	public String getSavePageDirURL() {
		// Order of choice: the cached URL, the server's private directory, a folder under the
		// default or first drive root, then a relative folder. The result is passed through
		// `constructURL` and cached.
		String dirURL = null;
		// reuse the URL decided on earlier
		if (lastSelectValue != null && !"".equals(lastSelectValue)) {
			dirURL = lastSelectValue;
		}
		if (dirURL == null || "".equals(dirURL)) {
			dirURL = serverFont.getPrivateDirectory();
		}
		if (dirURL == null || "".equals(dirURL)) {
			AndroidFont defaultDrive = getDefaultDrive();
			if (defaultDrive == null) {
				AndroidFont[] drives = getDrives();
				if (drives.length > 0) {
					defaultDrive = drives[0];
				}
			}
			if (defaultDrive != null) {
				String rootDrive = defaultDrive.getFileSystemRoot();
				if (!rootDrive.endsWith("/")) {
					rootDrive += "/";
				}
				dirURL = rootDrive + "OperaSavedPages/";
			}
		}
		// default (relative) save path
		if (dirURL == null || "".equals(dirURL)) {
			dirURL = "OperaSavedPages/";
		}
		dirURL = constructURL(dirURL);
		this.lastSelectValue = dirURL;
		return dirURL;
	}

	public ImageAdapter getScaledImage(int id, int index, int origWidth,
									   int origHeight, int outlineColor, int ignoreColor) {
		return getImage(id, index, origWidth, origHeight, outlineColor, ignoreColor, overviewScale(), -1, -1);
	}

	public AndroidFont getScreenImageAdapterCreator() {
		return imageCreator;
	}

	public int getScreenRotationSupport() {
		return 4;
	}

	public String getSecurityInfo(int infoType) {
		// Out-of-range info types yield an empty string instead of throwing.
		return (infoType > -1 && infoType < filenameElements.length)? filenameElements[infoType] : "";
	}

	public int getSecurityLevel() {
		int level = selectionWidth;
		return level;
	}

	public synchronized int getSelectItemFlags() {
		int i = selectItemIteratorPos;
		// Matches the NUL-wrapped item value against `lastSelectValue` set by `getFormFlags`. Bit
		// 1 is always set, so the result is 3 when selected and 2 otherwise.
		String tmp = getUTF8String(icon, i);
		tmp = "\0" + tmp + "\0";
		boolean b = lastSelectValue.indexOf(tmp) >= 0;
		int state = b?1:0;
		state += 2;
		return state;
	}

	
	public synchronized int getSelectItemText() {
		int i = selectItemIteratorPos;
		// Skips the 2-byte-length-prefixed value string: a length of 5 at `i` puts the item text
		// at `i + 7`.
		return wrapString(i + readUnsignedShort(icon, i) + 2);
	}

	public synchronized void getSelectItemsInit(int docHandle) {
		moveToInput(docHandle);
		// Same layout as `getFormValue`: 15 bytes, type, flags, name and value, followed by the
		// item offset and item count.
		pos += 15;
		readByte(); // controltype
		readByte(); // flags 
		skipString(); // name
		skipString(); // value
		
		pos = readNumber();
		lastSelectItemCount = readNumber();
		// `getSelectItemText` and `getSelectItemFlags` read from this position, so this method
		// must run first.
		selectItemIteratorPos = pos; // position of the first select item 
	}

	public int getSize() {
		// A page's content (14) answers with the compressed size its loader counted (-320).
		if (classTypeField == 14) {
			return loader.compressedTotal;
		}
		// The float text size is truncated toward zero.
		return (int)paint.getTextSize();
	}

	public long getSize(String url) {
		String path = stripPrefix(url);
		// `File.length` gives 0 for a missing file, so no exception reaches the caller.
		long size = new File(path).length();
		return size;
	}

	public long getSizeFromServer(String prefix) {
		return serverFont.getSize(prefix);
	}

	public int getSampleWidth() {
		return samples_width;
	}

	public AndroidFont getStart() {
		return start;
	}

	public synchronized InflateStream getStreamByID(int streamID) {
		for (int i = 0; i < files.size(); i++) {
			InflateStream tmp = (InflateStream)files.elementAt(i);
			if (tmp.bitCount == streamID) {
				return tmp;
			}
		}
		return null;
	}

	public int getSupportedFontSizeSettings() {
		return 7;
	}

	public FontAdapter getSystemFont(int appType, int appStyle, int appSize) {
		// Codes 0, 8 and 16 become preset sizes; any other value is passed through as a pixel
		// size. The type argument is ignored and 64 is always used.
		switch (appSize) {
			case 0:  appSize = AndroidFont.TEXTSIZE_MEDIUM; break;
			case 8:  appSize = AndroidFont.TEXTSIZE_SMALL; break;
			case 16: appSize = AndroidFont.TEXTSIZE_LARGE; break;
		}
		return getFont(64, appStyle, appSize);
	}

	public String getText() {
		if (classTypeField == 9) {
			return getClipboardText();
		} else if (start == null && decodingDocument != null) {
			// A text node of a page: the text of its record.
			return getRootString();
		} else {
			return getSelectedText();
		}
	}

	
	public String getSelectedText() {
		// Empty unless selection is enabled and both ends are set.
		if (!enabled || start.notSet() || end.notSet()) return "";

		// start and end can be found in any order,
		// so we find minimum
		AndroidFont min = minimum(start, end),
		max = (min == start)? end : start;
		StringBuffer sb = new StringBuffer();

		// set the first char
		AndroidFont pos = new AndroidFont(min, 0, 0, 0, 0, 0, 0, 0, 0);
		while (!pos.isSameAs(max)) {
			char c = pos.getChar();
			if (c == 0) break;
			sb.append(c);

			pos.nextChar();
		}
		return sb.toString();
	}

	
	public final String getClipboardText() {
		// An empty clipboard reads as an empty text.
		CharSequence text = clipboardManager.getText();
		return text != null ? text.toString() : "";
	}

	public String getRootString() {
		// Read from the document once, then cached.
		if (root == null) {
			root = this.decodingDocument.readString(actualWidth + 16);
		}
		return root;
	}

	public int getThumbnailData() {
		int thumbnailDataHandle = 0;
		// Prefers the current document's thumbnail and falls back to the decoding document; 0
		// means neither has one.
		if (document != null)
		{
			thumbnailDataHandle = document.getThumbnailData(); 	
			if(thumbnailDataHandle != 0)
			{
				return thumbnailDataHandle;
			}
		}
		if (decodingDocument != null)
		{
			thumbnailDataHandle = decodingDocument.getThumbnailData();
		}
		else
		{
			thumbnailDataHandle = 0;
		}
		return thumbnailDataHandle;
	}
/*
 * Bridges a bytecode VM to the Android host. The invoke callback gets a negative native function
 * number, pops that call's arguments off the VM operand stack, and calls into platform, document,
 * download, drive, font, image, record-store and network objects. It then pushes any result back.
 * Objects cross the boundary as integer references, made by vm.wrapObject and turned back into
 * objects by vm.loadObject. Most shared state sits in static fields that every instance and the VM
 * thread read and write. Each case must pop exactly what the VM pushed, last-pushed first, and
 * push exactly the one result expected, or the operand stack falls out of step.
 */
/**
 * A single class stands in for many roles: font adapter, logical document, download, drive,
 * directory iterator, file and VM callback. The invoke switch casts whatever vm.loadObject returns
 * back to AndroidFont and calls the role-specific method. The static fields are shared by every
 * one of those instances.
 */

    /**
     * Passed as objects[9] to a child logical document created with this one as its parent.
     */
    /**
     * Pending initial form values keyed by field name or by "0" and "1"; each is removed when
     * applied, so it is used at most once. On the owner, file fields map to an array whose first
     * element is the chosen path.
     */
    
    public Hashtable pendingFormValues;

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
                vm.ipush(platform.getFontAdapterCreator()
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
                activeLogicalDocument = (AndroidFont) vm.loadObject(vm.apop());
                if (documentMaxImageUsage > 0) {
                    // The image budget is recomputed only when one is configured, so the new
                    // active document gets its share.
                    updateMaxImageUsage();
                }
                return;
            case -333:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument()
                        .findTextAreas(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop(), vm.apop()));
                return;
            case -332:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().findLinkAreasNext(vm.apop()));
                return;
            case -331:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .findLinkAreasInit(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -330:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument();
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
                    AndroidFont download = getDownloadRequest(vm.ipop());
                    // No download found reads as 0 bytes of progress rather than as an error.
                    vm.ipush(download == null ? 0 : download.getDownloadByteProgress());
                    return;
                }
            case -328:
                {
                    AndroidFont download = getDownloadRequest(vm.ipop());
                    if (download != null) {
                        download.deleteFile();
                    }
                    return;
                }
            case -327:
                {
                    AndroidFont download = getDownloadRequest(vm.ipop());
                    if (download != null) {
                        download.abort();
                    }
                    return;
                }
            case -326:
                {
                    AndroidFont download = getDownloadRequest(vm.ipop());
                    if (download != null) {
                        download.resume();
                    }
                    return;
                }
            case -325:
                {
                    AndroidFont download = getDownloadRequest(vm.ipop());
                    if (download != null) {
                        download.pause();
                    }
                    return;
                }
            case -324:
                {
                    AndroidFont download = getDownloadRequest(vm.ipop());
                    if (download != null) {
                        download.start();
                    }
                    return;
                }
            case -323:
                {
                    AndroidFont download = getDownloadRequest(vm.ipop());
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
                    // it so that getDownloadRequest can find it.
                    new AndroidFont(url, fileName, size, contentType, startNow);
                    return;
                }
            case -320:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument();
                    vm.ipush(document.getSize());
                    return;
                }
            case -319:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument();
                    vm.ipush(document.getCacheInfo());
                    return;
                }
            case -318:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument();
                    vm.ipush(document.getHttpStatus());
                    return;
                }
            case -317:
                {
                    int status;
                    // Status codes 68 and 79 map to 0; every other status, including unknown ones,
                    // maps to 2.
                    switch (((AndroidFont) vm.loadObject(vm.apop())).getDocument()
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
                    switch (((AndroidFont) vm.loadObject(vm.apop())).getDocument()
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
                        .getDocument().getMagicY());
                return;
            case -314:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getMagicX());
                return;
            case -313:
                {
                    // y is popped before x because the caller pushed x first.
                    int y = vm.ipop();
                    int x = vm.ipop();
                    vm.apush(vm.wrapObject(28, 1,
                            ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                            .getContextMenuInfo(x, y)));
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
                        platform.setFullScreen(fullScreen);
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
                        .caretGetPositionRect(BreamVM.intBuffer);
                vm.apush(vm.wrapIntBuffer());
                return;
            case -310:
                {
                    String autoCompleteField = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument().getAutoCompleteField(vm.ipop());
                    // A null auto-complete field is pushed as reference 0, the VM's null.
                    if (autoCompleteField != null) {
                        vm.apush(vm.newString(autoCompleteField));
                        return;
                    }
                    vm.apush(0);
                    return;
                }
            case -309:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .setAutoCompleteValues(vm.apop());
                return;
            case -308:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getSelectItemFlags());
                return;
            case -307:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getSelectItemText());
                return;
            case -306:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().nextSelectItem());
                return;
            case -305:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .getSelectItemsInit(vm.ipop());
                return;
            case -304:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .updateFormValue(vm.ipop(), vm.loadString(vm.apop()));
                return;
            case -303:
                vm.apush(vm.newString(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getFormName(vm.ipop())));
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
                        .getDocument().getFormValue(vm.ipop())));
                return;
            case -300:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getFormFlags(vm.ipop()));
                return;
            case -299:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getInputType(vm.ipop()));
                return;
            case -298:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .pushFormSubmitVariableArray(vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -297:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getNamedLinkTargetY(vm.ipop()));
                return;
            case -296:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getNamedLinkTargetX(vm.ipop()));
                return;
            case -295:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().wrapLinkTarget(vm.ipop()));
                return;
            case -294:
                vm.apush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().wrapLinkText(vm.ipop()));
                return;
            case -293:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop()))
                        .getDocument().getLinkType(vm.ipop()));
                return;
            case -292:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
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
                platform.isDoubleBuffered();
                vm.ipush(1);
                return;
            case -286:
                // Four ints above the document reference are discarded, and the four below it
                // become the visible area, the topmost of them first.
                vm.ipop();
                vm.ipop();
                vm.ipop();
                vm.ipop();
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .setVisibleArea(vm.ipop(), vm.ipop(), vm.ipop(), vm.ipop());
                return;
            case -285:
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument()
                        .clearImageCache(vm.ipop() != 0);
                return;
            case -284:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop()))
                            .getDocument();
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
                        .getDocument().getBannerHeight());
                return;
            case -281:
                {
                    // create a logical document and start loading it on its own thread
                    Object[] objects = new Object[81];
                    int[] ints = new int[81];
                    // The pop order below mirrors the VM caller's push order in reverse;
                    // reordering any line shifts every later argument into the wrong slot.
                    ints[80] = vm.ipop();
                    ints[14] = platform.getOBMLFontIndex(vm.ipop());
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
                        campaign = platform.getApplicationProperty("OM-Campaign");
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
                        AndroidFont lastDocument = parent.getLastLoadedDocument();
                        if (lastDocument != null) {
                            ints[62] = lastDocument.getDocumentId();
                        }
                        objects[9] = parent.pendingFormValues;
                        previousDocument = lastDocument;
                    } else {
                        previousDocument = null;
                    }
                    AndroidFont logicalDocument = new AndroidFont(this, objects, ints, previousDocument, 0, 0);
                    logicalDocuments.addElement(logicalDocument);
                    // The wrapped VM object has 10 fields; field 1 gets the reference popped next.
                    logicalDocument.constraints = vm.wrapObject(77, 10, logicalDocument);
                    // The popped reference is parked in vm.o1 while checkHeap runs, and
                    // vm.putField reads it back from there, so the reference is kept in a VM
                    // register during the heap check.
                    vm.o1 = vm.apop();
                    vm.checkHeap();
                    vm.putField(logicalDocument.constraints, 1, vm.o1);
                    // Clearing o1 drops the temporary hold once the field owns the reference.
                    vm.o1 = 0;
                    // Loading happens on its own thread; the handle is pushed at once, without
                    // waiting for it.
                    new Thread(logicalDocument).start();
                    vm.apush(logicalDocument.constraints);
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
                    if (resourceRequest != null) {
                        int contentLength = resourceRequest.contentLength;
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
                            int percent = Math.min(resourceRequest.bytesReceived * 100 / contentLength, 99);
                            byte[] data = resourceRequest.data;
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
                            digest.update(data, 0, data.length);
                            byte[] hash = new byte[32];
                            digest.doFinal(hash);
                            if (byteArrayToHexString(hash, hash.length).equals(expectedDigest)) {
                                try {
                                    // A first install appends five records in order: data,
                                    // resource name, digest and two empty records. Index 4 and
                                    // index 5 then exist for later updates to overwrite.
                                    if (resourceUpdateDigest == null) {
                                        byte[] empty = new byte[0];
                                        recordStorage.addRecord("resource", data);
                                        recordStorage.addRecord("resource", resourceName.getBytes());
                                        recordStorage.addRecord("resource", expectedDigest.getBytes());
                                        recordStorage.addRecord("resource", empty);
                                        recordStorage.addRecord("resource", empty);
                                        // The download itself may announce an update digest; if it
                                        // does, another download is scheduled for startup.
                                        resourceUpdateDigest = resourceRequest.updateDigest;
                                        startupDownloadUpdate = resourceUpdateDigest != null;
                                    } else {
                                        boolean alreadyStored = false;
                                        try {
                                            // Record 5 holds the digest of the update already
                                            // stored; a match means the update is already in
                                            // place, so nothing is written and 0 is pushed.
                                            alreadyStored = new String(recordStorage.getRecord("resource", 5))
                                                    .equals(resourceUpdateDigest);
                                        } catch (IOException e) {
                                            // An unreadable record 5 is taken to mean the two
                                            // update slots are missing, so two empty records are
                                            // appended to create them before the setRecord calls
                                            // below.
                                            byte[] empty = new byte[0];
                                            recordStorage.addRecord("resource", empty);
                                            recordStorage.addRecord("resource", empty);
                                        }
                                        if (alreadyStored) {
                                            resourceUpdateDigest = null;
                                            resource = null;
                                            resourceRequest = null;
                                            vm.ipush(0);
                                            return;
                                        }
                                        recordStorage.setRecord("resource", 4, data);
                                        recordStorage.setRecord("resource", 5, expectedDigest.getBytes());
                                    }
                                } catch (IOException e) {
                                    // A storage failure is fatal for this boot: error -3, no
                                    // retry, and -1 pushed.
                                    bootError = -3;
                                    resourceRequest = null;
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
                            recordStorage.deleteRecordStore("resource");
                            if (++resourceFailure < 4) {
                                resourceRequest = new DebugLog(getResourceServer(), getMatchingResourceDigest());
                                resourceRequest.start();
                                vm.ipush(0);
                                return;
                            }
                            // The fourth failure gives up with boot error -2.
                            bootError = -2;
                            resourceRequest = null;
                            vm.ipush(-1);
                            return;
                        }
                        // Success clears the request so that the next call takes the "nothing
                        // pending" branch and reports 100.
                        resourceRequest = null;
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
                    resourceRequest = new DebugLog(getResourceServer(), getMatchingResourceDigest());
                    resourceRequest.start();
                    vm.ipush(startupProgress);
                    return;
                }
                if (startupDownloadUpdate) {
                    startupDownloadUpdate = false;
                    resourceRequest = new DebugLog(getResourceServer(), resourceUpdateDigest);
                    resourceRequest.start();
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
                {
                    // Boot progress is only updated before loading finishes; afterwards the popped
                    // value is dropped.
                    int progress = vm.ipop();
                    if (!loaded) {
                        setProgress(progress);
                    }
                }
                return;
            case -274:
                {
                    int progress = vm.ipop();
                    // The arguments are popped whether or not loading has finished, and only
                    // used while loading.
                    int stageIndex = vm.ipop();
                    int labelRef = vm.apop();
                    if (loaded) {
                        return;
                    }
                    setStageProgress(stageIndex, progress);
                    if (labelRef != 0) {
                        String label = vm.loadString(labelRef);
                        if (initialized) {
                            stage = label;
                            // Only the label strip is repainted: full width, one font height tall,
                            // at getLabelY.
                            platform.repaint(0, getLabelY(),
                                    platform.getWidth(), font.getHeight());
                        }
                        return;
                    }
                }
                return;
            case -273:
                vm.ipush(platform.getClipboardAdapter().hasText()
                        ? 1 : 0);
                return;
            case -272:
                vm.apush(vm.newString(platform.getClipboardAdapter()
                        .getText()));
                return;
            case -271:
                {
                    int textRef = vm.apop();
                    platform.getClipboardAdapter()
                            .placeText(vm.loadString(textRef));
                    return;
                }
            case -270:
                vm.ipush(0);
                return;
            case -269:
                vm.ipush(platform.getNativeVirtualKeyboardHeight());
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
                platform.nativeTextBoxSupportsFullscreenOnly();
                // -1 tells the VM that the input method covers the browser; 0 means it does not.
                if (platform.IMECoversBrowser() != 0) {
                    vm.ipush(-1);
                    return;
                }
                vm.ipush(0);
                return;
            case -261:
                // The platform answer is ignored and 1 is always reported.
                platform.nativeTextBoxSupportsNotifyOnChange();
                vm.ipush(1);
                return;
            case -260:
                {
                    Object textBox = vm.loadObject(vm.apop());
                    boolean enabled = vm.ipop() != 0;
                    String text = vm.loadString(vm.apop());
                    platform.autoCompleteNativeTextBox(textBox, text, enabled);
                    return;
                }
            case -259:
                {
                    Object textBox = vm.loadObject(vm.apop());
                    platform.closeNativeTextBox(textBox);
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
                    platform.moveNativeTextBox(textBox, x, offscreen ? -1000 : y, width, height,
                            offsetX, offsetY);
                    return;
                }
            case -257:
                {
                    String nativeTextBoxString = platform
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
                    Object textBox = platform.openNativeTextBox(inputType, ownerRef, text, title,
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
                    vm.iputField(vm.o1, 3, entry.notifyOnChange);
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
                preparedUserData = platform.userDataImport(vm.ipop());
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
                platform.userDataExists(vm.ipop());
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
                            campaign = platform.getApplicationProperty("OM-Campaign");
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
                        vm.ipush(platform.getPhysicalKeysInfo());
                        return;
                    case 5:
                        vm.ipush(platform.getDefaultFontSizeSetting());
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
                        vm.ipush(platform.getScreenRotationSupport());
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
                        vm.ipush(platform.getNewlineCharacter());
                        return;
                    case 18:
                        vm.ipush(0);
                        return;
                    case 19:
                        platform.hasCopyArea();
                        vm.ipush(0);
                        return;
                    case 20:
                        vm.ipush(platform.getSupportedFontSizeSettings());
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
                        vm.ipush(platform.isSetAsDefaultBrowserSupported() ? 1 : 0);
                        return;
                    case 24:
                        platform.hasTimedPointerEvents();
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
                vm.ipush((int) platform.getLatestPointerEventTime());
                return;
            case -242:
                vm.ipush(platform.isDefaultBrowser() ? 1 : 0);
                return;
            case -241:
                {
                    boolean makeDefault = vm.ipop() != 0;
                    platform.setAsDefaultBrowser(makeDefault);
                    return;
                }
            case -238:
                platform.useLandscapeSoftkeys();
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
                    platform.repaint();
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
                platform.gc();
                return;
            case -225:
                platform.minimize();
                return;
            case -224:
                platform.setExitStatus(true);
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
                        recordStorage.deleteAll(storeName, type);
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
                        if (recordStorage.exists(storeName, recordId)) {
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
                        recordStorage.delete(storeName, recordId);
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
                        recordStorage.write(storeName, recordId, vm.bytePage, 0, size);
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
                        byte[] record = recordStorage.read(storeName, recordId);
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
                    vm.apush(vm.wrapObject(56, 1, recordStorage.openInputStream(storeName, recordId)));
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
                    stream.writeShort(size);
                    stream.write(vm.bytePage, 0, size);
                    return;
                }
            case -189:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop()))
                        .writeLong(vm.loadLong(vm.apop()));
                return;
            case -188:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).writeInt(vm.ipop());
                return;
            case -187:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).writeShort(vm.ipop());
                return;
            case -186:
                ((RecordStoreOutputStream) vm.loadObject(vm.apop())).writeByte(vm.ipop());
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
                    InflateStream stream = (InflateStream) vm.loadObject(vm.apop());
                    int length = stream.readShortOrEnd();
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
                vm.apush(vm.wrapLong(((InflateStream) vm.loadObject(vm.apop())).readLong()));
                return;
            case -180:
                vm.ipush(((InflateStream) vm.loadObject(vm.apop())).readInt());
                return;
            case -179:
                vm.ipush(((InflateStream) vm.loadObject(vm.apop())).readShortOrEnd());
                return;
            case -178:
                vm.ipush(((InflateStream) vm.loadObject(vm.apop())).readByteLimited());
                return;
            case -177:
                ((InflateStream) vm.loadObject(vm.apop())).close();
                return;
            case -176:
                vm.ipush(((InflateStream) vm.loadObject(vm.apop())).skipUpTo(vm.ipop()));
                return;
            case -175:
                {
                    InflateStream stream = (InflateStream) vm.loadObject(vm.apop());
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
                vm.apush(vm.wrapObject(56, 1, InflateStream.open(vm.ipop())));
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
                platform.getFontAdapterCreator()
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
                            platform.getFontAdapterCreator()
                            .getFont(face, style, size)));
                    return;
                }
            case -159:
                {
                    // Twelve ints are popped, last parameter first, before the image reference
                    // underneath them.
                    boolean processAlpha = vm.ipop() != 0;
                    int mode = vm.ipop();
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
                            clipX, clipY, clipWidth, clipHeight, mode, processAlpha)));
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
                                image = platform.getScreenImageAdapterCreator()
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
                    vm.apush(wrapNativeImage(platform.getScreenImageAdapterCreator()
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
                        platform.platformRequest(url);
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
                    int supported = platform.isMimeTypeSupported(vm.loadString(vm.apop())
                            .toLowerCase()) ? 1 : 0;
                    vm.ipush(supported);
                    return;
                }
            case -147:
                {
                    // The platform answer is ignored; the shared file-system helper is always
                    // returned, as VM type 35.
                    platform.hasFileSystem();
                    int wrapped = vm.wrapObject(35, 1, filesys);
                    vm.apush(wrapped);
                    return;
                }
            case -146:
                platform.hasFileSystem();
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
                    vm.ipush(drive.mkdir(path) ? 1 : 0);
                    return;
                }
            case -141:
                {
                    AndroidFont drive = (AndroidFont) vm.loadObject(vm.apop());
                    String path = vm.loadString(vm.apop());
                    vm.ipush(drive.rm(path) ? 1 : 0);
                    return;
                }
            case -139:
                if (((AndroidFont) vm.loadObject(vm.apop()))
                        .fileExists(vm.loadString(vm.apop()))) {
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
                    vm.apush(vm.wrapLong(drive.getAvailableSpace(path)));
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
                        AndroidFont file = new AndroidFont(filesys, directory, fileName, 0);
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
                            .getDefaultDrive();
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
                    vm.ipush(platform.openDocument(path, type));
                    return;
                }
            case -130:
                vm.loadObject(vm.apop());
                vm.apush(vm.newString("/"));
                return;
            case -129:
                {
                    AndroidFont[] drives = ((AndroidFont) vm.loadObject(vm.apop())).getDrives();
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
                    String path = filesys.getPathForMimeType(drive, mimeType);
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
                    String path = filesys.getPredefinedPath(drive, kind);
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
                platform.hasFileSystem();
                // Both platform answers are ignored and 0 is always reported.
                filesys.canChangeSavePageDirectory();
                vm.ipush(0);
                return;
            case -112:
                {
                    int directoryRef = vm.apop();
                    String directory = directoryRef == 0 ? null : vm.loadString(directoryRef);
                    platform.hasFileSystem();
                    int result;
                    try {
                        // Any exception while verifying the directory is reported as null, the
                        // same as a rejected directory.
                        String verified = filesys.verifySavePageDirectorySetting(directory);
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
                    platform.hasFileSystem();
                    String urlForSavedPage = filesys.getURLForSavedPage(handle);
                    int result = urlForSavedPage != null ? vm.newString(urlForSavedPage) : 0;
                    vm.apush(result);
                    return;
                }
            case -110:
                {
                    int handle = vm.ipop();
                    platform.hasFileSystem();
                    int result = vm.newByteArray(filesys.getFaviconDataForSavedPage(handle));
                    vm.apush(result);
                    return;
                }
            case -109:
                {
                    int handle = vm.ipop();
                    platform.hasFileSystem();
                    String titleForSavedPage = filesys.getTitleForSavedPage(handle);
                    int result = titleForSavedPage != null ? vm.newString(titleForSavedPage) : 0;
                    vm.apush(result);
                    return;
                }
            case -108:
                {
                    platform.hasFileSystem();
                    try {
                        int[] handles = filesys.getSavedPageHandles();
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
                    platform.hasFileSystem();
                    String openURLForSavedPage = filesys.getOpenURLForSavedPage(handle);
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
                    platform.hasFileSystem();
                    String openURLForSavedPage = filesys.getOpenURLForSavedPage(handle);
                    // The saved page is removed by deleting the path from its open URL, as given,
                    // without the prefix handling of -107.
                    vm.ipush(filesys.rm(openURLForSavedPage) ? 1 : 0);
                    return;
                }
            case -104:
                {
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop())).getDocument();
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
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop())).getDocument();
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
                    AndroidFont document = ((AndroidFont) vm.loadObject(vm.apop())).getDocument();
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
                ((AndroidFont) vm.loadObject(vm.apop())).getDocument().findTextReset();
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
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).getContextMenuY());
                return;
            case -77:
                vm.ipush(((AndroidFont) vm.loadObject(vm.apop())).getContextMenuX());
                return;
            default:
                // Unknown function numbers push nothing, so a caller expecting a result finds the
                // operand stack short.
                debug("vm_error");
                return;
        }
    }
/*
 * Answers platform questions (default browser, MIME handlers, permissions), reads and lists files,
 * loads length-prefixed records from app-private storage, and tracks image decoding state. Image
 * checks share one picture: compQTableNum holds six-int image records, and icon with dataRead is a
 * partly filled byte buffer. isRipeForDecoding combines the decoded bit, isImageVisible and
 * isImageLoaded. File queries get a handle from the static fileSystem and always release it in
 * finally. load() runs code again and again, rebuilding connection and selection on every pass
 * after the first.
 */

    public InflateStream codeStream;

    public Context androidContext;

    public int visibleX;

    public int visibleY;

    public int visibleWidth;

    public int visibleHeight;

    public AndroidFont connectionNode;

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
        // Not a readable directory.
        if (l == null) {
            throw new IOException();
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
                this.document.load(this.codeStream);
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

                    if (this.connectionNode.isVisible()) {
                        // Position and visibility carry over only if the old connection was
                        // visible.
                        style.setPosition(this.connectionNode.getX(),
                                this.connectionNode.getY());
                        style.setShow(true);
                    }
                    this.connectionNode = style;

                    AndroidFont accesskey = new AndroidFont(color, 0,
                            0, 0);

                    if (this.selection.isEnabled()) {
                        // Start and end points are copied only from an enabled selection.
                        accesskey.setEnabled(true);
                        AndroidFont caretPos = this.selection
                                .getStart();
                        accesskey.setStart(caretPos.getPointX(),
                                caretPos.getPointY());
                        caretPos = this.selection.getEnd();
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
            in = new DataInputStream(appContext.openFileInput(name));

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
/*
 * Parses a byte stream into an in-memory document buffer and passes side records to the script VM.
 * load reads an optional progress prefix and a compressed size, then walks the size-prefixed
 * command records. Most records take the VM, push arguments onto the shared BreamVM and call
 * dispatchWaitUnlockEntry. It then allocates the buffer with memory-freeing retries, copies ranges
 * reused from decodingDocument and streams in the rest, building the header and grid either while
 * data arrives or once at the end. loadFromFS fills the same buffer from storage, and acquireVm
 * and lockVM serialize VM use through the static instance and its locked flag.
 */
/**
 * The static fields are shared by every object: instance owns the monitor and the locked flag that
 * serialize VM use, and fileSystem and platform are the objects that storage loads and platform
 * requests go to.
 */

    /**
     * Holder of shared page state: form values, chosen files, selection, fconn, the search text in
     * name and the active match index.
     */
    
    public AndroidFont owner;

    public AndroidFont loader;

    public AndroidFont zoomLayout;

    /**
     * Consumes the stream in a fixed order: progress prefix, compressed size, command section,
     * uncompressed size, reused ranges, then raw bytes. Anything that throws, such as command
     * 114's ScriptException or an invalid range's IOException, ends the load with icon partly
     * filled.
     */
    public void load(InflateStream input) throws ScriptException, IOException {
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
                            loader.lockVMChecked();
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
                            loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                                loader.lockVMChecked();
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
                    int read = input.read(this.icon, dataRead, max);
                    // A body that ends before its declared size ends the load.
                    if (read < 0) {
                        throw new java.io.EOFException();
                    }
                    dataRead += read;
                }
            }
            if (hasClosedStream) {
                // The header is read once, as soon as 2000 bytes are in, or when a smaller body is
                // complete; grid building then starts from headerSize.
                if (headerSize == 0 && (dataRead >= 2000 || dataRead == ubfg)) {
                    readHeader();
                    amount2 = headerSize;
                    pushHeader();
                    zoomLayout.setScale(overviewScale());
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
                        loader.lockVMChecked();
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
            zoomLayout.setScale(overviewScale());
            buildGrid(headerSize);
        }
        if (thumbnail != 0) {
            loader.lockVMChecked();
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
                icon = fileSystem.load(name, 47404304);
                // A null result means nothing is stored, so entry 3 is dispatched under
                // lockVMStatic and the state becomes 7.
                if (icon == null) {
                    lockVM();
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
                    loader.lockVMChecked();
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
        setProgress(n);
    }

    /**
     * Takes the VM through the shared instance, then checks constraints under this object's
     * monitor. When it is zero, the VM is released again and a RuntimeException tells the caller
     * not to push. After a normal return this thread holds the VM, unless acquireVm returned
     * early.
     */
    public void lockVMChecked() {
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
/*
 * Holds several unrelated jobs that share one object type and a set of static fields. It builds
 * directory listings into a sorted Vector that next() then walks, and it builds request buffers:
 * the first request carries handshake data, and later ones send only the header slots that
 * changed, tracked in static arrays. It moves a text cursor between text nodes, looks up and
 * copies glyph-like images through a sorted table, and marks VM objects or releases freed ones by
 * their classTypeField. Several fields do double duty depending on which of these paths uses them,
 * so check every caller before changing one.
 */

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
    public byte[] makeRequest(InflateStream code, int viewptr) throws IOException {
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
            dos.writeInt(payload - 4 + getPayloadSize(code.takeAttributes(false)));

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
        editLayout.post(new AndroidFont(this, nativeBoxPtr, x, maxWidth, y, minWidth, h, w, 0));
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
        // decodeByteArray returns null for undecodable bytes, and so does this.
        Bitmap bm = BitmapFactory.decodeByteArray(curDecode, imgOff, len);
        if (bm == null) {
            return null;
        }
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
        // Derives the output from the current A and the first 64 bytes of icon.
        serverWriteHMAC.update(A, 0, 32);
        serverWriteHMAC.update(icon, 0, 64);

        serverWriteHMAC.hmac(clientWriteKey, offset, 32);
        // Runs after the output is written, so the output always comes from the old A;
        // each call moves A on to a new value.
        serverWriteHMAC.update(A, 0, 32);
        serverWriteHMAC.hmac(A, 0, 32);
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
            ((AndroidFont) object).clearVmRef();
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
/*
 * Bridges a bytecode VM to Android: it keeps VM object references current when the VM moves
 * objects, opens socket, HTTP and file streams, hands documents to other apps and posts native
 * text box setup to the UI thread. openServerConnection fills the shared headers and intHeaders
 * arrays, opens the code stream and, on failure, either retries by calling itself again or reports
 * to the VM through entries 45 and 57. paint draws either a splash screen with a progress bar or
 * the VM's paint tree. For the paint tree it must first take the lock flag shared with other VM
 * users, then claim the VM, and it releases the lock when done.
 */

  private static final int LOAD_RETRY_MAX = 5;

	public int retryCount;

	@Override
	public void objectMoved(int ref, int newRef) {
		Object object = vm.loadObject(ref);
        
		// Store the new VM reference in the moved object, depending on its kind
		if (object instanceof AndroidFont && ((AndroidFont) object).classTypeField == 14) {
			((AndroidFont) object).vmRef = newRef;
		} else if (object instanceof AndroidFont && ((AndroidFont) object).classTypeField == 7) {
			((AndroidFont) object).constraints = newRef;
		} else if (object instanceof ImageAdapter && ((ImageAdapter) object).classTypeField == -1) {
			((ImageAdapter) object).vmRef = newRef;
		}
	}

    
	@Override
	public void objectsMoved() {
		basePaintNode = vm.getNewReference(basePaintNode);
      
		for (int i = 1; i < references.length; i++) {
			if (references[i] != 0) references[i] = vm.getNewReference(references[i]);
		}
      
		platform.hasFileSystem();
      
		fileSystem.updateCompQTableRefs();
	}

	public void updateCompQTableRefs() {
		// Unlike the references loop, every entry is passed to getNewReference, zero entries
		// included.
		for (int i = 0; i < compQTableNum.length; i++)
			compQTableNum[i] = vm.getNewReference(compQTableNum[i]);
	}

  @Override
  public void onMediaScannerConnected() {

  }

  @Override
  public void onScanCompleted(String s, Uri uri) {

  }

  public void oomSignalled() {
 	  // Pushes 1 as the argument and runs VM entry 45 under the VM lock; the paint error path runs
 	  // the same entry with 0.
 	  lockVM();
 	  vm.ipush(1);
 	  dispatchWaitUnlockEntry(0, 45);
  }

    
  public DataInputStream openDataInputStream() throws IOException {
  	// classTypeField 8 reads from httpConnection and any other value reads from socket, so the
  	// matching field must be set first or the call throws NullPointerException.
  	return (classTypeField != 8 ? openSocketInputStream() : openConnectionInputStream());
  }

  public DataInputStream openSocketInputStream()
    throws IOException
  {
    return new DataInputStream(this.socket.getInputStream());
  }

    
  public DataOutputStream openDataOutputStream() throws IOException {
  	// Same choice as openDataInputStream: 8 selects the HTTP connection, anything else the socket.
  	return (classTypeField != 8 ? openSocketOutputStream() : openConnectionOutputStream());
  }

    
  public DataOutputStream openSocketOutputStream() throws IOException {
		return new DataOutputStream(socket.getOutputStream());
	}

public final DataInputStream openConnectionInputStream() throws IOException {
		return new DataInputStream(httpConnection.getInputStream());
	}

    
  public final DataOutputStream openConnectionOutputStream() throws IOException {
		return new DataOutputStream(httpConnection.getOutputStream());
	}

  
  public int openDocument(String url, String type) {
		// Returns 0 once a viewer activity has been started and 1 when no activity matches; other
		// exceptions reach the caller.
		try {
			String path = stripPrefix(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			final Uri data = Uri.fromFile(new File(path));
			if (type != null) {
				// The MIME type is lowercased before matching, so "Text/HTML" becomes "text/html".
				intent.setDataAndType(data, type.toLowerCase());
			} else {
				intent.setData(data);
			}
			this.browser.startActivity(intent);
			return 0;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return 1;
		}
  }

public InputStream openInputStream() throws IOException {
  	// Opened on the first call only; later calls return the same cached stream at whatever
  	// position earlier reads left it.
  	if (this.fin == null) this.fin =
      new FileInputStream(this.file);
  	return this.fin;
  }

	// Opens a native textbox
  public Object openNativeTextBox(int x, int y, String title, String action, int layout, String hint, String label, int image, int fgColor, int bgColor, int fontRef, int maxLength, int initialInputMode, int initialCaretPosition, int menuRef, FontAdapter font, int width, int fieldWidth, int fieldHeight) {
  	// Any of bits 2 or 4 in layout picks the URL edit view: layout 2 or 6 gives urleditview,
  	// layout 1 gives editview.
  	int editViewId = (layout & 6) != 0 ? R.id.urleditview : R.id.editview;
  	EditView view = (EditView) browser.findViewById(editViewId);
  	currentEditView = view;
  	// The field settings go to a new AndroidFont posted to the view's queue, so they are applied
  	// later on the UI thread; the view is returned before that happens.
  	this.editLayout.post(new AndroidFont(this, view, image, maxLength, fgColor, initialInputMode, bgColor, fontRef,
  			font, layout, hint, initialCaretPosition, menuRef, fieldWidth, width, 0));
  	return view;
	}

    
  public OutputStream openOutputStream(long offset) throws IOException {
  	// offset only matters when the stream is first created; a later call gets the cached stream
  	// and its offset is ignored. Mode "rw" creates the file if it does not exist.
  	if (this.fout == null) {
  		RandomAccessFile dst = new RandomAccessFile(this.file, "rw");
  		FileChannel fc = dst.getChannel();
  		this.fout = Channels.newOutputStream((offset != 0L ? fc.position(offset) : fc));
  	}
  	return this.fout;
  }

	public void openServerConnection() {
		try {
			ensureEntropy();

			headers[1] = getSystemProperty("microedition.configuration");
			headers[2] = getSystemProperty("microedition.profiles");
			headers[3] = getSystemProperty("microedition.platform");
			headers[4] = getSystemProperty("microedition.locale");
			String userAgent = "Opera Mini/5.1.21927/hifi/samsung/" + getLocale();
			headers[54] = userAgent;
			headers[34] = "samsung";
			headers[49] = getLanguage(); 
			// Keeps the text after the first hyphen: "en-US" gives "US", while "en" or a null
			// locale gives an empty string.
			headers[57] = (currentLocale == null ? "" : (currentLocale.indexOf("-") < 0 ? "" : currentLocale.substring(currentLocale.indexOf("-") + 1)));

			headers[41] = deviceUA;
			intHeaders[74] = 109;
			// Stores the character code of 'a', which is 97.
			intHeaders[75] = "android".charAt(0);
			platform.hasFileSystem();

			// Server capabilities

			int serverCapabilities = intHeaders[24];
			// Alpha blending selects bit 1, otherwise bit 2; all these flags are ORed onto the
			// bits already in intHeaders[24], so bits cleared by an earlier retry stay cleared.
			int serverFlags = ((haveAlphaBlending ? 1 : 2) | 4 | 8)
						| (supportsBidiScript ? 0x800 : 0)
						| 0x8000000
						| 0x1000
						| 0x1000000;
			platform.hasFileSystem();
			intHeaders[24] = serverCapabilities
						| serverFlags
						| 0x8000
						| 0x4000000
						| 0x800000
						| 0x100000
						| 0x40000;

			// Client capabilities

			int clientCapabilities = intHeaders[43];
			int clientFlags = (clientHandlesUnknownProtocols ? 0x0200 : 0)
						| 0x04030
						| (clientSupportsPushToTalk ? 0x0400 : 0)
						| (clientHandlesDRMFiles ? 0x0800 : 0);
			AndroidFont d = this.decodingDocument.decodingDocument;
			// Bit 0x1000 is set when the nested decodingDocument is null; the out-of-memory retry
			// below sets it directly after nulling that document.
			intHeaders[43] = clientCapabilities | clientFlags | (d == null ? 0x1000 : 0);
			intHeaders[25] = platform.getWidth();
			intHeaders[26] = platform.getHeight();
			// Sent as a decimal string, e.g. 2000000 available minus 500000 reserved gives
			// "1500000"; it goes negative when less than the reserve is available.
			headers[22] = "" + (availableMemory - reservedMemory);
			intHeaders[50] = (deleteServerDataOnNextRequest ? 1 : 0);
			intHeaders[58] = (int) (System.currentTimeMillis() / 1000);
			headers[59] = Calendar.getInstance(TimeZone.getDefault()).getTimeZone().getID();
			intHeaders[61] = (disableCookies ? 1 : 0);
			intHeaders[68] = latencyEstimate;
			intHeaders[69] = bandwidthEstimate;

			// changeState times the request and cleanUp closes it under the name is, and
			// allowExternalLinks asks it under the name inputStream.
			is = inputStream = codeStream = open(headers, intHeaders);
			// A connection made for a secondary image request skips load and only moves to state
			// 7.
			if (!requestedImageSecondary) load();
			else changeState(7);

		} catch (EOFException ioe) {
			// End of stream ends the attempt in state 5 with no retry.
			changeState(5);

		} catch (ScriptException iae) {
			
			// Rebuilds decodingDocument, moves headers[53] into headers[38], resets 53 and clears
			// 42, then tears down and reconnects by calling this method again.
			decodingDocument = new AndroidFont(decodingDocument.decodingDocument, true, this, 0, 0);
			headers[38] = headers[53];
			headers[53] = null;
			headers[42] = null;
			
			cleanUp();
			openServerConnection();
			
		} catch (OutOfMemoryError oome) {
			// First fallback: allowed while retryCount is below LOAD_RETRY_MAX and progressive
			// decoding is on in either form. The retry clears both markers, so a further
			// out-of-memory error falls through to the next branch unless they are set again.
			if  (retryCount < LOAD_RETRY_MAX &&
					(   (decodingDocument.decodingDocument != null && intHeaders[62] != 0)
					|| (intHeaders[24] & 0x00020000) != 0)) {

				// Try again without progressive decoding
				decodingDocument = new AndroidFont(null, true, this, 0, 0);
				intHeaders[62] = 0;
				intHeaders[24] &= ~0x00020000;
				intHeaders[43] |= 0x1000;
				disableProgressive = true;

				cleanUp();
				openServerConnection();
			} else if (!enabled) {
				// Second fallback, used once: enabled is set so the next failure skips this
				// branch, the owner frees memory and signals the VM, then the connection is
				// retried.
				enabled = true;
				owner.freeMemory(true);
				owner.oomSignalled();
				cleanUp();
				openServerConnection();
			} else {
				// Final failure: reports 0 through VM entry 57 to the listener and enters state 6.
				instance.lockVM();
				vm.ipush(0);
				instance.dispatchWaitUnlockEntry(getListener(), 57);
				changeState(6);
			}

		} catch (Throwable t) {
			// Secondary image requests never retry; they move to state 7 only when constraints is
			// nonzero.
			if (this.requestedImageSecondary) {
				if (constraints != 0) changeState(7);
				return;
			} else if (requestedImage) {
				// A primary image request gets one retry, since the flag is cleared before
				// reconnecting.
				requestedImage = false;

				cleanUp();
				openServerConnection();
			} else {
				instance.lockVM();
				if (codeStream != null) {
					// Pushes how far the code stream buffer reached, or 0 if no stream was opened,
					// before reporting through entry 57.
					vm.ipush(codeStream.bufEnd);
					instance.dispatchWaitUnlockEntry(getListener(), 57);
				} else {
					vm.ipush(0);
					instance.dispatchWaitUnlockEntry(getListener(), 57);
				}
				changeState(6);
				return;
			}
		}
	}

  public boolean overImage() {
   return this.name != null;
  }

  public boolean overLink() {
    return this.root != null;
  }

	
	public boolean overTextForm() {
		int inputType = getInputType();
		// Only these three input type codes count as a text form.
		return inputType == 97 ||
			   inputType == 120 ||
			   inputType == 112;
	}

	public int overviewScale() {
		// Fixed point with 256 as 1.0: browser width 480 and cursorPos 960 give 128. Integer
		// division truncates, and a cursorPos of 0 throws ArithmeticException.
		return serverWriteKey.getBrowserWidth() * 256 / cursorPos;
	}

	public void paint (GraphicsAdapter g){
		// Splash mode draws the background, logos, progress bar and stage label; otherwise the VM
		// paint tree is drawn.
		if(initialized) {
			//the background
			if (initialized) {
				int G_WIDTH = platform.getWidth();
				g.fillRect(0, 0, G_WIDTH, 
						platform.getHeight(), backgroundColor);
				int w;
				// Logos are centred horizontally and centred vertically on the point getAbsolute
				// gives for the screen height.
				if(brandLogo != null)
					g.drawImage(brandLogo,
						((
							G_WIDTH 
							- brandLogo.getWidth()) >> 1),
						brandLogoVpos.getAbsolute(platform.getHeight()) - (brandLogo.getHeight() >> 1));
				// draw opera logo
				if(operaLogo != null){
					// With the flag set, the logo is placed like the brand logo; otherwise it sits
					// above the bar, with notifyOnChange pixels of gap.
					if(operaLogoVpos.requestedImageSecondary)
					  g.drawImage(operaLogo, ((G_WIDTH - operaLogo.getWidth()) >> 1),
						    operaLogoVpos.getAbsolute(platform.getHeight()) - (operaLogo.getHeight() >> 1));
					else
					  g.drawImage(operaLogo, (G_WIDTH - operaLogo.getWidth()) >> 1,
									getBarY() -
									operaLogoVpos.notifyOnChange - operaLogo.getHeight()
							);
				}

				// The bar is never wider than the screen, and x centres it.
				w = Math.min(barWidth.getAbsolute(G_WIDTH), platform.getWidth());
				int  x = ((G_WIDTH - w)) >> 1;
				// draw bar
				drawBar(g, emptyBar, x, getBarY(), w, barH);
				// progress counts thousandths: 500 with a 180 pixel bar fills 90 pixels.
				drawBar(g, fullBar, x, getBarY(), w * progress / 1000, barH);

				// draw text
				if (stage != null)
					g.drawString(stage, (G_WIDTH - font.stringWidth(stage)) >> 1,
						getLabelY(), font, labelColor);
				}
		}
		else
		{
			// Painting stays away from the VM while it restarts.
			if(vmRestarting) return;
			boolean acquiredLocks = false;
      
			try {
				// Assign global client context variables
				// ---------------------------------------------------------------
				graphics = g;
				// The clip is copied into statics for the paint node code to read during the
				// traversal.
				clipx = graphics.getClipX();
				clipy = graphics.getClipY();
				clipw = graphics.getClipWidth();
				cliph = graphics.getClipHeight();

				// And paint
				// ---------------------------------------------------------------
				long endTime = System.currentTimeMillis() + 1000;

        synchronized (this) {
            // If another thread holds the lock, this sets paintWaiting, wakes waiters and waits
            // until the holder clears the flag to hand the lock over, for at most one second. On
            // timeout it schedules a repaint of the same clip and returns without drawing.
            if (locked) {
                // Wait up to a second for the current lock holder to hand over
                paintWaiting = true;
                notifyAll();
                while (paintWaiting) {
                    int timeLeft = (int) (endTime - System.currentTimeMillis());
                    if (timeLeft <= 0) {
                        paintWaiting = false;
                        repaint(clipx, clipy, clipw, cliph); // try to repaint later
                        return;
                    } else wait(timeLeft);
                }
            } else locked = true;
            acquiredLocks = true;
        }
        vm.claimVmForThisThread();

				// The counters are reset before every traversal, so they describe only the latest
				// paint.
				paintListNodes  = 0;
				paintListNodeCount  = 0;
				paintClipNodeCount  = 0;
				paintLineNodeCount  = 0;
				paintFillRectNodeCount  = 0;
				paintFillRectGradientNodeCount  = 0;
				paintStringNodeCount  = 0;
				paintImageNodeCount  = 0;
				paintImageRegionNodeTiledCount  = 0;
				paintGridNodeCount  = 0;
				bufferedPaintNodeCount  = 0;
				paintOBMLNodeCount  = 0;
				paintOffsetNodeCount  = 0;
				paintListSize  = 0;
				xoff = 0; yoff = 0; 
				paintNode(basePaintNode);
				// dispatchUnlockEntry releases the lock, so acquiredLocks is cleared to stop the
				// finally block from unlocking a second time.
				dispatchUnlockEntry();
				// The lock has been released by dispatchUnlockEntry
				acquiredLocks = false;
				return;

			} catch (Throwable oom) {
				// Any error while painting takes the lock if needed, frees memory and runs VM
				// entry 45 with 0; errors raised during this recovery are dropped.
				if (!acquiredLocks) { lockVM(); acquiredLocks = true; }
				try {
					freeMemory(false);
					vm.ipush(0);
					vm.invokeEntry(0, 45);
				} catch (Throwable ignored) {
				}
			} finally {
				// Restore context variables
				// ---------------------------------------------------------------
				if (acquiredLocks) unlockVM();
				// graphics is valid only during a paint, so it is cleared on every exit path.
				graphics = null;
			}
		}
}
/*
 * Paints a page stored as a binary feature stream in icon, indexed by a block table in
 * compQTableNum. The four-argument paint clips to the view, paints an optional full-scale top
 * strip of mcuRowNum rows, then paints the scaled rest. Each pass goes through the range paint,
 * which picks runs of visible blocks, and then paintContentBlocks, which merges each block's
 * stream ranges and decodes boxes, form fields, images and text. The readers share the cursor pos,
 * and the fields nx, ny, nw and nh carry each area from reading to drawing. The static
 * imageDecoder stays paused for the whole paint.
 */

    /**
     * Holds the paint width, or viewWidth while the top strip paints.
     */
    public int cachedHeight;

    /**
     * Find range of blocks within given vertical area and paint them.
     */
    public void paint(GraphicsAdapter gc, int x, int y, int top, int bottom) throws Throwable {
        // First block of the current run of visible blocks.
        int block = findContentBlock(top, 5);
        // firstBlock marks the start of the current run of consecutive visible blocks; the run is
        // painted in one call when a hidden block or the bottom limit ends it.
        int firstBlock = block;

        // When firstBlock equals block the run is empty: paintContentBlocks gets j = i - 1, its
        // range loops run zero times, and nothing is drawn.
        for (; block != this.dataUnitsPerMCURow; block++) {
            // Resets the block's range cursor to the start of its list, so that paintContentBlocks
            // rescans the ranges from the beginning on every paint.
            compQTableNum[block*6+3] = compQTableNum[block*6+2];
            if ((compQTableNum[block*6+4] & 1) == 0) {
                // Paint the run so far and skip the hidden blocks.
                this.paintContentBlocks(gc, x, y, firstBlock, block - 1);
                firstBlock = block;
                do {
                    ++firstBlock;
                    if (firstBlock == this.dataUnitsPerMCURow) {
                        return;
                    }
                } while ((compQTableNum[firstBlock*6+4] & 1) == 0);
                // The loop increment then lands on the next visible block, which gets its cursor
                // reset and starts a new run.
                block = firstBlock - 1;
            }
            else if (compQTableNum[block*6+5] > bottom) {
                // Below the requested area.
                this.paintContentBlocks(gc, x, y, firstBlock, block - 1);
                return;
            }
        }

        // Paint the tail area.
        this.paintContentBlocks(gc, x, y, firstBlock, block - 1);
    }

    /**
     * Paints the page at width w. Returns false only when the stream or table is missing and no
     * view width is known yet; otherwise returns true.
     */
    public synchronized boolean paint(GraphicsAdapter gc, int x, int y, int w) throws Throwable {
        // Stop any pending async image decodings
        imageDecoder.pause();

        // The finally block resumes the decoder on every path, including the early returns and any
        // exception thrown while painting.
        try {
            // Paint loading screen until all the content headers are received.
            if (compQTableNum == null || this.icon == null) {
                // While loading, a nonzero viewWidth gives a white placeholder of the rescaled
                // view height.
                this.cachedHeight = w;
                if (this.viewWidth != 0) {
                    gc.fillRect(x, y, w, rescale(this.viewHeight), 0xFFFFFF);
                    return true;
                }

                // Refrain from painting anything until we get the minimal
                // required information about the page.
                return false;
            }

            // Saves the caller's clip so it can be restored after the view clip and the per-block
            // clips have been applied.
            int clipX = gc.getClipX();
            int clipY = gc.getClipY();
            int clipW = gc.getClipWidth();
            int clipH = gc.getClipHeight();
            gc.clipRect(x, y, this.viewWidth, this.viewHeight);

            // When the caller's clip and the view do not intersect, nothing is painted, but the
            // clip is still restored and the decoder's document is still reset.
            if (gc.getClipWidth() > 0 && gc.getClipHeight() > 0) {
                gc.fillRect(gc.getClipX(), gc.getClipY(), gc.getClipWidth(), gc.getClipHeight(), 0xFFFFFF);

                // Selection painting is started before any block, so it is ready when text tags
                // call draw.
                if (owner.selection.isEnabled()) {
                    owner.selection.paintStart();
                }

                   // Example: with viewWidth 800, a width of 401 sets closed, which turns on
                   // full-scale images and highlights for the main area; a width of 400 does not.
                   this.closed =
                            w > this.viewWidth >> 1;

                // Paint the unscaled top area
                if (mcuRowNum > 0) {
                    gc.fillRect(x, y, w, mcuRowNum, 0xFFFFFF);

                    {
                        // For the top strip, cachedHeight takes viewWidth and images use full
                        // scale; both are set again before the scaled area is painted.
                        this.cachedHeight = this.viewWidth;
                        this.requestedImageSecondary = true;

                        // First source row is the clip top relative to y, capped at viewHeight -
                        // 1. The last row is capped at mcuRowNum - 1, so only the strip is
                        // painted.
                        int clippedIconY
                                = Math.min(gc.getClipY() - y, this.viewHeight - 1) // TOP
                                ;
                        this.paint(
                                gc, x, y
                                , clippedIconY
                                , Math.min(gc.getClipHeight() + clippedIconY - 1, // BOTTOM
                                mcuRowNum - 1));
                    }

                    // Set original width/height parameters again for normal screen
                    // area rendering
                    this.cachedHeight = w;
                    // Shifts the origin so that the scaled area starts right below the strip: the
                    // strip used mcuRowNum screen rows, while the scaled layout places row
                    // mcuRowNum at rescale(mcuRowNum).
                    y += mcuRowNum
                            - rescale(mcuRowNum);
                }

                this.cachedHeight = w;
                this.requestedImageSecondary = this.closed;

                // First row is the clip top mapped back to source units, raised to at least
                // mcuRowNum so the strip is not painted twice, and capped at viewHeight - 1. The
                // last row adds the clip height in source units.
                int clippedHeight
                        = Math.min(
                        Math.max(mcuRowNum, rescaleInverse(
                                gc.getClipY() - y)), this.viewHeight - 1)
                        ;

                this.paint(gc, x, y, clippedHeight, Math.min(
                        rescaleInverse(
                        gc.getClipHeight() - 1) + clippedHeight
                        , this.viewHeight - 1));
            }
            // Restores the caller's clip before the decoder is pointed back at this document.
            gc.setClip(clipX, clipY, clipW, clipH);
            // revert back to document view port
            imageDecoder.setDocument(this);
        } finally {
            imageDecoder.resume();
        }

        return true;
    }

    /**
     * Paints blocks i to j. The stream ranges of all these blocks are merged into reads, and each
     * read decodes features in stream order and draws those inside the clip. Returns at once when
     * j is negative.
     */
    public void paintContentBlocks(GraphicsAdapter gc, int x, int y, int i
            , int j) throws Throwable {
        // Paint the content blocks i..j.
        if (j < 0) {
            return;
        }

        // The screen top of block i is y plus its scaled vertical position; the clip spans the
        // full view width and the height taken from the last block.
        y += rescale(compQTableNum[i*6+5]);
        int px = gc.getClipX();
        int py = gc.getClipY();
        int pw = gc.getClipWidth();
        int ph = gc.getClipHeight();

        gc.clipRect(
                x, y, this.viewWidth,
                compQTableNum[j*6+0]
                        + compQTableNum[j*6+1]);

        // Move to base coordinate system and adjust by source position
        int py0 = y - rescale(compQTableNum[i*6+0]);

        // current target area x offset
        int curX;

        // current target area y offset
        int curY;

        // Reading starts at stream offset 0 with zero base offsets; any range that ends at or
        // before pos counts as already painted.
        this.pos = 0;
        curX = curY = 0;

        // Next feature at
        int nextAt;

        int ix;
        int dataUnitOffset;

        while ( true ) {
            // Each pass looks across all blocks for the next pending range. MAX_VALUE after the
            // scan means every range has been read.
            nextAt = Integer.MAX_VALUE;

            for (dataUnitOffset = i; dataUnitOffset <= j; dataUnitOffset++) {
                // index is the block's range cursor; it is saved back, so later passes start from
                // the first range not yet passed.
                int index = compQTableNum[dataUnitOffset*6+3];
                while (compQTableNum[index] != 0) {

                    compQTableNum[dataUnitOffset*6+3] = index;
                    int from = compQTableNum[index + 1];

                    // A range that ends at or before pos has been read already, so the cursor
                    // moves past it.
                    if (from <= this.pos) {
                        index += 4;
                        continue;
                    }

                    int to = compQTableNum[index];
                    // The start of each block's first pending range narrows nextAt. The range
                    // whose start becomes nextAt also supplies the x and y base offsets for its
                    // features.
                    nextAt = clamp(nextAt, this.pos, to);

                    if (to == nextAt) {
                        curX = compQTableNum[index + 2];
                        curY = compQTableNum[index + 3];
                    }
                    // Only the block's first pending range is considered in this scan.
                    break;
                }
            }

            if (nextAt == Integer.MAX_VALUE) {
                break;
            }
            dataUnitOffset = nextAt;

            // Extends the read end: any range that starts no later than the current end plus
            // dataUnitsPerMCU is merged and may push the end further, and the scan repeats until
            // the end stops growing. Example: with a gap of 8, ranges 100 to 150 and 155 to 200
            // merge into one read ending at 200, while a range starting at 210 waits for the next
            // pass.
            do {
                ix = dataUnitOffset;

                // Move dataUnitOffset ahead until no range extends it.
                for (int i2 = i
                        ; i2 <= j
                        ; ++i2) {
                    int index = compQTableNum[i2*6+3];
                    while (compQTableNum[index] != 0
                            && compQTableNum[index]
                            <= dataUnitsPerMCU
                            + dataUnitOffset) {
                        compQTableNum[i2*6+3] = index;
                        dataUnitOffset
                                = Math.max(dataUnitOffset
                                , compQTableNum[index + 1]);
                        index += 4;
                    }
                }
            } while (ix != dataUnitOffset);

            // Features are read from the earliest start up to the merged end, so the bytes in the
            // gaps between ranges are decoded too.
            this.pos = nextAt;

            // The running offsets start at the base of the range chosen above; offsetTop is added
            // to x and offsetLeft to y.
            int offsetTop = curX;
            int offsetLeft = curY;

            while (this.pos < dataUnitOffset) {
                // Tag
                int beginFeature = this.pos;
                // beginFeature keeps the tag's stream offset, which is the key for the selection,
                // fconn and find-match lookups.
                int tag = this.readByte();

                switch (tag) {
                    case 'S':
                    case 'L':
                    case 'M':
                            // Tags S, L and M are handed to skipTag before any area is read, so
                            // they draw nothing here.
                            this.skipTag(tag);
                        continue;
                }

                // 1. read only base area bounds
                readRelativeArea();

                // Add stream offsets to areas for all area-based tags.
                nx = offsetTop + nx;
                // Each area is relative to the previous one, and the sum becomes the new running
                // offset.
                ny += offsetLeft;
                offsetTop = nx;
                offsetLeft = ny;

                // Unscaled size of the area
                int srcW = this.nw;
                // The source size is kept for image lookups and as the text height passed to
                // drawText.
                int srcH = this.nh;

                // Scaling the right and bottom edges and then subtracting the scaled origin keeps
                // neighbouring areas flush. For a scale that halves, x 3 and width 3 give edges 1
                // and 3, so width 2, where scaling the width alone would give 1.
                this.nw = rescale(nx + this.nw);
                this.nh = rescale(ny + this.nh);
                nx = rescale(nx);
                ny = rescale(ny);
                this.nw -= nx;
                this.nh -= ny;
                // Screen position is x plus the scaled offset horizontally, and py0, the block
                // origin, plus the scaled offset vertically.
                nx += x;
                ny += py0;

                // Areas fully outside the current clip are skipped whole, before their color is
                // read.
                if (!intersects(nx, ny
                        , this.nw, this.nh
                        , gc.getClipX(), gc.getClipY()
                        , gc.getClipWidth(), gc.getClipHeight())) {
                    // Out of visible area.
                    this.skipTag(tag);
                    continue;
                }
                // read color of feature
                int color = this.readInt();

                switch (tag) {
                    // B: a box filled with the feature color, which may carry alpha.
                    case 'B':
                        gc.fillRectAlpha(nx, ny
                                , this.nw, this.nh, color);
                        break;

                    // F: a form field with a type byte, a flag byte, a name, a default value and a
                    // number that, for selects, is the stream offset of the option list.
                    case 'F':
                        {

                            int v = this.readByte();
                            int size = this.readByte();

                            String name = this.readString();
                            String value = this.readString();
                            int state = this.readNumber();

                            // Pending values apply only while the owner has no value for the
                            // field, in this order: key "0" for the field named in name, key "1"
                            // for the detected password field, then a value stored under the
                            // field's own name.
                            if (!files.contains(name)) {
                                String key = Integer.toString(0);
                                String suffix = Integer.toString(1);
                                if (name.equals(this.name) && owner.formValues.get(name) == null && pendingFormValues.containsKey(key)) {
                                    formValueChanged(name
                                            , (String) pendingFormValues.remove(key));
                                } else if (v == 'p' && name.equals(serverDetectedPasswordField) && pendingFormValues.containsKey(suffix)) {
                                    // The detected password field's name goes to the owner's root
                                    // even when a value is already present.
                                    owner.root = name;
                                    if (owner.formValues.get(name) == null) {
                                        formValueChanged(name
                                                , (String) pendingFormValues.remove(suffix));
                                    }
                                }
                                // Did we receive an initial value?
                                else if (pendingFormValues.containsKey(name) && owner.formValues.get(name) == null) {
                                    formValueChanged(name, (String) pendingFormValues.remove(name));
                                }

                            }

                            // A value stored in the owner overrides the stream's default value.
                            String normalizedValue = (String)
                                    owner.formValues.get(name);

                            String s = normalizedValue == null
                                    ? value : normalizedValue;

                            char[] text = null;

                            switch (v) {
                                case 'S':
                                case 'U':
                                case 'x':
                                    text = s.toCharArray();
                                    break;

                                // Textarea: a word is measured from each space (or from the first
                                // character) up to the next space, and the space that starts a
                                // word overflowing nw becomes a line break. Example: with nw 50
                                // and two words 30 wide, 30 + 30 exceeds 50, so the second word's
                                // space becomes a newline.
                                case 'a':
                                    text = s.toCharArray();
                                    // Reformat text lines to fit within text area.
                                    int lineWidth = 0;
                                    for (int j2 = 0; j2 < text.length; j2++) {
                                        char ch = text[j2];
                                        if ((ch) == '\n') {
                                            lineWidth = 0;
                                        } else if (j2 == 0 || ch == ' ') {
                                            // current word length
                                            int len = 1;
                                            while (j2 + len < text.length
                                                    && text[j2 + len] != ' ') {
                                                ++len;
                                            }

                                            // The measured word includes its leading space.
                                            int wordWidth = getCharsWidth(0, text, j2, len);

                                            if (lineWidth + wordWidth > this.nw && ch == ' ') {
                                                // remap to a new line
                                                text[j2] = '\n';
                                                lineWidth = 0;
                                            }
                                            lineWidth += wordWidth;
                                        }
                                    }
                                    break;

                                // Checkbox: flag bit 0x2 marks it checked by default, and any
                                // stored value inverts that, so the cross shows when exactly one
                                // of the two holds.
                                case 'c':
                                    // Draw a cross when checked
                                    if ((normalizedValue != null) ^ ((size & 0x2) != 0)) {
                                        gc.drawLine(nx + 1
                                                , ny + 1
                                                , nx + this.nw - 2
                                                , ny + this.nh - 2, 0);

                                        gc.drawLine(nx + 1
                                                , ny + this.nh - 2
                                                , nx + this.nw - 2
                                                , ny + 1, 0);
                                    }
                                    break;

                                // File field: shows only the part of the chosen path after the
                                // last slash, taken from the first element of the owner's entry;
                                // with no entry the field has no text.
                                case 'f':
                                    if (owner.pendingFormValues != null
                                            && owner.pendingFormValues.containsKey(name)) {
                                        Object[] saInfo = (Object[]) owner.pendingFormValues.get(name);
                                        String f = (String) saInfo[0];

                                        final String separator = "/";
                                        int index = f.lastIndexOf(separator.charAt(0));
                                        if (index >= 0 && index < f.length()) {
                                            f = f.substring(index + 1);
                                        }

                                        text = f.toCharArray();
                                    }
                                    break;

                                // Password: one mask character per value character.
                                case 'p':
                                    text = new char[s.length()];
                                    for (int j2 = 0; j2 < text.length; ++j2) {
                                        text[j2] = passwordMask;
                                    }
                                    break;

                                // Radio: checked when the stored value equals this button's value,
                                // otherwise by flag bit 0x2; a checked button gets a filled circle
                                // inset by one pixel.
                                case 'r':
                                    if (normalizedValue != null ? normalizedValue.equals(value)
                                            : (size & 2) != 0) {
                                        gc.fillArc(nx + 1
                                                , ny + 1
                                                , this.nw - 2 - 1
                                                , this.nh - 2 - 1
                                                , -90, 360, 0x404040);
                                    }
                                    break;

                                case 's':
                                    // Retrieve current displayable value of
                                    // the select element.
                                    {
                                        int originalPos = this.pos;
                                        // Jumps to the option list, which holds a count and then
                                        // value and label pairs; pos is restored afterwards so
                                        // reading of the field continues where it left off.
                                        this.pos = state;

                                        int t = this.readNumber();

                                        // Match current value against the
                                        // zero separated option values.
                                        s = "\0" + s + "\0";

                                        // Wrapping the value in NUL characters makes each option
                                        // match only a whole NUL-separated value: "a\0b" becomes
                                        // "\0a\0b\0", which contains "\0b\0" but not "\0ab\0".
                                        StringBuffer valueResult = new StringBuffer();

                                        while (t > 0) {
                                            String optionValue = this.readString();
                                            String optionlabel = this.readString();
                                            boolean selected = s.indexOf(
                                                    "\0" + optionValue + "\0") >= 0;

                                            // With flag 0x04, every label is listed one per line,
                                            // with selected ones prefixed by an asterisk;
                                            // otherwise only the first selected label is shown and
                                            // the loop stops there.
                                            if ((size & 0x04) != 0) {
                                                if (selected) {
                                                    valueResult.append("*");
                                                }
                                                valueResult.append(optionlabel)
                                                        .append("\n");
                                            } else if (selected) {
                                                valueResult.append(optionlabel)
                                                        .append("\n");
                                                break;
                                            }
                                            t--;
                                        }

                                        this.pos = originalPos;
                                        text = valueResult.toString()
                                                .toCharArray();
                                    }
                                    break;
                            }

                            // Text is drawn clipped to the field area with the owner's font, and
                            // the previous clip is restored afterwards.
                            if (text != null) {
                                // Draw text in form area
                                // Push clip
                                int px0 = gc.getClipX();
                                int py0cpy = gc.getClipY();
                                int pw0 = gc.getClipWidth();
                                int ph0 = gc.getClipHeight();
                                gc.clipRect(nx, ny, this.nw, this.nh);

                                // Draw text
                                drawText(gc, text, text.length, color
                                        , owner.getLoadedFont(), srcH);

                                // Pop clip
                                gc.setClip(px0, py0cpy, pw0, ph0);
                            }
                        }
                        break;

                    // I: an image with tiling values, flags, a signed width adjustment and
                    // attribute records, each one a tag byte followed by a short length.
                    case 'I':
                        {
                            int tileX = this.readByte();
                            int tileY = this.readByte();
                            int flags = this.readByte();
                            int sizeDelta = this.readSignedNumber();
                            int attrCount = this.readByte();

                            // Minus one for width and height means no size record was found; such
                            // images are fetched with -1 sizes.
                            int imageHeight = -1;
                            int imageWidth = -1;
                            int imageId = 0;

                            // Read image attributes
                            while (attrCount > 0) {
                                switch (this.readByte()) {
                                    case 'c':
                                        {
                                            int attrLen = this.readShort();
                                            imageId = this.readInt();
                                            // The length counts the four id bytes already read, so
                                            // only the remainder is skipped.
                                            this.pos = attrLen - 4 + this.pos;
                                        }
                                        break;
                                    case 'z':
                                        // The length short is read and not used; the record is
                                        // read as exactly a width and a height.
                                        this.readShort();
                                        imageWidth = this.readShort();
                                        imageHeight = this.readShort();
                                        break;
                                    default:
                                        this.pos += this.readShort();
                                        break;
                                }
                                attrCount--;
                            }

                            // Areas that scale to zero width or height are not drawn.
                            if (this.nw > 0 && this.nh > 0) {
                                // The key is built from the id, the height shifted left by 10, and
                                // the width. Example: id 5, width 20 and height 3 give 5 + 3072 +
                                // 20 = 3097.
                                final int key = imageId + (imageHeight << 10) + imageWidth;

                                ImageAdapter image;

                                if (imageWidth != -1 && imageHeight != -1) {
                                    // Full-scale mode fetches at scale 256. Otherwise, flag 0x8
                                    // images are not fetched and fall back to the color fill, flag
                                    // 0x2 images are neither fetched nor drawn, and all others use
                                    // overviewScale.
                                    if (this.requestedImageSecondary) {
                                        image = this.getImage(key, this.width + sizeDelta
                                                , offsetTop, offsetLeft
                                                , srcW, srcH, 256
                                                , imageWidth, imageHeight);
                                    } else if ((flags & 0x8) == 0) {
                                        // Skip background images
                                        if ((flags & 0x2) != 0) {
                                            // This break leaves the tag switch, so the image draws
                                            // nothing at all, not even a fill.
                                            break;
                                        }
                                        image = this.getImage(key, this.width + sizeDelta
                                                , offsetTop, offsetLeft
                                                , srcW, srcH, this.overviewScale()
                                                , imageWidth, imageHeight);
                                    } else {
                                        image = null;
                                    }
                                } else if (this.requestedImageSecondary) {
                                    image = this.getImage(key, this.width + sizeDelta
                                            , offsetTop, offsetLeft
                                            , srcW, srcH, 256
                                            , -1, -1);
                                } else if ((flags & 0x8) == 0) {
                                    // Skip background images
                                    if ((flags & 0x2) != 0) {
                                        break;
                                    }
                                    image = this.getImage(key, this.width + sizeDelta
                                            , offsetTop, offsetLeft
                                            , srcW, srcH, this.overviewScale()
                                            , -1, -1);
                                } else {
                                    image = null;
                                }

                                // A missing image is shown as a rectangle in the feature's color.
                                if (image != null) {
                                    gc.drawImageTiled(image, nx, ny
                                            , this.nw, this.nh, tileX, tileY);
                                } else {
                                    // No image, replace by fill rect.
                                    gc.fillRect(nx, ny
                                            , this.nw, this.nh, color);
                                }
                            }
                        }
                        break;

                    case 'T':
                        {
                            int fontId = this.readByte();

                            // The UTF-8 byte length from the stream decides the buffer; the
                            // decoded character count can be smaller, and only that many
                            // characters are drawn.
                            char[] text = tempChars;
                            int textLen = this.readShort();

                            // Be careful not to overwrite global buffer.
                            if (textLen > tempChars.length) {
                                text = new char[textLen];
                            }

                            int charCount = IOUtils.decodeUTF8(
                                    this.icon, this.pos, text, 0, textLen);
                            // pos advances by the byte length, not by the character count.
                            this.pos += textLen;

                            // The selection and fconn highlights are drawn only in full-scale
                            // mode, before the text itself.
                            if (this.requestedImageSecondary) {
                                // Selection
                                if (owner.selection.textNodeWithin(beginFeature)) {
                                    owner.selection.draw(
                                            gc
                                            , x
                                            , py0, nx, ny, offsetTop, offsetLeft
                                            , beginFeature
                                            , text, charCount, fontId, srcH);
                                }

                                if (owner.fconn.withinTextNode(beginFeature)) {
                                    owner.fconn.draw(gc, x, py0, color);
                                }
                            }

                            // Text line
                            drawText(gc, text, charCount, color, fontId, srcH);

                            // Find text matches
                            {
                                // These breaks leave the tag switch and go on to the next feature
                                // when this node has no matches.
                                if (formValues == null) {
                                    break;
                                }

                                // Match lists are keyed by the tag offset plus 11.
                                int[] boxIndexes = (int[]) formValues.get(
                                        new Integer(beginFeature + 1 + 10));

                                if (boxIndexes == null) {
                                    break;
                                }

                                for (int j2 = 0; j2 < boxIndexes.length; j2++) {

                                    // The active match, the one equal to owner.notifyOnChange,
                                    // gets its own fill and text colors.
                                    boolean active
                                            = boxIndexes[j2] == owner.notifyOnChange;

                                    int bgColor = active
                                            ? 0xEE66 : 0xFFEE66;

                                    int fgColor = active
                                            ? 0xFFFFFF : 0;

                                    int[] box = (int[]) findTextMatches
                                            .elementAt(boxIndexes[j2]);

                                    // Transform area and draw it
                                    int x0 = nx + rescale(box[0]);
                                    // Box offsets are unscaled and relative to the text area, so
                                    // they are scaled and added to the area's screen corner.
                                    int y0 = ny + rescale(box[1]);

                                    // The matched characters start at box[7] and span the length
                                    // of the owner's name; they are drawn at the font's top
                                    // offset.
                                    gc.fillRect(x0, y0, rescale(box[2]), rescale(box[3]), bgColor);

                                    // Draw the text on top of that area.
                                    gc.drawChars(text, box[7]
                                            , owner.name.length(), x0
                                            , y0 + fonts[fontId].getTopOffset()
                                            , fonts[fontId], fgColor);
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Restore clip
        gc.setClip(px, py, pw, ph);
    }

    public void paintImageNode(GraphicsAdapter gc, int x, int y, int tileX
            , int tileY, int w, int h, int flags, int imageId
            , int sizeDelta, int color
            , int imageWidth, int imageHeight) {
        final int key = (imageHeight << 10) + imageId + imageWidth;

        // Decoded image.
        ImageAdapter image;

        // Do we have size attributes?
        if (imageWidth != -1 && imageHeight != -1) {
            // Full-scale mode fetches at scale 256. Otherwise, flag 0x2 images return without
            // drawing, flag 0x8 images fall back to the color fill, and all others use
            // overviewScale.
            if (this.requestedImageSecondary) {
                image = this.getImage(key, this.width + sizeDelta
                        , x, y
                        , w, h, 256
                        , imageWidth, imageHeight);
            } else if ((flags & 0x8) == 0) {
                // Skip background images
                if ((flags & 0x2) != 0) {
                    return;
                }

                image = this.getImage(key, this.width + sizeDelta
                        , x, y
                        , w, h, this.overviewScale()
                        , imageWidth, imageHeight);
            } else {
                image = null;
            }
        }
        else if (this.requestedImageSecondary) {
            image = this.getImage(key, this.width + sizeDelta
                    , x, y
                    , w, h, 256
                    , -1, -1);
        }
        else if ((flags & 0x8) == 0) {
            // Skip background images
            if ((flags & 0x2) != 0) {
                return;
            }

            image = this.getImage(key, this.width + sizeDelta
                    , x, y
                    , w, h, this.overviewScale()
                    , -1, -1);
        } else {
            image = null;
        }

        // Do we have an image?
        if (image != null) {
            gc.drawImageTiled(image, nx, ny
                    , nw, nh, tileX, tileY);
        } else {
            // No, replace by fill rect.
            gc.fillRect(nx, ny
                    , nw, nh, color);
        }
    }

    public void paintInputNode(GraphicsAdapter g, int x, int y) {
        char[] chars = null;
        int inputType = readByte();
        int formFlags = readByte();
        String inputName = readString();
        String defContent = readString();
        int offset = readNumber();
        String formValue;
        String inputValue;

        if (!files.contains(inputName)) {
            String firstKey = Integer.toString(0);
            String secondKey = Integer.toString(1);
            if ((inputName.equals(name) && document.formValues.get(inputName) == null &&
                    pendingFormValues.containsKey(firstKey))) {
                formValueChanged(inputName, (String) pendingFormValues.remove(firstKey));
            } else if (inputType == 'p' && inputName.equals(serverDetectedPasswordField)
                    && pendingFormValues.containsKey(secondKey)) {
                document.root = inputName;
                if (document.formValues.get(inputName) == null) {
                    formValueChanged(inputName, (String) pendingFormValues.remove(secondKey));
                }
            } else if (pendingFormValues.containsKey(inputName) &&
                    document.formValues.get(inputName) == null) {

                formValueChanged(inputName, (String) pendingFormValues.remove(inputName));
            }
        }

        formValue = (String) document.formValues.get(inputName);
        inputValue = formValue;
        if (inputValue == null) {
            inputValue = defContent;
        }

        switch (inputType) {
            case 'a': {
                chars = inputValue.toCharArray();
                int start = 0;
                int length = 1;
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\n') {
                        start = 0;
                    } else if (i == 0 || chars[i] == ' ') {
                        while (i + length < chars.length && chars[i + length] != ' ')
                            length++;
                        int w = getCharsWidth(0, chars, i, length);
                        if (w + start > nw && chars[i] == ' ') {
                            chars[i] = '\n';
                            start = 0;
                        }
                        start += w;
                        length = 1;
                    }
                }
                break;
            }

            case 'c': {
                if ((formValue != null) ^ ((formFlags & 2) != 0)) {
                    g.drawLine(nx + 1, ny + 1, nx + nw - 2, ny + nh - 2, 0x000000);
                    g.drawLine(nx + 1, ny + nh - 2, nx + nw - 2, ny + 1, 0x000000);
                }
                break;
            }

            case 'r': {
                if (formValue != null ? formValue.equals(defContent) :
                        (formFlags & 2) != 0) {
                    g.fillArc(nx + 1, ny + 1, nw - 3, nh - 3, -90, 360, 0x404040);
                }
                break;
            }

            case 'S':
            case 'U':
            case 'x': {
                chars = inputValue.toCharArray();
                break;
            }
            case 'p': {
                chars = new char[inputValue.length()];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = passwordMask;
                }
                break;
            }
            case 's': {
                int count;
                int index;
                int p = pos;
                String strChar = "\u0000" + inputValue + "\u0000";
                StringBuffer optionBuffer = new StringBuffer();
                pos = offset;
                count = readNumber();
                while (count > 0) {
                    count--;
                    String optionValue = readString();
                    String val = readString();
                    index = strChar.indexOf(("\u0000" + optionValue + "\u0000"));
                    if ((formFlags & 4) == 0) {
                        if (index >= 0) {
                            optionBuffer.append(val).append("\n");
                            break;
                        }
                    } else {
                        if (index >= 0) {
                            optionBuffer.append("*");
                        }
                        optionBuffer.append(val).append("\n");
                    }
                }
                pos = p;
                chars = optionBuffer.toString().toCharArray();
                break;
            }
            case 'f': {
                if (document.pendingFormValues != null && document.pendingFormValues.containsKey(inputName)) {
                    Object[] obs = (Object[]) document.pendingFormValues.get(inputName);
                    String name = (String) obs[0];
                    int index = name.lastIndexOf('/');
                    if (index >= 0 && index < name.length())
                        name = name.substring(index + 1);

                    chars = name.toCharArray();
                }
                break;
            }
        }
        if (chars != null) {
            int x0 = g.getClipX();
            int y0 = g.getClipY();
            int w0 = g.getClipWidth();
            int h0 = g.getClipHeight();
            g.clipRect(nx, ny, nw, nh);
            drawText(g, chars, chars.length, x, document.getLoadedFont(), y);
            g.setClip(x0, y0, w0, h0);
        }
    }

    public void paintNode(int node) {
        if (node == 0) {
            debug("paintnode");
            return;
        }
        int type = vm.getField(node, -1);
        debug("paintnode");

        paintListNodes++;
        paintListSize += 3 + vm.allocatedIntSize(node);
        int x0 = vm.getField(node, 0);
        int y0 = vm.getField(node, 1);
        xoff += x0;
        yoff += y0;

        try {
            if ((type == vm.getNativeType(41)) ||
                    (type == vm.getNativeType(42))) {
                paintListSize--;

                paintListNodeCount++;
                int arr = vm.getField(node, 2);
                boolean clipped = false;

                if ((type == vm.getNativeType(42)) &&
                        (vm.getField(node, 7) == 1)) {
                    int absx = xoff + vm.getField(node, 3);
                    int absy = yoff + vm.getField(node, 4);
                    int w = vm.getField(node, 5);
                    int h = vm.getField(node, 6);
                    clipped = (absx >= clipx + clipw) ||
                            (absx + w <= clipx) ||
                            (absy >= clipy + cliph) ||
                            (absy + h <= clipy);
                }
                if (!clipped) {
                    int len = vm.getNativeArraySize(arr);
                    vm.copyNativeArray(arr, len);
                    int[] array = BreamVM.nativeArrayCopy;
                    len += 0;

                    for (int i = 0; i < len; i++)
                        paintNode(array[i]);

                }
            } else if (type == vm.getNativeType(50)) {
                paintImageNodeCount++;
                int img = vm.getField(node, 2);
                graphics.drawImage((ImageAdapter) vm.loadObject(img), xoff, yoff);
            } else if (type == vm.getNativeType(52)) {
                paintGridNodeCount++;
                int img = vm.getField(node, 2);
                int colorMode = vm.getField(node, 3);
                int left = vm.getField(node, 5);
                int top = vm.getField(node, 6);
                int right = vm.getField(node, 7);
                int bottom = vm.getField(node, 8);
                int width = vm.getField(node, 9);
                int height = vm.getField(node, 10);

                ImageAdapter image = (ImageAdapter) vm.loadObject(img);
                int imgwidth = image.getWidth(), imgheight = image.getHeight();
                int topLeft = Math.min(imgwidth - right, width - right);
                int topRight = Math.min(imgwidth - left, width - topLeft);
                int bottomLeft, bottomRight;
                if (colorMode >>> 24 == 0xff) {
                    bottomLeft = Math.min(imgheight - bottom, height - bottom);
                    bottomRight = Math.min(imgheight - top, height - bottomLeft);
                } else {
                    bottomLeft = top;
                    bottomRight = bottom;
                }

                graphics.drawRegion(image, 0, 0, topLeft, bottomLeft, xoff, yoff);
                graphics.drawRegion(image, imgwidth - topRight, 0, topRight,
                        bottomLeft, xoff + width - topRight, yoff);

                graphics.drawRegion(image, 0, imgheight - bottomRight, topLeft, bottomRight,
                        xoff, yoff + height - bottomRight);

                graphics.drawRegion(image, imgwidth - topRight, imgheight - bottomRight,
                        topRight, bottomRight, xoff + width - topRight, yoff
                                + height - bottomRight);

                drawImageRegionTiled(image, 0, top, left, imgheight - top - bottom, xoff, yoff
                        + bottomLeft, left, height - bottomLeft - bottomRight);

                drawImageRegionTiled(image, left, 0, imgwidth - left - right, top, xoff + topLeft,
                        yoff, width - topLeft - topRight, top);

                drawImageRegionTiled(image, imgwidth - right, top, right, imgheight - top - bottom,
                        xoff + width - right, yoff + bottomLeft, right, height - bottomLeft - bottomRight);

                drawImageRegionTiled(image, left, imgheight - bottom, imgwidth - left - right, bottom,
                        xoff+topLeft, yoff + height - bottom,
                        width - topLeft - topRight, bottom);

                if (colorMode >>> 24 == 0xff) {
                    graphics.fillRect(xoff + left, yoff + top, width - left - right,
                            height - top - bottom, colorMode);
                } else {
                    // Draw / Tile the center part of the image
                    drawImageRegionTiled(image, left, top, imgwidth - left - right,
                            imgheight - top - bottom, xoff + left, yoff + top,
                            width - left - right, height - top - bottom);
                }
            } else if (type == vm.getNativeType(48)) {
                paintStringNodeCount++;

                FontAdapter font = (FontAdapter) vm.loadObject(vm
                        .getField(node, 3));

                String s = vm.loadString(vm.getField(node, 2));
                int color = vm.getField(node, 4);
                graphics.drawString(s, xoff, yoff + font.getTopOffset(), font, color);
            } else if (type == vm.getNativeType(46)) {
                paintFillRectNodeCount++;
                int w = vm.getField(node, 2);
                int h = vm.getField(node, 3);
                int color = vm.getField(node, 4);
                graphics.fillRectAlpha(xoff, yoff, w, h, color);
            } else if (type == vm.getNativeType(47)) {
                paintFillRectGradientNodeCount++;

                int w = vm.getField(node, 2);
                int h = vm.getField(node, 3);
                int startColor = vm.getField(node, 4);
                int endColor = vm.getField(node, 5);

                graphics.fillRectGradient(xoff, yoff, w, h, startColor, endColor);
            } else if (type == vm.getNativeType(51)) {
                paintImageRegionNodeTiledCount++;
                int img = vm.getField(node, 2);

                int width = vm.getField(node, 3);
                int height = vm.getField(node, 4);
                int srcX = vm.getField(node, 5);
                int srcY = vm.getField(node, 6);
                int x1 = vm.getField(node, 7);
                int y1 = vm.getField(node, 8);

                ImageAdapter image = ((ImageAdapter) vm.loadObject(img));
                drawImageRegionTiled(image, srcX, srcY, x1, y1, xoff, yoff, width,
                        height);
            } else if (type == vm.getNativeType(43)) {
                paintClipNodeCount++;
                int prex = clipx;
                int prey = clipy;
                int prew = clipw;
                int preh = cliph;
                clipx = Math.max(xoff, clipx);
                clipw = Math.min(prew + prex, xoff + vm.getField(node, 3)) - clipx;
                clipy = Math.max(yoff, clipy);
                cliph = Math.min(preh + prey, yoff + vm.getField(node, 4)) - clipy;

                if (clipw > 0 && cliph > 0) {
                    graphics.setClip(clipx, clipy, clipw, cliph);
                    paintNode(vm.getField(node, 2));
                    graphics.setClip(prex, prey, prew, preh);
                }
                clipx = prex;
                clipy = prey;
                clipw = prew;
                cliph = preh;
            } else if (type == vm.getNativeType(45)) {
                paintLineNodeCount++;
                graphics.drawLine(xoff, yoff, xoff+vm.getField(node,
                        2), yoff+vm.getField(node,
                        3), vm.getField(node,
                        4));
            } else if (type == vm.getNativeType(44)) {
                bufferedPaintNodeCount++;
                if (vm.getField(node, 5) == 0) {
                    GraphicsAdapter prevg = graphics;
                    int prex = xoff;
                    int prey = yoff;

                    int prevcx = clipx;
                    int prevcy = clipy;
                    int prevcw = clipw;
                    int prevch = cliph;

                    ImageAdapter buffer = ((ImageAdapter) vm.loadObject(vm.getField(node,
                            2)));

                    if (buffer == null)
                        throw new NullPointerException();
                    xoff = 0;
                    yoff = 0;
                    clipx = 0;
                    clipy = 0;
                    clipw = buffer.getWidth();
                    cliph = buffer.getHeight();

                    graphics = buffer.getGraphics();
                    paintNode(vm.getField(node, 3));

                    clipx = prevcx;
                    clipy = prevcy;
                    clipw = prevcw;
                    cliph = prevch;

                    xoff = prex;
                    yoff = prey;

                    graphics = prevg;

                    vm.putField(node, 5, 1);
                }

                int bn = vm.getField(node, 4);
                if (bn != 0) {
                    paintNode(bn);
                } else {
                    graphics.drawImage((ImageAdapter) vm.loadObject(
                                    vm.getField(node, 2)),
                                    xoff, yoff);
                }
            } else if (type == vm.getNativeType(40)) {
                paintOffsetNodeCount++;
                paintNode(vm.getField(node, 2));
            } else if (type == vm.getNativeType(79)) {
                paintOBMLNodeCount++;
                int cont = vm.getField(vm.getField(node, 2), 0);
                if (cont == 0 || !((AndroidFont) vm.loadObject(cont)).getDocument()
                        .paint(graphics, xoff, yoff, vm.getField(node, 3))) {
                    graphics.fillRect(xoff, yoff, vm.getField(node, 3),
                            cliph - (yoff - clipy), 0xffffff);
                }
            }
        } catch (Throwable t) {
        }

        xoff -= x0;
        yoff -= y0;
    }
/*
 * Paints a tree of rendering nodes held in the Bream VM onto the current GraphicsAdapter by
 * branching on each node's native type and reading its fields through vm. State shared across the
 * recursion lives in static fields: the drawing target, the origin offset xoff/yoff and the clip
 * rectangle. Clip and buffered nodes save these values, change them for their subtree, and restore
 * them afterwards so siblings paint under the parent's state. Each branch also increments a
 * per-type counter.
 */

    /**
     * Paints one node whose native type is already known; children are handed to paintNode(int) or
     * to this method recursively, and a type matching no branch paints nothing.
     */
    public void paintNode(final int node, final int type) throws Throwable {
        if (type == vm.getNativeType(41) || type == vm.getNativeType(42)) {
            --AndroidFont.paintListSize;
            ++AndroidFont.paintListNodeCount;
            // A bounded list is skipped when it lies entirely outside the current clip
            boolean culled;
            // Only type 42 with field 7 equal to 1 carries bounds (fields 3 to 6); example: clip x
            // 0 and width 100 with left 120 gives left >= 100, so the list and all its children
            // are skipped.
            if (type == vm.getNativeType(42) && vm.getField(node, 7) == 1) {
                final int left = AndroidFont.xoff + vm.getField(node, 3);
                final int top = AndroidFont.yoff + vm.getField(node, 4);
                final int listWidth = vm.getField(node, 5);
                final int listHeight = vm.getField(node, 6);
                culled = (left >= AndroidFont.clipx + AndroidFont.clipw || left + listWidth <= AndroidFont.clipx || top >= AndroidFont.clipy + AndroidFont.cliph || top + listHeight <= AndroidFont.clipy);
            }
            else {
                culled = false;
            }
            if (!culled) {
                final int children = vm.getField(node, 2);
                final int nativeArraySize = vm.getNativeArraySize(children);
                // loadNativeArray fills the shared BreamVM.nativeArrayBuffer, which childNodes
                // then refers to; only the first nativeArraySize entries are valid.
                vm.loadNativeArray(children, nativeArraySize);
                final int[] childNodes = BreamVM.nativeArrayBuffer;
                int index = 0;
                for (int count = nativeArraySize + 0; index < count; ++index) {
                    this.paintNode(childNodes[index]);
                }
            }
        }
        else if (type == vm.getNativeType(50)) {
            ++AndroidFont.paintImageNodeCount;
            AndroidFont.graphics.drawImage((ImageAdapter)vm.loadObject(vm.getField(node, 2)), AndroidFont.xoff, AndroidFont.yoff);
        }
        else if (type == vm.getNativeType(52)) {
            ++AndroidFont.paintGridNodeCount;
            final ImageAdapter imageAdapter = (ImageAdapter)vm.loadObject(vm.getField(node, 2));
            final int color = vm.getField(node, 3);
            final int leftInset = vm.getField(node, 5);
            final int topInset = vm.getField(node, 6);
            final int rightInset = vm.getField(node, 7);
            final int bottomInset = vm.getField(node, 8);
            final int targetWidth = vm.getField(node, 9);
            final int targetHeight = vm.getField(node, 10);
            final int width = imageAdapter.getWidth();
            final int height = imageAdapter.getHeight();
            // Corner sizes shrink so the two corners never exceed the target; example: image width
            // 30, insets 10 and 10, target 25 gives leftWidth min(20,15)=15 and rightWidth
            // min(20,10)=10, exactly 25.
            final int leftWidth = Math.min(width - rightInset, targetWidth - rightInset);
            final int rightWidth = Math.min(width - leftInset, targetWidth - leftWidth);
            int bottomHeight;
            int topHeight;
            // With a fully opaque fill (top byte 255) the corner heights are clamped like the
            // widths; otherwise the raw insets are used as the corner heights.
            if (color >>> 24 == 255) {
                topHeight = Math.min(height - bottomInset, targetHeight - bottomInset);
                bottomHeight = Math.min(height - topInset, targetHeight - topHeight);
            }
            else {
                bottomHeight = bottomInset;
                topHeight = topInset;
            }
            // The four corners are copied untiled from the image's corners to the matching corners
            // of the target rectangle.
            AndroidFont.graphics.drawRegion(imageAdapter, 0, 0, leftWidth, topHeight, AndroidFont.xoff, AndroidFont.yoff);
            AndroidFont.graphics.drawRegion(imageAdapter, width - rightWidth, 0, rightWidth, topHeight, AndroidFont.xoff + targetWidth - rightWidth, AndroidFont.yoff);
            AndroidFont.graphics.drawRegion(imageAdapter, 0, height - bottomHeight, leftWidth, bottomHeight, AndroidFont.xoff, AndroidFont.yoff + targetHeight - bottomHeight);
            AndroidFont.graphics.drawRegion(imageAdapter, width - rightWidth, height - bottomHeight, rightWidth, bottomHeight, AndroidFont.xoff + targetWidth - rightWidth, AndroidFont.yoff + targetHeight - bottomHeight);
            // The edges are tiled to fill the space between the corners, each using its inset as a
            // fixed thickness.
            this.drawImageRegionTiled(imageAdapter, 0, topInset, leftInset, height - topInset - bottomInset, AndroidFont.xoff, AndroidFont.yoff + topHeight, leftInset, targetHeight - topHeight - bottomHeight);
            this.drawImageRegionTiled(imageAdapter, leftInset, 0, width - leftInset - rightInset, topInset, AndroidFont.xoff + leftWidth, AndroidFont.yoff, targetWidth - leftWidth - rightWidth, topInset);
            this.drawImageRegionTiled(imageAdapter, width - rightInset, topInset, rightInset, height - topInset - bottomInset, AndroidFont.xoff + targetWidth - rightInset, AndroidFont.yoff + topHeight, rightInset, targetHeight - topHeight - bottomHeight);
            this.drawImageRegionTiled(imageAdapter, leftInset, height - bottomInset, width - leftInset - rightInset, bottomInset, AndroidFont.xoff + leftWidth, AndroidFont.yoff + targetHeight - bottomInset, targetWidth - leftWidth - rightWidth, bottomInset);
            if (color >>> 24 == 255) {
                // The opaque colour replaces the image centre, filling everything inside the
                // insets.
                AndroidFont.graphics.fillRect(AndroidFont.xoff + leftInset, AndroidFont.yoff + topInset, targetWidth - leftInset - rightInset, targetHeight - topInset - bottomInset, color);
            }
            else {
                // Without an opaque colour, the image's centre region is tiled across the target
                // interior.
                this.drawImageRegionTiled(imageAdapter, leftInset, topInset, width - leftInset - rightInset, height - topInset - bottomInset, AndroidFont.xoff + leftInset, AndroidFont.yoff + topInset, targetWidth - leftInset - rightInset, targetHeight - topInset - bottomInset);
            }
        }
        else if (type == vm.getNativeType(46)) {
            ++AndroidFont.paintFillRectNodeCount;
            AndroidFont.graphics.fillRectAlpha(AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 2), vm.getField(node, 3), vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(47)) {
            ++AndroidFont.paintFillRectGradientNodeCount;
            AndroidFont.graphics.fillRectGradient(AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 2), vm.getField(node, 3), vm.getField(node, 4), vm.getField(node, 5));
        }
        else if (type == vm.getNativeType(51)) {
            ++AndroidFont.paintImageRegionNodeTiledCount;
            // Fields 5 to 8 give the source region in the image and fields 3 and 4 the size to
            // fill by tiling.
            this.drawImageRegionTiled((ImageAdapter)vm.loadObject(vm.getField(node, 2)), vm.getField(node, 5), vm.getField(node, 6), vm.getField(node, 7), vm.getField(node, 8), AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 3), vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(48)) {
            ++AndroidFont.paintStringNodeCount;
            final FontAdapter fontAdapter = (FontAdapter)vm.loadObject(vm.getField(node, 3));
            // The string is drawn at yoff plus the font's top offset, so node coordinates refer to
            // the top of the text rather than its baseline.
            AndroidFont.graphics.drawString(vm.loadString(vm.getField(node, 2)), AndroidFont.xoff, AndroidFont.yoff + fontAdapter.getTopOffset(), fontAdapter, vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(43)) {
            ++AndroidFont.paintClipNodeCount;
            final int savedClipx = AndroidFont.clipx;
            final int savedClipy = AndroidFont.clipy;
            final int savedClipw = AndroidFont.clipw;
            final int savedCliph = AndroidFont.cliph;
            AndroidFont.clipx = Math.max(AndroidFont.xoff, AndroidFont.clipx);
            // New clip is the intersection of the old clip with the node rectangle at xoff/yoff;
            // example: clip x 0 width 100, xoff 30, field 3 equal to 50 gives clipx 30 and clipw
            // min(100,80)-30=50.
            AndroidFont.clipw = Math.min(AndroidFont.clipw + savedClipx, AndroidFont.xoff + vm.getField(node, 3)) - AndroidFont.clipx;
            AndroidFont.clipy = Math.max(AndroidFont.yoff, AndroidFont.clipy);
            AndroidFont.cliph = Math.min(AndroidFont.cliph + savedClipy, AndroidFont.yoff + vm.getField(node, 4)) - AndroidFont.clipy;
            // An empty intersection skips the child entirely, leaving the graphics clip untouched
            // so no reset is needed.
            if (AndroidFont.clipw > 0 && AndroidFont.cliph > 0) {
                AndroidFont.graphics.setClip(AndroidFont.clipx, AndroidFont.clipy, AndroidFont.clipw, AndroidFont.cliph);
                this.paintNode(vm.getField(node, 2));
                // Restores the graphics clip before the statics are restored from the same saved
                // values.
                AndroidFont.graphics.setClip(savedClipx, savedClipy, savedClipw, savedCliph);
            }
            AndroidFont.clipx = savedClipx;
            AndroidFont.clipy = savedClipy;
            AndroidFont.clipw = savedClipw;
            AndroidFont.cliph = savedCliph;
        }
        else if (type == vm.getNativeType(44)) {
            ++AndroidFont.bufferedPaintNodeCount;
            // Render the child into the buffer image once, then mark the buffer as valid
            if (vm.getField(node, 5) == 0) {
                final GraphicsAdapter savedGraphics = AndroidFont.graphics;
                final int savedXoff = AndroidFont.xoff;
                final int savedYoff = AndroidFont.yoff;
                final int savedClipx = AndroidFont.clipx;
                final int savedClipy = AndroidFont.clipy;
                final int savedClipw = AndroidFont.clipw;
                final int savedCliph = AndroidFont.cliph;
                final ImageAdapter buffer = (ImageAdapter)vm.loadObject(vm.getField(node, 2));
                // Checked before any state is changed, so a missing buffer aborts with all statics
                // still intact.
                if (buffer == null) {
                    throw new NullPointerException();
                }
                // The child paints into the buffer with origin 0,0 and a clip covering the whole
                // buffer, independent of where the buffer is later drawn.
                AndroidFont.xoff = 0;
                AndroidFont.yoff = 0;
                AndroidFont.clipx = 0;
                AndroidFont.clipy = 0;
                AndroidFont.clipw = buffer.getWidth();
                AndroidFont.cliph = buffer.getHeight();
                AndroidFont.graphics = buffer.getGraphics();
                this.paintNode(vm.getField(node, 3));
                // Every saved value is restored so the rest of the tree continues on the original
                // target.
                AndroidFont.clipx = savedClipx;
                AndroidFont.clipy = savedClipy;
                AndroidFont.clipw = savedClipw;
                AndroidFont.cliph = savedCliph;
                AndroidFont.xoff = savedXoff;
                AndroidFont.yoff = savedYoff;
                AndroidFont.graphics = savedGraphics;
                vm.putField(node, 5, 1);
            }
            final int overlay = vm.getField(node, 4);
            // A nonzero field 4 node is painted in place of the buffer image; the buffer is still
            // refreshed above when invalid.
            if (overlay != 0) {
                this.paintNode(overlay);
            }
            else {
                AndroidFont.graphics.drawImage((ImageAdapter)vm.loadObject(vm.getField(node, 2)), AndroidFont.xoff, AndroidFont.yoff);
            }
        }
        else if (type == vm.getNativeType(45)) {
            ++AndroidFont.paintLineNodeCount;
            // Fields 2 and 3 are the line's end point relative to its start at xoff/yoff; field 4
            // is passed as the colour.
            AndroidFont.graphics.drawLine(AndroidFont.xoff, AndroidFont.yoff, AndroidFont.xoff + vm.getField(node, 2), AndroidFont.yoff + vm.getField(node, 3), vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(79)) {
            ++AndroidFont.paintOBMLNodeCount;
            // Field 0 of the object in field 2 holds the document handle; 0 means no document.
            final int document = vm.getField(vm.getField(node, 2), 0);
            // Fill with white when there is no document or it could not paint
            final boolean fillBackground = (document == 0) || !((AndroidFont)vm.loadObject(document)).getDocument().paint(AndroidFont.graphics, AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 3));
            if (fillBackground) {
                // The fill runs from yoff down to the bottom of the clip; example: clipy 0, cliph
                // 400, yoff 150 gives height 250, with field 3 as the width.
                AndroidFont.graphics.fillRect(AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 3), AndroidFont.cliph - (AndroidFont.yoff - AndroidFont.clipy), 16777215);
            }
        }
        else if (type == vm.getNativeType(40)) {
            ++AndroidFont.paintOffsetNodeCount;
            // The child is painted with xoff and yoff unchanged by this branch.
            this.paintNode(vm.getField(node, 2));
        }
    }

    public int pauseCount;

    public AndroidFont rootNode;

    public AndroidFont selectionNode;

    public AndroidFont currentNode;

    public AndroidFont overlayNode;

    public void paintRange(GraphicsAdapter gfx, int offsetX, int offsetY, int start, int end, int baseX,
                           int baseY) throws Throwable {
        for (pos = start; pos < end;) {
            int tagPos = pos;
            int tag = readByte();
            if (tag == 83 || tag == 76 || tag == 77) {
                skipTag(tag);
                continue;
            }
            readRelativeArea();
            nx += baseX;
            ny += baseY;
            // Node positions are relative to the previous node.
            baseX = nx;
            baseY = ny;
            int unscaledWidth = nw;
            int unscaledHeight = nh;
            nw = rescale(nx + nw);
            nh = rescale(ny + nh);
            nx = rescale(nx);
            ny = rescale(ny);
            nw -= nx;
            nh -= ny;
            nx += offsetX;
            ny += offsetY;
            if (!intersects(nx, ny, nw, nh, gfx.getClipX(),
                            gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight())) {
                skipTag(tag);
                continue;
            }
            int color = readInt();
            switch (tag) {
            default:
                break;

            case 66: // 'B'
                gfx.fillRectAlpha(nx, ny, nw, nh, color);
                break;

            case 73: { // 'I'
                int tileX = readByte();
                int tileY = readByte();
                int imageFlags = readByte();
                int offset = readSignedNumber();
                int attributeCount = readByte();
                int imageHeight = -1, imageWidth = -1, checksum = 0;

                while (attributeCount > 0) {
                    switch (readByte()) {
                    default:
                        pos += readShort();
                        break;

                    case 122: // 'z'
                        readShort();
                        imageWidth = readShort();
                        imageHeight = readShort();
                        break;

                    case 99: // 'c'
                        int length = readShort();
                        checksum = readInt();
                        pos += length - 4;
                        break;
                    }
                    attributeCount--;
                }
                ImageAdapter image = null;
                if (nw <= 0 || nh <= 0) {
                    break;
                }
                int imageKey = checksum + (imageHeight << 10) + imageWidth;
                if (imageWidth == -1 || imageHeight == -1) {
                    if (requestedImageSecondary) {
                        image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight, 256, -1, -1);
                    } else if ((imageFlags & 8) == 0) {
                        if ((imageFlags & 2) != 0) {
                            break;
                        }
                        image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight,
                                overviewScale(), -1, -1);
                    }
                } else if (requestedImageSecondary) {
                    image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight, 256,
                            imageWidth, imageHeight);
                } else if ((imageFlags & 8) == 0) {
                    if ((imageFlags & 2) != 0) {
                        break;
                    }
                    image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight,
                            overviewScale(), imageWidth, imageHeight);
                }
                if (image != null) {
                    gfx.drawImageTiled(image, nx, ny, nw, nh, tileX, tileY);
                } else {
                    gfx.fillRect(nx, ny, nw, nh, color);
                }
                break;
            }

            case 70: { // 'F'
                int fieldType = readByte();
                int fieldFlags = readByte();
                String fieldName = readString();
                String defaultValue = readString();
                int optionsPos = readNumber();
                if (!files.contains(fieldName)) {
                    String firstKey = Integer.toString(0);
                    String secondKey = Integer.toString(1);
                    if (fieldName.equals(name) && rootNode.formValues.get(fieldName) == null
                            && pendingFormValues.containsKey(firstKey)) {
                        formValueChanged(fieldName, (String) pendingFormValues.remove(firstKey));
                    } else if (fieldType == 112 && fieldName.equals(serverDetectedPasswordField)
                            && pendingFormValues.containsKey(secondKey)) {
                        rootNode.root = fieldName;
                        if (rootNode.formValues.get(fieldName) == null) {
                            formValueChanged(fieldName, (String) pendingFormValues.remove(secondKey));
                        }
                    } else if (pendingFormValues.containsKey(fieldName) && rootNode.formValues.get(fieldName) == null) {
                        formValueChanged(fieldName, (String) pendingFormValues.remove(fieldName));
                    }
                }
                String currentValue = (String) rootNode.formValues.get(fieldName);
                String value;
                if (currentValue == null) {
                    value = defaultValue;
                } else {
                    value = currentValue;
                }
                char[] chars = null;
                switch (fieldType) {
                case 120: // 'x'
                case 83: // 'S'
                case 85: // 'U'
                    chars = value.toCharArray();
                    break;

                case 99: // 'c'
                    if ((currentValue != null) ^ ((fieldFlags & 2) != 0)) {
                        gfx.drawLine(nx + 1, ny + 1, ((nx + nw) - 2), ((ny + nh) - 2), 0);
                        gfx.drawLine(nx + 1, ((ny + nh) - 2), ((nx + nw) - 2), ny + 1, 0);
                    }
                    break;

                case 114: // 'r'
                    if (currentValue != null ? currentValue.equals(defaultValue) : (fieldFlags & 2) != 0) {
                        gfx.fillArc(nx + 1, ny + 1, nw - 3, nh - 3,
                                   -90, 360, 0x404040);
                    }
                    break;

                case 97: // 'a'
                    char[] wrapped = value.toCharArray();
                    int lineWidth = 0;
                    int wordLength = 1;
                    for (int k = 0; k < wrapped.length; k++) {
                        if (wrapped[k] == '\n') {
                            lineWidth = 0;
                            continue;
                        }
                        if (k == 0 || wrapped[k] == ' ') {
                            for (; k + wordLength < wrapped.length && wrapped[k + wordLength] != ' '; wordLength++) {
                                ;
                            }
                            int wordWidth = getCharsWidth(0, wrapped, k, wordLength);
                            if (lineWidth + wordWidth > nw && wrapped[k] == ' ') {
                                wrapped[k] = '\n';
                                lineWidth = 0;
                            }
                            lineWidth += wordWidth;
                            wordLength = 1;
                        }
                    }

                    value = new String(wrapped);
                    chars = value.toCharArray();
                    break;

                case 112: // 'p'
                    chars = new char[value.length()];
                    for (int k = 0; k < chars.length; k++) {
                        chars[k] = passwordMask;
                    }

                    break;

                case 102: // 'f'
                    if (rootNode.pendingFormValues != null && rootNode.pendingFormValues.containsKey(fieldName)) {
                        String fileName = (String) ((Object[]) rootNode.pendingFormValues.get(fieldName))[0];
                        int slash = fileName.lastIndexOf('/');
                        if (slash >= 0 && slash < fileName.length()) {
                            fileName = fileName.substring(slash + 1);
                        }
                        chars = fileName.toCharArray();
                    }
                    break;

                case 115: // 's'
                    int savedPos = pos;
                    pos = optionsPos;
                    int optionCount = readNumber();
                    String selectedValues = "\0" + value + "\0";
                    StringBuffer stringbuffer = new StringBuffer();
                    for (; optionCount > 0; optionCount--) {
                        String optionValue = readString();
                        String optionLabel = readString();
                        boolean selected;
                        if (selectedValues.indexOf("\0" + optionValue + "\0") >= 0) {
                            selected = true;
                        } else {
                            selected = false;
                        }
                        if ((fieldFlags & 4) == 0) {
                            if (!selected) {
                                continue;
                            }
                            stringbuffer.append(optionLabel).append("\n");
                            break;
                        }
                        if (selected) {
                            stringbuffer.append("*");
                        }
                        stringbuffer.append(optionLabel).append("\n");
                    }

                    pos = savedPos;
                    value = stringbuffer.toString();
                    chars = value.toCharArray();
                    break;
                }
                if (chars != null) {
                    int clipX = gfx.getClipX();
                    int clipY = gfx.getClipY();
                    int clipWidth = gfx.getClipWidth();
                    int clipHeight = gfx.getClipHeight();
                    gfx.clipRect(nx, ny, nw, nh);
                    drawText(gfx, chars, chars.length, color, rootNode.getLoadedFont(), unscaledHeight);
                    gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            }

            case 84: { // 'T'
                int fontIndex = readByte();
                int length = readShort();
                char chars[];
                if (length > tempChars.length) {
                    chars = new char[length];
                } else {
                    chars = tempChars;
                }
                int charCount = IOUtils.decodeUTF8(icon, pos, chars, 0, length);
                pos += length;
                if (requestedImageSecondary) {
                    if (rootNode.selectionNode.textNodeWithin(tagPos)) {
                        rootNode.selectionNode.draw(gfx, offsetX, offsetY, nx, ny, baseX, baseY, tagPos, chars,
                                charCount, fontIndex, unscaledHeight);
                    }
                    if (rootNode.overlayNode.withinTextNode(tagPos)) {
                        rootNode.overlayNode.draw(gfx, offsetX, offsetY, color);
                    }
                }
                drawText(gfx, chars, charCount, color, fontIndex, unscaledHeight);
                if (formValues == null) {
                    break;
                }
                int matches[] = (int[]) formValues.get(new Integer(tagPos + 1 + 10));
                if (matches == null) {
                    break;
                }
                for (int k = 0; k < matches.length; k++) {
                    boolean current;
                    if (matches[k] == rootNode.pauseCount) {
                        current = true;
                    } else {
                        current = false;
                    }
                    int highlight = current ? 0xee66 : 0xffee66;
                    int textColor = current ? 0xffffff : 0;
                    int match[] = (int[]) findTextMatches.elementAt(matches[k]);
                    int x = nx + rescale(match[0]);
                    int y = ny + rescale(match[1]);
                    gfx.fillRect(x, y, rescale(match[2]), rescale(match[3]), highlight);
                    gfx.drawChars(chars, match[7], rootNode.name.length(), x, y + fonts[fontIndex].getTopOffset(),
                            fonts[fontIndex], textColor);
                }

                break;
            }
            }
        }
    }

    public void paintStart() {
        lastGapNextNodePos = 0;
    }

    public void paintTextNode(GraphicsAdapter gfx, int offsetX, int offsetY, int baseX, int baseY, int nodePos,
                              int fontIndex, int color, int height, char chars[], int charCount) {
        if (requestedImageSecondary) {
            if (rootNode.selectionNode.textNodeWithin(nodePos)) {
                rootNode.selectionNode.draw(gfx, offsetX, offsetY, nx, ny, baseX, baseY, nodePos, chars, charCount,
                        fontIndex, height);
            }
            if (rootNode.overlayNode.withinTextNode(nodePos)) {
                rootNode.overlayNode.draw(gfx, offsetX, offsetY, color);
            }
        }
        drawText(gfx, chars, charCount, color, fontIndex, height);
        if (formValues == null) {
            return;
        }
        int matches[] = (int[]) formValues.get(new Integer(nodePos + 1 + 10));
        if (matches == null) {
            return;
        }
        for (int k = 0; k < matches.length; k++) {
            boolean current;
            if (matches[k] == rootNode.pauseCount) {
                current = true;
            } else {
                current = false;
            }
            int highlight = current ? 0xee66 : 0xffee66;
            int textColor = current ? 0xffffff : 0;
            int match[] = (int[]) findTextMatches.elementAt(matches[k]);
            int x = nx + rescale(match[0]);
            int y = ny + rescale(match[1]);
            gfx.fillRect(x, y, rescale(match[2]), rescale(match[3]), highlight);
            gfx.drawChars(chars, match[7], rootNode.name.length(), x, y + fonts[fontIndex].getTopOffset(),
                    fonts[fontIndex], textColor);
        }
    }

    public void pasteTextFormValue() {
        if (overTextForm()) {
            String text = AndroidFont.platform.getClipboardAdapter().getText();
            document.updateFormValue(samples_height, text);
        }
    }

    public synchronized void pause() {
        // A download (15) stops its transfer; the image decoder counts the paints that pause it.
        if (classTypeField == 15) {
            linkh = 1;
            stopLastStream();
            return;
        }
        pauseCount++;
    }

    public void pauseAndStop() {
        linkh = 1;
        stop();
    }

    public void performAction(int i) {
        String text;
        switch (i) {
        default:
            break;

        case 2: // '\002'
            if (overImage()) {
                ResourceLoader resourceLoader = new ResourceLoader(this);
                resourceLoader.start();
            }
            break;

        case 3: // '\003'
            if (overTextForm()) {
                text = document.getFormValue(samples_height);
                if (textFormInputTypeIsPassword()) {
                    text = maskPassword(text);
                }
                AndroidFont.platform.getClipboardAdapter().placeText(text);
            }
            break;

        case 4: // '\004'
            if (overTextForm()) {
                text = document.getFormValue(samples_height);
                if (textFormInputTypeIsPassword()) {
                    text = maskPassword(text);
                }
                AndroidFont.platform.getClipboardAdapter().placeText(text);
                document.updateFormValue(samples_height, "");
            }
            break;

        case 5: // '\005'
            if (overTextForm()) {
                text = AndroidFont.platform.getClipboardAdapter().getText();
                document.updateFormValue(samples_height, text);
            }
            break;
        }
    }

    public void placeText(String str) {
        clipboardManager.setText(str);
    }

    public boolean platformRequest(String str) throws IOException {
        if (str != null && str.startsWith("http://") && str.indexOf("&url=rtsp://") >= 0) {
            str = str.substring(str.indexOf("rtsp://"));
        }
        Intent callIntent;
        if (str.startsWith("ptt://") && str.length() > 7) {
            str = str.substring(6);
            String s2;
            if (str.charAt(0) == 'G') {
                s2 = "motorola.intent.action.DIAL_GROUP";
            } else if (str.charAt(0) == 'N') {
                s2 = "motorola.intent.action.DIAL_PRIVATE";
            } else {
                throw new IOException("PTTTYPE not supported");
            }

            callIntent = new Intent(s2, Uri.fromParts("address", str.substring(1), null));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            callIntent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            if (str.startsWith("http:") || str.startsWith("https:")) {
                List infoList = browser.getPackageManager().queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (int i = 0; i < infoList.size(); i++) {
                    ResolveInfo info = (ResolveInfo) infoList.get(i);
                    if (!info.activityInfo.packageName.equals(browser.getPackageName())) {
                        continue;
                    }

                    callIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    break;
                }
            }
        }

        try {
            MainActivity.instance.startActivity(callIntent);
            return false;
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            throw new IOException("Scheme is not supported: " + str);
        }
    }

    public boolean pointIsWithin(int x, int y) {
        return intersects(x, y, 1, 1, getNodeX(), getNodeY(), getWidth(), getNodeHeight());
    }

    public void populateDrives() {
        String sdCardDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String driveName = sdCardDirectoryPath.indexOf("sdcard") != -1 ? "SD Card" : sdCardDirectoryPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (AndroidFont.fileSystem.getFileSystemDrive(sdCardDirectoryPath) == null) {
                AndroidFont.fileSystem.addFileSystemDrive(driveName, sdCardDirectoryPath);
            }
        }
    }

    public void previousChar() {
        if (notSet()) {
            return;
        }
        clearRowX();
        if (lastSelectItemCount == 0) {
            AndroidFont previous = currentNode.getPreviousTextNode();
            if (previous == null) {
                return;
            }
            boolean spaceBetween = currentNode.isSpaceBetween(previous);
            currentNode = previous;
            lastSelectItemCount = previous.getNodeText().length();
            if (!spaceBetween) {
                lastSelectItemCount--;
            }
        } else {
            lastSelectItemCount--;
        }
    }

    public void previousCharAtStartOfNode() {
        AndroidFont previous = currentNode.getPreviousTextNode();
        if (previous == null) {
            return;
        }
        boolean spaceBetween = currentNode.isSpaceBetween(previous);
        currentNode = previous;
        lastSelectItemCount = previous.getNodeText().length();
        if (!spaceBetween) {
            lastSelectItemCount--;
        }
    }

    public void previousRow() {
        if (notSet()) {
            return;
        }
        int rowX = getRowX();
        String s = currentNode.getNodeText();
        int j = lastSelectItemCount - 1;
        do {
            if (j < 0) {
                j = -1;
                break;
            }
            if (s.charAt(j) == '\n') {
                break;
            }
            j--;
        } while (true);
        if (j == -1) {
            AndroidFont above = currentNode.getPreviousTextNodeAbove();
            if (above == null) {
                return;
            }
            AndroidFont previous;
            for (; above.getNodeX() > rowX; above = previous) {
                previous = above.getPreviousTextNodeOnSameRow();
                if (previous == null) {
                    break;
                }
            }

            currentNode = above;
            lastSelectItemCount = 0;
            s = currentNode.getNodeText();
            for (int k = 0; k < s.length(); k++) {
                if (s.charAt(k) == '\n') {
                    lastSelectItemCount = k + 1;
                }
            }

        } else {
            lastSelectItemCount = j;
            for (; lastSelectItemCount > 0 && s.charAt(lastSelectItemCount - 1) != '\n';
                 lastSelectItemCount--) {
                ;
            }
        }
        advanceOnRowTo(rowX);
    }

    // XORs the buffer with the RC4 keystream.
    public void process(byte buffer[], int offset, int length) {
        for (int i = 0; i < length; i++) {
            actualWidth = actualWidth + 1 & 0xff;
            startingPixel = startingPixel + extraData[actualWidth] & 0xff;
            byte swap = extraData[actualWidth];
            extraData[actualWidth] = extraData[startingPixel];
            extraData[startingPixel] = swap;
            buffer[offset + i] ^= extraData[extraData[actualWidth] + extraData[startingPixel] & 0xff];
        }
    }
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

    public byte[] headerBytes;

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
                    getStreamByID(streamId).release();
                    updateFontHeader(false);
                    continue;
                case 11:
                    // The compressed payload is handed to zup; with returnAfterCompressed the
                    // caller consumes it and no stream copy takes place.
                    zup.font = this;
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
                    zup = new InflateStream(0);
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
            InflateStream stream = getStreamByID(streamId);
            int done = 0;
            int offset = 8;
            while (stream != null) {
                while (true) {
                    if (stream.lengths == null) {
                        if (!stream.aborted) {
                            // An open stream with no buffer yet is waited on for up to a second
                            // and then retried; a closed one ends delivery.
                            mutexWait(stream, 1000);
                            continue;
                        }
                        stream = null;
                    } else {
                        int min = Math.min(stream.readLen, length);
                        switch (packetType) {
                            // End-of-stream packet: the stream is finished and closed, zup may be
                            // kept in persistentZup, and no data is copied.
                            case 6:
                                stream.markDone();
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
                                System.arraycopy(this.icon, offset, stream.lengths, stream.bufPos, min);
                                // Done once the rest of the payload fits; otherwise the outer loop
                                // repeats and waits for buffer space again.
                                done = min == length ? 1 : 0;
                                stream.advance(min);
                                break;
                            case 11:
                                // Decompressed bytes are read up to the space available. advance
                                // is given the compressed bytes zup consumed, while setPendingRead
                                // below is given the decompressed count. A zero read means the payload
                                // is used up.
                                min = zup.read(stream.lengths, stream.bufPos, stream.readLen);
                                done = min == 0 ? 1 : 0;
                                stream.advance(zup.bytesRead);
                                break;
                            default:
                                break;
                        }
                        stream.setPendingRead(min);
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
            InflateStream stream = getWriteStream();
            if (stream.aborted) {
                int command = stream.bitBuf;
                // Cleared before sending so the command is not repeated on a later pass.
                stream.bitBuf = 0;
                writePacketHeader(header, 0, command, stream.bitCount, 0);
                encryptPackets(header, 0, 8);
                send(header, 8);
                // Command 7 removes the stream only after its packet has gone out.
                if (command == 7) {
                    removeStream(stream);
                }
                continue;
            }
            if (!stream.hasNoState()) {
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
        InflateStream reader = new InflateStream(stream, 0);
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
                for (int i = 0; i < multi.positions.length; i++) {
                    // Each split chunk shares offset, length, flags and data, and split chunks
                    // never count as the target.
                    addChunk(new ImageChunk(multi.positions[i], multi.format, multi.visible, multi.kind, multi.baseOffset));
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

    public int readPos;

    public int remaining;

    public int scaleMode;

    public int sourceWidth;

    public int sourceHeight;

    public int memoryUsage;

    public MiniView view;

    public AndroidFont host;

    public int readDQT() {
        if (this.remaining < 4) {
            return -2;
        }
        int length = (this.icon[this.readPos + 2] & 255) << 8 | this.icon[this.readPos + 3] & 255;
        if (this.remaining < length + 2) {
            return -2;
        } else {
            this.readPos += 4;
            this.remaining -= 4;

            length -= 2;
            while (length > 0) {
                // high nibble set means 16-bit table entries
                boolean wideEntries = (this.icon[this.readPos] & 240) != 0;
                int tableIndex = this.icon[this.readPos] & 15;
                if (tableIndex >= this.quantTables.length || length - 1 < (wideEntries ? 128 : 64)) {
                    return -1;
                }

                ++this.readPos;
                --this.remaining;
                --length;
                this.quantTables[tableIndex] = new int[64];
                int k;
                int zigzag;
                if (wideEntries) {
                    for(k = 0; k < 64; ++k) {
                        zigzag = jaypeg_zigzag[k];
                        this.quantTables[tableIndex][k] = ((this.icon[this.readPos + (zigzag << 1)] & 255) << 8 | this.icon[(zigzag << 1) + this.readPos + 1] & 255) * jaypeg_idft_const[k];
                    }

                    this.readPos += 128;
                    this.remaining -= 128;
                    length -= 128;
                } else {
                    for(k = 0; k < 64; ++k) {
                        zigzag = jaypeg_zigzag[k];
                        this.quantTables[tableIndex][k] = (this.icon[zigzag + this.readPos] & 255) * jaypeg_idft_const[k];
                    }

                    this.readPos += 64;
                    this.remaining -= 64;
                    length -= 64;
                }
            }

            return 0;
        }
    }

    public void readFully(byte[] buffer, int length) {
        System.arraycopy(this.icon, this.pos, buffer, 0, length);
        this.pos += length;
    }

    public void readHeader() {
        synchronized(this) {
            this.pos = 0;
            this.readByte();
            // The page width, which paint calls viewWidth.
            this.viewWidth = this.readPos = this.readShort();
            this.remaining = this.readNumber();
            this.readByte();
            this.readByte();
            this.readByte();
            this.readShort();
            this.samples_height = this.pos;
            this.pos = this.readShort() + this.pos;
            int extraLength = this.readShort();
            if (extraLength > 0) {
                this.headerBytes = new byte[extraLength];
                System.arraycopy(this.icon, this.pos, this.headerBytes, 0, extraLength);
                this.pos += extraLength;
            }

            this.startingPixel = this.pos;
            this.root = this.readString();
            this.imageMimeType = this.readURL();
            int flags = this.readByte();
            this.enabled = (flags & 1) != 0;
            this.scaleMode = (flags & 6) >>> 1;
            this.huffBitBufferLen = this.readByte();
            // The page width: overviewScale and entry 48 read it as cursorPos.
            this.width = this.cursorPos = this.readNumber();
            this.headerSize = this.pos;
        }
    }

    public int readHuffBits(int count) {
        if (count == 0) {
            return 0;
        } else {
            if (this.huffBitBufferLen < count) {
                this.fillHuffBitBuffer();
                if (this.huffBitBufferLen < count) {
                    return -2;
                }
            }

            int bits = this.huffBitBuffer >>> 32 - count;
            this.huffBitBuffer <<= count;
            this.huffBitBufferLen -= count;
            return bits;
        }
    }

    public int readHuffSamples(int component, short[] samples) {
        int savedRemaining = this.remaining;
        int savedBitBuffer = this.huffBitBuffer;
        int savedBitBufferLen = this.huffBitBufferLen;
        int symbol = this.decodeHuffman(this.compHTableNum[component << 1]);
        if (symbol < 0) {
            this.readPos -= savedRemaining - this.remaining;
            this.remaining = savedRemaining;
            this.huffBitBuffer = savedBitBuffer;
            this.huffBitBufferLen = savedBitBufferLen;
            return symbol;
        } else {
            int bits = this.readHuffBits(symbol);
            if (bits < 0) {
                this.readPos -= savedRemaining - this.remaining;
                this.remaining = savedRemaining;
                this.huffBitBuffer = savedBitBuffer;
                this.huffBitBufferLen = savedBitBufferLen;
                return bits;
            } else {
                samples[0] = (short)(this.extendHuffBits(symbol, bits) + this.huffCompLastDC[component]);
                int acTable = this.compHTableNum[(component << 1) + 1];

                int k = 1;
                while (k < 64) {
                    int code = this.decodeHuffman(acTable);
                    if (code < 0) {
                        this.readPos -= savedRemaining - this.remaining;
                        this.remaining = savedRemaining;
                        this.huffBitBuffer = savedBitBuffer;
                        this.huffBitBufferLen = savedBitBufferLen;
                        return code;
                    }

                    int size = code & 15;
                    int run = code >> 4;
                    if (size != 0) {
                        code = this.readHuffBits(size);
                        if (code < 0) {
                            this.readPos -= savedRemaining - this.remaining;
                            this.remaining = savedRemaining;
                            this.huffBitBuffer = savedBitBuffer;
                            this.huffBitBufferLen = savedBitBufferLen;
                            return code;
                        }

                        k += run;
                        if (k >= 64) {
                            k = 63;
                        }

                        samples[k] = (short)this.extendHuffBits(size, code);
                        ++k;
                    } else {
                        // end of block unless this is a run of 16 zeros
                        if (run != 15) {
                            this.huffCompLastDC[component] = samples[0];
                            return 0;
                        }

                        k = k + run + 1;
                    }
                }

                this.huffCompLastDC[component] = samples[0];
                return 0;
            }
        }
    }

    public int readInt() {
        this.pos += 4;
        int offset = this.pos - 4;
        return (this.icon[offset] << 24) + ((this.icon[offset + 1] & 255) << 16) + ((this.icon[offset + 2] & 255) << 8) + (this.icon[offset + 3] & 255);
    }

    public int readInt(int offset) {
        return (this.icon[offset] << 24) + ((this.icon[offset + 1] & 255) << 16) + ((this.icon[offset + 2] & 255) << 8) + (this.icon[offset + 3] & 255);
    }

    public synchronized AndroidFont readNextTextNode(int offset, int x, int y) {
        AndroidFont node = null;
        int savedPos = this.pos;
        int savedNx = this.nx;
        int savedNy = this.ny;
        this.pos = offset + 1 + 10;
        this.skipTag(84);

        while(this.pos < this.icon.length) {
            int tag = this.readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readRelativeArea();
                    x += this.nx;
                    y += this.ny;
            }

            if (tag == 84) {
                node = new AndroidFont(this, this.pos - 1 - 10, x, y, 0, 0);
                break;
            }

            this.skipTag(tag);
        }

        this.nx = savedNx;
        this.ny = savedNy;
        this.pos = savedPos;
        return node;
    }

    public int readNumber() {
        this.pos += 3;
        return this.readNumber(this.pos - 3);
    }

    public int readNumber(int offset) {
        return readNumber(this.icon, offset);
    }

    public int readNumber(DataInput input) throws IOException {
        int high = input.readUnsignedByte();
        int low = input.readUnsignedShort();
        return high << 16 | low;
    }

    public void readPlatformDataRMS(DataInputStream stream) throws IOException { }

    public synchronized AndroidFont readPreviousTextNode(int end) {
        AndroidFont node = null;
        int foundX = 0;
        int foundY = 0;
        int x = 0;
        int y = 0;
        int found = -1;
        int savedPos = this.pos;
        int savedNx = this.nx;
        int savedNy = this.ny;

        this.pos = this.headerSize;
        while(this.pos < end) {
            int tag = this.readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readRelativeArea();
                    x += this.nx;
                    y += this.ny;
                    if (tag == 84) {
                        found = this.pos - 1 - 10;
                        foundY = y;
                        foundX = x;
                    }
            }

            this.skipTag(tag);
        }

        if (found > 0) {
            node = new AndroidFont(this, found, foundX, foundY, 0, 0);
        }

        this.nx = savedNx;
        this.ny = savedNy;
        this.pos = savedPos;
        return node;
    }

    public void readRelativeArea() {
        this.nx = (short)this.readShort();
        this.ny = this.readSignedNumber();
        this.nw = this.readShort();
        this.nh = this.readNumber();
    }

    public int readShort() {
        this.pos += 2;
        return this.readShort(this.pos - 2);
    }

    public int readShort(int offset) {
        return ((this.icon[offset] & 255) << 8) + (this.icon[offset + 1] & 255);
    }

    public int readSignedNumber() {
        int value = this.readNumber();
        // sign-extend the 24-bit value
        value = value << 8 >> 8;
        return value;
    }

    public int readSignedShort() {
        return (short)this.readShort();
    }

    public String readString() {
        String s = this.readString(this.pos);
        this.skipString();
        return s;
    }

    public String readString(int offset) {
        return getUTF8String(this.icon, offset);
    }

    public synchronized AndroidFont readTextNodeAt(int x, int y) {
        int savedPos = this.pos;
        int savedNx = this.nx;
        int savedNy = this.ny;
        int rectIndex = -1;
        if (this.compHTableNum != null) {
            int bestDistance = Integer.MAX_VALUE;

            // pick the rectangle containing the point, else the nearest one
            for(int k = 0; k < this.compHTableNum.length; k += 4) {
                int rectX = this.compHTableNum[k];
                int rectY = this.getFoldedY(this.compHTableNum[k + 1]);
                int rectW = this.compHTableNum[k + 2];
                int rectH = this.compHTableNum[k + 3];
                if (intersects(x, y, 1, 1, rectX, rectY, rectW, rectH)) {
                    rectIndex = k;
                    break;
                }

                int clampedX = clamp(x, rectX, rectX + rectW - 1);
                int clampedY = clamp(y, rectY, rectY + rectH - 1);
                int dx = x - clampedX;
                int dy = y - clampedY;
                int distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    rectIndex = k;
                    bestDistance = distance;
                }
            }
        }

        int areaW = this.readPos;
        int areaH = this.remaining;
        int areaX = 0;
        int areaY = 0;
        if (rectIndex >= 0) {
            areaX = this.compHTableNum[rectIndex];
            areaY = this.getFoldedY(this.compHTableNum[rectIndex + 1]);
            areaW = this.compHTableNum[rectIndex + 2];
            areaH = this.compHTableNum[rectIndex + 3];
        }

        this.pos = this.headerSize;
        int found = -1;
        boolean inArea = false;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;
        int foundX = 0;
        int foundY = 0;
        int nodeX = 0;
        int nodeY = 0;

        while(this.pos < this.icon.length) {
            int tag = this.readByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    this.readRelativeArea();
                    nodeX += this.nx;
                    nodeY += this.ny;
            }

            if (tag == 84) {
                int foldedY = this.getFoldedY(nodeY);
                int nodeW = this.nw;
                int nodeH = this.nh;
                int dx;
                int dy;
                if (x < nodeX) {
                    dx = nodeX - x;
                } else if (x >= nodeX + nodeW) {
                    dx = x - nodeX - nodeW + 1;
                } else {
                    dx = 0;
                }

                if (y < foldedY) {
                    dy = foldedY - y;
                } else if (y >= foldedY + nodeH) {
                    dy = y - foldedY - nodeH + 1;
                } else {
                    dy = 0;
                }

                if (dx == 0 && dy == 0) {
                    found = this.pos - 10 - 1;
                    foundX = nodeX;
                    foundY = nodeY;
                    break;
                }

                boolean intersectsArea = intersects(areaX, areaY, areaW, areaH, nodeX, foldedY, nodeW, nodeH);
                boolean closer = dy < bestDy || dy == bestDy && dx < bestDx;
                if (!inArea && (intersectsArea || closer) || inArea && intersectsArea && closer) {
                    found = this.pos - 10 - 1;
                    foundY = nodeY;
                    foundX = nodeX;
                    inArea = intersectsArea;
                    bestDy = dy;
                    bestDx = dx;
                }
            }

            this.skipTag(tag);
        }

        this.nx = savedNx;
        this.ny = savedNy;
        this.pos = savedPos;
        AndroidFont node = null;
        if (found > 0) {
            node = new AndroidFont(this, found, foundX, foundY, 0, 0);
        }

        return node;
    }

    public Object[] readTitleURLAndFaviconForSavedPage(int index) {
        String fileName = stripPath(fileSystem.getOpenURLForSavedPage(index));
        DataInputStream stream = null;
        Object[] result = null;

        try {
            stream = new DataInputStream(appContext.openFileInput(fileName));
            // saved page file signature and format version
            if (stream.readInt() == 47404304) {
                performExactSkip(stream, 3);
                if (stream.read() == 15) {
                    performExactSkip(stream, 10);
                    String title = stream.readUTF();
                    short faviconLength = stream.readShort();
                    byte[] favicon = new byte[faviconLength];
                    stream.readFully(favicon, 0, faviconLength);
                    if (faviconLength == 0) {
                        favicon = null;
                    }

                    String url = stream.readUTF();
                    String suffix = stream.readUTF();
                    if (suffix != null && suffix.length() > 0 && suffix.charAt(0) == 0) {
                        url = url + suffix.substring(1, suffix.length());
                    }

                    result = new Object[3];
                    result[0] = title;
                    result[1] = url;
                    result[2] = favicon;
                }
            }
        } catch (Throwable e) {
            closeInputStream(stream);
            return null;
        }

        closeInputStream(stream);
        return result;
    }

    public String readURL() {
        String url = this.readString();
        // a leading NUL marks a URL relative to the document root
        if (url != null && url.length() > 0 && url.charAt(0) == 0) {
            url = this.root + url.substring(1, url.length());
        }

        return url;
    }

    public void registerDriveListener() { }

    public void remove(int index, boolean removeScaled, boolean removeUnscaled) {
        if (removeScaled && this.scaled[index] != null) {
            this.memoryUsage -= this.scaled[index].getWidth() * this.scaled[index].getHeight();
            this.scaled[index] = null;
        }

        if (removeUnscaled && this.unscaled[index] != null) {
            this.memoryUsage -= this.unscaled[index].getWidth() * this.unscaled[index].getHeight();
            this.unscaled[index] = null;
        }

    }

    public void removeDriveEventCallback(int callback) {
        int count = 0;

        for(int k = 0; k < this.compQTableNum.length; ++k) {
            this.compQTableNum[count] = this.compQTableNum[k];
            if (this.compQTableNum[count] != callback) {
                ++count;
            }
        }

        int[] kept = new int[count];

        for(int k = 0; k < count; ++k) {
            kept[k] = this.compQTableNum[k];
        }

        this.compQTableNum = kept;
    }

    public synchronized void removeStream(int id) {
        this.removeStream(this.getStreamByID(id));
    }

    public synchronized void removeStream(InflateStream stream) {
        if (stream != null) {
            this.files.removeElement(stream);
        }
    }

    public void repaint() {
        this.miniView.markAllDirty();
    }

    public void repaint(int x, int y, int w, int h) {
        if (this.classTypeField != 11) {
            this.repaintCached(x, y, w, h);
        } else {
            this.repaintDirect(x, y, w, h);
        }
    }

    public synchronized void repaintCached(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            if (x + w > 0 && y + h > 0 && x < platform.getWidth() && y < platform.getHeight()) {
                // grow the pending repaint area to cover the new one
                if (repaintWidth > 0) {
                    int end = repaintX + repaintWidth;
                    repaintX = Math.min(repaintX, x);
                    repaintWidth = Math.max(x + w, end) - repaintX;
                    end = repaintY + repaintHeight;
                    repaintY = Math.min(repaintY, y);
                    repaintHeight = Math.max(y + h, end) - repaintY;
                } else {
                    repaintX = x;
                    repaintY = y;
                    repaintWidth = w;
                    repaintHeight = h;
                }

            }
        }
    }

    public final void repaintDirect(int x, int y, int w, int h) {
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int width = Math.min(x + w, MiniView.getViewWidth()) - left;
        int height = Math.min(y + h, MiniView.getViewHeight()) - top;
        this.miniView.markDirty(left, top, width, height);
    }

    public synchronized void repaintUndecodedImages() {
        imageDecoder.setDocument(this);
    }

    public void requestImage(int returnKeyType, int selectionWidth, int readPos, int sourceWidth, int paddingTop, int sourceHeight, int remaining, boolean requestedImageSecondary) {
        this.requestedImage = true;
        this.returnKeyType = returnKeyType;
        this.scaleMode = selectionWidth;
        this.readPos = readPos;
        this.sourceWidth = sourceWidth;
        this.paddingTop = paddingTop;
        this.remaining = remaining;
        this.sourceHeight = sourceHeight;
        this.requestedImageSecondary = requestedImageSecondary;
    }

    public void requestImageDecode() {
        if (!this.findImageRequests() && this.curComponent > 0) {
            this.host.lockVM();
            this.pushInvalidatedArea();
            instance.dispatchWaitUnlockEntry(this.getListener(), 52);
        }
    }

    // From page units to the paint width that paint keeps in cachedHeight, and back.
    public int rescale(int value) {
        return ((value + 1) * this.cachedHeight - 1) / this.readPos;
    }

    public int rescaleInverse(int value) {
        return this.readPos * value / this.cachedHeight;
    }

    public int rescaleToOverview(int value) {
        return ((value + 1) * this.host.getBrowserWidth() - 1) / this.readPos;
    }

    public void rescaleTranslate(int dx, int dy) {
        this.nw = this.rescale(this.nx + this.nw);
        this.nh = this.rescale(this.ny + this.nh);
        this.nx = this.rescale(this.nx);
        this.ny = this.rescale(this.ny);
        this.nw -= this.nx;
        this.nh -= this.ny;
        this.nx += dx;
        this.ny += dy;
    }

    public void reset() {
        this.ry = 0;
        this.thumbnail = 0;

        for(int k = 0; k < this.temp.length; ++k) {
            this.temp[k] = 0;
        }

        this.pos = 0;

        int k;
        for(k = 0; k < this.compQTableNum.length; ++k) {
            this.compQTableNum[k] = 0;
        }

        this.lastSelectItemCount = 1779033703;
        this.linkh = -1150833019;
        this.linkw = 1013904242;
        this.linky = -1521486534;
        this.linkx = 1359893119;
        this.nextLinkCandidate = -1694144372;
        this.vmRef = 528734635;
        this.BLOCK_SIZE = 1541459225;
    }

    public void resetHuffman() {
        for(int k = 0; k < 3; ++k) {
            this.huffCompLastDC[k] = 0;
        }

        this.huffBitBuffer = 0;
        this.huffBitBufferLen = 0;
    }

    public synchronized void resume() {
        // A download that is not running starts again, at its file's size (linkh 4).
        if (classTypeField == 15) {
            if (linkh != 4) {
                linkh = 4;
                start();
            }
            return;
        }
        --this.pauseCount;
        if (this.pauseCount == 0 && this.enabled) {
            this.notify();
        }

    }

    public void resumeAtStart() {
        this.linkh = 4;
        this.start();
    }

    public boolean rm(String path) {
        path = stripPrefix(path);
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public boolean deleteFileViaBrowser(String path) {
        return this.host.rm(path);
    }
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
/**
 * One type plays several roles at once (font, file, connection, VM callback, thread body), so
 * which fields matter depends on the role an instance was created for.
 */

    public FontAdapter               textFont;

    public int                       boxY;

    public int                       boxWidth;

    public int                       boxHeight;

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
        // lastGapNextNodePos 10, paddingLeft 4 and width 100 the call gets 14 and 96.
        if (textbox instanceof EditView) {
            ((EditView) textbox).setBounds(
                    lastGapNextNodePos + paddingLeft, y
                    + paddingTop, width - paddingLeft, height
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
        editView.setBounds(height + width, paddingTop
                + y, paddingLeft - width, lastGapNextNodePos - y);
        // textFont must be an AndroidFont here, or the cast throws.
        editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((AndroidFont) textFont).getSize());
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
     * Loops forever on a decode request; any error only drops the document, so the thread keeps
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
                decodingDocument.requestImageDecode();
                if (requestedImage) {
                    // The request as requestImage keeps it: key, data offset, scale, the size
                    // asked (width, height) and the position (x, y).
                    decodingDocument
                            .asyncDecodeImage(
                                    returnKeyType, scaleMode,
                                    readPos, sourceHeight, remaining,
                                    sourceWidth, paddingTop,
                                    requestedImageSecondary);
                    continue;
                }
                // Without a decode request the document is dropped before waiting again.
                decodingDocument = null;
            } catch (Throwable t) {
                decodingDocument = null;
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
                if (!MiniView.isRedrawPending()) {
                    mutexWait(this, 0);
                }
                MiniView.clearRedrawPending();
                x = MiniView.getDirtyX();
                y = MiniView.getDirtyY();
                w = MiniView.getDirtyWidth();
                h = MiniView.getDirtyHeight();
                MiniView.setDirtyWidth(0);
            }

            final int w1 = miniView.getWidth();
            final int h1 = miniView.getHeight();
            // A view with no size yet has nothing to draw on, so the pass is skipped.
            if (w1 <= 0 || h1 <= 0) {
                continue;
            }
            final Canvas c = MiniView.holderOf(miniView).lockCanvas();
            // lockCanvas can return null when the surface is not ready; the region was already
            // consumed, so this pass is dropped.
            if (c == null) continue;

            // The offscreen image, graphics, pixel buffer and bitmap are all discarded and rebuilt
            // whenever the view size differs from the buffer size, and a full-surface repaint
            // region is recorded.
            if (MiniView.getImage() == null
                    || MiniView.getImage().getWidth() != w1
                    || MiniView.getImage().getHeight() != h1) {
                if (MiniView.getImage() != null) {
                    MiniView.getImage().dispose();
                }
                MiniView.setImage((AndroidImage) null);
                MiniView.setGraphics((AndroidGraphics) null);
                MiniView.setBuffer((ByteBuffer) null);
                MiniView.setBitmap((Bitmap) null);
                MiniView.resetDirtyX();
                MiniView.resetDirtyY();
                MiniView.setDirtyWidth(w1);
                MiniView.setDirtyHeight(h1);
                MiniView
                        .setImage((AndroidImage) createImage(
                                w1, h1));
            }
            if (MiniView.getGraphics() == null) {
                MiniView.setGraphics(new AndroidGraphics(MiniView
                        .getImage()));
            }

            // Only the snapshotted region is repainted into the buffer, but the whole bitmap is
            // posted afterwards.
            MiniView.getGraphics().setClip(x, y, w, h);
            MainActivity.display.paint(MiniView.getGraphics());
            // The image's pixels are copied into a reusable ByteBuffer and then into an RGB_565
            // bitmap, which is created once per buffer size.
            MiniView.setBuffer(MiniView.getImage().updateBuffer(
                    MiniView.getBuffer()));
            if (MiniView.getBitmap() == null) {
                MiniView.setBitmap(Bitmap.createBitmap(w1, h1,
                        Bitmap.Config.RGB_565));
            }
            MiniView.getBitmap().copyPixelsFromBuffer(
                    MiniView.getBuffer());
            c.drawBitmap(MiniView.getBitmap(), 0.0F, 0.0F, null);
            MiniView.holderOf(miniView).unlockCanvasAndPost(c);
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
                // The page's content loads it, as load does for a page from the server.
                decodingDocument.loadFromFS(string);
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
            // Whether the boot resource is to be fetched (-278) is known before the program runs.
            checkResourceAvailability();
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
                            platform.scheduleEvent();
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
                    // width and height (entry 41), the rotation (entry 35) and the repaint event
                    // (entry 37), and waiters on this monitor are notified.
                    if (notifySizeChanged) {
                        int width = platform.getWidth();
                        int height = platform.getHeight();
                        updateBreamMaxImageUsage(width, height);
                        vm.ipush(breamMaxImageUsage);
                        vm.invokeEntry(0, 34);
                        vm.ipush(width);
                        vm.ipush(height);
                        vm.invokeEntry(0, 41);
                        vm.ipush(platform.getCurrentScreenRotation() ? 1 : 0);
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
                .setFullScreen(requestedImageSecondary);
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
                        InflateStream code = getWriteStream();
                        // An aborted stream gets an 8-byte header built from bitBuf (packet type,
                        // then reset to 0) and bitCount, encrypted and sent; type 7 also removes
                        // the stream.
                        if (code.aborted) {
                            int packetType = code.bitBuf;
                            code.bitBuf = 0;
                            writePacketHeader(bs, 0, packetType,
                                    code.bitCount, 0);
                            encryptPackets(bs, 0, 8);
                            send(bs, 8);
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

                InflateStream stream = getWriteStream();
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
            AndroidFont downloadFile = null;
            OutputStream outputStream = null;
            try {
                try {
                    downloadFile = fileSystem
                            .getFile(
                                    imageMimeType,
                                    !enableAggressiveCaching, 3);
                    // Only the first call asks getFile with a true second argument; afterwards
                    // imageMimeType holds the file's URL.
                    enableAggressiveCaching = true;
                    imageMimeType = downloadFile.getURL();
                    int offset = 0;
                    linky = offset;
                    if (linkh == 4) {
                        linky = (int) downloadFile
                                .fileSize();
                        offset = linky;
                        updateStatus();
                    }
                    outputStream = downloadFile
                            .openOutputStream(offset);
                    stopLastStream();
                    // The request is described by slots 29, 37 and 53 of these 81-slot arrays: 2,
                    // the resume offset, and lastSelectValue.
                    Object[] requestObjects = new Object[81];
                    int[] requestInts = new int[81];
                    requestInts[29] = 2;
                    requestInts[37] = offset;
                    requestObjects[53] = lastSelectValue;
                    ensureEntropy();
                    lastStream = open(requestObjects,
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
                        stopLastStream();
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
                if (downloadFile != null) {
                    downloadFile.close();
                }
                stopLastStream();
                // A final linkh of 2 removes the partial file after the streams are closed.
                if (linkh == 2) {
                    deleteFile();
                }
            }
        } catch (Throwable t) {
            throw InflateStream.rethrow(t);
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
            URLEditView.suppressNextTextChange(this.urlEditView);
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
                // MODE_PRIVATE replaces an existing file.
                dos = new DataOutputStream(appContext
                        .openFileOutput(name, Context.MODE_PRIVATE));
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
/*
 * Bundles several roles behind one type: scaling ARGB pixel arrays with fixed borders,
 * point-sampling decoded 8-pixel block rows into a smaller output image, placing a caret and
 * selection over linked text nodes, streaming queued upload files as encrypted packets,
 * registering the app as the default browser, and deriving text sizes and cache budgets. Static
 * fields hold process-wide state shared by every instance: the BreamVM, the text sizes and the
 * loaded and locked flags. Instances point at one another through fields such as selection,
 * cursor, start, end, serverWriteKey and clientWriteKey, and most methods just delegate to those.
 * Threads waiting on an instance's monitor are woken by scheduleEvent, sendEntropyNeededEvent and
 * setDocument.
 */
/**
 * Implements many callback interfaces so that one instance can be handed to each subsystem that
 * needs one of them.
 */

    public byte[] seedDigest;

    public int loaderProgress;

    public int mcuRows;

    public int rowLimit;

    public int rowStride;

    /**
     * The files chosen for upload: setFileForUpload fills it on serverWriteKey with display name
     * to {path, Integer length}. setAutoCompleteValues fills the pending values, pendingFormValues.
     */
    public Hashtable uploadFiles;

    public AndroidFont cursor;

    /**
     * Scales an image while keeping the given left, top, right and bottom borders unscaled.
     * A negative target width keeps the aspect ratio of the source.
     */
    public int[] scaleImageRaw(int[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int left, int top,
            int right, int bottom, int mode, boolean hasAlpha) {
        // Keeps the aspect ratio: a 100x50 source scaled to height 20 gets width 100*20/50 = 40.
        // The max keeps at least one column when the division rounds down to 0.
        if (dstWidth < 0) {
            dstWidth = Math.max(1, srcWidth * dstHeight / srcHeight);
        }
        // scaleSubImageRaw only tells mode 1 (bilinear) apart from everything else, so mode 2 is
        // folded into it.
        if (mode == 2) {
            mode = 1;
        }
        // left+right must not exceed either width and top+bottom must not exceed either height, or
        // the region sizes below go negative.
        int[] dst = new int[dstWidth * dstHeight];
        // The top and bottom edge strips keep their height and only stretch horizontally, the left
        // and right strips only stretch vertically, and the centre scales both ways.
        scaleSubImageRaw(src, left, 0, srcWidth - left - right, top, srcWidth, dst, left, 0, dstWidth - left - right, top, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, left, top, srcWidth - left - right, srcHeight - top - bottom, srcWidth, dst, left, top, dstWidth - left - right, dstHeight - top - bottom, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, left, srcHeight - bottom, srcWidth - left - right, bottom, srcWidth, dst, left, dstHeight - bottom, dstWidth - left - right, bottom, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, 0, top, left, srcHeight - top - bottom, srcWidth, dst, 0, top, left, dstHeight - top - bottom, dstWidth, mode, hasAlpha);
        scaleSubImageRaw(src, srcWidth - right, top, right, srcHeight - top - bottom, srcWidth, dst, dstWidth - right, top, right, dstHeight - top - bottom, dstWidth, mode, hasAlpha);
        // The four corners are copied unscaled. They do not overlap the scaled regions, so the
        // order of these calls does not matter.
        copyImageArea(src, 0, 0, srcWidth, dst, 0, 0, dstWidth, left, top);
        copyImageArea(src, 0, srcHeight - bottom, srcWidth, dst, 0, dstHeight - bottom, dstWidth, left, bottom);
        copyImageArea(src, srcWidth - right, 0, srcWidth, dst, dstWidth - right, 0, dstWidth, right, top);
        copyImageArea(src, srcWidth - right, srcHeight - bottom, srcWidth, dst, dstWidth - right, dstHeight - bottom, dstWidth, right, bottom);
        return dst;
    }

    public void scaleMCUPixels() {
        // startingPixel is a linear index into the full-size image, split here into column and
        // row, then shifted into output coordinates.
        int logicalX = startingPixel % width;
        int logicalY = startingPixel / width;
        int outputX = logicalX >> scaleShift;
        int outputY = logicalY >> scaleShift;
        int dstIndex = outputX + rowStride * outputY;
        int srcIndex = 0;
        // Each block row covers 8 source lines. With mcuRows 2 and scaleShift 1 that gives 16 >> 1
        // = 8 output rows, cut short at rowLimit so the last block row cannot write past the
        // image.
        for (int row = 0; row < mcuRows << 3 >> scaleShift && row + outputY < rowLimit; row++) {
            for (int col = 0; col < actualWidth >> scaleShift; col++) {
                // Point sampling: output column col takes source column col << scaleShift, with no
                // averaging of the pixels it skips.
                imageData[dstIndex + col] = intHeaders[(col << scaleShift) + srcIndex];
            }
            dstIndex += rowStride;
            // The source row stride is lastGapNextNodePos*8 ints. Shifting by scaleShift skips the
            // source rows that are dropped.
            srcIndex += lastGapNextNodePos << 3 << scaleShift;
        }
    }

    public void scaleSubImageRaw(int[] src, int srcX, int srcY, int srcWidth, int srcHeight, int srcStride, int[] dst,
            int dstX, int dstY, int dstWidth, int dstHeight, int dstStride, int mode, boolean hasAlpha) {
        // Any zero-sized source or destination makes the call a no-op, which lets scaleImageRaw
        // pass empty borders.
        if (srcWidth != 0 && srcHeight != 0 && dstWidth != 0 && dstHeight != 0) {
            if (srcWidth == dstWidth && srcHeight == dstHeight) {
                copyImageArea(src, srcX, srcY, srcStride, dst, dstX, dstY, dstStride, srcWidth, srcHeight);
            } else {
                int srcOffset = srcY * srcStride + srcX;
                int dstOffset = dstY * dstStride + dstX;
                // Needs dstHeight >= 2 so the divisions by dstHeight - 1 below are never by zero.
                if (srcHeight == 2 && dstHeight >= 2 && srcWidth == dstWidth) {
                    // Two source rows stretched vertically: linear gradient per column
                    int srcEnd = srcOffset + srcWidth;
                    while (srcOffset < srcEnd) {
                        int topPixel = src[srcOffset];
                        int bottomPixel = src[srcOffset + srcStride];
                        // Each channel is moved to bits 16-23 so the low 16 bits hold the fraction
                        // of the step. Red going from 0 to 255 over 4 rows steps by (255<<16)/3 =
                        // 85<<16, giving 0, 85, 170, 255.
                        int alpha = topPixel >> 8 & 0xff0000;
                        int red = 0xff0000 & topPixel;
                        int green = topPixel << 8 & 0xff0000;
                        int blue = topPixel << 16 & 0xff0000;
                        int alphaStep = ((bottomPixel >> 8 & 0xff0000) - alpha) / (dstHeight - 1);
                        int redStep = ((0xff0000 & bottomPixel) - red) / (dstHeight - 1);
                        int greenStep = ((bottomPixel << 8 & 0xff0000) - green) / (dstHeight - 1);
                        int blueStep = ((bottomPixel << 16 & 0xff0000) - blue) / (dstHeight - 1);
                        int dstIndex = dstOffset;
                        int row = 0;
                        while (row < dstHeight) {
                            // Each channel is masked back to 8 bits and repacked as ARGB, dropping
                            // the fraction bits.
                            dst[dstIndex] = (0xff0000 & alpha) << 8 | 0xff0000 & red | (0xff0000 & green) >> 8 | blue >> 16;
                            alpha += alphaStep;
                            red += redStep;
                            green += greenStep;
                            blue += blueStep;
                            row++;
                            dstIndex += dstStride;
                        }
                        srcOffset++;
                        dstOffset++;
                    }
                } else {
                    // 8.8 fixed point steps; bilinear filtering only when not shrinking more than 2x
                    int stepX = (srcWidth << 8) / dstWidth;
                    int stepY = (srcHeight << 8) / dstHeight;
                    // A step above 512 means shrinking by more than 2x. Bilinear blending of only
                    // four neighbours would then skip source pixels, so nearest sampling is used
                    // instead.
                    int filter = stepX <= 512 && stepY <= 512 ? mode : 0;
                    for (int y = 0; y < dstHeight; y++) {
                        // The clamp keeps rounding from indexing past the last source row. fracY
                        // is the 0-255 distance below srcRow.
                        int srcRow = Math.min(y * stepY >> 8, srcHeight - 1);
                        int fracY = y * stepY - (srcRow << 8);
                        for (int x = 0; x < dstWidth; x++) {
                            int srcCol = Math.min(x * stepX >> 8, srcWidth - 1);
                            int dstIndex = dstStride * y + dstOffset + x;
                            if (filter == 1) {
                                int fracX = x * stepX - (srcCol << 8);
                                // The neighbours are clamped at the right and bottom edges, so the
                                // last column and row blend with themselves.
                                int nextCol = Math.min(srcCol + 1, srcWidth - 1);
                                int nextRow = Math.min(srcRow + 1, srcHeight - 1);
                                int p00 = src[srcStride * srcRow + srcOffset + srcCol];
                                int p10 = src[srcStride * srcRow + srcOffset + nextCol];
                                int p01 = src[srcCol + (srcStride * nextRow + srcOffset)];
                                int p11 = src[nextCol + (nextRow * srcStride + srcOffset)];
                                // The four weights sum to 256*256 = 65536, so dividing gives a
                                // weighted average per channel. At fracX = fracY = 128 each weight
                                // is 16384, a plain mean of the four pixels. Alpha is read with
                                // >>> so it is not sign-extended.
                                int upperChannels = (hasAlpha
                                        ? ((p00 >>> 24) * (256 - fracX) * (256 - fracY) + (p10 >>> 24) * fracX * (256 - fracY)
                                        + (p01 >>> 24) * (256 - fracX) * fracY + (p11 >>> 24) * fracX * fracY) / 65536 << 24 : 0)
                                        + (((p00 >> 16 & 0xff) * (256 - fracX) * (256 - fracY)
                                        + (p10 >> 16 & 0xff) * fracX * (256 - fracY)
                                        + (p01 >> 16 & 0xff) * (256 - fracX) * fracY + (p11 >> 16 & 0xff) * fracX * fracY)
                                        / 65536 << 16) + (((p00 >> 8 & 0xff) * (256 - fracX) * (256 - fracY)
                                        + (p10 >> 8 & 0xff) * fracX * (256 - fracY) + (p01 >> 8 & 0xff) * (256 - fracX) * fracY
                                        + (p11 >> 8 & 0xff) * fracX * fracY) / 65536 << 8);
                                dst[dstIndex] = ((p01 & 0xff) * (256 - fracX) * fracY
                                        + ((p00 & 0xff) * (256 - fracX) * (256 - fracY) + (p10 & 0xff) * fracX * (256 - fracY))
                                        + fracX * (p11 & 0xff) * fracY) / 65536 + upperChannels;
                            } else {
                                dst[dstIndex] = src[srcCol + (srcStride * srcRow + srcOffset)];
                            }
                            // Without alpha, every written pixel is forced opaque, which also
                            // covers the zero alpha left by the bilinear branch.
                            if (!hasAlpha) {
                                dst[dstIndex] |= 0xff000000;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized because notifyAll needs this object's monitor.
     */
    public synchronized void scheduleEvent() {
        if (!locked) {
            notifyAll();
        }
    }

    public boolean isEventScheduled() {
        return false;
    }

    /**
     * Closes codeStream and raises requestedImage.
     */
    public void scheduleReconnect() throws IOException {
        codeStream.close();
        requestedImage = true;
    }

    public synchronized void selectionClear() {
        selection.clear();
    }

    public synchronized void selectionCopy() {
        selection.copy();
    }

    /**
     * Enabling collapses the selection to the caret: the cursor moves to (x, y) first, then start
     * and end both take its position.
     */
    public synchronized void selectionEnable(boolean enable, int x, int y) {
        selection.setEnabled(enable);
        if (enable) {
            cursor.setPosition(x, y);
            selection.setStart(cursor.getPosition());
            selection.setEnd(cursor.getPosition());
        }
    }

    public synchronized String selectionGetText() {
        return selection.getText();
    }

    public synchronized boolean selectionHasText() {
        return selection.hasText();
    }

    /**
     * The caret follows whichever end was moved last. Synchronized so selection and cursor change
     * together.
     */
    public synchronized void selectionSetEnd(int x, int y) {
        selection.setEnd(x, y);
        cursor.setPosition(selection.getEnd());
    }

    public synchronized void selectionSetStart(int x, int y) {
        selection.setStart(x, y);
        cursor.setPosition(selection.getStart());
    }

    /**
     * Sends only the first length bytes. Flushing happens only when isSocketConnection reports
     * true; otherwise bytes may stay buffered in dos.
     */
    public void send(byte[] data, int length) throws IOException {
        dos.write(data, 0, length);
        if (isSocketConnection()) {
            dos.flush();
        }
        lastWriteActivity = System.currentTimeMillis();
    }

    /**
     * Flags that new entropy is needed and wakes the waiting thread.
     */
    public synchronized void sendEntropyNeededEvent() {
        // Before loaded the request is dropped. While locked the flag is still set, so a thread
        // that wakes later still sees it.
        if (loaded) {
            sendEntropyNeededEvent = true;
            if (!locked) {
                notifyAll();
            }
        }
    }

    public void sendPayload(InflateStream channel) throws IOException {
        if (channel != null) {
            Hashtable files = channel.takeAttributes(true);
            if (files != null) {
                // Upload runs at minimum thread priority; the finally block restores the caller's
                // priority even if sending fails.
                int pt = Thread.currentThread().getPriority();
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                // The buffer holds an 8-byte packet header plus a 4096-byte chunk, the largest
                // read below.
                BitOutputStream bo = new BitOutputStream(8 + 4096);
                DataOutputStream dos = new DataOutputStream(bo);
                // The opening packet body is 7 bytes: one byte, a short and an int, sent together
                // with its header as 8 + 7 bytes.
                writePacketHeader(bo, 22, channel.bitCount, 7);
                dos.write(1);
                dos.writeShort(9);
                dos.writeInt(getPayloadSize(files) - 7);
                encryptPackets(bo.getBuffer(), 0, 8 + 7);
                send(bo.getBuffer(), 8 + 7);
                // Resetting the count lets the same buffer be reused for the next packet.
                bo.setCount(0);
                InputStream fi = null;
                try {
                    Enumeration ek = files.keys();
                    fi = null;
                    while (ek.hasMoreElements()) {
                        String name = (String) ek.nextElement();
                        Object[] info = (Object[]) files.get(name);
                        int nameSize = getUTF8Size(name);
                        // The 8 covers the two 2-byte length prefixes written by writeUTF and the
                        // 4-byte size int.
                        int packetSize = getUTF8Size((String) info[0]) + nameSize + 8;
                        writePacketHeader(bo, 22, channel.bitCount, packetSize);
                        dos.writeUTF(name);
                        dos.writeUTF((String) info[0]);
                        int byteArraySize = ((Integer) info[1]).intValue();
                        dos.writeInt(byteArraySize);
                        encryptPackets(bo.getBuffer(), 0, packetSize + 8);
                        send(bo.getBuffer(), packetSize + 8);
                        bo.setCount(0);
                        fi = fileSystem.getFile((String) info[0], false, 1).openInputStream();
                        // File bytes are read straight into the stream's buffer at offset 8,
                        // leaving room for the header written in place before each chunk.
                        byte[] b = bo.getBuffer();
                        int sent = 0;
                        // Stops on abort before each read, at end of file, or once the size
                        // recorded by setFileForUpload has been sent.
                        while (!channel.aborted) {
                            int read = fi.read(b, 8, 4096);
                            if (read < 0 || sent >= byteArraySize) {
                                break;
                            }
                            sent += read;
                            writePacketHeader(b, 0, 22, channel.bitCount, read);
                            encryptPackets(b, 0, read + 8);
                            read += 8;
                            send(b, read);
                        }
                        closeInputStream(fi);
                    }
                } finally {
                    // Closes whatever stream was open if a read, encrypt or send call threw.
                    closeInputStream(fi);
                    Thread.currentThread().setPriority(pt);
                }
            }
        }
    }

    public void set(int i, int j) {
        AndroidFont font = null;
        // The node that already holds the caret is tried first; otherwise serverWriteKey looks up
        // the text node at the point. When neither finds one, the position is left unchanged.
        if (clientWriteKey != null && clientWriteKey.pointIsWithin(i, j)) {
            font = clientWriteKey;
        }
        if (font == null) {
            font = serverWriteKey.readTextNodeAt(i, j);
            if (font == null) {
                return;
            }
        }
        clearRowX();
        clientWriteKey = font;
        lastSelectItemCount = 0;
        int bestDistance = Integer.MAX_VALUE;
        while (true) {
            int nodeX = font.getX();
            int y = font.getY();
            int fontId = font.getFont();
            int fontHeight = getFontHeight(fontId);
            char[] chars = font.getChars();
            int x = nodeX;
            int lineStart = 0;
            // Find the character whose position is nearest to the point
            for (int index = 0; index < chars.length; index++) {
                // Widths are measured from lineStart, so each line of a multi-line node starts
                // again at nodeX.
                int nextX = getCharsWidth(fontId, chars, lineStart, index + 1 - lineStart) + nodeX;
                int dx = x - i;
                // The distance is taken from each character's left edge at the vertical middle of
                // its line, squared to avoid a square root.
                int dy = (fontHeight >> 1) + y - j;
                int distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    clientWriteKey = font;
                    lastSelectItemCount = index;
                    // When the nearest character is the node's last one and the point lies past
                    // its horizontal middle, the caret goes after the node via nextCharAtEndOfNode
                    // and this node is no longer scanned.
                    if (lastSelectItemCount == chars.length - 1 && i > x + (nextX - x >> 1)) {
                        nextCharAtEndOfNode();
                        break;
                    }
                }
                if (chars[index] == '\n') {
                    lineStart = index + 1;
                    x = nodeX;
                    y += fontHeight;
                    continue;
                }
                x = nextX;
            }
            font = font.getNextTextNode();
            // Only following nodes that intersect the node holding the best match so far are
            // searched.
            if (font == null || !clientWriteKey.intersects(font)) {
                return;
            }
        }
    }

    /**
     * Copies another position: its node references, character index and linkh.
     */
    public void set(AndroidFont font) {
        serverWriteKey = font.serverWriteKey;
        clientWriteKey = font.clientWriteKey;
        lastSelectItemCount = font.lastSelectItemCount;
        linkh = font.linkh;
    }

    public void setAsDefaultBrowser(boolean enable) {
        if (enable) {
            PackageManager packageManager = browser.getPackageManager();
            // The same registration is done separately for each scheme.
            String[] schemes = {"http:", "https:"};
            int schemeIndex = 0;
            while (schemeIndex < schemes.length) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(schemes[schemeIndex]));
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.addCategory("android.intent.category.DEFAULT");
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                ComponentName[] names = new ComponentName[list.size()];
                int ownIndex = -1;
                int count = 0;
                for (ResolveInfo info : list) {
                    // Finds this app among the activities that handle the scheme; if it appears
                    // more than once, the last match wins.
                    if (browser.getPackageName().equals(info.activityInfo.packageName)) {
                        ownIndex = count;
                    }
                    names[count] = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    count++;
                }
                if (ownIndex > -1) {
                    IntentFilter filter = new IntentFilter(intent.getAction());
                    for (String category : intent.getCategories()) {
                        filter.addCategory(category);
                    }
                    filter.addDataScheme(intent.getScheme());
                    filter.setPriority(1000);
                    // Every matching activity is passed as the set this preference replaces, with
                    // this app's activity as the chosen one.
                    packageManager.addPreferredActivity(filter, 2097152, names, names[ownIndex]);
                    schemeIndex++;
                    continue;
                }
                System.out.println("Couldn't register sample app as default browser since the activity couldn't be found");
                schemeIndex++;
            }
        } else {
            // Disabling clears every preferred activity of this package, not only the browser
            // ones.
            browser.getPackageManager().clearPackagePreferredActivities(browser.getPackageName());
        }
    }

    public void setAutoCompleteValues(int array) {
        int nativeArraySize = vm.getNativeArraySize(array);
        // loadNativeArray fills the static BreamVM.nativeArrayBuffer that the loop reads.
        vm.loadNativeArray(array, nativeArraySize);
        // The array holds key/value string pairs
        for (int index = 0; index < nativeArraySize; index += 2) {
            // Elements are handle pairs read as key then value strings; a repeated key overwrites
            // the earlier value.
            pendingFormValues.put(vm.loadString(BreamVM.nativeArrayBuffer[index]), vm.loadString(BreamVM.nativeArrayBuffer[index + 1]));
        }
    }

    public void setBreamVM() {
        vm = new BreamVM(this);
    }

    public synchronized void setDocument(AndroidFont font) {
        document = font;
        enabled = true;
        // Only one waiting thread is woken, and only when no paint has paused decoding.
        if (pauseCount == 0) {
            notify();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The start, end and caret methods forward to the positions held in start and end, whose set
     * methods place them.
     */
    public void setEnd(int i, int j) {
        end.set(i, j);
    }

    public void setEnd(AndroidFont t) {
        end.set(t);
    }

    public void setExitStatus(boolean exitStatus) {
        requestedImageSecondary = true;
    }

    public void setFileForUpload(String fileName, String displayName) {
        // Creates the table on first use on serverWriteKey, which sendPayload later reads through
        // its channel.
        if (serverWriteKey.uploadFiles == null) {
            serverWriteKey.uploadFiles = new Hashtable();
        }
        long fileLength = fileSystem.getSize(fileName);
        // The array layout {path, Integer size} is what sendPayload reads as info[0] and info[1].
        // A repeated display name replaces the earlier file.
        serverWriteKey.uploadFiles.put(displayName, new Object[] { fileName, new Integer((int) fileLength) });
    }

    public void setFontSizes(int large, int medium, int small, int extra) {
        // Large text is scaled by 5/7 only when getSkinResolutionIndex is 0 or less; medium and
        // small are always scaled.
        if (getSkinResolutionIndex() > 0) {
            TEXTSIZE_LARGE = large;
        } else {
            TEXTSIZE_LARGE = FONT_SCALE_FACTOR_NUMERATOR * large / FONT_SCALE_FACTOR_DENOMINATOR;
        }
        TEXTSIZE_MEDIUM = FONT_SCALE_FACTOR_NUMERATOR * medium / FONT_SCALE_FACTOR_DENOMINATOR;
        TEXTSIZE_SMALL = FONT_SCALE_FACTOR_NUMERATOR * small / FONT_SCALE_FACTOR_DENOMINATOR;
        AndroidSetup.fontSizesChanged();
    }

    public void setFullScreen(boolean enable) {
        AndroidFont.breamIsFullScreen = enable;
        boolean fullScreen = AndroidFont.breamIsFullScreen;
        // The Runnable is posted to the view's Handler so the change runs on that handler's thread
        // rather than the caller's.
        miniView.getHandler().post(new AndroidFont(this, fullScreen, 0));
    }

    public int setMaxImageCacheUsage(int i) {
        int ownUsage;
        // Reserves this object's own storage first: with i = 1000, a 400-byte icon and 50 table
        // ints at 4 bytes per pixel, usage is 100 + 50 and i becomes 850. It never drops below 1.
        if (imagesTakeHeapSpace && i > 0 && icon != null) {
            ownUsage = icon.length / pixelByteSize;
            if (compQTableNum != null) {
                ownUsage += compQTableNum.length * 4 / pixelByteSize;
            }
            i = Math.max(1, i - ownUsage);
        } else {
            ownUsage = 0;
        }
        int totalUsage;
        // With a caret node, that node's cache usage is passed as the reserved share and added
        // back into the returned total through samples_height.
        if (clientWriteKey != null) {
            selection.setMaxUsage(i, getCacheUsage(clientWriteKey));
            totalUsage = ownUsage + getCacheUsage(selection) + selection.samples_height;
        } else {
            selection.setMaxUsage(i, 0);
            totalUsage = ownUsage + getCacheUsage(selection);
        }
        return totalUsage;
    }

    public void setMaxUsage(int i, int samples_height) {
        // A budget of 0 or less clears both fields. Otherwise the reserved share is taken off, so
        // 850 with 300 reserved leaves 550, never below 1.
        if (i <= 0) {
            startingPixel = 0;
            this.samples_height = 0;
        } else {
            startingPixel = Math.max(1, i - samples_height);
            this.samples_height = samples_height;
        }
    }

    public void setPosition(int i, int j) {
        end.set(i, j);
    }

    public void setPosition(AndroidFont t) {
        end.set(t);
    }

    public void setLoaderProgress(int progress) {
        this.loaderProgress = progress;
    }

    public void setRequestProperty(String key, String value) throws IOException {
        try {
            // HttpURLConnection throws IllegalStateException once connected; it is turned into
            // IOException so callers handle one exception type.
            httpConnection.setRequestProperty(key, value);
            return;
        } catch (IllegalStateException e) {
            throw new IOException();
        }
    }

    public void setRequestedScreenRotation(boolean landscapeRotate) {
    }

    public void setScale(int samples_width) {
        this.samples_width = samples_width;
    }

    public void setSecret(byte[] bytes, int length) {
        // Replaces serverWriteHmac, so setSeed must run after this.
        serverWriteHMAC = new AndroidFont(bytes, length);
    }

    public void setSeed(byte[] bytes, int i) {
        // Clears bytes i..63 before copying, so a shorter seed leaves no stale bytes from an
        // earlier call in the 64-byte input.
        for (int index = i; index < 64; index++) {
            icon[index] = 0;
        }
        // At most 64 seed bytes are used; icon must hold at least 64 bytes and A at least 32.
        System.arraycopy(bytes, 0, icon, 0, Math.min(64, i));
        serverWriteHMAC.update(icon, 0, 64);
        // Writes a 32-byte digest of the padded seed into A.
        serverWriteHMAC.hmac(A, 0, 32);
    }

    public void setShow(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStart(int i, int j) {
        start.set(i, j);
    }

    public void setStart(AndroidFont t) {
        start.set(t);
    }
/*
 * Handles several jobs in one class, which also acts as the font, host and VM callback. These jobs
 * are character hit testing and row movement inside text nodes, a byte cursor (pos) stepped over
 * tagged records, 8x8 block decoding for JPEG scans, running byte sums and buffered block hashing,
 * image-memory budgeting with decode retries, and form-value updates. State is shared through
 * static fields (platform, imageDecoder, vm, the clamp and zigzag tables) and through instance
 * fields that mean different things in different jobs. For example, lastSelectItemCount is a
 * character index for the text methods but a running sum for the byte-array update.
 */

    public int w;

    /**
     * Both values are written under the lock, so a synchronized reader sees a start time and a
     * duration that belong together.
     */
    public synchronized void setTimeout(int ms) {
        timeoutStarted = System.currentTimeMillis();
        actualWidth = ms;
    }

    /**
     * Finds the character of node nearest to (x, y), using squared distance to each character's
     * left edge at the vertical middle of its row. It keeps that character only if it beats
     * backPenalty, storing node in clientWriteKey and the index in lastSelectItemCount. It returns
     * the best distance, so repeated calls over many nodes keep the overall winner. Example:
     * characters at x 0 and 10, row top 0, height 10, point (9, 5): distances are 81 and 1, so
     * index 1 wins.
     */
    public int setToClosestCharInNodeIfCloser(int backPenalty, int x, int y, AndroidFont node) {
        int nodeX = node.getX();
        int nodeY = node.getY();

        int currentFontID = node.getFont();
        int fontHeight = getFontHeight(currentFontID);

        char[] chars = node.getChars();
        int prevChar = 0;
        int currentX = nodeX;
        for (int i = 0; i < chars.length; i++) {
            // x position after this character, measured from the start of its row
            int nextX = nodeX + getCharsWidth(currentFontID, chars, prevChar, (i + 1 - prevChar));
            int dx = currentX - x;
            int dy = nodeY + (fontHeight >> 1) - y;
            int distance = dx * dx + dy * dy;
            // Strict comparison: on a tie the earlier character keeps the match.
            if (distance < backPenalty) {
                backPenalty = distance;
                clientWriteKey = node;
                lastSelectItemCount = i;

                // Only the last character can hand the caret past itself: a point right of its
                // midpoint moves to the node end through nextCharAtEndOfNode and ends the scan
                // early.
                if (lastSelectItemCount == chars.length - 1
                        && x > currentX + ((nextX - currentX) >> 1)) {
                    nextCharAtEndOfNode();
                    return backPenalty;
                }

            }
            // A newline starts a new row, so widths are measured again from prevChar, x returns to
            // nodeX and the row's y moves down one font height.
            if (chars[i] == '\n') {
                prevChar = i + 1;
                currentX = nodeX;
                nodeY += fontHeight;
            } else {
                currentX = nextX;
            }
        }

        return backPenalty;
    }

    public void setUncompressedTotal(int uncompressedSize) {
        paddingLeft = uncompressedSize;
    }

    /**
     * The visible area (x, y, width, height) that isImageVisible tests images against.
     */
    public synchronized void setVisibleArea(int paddingLeft, int y, int paddingTop, int w) {
        this.visibleHeight = w;
        this.visibleWidth = paddingTop;
        this.visibleY = y;
        this.visibleX = paddingLeft;

        imageDecoder.setDocument(this);
    }

    public void showMemoryUsage() {
        debug("vm_mem");
    }

    public void showNativeVirtualKeyboard(int keyboard) {
    }

    /**
     * Makes sure both noise tables hold at least twice the screen width, then raises
     * notifySizeChanged, wakes waiting threads and blocks until another thread clears the flag.
     * The tables are rebuilt only when missing or too short, so a smaller screen keeps the larger
     * arrays.
     */
    public synchronized void sizeChanged() throws Throwable {

        int screenWidth = platform.getWidth();

        if (smallTextIntensity == null
                || smallTextIntensity.length < screenWidth << 1) {
            smallText = null;
            smallTextIntensity = null;

            int lots = screenWidth;
            smallText = new int[lots << 1];
            smallTextIntensity = new int[smallText.length];
            // fixed seed so the pattern is the same every time
            Random r = new Random(4711);
            // The first half gets values 0 to 127 from the low seven bits of each random int.
            for (int i = 0; i < smallTextIntensity.length >> 1; i++) {
                smallTextIntensity[i] = r.nextInt() & 0x7F;
            }
            // The second half repeats the first shifted up by 64, giving 64 to 191; a 10 in the
            // first half becomes 74.
            for (int i = 0; i < smallTextIntensity.length >> 1; i++) {
                smallTextIntensity[(smallTextIntensity.length >> 1) + i] = smallTextIntensity[i] + 64;
            }
        }

        // The flag is set before notifyAll so that any woken thread sees it.
        notifySizeChanged = true;
        notifyAll();
        // Loops because waking up does not by itself mean the flag was cleared.
        while (notifySizeChanged) {
            mutexWait(this, 0);
        }
    }

    /**
     * Reads a one-byte entry count, then skips each entry's single byte and its short-prefixed
     * body.
     */
    public void skipMetas() {
        for (int i = readByte(); i > 0; i--) {
            pos++;
            // Java evaluates readShort() before reading pos here, so any advance readShort makes
            // to pos is counted before the length is added.
            pos = readShort() + pos;
        }
    }

    public void skipString() {
        pos = readShort() + pos;
    }

    /**
     * Moves pos past the body of one record whose tag has already been read. Fixed-size tags add a
     * constant, and variable ones add lengths read from the data. An unknown tag leaves pos where
     * it was.
     */
    public void skipTag(int tag) {
        switch (tag) {
            case 'B':
                pos += 4;
                break;
            case 'T':
                pos += 5;
                pos = readShort() + pos;
                break;
            case 'S':
                pos = readNumber() + pos;
                break;
            case 'M':
                pos++;
                pos = readNumber() + pos;
                break;
            case 'F':
                pos += 6;
                pos = readShort() + pos;
                // Two length-prefixed parts follow the fixed header, with three more fixed bytes
                // after the second.
                pos = readShort() + pos + 3;
                break;
            case 'L':
                pos += 9;
                break;
            case 'I':
                pos += 10;
                skipMetas();
                break;
        }
    }

    /**
     * Example with a limit of 1000 and 900 used: a size of 100 fits exactly, while 101 is refused.
     */
    public boolean spaceForImage(int size) {
        if (startingPixel != 0 && notifyOnChange + size > startingPixel) {
            return false;
        }

        return true;
    }

    public void start() {
        // Each call starts another thread running run().
        new Thread(this).start();
    }

    /**
     * Sizes the next MCU row and zeroes the per-component data-unit counters. For a single
     * component, width is scaled by its compHorizRes entry, divided with rounding up by
     * lastGapNextNodePos, then rounded up to whole groups of eight; width 100 with both factors 1
     * gives (100 + 7) >> 3 = 13. For several components, the sum of horizontal times vertical
     * factors is the units per MCU, multiplied by the MCUs across samples_width.
     */
    public void startMCURow() {
        if (numScanComponents == 1) {
            int comp = scanComponents[curComponent];
            dataUnitsPerMCURow = (width * compHorizRes[comp]
                    + lastGapNextNodePos - 1) / lastGapNextNodePos;
            dataUnitsPerMCURow = dataUnitsPerMCURow + 7 >> 3;

            compDataUnitCount[scanComponents[curComponent]] = 0;
        } else {
            dataUnitsPerMCURow = 0;
            for (int n = 0; n < numScanComponents; n++) {
                dataUnitsPerMCURow += compVertRes[scanComponents[n]]
                        * compHorizRes[scanComponents[n]];
                compDataUnitCount[scanComponents[n]] = 0;
            }

            dataUnitsPerMCU = dataUnitsPerMCURow;

            dataUnitsPerMCURow *= samples_width / (lastGapNextNodePos << 3);
        }
    }

    /**
     * Leaves the index just after the last newline, so "ab\ncd" gives 3; with no newline the index
     * is unchanged.
     */
    public void startOfLastRowInNode() {
        String text = clientWriteKey.getText();
        // remember the position after the last line break
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lastSelectItemCount = i + 1;
            }
        }
    }

    /**
     * Searches forward from the current index and moves just past the next newline. It returns
     * false and leaves the index alone when no newline follows.
     */
    public boolean startOfNextRowInNode() {
        boolean startWasReset = false;
        String text = clientWriteKey.getText();
        for (int i = lastSelectItemCount; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lastSelectItemCount = i + 1;
                startWasReset = true;
                break;
            }
        }

        return startWasReset;
    }

    /**
     * Finds the newline ending the previous row, then walks back to that row's first character.
     * With "ab\ncd\nef" and index 6, the newline is found at 5 and the walk stops at 3, the start
     * of "cd". On the first row, or at index 0, it returns false and changes nothing.
     */
    public boolean startOfPreviousRowInNode() {
        boolean startWasReset = false;

        String text = clientWriteKey.getText();
        int i = lastSelectItemCount - 1;
        for (; i >= 0; i--) {
            if (text.charAt(i) == '\n') {
                break;
            }
        }

        if (i >= 0) {
            startWasReset = true;
            lastSelectItemCount = i;
            for (; lastSelectItemCount > 0; lastSelectItemCount--) {
                if (text.charAt(lastSelectItemCount - 1) == '\n') {
                    break;
                }
            }
        }

        return startWasReset;
    }

    public void stop() {
        // The stop is flagged in requestedImageSecondary before codeStream is closed.
        requestedImageSecondary = true;

        closeInputStream(codeStream);
    }

    public void stopLastStream() {
        if (lastStream != null) {
            lastStream.close();
            // Clearing the reference makes a second call do nothing.
            lastStream = null;
        }
    }

    @Override
    public int stringWidth(String string) {
        float fontSmall = paint.measureText(string);

        // The cast truncates the measured width toward zero, so 12.9 becomes 12.
        return (int) fontSmall;

    }

    /**
     * Decodes with at most three attempts. The first attempt may reuse syncSecondary unless
     * selection lacks room for 256, and later attempts always pass null. After the first failure
     * invisible images are cleared, and after the second all images are cleared. The parent cache
     * is dropped when hasClosedStream is set or from the second failure on. A decoded image is
     * handed to selection under contents, flagged when quality is 256. It returns null when every
     * attempt fails.
     */
    public ImageAdapter synchronouslyDecodeImage(int contents, int tones,
                                                 int quality, int idle, int size, int width, int height) {
        ImageAdapter image = null;

        ImageAdapter[] input = syncSecondary;
        int retry = 0;
        if (!selection.spaceForImage(256)) {
            input = null;
        }
        // up to three attempts, freeing more image memory after each failure
        while (retry <= 2) {
            try {
                image = decodeImage(tones, quality, idle, size,
                        width, height, input);
                break;
            } catch (Throwable e) {
                // Clearing the shared slot on failure means a later put receives null rather than
                // whatever the failed attempt left there.
                syncSecondary[0] = null;
                image = null;

                // retry 2 is the third failure, so the loop ends with image still null.
                if (retry > 1) {
                    break;
                }

                if (hasClosedStream || retry > 0) {
                    if (clientWriteKey != null) {
                        dropParentImageCache();
                    }
                }

                if (retry > 0) {
                    enableAggressiveCaching = false;
                }

                if (retry == 0) {
                    clearInvisibleImages(false);
                    input = null;
                    retry++;
                    continue;
                }
                clearImages();
                input = null;
                retry++;
            }
        }

        if (image != null) {
            boolean wasLoaded = selection.put(contents,
                    quality == 256, image, syncSecondary[0]);
            if (!wasLoaded) {
                // If put reports the image was not stored, invisible images are cleared to recover
                // space.
                clearInvisibleImages(false);
            }
        }

        // The shared slot is cleared on every path, so the next call starts without a leftover
        // secondary.
        syncSecondary[0] = null;

        return image;
    }

    /**
     * Returns false unless overTextForm holds; otherwise it tests decodingDocument's value at
     * index samples_height.
     */
    public boolean textFormHasText() {
        if (!overTextForm()) {
            return false;
        }

        AndroidFont tf = decodingDocument;
        return !tf.getFormValue(samples_height).equals("");
    }

    public boolean textFormInputTypeIsPassword() {

        return getInputType() == 112;
    }

    /**
     * Returns true when the selection is enabled, both ends are set and textX lies between their
     * data positions, inclusive. Using minimum to pick the lower end makes the order of start and
     * end irrelevant. With ends at 40 and 10, both 10 and 40 count, but 41 does not.
     */
    public boolean textNodeWithin(int textX) {
        if (!enabled) {
            return false;
        }

        AndroidFont startNode = start;
        AndroidFont endNode = end;

        if (startNode.notSet() || endNode.notSet()) {
            return false;
        }

        AndroidFont lowerNode = minimum(startNode, endNode);
        AndroidFont upperNode = (lowerNode == startNode) ? endNode : startNode;

        if (lowerNode.clientWriteKey.getDataPos() <= textX
                && upperNode.clientWriteKey.getDataPos() >= textX) {
            return true;
        }

        return false;
    }

    @Override
    public void throwUnhandledException() throws Throwable {
        vm.invokeExceptionHandler(46);
    }

    /**
     * Inverse transform of one 8x8 block. Coefficients are read through the zigzag table and
     * multiplied by component comp's quantization table. They pass through a fixed-point column
     * pass, then a row pass. Each result is rounded by adding 1024 and shifting right 11, shifted
     * by 128, and clamped through jay_clamp_data into eight bytes per row at offset, moving stride
     * bytes per row. The extra 256 in the index keeps it non-negative for results down to -256.
     */
    public void transform(int comp, short[] spec, byte[] samples,
                          int offset, int stride) {
        int[] tmp = new int[64];

        // inverse DCT, columns first
        for (int i = 0; i < 8; i++) {
            // When every coefficient below the first in this column is zero, the column is flat.
            // Its dequantized first value is then copied to all eight rows and the arithmetic is
            // skipped.
            if (spec[jaypeg_zigzag[i + 8]] != 0
                    || spec[jaypeg_zigzag[i + 16]] != 0
                    || spec[jaypeg_zigzag[i + 24]] != 0
                    || spec[jaypeg_zigzag[i + 32]] != 0
                    || spec[jaypeg_zigzag[i + 40]] != 0
                    || spec[jaypeg_zigzag[i + 48]] != 0
                    || spec[jaypeg_zigzag[i + 56]] != 0) {
                tmp[i] = spec[jaypeg_zigzag[i]] * quantTables[compQTableNum[comp]][i];
                tmp[i + 8] = spec[jaypeg_zigzag[i + 8]] * quantTables[compQTableNum[comp]][i + 8];
                tmp[i + 16] = spec[jaypeg_zigzag[i + 16]] * quantTables[compQTableNum[comp]][i + 16];
                tmp[i + 24] = spec[jaypeg_zigzag[i + 24]] * quantTables[compQTableNum[comp]][i + 24];
                tmp[i + 32] = spec[jaypeg_zigzag[i + 32]] * quantTables[compQTableNum[comp]][i + 32];
                tmp[i + 40] = spec[jaypeg_zigzag[i + 40]] * quantTables[compQTableNum[comp]][i + 40];
                tmp[i + 48] = spec[jaypeg_zigzag[i + 48]] * quantTables[compQTableNum[comp]][i + 48];
                tmp[i + 56] = spec[jaypeg_zigzag[i + 56]] * quantTables[compQTableNum[comp]][i + 56];

                int t0 = tmp[i];
                int t1 = tmp[i + 32];
                int t2 = tmp[i + 16];
                int t3 = tmp[i + 48];
                int t4 = t0 + t1;
                int t5 = t0 - t1;
                int t6 = t2 + t3;
                int t7 = jayConstMul(t2 - t3, 362) - t6;
                int t8 = t5 + t7;
                int t9 = t5 - t7;
                int t10 = t4 + t6;
                int t11 = t4 - t6;
                int z1 = tmp[i + 40] - tmp[i + 24];
                int z2 = tmp[i + 8] + tmp[i + 56];
                int z3 = tmp[i + 24] + tmp[i + 40];
                int z11 = z2 + z3;
                int z13 = jayConstMul(z2 - z3, 362);
                int z4 = tmp[i + 8] - tmp[i + 56];
                int z5 = jayConstMul(z1 + z4, 196);
                int z6 = jayConstMul(-z1, 277) - z5;
                int z7 = jayConstMul(z4, 669) - z5 - z11;
                int z8 = z7 - z13;
                int z9 = z6 - z8;
                tmp[i] = (t10 + z11);
                tmp[i + 8] = (t8 + z7);
                tmp[i + 16] = (t9 - z8);
                tmp[i + 24] = (t11 - z9);
                tmp[i + 32] = (t11 + z9);
                tmp[i + 40] = (t9 + z8);
                tmp[i + 48] = (t8 - z7);
                tmp[i + 56] = (t10 - z11);
            } else {
                int[] qTable = quantTables[compQTableNum[comp]];

                int val0 = spec[jaypeg_zigzag[i]] * qTable[i];

                tmp[i] = val0;
                tmp[i + 8] = val0;
                tmp[i + 16] = val0;
                tmp[i + 24] = val0;
                tmp[i + 32] = val0;
                tmp[i + 40] = val0;
                tmp[i + 48] = val0;
                tmp[i + 56] = val0;
            }
        }
        // then rows, clamped into the output samples
        for (int y = 0; y < 64; y += 8) {
            // Same shortcut for rows: if only tmp[y] is nonzero, all eight samples get one clamped
            // value.
            if (tmp[y + 1] != 0 || tmp[y + 2] != 0 || tmp[y + 3] != 0
                    || tmp[y + 4] != 0 || tmp[y + 5] != 0 || tmp[y + 6] != 0
                    || tmp[y + 7] != 0) {
                int t0 = tmp[y];
                int t1 = tmp[y + 4];
                int t2 = tmp[y + 2];
                int t3 = tmp[y + 6];
                int t4 = t0 + t1;
                int t5 = t0 - t1;
                int t6 = t2 + t3;
                int t7 = jayConstMul(t2 - t3, 362) - t6;
                int t8 = t5 + t7;
                int t9 = t5 - t7;
                int t10 = t4 + t6;
                int t11 = t4 - t6;
                int z1 = tmp[y + 5] - tmp[y + 3];
                int z2 = tmp[y + 1] + tmp[y + 7];
                int z3 = tmp[y + 3] + tmp[y + 5];
                int z11 = z2 + z3;
                int z13 = jayConstMul(z2 - z3, 362);
                int z4 = tmp[y + 1] - tmp[y + 7];
                int z5 = jayConstMul(z1 + z4, 196);
                int z6 = jayConstMul(-z1, 277) - z5;
                int z7 = jayConstMul(z4, 669) - z5 - z11;
                int z8 = z7 - z13;
                int z9 = z6 - z8;
                // Outputs come in mirrored pairs (0 and 7, 1 and 6, 2 and 5, 3 and 4) built from
                // the sum and difference of the same terms.
                samples[offset] = (byte) jay_clamp_data[(((t10 + z11 + 1024) >> 11) + 128 + 256)];
                samples[offset + 7] = (byte) jay_clamp_data[(((t10 - z11 + 1024) >> 11) + 128 + 256)];
                samples[offset + 1] = (byte) jay_clamp_data[(((t8 + z7 + 1024) >> 11) + 128 + 256)];
                samples[offset + 6] = (byte) jay_clamp_data[(((t8 - z7 + 1024) >> 11) + 128 + 256)];
                samples[offset + 2] = (byte) jay_clamp_data[(((t9 - z8 + 1024) >> 11) + 128 + 256)];
                samples[offset + 5] = (byte) jay_clamp_data[(((z8 + t9 + 1024) >> 11) + 128 + 256)];
                samples[offset + 3] = (byte) jay_clamp_data[(((t11 - z9 + 1024) >> 11) + 128 + 256)];
                samples[offset + 4] = (byte) jay_clamp_data[(((t11 + z9 + 1024) >> 11) + 128 + 256)];
            } else {
                int value = ((tmp[y] + 1024 >> 11) + 128 + 256);
                samples[offset] = (byte) jay_clamp_data[value];
                samples[offset + 4] = samples[offset + 5] = samples[offset + 3] = samples[offset + 2] = samples[offset + 1] = samples[offset + 6] = samples[offset + 7] = samples[offset];
            }

            offset += stride;
        }
    }

    /**
     * Clears the lock flag and wakes every thread waiting on this object's monitor.
     */
    public synchronized void unlockVM() {
        locked = false;
        notifyAll();
    }

    public void unset() {
        clientWriteKey = null;
    }

    // Buffers one byte and processes the buffer once it is full.
    public void update(byte in) {
        // thumbnail counts the bytes pending in temp, while ry counts every byte fed in.
        temp[thumbnail++] = in;
        if (thumbnail == temp.length) {
            processWord(temp, 0);
            thumbnail = 0;
        }
        ry++;
    }

    public void update(int n) {
        // Delegates to digest, a separate instance with its own buffer and counters, where there
        // is one (the MAC); a digest itself takes the int.
        (digest != null ? digest : this).updateInt(n);
    }

    // Running sums modulo 65521, reduced every 2776 bytes.
    public void update(byte inputBuffer[], int offset, int bytes) {
        // The MAC feeds its digest and a digest (which has temp) its blocks; only the checksum role
        // keeps the running sums below.
        if (digest != null || temp != null) {
            (digest != null ? digest : this).updateBlocks(inputBuffer, offset, bytes);
            return;
        }

        // linky is the total byte count, lastSelectItemCount the byte sum, linkh the sum of those
        // sums, and linkw the bytes since the last reduction. Between reductions the stored sums
        // can exceed 65521. Starting from zero, feeding bytes 1 and 2 gives sums 3 and 4.
        linky += bytes;

        while (bytes-- > 0) {
            // The post-increment makes the reduction happen just before the 2776th byte since the
            // last one is added.
            if (linkw++ == 2775) {
                lastSelectItemCount = lastSelectItemCount % 65521;
                linkh = linkh % 65521;
                linkw = 0;
            }
            // The mask reads the byte as unsigned, so -1 adds 255.
            lastSelectItemCount = lastSelectItemCount + (inputBuffer[offset++] & 0xff);
            linkh = linkh + lastSelectItemCount;
        }

    }

    /**
     * Feeds the int most significant byte first, so 0x01020304 arrives as 1, 2, 3, 4.
     */
    public void updateInt(int n) {
        update((byte) (n >>> 24));
        update((byte) (n >>> 16));
        update((byte) (n >>> 8));
        update((byte) n);
    }

    public void updateBytes(byte[] input, int offset, int length) {
        digest.updateBlocks(input, offset, length);
    }

    /**
     * Works in three phases: it tops up a partly filled buffer until it is processed, then hashes
     * whole blocks straight from input without copying, then buffers the remainder. With a 64-byte
     * temp, 60 pending and 200 new bytes: 4 bytes complete the buffer, three blocks of 64 go
     * direct, and 4 bytes stay pending. The strict comparison sends an exact final block through
     * update, which processes it when full.
     */
    public void updateBlocks(byte input[], int offset, int length) {
        while (thumbnail != 0 && length > 0) {
            update(input[offset++]);
            length--;
        }
        while (length > temp.length) {
            processWord(input, offset);
            offset += temp.length;
            length -= temp.length;
            ry += temp.length;
        }
        while (length > 0) {
            update(input[offset++]);
            length--;
        }
    }

    /**
     * Gives each entry an offset equal to the running total of the sizes of earlier entries with
     * flag bit 1. Of those, entries also carrying bit 2 are left out of mcuRowNum. For sizes 10
     * (flags 1), 5 (flags 3) and 7 (flags 0), the offsets are 0, 10 and 15, constraints is 15 and
     * mcuRowNum is 10.
     */
    public void updateBlockOffsets() {
        int offset = 0;
        mcuRowNum = 0;
        // six ints per entry: size at 1, flags at 4, offset at 5
        for (int n = 0; n < dataUnitsPerMCURow; n++) {
            compQTableNum[n * 6 + 5] = offset;
            if ((compQTableNum[n * 6 + 4] & 1) != 0) {
                offset += compQTableNum[n * 6 + 1];
                if ((compQTableNum[n * 6 + 4] & 2) == 0) {
                    mcuRowNum += compQTableNum[n * 6 + 1];
                }
            }
        }
        // The height of the shown blocks, which paint calls viewHeight.
        viewHeight = constraints = offset;
    }


    /**
     * Moves the reader to the input item, skips its first 15 bytes, then reads its type, flag
     * bits, name and stored value. It reports a new value for the name according to the type. The
     * 'U' and 'p' types fall through to report the given value, like 'S', 'x' and 'a'.
     */
    public synchronized void updateFormValue(int item, String value) {

        moveToInput(item);
        pos += 15;

        int contents = readByte();
        int tones = readByte();
        String name = readString();
        String rawValue = readString();
        String s = "";

        // Flag bit 8 blanks the stored value, which the 'r' and 'c' types report.
        if ((tones & 8) != 0) {
            rawValue = "";
        }

        switch (contents) {

            case 'r':
                formValueChanged(name, rawValue);
                break;

            case 'U':
            case 'p': // password input
                if (contents == 'p' && name.equals(serverDetectedPasswordField)) {
                    String password = name;
                    serverWriteKey.root = password;
                }

            case 'S':
            case 'x':
            case 'a':
                formValueChanged(name, value);
                break;

            case 'c': // check box input
                // The check box toggles: if serverWriteKey already holds a value for the name,
                // null is reported, otherwise the stored value is.
                boolean checked = (String) serverWriteKey.formValues
                        .get(name) != null;

                formValueChanged(name, checked ? null : rawValue);

                break;

            case 's':
                // value lists chosen indices separated by spaces. Padding both ends lets indexOf("
                // n ") match whole numbers only, so 1 does not match inside 12. A value of "0 2"
                // joins items 0 and 2 with "\0".
                value = " " + value + " ";
                pos = readNumber();
                lastSelectItemCount = readNumber();
                // selectItemIteratorPos remembers where the item list starts, before
                // nextSelectItem moves pos on.
                selectItemIteratorPos = pos;
                String v;
                for (int n = 0; lastSelectItemCount > 0; ) {
                    v = getUTF8String(icon, pos);
                    if (value.indexOf(" " + n + " ") >= 0) {
                        // identity check: only the initial literal counts as empty
                        if (s == "") {
                            s = v;
                        } else {
                            s = s + "\0" + v;
                        }
                    }
                    nextSelectItem(); // advances to the next item and decrements the count
                    n++;
                }
                formValueChanged(name, s);
                break;
        }
    }
/*
 * Wraps native images, strings and links as references in the static BreamVM, and splits an
 * image-cache budget across the documents in the static logicalDocuments list. It also converts
 * decoded JPEG MCU rows from YCbCr into packed RGB ints, and hands decode work between threads. A
 * producer sets document and notifies. waitForRequest, holding this object's monitor, moves that
 * document into decodingDocument. updateProgressInfo takes the same monitor to push byte counts
 * and sizes into VM fields. Link and text wrapping read length-prefixed records from the icon byte
 * array, partly through the shared pos cursor, so that cursor is guarded by synchronization.
 */

    public int blockSize;

    public int colorMode;

    /**
     * Caches the VM reference on the adapter, so repeated calls for one adapter return the same
     * reference; a null adapter gets a new wrapper on every call.
     */
    public int wrapNativeImage(ImageAdapter imageAdapter) {
        final int vmRef;
        if (imageAdapter != null) {
            if (imageAdapter.vmRef == 0) {
                imageAdapter.vmRef = AndroidFont.vm.wrapObject(53, 1, imageAdapter);
            }
            vmRef = imageAdapter.vmRef;
        } else {
            vmRef = AndroidFont.vm.wrapObject(53, 1, null);
        }
        return vmRef;
    }

    /**
     * The active document is served first and the rest of the budget is split among the others.
     * Example: budget 1000 gives 1024000; the active document reports 409600 against a minimum of
     * 102400, leaving 614400; with three documents each other one gets 307200.
     */
    public void updateMaxImageUsage() {
        if (inUpdateMaxImageUsage) return;
        int docCount = logicalDocuments.size();
        int maxUsage;
        if (activeLogicalDocument != null) {
            maxUsage = documentMaxImageUsage << 10;
            AndroidFont doc = activeLogicalDocument.getDocument();
            int docUsage = doc.setMaxImageCacheUsage(maxUsage);
            if (docUsage > maxUsage) {
                // The document reported more than its cap, so its cache is cleared down to the cap
                // and the usage after clearing is used.
                docUsage = clearImageCache(doc, maxUsage);
            }
            // At least the minimum reserve is subtracted, even when the active document uses less
            // than that.
            maxUsage -= Math.max(docUsage, documentMinImageUsage << 10);
            if (docCount > 1) maxUsage /= (docCount - 1);
        } else {
            maxUsage = documentMaxImageUsage << 10;
            if (docCount > 0) maxUsage /= docCount;
        }
        // The share never drops below 1, even when the active document alone took more than the
        // whole budget.
        maxUsage = Math.max(1, maxUsage);
        int totalAvail = 0;
        for (int phase = 0; phase < docCount; ++phase) {
            AndroidFont dc = (AndroidFont) logicalDocuments
                    .elementAt(phase);
            if (dc == activeLogicalDocument) continue;
            AndroidFont doc = dc.getDocument();
            // Unused share from earlier documents rolls forward. If the first share is 307200 and
            // that document uses 200000, totalAvail becomes 107200 and the next document is
            // offered 414400.
            int adjMax = maxUsage + totalAvail;
            adjMax = Math.max(1, adjMax);
            int docUsage = doc.setMaxImageCacheUsage(adjMax);
            if (docUsage > adjMax) {
                docUsage = clearImageCache(doc, adjMax);
            }
            totalAvail += (docUsage > maxUsage)
                    ? -(docUsage - maxUsage)
                    : (maxUsage - docUsage);
        }
        // A negative carry means the documents together exceed the budget, so memory is freed; the
        // flag stops that path from re-entering this method.
        if (totalAvail < 0) {
            inUpdateMaxImageUsage = true;
            freeMemory(true);
            inUpdateMaxImageUsage = false;
        }
    }

    public void updateLatencyEstimate(int timestamp) {
        // Stores the difference between returnKeyType and the given timestamp in a static, so it
        // is shared by all instances.
        latencyEstimate = returnKeyType - timestamp;
    }

    /**
     * Each entry holds six ints. Slots 2 and 3 hold x and y, slot 4 holds width in the high 16
     * bits and height in the low 16, and slot 5 holds key<<16|value. Width and height must fit in
     * 16 bits to unpack correctly.
     */
    public void updateIndexEntry(int i, int x, int y, int w, int h, int key, int value) {
        final int index = i * 6;
        // A zero in slot 4 marks an empty entry, so the rectangle is stored as given.
        if ((compQTableNum[index + 4] == 0)) {
            compQTableNum[index + 2] = x;
            compQTableNum[index + 3] = y;
            compQTableNum[index + 4] = (w << 16) | h;
        } else {
            // The top two bits of slot 2 carry flags: they are masked off to read x and kept when
            // x is rewritten.
            int minX = compQTableNum[index + 2] & 0x3FFFFFFF;
            int minY = compQTableNum[index + 3];
            int newMinX = Math.min(x, minX);
            int newMinY = Math.min(y, minY);
            // Grows the stored rectangle to the union of both. Stored 10,5,20x10 merged with
            // 25,0,10x8 gives origin 10,0 and size max(35,30)-10=25 by max(8,15)-0=15.
            w = Math.max(x + w, minX + (compQTableNum[index + 4] >>> 16)) - newMinX;
            h = Math.max(y + h, minY + (compQTableNum[index + 4] & 0xFFFF)) - newMinY;
            compQTableNum[index + 4] = (w << 16) | h;
            compQTableNum[index + 2] =
                    ((compQTableNum[index + 2] & 0xC0000000) |
                            newMinX);
            compQTableNum[index + 3] = newMinY;
        }
        compQTableNum[index + 5] = (key << 16) | value;
    }

    public void updateStatus(int stat) {
        // The VM is locked before the pushes. lastSelectItemCount is pushed first and stat second,
        // and this order fixes the argument order seen by the dispatched entry.
        instance.lockVM();
        vm.ipush(lastSelectItemCount);
        vm.ipush(stat);
        instance.dispatchWaitUnlockEntry(0, 61);
    }

    public String verifySavePageDirectorySetting(String path) {
        // With no path, the current save-page URL is stored and the private directory text is
        // returned, or "" when there is none. A non-empty path is stored and the method returns
        // null.
        if (path == null || "".equals(path)) {
            lastSelectValue = null;
            lastSelectValue = getSavePageDirURL();

            String prompt = serverWriteKey.getPrivateDirectory();
            if (prompt == null) {
                prompt = "";
            }

            StringBuffer buffer = new StringBuffer(prompt);

            serverWriteKey.canChangeSavePageDirectory();

            prompt = buffer.toString();
            return prompt;
        } else {
            lastSelectValue = path;
        }

        return null;
    }

    public boolean useLandscapeSoftkeys() {
        return false;
    }

    /**
     * Returns no user data; userDataExists is always false and userDataRemove does nothing.
     */
    public Vector userDataImport(int key) {
        return null;
    }

    public boolean userDataExists(int key) {
        return false;
    }

    public void userDataRemove(int key) {

    }

    public void updateProgressInfo() {
        // Locks the same monitor as waitForRequest, so progress is never published while the
        // decode hand-off is under way.
        synchronized (AndroidFont.this) {
            if (codeStream != null) {
                InflateStream cs = codeStream;
                // A new stream starts from zero bytes, so its first update adds all bytes it has
                // read so far.
                if (cs != lastStream) {
                    lastGapNextNodePos = 0;
                }

                // paddingTop adds up bytes across streams. Stream A at 100 then 250 adds 100 and
                // then 150; switching to stream B at 40 adds 40.
                paddingTop += codeStream.bytesRead
                        - lastGapNextNodePos;

                lastGapNextNodePos = codeStream.bytesRead;
                lastStream = cs;
            }

            if (decodingDocument != null) {
                // viewWidth and the other three values go to this document's handle, which -281
                // keeps as constraints.
                vm.putField(getVmRef(), 2, viewWidth);
                vm.putField(getVmRef(), 3, paddingTop);
                vm.putField(getVmRef(), 4, colorMode);
                vm.putField(getVmRef(), 5, blockSize);

                decodingDocument.putInvalidatedArea();
            }
        }
    }

    public void updateStatus() {
        // Maps linkh to a status code: 1 gives 2, 2 or 3 gives 4, and 4 gives 3 when linky equals
        // linkw, else 1. Any other value sends nothing.
        switch (linkh) {
            case 1:
                updateStatus(2);
                break;
            case 2:
            case 3:
                updateStatus(4);
                break;
            case 4:
                if (linky == linkw) {
                    updateStatus(3);
                } else {
                    updateStatus(1);
                }
        }
    }

    public boolean withinTextNode(int width) {
        return end.matchesTextNode(width);
    }

    public boolean matchesTextNode(int textNode) {
        // True only when this object is set and clientWriteKey's data position equals the given
        // value.
        return !notSet() && clientWriteKey.getDataPos() == textNode;
    }

    public int wrapLinkTarget(int markAttributes) {
        int type = readByte(markAttributes);
        // Skips a run of 10-byte records, whose count is the byte after the type, plus two header
        // bytes; a count of 2 skips 22 bytes.
        markAttributes += icon[markAttributes + 1] * 10 + 2;
        int url;
        if (type != 0x4e) {
            int len = readUnsignedShort(icon, markAttributes);
            // A zero first byte with a positive length means the stored text is a suffix. It is
            // joined to the length-prefixed prefix at offset startingPixel, with its own length
            // reduced by one for that zero byte.
            if (len <= 0 || icon[markAttributes + 2] != 0) {
                url = vm.wrapUTF8String(icon, markAttributes + 2, len);
            } else {
                url = vm.wrapUTF8String2(
                        icon, startingPixel + 2,
                        readUnsignedShort(icon, startingPixel),
                        icon, markAttributes + 3,
                        len - 1);
            }
        } else {
            // For this type the text is taken seven bytes past the usual length field.
            url = wrapString(markAttributes + 2 + 2 + 3);
        }
        return url;
    }

    /**
     * Synchronized because readByte() and readShort() work on the shared pos cursor.
     */
    public synchronized int wrapLinkText(int earlyCommand) {
        pos = earlyCommand + 1;
        // Skips a count of 10-byte records, then a block whose length is read as a short.
        pos = readByte() * 10 + pos;
        pos = readShort() + pos;

        // find the text attribute within the mark
        for (int attrCnt = readByte(); attrCnt > 0; attrCnt--) {
            int command = readByte();
            if (command == 0x74) {
                return wrapString(pos);
            }
            pos = readShort() + pos;
        }
        return 0;

    }

    public int wrapString(int pos) {
        // The two bytes at pos give the length of the UTF-8 bytes that follow.
        final int len = readUnsignedShort(icon, pos);
        return vm.wrapUTF8String(icon, pos + 2, len);
    }

    public int wrapURL(int pos) {
        int len = readUnsignedShort(icon, pos);
        // For example, length 5 with a zero byte at pos+2 joins the prefix at startingPixel with
        // the 4 bytes from pos+3.
        if (len <= 0 || icon[pos + 2] != 0) {
            return vm.wrapUTF8String(icon, pos + 2, len);
        } else {
            return vm.wrapUTF8String2(
                    icon, startingPixel + 2,
                    readUnsignedShort(icon, startingPixel),
                    icon, pos + 3,
                    len - 1);
        }
    }

    // Converts one MCU row from YCbCr to RGB; sampling positions use 11-bit fixed point.
    public void writeMCURow(boolean readyOnly) {
        // Each MCU covers maxVSamp*8 pixel rows, and mcuRowNum selects which band of the image
        // this call writes.
        int rowCount = (maxVSamp << 3);
        int yloop, xloop;
        int indx;
        int value;
        int y1, cb, cr, yy;
        int y1pos, cbpos, crpos;

        int mcuTopRow = mcuRowNum * rowCount;

        int[] cbaccum = new int[3];
        int[] cbfrac = new int[3];
        int[] ciaccum = new int[3];
        int[] cifrac = new int[3];
        int cbpixel;
        int cberror;

        if (numComponents == 3) {
            cbaccum[0] = 0;
            // Source rows advance in 11-bit fixed point. With compVertRes 1 and maxVSamp 2 the
            // step is 1024, half a row, so output rows 0..3 read source rows 0,0,1,1.
            cbfrac[0] = (compVertRes[0] << 11) / maxVSamp;
            cifrac[0] = (compHorizRes[0] << 11) / lastGapNextNodePos;
            cbaccum[1] = 0;
            cbfrac[1] = (compVertRes[1] << 11) / maxVSamp;
            cifrac[1] = (compHorizRes[1] << 11) / lastGapNextNodePos;
            cbaccum[2] = 0;
            cbfrac[2] = (compVertRes[2] << 11) / maxVSamp;
            cifrac[2] = (compHorizRes[2] << 11) / lastGapNextNodePos;
        }

        // number of pixels to fill per row
        if (!readyOnly) actualWidth = width;
        else {
            // In single-MCU mode the row width is one MCU of lastGapNextNodePos*8 pixels. The last
            // MCU, when dataUnitsPerMCURow is 0, is narrowed to the remainder: width 100 with
            // 16-pixel MCUs gives 4, and a zero remainder falls back to 16.
            if (dataUnitsPerMCURow == 0) actualWidth = width % (lastGapNextNodePos << 3);
            else actualWidth = lastGapNextNodePos << 3;
            if (actualWidth == 0) actualWidth = lastGapNextNodePos << 3;
        }

        int[] intergerImage;
        // Full mode writes into the whole image; single-MCU mode writes into the intHeaders
        // buffer.
        if (!readyOnly) {
            intergerImage = imageData;
        } else {
            intergerImage = intHeaders;
        }

        for (yloop = 0; yloop < rowCount; yloop++) {
            // Rows past the image bottom are skipped, and only three-component images are converted.
            if ((mcuTopRow + yloop) >= height) break;
            if (numComponents != 3) break;
            indx = (mcuTopRow + yloop) * width;

            if (readyOnly) {
                int firstPixel = indx + ((((compWidthInBlocks[0] + 1) & (~1)) << 3)
                        - ((((dataUnitsPerMCURow / dataUnitsPerMCU) + 1) * lastGapNextNodePos) << 3));

                // startingPixel at -1 means unset; the first row records where this MCU starts in
                // the full image. Rows are then indexed locally inside the buffer.
                if (startingPixel == -1) {
                    startingPixel = firstPixel;
                }
                indx = yloop * lastGapNextNodePos << 3;
            }

            // Row offset equals the source row times a row stride of eight times the block count;
            // single-MCU mode takes that count from compHorizRes.
            y1pos = (cbaccum[0] >> 11) * ((readyOnly ? compHorizRes : compWidthInBlocks)[0] << 3);
            cbaccum[0] += cbfrac[0];
            ciaccum[0] = 0;
            cbpos = (cbaccum[1] >> 11) * ((readyOnly ? compHorizRes : compWidthInBlocks)[1] << 3);
            cbaccum[1] += cbfrac[1];
            ciaccum[1] = 0;
            crpos = (cbaccum[2] >> 11) * ((readyOnly ? compHorizRes : compWidthInBlocks)[2] << 3);
            cbaccum[2] += cbfrac[2];
            ciaccum[2] = 0;

            // Case 1, two luminance samples share one chrominance pair
            if (compHorizRes[0] == 2 && compHorizRes[1] == 1 && compHorizRes[2] == 1) {
                for (xloop = 0; xloop < (actualWidth >> 1); xloop++) {
                    yy = (mcuRow[0][(xloop << 1) + y1pos] & 0xff);
                    cb = (mcuRow[1][cbpos + xloop] & 0xff);
                    cr = (mcuRow[2][crpos + xloop] & 0xff);

                    value = jay_cr_to_r[cr];
                    cbpixel = jay_cb_to_b[cb];

                    // Green is Y minus the Cb and Cr weights scaled by 2048; adding 1024 before
                    // the shift rounds to nearest.
                    cberror = ((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11;
                    // Packs the pixel as red<<16 | green<<8 | blue, with the top byte left zero.
                    intergerImage[indx++] = (jay_clamp_data[yy + value + 256] << 16) |
                            (jay_clamp_data[yy - cberror + 256] << 8) |
                            jay_clamp_data[yy + cbpixel + 256];

                    yy = (mcuRow[0][((xloop << 1) + 1) + y1pos] & 0xff);
                    intergerImage[indx++] =
                            (jay_clamp_data[yy + value + 256] << 16) |
                                    (jay_clamp_data[yy - cberror + 256] << 8) |
                                    jay_clamp_data[yy + cbpixel + 256];
                }

                // With an odd width the pair loop misses the last column, which is filled here
                // only on the last MCU of a row.
                if (((width & 1) != 0) &&
                        (dataUnitsPerMCURow == 0))
                    // Fill in the left over pixel
                {
                    int temp;
                    // The last column is temp-1 and its chroma sample is (temp-1)>>1; for width
                    // 101 that is column 100 and chroma sample 50. In single-MCU mode the last
                    // MCU holds actualWidth columns.
                    temp = readyOnly ? actualWidth : width;
                    yy = mcuRow[0][(temp - 1) + y1pos] & 0xff;
                    cb = mcuRow[1][(((temp - 1) >> 1) + cbpos)] & 0xff;

                    cr = mcuRow[2][(crpos +
                            ((temp - 1) >> 1))] & 0xff;

                    cbpixel = jay_cb_to_b[cb];
                    value = jay_cr_to_r[cr];

                    cberror = (((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11);

                    intergerImage[indx] = (jay_clamp_data[yy + value + 256] << 16) |
                            (jay_clamp_data[yy - cberror + 256] << 8) |
                            jay_clamp_data[yy + cbpixel + 256];
                }
            } else if ((compHorizRes[0] == 1) && (compHorizRes[1] == 1) &&
                    (compHorizRes[2] == 1)) {
                for (xloop = 0; xloop < actualWidth; xloop++) {
                    y1 = (mcuRow[0][xloop + y1pos] & 0xff);

                    cb = (mcuRow[1][xloop + cbpos] & 0xff);
                    cr = (mcuRow[2][xloop + crpos] & 0xff);

                    value = jay_cr_to_r[cr];
                    cbpixel = jay_cb_to_b[cb];

                    cberror = ((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11;

                    intergerImage[indx] =
                            (jay_clamp_data[y1 + value + 256] << 16) |
                                    (jay_clamp_data[y1 - cberror + 256] << 8) |
                                    jay_clamp_data[y1 + cbpixel + 256];

                    indx++;
                }
            } else {
                // default case: scaled sampling of each component
                for (xloop = 0; xloop < actualWidth; xloop++) {
                    y1 = (mcuRow[0][(ciaccum[0] >> 11) + y1pos] & 0xff);
                    ciaccum[0] += cifrac[0];
                    cb = (mcuRow[1][(ciaccum[1] >> 11) + cbpos] & 0xff);
                    ciaccum[1] += cifrac[1];
                    cr = (mcuRow[2][(ciaccum[2] >> 11) + crpos] & 0xff);
                    ciaccum[2] += cifrac[2];

                    value = jay_cr_to_r[cr];
                    cbpixel = jay_cb_to_b[cb];

                    cberror = ((cb - 128) * 705 + (cr - 128) * 1463 +
                            (1 << 10)) >> 11;

                    intergerImage[indx] =
                            (jay_clamp_data[y1 + value + 256] << 16) |
                                    (jay_clamp_data[y1 - cberror + 256] << 8) |
                                    jay_clamp_data[y1 + cbpixel + 256];

                    indx++;
                }
            }
        }

    }

    /**
     * Blocks while notifyOnChange is positive or no work is waiting. A new document replaces
     * decodingDocument, while a decodingDocument already set with no new document is kept. Callers
     * must notify this object to wake it.
     */
    public synchronized void waitForRequest() throws Throwable {

        while ((pauseCount > 0) || (!(document != null || decodingDocument != null))) {
            wait();
        }
        enabled = false;

        if (document != null) {
            decodingDocument = document;
            document = null;
        }
    }

    /**
     * Writes nothing, so the stream is left as it is.
     */
    public void writePlatformDataRMS(DataOutputStream dis) throws IOException {

    }

    /**
     * Resets the role's state: the digest's, when it has its block buffer, the JPEG decoder's
     * Huffman state, or the patch checksum's sums. The application overrides it to start the
     * program.
     */
    public void init() {
        if (temp != null) {
            reset();
        } else if (huffCompLastDC != null) {
            resetHuffman();
        } else {
            // The checksum that apply keeps starts as Adler-32 does: sums 1 and 0.
            lastSelectItemCount = 1;
            linkh = linkw = linky = 0;
        }
    }

    /** Text is drawn with its top at the y it is given, so no offset is added. */
    public int getTopOffset() {
        return 0;
    }

    public int getWidth() {
        // classTypeField 11 reports the view width; a text node reports its width in the
        // document, the short at offset 6 of its record.
        switch (classTypeField) {
        case 11:
            return MiniView.getViewWidth();
        default:
            return decodingDocument.readShort(actualWidth + 6);
        }
    }

    /** A text node's position in the document. */
    public int getX() {
        return startingPixel;
    }

    public int getY() {
        return samples_height;
    }

    /** The point a context-menu query was made at. */
    public int getContextMenuX() {
        return actualWidth;
    }

    public int getContextMenuY() {
        return startingPixel;
    }

    public int getNodeX() {
        return getX();
    }

    public int getNodeY() {
        return getY();
    }

    public int getNodeHeight() {
        return getDocumentHeight();
    }

    public String getNodeText() {
        return getRootString();
    }

    public int getTextX() {
        return getX();
    }

    public int getLeft() {
        return getX();
    }

    public int getTop() {
        return getY();
    }

    public int getBoxHeight() {
        return getDocumentHeight();
    }

    /** Whether this text node and another overlap. */
    public boolean intersects(AndroidFont other) {
        return intersects(getX(), getY(), getWidth(), getDocumentHeight(), other.getX(), other.getY(),
                other.getWidth(), other.getDocumentHeight());
    }

    /** Whether two positions stand at the same character of the same text node. */
    public boolean isSameAs(AndroidFont other) {
        return notSet() ? other.notSet()
                : !other.notSet() && clientWriteKey.getDataPos() == other.clientWriteKey.getDataPos()
                        && lastSelectItemCount == other.lastSelectItemCount;
    }

    /**
     * The left edge and row top of this position's character, and its font height, in document
     * coordinates; zeros while the position is not set.
     */
    public int[] getCharPosition() {
        if (notSet()) {
            return new int[3];
        }
        AndroidFont node = clientWriteKey;
        int fontId = node.getFont();
        int fontHeight = getFontHeight(fontId);
        char[] chars = node.getChars();
        int x = node.getX();
        int y = node.getY();
        int lineStart = 0;
        for (int index = 0; index < lastSelectItemCount && index < chars.length; index++) {
            if (chars[index] == '\n') {
                lineStart = index + 1;
                x = node.getX();
                y += fontHeight;
            } else {
                x = getCharsWidth(fontId, chars, lineStart, index + 1 - lineStart) + node.getX();
            }
        }
        return new int[] {x, y, fontHeight};
    }

    /** The point set() finds this position from: the character's left edge, mid-row. */
    public int getPointX() {
        return getCharPosition()[0];
    }

    public int getPointY() {
        int[] p = getCharPosition();
        return p[1] + (p[2] >> 1);
    }

    public int getCaretX() {
        return getCharPosition()[0];
    }

    public int getCaretY() {
        return getCharPosition()[1];
    }

    public int getCaretHeight() {
        return getCharPosition()[2];
    }

    public int getRectX() {
        return getCaretX();
    }

    public int getRectY() {
        return getCaretY();
    }

    public int getRectWidth() {
        return 1;
    }

    public int getRectHeight() {
        return getCaretHeight();
    }

    /** The clipboard's, or the selection's. */
    public boolean hasText() {
        if (classTypeField == 9) {
            return clipboardManager.hasText();
        } else {
            return getText().length() > 0;
        }
    }

    /**
     * Makes sure the file-system helper exists. It is the static fileSystem too, and the Android
     * helper that it is built around (serverWriteKey) is what its pieces call shared, serverFont
     * and host.
     */
    public boolean hasFileSystem() {
        if (filesys == null) {
            filesys = fileSystem = getFileSystem();
            filesys.shared = filesys.serverFont = filesys.host = filesys.serverWriteKey;
        }
        return filesys != null;
    }

    public boolean hasCopyArea() {
        return false;
    }

    /** Touch events carry their time on Android. */
    public boolean hasTimedPointerEvents() {
        return true;
    }

    /** The VM's heap is full: the caches are freed as far as they go. */
    public void heapFull() {
        freeMemory(true);
    }

    /** Whether the time given to setTimeout has passed since it was set. */
    public synchronized boolean hasTimedOut() {
        return timeoutStarted != 0 && System.currentTimeMillis() - timeoutStarted > actualWidth;
    }

    /** Whether the listing has another entry. */
    public boolean hasNext() {
        return files != null && notifyOnChange < files.size();
    }

    /** A logical document's handle, which -281 keeps as constraints. */
    public int getVmRef() {
        return constraints;
    }

    /** The URL of this file. */
    public String getURL() {
        return constructURL(file.getAbsolutePath());
    }

    public String getTitleForSavedPage(int handle) {
        Object[] obj = readTitleURLAndFaviconForSavedPage(handle);
        return obj != null ? (String) obj[0] : null;
    }

    public String getURLForSavedPage(int handle) {
        Object[] obj = readTitleURLAndFaviconForSavedPage(handle);
        return obj != null ? (String) obj[1] : null;
    }

    /** The pixels that a document's image cache holds. */
    public static int getCacheUsage(AndroidFont cache) {
        return cache.memoryUsage;
    }

    /**
     * A region of the document changed: the invalidated area that -289 and entry 52 report grows
     * to hold it (an empty area becomes it), and the screen is repainted.
     */
    public synchronized void invalidate(int x, int y, int w, int h) {
        if (curComponent > 0) {
            int right = Math.max(lastGapNextNodePos + curComponent, x + w);
            int bottom = Math.max(numScanComponents + curComponentCount, y + h);
            x = Math.min(lastGapNextNodePos, x);
            y = Math.min(numScanComponents, y);
            w = right - x;
            h = bottom - y;
        }
        lastGapNextNodePos = x;
        numScanComponents = y;
        curComponent = w;
        curComponentCount = h;
        platform.repaint();
    }

    /** An image entry changed: its rectangle, read as isImageVisible reads it, is invalidated. */
    public void invalidateImage(int entry) {
        int[] images = selection.compQTableNum;
        invalidate(images[entry + 2] & 0x3fffffff, getFoldedY(images[entry + 3]),
                images[entry + 4] >>> 16, images[entry + 4] & 0xffff);
    }

    /** Feeds bytes to the MAC. */
    public void updateMac(byte[] data, int offset, int length) {
        updateBytes(data, offset, length);
    }

    /**
     * Finishes the MAC over what was fed since the last one, writes its first length bytes into
     * out at offset, and starts the next MAC with the same key.
     */
    public void hmac(byte[] out, int offset, int length) {
        byte[] inner = new byte[32];
        digest.doFinal(inner);
        digest.updateBlocks(extraData, 0, 64);
        digest.updateBlocks(inner, 0, 32);
        digest.doFinal(temp);
        System.arraycopy(temp, 0, out, offset, length);
        digest.updateBlocks(icon, 0, 64);
    }

    /**
     * The next stream for the socket master to write: one of its own streams with a close
     * command pending, or else the oldest waiting request, which is taken from writeStream and
     * bound to this connection under the lowest free stream id. Waits on lock until there is one;
     * once this connection is closed it throws, so its writer ends and takes nothing.
     */
    public InflateStream getWriteStream() throws IOException {
        synchronized (lock) {
            while (true) {
                if (closed) {
                    throw new IOException();
                }
                for (int i = 0; i < files.size(); i++) {
                    InflateStream stream = (InflateStream) files.elementAt(i);
                    if (stream.aborted && stream.bitBuf != 0) {
                        return stream;
                    }
                }
                if (writeStream != null) {
                    InflateStream stream = writeStream;
                    while (stream.next != null) {
                        stream = stream.next;
                    }
                    writeStream = writeStream.unlink(stream);
                    int id = 1;
                    while (getStreamByID(id) != null) {
                        id++;
                    }
                    stream.setFont(this, id);
                    files.addElement(stream);
                    return stream;
                }
                mutexWait(lock, 1000);
            }
        }
    }

    /**
     * Reads the server's new public key, which follows the reply header: its expiry, the
     * signature and the modulus, in the form readSettings reads them, and keeps them with the
     * settings.
     */
    public void handleNewPublicKey() throws IOException {
        keyExpire = dis.readLong();
        signature = readIntArray(dis);
        encryptModulus = readIntArray(dis);
        writeRMS("md");
    }

    /**
     * A reply that starts with 'H' is an HTTP response. Its header is read up to the blank line;
     * a 502 means the proxy could not be reached through it and gives false. Otherwise the reply
     * header that follows is read into icon and this gives true.
     */
    public boolean handlePossible502OverSocket() throws IOException {
        StringBuffer header = new StringBuffer(new String(icon, 0, 5, "ISO-8859-1"));
        while (!header.toString().endsWith("\r\n\r\n")) {
            header.append((char) dis.readUnsignedByte());
        }
        int space = header.indexOf(" ");
        if (header.toString().startsWith("502", space + 1)) {
            return false;
        }
        read(0, 5);
        return true;
    }
}
