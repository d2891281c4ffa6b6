package com.opera.mini.android;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextPaint;
import android.view.View;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import com.opera.mini.samsung.R;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;
import unnamed.MainActivity;
import unnamed.NetworkRequest;
import unnamed.RecordStore;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {
    public static int entry;
    public static FontAdapter[] fonts;
    public static AndroidFont instance;
    public static boolean locked;
    public static Vector logicalDocuments;
    public static AndroidFont platform;
    public static RecordStore recordStorage;
    public static Code outputWriter;
    public static Hashtable downloadRequests;
    public static Object lock;
    public static int[] references;
    public static Hashtable requests;

    public int classTypeField;
    public Vector files;
    public int[] compQTableNum;
    public int startingPixel;
    public byte[] icon;
    public byte[] extraData;
    public byte[] temp;
    public int notifyOnChange;
    public boolean requestedImageSecondary;
    public ClipboardManager clipboardManager;
    public char[] tmpCh;
    private TextPaint paint;
    private Paint.FontMetricsInt metrics;
    public AndroidFont outer;
    public AndroidFont document;
    public AndroidFont start;
    public AndroidFont end;
    public AndroidFont decodingDocument;
    public int actualWidth;
    public int samples_height;
    public AndroidFont[] drives;
    public AndroidFont serverWriteKey;
    public String root;
    public String name;
    public String imageMimeType;
    public EditView editView;
    public int height;
    public int width;
    public int paddingTop;
    public int y;
    public int paddingLeft;
    public int lastGapNextNodePos;
    public FontAdapter font;
    public int constraints;
    public int cursorPos;
    public int selectionWidth;
    public int returnKeyType;
    public AndroidFont parentFile;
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
    public HttpURLConnection connection;
    public int linkw;
    public int lastSelectItemCount;
    public AndroidFont digest;

    // The parameters only select this constructor.
    public AndroidFont(int overload0, int overload1, int overload2, int overload3, int overload4, int overload5,
            int overload6, int overload7, int overload8, int overload9, int overload10, int overload11,
            int overload12, int overload13, int overload14, int overload15, int overload16, int overload17,
            int overload18, int overload19, int overload20) {}

    public AndroidFont(int flag, boolean flag1) {
        this.notifyOnChange = flag;
        this.requestedImageSecondary = flag1;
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
        outer = font;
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
        decodingDocument = document;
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
        this.font = font2;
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
		this.fileTable = new Hashtable();
		this.files = new Vector();
		this.selection = new AndroidFont(0, 0, 0, 0, 0, 0, 0, 0,0);
		this.enableAggressiveCaching = true;
		this.decodingDocument = font;
		if (font != null) {
            this.clientWriteKey = font.selection;
        }
		this.hasClosedStream = flag;		
		this.serverWriteKey = font2;
        this.actualWidth = font2.getFontScale();
        if ((font != null) && (actualWidth != font.actualWidth)) {
            font.clearImageCache(true);
        }
	}

	public AndroidFont(AndroidFont http,Object[] header,int[] intheader, AndroidFont tmr, int lastSelectItemsCount, int socket) {
		this.classTypeField = 7;
		this.formValues = new Hashtable();
		this.notifyOnChange = -1;
		this.outer = http;
		this.headers = header;
		this.intHeaders = intheader;
		this.selectionWidth = intheader[19];
		this.cursorPos = intheader[14];        
        this.decodingDocument = new AndroidFont(tmr,true,this,0,0);
        this.fconn = new AndroidFont(this.decodingDocument,0,0,0,0);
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

    public AndroidFont(MainActivity browser2) {
        classTypeField = 11;
        browser = browser2;
        miniView = (MiniView) browser.findViewById(R.id.miniview);
        layout = browser.findViewById(R.id.editlayout);
        recordStorage = new RecordStore(browser2);
    }

    public AndroidFont(DataInputStream stream) throws IOException {
        fileTable = new Hashtable();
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
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        connection.setDoOutput(true);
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
            byte byte0 = extraData[l];
            extraData[l] = extraData[j];
            extraData[j] = byte0;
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

    public static void addWriteStream(Code out) {
        synchronized (lock) {
            out.next = outputWriter;
            outputWriter = out;
        }
    }

    public static int altCharWidth(int fontIndex, char character) {
        return fonts[fontIndex].charWidth(character);
    }

}
