package sound;

/**
 * The world state TileMap reports to: map object events and hazard hits.
 */
public final class GameWorld
{
    // id of the event now running, -1 when none; TileMap does not trigger it again meanwhile
    public static int activeEvent = -1;
    // tile {x, y} of the object that started it
    public static short[] eventTile;
    // set when a hazard-reporting sprite walks into a hazard tile
    public static boolean hazardHit;

    public static final void onHazard()
    {
        hazardHit = true;
    }

    public static final void triggerEvent(int id, short x, short y)
    {
        activeEvent = id;
        eventTile = new short[] { x, y };
    }
}
