package unnamed;

import com.opera.mini.android.AndroidFont;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The persistent record store: named stores of records numbered from 1, kept as files in the
 * app's private storage. Keyed records, which the VM uses, are ordinary records that end in the
 * header that AndroidFont.rmsAppendHeader writes; they are found by the id in that header.
 */
public class RecordStore {
	private final File root;

	public RecordStore(Context context) {
		root = new File(context.getFilesDir(), "rms");
	}

	private File store(String store) {
		return new File(root, store);
	}

	private File file(String store, int n) {
		return new File(store(store), Integer.toString(n));
	}

	/** The record numbers of a store, highest first taken as the count of records. */
	private int count(String store) {
		int n = 0;
		while (file(store, n + 1).exists()) {
			n++;
		}
		return n;
	}

	public synchronized int addRecord(String store, byte[] data) throws IOException {
		int n = count(store) + 1;
		setRecord(store, n, data);
		return n;
	}

	public synchronized void setRecord(String store, int n, byte[] data) throws IOException {
		store(store).mkdirs();
		FileOutputStream out = new FileOutputStream(file(store, n));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public synchronized byte[] readRecord(String store, int n) throws IOException {
		File f = file(store, n);
		if (!f.exists()) {
			throw new IOException("no record " + n + " in " + store);
		}
		byte[] data = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	public byte[] readRecord(String store) throws IOException {
		return readRecord(store, 1);
	}

	public byte[] getRecord(String store, int n) throws IOException {
		return readRecord(store, n);
	}

	public byte[] readRecordPart(String store, int n) throws IOException {
		return readRecord(store, n);
	}

	public boolean exists(String store) {
		return store(store).isDirectory();
	}

	public boolean hasRecord(String store) {
		return exists(store);
	}

	public synchronized void delete(String store) {
		File[] files = store(store).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		store(store).delete();
	}

	public void deleteStore(String store) {
		delete(store);
	}

	public void deleteRecordStore(String store) {
		delete(store);
	}

	/** Makes data the store's single record. */
	public synchronized void write(String store, byte[] data) throws IOException {
		delete(store);
		setRecord(store, 1, data);
	}

	public byte[] read(String store) throws IOException {
		return readRecord(store, 1);
	}

	/** The number of the keyed record with that id, or 0 when there is none. */
	private int find(String store, String id) throws IOException {
		for (int n = count(store); n > 0; n--) {
			byte[] r = readRecord(store, n);
			if (r.length > 0 && AndroidFont.rmsValidRecord(r)
					&& id.equals(AndroidFont.rmsGetIDFromHeader(r, AndroidFont.rmsGetHeaderPos(r)))) {
				return n;
			}
		}
		return 0;
	}

	/** Stores len bytes of b from off under the id, with the record header appended. */
	public synchronized void writeRecord(String store, String id, byte[] b, int off, int len) throws IOException {
		byte[] data = new byte[len];
		System.arraycopy(b, off, data, 0, len);
		data = AndroidFont.rmsAppendHeader(id, data, len);
		int n = find(store, id);
		if (n == 0) {
			addRecord(store, data);
		} else {
			setRecord(store, n, data);
		}
	}

	public void write(String store, String id, byte[] b, int off, int len) throws IOException {
		writeRecord(store, id, b, off, len);
	}

	/** The whole keyed record, header included, or null when there is none. */
	public synchronized byte[] read(String store, String id) throws IOException {
		int n = find(store, id);
		return n == 0 ? null : readRecord(store, n);
	}

	public byte[] readMapped(String store, String id) throws IOException {
		return read(store, id);
	}

	public synchronized boolean exists(String store, String id) throws IOException {
		return find(store, id) != 0;
	}

	/** Removes the keyed record; the last record moves into its number. */
	public synchronized void delete(String store, String id) throws IOException {
		int n = find(store, id);
		if (n == 0) {
			throw new IOException("no record " + id);
		}
		int last = count(store);
		if (n != last) {
			setRecord(store, n, readRecord(store, last));
		}
		file(store, last).delete();
	}

	public void deleteRecord(String store, String id) throws IOException {
		delete(store, id);
	}

	/** Removes every keyed record whose id is of that type. */
	public synchronized void deleteAll(String store, int type) throws IOException {
		for (int n = count(store); n > 0; n--) {
			byte[] r = readRecord(store, n);
			if (r.length > 0 && AndroidFont.rmsValidRecord(r)) {
				String id = AndroidFont.rmsGetIDFromHeader(r, AndroidFont.rmsGetHeaderPos(r));
				if (id.length() > 0 && AndroidFont.rmsGetTypeFromID(id) == type) {
					delete(store, id);
				}
			}
		}
	}

	/** A stream over the keyed record's data, its header left out; null when there is none. */
	public InflateStream openInputStream(String store, String id) throws IOException {
		byte[] r = read(store, id);
		if (r == null) {
			return null;
		}
		InflateStream in = new InflateStream();
		in.dataIn = new DataInputStream(new ByteArrayInputStream(r));
		in.limit = AndroidFont.rmsGetHeaderPos(r);
		return in;
	}

	public void close() {
	}
}
