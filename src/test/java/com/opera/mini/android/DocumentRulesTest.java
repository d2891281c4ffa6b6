package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.opera.bream.vm.BreamVM;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proxy.StandInProxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentRulesTest {
    /** Stores a page body as a saved page file holds it (magic, length, body) and opens it. */
    private static int openSaved(Launch app, int listener, String name, byte[] body) throws Throwable {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.activity.getFileStreamPath(name)))) {
            out.writeInt(47404304);
            out.write(new byte[] {(byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
            out.write(body);
        }
        return DocumentTest.open(app, listener, "file:///" + name);
    }

    /**
     * A record of an unknown kind is skipped; the area walk (-331, -332) gives the link, the
     * field, the image and the submit button of a saved page in the page's order, then 0; a page
     * cut short in its header, or a saved page that is not there, ends in state 7; a text area
     * whose first word is wider than the area shows that word on its first line.
     */
    @Test
    public void areaWalkOrderAndBrokenPages() throws Throwable {
        Launch app = ProxyTest.launch();
        BreamVM vm = AndroidFont.vm;
        app.call(147);
        byte[] stream = StandInProxy.document("http://example.com/", DocumentTest.PAGE, 200);
        byte[] body = Arrays.copyOfRange(stream, 15, stream.length);
        // A record of a kind the reader does not know ('M' with sub-record 'Z') is skipped.
        byte[] unknown = Arrays.copyOf(body, body.length + 8);
        System.arraycopy(new byte[] {'M', 'Z', 0, 0, 3, 1, 2, 3}, 0, unknown, body.length, 8);

        int listener = vm.wrapObject(33, 1, null);
        int doc = openSaved(app, listener, "1.obml15", unknown);
        ProxyTest.await(app, 51, listener, 5);
        app.call(331, 1000, 1000, 0, 0, doc);
        int areas = vm.wrapObject(33, 6, null);
        assertEquals(1, app.call(332, areas, doc)[0]);
        int link = vm.getField(areas, 3);
        assertEquals('L', app.call(293, link, doc)[0]);
        assertEquals(1, app.call(332, areas, doc)[0]);
        int field = vm.getField(areas, 3);
        assertTrue(field > link);
        assertEquals('I', app.call(293, field, doc)[0]);
        assertEquals(1, app.call(332, areas, doc)[0]);
        assertEquals('i', app.call(293, vm.getField(areas, 3), doc)[0]);
        assertEquals(1, app.call(332, areas, doc)[0]);
        assertEquals('S', app.call(293, vm.getField(areas, 3), doc)[0]);
        assertEquals(0, app.call(332, areas, doc)[0]);

        int cut = vm.wrapObject(33, 1, null);
        openSaved(app, cut, "2.obml15", Arrays.copyOf(body, 12));
        ProxyTest.await(app, 51, cut, 7);
        int missing = vm.wrapObject(33, 1, null);
        DocumentTest.open(app, missing, "file:///3.obml15");
        ProxyTest.await(app, 51, missing, 7);

        // A text area whose first word is wider than the area shows that word on its first line.
        String page = DocumentTest.PAGE.replace("value=\"first\"", "value=\"WWWWWWWWWWWWWWWWWWWWWWWW\"");
        stream = StandInProxy.document("http://example.com/", page, 200);
        body = Arrays.copyOfRange(stream, 15, stream.length);
        // The text field becomes a text area: its record's type 'x' (before flags 0 and the name
        // "q") is 'a'.
        for (int i = 0; i + 4 < body.length; i++) {
            if (body[i] == 'x' && body[i + 1] == 0 && body[i + 2] == 0 && body[i + 3] == 1 && body[i + 4] == 'q') {
                body[i] = 'a';
            }
        }
        int area = vm.wrapObject(33, 1, null);
        doc = openSaved(app, area, "5.obml15", body);
        ProxyTest.await(app, 51, area, 5);
        // Inside the area's box (at 4, 42, 112 by 16), the word's letters. The load's own repaint may
        // still be ending and be taken for this paint, so it is painted again until it shows.
        Bitmap screen = DocumentTest.paint(app, doc);
        for (int i = 0; i < 10 && DocumentTest.dark(screen, 8, 44, 110, 58) <= 20; i++) {
            screen = DocumentTest.paint(app, doc);
        }
        assertTrue("first line drawn", DocumentTest.dark(screen, 8, 44, 110, 58) > 20);
    }
}
