/*
 * Starts from a clean state and passes the splash (screen 2), screen 98 and the sound question. It
 * then opens the help, about and exit pages and checks their texts. Last, it unlocks level select
 * with a key combo and checks that the list opens on the first level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, and the texts of the main menu's pages, from the packed resources. */
public class StartIT {
    @Test
    public void cleanStartReachesTheMainMenuAndItsPagesShowTheirTexts() {
        GameHost.start();
        assertEquals("splash", 2, GameHost.getInt("curScreen"));
        GameHost.waitForScreen(98);
        GameHost.waitForMenuState(9);
        GameHost.waitForMenuState(0);
        assertTrue(GameHost.eventually(() -> GameHost.showsWrapped(GameHost.text(18), 64, 9, 96, 1)));
        // UP and FIRE answer the sound question (text 18); state 2 then needs one more FIRE before
        // the menu, state 1, appears.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMenuState(2);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMenuState(1);
        assertTrue("New game", GameHost.eventually(() -> GameHost.showsMenuRow(22)));

        GameHost.selectMenuItem(27);
        GameHost.waitForMenuState(7);
        assertTrue("help page 1", GameHost.eventually(() -> GameHost.showsWrapped(GameHost.text(55), 15, 78, 108, 6)));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForMenuState(1);

        GameHost.selectMenuItem(28);
        GameHost.waitForMenuState(8);
        String about = GameHost.text(62);
        // The about text carries the X.X.X placeholder, and the screen shows it replaced by the
        // MIDlet's version; the raw text never appears.
        assertTrue(about.contains("X.X.X"));
        assertTrue("the MIDlet's version", GameHost.eventually(() -> GameHost.showsWrapped(about.replace("X.X.X", "1.0.0"), 15, 78, 108, 6)));
        assertFalse(GameHost.showsWrapped(about, 15, 78, 108, 6));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForMenuState(1);

        GameHost.selectMenuItem(29);
        GameHost.waitForMenuState(0);
        assertTrue("exit question", GameHost.eventually(() -> GameHost.showsWrapped(GameHost.text(20), 64, 58, 96, 33)));
        GameHost.press(GameHost.FIRE);
        GameHost.waitForMenuState(1);

        // The combo leaves the menu in state 1 and makes level select, item 24, selectable.
        GameHost.combo("7383");
        GameHost.waitForMenuState(1);
        GameHost.selectMenuItem(24);
        GameHost.waitForMenuState(3);
        assertTrue("level select", GameHost.eventually(() -> GameHost.shows(GameHost.text(33), 64, 37, 1)));
        // Row 34 is the first level's entry.
        assertTrue("first level", GameHost.eventually(() -> GameHost.showsMenuRow(34)));
    }
}
