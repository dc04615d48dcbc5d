package game5;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite. Templates are read from /i/spr; instances copy a template and share its
 * frames and animations. Frames are regions of image slots, each slot an image record /i/s<slot>
 * that is loaded while some acquired template uses it.
 */
public final class Cursor {

    private static Image[][] slots;
    private static int[] slotRefs;
    /** Per frame: slot, source x, y, width, height, draw offset x, y. */
    private static short[][] frames;
    public static Cursor[] sprites;
    private static boolean[] acquired;

    public int x, y;
    /** Velocity added by update, set by animation steps of type 0. */
    public int dx, dy;
    public boolean enabled = true;
    /** Facing: 1 normal, 3 mirrored. */
    public int speed = 1;
    /** The animation set last. */
    public int state;
    /** The running animation, -1 once it has ended. */
    public int animState = -1;
    /** Picks the frame of a multi-frame image slot. */
    public int palette;
    /** Added to palette: the kind of a template shared by several kinds (the runner's enemies). */
    public int variant;
    /** Template id. */
    public byte type;
    /** Index of the template this sprite copies. */
    public int imageId;
    /** Per animation: loop count (0 forever), type (0 steps set the velocity), end flags (2 hide,
     * 4 stop, 8 report), then per step frame, dx, dy, ticks. */
    public short[][] flags;
    private byte[] box;
    private short[] anim;
    private int step;
    private int ticks;
    private int loops;
    private boolean frozen;
    private boolean stopped;

    public Cursor() {
    }

    public Cursor(Cursor template) {
        imageId = template.imageId;
        box = template.box;
        flags = template.flags;
        speed = template.speed;
    }

    public static final void init(int slotCount) {
        slots = new Image[slotCount][];
        slotRefs = new int[slotCount];
    }

    /**
     * short frame count; per frame byte slot, short x, y, width, height, byte offset x, y.
     */
    public static final void loadFrames(DataInputStream in) throws IOException {
        frames = new short[in.readShort()][7];
        for (int i = 0; i < frames.length; i++) {
            short[] f = frames[i];
            f[0] = (short) (in.readByte() & 0xFF);
            for (int k = 1; k < 5; k++) {
                f[k] = in.readShort();
            }
            f[5] = in.readByte();
            f[6] = in.readByte();
        }
    }

    public static final void setSpriteCount(int count) {
        sprites = new Cursor[count];
        acquired = new boolean[count];
    }

    /**
     * byte box left, top, right, bottom; short animation count; per animation byte loops, type,
     * end flags, short step count and per step short frame, byte dx, dy, ticks.
     */
    public final void load(DataInputStream in) throws IOException {
        box = new byte[4];
        in.readFully(box);
        flags = new short[in.readShort()][];
        for (int a = 0; a < flags.length; a++) {
            byte loopCount = in.readByte();
            byte animType = in.readByte();
            byte endFlags = in.readByte();
            short[] steps = flags[a] = new short[3 + 4 * in.readShort()];
            steps[0] = loopCount;
            steps[1] = animType;
            steps[2] = endFlags;
            for (int i = 3; i < steps.length; i += 4) {
                steps[i] = in.readShort();
                steps[i + 1] = in.readByte();
                steps[i + 2] = in.readByte();
                steps[i + 3] = in.readByte();
            }
        }
    }

    /** Marks the slots of template id as needed; commit loads them. */
    public static final void loadImage(int id) {
        if (!acquired[id]) {
            acquired[id] = true;
            sprites[id].countSlots(1);
        }
    }

    /** Marks the slots of template id as no longer needed; commit drops unused ones. */
    public static final void release(int id) {
        if (acquired[id]) {
            acquired[id] = false;
            sprites[id].countSlots(-1);
        }
    }

    private void countSlots(int delta) {
        for (int a = 0; a < flags.length; a++) {
            for (int i = 3; i < flags[a].length; i += 4) {
                slotRefs[frames[flags[a][i]][0]] += delta;
            }
        }
    }

    /** Drops the images no acquired template uses and loads the used ones that are missing. */
    public static final void commit() {
        for (int s = 0; s < slots.length; s++) {
            if (slotRefs[s] <= 0) {
                slots[s] = null;
            } else if (slots[s] == null) {
                try {
                    String path = "/i/s" + s;
                    System.out.println(path);
                    DataInputStream in = new DataInputStream(Cursor.class.getResourceAsStream(path));
                    slots[s] = GMIDlet.readFrames(in);
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void release() {
        release(imageId);
    }

    /** Stops the velocity. */
    public final void refresh() {
        dx = 0;
        dy = 0;
    }

    /** Lets a sprite stopped by its animation draw and animate again, without restarting it. */
    public final void reset() {
        stopped = false;
    }

    public final void setAnimation(int n) {
        state = n;
        animState = n;
        anim = flags[n];
        frozen = false;
        loops = 0;
        enterStep(3);
    }

    public final void setAnim(int n) {
        setAnimation(n);
    }

    public final void setState(int n) {
        setAnimation(n);
    }

    /** Shows step s of animation a and holds it there. */
    public final void setFrame(int a, int s) {
        anim = flags[a];
        step = Math.min(3 + 4 * s, anim.length - 4);
        frozen = true;
    }

    public final void setSource(int a, int s) {
        setFrame(a, s);
    }

    private void enterStep(int i) {
        step = i;
        ticks = anim[i + 3];
        if (anim[1] == 0) {
            dx = anim[i + 1];
            dy = anim[i + 2];
        }
    }

    /**
     * Moves by the velocity and advances the animation one tick. An animation that has run its
     * loops ends, then hides, stops or reports to the running level as its end flags say.
     */
    public final void update() {
        if (stopped) {
            return;
        }
        x += dx;
        y += dy;
        if (anim == null || frozen || animState < 0 || --ticks >= 0) {
            return;
        }
        if (step + 4 < anim.length) {
            enterStep(step + 4);
            return;
        }
        if (anim[0] <= 0 || ++loops < anim[0]) {
            enterStep(3);
            return;
        }
        animState = -1;
        if ((anim[2] & 2) != 0) {
            enabled = false;
        }
        if ((anim[2] & 4) != 0) {
            stopped = true;
        }
        if ((anim[2] & 8) != 0 && GameLoop.current != null) {
            GameLoop.current.paintSprite(this);
        }
    }

    private short[] frame() {
        return anim == null ? null : frames[anim[step]];
    }

    public final void draw(int px, int py) {
        short[] f = frame();
        if (!enabled || stopped || f == null || slots[f[0]] == null) {
            return;
        }
        Image[] images = slots[f[0]];
        Image image = images[Math.min(palette + variant, images.length - 1)];
        int ox = speed == 3 ? -f[5] - f[3] : f[5];
        MainCanvas.graphics.drawRegion(image, f[1], f[2], f[3], f[4], speed == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                px + x + ox, py + y + f[6], Graphics.TOP | Graphics.LEFT);
    }

    public final int getWidth() {
        short[] f = frame();
        return f == null ? 0 : f[3];
    }

    public final int getHeight() {
        short[] f = frame();
        return f == null ? 0 : f[4];
    }

    public final int getOffsetY() {
        short[] f = frame();
        return f == null ? 0 : f[6];
    }

    /** The collision box, relative to x and y; mirrored when the sprite faces 3. */
    public final int hitLeft() {
        return speed == 3 ? -box[2] : box[0];
    }

    public final int hitRight() {
        return speed == 3 ? -box[0] : box[2];
    }

    public final int hitTop() {
        return box[1];
    }

    public final int hitBottom() {
        return box[3];
    }

    public final int boundLeft() {
        return hitLeft();
    }

    public final int boundRight() {
        return hitRight();
    }
}
