package sound;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the screen Graphics TileMap draws on. Nothing in this package starts a game, so nothing
 * sets it yet.
 */
public final class GMIDlet
{
    public static Graphics graphics;
}
