/*
 * Base for network requests that each run on their own thread. Construction registers the request
 * in AndroidFont.requests under an increasing id and takes a VM reference. run() opens the
 * connection and hands the stream to the subclass's readBody, then releases the reference and
 * registry entry. Results reach the VM by pushing values under the VM lock and dispatching to the
 * referenced callback, and the cancelled flag is rechecked after each lock so a cancelled request
 * pushes nothing.
 */
package unnamed;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.android.AndroidFont;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for network requests. The object is also the thread that
 * performs the actual request.
 */
public abstract class NetworkRequest extends Thread {

	/**
	 * Pre-incremented in the constructor, so the first id is 1.
	 */
	private static int requestCounter = 0;
	/** Set during cancel(), should be examined frequently. */
	public boolean cancelled;
	public String url;
	public InflateStream stream;
	/** Request body. */
	public String body;
	/** Content type of the request body. */
	public String contentType;
	public boolean cacheable;
	public int referenceId;
	public Integer requestId;
	public int timeout;

	public NetworkRequest(String _url, int _requestRef) {
		url = _url;
		// Every VM callback below is skipped when referenceId is 0.
		referenceId = AndroidFont.addReference(_requestRef);
		requestId = new Integer(++requestCounter);
		AndroidFont.requests.put(requestId, this);
	}

	public NetworkRequest(String _url, int _requestRef, String _body,
			String _contentType, boolean _cacheable, int _timeout) {
		this(_url, _requestRef);
		body = _body;
		contentType = _contentType;
		cacheable = _cacheable;
		timeout = _timeout;
	}

	public NetworkRequest(String _url, int _requestRef, int _headers,
			String _contentType, boolean _cacheable, int _timeout) {
		this(_url, _requestRef, readHeaders(_headers), _contentType, _cacheable,
				_timeout);
	}

	/** Joins the name/value pairs of a native header array into "name:value" lines. */
	private static String readHeaders(final int _headers) {
		String result = null;
		if (_headers != 0) {
			StringBuffer headers = new StringBuffer();
			final int size = AndroidFont.vm.getNativeArraySize(_headers);
			AndroidFont.vm.fillArrayBuffer(_headers, size);

			// The native array holds names and values interleaved. For size 4, slots 0,1 and 2,3
			// give "a:b\nc:d", and an odd trailing slot is dropped by size >> 1.
			for (int i = 0; i < size >> 1; i++) {
				if (headers.length() != 0) {
					headers.append('\n');
				}
				headers.append(AndroidFont.vm.loadString(BreamVM.arrayBuffer[i << 1]));
				headers.append(':');
				headers.append(AndroidFont.vm.loadString(BreamVM.arrayBuffer[(i << 1) + 1]));
			}
			result = headers.toString();
		}
		return result;
	}

	/**
	 * A hook for download requests to wrap the default stream.
	 */
	public InputStream wrapStream(final InputStream _stream) {
		return _stream;
	}

	/** Stops the request. */
	public void cancel() {
		cancelled = true;
	}

	public abstract void onError(int _code, String _reason);

	public void deliverResponse(final int _status, final String _message,
			final Vector _header) {
		// When not cancelled, this pushes status, message and a header array (0 when empty), then
		// returns still holding the lock, so a dispatch call must follow.
		if (referenceId != 0) {
			AndroidFont.instance.lockVM();
			if (cancelled) {
				AndroidFont.instance.unlockVM();
				return;
			}
			AndroidFont.vm.ipush(_status);
			AndroidFont.vm.apush(AndroidFont.vm.storeString(_message));
			if (_header == null || _header.isEmpty()) {
				AndroidFont.vm.apush(0);
			} else {
				final int size = _header.size();
				AndroidFont.vm.allocateNativeArrayData(size);
				for (Enumeration strings = _header.elements(); strings.hasMoreElements();) {
					AndroidFont.vm.addStringToArray((String)strings.nextElement());
				}
				AndroidFont.vm.apush(AndroidFont.vm.wrapNativeArrayData());
			}
		}
	}

	public void execute() throws java.io.IOException {
		// connection parameters are handed to the platform in indexed slots
		Object strForm[] = new Object[81];
		int intForm[] = new int[81];

		// A null body is sent as zero bytes. Slot 29 gets 3 when a content type is present, else
		// 1.
		if (body == null) {
			body = "";
		}
		strForm[64] = body.getBytes();
		intForm[65] = (cacheable) ? 1 : 0;
		intForm[29] = (contentType != null) ? 3 : 1;
		strForm[42] = contentType;
		intForm[37] = timeout;
		strForm[53] = url;
		stream = AndroidFont.open(strForm, intForm);

		// The stream is closed even when readBody throws. A request cancelled before the open
		// returns skips reading.
		try {
			if (!cancelled) {
				readBody(new DataInputStream(wrapStream(stream)));
			}
		} finally {
			stream.close();
		}
	}

	@Override
	public void run() {
		try {
			AndroidFont.ensureEntropy();
			execute();
		} catch (final Exception _exception) {
			// Errors from a cancelled request are swallowed. Otherwise the message, or toString
			// when it is null, goes to onError with code 0.
			if (!cancelled) {
				System.out.println("exception in network request thread, stack trace follows");
				_exception.printStackTrace();
				String msg = _exception.getMessage();
				if (msg == null) {
					msg = _exception.toString();
				}
				onError(0, msg);
			}
		}
		// Cleanup runs after success or after any caught Exception.
		AndroidFont.removeReference(referenceId);
		AndroidFont.requests.remove(requestId);
	}

	public abstract void readBody(final DataInputStream _stream) throws IOException;

	public final void dispatchEvent(final int _event) {
		if (referenceId != 0) {
			AndroidFont.instance.dispatchWaitUnlockEntry(AndroidFont.getReference(referenceId),
					_event);
		}
	}

	public final void completeFunction() {
		if (referenceId != 0) {
			AndroidFont.instance.dispatchWaitUnlockFunction(AndroidFont.getReference(referenceId));
		}
	}

	public final void readResponseHeader(final DataInputStream _stream) throws IOException {
		// Wire layout is a status short, one UTF string read and discarded, the message UTF, a
		// pair-count short, then twice that many UTF strings. For example, a count of 3 reads 6
		// strings.
		int status = _stream.readShort();
		_stream.readUTF();
		String message = _stream.readUTF();
		int headerLength = _stream.readShort() << 1;
		Vector header = new Vector(headerLength);
		while (headerLength-- > 0) {
			header.addElement(_stream.readUTF());
		}
		deliverResponse(status, message, header);
	}
}
