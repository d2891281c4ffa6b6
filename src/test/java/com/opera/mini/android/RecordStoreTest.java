package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.RecordStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordStoreTest {
    private static int string(String s) {
        return AndroidFont.vm.newString(s);
    }

    private static byte[] read(int type, String id) throws Throwable {
        return AndroidFont.vm.copyByteArray(Launch.started().call(192, type, string(id))[0]);
    }

    /**
     * Whole records: written, read back without their trailer, rewritten in place, deleted; a
     * missing one reads as null; deleting a type leaves the other types; a record whose trailer
     * is broken is not found.
     */
    @Test
    public void keyedRecords() throws Throwable {
        Launch.started().call(194, 5, string("a"), AndroidFont.vm.newByteArray(new byte[] {1, 2, 3}));
        Launch.started().call(194, 5, string("b"), AndroidFont.vm.newByteArray(new byte[] {4}));
        Launch.started().call(194, 6, string("a"), AndroidFont.vm.newByteArray(new byte[] {5, 6}));
        assertArrayEquals(new byte[] {1, 2, 3}, read(5, "a"));
        assertArrayEquals(new byte[] {5, 6}, read(6, "a"));
        Launch.started().call(194, 5, string("a"), AndroidFont.vm.newByteArray(new byte[] {9}));
        assertArrayEquals(new byte[] {9}, read(5, "a"));
        assertNull(read(5, "missing"));

        Launch.started().call(195, 5, string("b"));
        assertNull(read(5, "b"));
        assertArrayEquals(new byte[] {9}, read(5, "a"));

        Launch.started().call(194, 5, string("c"), AndroidFont.vm.newByteArray(new byte[] {7}));
        Launch.started().call(197, 5);
        assertNull(read(5, "a"));
        assertNull(read(5, "c"));
        assertArrayEquals(new byte[] {5, 6}, read(6, "a"));

        RecordStore store = new RecordStore(Launch.started().activity);
        String name = AndroidFont.rmsGetMappedRMS(6);
        byte[] record = store.read(name, AndroidFont.rmsGetMappedID(6, "a"));
        record[record.length - 3] = 0;
        store.setRecord(name, 1, record);
        assertNull(read(6, "a"));
        assertEquals(0, Launch.started().call(196, 6, string("a"))[0]);
    }

    /**
     * Streams: strings with null and empty kept apart, bytes read into part of an array, skips
     * that stop at the end.
     */
    @Test
    public void streamReads() throws Throwable {
        int out = Launch.started().call(193, 7, string("s"))[0];
        Launch.started().call(190, string("hi"), out);
        // A null string is a length of -1.
        Launch.started().call(187, -1, out);
        Launch.started().call(190, string(""), out);
        Launch.started().call(184, 1, 3, AndroidFont.vm.newByteArray(new byte[] {0, 10, 11, 12}), out);
        Launch.started().call(185, out);

        int in = Launch.started().call(191, 7, string("s"))[0];
        assertArrayEquals("hi".getBytes(), AndroidFont.vm.copyByteArray(Launch.started().call(182, in)[0]));
        assertEquals(0, Launch.started().call(182, in)[0]);
        assertArrayEquals(new byte[0], AndroidFont.vm.copyByteArray(Launch.started().call(182, in)[0]));
        int array = AndroidFont.vm.newByteArray(new byte[4]);
        assertEquals(2, Launch.started().call(175, 1, 2, array, in)[0]);
        assertArrayEquals(new byte[] {0, 10, 11, 0}, AndroidFont.vm.copyByteArray(array));
        assertEquals(1, Launch.started().call(176, 5, in)[0]);
        assertEquals(-1, Launch.started().call(178, in)[0]);
        Launch.started().call(177, in);
    }

    /**
     * The one-shot buffer is read once; speed-dial headers drop when empty; deleted speed dials
     * get the invalid ones appended under a fresh count.
     */
    @Test
    public void buffers() throws Throwable {
        Launch.started().call(200, AndroidFont.vm.newByteArray(new byte[] {1, 2}));
        assertEquals(1, Launch.started().call(198)[0]);
        assertArrayEquals(new byte[] {1, 2}, AndroidFont.vm.copyByteArray(Launch.started().call(199)[0]));
        assertEquals(0, Launch.started().call(198)[0]);
        assertEquals(0, Launch.started().call(199)[0]);

        Launch.started().call(211, AndroidFont.vm.newByteArray(new byte[0]));
        assertNull(AndroidFont.speedDialPushHeader);
        Launch.started().call(211, AndroidFont.vm.newByteArray(new byte[] {3}));
        assertArrayEquals(new byte[] {3}, AndroidFont.speedDialPushHeader);

        AndroidFont.invalidSpeedDials = null;
        AndroidFont.instance.addInvalidSpeedDial(0x01020304);
        AndroidFont.instance.addInvalidSpeedDial(0x05060708);
        Launch.started().call(212, AndroidFont.vm.newByteArray(new byte[] {0, 9, 9, 9, 9}));
        assertArrayEquals(new byte[] {3, 9, 9, 9, 9, 1, 2, 3, 4, 5, 6, 7, 8}, AndroidFont.deletedSpeedDials);
    }
    /**
     * What the program writes through a record output stream is there to read back through an
     * input stream, and in a store opened anew on the same storage; past the end reads give -1.
     */
    @Test
    public void writtenRecordReadsBack() throws Throwable {
        Launch app = Launch.started();
        int out = app.call(193, 3, AndroidFont.vm.newString("k"))[0];
        app.call(188, 0x01020304, out);
        app.call(187, 7, out);
        app.call(185, out);
        assertEquals(1, app.call(196, 3, AndroidFont.vm.newString("k"))[0]);
        assertEquals(0, app.call(196, 3, AndroidFont.vm.newString("missing"))[0]);

        int in = app.call(191, 3, AndroidFont.vm.newString("k"))[0];
        assertEquals(0x01020304, app.call(180, in)[0]);
        assertEquals(7, app.call(179, in)[0]);
        assertEquals(-1, app.call(179, in)[0]);
        app.call(177, in);

        byte[] record = new RecordStore(app.activity).read(AndroidFont.rmsGetMappedRMS(3),
                AndroidFont.rmsGetMappedID(3, "k"));
        assertNotNull(record);
        assertEquals(6, AndroidFont.rmsGetHeaderPos(record));
    }
}
