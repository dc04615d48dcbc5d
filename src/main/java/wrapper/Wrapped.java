package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game hosted by WrapperMIDlet: it receives the lifecycle calls the host makes on the MIDlet.
 */
public interface Wrapped {

    void startApp() throws MIDletStateChangeException;

    void pauseApp();

    void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
