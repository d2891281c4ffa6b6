/*
 * Serves as one object type for many roles: font metrics, a cursor over a serialized page buffer,
 * find-in-page state, file and drive access, and memory housekeeping for the script VM. Page
 * queries move an integer cursor pos through the byte buffer icon with readByte, readArea,
 * readShort and skipMetas. Each block holds a tag, an area count, ten-byte areas and a short
 * offset counted from just past that short. Every y found is mapped through getFoldedY, which
 * yields -1 for content blocks whose flag bit is clear. Results bound for the VM are written into
 * BreamVM.Code after an allocate call and returned through wrapCodeArray.
 */
package com.opera.mini.android;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.StatFs;
import android.text.ClipboardManager;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ClipboardListener;
import unnamed.Code;
import unnamed.FontHost;
import unnamed.MainActivity;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter,
    FontHost, MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback {

  public static AndroidFont activeLogicalDocument;
  public static boolean deleteServerDataOnNextRequest;
  public static int documentMaxImageUsage;
  public static FontAdapter font;
  public static FontAdapter[] fonts;
  public static Vector logicalDocuments;
  public static Code persistentCode;
  public static AndroidFont platform;
  public static BreamVM vm;

  /**
   * Scale percentages, indexed first by getSkinResolutionIndex() and then by the column that
   * getFontScalingFactor derives from a size code.
   */
  public static int[][] fontScaleFactors = new int[][]{
      new int[]{100, 100, 80}, new int[]{100, 100, 80}, new int[]{82, 63, 42}};

  public static boolean imagesTakeHeapSpace = true;

  public static int[] lastIntHeaders;
  public Vector findTextMatches;
  public int headerSize;
  public int height;
  public int huffBitBuffer;
  public int huffBitBufferLen;
  public int linkh;
  public int linkx;
  public int linky;
  public int mcuRowNum;
  public int nextLinkCandidate;
  public int nh;
  public int nw;
  public int nx;
  public int ny;
  public int pos;
  public Code code;
  public Vector files;
  /**
   * Flat list of text areas, four ints each: x, unfolded y, width, height.
   */
  public int[] compHTableNum;
  /**
   * Content-block records of six ints each, read by getFoldedY: start y at offset 0, a flag word
   * at 4 whose bit 0 must be set, and the mapped y at 5.
   */
  public int[] compQTableNum;
  public byte[] icon;
  /**
   * On the shared instance this is the index of the current find match, with -1 meaning none;
   * getAbsolute and getCacheInfo read it as a plain value.
   */
  public int notifyOnChange;
  public boolean requestedImageSecondary;
  public char[] tmpCh;
  private Paint.FontMetricsInt metrics;
  public AndroidFont end;
  public AndroidFont decodingDocument;
  public int actualWidth;
  public AndroidFont[] drives;
  public AndroidFont shared;
  public String root;
  public String name;
  public String imageMimeType;
  public int selectionWidth;
  public Hashtable filesByName;
  public AndroidFont textNode;
  public Hashtable formValues;
  public int[] intHeaders;
  public MainActivity browser;
  public int linkw;
  public int lastSelectItemCount;

  /**
   * Resumes the link scan at nextLinkCandidate and returns 1 for the first block, up to offset
   * huffBitBuffer, with an area meeting linkx, linky, linkw, linkh; returns 0 when none is left or
   * the scan is marked done with -1.
   */
  public synchronized int findLinkAreasNext(int direction) {
    if (nextLinkCandidate == -1) {
      return 0;
    }

    // The VM object handle travels through vm.tmp1 and is read back just before its fields are
    // set; every exit below resets tmp1 to 0.
    vm.tmp1 = direction;
    pos = nextLinkCandidate;
    while (pos <= huffBitBuffer) {
      // Remembers the block start so a hit can rewind and reread all its areas.
      nextLinkCandidate = pos;
      readByte(); // Skip the tag

      for (int areas = readByte(); areas > 0; areas--) {
        readArea();
        ny = getFoldedY(ny);

        if (ny < 0) {
          // readArea already consumed one area, so the other areas-1 of ten bytes are skipped; a
          // block with a negative folded y is not tested further.
          pos += (areas - 1) * 10;
          break;
        }

        if (intersects(linkx, linky, linkw, linkh, nx, ny, nw, nh)) {
          pos = nextLinkCandidate;
          readByte(); // Skip the tag
          int count = readByte();

          // Four ints per area, so a block of 3 areas gives a 12-int array of x, folded y, width
          // and height.
          vm.allocateCodeArray(count << 2);
          int idx = 0;

          while (count-- > 0) {
            readArea();
            BreamVM.Code[idx++] = nx;
            BreamVM.Code[idx++] = getFoldedY(ny);
            BreamVM.Code[idx++] = nw;
            BreamVM.Code[idx++] = nh;
          }
          // readShort runs before pos is read, so the jump counts from just past the short.
          pos = readShort() + pos;
          skipMetas();
          int values = vm.tmp1;
          // Field 3 gets the block start, field 4 the constant 9, field 5 zero, and field 2 the
          // wrapped array.
          vm.iputField(values, 3, nextLinkCandidate);
          vm.iputField(values, 4, 9);
          vm.iputField(values, 5, 0);
          vm.aputField(values, 2, vm.wrapCodeArray());

          vm.tmp1 = 0;
          // Next searches should start at the end of the current inline block
          nextLinkCandidate = pos;
          return 1;
        }
      }

      pos = readShort() + pos;
      skipMetas();
    }
    vm.tmp1 = 0;
    return 0;
  }

  /**
   * Returns -1 for an empty query, 0 for no match, 2 when a repeated query wraps to the first
   * match and 1 otherwise, writing the current match's box into b when b is given.
   */
  public synchronized int findText(String s, int values, int[] b) {
    if (s == null || s.length() == 0) {
      return -1;
    }

    s = s.toLowerCase();

    // A repeated query steps through stored matches: with 3 matches and current index 2, the index
    // becomes 3, wraps to 0 and the call returns 2.
    if (s.equals(shared.name) && findTextMatches != null) {
      if (shared.notifyOnChange == -1) {
        return 0;
      }

      int l = findTextMatches.size();
      shared.notifyOnChange++;
      if (shared.notifyOnChange == l) {
        shared.notifyOnChange = 0;
      }
      if (b != null) {
        int[] match = (int[]) findTextMatches.elementAt(shared.notifyOnChange);
        b[0] = match[0] + match[4];
        b[1] = getFoldedY(match[1] + match[5]);
        b[2] = match[2];
        b[3] = match[3];
      }
      return shared.notifyOnChange == 0 ? 2 : 1;
    } else {
      if (findTextMatches != null) {
        findTextReset();
      }
      shared.name = s;
      findTextMatches = new Vector();
    }

    int lastX = 0;
    int lastY = 0;
    String t = null;
    // Scans every record from headerSize to the end of icon; skipTag must advance pos past any
    // record this loop does not read.
    for (pos = headerSize; pos < icon.length; ) {
      int tag = readByte();
      if (tag == 'T' || tag == 'B' || tag == 'I' || tag == 'F') {
        readRelativeArea();
        nx += lastX;
        ny += lastY;
        lastX = nx;
        lastY = ny;
      }
      if (tag == 'T') {
        int nodePos = pos;
        // Skips four bytes, then reads the font index used for width measuring, then the text.
        pos += 4;
        values = readByte();
        t = readString();
        String u = t.toLowerCase();
        int q = u.indexOf(s);
        if (q >= 0) {
          // Newlines are counted so the node's height can be split evenly into n+1 lines.
          int n = 0;
          for (int j = 0; j < t.length(); j++) {
            if (t.charAt(j) == '\n') {
              n++;
            }
          }
          int r = 0;
          int lineNr = 0;
          for (int j = 0, i = 0; j < u.length(); j++) {
            if (u.charAt(j) == '\n') {
              lineNr++;
              i = j + 1;
              r = 0;
            } else {
              // r counts query characters matched so far; a mismatch restarts it at 0, and
              // reaching the query length records a match ending at j.
              if (r < s.length() && u.charAt(j) == s.charAt(r)) {
                r++;
              } else {
                r = 0;
              }

              if (r == s.length()) {
                int w = getStringWidth(values, t.substring(i, j - s.length() + 1));
                int candidate = getStringWidth(values, t.substring(i, j + 1));
                int h = nh / (n + 1);
                int[] area = new int[8];
                area[0] = w;
                area[1] = lineNr * h;
                area[2] = candidate - w;
                area[3] = h;
                area[4] = nx;
                area[5] = ny;
                area[6] = nodePos;
                area[7] = j - s.length() + 1;

                int m = area[1] + area[5];
                // Keep the list sorted by vertical position.
                int k;
                for (k = findTextMatches.size() - 1; k > -1; k--) {
                  int[] a = (int[]) findTextMatches.elementAt(k);
                  if (m >= a[1] + a[5]) {
                    break;
                  }
                }
                // Inserts after the last entry at or above this y, so matches at equal height keep
                // scan order.
                findTextMatches.insertElementAt(area, k + 1);
                r = 0;
              }
            }
          }
        }
      } else {
        skipTag(tag);
      }
    }

    /*
     * formValues maps the position of each text node to the indices of its
     * matches in the list above.
     */
    formValues = new Hashtable();
    for (int k = 0; k < findTextMatches.size(); k++) {
      int[] match = (int[]) findTextMatches.elementAt(k);
      Integer pNodeId = new Integer(match[6]);
      int[] pPosMap = {k};
      if (formValues.containsKey(pNodeId)) {
        int[] oldMap = (int[]) formValues.get(pNodeId);
        pPosMap = new int[oldMap.length + 1];
        pPosMap[oldMap.length] = k;
        System.arraycopy(oldMap, 0, pPosMap, 0, oldMap.length);
      }
      formValues.put(pNodeId, pPosMap);
    }
    if (findTextMatches.size() > 0) {
      // A fresh search points at the first match; an index already set is kept.
      if (shared.notifyOnChange == -1) {
        shared.notifyOnChange = 0;
      }
      if (b != null) {
        int[] match = (int[]) findTextMatches.elementAt(shared.notifyOnChange);
        b[0] = match[0] + match[4];
        b[1] = getFoldedY(match[1] + match[5]);
        b[2] = match[2];
        b[3] = match[3];
      }
      return 1;
    }

    return 0;
  }

  /**
   * Returns a VM array with the text areas that intersect the given
   * rectangle, four ints per area.
   */
  public int findTextAreas(int nodeCode, int possWidth, int x, int y, int scrollType) {
    // Without text areas no VM array is made and 0 is returned.
    if (compHTableNum == null) {
      return 0;
    }
    int count = 0;
    // The first pass only counts hits so the array has exact size; the second pass must apply the
    // same test, including a folded y above zero.
    for (int j = 0; j < compHTableNum.length; j += 4) {
      int foldedY = getFoldedY(compHTableNum[j + 1]);
      if (foldedY > 0 && intersects(nodeCode, possWidth, x, y, compHTableNum[j], foldedY, compHTableNum[j + 2], compHTableNum[j + 3])) {
        count++;
      }
    }

    // scrollType 0 selects allocateCodeArray and any other value allocateIntCodeArray; both are
    // filled through BreamVM.Code.
    if (scrollType == 0) {
      vm.allocateCodeArray(count << 2);
    } else {
      vm.allocateIntCodeArray(count << 2);
    }

    int idx = 0;

    for (int j = 0; j < compHTableNum.length; j += 4) {
      int foldedY = getFoldedY(compHTableNum[j + 1]);
      if (foldedY > 0 && intersects(nodeCode, possWidth, x, y, compHTableNum[j], foldedY, compHTableNum[j + 2], compHTableNum[j + 3])) {
        BreamVM.Code[idx++] = compHTableNum[j];
        BreamVM.Code[idx++] = foldedY;
        BreamVM.Code[idx++] = compHTableNum[j + 2];
        BreamVM.Code[idx++] = compHTableNum[j + 3];
      }
    }
    return vm.wrapCodeArray();
  }

  public void findTextDraw(GraphicsAdapter g, int valuesX, char[] nodeX, int nodeY) {
    // The key valuesX + 11 must equal the nodePos findText stored for this text node; no entry
    // means nothing to highlight.
    int[] map = (int[]) formValues.get(new Integer(valuesX + 1 + 10));

    if (map != null) {
      for (int j = 0; j < map.length; j++) {
        // The current match gets fill 0xee66 with white text and others 0xffee66 with black text;
        // match offsets are rescaled before the node origin nx, ny is added.
        boolean current = map[j] == shared.notifyOnChange;
        int color = current ? 0xee66 : 0xffee66;
        int textColor = current ? 0xffffff : 0x0;
        int[] match = (int[]) findTextMatches.elementAt(map[j]);
        int x = this.nx + rescale(match[0]);
        int y = this.ny + rescale(match[1]);
        int nodeWidth = rescale(match[2]);
        int nodeHeight = rescale(match[3]);
        g.fillRect(x, y, nodeWidth, nodeHeight, color);
        // Redraws only the matched characters, from match[7] for as many chars as the query has.
        g.drawChars(nodeX, match[7], shared.name.length(), x, y + fonts[nodeY].getTopOffset(), fonts[nodeY], textColor);
      }
    }
  }

  /**
   * Clears this document's matches and the shared query, so the next findText call rescans.
   */
  public synchronized void findTextReset() {
    this.findTextMatches = null;
    formValues = null;
    shared.name = null;
    shared.notifyOnChange = -1;
  }

  public byte[] finish() {
    // Both counters are reduced modulo 65521 and packed big-endian with linkh in the high 16 bits;
    // linkh 2 and lastSelectItemCount 3 give bytes 0, 2, 0, 3.
    lastSelectItemCount = lastSelectItemCount % 65521;
    linkh = linkh % 65521;
    int val = (linkh << 16) | lastSelectItemCount;
    byte[] b = new byte[4];

    b[3] = (byte)val;
    b[2] = (byte) (val >>> 8);
    b[1] = (byte) (val >>> 16);
    b[0] = (byte) (val >>> 24);

    return b;
  }

  public void finishRequest() {
    // code goes into the static persistentCode only when sensitive data is allowed and the
    // connection is not a socket.
    if (allowSensitiveData() && !isSocketConnection()) {
      persistentCode = code;
    }

    // When header slot 50 is 1, the pending delete flag is cleared and the md record is written.
    if (lastIntHeaders[50] == 1) {
      deleteServerDataOnNextRequest = false;
      writeRMS("md");
    }
  }

  public boolean formValueChanged(String key, String value) {
    // A null value removes the key, since a Hashtable cannot hold null values; the result is
    // always true.
    if (value == null) {
      shared.formValues.remove(key);
    } else {
      shared.formValues.put(key, value);
    }
    return true;
  }

  @Override
  public void freeMemory(boolean aggressive) {
    if (aggressive) {
      showMemoryUsage();
    }
    if (imagesTakeHeapSpace) {
      // When images live on the heap, VM cleanup always runs aggressively and image caches are not
      // touched here.
      vm.Code(true);
    } else {
      int size = logicalDocuments.size();
      for (int j = 0; j < size; j++) {
        AndroidFont document = (AndroidFont) logicalDocuments.elementAt(j);
        AndroidFont doc = document.getDocument();
        // The active document's cache is always cleared non-aggressively; every other document
        // follows the flag.
        if (document != activeLogicalDocument) {
          doc.clearImageCache(aggressive);
        } else {
          doc.clearImageCache(false);
        }
      }
      vm.Code(aggressive);
    }
    platform.gc();
    if (documentMaxImageUsage > 0) {
      updateMaxImageUsage();
    }
  }

  public void gc() {
    System.gc();
  }

  public int getAbsolute(int absoluteFontSize) {
    // Scales notifyOnChange by absoluteFontSize percent with integer division: 200 and 75 give
    // 150.
    if (requestedImageSecondary) {
      return notifyOnChange * absoluteFontSize / 100;
    }

    return notifyOnChange;
  }

  public int getAdjustedBaselinePosition() {
    return getBaselinePosition();
  }

  @Override
  public int getAdjustedHeight() {
    return getHeight();
  }

  public String getApplicationProperty(String key) {
    return null;
  }

  public String getAutoCompleteField(int j) {
    String filename;

    switch (j) {
      case 0:
        // Index 0 gives this name only when the shared object has a root, index 1 gives that root,
        // others null.
        filename = shared.root != null ? name : null;
        break;
      case 1:
        filename = shared.root;
        break;
      default:
        filename = null;
    }
    return filename;
  }

  public long getAvailableSpace(String subDir) {
    subDir = stripPrefix(subDir);
    StatFs stats = new StatFs(subDir);
    // Casting before multiplying keeps the product in long, so 3,000,000 blocks of 4096 bytes do
    // not overflow an int.
    return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
  }

  public long getSharedAvailableSpace(String path) {
    return shared.getAvailableSpace(path);
  }

  public int getBannerHeight() {
    return mcuRowNum;
  }

  @Override
  public int getBaselinePosition() {
    // metrics.top is negative above the baseline, so negating it gives the baseline's distance
    // from the top.
    return -metrics.top;
  }

  public ImageAdapter getBitmap(String mimeType, String id) {
    // A type and id map through filesByName to a key that selects the image in formValues; a miss
    // at either step gives null.
    Hashtable formItem = (Hashtable) filesByName.get(mimeType);
    mimeType = formItem == null ? null : (String) formItem.get(id);
    return mimeType == null ? null : (ImageAdapter) formValues.get(mimeType);
  }

  public int getBrowserWidth() {
    return selectionWidth;
  }

  public int getCacheInfo() {
    return notifyOnChange;
  }

  public char getChar() {
    if (notSet()) {
      return 0;
    }
    char c;
    String posText = textNode.getText();
    // Past the node's end a separator is reported: a space if the next text node shares the row, a
    // newline if not, 0 if there is none.
    if (lastSelectItemCount < posText.length()) {
      c = posText.charAt(lastSelectItemCount);
    } else {
      AndroidFont nextTextNode = textNode.getNextTextNode();
      if (nextTextNode == null) {
        c = 0;
      } else {
        c = textNode.isOnSameRowAs(nextTextNode) ? ' ' : '\n';
      }
    }
    return c;
  }

  public char[] getChars() {
    // Built once and cached, so tmpCh must be cleared for later text changes to show.
    if (tmpCh == null) {
      tmpCh = getText().toCharArray();
    }
    return tmpCh;
  }

  public Vector getChunks() {
    return files;
  }

  public AndroidFont getClipboardAdapter() {
    return new AndroidFont((ClipboardManager) browser.getSystemService("clipboard"));
  }

  public synchronized AndroidFont getContextMenuInfo(int nodeX, int nodeY) {
    // With height 0 there is no link section, so only the point is returned.
    if (height == 0) {
      return new AndroidFont(this, nodeX, nodeY, null, null, null, 0, 0);
    }

    int nodei = 0; // Start of the hit 'I' node
    int sNodei = 0; // Start of the hit 'S' node
    String title = null;
    String altText = null;
    String href = null;

    // Scans blocks from offset height to huffBitBuffer; earlier blocks win, since each result is
    // set only while still empty.
    for (pos = height; pos <= huffBitBuffer; ) {
      int inlineBlockStart = pos;
      int tag = readByte();
      int areas = readByte();

      link_area_loop:
      while (areas > 0) {
        readArea();
        ny = getFoldedY(ny);
        if (ny < 0 || !intersects(nodeX, nodeY, 1, 1, nx, ny, nw, nh)) {
          areas--;
          continue;
        }
        // On a hit, skips the remaining ten-byte areas so pre marks the start of the trailing
        // short.
        pos += (areas - 1) * 10;
        int pre = pos;
        switch (tag) {
          case 'L':
            if (href == null) {
              href = readURL();
            }
            break;
          case 'i':
            if (title == null) {
              title = readURL();
            }
            // An image block holds nested sub-records; the first 't' one gives the alt text and
            // others are skipped by their short offset.
            areas = readByte();
            while (areas > 0 && altText == null) {
              if (readByte() == 't') {
                altText = readString();
                areas--;
              } else {
                pos = readShort() + pos;
                areas--;
              }
            }
            break;
          case 'N':
            if (href == null) {
              // Skips seven bytes to the anchor name; the link becomes imageMimeType, '#', and
              // that name.
              pos += 7;
              href = imageMimeType + '#' + readString();
            }
            break;
          case 'S':
            if (sNodei == 0) {
              sNodei = inlineBlockStart;
            }
            break;
          case 'I':
            if (nodei == 0) {
              nodei = inlineBlockStart;
            }
            break;
        }
        // Rewinding to pre lets every tag end the same way below, however much its case read.
        pos = pre;
        break link_area_loop;
      }

      pos = readShort() + pos;
      skipMetas();
    }

    // A hit on an 'I' or 'S' node drops the link and the title.
    if (nodei != 0 || sNodei != 0) {
      title = null;
      href = null;
    }

    return new AndroidFont(this, nodeX, nodeY, href, title, altText, nodei, 0);
  }

  public boolean getCurrentScreenRotation() {
    return false;
  }

  public long getCurrentTick() {
    return System.currentTimeMillis();
  }

  public void getData(byte[] chunk, int start, int p, int len) {
    System.arraycopy(icon, p, chunk, start, len);
  }

  public int getDataPos() {
    return actualWidth;
  }

  public AndroidFont getDefaultDrive() {
    return null;
  }

  public AndroidFont getSharedDefaultDrive() {
    return shared.getDefaultDrive();
  }

  public int getDefaultFontSizeSetting() {
    return 1;
  }

  public AndroidFont getDocument() {
    return decodingDocument;
  }

  public int getDocumentId() {
    return huffBitBufferLen;
  }

  public int getDownloadByteProgress() {
    return linky;
  }

  public AndroidFont[] getDrives() {
    // Failures while populating drives are ignored and drives is returned as it stands.
    try {
      shared.populateDrives();
    } catch (Throwable t) {
    }
    return drives;
  }

  public AndroidFont getEnd() {
    return end;
  }

  public byte[] getFaviconDataForSavedPage(int pageId) {
    Object obj[] = shared.readTitleURLAndFaviconForSavedPage(pageId);
    return obj != null ? (byte[]) obj[2] : null;
  }

  public AndroidFont getFile(String root, boolean create, int append) throws IOException {
    root = stripPrefix(root);
    File newFile = new File(root);
    // With create set, an existing file is deleted so createNewFile starts fresh, and a failed
    // create throws IOException.
    if (create) {
      if (newFile.exists()) {
        newFile.delete();
      }
      if (!newFile.createNewFile()) {
        throw new IOException();
      }
    }
    return new AndroidFont(this, newFile, 0);
  }

  public AndroidFont getSharedFile(String path, boolean create, int mode) throws IOException {
    return shared.getFile(path, create, mode);
  }

  public AndroidFont getFileSystem() {
    return new AndroidFont(new AndroidFont(0, 0, 0, 0), 0, 0, 0, 0, 0, 0);
  }

  public AndroidFont getFileSystemDrive(String root) {
    // lastSelectItemCount is taken as the count of valid entries in drives; the first matching
    // root wins.
    for (int x = 0; x < lastSelectItemCount; x++) {
      AndroidFont drive = drives[x];
      if (drive.rootEquals(root)) {
        return drive;
      }
    }
    return null;
  }

  public String getFileSystemRoot() {
    return root;
  }

  public int getFoldedY(int nodeY) {
    // A clear bit 0 yields -1; otherwise y moves from the block start to its target, so start
    // 1000, target 400 and y 1050 give 450.
    int i = findContentBlock(nodeY, 0) * 6;
    return (compQTableNum[4 + i] & 1) == 0 ? -1 : nodeY - compQTableNum[i] + compQTableNum[i + 5];
  }

  public int getFont() {
    return decodingDocument.readByte(actualWidth + 15);
  }

  public FontAdapter getFont(int face, int style, int size) {
    return createFont(face, style, size);
  }

  public AndroidFont getFontAdapterCreator() {
    return getInstance();
  }

  public int getFontScale() {
    return intHeaders[80];
  }

  public int getFontScalingFactor(int size) {
    // Size codes 0, 8 and 16 become columns 1, 0 and 2; any other value is used directly and must
    // be 0 to 2, so code 16 at resolution index 2 gives 42.
    switch (size) {
      case 0:
        size = 1;
        break;
      case 8:
        size = 0;
        break;
      case 16:
        size = 2;
        break;
    }
    return fontScaleFactors[getSkinResolutionIndex()][size];
  }

}
