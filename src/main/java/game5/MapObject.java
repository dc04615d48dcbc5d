package game5;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A waypoint of a layer map: its position, reach box, kind and the waypoints it links to.
 */
public final class MapObject {

    public static final byte TYPE_EXIT = 1;
    public static final byte TYPE_SELECT = 2;
    public static final byte TYPE_HINT = 3;
    public static final byte TYPE_TIMER = 4;
    public static final byte TYPE_PUSH = 5;
    public static final byte TYPE_TIMER_END = 6;
    public static final byte TYPE_LINK = 7;

    public int x, y, width, height;
    public boolean fixed;
    public byte type;
    public short[] links;

    /**
     * Called before a layer's objects are read; waypoints share no state, so there is nothing to
     * clear.
     */
    public static final void init() {
    }

    /**
     * byte type, short x, y, width, height, boolean fixed, short link count and the linked indices.
     */
    public final void load(DataInputStream in) throws IOException {
        type = in.readByte();
        x = in.readShort();
        y = in.readShort();
        width = in.readShort();
        height = in.readShort();
        fixed = in.readBoolean();
        links = new short[in.readShort()];
        for (int i = 0; i < links.length; i++) {
            links[i] = in.readShort();
        }
    }
}
