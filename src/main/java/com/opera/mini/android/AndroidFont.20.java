/*
 * Bridges a bytecode VM to Android: it keeps VM object references current when the VM moves
 * objects, opens socket, HTTP and file streams, hands documents to other apps and posts native
 * text box setup to the UI thread. openServerConnection fills the shared headers and intHeaders
 * arrays, opens the code stream and, on failure, either retries by calling itself again or reports
 * to the VM through entries 45 and 57. paint draws either a splash screen with a progress bar or
 * the VM's paint tree. For the paint tree it must first take the lock flag shared with other VM
 * users, then claim the VM, and it releases the lock when done.
 */
package com.opera.mini.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import com.opera.mini.samsung.R;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.TimeZone;
import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;
import unnamed.MainActivity;
import unnamed.ScriptException;

public class AndroidFont
  implements FontAdapter, Runnable, FilenameFilter, FontHost, 
	MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback
{
	public Code codeStream;
	public OutputStream fout;
	public InputStream fin;
	public MainActivity browser;
	public static AndroidFont platform;
  private static final int LOAD_RETRY_MAX = 5;
	public static GraphicsAdapter graphics;
	public static int clipx, clipy, clipw, cliph;
        public static BreamVM vm;
	public boolean enabled;
	public AndroidFont owner;

	public static AndroidFont instance;

	public static boolean haveAlphaBlending;
  public static boolean supportsBidiScript;
  public static boolean disableCookies;
  public static boolean deleteServerDataOnNextRequest;
	public static boolean clientSupportsPushToTalk;
	public static boolean clientHandlesDRMFiles;
	public static boolean clientHandlesUnknownProtocols;
  public static int latencyEstimate;
  public static int bandwidthEstimate;
	
	public static long  availableMemory;

	public static String currentLocale;
	public static String deviceUA;
	
	// -----------------------------------------------------------------------
	// Fullscreen management.
	// -----------------------------------------------------------------------
    
	public static int xoff, yoff;
    
	// -----------------------------------------------------------------------
	// Paint management. Variables for debugging and informational purposes as
	// well as the handle on the root node in the paint tree.
	// -----------------------------------------------------------------------
    
	public static boolean paintWaiting;
	public static int paintListNodes;
	public static int paintListNodeCount;
	public static int paintClipNodeCount;
	public static int paintLineNodeCount;
	public static int paintOBMLNodeCount;
	public static int paintFillRectNodeCount;
	public static int paintFillRectGradientNodeCount;
	public static int paintStringNodeCount;
	public static int paintImageNodeCount;
	public static int paintImageRegionNodeTiledCount;
	public static int paintGridNodeCount;
	public static int bufferedPaintNodeCount;
	public static int paintListSize;
	public static int paintOffsetNodeCount;   
	/**
	 * VM reference of the root paint node; objectsMoved remaps it and every VM paint starts its
	 * traversal here.
	 */
	public static int basePaintNode;
    
	// -----------------------------------------------------------------------
	// Text field support. This variable holds a reference to the text field
	// which is currently being modified, while it is being modified.
	// -----------------------------------------------------------------------

	public static EditView currentEditView;
	// -----------------------------------------------------------------------

	public String root;
  public String name;
	public boolean requestedImage;

	public int width;
	public int classTypeField;
	public int notifyOnChange;
	private TextPaint paint;
	public AndroidFont decodingDocument;
	public AndroidFont serverWriteKey;
	public int retryCount;
	public int constraints;
	public int cursorPos;
	public File file;
	public View layout;

	// -----------------------------------------------------------------------
	// References held on behalf of the VM; they are updated whenever the VM
	// moves objects around.
	// -----------------------------------------------------------------------
    
	public static AndroidFont fileSystem;
	/**
	 * Slot 0 and empty (zero) slots are never remapped by objectsMoved, so zero keeps meaning
	 * empty.
	 */
	public static int[] references;
	public int[] compQTableNum;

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

  public static FontAdapter font;
	// ---------------------------------------------------------------------------
	// Variables for progress bar stuff.
	// ---------------------------------------------------------------------------
    
    public static String stage;
    public static int progress;
    public static int barH;

	public static boolean initialized;
	public Object[] headers;
	public int[] intHeaders;
    
	// -----------------------------------------------------------------------
	// Splash screen state: colours, bar images, logos and their positions.
	// The {@code vmRestarting} flag keeps painting away from the VM while it
	// is being restarted.
	// -----------------------------------------------------------------------
	public static int backgroundColor    = 0x00FFFFFF;
	public static ImageAdapter fullBar;
	public static ImageAdapter emptyBar;
	public static ImageAdapter brandLogo;
	public static ImageAdapter operaLogo;

	public	static AndroidFont brandLogoVpos = new AndroidFont(40, true);
	public	static AndroidFont operaLogoVpos = new AndroidFont(15, false);
	public	static AndroidFont barWidth      = new AndroidFont(180, false);

	public static boolean vmRestarting;
	public static int labelColor;

	public static boolean locked;
	public static boolean disableProgressive;

        
    public static long reservedMemory = 500000L;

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
 
  public HttpURLConnection httpConnection;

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
    
  public Socket socket;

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
  	this.layout.post(new AndroidFont(this, view, image, maxLength, fgColor, initialInputMode, bgColor, fontRef,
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

  public int vmRef;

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

			codeStream = openCode(headers, intHeaders);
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
			headers[53] = unnamed.Code;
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

	/**
	 * When set, a successful connection goes to state 7 instead of load, and a failed one does not
	 * retry.
	 */
	public boolean requestedImageSecondary;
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
}
