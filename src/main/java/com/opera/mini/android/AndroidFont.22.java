package com.opera.mini.android;
import android.media.MediaScannerConnection;
import android.text.TextPaint;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.FontHost;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter,
        FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback

{
    public Vector files;
    public String serverDetectedPasswordField;
    public String name;
    public int pos;
    public static int xoff;
    public static int yoff;
    public static int clipx;
    public static int clipy;
    public static int clipw;
    public static int cliph;
    public static int paintListSize;
    public static int paintListNodes;
    public int width;
    public int height;
    public int nx;
    public int ny;
    public int nw;
    public int nh;
    public AndroidFont document;
    public Hashtable fileEntries;
    private TextPaint paint;
    public static GraphicsAdapter graphics;
    public static BreamVM vm;
    public static int paintClipNodeCount;
    public static int paintFillRectNodeCount;
    public static int paintFillRectGradientNodeCount;
    public static int paintImageNodeCount;
    public static int paintListNodeCount;
    public static int paintLineNodeCount;
    public static int paintStringNodeCount;
    public static int paintGridNodeCount;
    public static int paintOffsetNodeCount;
    public static int paintImageRegionNodeTiledCount;
    public static int paintOBMLNodeCount;
    public static int bufferedPaintNodeCount;

    public static char passwordMask = '*';

    public void paintInputNode(GraphicsAdapter g, int x, int y) {
        char[] chars = null;
        int inputType = readByte();
        int formFlags = readByte();
        String inputName = readString();
        String defContent = readString();
        int offset = readNumber();
        String formValue;
        String inputValue;

        if (!files.contains(inputName)) {
            String index0 = Integer.toString(0);
            String index1 = Integer.toString(1);
            if ((inputName.equals(name) && document.formValues.get(inputName) == null &&
                    fileEntries.containsKey(index0))) {
                formValueChanged(inputName, (String) fileEntries.remove(index0));
            } else if (inputType == 'p' && inputName.equals(serverDetectedPasswordField)
                    && fileEntries.containsKey(index1)) {
                document.root = inputName;
                if (document.formValues.get(inputName) == null) {
                    formValueChanged(inputName, (String) fileEntries.remove(index1));
                }
            } else if (fileEntries.containsKey(inputName) &&
                    document.formValues.get(inputName) == null) {

                formValueChanged(inputName, (String) fileEntries.remove(inputName));
            }
        }

        formValue = (String) document.formValues.get(inputName);
        inputValue = formValue;
        if (inputValue == null) {
            inputValue = defContent;
        }

        switch (inputType) {
            case 'a': {
                chars = inputValue.toCharArray();
                int start = 0;
                int length = 1;
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\n') {
                        start = 0;
                    } else if (i == 0 || chars[i] == ' ') {
                        while (i + length < chars.length && chars[i + length] != ' ')
                            length++;
                        int w = getCharsWidth(0, chars, i, length);
                        if (w + start > nw) {
                            chars[i] = '\n';
                            start = 0;
                        }
                        start += w;
                        length = 1;
                    }
                }
                break;
            }

            case 'c': {
                if ((formValue != null) ^ ((formFlags & 2) != 0)) {
                    g.drawLine(nx + 1, ny + 1, nx + nw - 2, ny + nh - 2, 0x000000);
                    g.drawLine(nx + 1, ny + nh - 2, nx + nw - 2, ny + 1, 0x000000);
                }
                break;
            }

            case 'r': {
                if (formValue != null ? formValue.equals(defContent) :
                        (formFlags & 2) != 0) {
                    g.fillArc(nx + 1, ny + 1, nw - 3, nh - 3, -90, 360, 0x404040);
                }
                break;
            }

            case 'S':
            case 'U':
            case 'x': {
                chars = inputValue.toCharArray();
                break;
            }
            case 'p': {
                chars = new char[inputValue.length()];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = passwordMask;
                }
                break;
            }
            case 's': {
                int count;
                int index;
                int p = pos;
                String strChar = "\u0000" + inputValue + "\u0000";
                StringBuffer optionBuffer = new StringBuffer();
                pos = offset;
                count = readNumber();
                while (count > 0) {
                    count--;
                    String optionValue = readString();
                    String val = readString();
                    index = strChar.indexOf(("\u0000" + optionValue + "\u0000"));
                    if ((formFlags & 4) == 0) {
                        if (index >= 0) {
                            optionBuffer.append(val).append("\n");
                            break;
                        }
                    } else {
                        if (index >= 0) {
                            optionBuffer.append("*");
                        }
                        optionBuffer.append(val).append("\n");
                    }
                }
                pos = p;
                chars = optionBuffer.toString().toCharArray();
                break;
            }
            case 'f': {
                if (document.fileEntries != null && document.fileEntries.containsKey(inputName)) {
                    Object[] obs = (Object[]) document.fileEntries.get(inputName);
                    String name = (String) obs[0];
                    int index = name.lastIndexOf('/');
                    if (index >= 0 && index < name.length())
                        name = name.substring(index + 1);

                    chars = name.toCharArray();
                }
                break;
            }
        }
        if (chars != null) {
            int x0 = g.getClipX();
            int y0 = g.getClipY();
            int w0 = g.getClipWidth();
            int h0 = g.getClipHeight();
            g.clipRect(nx, ny, nw, nh);
            drawText(g, chars, chars.length, x, document.getLoadedFont(), y);
            g.setClip(x0, y0, w0, h0);
        }
    }

    public void paintNode(int node) {
        if (node == 0) {
            debug("paintnode");
            return;
        }
        int type = vm.getField(node, -1);
        debug("paintnode");

        paintListNodes++;
        paintListSize += 3 + vm.allocatedIntSize(node);
        int x0 = vm.getField(node, 0);
        int y0 = vm.getField(node, 1);
        xoff += x0;
        yoff += y0;

        try {
            if ((type == vm.getNativeType(41)) ||
                    (type == vm.getNativeType(42))) {
                paintListSize--;

                paintListNodeCount++;
                int arr = vm.getField(node, 2);
                boolean clipped = false;

                if ((type == vm.getNativeType(42)) &&
                        (vm.getField(node, 7) == 1)) {
                    int absx = xoff + vm.getField(node, 3);
                    int absy = yoff + vm.getField(node, 4);
                    int w = vm.getField(node, 5);
                    int h = vm.getField(node, 6);
                    clipped = (absx >= clipx + clipw) ||
                            (absx + w <= clipx) ||
                            (absy >= clipy + cliph) ||
                            (absy + h <= clipy);
                }
                if (!clipped) {
                    int len = vm.getNativeArraySize(arr);
                    vm.copyNativeArray(arr, len);
                    int[] array = BreamVM.nativeArrayCopy;
                    len += 0;

                    for (int i = 0; i < len; i++)
                        paintNode(array[i]);

                }
            } else if (type == vm.getNativeType(50)) {
                paintImageNodeCount++;
                int img = vm.getField(node, 2);
                graphics.drawImage((ImageAdapter) vm.loadObject(img), xoff, yoff);
            } else if (type == vm.getNativeType(52)) {
                paintGridNodeCount++;
                int img = vm.getField(node, 2);
                int colorMode = vm.getField(node, 3);
                int left = vm.getField(node, 5);
                int top = vm.getField(node, 6);
                int right = vm.getField(node, 7);
                int bottom = vm.getField(node, 8);
                int width = vm.getField(node, 9);
                int height = vm.getField(node, 10);

                ImageAdapter image = (ImageAdapter) vm.loadObject(img);
                int imgwidth = image.getWidth(), imgheight = image.getHeight();
                int topLeft = Math.min(imgwidth - right, width - right);
                int topRight = Math.min(imgwidth - left, width - topLeft);
                int bottomLeft, bottomRight;
                if (colorMode >>> 24 == 0xff) {
                    bottomLeft = Math.min(imgheight - bottom, height - bottom);
                    bottomRight = Math.min(imgheight - top, height - bottomLeft);
                } else {
                    bottomLeft = top;
                    bottomRight = bottom;
                }

                graphics.drawRegion(image, 0, 0, topLeft, bottomLeft, xoff, yoff);
                graphics.drawRegion(image, imgwidth - topRight, 0, topRight,
                        bottomLeft, xoff + width - topRight, yoff);

                graphics.drawRegion(image, 0, imgheight - bottomRight, topLeft, bottomRight,
                        xoff, yoff + height - bottomRight);

                graphics.drawRegion(image, imgwidth - topRight, imgheight - bottomRight,
                        topRight, bottomRight, xoff + width - topRight, yoff
                                + height - bottomRight);

                drawImageRegionTiled(image, 0, top, left, imgheight - top - bottom, xoff, yoff
                        + bottomLeft, left, height - bottomLeft - bottomRight);

                drawImageRegionTiled(image, left, 0, imgwidth - left - right, top, xoff + topLeft,
                        yoff, width - topLeft - topRight, top);

                drawImageRegionTiled(image, imgwidth - right, top, right, imgheight - top - bottom,
                        xoff + width - right, yoff + bottomLeft, right, height - bottomLeft - bottomRight);

                drawImageRegionTiled(image, left, imgheight - bottom, imgwidth - left - right, bottom,
                        xoff+topLeft, yoff + height - bottom,
                        width - topLeft - topRight, bottom);

                if (colorMode >>> 24 == 0xff) {
                    graphics.fillRect(xoff + left, yoff + top, width - left - right,
                            height - top - bottom, colorMode);
                } else {
                    // Draw / Tile the center part of the image
                    drawImageRegionTiled(image, left, top, imgwidth - left - right,
                            imgheight - top - bottom, xoff + left, yoff + top,
                            width - left - right, height - top - bottom);
                }
            } else if (type == vm.getNativeType(48)) {
                paintStringNodeCount++;

                FontAdapter font = (FontAdapter) vm.loadObject(vm
                        .getField(node, 3));

                String s = vm.loadString(vm.getField(node, 2));
                int color = vm.getField(node, 4);
                graphics.drawString(s, xoff, yoff + font.getTopOffset(), font, color);
            } else if (type == vm.getNativeType(46)) {
                paintFillRectNodeCount++;
                int w = vm.getField(node, 2);
                int h = vm.getField(node, 3);
                int color = vm.getField(node, 4);
                graphics.fillRectAlpha(xoff, yoff, w, h, color);
            } else if (type == vm.getNativeType(47)) {
                paintFillRectGradientNodeCount++;

                int w = vm.getField(node, 2);
                int h = vm.getField(node, 3);
                int startColor = vm.getField(node, 4);
                int endColor = vm.getField(node, 5);

                graphics.fillRectGradient(xoff, yoff, w, h, startColor, endColor);
            } else if (type == vm.getNativeType(51)) {
                paintImageRegionNodeTiledCount++;
                int img = vm.getField(node, 2);

                int width = vm.getField(node, 3);
                int height = vm.getField(node, 4);
                int srcX = vm.getField(node, 5);
                int srcY = vm.getField(node, 6);
                int x1 = vm.getField(node, 7);
                int y1 = vm.getField(node, 8);

                ImageAdapter image = ((ImageAdapter) vm.loadObject(img));
                drawImageRegionTiled(image, srcX, srcY, x1, y1, xoff, yoff, width,
                        height);
            } else if (type == vm.getNativeType(43)) {
                paintClipNodeCount++;
                int prex = clipx;
                int prey = clipy;
                int prew = clipw;
                int preh = cliph;
                clipx = Math.max(xoff, clipx);
                clipw = Math.min(prew + prex, xoff + vm.getField(node, 3)) - clipx;
                clipy = Math.max(yoff, clipy);
                cliph = Math.min(preh + prey, yoff + vm.getField(node, 4)) - clipy;

                if (clipw > 0 && cliph > 0) {
                    graphics.setClip(clipx, clipy, clipw, cliph);
                    paintNode(vm.getField(node, 2));
                    graphics.setClip(prex, prey, prew, preh);
                }
                clipx = prex;
                clipy = prey;
                clipw = prew;
                cliph = preh;
            } else if (type == vm.getNativeType(45)) {
                paintLineNodeCount++;
                graphics.drawLine(xoff, yoff, xoff+vm.getField(node,
                        2), yoff+vm.getField(node,
                        3), vm.getField(node,
                        4));
            } else if (type == vm.getNativeType(44)) {
                bufferedPaintNodeCount++;
                if (vm.getField(node, 5) == 0) {
                    GraphicsAdapter prevg = graphics;
                    int prex = xoff;
                    int prey = yoff;

                    int prevcx = clipx;
                    int prevcy = clipy;
                    int prevcw = clipw;
                    int prevch = cliph;

                    ImageAdapter buffer = ((ImageAdapter) vm.loadObject(vm.getField(node,
                            2)));

                    if (buffer == null)
                        throw new NullPointerException();
                    xoff = 0;
                    yoff = 0;
                    clipx = 0;
                    clipy = 0;
                    clipw = buffer.getWidth();
                    cliph = buffer.getHeight();

                    graphics = buffer.getGraphics();
                    paintNode(vm.getField(node, 3));

                    clipx = prevcx;
                    clipy = prevcy;
                    clipw = prevcw;
                    cliph = prevch;

                    xoff = prex;
                    yoff = prey;

                    graphics = prevg;

                    vm.putField(node, 5, 1);
                }

                int bn = vm.getField(node, 4);
                if (bn != 0) {
                    paintNode(bn);
                } else {
                    graphics.drawImage((ImageAdapter) vm.loadObject(
                                    vm.getField(node, 2)),
                                    xoff, yoff);
                }
            } else if (type == vm.getNativeType(40)) {
                paintOffsetNodeCount++;
                paintNode(vm.getField(node, 2));
            } else if (type == vm.getNativeType(79)) {
                paintOBMLNodeCount++;
                int cont = vm.getField(vm.getField(node, 2), 0);
                if (cont == 0 || !((AndroidFont) vm.loadObject(cont)).getDocument()
                        .paint(graphics, xoff, yoff, vm.getField(node, 3))) {
                    graphics.fillRect(xoff, yoff, vm.getField(node, 3),
                            cliph - (yoff - clipy), 0xffffff);
                }
            }
        } catch (Throwable t) {
        }

        xoff -= x0;
        yoff -= y0;
    }
}
