package game3;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Entry class started by wrapper.WrapperMIDlet: it starts the PetScreen loop and holds the shared
 * image table with its loading and drawing helpers.
 */
public final class GMIDlet implements Wrapped {

    public static GMIDlet instance;
    public static Graphics graphics;
    public static Image[] images;
    /** Per image slot: the low 7 bits count the frames stored from that slot on. */
    public static byte[] imageFlags;
    private static final Random random = new Random();

    public void startApp() {
        if (instance == null) {
            instance = this;
            PetScreen screen = new PetScreen(this);
            // The game draws its own soft key labels, so it takes the whole screen.
            screen.setFullScreenMode(true);
            screen.startLoop();
        }
    }

    public void pauseApp() {
    }

    /** Ends the canvas loop, which stops the sound and reports the MIDlet destroyed. */
    public void destroyApp(boolean unconditional) {
        if (MainCanvas.instance != null) {
            MainCanvas.instance.action = -1;
        } else {
            WrapperMIDlet.getInstance().handleNotifyDestroyed();
        }
    }

    public final void exit() {
        destroyApp(true);
    }

    public static final void allocateImages(int count) {
        images = new Image[count];
        imageFlags = new byte[count];
    }

    /**
     * Image record: a header byte, a short length and the PNG bytes. A multi-frame record (header
     * bit 2) adds a short frame count and one short length plus PNG bytes per further frame.
     * An index of -1 only returns the first frame.
     */
    public static final Image readImage(DataInputStream in, int index) throws IOException {
        if (index < 0) {
            Image[] one = new Image[1];
            loadImages(in, one, new byte[1], 0, 0, false);
            return one[0];
        }
        loadImages(in, images, imageFlags, index, -1, true);
        return images[index];
    }

    /**
     * Stores every frame from slot index on, or with frame >= 0 only that frame in slot index.
     * With span set the frame count goes into the low 7 bits of spans[index].
     */
    public static final void loadImages(DataInputStream in, Image[] target, byte[] spans, int index,
            int frame, boolean span) throws IOException {
        int header = in.readByte();
        Image first = readPng(in);
        int frames = 1;
        if ((header & 2) != 0) {
            frames = in.readShort();
        }
        target[index] = first;
        for (int f = 1; f < frames; f++) {
            Image image = readPng(in);
            if (frame < 0) {
                target[index + f] = image;
            } else if (f == frame) {
                target[index] = image;
            }
        }
        if (span && frame < 0) {
            spans[index] = (byte) (frames & 0x7f | ((header & 4) != 0 ? 0x80 : 0));
        }
    }

    private static Image readPng(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readShort() & 0xffff];
        in.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    public static final String[] readStrings(DataInputStream in) throws IOException {
        return MainCanvas.readStringArray(in);
    }

    /** A random number of the given bit count. */
    public static final int nextInt(int bits) {
        return bits >= 32 ? random.nextInt() : random.nextInt() >>> (32 - bits);
    }

    public static final int margin(int font) {
        return TextRenderer.getLineHeight(font);
    }

    public static final void playSound(int sound) {
        SoundPlayer.play(sound);
    }

    public static final int cellSize(int index) {
        return images[index].getWidth();
    }

    /** Draws cell (col, row) of an image cut into cols x rows equal cells, top left at x, y. */
    public static final void drawCell(Image image, int x, int y, int cols, int rows, int col, int row) {
        int w = image.getWidth() / cols, h = image.getHeight() / rows;
        graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawImageCell(int index, int x, int y, int cols, int rows, int col, int row) {
        drawCell(images[index], x, y, cols, rows, col, row);
    }

    /**
     * Draws value with digit cells firstCell + d of an image cut into cellCount columns, right
     * edge at xRight; pad fills up to digits places with zeros.
     */
    public static final void drawNumber(Image image, int value, int digits, int xRight, int y,
            int firstCell, int cellCount, boolean pad) {
        int w = image.getWidth() / cellCount;
        for (int i = 0; i < digits || value > 0; i++) {
            if (value == 0 && i > 0 && !pad) {
                break;
            }
            xRight -= w;
            drawCell(image, xRight, y, cellCount, 1, firstCell + value % 10, 0);
            value /= 10;
        }
    }

    public static final void drawImage(int index, int x, int y, int anchor) {
        if (images[index] != null) {
            graphics.drawImage(images[index], x, y, anchor);
        }
    }

    public static final void drawImageRegion(int index, int x, int y, int sx, int sy, int w, int h,
            int transform) {
        graphics.drawRegion(images[index], sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
