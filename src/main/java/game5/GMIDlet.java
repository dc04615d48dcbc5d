package game5;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;

/**
 * game5's entry: started by wrapper.WrapperMIDlet. Also holds the shared image table and the image
 * and string readers the package calls.
 */
public class GMIDlet implements Wrapped {

    public static GMIDlet appInfo;
    public static Graphics g;
    public static Image[] images;
    /**
     * Per image slot: the number of frames the slot's record holds (bit 0x80 set when the record
     * asked for it); a Cursor palette picks one of those frames.
     */
    public static byte[] imageTypes;
    private GameScreen screen;

    public GMIDlet() {
        appInfo = this;
    }

    public void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            screen = new GameScreen(this);
            // The game draws its own soft key labels, so it takes the whole screen.
            screen.setFullScreenMode(true);
            screen.startLoop();
        }
    }

    public void pauseApp() {
    }

    /**
     * Ends the canvas loop, which stops the sound and tells the wrapper the MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.state2 = -1;
        }
    }

    public void exit() {
        destroyApp(true);
    }

    public static void setLevelCount(int count) {
        images = new Image[count];
        imageTypes = new byte[count];
    }

    /**
     * Reads one image record and stores its first frame in images[idx] (idx -1 keeps it out of the
     * table). Returns that frame.
     */
    public static Image loadImage(DataInputStream in, int idx) throws IOException {
        Image[] frames = readFrames(in);
        if (idx >= 0) {
            images[idx] = frames[0];
        }
        return frames[0];
    }

    public static Image readImage(DataInputStream in, int idx) throws IOException {
        return loadImage(in, idx);
    }

    /**
     * Reads one image record into target from idx on, one slot per frame; types[idx] gets the frame
     * count. With frame >= 0 only that frame is kept, in target[idx].
     */
    public static void loadImageInto(DataInputStream in, Image[] target, byte[] types, int idx, int frame, boolean keepFlag) throws IOException {
        Image[] frames = readFrames(in);
        if (frame >= 0) {
            target[idx] = frames[frame < frames.length ? frame : 0];
            return;
        }
        for (int i = 0; i < frames.length && idx + i < target.length; i++) {
            target[idx + i] = frames[i];
        }
        types[idx] = (byte) (frames.length | (keepFlag ? 0x80 : 0));
    }

    /**
     * Image record: byte header, short length, PNG bytes. Header bit 2 adds frames: a short frame
     * count, then each further frame as its own short length and PNG bytes.
     */
    static Image[] readFrames(DataInputStream in) throws IOException {
        byte header = in.readByte();
        Image[] frames = new Image[1];
        for (int f = 0; f < frames.length; f++) {
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            if (f == 0 && (header & 2) != 0) {
                frames = new Image[in.readShort()];
            }
            frames[f] = Image.createImage(data, 0, data.length);
        }
        return frames;
    }

    public static String[] readStrings(DataInputStream in) throws IOException {
        return MainCanvas.readStringArray(in);
    }

    public static String[] readStringArray(DataInputStream in) throws IOException {
        return MainCanvas.readStringArray(in);
    }

    public static int getImageHeight(int idx) {
        return images[idx] == null ? 0 : images[idx].getHeight();
    }

    public static void drawImageByIndex(int idx, int x, int y, int anchor) {
        drawImage(images[idx], x, y, anchor);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
