package com.opera.mini.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.samsung.CustomerBrowser;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the browser as Android would, and gives its view what a device gives: a canvas backed
 * by a bitmap of the view's size, which the paint loop draws into.
 */
public final class Launch {
    public final ActivityController<CustomerBrowser> controller;
    public final CustomerBrowser activity;
    public final MiniView view;
    /** What the screen shows: the bitmap behind the canvas that the view's holder hands out. */
    public volatile Bitmap screen;
    /** Whether the paint loop holds the canvas: from lockCanvas until it posts the frame. */
    private volatile boolean drawing;

    /** The surface of a device: a bitmap of the view's size to draw on. */
    private final class Holder implements SurfaceHolder {
        private final SurfaceHolder real;

        Holder(SurfaceHolder real) {
            this.real = real;
        }

        public Canvas lockCanvas() {
            drawing = true;
            synchronized (Launch.this) {
                if (screen == null || screen.getWidth() != view.getWidth() || screen.getHeight() != view.getHeight()) {
                    screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                }
                return new Canvas(screen);
            }
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            drawing = false;
        }

        public void addCallback(Callback callback) {
            real.addCallback(callback);
        }

        public void removeCallback(Callback callback) {
            real.removeCallback(callback);
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        public Surface getSurface() {
            return real.getSurface();
        }
    }

    /** Creates, starts, resumes and shows the activity, with url as its intent's data if given. */
    public Launch(String url) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        controller = Robolectric.buildActivity(CustomerBrowser.class, intent).create();
        activity = controller.get();
        view = MiniView.instance;
        Field holder = MiniView.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(view, new Holder((SurfaceHolder) holder.get(view)));
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    /** Fails unless each colour channel of pixel is within tolerance of expected's. */
    public static void near(int expected, int pixel, int tolerance) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(pixel);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (pixel >> shift & 0xFF)) > tolerance) {
                throw new AssertionError(message);
            }
        }
    }

    private static Launch started;

    /** One app launched for the whole test class, its program loaded (entry 37 seen). */
    public static Launch started() throws Exception {
        if (started == null) {
            started = new Launch(null);
            started.await(37);
        }
        return started;
    }

    /**
     * Waits until the frame being drawn is posted. The paint loop takes the canvas before it
     * paints the tree (which ends in entry 42) and posts it after, so once entry 42 is seen the
     * screen holds that paint when this returns.
     */
    public void awaitFrame() throws InterruptedException {
        for (int i = 0; i < 200 && drawing; i++) {
            Thread.sleep(10);
        }
    }

    /** Runs what was posted to the UI thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the program's part in a native call, as the VM does while it runs an entry: takes the
     * VM, pushes the arguments, calls invoke(-function), takes the results and hands the VM back.
     */
    public int[] call(int function, int... args) throws Throwable {
        AndroidFont.lockVM();
        try {
            for (int arg : args) {
                AndroidFont.vm.ipush(arg);
            }
            ((AndroidFont) AndroidFont.vm.callback).invoke(-function);
            // What the call pushed back, taken off the stack.
            int[] results = AndroidFont.vm.stack();
            for (int i = 0; i < results.length; i++) {
                AndroidFont.vm.ipop();
            }
            return results;
        } finally {
            AndroidFont.instance.unlockVM();
        }
    }

    /** The program says it has booted and the EULA is agreed; waits until the app is loaded. */
    public void boot() throws Throwable {
        await(37);
        call(236);
        call(276);
        for (int i = 0; i < 200 && !AndroidFont.loaded; i++) {
            idle();
            Thread.sleep(50);
        }
        if (!AndroidFont.loaded) {
            throw new AssertionError("not loaded");
        }
    }

    /** Waits, running the UI thread, until the stand-in VM has recorded the entry. */
    public BreamVM.Entry await(int entry) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            BreamVM vm = AndroidFont.vm;
            if (vm != null && !vm.entries(entry).isEmpty()) {
                return vm.entries(entry).get(0);
            }
            Thread.sleep(50);
        }
        StringBuilder threads = new StringBuilder();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            threads.append(e.getKey().getName()).append(' ').append(java.util.Arrays.toString(java.util.Arrays.copyOf(e.getValue(), Math.min(8, e.getValue().length)))).append('\n');
        }
        throw new AssertionError("entry " + entry + " never came; vm " + AndroidFont.vm + " view " + view.getWidth() + "x" + view.getHeight() + "\n" + threads);
    }
}
