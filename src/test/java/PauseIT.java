import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu in play, and the host pausing and resuming the MIDlet. */
public class PauseIT {
    @Test
    public void thePauseMenuResumesRestartsAndLeavesAndTheHostPausesThePlay() throws Exception {
        GameHost.start();
        GameHost.toMainMenu(true);
        GameHost.playNewGame();
        GameHost.skipCutscene();

        // Sound off and on again from the pause menu; on plays sound 12. Help opens its pages.
        openPauseMenu();
        // Rows run resume, last checkpoint, restart, sound, help, main menu, exit; row 3 toggles
        // sound.
        pick(3);
        assertFalse((Boolean) GameHost.get("soundOn"));
        pick(3);
        assertTrue((Boolean) GameHost.get("soundOn"));
        Player sound = ((Player[]) GameHost.get("players"))[12];
        GameHost.waitUntil("sound 12", () -> sound.getState() == Player.STARTED);
        pick(4);
        GameHost.waitForMenuState(5);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForMenuState(1);
        pick(0);
        GameHost.waitForMenuState(0);

        // The host pausing the MIDlet stops the sound and opens the pause menu; resuming goes on.
        MIDletBridge.getMIDletAccess().pauseApp();
        // Pausing opens the pause menu at once, as state 11; resuming shows its rows in state 1.
        assertEquals(11, GameHost.menuState(0));
        GameHost.waitUntil("the sound stopped", () -> sound.getState() != Player.STARTED);
        // The frame counter must not move during 300 ms of pause.
        int frame = GameHost.getInt("frameIndex");
        Thread.sleep(300);
        assertEquals("no frame while paused", frame, GameHost.getInt("frameIndex"));
        MIDletBridge.getMIDletAccess().startApp();
        GameHost.waitForMenuState(1);
        pick(0);
        GameHost.waitForMenuState(0);

        // Back to the last checkpoint (question 123), after a few steps.
        GameHost.hold(GameHost.RIGHT, 10);
        assertTrue(GameHost.pixelX(GameHost.player()) > 40);
        openPauseMenu();
        pick(1);
        answer(123, true);
        GameHost.waitForMenuState(0);
        // 40 is the start x in the player's sprite record, where the checkpoint puts it back.
        assertEquals(40, GameHost.pixelX(GameHost.player()));
        GameHost.skipCutscene();

        // Restart the level (question 124): No returns to the pause menu, Yes reloads the level.
        openPauseMenu();
        pick(2);
        answer(124, false);
        GameHost.waitForMenuState(1);
        pick(2);
        answer(124, true);
        // A new game starts at stage 3 (level 1), and Yes reloads that same stage.
        GameHost.enterLevel(3);
        GameHost.skipCutscene();

        // The main menu (question 120).
        openPauseMenu();
        pick(5);
        answer(120, true);
        GameHost.waitForScreen(3);
        GameHost.waitForMenuState(1);

        // Exit (question 121) ends the MIDlet.
        GameHost.playNewGame();
        GameHost.skipCutscene();
        openPauseMenu();
        pick(6);
        GameHost.waitUntil("question 121", () -> GameHost.menuState(0) == 4 && GameHost.gameVar(69) == 121);
        Object game = MIDletBridge.getCurrentMIDlet();
        // The right soft key answers Yes.
        GameHost.keyDown(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("the MIDlet ending", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    private static void openPauseMenu() {
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForMenuState(1);
        // Seven rows while playing.
        assertEquals(7, GameHost.menuState(3));
    }

    /** Moves the pause menu's cursor to a row and selects it. */
    private static void pick(int row) {
        // Steps toward the row without wrapping; menuState(1) is the cursor.
        while (GameHost.menuState(1) != row) {
            GameHost.press(GameHost.menuState(1) < row ? GameHost.DOWN : GameHost.UP);
        }
        GameHost.press(GameHost.FIRE);
    }

    private static void answer(int question, boolean yes) {
        // menuState(0) 4 is the question screen, and gameVar(69) holds the id of its text.
        GameHost.waitUntil("question " + question, () -> GameHost.menuState(0) == 4 && GameHost.gameVar(69) == question);
        // The right soft key answers Yes, the left one No.
        GameHost.press(yes ? GameHost.SOFT_RIGHT : GameHost.SOFT_LEFT);
    }
}
