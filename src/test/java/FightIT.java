import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The power, the checkpoint box, enemies striking and beaten, failing and the retry. */
public class FightIT {
    @Test
    public void enemiesStrikeAndFallTheLevelFailsAndTheCheckpointBringsItBack() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.playNewGame();
        GameHost.skipCutscene();

        // The left soft key turns the power on and off; it drains the blue bar while on.
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.flag(0));
        GameHost.waitFrames(12);
        assertTrue(GameHost.gameVar(10) < 100);
        GameHost.press(GameHost.SOFT_LEFT);
        assertFalse(GameHost.flag(0));
        // Read just after switching off; if the value moves over the next 8 frames, the power is
        // still draining the bar.
        int blue = GameHost.gameVar(10);
        GameHost.waitFrames(8);
        assertEquals(blue, GameHost.gameVar(10));

        // Over the wall's top end and through the checkpoint box at x 184..192.
        GameHost.hold(GameHost.UP, 10);
        GameHost.hold(GameHost.RIGHT, 76);
        // saved[1] is compared below with the player's posX, so it is 8.8 fixed point; >> 8 gives
        // pixels.
        int[] saved = ((int[][]) GameHost.get("savedSprites"))[550];
        assertTrue("saved at the checkpoint box", saved[1] >> 8 >= 184 && saved[1] >> 8 < 192);

        // The enemies come and strike.
        GameHost.waitUntil("a strike landing", () -> GameHost.gameVar(9) < 100);
        Class<?> sprite = GameHost.gameClass("Sprite");
        Object attacker = GameHost.get(sprite, null, "lastAttacker");
        // Type 24 is also the type the targeted check below requires.
        assertEquals(24, GameHost.field(attacker, "type"));

        // With three of them closing in, one of them, and no other sprite, is picked out to wait.
        GameHost.waitUntil("an enemy picked out", () -> {
            for (Object each : (Object[]) GameHost.get("sprites")) {
                // The first targeted sprite decides the pass: if it is not of type 24 the pass
                // fails and the wait polls again.
                if (each != null && (Boolean) GameHost.field(each, "targeted")) {
                    return (Integer) GameHost.field(each, "type") == 24;
                }
            }
            return false;
        });

        // Select strikes: the enemy in reach loses health and shows its bar, then falls.
        GameHost.waitUntil("an enemy beaten", () -> {
            // Fire is pressed on every pass until a hit sprite's params[0] reads 10; while a hit
            // exists, its bar must show and gameVars 39 must equal params[6].
            GameHost.press(GameHost.FIRE);
            Object hit = GameHost.get(sprite, null, "lastHit");
            if (hit != null) {
                assertTrue("its bar", GameHost.gameVar(41) > 0);
                assertEquals(GameHost.gameVar(39), ((int[]) GameHost.field(hit, "params"))[6]);
            }
            return hit != null && ((int[]) GameHost.field(hit, "params"))[0] == 10;
        });
        Object beaten = GameHost.get(sprite, null, "lastHit");

        // Out of health, the level fails and the keys stop; accepting the retry restores the checkpoint.
        ((int[]) GameHost.get("gameVars"))[9] = 1;
        GameHost.waitUntil("the failure", () -> !GameHost.flag(2));
        // The power key after the failure must leave flag 0 clear, which shows keys are ignored.
        GameHost.press(GameHost.SOFT_LEFT);
        assertFalse("the keys no longer drive the player", GameHost.flag(0));
        GameHost.waitUntil("the retry question", () -> GameHost.menuState(0) == 4 && GameHost.gameVar(69) == 122);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("play again", () -> GameHost.menuState(0) == 0);
        assertEquals(100, GameHost.gameVar(9));
        // The retry puts the player back at the x saved at the checkpoint box.
        assertEquals(saved[1], GameHost.field(GameHost.player(), "posX"));
        assertNotEquals("the beaten enemy is back", 10, ((int[]) GameHost.field(beaten, "params"))[0]);
        assertTrue((Boolean) GameHost.call(sprite, beaten, "isActive", new Class<?>[0]));
    }
}
