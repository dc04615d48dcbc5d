/*
 * A minimal Wrapped game for WrapperMIDlet tests. Its static started and its destroyed flag let a
 * test, running on another thread, see that startApp and destroyApp were reached.
 */
package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** A test game: paints red until a key turns it blue, and asks the wrapper for a URL on '1'. */
public class ProbeGame extends Canvas implements Wrapped {

    static ProbeGame started;
    int colour = 0xFF0000;
    boolean destroyed;

    public void startApp() {
        started = this;
        Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        destroyed = true;
    }

    protected void paint(Graphics g) {
        g.setColor(colour);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void keyPressed(int code) {
        if (code == KEY_NUM1) {
            try {
                // Any exception here is swallowed, so the colour still turns blue whether or not
                // the request succeeds.
                WrapperMIDlet.getInstance().handlePlatformRequest(
                        "http://x/?v=" + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"));
            } catch (Exception e) {
            }
        }
        colour = 0x0000FF;
        repaint();
    }
}
