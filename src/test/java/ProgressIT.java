/*
 * Wins the first two levels with the cheat combo and leaves to the main menu. It then restarts and
 * checks that the reached level, the chosen level and the sound setting are read back. The next
 * two checks show that Continue loads the third level and that level select offers only the levels
 * reached. Levels map to stages in the order 3, 4, 1, 2, so the third level is stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Progress: the level-complete card, the record store across starts, continue, level select. */
public class ProgressIT {
    @Test
    public void progressIsSavedAndReadBackAndChoosesTheLevelToLoad() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.playNewGame();
        winLevel();
        GameHost.press(GameHost.FIRE);
        // The second level is stage 4.
        GameHost.enterLevel(4);
        winLevel();
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3);

        // The next start reads the progress back.
        GameHost.start();
        // Two levels won gives 3: the levels up to the next one to play.
        assertEquals(3, GameHost.getInt("maxLevel"));
        assertEquals(3, GameHost.getInt("levelPick"));
        // toMainMenu(false) left the sound off on the earlier run, and that setting comes back
        // off.
        assertFalse((Boolean) GameHost.get("soundOn"));
        GameHost.toMainMenu(false);
        // Eight items show now, against six with no progress.
        assertEquals("continue and level select show", 8, GameHost.menuState(3));
        GameHost.selectMenuItem(22);
        GameHost.waitForMenuState(0);
        assertEquals(22, GameHost.gameVar(0));
        // New game asks question 119, the warning that progress will be erased; FIRE declines it.
        assertEquals(119, GameHost.gameVar(1));
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMenuState(1);
        GameHost.selectMenuItem(23);
        GameHost.waitUntil("the level to continue", () -> GameHost.getInt("curScreen") == 98);
        // Continue loads the third level, which is stage 1.
        assertEquals(1, GameHost.getInt("stage"));

        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.selectMenuItem(24);
        GameHost.waitForMenuState(3);
        assertEquals("the levels reached", 3, GameHost.menuState(3));
        GameHost.press(GameHost.DOWN);
        // One DOWN from the first row picks the second level, stage 4.
        GameHost.press(GameHost.FIRE);
        GameHost.waitUntil("the level chosen", () -> GameHost.getInt("curScreen") == 98);
        assertEquals(4, GameHost.getInt("stage"));
    }

    /** The "level won" key combo, then the level-complete card. */
    private static void winLevel() {
        GameHost.skipCutscene();
        // Once the combo is entered, menu state 20 is the level-complete card.
        GameHost.combo("4476");
        GameHost.waitForMenuState(20);
    }
}
