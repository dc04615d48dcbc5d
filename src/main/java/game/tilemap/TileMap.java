/*
 * Renders a repeating tile map through an off-screen buffer used as a ring, and answers per-pixel
 * collision and trigger queries. load reads the map and its per-tile tables. setView then fixes
 * the scrollable area and the buffer's cell counts, and initBuffer must have created the static
 * buffer before scrollTo draws into it. scrollTo moves the view in whole 20-pixel cells, keeping
 * scrollTileX/scrollTileY as the ring's origin, and paint unwraps the ring onto GMIDlet.screen in
 * up to four clipped pieces. setTile edits cells, records undo triples and repaints the neighbours
 * whose overlapping upper strips change.
 */
package game.tilemap;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Indexed by sheet index; an entry minus one selects a 10-pixel-high strip in
     * GMIDlet.images[9], so an entry of 0 gives -1 and no strip.
     */
    public static byte[] upperTiles;
    /**
     * offsetX and offsetY are set by setView to the pixel size of the scrollable region.
     */
    public int offsetX;
    public int offsetY;
    private byte[] tileIndices;
    public int mapWidth;
    public int mapHeight;
    private byte[] tileAttrs;
    private byte[] quadrantMasks;
    private byte[] triggerIds;
    private byte[] extraData;
    /**
     * Wrapped map cell of the last touchTile hit.
     */
    public int lastTileX;
    public int lastTileY;
    /**
     * Pixel shift added to x by scrollTo, paint, getBlockFlags and touchTile, but never to y.
     */
    public int scrollX;
    /**
     * All four bounds are in cells; viewMaxX/viewMaxY are the largest allowed top-left cell, so
     * the last visible cell is viewMax plus cellsWide/cellsHigh minus one.
     */
    public int viewMinX;
    public int viewMinY;
    public int viewMaxX;
    public int viewMaxY;
    /**
     * Holds each stored sheet value minus 3, so adding 2 on lookup yields the stored value minus
     * one, matching codes 1 and 2, which map to sheet 0 and 1.
     */
    private int[] indexTable;
    public static Image tileSheet;
    private static Image buffer;
    private static Graphics bufferGraphics;
    public static int tilesPerRow;
    private int defaultTile;
    private int viewWidth;
    private int viewHeight;
    public int cellX;
    public int cellY;
    private static int bufferHeight;
    /**
     * Ring origin: the buffer cell that currently holds cell (cellX, cellY).
     */
    private int scrollTileX;
    private int scrollTileY;
    public int cellsWide;
    public int cellsHigh;
    /**
     * Cleared by redrawAround while it repaints the row below a changed cell.
     */
    private boolean drawUpper = true;
    public static byte[][] tileSheets;
    public static Image wallImage;
    public static Image overlayImage;
    /**
     * Triples pushed as old tile, y, x and popped in the reverse order by undoAll.
     */
    private short[] undoStack = new short[30];
    private int undoCount = 0;

    public static final void initBuffer(int width, int height) {
        // buffer size in cells, rounded up to an even count
        int col = (width + 10 + 1) / 20 + 1;
        int row = (height + 10 + 1) / 20 + 1;
        if ((col & 1) != 0)
            col++;
        if ((row & 1) != 0)
            row++;
        buffer = null;
        bufferGraphics = null;
        bufferHeight = row * 20;
        buffer = Image.createImage(col * 20, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        wallImage = GMIDlet.images[8];
        overlayImage = GMIDlet.images[8];
    }

    /**
     * size must be positive. Examples: wrap(-3, 10) adds 10 once to give 7; wrap(23, 10) gives 3.
     */
    public static final int wrap(int value, int size) {
        for(; value < 0; value += size) ;

        if(value >= size) 
            value %= size;
        return value;
    }

    public TileMap(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public final boolean scrollTo(int x, int y) {
        x += scrollX;
        int oldX = cellX;
        int oldY = cellY;
        // Pixel positions become cells by truncating division and are then clamped to the view
        // bounds, so a request past an edge pins the view there.
        cellX = x / 20;
        cellY = y / 20;
        if(cellX < viewMinX)
            cellX = viewMinX;
        if(cellY < viewMinY)
            cellY = viewMinY;
        if(cellX > viewMaxX)
            cellX = viewMaxX;
        if(cellY > viewMaxY)
            cellY = viewMaxY;
        int dx = cellX - oldX;
        int dy = cellY - oldY;
        if(dx == 0 && dy == 0)
            return false;
        // endX and endY are exclusive; the new edge is the last column/row at endX-1 or endY-1, or
        // the first at cellX/cellY.
        int endX = cellX + cellsWide;
        int endY = cellY + cellsHigh;
        if(Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            // small step: shift the wrapping buffer and redraw only the new edge
            scrollTileX = wrap(scrollTileX + dx, cellsWide);
            scrollTileY = wrap(scrollTileY + dy, cellsHigh);
            if(dy > 0) {
                for(int col = cellX; col < endX; ++col)
                    drawCell(col, endY - 1);

            }

            if(dy < 0) {
                for(int col = cellX; col < endX; ++col)
                    drawCell(col, cellY);

            }

            if(dx > 0) {
                for(int row = cellY; row < endY; ++row)
                    drawCell(endX - 1, row);

            }

            if(dx < 0) {
                for(int row = cellY; row < endY; ++row)
                    drawCell(cellX, row);

            }

            return true;
        } else {
            // A jump of two or more cells resets the ring and repaints all cellsWide*cellsHigh
            // cells.
            scrollTileY = 0;
            scrollTileX = 0;
            for(int col = cellX; col < endX; ++col) {
                for(int row = cellY; row < endY; ++row) 
                    drawCell(col, row);
            }
            return true;
        }
    }

    public final void paint(int x, int y) {
        // offX is the view's pixel offset from the left edge of cell cellX.
        int offX = (x += scrollX) - cellX * 20;
        int offY = y - cellY * 20;
        // firstW is the width from the view's left edge to the buffer's right end; the remainder
        // wraps to the buffer's start. Example: cellsWide 10, scrollTileX 7, offX 5, viewWidth 176
        // gives firstW min(176, 55) = 55 and restW 121.
        int firstW = Math.min(viewWidth, (cellsWide - scrollTileX) * 20 - offX);
        int firstH = Math.min(viewHeight, (cellsHigh - scrollTileY) * 20 - offY);
        int restW = viewWidth - firstW;
        int restH = viewHeight - firstH;
        if(firstW > 0 && firstH > 0) {
            GMIDlet.screen.setClip(0, 0, firstW, firstH);
            // Anchor 20 is TOP|LEFT. The negative origin puts buffer pixel scrollTileX*20+offX at
            // screen x 0.
            GMIDlet.screen.drawImage(buffer, -(offX + scrollTileX * 20), -(offY + scrollTileY * 20), 20);
        }

        if(restW > 0 && firstH > 0) {
            GMIDlet.screen.setClip(firstW, 0, restW, firstH);
            GMIDlet.screen.drawImage(buffer, firstW, -(offY + scrollTileY * 20), 20);
        }

        if(firstW > 0 && restH > 0) {
            GMIDlet.screen.setClip(0, firstH, firstW, restH);
            GMIDlet.screen.drawImage(buffer, -(offX + scrollTileX * 20), firstH, 20);
        }

        if(restW > 0 && restH > 0) {
            GMIDlet.screen.setClip(firstW, firstH, restW, restH);
            GMIDlet.screen.drawImage(buffer, firstW, firstH, 20);
        }

    }

    public final int getUpperTile(int x, int y) {
        int result = -1;
        int col = x / 20;
        int row = y / 20;
        // A y inside a cell rounds up to the next row.
        if(y % 20 != 0)
            ++row;
        // wrap keeps the lookup inside the array before the bounds check; outside the view the
        // result stays -1.
        int tile = TileCodec.decode(tileIndices[wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth]);
        if(isInBounds(col, row)) {
            int sheetIndex = tile - 1;
            if(tile == 0)
                sheetIndex = defaultTile;
            else if(tile > 2)
                sheetIndex = indexTable[tile - 3] + 2;
            result = upperTiles[sheetIndex] - 1;
        }
        return result;
    }

    private void drawCell(int x, int y) {
        int tile = TileCodec.decode(tileIndices[wrap(x, mapWidth) + wrap(y, mapHeight) * mapWidth]);
        // position inside the wrapping buffer
        int destX = wrap(x - cellX + scrollTileX, cellsWide) * 20;
        int destY = wrap(y - cellY + scrollTileY, cellsHigh) * 20;
        // Code 0 uses defaultTile, codes 1 and 2 map to sheet 0 and 1, and higher codes go through
        // indexTable.
        int sheetIndex = tile - 1;

        if(tile == 0)
            sheetIndex = defaultTile;

        if(tile > 2)
            sheetIndex = indexTable[tile - 3] + 2;
        // x in tileSheet
        int srcX = sheetIndex % tilesPerRow * 20;
        // y in tileSheet
        int srcY = sheetIndex / tilesPerRow * 20;
        bufferGraphics.setClip(0, 0, 1000, 1000);
        if(drawUpper) {
            // A sheet index whose row lies below the tile sheet draws no base tile, leaving the
            // slot's old pixels.
            if(srcY < tileSheet.getHeight())
                bufferGraphics.drawRegion(tileSheet, srcX, srcY, 20, 20, 0, destX, destY, 20);
            // The tile below paints its upper strip into this cell's lower half (its destY-10
            // equals this destY+10), so that strip must be redrawn over the new base tile.
            if(y < viewMaxY)
                drawUpperTile(x, y + 1, destX, destY + 10);
        }
        // Images.cells is indexed with unwrapped x and y and a stride of Images.width. Bit 0 gates
        // every overlay below.
        short cell = Images.cells[y * Images.width + x];
        if((cell & 1) == 1) {
            // Needs bit 9 set and bit 5 clear. Bits 1-2 equal to 0 select x 0, y 0 of tileSheet;
            // otherwise the row at y 20 is used with the base tile's srcX.
            if((cell & 512) >> 9 == 1 && (cell & 32) >> 5 == 0) {
                int frameY;
                if((cell & 6) >> 1 == 0) {
                    frameY = 0;
                    srcX = 0;
                } else
                    frameY = 20;
                // source img, x1, y1, w, h, transform, dstX, dstY, anchor
                bufferGraphics.drawRegion(tileSheet, srcX, frameY, 20, 20, 0, destX, destY, 20);
            }
            if((cell & 1024) >> 10 == 1 && (cell & 32) >> 5 == 0) {
                int overlayY = 0;
                // Bits 1-2 of 0 select y 380 and of 1 select y 420; any other value leaves y 0.
                switch((cell & 6) >> 1) {
                    case 0:
                        overlayY = 380;
                        break;
                    case 1:
                        overlayY = 420;
                        break;
                    default:
                        break;
                }
                bufferGraphics.drawRegion(overlayImage, 0, overlayY, 20, 20, 0, destX, destY, 20);
            }
            if((cell & 4096) >> 12 == 1 || (cell & 8192) >> 13 == 1) {
                int overlayY = 240;
                if((cell & 32) >> 5 == 1)
                    overlayY = 260;
                bufferGraphics.drawRegion(overlayImage, 0, overlayY, 20, 20, 0, destX, destY, 20);
            }
            // The tests run in order and later ones win: bit 5 forces 440, and bits 1-2 equal to 2
            // with bit 5 clear leave 0.
            if((cell & 16384) >> 14 == 1) {
                int overlayY = 0;
                if((cell & 6) >> 1 == 0)
                    overlayY = 280;
                if((cell & 6) >> 1 == 1 || (cell & 6) >> 1 == 3)
                    overlayY = 300;
                if((cell & 32) >> 5 == 1)
                    overlayY = 440;
                bufferGraphics.drawRegion(overlayImage, 0, overlayY, 20, 20, 0, destX, destY, 20);
            }
        }
        // Draws this tile's own strip 10 pixels above, into the lower half of the cell above; on
        // the top ring row destY-10 is negative and is wrapped in drawUpperTile.
        drawUpperTile(x, y, destX, destY - 10);
    }

    private final void drawUpperTile(int x, int y, int destX, int destY) {
        // The top visible row's strip would fall above the view and wrap onto the ring's bottom
        // row, so it is skipped.
        if(y == cellY)
            return;
        short cell = Images.cells[y * Images.width + x];
        int tile;
        int sheetIndex = (tile = TileCodec.decode(tileIndices[wrap(x, mapWidth) + wrap(y, mapHeight) * mapWidth])) - 1;
        // Unlike drawCell, code 0 does not fall back to defaultTile; it draws no strip.
        if(tile == 0)
            return;
        if(tile > 2)
            sheetIndex = indexTable[tile - 3] + 2;
        if(sheetIndex >= upperTiles.length)
            System.out.println((new StringBuffer()).append("index = ").append(sheetIndex).append(", upperTileTab.length = ").append(upperTiles.length).toString());
        int upper;
        // Without a strip of its own, a cell can borrow upperTiles[1] (bit 9) or take -2 (bit 10),
        // which draws the overlay piece at y 410 instead; the bit 10 test runs second and wins.
        if((upper = upperTiles[sheetIndex] - 1) < 0) {
            if((cell & 512) >> 9 == 1 && (cell & 32) >> 5 == 0 && (cell & 6) >> 1 == 1)
                upper = upperTiles[1] - 1;
            if((cell & 1024) >> 10 == 1 && (cell & 32) >> 5 == 0 && (cell & 6) >> 1 == 1)
                upper = -2;
        }
        // keep the row inside the wrapping buffer
        int bufferY = destY;
        // Example: bufferHeight 240 and destY -10 give row 230.
        if(destY < 0)
            bufferY += bufferHeight;
        if(bufferY > bufferHeight)
            bufferY -= bufferHeight;
        if(upper >= 0)
            bufferGraphics.drawRegion(GMIDlet.images[9], 0, upper * 10, 20, 10, 0, destX, bufferY, 20);
        if(upper == -2) {
            bufferGraphics.drawRegion(overlayImage, 0, 410, 20, 10, 0, destX, bufferY, 20);
        }
    }

    private void drawCellIfVisible(int x, int y) {
        // Cells outside the ring's current window are skipped, since drawCell's wrap would place
        // them over a visible slot.
        if(x >= cellX && x < cellX + cellsWide && y >= cellY && y < cellY + cellsHigh)
            drawCell(x, y);
    }

    public final void redrawAround(int x, int y) {
        // The cell above is repainted first because its lower half shows the changed cell's new
        // strip.
        drawCellIfVisible(x, y - 1);
        drawCellIfVisible(x, y);
        // The row below keeps its base tile and only repaints its overlays and its strip over the
        // changed cell.
        drawUpper = false;
        drawCellIfVisible(x, y + 1);
        drawUpper = true;
    }

    public final int getBlockFlags(int x, int y) {
        int flags = 0;
        int col = (x + scrollX) / 20;
        int row = y / 20;
        // Positions outside the view bounds report no flags.
        if(!isInBounds(col, row))
            return 0;
        int tileX = wrap(col, mapWidth);
        int tileY = wrap(row, mapHeight);
        int tile = TileCodec.decode(tileIndices[tileX + tileY * mapWidth]);
        int mask;
        if((mask = quadrantMasks[tile]) != 0) {
            // two bits per quadrant: top-left, top-right, bottom-left, bottom-right
            int localX = wrap(x - tileX * 20, 20);
            int localY = wrap(y - tileY * 20, 20);
            if(localX < 10 && localY < 10)
                flags |= mask & 3;
            mask >>= 2;
            if(localX >= 10 && localY < 10)
                flags |= mask & 3;
            mask >>= 2;
            if(localX < 10 && localY >= 10)
                flags |= mask & 3;
            mask >>= 2;
            if(localX >= 10 && localY >= 10)
                flags |= mask & 3;
        } else {
            // Tiles without a quadrant mask use the low 7 bits of their attribute for the whole
            // cell.
            flags = tileAttrs[tile] & 127;
        }
        return flags;
    }

    public final int touchTile(int x, int y) {
        int col = (x + scrollX) / 20;
        int row = y / 20;
        if(!isInBounds(col, row))
            return 0;
        lastTileX = wrap(col, mapWidth);
        lastTileY = wrap(row, mapHeight);
        int tile = TileCodec.decode(tileIndices[lastTileY * mapWidth + lastTileX]);
        byte attrs = tileAttrs[tile];
        int trigger;
        // Stored trigger ids are one-based, with 0 or negative meaning none; the id is passed
        // zero-based along with the wrapped cell.
        if((trigger = triggerIds[tile]) > 0) {
            trigger--;
            Images.fireTrigger(trigger, new short[] {
                (short) lastTileX, (short) lastTileY
            });
        }
        // Unlike getBlockFlags, the attribute byte is returned unmasked and sign-extended.
        return attrs;
    }

    public final void load(DataInputStream in) throws IOException {
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        tileIndices = new byte[mapWidth * mapHeight];
        in.readFully(tileIndices);
        // The view shrinks to the map's pixel size. Example: mapWidth 8 caps viewWidth 176 at 160.
        if(viewWidth > mapWidth * 20)
            viewWidth -= viewWidth - mapWidth * 20;
        if(viewHeight > mapHeight * 20)
            viewHeight -= viewHeight - mapHeight * 20;
        int indexCount = TileCodec.decode(in.readByte());
        // Per-tile arrays get tileCount+3 slots so every code up to tileCount+2 can be indexed.
        int tileCount = TileCodec.decode(in.readByte()) + 1;
        defaultTile = 1;
        indexTable = new int[tileCount];
        while(indexCount > 0) {
            // Each entry is a short sheet value followed by a byte tile code.
            int sheetIndex = in.readShort() - 3;
            indexTable[TileCodec.decode(in.readByte()) - 3] = sheetIndex;
            --indexCount;
        }
        byte defaultAttr = in.readByte();
        tileAttrs = new byte[tileCount + 3];
        quadrantMasks = new byte[tileCount + 3];
        for(int i = tileAttrs.length - 1; i >= 0; --i)
            tileAttrs[i] = defaultAttr;
        // Codes 0-2 start with attribute 0, though the override list below may still set them.
        tileAttrs[0] = 0;
        tileAttrs[1] = 0;
        tileAttrs[2] = 0;
        // This list and the two after it each read a short count and then byte pairs (code,
        // value).
        for(int count = in.readShort(); count > 0; --count) {
            int tile = TileCodec.decode(in.readByte());
            byte value = in.readByte();
            tileAttrs[tile] = value;
        }
        for(int count = in.readShort(); count > 0; --count) {
            int tile = TileCodec.decode(in.readByte());
            byte value = in.readByte();
            quadrantMasks[tile] = value;
        }
        triggerIds = new byte[tileCount + 3];
        for(int count = in.readShort(); count > 0; --count) {
            int tile = TileCodec.decode(in.readByte());
            byte trigger = in.readByte();
            triggerIds[tile] = trigger;
        }
        short extraCount = in.readShort();
        // Three bytes per entry.
        extraData = new byte[extraCount * 3];
        if(extraCount > 0)
            in.readFully(extraData);
    }

    public final void setView(int left, int top, int right, int bottom) {
        // The arguments are in whole map copies. Example: left 0, right 3, mapWidth 8 give 24
        // columns and offsetX 480; viewWidth 160 gives cellsWide 10 and viewMaxX 14.
        int cols = (right - left) * mapWidth;
        int rows = (bottom - top) * mapHeight;
        offsetX = cols * 20;
        offsetY = rows * 20;
        cellsWide = (viewWidth + 10 + 1) / 20 + 1;
        cellsHigh = (viewHeight + 10 + 1) / 20 + 1;
        if((cellsWide & 1) != 0)
            ++cellsWide;
        if((cellsHigh & 1) != 0)
            ++cellsHigh;
        // A region smaller than the view limits the cell counts.
        if(cellsWide > cols)
            cellsWide = cols;
        if(cellsHigh > rows)
            cellsHigh = rows;
        viewMinX = left * mapWidth;
        viewMinY = top * mapHeight;
        viewMaxX = right * mapWidth - cellsWide;
        viewMaxY = bottom * mapHeight - cellsHigh;
        // forces a full redraw on the next scrollTo
        cellX = 0xc0000000;
    }

    private boolean isInBounds(int col, int row) {
        // The upper limits include the full window at the furthest allowed scroll.
        return col >= viewMinX && col < viewMaxX + cellsWide && row >= viewMinY && row < viewMaxY + cellsHigh;
    }

    public final void undoAll() {
        while(undoCount > 0) {
            short x = undoStack[--undoCount];
            short y = undoStack[--undoCount];
            byte tile = (byte)undoStack[--undoCount];
            // recordUndo is false so restores are not pushed again; popping in reverse leaves a
            // cell changed twice with its earliest value.
            setTile(x, y, tile, false);
        }
    }

    /**
     * x and y are unwrapped indices and must lie inside the map.
     */
    public final void setTile(int x, int y, byte tile, boolean recordUndo) {
        if(recordUndo) {
            // The stack grows when fewer than 3 slots remain. Example: 30 slots with undoCount 30
            // become 60.
            if(undoStack.length < undoCount + 3) {
                short[] grown = new short[undoCount + 30];
                System.arraycopy(undoStack, 0, grown, 0, undoStack.length);
                undoStack = grown;
            }
            undoStack[undoCount++] = (short)tileIndices[x + y * mapWidth];
            undoStack[undoCount++] = (short)y;
            undoStack[undoCount++] = (short)x;
        }
        tileIndices[x + y * mapWidth] = tile;
        redrawAround(x, y);
    }
}
