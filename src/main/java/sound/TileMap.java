/*
 * Draws a wrapping tile map, stored as one run-length encoded row per tile row, and answers
 * tile-flag queries that move sprites against it. load fills the row data, tile frame table,
 * per-tile flag bytes and packed trigger objects. In buffered mode, ensureBuffer, setBounds and
 * moveCamera must run before drawView: tiles are kept in an off-screen ring whose origin (fineX,
 * fineY) shifts with the camera, so only newly exposed rows or columns are repainted. The movement
 * methods sample tiles through hasFlag, which ORs each tile's flags into the shared static
 * collisionBits; callers clear it first and then test bit 4. Sprite positions use fixed point with
 * 8 fraction bits in fixedX/fixedY, and whole pixels in posX/posY.
 */
package sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map renderer and tile collision helper.
 */
public final class TileMap
{
    /**
     * Graphics that drawTile paints into: the ring buffer's graphics in buffered mode, or
     * GMIDlet.graphics once drawView takes the unbuffered path.
     */
    private Graphics target;
    /**
     * Read from the map stream by load; selects between ring-buffer scrolling and direct painting
     * of every visible tile on each drawView.
     */
    private boolean buffered = true;

    /**
     * Row data: for each tile row, a 4-byte header (start column, left fill, run length, right
     * fill) followed by run-length tile bytes. Rows are located through columnOffsets.
     */
    private byte[] tileRuns;
    /**
     * One byte per object: high nibble is the width in tiles, low nibble the height in tiles.
     */
    public byte[] objectSizes;
    /**
     * Packed trigger objects: bits 0-8 left tile, 9-17 top tile, 18-24 event id, 25
     * keep-after-trigger, 29-30 trigger condition. -1 marks a consumed object.
     */
    public int[] objectData;
    /**
     * Indexed by tile value minus 3; drawTile adds 2 to the stored value to get the tileImage
     * frame for tiles above 2.
     */
    private int[] tileFrames;
    /**
     * Flag byte per tile value. Bits 64 and 128 choose the draw transform; the other bits are
     * tested by the collision masks.
     */
    private byte[] tileFlags;
    /**
     * Header of the row last decoded by getRunValue, kept so lookups in the same row skip
     * decoding.
     */
    private int runStart, runLeft, runLength, runRight;
    /**
     * cachedRun is the row whose header is held. runPos points at that row's first run byte.
     */
    private int cachedRun, runPos;
    /**
     * Camera limits in tiles, set by setBounds; the upper limits already leave room for a full
     * view.
     */
    private int minTileX, minTileY, maxTileX, maxTileY;
    /**
     * Offset of each tile row's header inside tileRuns, indexed by row number.
     */
    private short[] columnOffsets;
    /**
     * Bounds of the object last examined by checkObjects, in tiles; right and bottom are
     * exclusive.
     */
    private int objLeft, objTop, objRight, objBottom;
    public int tilesPerRow;
    private int tileCols, tileRows;
    /**
     * lastTileX/lastTileY hold the wrapped coordinates of the tile last probed by hasFlag. offsetX
     * is added to every camera x before use.
     */
    public int lastTileX, lastTileY, offsetX;
    /**
     * Top-left visible tile. setBounds sets camTileX to a huge negative value so the next
     * moveCamera sees a large jump and repaints everything.
     */
    private int camTileX, camTileY;
    /**
     * Ring origin in tiles. Map tile camTileX sits in ring column fineX, always within [0,
     * viewTileW).
     */
    private int fineX, fineY;
    /**
     * Pixel size of the whole scrollable area: the map repeated (w - x) by (h - y) times.
     */
    public int mapPixelWidth, mapPixelHeight;
    private int viewWidth, viewHeight;
    /**
     * Tiles needed to cover the view, with one extra tile because the view can straddle tile
     * edges. Also the ring buffer's wrap size.
     */
    private int viewTileW, viewTileH;
    public Image tileImage;
    /**
     * Off-screen ring image, allocated once by ensureBuffer and copied to the screen by drawView.
     */
    private Image buffer;
    public byte version;

    /**
     * Shared across all maps. hasFlag ORs every probed tile's flags in here, so callers reset it
     * to 0 before a group of probes.
     */
    public static int collisionBits;

    /**
     * Edge length of a square tile in pixels; load sets it to 22 whatever the stream holds.
     */
    public static int tileSize = 22;
    /**
     * Pixel x at the center of the last triggered object's left column, set by checkObjects.
     */
    public static int lastEventX;
    public int spawnX, spawnY;

    /**
     * Creates a new TileMap bound to the specified view size.
     */
    public TileMap(int viewWidth, int viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Loads the tile map from a data stream.
     */
    public final void load(DataInputStream dis) throws IOException
    {
        // Fields are read in stream order; the bytes read and discarded below only advance the
        // stream, so this sequence must match the file layout exactly.
        version = dis.readByte();
        tileSize = dis.readByte();
        tileSize = 22;

        dis.readByte();
        tileCols = dis.readShort();
        tileRows = dis.readShort();
        buffered = dis.readByte() != 0;
        dis.readByte();
        dis.readByte();
        spawnX = dis.readShort();
        spawnY = dis.readShort();

        // Stored row offsets count from the start of a table of tileRows + 1 shorts (one per row,
        // plus the end offset read below). Subtracting its byte size turns them into tileRuns
        // indices: with 10 rows, runOffset is 22 and a stored 22 becomes 0.
        int runOffset = (tileRows + 1) * 2;
        columnOffsets = new short[tileRows];
        for (int i = 0; i < tileRows; i++)
            columnOffsets[i] = (short)(dis.readShort() - runOffset);

        // The final table entry is the end offset, so after the same adjustment it equals the run
        // data length.
        tileRuns = new byte[dis.readShort() - runOffset];
        dis.readFully(tileRuns);

        int numAnimated = dis.readByte() & 255;
        // The count byte is stored as count minus one, so a byte of 0 gives one frame slot.
        int numTileFrames = (dis.readByte() & 255) + 1;
        tileFrames = new int[numTileFrames];
        while(numAnimated-- > 0) {
            // Both values are stored with a bias of 3. Tile value 5 is written as index 5 and
            // lands in tileFrames[2], the slot drawTile reads for tile 5.
            int len = dis.readShort() - 3;
            int dstId = (dis.readByte() & 255) - 3;

            tileFrames[dstId] = len;
        }

        byte initFlags = dis.readByte();

        // Three extra slots cover tile values 0 to 2, which have no tileFrames entry. Every slot
        // starts with the default flags from the stream.
        int arraySize = numTileFrames + 3;
        tileFlags = new byte[arraySize];
        for(int i = arraySize-1;i >= 0;i--) {
            tileFlags[i] = initFlags;
        }

        int num = 0;
        // Values 0, 1 and 2 are forced to carry no flags before the overrides, so they never
        // collide unless the stream lists them explicitly.
        tileFlags[num++] = 0;
        tileFlags[num++] = 0;
        tileFlags[num++] = 0;

        // Per-tile overrides as (tile id, flags) pairs; a later duplicate id replaces an earlier
        // one.
        num = dis.readShort();
        while(num-- > 0) {
            int id = dis.readByte() & 255;

            byte flags = dis.readByte();
            tileFlags[id] = flags;
        }

        dis.readShort();
        dis.readByte();
        int objectCount = dis.readShort();

        objectData = new int[objectCount];
        objectSizes = new byte[objectCount];

        for(int i = 0;i < objectCount;i++) {
            objectData[i] = dis.readInt();
            objectSizes[i] = dis.readByte();
        }

        // No row is -1000, so the first getRunValue call always decodes a header.
        cachedRun = -1000;
    }

    /**
     * Allocates the draw buffer for partial updates.
     */
    public final void ensureBuffer(int w, int h)
    {
        // Only buffered maps need an image, and only the first call allocates; later calls with
        // other sizes keep the existing buffer.
        if (buffered)
        {
            // Same cover formula as setBounds: 176 px gives 176/22 + 1 = 9 tiles; 180 px gives 8 +
            // 1 + 1 = 10.
            int tilesX = w / tileSize + 1 + (w % tileSize != 0 ? 1 : 0);
            int tilesY = h / tileSize + 1 + (h % tileSize != 0 ? 1 : 0);
            if (buffer == null)
            {
                buffer = Image.createImage(
                        tilesX * tileSize,
                        tilesY * tileSize);
                target = buffer.getGraphics();
            }
        }
    }

    /**
     * Sets the map camera boundaries.
     */
    public final void setBounds(int x, int y, int w, int h)
    {
        // x, y, w, h count whole map repetitions, since tile lookups wrap modulo
        // tileCols/tileRows. With tileCols 20, x 0 and w 2, the camera spans 40 tile columns.
        int numTx = tileCols * (w - x);
        int numTy = tileRows * (h - y);
        mapPixelWidth = numTx * tileSize;
        mapPixelHeight = numTy * tileSize;

        viewTileW = viewWidth / tileSize + 1 + (viewWidth % tileSize != 0 ? 1 : 0);
        viewTileH = viewHeight / tileSize + 1 + (viewHeight % tileSize != 0 ? 1 : 0);
        // A map narrower than the view is shown only once across its width, so the ring never
        // holds more tiles than exist.
        if (viewTileW > numTx)
            viewTileW = numTx;
        if (viewTileH > numTy)
            viewTileH = numTy;

        minTileX = x * tileCols;
        minTileY = y * tileRows;
        // Example: 20 columns, w 1 and a 9-tile view give maxTileX 11, so columns 11 to 19 are the
        // last ones shown.
        maxTileX = w * tileCols - viewTileW;
        maxTileY = h * tileRows - viewTileH;
        camTileX = -1073741824;
    }

    /**
     * Moves the camera and redraws the buffered tiles that came into view.
     * Returns whether the camera tile position changed.
     */
    public final boolean moveCamera(int x, int y)
    {
        // Unbuffered maps repaint everything in drawView, so there is no ring to update here.
        if (!buffered) return false;

        // Callers pass the camera position without offsetX; drawView adds it in the same way so
        // both agree on camTileX.
        x += offsetX;
        int px = camTileX;
        int py = camTileY;

        camTileX = x / tileSize;
        camTileY = y / tileSize;

        // Clamping keeps the view inside the bounds from setBounds. A clamped move can yield zero
        // delta, which returns false with nothing repainted.
        if (camTileX < minTileX)
            camTileX = minTileX;
        if (camTileY < minTileY)
            camTileY = minTileY;

        if (camTileX > maxTileX)
            camTileX = maxTileX;
        if (camTileY > maxTileY)
            camTileY = maxTileY;

        int dtx = camTileX - px, dty = camTileY - py;
        if (dtx == 0 && dty == 0) return false;

        int tileBoundX = camTileX + viewTileW;
        int tileBoundY = camTileY + viewTileH;

        // A one-tile step on each axis only exposes one row and/or one column. Shifting the ring
        // origin by the same delta keeps the other painted tiles in their ring slots.
        if (Math.abs(dtx) < 2 && Math.abs(dty) < 2)
        {
            fineX = wrapIndex(fineX + dtx, viewTileW);
            fineY = wrapIndex(fineY + dty, viewTileH);

            // The origin is shifted before painting, so drawTile already maps the new edge tiles
            // onto the ring slots they vacate.
            if (dty > 0)
                for (int tx = camTileX; tx < tileBoundX; tx++)
                    drawTile(tx, tileBoundY - 1);

            if (dty < 0)
                for (int tx = camTileX; tx < tileBoundX; tx++)
                    drawTile(tx, camTileY);

            if (dtx > 0)
                for (int ty = camTileY; ty < tileBoundY; ty++)
                    drawTile(tileBoundX - 1, ty);

            if (dtx < 0)
                for (int ty = camTileY; ty < tileBoundY; ty++)
                    drawTile(camTileX, ty);

            return true;
        }
        else
        {
            // On a larger jump nothing in the ring is reusable, so the origin resets and every
            // visible tile is repainted.
            fineX = 0;
            fineY = 0;
            for (int tx = camTileX; tx < tileBoundX; tx++)
                for (int ty = camTileY; ty < tileBoundY; ty++)
                    drawTile(tx, ty);
            return true;
        }
    }

    /**
     * Renders the visible part of the map to the MIDlet's graphics.
     */
    public final void drawView(int x, int y)
    {
        x += offsetX;
        if (buffered)
        {
            // ox, oy: pixel offset of the camera inside its top-left tile. It is at most one tile,
            // which the extra cover tile absorbs.
            int ox = x - camTileX * tileSize;
            int oy = y - camTileY * tileSize;
            int ringWidth = viewTileW * tileSize;
            int ringHeight = viewTileH * tileSize;
            // The ring wraps at its right and bottom edges, so the view is copied in up to four
            // clipped pieces. firstW and firstH are the width and height before the wrap.
            int firstW = Math.min(viewWidth, ringWidth - (fineX * tileSize) - ox);
            int firstH = Math.min(viewHeight, ringHeight - (fineY * tileSize) - oy) ;
            int restW = viewWidth - firstW, restH = viewHeight - firstH;

            if (firstW > 0 && firstH > 0)
            {
                GMIDlet.graphics.setClip(0, 0, firstW, firstH);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. Shifting the image left by the ring
                // origin plus ox puts ring column fineX at screen x 0. Example: ring 198 wide,
                // fineX 3, ox 5 gives firstW = min(176, 198 - 66 - 5) = 127 and restW 49.
                GMIDlet.graphics.drawImage(buffer, -(ox + fineX * tileSize),
                        -(oy + fineY * tileSize), 20);
            }
            if (restW > 0 && firstH > 0)
            {
                GMIDlet.graphics.setClip(firstW, 0, restW, firstH);
                // The wrapped part starts at ring column 0, so the image is placed with its left
                // edge exactly at firstW.
                GMIDlet.graphics.drawImage(buffer, firstW, -(oy + fineY * tileSize), 20);
            }
            if (firstW > 0 && restH > 0)
            {
                GMIDlet.graphics.setClip(0, firstH, firstW, restH);
                GMIDlet.graphics.drawImage(buffer, -(ox + fineX * tileSize), firstH, 20);
            }
            if (restW > 0 && restH > 0)
            {
                GMIDlet.graphics.setClip(firstW, firstH, restW, restH);
                GMIDlet.graphics.drawImage(buffer, firstW, firstH, 20);
            }
            return;
        }

        // Without a ring the camera is recomputed and clamped here on each call, and every visible
        // tile is painted.
        camTileX = x / tileSize;
        camTileY = y / tileSize;

        if (camTileX < minTileX)
            camTileX = minTileX;
        if (camTileY < minTileY)
            camTileY = minTileY;

        if (camTileX > maxTileX)
            camTileX = maxTileX;
        if (camTileY > maxTileY)
            camTileY = maxTileY;

        int drawTX = camTileX + viewTileW;
        int drawTY = camTileY + viewTileH;

        // drawTile paints to target, so it is pointed at the screen. The zeroed ring origin makes
        // each tile's slot simply its offset from the camera tile.
        target = GMIDlet.graphics;
        fineX = 0;
        fineY = 0;

        int ox = x - camTileX * tileSize;
        int oy = y - camTileY * tileSize;
        // Translating by the sub-tile offset lets drawTile use whole-tile positions; the second
        // translate restores the caller's origin.
        GMIDlet.graphics.translate(-ox, -oy);
        for (int tx = camTileX; tx < drawTX; tx++)
            for (int ty = camTileY; ty < drawTY; ty++)
                drawTile(tx, ty);
        GMIDlet.graphics.translate(ox, oy);
    }

    /**
     * Wraps a value into the range [0, m).
     */
    public static final int wrapIndex(int p, int m)
    {
        // m must be positive. Negative values are raised by whole periods, so wrapIndex(-1, 9) is
        // 8 and wrapIndex(10, 9) is 1.
        while (p < 0)
            p += m;
        if (p >= m)
            p %= m;
        return p;
    }

    /**
     * Extracts the tile value from the run-length encoded row at a column/row position.
     */
    private int getRunValue(int x, int y)
    {
        int val;
        // Decoding the header only on a row change makes a sweep along one row cost a single
        // header read. It also leaves runPos at that row's first run byte.
        if (y != cachedRun)
        {
            runPos = columnOffsets[y];
            runStart = tileRuns[runPos++] & 255;
            runLeft = tileRuns[runPos++] & 255;
            runLength = tileRuns[runPos++] & 255;
            runRight = tileRuns[runPos++] & 255;
            cachedRun = y;
        }

        // Columns before the run repeat the left fill value and columns past it repeat the right
        // fill. With start 5, left 3, length 4, right 7: x 2 gives 3, x 9 gives 7, x 6 gives the
        // run's second byte.
        if (x < runStart)
        {
            val = runLeft;
        }
        else if (x >= runStart + runLength)
        {
            val = runRight;
        }
        else
        {
            val = tileRuns[runPos + (x - runStart)] & 255;
        }
        return val;
    }

    /**
     * Paints a specific tile to the current render target.
     */
    private void drawTile(int mx, int my)
    {
        // Wrapping lets camera ranges past the map edges repeat the map, as setBounds allows.
        int tile = getRunValue(wrapIndex(mx, tileCols),
                wrapIndex(my, tileRows));
        int flag = tileFlags[tile] & 192;

        // In unbuffered mode tile 0 is skipped, leaving whatever is already on screen behind it.
        if (!buffered && tile == 0) return;

        // Ring slot in pixels. The tile's distance from the camera tile is shifted by the ring
        // origin and wrapped, matching the layout drawView copies out.
        int sx = wrapIndex(mx - camTileX + fineX, viewTileW) * tileSize;
        int sy = wrapIndex(my - camTileY + fineY, viewTileH) * tileSize;

        // Tile values 1 and 2 map straight to frames 0 and 1; higher values use their tileFrames
        // entry plus 2.
        int src = tile - 1;
        if (tile == 0)
        {
            // An empty slot gets the white that a new mutable image starts with.
            target.setClip(sx, sy, tileSize, tileSize);
            target.setColor(0xFFFFFF);
            target.fillRect(sx, sy, tileSize, tileSize);
            return;
        }

        if (tile > 2)
            src = tileFrames[tile - 3] + 2;

        int trans = 0;
        // The two high flag bits select a MIDP Sprite transform: 64 gives TRANS_MIRROR (2), 128
        // gives TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3).
        switch(flag) {
            case 64:
                trans = 2;
            break;
            case 128:
                trans = 1;
            break;
            case 192:
                trans = 3;
            break;
        }

        // The clip limits painting to this tile's slot. tileImage frames are laid out tilesPerRow
        // per row, so frame 7 with 5 per row is at column 2, row 1.
        target.setClip(sx, sy, tileSize, tileSize);
        target.drawRegion(tileImage,
                          src % tilesPerRow * tileSize,
                          src / tilesPerRow * tileSize,
                          tileSize, tileSize, trans,
                          sx, sy, 20);
    }

    /**
     * Evaluates if a pixel position is a solid tile.
     */
    public final boolean isSolidAt(int px, int py)
    {
        px /= tileSize;
        py /= tileSize;
        // A tile counts as solid if it has any flag bit in mask 55.
        return hasFlag(px, py, 55);
    }

    /**
     * Checks a specific tile flag at coordinates and accumulates the
     * tile's flags into collisionBits.
     */
    private boolean hasFlag(int tx, int ty, int flag)
    {
        // Coordinates wrap like drawing does, so collision repeats along with the map.
        tx = tx % tileCols;
        ty = ty % tileRows;
        lastTileX = tx;
        lastTileY = ty;

        int tile = tileFlags[getRunValue(tx, ty)];

        // Flags are accumulated even when the mask test fails, so callers can look for bits
        // outside the mask after a group of probes.
        collisionBits |= tile;

        if ((tile & flag) != 0)
            return true;
        else
            return false;
    }

    /**
     * Updates horizontal and jumping physical actor states.
     */
    public final byte stepActor(Sprite s, int dtms)
    {
        // Result bits: 2 for landing on floor, 1 for hitting a ceiling or the map top, 8 or 4 for
        // a wall on the right or left. A return of 16 means a probed tile had bit 4.
        byte collidedUp = 0;

        if (s.speedY >= 0)
        {
            int leftCollX = s.posX;
            int rightCollX = s.posX;
            // Feet y after this step's vertical move, in pixels. It is probed at both bottom
            // corners, each inset one pixel.
            int px = (s.fixedY + s.speedY) >> 8;

            leftCollX = (leftCollX - s.halfWidth + 1) / tileSize;
            rightCollX = (rightCollX + s.halfWidth - 1) / tileSize;
            int py = px / tileSize;

            collisionBits = 0;
            boolean leftBlocked = hasFlag(leftCollX, py, 1);
            boolean rightBlocked = hasFlag(rightCollX, py, 1);
            if (leftBlocked || rightBlocked)
            {
                // Positive speed means a landing, which stops the fall. Zero speed means standing
                // on the floor.
                if (s.speedY > 0)
                {
                    s.speedY = 0;
                    if (s.type == 1)
                        s.nextState = 14;
                }
                else if (s.type == 1)
                {
                    // While standing, type 1 gets state 26 when a foot tile lacks the 33 bits, the
                    // state is neither 26 nor 27, and the foot on the facing side is not blocked.
                    if ((!hasFlag(leftCollX, py, 33)
                            || !hasFlag(rightCollX, py, 33))
                        && s.state != 26
                        && s.state != 27)
                    {
                        if (s.direction == 1)
                        {
                            if (!rightBlocked)
                                s.nextState = 26;
                        }
                        else
                        {
                            if (!leftBlocked)
                                s.nextState = 26;
                        }
                    }
                }

                // Feet snap to the top edge of the floor row, and the fixed value is rebuilt so
                // the two stay in step.
                s.posY = py * tileSize;
                s.fixedY = s.posY << 8;
                collidedUp = 2;

            }
            else
            {
                if ((collisionBits & 4) != 0)
                {
                    return 16;
                }

                // Gravity adds 413 per call up to 4956. A speed of exactly 5368 is kept above the
                // cap.
                if (s.speedY > 4956)
                {
                    if (s.speedY != 5368)
                        s.speedY = 4956;
                }
                else
                {
                    s.speedY += 413;
                    if (s.speedY == 0)
                        s.speedY = 1;
                }
            }
        }
        else if (s.speedY < 0)
        {
            // Gravity is applied before the head probe. A speed that reaches 0 becomes 1 so the
            // next blocked floor probe counts as a landing, not standing.
            s.speedY += 413;
            if (s.speedY == 0)
                s.speedY = 1;

            int centerCollX = s.posX;
            int topCollY = ((s.fixedY + s.speedY) >> 8) - s.height;
            centerCollX = (centerCollX - s.halfWidth + 1) / tileSize;
            int cx1 = ((s.posX + s.halfWidth - 1) / tileSize);
            int cx2 = ((topCollY / tileSize));

            collisionBits = 0;
            if (hasFlag(centerCollX, cx2, 33)
                || hasFlag(cx1, cx2, 33))
            {
                s.speedY = 1;
                // The sprite is placed one pixel below the ceiling row: row 3 with height 30 gives
                // posY 3*22 + 22 + 30 + 1 = 119.
                s.posY = (cx2 + 1) * tileSize + s.height + 1;
                s.fixedY = s.posY << 8;
                collidedUp = 1;
            }
            else
            {
                // With no tile above, the sprite is still stopped at the top of the map so its
                // head stays at y >= 0.
                if (s.posY < s.height + 1)
                {
                    s.speedY = 1;
                    s.posY = s.height;
                    s.fixedY = s.posY << 8;
                    collidedUp = 1;
                }
            }

            if ((collisionBits & 4) != 0)
            {
                s.speedY = 1;
                return 16;
            }
        }

        // dtms is tested as input bits: bit 1 and bits 12 select the wall responses below, so the
        // wall probe runs even without horizontal speed.
        if (s.speedX != 0 || dtms != 0)
        {
            int sideX;
            if (s.speedX > 0 || s.direction == 1)
            {
                // Leading edge is on the right when moving right or facing right. Near the far
                // right limit it is pulled back half a tile so the probe stays inside the
                // scrollable area.
                sideX = ((s.fixedX + s.speedX) >> 8) + s.halfWidth;
                if (sideX >= (maxTileX + viewTileW) * tileSize)
                    sideX -= tileSize >> 1;
            }
            else
            {
                sideX = (((s.fixedX + s.speedX) >> 8) - s.halfWidth - 1);
            }
            int sampleY = ((s.fixedY + s.speedY) >> 8);
            int sx = sideX / tileSize;
            // Two wall samples, at 4/5 and 1/5 of the height above the feet; their bits are kept
            // apart in flag1 and flag2.
            int sy1 = ((sampleY - s.height * 4 / 5) / tileSize);
            int sy2 = ((sampleY - s.height / 5) / tileSize);
            collisionBits = 0;
            boolean side1 = hasFlag(sx, sy1, 37);
            int flag1 = collisionBits;
            collisionBits = 0;
            boolean side2 = hasFlag(sx, sy2, 37);
            int flag2 = collisionBits;
            if (side1 || side2)
            {
                int tmp = 0;
                if (s.type == 1)
                {
                    // At this point collisionBits holds only the lower sample's flags.
                    if ((collisionBits & 4) != 0)
                        return 16;

                    int colX = s.posX / tileSize;
                    // Floor probe one and two rows below the sprite's column, one tile under its
                    // next feet position.
                    int bx2 = (s.posY - 1 + (s.speedY >> 8) + tileSize) / tileSize;

                    if (s.speedY >= 0
                        && (hasFlag(colX, bx2, 1) || hasFlag(colX, bx2 + 1, 1)))
                    {
                        s.hangTimer = -1;
                        if (s.nextState == 7)
                            s.nextState = 4;
                    }
                    else if ((flag1 & 1) != 0
                            && (flag2 & 1) != 0)
                    {
                        if ((dtms & 1) != 0)
                        {
                            int azx;
                            if (s.direction == 1)
                                azx = (s.posX + tileSize) / tileSize;
                            else
                                azx = (s.posX - tileSize) / tileSize;
                            int bzy = (s.posY - s.height - 2) / tileSize;
                            // Bit 1 above the head, or mask 37 on the tile ahead at that height,
                            // gives the short jump (-1267). Otherwise the sprite gets the higher
                            // jump (-2753) with tmp set.
                            if (hasFlag(colX, bzy, 1)
                                || hasFlag(azx, bzy, 37))
                            {
                                s.speedY = -1267;
                                s.hangTimer = -1;
                                s.nextState = 8;
                            }
                            else
                            {
                                s.speedY = -2753;
                                s.hangTimer = -1;
                                s.nextState = 28;
                                tmp = 1;
                            }
                        }
                        else if ((dtms & 12) != 0)
                        {
                            s.speedY = 154;
                            s.hangTimer = 99;
                            s.nextState = 7;
                        }
                        else
                        {
                            // With no input the sprite slides down at no more than 309. hangTimer
                            // -1 starts a 99 count in state 7; at 0 the sprite moves to state 4
                            // and tmp is set.
                            if (s.speedY > 309)
                            {
                                s.speedY = 309;
                                if (s.hangTimer == -1)
                                {
                                    s.hangTimer = 99;
                                    s.nextState = 7;
                                }
                                else if (s.hangTimer == 0)
                                {
                                    tmp = 1;
                                    s.nextState = 4;
                                }
                            }
                        }
                    }
                }

                // The snap side follows direction, not the speed sign. tmp adds one extra pixel of
                // gap from the wall.
                if (s.direction == 1)
                {
                    s.posX = sx * tileSize - s.halfWidth - tmp;
                    collidedUp |= 8;
                }
                else
                {
                    s.posX = (sx + 1) * tileSize + s.halfWidth + tmp;
                    collidedUp |= 4;
                }

                s.fixedX = s.posX << 8;
                s.speedX = 0;
                // When tmp is 1 the whole result is cleared, so a combined 2 | 8 = 10 is returned
                // as 0.
                collidedUp *= (1 - tmp);
            }
        }

        return collidedUp;
    }

    /**
     * Evaluates vertical falling state.
     */
    public final byte fallActor(Sprite s, int dtms)
    {
        // Result is 2 on landing, 16 when the feet probe met bit 4, otherwise 0.
        int collidedUp = 0;
        int leftCollX = s.posX;
        int rightCollX = s.posX;
        int px = (s.fixedY + s.speedY) >> 8;
        // Unlike stepActor, the left probe has no one-pixel inset.
        leftCollX = (leftCollX - s.halfWidth) / tileSize;
        rightCollX = (rightCollX + s.halfWidth - 1) / tileSize;
        int py = px / tileSize;

        collisionBits = 0;
        if (hasFlag(leftCollX, py, 33)
            || hasFlag(rightCollX, py, 33))
        {
            s.posY = py * tileSize;
            s.fixedY = s.posY << 8;
            collidedUp = 2;
            s.speedY = 0;
        }
        else
        {
            if ((collisionBits & 4) != 0)
            {
                // On bit 4 the sprite moves to the next state number and its animation is
                // refreshed before returning.
                s.setState(s.state + 1);
                s.updateAnimation();
                s.speedY = 0;
                return 16;
            }
            // Above 4956 the speed is set to 4956; below it grows by 413, so one call can go past
            // the cap before the next clamps it.
            if (s.speedY > 4956)
                s.speedY = 4956;
            else
                s.speedY += 413;
        }

        return (byte)collidedUp;
    }

    /**
     * Tests whether the tiles ahead are free of walls and have floor below.
     */
    public final byte checkGround(Sprite s, int dtms)
    {
        // The result is only 0 (floor ahead and no wall) or 12. modifier pushes the probe column
        // to the leading edge.
        int modifier = s.speedX > 0 ? 1 : -1;
        // Moving right: feet at x 102, halfWidth 8, tileSize 22 give rightCollX (102 - 1 + 16 - 8
        // + 1)/22 = 5, the column under the right edge.
        int sideX = ((s.fixedX + (s.speedX + -modifier * 256)) >> 8) + s.halfWidth + modifier * s.halfWidth;
        // Sampling point half a tile above the feet. px1 and px2 are the rows above and at it,
        // checked for walls; px3 is the row below, checked for floor.
        int dc = s.posY - (tileSize >> 1);

        int rightCollX = (sideX - s.halfWidth + 1) / tileSize;
        int px1 = ((dc - tileSize) / tileSize);
        int px2 = ((dc) / tileSize);
        int px3 = ((dc + tileSize) / tileSize);

        collisionBits = 0;
        if (hasFlag(rightCollX, px1, 37))
            return 12;
        if (hasFlag(rightCollX, px2, 37))
            return 12;

        if (hasFlag(rightCollX, px3, 33))
            return 0;

        return 12;
    }

    /**
     * Tests sample points around the sprite's next position against solid tiles.
     */
    public final boolean hitsSolid(Sprite p)
    {
        // Bounds of the next position, moving by speed >> 8 whole pixels.
        int l = p.posX - p.halfWidth + (p.speedX >> 8);
        int r = p.posX + p.halfWidth + (p.speedX >> 8);
        int m = p.posX + (p.speedX >> 8);
        int t = p.posY - p.height + (p.speedY >> 8);
        int b = p.posY + (p.speedY >> 8);
        int cy = p.posY - (p.height >> 1) + (p.speedY >> 8);
        // Corner samples are inset by a quarter of halfWidth and an eighth of height; the other
        // four points are edge midpoints.
        int qw = (p.halfWidth >> 2);
        int qh = (p.height >> 3);

        // Probes stop at the first solid sample, so later samples are not added to collisionBits.
        if (!isSolidAt(l + qw, t + qh))
            if (!isSolidAt(l + qw,b - qh))
                if (!isSolidAt(r - qw, t + qh))
                    if (!isSolidAt(r - qw, b - qh))
                        if (!isSolidAt(m, t))
                            if (!isSolidAt(m, b))
                                if (!isSolidAt(l, cy))
                                    if (!isSolidAt(r, cy))
                                        return false;

        return true;
    }

    /**
     * Detects side collision context.
     */
    public final int resolveCollision(Sprite owner)
    {
        // Returns 4 for a wall on the left while moving left, 8 on the right while moving right,
        // 16 for bit 4 at any corner. Earlier branches win, so the corner test runs only when no
        // wall stop applied.
        int retVal = 0;
        int l = (owner.posX - owner.halfWidth) / tileSize,
                r = (owner.posX + owner.halfWidth) / tileSize,
                t = (owner.posY - owner.height) / tileSize,
                b = owner.posY / tileSize;

        if (owner.speedX < 0
                && (hasFlag(l, t, 1)
                    || hasFlag(l, b, 1)))
        {
            owner.speedX = 0;
            retVal = 4;

        }
        else if (owner.speedX > 0
                && (hasFlag(r, t, 1)
                    || hasFlag(r, b, 1)))
        {
            owner.speedX = 0;
            retVal = 8;

        }
        else if (hasFlag(l, t, 4)
                || hasFlag(l, b, 4)
                || hasFlag(r, t, 4)
                || hasFlag(r, b, 4))
        {
            owner.speedX = 0;
            owner.speedY = 0;
            retVal = 16;
        }
        return retVal;
    }

    /**
     * Moves a sprite in sub-steps, bouncing it off solid tiles.
     */
    public final byte walkActor(Sprite ele, int step, int num, int calls)
    {
        byte retVal = 0;
        int bkpx = ele.fixedX,
            bkpy = ele.fixedY;

        // Each of the num substeps moves by speed/step. The total is num/step of one whole speed.
        for (int i = 0; i < num; i++)
        {
            ele.fixedX += ele.speedX / step;
            ele.fixedY += ele.speedY / step;

            int px = ele.fixedX >> 8,
                py = ele.fixedY >> 8;
            int tx = (px / tileSize),
                ty = (py / tileSize);

            collisionBits = 0;
            // On entering a mask-33 tile, the axis with the larger offset from the tile center is
            // taken as the one hit, and its speed is reflected.
            if (hasFlag(tx, ty, 33))
            {
                int midX = (tx * tileSize + (tileSize >> 1)) << 8,
                    midY = (ty * tileSize + (tileSize >> 1)) << 8;
                int diffX = Math.abs(ele.fixedX - midX),
                    diffY = Math.abs(ele.fixedY - midY);
                int tckx, tcky;
                // An exact tie is broken by a one-unit nudge against the vertical speed, or the
                // horizontal one when there is no vertical speed.
                if (diffX == diffY)
                {
                    if (ele.speedY > 0)
                        ele.fixedY--;
                    else if (ele.speedY < 0)
                        ele.fixedY++;
                    else if (ele.speedX > 0)
                        ele.fixedX--;
                    else
                        ele.fixedX++;
                    diffX = Math.abs(ele.fixedX - midX);
                    diffY = Math.abs(ele.fixedY - midY);
                }

                if (diffX < diffY)
                {
                    ele.speedY = ele.speedY * -1;
                    retVal = 3;
                }
                else
                {
                    ele.speedX = ele.speedX * -1;
                    retVal = 12;
                }

                // If the next substep after the bounce is still solid, the reflection is undone
                // and the last substep is backed out.
                int x = ele.fixedX + (ele.speedX / step),
                    y = ele.fixedY + (ele.speedY / step);
                tckx = (x >> 8) / tileSize;
                tcky = (y >> 8) / tileSize;
                if (hasFlag(tckx, tcky, 33))
                {
                    if (retVal == 3)
                    {
                        ele.speedY = ele.speedY * -1;
                    }
                    else
                    {
                        ele.speedX = ele.speedX * -1;
                    }

                    ele.fixedX -= ele.speedX / step;
                    ele.fixedY -= ele.speedY / step;
                    calls++;
                    // First retry: the same distance is re-run in four finer substeps. Later on,
                    // it tries flipping the other axis, and keeps that flip only if the probe is
                    // clear.
                    if (calls < 2)
                    {
                        retVal = walkActor(ele, step * 4, 4, calls);
                    }
                    else
                    {
                        int tx2 = x - ele.speedX / step,
                            ty2 = y - ele.speedY / step;
                        if (retVal == 3)
                        {
                            ele.speedX = ele.speedX * -1;
                        }
                        else
                        {
                            ele.speedY = ele.speedY * -1;
                        }

                        int x2 = tx2 + (ele.speedX / step),
                            y2 = ty2 + (ele.speedY / step);
                        tckx = (x2 >> 8) / tileSize;
                        tcky = (y2 >> 8) / tileSize;
                        if (hasFlag(tckx, tcky, 33))
                        {
                            if (retVal == 3)
                            {
                                ele.speedY = ele.speedY * -1;
                            }
                            else
                            {
                                ele.speedX = ele.speedX * -1;
                            }
                        }
                    }
                }
                // After a bounce the loop continues with the changed speeds. The end position
                // keeps the summed substeps because retVal is nonzero.
                continue;

            }
            else if ((collisionBits & 4) != 0)
            {
                if (ele.type == 4)
                {
                    GameWorld.onHazard();
                }
                // Returns 4 before posX/posY are refreshed, so those keep their values from before
                // this call.
                return 4;
            }
        }
        // With no hit, the position is rebuilt from the whole move of num substeps, because summed
        // substeps lose the remainder (speedX 1000, step 3 gives 999).
        if (retVal == 0)
        {
            ele.fixedX = bkpx + ele.speedX * num / step;
            ele.fixedY = bkpy + ele.speedY * num / step;
        }
        ele.posX = ele.fixedX >> 8;
        ele.posY = ele.fixedY >> 8;
        return retVal;
    }

    /**
     * Triggers the map objects overlapping the sprite.
     */
    public final void checkObjects(Sprite target, boolean flag)
    {
        // Sprite bounds in tiles. obb reaches two pixels below the feet, so objects just under the
        // sprite count too.
        int obl = (target.posX - target.halfWidth) / tileSize;
        int obr = (target.posX + target.halfWidth) / tileSize;
        int obt = (target.posY - target.height) / tileSize;
        int obb = (target.posY + 2) / tileSize;

        for (int a = 0; a < objectData.length; a++)
        {
            int tmp = objectData[a];

            if (tmp == -1) continue;
            // Example: left 5, top 3, event 7 pack as 5 | 3 << 9 | 7 << 18.
            objLeft = tmp & 511;
            objTop = (tmp >> 9) & 511;
            objRight = objLeft + ((objectSizes[a] >> 4) & 15);
            objBottom = objTop + ((objectSizes[a]) & 15);
            // Overlap test against object bounds with exclusive right and bottom edges.
            if (obl >= objRight
                || obr < objLeft
                || obt >= objBottom
                || obb < objTop)
            {
                continue;
            }

            // Condition 1 requires type 1 and flag; 2 excludes type 1; 3 requires flag. A failed
            // condition returns from the method, so objects later in the array are not checked
            // either.
            int check = (tmp >> 29) & 3;
            if (check != 0)
            {
                if (check == 1 && (target.type != 1 || !flag))
                    return;
                if (check == 2 && target.type == 1)
                    return;
                if (check == 3 && !flag)
                    return;
            }

            // The object's event already equals GameWorld.activeEvent, so the method returns
            // without triggering.
            if (((tmp >> 18) & 127) == GameWorld.activeEvent)
                return;

            // With bit 25 clear the object fires only once; -1 makes the loop skip it from then
            // on.
            if (((tmp >> 25) & 1) == 0)
                objectData[a] = -1;

            // Uses the fixed 22-pixel tile: left column 5 gives 5*22 + 11 = 121.
            TileMap.lastEventX = objLeft * 22 + 11;

            int eventId = ((tmp >> 18) & 127);
            // Each overlapping object that passes the checks triggers its event, so several can
            // fire in one call.
            GameWorld.triggerEvent(eventId, (short)objLeft, (short)objTop);

        }
    }
}
