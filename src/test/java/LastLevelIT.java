/*
 * Drives a fresh game through GameHost to the eighth level and skips its opening cutscene. It then
 * reads the boss's health values and one pixel of its bar, and checks that a guard's hit leaves
 * the boss's bar alone. The bar is held at 50 until the boss's state word reaches 45, and the end
 * text and the more-games question follow. Each press assumes the wait before it has finished, so
 * the order of the steps matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The last level: its card and start cutscene, the boss's bar and defeat, and the end of the game. */
public class LastLevelIT {
    @Test
    public void theBossShowsItsBarCanBeBeatenAndTheEndScreenFollows() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.openLevelSelectUnlocked();
        // From the first level row, one UP lands on row 41, the eighth level's entry in text pack
        // A, so the level list wraps upward.
        GameHost.press(GameHost.UP);
        assertTrue(GameHost.eventually(() -> GameHost.showsMenuRow(41)));
        GameHost.press(GameHost.FIRE);
        // Screen 98 shows while a level loads, and progressDone marks the load as finished; the
        // eighth level is stage 10, as in Levels.RESOURCES.
        GameHost.waitUntil("stage 10 loaded", () -> GameHost.getInt("curScreen") == 98 && (Boolean) GameHost.get("progressDone"));
        assertEquals(10, GameHost.getInt("stage"));
        // Text 114 is 104 plus the stage number, which is stage 10's card line.
        assertTrue("its card", GameHost.eventually(() -> GameHost.showsWrapped(GameHost.text(114), 64, 59, 126, 3)));
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(6);
        GameHost.waitUntil("its start cutscene's header dialog", () -> GameHost.getInt("mode") == 1);
        GameHost.skipCutscene();

        Object boss = GameHost.sprite(20);
        // The array is fetched once here and is read again inside the loop below, so the loop sees
        // the values the game writes into it.
        int[] params = (int[]) GameHost.field(boss, "params");
        // Both values start at 300, the health word of the boss's sprite record; var 39 is the one
        // the rest of the test follows.
        assertEquals(300, GameHost.gameVar(38));
        assertEquals(300, GameHost.gameVar(39));
        GameHost.waitFrames(2);
        BufferedImage screen = GameHost.screen();
        // getRGB includes alpha, so the mask keeps only the colour for the comparison.
        assertEquals("the boss's bar", 12895232, screen.getRGB(31, 103) & 0xffffff);

        Object player = GameHost.player();
        Object guard = GameHost.sprite(10);
        GameHost.waitUntil("a guard hit", () -> {
            GameHost.place(player, GameHost.pixelX(guard) - 12, GameHost.pixelY(guard));
            GameHost.press(GameHost.FIRE);
            // Index 6 starts at 100, the health word of guard record 10, so a value below 100
            // means a strike landed; the player is moved 12 pixels left of the guard before each
            // strike.
            return ((int[]) GameHost.field(guard, "params"))[6] < 100;
        });
        assertEquals("a guard's hit leaves the boss's bar", 300, GameHost.gameVar(39));
        GameHost.waitUntil("the boss beaten", () -> {
            GameHost.place(player, GameHost.pixelX(boss) - 12, GameHost.pixelY(boss));
            GameHost.press(GameHost.FIRE);
            if (params[0] != 45) {
                // The bar follows the boss's health but does not drop below 50 while it stands:
                // health 30 shows 50, health 120 shows 120.
                assertEquals("held at 50 while it stands", Math.max(50, params[6]), GameHost.gameVar(39));
            }
            return params[0] == 45;
        });
        // Once the state reaches 45, the bar value turns to -1.
        assertEquals(-1, GameHost.gameVar(39));

        GameHost.waitUntil("the end screen", () -> {
            // FIRE is pressed only while menu state 0 is 0, so no press lands on the end screen
            // once state 31 is up.
            if (GameHost.menuState(0) == 0) {
                GameHost.press(GameHost.FIRE);
            }
            return GameHost.menuState(0) == 31;
        });
        assertTrue(GameHost.eventually(() -> GameHost.showsWrapped(GameHost.textB(135), 64, 58, 100, 3)));
        GameHost.press(GameHost.FIRE);
        // Var 69 holds the id of the question on screen; 125 is the more-games question.
        GameHost.waitUntil("the more games question", () -> GameHost.menuState(0) == 4 && GameHost.gameVar(69) == 125);
        // SOFT_RIGHT answers Yes, which leads to screen 7, the more-games screen.
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(7);
    }
}
