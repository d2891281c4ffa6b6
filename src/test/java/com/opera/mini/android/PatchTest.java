package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatchTest {
    /** A number as the patch reader takes it: seven bits a byte, most significant first. */
    private static void number(ByteArrayOutputStream out, int n) {
        int shift = 28;
        while (shift > 0 && n >>> shift == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | n >>> shift & 0x7F);
        }
        out.write(n & 0x7F);
    }

    /**
     * A code patch: the original's size and checksum, then a chunk that XORs its first two bytes
     * with 0x0F.
     */
    private static byte[] patch(byte[] original, byte[] checksum) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'E', 'P', 0});
        number(out, original.length);
        out.write(checksum);
        out.write(1);
        number(out, 0);
        number(out, 2);
        number(out, 2);
        out.write(new byte[] {0x0F, 0x0F});
        return out.toByteArray();
    }

    /** Fetches the patch (-246) as code.patch, restarts the VM (-234) and returns the program it loaded. */
    private static byte[] fetchAndRestart(Launch app, String url) throws Throwable {
        BreamVM vm = AndroidFont.vm;
        vm.allocateNativeArrayData(1);
        vm.nativeArrayDataAdd(vm.newString(url));
        int urls = vm.wrapNativeArrayData();
        int listener = vm.wrapObject(33, 1, null);
        int callback = vm.wrapObject(33, 2, null);
        vm.putField(callback, 0, listener);
        vm.putField(callback, 1, 90);
        app.call(246, urls, callback);
        assertArrayEquals(new int[] {1}, ProxyTest.await(app, 90, listener).args);
        // The program restarts (-234) as it answers a key, and its loop ends after that entry.
        vm.handler = entry -> {
            if (entry == 28) {
                ((AndroidFont) vm.callback).invoke(-234);
            }
        };
        app.view.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        for (int i = 0; i < 200 && (AndroidFont.vm == vm || AndroidFont.vm.program == null); i++) {
            app.idle();
            Thread.sleep(50);
        }
        assertTrue("restarted", AndroidFont.vm != vm && AndroidFont.vm.program != null);
        return AndroidFont.vm.program;
    }

    /**
     * A code patch fetched through -246 is applied to the program when the VM restarts (-234);
     * one whose checksum does not match the original is dropped and the original loaded.
     */
    @Test
    public void patchAppliedOnRestartAndBadPatchDropped() throws Throwable {
        StandInProxy proxy = ProxyTest.proxy();
        Launch app = ProxyTest.launch();
        byte[] original = AndroidFont.openResourceStream("/a").readAllBytes();
        Adler32 adler = new Adler32();
        adler.update(original);
        byte[] checksum = ByteBuffer.allocate(4).putInt((int) adler.getValue()).array();
        byte[] patched = original.clone();
        patched[0] ^= 0x0F;
        patched[1] ^= 0x0F;

        HttpServer web = ProxyTest.web(patch(original, checksum));
        HttpServer bad = ProxyTest.web(patch(original, new byte[] {checksum[0], checksum[1], checksum[2], (byte) ~checksum[3]}));
        try {
            assertArrayEquals(patched, fetchAndRestart(app, "http://127.0.0.1:" + web.getAddress().getPort() + "/code.patch"));
            assertArrayEquals(original, fetchAndRestart(app, "http://127.0.0.1:" + bad.getAddress().getPort() + "/code.patch"));
        } finally {
            web.stop(0);
            bad.stop(0);
            proxy.close();
        }
    }
}
