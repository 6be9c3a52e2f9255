import javax.microedition.lcdui.Graphics;

/**
 * The "more games" screen (screen 7): the link that the MIDlet's Navigator-URL property names.
 * Without that property the menu hides the screen. Select hands the link to the host through
 * pendingUrl, which the main loop passes to platformRequest; back leaves.
 */
public class Navigator {
    public static boolean available;
    public static String pendingUrl;
    private static String link;
    private static String caption;

    public static void init() {
        link = GloftHERO.midlet.getAppProperty("Navigator-URL");
        available = link != null;
    }

    public static void open(String text) {
        caption = text;
    }

    /**
     * Takes the codes of GameCanvas.navigatorScreen: 25 select, 26 back. True leaves the screen.
     */
    public static boolean handleKey(int key) {
        if (key == 25) {
            // Nothing is opened here. The main loop picks up pendingUrl later.
            pendingUrl = link;
            return true;
        }
        return key == 26;
    }

    public static void paint(Graphics g) {
        // The clip is set first so that a clip left by an earlier paint cannot cut the black fill.
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        GameCanvas.fontSet.drawString(g, caption, 64, 20, Graphics.HCENTER | Graphics.TOP);
        // The link wraps at spaces within 120 pixels and is centred as a block on the screen's
        // middle.
        GameCanvas.fontSet.drawWrapped(g, link, 64, 64, 120, -1, -1, -1, Graphics.HCENTER | Graphics.VCENTER, 0, true);
    }
}
