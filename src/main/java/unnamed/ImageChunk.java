/*
 * Holds one chunk description whose binary layout depends on classTypeField, which the constructor
 * used sets. read parses the matching layout from a DataInput, adds the caller's base offset to
 * the stored offsets, and returns the position it found. getOffset and getType then report values
 * for that kind. The same fields mean different things in each kind.
 */
package unnamed;

import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.io.DataInput;
import java.io.IOException;

public final class ImageChunk extends ImageAdapter {
  /**
   * -1 picks the default layout in read, and the constructors set 1, 2 or 3.
   */
  public int classTypeField = -1;
  public int baseOffset;
  public boolean visible;
  public byte format = 0;
  public byte kind = 0;
  public int offset;
  public boolean relative;
  public int[] positions;
  public byte[] data;
  public int size;

  public ImageChunk() {
    super(0);
  }

  public ImageChunk(int width) { // type 1
    super(0);
    this.classTypeField = 1;
    this.baseOffset = -1;
  }

  public ImageChunk(int width, int height) { // type 2
    super(0);
    this.classTypeField = 2;
    this.baseOffset = -1;
    this.size = -1;
    this.offset = -1;
  }

  public ImageChunk(int width, int height, int align) { // type 3
    super(0);
    this.classTypeField = 3;
    this.offset = -1;
  }

  /**
   * Builds a kind-3 chunk from given values instead of parsing them.
   */
  public ImageChunk(int offset, byte format, boolean visible, byte kind, int size) { // type 3
    super(0);
    this.classTypeField = 3;
    this.offset = offset;
    this.format = format;
    this.visible = visible;
    this.kind = kind;
    this.size = size;
  }

  @Override
  public final int getOffset() {
    switch (this.classTypeField) {
      case 3:
        return this.offset;
      case 2:
        return this.baseOffset;
      case 1:
      default:
        return -1;
    }
  }

  @Override
  public final byte getType() {
    switch (this.classTypeField) {
      case 3:
        return 2;
      case 2:
        return 1;
      case 1:
        return 0;
    }
    // Reached for the no-argument kind, -1.
    return 4;
  }

  @Override
  public final int read(DataInput input, int baseOffset) throws IOException {
    switch (this.classTypeField) {
      case 3:
        this.offset = input.readInt() + baseOffset;
        // For example, flags 37 gives format 5, visible true because bit 8 is clear, and kind (37
        // & 112) >> 4 = 2.
        int flags = input.readUnsignedByte();
        this.format = (byte) (flags & 7);
        this.visible = (flags & 8) == 0;
        this.kind = (byte) ((flags & 112) >> 4);
        this.size = input.readInt();
        return this.offset;
      case 2:
        this.baseOffset = input.readInt() + baseOffset;
        this.size = input.readUnsignedShort();
        this.offset = input.readUnsignedShort();
        // The array takes the larger of the two shorts, so size 10 with offset 16 reads 16 bytes.
        this.data = new byte[this.size > this.offset ? this.size : this.offset];
        input.readFully(this.data);
        return this.baseOffset;
      case 1:
        // Unlike the other kinds, this offset is not rebased, and the method returns 0.
        this.baseOffset = input.readInt();
        this.data = new byte[4];
        input.readFully(this.data);
        return 0;
      default:
        // The bit layout differs from kind 3: kind and format swap places, and bit 128 controls
        // visible.
        flags = input.readUnsignedByte();
        this.kind = (byte) (flags & 7);
        this.relative = (flags & 8) == 0;
        this.format = (byte) ((flags & 112) >> 4);
        this.visible = (flags & 128) == 0;
        this.baseOffset = input.readInt();
        short posCount = input.readShort();
        // posCount is a signed short, so values above 32767 read as negative and are rejected
        // here.
        if (posCount <= 0) {
          throw new IOException("Invalid position count: " + posCount);
        }
        this.positions = new int[posCount];
        // positions are stored as deltas from the previous one
        this.positions[0] = input.readInt() + baseOffset;
        for (int i = 1; i < posCount; i++) {
          this.positions[i] = input.readInt() + this.positions[i - 1];
        }
        return this.positions[0];
    }
  }

  /** A chunk is a piece of a patch, not a picture: there is nothing to draw on. */
  @Override
  public GraphicsAdapter getGraphics() {
    return null;
  }

  @Override
  public int getWidth() {
    return 0;
  }

  @Override
  public int getHeight() {
    return 0;
  }

  @Override
  public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
  }
}
