package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    /** Registers a download as the program does (-322, -321) and returns its number. */
    private static int register(Launch app, String url, File file, boolean create) throws Throwable {
        BreamVM vm = AndroidFont.vm;
        int id = app.call(322)[0];
        app.call(321, vm.newString(url), vm.newString(file.getName()), id, vm.newString("file://" + file), create ? 1 : 0);
        return id;
    }

    /** Waits until entry 61 reports that status for the download (3 done, 4 failed or aborted). */
    private static void awaitStatus(Launch app, int id, int status) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            app.idle();
            for (BreamVM.Entry e : AndroidFont.vm.entries(61)) {
                if (e.args[0] == id && e.args[1] == status) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download " + id + " never had status " + status + "; " + AndroidFont.vm.entries(61));
    }

    /**
     * A download started through -324 is written to its file at the length the stand-in proxy
     * gives; one registered over a partial file resumes (-326) at the file's size; -328 deletes;
     * -327 aborts one whose reply is held.
     */
    @Test
    public void downloadWrittenAndResumed() throws Throwable {
        StandInProxy proxy = ProxyTest.proxy();
        String content = "0123456789".repeat(300);
        HttpServer web = ProxyTest.web(content);
        CountDownLatch release = new CountDownLatch(1);
        try {
            Launch app = ProxyTest.launch();
            // The program has the file system (-147) before it picks a download's file.
            app.call(147);
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/file.bin";
            File file = new File(app.activity.getFilesDir(), "file.bin");
            int id = register(app, url, file, true);
            app.call(324, id);
            awaitStatus(app, id, 3);
            assertEquals(content, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(1, app.call(323, id)[0]);
            assertEquals(3000, app.call(329, id)[0]);

            File partial = new File(app.activity.getFilesDir(), "partial.bin");
            Files.write(partial.toPath(), "x".repeat(1000).getBytes(StandardCharsets.UTF_8));
            int resumed = register(app, url, partial, false);
            app.call(326, resumed);
            awaitStatus(app, resumed, 3);
            assertEquals("x".repeat(1000) + content.substring(1000),
                    new String(Files.readAllBytes(partial.toPath()), StandardCharsets.UTF_8));
            app.call(328, resumed);
            assertFalse(partial.exists());

            // A download aborted (-327) while the web server holds its reply ends at once: it is
            // reported and its file deleted before the server answers.
            CountDownLatch arrived = new CountDownLatch(1);
            ProxyTest.hold(web, "/held", arrived, release);
            File held = new File(app.activity.getFilesDir(), "held.bin");
            int aborted = register(app, url.replace("/file.bin", "/held"), held, true);
            app.call(324, aborted);
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            // The request may reach the server before its download thread holds the stream.
            for (int i = 0; i < 100 && AndroidFont.getDownloadRequest(aborted).lastStream == null; i++) {
                Thread.sleep(50);
            }
            app.call(327, aborted);
            awaitStatus(app, aborted, 4);
            assertFalse(held.exists());
        } finally {
            release.countDown();
            web.stop(0);
            proxy.close();
        }
    }
}
