/*
 * Paints a tree of rendering nodes held in the Bream VM onto the current GraphicsAdapter by
 * branching on each node's native type and reading its fields through vm. State shared across the
 * recursion lives in static fields: the drawing target, the origin offset xoff/yoff and the clip
 * rectangle. Clip and buffered nodes save these values, change them for their subtree, and restore
 * them afterwards so siblings paint under the parent's state. Each branch also increments a
 * per-type counter.
 */
package com.opera.mini.android;

import android.media.MediaScannerConnection;
import android.text.TextPaint;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import unnamed.ClipboardListener;
import unnamed.FontHost;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {
    /**
     * Counters are only incremented here, once per node of the matching type painted; nothing in
     * this method reads or resets them.
     */
    public static int bufferedPaintNodeCount;
    public static int cliph;
    /**
     * clipx, clipy, clipw and cliph are the current clip rectangle in target coordinates, used for
     * list culling, nested clip intersection and sizing the document background fill.
     */
    public static int clipw;
    public static int clipx;
    public static int clipy;
    /**
     * The current drawing target; a buffered node temporarily replaces it with its buffer image's
     * graphics.
     */
    public static GraphicsAdapter graphics;
    public static int paintClipNodeCount;
    public static int paintFillRectGradientNodeCount;
    public static int paintFillRectNodeCount;
    public static int paintGridNodeCount;
    public static int paintImageNodeCount;
    public static int paintImageRegionNodeTiledCount;
    public static int paintLineNodeCount;
    public static int paintListNodeCount;
    public static int paintListSize;
    public static int paintOBMLNodeCount;
    public static int paintOffsetNodeCount;
    public static int paintStringNodeCount;
    public static BreamVM vm;
    /**
     * Origin that node coordinates are drawn relative to; every draw call adds xoff and yoff.
     */
    public static int xoff;
    public static int yoff;
    public int height;
    public int width;
    private TextPaint paint;

    /**
     * Paints one node whose native type is already known; children are handed to paintNode(int) or
     * to this method recursively, and a type matching no branch paints nothing.
     */
    public void paintNode(final int node, final int type) throws Throwable {
        if (type == vm.getNativeType(41) || type == vm.getNativeType(42)) {
            --AndroidFont.paintListSize;
            ++AndroidFont.paintListNodeCount;
            // A bounded list is skipped when it lies entirely outside the current clip
            boolean culled;
            // Only type 42 with field 7 equal to 1 carries bounds (fields 3 to 6); example: clip x
            // 0 and width 100 with left 120 gives left >= 100, so the list and all its children
            // are skipped.
            if (type == vm.getNativeType(42) && vm.getField(node, 7) == 1) {
                final int left = AndroidFont.xoff + vm.getField(node, 3);
                final int top = AndroidFont.yoff + vm.getField(node, 4);
                final int listWidth = vm.getField(node, 5);
                final int listHeight = vm.getField(node, 6);
                culled = (left >= AndroidFont.clipx + AndroidFont.clipw || left + listWidth <= AndroidFont.clipx || top >= AndroidFont.clipy + AndroidFont.cliph || top + listHeight <= AndroidFont.clipy);
            }
            else {
                culled = false;
            }
            if (!culled) {
                final int children = vm.getField(node, 2);
                final int nativeArraySize = vm.getNativeArraySize(children);
                // loadNativeArray fills the shared BreamVM.nativeArrayBuffer, which childNodes
                // then refers to; only the first nativeArraySize entries are valid.
                vm.loadNativeArray(children, nativeArraySize);
                final int[] childNodes = BreamVM.nativeArrayBuffer;
                int index = 0;
                for (int count = nativeArraySize + 0; index < count; ++index) {
                    this.paintNode(childNodes[index]);
                }
            }
        }
        else if (type == vm.getNativeType(50)) {
            ++AndroidFont.paintImageNodeCount;
            AndroidFont.graphics.drawImage((ImageAdapter)vm.loadObject(vm.getField(node, 2)), AndroidFont.xoff, AndroidFont.yoff);
        }
        else if (type == vm.getNativeType(52)) {
            ++AndroidFont.paintGridNodeCount;
            final ImageAdapter imageAdapter = (ImageAdapter)vm.loadObject(vm.getField(node, 2));
            final int color = vm.getField(node, 3);
            final int leftInset = vm.getField(node, 5);
            final int topInset = vm.getField(node, 6);
            final int rightInset = vm.getField(node, 7);
            final int bottomInset = vm.getField(node, 8);
            final int targetWidth = vm.getField(node, 9);
            final int targetHeight = vm.getField(node, 10);
            final int width = imageAdapter.getWidth();
            final int height = imageAdapter.getHeight();
            // Corner sizes shrink so the two corners never exceed the target; example: image width
            // 30, insets 10 and 10, target 25 gives leftWidth min(20,15)=15 and rightWidth
            // min(20,10)=10, exactly 25.
            final int leftWidth = Math.min(width - rightInset, targetWidth - rightInset);
            final int rightWidth = Math.min(width - leftInset, targetWidth - leftWidth);
            int bottomHeight;
            int topHeight;
            // With a fully opaque fill (top byte 255) the corner heights are clamped like the
            // widths; otherwise the raw insets are used as the corner heights.
            if (color >>> 24 == 255) {
                topHeight = Math.min(height - bottomInset, targetHeight - bottomInset);
                bottomHeight = Math.min(height - topInset, targetHeight - topHeight);
            }
            else {
                bottomHeight = bottomInset;
                topHeight = topInset;
            }
            // The four corners are copied untiled from the image's corners to the matching corners
            // of the target rectangle.
            AndroidFont.graphics.drawRegion(imageAdapter, 0, 0, leftWidth, topHeight, AndroidFont.xoff, AndroidFont.yoff);
            AndroidFont.graphics.drawRegion(imageAdapter, width - rightWidth, 0, rightWidth, topHeight, AndroidFont.xoff + targetWidth - rightWidth, AndroidFont.yoff);
            AndroidFont.graphics.drawRegion(imageAdapter, 0, height - bottomHeight, leftWidth, bottomHeight, AndroidFont.xoff, AndroidFont.yoff + targetHeight - bottomHeight);
            AndroidFont.graphics.drawRegion(imageAdapter, width - rightWidth, height - bottomHeight, rightWidth, bottomHeight, AndroidFont.xoff + targetWidth - rightWidth, AndroidFont.yoff + targetHeight - bottomHeight);
            // The edges are tiled to fill the space between the corners, each using its inset as a
            // fixed thickness.
            this.drawImageRegionTiled(imageAdapter, 0, topInset, leftInset, height - topInset - bottomInset, AndroidFont.xoff, AndroidFont.yoff + topHeight, leftInset, targetHeight - topHeight - bottomHeight);
            this.drawImageRegionTiled(imageAdapter, leftInset, 0, width - leftInset - rightInset, topInset, AndroidFont.xoff + leftWidth, AndroidFont.yoff, targetWidth - leftWidth - rightWidth, topInset);
            this.drawImageRegionTiled(imageAdapter, width - rightInset, topInset, rightInset, height - topInset - bottomInset, AndroidFont.xoff + targetWidth - rightInset, AndroidFont.yoff + topHeight, rightInset, targetHeight - topHeight - bottomHeight);
            this.drawImageRegionTiled(imageAdapter, leftInset, height - bottomInset, width - leftInset - rightInset, bottomInset, AndroidFont.xoff + leftWidth, AndroidFont.yoff + targetHeight - bottomInset, targetWidth - leftWidth - rightWidth, bottomInset);
            if (color >>> 24 == 255) {
                // The opaque colour replaces the image centre, filling everything inside the
                // insets.
                AndroidFont.graphics.fillRect(AndroidFont.xoff + leftInset, AndroidFont.yoff + topInset, targetWidth - leftInset - rightInset, targetHeight - topInset - bottomInset, color);
            }
            else {
                // Without an opaque colour, the image's centre region is tiled across the target
                // interior.
                this.drawImageRegionTiled(imageAdapter, leftInset, topInset, width - leftInset - rightInset, height - topInset - bottomInset, AndroidFont.xoff + leftInset, AndroidFont.yoff + topInset, targetWidth - leftInset - rightInset, targetHeight - topInset - bottomInset);
            }
        }
        else if (type == vm.getNativeType(46)) {
            ++AndroidFont.paintFillRectNodeCount;
            AndroidFont.graphics.fillRectAlpha(AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 2), vm.getField(node, 3), vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(47)) {
            ++AndroidFont.paintFillRectGradientNodeCount;
            AndroidFont.graphics.fillRectGradient(AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 2), vm.getField(node, 3), vm.getField(node, 4), vm.getField(node, 5));
        }
        else if (type == vm.getNativeType(51)) {
            ++AndroidFont.paintImageRegionNodeTiledCount;
            // Fields 5 to 8 give the source region in the image and fields 3 and 4 the size to
            // fill by tiling.
            this.drawImageRegionTiled((ImageAdapter)vm.loadObject(vm.getField(node, 2)), vm.getField(node, 5), vm.getField(node, 6), vm.getField(node, 7), vm.getField(node, 8), AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 3), vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(48)) {
            ++AndroidFont.paintStringNodeCount;
            final FontAdapter fontAdapter = (FontAdapter)vm.loadObject(vm.getField(node, 3));
            // The string is drawn at yoff plus the font's top offset, so node coordinates refer to
            // the top of the text rather than its baseline.
            AndroidFont.graphics.drawString(vm.loadString(vm.getField(node, 2)), AndroidFont.xoff, AndroidFont.yoff + fontAdapter.getTopOffset(), fontAdapter, vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(43)) {
            ++AndroidFont.paintClipNodeCount;
            final int savedClipx = AndroidFont.clipx;
            final int savedClipy = AndroidFont.clipy;
            final int savedClipw = AndroidFont.clipw;
            final int savedCliph = AndroidFont.cliph;
            AndroidFont.clipx = Math.max(AndroidFont.xoff, AndroidFont.clipx);
            // New clip is the intersection of the old clip with the node rectangle at xoff/yoff;
            // example: clip x 0 width 100, xoff 30, field 3 equal to 50 gives clipx 30 and clipw
            // min(100,80)-30=50.
            AndroidFont.clipw = Math.min(AndroidFont.clipw + savedClipx, AndroidFont.xoff + vm.getField(node, 3)) - AndroidFont.clipx;
            AndroidFont.clipy = Math.max(AndroidFont.yoff, AndroidFont.clipy);
            AndroidFont.cliph = Math.min(AndroidFont.cliph + savedClipy, AndroidFont.yoff + vm.getField(node, 4)) - AndroidFont.clipy;
            // An empty intersection skips the child entirely, leaving the graphics clip untouched
            // so no reset is needed.
            if (AndroidFont.clipw > 0 && AndroidFont.cliph > 0) {
                AndroidFont.graphics.setClip(AndroidFont.clipx, AndroidFont.clipy, AndroidFont.clipw, AndroidFont.cliph);
                this.paintNode(vm.getField(node, 2));
                // Restores the graphics clip before the statics are restored from the same saved
                // values.
                AndroidFont.graphics.setClip(savedClipx, savedClipy, savedClipw, savedCliph);
            }
            AndroidFont.clipx = savedClipx;
            AndroidFont.clipy = savedClipy;
            AndroidFont.clipw = savedClipw;
            AndroidFont.cliph = savedCliph;
        }
        else if (type == vm.getNativeType(44)) {
            ++AndroidFont.bufferedPaintNodeCount;
            // Render the child into the buffer image once, then mark the buffer as valid
            if (vm.getField(node, 5) == 0) {
                final GraphicsAdapter savedGraphics = AndroidFont.graphics;
                final int savedXoff = AndroidFont.xoff;
                final int savedYoff = AndroidFont.yoff;
                final int savedClipx = AndroidFont.clipx;
                final int savedClipy = AndroidFont.clipy;
                final int savedClipw = AndroidFont.clipw;
                final int savedCliph = AndroidFont.cliph;
                final ImageAdapter buffer = (ImageAdapter)vm.loadObject(vm.getField(node, 2));
                // Checked before any state is changed, so a missing buffer aborts with all statics
                // still intact.
                if (buffer == null) {
                    throw new NullPointerException();
                }
                // The child paints into the buffer with origin 0,0 and a clip covering the whole
                // buffer, independent of where the buffer is later drawn.
                AndroidFont.xoff = 0;
                AndroidFont.yoff = 0;
                AndroidFont.clipx = 0;
                AndroidFont.clipy = 0;
                AndroidFont.clipw = buffer.getWidth();
                AndroidFont.cliph = buffer.getHeight();
                AndroidFont.graphics = buffer.getGraphics();
                this.paintNode(vm.getField(node, 3));
                // Every saved value is restored so the rest of the tree continues on the original
                // target.
                AndroidFont.clipx = savedClipx;
                AndroidFont.clipy = savedClipy;
                AndroidFont.clipw = savedClipw;
                AndroidFont.cliph = savedCliph;
                AndroidFont.xoff = savedXoff;
                AndroidFont.yoff = savedYoff;
                AndroidFont.graphics = savedGraphics;
                vm.putField(node, 5, 1);
            }
            final int overlay = vm.getField(node, 4);
            // A nonzero field 4 node is painted in place of the buffer image; the buffer is still
            // refreshed above when invalid.
            if (overlay != 0) {
                this.paintNode(overlay);
            }
            else {
                AndroidFont.graphics.drawImage((ImageAdapter)vm.loadObject(vm.getField(node, 2)), AndroidFont.xoff, AndroidFont.yoff);
            }
        }
        else if (type == vm.getNativeType(45)) {
            ++AndroidFont.paintLineNodeCount;
            // Fields 2 and 3 are the line's end point relative to its start at xoff/yoff; field 4
            // is passed as the colour.
            AndroidFont.graphics.drawLine(AndroidFont.xoff, AndroidFont.yoff, AndroidFont.xoff + vm.getField(node, 2), AndroidFont.yoff + vm.getField(node, 3), vm.getField(node, 4));
        }
        else if (type == vm.getNativeType(79)) {
            ++AndroidFont.paintOBMLNodeCount;
            // Field 0 of the object in field 2 holds the document handle; 0 means no document.
            final int document = vm.getField(vm.getField(node, 2), 0);
            // Fill with white when there is no document or it could not paint
            final boolean fillBackground = (document == 0) || !((AndroidFont)vm.loadObject(document)).getDocument().paint(AndroidFont.graphics, AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 3));
            if (fillBackground) {
                // The fill runs from yoff down to the bottom of the clip; example: clipy 0, cliph
                // 400, yoff 150 gives height 250, with field 3 as the width.
                AndroidFont.graphics.fillRect(AndroidFont.xoff, AndroidFont.yoff, vm.getField(node, 3), AndroidFont.cliph - (AndroidFont.yoff - AndroidFont.clipy), 16777215);
            }
        }
        else if (type == vm.getNativeType(40)) {
            ++AndroidFont.paintOffsetNodeCount;
            // The child is painted with xoff and yoff unchanged by this branch.
            this.paintNode(vm.getField(node, 2));
        }
    }
}
