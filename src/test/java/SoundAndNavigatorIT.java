/*
 * The first test watches player 1, the menu music, as the Sound item turns it off and on. The
 * second opens More games, checks its title and link, and checks that selecting hands the link to
 * the host as a MicroEmulator message. Only one such message arrives, because the second visit is
 * left with Back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** SoundThread plays the host's players; the "more games" screen hands its link to the host. */
public class SoundAndNavigatorIT {
    @Test
    public void menuMusicStartsAndTheSoundItemTurnsItOffAndOn() {
        GameHost.start();
        GameHost.toMainMenu(true);
        Player music = ((Player[]) GameHost.get("players"))[1];
        GameHost.waitUntil("the menu music", () -> music.getState() == Player.STARTED);
        // The row's label joins text 31 and text 117 ("On"), so the item is found by the text it
        // shows.
        GameHost.selectMenuItem(GameHost.text(31) + GameHost.text(117));
        GameHost.waitFrames(2);
        assertFalse((Boolean) GameHost.get("soundOn"));
        assertTrue(music.getState() != Player.STARTED);
        // Ten more frames confirm that nothing restarts the music while sound is off.
        GameHost.waitFrames(10);
        assertTrue("sound off stays silent", music.getState() != Player.STARTED);
        // The cursor stays on the Sound row, so FIRE turns sound on again.
        GameHost.press(GameHost.FIRE);
        assertTrue((Boolean) GameHost.get("soundOn"));
        GameHost.waitUntil("the menu music again", () -> music.getState() == Player.STARTED);
    }

    @Test
    public void moreGamesShowsTheLinkSelectHandsItToTheHostAndBackReturns() {
        // The listener may add messages on another thread while the test streams the list, so a
        // copy-on-write list is used.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.selectMenuItem(25);
        GameHost.waitForScreen(7);
        assertTrue(GameHost.eventually(() -> GameHost.shows(GameHost.text(92), 64, 20, 17)));
        assertTrue(GameHost.eventually(() -> GameHost.showsWrapped("http://localhost/", 64, 64, 120, 3)));
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(3);
        GameHost.waitUntil("the host handling the link", () -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/")));
        // After the host handles the link, Navigator's static pendingUrl reads null.
        assertNull(GameClass.navigatorUrl());
        GameHost.waitForMenuState(1);
        assertTrue("the cursor stays on more games", GameHost.eventually(() -> GameHost.showsMenuRow(25)));

        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(7);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3);
        GameHost.waitForMenuState(1);
        // The second visit leaves with SOFT_LEFT, so no second link message is sent.
        assertEquals(1, messages.stream().filter(m -> m.endsWith("http://localhost/")).count());
    }

    static final class GameClass {
        static Object navigatorUrl() {
            // A null target reads the static field by reflection.
            return GameHost.get(GameHost.gameClass("Navigator"), null, "pendingUrl");
        }
    }
}
