import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key combos: on the menu every level unlocked and saved; in play the level failed, the camera
 * freed from zones and failure switched off. ProgressIT wins its levels with the "level won" one.
 */
public class CombosIT {
    /**
     * Starting again keeps the record stores, so the second read of maxLevel after start checks
     * the saved value, not the one still in memory.
     */
    @Test
    public void combosUnlockTheLevelsFailTheLevelFreeTheCameraAndSwitchFailureOff() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.combo("7383");
        GameHost.waitForScreen(98);
        GameHost.waitForScreen(3);
        assertEquals(9, GameHost.getInt("maxLevel"));
        GameHost.start();
        assertEquals("saved", 9, GameHost.getInt("maxLevel"));
        GameHost.toMainMenu(false);
        GameHost.playNewGame();
        GameHost.skipCutscene();

        GameHost.combo("6422");
        GameHost.waitUntil("the retry question", () -> GameHost.menuState(0) == 4 && GameHost.gameVar(69) == 122);
        assertEquals(GameHost.textB(6), ((String[]) GameHost.get("gameStrings"))[4]);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForMenuState(0);
        GameHost.skipCutscene();

        GameHost.combo("7952");
        assertTrue(((boolean[]) GameHost.get("comboDone"))[3]);
        GameHost.place(GameHost.player(), 40, 248);
        // camY is 8.8 fixed point and falls as the view moves down; freed from zone 1's bottom at
        // 224, it may reach -(256 - 116) = -140 pixels, and the + 1 allows one pixel of easing.
        GameHost.waitUntil("the camera at the map's bottom, past zone 1", () -> GameHost.getInt("camY") >> 8 <= -(256 - 116) + 1);

        GameHost.combo("6454");
        assertTrue(((boolean[]) GameHost.get("comboDone"))[4]);
        ((int[]) GameHost.get("gameVars"))[9] = 0;
        GameHost.waitFrames(10);
        assertFalse(GameHost.flag(11));
        assertEquals(0, GameHost.menuState(0));
    }
}
