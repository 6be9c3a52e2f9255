/*
 * Picks the third level, stage 1, whose player uses the weapon sheet, and checks that its paint
 * draws at the screen's origin. It then uses the power and watches the charge animation end.
 * Finally it moves the player near the guards until a strike lands, which fails the level through
 * question 122 with exit reason 1 while health stays at 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stages 1 and 2: GameCanvas draws the player as the weapon, and a landed strike fails the level. */
public class WeaponStageIT {
    @Test
    public void stageOneDrawsTheWeaponAndFailsOnAStrike() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.openLevelSelectUnlocked();
        // Two DOWNs from the first row select the third level, which is stage 1.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.enterLevel(1);
        GameHost.skipCutscene();
        Object player = GameHost.player();
        // paint takes five ints, and all of them are passed as zero.
        Class<?>[] paint = {int.class, int.class, int.class, int.class, int.class};
        assertTrue("the weapon at the screen's origin",
                GameHost.eventually(() -> GameHost.onScreen(GameHost.render(player, "paint", paint, 0, 0, 0, 0, 0), 0, 0)));

        // The power charges the weapon: animation 4 for params[0] frames, then 5, then standing.
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(4, GameHost.field(player, "animation"));
        GameHost.waitUntil("the charge spent", () -> (Integer) GameHost.field(player, "animation") < 4);
        assertEquals(0, GameHost.gameVar(8));

        // Point 200, 80 is near guard 10, placed at 232, 80.
        GameHost.place(player, 200, 80);
        // The wait also ends if any menu opens, so it cannot hang when the failure follows before
        // flag 12 is seen.
        GameHost.waitUntil("a strike landing", () -> GameHost.flag(12) || GameHost.menuState(0) != 0);
        assertEquals("health is not what fails here", 100, GameHost.gameVar(9));
        GameHost.waitUntil("the retry question", () -> GameHost.menuState(0) == 4 && GameHost.gameVar(69) == 122);
        assertEquals(1, GameHost.getInt("exitReason"));
    }
}
