package game.tilemap;

/**
 * Per-cell flag bits over the map grid (cells[y * width + x]) and the triggers fired from it.
 */
public final class Images
{
    public static short[] cells;
    public static int width;
    // the last trigger fired and its tile {x, y}, for the game to act on; -1 when none
    public static int trigger = -1;
    public static short[] triggerTile;

    public static final void fireTrigger(int id, short[] tile) {
        trigger = id;
        triggerTile = tile;
    }
}
