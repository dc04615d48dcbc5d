package sound;

/**
 * An actor as TileMap moves it: positions in pixels (posY at the feet), fixedX/fixedY and speeds
 * in 8.8 fixed point.
 */
public final class Sprite
{
    public int posX, posY, fixedX, fixedY;
    public int speedX, speedY;
    public int halfWidth, height;
    // 1 the player, 4 an actor that reports hazards to GameWorld
    public int type;
    public int state, nextState;
    // 1 faces right
    public int direction;
    public int hangTimer;
    // frame within the current state's animation
    public int frame;

    public final void setState(int newState)
    {
        state = newState;
        frame = 0;
    }

    public final void updateAnimation()
    {
        frame++;
    }
}
