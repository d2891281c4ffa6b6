package unnamed;

import com.opera.mini.android.AndroidFont;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Not logging: the request thread that fetches the boot resource, the patch files, or a plain
 * URL for the program, over the platform's connection.
 */
public class DebugLog extends NetworkRequest {
	/** 0 until the reply's length is known, -1 when the request failed, as -279 reads it. */
	public int contentLength;
	public int bytesReceived;
	/** The whole body once it has arrived. */
	public byte[] data;
	/** The digest of an update that the reply announces, if any. */
	public String updateDigest;
	private String[] urls;
	private int contextRef;
	private boolean resource;
	private int status;
	private String message;
	private Vector header;

	/** Fetches the boot resource from the server; digest names the version asked for. */
	public DebugLog(String server, String digest) {
		super(digest != null ? server + (server.indexOf('?') < 0 ? '?' : '&') + "digest=" + digest : server, 0);
		resource = true;
	}

	/** Fetches the patch files, then calls back the program. */
	public DebugLog(String[] urls, int callbackRef) {
		super(urls.length > 0 ? urls[0] : null, callbackRef);
		this.urls = urls;
	}

	/** Fetches a URL and hands its reply and contextRef to the program. */
	public DebugLog(String url, int callbackRef, int contextRef) {
		super(url, callbackRef);
		this.contextRef = AndroidFont.addReference(contextRef);
	}

	/** The header of the reply being read: its status, and the values this request keeps. */
	public void deliverResponse(int status, String message, Vector header) {
		this.status = status;
		this.message = message;
		this.header = header;
		for (int i = 0; i + 1 < header.size(); i += 2) {
			String name = (String) header.elementAt(i);
			String value = ((String) header.elementAt(i + 1)).trim();
			if (name.equalsIgnoreCase("content-length")) {
				contentLength = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase("x-update-digest")) {
				updateDigest = value;
			}
		}
	}

	/**
	 * Reads the reply's header and body, counting the bytes as they come; only a plain request
	 * takes a body of any status.
	 */
	private byte[] readReply(DataInputStream in) throws IOException {
		// As StreamingRequest reads a reply: the encoding 1, the header, one byte, then the body.
		if (in.readByte() != 1) {
			throw new IOException("Unsupported encoding");
		}
		readResponseHeader(in);
		if (status != 200 && (urls != null || resource)) {
			throw new IOException(status + " " + message);
		}
		in.read();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
			bytesReceived += n;
		}
		if (contentLength == 0) {
			contentLength = bytesReceived;
		}
		return out.toByteArray();
	}

	public void execute() throws IOException {
		if (urls == null) {
			super.execute();
			return;
		}
		for (int i = 0; i < urls.length && !cancelled; i++) {
			url = urls[i];
			super.execute();
		}
		finish(1);
	}

	public void readBody(DataInputStream stream) throws IOException {
		byte[] body = readReply(stream);
		if (urls != null) {
			// Each patch is stored under the name its URL ends with, e.g. code.patch.
			String name = url.substring(url.lastIndexOf('/') + 1);
			AndroidFont.recordStorage.writeRecord(AndroidFont.rmsGetMappedRMS(10), AndroidFont.rmsGetMappedID(10, name), body, 0, body.length);
		} else if (resource) {
			data = body;
		} else {
			deliver(body);
		}
	}

	/** Hands the function the reply's status, message, headers and body (0 when none), and the context. */
	private void deliver(byte[] body) {
		super.deliverResponse(status, message, header);
		if (!cancelled) {
			AndroidFont.vm.apush(body != null ? AndroidFont.vm.newByteArray(body) : 0);
			AndroidFont.vm.apush(AndroidFont.getReference(contextRef));
			completeFunction();
		}
		AndroidFont.removeReference(contextRef);
	}

	private void finish(int result) {
		if (referenceId != 0) {
			AndroidFont.instance.lockVM();
			AndroidFont.vm.ipush(result);
			completeFunction();
		}
	}

	public void onError(int code, String reason) {
		contentLength = -1;
		if (urls != null) {
			finish(0);
		} else if (!resource) {
			// A plain request's function gets the failure as status code and reason, with no body.
			status = code;
			message = reason;
			header = null;
			deliver(null);
		}
	}

	/** A value the server asks to be logged; nothing is kept. */
	public static void log(int value) {
	}
}
