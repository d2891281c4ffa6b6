/*
 * A SurfaceView that turns Android key, touch, trackball and resize events into values pushed onto
 * the shared VM stack, followed by a call to a numbered application entry. It also keeps one dirty
 * rectangle that a background Runnable repaints. Each input handler gathers entropy where it does
 * so, then returns early until AndroidFont.loaded is set. Otherwise it calls lockVM, pushes its
 * arguments in a fixed order, and ends every such path with dispatchWaitUnlockApplicationEntry.
 * The dirty fields, drawing objects and view size are static, so every MiniView shares them. Other
 * code reads and resets them through the static accessors at the end.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opera.bream.vm.BreamVM;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import unnamed.MainActivity;

public class MiniView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Last size accepted by onSizeChanged outside the soft-keyboard case; getViewWidth and
     * getViewHeight return these rather than getWidth and getHeight.
     */
    private static int width;
    private static int height;

    /**
     * Union of every region marked since the last reset, guarded by the painter's monitor; a
     * dirtyWidth of zero or less means empty, so the next mark replaces rather than merges.
     */
    private static int dirtyY;
    private static int dirtyX;
    private static int dirtyWidth;
    private static int dirtyHeight;

    /**
     * Set by every mark that requests painting and cleared only through clearRedrawPending.
     */
    private static boolean redrawPending;
    /**
     * Created and started on the first mark; its monitor guards the dirty fields and is notified
     * whenever a painting mark is made.
     */
    private static Runnable painter;

    private SurfaceHolder holder;
    /**
     * Makes fontHost.init run only on this view's first size change, after the static size has
     * been recorded.
     */
    private boolean sizeInitialized;

    private static AndroidGraphics graphics;
    private static Bitmap bitmap;
    private static ByteBuffer buffer;
    private static AndroidImage image;

    /**
     * MotionEvent methods are looked up by reflection, so multiTouchSupported stays false when the
     * lookup throws.
     */
    public static Class motionEventClass;
    private static boolean multiTouchSupported;
    public Method getPointerCountMethod;
    public Method getXMethod;
    public Method getYMethod;
    /**
     * Argument array for the reflective getX and getY calls, selecting pointer index 1, the second
     * pointer.
     */
    private static final Integer[] pointerArgs = new Integer[] {
            new Integer(1)
    };
    /**
     * Shared buffer reused for the five values of a two-pointer move.
     */
    private static final int[] eventData = new int[5];

    /**
     * Holds the most recently constructed view.
     */
    public static MiniView instance;

    public static boolean fullScreen;
    /**
     * Running total of height lost while fullScreen and the view only shrank vertically; reset to
     * 0 by any other size change.
     */
    public static int keyboardOffset;

    public MiniView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initialize();
    }

    public MiniView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    /**
     * Only this constructor makes the view focusable in touch mode.
     */
    public MiniView(Context context) {
        super(context);
        initialize();
        setFocusableInTouchMode(true);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * same message.
     */
    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * getDeclaredMethod throws rather than returning null when a method is absent, so a missing
     * getPointerCount skips the assignment and multiTouchSupported keeps its earlier static value.
     */
    private void initialize() {
        instance = this;
        try {
            Class cls = motionEventClass;
            if (motionEventClass == null) {
                cls = loadClass("android.view.MotionEvent");
                motionEventClass = cls;
            }
            multiTouchSupported = cls.getDeclaredMethod("getPointerCount", (Class[]) null) != null;

            if (multiTouchSupported) {
                getPointerCountMethod = cls.getDeclaredMethod("getPointerCount", (Class[]) null);
                getXMethod = cls.getDeclaredMethod("getX", int.class);
                getYMethod = cls.getDeclaredMethod("getY", int.class);
            }
        } catch (Exception exception) {
        }

        holder = getHolder();
        // The callback makes surfaceChanged mark the whole view dirty.
        holder.addCallback(this);
    }

    /**
     * For a non-printing key this returns an empty array, so onKeyDown then pushes two empty
     * strings.
     */
    private char[] getKeyChars(KeyEvent keyEvent) {
        if (keyEvent.isPrintingKey()) {
            int unicodeChar = keyEvent.getUnicodeChar();
            return new char[] { (char) unicodeChar };
        }
        return new char[0];
    }

    /**
     * D-pad keys map to small positive codes, and delete, menu, search and back map to negative
     * codes. Other printing keys become their Unicode character, e.g. 'a' gives 97, and
     * non-printing keys pass through unchanged.
     */
    private int mapKeyCode(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
        default:
            if (keyEvent.isPrintingKey()) {
                keyCode = keyEvent.getUnicodeChar();
            }
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            keyCode = 1;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            keyCode = 6;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            keyCode = 2;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            keyCode = 5;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            keyCode = 8;
            break;
        case KeyEvent.KEYCODE_DEL:
            keyCode = -6;
            break;
        case KeyEvent.KEYCODE_MENU:
            keyCode = -11;
            break;
        case KeyEvent.KEYCODE_SEARCH:
            keyCode = -13;
            break;
        case KeyEvent.KEYCODE_BACK:
            keyCode = -5;
            break;
        }
        return keyCode;
    }

    public final void markAllDirty() {
        markDirty(0, 0, getWidth(), getHeight());
    }

    public final void markDirty(int x, int y, int width, int height) {
        markDirtyRegion(x, y, width, height, true);
    }

    /**
     * Merging example: with dirty (10,10,20,20) and a mark of (0,5,5,5), dirtyX becomes 0 and the
     * right edge stays max(5,30)=30, so the width is 30; dirtyY becomes 5 and the bottom stays 30,
     * so the height is 25.
     */
    private void markDirtyRegion(int x, int y, int width, int height, boolean withPainting) {
        if (painter == null) {
            painter = new AndroidFont(this, null, 0);
            Thread thread = new Thread(painter);
            thread.start();
        }

        synchronized (painter) {
            if (dirtyWidth > 0) {
                int dirtyRight = dirtyX + dirtyWidth;
                dirtyX = Math.min(dirtyX, x);
                int newDirtyRight = Math.max(x + width, dirtyRight);
                dirtyWidth = newDirtyRight - dirtyX;

                int dirtyBottom = dirtyY + dirtyHeight;
                dirtyY = Math.min(dirtyY, y);
                int newDirtyBottom = Math.max(y + height, dirtyBottom);
                dirtyHeight = newDirtyBottom - dirtyY;
            }
            else {
                dirtyX = x;
                dirtyY = y;
                dirtyWidth = width;
                dirtyHeight = height;
            }

            // onSizeChanged passes false, which records the area without waking the painter.
            if (withPainting) {
                redrawPending = true;
                painter.notify();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Returning false leaves the key to the OS, both before loading finishes and for the codes
        // listed in isSystemKey.
        if ((!AndroidFont.loaded) || (isSystemKey(keyCode))) { // handled by OS
            return false;
        }

        // Repeats of the centre key are consumed without any dispatch.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (keyEvent.getRepeatCount() > 0)) {
            return true;
        }

        // For the back key, this flags the active edit view before the event is dispatched.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (AndroidFont.currentEditView != null)) {
            AndroidFont.currentEditView.handlingKeyDown = true;
        }

        int mappedKey = mapKeyCode(keyCode, keyEvent);

        // Push order: mapped key, 0, raw key code, game action, the key's characters, and then the
        // same characters upper-cased, followed by entry 28.
        AndroidFont.instance.lockVM();
        AndroidFont.vm.ipush(mappedKey);
        AndroidFont.vm.ipush(0);
        AndroidFont.vm.ipush(keyCode);

        // digit keys 2, 4, 6 and 8 double as game actions
        int hwGameAction = 0;
        // The cases compare against the mapped value, so only printing digit keys match; e.g. '2'
        // arrives as 50 and yields 7.
        switch(mappedKey) {
            case '2': hwGameAction = 7; break;
            case '4': hwGameAction = 9; break;
            case '6': hwGameAction = 10; break;
            case '8': hwGameAction = 8; break;
        }

        AndroidFont.vm.ipush(hwGameAction);
        AndroidFont.vm.apush(AndroidFont.vm.addStringToArray(String.valueOf(getKeyChars(keyEvent))));
        AndroidFont.vm.apush(AndroidFont.vm.addStringToArray(String.valueOf(getKeyChars(keyEvent)).toUpperCase()));

        AndroidFont.instance.dispatchWaitUnlockApplicationEntry(28);

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Entropy is fed even for keys that are then declined.
        AndroidFont.churnRandomTime();
        AndroidFont.churnRandom(keyCode);
        AndroidFont.updateEntropy(8);

        if ((!AndroidFont.loaded) || (isSystemKey(keyCode))) {
            return false;
        }

        // Pushes the mapped code and then the raw code for entry 29.
        AndroidFont.instance.lockVM();
        AndroidFont.vm.ipush(mapKeyCode(keyCode, keyEvent));
        AndroidFont.vm.ipush(keyCode);
        AndroidFont.instance.dispatchWaitUnlockApplicationEntry(29);
        return true;
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Records the whole new area as dirty without waking the painter.
        markDirtyRegion(0, 0, newWidth, newHeight, false);

        Configuration configuration = MainActivity.instance.getResources().getConfiguration();

        try {
            int newKeyboardOffset;
            // a shrinking height at constant width in full screen means the soft keyboard appeared
            if ((fullScreen) && (configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) &&
                (oldWidth == newWidth) && (oldHeight > newHeight) && (newHeight > 0) && (newWidth > 0)) {
                // Example: going from 800 to 500 high with an offset of 0 gives 300; a further
                // drop to 400 at the same width gives 400.
                newKeyboardOffset = keyboardOffset + (oldHeight - newHeight);
            }
            else {
                // Only a real change of either dimension updates the static size and, once loaded,
                // notifies fontHost.
                if ((width != newWidth) || (height != newHeight)) {
                    width = newWidth;
                    height = newHeight;

                    if (AndroidFont.loaded) {
                        MainActivity.fontHost.sizeChanged();
                    }
                }

                newKeyboardOffset = 0;
            }

            // Entry 16 is dispatched only when the offset actually changes, so repeated identical
            // sizes cause no VM call.
            if (newKeyboardOffset != keyboardOffset) {
                keyboardOffset = newKeyboardOffset;
                AndroidFont.instance.lockVM();
                AndroidFont.instance.dispatchWaitUnlockApplicationEntry(16);
            }

            if (!sizeInitialized) {
                sizeInitialized = true;
                MainActivity.fontHost.init();
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The primary pointer's coordinates are truncated to int. The second pointer's coordinates
        // stay -1 unless two or more pointers are reported.
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        int pointerEventX = -1;
        int pointerEventY = -1;

        if (multiTouchSupported) {
            try {
                Number i = (Number) getPointerCountMethod.invoke(event);
                if (i.intValue() > 1) {
                    pointerEventX = ((Number) getXMethod.invoke(event, pointerArgs)).intValue();
                    pointerEventY = ((Number) getYMethod.invoke(event, pointerArgs)).intValue();
                }
            } catch (Exception exception) {
            }
        }

        // Entropy is gathered before the loaded check, so it accumulates while loading.
        AndroidFont.churnRandomTime();
        AndroidFont.churnRandom(eventX);
        AndroidFont.churnRandom(eventY);
        AndroidFont.updateEntropy(2);

        // Before loading, touch events are consumed without dispatch.
        if (!AndroidFont.loaded) {
            return true;
        }

        int action = event.getAction();
        switch (action) {
        default:
            return false;

        case MotionEvent.ACTION_DOWN:
            AndroidFont.instance.lockVM();
            AndroidFont.vm.ipush(eventX);
            AndroidFont.vm.ipush(eventY);

            AndroidFont.setLatestPointerEventTime(event.getEventTime());

            AndroidFont.instance.dispatchWaitUnlockApplicationEntry(30);
            return true;

        case MotionEvent.ACTION_UP:
            AndroidFont.instance.lockVM();
            AndroidFont.vm.ipush(eventX);
            AndroidFont.vm.ipush(eventY);

            AndroidFont.setLatestPointerEventTime(event.getEventTime());

            AndroidFont.instance.dispatchWaitUnlockApplicationEntry(31);
            return true;

        case MotionEvent.ACTION_MOVE:
            AndroidFont.instance.lockVM();
            AndroidFont.setLatestPointerEventTime(event.getEventTime());

            // Two-pointer move example: (100,100) and (130,140) give dx -30 and dy -40, so the
            // distance is 50. All five values go to entry 66 as one array; a single-pointer move
            // instead sends x and y to entry 32.
            if ((pointerEventX >= 0) && (pointerEventY >= 0)) {
                float dx = eventX - pointerEventX;
                float dy = eventY - pointerEventY;
                int distance = (int) Math.sqrt(dx * dx + dy * dy);

                eventData[0] = eventX;
                eventData[1] = eventY;
                eventData[2] = pointerEventX;
                eventData[3] = pointerEventY;
                eventData[4] = distance;

                // The array must be allocated before BreamVM.codeArray is filled and then wrapped;
                // the wrapped reference is pushed as a single argument.
                AndroidFont.vm.allocateCodeArray(eventData.length);
                for(int j = 0; j < eventData.length; j++) {
                    BreamVM.codeArray[j] = eventData[j];
                }

                AndroidFont.vm.apush(AndroidFont.vm.wrapCodeArray());
                AndroidFont.instance.dispatchWaitUnlockApplicationEntry(66);
                return true;
            }

            AndroidFont.vm.ipush(eventX);
            AndroidFont.vm.ipush(eventY);
            AndroidFont.instance.dispatchWaitUnlockApplicationEntry(32);
            return true;

        // Cancel and outside actions are consumed without dispatch, while any unlisted action
        // returns false.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            return true;
        }
     }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Movement is scaled by the reported precision and truncated toward zero; e.g. 0.5 with a
        // precision of 6 gives 3.
        int trackballMovementX = (int) (event.getX() * event.getXPrecision());
        int trackballMovementY = (int) (event.getY() * event.getYPrecision());

        AndroidFont.churnRandomTime();
        AndroidFont.churnRandom(trackballMovementX);
        AndroidFont.churnRandom(trackballMovementY);
        AndroidFont.updateEntropy(2);

        if (!AndroidFont.loaded) {
            return true;
        }

        int action = event.getAction();
        switch (action) {
            // Trackball presses are left unhandled. All other actions send x, y, the event time
            // wrapped as a long, and the constant 4 to entry 33.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                return false;
            default:
                AndroidFont.instance.lockVM();
                AndroidFont.vm.ipush(trackballMovementX);
                AndroidFont.vm.ipush(trackballMovementY);
                AndroidFont.vm.apush(AndroidFont.vm.wrapLong(event.getEventTime()));
                AndroidFont.vm.ipush(4);
                AndroidFont.instance.dispatchWaitUnlockApplicationEntry(33);
                return true;
        }
     }

    /**
     * Keys listed here are never passed to the VM; both key handlers return false for them.
     */
    private static boolean isSystemKey(int keyCode) {
        switch (keyCode) {
            default:
                return false;
            case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_HEADSETHOOK: case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_STOP: case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Any surface change marks the full view dirty and wakes the painter.
        markAllDirty();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * The painter resets the rectangle with these; setting dirtyWidth to 0 makes the next mark
     * start a new region instead of merging.
     */
    public static int resetDirtyX() {
        return dirtyX = 0;
    }

    public static int resetDirtyY() {
        return dirtyY = 0;
    }

    public static int setDirtyWidth(int width) {
        return dirtyWidth = width;
    }

    public static int setDirtyHeight(int height) {
        return dirtyHeight = height;
    }

    public static int getDirtyX() {
        return dirtyX;
    }

    public static int getDirtyY() {
        return dirtyY;
    }

    public static int getDirtyWidth() {
        return dirtyWidth;
    }

    public static int getDirtyHeight() {
        return dirtyHeight;
    }

    public static boolean isRedrawPending() {
        return redrawPending;
    }

    public static boolean clearRedrawPending() {
        return redrawPending = false;
    }

    public static SurfaceHolder holderOf(MiniView view) {
        return view.holder;
    }

    public static AndroidGraphics getGraphics() {
        return graphics;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The buffer is reused every frame, so it is handed out rewound, to be read from its start.
     */
    public static ByteBuffer getBuffer() {
        if (buffer != null) {
            buffer.rewind();
        }
        return buffer;
    }

    public static AndroidImage getImage() {
        return image;
    }

    /**
     * Setters return the stored value so they can be used inside expressions.
     */
    public static AndroidGraphics setGraphics(AndroidGraphics graphics1) {
        return graphics = graphics1;
    }

    public static Bitmap setBitmap(Bitmap bitmap1) {
        return bitmap = bitmap1;
    }

    public static ByteBuffer setBuffer(ByteBuffer buffer1) {
        return buffer = buffer1;
    }

    public static AndroidImage setImage(AndroidImage image1) {
        return image = image1;
    }

    public static int getViewWidth() {
        return width;
    }

    public static int getViewHeight() {
        return height;
    }
}
