import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartIT {
    @Test
    public void cleanStartShowsSplashLoadingIntroSoundQuestionAndMainMenu() {
        GameHost.start();
        assertEquals(2, GameHost.getInt("curScreen"));
        GameHost.waitForScreen(98);
        GameHost.waitForMenuState(9);
        GameHost.toMainMenu(true);
        assertEquals(3, GameHost.getInt("curScreen"));
        GameHost.waitFrames(2);
        BufferedImage screen = GameHost.screen();
        int lit = 0;
        for (int y = 60; y < 116; y++) {
            for (int x = 0; x < 128; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    lit++;
                }
            }
        }
        assertTrue("the menu items are drawn", lit > 100);
    }
}
