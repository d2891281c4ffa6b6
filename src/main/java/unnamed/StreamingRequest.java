/*
 * Streams a response to the VM in one of two modes chosen by the constructor. Mode 0 passes raw
 * body chunks, while mode -1 inflates the stream and parses a tagged record sequence into nested
 * events. Both modes expect a leading byte of 1 and then the response header, and each reports
 * through its own event codes.
 */
package unnamed;

import com.opera.mini.android.AndroidFont;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class StreamingRequest extends NetworkRequest {
	/**
	 * Stays 0 unless the six-argument constructor sets it to -1, and every method branches on it.
	 */
	public int mode;

	public StreamingRequest(String _url, int requestRef, String body) {
		super(_url, requestRef, body, null, true, 0);
	}

	public StreamingRequest(String _url, int requestRef, int headers, String contentType, boolean cacheable) {
		super(_url, requestRef, headers, contentType, cacheable, 0);
	}

	public StreamingRequest(String _url, int requestRef, int headers, String contentType, boolean cacheable, String serviceFunction) {
		super(_url, requestRef, headers, contentType, cacheable, 1);
		mode = -1;
	}

	public final InputStream wrapStream(final InputStream _stream) {
		return (mode != -1) ? super.wrapStream(_stream) : new InflateStream(_stream);
	}

	public void onError(final int _resultCode, final String _description) {
		if (mode != -1) {
			AndroidFont.instance.lockVM();
			if (cancelled) {
				AndroidFont.instance.unlockVM();
				return;
			}
			AndroidFont.vm.apush(AndroidFont.vm.storeString(_description != null ? _description : "Unspecified error"));
			AndroidFont.vm.ipush(0);
			dispatchEvent(7);
		} else {
			AndroidFont.instance.lockVM();
			if (cancelled) {
				AndroidFont.instance.unlockVM();
			} else {
				AndroidFont.vm.apush(AndroidFont.vm.storeString(_description != null ? _description : "Unspecified error"));
				AndroidFont.vm.ipush(0);
				dispatchEvent(27);
			}
		}
	}

	public void deliverResponse(final int _status, final String _message, final Vector _header) {
		if (mode != -1) {
			super.deliverResponse(_status, _message, _header);
			if (!cancelled) {
				dispatchEvent(4);
			}
		} else {
			super.deliverResponse(_status, _message, _header);
			if (!cancelled) {
				dispatchEvent(21);
			}
		}
	}

	/** Hands the body to the VM chunk by chunk until the stream ends or the request is cancelled. */
	public void readData(final DataInputStream _stream) throws IOException {
		int readResult;
		byte binary[] = new byte[10240];
		// Each pass reads up to 10240 bytes without the lock, then locks. A read of 0 or less, or
		// an EOFException, sends event 6; otherwise the bytes read are pushed and event 5 is
		// dispatched. A cancel seen after locking unlocks and stops.
		while (!cancelled) {
			try {
				readResult = _stream.read(binary);
			} catch (EOFException e) {
				readResult = -1;
			}
			AndroidFont.instance.lockVM();
			if (cancelled) {
				AndroidFont.instance.unlockVM();
				break;
			} else {
				if (readResult <= 0) {
					dispatchEvent(6);
					break;
				}
				AndroidFont.vm.apush(AndroidFont.vm.wrapNativeByteArrayData(binary, 0, readResult));
				dispatchEvent(5);
			}
		}
	}

	public final void readBody(final DataInputStream _stream) throws IOException {
		int chunkSize;

		if (mode != -1) {
			if (_stream.readByte() != 1) {
				onError(0, "Unsupported encoding");
			} else {
				readResponseHeader(_stream);
				if (!cancelled) {
					// One byte between the header and the body is read and discarded.
					_stream.read();
					readData(_stream);
				}
			}
		} else {
			Stack namesStack = new Stack();
			if (_stream.readByte() != 1) {
				onError(0, "Unsupported encoding");
			} else {
				readResponseHeader(_stream);
				if (!cancelled) {
					// Each record starts with a tag byte. Tag 2 carries a name and a pair count, 3
					// and 6 carry one string, 4 pops the latest tag-2 name, and 1 and 5 carry
					// nothing. Operands are read before locking, so blocking input never holds the
					// VM lock.
					while (true) {

						String arg1 = null;
						String[] arg2 = null;
						int b = _stream.readByte();
						switch (b) {
							case 2:
								arg1 = _stream.readUTF();
								// The short counts pairs, so 2 reads 4 strings. A count of 0
								// leaves arg2 null, and 0 is pushed instead of an array.
								chunkSize = _stream.readShort() << 1;
								if (chunkSize > 0) {
									arg2 = new String[chunkSize];
									for (int pointer = 0; pointer < chunkSize; pointer++) {
										arg2[pointer] = _stream.readUTF();
									}
								}
								break;
							case 3:
								arg1 = _stream.readUTF();
								break;
							case 6:
								arg1 = _stream.readUTF();
								break;
							default:
								break;
						}
						AndroidFont.instance.lockVM();
						if (cancelled) {
							AndroidFont.instance.unlockVM();
							break;
						}
						switch (b) {
							case 1:
								dispatchEvent(22);
								break;
							case 2:
								namesStack.push(arg1);
								AndroidFont.vm.apush(AndroidFont.vm.storeString(arg1));
								if (arg2 != null) {
									AndroidFont.vm.allocateNativeArrayData(arg2.length);
									for (int pointer = 0; pointer < arg2.length; pointer++) {
										AndroidFont.vm.addStringToArray(arg2[pointer]);
									}
									chunkSize = AndroidFont.vm.wrapNativeArrayData();
								} else {
									chunkSize = 0;
								}
								AndroidFont.vm.apush(chunkSize);
								dispatchEvent(23);
								break;
							case 3:
								AndroidFont.vm.apush(AndroidFont.vm.storeString(arg1));
								dispatchEvent(24);
								break;
							case 4:
								// Tag 4 without an earlier tag 2 makes pop throw
								// EmptyStackException, which run reports through onError.
								AndroidFont.vm.apush(AndroidFont.vm.storeString((String) namesStack.pop()));
								dispatchEvent(25);
								break;
							case 5:
								dispatchEvent(26);
								break;
							case 6:
								AndroidFont.vm.apush(AndroidFont.vm.storeString(arg1));
								dispatchEvent(27);
								break;
							default:
								// An unknown tag is reported as event 27 and then treated as tag
								// 6, so the loop ends.
								AndroidFont.vm.apush(AndroidFont.vm.storeString("Protocol error (" + b + ")"));
								dispatchEvent(27);
								b = 6;
								break;
						}
						if (cancelled) {
							break;
						}
						// The loop stops after a cancel, tag 5 or tag 6; any other tag keeps
						// reading.
						if (b == 5) {
							break;
						}
						if (b == 6) {
							break;
						}
					}
				}
			}
		}
	}
}
