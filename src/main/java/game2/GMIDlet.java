/*
 * Starts the game on the first startApp call: it records this instance, shows a new GameCanvas on
 * the wrapper MIDlet's Display and runs that canvas on its own thread. quit asks the wrapper to
 * destroy the app.
 */
package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements Tickable, Wrapped {

    public static GMIDlet instance = null;
    private static GameCanvas gameLoop = null;
    public static Display display = null;

    public void startApp() throws MIDletStateChangeException {
        // The null check keeps later startApp calls, such as on resume, from creating a second
        // canvas and thread.
        if (GMIDlet.instance == null) {
            GMIDlet.instance = this;
            gameLoop = new GameCanvas();
            GMIDlet.display = Display.getDisplay(WrapperMIDlet.getInstance());
            GMIDlet.display.setCurrent(gameLoop);

            new Thread(gameLoop).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
    }

    public static void quit() {
        try {
            WrapperMIDlet.getInstance().handleNotifyDestroyed();
        } catch (Exception exception) {
            return;
        }
    }
}
