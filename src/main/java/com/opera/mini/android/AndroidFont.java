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
import unnamed.Code;
import unnamed.FontHost;
import unnamed.RecordStore;
import unnamed.BitOutputStream;
import unnamed.DebugLog;
import unnamed.MainActivity;

/**
 * One class serves many roles: the constructor overload picks which instance fields get allocated,
 * and classTypeField records a tag (3, 13 or 16) for three of them. It stays 0 for every other
 * overload, so code that branches on the tag must treat 0 as "untagged".
 */
public class AndroidFont implements FontAdapter, Runnable,
        FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback
{
    public static int JFIFheight;
    public static int JFIFwidth;
    public static int TEXTSIZE_XSMALL;
    public static int YPOS_WAY_ABOVE_SCREEN = -1000;
    public static AndroidFont activeLogicalDocument;
    public static long availableMemory;
    public static int bandwidthEstimate;
    public static int barH;
    public static int basePaintNode;
    public static int bitWidth;
    public static int bits;
    public static String blockInfoURL;
    public static boolean bootComplete;
    public static int bootError;
    public static ImageAdapter brandLogo;
    public static byte[] breamChecksums;
    public static boolean breamIsFullScreen;
    public static ImageAdapter brokenCharWidthImg;
    public static boolean brokenCharWidthWorkaround;
    public static int bufferedPaintNodeCount;
    public static int bytePos;
    public static boolean callbackEnabled;
    public static int callbackTime;
    public static String campaignHeader;
    public static int campaignVersionNumber;
    public static byte[][] charWidths;
    public static int checksum;
    public static boolean clientHandlesDRMFiles;
    public static boolean clientHandlesUnknownProtocols;
    public static boolean clientSupportsPushToTalk;
    public static int cliph;
    public static int clipw;
    public static int clipx;
    public static int clipy;
    public static boolean closeSplashScreen;
    public static String codeDigest;
    public static boolean codePatched;
    public static int[] componentSizes;
    public static boolean connectionTestRunning;
    public static int connectionType;
    public static byte[] context;
    public static EditView currentEditView;
    public static String currentLanguage;
    public static String currentLocale;
    public static int currentProxy;
    public static AndroidFont currentSocketMaster;
    public static boolean deleteServerDataOnNextRequest;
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
    public static int documentMaxImageUsage;
    public static int documentMinImageUsage;
    public static int downloadSeqNumber;
    public static boolean drawCharsWorkaround;
    public static byte[] dynamicContentChecksums;
    public static ImageAdapter emptyBar;
    public static boolean enableFiltering;
    public static int[] encryptModulus;
    public static byte[] encryptedSecret;
    public static int entropy;
    public static boolean entropyCollected;
    public static int entry;
    public static int entryObject;
    public static int escapeCode;
    public static boolean eulaAgreed;
    public static boolean everConnected;
    public static boolean everConnectedSession;
    public static int exitMethod;
    public static boolean expectingRepaint;
    public static AndroidFont filesys;
    public static boolean flushPayloadHTTP;
    public static FontAdapter font;
    public static byte[] fontHeader;
    public static int fontProgressMax;
    public static BitOutputStream fontStream;
    public static int fontWidthProgress;
    public static FontAdapter[] fonts;
    public static ImageAdapter fullBar;
    public static ResultReceiver fullscreenToggler;
    public static GraphicsAdapter graphics;
    public static boolean hasPointerClickEvents;
    public static boolean hasPointerEvents;
    public static boolean hasPointerMotionEvents;
    public static boolean haveAlphaBlending;
    public static boolean imageOffsetWorkaround;
    public static boolean inUpdateMaxImageUsage;
    public static boolean initialized;
    public static boolean inputHasDelete;
    public static int inputMethodUserSelection;
    public static AndroidFont instance;
    public static byte[] invalidSpeedDials;
    public static int javaPlatform;
    /**
     * These decoder lookup tables are not initialized here, so they stay null until something
     * assigns them.
     */
    public static short[] jay_cb_to_b;
    public static short[] jay_clamp_data;
    public static short[] jay_cr_to_r;
    public static int[] jaypeg_idft_const;
    public static int[] jaypeg_zigzag;
    public static long keyExpire;
    public static int keySeqNumber;
    public static ResultReceiver keyboardReopener;
    public static int labelColor;
    public static int latencyEstimate;
    public static long latestPointerEventTime;
    public static AndroidFont layoutDocument;
    public static boolean limitedVideoMemoryAvailable;
    public static boolean limitedVideoMemoryAvailableLocked;
    public static boolean loaded;
    public static boolean locked;
    public static boolean locking;
    public static Vector logicalDocuments;
    public static MediaScannerConnection mconn;
    public static int multipaint;
    public static int nativeTextBox;
    public static int nativeVirtualKeyboardSupport;
    public static boolean noPaint;
    public static boolean notifySizeChanged;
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
    public static boolean paintWaiting;
    public static int pendingRequests;
    public static Code persistentZup;
    public static AndroidFont platform;
    public static Vector preparedUserData;
    public static int progress;
    public static int randCounter;
    public static RecordStore recordStorage;
    public static int repaintHeight;
    public static int repaintWidth;
    public static int repaintX;
    public static int repaintY;
    public static byte[] resource;
    public static Hashtable resourceAttributes;
    public static String resourceDigest;
    public static Hashtable resourceDigestMap;
    public static int resourceFailure;
    public static boolean resourcePatched;
    public static DebugLog resourceRequest;
    public static String resourceUpdateDigest;
    public static boolean running;
    public static boolean safeMode;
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
    public static byte[] speedDialPushHeader;
    public static String stage;
    public static int stageEnd;
    public static int stageStart;
    public static boolean startConnectionTest;
    public static boolean startupDownloadResource;
    public static boolean startupDownloadUpdate;
    public static int startupProgress;
    public static boolean statisticsSent;
    public static byte[] store;
    public static boolean supportsBidiScript;
    public static boolean supportsSMS;
    public static int systemIconAreaHeight;
    public static int systemIconAreaWidth;
    public static int thumbnailLength;
    public static int thumbnailOffset;
    public static int thumbnailType;
    public static boolean tryEnablingFilter;
    public static BreamVM vm;
    public static boolean vmRestarting;
    public static Thread vmThread;
    public static Code writeStream;
    public static int xoff;
    public static int yoff;
    public static int backgroundColor = 16777215;
    public static AndroidFont brandLogoVpos = new AndroidFont(40, true);
    public static AndroidFont operaLogoVpos = new AndroidFont(15, false);
    public static AndroidFont barEdge = new AndroidFont(10, false);
    public static AndroidFont barVpos = new AndroidFont(80, true);
    public static AndroidFont barWidth = new AndroidFont(180, false);
    public static AndroidFont labelVpos = new AndroidFont(15, false);
    // SHA-256 round constants.
    public static int[] K = toIntArray(hexStringToByteArray("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
            0, 256);
    /**
     * Eighteen arguments select the empty eighteen-int constructor, so this instance keeps only
     * default field values.
     */
    public static AndroidFont ourInstance = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);
    public static int TEXTSIZE_SMALL = 16;
    public static int TEXTSIZE_MEDIUM = 20;
    public static int TEXTSIZE_LARGE = 26;
    public static int FONT_SCALE_FACTOR_NUMERATOR = 5;
    public static int FONT_SCALE_FACTOR_DENOMINATOR = 7;
    /**
     * Three rows of three ints. The first two rows are identical, and only the third differs.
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
    public static int skinResIndex = -1;
    public static long reservedMemory = 500000L;
    public static int breamMaxImageUsage = -1;
    public static int pixelByteSize = 4;
    public static boolean imagesTakeHeapSpace = true;
    public static int availableImageMemory = -1;
    public static int inputMethodAuto = -1;
    public static int holdLimit = -1;
    public static int expensiveToScaleImages = 1;
    public static int screenPixelDensity = -1;
    public static boolean hasNativeJPEGDecoder = true;
    public static int imageQuality = 2;
    public static char passwordMask = '*';
    /**
     * Nineteen arguments select the constructor that allocates a 4-byte temp buffer and a 64-entry
     * compQTableNum and then calls reset(). This instance is built before the static block runs.
     */
    public static AndroidFont randDigest = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0);
    public static boolean collectingEntropy = true;
    public static String[] cookies;
    public static int lastGuessedWidth;
    public static int lastGuessedHeight;
    public static Hashtable downloadRequests;
    public static char[] tempChars;
    public static AndroidFont imageDecoder;
    public static ImageAdapter[] syncSecondary;
    public static int[] guessResult;
    public static ImageAdapter[] asyncSecondary;
    public static char[] HEX_CHARS;
    public static String[] PROXY_URLS;
    public static int testingProxy;
    public static boolean connectionTest;
    public static Object[] lastHeaders;
    public static int[] lastIntHeaders;
    public static AndroidFont secretPRF;
    public static byte[] mtlsCookie;
    public static byte[] salt;
    public static byte[] newSalt;
    public static Object lock;
    public static int[] signModulus;
    public static AndroidFont imageCreator;
    public static int freeMemoryTries;
    public static int manualLandscapeSetting;
    public static int[] references;
    public static Hashtable requests;
    /**
     * Never assigned in this class, so it reads 0 unless set elsewhere.
     */
    public int BLOCK_SIZE;
    public AndroidFont clientWriteHMAC;
    public boolean closed;
    public StreamCloser connection;
    public int curComponent;
    public int curComponentCount;
    public int dataRead;
    public int dataUnitsPerMCU;
    public int dataUnitsPerMCURow;
    public DataInputStream dis;
    public DataInputStream disToClose;
    public DataOutputStream dos;
    public DataOutputStream dosToClose;
    public boolean enabled;
    public InputStream fin;
    public Vector findTextMatches;
    public OutputStream fout;
    public int headerSize;
    public int height;
    public int huffBitBuffer;
    public int huffBitBufferLen;
    public int[] imageData;
    public Enumeration internalListing;
    public Code is;
    public long lastReadActivity;
    public Code lastStream;
    public long lastWriteActivity;
    public int linkh;
    public int linkx;
    public int linky;
    public byte loadStatus;
    public int mcuRowNum;
    public int nextLinkCandidate;
    public int nh;
    public int numScanComponents;
    public int nw;
    public int nx;
    public int ny;
    public int pos;
    public int restartCount;
    public int restartInterval;
    public int rx;
    public int ry;
    public int samples_width;
    public int selectItemIteratorPos;
    public String serverDetectedPasswordField;
    public AndroidFont serverWriteHMAC;
    public AndroidFont outerPlatform;
    public int thumbnail;
    public long timeoutStarted;
    public int vmRef;
    public int width;
    public Code zup;
    /**
     * Set only by the no-arg (3), seven-int (13) and sixteen-int (16) constructors.
     */
    public int classTypeField;
    public Context appContext;
    public Vector files;
    public int[] componentNum;
    public int[] compHorizRes;
    public int[] compVertRes;
    public int[] compWidthInBlocks;
    public int[] scanComponents;
    public int[] compDataUnitCount;
    /**
     * Holds one row buffer per component slot. The JPEG constructor creates the outer array of 3
     * but leaves every row null.
     */
    public byte[][] mcuRow;
    public int[] compHTableNum;
    public int[][] huffMaxCode;
    public int[][] huffMinCode;
    public short[][] huffValPtr;
    public byte[][] huffVal;
    public byte[][] huffLook;
    public short[] huffCompLastDC;
    public int[] compQTableNum;
    public int[][] quantTables;
    public int startingPixel;
    public byte[] icon;
    public boolean requestedImage;
    public byte[] A;
    /**
     * Allocated with 256 slots each in the nine-int constructor, so the same index addresses both
     * the unscaled and the scaled entry.
     */
    public ImageAdapter[] unscaled;
    public ImageAdapter[] scaled;
    public byte[] temp;
    public int notifyOnChange;
    public boolean requestedImageSecondary;
    public ClipboardManager clipboardManager;
    public char[] tmpCh;
    private TextPaint paint;
    private Paint.FontMetricsInt metrics;
    public AndroidFont outerInstance;
    public AndroidFont document;
    public AndroidFont rangeStart;
    public AndroidFont rangeEnd;
    public AndroidFont decodingDocument;
    public int actualWidth;
    public int samples_height;
    public AndroidFont[] drives;
    public AndroidFont serverWriteKey;
    public String root;
    public String name;
    public String imageMimeType;
    public EditView editView;
    public int viewHeight;
    public int viewWidth;
    public int paddingTop;
    public int viewY;
    public int paddingLeft;
    public int lastGapNextNodePos;
    public FontAdapter capturedFont;
    public int constraints;
    public int cursorPos;
    public int selectionWidth;
    public int returnKeyType;
    public AndroidFont outerFont;
    public File file;
    public Object textbox;
    public String[] filenameElements;
    public AndroidFont fileSystem;
    public Hashtable fileTable;
    public AndroidFont selection;
    public boolean enableAggressiveCaching;
    public AndroidFont clientWriteKey;
    public boolean hasClosedStream;
    public Hashtable formValues;
    public Object[] headers;
    public int[] intHeaders;
    public AndroidFont fconn;
    public MiniView miniView;
    public URLEditView urlEditView;
    public String lastSelectValue;
    public MainActivity browser;
    public View layout;
    public Socket socket;
    public HttpURLConnection httpConnection;
    public int linkw;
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
        compHorizRes = new int[3];
        compVertRes = new int[3];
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
}
