import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game loads: the index "0" (145 entries of 10 bytes) and the bank
 * files that GameCanvas.resourceFileName names. Art is a blank placeholder in flat colours; the
 * font's glyphs are rendered from a system font. FontSet's class comment documents the format of
 * fonts, sheets and tile sets.
 *
 * <p>Run from the repository: java tools/ResourcePacker.java src/main/resources
 */
public class ResourcePacker {
    static final int SYSTEM = 0;
    static final int MAINMENU = 1;
    static final int LEVELS = 2;
    static final int SPRITES = 10;
    static final int SOUNDS = 16;
    /**
     * Seventeen bank slots; only the five named here ever get data.
     */
    static final String[] BANK_FILES = new String[17];
    static final int PLAYER_SHEET = 0;
    static final int ENEMY_SHEET = 1;
    static final int ACTOR_SHEET = 2;
    static final int WEAPON_SHEET = 3;
    static final int BOSS_SHEET = 5;

    static {
        BANK_FILES[SYSTEM] = "RES_SYSTEM";
        BANK_FILES[MAINMENU] = "RES_MAINMENU";
        BANK_FILES[LEVELS] = "RES_LEVEL2";
        BANK_FILES[SPRITES] = "RES_SPRITES";
        BANK_FILES[SOUNDS] = "RES_SOUNDS";
    }

    final ByteArrayOutputStream[] banks = new ByteArrayOutputStream[17];
    /**
     * 145 entries of 10 bytes, so every id must be below 145.
     */
    final byte[] index = new byte[1450];
    /** Bytes already written, so that equal resources share them. */
    final Map<String, int[]> written = new LinkedHashMap<String, int[]>();

    public static void main(String[] args) throws IOException {
        // With no argument the files go to src/main/resources.
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        ResourcePacker packer = new ResourcePacker();
        packer.packAll();
        packer.write(out);
    }

    void packAll() throws IOException {
        // padPng makes each of these exactly the given size, and fails if the image is already
        // larger.
        put(0, SYSTEM, padPng(flatPng(128, 116, 0x203060), 343));
        put(1, SYSTEM, font());
        put(7, SYSTEM, textPack(Texts.A));
        put(129, SYSTEM, textPack(Texts.B));
        put(3, MAINMENU, padPng(flatPng(128, 32, 0x803020), 1958));
        put(4, MAINMENU, padPng(flatPng(128, 84, 0x206030), 3307));
        put(6, MAINMENU, padPng(flatPng(12, 8, 0xf0c000), 220));
        Levels.pack(this);
        // Sheets 0..89 take ids 38..127; sheet 86, the HUD, is id 124.
        for (int i = 0; i < 90; i++) {
            put(38 + i, SPRITES, sheet(i));
        }
        // The smallest MIDI file: a header of length 6, format 0, one track, 96 ticks a quarter
        // note; the track holds only end of track (delta 0, FF 2F 00).
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
        // Every sound is these same bytes, so put writes them once and all 13 entries share one
        // offset.
        int[] sounds = {130, 131, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144};
        for (int id : sounds) {
            put(id, SOUNDS, midi);
        }
    }

    /** Index entry: byte 0 bank, bytes 2-5 size and 6-9 offset, big-endian. */
    void put(int id, int bank, byte[] data) {
        // The key is the bank plus the full contents, so equal data in another bank is written
        // again.
        String key = bank + ":" + java.util.Arrays.toString(data);
        int[] where = written.get(key);
        if (where == null) {
            if (banks[bank] == null) {
                banks[bank] = new ByteArrayOutputStream();
            }
            where = new int[]{banks[bank].size()};
            banks[bank].write(data, 0, data.length);
            written.put(key, where);
        }
        // Example: id 38 fills bytes 380..389, and byte 1 stays 0.
        int e = id * 10;
        index[e] = (byte) bank;
        putInt(index, e + 2, data.length);
        putInt(index, e + 6, where[0]);
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    void write(File dir) throws IOException {
        writeFile(new File(dir, "0"), index);
        for (int i = 0; i < banks.length; i++) {
            // Only banks that received data get a file.
            if (banks[i] != null) {
                writeFile(new File(dir, BANK_FILES[i]), banks[i].toByteArray());
            }
        }
    }

    static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Text pack: width 2, u16 count, u16 offsets, then zero-terminated ISO-8859-1 strings. */
    static byte[] textPack(String[] texts) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // Example: {"Yes", "No"} packs as 02, 00 02, 00 00, 00 04, then "Yes\0No\0".
        out.writeByte(2);
        out.writeShort(texts.length);
        for (String text : texts) {
            // Offsets count from the start of the strings and are 16-bit, so the strings must stay
            // under 64 KiB.
            out.writeShort(strings.size());
            // A null text packs as an empty string, so each id still has an offset; characters
            // outside ISO-8859-1 become '?'.
            strings.write((text == null ? "" : text).getBytes("ISO-8859-1"));
            strings.write(0);
        }
        out.write(strings.toByteArray());
        return pack.toByteArray();
    }

    // ---- PNG ----

    /** A one-colour image as a 1-bit palette PNG. */
    static byte[] flatPng(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0xff000000 | rgb);
            }
        }
        return png(image, rgb);
    }

    /** A 1-bit palette PNG: index 0 transparent, index 1 the colour, for every opaque pixel. */
    static byte[] png(BufferedImage image, int rgb) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        // Example: 12 pixels wide takes 2 bytes a row, plus a leading filter byte 0 (none).
        int rowBytes = (w + 7) / 8;
        byte[] raw = new byte[h * (rowBytes + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha of 128 or more sets the pixel's bit, most significant bit first.
                if ((image.getRGB(x, y) >>> 24) >= 128) {
                    raw[y * (rowBytes + 1) + 1 + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        // One deflate call must return the whole stream; the buffer leaves 64 bytes over raw's
        // length for data that does not shrink.
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 1, colour type 3 (palette), then default compression and filter and no
        // interlace.
        d.write(new byte[]{1, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        // Entry 0 is black, entry 1 the colour.
        chunk(out, "PLTE", new byte[]{0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        // A single tRNS entry makes index 0 fully transparent; index 1 stays opaque.
        chunk(out, "tRNS", new byte[]{0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers the type and data, not the length.
        d.writeInt((int) crc.getValue());
    }

    /** Pads a PNG to exactly length bytes with an ancillary chunk before IEND. */
    static byte[] padPng(byte[] png, int length) throws IOException {
        // The new chunk costs 12 bytes of length, type and CRC on top of its data, and the last 12
        // bytes of png are IEND. Example: a 300-byte PNG padded to 343 gets 31 bytes of data.
        int pad = length - png.length - 12;
        if (pad < 0) {
            throw new IOException("PNG of " + png.length + " bytes is longer than " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png, 0, png.length - 12);
        // The lowercase first letter marks the chunk ancillary, so decoders skip it.
        chunk(out, "paDd", new byte[pad]);
        out.write(png, png.length - 12, 12);
        return out.toByteArray();
    }

    // ---- FontSet ----

    /** Builds a FontSet in the format of its class comment. */
    static class SetWriter {
        final List<byte[]> pages = new ArrayList<byte[]>();
        final List<int[]> modules = new ArrayList<int[]>();
        final List<int[]> frames = new ArrayList<int[]>();
        final List<int[]> animations = new ArrayList<int[]>();
        final List<int[]> chars = new ArrayList<int[]>();
        int lineHeight;

        /**
         * Every field is written as one byte, so each must be 0..255.
         */
        int module(int page, int x, int y, int w, int h) {
            modules.add(new int[]{page, x, y, w, h});
            return modules.size() - 1;
        }

        /** Parts as module, dx, dy, flip. */
        int frame(int... parts) {
            // parts.length must be a multiple of 4; dx and dy are written as 16-bit, so negative
            // values survive.
            frames.add(parts);
            return frames.size() - 1;
        }

        /** Steps as frame, duration. */
        void animation(int... steps) {
            animations.add(steps);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(pages.size());
            for (byte[] page : pages) {
                out.writeShort(page.length);
                out.write(page);
            }
            out.writeShort(modules.size());
            for (int[] m : modules) {
                for (int v : m) {
                    out.writeByte(v);
                }
            }
            out.writeShort(frames.size());
            for (int[] parts : frames) {
                out.writeByte(parts.length / 4);
                for (int j = 0; j < parts.length; j += 4) {
                    out.writeShort(parts[j]);
                    out.writeShort(parts[j + 1]);
                    out.writeShort(parts[j + 2]);
                    out.writeByte(parts[j + 3]);
                }
            }
            out.writeShort(animations.size());
            for (int[] steps : animations) {
                out.writeByte(steps.length / 2);
                for (int j = 0; j < steps.length; j += 2) {
                    out.writeShort(steps[j]);
                    out.writeByte(steps[j + 1]);
                }
            }
            out.writeByte(lineHeight);
            out.writeShort(chars.size());
            for (int[] c : chars) {
                // Code, module index (0xffff for none) and advance.
                out.writeShort(c[0]);
                out.writeShort(c[1]);
                out.writeByte(c[2]);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * The font: page 0 holds the characters 32..127, page 1 160..255, in cells 9 pixels tall
     * with the baseline at 7 (GameCanvas lays text out for 7-pixel glyphs), rendered from
     * DejaVu Sans 9 without smoothing.
     */
    static byte[] font() throws IOException {
        SetWriter set = new SetWriter();
        set.lineHeight = 9;
        Font font = new Font("DejaVu Sans", Font.PLAIN, 9);
        for (int page = 0; page < 2; page++) {
            int first = page == 0 ? 32 : 160;
            // 96 characters in rows 9 pixels tall, up to six rows across 256 pixels.
            BufferedImage image = new BufferedImage(256, 9 * 6, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(Color.WHITE);
            FontMetrics metrics = g.getFontMetrics();
            int x = 0;
            int y = 0;
            for (int c = first; c < first + 96; c++) {
                char ch = (char) c;
                // Characters the font lacks and control characters, such as 127, get no width.
                int advance = font.canDisplay(ch) && !Character.isISOControl(ch) ? metrics.charWidth(ch) : 0;
                // A glyph that would cross the right edge starts the next row.
                if (x + advance > 256) {
                    x = 0;
                    y += 9;
                }
                if (advance > 0 && !Character.isSpaceChar(ch)) {
                    // The clip keeps overhang out of the neighbouring cell.
                    g.setClip(x, y, advance, 9);
                    g.drawString(String.valueOf(ch), x, y + 7);
                    set.chars.add(new int[]{c, set.module(page, x, y, advance, 9), advance});
                } else {
                    // Spaces keep their advance but get no module.
                    set.chars.add(new int[]{c, 0xffff, advance});
                }
                x += advance;
            }
            // Every drawn pixel becomes white, the rest transparent.
            set.pages.add(png(image, 0xffffff));
        }
        return set.bytes();
    }

    /** One colour a sheet, spread around the colour wheel. */
    static int sheetColour(int i) {
        // Steps of 0.618 around the hue wheel keep neighbouring sheets apart: sheet 1 has hue
        // 0.618, sheet 2 0.236.
        return Color.HSBtoRGB((i * 0.618034f) % 1f, 0.75f, 1f) & 0xffffff;
    }

    /**
     * Sprite sheet i: one flat page, its modules all at its top left. Every sheet has 80 frames and 48 one-step animations
     * (animation n shows frame n), enough for every index that GameCanvas and Sprite use. Most
     * frames stand on their origin (bottom centre); the HUD sheets and the weapon are placed on
     * the screen.
     */
    static byte[] sheet(int i) throws IOException {
        SetWriter set = new SetWriter();
        // The HUD page is 80 wide to hold the 77-pixel rule; 24 by 24 covers the boss's body.
        set.pages.add(flatPng(i == 86 ? 80 : 24, 24, sheetColour(i)));
        if (i == 86) {
            hudFrames(set);
        } else {
            int w = i == BOSS_SHEET ? 24 : 12;
            int h = i == BOSS_SHEET ? 24 : 20;
            int body = set.module(0, 0, 0, w, h);
            int small = set.module(0, 0, 0, 8, 8);
            for (int f = 0; f < 80; f++) {
                if (i == WEAPON_SHEET) {
                    // The weapon frame sits at 100, 84 from the point it is painted at.
                    set.frame(body, 100, 84, 0);
                } else if (i == 11 || i == 88) {
                    // Sheets 11 and 88 are centred on their origin.
                    set.frame(small, -4, -4, 0);
                } else {
                    // Example: a 12 by 20 body sits at -6, -20.
                    set.frame(body, -w / 2, -h, 0);
                }
            }
        }
        for (int a = 0; a < 48; a++) {
            // The HUD has 39 frames, so its animations 39..47 show frames 0..8; other sheets show
            // frame n.
            set.animation(a % set.frames.size(), 3);
        }
        return set.bytes();
    }

    /**
     * HUD sheet 86 (resource 124), painted at fixed screen points: 0 a rule under the bars, 1..7
     * the portraits (header dialog at 2, 2), 8 and 30..33 the power icons, 26..29 the icons of the
     * enemy and boss bars, 34 and 35 the gauge icons, 37 and 38 the soft key icons.
     */
    static void hudFrames(SetWriter set) {
        int rule = set.module(0, 0, 0, 77, 1);
        int portrait = set.module(0, 0, 0, 18, 18);
        int icon = set.module(0, 0, 0, 10, 8);
        int gauge = set.module(0, 0, 0, 8, 6);
        int soft = set.module(0, 0, 0, 8, 8);
        // Frames 9..25 and 36 also fall to the soft key frame.
        for (int f = 0; f < 39; f++) {
            if (f == 0) {
                set.frame(rule, 29, 11, 0);
            } else if (f < 8) {
                set.frame(portrait, 2, 2, 0);
            } else if (f == 8 || f >= 30 && f <= 33) {
                set.frame(icon, 112, 2, 0);
            } else if (f >= 26 && f <= 29) {
                set.frame(icon, 0, 0, 0);
            } else if (f == 34 || f == 35) {
                set.frame(gauge, 71, 31, 0);
            } else {
                set.frame(soft, -4, -9, 0);
            }
        }
    }

    /** A tile set: page 0 holds the floor (module 0) and the wall (module 1), 8 by 8 each. */
    static byte[] tileSet(int floor, int wall) throws IOException {
        SetWriter set = new SetWriter();
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                image.setRGB(x, y, 0xff000000 | floor);
                image.setRGB(8 + x, y, 0xff000000 | wall);
            }
        }
        set.pages.add(rgbPng(image));
        // Module order fixes the tile numbers the map uses: 0 floor, 1 wall.
        set.module(0, 0, 0, 8, 8);
        set.module(0, 8, 0, 8, 8);
        return set.bytes();
    }

    /** An opaque truecolour PNG, for a page of more than one colour. */
    static byte[] rgbPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

/** The English texts of packs A (resource 7) and B (resource 129), by id. */
class Texts {
    /**
     * Ids with no text stay null and pack as empty strings.
     */
    static final String[] A = new String[128];
    static final String[] B = new String[143];

    static {
        A[9] = "Back";
        A[10] = "Next";
        A[13] = "Select";
        A[15] = "Press any key";
        A[16] = "Yes";
        A[17] = "No";
        A[18] = "Enable sound?";
        A[20] = "Do you really want to quit?";
        A[21] = "Menu";
        String[] menu = {"New game", "Continue", "Select level", "More games", "Sound", "Help", "About", "Exit"};
        System.arraycopy(menu, 0, A, 22, menu.length);
        A[30] = "Options";
        A[31] = "Sound: ";
        A[32] = "Back";
        A[33] = "Select level";
        String[] levels = {"The Gate", "The Market", "The Tower", "The Walls", "The Caves", "The Forest", "The Bridge", "The Keep"};
        for (int i = 0; i < levels.length; i++) {
            A[34 + i] = (i + 1) + ". " + levels[i];
        }
        A[42] = "Paused";
        String[] pause = {"Resume", "Last checkpoint", "Restart level", "Main menu", "Exit"};
        System.arraycopy(pause, 0, A, 43, pause.length);
        A[54] = "Help";
        A[55] = "Walk with the arrow keys or 2, 4, 6 and 8.";
        A[56] = "Strike with select or 5. Enemies in reach lose health.";
        A[57] = "The left soft key turns your power on and off while the blue bar lasts.";
        A[58] = "The right soft key pauses the game.";
        A[59] = "Reach the end of each level. Checkpoints keep your progress.";
        A[61] = "About";
        // X.X.X shows as the MIDlet's version.
        A[62] = "Hero\nVersion X.X.X";
        for (int i = 63; i <= 82; i++) {
            // Pages 2 to 21; text 62 is page 1.
            A[i] = "About, page " + (i - 61) + " of 21.";
        }
        String[] cards = {"Well done!", "Great work!", "Nicely fought!", "On to the next!", "Splendid!", "Keep going!", "A fine start!",
                "Halfway there!"};
        System.arraycopy(cards, 0, A, 83, cards.length);
        A[92] = "Loading";
        // Level i + 1 is stage stages[i], with its card at A[104 + stage] and its name at B[12 +
        // stage]; level 8, stage 10, gets A[114] and B[22].
        int[] stages = {3, 4, 1, 2, 7, 8, 9, 10};
        for (int i = 0; i < stages.length; i++) {
            A[104 + stages[i]] = "Level " + (i + 1) + ": reach the east side of " + levels[i].toLowerCase() + ".";
            B[12 + stages[i]] = levels[i];
        }
        A[115] = "Pause";
        A[116] = "Skip";
        A[117] = "On";
        A[118] = "Off";
        A[119] = "A new game erases your progress. Go on?";
        A[120] = "Back to the main menu?";
        A[121] = "Do you really want to quit?";
        A[122] = "You failed. Try again from the checkpoint?";
        A[123] = "Go back to the last checkpoint?";
        A[124] = "Restart this level?";
        A[125] = "Want more games?";
        A[126] = "Long ago, eight places\nfell to the guards\nof the Keep.";
        A[127] = "One hero sets out\nto free them all.";
        B[1] = "You were hit. The level is lost.";
        B[4] = "Time is up.";
        B[5] = "You ran out of health.";
        B[6] = "The level is lost.";
        B[27] = "Level complete!";
        B[135] = "The Keep is free. You have finished every level. Thank you for playing!";
        B[140] = "Guide|Welcome, hero. The guards hold this place.";
        B[141] = "Guide|Beat them with select and reach the east side. Your power is on the left soft key.";
        B[142] = "Guide|You made it through. On to the next!";
    }
}

/**
 * The stage data, ids 8..37: tile types, tile sets, one map, one set of scripts and the sprites of
 * each kind of stage. Stages share the bytes that nothing tells apart.
 */
class Levels {
    static final int COLS = 48;
    static final int ROWS = 32;

    /** GameCanvas.stageResources for the playable stages: tile types, tile set, map, scripts, sprites. */
    static final int[][] RESOURCES = {{1, 8, 9, 10, 11, 12}, {2, 8, 9, 13, 14, 15}, {3, 16, 17, 18, 19, 20}, {4, 16, 17, 21, 22, 23},
            {7, 24, 25, 26, 27, 28}, {8, 24, 25, 29, 30, 31}, {9, 24, 25, 32, 33, 34}, {10, 24, 25, 35, 36, 37}};

    static void pack(ResourcePacker p) throws IOException {
        int[] colours = {0x806040, 0x404040, 0x507050, 0x303830, 0x605070, 0x383040};
        for (int[] r : RESOURCES) {
            int stage = r[0];
            // Stages 1-2 are group 0, 3-4 group 1, 7-10 group 2, each with a floor and a wall
            // colour.
            int group = stage <= 2 ? 0 : stage <= 4 ? 1 : 2;
            // The same byte for every stage, so it is stored once.
            p.put(r[1], ResourcePacker.LEVELS, new byte[]{0x01});
            p.put(r[2], ResourcePacker.LEVELS, ResourcePacker.tileSet(colours[group * 2], colours[group * 2 + 1]));
            // Map and scripts are the same for every stage, so one copy of each is stored; sprites
            // differ only for the weapon stages and stage 10.
            p.put(r[3], ResourcePacker.LEVELS, map());
            p.put(r[4], ResourcePacker.LEVELS, scripts());
            p.put(r[5], ResourcePacker.LEVELS, sprites(stage));
        }
    }

    /** Walls round the border and a wall of two columns in the middle; tile 0 floor, 1 wall. */
    static byte[] map() {
        // A 4-byte header of columns, then rows, as little-endian 16-bit (48 and 32 need only the
        // low bytes), then 2 bytes a cell with the tile in the low byte: 4 + 48 * 32 * 2 = 3076
        // bytes.
        byte[] map = new byte[4 + COLS * ROWS * 2];
        map[1] = COLS;
        map[3] = ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // && binds tighter than ||, so the middle wall covers only rows 6..22 of columns
                // 20 and 21.
                boolean wall = row == 0 || col == 0 || row == ROWS - 1 || col == COLS - 1 || (col == 20 || col == 21) && row >= 6 && row <= 22;
                map[4 + (row * COLS + col) * 2] = (byte) (wall ? 1 : 0);
            }
        }
        return map;
    }

    /**
     * Group 1, the start cutscene: the camera pans, event 239 selects zone 1, a header dialog
     * with portrait 2 and a dialog; meanwhile the actor walks. Group 2, the exit cutscene: a
     * dialog, then event 203. Group 3, the boss of stage 10 pacing, started to loop.
     */
    static byte[] scripts() throws IOException {
        Out out = new Out();
        // Three groups; each pair that follows is a group id and how many of the next scripts it
        // owns: group 1 takes two, groups 2 and 3 one each.
        out.b(3);
        out.w(1).b(2).w(2).b(1).w(3).b(1);
        out.script(1, 1, -1, new int[][][]{{{0}, {11, 0, 0}}, {{12}, {11, 48, 0}}, {{13}, {38, 239, 1}, {108, 2}, {107, 140}}, {{14}, {105, 141}}});
        out.script(2, 1, 5, new int[][][]{{{0}, {21, 64, 56}, {22, 9}}, {{12}, {21, 96, 56}, {22, 1}}});
        out.script(1, 0, -1, new int[][][]{{{0}, {105, 142}}, {{1}, {37, 203}}});
        // Sprite 20 is the boss; it moves between y 100 and 150 at times 0, 30 and 60.
        out.script(2, 1, 20, new int[][][]{{{0}, {21, 320, 100}}, {{30}, {21, 320, 150}}, {{60}, {21, 320, 100}}});
        return out.bytes();
    }

    /**
     * The player's start, zone 1, the start trigger (cutscene 1), an actor, three enemies, a
     * checkpoint and the exit trigger (cutscene 2). Stages 1 and 2 give the player the weapon
     * sheet; stage 10 has the boss instead of the exit, and a trigger that starts its pacing.
     */
    static byte[] sprites(int stage) throws IOException {
        int playerSheet = stage <= 2 ? ResourcePacker.WEAPON_SHEET : ResourcePacker.PLAYER_SHEET;
        int e = ResourcePacker.ENEMY_SHEET;
        List<int[]> records = new ArrayList<int[]>();
        // The second word of each record is the sprite id that scripts and tests use: 5 the actor,
        // 10..12 the guards, 20 the boss.
        records.add(new int[]{1, 1, 40, 64, 1, playerSheet});
        records.add(new int[]{50, 2, 0, 0, 4, -1, 384, 224, 1});
        records.add(new int[]{51, 3, 16, 32, 7, -1, 48, 48, -1, 205, 0, 1});
        records.add(new int[]{2, 5, 64, 56, 4, ResourcePacker.ACTOR_SHEET, 0, 0, -1});
        records.add(new int[]{24, 10, 232, 80, 6, e, 0, 0, -1, 100, 0});
        records.add(new int[]{24, 11, 264, 150, 6, e, 0, 0, -1, 100, 0});
        records.add(new int[]{24, 12, 300, 100, 6, e, 0, 0, -1, 100, 0});
        records.add(new int[]{52, 6, 184, 8, 4, -1, 8, 240, -1});
        if (stage == 10) {
            // 300 is the health LastLevelIT expects on the boss's bar.
            records.add(new int[]{17, 20, 320, 128, 8, ResourcePacker.BOSS_SHEET, 0, 0, -1, 300, 205, 0, 2});
            // Its last word, 3, names the pacing group, as 1 and 2 do for the cutscene triggers.
            records.add(new int[]{51, 8, 16, 32, 7, -1, 48, 48, -1, 205, 2, 3});
        } else {
            records.add(new int[]{51, 7, 352, 8, 7, -1, 24, 240, -1, 205, 0, 2});
        }
        Out out = new Out();
        for (int[] record : records) {
            for (int word : record) {
                // Each value goes out as a little-endian 16-bit word, so -1 becomes FF FF.
                out.w(word);
            }
        }
        return out.bytes();
    }

    /** Little-endian writer of the script and sprite data. */
    static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out b(int v) {
            // Only the low 8 bits are kept.
            bytes.write(v);
            return this;
        }

        Out w(int v) {
            bytes.write(v);
            bytes.write(v >> 8);
            return this;
        }

        /** Commands are {time}, then ops {opcode, 16-bit operands...}; op 22 takes one byte. */
        void script(int kind, int flags, int spriteId, int[][][] commands) {
            b(kind).b(flags);
            // Only kinds 2 and 3 write a sprite id; kind 1 scripts pass -1, which is not written.
            if (kind == 2 || kind == 3) {
                w(spriteId);
            }
            w(commands.length);
            for (int[][] command : commands) {
                // The time as 16-bit, then the op count as one byte.
                w(command[0][0]).b(command.length - 1);
                for (int i = 1; i < command.length; i++) {
                    b(command[i][0]);
                    for (int j = 1; j < command[i].length; j++) {
                        if (command[i][0] == 22) {
                            b(command[i][j]);
                        } else {
                            w(command[i][j]);
                        }
                    }
                }
            }
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
