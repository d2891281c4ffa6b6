/*
 * Buffers written bytes in memory and stores them as one record when the stream is closed. Every
 * write goes through a DataOutputStream wrapped around a BitOutputStream. close maps the store id
 * and record name through AndroidFont, hands the buffered bytes to its record storage, and then
 * releases everything. Use open, then writes, then a single close.
 */
package unnamed;

import com.opera.mini.android.AndroidFont;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordStoreOutputStream extends OutputStream {
  private BitOutputStream buffer;
  private DataOutputStream output;
  private String recordName;
  private int storeId;

  /**
   * Instances come only from open, which sets all four fields.
   */
  private RecordStoreOutputStream() {}

  public static RecordStoreOutputStream open(int id, String name) throws IOException {
    RecordStoreOutputStream stream = new RecordStoreOutputStream();
    stream.buffer = new BitOutputStream();
    stream.output = new DataOutputStream(stream.buffer);
    stream.recordName = name;
    stream.storeId = id;
    return stream;
  }

  public final void writeByte(int b) throws IOException {
    this.output.writeByte(b);
  }

  public final void writeLong(long l) throws IOException {
    this.output.writeLong(l);
  }

  public final void writeShort(int s) throws IOException {
    this.output.writeShort(s);
  }

  public final void writeInt(int i) throws IOException {
    this.output.writeInt(i);
  }

  @Override
  public final void close() throws IOException {
    try {
      // The store name is mapped from the id before the record name is remapped, and the mapped
      // record name replaces the stored one.
      String rmsName = AndroidFont.rmsGetMappedRMS(this.storeId);
      this.recordName = AndroidFont.rmsGetMappedID(this.storeId, this.recordName);
      // Passes the buffer from index 0 to size, so only the bytes actually written are stored.
      AndroidFont.recordStorage.writeRecord(rmsName, this.recordName, this.buffer.getBuffer(), 0, this.buffer.size());
    } finally {
      // Runs even if writeRecord throws, so after any close the fields are cleared and the stream
      // cannot be used again.
      this.output.close();
      this.buffer.close();
      this.output = null;
      this.buffer = null;
      this.recordName = null;
      this.storeId = 0;
    }
  }

  @Override
  public final void flush() throws IOException {
    this.output.flush();
  }

  @Override
  public final void write(int b) throws IOException {
    this.output.write(b);
  }

  @Override
  public final void write(byte[] bytes) throws IOException {
    this.output.write(bytes);
  }

  @Override
  public final void write(byte[] bytes, int offset, int length) throws IOException {
    this.output.write(bytes, offset, length);
  }
}
