package game.tilemap;

/**
 * Map bytes hold tile codes 0-255.
 */
public final class TileCodec
{
    public static final int decode(byte b) {
        return b & 0xFF;
    }
}
