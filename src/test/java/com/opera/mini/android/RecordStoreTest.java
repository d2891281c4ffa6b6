package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.RecordStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordStoreTest {
    /**
     * What the program writes through a record output stream is there to read back through an
     * input stream, and in a store opened anew on the same storage; past the end reads give -1.
     */
    @Test
    public void writtenRecordReadsBack() throws Throwable {
        Launch app = new Launch(null);
        app.await(37);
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
