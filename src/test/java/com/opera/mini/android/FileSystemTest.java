/*
 * Runs the program's file-system calls against a card that Robolectric shadows as mounted, with
 * its block counts set. Helpers share one lazily started launch: drive() gets the file system
 * (-147) and takes the first entry of its drive array (-129), and list() opens a listing (-137)
 * and reads entries with -144. The test makes, checks and removes a directory, then checks listing
 * order, pattern filtering and the top-level drive listing.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.opera.bream.vm.BreamVM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSystemTest {
    /**
     * Kept static so that later helper calls in this class reuse the started launch instead of
     * booting again.
     */
    private static Launch app;

    private static Launch app() throws Exception {
        if (app == null) {
            app = new Launch(null);
            app.await(37);
            // The device's card is in.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The arguments are 100 blocks in all, 50 free and 40 available; the free-space check
            // below depends on the 40.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        }
        return app;
    }

    private static int string(String s) {
        return AndroidFont.vm.newString(s);
    }

    /** The first drive the file system reports, as the program sees it. */
    private static int drive() throws Throwable {
        int fs = app().call(147)[0];
        int drives = app().call(129, fs)[0];
        assertTrue(AndroidFont.vm.getNativeArraySize(drives) > 0);
        // Copies only the first element into the shared static buffer, so it must be read before
        // the next load overwrites it.
        AndroidFont.vm.loadNativeArray(drives, 1);
        return BreamVM.nativeArrayBuffer[0];
    }

    /** Lists directory dir filtered by pattern through -137 and -144: name and folder flag. */
    private static List<String> list(String dir, String pattern) throws Throwable {
        int fs = app().call(147)[0];
        int listing = app().call(137, string(dir), string(pattern), fs)[0];
        assertNotEquals(0, listing);
        List<String> names = new ArrayList<>();
        // A four-field record that -144 fills: field 0 holds the name, field 1 the full path
        // ending in that name, and field 3 the folder flag.
        int entry = AndroidFont.vm.wrapObject(33, 4, null);
        // Stops as soon as -144 returns anything other than 1.
        while (app().call(144, entry, listing)[0] == 1) {
            String name = AndroidFont.vm.loadString(AndroidFont.vm.getField(entry, 0));
            assertTrue(AndroidFont.vm.loadString(AndroidFont.vm.getField(entry, 1)).endsWith(name));
            names.add(name + ":" + AndroidFont.vm.getField(entry, 3));
        }
        return names;
    }

    /**
     * A directory made on a drive exists, is listed with a file in it, and is removed; then the
     * listing's rules.
     */
    @Test
    public void directoryMadeListedAndRemoved() throws Throwable {
        int drive = drive();
        String root = AndroidFont.vm.loadString(app().call(123, drive)[0]);
        assertTrue(root, root.startsWith("file://"));
        assertEquals(1, app().call(124, drive)[0]);
        // The expected size is available blocks times block size (40 blocks, not the 50 free), so
        // -138 counts available space.
        assertEquals(40L * new android.os.StatFs(Environment.getExternalStorageDirectory().getPath()).getBlockSizeLong(),
                AndroidFont.vm.loadLong(app().call(138, string(root), drive)[0]));

        String dir = root + (root.endsWith("/") ? "" : "/") + "notes/";
        assertEquals(1, app().call(142, string(dir), drive)[0]);
        assertEquals(1, app().call(139, string(dir), drive)[0]);
        File folder = new File(new java.net.URI(dir));
        assertTrue(new File(folder, "a.txt").createNewFile());
        assertEquals(List.of("a.txt:0"), list(dir, "*"));

        assertTrue(new File(folder, "a.txt").delete());
        // The file was deleted first, so the directory is empty when -141 removes it.
        assertEquals(1, app().call(141, string(dir), drive)[0]);
        assertEquals(0, app().call(139, string(dir), drive)[0]);
        assertEquals(List.of(), list(dir, "*"));

        // Folders come before files, each group sorted by name; the pattern filters by its pieces
        // in order; the top level lists the drives as folders.
        dir = root + (root.endsWith("/") ? "" : "/") + "order/";
        folder = new File(new java.net.URI(dir));
        assertTrue(new File(folder, "z").mkdirs());
        assertTrue(new File(folder, "m").mkdirs());
        for (String name : new String[] {"b.txt", "a.txt", "c.png", "text.png"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        assertEquals(List.of("m/:1", "z/:1", "a.txt:0", "b.txt:0", "c.png:0", "text.png:0"), list(dir, "*"));
        assertEquals(List.of("a.txt:0", "b.txt:0"), list(dir, "*.txt"));
        // The pieces must appear in order, so "t*.p*" keeps text.png but drops c.png and the .txt
        // files.
        assertEquals(List.of("text.png:0"), list(dir, "t*.p*"));

        String driveName = AndroidFont.vm.loadString(app().call(122, drive)[0]);
        assertTrue(list("file:///", "*").contains(driveName + ":1"));
    }
}
