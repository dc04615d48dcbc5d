package game2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen runs the phases of a match, the message exchange in linked mode 2, and the scrolling
 * board with its HUD.
 */
public final class GameScreen2 implements SpriteRegions, Tickable
{
    private BombermanCanvas state = null;
    private BitmapFont layer = null;
    private BitmapFont bodyFont = null;
    private SoundPlayer hud = null;
    private int sentValue;
    private int elapsed;
    private boolean dirty = false;
    private boolean dirty2 = false;
    private String labels[];
    private String labels2[];
    private int offsets[] = new int[2];
    private boolean blocked = false;
    private boolean active = false;
    private int firstIndex = 0;
    private int secondIndex = 1;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private boolean started = false;
    private boolean finished = false;
    private boolean active2 = false;
    private boolean active3 = false;
    private boolean hidden = false;
    private int cursor = 0;
    private static int cellSize = 8;
    public static int originX;
    public static int canvasHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int offsetX;
    public static int offsetY;
    private static int cachedV;
    private static int cachedW;
    private int posX = 0;
    private int addend = 0;
    private int multiplier = 0;
    private Image sprites[];
    private static int phase;
    private static int phaseTimer;
    private static int tileSize = 0;
    private static int mapCols = 0;
    private static int mapRows = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private static short tileFlags[][] = (short[][])null;
    private static int tileData[][] = (int[][])null;
    private static int baseCost[][] = (int[][])null;
    private static byte pelletMap[][] = (byte[][])null;
    private static int levelGrid[][] = (int[][])null;
    private static int particles[][] = new int[64][6];
    private static int frameCounter;
    private int gateSlots[][] = new int[4][4];
    private static int actors[][];
    public int buildings[][] = new int[8][6];
    private static byte rawData[];
    private int mapWidthTiles = 0;
    private int mapHeightTiles = 0;
    private int dragX = 0;
    private int dragY = 0;
    public static Image backImage;
    public static Graphics screenGraphics;
    private static int score;
    private static int gameMode;
    private static int entityCount;
    private static int bonusTimer;
    private static int bonus;
    /**
     * Column 0 holds the entry id, or -1 for an empty row, and column 2 holds the depth key used
     * for sorting.
     */
    private int hudRows[][] = new int[36][3];
    private static int actionCode;
    private static int levelTimer;
    private static byte header[];
    private Image cursorImages[] = null;
    private SpriteAnimation sprites2[] = null;
    private int lastHitIndex = -1;

    private void sortEntries()
    {
        // Every row is marked empty first. drawEntries skips those rows, so only rows filled in
        // this pass are drawn.
        for (int i = 0; i < hudRows.length; i++)
        {
            hudRows[i][0] = -1;
        }

        if (0 == gameMode)
        {
            // Units are added only in mode 0, which matches drawEntries: it paints ids of 100 and
            // up only in that mode.
            for (int i = 0; i < 32; i++)
            {
                buildHudRow(i);
            }
        }

        for (int i = 0; i < entityCount; i++)
        {
            updateScreenPos(i);
        }

        // shell sort of the rows by their depth column
        int stride = 1;

        // With 36 rows the stride grows 1, 3, 7, 15, 31, 63 and is then halved to 31, 15, 7, 3 and
        // 1 before each pass. The last pass, with stride 1, is a plain insertion sort.
        while (stride < hudRows.length)
        {
            stride = stride * 2 + 1;
        }

        while (stride > 1)
        {
            stride /= 2;

            for (int i = stride; i < hudRows.length; i++)
            {
                int temp[] = null;
                int temp1 = hudRows[i][2];
                temp = hudRows[i];
                int j = i - stride;

                while (temp1 < hudRows[j][2])
                {
                    hudRows[j + stride] = hudRows[j];
                    j -= stride;

                    // This stops before index -1 is read, leaving j + stride as the slot for temp.
                    if (j < 0)
                    {
                        break;
                    }
                }

                hudRows[j + stride] = temp;
            }
        }
    }

    private void drawEntries(Graphics g)
    {
        for (int i = 0; i < hudRows.length; i++)
        {
            if (hudRows[i][0] != -1)
            {
                // Ids below 100 are entities, and ids of 100 and above are units offset by 100.
                if (hudRows[i][0] < 100)
                {
                    drawEntity(g, hudRows[i][0]);
                }
                else if (0 == gameMode)
                {
                    paintUnit(g, hudRows[i][0] - 100);
                }
            }
        }
    }

    private void selectPlayer(int player)
    {
        startBattle(player);
    }

    private void sendStatus()
    {
        // A status is sent only in mode 2, outside phase 5, and while neither disconnected nor
        // paused.
        if (2 == gameMode && 5 != phase && !dirty2 && !blocked)
        {
            int pos = 0;

            // both coordinates packed into 12 bits each
            pos = (actors[firstIndex][5] * 2 << 12) & 0xfff000;
            // Worked example: x 100 and y 50 pack to (200 << 12) | 100 = 819300. Each doubled
            // coordinate must stay below 4096, so coordinates must stay below 2048, or their high
            // bits are masked away. Case 14 in update reverses this by shifting, masking and
            // halving.
            pos = pos | (actors[firstIndex][6] * 2) & 0xfff;

            // A status goes out when the random value or the packed position has changed, and also
            // whenever bonusTimer is a multiple of 10. sentValue and elapsed change only when a
            // message is actually sent, so a change made outside phase 6 or action 1 is still sent
            // later.
            if (sentValue != nextRandomValue() || elapsed != pos || 0 == (bonusTimer % 10))
            {
                if (6 == phase && 1 == actionCode)
                {
                    sentValue = nextRandomValue();
                    elapsed = pos;
                    state.bluetooth.sendCommand( (byte)14, bonusTimer, sentValue, elapsed);
                }
            }
        }
    }

    public final void update()
    {
        try
        {
            if (2 == gameMode)
            {
                // The disconnect and pause states are checked before any message is polled. When
                // isValidIndex passes, images are released, the queue is flushed and this update
                // ends.
                if (dirty2 && isValidIndex(270368))
                {
                    releaseImages();
                    flushQueue();
                    return;
                }
                else if (blocked && isValidIndex(524288))
                {
                    releaseImages();
                    flushQueue();
                    return;
                }
                else if (1 == actionCode && levelTimer <= 9)
                {
                    flushQueue();
                }
            }

            if (2 == gameMode && 5 != phase)
            {
                if ((6 == actionCode || 7 == actionCode) && isValidIndex(524288))
                {
                    releaseImages();
                    flushQueue();
                    return;
                }

                byte message[] = state.bluetooth.pollMessage();

                if (null != message)
                {
                    switch (message[0])
                    {
                    case 3:

                        // A pause request is ignored once started is set.
                        if (!started)
                        {
                            blocked = true;
                            notifyBoard(-1, 10);
                            flushQueue();
                            hud.halt();
                            hud.close2();
                        }

                        break;

                    case 4:

                        blocked = false;
                        notifyBoard(isChasing() ? 11 : -1, 3);
                        flushQueue();
                        applyPending();

                        break;

                    case 9:

                        if ( !state.bluetooth.isServerMode())
                        {
                            // Only the client takes the timer from the message, so the server's
                            // bonusTimer is the one both sides follow.
                            bonusTimer = BluetoothSession.readInt(message, 1);
                        }

                        // Both sides answer a 9 with a 9 that carries their current timer.
                        state.bluetooth.sendCommand( (byte)9, bonusTimer, 0);

                        break;

                    case 14:
                    {
                        if ( !state.bluetooth.isServerMode())
                        {
                            bonusTimer = BluetoothSession.readInt(message, 1);
                        }

                        // The int at offset 9 holds both coordinates as sendStatus packs them: x
                        // in bits 12 to 23 and y in bits 0 to 11, each doubled, so both are halved
                        // here.
                        int x = BluetoothSession.readInt(message, 9);
                        x = x >> 12;
                        x = x & 0xfff;

                        int y = BluetoothSession.readInt(message, 9);
                        y = y & 0xfff;

                        actors[secondIndex][5] = x / 2;
                        actors[secondIndex][6] = y / 2;
                        setActorTimer(secondIndex, BluetoothSession.readInt(message, 5));
                        break;
                    }

                    case 16:

                        if ( !state.bluetooth.isServerMode())
                        {
                            bonusTimer = BluetoothSession.readInt(message, 1);
                        }

                        actionCode = BluetoothSession.readInt(message, 5);
                        levelTimer = BluetoothSession.readInt(message, 9);
                        runAction(actionCode);

                        break;

                    case 17:

                        actors[secondIndex][2] = BluetoothSession.readInt(message, 5);
                        actors[firstIndex][2] = BluetoothSession.readInt(message, 9);
                        break;

                    case 19:

                        setState(actors[secondIndex], BluetoothSession.readInt(message, 1));
                        break;

                    case 20:

                        dirty = true;
                        break;

                    default:
                        break;
                    }
                }

                if ( !state.bluetooth.isConnected() && !dirty2)
                {
                    notifyBoard(0, -1);
                    dirty2 = true;
                    return;
                }
            }

            // While disconnected or paused by the peer, the phases do not advance. Render still
            // draws the matching message box.
            if (2 == gameMode && (dirty2 || blocked))
            {
                return;
            }

            int nRet = 0;

            switch (phase)
            {
            case 5:
                notifyBoard(-1, -1);
                hud.halt();

                // The turn state is reset only while bonus is negative.
                if (bonus < 0)
                {
                    initTurnState();
                }

                setupStage();
                setPhase(6);
                break;

            case 6:

                // phaseTimer leaves 0 on the first update in phase 6. Until then render draws only
                // the background fills.
                if (0 == phaseTimer)
                {
                    phaseTimer++;
                }

                // Results 100, 101 and 102 keep the game running. Any other non-zero result stops
                // the sound, releases the images and ends this update.
                if ((nRet = updateGame()) == 100
                        || nRet == 101
                        || nRet == 102)
                {
                }
                else if (0 != nRet)
                {
                    hud.halt();
                    hud.close2();
                    releaseImages();
                    return;
                }

                break;
            }

            return;
        }
        catch (Exception e)
        {
            // An error in one frame is printed and swallowed, so the next update still runs.
            e.printStackTrace();
        }
    }

    public final void render(Graphics g)
    {
        if ( !state.solidBackground || state.showProgress)
        {
            state.paintLoadingBar(g);
            return;
        }

        int pos = actors[0][5];
        int x = pos + offsetX;
        // cursor holds the player's x from the previous frame, so a negative moveDistance means
        // the player moved right.
        int moveDistance = cursor - pos;

        // scroll horizontally to keep the first player in view
        if (dragX < screenWidth + tileWidth * 2)
        {
            // A map narrower than the screen plus two tiles is centred and never scrolls. For
            // example, originX 240 and cellWidth 200 give offsetX 20.
            offsetX = (originX - cellWidth) / 2;
        }
        else
        {
            // Moving right inside the right third scrolls the map left by the same distance. It is
            // clamped so that offsetX never goes below -(dragX - screenWidth).
            if (screenWidth / 3 * 2 <= x && moveDistance < 0 && -offsetX < (dragX - screenWidth))
            {
                offsetX += moveDistance;

                if ( (dragX - screenWidth) < -offsetX)
                {
                    offsetX = -(dragX - screenWidth);
                }
            }

            // Moving left inside the left third scrolls the map back, clamped at offsetX 0.
            if (x <= (screenWidth / 3) && 0 < moveDistance && 0 < -offsetX)
            {
                offsetX += moveDistance;

                if ( -offsetX < 0)
                {
                    offsetX = 0;
                }
            }
        }

        cursor = pos;
        offsetY = canvasHeight - cellHeight;

        // The top of the board is never placed above y 40.
        if (offsetY < 40)
        {
            offsetY = 40;
        }

        g.setColor(15, 30, 102);

        // The side margins are filled only when the board sits at a positive offset.
        if (0 < offsetX)
        {
            g.fillRect(0, 0, offsetX, screenHeight);
            g.fillRect(offsetX + cellWidth, 0, offsetX, screenHeight);
        }

        // This fills the gap between the two HUD lines and the top of the board, when there is a
        // gap.
        if (bodyFont.getHeight() * 2 < offsetY)
        {
            g.fillRect(0, bodyFont.getHeight() * 2, screenWidth, offsetY - (bodyFont.getHeight() * 2));
        }

        g.fillRect(0, offsetY + cellHeight, screenWidth, screenHeight - (offsetY + cellHeight));

        if (0 == phaseTimer)
        {
            return;
        }

        switch (phase)
        {
        case 6:

            try
            {
                paintScreen(g);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            break;
        }

        if (8 != actionCode && 6 != actionCode && 7 != actionCode && 12 != actionCode)
        {
            if (isSinglePlayer())
            {
                drawStatusBar(g);
            }
            else
            {
                drawPlayerBar(g);
            }
        }

        if (2 == gameMode)
        {
            if (dirty2)
            {
                BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);
                state.paintMessageBox(g, labels2);
                paintBoard(g);
                return;
            }
            else if (blocked)
            {
                BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);
                state.paintMessageBox(g, labels);
                paintBoard(g);
                return;
            }
        }

        if (started)
        {
            BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);

            if (finished)
            {
                drawPanel(g);
            }
            else
            {
                drawTitle(g);
            }
        }
        else if (hidden)
        {
            BombermanCanvas.drawScanlines(g, offsetX, offsetY, cellWidth, cellHeight);
            drawInventory(g);
        }

        paintBoard(g);
    }

    private static void drawBox(Graphics g, int x, int y)
    {
        // The outline spans tileSize pixels and the fill sits one pixel inside it.
        int sz = tileSize - 1;
        int sz1 = tileSize - 1;
        g.setColor(135, 109, 48);
        g.drawRect(x, y, sz, sz1);
        g.setColor(1, 6, 89);
        g.fillRect(x + 1, y + 1, sz - 1, sz1 - 1);
    }

    private void drawStatusBar(Graphics g)
    {
        if (null == cursorImages)
        {
            return;
        }

        int idx = 5;

        // When choosing the first icon, bit 8 takes priority over 4, and 4 over 0x200.
        if (0 != (actors[0][3] & 8))
        {
            idx = 7;
        }
        else if (0 != (actors[0][3] & 4))
        {
            idx = 1;
        }
        else if (0 != (actors[0][3] & 0x200))
        {
            idx = 15;
        }

        state.drawPanel(g, 0, 0, screenWidth, bodyFont.getHeight() * 2 + 2);
        state.sprites[0].paint(g, 21, 178, 3);

        if ( !started && !hidden && 1 == actionCode)
        {
            state.sprites[0].update();
        }

        // bonusTimer is shown divided by cellSize, so 800 shows as 100.
        bodyFont.drawString(g, BitmapFont.padNumber(bonusTimer / cellSize, 3), screenWidth - 8, 0, Graphics.TOP | Graphics.RIGHT);
        bodyFont.drawString(g, BitmapFont.padNumber(score, 8), screenWidth - 8, bodyFont.getHeight(), Graphics.TOP | Graphics.RIGHT);

        int x = 14;
        int y = 5;

        drawTileFrame(g, cursorImages, idx, x, y);
        layer.drawString(g, "x" + actors[0][18], x + 19, y, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 4, x, y);
        layer.drawString(g, "x" + actors[0][17], x + 19, y, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 2, x, y);
        layer.drawString(g, "x" + actors[0][15], x + 19, y, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 16, x, y);
        layer.drawString(g, "x" + actors[0][16], x + 19, y, Graphics.TOP | Graphics.LEFT);

        x = 14;
        y = 24;

        if (0 != (actors[0][3] & 0x10))
        {
            drawTileFrame(g, cursorImages, 9, x, y);
        }
        else
        {
            drawBox(g, x, y);
        }

        x += 36;

        if (0 != (actors[0][3] & 1))
        {
            drawTileFrame(g, cursorImages, 3, x, y);
        }
        else
        {
            drawBox(g, x, y);
        }

        x += 36;

        if (0 != (actors[0][3] & 2))
        {
            drawTileFrame(g, cursorImages, 6, x, y);
        }
        else if (0 < actors[0][23])
        {
            drawTileFrame(g, cursorImages, 10, x, y);
        }
        else
        {
            drawBox(g, x, y);
        }

        // lastHitIndex -1 means no pane. The pane is shown only in single-player hard mode.
        if (isSinglePlayer() &&
                state.hardMode &&
                0 <= lastHitIndex)
        {
            int width = tileSize + 12;
            int height = tileSize + 9;
            int paneX = (screenWidth - width) / 2;
            int paneY = screenHeight - height + 5;

            state.drawPanel(g, paneX, paneY, width, height);
            drawTileFrame(g, cursorImages, SpriteRegions.indexMapR[lastHitIndex], paneX + 6, paneY + 3);
        }
    }

    private void drawPlayerBar(Graphics g)
    {
        if (null == cursorImages)
        {
            return;
        }

        int slotX = 8;
        int playerIndex = firstIndex;
        int idx = 5;

        if (0 != (actors[playerIndex][3] & 8))
        {
            idx = 7;
        }
        else if (0 != (actors[playerIndex][3] & 4))
        {
            idx = 1;
        }
        else if (0 != (actors[playerIndex][3] & 0x200))
        {
            idx = 15;
        }

        int y = bodyFont.getHeight() + 2;
        state.drawFramedPanel(g, 0, 0, screenWidth, bodyFont.getHeight() + 1, 2);
        state.sprites[0].paint(g, 21, 178, 3);

        if ( !started && !hidden && 1 == actionCode)
        {
            state.sprites[0].update();
        }

        // A displayed time of 1000 or more shows overflowText instead of three digits. With
        // cellSize 8, that starts at bonusTimer 8000.
        String s = 1000 <= bonusTimer / cellSize ? Tickable.overflowText : BitmapFont.padNumber(bonusTimer / cellSize, 3);
        bodyFont.drawString(g, s, screenWidth - 8, 0, Graphics.TOP | Graphics.RIGHT);

        if (2 == gameMode)
        {
            // two linked players: own score first, then the opponent's
            int iconIndex = actors[firstIndex][25];
            BombermanCanvas.drawSprite(g, sprites[3], slotX, 2, SpriteRegions.iconRects[iconIndex][0], SpriteRegions.iconRects[iconIndex][1], SpriteRegions.iconRects[iconIndex][2], SpriteRegions.iconRects[iconIndex][3]);
            slotX += (SpriteRegions.iconRects[iconIndex][2] + 1);
            s = String.valueOf(actors[firstIndex][2]);
            layer.drawString(g, s, slotX, 2, Graphics.TOP | Graphics.LEFT);
            slotX += (layer.getStringWidth("00") + 2);

            iconIndex = actors[secondIndex][25];
            BombermanCanvas.drawSprite(g, sprites[3], slotX, 2, SpriteRegions.iconRects[iconIndex][0], SpriteRegions.iconRects[iconIndex][1], SpriteRegions.iconRects[iconIndex][2], SpriteRegions.iconRects[iconIndex][3]);
            slotX += (SpriteRegions.iconRects[iconIndex][2] + 1);
            s = String.valueOf(actors[secondIndex][2]);
            layer.drawString(g, s, slotX, 2, Graphics.TOP | Graphics.LEFT);
            slotX += (layer.getStringWidth("00"));
        }
        else
        {
            // one icon and score per player
            for (int playerNum = 0; playerNum < 4; playerNum++)
            {
                int iconIndex = actors[playerNum][25];
                BombermanCanvas.drawSprite(g, sprites[3], slotX, 2, SpriteRegions.iconRects[iconIndex][0], SpriteRegions.iconRects[iconIndex][1], SpriteRegions.iconRects[iconIndex][2], SpriteRegions.iconRects[iconIndex][3]);
                slotX += (SpriteRegions.iconRects[iconIndex][2] + 1);
                s = String.valueOf(actors[playerNum][2]);
                layer.drawString(g, s, slotX, 2, Graphics.TOP | Graphics.LEFT);
                slotX += (layer.getStringWidth("00") + 2);
            }
        }

        if (2 == gameMode)
        {
            playerIndex = firstIndex;
        }

        int yOffset = y;
        state.drawFramedPanel(g, 0, yOffset - 2, screenWidth, tileSize + 4, 1);
        int x = 14;
        drawTileFrame(g, cursorImages, idx, x, yOffset);
        layer.drawString(g, "x" + actors[playerIndex][18], x + 19, yOffset, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 4, x, yOffset);
        layer.drawString(g, "x" + actors[playerIndex][17], x + 19, yOffset, Graphics.TOP | Graphics.LEFT);
        x += 36;
        drawTileFrame(g, cursorImages, 2, x, yOffset);
        layer.drawString(g, "x" + actors[playerIndex][15], x + 19, yOffset, Graphics.TOP | Graphics.LEFT);
        x = 129;

        if (0 != (actors[playerIndex][3] & 0x10))
        {
            drawTileFrame(g, cursorImages, 9, x, yOffset);
        }
        else
        {
            drawBox(g, x, yOffset);
        }

        x += 24;

        if (0 != (actors[playerIndex][3] & 1))
        {
            drawTileFrame(g, cursorImages, 3, x, yOffset);
        }
        else
        {
            drawBox(g, x, yOffset);
        }

        x += 24;

        if (0 != (actors[playerIndex][3] & 2))
        {
            drawTileFrame(g, cursorImages, 6, x, yOffset);
        }
        else if (100 == actors[playerIndex][23])
        {
            drawTileFrame(g, cursorImages, 10, x, yOffset);
        }
        else
        {
            drawBox(g, x, yOffset);
        }

        y = bodyFont.getHeight() - 2;
        state.drawCursor(g, 0, y);
        state.drawCursor(g, screenWidth - 6, y);
    }

    private void drawTileRegion(Graphics g, Image srcImage, int tileID, int x, int y, int width, int height)
    {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // Tiles run left to right and wrap at the image width, which is assumed to be a multiple
        // of width. For example, width 16, an image 64 wide and tileID 5 give pixelPosition 80,
        // srcX 16 and srcY one tile height down.
        int pixelPosition = width * tileID;
        int srcX, srcY;

        srcX = pixelPosition % srcImage.getWidth();
        srcY = (pixelPosition / srcImage.getWidth()) * height;

        g.setClip(x, y, width, height);
        drawImageAt(g, srcImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        // The caller's clip is restored so that later drawing is not limited to this tile.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawTileFrame(Graphics g, Image images[], int tileId, int x, int y)
    {
        int w = tileSize;
        int h = tileSize;
        // 128 tiles per image, 16 per row
        int fileId = tileId / 128;
        // Example: tileId 130 selects images[1] and local tile 2, at source x 2 * tileSize and
        // source y 0.
        tileId -= (fileId * 128);

        int srcX = tileId % 16 * w;
        int srcY = tileId / 16 * h;

        DrawUtil.drawTile(g, images[fileId], x, y, srcX, srcY, w, h, Graphics.LEFT | Graphics.TOP);
    }

    private void setupMap(int width, int height, int tileSize)
    {
        mapWidthTiles = width;
        mapHeightTiles = height;
        // dragX and dragY give the map size in pixels from tileWidth and tileHeight, while
        // cellWidth and cellHeight use the tileSize argument.
        dragX = mapWidthTiles * tileWidth;
        dragY = mapHeightTiles * tileHeight;
        cellWidth = width * tileSize;
        cellHeight = height * tileSize;
        offsetX = 0;
        offsetY = (canvasHeight - cellHeight) / 2;

        // outer bounds
        mapCols = width + 1;
        mapRows = height + 1;

        // The grids are one cell larger than the map in each direction, so a map of 15 by 11 gives
        // grids of 16 by 12. Only when both sizes match are the grids zeroed and the back buffer
        // blanked in place, and backImage then keeps its earlier size.
        if (null != tileFlags &&
                (tileFlags.length == mapCols && tileFlags[0].length == mapRows))
        {
            // let's clear buffer and reuse it
            System.out.println(" just initiailze buffer ");

            for (int x = 0; x < mapCols; x++)
            {
                for (int y = 0; y < mapRows; y++)
                {
                    tileFlags[x][y] = 0;
                    tileData[x][y] = 0;
                    baseCost[x][y] = 0;
                    pelletMap[x][y] = 0;
                    levelGrid[x][y] = 0;
                }
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());

            return;
        }

        backImage = null;
        screenGraphics = null;
        tileFlags = (short[][]) null;
        tileData = (int[][])null;
        baseCost = (int[][])null;
        pelletMap = (byte[][])null;
        levelGrid = (int[][])null;

        // All old references are dropped before System.gc so the previous buffer and grids can be
        // collected before the new ones are allocated.
        System.gc();

        backImage = Image.createImage(cellWidth, cellHeight);
        screenGraphics = backImage.getGraphics();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());

        tileFlags = new short[mapCols][mapRows];
        tileData = new int[mapCols][mapRows];
        baseCost = new int[mapCols][mapRows];
        pelletMap = new byte[mapCols][mapRows];
        levelGrid = new int[mapCols][mapRows];
    }

    private void loadLevel(int worldID)
    {
        DataInputStream dis = null;

        try
        {
            Class c = getClass();
            String name = "/m" + worldID + ".bin";
            // The name already starts with "/", so worldID 3 yields the path "/b/m3.bin".
            String path = name = new StringBuffer(name.startsWith("/") ? "/b" : "/b/").append(name).toString();
            System.out.println(name);
            dis = new DataInputStream(c.getResourceAsStream(path));
            // skip the file header
            dis.skip(4L);
            // Loading progress steps from 400 up to 950 in rising order across this method.
            state.setLoadingProgress(400);
            readLevel(dis);
            state.setLoadingProgress(700);
        }

        catch (Exception e)
        {
            // A failed read is only printed. The sprite and image loading below still runs, and
            // the stream is closed in finally either way.
            e.printStackTrace();
        }

        finally
        {
            try
            {
                if (null != dis)
                {
                    dis.close();
                }
            }

            catch (Exception e)
            {
            }
        }

        loadSprites();

        state.setLoadingProgress(800);
        loadSpritePak();
        state.setLoadingProgress(850);
        assignSpriteImages();
        state.setLoadingProgress(900);
        loadBackgrounds();
        loadAssets();
        initEffects();
        state.setLoadingProgress(950);
        loadPlayer();
        initAnimStates();
        loadSpecialImages();
    }
}
