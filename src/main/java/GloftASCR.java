/*
 * Serves as the MIDlet entry point. The constructor records the single instance and builds the
 * GameEngine. The lifecycle callbacks then run that engine on its own thread, show it on the
 * Display, pause it and shut it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASCR extends MIDlet {
    static GameEngine canvas = null;
    static Display display = null;
    static GloftASCR instance;

    public GloftASCR() {
        instance = this;
        System.out.println("BUG_LANDSCAPE_PORTRAIT_IGNORE_JAD_FIELD is defined");
        canvas = new GameEngine();
    }

    public final void startApp() {
        // The Display is fetched once and kept, because startApp can run again after a pause.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas == null) {
            display.setCurrent(canvas);
        } else {
            new Thread(canvas).start();
            display.setCurrent(canvas);
            canvas.start();
        }
    }

    public final void pauseApp() {
        notifyPaused();
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameEngine.shutdown(true);
        }
        notifyDestroyed();
    }

}
