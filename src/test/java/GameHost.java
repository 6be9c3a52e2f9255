import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the built JAD in MicroEmulator's windowless host in this JVM, with record stores in
 * memory: presses keys through the host's DisplayAccess and reads GameCanvas's statics, which
 * live in the host's class loader, by reflection.
 */
final class GameHost {
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int FIRE = -20;
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;
    /**
     * canvasClass looks this up again on every start, so get reads the running game's statics.
     */
    private static Class<?> canvas;

    private GameHost() {}

    /** Starts the game the first time, or again (same record stores) after the last one ended. */
    static void start() {
        String jad = new File(System.getProperty("jad", "target/hero.jad")).getAbsolutePath();
        // The MIDlet before a restart; the wait below requires a different one, so the ended
        // game's statics are never taken for the new one's.
        Object last = canvas == null ? null : MIDletBridge.getCurrentMIDlet();
        if (canvas == null) {
            // Only the first start launches the host; later starts reuse it and reload only the
            // MIDlet.
            Headless.main(new String[]{"--device", "dev/hero.xml", jad});
        } else {
            stop();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitUntil("the game canvas", () -> {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // fontSet being set is the sign the canvas is ready; every text and render helper
            // needs it.
            return midlet != last && midlet.getClass().getName().equals("GloftHERO") && canvasClass() != null
                    && get("fontSet") != null;
        });
        // One frame proves frameCounter is advancing before tests wait on it.
        waitFrames(1);
    }

    private static Class<?> canvasClass() {
        try {
            canvas = Class.forName("GameCanvas", false, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
            return canvas;
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /** From a clean start: through the intro (skipped) and the sound question to the main menu. */
    static void toMainMenu(boolean sound) {
        // The presses wait for menu state 9, or they could land before the intro reads keys.
        waitForMenuState(9);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitForMenuState(0);
        // Up picks the other answer of the sound question; Fire alone takes the one already
        // selected.
        if (sound) {
            press(UP);
        }
        press(FIRE);
        waitForMenuState(2);
        press(FIRE);
        waitForMenuState(1);
    }

    static void waitForMenuState(int state) {
        waitUntil("menu state " + state, () -> get("menuState") != null && menuState(0) == state);
    }

    static void waitForScreen(int screen) {
        waitUntil("screen " + screen, () -> getInt("curScreen") == screen);
    }

    /** Selects the menu row that shows text id, pressing down from where the cursor is. */
    static void selectMenuItem(int textId) {
        selectMenuItem(text(textId));
    }

    static void selectMenuItem(String label) {
        // At most 8 downs; if the label never shows, Fire still selects whatever row the cursor is
        // on.
        for (int i = 0; i < 8 && !showsMenuRow(label); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Whether the selected row of the open menu shows text id. */
    static boolean showsMenuRow(int textId) {
        return showsMenuRow(text(textId));
    }

    static boolean showsMenuRow(String label) {
        return shows(label, 64, cursorRowY(), 1);
    }

    /** The y of the main menu's selected row, as GameCanvas.drawMenu places it. */
    private static int cursorRowY() {
        int fontHeight = getInt("fontHeight");
        int visible = Math.min(menuState(3), getInt("menuVisibleRows"));
        // fontHeight + 4 >> 1 parses as (fontHeight + 4) >> 1. With fontHeight 10 and 5 visible
        // rows, row 0 is at 116 - 10 - 80 - 7 = 19, and each later row 16 lower.
        return 116 - fontHeight - visible * (fontHeight + 6) + menuState(1) * (fontHeight + 6) - (fontHeight + 4 >> 1);
    }

    /** New game from the main menu, accepting the question that progress brings, into the first level. */
    static void playNewGame() {
        selectMenuItem(22);
        waitUntil("the first level loading", () -> getInt("curScreen") == 98 || menuState(0) == 0);
        // Screen 98 first means no question came; otherwise Up then Fire accepts it.
        if (getInt("curScreen") != 98) {
            press(UP);
            press(FIRE);
        }
        enterLevel(3);
    }

    /** From the main menu: the unlock combo, then the level select with every level. */
    static void openLevelSelectUnlocked() {
        combo("7383");
        waitForScreen(98);
        waitForScreen(3);
        waitForMenuState(1);
        selectMenuItem(24);
        waitForMenuState(3);
    }

    /** Waits for a level's loading to end, takes its title card and waits for play. */
    static void enterLevel(int stage) {
        // The stage number is checked with progressDone, so an earlier finished load is not taken
        // for this one.
        waitUntil("stage " + stage + " loaded", () -> getInt("curScreen") == 98 && (Boolean) get("progressDone") && getInt("stage") == stage);
        press(FIRE);
        waitForScreen(6);
        waitUntil("play", () -> menuState(0) == 0);
    }

    /** Waits for a level's start cutscene, then skips it and its dialogs with the left soft key. */
    static void skipCutscene() {
        waitUntil("the start cutscene", () -> getInt("mode") != 0);
        waitUntil("the cutscene skipped", () -> {
            // Checked before each press, so no extra soft-left press lands in play, where it
            // toggles the power.
            if (getInt("mode") == 0) {
                return true;
            }
            press(SOFT_LEFT);
            return getInt("mode") == 0;
        });
    }

    /** Presses '*', '#', then the digits of a key combo. */
    static void combo(String digits) {
        // '*' and '#' are MIDP key codes 42 and 35; each digit is passed as its char, whose code
        // equals MIDP's KEY_NUM code.
        press(42);
        press(35);
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    static Object player() {
        return get("player");
    }

    /** The first sprite with that id. */
    static Object sprite(int id) {
        Object[] sprites = (Object[]) get("sprites");
        for (Object sprite : sprites) {
            if (sprite != null && (Integer) field(sprite, "id") == id) {
                return sprite;
            }
        }
        throw new AssertionError("no sprite " + id);
    }

    static Object field(Object owner, String name) {
        return get(owner.getClass(), owner, name);
    }

    static int pixelX(Object sprite) {
        return (Integer) field(sprite, "posX") >> 8;
    }

    static int pixelY(Object sprite) {
        return (Integer) field(sprite, "posY") >> 8;
    }

    /** Puts a sprite at a map point, in pixels. */
    static void place(Object sprite, int x, int y) {
        set(sprite.getClass(), sprite, "posX", x << 8);
        set(sprite.getClass(), sprite, "posY", y << 8);
    }

    static String text(int id) {
        return call(canvas, null, "getText", new Class<?>[]{byte[].class, int.class}, get("textPackA"), id).toString();
    }

    static String textB(int id) {
        return call(canvas, null, "getText", new Class<?>[]{byte[].class, int.class}, get("textPackB"), id).toString();
    }

    static Object call(Class<?> type, Object owner, String name, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Method m = type.getDeclaredMethod(name, types);
            m.setAccessible(true);
            // An exception thrown by the method arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it fails as an AssertionError too.
            return m.invoke(owner, args);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Whether the screen shows text where the game's font draws it at x, y with a MIDP anchor:
     * every pixel of the glyphs is white on the screen.
     */
    static boolean shows(String text, int x, int y, int anchor) {
        return showsDrawn("drawString", new Class<?>[]{String.class, int.class, int.class, int.class}, text, x, y, anchor);
    }

    /** As shows, for text that the game wraps with FontSet.drawWrapped into width. */
    static boolean showsWrapped(String text, int x, int y, int width, int anchor) {
        Class<?>[] types = {String.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, boolean.class};
        return showsDrawn("drawWrapped", types, text, x, y, width, -1, -1, -1, anchor, 0, true);
    }

    /** Waits a few frames for the screen to show what shows or showsWrapped checks. */
    static boolean eventually(Condition condition) {
        for (int i = 0; i < 10; i++) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception ex) {
                // Unlike waitUntil, an exception fails at once, and 10 frames is the limit.
                throw new AssertionError(ex);
            }
            waitFrames(1);
        }
        return false;
    }

    private static boolean showsDrawn(String method, Class<?>[] types, Object... args) {
        int[] drawn = render(get("fontSet"), method, types, args);
        // Every pixel that is not pure white is cleared, so only glyph pixels are compared with
        // the screen.
        for (int i = 0; i < drawn.length; i++) {
            if ((drawn[i] & 0xffffff) != 0xffffff) {
                drawn[i] = 0;
            }
        }
        return onScreen(drawn, 0, 0);
    }

    /** What a FontSet method draws on a black 128x128 image, as ARGB pixels. */
    static int[] render(Object fontSet, String method, Class<?>[] types, Object... args) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 128);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        // A new MIDP mutable image starts white; filling it black makes undrawn pixels count as
        // empty for box and onScreen.
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        // The Graphics is put first in both types and arguments, so callers pass only the method's
        // own parameters.
        Class<?>[] allTypes = new Class<?>[types.length + 1];
        allTypes[0] = javax.microedition.lcdui.Graphics.class;
        System.arraycopy(types, 0, allTypes, 1, types.length);
        Object[] allArgs = new Object[args.length + 1];
        allArgs[0] = g;
        System.arraycopy(args, 0, allArgs, 1, args.length);
        call(fontSet.getClass(), fontSet, method, allTypes, allArgs);
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    /** Whether every pixel that is not black in drawn shows on the screen, moved by dx, dy. */
    static boolean onScreen(int[] drawn, int dx, int dy) {
        BufferedImage screen = screen();
        int lit = 0;
        for (int i = 0; i < drawn.length; i++) {
            int x = i % 128 + dx;
            int y = i / 128 + dy;
            // Pixels shifted off the 128 by 128 screen are skipped, not failed.
            if ((drawn[i] & 0xffffff) != 0 && x >= 0 && x < 128 && y >= 0 && y < 128) {
                lit++;
                if ((screen.getRGB(x, y) & 0xffffff) != (drawn[i] & 0xffffff)) {
                    return false;
                }
            }
        }
        // A drawing with nothing in view is false, so an empty or fully off-screen drawing never
        // passes.
        return lit > 0;
    }

    /** Ends the running game's main loop, the way the menu's exit does. */
    static void stop() {
        Object game = MIDletBridge.getCurrentMIDlet();
        set("gameFlags", 0);
        // Waits for the MIDlet to change, so the next start does not find the ended game still
        // current.
        waitUntil("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    static Class<?> gameClass(String name) {
        try {
            // Looked up in the game's class loader, where its statics live.
            return Class.forName(name, false, canvas.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    static Object get(String field) {
        return get(canvas, null, field);
    }

    static Object get(Class<?> type, Object owner, String field) {
        try {
            // getDeclaredField finds only fields declared on type itself, not inherited ones.
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static int getInt(String field) {
        // Unboxing throws NullPointerException if the field holds null; waitUntil counts that as
        // not ready.
        return (Integer) get(field);
    }

    static void set(String field, Object value) {
        set(canvas, null, field, value);
    }

    static void set(Class<?> type, Object owner, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static int menuState(int i) {
        // The byte is sign-extended, so values from 128 to 255 read as negative.
        return ((byte[]) get("menuState"))[i];
    }

    static int gameVar(int i) {
        return ((int[]) get("gameVars"))[i];
    }

    static boolean flag(int i) {
        return ((boolean[]) get("flags"))[i];
    }

    static void keyDown(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void keyUp(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A press the game sees on one frame. */
    static void press(int code) {
        // Held two frames so the game's key poll sees it at least once; the frame after release
        // keeps the next press from merging with this one.
        keyDown(code);
        waitFrames(2);
        keyUp(code);
        waitFrames(1);
    }

    static void hold(int code, int frames) {
        keyDown(code);
        waitFrames(frames);
        keyUp(code);
        waitFrames(1);
    }

    static void waitFrames(int frames) {
        // The target is fixed now, so the wait counts frames from this call, not from when polling
        // starts.
        int target = getInt("frameCounter") + frames;
        waitUntil(frames + " frames", () -> getInt("frameCounter") >= target);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Only Exceptions mean not ready; an AssertionError from a condition is an Error and
            // fails the test at once.
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception ex) {
                // Not ready yet.
            }
            // Each wait gives up after 30 seconds, polling every 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** What the host's display shows now. */
    static BufferedImage screen() {
        // emulatorContext is a private field of the host, read by reflection like the game's
        // statics.
        EmulatorContext context = (EmulatorContext) get(Common.class, MIDletBridge.getMicroEmulator(), "emulatorContext");
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }
}
