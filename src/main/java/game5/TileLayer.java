package game5;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map drawn from the shared tile image; the window repeats the map, and a cyclic layer
 * repeats it endlessly.
 */
public final class TileLayer {

    /** Tile image shared by all layers. */
    public static Image background;
    /** Tiles in one row of background. */
    public static int tileWidth = 1;
    /** Pixel size of one square tile. */
    public static int tileSize = 16;

    public byte backgroundId;
    public boolean cyclic;
    public int width, height;
    /** Map height in tiles. */
    public int originRow;
    private int columns;
    private byte[] tiles;
    private byte[] tileFlags;
    private int viewWidth, viewHeight;

    public TileLayer(int viewWidth, int viewHeight) {
        resize(viewWidth, viewHeight);
    }

    public final void resize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * byte background id, byte tile size, short columns, short rows, the tile bytes row by row
     * (0 empty, n draws tile n - 1), then short n and n (tile, flag) byte pairs.
     */
    public final void load(DataInputStream in) throws IOException {
        backgroundId = in.readByte();
        tileSize = in.readByte();
        columns = in.readShort();
        originRow = in.readShort();
        tiles = new byte[columns * originRow];
        in.readFully(tiles);
        tileFlags = new byte[256];
        for (int n = in.readShort(); n > 0; n--) {
            tileFlags[in.readByte() & 0xFF] = in.readByte();
        }
        setWindow(0, 0, 1, 1);
    }

    /**
     * The layer spans the map repeated from column block minX to maxX and row block minY to maxY.
     */
    public final void setWindow(int minX, int minY, int maxX, int maxY) {
        width = (maxX - minX) * columns * tileSize;
        height = (maxY - minY) * originRow * tileSize;
    }

    /**
     * Moves the view's top-left corner to map pixel (x, y). Tiles are drawn straight from the tile
     * image, so there is no buffer to refill; setOffset gets the position it draws.
     */
    public final void setPosition(int x, int y) {
    }

    /** Draws the layer with map pixel (x, y) at the screen's top-left corner. */
    public final void setOffset(int x, int y) {
        if (tiles == null || background == null) {
            return;
        }
        Graphics g = MainCanvas.graphics;
        int firstCol = floorDiv(x, tileSize);
        int firstRow = floorDiv(y, tileSize);
        for (int row = firstRow; row * tileSize - y < viewHeight; row++) {
            for (int col = firstCol; col * tileSize - x < viewWidth; col++) {
                int tile = tileIndex(col * tileSize, row * tileSize);
                if (tile > 0) {
                    g.drawRegion(background, (tile - 1) % tileWidth * tileSize, (tile - 1) / tileWidth * tileSize,
                            tileSize, tileSize, 0, col * tileSize - x, row * tileSize - y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    private int tileIndex(int x, int y) {
        if (!cyclic && (x < 0 || y < 0 || x >= width || y >= height)) {
            return 0;
        }
        int col = floorDiv(x, tileSize) % columns;
        int row = floorDiv(y, tileSize) % originRow;
        return tiles[(col < 0 ? col + columns : col) + (row < 0 ? row + originRow : row) * columns] & 0xFF;
    }

    /** The flag of the tile under map pixel (x, y); 0 off the map. */
    public final int isBlocked(int x, int y) {
        return tiles == null ? 0 : tileFlags[tileIndex(x, y)];
    }

    public final int tileAt(int x, int y) {
        return isBlocked(x, y);
    }

    public final void release() {
        tiles = null;
    }
}
