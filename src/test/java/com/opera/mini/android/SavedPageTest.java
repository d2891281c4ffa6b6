package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.bream.vm.BreamVM;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedPageTest {
    /**
     * The page loaded is saved (-94), listed (-108) with its title and URL, opened again from its
     * file through -281 and searched, then deleted.
     */
    @Test
    public void pageSavedAndReopened() throws Throwable {
        // The proxy is created first so its signing modulus is in the "key" property before the
        // launch below.
        StandInProxy proxy = ProxyTest.proxy();
        HttpServer web = ProxyTest.web(DocumentTest.PAGE);
        try {
            Launch app = ProxyTest.launch();
            BreamVM vm = AndroidFont.vm;
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/page";
            int doc = DocumentTest.load(app, vm.wrapObject(33, 1, null), url);
            int id = app.call(94, doc, 0)[0];
            assertTrue(id > 0);
            // Copies one int, from index 0 of the list array -108 returns, into BreamVM.intBuffer.
            vm.loadIntArrayData(app.call(108)[0], 0, 1);
            assertEquals(id, BreamVM.intBuffer[0]);
            assertEquals("Test page", vm.loadString(app.call(109, id)[0]));
            assertEquals(url, vm.loadString(app.call(111, id)[0]));

            // -107 gives the saved page's file, which is then loaded the same way the URL was.
            String file = vm.loadString(app.call(107, id)[0]);
            int reopened = DocumentTest.load(app, vm.wrapObject(33, 1, null), file);
            assertEquals(1, app.call(93, 0, vm.newString("words"), vm.wrapObject(33, 4, null), reopened)[0]);
            // Deletes the saved page; the title lookup after it returning 0 shows the id no longer
            // resolves.
            assertEquals(1, app.call(106, id)[0]);
            assertEquals(0, app.call(109, id)[0]);
        } finally {
            web.stop(0);
            proxy.close();
        }
    }
}
