package wrapper;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The one real MIDlet. It creates the game class named by the JAD property "Wrapped-Class" and
 * forwards the lifecycle to it; the game reaches the MIDlet's services through getInstance().
 */
public class WrapperMIDlet extends MIDlet {

    private static WrapperMIDlet instance;
    private Wrapped wrapped;

    public WrapperMIDlet() {
        instance = this;
    }

    public static WrapperMIDlet getInstance() {
        return instance;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (wrapped == null) {
            try {
                wrapped = (Wrapped) Class.forName(getAppProperty("Wrapped-Class")).newInstance();
            } catch (Exception e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        wrapped.startApp();
    }

    protected void pauseApp() {
        wrapped.pauseApp();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (wrapped != null) {
            wrapped.destroyApp(unconditional);
        }
    }

    public String handleGetAppProperty(String key) {
        return getAppProperty(key);
    }

    public boolean handlePlatformRequest(String url) throws Exception {
        return platformRequest(url);
    }

    public void handleNotifyDestroyed() {
        notifyDestroyed();
    }
}
