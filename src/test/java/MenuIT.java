/*
 * Walks the main menu with no saved progress, checking which items show, how the cursor wraps, how
 * the help and about pages wrap, and the exit question's No and Yes. Items are named by their text
 * ids in pack A, 22 for New game through 29 for Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's rules: wrapping, what shows when, the text pages, and the exit question. */
public class MenuIT {
    @Test
    public void theMainMenuWrapsHidesLockedItemsTurnsPagesAndExits() {
        GameHost.start();
        GameHost.toMainMenu(false);
        // No progress yet: continue and level select hidden; more games shown (the JAD has a link).
        assertEquals(6, GameHost.menuState(3));
        // Continue (23) and level select (24) are hidden, so DOWN from New game skips to More
        // games (25).
        GameHost.press(GameHost.DOWN);
        assertTrue(GameHost.eventually(() -> GameHost.showsMenuRow(25)));
        GameHost.press(GameHost.UP);
        // The first UP returns to New game, and the second one wraps to Exit.
        GameHost.press(GameHost.UP);
        assertTrue("up from the first wraps to the last", GameHost.eventually(() -> GameHost.showsMenuRow(29)));
        GameHost.press(GameHost.DOWN);
        assertTrue("down from the last wraps to the first", GameHost.eventually(() -> GameHost.showsMenuRow(22)));

        GameHost.selectMenuItem(27);
        GameHost.waitForMenuState(7);
        GameHost.press(GameHost.LEFT);
        // Help has five pages, texts 55 to 59, so LEFT from page index 0 wraps to index 4.
        assertEquals("help wraps to its fifth page", 4, GameHost.menuState(4));
        assertTrue(GameHost.eventually(() -> GameHost.showsWrapped(GameHost.text(59), 15, 78, 108, 6)));
        GameHost.press(GameHost.RIGHT);
        assertEquals(0, GameHost.menuState(4));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForMenuState(1);
        GameHost.selectMenuItem(28);
        GameHost.waitForMenuState(8);
        GameHost.press(GameHost.LEFT);
        // With 21 about pages, LEFT from index 0 gives 20, and two RIGHTs then go 20 to 0 to 1.
        assertEquals("about wraps to its 21st page", 20, GameHost.menuState(4));
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.menuState(4));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForMenuState(1);

        GameHost.selectMenuItem(29);
        GameHost.waitForMenuState(0);
        // While the exit question is up, var 0 holds 29, the text id of the item that asked it.
        assertEquals(29, GameHost.gameVar(0));
        // FIRE alone answers No.
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMenuState(1);
        assertTrue("No returns to the menu", GameHost.eventually(() -> GameHost.showsMenuRow(29)));
        Object game = MIDletBridge.getCurrentMIDlet();
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMenuState(0);
        // UP moves the answer to Yes; the test then waits until the current MIDlet object is no
        // longer the one saved before.
        GameHost.press(GameHost.UP);
        GameHost.keyDown(GameHost.FIRE);
        GameHost.waitUntil("Yes ending the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
