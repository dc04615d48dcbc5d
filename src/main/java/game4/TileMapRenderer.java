/*
 * Keeps a scrolling view of a 16-pixel tile map in an off-screen image that is used as a ring
 * buffer on both axes, so scrolling by one tile redraws only the column or row that came into
 * view. setTheme picks the block strip, backdrop, overlay image, colours and the per-tile bit
 * table. setViewport then sizes the buffer and fills every slot. Each frame, updateView moves the
 * ring origin and redraws stale columns and rows, and render copies the buffer to the screen in
 * four pieces. Rows get the backdrop band plus overlay sprites from tables read from the "mg"
 * resource, columns get the backdrop alone, and both then get block tiles.
 */
package game4;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
    /**
     * Buffer size in tiles, set by setViewport to one more than the view needs on each axis so a
     * view offset by part of a tile still has tiles at both edges.
     */
    public static int cols;
    public static int rows;
    public static int pixelWidth;
    public static int pixelHeight;
    public static int viewWidth;
    public static int viewHeight;
    private static Image overlayImage;
    private static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * Map tile coordinates of the cell shown at the view's top-left; updateView keeps them in step
     * with the scroll position.
     */
    public static int tileX;
    public static int tileY;
    /**
     * Buffer slot that currently holds map column tileX and map row tileY; slots wrap modulo cols
     * and rows.
     */
    public static int ringCol;
    public static int ringRow;
    /**
     * When set, updateView also redraws every column holding more than two cells with flag 1, even
     * if it did not scroll into view.
     */
    public static boolean sparseCheck;
    /**
     * One entry per buffer cell, indexed slotRow + slotCol * rows: 1 when the cell value's bit in
     * passableBits is set, 0 when clear.
     */
    private static byte[] cellFlags;
    /**
     * Slots marked by updateView when their map column or row changes; refreshColumn and
     * refreshRow clear them.
     */
    private static boolean[] columnDirty;
    private static boolean[] rowDirty;
    /**
     * Per column slot, the number of refreshes modulo 128; setViewport seeds 255 so the first
     * refresh stores 0.
     */
    public static int[] columnAges;
    /**
     * Added to every position given to setViewport, updateView and render, in the same 1/256-pixel
     * units.
     */
    public static int scrollX;
    public static int scrollY;
    public static int viewOffsetY;
    /**
     * Map row and pixel offset where the 208-pixel backdrop band starts; drawRow and
     * drawBackdropColumn place sky above the band and ground below it relative to these.
     */
    public static int cameraRow;
    public static int cameraOffset;
    public static boolean ready;
    private static Image blockImage;
    private static Image backdropImage;
    /**
     * Tile values stored column-major, cell (col, row) at row + col * mapHeight, so mapWidth *
     * mapHeight must fit in 32768 entries.
     */
    public static final byte[] mapData;
    /**
     * 256-bit table indexed by tile value, word value >> 5, bit value & 31; setTheme rebuilds it.
     */
    private static final int[] passableBits;
    public static int mapWidth;
    public static int mapHeight;
    public static int skyColor;
    public static int groundColor;
    public static int shadeColor;
    public static int paletteIndex;
    /**
     * Overlay column type for each group of 11 map columns; type 0 means no overlay sprites.
     */
    private static byte[] columnTypes;
    /**
     * Start index into the sprite arrays for each column type, with one extra end entry stored by
     * the static block.
     */
    private static byte[] typeOffsets;
    /**
     * Per sprite entry: image number and position in tiles relative to the group's first column
     * and the band's top.
     */
    private static byte[] spriteIndices;
    private static byte[] spriteDx;
    private static byte[] spriteDy;
    /**
     * Per overlay image: source position inside overlayImage and the size of the region to show.
     */
    private static byte[] imageOffsetX;
    private static byte[] imageOffsetY;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    /**
     * Scratch list of cell values for the column or row being refreshed; it has 32 entries, so
     * cols and rows must not exceed 32.
     */
    private static int[] rowCache;
    
    static {
        cols = 0;
        rows = 0;
        pixelWidth = 0;
        pixelHeight = 0;
        TileMapRenderer.viewWidth = 0;
        TileMapRenderer.viewHeight = 0;
        overlayImage = null;
        backBuffer = null;
        bufferGraphics = null;
        tileX = 0;
        tileY = 0;
        ringCol = 0;
        ringRow = 0;
        sparseCheck = false;
        cellFlags = null;
        columnDirty = null;
        rowDirty = null;
        columnAges = null;
        scrollX = 0;
        scrollY = 0;
        cameraRow = 0;
        cameraOffset = 0;
        ready = false;
        blockImage = null;
        backdropImage = null;
        mapData = new byte[32768];
        passableBits = GameUtil.newBitArray(256);
        mapWidth = 0;
        mapHeight = 0;
        skyColor = 3241617;
        groundColor = 65535;
        shadeColor = 0;
        paletteIndex = 53;
        TileMapRenderer.columnTypes = new byte[32];
        TileMapRenderer.typeOffsets = new byte[16];
        TileMapRenderer.spriteIndices = new byte[100];
        TileMapRenderer.spriteDx = new byte[100];
        TileMapRenderer.spriteDy = new byte[100];
        TileMapRenderer.imageOffsetX = new byte[8];
        TileMapRenderer.imageOffsetY = new byte[8];
        TileMapRenderer.spriteWidths = new byte[8];
        TileMapRenderer.spriteHeights = new byte[8];
        // Column types start at 0, so until fillColumns or readColumns runs no overlay sprites are
        // drawn.
        int i = TileMapRenderer.columnTypes.length - 1;
        while (i >= 0) {
            TileMapRenderer.columnTypes[i] = 0;
            --i;
        }
        // The "mg" resource holds a type count and that many start offsets, then a sprite count
        // and that many (image, dx, dy) triples, then an image count and that many (x, y, width,
        // height) records.
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = GameUtil.openResource("mg");
            final int typeCount = dataInputStream.readUnsignedByte();
            dataInputStream.readFully(TileMapRenderer.typeOffsets, 0, typeCount);
            final int spriteCount = dataInputStream.readUnsignedByte();
            for (int j = 0; j < spriteCount; ++j) {
                TileMapRenderer.spriteIndices[j] = dataInputStream.readByte();
                TileMapRenderer.spriteDx[j] = dataInputStream.readByte();
                TileMapRenderer.spriteDy[j] = dataInputStream.readByte();
            }
            // Storing the sprite count after the last type gives drawSpriteColumn an end bound for
            // the last type too.
            TileMapRenderer.typeOffsets[typeCount] = (byte)spriteCount;
            final int imageCount = dataInputStream.readUnsignedByte();
            for (int k = 0; k < imageCount; ++k) {
                TileMapRenderer.imageOffsetX[k] = dataInputStream.readByte();
                TileMapRenderer.imageOffsetY[k] = dataInputStream.readByte();
                TileMapRenderer.spriteWidths[k] = dataInputStream.readByte();
                TileMapRenderer.spriteHeights[k] = dataInputStream.readByte();
            }
        }
        catch (IOException ex) {
            // A read failure keeps whatever entries were read before it; the rest stay 0.
            ex.printStackTrace();
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex3) {
                }
            }
        }
        TileMapRenderer.rowCache = new int[32];
    }
    
    /**
     * Gives every 11-column group the same overlay type.
     */
    public static final void fillColumns(final int type) {
        int i = TileMapRenderer.columnTypes.length - 1;
        while (i >= 0) {
            TileMapRenderer.columnTypes[i] = (byte)type;
            --i;
        }
    }
    
    /**
     * Reads a count and then (start column, type) pairs. Each pair sets every group from its start
     * to the end, so later pairs override earlier ones from their start onward. For example, pairs
     * (0, 2) then (5, 3) give groups 0 to 4 type 2 and groups 5 to 31 type 3. A start of 32 or
     * more changes nothing.
     */
    public static final void readColumns(final DataInputStream dataInputStream) throws IOException {
        int i;
        for (i = dataInputStream.readUnsignedByte(); i > 0; --i) {
            final int startColumn = dataInputStream.readUnsignedByte();
            final byte type = dataInputStream.readByte();
            for (int j = startColumn; j < TileMapRenderer.columnTypes.length; ++j) {
                TileMapRenderer.columnTypes[j] = type;
            }
        }
    }
    
    /**
     * Packs 8-bit channels into 0xRRGGBB; for example packRgb(20, 12, 28) = (20*256 + 12)*256 + 28
     * = 1313820.
     */
    private static final int packRgb(final int red, final int green, final int blue) {
        return (red * 256 + green) * 256 + blue;
    }
    
    /**
     * blockTheme % 10 picks the block image and bit words. blockTheme / 10 matters only when
     * blockTheme % 10 is not 1 to 3. backdropTheme % 10 picks the backdrop, colours and overlay.
     */
    public static final void setTheme(final int blockTheme, final int backdropTheme) {
        // Zeroes the reference counts of every image a theme may use before the new images are
        // fetched through SpriteCache.getImage.
        SpriteCache.imageRefCounts[23] = 0;
        SpriteCache.imageRefCounts[25] = 0;
        SpriteCache.imageRefCounts[26] = 0;
        SpriteCache.imageRefCounts[24] = 0;
        SpriteCache.imageRefCounts[48] = 0;
        SpriteCache.imageRefCounts[49] = 0;
        SpriteCache.imageRefCounts[59] = 0;
        SpriteCache.imageRefCounts[60] = 0;
        SpriteCache.imageRefCounts[47] = 0;
        SpriteCache.imageRefCounts[29] = 0;
        SpriteCache.imageRefCounts[30] = 0;
        SpriteCache.imageRefCounts[31] = 0;
        SpriteCache.imageRefCounts[32] = 0;
        SpriteCache.imageRefCounts[33] = 0;
        SpriteCache.imageRefCounts[20] = 0;
        // Every bit starts set. Each case then replaces only a few low words, so tile values in
        // the untouched words always give flag 1.
        for (int i = TileMapRenderer.passableBits.length - 1; i >= 0; --i) {
            TileMapRenderer.passableBits[i] = -1;
        }
        int blockImageId = 0;
        int overlayImageId = 0;
        // A negative theme gives a negative remainder and falls to the default case.
        switch (blockTheme % 10) {
            case 3: {
                blockImageId = 24;
                TileMapRenderer.passableBits[0] = -920384;
                break;
            }
            case 2: {
                blockImageId = 26;
                TileMapRenderer.passableBits[0] = -536752640;
                TileMapRenderer.passableBits[1] = -8071;
                break;
            }
            case 1: {
                blockImageId = 25;
                TileMapRenderer.passableBits[0] = 1572864;
                TileMapRenderer.passableBits[1] = 98425;
                TileMapRenderer.passableBits[2] = -516096;
                break;
            }
            default: {
                switch (blockTheme / 10) {
                    case 1: {
                        blockImageId = 35;
                        break;
                    }
                    case 2: {
                        blockImageId = 36;
                        break;
                    }
                    case 3: {
                        blockImageId = 37;
                        break;
                    }
                    default: {
                        blockImageId = 23;
                        break;
                    }
                }
                TileMapRenderer.passableBits[0] = 1946140672;
                TileMapRenderer.passableBits[1] = 1912500942;
                TileMapRenderer.passableBits[2] = 184533376;
                TileMapRenderer.passableBits[3] = -66981207;
                break;
            }
        }
        int backdropImageId = 0;
        switch (backdropTheme % 10) {
            case 7: {
                backdropImageId = 20;
                TileMapRenderer.skyColor = packRgb(20, 12, 28);
                TileMapRenderer.groundColor = packRgb(21, 14, 44);
                TileMapRenderer.shadeColor = packRgb(21, 14, 44);
                TileMapRenderer.paletteIndex = 57;
                overlayImageId = 60;
                break;
            }
            case 6: {
                overlayImageId = 0;
                backdropImageId = 33;
                TileMapRenderer.skyColor = packRgb(140, 59, 21);
                TileMapRenderer.groundColor = packRgb(45, 6, 2);
                TileMapRenderer.shadeColor = packRgb(21, 14, 44);
                TileMapRenderer.paletteIndex = 57;
                break;
            }
            case 5: {
                backdropImageId = 32;
                TileMapRenderer.skyColor = 9255700;
                TileMapRenderer.groundColor = packRgb(11, 16, 8);
                TileMapRenderer.shadeColor = packRgb(21, 14, 44);
                TileMapRenderer.paletteIndex = 57;
                overlayImageId = 0;
                break;
            }
            case 4: {
                backdropImageId = 31;
                TileMapRenderer.skyColor = packRgb(48, 133, 184);
                TileMapRenderer.groundColor = packRgb(50, 97, 138);
                TileMapRenderer.shadeColor = packRgb(42, 85, 135);
                TileMapRenderer.paletteIndex = 56;
                overlayImageId = 48;
                break;
            }
            case 3: {
                overlayImageId = 59;
                backdropImageId = 30;
                TileMapRenderer.skyColor = 6428439;
                TileMapRenderer.groundColor = packRgb(12, 48, 65);
                TileMapRenderer.shadeColor = packRgb(11, 38, 50);
                TileMapRenderer.paletteIndex = 55;
                break;
            }
            case 2: {
                overlayImageId = 49;
                backdropImageId = 29;
                TileMapRenderer.skyColor = 4869001;
                TileMapRenderer.groundColor = packRgb(37, 73, 110);
                TileMapRenderer.shadeColor = packRgb(29, 65, 101);
                TileMapRenderer.paletteIndex = 54;
                break;
            }
            default: {
                overlayImageId = 48;
                backdropImageId = 47;
                TileMapRenderer.skyColor = packRgb(49, 118, 145);
                TileMapRenderer.groundColor = packRgb(61, 100, 92);
                TileMapRenderer.shadeColor = packRgb(50, 82, 73);
                TileMapRenderer.paletteIndex = 53;
                break;
            }
        }
        // Fetched only after the reference counts were zeroed above.
        TileMapRenderer.blockImage = SpriteCache.getImage(blockImageId);
        // When backdropTheme % 10 is 5 or 6 there is no overlay, and drawSpriteColumn draws
        // nothing.
        if (overlayImageId == 0) {
            TileMapRenderer.overlayImage = null;
        }
        else {
            TileMapRenderer.overlayImage = SpriteCache.getImage(overlayImageId);
        }
        TileMapRenderer.backdropImage = SpriteCache.getImage(backdropImageId);
    }
    
    /**
     * Must follow setTheme, because the full refresh below draws blockImage and backdropImage.
     * Sizing example: width 176 gives cols = 11 + 1 = 12 and pixelWidth 192.
     */
    public static final void setViewport(final int x, final int y, final int width, final int height, final boolean sparse) {
        // positions are in 1/256 pixel units
        TileMapRenderer.tileX = (x + TileMapRenderer.scrollX >> 8) / 16;
        TileMapRenderer.tileY = (y + TileMapRenderer.scrollY >> 8) / 16;
        TileMapRenderer.ringCol = 0;
        TileMapRenderer.ringRow = 0;
        TileMapRenderer.sparseCheck = sparse;
        TileMapRenderer.viewWidth = width;
        TileMapRenderer.viewHeight = height;
        TileMapRenderer.cols = (width + 15) / 16 + 1;
        TileMapRenderer.rows = (height + 15) / 16 + 1;
        TileMapRenderer.pixelWidth = TileMapRenderer.cols * 16;
        TileMapRenderer.pixelHeight = TileMapRenderer.rows * 16;
        // The buffer and all per-slot arrays are rebuilt together only when the pixel size
        // changes, so they always match cols and rows.
        if (TileMapRenderer.backBuffer == null || TileMapRenderer.pixelWidth != TileMapRenderer.backBuffer.getWidth() || TileMapRenderer.pixelHeight != TileMapRenderer.backBuffer.getHeight()) {
            TileMapRenderer.cellFlags = new byte[TileMapRenderer.cols * TileMapRenderer.rows];
            TileMapRenderer.columnDirty = new boolean[TileMapRenderer.cols];
            TileMapRenderer.rowDirty = new boolean[TileMapRenderer.rows];
            TileMapRenderer.columnAges = new int[TileMapRenderer.cols];
            // The old image is dropped and System.gc runs before the new one is created, so both
            // buffers need not fit in memory at once.
            TileMapRenderer.backBuffer = null;
            TileMapRenderer.bufferGraphics = null;
            System.gc();
            TileMapRenderer.backBuffer = Image.createImage(TileMapRenderer.pixelWidth, TileMapRenderer.pixelHeight);
            TileMapRenderer.bufferGraphics = TileMapRenderer.backBuffer.getGraphics();
        }
        // Ring slots restart at 0, so slot i holds column tileX + i. Each full-height column
        // refresh also draws every row, which is why no row stays dirty.
        int i = TileMapRenderer.cols - 1;
        while (i >= 0) {
            TileMapRenderer.columnAges[i] = 255;
            refreshColumn(i + TileMapRenderer.tileX, TileMapRenderer.tileY, i, 0);
            --i;
        }
        int j = TileMapRenderer.rows - 1;
        while (j >= 0) {
            TileMapRenderer.rowDirty[j] = false;
            --j;
        }
        // Until this is set, updateView does nothing.
        TileMapRenderer.ready = true;
    }
    
    // Scrolls the wrap-around back buffer, redrawing the columns and rows that came into view.
    public static final void updateView(int x, int y) {
        // A call before setViewport is ignored.
        if (!TileMapRenderer.ready) {
            return;
        }
        x += TileMapRenderer.scrollX;
        y += TileMapRenderer.scrollY;
        // offsetX and offsetY are the distance from the origin tile's top-left corner. 4096 is one
        // 16-pixel tile in 1/256-pixel units.
        int offsetX = x - (TileMapRenderer.tileX * 16 << 8);
        int offsetY = y - (TileMapRenderer.tileY * 16 << 8);
        // Moving left, the ring origin steps back, and the slot it lands on now holds the new
        // leftmost map column.
        while (offsetX < 0) {
            --TileMapRenderer.tileX;
            --TileMapRenderer.ringCol;
            if (TileMapRenderer.ringCol < 0) {
                TileMapRenderer.ringCol = TileMapRenderer.cols - 1;
            }
            TileMapRenderer.columnDirty[TileMapRenderer.ringCol] = true;
            offsetX += 4096;
        }
        // Moving right, the slot that was the origin now holds the new rightmost column tileX +
        // cols - 1. That slot is ringCol - 1, or cols - 1 when ringCol wrapped to 0.
        while (offsetX >= 4096) {
            ++TileMapRenderer.tileX;
            ++TileMapRenderer.ringCol;
            if (TileMapRenderer.ringCol >= TileMapRenderer.cols) {
                TileMapRenderer.ringCol = 0;
                TileMapRenderer.columnDirty[TileMapRenderer.cols - 1] = true;
            }
            else {
                TileMapRenderer.columnDirty[TileMapRenderer.ringCol - 1] = true;
            }
            offsetX -= 4096;
        }
        // Slot columnSlot = (ringCol + i) mod cols shows map column tileX + i.
        int i = 0;
        int columnSlot = TileMapRenderer.ringCol;
        while (i < TileMapRenderer.cols) {
            if (columnSlot >= TileMapRenderer.cols) {
                columnSlot -= TileMapRenderer.cols;
            }
            int flagSum = 0;
            if (TileMapRenderer.sparseCheck) {
                for (int j = 0; j < TileMapRenderer.rows; ++j) {
                    flagSum += TileMapRenderer.cellFlags[TileMapRenderer.rows * columnSlot + j];
                }
            }
            // Columns are redrawn with the tileY and ringRow from before the vertical step below.
            // Any rows that then scroll in are redrawn in full across all columns, which covers a
            // diagonal move.
            if (TileMapRenderer.columnDirty[columnSlot] || flagSum > 2) {
                refreshColumn(TileMapRenderer.tileX + i, TileMapRenderer.tileY, columnSlot, TileMapRenderer.ringRow);
            }
            ++i;
            ++columnSlot;
        }
        while (offsetY < 0) {
            --TileMapRenderer.tileY;
            --TileMapRenderer.ringRow;
            if (TileMapRenderer.ringRow < 0) {
                TileMapRenderer.ringRow = TileMapRenderer.rows - 1;
            }
            TileMapRenderer.rowDirty[TileMapRenderer.ringRow] = true;
            offsetY += 4096;
        }
        while (offsetY >= 4096) {
            ++TileMapRenderer.tileY;
            ++TileMapRenderer.ringRow;
            if (TileMapRenderer.ringRow >= TileMapRenderer.rows) {
                TileMapRenderer.ringRow = 0;
                TileMapRenderer.rowDirty[TileMapRenderer.rows - 1] = true;
            }
            else {
                TileMapRenderer.rowDirty[TileMapRenderer.ringRow - 1] = true;
            }
            offsetY -= 4096;
        }
        int k = 0;
        int rowSlot = TileMapRenderer.ringRow;
        while (k < TileMapRenderer.rows) {
            if (rowSlot >= TileMapRenderer.rows) {
                rowSlot -= TileMapRenderer.rows;
            }
            if (TileMapRenderer.rowDirty[rowSlot]) {
                refreshRow(TileMapRenderer.tileX, TileMapRenderer.tileY + k, TileMapRenderer.ringCol, rowSlot);
            }
            ++k;
            ++rowSlot;
        }
    }
    
    /**
     * Expects updateView to have been called with the same x and y, so the offset into the tile is
     * 0 to 15 pixels.
     */
    public static final void render(final Graphics graphics, int x, int y) {
        x += TileMapRenderer.scrollX;
        y += TileMapRenderer.scrollY;
        // The pixel offset into the current tile.
        final int offsetX = x - (TileMapRenderer.tileX * 16 << 8) >> 8;
        final int offsetY = y - (TileMapRenderer.tileY * 16 << 8) >> 8;
        // The four copies below tile the buffer so that slot (ringCol, ringRow) lands at the
        // screen origin minus the sub-tile offset. Example: pixelWidth 192, ringCol 3, offsetX 5.
        // The first copy goes at x -53, so slot 3 appears at -5, and the next copy goes at x 139
        // to show slots 0 to 2 after it.
        final int ringX = TileMapRenderer.ringCol * 16;
        final int ringY = TileMapRenderer.ringRow * 16;
        graphics.setClip(0, 0, TileMapRenderer.viewWidth, TileMapRenderer.viewHeight);
        graphics.drawImage(TileMapRenderer.backBuffer, 0 - ringX - offsetX, 0 - ringY - offsetY, 0);
        graphics.drawImage(TileMapRenderer.backBuffer, 0 - ringX - offsetX, TileMapRenderer.pixelHeight - ringY - offsetY, 0);
        graphics.drawImage(TileMapRenderer.backBuffer, TileMapRenderer.pixelWidth - ringX - offsetX, 0 - ringY - offsetY, 0);
        graphics.drawImage(TileMapRenderer.backBuffer, TileMapRenderer.pixelWidth - ringX - offsetX, TileMapRenderer.pixelHeight - ringY - offsetY, 0);
    }
    
    private static final void drawRow(final int mapCol, final int mapRow, final int slotCol, final int slotRow) {
        final Graphics bufferGraphics = TileMapRenderer.bufferGraphics;
        // This is the row's offset into the 208-pixel backdrop band. Above the band it gets sky
        // fill. Inside it gets the backdrop shifted so its pixel bandOffset meets the slot top.
        // Below it gets ground fill.
        final int bandOffset = (mapRow - TileMapRenderer.cameraRow) * 16 - TileMapRenderer.cameraOffset;
        final int slotTop = slotRow * 16;
        bufferGraphics.setClip(0, slotTop, TileMapRenderer.pixelWidth, 16);
        if (bandOffset < 0) {
            bufferGraphics.setColor(TileMapRenderer.skyColor);
            bufferGraphics.fillRect(0, slotTop, TileMapRenderer.pixelWidth, 16);
        }
        else if (bandOffset < 208) {
            for (int i = TileMapRenderer.cols - 1; i >= 0; --i) {
                bufferGraphics.drawImage(TileMapRenderer.backdropImage, i * 16, -bandOffset + slotTop, 0);
            }
        }
        else {
            bufferGraphics.setColor(TileMapRenderer.groundColor);
            bufferGraphics.fillRect(0, slotTop, TileMapRenderer.pixelWidth, 16);
        }
        // Overlay sprites are laid out in groups of 11 columns, so the row is drawn with its own
        // group and the next one. Truncating division makes negative columns fall in group 0,
        // which drawSpriteColumn also clamps to.
        final int group = mapCol / 11;
        final int overlayY = -(mapRow - TileMapRenderer.cameraRow) * 16 + TileMapRenderer.cameraOffset;
        // With x at -mapCol * 16, a sprite in group g at column offset dx lands at (g * 11 + dx -
        // mapCol) * 16 pixels from the row's start slot.
        final int overlayX = -mapCol * 16;
        // The row is drawn twice: once translated to ring slot slotCol, and once from buffer x 0
        // for the part that wraps.
        bufferGraphics.translate(slotCol * 16, slotRow * 16);
        drawSpriteColumn(bufferGraphics, group, overlayX, overlayY, TileMapRenderer.pixelWidth - slotCol * 16, 16);
        drawSpriteColumn(bufferGraphics, group + 1, overlayX, overlayY, TileMapRenderer.pixelWidth - slotCol * 16, 16);
        bufferGraphics.translate(-slotCol * 16, -slotRow * 16);
        // For example, with pixelWidth 192 and slotCol 4, the first pass covers 128 pixels. The
        // second pass starts at buffer x 0, shifted 128 pixels further left, and covers the
        // remaining 64.
        final int wrappedX = overlayX - (TileMapRenderer.pixelWidth - slotCol * 16);
        bufferGraphics.translate(0, slotRow * 16);
        drawSpriteColumn(bufferGraphics, group, wrappedX, overlayY, slotCol * 16, 16);
        drawSpriteColumn(bufferGraphics, group + 1, wrappedX, overlayY, slotCol * 16, 16);
        bufferGraphics.translate(0, -slotRow * 16);
    }
    
    /**
     * Draws the overlay sprites of one group's column type into the area (0, 0, clipWidth,
     * clipHeight) of the already translated graphics. The group is clamped to the 32 entries of
     * columnTypes.
     */
    private static final void drawSpriteColumn(final Graphics graphics, int group, final int x, final int y, final int clipWidth, final int clipHeight) {
        if (TileMapRenderer.overlayImage == null) {
            return;
        }
        if (group < 0) {
            group = 0;
        }
        if (group >= TileMapRenderer.columnTypes.length) {
            group = TileMapRenderer.columnTypes.length - 1;
        }
        final byte type;
        if ((type = TileMapRenderer.columnTypes[group]) == 0) {
            return;
        }
        // typeOffsets[type] and typeOffsets[type+1] bound the sprite entries of that column type.
        // The static block stores the total sprite count after the last type as the final bound.
        // Type 0 draws nothing.
        final int first = TileMapRenderer.typeOffsets[type] & 0xFF;
        final int end = TileMapRenderer.typeOffsets[type + 1] & 0xFF;
        for (int i = first; i < end; ++i) {
            final byte sprite = TileMapRenderer.spriteIndices[i];
            final int spriteX = x + TileMapRenderer.spriteDx[i] * 16 + group * 11 * 16;
            final int spriteY = y + TileMapRenderer.spriteDy[i] * 16;
            final byte width = TileMapRenderer.spriteWidths[sprite];
            final byte height = TileMapRenderer.spriteHeights[sprite];
            // doubled-coordinate distance between sprite centre and clip area centre
            int dx;
            // Example: spriteX 200, width 32, clipWidth 128. This gives dx = 400 + 32 - 128 = 304,
            // which is more than 32 + 128 = 160, so the sprite lies right of the area.
            if ((dx = spriteX + spriteX + width - clipWidth) < 0) {
                dx = -dx;
            }
            int dy;
            if ((dy = spriteY + spriteY + height - clipHeight) < 0) {
                dy = -dy;
            }
            // A sprite is skipped only when it is clear of the area on both axes. Any other sprite
            // that misses it ends with an empty clip and draws nothing.
            if (dx > width + clipWidth && dy > height + clipHeight) {
                continue;
            }
            // setClip replaces the caller's clip, so clipRect re-limits drawing to the area. The
            // atlas is then shifted so only the sprite's own region shows.
            graphics.setClip(spriteX, spriteY, width, height);
            graphics.clipRect(0, 0, clipWidth, clipHeight);
            graphics.drawImage(TileMapRenderer.overlayImage, spriteX - TileMapRenderer.imageOffsetX[sprite], spriteY - TileMapRenderer.imageOffsetY[sprite], 0);
        }
    }
    
    /**
     * Paints one buffer column: sky fill for 2048 pixels above the backdrop, the backdrop itself,
     * and ground fill below it. No overlay sprites are drawn here.
     */
    private static final void drawBackdropColumn(final int mapCol, final int mapRow, final int slotCol, final int slotRow) {
        final Graphics bufferGraphics = TileMapRenderer.bufferGraphics;
        // bandY is where the backdrop top falls relative to the slot top, the negation of
        // drawRow's bandOffset.
        final int bandY = -(mapRow - TileMapRenderer.cameraRow) * 16 + TileMapRenderer.cameraOffset;
        final int left = slotCol * 16;
        final int top = slotRow * 16;
        // This pass covers slot slotRow down to the buffer bottom. The second pass covers the
        // wrapped part above slot slotRow.
        bufferGraphics.setClip(left, top, 16, TileMapRenderer.pixelHeight - top);
        bufferGraphics.setColor(TileMapRenderer.skyColor);
        final int skyTop = bandY - 2048 + top;
        bufferGraphics.fillRect(left, skyTop, 16, 2048);
        bufferGraphics.drawImage(TileMapRenderer.backdropImage, left, bandY + top, 0);
        bufferGraphics.setColor(TileMapRenderer.groundColor);
        bufferGraphics.fillRect(left, bandY + 208 + top, 16, 2048);
        // Buffer row 0 shows the map row that follows the bottom slot, so the band is moved up by
        // the height of the first pass to keep the picture continuous across the wrap.
        final int wrappedBandY = bandY - (TileMapRenderer.pixelHeight - slotRow * 16);
        final int wrappedLeft = slotCol * 16;
        bufferGraphics.setClip(wrappedLeft, 0, 16, top);
        bufferGraphics.setColor(TileMapRenderer.skyColor);
        bufferGraphics.fillRect(wrappedLeft, wrappedBandY - 2048, 16, 2048);
        bufferGraphics.drawImage(TileMapRenderer.backdropImage, wrappedLeft, wrappedBandY, 20);
        bufferGraphics.setColor(TileMapRenderer.groundColor);
        bufferGraphics.fillRect(wrappedLeft, wrappedBandY + 208, 16, 2048);
    }
    
    /**
     * Redraws slot column slotCol from map cell (mapCol, mapRow) downward, wrapping slotRow at
     * rows. Cells outside the map read as 255.
     */
    private static final void refreshColumn(final int mapCol, int mapRow, final int slotCol, int slotRow) {
        TileMapRenderer.columnAges[slotCol] = (TileMapRenderer.columnAges[slotCol] + 1 & 0x7F);
        final int[] rowCache = TileMapRenderer.rowCache;
        int clearCount = 0;
        TileMapRenderer.columnDirty[slotCol] = false;
        final int firstRow = mapRow;
        final int firstSlot = slotRow;
        int i;
        // i counts down while mapRow counts up, so rowCache[rows - 1] holds the first row. The
        // drawing loop below counts down the same way, so each value meets the slot it was read
        // for.
        for (i = TileMapRenderer.rows - 1; i >= 0; --i) {
            int value;
            if (mapCol >= 0 && mapCol < TileMapRenderer.mapWidth && mapRow >= 0 && mapRow < TileMapRenderer.mapHeight) {
                value = (TileMapRenderer.mapData[mapRow + mapCol * TileMapRenderer.mapHeight] & 0xFF);
            }
            else {
                value = 255;
            }
            // The bit at index value in the 256-bit table passableBits decides the cell flag. A
            // clear bit gives flag 0 and is counted. Cells outside the map read as 255, whose bit
            // sits in word 7, which setTheme never clears, so they always get flag 1.
            if ((TileMapRenderer.passableBits[value >> 5] >>> (value & 0x1F) & 0x1) == 0x0) {
                ++clearCount;
                TileMapRenderer.cellFlags[slotRow + slotCol * TileMapRenderer.rows] = 0;
            }
            else {
                TileMapRenderer.cellFlags[slotRow + slotCol * TileMapRenderer.rows] = 1;
            }
            rowCache[i] = value;
            ++mapRow;
            ++slotRow;
            if (slotRow >= TileMapRenderer.rows) {
                slotRow = 0;
            }
        }
        mapRow = firstRow;
        slotRow = firstSlot;
        // The backdrop is drawn only when at least one cell has flag 1. A column whose bits are
        // all clear is left to the block drawing alone.
        if (clearCount != TileMapRenderer.rows) {
            drawBackdropColumn(mapCol, mapRow, slotCol, slotRow);
        }
        TileMapRenderer.bufferGraphics.setClip(slotCol * 16, 0, 16, TileMapRenderer.pixelHeight);
        for (int j = TileMapRenderer.rows - 1; j >= 0; --j) {
            // blockImage is a horizontal strip of 16-pixel tiles indexed by value; values 252 and
            // up, including the 255 for outside cells, draw no block. Example: value 3 in slot 5
            // puts the image at x 32, so strip pixels 48 to 63 (tile 3) fill the slot's x range 80
            // to 95.
            if ((i = rowCache[j]) < 252) {
                TileMapRenderer.bufferGraphics.drawImage(TileMapRenderer.blockImage, (slotCol - i) * 16, slotRow * 16, 0);
            }
            ++slotRow;
            if (slotRow >= TileMapRenderer.rows) {
                slotRow = 0;
            }
        }
    }
    
    /**
     * Same steps as refreshColumn, along one row. Background and overlays come from drawRow, and
     * each block is clipped to its own 16 by 16 cell.
     */
    private static final void refreshRow(int mapCol, int mapRow, int slotCol, final int slotRow) {
        TileMapRenderer.rowDirty[slotRow] = false;
        final int[] rowCache = TileMapRenderer.rowCache;
        int clearCount = 0;
        final int firstCol = mapCol;
        final int firstSlot = slotCol;
        int j;
        for (j = TileMapRenderer.cols - 1; j >= 0; --j) {
            int value = 255;
            if (mapCol >= 0 && mapCol < TileMapRenderer.mapWidth && mapRow >= 0 && mapRow < TileMapRenderer.mapHeight) {
                value = (TileMapRenderer.mapData[mapRow + mapCol * TileMapRenderer.mapHeight] & 0xFF);
            }
            if ((TileMapRenderer.passableBits[value >> 5] >>> (value & 0x1F) & 0x1) == 0x0) {
                ++clearCount;
                TileMapRenderer.cellFlags[slotRow + slotCol * TileMapRenderer.rows] = 0;
            }
            else {
                TileMapRenderer.cellFlags[slotRow + slotCol * TileMapRenderer.rows] = 1;
            }
            rowCache[j] = value;
            ++mapCol;
            ++slotCol;
            if (slotCol >= TileMapRenderer.cols) {
                slotCol = 0;
            }
        }
        mapCol = firstCol;
        slotCol = firstSlot;
        if (clearCount != TileMapRenderer.cols) {
            drawRow(mapCol, mapRow, slotCol, slotRow);
        }
        for (int k = TileMapRenderer.cols - 1; k >= 0; --k) {
            if ((j = rowCache[k]) < 252) {
                TileMapRenderer.bufferGraphics.setClip(slotCol * 16, slotRow * 16, 16, 16);
                TileMapRenderer.bufferGraphics.drawImage(TileMapRenderer.blockImage, (slotCol - j) * 16, slotRow * 16, 0);
            }
            ++slotCol;
            if (slotCol >= TileMapRenderer.cols) {
                slotCol = 0;
            }
        }
    }
    
    /**
     * Lets other threads run, typically between frames.
     */
    public static final void yieldCpu() {
        Thread.yield();
    }
}
