package game.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The globals TileMap draws with. Nothing in this package starts a game, so nothing fills them
 * yet: images[8] is the overlay sheet, images[9] the upper strips, screen the target of paint.
 */
public final class GMIDlet
{
    public static Image[] images;
    public static Graphics screen;
}
