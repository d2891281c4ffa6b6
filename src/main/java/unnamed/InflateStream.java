/*
 * Serves bytes from one of five sources, chosen by the constructor through mode: a raw deflate
 * decoder with a circular output window, a length-limited entry of the resource blob, a 1 KB
 * read-ahead over another stream, a plain pass-through stream, or a connection whose reads are
 * filled by another thread. Several fields change meaning from mode to mode, so read,
 * read(byte[],int,int), close and the DataInput methods switch on mode first. When inflating,
 * compressed bytes arrive through setInput and nextByte and are split by readBits and
 * decodeSymbol. limit holds the block state between calls, so decoding resumes exactly where an
 * output limit stopped it. Connection streams are chained through next, which unlink maintains.
 */
package unnamed;

import com.opera.mini.android.AndroidFont;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Input stream that inflates raw deflate data, reads resource entries,
 * buffers or passes through another stream, or reads connection data.
 */
public final class InflateStream extends InputStream implements DataInput {

	/**
	 * Mode of operation: 0 reads a resource entry, -1 buffers a stream,
	 * 1 inflates data, 2 reads connection data, 3 passes a stream through.
	 */
	public int mode;

	/** Inflate mode constant. */
	private static final int INFLATE_MODE = 1;

	/** Connection mode constant. */
	private static final int CONN_MODE = 2;

	/** Pass-through mode constant. */
	private static final int PASS_THROUGH_MODE = 3;

	/** Request flags. */
	public int[] flags;

	/**
	 * Index of the flag that marks a request sent again after its connection was lost; cleared
	 * on creation and set by setRetried.
	 */
	private static final int RETRIED_FLAG = 46;

	/** Object that supplies packets, timeouts and settings. */
	public AndroidFont font;

	/** Request state object. */
	public Object[] state;

	/** Underlying stream for the buffered and pass-through modes. */
	public InputStream source;

	/** Read buffer, or the output window when inflating. */
	public byte[] buffer;

	/** Compressed input; a one byte buffer in connection mode. */
	public byte[] inBuf;

	/** Number of bytes read. */
	public int bytesRead;

	/** Window size, buffer fill level or resource read position, depending on the mode. */
	public int bufSize;

	/** Input position. */
	public int bufPos;

	/** End of the input data. */
	public int bufEnd;

	/** Inflate state, buffer read position or resource entry length, depending on the mode. */
	public int limit;

	/** Huffman table for len literals alphabet. */
	public short[] litLenTable;
	/** Huffman table for distance literals alphabet. */
	public short[] distTable;
	/**
	 * Auxiliary array for building Huffman trees; the pending read target in
	 * connection mode.
	 */
	public byte[] lengths;

	/** Constant base values for decoding lengths and distances. */
	public static int[] lengthBase = new int[29], distBase = new int[30];

	/** Resource data stream. */
	public DataInputStream dataIn;

	/** Decompressed data buffer output position. */
	public int windowPos;
	/** Length of the block of the decompressed data. */
	public int copyLength;
	/** Source of the most recently copied data. */
	public int copySrcPos;

	/** Decompressed data buffer output limit. */
	public int outLimit;

	/** Current bit buffer. */
	public int bitBuf;
	/** Number of bits left in the bit buffer. */
	public int bitCount;

	/** Attributes taken from the request state. */
	public Hashtable attributes;

	/** Final block flag when inflating; pending read length in connection mode. */
	public int readLen;

	/**
	 * Set by startTimer; elapsedMillis measures from here.
	 */
	public long startTime;

	/**
	 * done marks a normal end. aborted wakes a waiting connection read, which then returns -1 if
	 * done is set and throws otherwise.
	 */
	public boolean done, aborted;

	/** Next stream in the chain. */
	public InflateStream next;

	/**
	 * Creates an empty stream in resource mode.
	 */
	public InflateStream() {
	}

	/**
	 * Creates an inflating stream with a 32 KB window.
	 *
	 * @param ignored not used
	 */
	public InflateStream(final int ignored) {
		// The window must cover the farthest back-reference, because decodeBlock rejects any
		// distance larger than bufSize.
		this(new byte[32768]);
	}

	/**
	 * Initializes the InflateStream object in connection mode.
	 *
	 * @param state state object for this request
	 * @param flags array of flags for this request
	 */
	public InflateStream(final Object[] state, final int[] flags) {
		this.mode = CONN_MODE;
		this.inBuf = new byte[1];
		this.state = state;
		this.flags = flags;
		// Cleared so isRetried reports false until setRetried runs.
		this.flags[RETRIED_FLAG] = 0;

		// The attributes move out of the shared state slot into this stream, so only one stream
		// holds them; takeAttributes hands them on.
		this.attributes = (Hashtable) state[9];
		state[9] = null;
	}

	/**
	 * Creates a InflateStream object that passes the given stream through.
	 *
	 * @param input the input stream to read
	 * @param ignored not used
	 */
	public InflateStream(final InputStream input, final int ignored) {
		this.mode = PASS_THROUGH_MODE;
		this.source = input;
	}

	/**
	 * Creates a InflateStream object that buffers the given stream.
	 *
	 * @param input the input stream to read
	 */
	public InflateStream(final InputStream input) {
		this.mode = -1;
		this.source = input;
		this.buffer = new byte[1024];
	}

	/**
	 * Initializes the InflateStream object in inflate mode, using the given byte
	 * array as the output window.
	 *
	 * @param output the window buffer
	 */
	public InflateStream(final byte[] output) {
		this.mode = INFLATE_MODE;
		// State 6 is the block header, so the first read begins by reading a block header.
		this.limit = 6;
		// A tree of n symbols needs 2*(n-1) slots, one pair per inner node: 288 symbols give 574
		// and 32 give 62.
		this.litLenTable = new short[574];
		this.distTable = new short[62];
		this.lengths = new byte[288]; 
		this.buffer = output;
		this.bufSize = output.length;

		// The base tables are static and filled only once; distBase[0] is 0 only before the first
		// inflating stream is built.
		if (distBase[0] == 0) {
			int indx;

			distBase[0] = 1;
			distBase[1] = 2;

			// Trace: distCode 1 gives 1+1+1=3, 2 gives 2+1+1=4, 3 gives 2+2+1=5 and 4 gives
			// 4+2+1=7, so the step between bases grows by powers of two.
			for (int distCode = 1; distCode < 29; ++distCode) {
				distBase[distCode + 1] = (1 << (distCode >> 1))
						+ (1 << ((distCode - 1) >> 1)) + 1;
			}

			indx = 3;
			// The first eight codes step by one (lengths 3 to 10); after that the step doubles
			// every four codes, so lengthBase[8]=11 and lengthBase[9]=13.
			for (int lenBits = 0; lenBits < 28; ++lenBits) {
				InflateStream.lengthBase[lenBits] = indx;

				indx += lenBits < 8 ? 1 : 1 << ((lenBits - 4) >> 2);
			}
			// Code 28 is fixed at 258, overriding the pattern.
			lengthBase[28] = 258;
		}
	}

	/**
	 * Creates a stream for reading an entry of the resource.
	 *
	 * @param entry the entry number in its low 15 bits
	 * @return the new InflateStream object
	 */
	public static InflateStream open(final int entry) throws IOException {
		// Each directory record is a short followed by an int, 6 bytes in all.
		final int containerLength = 6;
		final InflateStream stream = new InflateStream();
		int total = 0;
		final int entryNumber = entry & 0x7fff;

		// skips the resource header
		stream.dataIn = new DataInputStream(new ByteArrayInputStream(
				AndroidFont.getResource()));
		// The first short gives the size of a leading block that is skipped.
		AndroidFont.performExactSkip(stream.dataIn, stream.dataIn.readShort());
		// total starts as the bytes of every directory record except one. Each record read below
		// takes off its own 6 bytes and adds the length of an earlier entry.
		total = stream.dataIn.readShort() * containerLength - containerLength;

		// skip to the entry offset
		for (int i = 0; i < entryNumber; i++) {
			stream.dataIn.readShort();
			// Trace with 3 records, entry 1, and a 100-byte entry 0: total = 12 + 94 = 106, which
			// is the one record still unread plus entry 0's data.
			total += (stream.dataIn.readInt() - containerLength);
		}

		// read entry length
		stream.dataIn.readShort();
		// The entry length becomes the limit for all resource-mode reads; bufSize, still 0, serves
		// as the read position.
		stream.limit = stream.dataIn.readInt();

		AndroidFont.performExactSkip(stream.dataIn, total);
		return stream;
	}

	/**
	 * Builds a Huffman tree using the given code lengths.
	 *
	 * @param lengths the code lengths
	 * @param symbols the number of symbols to decode
	 * @param result the table to store the built tree
	 */
	private static void buildTable(final byte[] lengths, final int symbols,
			final short[] result) {
		// codeIndx is the canonical code: it counts up within one length and shifts left when the
		// length grows, so shorter codes come first and equal lengths follow symbol order.
		short codeIndx = 0;
		// Slots 0 and 1 are the root pair; new inner pairs are handed out from index 2 upward.
		int resIndx = 2;

		// Tables are reused for every dynamic block, so stale links must be cleared.
		for (int i = 0; i < result.length; i++) {
			result[i] = 0;
		}

		for (int bits = 1; bits <= 16; codeIndx <<= 1, bits++) {
			for (short symIndx = 0; symIndx < symbols; symIndx++) {
				// Symbols of length 0 never match any bit count, so they get no code.
				if (lengths[symIndx] != bits) {
					continue;
				}
				int branch = 0;
				// Walks the code from its most significant bit; a 1 bit selects the second slot of
				// the pair.
				for (int bitPtr = bits - 1; bitPtr >= 0; bitPtr--) {
					if (((1 << bitPtr) & codeIndx) != 0) {
						branch++;
					}
					if (bitPtr == 0) {
						break;
					}
					// 0 can mean an empty slot because no child ever points back to the root pair.
					if (result[branch] == 0) {
						result[branch] = (short) resIndx;
						branch = resIndx;
						resIndx += 2;
					} else {
						branch = result[branch];
					}
				}
				// The top bit marks a leaf and makes the stored short negative, which is what ends
				// the walk in decodeSymbol.
				result[branch] = (short) (0x8000 | symIndx);
				codeIndx++;
			}
		}
	}

	/**
	 * Decodes the code lengths of an alphabet.
	 *
	 * @param tree the Huffman tree of the code length alphabet
	 * @param symbols the number of code lengths to decode
	 * @return the decoded code lengths
	 */
	private byte[] readLengths(final short[] tree, final int symbols)
			throws IOException {
		final byte[] result = new byte[symbols];
		int total = 0;
		int sym = 0;

		while (total < symbols) {
			sym = decodeSymbol(tree);
			if (sym < 16) {
				result[total++] = (byte) sym;
			} else {
				// 16: previous length 3-6 times, 17: zero 3-10 times, 18: zero 11-138 times
				int num = readBits(sym == 18 ? 7 : sym - 14);
				byte prev = 0;
				// Example: symbol 18 with extra bits 5 repeats zero 5+3+8=16 times, and symbol 17
				// with extra bits 2 repeats it 5 times.
				num = num + 3 + (sym == 18 ? 8 : 0);
				if (sym == 16) {
					// Repeating the previous length is invalid before any length is known.
					if (total == 0) {
						throw new IOException();
					}
					prev = result[total - 1];
				}
				// A run may not go past the number of lengths asked for.
				if (num > symbols - total) {
					throw new IOException();
				}

				while (num-- > 0) {
					result[total++] = prev;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the next input byte, processing packets until one is available.
	 */
	private int nextByte() throws IOException {
		// Keeps calling font.processPackets(true) until the input has unread bytes again, so an
		// inflating read blocks until more compressed data is supplied.
		while (bufPos >= bufEnd) {
			font.processPackets(true);
		}
		// Counts compressed bytes consumed; an inflating read resets it at its start.
		bytesRead++;
		return inBuf[bufPos++] & 0xff;
	}

	/**
	 * Reads the requested amount of bits from the data stream.
	 *
	 * @param bits the amount of bits to read
	 * @return value of the read bits
	 */
	private int readBits(final int bits) throws IOException {
		int result = 0;
		int bitCnt = 0;

		// Bits leave each byte least significant first and fill the result from bit 0 upward: 3
		// bits from byte 0b00000110 give 6, and 5 bits stay buffered for the next call.
		while (bitCnt < bits) {
			if (bitCount == 0) {
				bitBuf = nextByte();
				bitCount = 8;
			}

			result |= (bitBuf & 1) << bitCnt++;
			bitBuf >>>= 1;
			bitCount--;
		}
		return result;
	}

	/**
	 * Decodes the next Huffman code of this tree.
	 *
	 * @param tree the Huffman code tree to decode
	 * @return value of the symbol of the decoded code
	 */
	private int decodeSymbol(final short[] tree) throws IOException {
		int branch = 0;

		// Each bit picks a slot in the current pair: a non-negative entry is the next pair, a
		// negative one is a leaf.
		while (branch >= 0) {
			if (bitCount == 0) {
				bitBuf = nextByte();
				bitCount = 8;
			}
			branch = tree[branch + (bitBuf & 1)];
			bitBuf >>>= 1;
			bitCount--;

		}

		// Strips the leaf marker to leave the symbol.
		return branch & 0x0fff;
	}

	/**
	 * Copies the pending back-reference bytes into the window.
	 *
	 * @return true if the outLimit is reached, otherwise false
	 */
	private boolean flushCopy() {
		// Copying byte by byte lets a copy overlap its own output, so distance 1 with length 5
		// repeats the last byte five times. Only the source wraps; writes stop at outLimit, which
		// never exceeds bufSize. When this returns true, copyLength holds what is still owed.
		while (copyLength-- > 0) {
			buffer[windowPos++] = buffer[copySrcPos++];
			if (copySrcPos == bufSize) {
				copySrcPos = 0;
			}

			if (outLimit == windowPos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Processes the data in a block.
	 *
	 * @return false at the end of the block, true when the output limit is reached
	 */
	private boolean decodeBlock() throws IOException {
		// A copy left unfinished by the previous call is finished before any new symbol is
		// decoded.
		if (copyLength > 0) {
			if (flushCopy()) {
				return true;
			}
		}

		do {
			int token;

			token = decodeSymbol(litLenTable);
			if (token == 256) {
				return false;
			}

			if (token > 256) {
				int tableIndx = token - 257;

				if (tableIndx >= lengthBase.length) {
					throw new IOException();
				}
				copyLength = lengthBase[tableIndx];
				// check the table index
				if (tableIndx > 7 && tableIndx != 28) {
					copyLength += readBits((tableIndx >> 2) - 1);
				}

				tableIndx = decodeSymbol(distTable);
				if (tableIndx >= distBase.length) {
					throw new IOException();
				}
				// recalculates copy distance
				int add = distBase[tableIndx];
				// Distance codes above 3 carry (code/2 - 1) extra bits: code 4 reads one bit on
				// top of base 5, giving 5 or 6.
				if (tableIndx > 3) {
					add += readBits((tableIndx >> 1) - 1);
				}
				if (add > bufSize) {
					throw new IOException();
				}
				// Example: windowPos 10 and distance 20 in a 32 KB window give 32758 after the
				// wrap below.
				copySrcPos = windowPos - add;

				// wrap around the circular window
				if (copySrcPos < 0) {
					copySrcPos += bufSize;
				}
				// resolves the copy, finishes the block if necessary
				if (flushCopy()) {
					return true;
				}
			} else {
				// normal character
				buffer[windowPos++] = (byte) token;
			}
		} while (outLimit != windowPos);

		return true;
	}

    public final void advance(final int count) {
        bytesRead += count;
    }

    public final boolean hasNoState() {
        return state == null;
    }

    public final boolean isRetried() {
        return flags[RETRIED_FLAG] != 0;
    }

    public final int readByteLimited() throws IOException {
        // In resource mode bufSize is the read position and limit the entry length; at the end
        // this returns -1 instead of reading past the entry.
        if(bufSize == limit) {
            return -1;
        }
        bufSize += 1;
        return dataIn.readByte();
    }

    /**
     * If s is not this head, s is unlinked and this stays the head. If s is the head, it is
     * detached and the rest of the chain is returned. If s is absent, nothing changes.
     */
    public final InflateStream unlink(InflateStream s) {
        if (s != this) {
            InflateStream node = this;
            while (node.next != null) {
                if(node.next == s) {
                    node.next = s.next;
                    s.next = null;
                    break;
                }
                node = node.next;
            }
            return this;
        }
        else {
            InflateStream rest = this.next;
            this.next = null;
            return rest;
        }
    }

    /**
     * With shouldZero the stream gives up the table; without it both holders share it.
     */
    public final Hashtable takeAttributes(boolean shouldZero) {
        Hashtable t = this.attributes;
        if (shouldZero) {
            attributes = null;
        }
        return t;
    }

    /**
     * Also sets bitCount, the number of bits taken as already held in the bit buffer.
     */
    public final void setFont(AndroidFont font, int bits) {
        this.font = font;
        bitCount = bits;
    }

    /**
     * bufEnd is exclusive, so setInput(buf, 4, 10) makes bytes 4 to 13 readable.
     */
    public final void setInput(byte[] buf, int off, int len) {
        this.inBuf = buf;
        this.bufPos = off;
        bufEnd = off + len;
    }

    /**
     * Needs two bytes left in the entry; otherwise returns -1 without reading.
     */
    public final int readShortOrEnd() throws IOException {
        if(bufSize + 2 > limit) {
            return -1;
        }
        bufSize += 2;
        return dataIn.readShort();
    }

    /**
     * Clamps n to the bytes left in the entry and returns the clamped count.
     */
    public final int skipUpTo(int n) throws IOException {
        n = Math.min(n, limit - bufSize);
        AndroidFont.performExactSkip(dataIn, n);
        bufSize += n;
        return n;
    }

    /**
     * Removes strong references.
     */
    public final void release() {
        this.state = null;
        this.flags = null;
    }

    /** Aborts the connection. */
    public final void abort(int reason) {
        // A connection read waiting in read(byte[],int,int) sees aborted on its next wake-up.
        this.aborted = true;
        this.bufEnd = reason;
    }

	public final void clearFont() {
		font = null;
	}


    /**
     * Called by the thread that fills a connection read. Clearing lengths and notifying wakes the
     * reader, which takes readLen as its byte count, or repeats the request when readLen is 0.
     */
    public final synchronized void setPendingRead(final int readLength) {
        readLen = readLength;
        lengths = null;
        notifyAll();
    }

    public final void setRetried() {
        flags[RETRIED_FLAG] = 1;
    }

    public final void markDone() {
        done = true;
    }

    public final boolean allowSensitiveData() {
        return font.allowSensitiveData();
    }

	/**
	 * The checked IOException is rethrown unchecked because this close declares none.
	 */
	@Override
	public final void close() {
		try {
			switch (mode) {
			case INFLATE_MODE:
			case -1:
			case PASS_THROUGH_MODE:
				super.close();
				break;

			case CONN_MODE:
				AndroidFont.closeStream(this, false);
				break;

			default:
				dataIn.close();
				dataIn = null;
				break;
			}
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	public final void startTimer() {
		this.startTime = System.currentTimeMillis();
	}

	public final int elapsedMillis() {
		return (int) (System.currentTimeMillis() - this.startTime);
	}


	@Override
	public final int read() throws IOException {
		int ret = -1;

		switch (mode) {
		case INFLATE_MODE:
			// Inflates a single byte into the window, then returns the byte just written, or -1
			// when none was written.
			if (read(null, 0, 1) > 0) {
				ret = buffer[windowPos - 1] & 0xff;
			}
			break;

		case -1:
			// Buffered mode: limit is the read position and bufSize the fill level; when they
			// meet, the buffer is refilled from source.
			if (this.limit == bufSize) {
				bufSize = source.read(this.buffer);
				if (bufSize < 0) {
					// Emptied, so the next read asks the source again.
					bufSize = limit = 0;
					return -1;
				}
				limit = 0;
			}
			ret = buffer[limit++] & 0xff;
			break;

		case CONN_MODE:
			// Connection mode reads through the one-byte inBuf.
			if (read(inBuf, 0, 1) >= 0) {
				ret = inBuf[0] & 0xff;
			}
			break;

		case PASS_THROUGH_MODE:
			ret = source.read();
			break;

		default:
			// In resource mode bufSize counts the bytes read from the entry, which ends at limit.
			ret = bufSize == limit ? -1 : dataIn.read();
			if (ret < 0) {
				ret = -1;
			} else {
				bufSize++;
			}
			break;
		}
		return ret;
	}

    public final int read(byte[] b, int off, int len) throws IOException {
    	int result;

        switch (mode) {
        case PASS_THROUGH_MODE:
            result = super.read(b, off, len);
            break;
		
        case -1:
            if(b == null) {
                    throw new NullPointerException();
            }
            if(off < 0 || len < 0 || off + len > b.length) {
                    throw new IndexOutOfBoundsException();
            }
            if(len == 0) {
                    result = 0;
            } else {
				// offset records whether one byte already came from the refill through read().
				int offset = 0;
                if (this.limit == bufSize) {
                    int value = read();
                    if (value < 0) {
                        return -1;
                    }
                    b[off++] = (byte) value;
                    len--;
                    offset = 1;
                }

				// Example: after a refill of 1024 bytes with len 10, one byte comes from read()
				// and 9 are copied, giving 10. Only bytes already buffered are copied, so the
				// result can be less than len.
				int count = Math.min(bufSize - this.limit, len);
                if(count > 0) {
                        System.arraycopy(this.buffer, this.limit, b, off, count);
                        this.limit += count;
                }
                result = count + offset;
            }
            break;


        case CONN_MODE:
            // Publishes the request for the filling thread: bufPos is the offset, readLen the
            // length and lengths the target array.
            bufPos = off;
            readLen = len;
            lengths = b;
            AndroidFont.mutexNotify(this);
            // Wakes at least once a second to check the timeout and the abort flag, even without a
            // notify.
            while(true) {
                if(font != null) {
                    font.checkTimeout(this);
                }
                if(aborted) {
                    if(!done) {
                        throw new IOException();
                    }
                    result = -1;
                    break;
                }
                if(lengths == null) {
                    // A completed request with a count of 0 is issued again.
                    if(readLen == 0) {
                        result = read(b, off, len);
                    } else {
                        result = readLen;
                    }
                    break;
                }
                AndroidFont.mutexWait(this, 1000);
            }
            break;

        case INFLATE_MODE:
			int code = 0;

			// bytesRead restarts so that afterwards it holds the compressed bytes used by this
			// call.
			bytesRead = 0;
			// The window is circular: once output reaches its end, writing restarts at 0.
			if (windowPos == bufSize) {
				windowPos = 0;
			}

			final int avail = bufSize - windowPos;
			// Output stops at the window end so one call never wraps. With windowPos 32700 in a
			// 32768 window and len 100, outLimit is 32768 and at most 68 bytes come back.
			outLimit = windowPos + (len < avail ? len : avail);

			final int outStart = windowPos;
			// Decoding also stops when no input is left at the start of a step; limit keeps the
			// state for the next call.
			mainloop: while (outLimit != windowPos && bufPos < bufEnd) {
				// limit is the decoder state. Cases 0, 1 and 2 fall through on purpose into their
				// block bodies 3, 4 and 5.
				switch (limit) {
				case 0: // stored block header
					// Dropping the leftover bits aligns the stored length to a byte; the second
					// 16-bit value is read and ignored.
					bitCount = 0;
					copyLength = readBits(16);
					readBits(16);
					limit = 3;

				case 3: // read data
					while (copyLength > 0) {
						copyLength--;
						buffer[windowPos++] = (byte) nextByte();
						if (outLimit == windowPos) {
							break mainloop;
						}
					}
					break;

				case 1: // build fixed Huffman trees
					// Fixed code lengths: symbols 0 to 143 get 8 bits, 144 to 255 get 9, 256 to
					// 279 get 7, and 280 to 287 get 8.
					code = 0;
					for (; code < 144; ++code) {
						this.lengths[code] = 8;
					}
					for (; code < 256; ++code) {
						this.lengths[code] = 9;
					}
					for (; code < 280; ++code) {
						this.lengths[code] = 7;
					}
					for (; code < 288; ++code) {
						this.lengths[code] = 8;
					}
					buildTable(this.lengths, 288, litLenTable);

					for (code = 0; code < 32; ++code) {
						this.lengths[code] = 5;
					}
					buildTable(this.lengths, 32, distTable);
					limit = 4;

				case 4: // fixed block
					if (decodeBlock()) {
						break mainloop;
					}
					break;

				case 2: // read dynamic code length
					final int hlit = readBits(5) + 257;
					final int hdist = readBits(5) + 1;
					final int hclen = readBits(4) + 4;

					// shuffle the bytes to align with the RFC
					for (code = 0; code < 19; ++code) {
						// Maps read order to symbol: codes 0 to 2 go to 16 to 18 and code 3 to 0;
						// after that codes alternate around 8, so 4 goes to 8, 5 to 7, 6 to 9 and
						// 7 to 6.
						final int shuff = (code < 3 ? code + 16
								: code == 3 ? 0
										: (code & 0x01) == 1 ? 7 - ((code - 5) >>> 1)
												: ((code - 4) >>> 1) + 8);

						// Lengths past hclen are zero, so those code-length symbols get no code.
						this.lengths[shuff] = code < hclen ? (byte) readBits(3)
								: 0;
					}
					// 19 code-length symbols need 2*18 = 36 slots.
					final short[] cltree = new short[36];
					buildTable(this.lengths, 19, cltree);

					final byte[] litLenLengths = readLengths(cltree, hlit);
					buildTable(litLenLengths, hlit, litLenTable);
					buildTable(readLengths(cltree, hdist), hdist, distTable);
					limit = 5;

				case 5: // dynamic block
					if (decodeBlock()) {
						break mainloop;
					}
					break;

				case 7: // EOS
					// Once the final block is done, every read returns 0 without output.
					return 0;

				default: // 6: start of a block header
					break;
				}
				// After a block ends, readLen holds its final-block bit. If it is set, the stream
				// enters the end state. Otherwise the next header supplies a new final bit and a
				// 2-bit block type, which becomes the next state.
				if (this.readLen == 1) {
					limit = 7;
					break mainloop;
				} else {
					this.readLen = readBits(1);
					limit = readBits(2);
				}
			}

			// Bytes are copied out only when a target array is given; read() passes null and takes
			// the byte from the window.
			result = windowPos - outStart;
			if (b != null) {
				System.arraycopy(this.buffer, outStart, b, off, result);
			}
			break;

		default:
			// -1 at the entry end is returned only when bytes are requested; a zero-length read
			// returns 0.
			if (bufSize == limit && len > 0) {
				result = -1;
			} else {
				// The read is clamped to what remains of the entry.
				result = dataIn.read(b, off, Math.min(len, limit - bufSize));
				bufSize += result;
			}
            break;
        }
        return result;
    }

	@Override
	public final boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	@Override
	public final byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	@Override
	public final char readChar() throws IOException {
		return (char) readShort();
	}

	@Override
	public final double readDouble() {
		return 0.0;
	}

	@Override
	public final float readFloat() {
		return 0.0f;
	}

	@Override
	public final void readFully(final byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public final void readFully(final byte[] b, final int off, final int len) throws IOException {
		// Reads until len bytes are in, since one source.read may deliver fewer; throws
		// EOFException when the source ends first.
		for (int n = 0, read; n < len; n += read) {
			if ((read = source.read(b, off + n, len - n)) < 0) {
				throw new EOFException();
			}
		}
	}

	@Override
	public final int readInt() throws IOException {
		// In pass-through mode this reads a variable-length number. Elsewhere it needs 4 bytes
		// left in the entry and returns -1 otherwise.
		int i = -1;
		switch (mode) {
		case PASS_THROUGH_MODE:
			return readUnsignedShort();

		default:
			if (bufSize + 4 > limit) {
				i = -1;
			} else {
				bufSize += 4;
				i = dataIn.readInt();
			}
            break;

		}
		return i;
	}

	@Override
	public final String readLine() {
		switch (mode) {
		case PASS_THROUGH_MODE:
		default:
			return null;
		}
	}

	@Override
	public final long readLong() {
		try {
			long l;
			switch (mode) {
			case PASS_THROUGH_MODE:
				l = -1;
				break;
	
			default:
				// Needs 8 bytes left in the entry; otherwise returns -1 without reading.
				if (bufSize + 8 > limit) {
					l = -1;
				} else {
					bufSize += 8;
					l = dataIn.readLong();
				}
	
				break;
			}
			return l;
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	@Override
	public final short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	@Override
	public final String readUTF() {
		switch (mode) {
		case PASS_THROUGH_MODE:
		default:
			return null;
		}
	}

	@Override
	public final int readUnsignedByte() throws IOException {
		// Reads from source directly, whatever the mode.
		int b = source.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * Reads a variable length number, seven bits per byte, most significant first.
	 */
	@Override
	public final int readUnsignedShort() throws IOException {
		// Example: bytes 0x81 0x05 give 1 with the continuation bit set, then (1<<7)|5 = 133.
		switch (mode) {
		case PASS_THROUGH_MODE:
		default:
			int i = 0;
			int b = readUnsignedByte();
			i = b & 0x7F;

			while ((b & 0x80) != 0) {
				b = readUnsignedByte();
				i = (i << 7) | (b & 0x7F);
			}
			return i;
		}
    }

	@Override
	public final int skipBytes(final int n) throws IOException {
		// InputStream.skip reads through read(byte[],int,int), so the skip follows the current
		// mode.
		return (int) skip(n);
	}

	/** Throws a checked exception from a method that does not declare it. */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is unchecked, so a checked exception leaves undeclared. The
		// RuntimeException return type lets callers write throw rethrow(e), so the branch ends
		// there.
		throw (T) thrown;
	}
}
