import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the display and the canvas on the first start and hands the game's pause and
 * resume to GameCanvas.
 */
public class GloftHERO extends MIDlet {
    public static GloftHERO midlet;
    public static Display display;
    public static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause. Building only when canvas is null makes the later
        // calls resume the game instead of starting it again.
        if (canvas == null) {
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            GameCanvas.start();
            return;
        }
        GameCanvas.resume();
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
