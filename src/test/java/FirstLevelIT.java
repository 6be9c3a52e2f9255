import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game plays the first level: its start cutscene, walking, walls, the camera and the exit. */
public class FirstLevelIT {
    @Test
    public void newGameWalksTheFirstLevelAndItsTriggersPlayCutscenes() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.playNewGame();
        Object player = GameHost.player();
        // posX is 8.8 fixed point; 40 is the start x in whole pixels.
        assertEquals(40, GameHost.pixelX(player));

        // The start trigger, where the player stands, plays the start cutscene: the camera pans.
        int leftmost = 0;
        while (GameHost.getInt("mode") != 1) {
            leftmost = Math.min(leftmost, GameHost.getInt("camX"));
            GameHost.waitFrames(1);
        }
        assertTrue("the camera moved", leftmost <= -(40 << 8));
        assertTrue(GameHost.flag(37));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitUntil("the cutscene skipped to its end", () -> GameHost.getInt("mode") == 0);
        // Flag 38 is the one the exit dialog raises later, so it must not be set by the start
        // cutscene.
        assertFalse(GameHost.flag(38));
        Object actor = GameHost.sprite(5);
        assertEquals("the actor's script ran to its end", 96, GameHost.pixelX(actor));
        assertEquals("zone 1 selected", 0, GameHost.getInt("selectedZone"));

        // The arrows walk; walls stop the player; the camera follows to the map's edge.
        GameHost.hold(GameHost.RIGHT, 10);
        assertEquals(3, GameHost.get(GameHost.gameClass("Sprite"), null, "facing"));
        assertTrue(GameHost.pixelX(player) > 50);
        GameHost.hold(GameHost.RIGHT, 70);
        assertEquals("stopped by the wall at x 160", 156, GameHost.pixelX(player));
        // The camera keeps the player 64 pixels from the view's left: -(156 - 64) = -92 pixels.
        GameHost.waitUntil("the camera following", () -> near(-(156 - 64), GameHost.getInt("camX")));
        GameHost.hold(GameHost.UP, 40);
        assertEquals("stopped by the top wall", 12, GameHost.pixelY(player));
        assertEquals("the camera stops at the map's top edge", 0, GameHost.getInt("camY"));
        GameHost.hold(GameHost.DOWN, 125);
        assertEquals("stopped by the bottom wall", 248, GameHost.pixelY(player));
        // -(224 - 116) = -108 pixels, 32 short of the -140 that the map's 256-pixel bottom would
        // allow.
        GameHost.waitUntil("the camera at the zone's bottom: 32 pixels above the map's", () -> near(-(224 - 116), GameHost.getInt("camY")));

        // The exit trigger plays the exit cutscene, which completes the level.
        GameHost.place(player, 340, 100);
        GameHost.hold(GameHost.RIGHT, 10);
        GameHost.waitUntil("the exit dialog", () -> GameHost.flag(38));
        GameHost.waitUntil("the level complete card", () -> {
            // Fire advances the dialog only while play is in menu state 0, so no press lands on
            // the complete card.
            if (GameHost.menuState(0) == 0) {
                GameHost.press(GameHost.FIRE);
            }
            return GameHost.menuState(0) == 20;
        });
        assertTrue(GameHost.eventually(() -> GameHost.shows(GameHost.textB(27), 64, 3, 1)));
    }

    @Test
    public void aScriptOpThatDoesNothingStillSkipsItsOperands() {
        GameHost.start();
        GameHost.toMainMenu(false);
        Class<?> canvas = GameHost.gameClass("GameCanvas");
        // One group of one kind-0 script: at time 0, op 106 and its 14 bytes, then op 109 (camera
        // mode 7); at time 1, op 109 (camera mode 9).
        byte[] script = {1, 1, 0, 1, 0, 0, 2, 0, 0, 0, 2, 106, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 109, 7, 0, 1, 0, 1, 109, 9, 0};
        // Op 106 does nothing; if its 14 operand bytes were not skipped they would be read as ops,
        // and op 109 would not set camera mode 7.
        GameHost.call(canvas, null, "loadScripts", new Class<?>[]{byte[].class}, (Object) script);
        GameHost.call(canvas, null, "startScript", new Class<?>[]{int.class, boolean.class}, 0, false);
        // Each runScript call runs one time step: time 0, then time 1; the third call finds the
        // end and returns true.
        GameHost.call(canvas, null, "runScript", new Class<?>[]{int.class}, 0);
        assertEquals(7, GameHost.getInt("cameraMode"));
        GameHost.call(canvas, null, "runScript", new Class<?>[]{int.class}, 0);
        assertEquals(9, GameHost.getInt("cameraMode"));
        assertTrue("the script ran to its end", (Boolean) GameHost.call(canvas, null, "runScript", new Class<?>[]{int.class}, 0));
    }

    /** Camera offsets are 8.8 fixed point; easing may leave them a fraction of a pixel off. */
    static boolean near(int pixels, int fixed) {
        // Under 256 is less than one pixel either way: near(92, 23600) holds, as 92 << 8 = 23552
        // and the gap is 48.
        return Math.abs(fixed - (pixels << 8)) < 256;
    }
}
