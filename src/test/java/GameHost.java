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
    private static Class<?> canvas;

    private GameHost() {}

    /** Starts the game the first time, or again (same record stores) after the last one ended. */
    static void start() {
        String jad = new File(System.getProperty("jad", "target/hero.jad")).getAbsolutePath();
        if (canvas == null) {
            Headless.main(new String[]{"--device", "dev/hero.xml", jad});
        } else {
            stop();
            Common.openMIDletUrlSafe(new File(jad).toURI().toString());
        }
        waitUntil("the game canvas", () -> {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && midlet.getClass().getName().equals("GloftHERO") && canvasClass() != null;
        });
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
        waitForMenuState(9);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitForMenuState(0);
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

    /** Ends the running game's main loop, the way the menu's exit does. */
    static void stop() {
        set("gameFlags", 0);
    }

    static Class<?> gameClass(String name) {
        try {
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
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static int getInt(String field) {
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
        int target = getInt("frameCounter") + frames;
        waitUntil(frames + " frames", () -> getInt("frameCounter") >= target);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception ex) {
                // Not ready yet.
            }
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
        EmulatorContext context = (EmulatorContext) get(Common.class, MIDletBridge.getMicroEmulator(), "emulatorContext");
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }
}
