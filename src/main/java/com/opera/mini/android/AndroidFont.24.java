package com.opera.mini.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.ClipboardManager;
import com.opera.bream.vm.IOUtils;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.FontHost;
import unnamed.MainActivity;
import unnamed.ResourceLoader;

public class AndroidFont
    implements FontAdapter, Runnable, FilenameFilter, FontHost, MediaScannerConnection.MediaScannerConnectionClient,
        ClipboardListener, VMCallback {

    public static AndroidFont fileSystem;
    public static FontAdapter font;
    public static FontAdapter[] fonts;
    public static AndroidFont platform;
    public static char passwordMask = '*';
    public static char tempChars[];
    public Vector findTextMatches;
    public int linkh;
    public int nh, nw, nx, ny, pos;
    public String serverDetectedPasswordField;
    public int width;
    public Vector files;
    public int startingPixel;
    public byte icon[], extraData[];
    public int pauseCount;
    public boolean requestedImageSecondary;
    public ClipboardManager clipboardManager;
    public AndroidFont document;
    public int actualWidth;
    public int samples_height;
    public AndroidFont rootNode;
    public String root;
    public String name;
    public int lastGapNextNodePos;
    public Hashtable pendingFormValues;
    public AndroidFont selectionNode;
    public AndroidFont currentNode;
    public Hashtable formValues;
    public AndroidFont overlayNode;
    public MainActivity browser;
    public int lastSelectItemCount;

    public void paintRange(GraphicsAdapter gfx, int offsetX, int offsetY, int start, int end, int baseX,
                           int baseY) throws Throwable {
        for (pos = start; pos < end;) {
            int tagPos = pos;
            int tag = readByte();
            if (tag == 83 || tag == 76 || tag == 77) {
                skipTag(tag);
                continue;
            }
            readRelativeArea();
            nx += baseX;
            ny += baseY;
            // Node positions are relative to the previous node.
            baseX = nx;
            baseY = ny;
            int unscaledWidth = nw;
            int unscaledHeight = nh;
            nw = rescale(nx + nw);
            nh = rescale(ny + nh);
            nx = rescale(nx);
            ny = rescale(ny);
            nw -= nx;
            nh -= ny;
            nx += offsetX;
            ny += offsetY;
            if (!intersects(nx, ny, nw, nh, gfx.getClipX(),
                            gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight())) {
                skipTag(tag);
                continue;
            }
            int color = readInt();
            switch (tag) {
            default:
                break;

            case 66: // 'B'
                gfx.fillRectAlpha(nx, ny, nw, nh, color);
                break;

            case 73: { // 'I'
                int tileX = readByte();
                int tileY = readByte();
                int imageFlags = readByte();
                int offset = readSignedNumber();
                int attributeCount = readByte();
                int imageHeight = -1, imageWidth = -1, checksum = 0;

                while (attributeCount > 0) {
                    switch (readByte()) {
                    default:
                        pos += readShort();
                        break;

                    case 122: // 'z'
                        readShort();
                        imageWidth = readShort();
                        imageHeight = readShort();
                        break;

                    case 99: // 'c'
                        int length = readShort();
                        checksum = readInt();
                        pos += length - 4;
                        break;
                    }
                    attributeCount--;
                }
                ImageAdapter image = null;
                if (nw <= 0 || nh <= 0) {
                    break;
                }
                int imageKey = checksum + (imageHeight << 10) + imageWidth;
                if (imageWidth == -1 || imageHeight == -1) {
                    if (requestedImageSecondary) {
                        image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight, 256, -1, -1);
                    } else if ((imageFlags & 8) == 0) {
                        if ((imageFlags & 2) != 0) {
                            break;
                        }
                        image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight,
                                overviewScale(), -1, -1);
                    }
                } else if (requestedImageSecondary) {
                    image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight, 256,
                            imageWidth, imageHeight);
                } else if ((imageFlags & 8) == 0) {
                    if ((imageFlags & 2) != 0) {
                        break;
                    }
                    image = getImage(imageKey, width + offset, baseX, baseY, unscaledWidth, unscaledHeight,
                            overviewScale(), imageWidth, imageHeight);
                }
                if (image != null) {
                    gfx.drawImageTiled(image, nx, ny, nw, nh, tileX, tileY);
                } else {
                    gfx.fillRect(nx, ny, nw, nh, color);
                }
                break;
            }

            case 70: { // 'F'
                int fieldType = readByte();
                int fieldFlags = readByte();
                String fieldName = readString();
                String defaultValue = readString();
                int optionsPos = readNumber();
                if (!files.contains(fieldName)) {
                    String firstKey = Integer.toString(0);
                    String secondKey = Integer.toString(1);
                    if (fieldName.equals(name) && rootNode.formValues.get(fieldName) == null
                            && pendingFormValues.containsKey(firstKey)) {
                        formValueChanged(fieldName, (String) pendingFormValues.remove(firstKey));
                    } else if (fieldType == 112 && fieldName.equals(serverDetectedPasswordField)
                            && pendingFormValues.containsKey(secondKey)) {
                        rootNode.root = fieldName;
                        if (rootNode.formValues.get(fieldName) == null) {
                            formValueChanged(fieldName, (String) pendingFormValues.remove(secondKey));
                        }
                    } else if (pendingFormValues.containsKey(fieldName) && rootNode.formValues.get(fieldName) == null) {
                        formValueChanged(fieldName, (String) pendingFormValues.remove(fieldName));
                    }
                }
                String currentValue = (String) rootNode.formValues.get(fieldName);
                String value;
                if (currentValue == null) {
                    value = defaultValue;
                } else {
                    value = currentValue;
                }
                char[] chars = null;
                switch (fieldType) {
                case 120: // 'x'
                case 83: // 'S'
                case 85: // 'U'
                    chars = value.toCharArray();
                    break;

                case 99: // 'c'
                    if ((currentValue != null) ^ ((fieldFlags & 2) != 0)) {
                        gfx.drawLine(nx + 1, ny + 1, ((nx + nw) - 2), ((ny + nh) - 2), 0);
                        gfx.drawLine(nx + 1, ((ny + nh) - 2), ((nx + nw) - 2), ny + 1, 0);
                    }
                    break;

                case 114: // 'r'
                    if (currentValue != null ? currentValue.equals(defaultValue) : (fieldFlags & 2) != 0) {
                        gfx.fillArc(nx + 1, ny + 1, nw - 3, nh - 3,
                                   -90, 360, 0x404040);
                    }
                    break;

                case 97: // 'a'
                    char[] wrapped = value.toCharArray();
                    int lineWidth = 0;
                    int wordLength = 1;
                    for (int k = 0; k < wrapped.length; k++) {
                        if (wrapped[k] == '\n') {
                            lineWidth = 0;
                            continue;
                        }
                        if (k == 0 || wrapped[k] == ' ') {
                            for (; k + wordLength < wrapped.length && wrapped[k + wordLength] != ' '; wordLength++) {
                                ;
                            }
                            int wordWidth = getCharsWidth(0, wrapped, k, wordLength);
                            if (lineWidth + wordWidth > nw) {
                                wrapped[k] = '\n';
                                lineWidth = 0;
                            }
                            lineWidth += wordWidth;
                            wordLength = 1;
                        }
                    }

                    value = new String(wrapped);
                    chars = value.toCharArray();
                    break;

                case 112: // 'p'
                    chars = new char[value.length()];
                    for (int k = 0; k < chars.length; k++) {
                        chars[k] = passwordMask;
                    }

                    break;

                case 102: // 'f'
                    if (rootNode.pendingFormValues != null && rootNode.pendingFormValues.containsKey(fieldName)) {
                        String fileName = (String) ((Object[]) rootNode.pendingFormValues.get(fieldName))[0];
                        int slash = fileName.lastIndexOf('/');
                        if (slash >= 0 && slash < fileName.length()) {
                            fileName = fileName.substring(slash + 1);
                        }
                        chars = fileName.toCharArray();
                    }
                    break;

                case 115: // 's'
                    int savedPos = pos;
                    pos = optionsPos;
                    int optionCount = readNumber();
                    String selectedValues = "\0" + value + "\0";
                    StringBuffer stringbuffer = new StringBuffer();
                    for (; optionCount > 0; optionCount--) {
                        String optionValue = readString();
                        String optionLabel = readString();
                        boolean selected;
                        if (selectedValues.indexOf("\0" + optionValue + "\0") >= 0) {
                            selected = true;
                        } else {
                            selected = false;
                        }
                        if ((fieldFlags & 4) == 0) {
                            if (!selected) {
                                continue;
                            }
                            stringbuffer.append(optionLabel).append("\n");
                            break;
                        }
                        if (selected) {
                            stringbuffer.append("*");
                        }
                        stringbuffer.append(optionLabel).append("\n");
                    }

                    pos = savedPos;
                    value = stringbuffer.toString();
                    chars = value.toCharArray();
                    break;
                }
                if (chars != null) {
                    int clipX = gfx.getClipX();
                    int clipY = gfx.getClipY();
                    int clipWidth = gfx.getClipWidth();
                    int clipHeight = gfx.getClipHeight();
                    gfx.clipRect(nx, ny, nw, nh);
                    drawText(gfx, chars, chars.length, color, rootNode.getLoadedFont(), unscaledHeight);
                    gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            }

            case 84: { // 'T'
                int fontIndex = readByte();
                int length = readShort();
                char chars[];
                if (length > tempChars.length) {
                    chars = new char[length];
                } else {
                    chars = tempChars;
                }
                int charCount = IOUtils.decodeUTF8(icon, pos, chars, 0, length);
                pos += length;
                if (requestedImageSecondary) {
                    if (rootNode.selectionNode.textNodeWithin(tagPos)) {
                        rootNode.selectionNode.draw(gfx, offsetX, offsetY, nx, ny, baseX, baseY, tagPos, chars,
                                charCount, fontIndex, unscaledHeight);
                    }
                    if (rootNode.overlayNode.withinTextNode(tagPos)) {
                        rootNode.overlayNode.draw(gfx, offsetX, offsetY, color);
                    }
                }
                drawText(gfx, chars, charCount, color, fontIndex, unscaledHeight);
                if (formValues == null) {
                    break;
                }
                int matches[] = (int[]) formValues.get(new Integer(tagPos + 1 + 10));
                if (matches == null) {
                    break;
                }
                for (int k = 0; k < matches.length; k++) {
                    boolean current;
                    if (matches[k] == rootNode.pauseCount) {
                        current = true;
                    } else {
                        current = false;
                    }
                    int highlight = current ? 0xee66 : 0xffee66;
                    int textColor = current ? 0xffffff : 0;
                    int match[] = (int[]) findTextMatches.elementAt(matches[k]);
                    int x = nx + rescale(match[0]);
                    int y = ny + rescale(match[1]);
                    gfx.fillRect(x, y, rescale(match[2]), rescale(match[3]), highlight);
                    gfx.drawChars(chars, match[7], rootNode.name.length(), x, y + fonts[fontIndex].getTopOffset(),
                            fonts[fontIndex], textColor);
                }

                break;
            }
            }
        }
    }

    public void paintStart() {
        lastGapNextNodePos = 0;
    }

    public void paintTextNode(GraphicsAdapter gfx, int offsetX, int offsetY, int baseX, int baseY, int nodePos,
                              int fontIndex, int color, int height, char chars[], int charCount) {
        if (requestedImageSecondary) {
            if (rootNode.selectionNode.textNodeWithin(nodePos)) {
                rootNode.selectionNode.draw(gfx, offsetX, offsetY, nx, ny, baseX, baseY, nodePos, chars, charCount,
                        fontIndex, height);
            }
            if (rootNode.overlayNode.withinTextNode(nodePos)) {
                rootNode.overlayNode.draw(gfx, offsetX, offsetY, color);
            }
        }
        drawText(gfx, chars, charCount, color, fontIndex, height);
        if (formValues == null) {
            return;
        }
        int matches[] = (int[]) formValues.get(new Integer(nodePos + 1 + 10));
        if (matches == null) {
            return;
        }
        for (int k = 0; k < matches.length; k++) {
            boolean current;
            if (matches[k] == rootNode.pauseCount) {
                current = true;
            } else {
                current = false;
            }
            int highlight = current ? 0xee66 : 0xffee66;
            int textColor = current ? 0xffffff : 0;
            int match[] = (int[]) findTextMatches.elementAt(matches[k]);
            int x = nx + rescale(match[0]);
            int y = ny + rescale(match[1]);
            gfx.fillRect(x, y, rescale(match[2]), rescale(match[3]), highlight);
            gfx.drawChars(chars, match[7], rootNode.name.length(), x, y + fonts[fontIndex].getTopOffset(),
                    fonts[fontIndex], textColor);
        }
    }

    public void pasteTextFormValue() {
        if (overTextForm()) {
            String text = AndroidFont.platform.getClipboardAdapter().getText();
            document.updateFormValue(samples_height, text);
        }
    }

    public synchronized void pause() {
        pauseCount++;
    }

    public void pauseAndStop() {
        linkh = 1;
        stop();
    }

    public void performAction(int i) {
        String text;
        switch (i) {
        default:
            break;

        case 2: // '\002'
            if (overImage()) {
                ResourceLoader resourceLoader = new ResourceLoader(this);
                resourceLoader.start();
            }
            break;

        case 3: // '\003'
            if (overTextForm()) {
                text = document.getFormValue(samples_height);
                if (textFormInputTypeIsPassword()) {
                    text = maskPassword(text);
                }
                AndroidFont.platform.getClipboardAdapter().placeText(text);
            }
            break;

        case 4: // '\004'
            if (overTextForm()) {
                text = document.getFormValue(samples_height);
                if (textFormInputTypeIsPassword()) {
                    text = maskPassword(text);
                }
                AndroidFont.platform.getClipboardAdapter().placeText(text);
                document.updateFormValue(samples_height, "");
            }
            break;

        case 5: // '\005'
            if (overTextForm()) {
                text = AndroidFont.platform.getClipboardAdapter().getText();
                document.updateFormValue(samples_height, text);
            }
            break;
        }
    }

    public void placeText(String str) {
        clipboardManager.setText(str);
    }

    public boolean platformRequest(String str) throws IOException {
        if (str != null && str.startsWith("http://") && str.indexOf("&url=rtsp://") >= 0) {
            str = str.substring(str.indexOf("rtsp://"));
        }
        Intent callIntent;
        if (str.startsWith("ptt://") && str.length() > 7) {
            str = str.substring(6);
            String s2;
            if (str.charAt(0) == 'G') {
                s2 = "motorola.intent.action.DIAL_GROUP";
            } else if (str.charAt(0) == 'N') {
                s2 = "motorola.intent.action.DIAL_PRIVATE";
            } else {
                throw new IOException("PTTTYPE not supported");
            }

            callIntent = new Intent(s2, Uri.fromParts("address", str.substring(1), null));
            callIntent.addFlags(0x10000000);
        } else {
            callIntent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            if (str.startsWith("http:") || str.startsWith("https:")) {
                List infoList = browser.getPackageManager().queryIntentActivities(callIntent, 0x10000);
                for (int i = 0; i < infoList.size(); i++) {
                    ResolveInfo info = (ResolveInfo) infoList.get(i);
                    if (!info.activityInfo.packageName.equals(browser.getPackageName())) {
                        continue;
                    }

                    callIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    break;
                }
            }
        }

        try {
            MainActivity.instance.startActivity(callIntent);
            return false;
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            throw new IOException("Scheme is not supported: " + str);
        }
    }

    public boolean pointIsWithin(int x, int y) {
        return intersects(x, y, 1, 1, getNodeX(), getNodeY(), getWidth(), getNodeHeight());
    }

    public void populateDrives() {
        String sdCardDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String driveName = sdCardDirectoryPath.indexOf("sdcard") != -1 ? "SD Card" : sdCardDirectoryPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (AndroidFont.fileSystem.getFileSystemDrive(sdCardDirectoryPath) == null) {
                AndroidFont.fileSystem.addFileSystemDrive(driveName, sdCardDirectoryPath);
            }
        }
    }

    public void previousChar() {
        if (notSet()) {
            return;
        }
        clearRowX();
        if (lastSelectItemCount == 0) {
            AndroidFont androidFont = currentNode.getPreviousTextNode();
            if (androidFont == null) {
                return;
            }
            boolean flag = currentNode.isSpaceBetween(androidFont);
            currentNode = androidFont;
            lastSelectItemCount = androidFont.getNodeText().length();
            if (!flag) {
                lastSelectItemCount--;
            }
        } else {
            lastSelectItemCount--;
        }
    }

    public void previousCharAtStartOfNode() {
        AndroidFont androidFont = currentNode.getPreviousTextNode();
        if (androidFont == null) {
            return;
        }
        boolean flag = currentNode.isSpaceBetween(androidFont);
        currentNode = androidFont;
        lastSelectItemCount = androidFont.getNodeText().length();
        if (!flag) {
            lastSelectItemCount--;
        }
    }

    public void previousRow() {
        if (notSet()) {
            return;
        }
        int rowX = getRowX();
        String s = currentNode.getNodeText();
        int j = lastSelectItemCount - 1;
        do {
            if (j < 0) {
                j = -1;
                break;
            }
            if (s.charAt(j) == '\n') {
                break;
            }
            j--;
        } while (true);
        if (j == -1) {
            AndroidFont androidFont = currentNode.getPreviousTextNodeAbove();
            if (androidFont == null) {
                return;
            }
            AndroidFont androidFont1;
            for (; androidFont.getNodeX() > rowX; androidFont = androidFont1) {
                androidFont1 = androidFont.getPreviousTextNodeOnSameRow();
                if (androidFont1 == null) {
                    break;
                }
            }

            currentNode = androidFont;
            lastSelectItemCount = 0;
            s = currentNode.getNodeText();
            for (int k = 0; k < s.length(); k++) {
                if (s.charAt(k) == '\n') {
                    lastSelectItemCount = k + 1;
                }
            }

        } else {
            lastSelectItemCount = j;
            for (; lastSelectItemCount > 0 && s.charAt(lastSelectItemCount - 1) != '\n';
                 lastSelectItemCount--) {
                ;
            }
        }
        advanceOnRowTo(rowX);
    }

    // XORs the buffer with the RC4 keystream.
    public void process(byte buffer[], int offset, int length) {
        for (int i = 0; i < length; i++) {
            actualWidth = actualWidth + 1 & 0xff;
            startingPixel = startingPixel + extraData[actualWidth] & 0xff;
            byte byte0 = extraData[actualWidth];
            extraData[actualWidth] = extraData[startingPixel];
            extraData[startingPixel] = byte0;
            buffer[offset + i] ^= extraData[extraData[actualWidth] + extraData[startingPixel] & 0xff];
        }
    }
}
