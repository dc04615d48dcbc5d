/*
 * Loads a tile map from a stream and shows a scrolling view of it through an off-screen image used
 * as a ring buffer. load must come first because it sets the shared tile size and the tile
 * attributes. setBounds then sizes the visible window and camera limits, and ensureBuffer creates
 * the image. Each frame, scroll moves the camera and repaints only newly exposed tiles into the
 * buffer, and draw copies the buffer to the screen in up to four clipped pieces. Tile coordinates
 * are wrapped, so the map repeats across bounds given in whole map copies. sampleFlags reads
 * collision bits at pixel positions using the same scrollX offset.
 */
package game3;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 捲動的圖塊地圖
 *
 */
public final class TileMap {

    /**
     * Static, so load changes the tile size for every TileMap, and ensureBuffer and setBounds use
     * whatever value was loaded last.
     */
    public static int CHAR_WIDTH = 20;
    public int pixelWidth, pixelHeight;
    private byte[] tiles;
    private int mapWidth, mapHeight;
    public byte version;
    private byte[] type;
    private byte[] flag;
    public int scrollX;
    /**
     * moveStep and moveLim are the buffer column and row where the camera's first tile sits; the
     * camera limits are in tiles.
     */
    private int moveStep, moveLim, minCameraCol, maxCameraCol, minCameraRow, maxCameraRow;
    private int[] anim;
    public static Image tileset;
    private Image buffer;
    private Graphics bufferGraphics;
    public static int tilesWide;
    private int screenWidth;
    private int screenHeight;
    private int cameraCol;
    private int cameraRow;
    private int cameraStride;
    private int visible;

    /**
     *
     * @param width 顯示部分的寬度
     * @param height 顯示部分的高度
     */
    public final void ensureBuffer(int width, int height) {
        // Worked example: width 176 with 20-pixel tiles gives 8 + 1 + 1 = 10 columns, 200 pixels
        // wide, leaving room for part tiles at both edges. The image is made only once, so later
        // sizes are ignored.
        int create =
                width / CHAR_WIDTH + 1 + (width % CHAR_WIDTH != 0 ? 1 : 0);
        int rows = height / CHAR_WIDTH + 1 + (height % CHAR_WIDTH != 0 ? 1 : 0);
        if (buffer == null) {
            buffer = Image.createImage(create * CHAR_WIDTH, rows * CHAR_WIDTH);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Positive modulo: wrap(-3, 10) is 7 and wrap(23, 10) is 3.
     */
    public static final int wrap (int n, int total) {
        for (; n < 0; n += total) {
        }
        return (n>=total)?(n%total):n;
    }

    public TileMap (int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * 移動地圖的顯示位置
     */
    public final boolean scroll (int camCol, int camRow) {
        // scrollX shifts only the horizontal camera position.
        camCol += scrollX;
        int lastCameraCol = cameraCol;
        int lastCameraRow = cameraRow;
        cameraCol = camCol / CHAR_WIDTH;
        cameraRow = camRow / CHAR_WIDTH;

        if(cameraCol<minCameraCol) cameraCol = minCameraCol;
        if(cameraRow<minCameraRow) cameraRow = minCameraRow;
        if(cameraCol>maxCameraCol) cameraCol = maxCameraCol;
        if(cameraRow>maxCameraRow) cameraRow = maxCameraRow;

        int horizontalDisplacement = cameraCol - lastCameraCol;
        int verticalDisplacement = cameraRow - lastCameraRow;
        if (horizontalDisplacement == 0 && verticalDisplacement == 0) {
            return false;
        }
        int horizontalLimit = cameraCol + visible;
        int verticalLimit = cameraRow + cameraStride;
        // For a step of at most one tile on each axis, the ring origin rotates and only the
        // exposed row or column is repainted, into the slot the row or column that scrolled off
        // used.
        if (Math.abs(horizontalDisplacement) < 2 && Math.abs(verticalDisplacement) < 2) {
            moveStep = wrap(moveStep + horizontalDisplacement, visible);
            moveLim = wrap(moveLim + verticalDisplacement, cameraStride);
            if (verticalDisplacement > 0) {
                for (int n=cameraCol;n<horizontalLimit;++n) {
                    drawTile(n, verticalLimit - 1);
                }
            }
            if (verticalDisplacement < 0) {
                for (int n=cameraCol;n<horizontalLimit;++n) {
                    drawTile(n, cameraRow);
                }
            }
            if (horizontalDisplacement > 0) {
                for (int n=cameraRow;n<verticalLimit;++n) {
                    drawTile(horizontalLimit - 1, n);
                }
            }
            if (horizontalDisplacement < 0) {
                for (int n=cameraRow;n<verticalLimit;++n) {
                    drawTile(cameraCol, n);
                }
            }
        } else {
            // A larger jump, including the forced one after setBounds, resets the origin and
            // repaints the whole window.
            moveLim = moveStep = 0;
            for (int x = cameraCol; x < horizontalLimit; x++) {
                for (int y = cameraRow; y < verticalLimit; y++) {
                    drawTile(x, y);
                }
            }
        }
        return true;
    }

    /**
     * 把環繞的緩衝分四塊畫到螢幕
     *
     * @param x 顯示的開始坐標
     * @param y 顯示的開始坐標
     */
    public final void draw (int x, int y) {
        x += scrollX;
        int i = x - cameraCol * CHAR_WIDTH;
        int n = y - cameraRow * CHAR_WIDTH;
        // mapMap is the screen width taken from the ring origin to the buffer's right edge, and
        // alpha is the rest, taken from buffer column 0. Example: visible 10, 20-pixel tiles,
        // moveStep 3, i 5 gives 7 * 20 - 5 = 135 pixels from buffer x 65, then 41 more of a
        // 176-pixel screen from buffer x 0.
        int mapMap = (visible - moveStep) * CHAR_WIDTH - i;
        mapMap = Math.min(screenWidth, mapMap);
        int scrMap = (cameraStride - moveLim) * CHAR_WIDTH - n;
        scrMap = Math.min(screenHeight, scrMap);
        int alpha = screenWidth - mapMap;
        int scrTile = screenHeight - scrMap;
        // Each of the four pieces is drawn only when it is non-empty, and the clip stops the rest
        // of the buffer from showing.
        if (mapMap > 0 && scrMap > 0) {
            GMIDlet.graphics.setClip(0, 0, mapMap, scrMap);
            GMIDlet.graphics.drawImage(buffer, -(i + moveStep * CHAR_WIDTH), -(n + moveLim * CHAR_WIDTH), Graphics.TOP | Graphics.LEFT);
        }
        if (alpha > 0 && scrMap > 0) {
            GMIDlet.graphics.setClip(mapMap, 0, alpha, scrMap);
            GMIDlet.graphics.drawImage(buffer, mapMap, -(n + moveLim * CHAR_WIDTH), Graphics.TOP | Graphics.LEFT);
        }
        if (mapMap > 0 && scrTile > 0) {
            GMIDlet.graphics.setClip(0, scrMap, mapMap, scrTile);
            GMIDlet.graphics.drawImage(buffer, -(i + moveStep * CHAR_WIDTH), scrMap, Graphics.TOP | Graphics.LEFT);
        }
        if (alpha > 0 && scrTile > 0) {
            GMIDlet.graphics.setClip(mapMap, scrMap, alpha, scrTile);
            GMIDlet.graphics.drawImage(buffer, mapMap, scrMap, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTile (int x, int y) {
        int tile = 0xff & tiles[wrap(x, mapWidth) + wrap(y, mapHeight) * mapWidth];
        int flip = type[tile] & 0xc0;
        // The slot in the ring buffer is found relative to the origin, not the map position.
        int destX = wrap(x - cameraCol + moveStep, visible) * CHAR_WIDTH;
        int destY = wrap(y - cameraRow + moveLim, cameraStride) * CHAR_WIDTH;
        int tileImageId = tile - 1;
        int ptr = 0;
        if (tile == 0) {
            return;
        }
        // Tiles 1 and 2 use images 0 and 1 directly. Higher tiles look up anim, where + 2 undoes
        // the - 3 stored by load, so a reference r draws image r - 1.
        if (tile > 2) {
            tileImageId = anim[tile - 3] + 2;
        }
        // The top two bits of type select the drawRegion transform; 1, 2 and 3 are MIDP Sprite's
        // TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180.
        switch (flip) {
            case 0x80:
                ptr = 1;
                break;
            case 0x40:
                ptr = 2;
                break;
            case 0xc0:
                ptr = 3;
                break;
            default:
                break;
        }
        bufferGraphics.setClip(destX, destY, CHAR_WIDTH, CHAR_WIDTH);
        // Images sit in rows of tilesWide: with tilesWide 8 and 20-pixel tiles, id 11 is column 3,
        // row 1, source (60, 20).
        bufferGraphics.drawRegion(tileset, tileImageId % tilesWide * CHAR_WIDTH, tileImageId / tilesWide * CHAR_WIDTH, CHAR_WIDTH, CHAR_WIDTH, ptr, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTileIfVisible (int x, int y) {
        // Only tiles inside the buffered window have a slot; others get painted when scrolled in.
        if (x >= cameraCol && x < (cameraCol + visible)
                && y >= cameraRow && y < (cameraRow + cameraStride)) {
            drawTile(x, y);
        }
    }

    /**
     * 讀取地圖資料
     *
     * @param in
     * @throws java.io.IOException
     */
    public final void load (DataInputStream in) throws IOException {
        // Stream layout: version, tile size, one skipped byte, width, height, tile bytes,
        // animation table, default blocking, blocking pairs, flag pairs, then a trailing short.
        version = in.readByte();
        // tile size
        CHAR_WIDTH  = in.readByte();
        in.readByte();
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        tiles = new byte[(mapWidth * mapHeight)];
        in.readFully(tiles);
        int count = in.readByte() & 255;// anim count
        int numAnim = (in.readByte() & 255) + 1;// anim max
        anim = new int[numAnim];
        while (--count >= 0) {
            int n = in.readShort() - 3;// anim ref
            // Stores reference minus 3 at tile id minus 3.
            anim[(in.readByte() & 255) - 3] = n;
        }
        byte blocking = in.readByte();// default blocking
        type = new byte[(numAnim + 3)];
        flag = new byte[(numAnim + 3)];
        for (int i = type.length - 1; i >= 0; --i) {
            type[i] = blocking;
        }
        // Tiles 0 to 2 do not take the default blocking value, only explicit entries below.
        type[0] = type[1] = type[2] = 0;
        count = in.readShort();// tile blocking count
        while (--count >= 0) {
            type[in.readByte() & 255] = in.readByte();
        }
        count=in.readShort();// flag tile info count
        while (--count >= 0) {
            flag[in.readByte() & 255] = in.readByte();
        }
        in.readShort();
    }

    /**
     * 设置对box的界限
     */
    public final void setBounds (int minTileCol, int minTileRow, int maxTileCol, int maxTileRow) {
        // Bounds count whole map copies: a 50x20 map with setBounds(0, 0, 2, 1) and 20-pixel tiles
        // gives 100x20 tiles, 2000x400 pixels.
        int mapWidth = (maxTileCol - minTileCol) * this.mapWidth;
        int mapHeight = (maxTileRow - minTileRow) * this.mapHeight;
        pixelWidth = mapWidth * CHAR_WIDTH;
        pixelHeight = mapHeight * CHAR_WIDTH;
        // 螢幕可見的格數，多留一格
        visible = screenWidth / CHAR_WIDTH + 1 + (screenWidth % CHAR_WIDTH != 0 ? 1 : 0);
        cameraStride = screenHeight / CHAR_WIDTH + 1 + (screenHeight % CHAR_WIDTH != 0 ? 1 : 0);
        // overflow
        if (visible > mapWidth) {
            visible = mapWidth;
        }
        if (cameraStride > mapHeight) {
            cameraStride = mapHeight;
        }
        // 范围
        minCameraCol = minTileCol * this.mapWidth;
        minCameraRow = minTileRow * this.mapHeight;
        // The largest camera tile that keeps the window's far edge on the bound.
        maxCameraCol = maxTileCol * this.mapWidth - visible;
        maxCameraRow = maxTileRow * this.mapHeight - cameraStride;
        // 強制下次 scroll 全部重畫
        cameraCol = -(1 << 30);
    }

    private boolean isInBounds (int mapCol, int mapRow) {
        if (mapCol >= minCameraCol && mapCol < (maxCameraCol + visible)
                && mapRow >= minCameraRow && mapRow < (maxCameraRow + cameraStride)) {
            return true;
        }
        return false;
    }

    public final void setTile (int mapCol, int mapRow, byte value) {
        // The index is not wrapped, so mapCol and mapRow must lie within one copy of the map.
        tiles[mapCol + mapRow * mapWidth] = value;
        drawTileIfVisible(mapCol, mapRow);
    }

    /**
     * 取得某像素位置的阻擋旗標
     */
    public final int sampleFlags (int x, int y) {
        int parts = 0;
        // scrollX is applied here as in scroll and draw, so samples line up with the drawn image.
        int col = (x + scrollX) / CHAR_WIDTH;
        int row = y / CHAR_WIDTH;
        int f;
        if (!(isInBounds(col, row))) {
            return 0;
        }
        col = wrap(col, mapWidth);
        row = wrap(row, mapHeight);
        int tile = 0xff & tiles[col + row * mapWidth];
        // A non-zero flag packs one 2-bit value per quadrant: bits 0-1 upper left, 2-3 upper
        // right, 4-5 lower left, 6-7 lower right. Otherwise the low six bits of type are returned,
        // because the top two hold the flip.
        if ((f = flag[tile]) != 0) {
        // 每格分四個象限，各佔兩個位元
        int subX = wrap(x + scrollX - col * CHAR_WIDTH, CHAR_WIDTH);
        int subY = wrap(y - row * CHAR_WIDTH, CHAR_WIDTH);
        // upper left
        if(subX<CHAR_WIDTH>>1 && subY<CHAR_WIDTH>>1) {
        parts |= f&3;
        }
        // Example: subX 12, subY 3 with 20-pixel tiles is upper right, so bits 2-3 are returned.
        f >>= 2;
        // upper right
        if(subX>=CHAR_WIDTH>>1 && subY<CHAR_WIDTH>>1) {
        parts |= f&3;
        }
        f >>= 2;
        // lower left
        if(subX<CHAR_WIDTH>>1 && subY>=CHAR_WIDTH>>1) {
        parts |= f&3;
        }
        f >>= 2;
        // lower right
        if(subX>=CHAR_WIDTH>>1 && subY>=CHAR_WIDTH>>1) {
            parts |= f&3;
        }
        } else {
            parts = type[tile] & 63;
        }
        return parts;
    }
}
