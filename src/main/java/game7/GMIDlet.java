package game7;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * The entry that wrapper.WrapperMIDlet starts: it creates the canvas, shows it and starts its loop.
 */
public final class GMIDlet implements Wrapped {

    public static GMIDlet instance = null;
    public static Display display = null;
    public static GameCanvas canvas = null;

    public static GMIDlet getInstance() {
        return instance;
    }

    public static String getVersion() {
        return WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
    }

    /** The first call builds the canvas; a resume after a pause keeps it and its thread. */
    public void startApp() throws MIDletStateChangeException {
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(WrapperMIDlet.getInstance());
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
        }
    }

    public static void quit() {
        if (canvas != null) {
            canvas.running = false;
        }
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }
}
