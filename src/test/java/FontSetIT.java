/*
 * Checks the game's font, tile set and sprite sheets after a new game reaches the first level,
 * reaching them through GameHost's reflection. Wrapping is checked through the line counts that
 * drawWrapped returns and the per-line character counts from lineCharCount. Drawing is checked by
 * rendering onto GameHost's black 128x128 image and comparing pixel arrays, or by finding those
 * pixels on the host's screen, shifted by the camera.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** FontSet's rules, through the font, tile set and sheets that the running game built. */
public class FontSetIT {
    /**
     * Parameter types for calling drawWrapped directly; WRAPPED_RENDER leaves out Graphics because
     * GameHost.render puts it first itself.
     */
    static final Class<?>[] WRAPPED = {Graphics.class, String.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
            int.class, boolean.class};
    static final Class<?>[] WRAPPED_RENDER = {String.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
            boolean.class};
    static final Class<?>[] INT2 = {int.class, int.class};

    @Test
    public void textWrapsTypesAndPagesAndTilesAndFramesDrawAtTheirPlaces() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.playNewGame();
        Object font = GameHost.get("fontSet");
        Class<?> type = font.getClass();

        // Wrapping breaks at spaces, inside the width, and at '\n'.
        String text = "The quick brown fox jumps over the lazy dog again and again";
        // Called with a null Graphics; only the returned line count is used.
        int lines = (Integer) GameHost.call(type, font, "drawWrapped", WRAPPED, null, text, 0, 0, 60, -1, -1, -1, 20, 3, true);
        assertTrue(lines > 2);
        StringBuilder joined = new StringBuilder();
        int start = 0;
        for (int i = 0; i < lines; i++) {
            int count = (Integer) GameHost.call(type, null, "lineCharCount", INT2, i, 1);
            String line = text.substring(start, start + count);
            int width = (Integer) GameHost.call(type, font, "stringWidth", new Class<?>[]{String.class}, line);
            assertTrue(line, width <= 60 && !line.startsWith(" ") && !line.endsWith(" "));
            joined.append(i > 0 ? " " : "").append(line);
            // The extra 1 steps over the space where the line broke, so rejoining with single
            // spaces must give back the text exactly.
            start += count + 1;
        }
        assertEquals(text, joined.toString());
        // Two short words in a wide box still give two lines, so the break comes from the newline
        // and not from the width.
        assertEquals(2, GameHost.call(type, font, "drawWrapped", WRAPPED, null, "ab\ncd", 0, 0, 120, -1, -1, -1, 20, 3, true));

        // Typing draws only the first maxChars characters.
        int[] typed = GameHost.render(font, "drawWrapped", WRAPPED_RENDER, text, 0, 0, 60, 0, 2, 7, 20, 2, true);
        // Anchor 20 is the MIDP TOP|LEFT, and seven characters match the 7 passed in the typed
        // call above.
        int[] first = GameHost.render(font, "drawString", new Class<?>[]{String.class, int.class, int.class, int.class}, text.substring(0, 7), 0, 0, 20);
        assertArrayEquals(first, typed);

        // The start cutscene's header dialog types out, then pages two lines at a time.
        GameHost.waitUntil("the header dialog", () -> GameHost.getInt("mode") == 1);
        int before = GameHost.gameVar(68);
        GameHost.waitFrames(2);
        int typedNow = GameHost.gameVar(68);
        // As the assertions use them, gameVar 68 is how many characters are typed so far, 67 is
        // the page's full count and 64 is the page's first line.
        assertTrue(typedNow > before && typedNow < GameHost.gameVar(67));
        assertEquals(0, GameHost.gameVar(64));
        GameHost.press(GameHost.FIRE);
        assertEquals("the page is typed out", GameHost.gameVar(67), GameHost.gameVar(68));
        GameHost.press(GameHost.FIRE);
        assertEquals("the next page starts two lines on", 2, GameHost.gameVar(64));

        // Map tiles and sprite frames draw at their places.
        GameHost.skipCutscene();
        GameHost.waitUntil("the camera settled", () -> GameHost.getInt("camX") == GameHost.getInt("camTargetX"));
        // The extra frames let a frame drawn with the settled camera reach the display.
        GameHost.waitFrames(2);
        // The camera values are 8.8 fixed point, so the shift by 8 gives whole pixels.
        int camX = GameHost.getInt("camX") >> 8;
        int camY = GameHost.getInt("camY") >> 8;
        Object tiles = GameHost.get("tileSetA");
        int[] wall = GameHost.render(tiles, "paintModule", new Class<?>[]{int.class, int.class, int.class, int.class}, 1, 8, 16, 0);
        // A box from 8,16 to 16,24 means the module is 8 by 8 pixels.
        assertArrayEquals("a module at its point", new int[]{8, 16, 16, 24}, box(wall));
        // A pixel rendered at 8,16 moves to camX, 32 + camY: map point 0,32, which is row 4 of
        // 8-pixel tiles, seen through the camera.
        assertTrue("a wall tile of column 0, row 4", GameHost.onScreen(wall, camX - 8, 32 + camY - 16));

        Object player = GameHost.player();
        Object sheet = GameHost.field(player, "sheet");
        short[] part = ((short[][]) GameHost.field(sheet, "frameParts"))[0];
        short[] rect = (short[]) GameHost.field(sheet, "moduleRect");
        // moduleRect holds four shorts per module, and the width and height are at places 2 and 3;
        // part gives the module and its x and y offsets.
        int w = rect[part[0] * 4 + 2];
        int h = rect[part[0] * 4 + 3];
        Class<?>[] frameTypes = {int.class, int.class, int.class, int.class, int.class, int.class};
        int[] frame = GameHost.render(sheet, "paintFrame", frameTypes, 0, 64, 64, 0, 0, 0);
        assertArrayEquals("a frame's part at its offset", new int[]{64 + part[1], 64 + part[2], 64 + part[1] + w, 64 + part[2] + h}, box(frame));
        int[] mirrored = GameHost.render(sheet, "paintFrame", frameTypes, 0, 64, 64, 1, 0, 0);
        // With offset 2 and width 8, the plain part spans x 66 to 74 and the mirrored one 54 to
        // 62.
        assertArrayEquals("mirrored round the origin", new int[]{64 - part[1] - w, 64 + part[2], 64 - part[1], 64 + part[2] + h}, box(mirrored));
        int[] drawn = GameHost.render(player, "paint", new Class<?>[]{int.class, int.class, int.class, int.class, int.class}, 64, 64, 0, 0, 0);
        // The shift moves the render's point 64,64 onto the player's pixel position plus the
        // camera.
        assertTrue("the player's frame", GameHost.onScreen(drawn, GameHost.pixelX(player) + camX - 64, GameHost.pixelY(player) + camY - 64));
    }

    /** Left, top, right and bottom (exclusive) of the pixels that are not black. */
    static int[] box(int[] pixels) {
        // Starts inverted, so the first lit pixel sets every edge; with no lit pixel it comes back
        // as 128, 128, 0, 0.
        int[] box = {128, 128, 0, 0};
        for (int i = 0; i < pixels.length; i++) {
            // The mask ignores alpha; the index maps to x = i % 128 and y = i / 128.
            if ((pixels[i] & 0xffffff) != 0) {
                box[0] = Math.min(box[0], i % 128);
                box[1] = Math.min(box[1], i / 128);
                box[2] = Math.max(box[2], i % 128 + 1);
                box[3] = Math.max(box[3], i / 128 + 1);
            }
        }
        return box;
    }
}
