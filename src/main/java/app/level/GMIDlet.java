/*
 * Application entry and game loop. startApp builds the GameCore screen once, shows it and starts a
 * thread in run. That thread polls delayed actions and updates the game at most once per 41 ms
 * until an exit is requested. openUrl records a platform request and raises the exit flag; the
 * loop then hands the request to the wrapper and shuts down. Static helpers read string arrays and
 * patch-encoded image frames from data streams.
 */
package app.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public class GMIDlet implements Runnable, Wrapped {
    public static GMIDlet instance;
    public static Display display;
    public static final Runtime runtime = Runtime.getRuntime();
    public volatile Thread thread;
    public volatile boolean paused;
    public long frameStart;
    public long frameTime;
    public GameCore gameScreen;
    public static String platformRequest;
    /**
     * Set by openUrl, checked once per loop pass in run, and cleared when the loop ends.
     */
    private static boolean exitRequested;

    public GMIDlet() {
        instance = this;
    }

    public final void exit() {
        Images.release();
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException {
        // Only the first start builds the screen and thread; a later call skips all of this, and
        // paused is not cleared in this method.
        if (thread == null) {
            GameCore.yieldThread();
            LevelController.yieldCpu();
            MenuScreen.yieldThread();
            Entity.yieldCpu();
            Unit.yieldThread();
            Player2.yieldCpu();
            gameScreen = new GameCore(this);
            GMIDlet.display = Display.getDisplay(WrapperMIDlet.getInstance());
            GMIDlet.display.setCurrent(gameScreen);
            (thread = new Thread(this)).start();
            GameCore.collectGarbage();
            String heapMessage = "Heap at GMIDlet ctor exit (after Engine constructor): " + runtime.freeMemory();
        }
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    }

    public final void run() {
        final Thread currentThread = Thread.currentThread();
        try {
            do {
                // A newer game thread has replaced this one
                if (currentThread != thread) {
                    return;
                }
                frameStart = System.currentTimeMillis();
                // Delayed actions are polled even while paused.
                if (GameCore.instance != null) {
                    GameCore.instance.pollDelayedAction();
                }
                if (!paused) {
                    if (gameScreen != null) {
                        gameScreen.update(frameStart);
                    }
                    frameTime = System.currentTimeMillis() - frameStart;
                    // The frame budget is 41 ms: an update taking 15 ms waits the remaining 26 ms,
                    // while one taking 41 ms or more only sleeps 10 ms.
                    if (frameTime < 41L) {
                        synchronized (this) {
                            this.wait(41L - frameTime);
                        }
                    } else {
                        Thread.sleep(10L);
                    }
                } else {
                    Thread.yield();
                }
            } while (!exitRequested);
            // The flag is cleared before the platform request is sent, then the thread reference
            // is dropped after a short pause.
            GMIDlet.exitRequested = false;
            requestPlatformExit();
            Thread.sleep(400L);
            Thread.yield();
            thread = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Frame 0 is stored as a full image; further frames are byte patches applied to it.
    public static final void loadFrames(final DataInputStream input, final Image[] images, final byte[] frameInfo, final int baseIndex, int frame) throws IOException {
        short frameBits = 0;
        // Stream layout: a header byte (0x2 means several frames, 0x4 sets bit 7 of frameInfo), a
        // short length, that many bytes of frame 0, then, for multi-frame data, a short frame
        // count and one patch set per further frame.
        final byte header = input.readByte();
        final short dataLength = input.readShort();
        boolean singleFrame = false;
        // Without the multi-frame bit, frame is forced to 0, so even a request for all frames
        // takes the single-frame branch.
        if ((header & 0x2) == 0x0) {
            singleFrame = true;
            frame = 0;
        }
        // A zero length returns before frameInfo is written.
        if (dataLength == 0) {
            return;
        }
        final byte[] baseData = new byte[dataLength];
        input.readFully(baseData);
        short frameCount = 1;
        if (!singleFrame) {
            frameCount = input.readShort();
        }
        // A negative frame decodes every frame into images from baseIndex on; otherwise only the
        // requested one is built, and the other patch sets are skipped so the stream is read to
        // the same end either way.
        if (frame < 0) {
            int imageIndex = baseIndex;
            final byte[] frameData = new byte[dataLength];
            for (int current = 0; current < frameCount; ++current) {
                frameBits |= 1 << 8 + current;
                // Each frame starts from a fresh copy of frame 0, so patches do not build on the
                // previous frame.
                System.arraycopy(baseData, 0, frameData, 0, baseData.length);
                if (current > 0) {
                    int patchCount;
                    // The patch count is an unsigned byte, and zero means a short count follows.
                    // Each patch is a short offset and a byte value, three bytes, which is why
                    // skipped sets use patchCount * 3.
                    if ((patchCount = input.readUnsignedByte()) == 0) {
                        patchCount = input.readShort();
                    }
                    for (int patch = 0; patch < patchCount; ++patch) {
                        frameData[input.readShort()] = input.readByte();
                    }
                }
                // Slots that are already filled are kept, but their patch bytes are still
                // consumed.
                if (images[imageIndex] == null) {
                    images[imageIndex] = Image.createImage(frameData, 0, frameData.length);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                }
                ++imageIndex;
            }
        } else {
            int current = 0;
            // For frame 2, the first loop skips frame 1's patch set, then frame 2's patches are
            // applied directly to the frame 0 data.
            if (frame > 0) {
                while (++current < frame) {
                    int patchCount;
                    if ((patchCount = input.readUnsignedByte()) == 0) {
                        patchCount = input.readShort();
                    }
                    input.skipBytes(patchCount * 3);
                }
                int patchCount;
                if ((patchCount = input.readUnsignedByte()) == 0) {
                    patchCount = input.readShort();
                }
                for (int patch = 0; patch < patchCount; ++patch) {
                    baseData[input.readShort()] = input.readByte();
                }
            }
            frameBits = (short) (0 | 1 << 8 + frame);
            if (images[baseIndex + frame] == null) {
                final Image image = Image.createImage(baseData, 0, baseData.length);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                }
                images[baseIndex + frame] = image;
            }
            // Skips the patch sets of all later frames.
            while (++current < frameCount) {
                int patchCount;
                if ((patchCount = input.readUnsignedByte()) == 0) {
                    patchCount = input.readShort();
                }
                input.skipBytes(patchCount * 3);
            }
        }
        // frameInfo at baseIndex receives the frame count, plus bit 7 when the header has 0x4.
        frameInfo[baseIndex] = (byte) frameCount;
        frameInfo[baseIndex] |= frameBits;
        if ((header & 0x4) != 0x0) {
            frameInfo[baseIndex] |= (byte) 128;
        }
    }

    public static final String[] readStringArray(final DataInputStream input) throws IOException {
        // A short count followed by that many UTF strings; a negative count fails when the array
        // is created.
        final String[] array = new String[input.readShort()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = input.readUTF();
        }
        return array;
    }

    public static final void openUrl(final String request) {
        // The request runs only after the current loop pass in run ends, through
        // requestPlatformExit.
        GMIDlet.platformRequest = request;
        GMIDlet.exitRequested = true;
    }

    public final void requestPlatformExit() {
        Images.release();
        try {
            // Failures of the platform request are ignored so that exit still runs.
            final String platformRequest = GMIDlet.platformRequest;
            WrapperMIDlet.getInstance().handlePlatformRequest(platformRequest);
        } catch (Exception ex) {
        }
        exit();
    }

    static {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        GMIDlet.platformRequest = null;
        GMIDlet.exitRequested = false;
    }
}
