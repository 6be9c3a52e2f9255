import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class for the font, the sprite sheets and the tile sets: image pages, modules (rectangles of
 * a page), frames (modules at offsets), animations (frames with durations) and a character map.
 *
 * <p>Byte format, big-endian, starting at the offset given to the constructor (the resource
 * packer writes the same):
 * <pre>
 * u8  page count, then per page: u16 length, a PNG of that length
 * u16 module count, then per module: u8 page, u8 x, u8 y, u8 width, u8 height
 * u16 frame count, then per frame: u8 part count, then per part:
 *     u16 module, s16 dx, s16 dy, u8 flip (1 mirrors horizontally, 2 vertically)
 * u16 animation count, then per animation: u8 step count, then per step:
 *     u16 frame, u8 duration in game frames
 * u8  line height of the text, 0 where the set has no characters
 * u16 character count, then per character: u16 ISO-8859-1 code, u16 module (0xffff: none),
 *     u8 advance in pixels
 * </pre>
 */
public class FontSet {
    /** Flip bits 0..3 as MIDP transforms: none, mirror, vertical mirror (mirror + 180), 180. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};
    public static int measuredWidth;
    public static int measuredHeight;
    /** Start and end (exclusive) of each line of the text last wrapped. */
    private static int[] lineStart = new int[32];
    private static int[] lineEnd = new int[32];
    private static int lineTotal;
    public int pageCount;
    private byte[] data;
    private int[] pageOffset;
    private int[] pageLength;
    private Image[] pages;
    private byte[] modulePage;
    private short[] moduleRect;
    private short[][] frameParts;
    /** Per animation: frame, duration pairs. Sprite steps through them. */
    short[][] animations;
    private int lineHeight;
    private short[] glyph;
    private byte[] advance;

    public FontSet(byte[] data, int offset) {
        this.data = data;
        // The stream does not report its position, so pos keeps the absolute offset in data next
        // to it.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        try {
            pageCount = in.readUnsignedByte();
            pages = new Image[pageCount];
            pageOffset = new int[pageCount];
            pageLength = new int[pageCount];
            // pos starts past the page-count byte. pageOffset skips each u16 length, so
            // createImage gets only the PNG. With offset 10 and a first page of 300 bytes,
            // pageOffset is 13 and the next length is at 313.
            int pos = offset + 1;
            for (int i = 0; i < pageCount; i++) {
                pageLength[i] = in.readUnsignedShort();
                pageOffset[i] = pos + 2;
                // A ByteArrayInputStream skips the full count unless fewer bytes remain.
                in.skip(pageLength[i]);
                pos += 2 + pageLength[i];
            }
            int modules = in.readUnsignedShort();
            modulePage = new byte[modules];
            // Four shorts per module: x, y, width, height, each 0..255.
            moduleRect = new short[modules * 4];
            for (int i = 0; i < modules; i++) {
                modulePage[i] = in.readByte();
                for (int j = 0; j < 4; j++) {
                    moduleRect[i * 4 + j] = (short) in.readUnsignedByte();
                }
            }
            frameParts = new short[in.readUnsignedShort()][];
            for (int i = 0; i < frameParts.length; i++) {
                // Four shorts per part: module, dx, dy, flip.
                short[] parts = frameParts[i] = new short[in.readUnsignedByte() * 4];
                for (int j = 0; j < parts.length; j += 4) {
                    parts[j] = in.readShort();
                    parts[j + 1] = in.readShort();
                    parts[j + 2] = in.readShort();
                    parts[j + 3] = (short) in.readUnsignedByte();
                }
            }
            animations = new short[in.readUnsignedShort()][];
            for (int i = 0; i < animations.length; i++) {
                short[] steps = animations[i] = new short[in.readUnsignedByte() * 2];
                for (int j = 0; j < steps.length; j += 2) {
                    steps[j] = in.readShort();
                    steps[j + 1] = (short) in.readUnsignedByte();
                }
            }
            lineHeight = in.readUnsignedByte();
            glyph = new short[256];
            advance = new byte[256];
            for (int i = 0; i < 256; i++) {
                // -1 marks a code with no glyph. A module of 0xffff read as a short is also -1.
                // Either way nothing is painted but x still advances.
                glyph[i] = -1;
            }
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                // Only the low byte of a code is kept, so codes above 255 share slots. A later
                // entry for a slot replaces an earlier one.
                int code = in.readUnsignedShort() & 0xff;
                glyph[code] = in.readShort();
                advance[code] = in.readByte();
            }
        } catch (IOException ex) {}
    }

    /**
     * Makes the image of one page. GameCanvas passes palette 0 and -1, -1 for the whole page, the
     * only form the packed data has.
     */
    public void buildPage(int page, int palette, int first, int last) {
        // This reads data, so it must run before finishLoading.
        pages[page] = Image.createImage(data, pageOffset[page], pageLength[page]);
    }

    /** Drops the packed bytes once the pages are built. */
    public void finishLoading() {
        data = null;
    }

    public void paintModule(Graphics g, int module, int x, int y, int flip) {
        // The modules of a page that is not yet built paint nothing.
        Image page = pages[modulePage[module]];
        if (page == null) {
            return;
        }
        int r = module * 4;
        g.drawRegion(page, moduleRect[r], moduleRect[r + 1], moduleRect[r + 2], moduleRect[r + 3], TRANSFORMS[flip & 3], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints a frame with its origin at x + offsetX, y + offsetY. Flag 1 mirrors it horizontally
     * and flag 2 vertically, around the origin.
     */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int j = 0; j < parts.length; j += 4) {
            int module = parts[j];
            int dx = parts[j + 1];
            int dy = parts[j + 2];
            if ((flags & 1) != 0) {
                // Mirrors around the origin: a part covering dx..dx + width moves to -dx -
                // width..-dx. For example, dx 2 and width 5 give -7.
                dx = -dx - moduleRect[module * 4 + 2];
            }
            if ((flags & 2) != 0) {
                dy = -dy - moduleRect[module * 4 + 3];
            }
            // XOR: a part stored mirrored comes out unmirrored when its frame is mirrored, so its
            // pixels turn with the frame.
            paintModule(g, module, x + offsetX + dx, y + offsetY + dy, parts[j + 3] ^ flags);
        }
    }

    public int stringWidth(String s) {
        return width(s, 0, s.length());
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance[s.charAt(i) & 0xff];
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLine(g, s, 0, s.length(), x, top(y, lineHeight, anchor), anchor, s.length());
    }

    private static int top(int y, int height, int anchor) {
        // VCENTER lifts the text by half its height, and BOTTOM and BASELINE by all of it. Height
        // 10 at y 50 gives 45 and 40.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        return y;
    }

    /** Draws at most maxChars characters of s[start, end) and returns how many it drew. */
    private int drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor, int maxChars) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // The width is measured over the whole span before maxChars cuts it. A line still
            // being typed out therefore stands where the finished line will.
            x -= width(s, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, start, end);
        }
        if (end - start > maxChars) {
            end = start + maxChars;
        }
        for (int i = start; i < end; i++) {
            int c = s.charAt(i) & 0xff;
            // A character with no glyph still moves x, so a space needs only an advance.
            if (glyph[c] >= 0) {
                paintModule(g, glyph[c], x, y, 0);
            }
            x += advance[c];
        }
        return end - start;
    }

    /**
     * Wraps s into lines no wider than width, breaking at spaces (anywhere when wordWrap is false)
     * and at '\n', then draws lines firstLine.. (lineCount of them) as a block placed by anchor.
     * Negative firstLine, lineCount or maxChars, or a lineCount of 0, mean all. maxChars limits the
     * characters drawn, for the typing effect. Mode 1 only measures and returns the height, mode 3
     * returns the number of lines; otherwise, and always with a null g, it returns the height.
     */
    public int drawWrapped(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int maxChars, int anchor, int mode,
            boolean wordWrap) {
        // wrap fills the static line table that lineCharCount reads afterwards. Any later wrap,
        // from any FontSet, replaces that table.
        wrap(s, width, wordWrap);
        if (mode == 3) {
            return lineTotal;
        }
        int first = firstLine < 0 ? 0 : firstLine;
        // 5 lines with firstLine 2 and lineCount 10 give count 3. A firstLine past the end makes
        // count negative, so the height is 0 and nothing is drawn.
        int count = lineTotal - first;
        if (lineCount > 0 && lineCount < count) {
            count = lineCount;
        }
        int height = count > 0 ? count * lineHeight : 0;
        if (g == null || mode == 1) {
            return height;
        }
        int left = maxChars < 0 ? s.length() : maxChars;
        int lineY = top(y, height, anchor);
        for (int i = first; i < first + count && left > 0; i++) {
            // Each line subtracts from left what it drew. The '\n' and the spaces broken at lie
            // outside every line and are not counted. maxChars 7 over "Hello" and "world" draws
            // "Hello" and "wo".
            left -= drawLine(g, s, lineStart[i], lineEnd[i], x, lineY, anchor, left);
            lineY += lineHeight;
        }
        return height;
    }

    private void wrap(String s, int width, boolean wordWrap) {
        lineTotal = 0;
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        int length = s.length();
        for (int i = 0; i <= length; i++) {
            // The end of s acts as a final '\n', so the last line is always added. An empty s
            // gives one empty line, and a trailing '\n' gives an extra empty line.
            char c = i < length ? s.charAt(i) : '\n';
            if (c == '\n') {
                addLine(start, i);
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int w = advance[c & 0xff];
            // i > start keeps at least one character on each line, even one wider than width. A
            // line is therefore never empty and the loop always advances.
            if (lineWidth + w > width && i > start) {
                // A space at the start of the line is no break point. When breaking at a later
                // space, the space is dropped and the next line starts just after it.
                if (wordWrap && lastSpace > start) {
                    addLine(start, lastSpace);
                    start = lastSpace + 1;
                } else {
                    addLine(start, i);
                    start = i;
                }
                lastSpace = -1;
                // This is the width of the characters carried to the new line, up to but not
                // including c, which is added below.
                lineWidth = width(s, start, i);
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += w;
        }
    }

    private static void addLine(int start, int end) {
        // The table starts at 32 lines and doubles when full.
        if (lineTotal == lineStart.length) {
            int[] starts = new int[lineTotal * 2];
            int[] ends = new int[lineTotal * 2];
            System.arraycopy(lineStart, 0, starts, 0, lineTotal);
            System.arraycopy(lineEnd, 0, ends, 0, lineTotal);
            lineStart = starts;
            lineEnd = ends;
        }
        lineStart[lineTotal] = start;
        lineEnd[lineTotal] = end;
        lineTotal++;
    }

    /** The characters on lines firstLine.. (lineCount of them) of the text last wrapped. */
    public static int lineCharCount(int firstLine, int lineCount) {
        int count = 0;
        for (int i = firstLine; i < firstLine + lineCount && i < lineTotal; i++) {
            count += lineEnd[i] - lineStart[i];
        }
        return count;
    }

    /** Sets measuredWidth and measuredHeight to the size of s, lines broken at '\n'. */
    public void measure(String s) {
        measuredWidth = 0;
        measuredHeight = 0;
        int start = 0;
        // Each '\n' and the end of s close a line, so an empty s measures 0 wide and one line
        // high.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                int w = width(s, start, i);
                if (w > measuredWidth) {
                    measuredWidth = w;
                }
                measuredHeight += lineHeight;
                start = i + 1;
            }
        }
    }

    /** Draws s as a block of lines broken only at '\n', placed by anchor. */
    public void drawParagraph(Graphics g, String s, int x, int y, int anchor) {
        // No line can exceed this width, so only '\n' breaks lines. The -1s mean every line and
        // every character.
        drawWrapped(g, s, x, y, Integer.MAX_VALUE, -1, -1, -1, anchor, 0, true);
    }
}
