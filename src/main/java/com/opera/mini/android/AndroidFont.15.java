/*
 * Serves as the host object for a BreamVM program. It reads form controls, select items, link
 * targets and text nodes out of a byte buffer with a moving cursor (`pos`), and passes integer
 * results back as VM code arrays. It also looks up and decodes images through the index tables of
 * `selection`, falling back to `clientFont`. It lists saved pages and picks their folder, and
 * opens asset streams with language fallbacks. Most form readers start with `moveToInput`, so
 * `pos` is shared state and these methods are synchronized. `lastSelectValue` is written both by
 * `getFormFlags` and by `getSavePageDirURL`.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.text.ClipboardManager;
import android.text.TextPaint;
import android.widget.EditText;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AndroidSetup;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;
import unnamed.MainActivity;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {
	public static FontAdapter font;

	public static long latestPointerEventTime;

	public static BreamVM vm;

	private TextPaint paint;

	private Paint.FontMetricsInt metrics;

	/**
	 * Holds `Code` objects; `getStreamByID` scans it in order and returns the first whose
	 * `bitCount` matches.
	 */
	public Vector files;

	/**
	 * Byte buffer that the `read*` helpers walk via `pos`; `getInputType(int)`, `getLinkType` and
	 * the named-link getters index it directly.
	 */
	public byte[] icon;
	
	public String imageMimeType;
	
	public MainActivity browser;

	public int samples_width;

	public int samples_height;

	public boolean enabled;
	
	/**
	 * Holds the current control's value wrapped in NUL characters (see `getFormFlags`), and also
	 * the cached saved-page folder URL.
	 */
	public String lastSelectValue;

	public int lastSelectItemCount;

	/**
	 * `getSystemFont` maps the setting codes 0, 8 and 16 to these pixel sizes.
	 */
	public static int TEXTSIZE_SMALL = 16;
	public static int TEXTSIZE_MEDIUM = 20;
	public static int TEXTSIZE_LARGE = 26;

	public static FontAdapter[] fonts;

	/** Bytes per pixel for turning array lengths into the actual cache size. */
	public static int pixelByteSize = 4;

	/**
	 * When false, `getImageCacheUsage` leaves `icon` and `compQTableNum` out of the total.
	 */
	public static boolean imagesTakeHeapSpace = true;

	public static AndroidFont imageCreator;

	/**
	 * Area fields; `getFormFlags` reads them after `readRelativeArea` and, for select controls,
	 * rewrites them as absolute coordinates.
	 */
	public int nx, ny, nw, nh;
	
	public HttpURLConnection httpConnection;

	public int headerSize;
	/**
	 * Cache for `getRowX`; `Integer.MIN_VALUE` marks it as not yet computed.
	 */
	public int linkh;
	public byte loadStatus;
	public int pos;
	public int restartCount;
	public int restartInterval;
	public int selectItemIteratorPos;
	public int classTypeField;
	public Context appContext;
	public int[] compQTableNum;
	public int startingPixel;
	public ImageAdapter[] unscaled;
	public ClipboardManager clipboardManager;
	public AndroidFont document;
	public AndroidFont start;
	public AndroidFont end;
	public AndroidFont decodingDocument;
	public int actualWidth;
	public AndroidFont serverFont;
	public String root;
	public String name;
	public int constraints;
	public int cursorPos;
	public int selectionWidth;
	public int returnKeyType;
	public File file;
	public String[] filenameElements;
	public Hashtable layoutValues;
	public AndroidFont selection;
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
		usageBytes += getFontCacheUsage(selection);
		if (clientFont != null)
			usageBytes += selection.samples_height;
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
		// Two nested VM field reads: field 1 of `constraints`, then field 0 of that object.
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
		// reset to the default configuration
		configuration.setToDefaults();
		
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

	public synchronized Code getStreamByID(int streamID) {
		for (int i = 0; i < files.size(); i++) {
			Code tmp = (Code)files.elementAt(i);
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
		return clipboardManager.getText().toString();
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
			thumbnailDataHandle = document.getDocumentThumbnailData(); 	
			if(thumbnailDataHandle != 0)
			{
				return thumbnailDataHandle;
			}
		}
		if (decodingDocument != null)
		{
			thumbnailDataHandle = decodingDocument.getDocumentThumbnailData();
		}
		else
		{
			thumbnailDataHandle = 0;
		}
		return thumbnailDataHandle;
	}
}
