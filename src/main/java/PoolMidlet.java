import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the game canvas and runs its loop while the MIDlet is
 * active.
 */
public final class PoolMidlet extends MIDlet {
    static PoolMidlet instance;

    protected void startApp() {
        instance = this;
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.start();
    }

    protected void pauseApp() {
        GameCanvas.instance.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.stop();
        }
    }
}
