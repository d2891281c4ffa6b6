/*
 * Paints a page stored as a binary feature stream in icon, indexed by a block table in
 * compQTableNum. The four-argument paint clips to the view, paints an optional full-scale top
 * strip of mcuRowNum rows, then paints the scaled rest. Each pass goes through the range paint,
 * which picks runs of visible blocks, and then paintContentBlocks, which merges each block's
 * stream ranges and decodes boxes, form fields, images and text. The readers share the cursor pos,
 * and the fields nx, ny, nw and nh carry each area from reading to drawing. The static
 * imageDecoder stays paused for the whole paint.
 */
package com.opera.mini.android;

import android.media.MediaScannerConnection;
import android.text.TextPaint;
import com.opera.bream.vm.IOUtils;
import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.ClipboardListener;
import unnamed.FontHost;

public class AndroidFont implements FontAdapter, Runnable, FilenameFilter, FontHost,
        MediaScannerConnection.MediaScannerConnectionClient, ClipboardListener, VMCallback
{
    /**
     * Fonts indexed by the font id byte of a text tag; the find-match highlight draws its
     * characters with fonts[fontId].
     */
    public static FontAdapter[] fonts;
    /**
     * Character that replaces every character of a password field's value, so the masked text
     * keeps the value's length.
     */
    public static char passwordMask = '*';
    /**
     * Shared decode buffer for text tags; a tag whose byte length exceeds it gets its own array,
     * so this buffer is never overrun.
     */
    public static char[] tempChars;
    /**
     * Shared object that is paused while a page paints, resumed in a finally block, and pointed
     * back at the painted document afterwards.
     */
    public static AndroidFont imageDecoder;

    public boolean closed;
    /**
     * Gap allowed when merging stream ranges: a range that starts within this many bytes of the
     * current read end is folded into the same read.
     */
    public int dataUnitsPerMCU;
    /**
     * Number of content blocks in compQTableNum; every block loop stops when its index reaches
     * this value.
     */
    public int dataUnitsPerMCURow;
    /**
     * Find-text match boxes as int arrays: entries 0 to 3 are an unscaled rectangle relative to
     * the text area, and entry 7 is the first matched character.
     */
    public Vector findTextMatches;
    /**
     * Height in source rows of the top strip that is painted at full scale before the scaled
     * remainder.
     */
    public int mcuRowNum;
    /**
     * Area of the current feature: readRelativeArea fills it with relative source values, and
     * paintContentBlocks turns it in place into absolute, scaled screen coordinates.
     */
    public int nh;
    public int nw;
    public int nx;
    public int ny;
    /**
     * Read cursor into icon, shared by the read methods; it is also moved directly to skip
     * attribute records or to jump to select options.
     */
    public int pos;
    /**
     * Name of a password field; on a match, the pending value under key "1" in files_2 is applied
     * and the owner's root takes this name.
     */
    public String serverDetectedPasswordField;
    public int width;
    /**
     * Names of fields that never take initial values from files_2.
     */
    public Vector files;
    /**
     * Block table with six ints per block. Entry 0 is subtracted to map source rows to the screen,
     * entries 0 and 1 of the last block give the clip height, entry 2 indexes the block's range
     * list, entry 3 is a cursor into that list, bit 0 of entry 4 means visible, and entry 5 is the
     * block's vertical position. Range lists are groups of four ints (start, end, x, y) that end
     * at a zero start.
     */
    public int[] compQTableNum;
    /**
     * Page feature stream holding tags, areas, colors, strings and UTF-8 text, all read through
     * pos.
     */
    public byte[] icon;
    /**
     * Index into findTextMatches of the active match, which is drawn with its own colors.
     */
    public int notifyOnChange;
    /**
     * When true, images are fetched at scale 256 and the selection and fconn highlights are drawn.
     * It is set for the top strip and, for the rest of the page, only when the width exceeds half
     * the view width.
     */
    public boolean requestedImageSecondary;
    private TextPaint paint;
    /**
     * Holder of shared page state: form values, chosen files, selection, fconn, the search text in
     * name and the active match index.
     */
    public AndroidFont owner;
    public String root;
    /**
     * Compared with form field names: the field with this name takes the pending value under key
     * "0" in files_2. On the owner, its length is the length of each highlighted match.
     */
    public String name;
    /**
     * Holds the paint width, or viewWidth while the top strip paints.
     */
    public int cachedHeight;
    /**
     * Used both as the height of the view clip and as the last source row bound (viewHeight - 1).
     */
    public int viewHeight;
    public int viewWidth;
    /**
     * Pending initial form values keyed by field name or by "0" and "1"; each is removed when
     * applied, so it is used at most once. On the owner, file fields map to an array whose first
     * element is the chosen path.
     */
    public Hashtable files_2;
    public AndroidFont selection;
    /**
     * On the painted object, maps Integer(feature offset + 11) to indices into findTextMatches. On
     * the owner, maps field name to current value, and a missing entry means the stream's own
     * default value is shown.
     */
    public Hashtable formValues;
    /**
     * Highlight drawn over a text node in full-scale mode when withinTextNode accepts the node's
     * stream offset.
     */
    public AndroidFont fconn;

    /**
     * Find range of blocks within given vertical area and paint them.
     */
    public void paint(GraphicsAdapter gc, int x, int y, int top, int bottom) throws Throwable {
        // First block of the current run of visible blocks.
        int block = findContentBlock(top, 5);
        // firstBlock marks the start of the current run of consecutive visible blocks; the run is
        // painted in one call when a hidden block or the bottom limit ends it.
        int firstBlock = block;

        // When firstBlock equals block the run is empty: paintContentBlocks gets j = i - 1, its
        // range loops run zero times, and nothing is drawn.
        for (; block != this.dataUnitsPerMCURow; block++) {
            // Resets the block's range cursor to the start of its list, so that paintContentBlocks
            // rescans the ranges from the beginning on every paint.
            compQTableNum[block*6+3] = compQTableNum[block*6+2];
            if ((compQTableNum[block*6+4] & 1) == 0) {
                // Paint the run so far and skip the hidden blocks.
                this.paintContentBlocks(gc, x, y, firstBlock, block - 1);
                do {
                    ++firstBlock;
                    if (firstBlock == this.dataUnitsPerMCURow) {
                        return;
                    }
                } while ((compQTableNum[firstBlock*6+4] & 1) == 0);
                // The loop increment then lands on the next visible block, which gets its cursor
                // reset and starts a new run.
                block = firstBlock - 1;
            }
            else if (compQTableNum[block*6+5] > bottom) {
                // Below the requested area.
                this.paintContentBlocks(gc, x, y, firstBlock, block - 1);
                return;
            }
        }

        // Paint the tail area.
        this.paintContentBlocks(gc, x, y, firstBlock, block - 1);
    }

    /**
     * Paints the page at width w. Returns false only when the stream or table is missing and no
     * view width is known yet; otherwise returns true.
     */
    public synchronized boolean paint(GraphicsAdapter gc, int x, int y, int w) throws Throwable {
        // Stop any pending async image decodings
        imageDecoder.pause();

        // The finally block resumes the decoder on every path, including the early returns and any
        // exception thrown while painting.
        try {
            // Paint loading screen until all the content headers are received.
            if (compQTableNum == null || this.icon == null) {
                // While loading, a nonzero viewWidth gives a white placeholder of the rescaled
                // view height.
                this.cachedHeight = w;
                if (this.viewWidth != 0) {
                    gc.fillRect(x, y, w, rescale(this.viewHeight), 0xFFFFFF);
                    return true;
                }

                // Refrain from painting anything until we get the minimal
                // required information about the page.
                return false;
            }

            // Saves the caller's clip so it can be restored after the view clip and the per-block
            // clips have been applied.
            int clipX = gc.getClipX();
            int clipY = gc.getClipY();
            int clipW = gc.getClipWidth();
            int clipH = gc.getClipHeight();
            gc.clipRect(x, y, this.viewWidth, this.viewHeight);

            // When the caller's clip and the view do not intersect, nothing is painted, but the
            // clip is still restored and the decoder's document is still reset.
            if (gc.getClipWidth() > 0 && gc.getClipHeight() > 0) {
                gc.fillRect(gc.getClipX(), gc.getClipY(), gc.getClipWidth(), gc.getClipHeight(), 0xFFFFFF);

                // Selection painting is started before any block, so it is ready when text tags
                // call draw.
                if (owner.selection.isEnabled()) {
                    owner.selection.paintStart();
                }

                   // Example: with viewWidth 800, a width of 401 sets closed, which turns on
                   // full-scale images and highlights for the main area; a width of 400 does not.
                   this.closed =
                            w > this.viewWidth >> 1;

                // Paint the unscaled top area
                if (mcuRowNum > 0) {
                    gc.fillRect(x, y, w, mcuRowNum, 0xFFFFFF);

                    {
                        // For the top strip, cachedHeight takes viewWidth and images use full
                        // scale; both are set again before the scaled area is painted.
                        this.cachedHeight = this.viewWidth;
                        this.requestedImageSecondary = true;

                        // First source row is the clip top relative to y, capped at viewHeight -
                        // 1. The last row is capped at mcuRowNum - 1, so only the strip is
                        // painted.
                        int clippedIconY
                                = Math.min(gc.getClipY() - y, this.viewHeight - 1) // TOP
                                ;
                        this.paint(
                                gc, x, y
                                , clippedIconY
                                , Math.min(gc.getClipHeight() + clippedIconY - 1, // BOTTOM
                                mcuRowNum - 1));
                    }

                    // Set original width/height parameters again for normal screen
                    // area rendering
                    this.cachedHeight = w;
                    // Shifts the origin so that the scaled area starts right below the strip: the
                    // strip used mcuRowNum screen rows, while the scaled layout places row
                    // mcuRowNum at rescale(mcuRowNum).
                    y += mcuRowNum
                            - rescale(mcuRowNum);
                }

                this.cachedHeight = w;
                this.requestedImageSecondary = this.closed;

                // First row is the clip top mapped back to source units, raised to at least
                // mcuRowNum so the strip is not painted twice, and capped at viewHeight - 1. The
                // last row adds the clip height in source units.
                int clippedHeight
                        = Math.min(
                        Math.max(mcuRowNum, rescaleInverse(
                                gc.getClipY() - y)), this.viewHeight - 1)
                        ;

                this.paint(gc, x, y, clippedHeight, Math.min(
                        rescaleInverse(
                        gc.getClipHeight() - 1) + clippedHeight
                        , this.viewHeight - 1));
            }
            // Restores the caller's clip before the decoder is pointed back at this document.
            gc.setClip(clipX, clipY, clipW, clipH);
            // revert back to document view port
            imageDecoder.setDocument(this);
        } finally {
            imageDecoder.resume();
        }

        return true;
    }

    /**
     * Paints blocks i to j. The stream ranges of all these blocks are merged into reads, and each
     * read decodes features in stream order and draws those inside the clip. Returns at once when
     * j is negative.
     */
    public void paintContentBlocks(GraphicsAdapter gc, int x, int y, int i
            , int j) throws Throwable {
        // Paint the content blocks i..j.
        if (j < 0) {
            return;
        }

        // The screen top of block i is y plus its scaled vertical position; the clip spans the
        // full view width and the height taken from the last block.
        y += rescale(compQTableNum[i*6+5]);
        int px = gc.getClipX();
        int py = gc.getClipY();
        int pw = gc.getClipWidth();
        int ph = gc.getClipHeight();

        gc.clipRect(
                x, y, this.viewWidth,
                compQTableNum[j*6+0]
                        + compQTableNum[j*6+1]);

        // Move to base coordinate system and adjust by source position
        int py0 = y - rescale(compQTableNum[i*6+0]);

        // current target area x offset
        int curX;

        // current target area y offset
        int curY;

        // Reading starts at stream offset 0 with zero base offsets; any range that ends at or
        // before pos counts as already painted.
        this.pos = 0;
        curX = curY = 0;

        // Next feature at
        int nextAt;

        int ix;
        int dataUnitOffset;

        while ( true ) {
            // Each pass looks across all blocks for the next pending range. MAX_VALUE after the
            // scan means every range has been read.
            nextAt = Integer.MAX_VALUE;

            for (dataUnitOffset = i; dataUnitOffset <= j; dataUnitOffset++) {
                // index is the block's range cursor; it is saved back, so later passes start from
                // the first range not yet passed.
                int index = compQTableNum[dataUnitOffset*6+3];
                while (compQTableNum[index] != 0) {

                    compQTableNum[dataUnitOffset*6+3] = index;
                    int from = compQTableNum[index + 1];

                    // A range that ends at or before pos has been read already, so the cursor
                    // moves past it.
                    if (from <= this.pos) {
                        index += 4;
                        continue;
                    }

                    int to = compQTableNum[index];
                    // The start of each block's first pending range narrows nextAt. The range
                    // whose start becomes nextAt also supplies the x and y base offsets for its
                    // features.
                    nextAt = clamp(nextAt, this.pos, to);

                    if (to == nextAt) {
                        curX = compQTableNum[index + 2];
                        curY = compQTableNum[index + 3];
                    }
                    // Only the block's first pending range is considered in this scan.
                    break;
                }
            }

            if (nextAt == Integer.MAX_VALUE) {
                break;
            }
            dataUnitOffset = nextAt;

            // Extends the read end: any range that starts no later than the current end plus
            // dataUnitsPerMCU is merged and may push the end further, and the scan repeats until
            // the end stops growing. Example: with a gap of 8, ranges 100 to 150 and 155 to 200
            // merge into one read ending at 200, while a range starting at 210 waits for the next
            // pass.
            do {
                ix = dataUnitOffset;

                // Move dataUnitOffset ahead until no range extends it.
                for (int i2 = i
                        ; i2 <= j
                        ; ++i2) {
                    int index = compQTableNum[i2*6+3];
                    while (compQTableNum[index] != 0
                            && compQTableNum[index]
                            <= dataUnitsPerMCU
                            + dataUnitOffset) {
                        compQTableNum[i2*6+3] = index;
                        dataUnitOffset
                                = Math.max(dataUnitOffset
                                , compQTableNum[index + 1]);
                        index += 4;
                    }
                }
            } while (ix != dataUnitOffset);

            // Features are read from the earliest start up to the merged end, so the bytes in the
            // gaps between ranges are decoded too.
            this.pos = nextAt;

            // The running offsets start at the base of the range chosen above; offsetTop is added
            // to x and offsetLeft to y.
            int offsetTop = curX;
            int offsetLeft = curY;

            while (this.pos < dataUnitOffset) {
                // Tag
                int beginFeature = this.pos;
                // beginFeature keeps the tag's stream offset, which is the key for the selection,
                // fconn and find-match lookups.
                int tag = this.readByte();

                switch (tag) {
                    case 'S':
                    case 'L':
                    case 'M':
                            // Tags S, L and M are handed to skipTag before any area is read, so
                            // they draw nothing here.
                            this.skipTag(tag);
                        continue;
                }

                // 1. read only base area bounds
                readRelativeArea();

                // Add stream offsets to areas for all area-based tags.
                nx = offsetTop + nx;
                // Each area is relative to the previous one, and the sum becomes the new running
                // offset.
                ny += offsetLeft;
                offsetTop = nx;
                offsetLeft = ny;

                // Unscaled size of the area
                int srcW = this.nw;
                // The source size is kept for image lookups and as the text height passed to
                // drawText.
                int srcH = this.nh;

                // Scaling the right and bottom edges and then subtracting the scaled origin keeps
                // neighbouring areas flush. For a scale that halves, x 3 and width 3 give edges 1
                // and 3, so width 2, where scaling the width alone would give 1.
                this.nw = rescale(nx + this.nw);
                this.nh = rescale(ny + this.nh);
                nx = rescale(nx);
                ny = rescale(ny);
                this.nw -= nx;
                this.nh -= ny;
                // Screen position is x plus the scaled offset horizontally, and py0, the block
                // origin, plus the scaled offset vertically.
                nx += x;
                ny += py0;

                // Areas fully outside the current clip are skipped whole, before their color is
                // read.
                if (!intersects(nx, ny
                        , this.nw, this.nh
                        , gc.getClipX(), gc.getClipY()
                        , gc.getClipWidth(), gc.getClipHeight())) {
                    // Out of visible area.
                    this.skipTag(tag);
                    continue;
                }
                // read color of feature
                int color = this.readInt();

                switch (tag) {
                    // B: a box filled with the feature color, which may carry alpha.
                    case 'B':
                        gc.fillRectAlpha(nx, ny
                                , this.nw, this.nh, color);
                        break;

                    // F: a form field with a type byte, a flag byte, a name, a default value and a
                    // number that, for selects, is the stream offset of the option list.
                    case 'F':
                        {

                            int v = this.readByte();
                            int size = this.readByte();

                            String name = this.readString();
                            String value = this.readString();
                            int state = this.readNumber();

                            // Pending values apply only while the owner has no value for the
                            // field, in this order: key "0" for the field named in name, key "1"
                            // for the detected password field, then a value stored under the
                            // field's own name.
                            if (!files.contains(name)) {
                                String key = Integer.toString(0);
                                String suffix = Integer.toString(1);
                                if (name.equals(this.name) && owner.formValues.get(name) == null && files_2.containsKey(key)) {
                                    formValueChanged(name
                                            , (String) files_2.remove(key));
                                } else if (v == 'p' && name.equals(serverDetectedPasswordField) && files_2.containsKey(suffix)) {
                                    // The detected password field's name goes to the owner's root
                                    // even when a value is already present.
                                    owner.root = name;
                                    if (owner.formValues.get(name) == null) {
                                        formValueChanged(name
                                                , (String) files_2.remove(suffix));
                                    }
                                }
                                // Did we receive an initial value?
                                else if (files_2.containsKey(name) && owner.formValues.get(name) == null) {
                                    formValueChanged(name, (String) files_2.remove(name));
                                }

                            }

                            // A value stored in the owner overrides the stream's default value.
                            String normalizedValue = (String)
                                    owner.formValues.get(name);

                            String s = normalizedValue == null
                                    ? value : normalizedValue;

                            char[] text = null;

                            switch (v) {
                                case 'S':
                                case 'U':
                                case 'x':
                                    text = s.toCharArray();
                                    break;

                                // Textarea: a word is measured from each space (or from the first
                                // character) up to the next space, and the space that starts a
                                // word overflowing nw becomes a line break. Example: with nw 50
                                // and two words 30 wide, 30 + 30 exceeds 50, so the second word's
                                // space becomes a newline.
                                case 'a':
                                    text = s.toCharArray();
                                    // Reformat text lines to fit within text area.
                                    int lineWidth = 0;
                                    for (int j2 = 0; j2 < text.length; j2++) {
                                        char ch = text[j2];
                                        if ((ch) == '\n') {
                                            lineWidth = 0;
                                        } else if (j2 == 0 || ch == ' ') {
                                            // current word length
                                            int len = 1;
                                            while (j2 + len < text.length
                                                    && text[j2 + len] != ' ') {
                                                ++len;
                                            }

                                            // The measured word includes its leading space.
                                            int wordWidth = getCharsWidth(0, text, j2, len);

                                            if (lineWidth + wordWidth > this.nw) {
                                                // remap to a new line
                                                text[j2] = '\n';
                                                lineWidth = 0;
                                            }
                                            lineWidth += wordWidth;
                                        }
                                    }
                                    break;

                                // Checkbox: flag bit 0x2 marks it checked by default, and any
                                // stored value inverts that, so the cross shows when exactly one
                                // of the two holds.
                                case 'c':
                                    // Draw a cross when checked
                                    if ((normalizedValue != null) ^ ((size & 0x2) != 0)) {
                                        gc.drawLine(nx + 1
                                                , ny + 1
                                                , nx + this.nw - 2
                                                , ny + this.nh - 2, 0);

                                        gc.drawLine(nx + 1
                                                , ny + this.nh - 2
                                                , nx + this.nw - 2
                                                , ny + 1, 0);
                                    }
                                    break;

                                // File field: shows only the part of the chosen path after the
                                // last slash, taken from the first element of the owner's entry;
                                // with no entry the field has no text.
                                case 'f':
                                    if (owner.files_2 != null
                                            && owner.files_2.containsKey(name)) {
                                        Object[] saInfo = (Object[]) owner.files_2.get(name);
                                        String f = (String) saInfo[0];

                                        final String separator = "/";
                                        int index = f.lastIndexOf(separator.charAt(0));
                                        if (index >= 0 && index < f.length()) {
                                            f = f.substring(index + 1);
                                        }

                                        text = f.toCharArray();
                                    }
                                    break;

                                // Password: one mask character per value character.
                                case 'p':
                                    text = new char[s.length()];
                                    for (int j2 = 0; j2 < text.length; ++j2) {
                                        text[j2] = (char) passwordMask;
                                    }
                                    break;

                                // Radio: checked when the stored value equals this button's value,
                                // otherwise by flag bit 0x2; a checked button gets a filled circle
                                // inset by one pixel.
                                case 'r':
                                    if (normalizedValue != null ? normalizedValue.equals(value)
                                            : (size & 2) != 0) {
                                        gc.fillArc(nx + 1
                                                , ny + 1
                                                , this.nw - 2 - 1
                                                , this.nh - 2 - 1
                                                , -90, 360, 0x404040);
                                    }
                                    break;

                                case 's':
                                    // Retrieve current displayable value of
                                    // the select element.
                                    {
                                        int originalPos = this.pos;
                                        // Jumps to the option list, which holds a count and then
                                        // value and label pairs; pos is restored afterwards so
                                        // reading of the field continues where it left off.
                                        this.pos = state;

                                        int t = this.readNumber();

                                        // Match current value against the
                                        // zero separated option values.
                                        s = "\0" + s + "\0";

                                        // Wrapping the value in NUL characters makes each option
                                        // match only a whole NUL-separated value: "a\0b" becomes
                                        // "\0a\0b\0", which contains "\0b\0" but not "\0ab\0".
                                        StringBuffer valueResult = new StringBuffer();

                                        while (t > 0) {
                                            String value0 = this.readString();
                                            String optionlabel = this.readString();
                                            boolean selected = s.indexOf(
                                                    "\0" + value0 + "\0") >= 0;

                                            // With flag 0x04, every label is listed one per line,
                                            // with selected ones prefixed by an asterisk;
                                            // otherwise only the first selected label is shown and
                                            // the loop stops there.
                                            if ((size & 0x04) != 0) {
                                                if (selected) {
                                                    valueResult.append("*");
                                                }
                                                valueResult.append(optionlabel)
                                                        .append("\n");
                                            } else if (selected) {
                                                valueResult.append(optionlabel)
                                                        .append("\n");
                                                break;
                                            }
                                            t--;
                                        }

                                        this.pos = originalPos;
                                        text = valueResult.toString()
                                                .toCharArray();
                                    }
                                    break;
                            }

                            // Text is drawn clipped to the field area with the owner's font, and
                            // the previous clip is restored afterwards.
                            if (text != null) {
                                // Draw text in form area
                                // Push clip
                                int px0 = gc.getClipX();
                                int py0cpy = gc.getClipY();
                                int pw0 = gc.getClipWidth();
                                int ph0 = gc.getClipHeight();
                                gc.clipRect(nx, ny, this.nw, this.nh);

                                // Draw text
                                drawText(gc, text, text.length, color
                                        , owner.getLoadedFont(), srcH);

                                // Pop clip
                                gc.setClip(px0, py0cpy, pw0, ph0);
                            }
                        }
                        break;

                    // I: an image with tiling values, flags, a signed width adjustment and
                    // attribute records, each one a tag byte followed by a short length.
                    case 'I':
                        {
                            int tileX = this.readByte();
                            int tileY = this.readByte();
                            int flags = this.readByte();
                            int sizeDelta = this.readSignedNumber();
                            int attrCount = this.readByte();

                            // Minus one for width and height means no size record was found; such
                            // images are fetched with -1 sizes.
                            int imageHeight = -1;
                            int imageWidth = -1;
                            int imageId = 0;

                            // Read image attributes
                            while (attrCount > 0) {
                                switch (this.readByte()) {
                                    case 'c':
                                        {
                                            int attrLen = this.readShort();
                                            imageId = this.readInt();
                                            // The length counts the four id bytes already read, so
                                            // only the remainder is skipped.
                                            this.pos = attrLen - 4 + this.pos;
                                        }
                                        break;
                                    case 'z':
                                        // The length short is read and not used; the record is
                                        // read as exactly a width and a height.
                                        this.readShort();
                                        imageWidth = this.readShort();
                                        imageHeight = this.readShort();
                                        break;
                                    default:
                                        this.pos += this.readShort();
                                        break;
                                }
                                attrCount--;
                            }

                            // Areas that scale to zero width or height are not drawn.
                            if (this.nw > 0 && this.nh > 0) {
                                // The key is built from the id, the height shifted left by 10, and
                                // the width. Example: id 5, width 20 and height 3 give 5 + 3072 +
                                // 20 = 3097.
                                final int key = imageId + (imageHeight << 10) + imageWidth;

                                ImageAdapter image;

                                if (imageWidth != -1 && imageHeight != -1) {
                                    // Full-scale mode fetches at scale 256. Otherwise, flag 0x8
                                    // images are not fetched and fall back to the color fill, flag
                                    // 0x2 images are neither fetched nor drawn, and all others use
                                    // overviewScale.
                                    if (this.requestedImageSecondary) {
                                        image = this.getImage(key, this.width + sizeDelta
                                                , offsetTop, offsetLeft
                                                , srcW, srcH, 256
                                                , imageWidth, imageHeight);
                                    } else if ((flags & 0x8) == 0) {
                                        // Skip background images
                                        if ((flags & 0x2) != 0) {
                                            // This break leaves the tag switch, so the image draws
                                            // nothing at all, not even a fill.
                                            break;
                                        }
                                        image = this.getImage(key, this.width + sizeDelta
                                                , offsetTop, offsetLeft
                                                , srcW, srcH, this.overviewScale()
                                                , imageWidth, imageHeight);
                                    } else {
                                        image = null;
                                    }
                                } else if (this.requestedImageSecondary) {
                                    image = this.getImage(key, this.width + sizeDelta
                                            , offsetTop, offsetLeft
                                            , srcW, srcH, 256
                                            , -1, -1);
                                } else if ((flags & 0x8) == 0) {
                                    // Skip background images
                                    if ((flags & 0x2) != 0) {
                                        break;
                                    }
                                    image = this.getImage(key, this.width + sizeDelta
                                            , offsetTop, offsetLeft
                                            , srcW, srcH, this.overviewScale()
                                            , -1, -1);
                                } else {
                                    image = null;
                                }

                                // A missing image is shown as a rectangle in the feature's color.
                                if (image != null) {
                                    gc.drawImageTiled(image, nx, ny
                                            , this.nw, this.nh, tileX, tileY);
                                } else {
                                    // No image, replace by fill rect.
                                    gc.fillRect(nx, ny
                                            , this.nw, this.nh, color);
                                }
                            }
                        }
                        break;

                    case 'T':
                        {
                            int fontId = this.readByte();

                            // The UTF-8 byte length from the stream decides the buffer; the
                            // decoded character count can be smaller, and only that many
                            // characters are drawn.
                            char[] text = tempChars;
                            int textLen = this.readShort();

                            // Be careful not to overwrite global buffer.
                            if (textLen > tempChars.length) {
                                text = new char[textLen];
                            }

                            int charCount = IOUtils.decodeUTF8(
                                    this.icon, this.pos, text, 0, textLen);
                            // pos advances by the byte length, not by the character count.
                            this.pos += textLen;

                            // The selection and fconn highlights are drawn only in full-scale
                            // mode, before the text itself.
                            if (this.requestedImageSecondary) {
                                // Selection
                                if (owner.selection.textNodeWithin(beginFeature)) {
                                    owner.selection.draw(
                                            gc
                                            , x
                                            , py0, nx, ny, offsetTop, offsetLeft
                                            , beginFeature
                                            , text, charCount, fontId, srcH);
                                }

                                if (owner.fconn.withinTextNode(beginFeature)) {
                                    owner.fconn.draw(gc, x, py0, color);
                                }
                            }

                            // Text line
                            drawText(gc, text, charCount, color, fontId, srcH);

                            // Find text matches
                            {
                                // These breaks leave the tag switch and go on to the next feature
                                // when this node has no matches.
                                if (formValues == null) {
                                    break;
                                }

                                // Match lists are keyed by the tag offset plus 11.
                                int[] boxIndexes = (int[]) formValues.get(
                                        new Integer(beginFeature + 1 + 10));

                                if (boxIndexes == null) {
                                    break;
                                }

                                for (int j2 = 0; j2 < boxIndexes.length; j2++) {

                                    // The active match, the one equal to owner.notifyOnChange,
                                    // gets its own fill and text colors.
                                    boolean active
                                            = boxIndexes[j2] == owner.notifyOnChange;

                                    int bgColor = active
                                            ? 0xEE66 : 0xFFEE66;

                                    int fgColor = active
                                            ? 0xFFFFFF : 0;

                                    int[] box = (int[]) findTextMatches
                                            .elementAt(boxIndexes[j2]);

                                    // Transform area and draw it
                                    int x0 = nx + rescale(box[0]);
                                    // Box offsets are unscaled and relative to the text area, so
                                    // they are scaled and added to the area's screen corner.
                                    int y0 = ny + rescale(box[1]);

                                    // The matched characters start at box[7] and span the length
                                    // of the owner's name; they are drawn at the font's top
                                    // offset.
                                    gc.fillRect(x0, y0, rescale(box[2]), rescale(box[3]), bgColor);

                                    // Draw the text on top of that area.
                                    gc.drawChars(text, box[7]
                                            , owner.name.length(), x0
                                            , y0 + fonts[fontId].getTopOffset()
                                            , fonts[fontId], fgColor);
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Restore clip
        gc.setClip(px, py, pw, ph);
    }

    public void paintImageNode(GraphicsAdapter gc, int x, int y, int tileX
            , int tileY, int w, int h, int flags, int imageId
            , int sizeDelta, int color
            , int imageWidth, int imageHeight) {
        final int key = (imageHeight << 10) + imageId + imageWidth;

        // Decoded image.
        ImageAdapter image;

        // Do we have size attributes?
        if (imageWidth != -1 && imageHeight != -1) {
            // Full-scale mode fetches at scale 256. Otherwise, flag 0x2 images return without
            // drawing, flag 0x8 images fall back to the color fill, and all others use
            // overviewScale.
            if (this.requestedImageSecondary) {
                image = this.getImage(key, this.width + sizeDelta
                        , x, y
                        , w, h, 256
                        , imageWidth, imageHeight);
            } else if ((flags & 0x8) == 0) {
                // Skip background images
                if ((flags & 0x2) != 0) {
                    return;
                }

                image = this.getImage(key, this.width + sizeDelta
                        , x, y
                        , w, h, this.overviewScale()
                        , imageWidth, imageHeight);
            } else {
                image = null;
            }
        }
        else if (this.requestedImageSecondary) {
            image = this.getImage(key, this.width + sizeDelta
                    , x, y
                    , w, h, 256
                    , -1, -1);
        }
        else if ((flags & 0x8) == 0) {
            // Skip background images
            if ((flags & 0x2) != 0) {
                return;
            }

            image = this.getImage(key, this.width + sizeDelta
                    , x, y
                    , w, h, this.overviewScale()
                    , -1, -1);
        } else {
            image = null;
        }

        // Do we have an image?
        if (image != null) {
            gc.drawImageTiled(image, nx, ny
                    , nw, nh, tileX, tileY);
        } else {
            // No, replace by fill rect.
            gc.fillRect(nx, ny
                    , nw, nh, color);
        }
    }
}
