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
package com.opera.mini.android;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import unnamed.ClipboardListener;
import unnamed.WriteStream;
import unnamed.FontHost;
import unnamed.RecordStorage;
import unnamed.RequestHandler;
import unnamed.DebugLog;
import unnamed.MainActivity;
import unnamed.NetworkRequest;
import unnamed.PatchException;
import unnamed.KeyboardReceiver;

public class AndroidFont
		implements FontAdapter, Runnable, FilenameFilter, FontHost, ClipboardListener,
		MediaScannerConnection.MediaScannerConnectionClient, VMCallback {

	public static int barH;

	public static ImageAdapter brandLogo;

	/**
	 * An alert message for the current campaign.
	 */
	public static String campaignHeader;

	public static int campaignVersionNumber;

	public static int checksum;

	public static boolean connectionTestRunning;

	public static int connectionType;

	public static byte[] context;

	public static EditView currentEditView;

	public static int currentProxy;

	public static AndroidFont currentSocketMaster;

	public static boolean deleteServerDataOnNextRequest;

	public static int downloadSeqNumber;

	public static ImageAdapter emptyBar;

	public static boolean enableFiltering;

	public static int[] encryptModulus;

	public static byte[] encryptedSecret;

	public static int entropy;

	/**
	 * Is the current collected entropy enough to ask for a new key?
	 */
	public static boolean entropyCollected;

	public static AndroidFont filesys;

	public static FontAdapter font;

	public static ImageAdapter fullBar;

	public static ResultReceiver fullscreenToggler;

	public static boolean initialized;

	public static AndroidFont instance;

	public static long keyExpire;

	public static int labelColor;

	public static ImageAdapter operaLogo;

	public static WriteStream persistentZup;

	/**
	 * A reference to our platform object.
	 */
	public static AndroidFont platform;

	/**
	 * Progress of download, 1000 = 100.0%.
	 */
	public static int progress;

	public static RecordStorage recordStorage;

	public static int[] signature;

	/**
	 * Text on the label under the progress bar.
	 */
	public static String stage;

	public static boolean startConnectionTest;

	public static boolean tryEnablingFilter;

	/**
	 * The virtual machine.
	 */
	public static BreamVM vm;

	/**
	 * Passed to fillRect in paint as the splash background colour.
	 */
	public static int backgroundColor = 0x00FFFFFF;

	/**
	 * The vertical position of the brand logo and opera logo, and the width of
	 * the progress bar.
	 */
	public static AndroidFont brandLogoVpos = new AndroidFont(40, true),
			operaLogoVpos = new AndroidFont(15, false),
			barWidth = new AndroidFont(180, false);

	/**
	 * Default quality, used until readDataRMS loads a stored value from a version 3 record.
	 */
	public static int imageQuality = 2;

	/**
	 * Indexed list of cookies.
	 */
	public static String[] cookies;

	public static String[] PROXY_URLS;

	public static int testingProxy;

	public static boolean connectionTest;

	public static byte[] mtlsCookie;

	public static byte[] salt;

	public static byte[] newSalt;

	/**
	 * Guards the connection test state.
	 */
	public static Object lock;

	/**
	 * Slots read and cleared by removeReference; an id outside the array simply yields 0.
	 */
	public static int[] references;

	/**
	 * Pending requests.
	 */
	public static Hashtable requests;

	public int width;

	public AndroidFont clientWriteKey;

	public int lastSelectItemCount;

	/**
	 * Adds the given write stream and connects any pending request.
	 */
	public static void open(WriteStream code) {
		// The stream is registered before connectPendingRequest runs, so a waiting request can be
		// attached to this stream.
		addWriteStream(code);
		connectPendingRequest();
	}

	/**
	 * Paints the splash screen: background, logos, progress bar and label.
	 */
	public static void paint(GraphicsAdapter g) {
		// Nothing is drawn until initialized is set, so the images, font and platform may still be
		// null before then.
		if (initialized) {
			int w = platform.getWidth();

			g.fillRect(0, 0, w, platform.getHeight(), backgroundColor);

			// Draw the brand logo, if one is specified.
			if (brandLogo != null) {
				// Subtraction binds tighter than the shift here, so x is (w - logoWidth) / 2; for
				// example, w 240 and width 100 give x 70.
				g.drawImage(brandLogo,
						w - brandLogo.getWidth() >> 1,
						brandLogoVpos.getAbsolute(platform.getHeight()) -
								(brandLogo.getHeight() >> 1));
			}

			// Draw the Opera logo at the right spot.
			if (operaLogo != null) {
				// If requestedImageSecondary is set, the logo is centred on its resolved vertical
				// position; otherwise its bottom edge sits notifyOnChange pixels above the
				// progress bar.
				g.drawImage(operaLogo, w - operaLogo.getWidth() >> 1,
						operaLogoVpos.requestedImageSecondary
								? operaLogoVpos.getAbsolute(platform.getHeight()) -
								(operaLogo.getHeight() >> 1) :
								getBarY() - operaLogoVpos.notifyOnChange -
										operaLogo.getHeight());
			}

			// Center position for loading bar + label. Get width.
			int b = Math.min(barWidth.getAbsolute(w), platform.getWidth());
			// The bar width is capped at the screen width, so x is never negative.
			int x = (w - b) >> 1;

			drawBar(g, emptyBar, x, getBarY(), b, barH);
			// progress is in tenths of a percent, so progress 500 on a 180 pixel bar fills 90
			// pixels; the full image is drawn over the empty one.
			drawBar(g, fullBar, x, getBarY(), (progress * b) / 1000, barH);

			// Draw text label.
			if (stage != null) {
				g.drawString(stage,
						w - font.stringWidth(stage) >> 1, getLabelY(), font,
						labelColor);
			}
		}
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
		} catch (RequestHandler h) {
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
			// skip may return fewer bytes than asked, so the loop keeps asking for the remainder.
			skip -= ris.skip(skip);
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
				for (int i = sSign + 1; i < c; i++, pos++) {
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
			MiniView.fullscreen = true;
			manager.showSoftInput(currentEditView, 0, fullscreenToggler);
		} else if (currentEditView != null) {
			// Close the keyboard. This resets the keyboard size.
			MiniView.fullscreen = false;
			MiniView.keyboardOffset = 0;
			// The layout is rebuilt after the keyboard offset is reset, before the VM handles
			// entry 16 under its lock and the keyboard is hidden.
			MainActivity.instance.updateLayout(true);
			instance.lockVM();
			instance.dispatchWaitUnlockApplicationEntry(16);
			manager.hideSoftInputFromWindow(
					currentEditView.getWindowToken(), 0);
		}
	}
}
