package game2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads level and image resources from under /b and draws the map, background cells and trails.
 * Most map state is static, so every instance shares it and each readLevel replaces it.
 */
public final class GameScreen2 implements SpriteRegions, Tickable {
    private BombermanCanvas state = null;
    private BitmapFont layer = null;
    private int elapsed;
    private String[] labels2;
    private int[] offsets = new int[2];
    public static int offsetX;
    public static int offsetY;
    private static int cachedW;
    private int posX = 0;
    private int addend = 0;
    private int multiplier = 0;
    private static int phase;
    private static int phaseTimer;
    private static int tileSize = 0;
    private static int flagB = 0;
    private static int mapCols = 0;
    private static int mapRows = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private static byte[][] bitmapBytes = new byte[32][3];
    private static short[][] tileFlags = (short[][])null;
    private static int[][] tileData = (int[][])null;
    private static int[][] baseCost = (int[][])null;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static short[] pathKeys = new short[32];
    private static int dirtyCount;
    private static int[][] entities = new int[16][20];
    private int[][] gateSlots = new int[4][4];
    public int[][] effects = new int[32][5];
    private static boolean cheatEnabled;
    private static byte[] spriteData;
    private int mapWidthTiles = 0;
    private int mapHeightTiles = 0;
    private int dragX = 0;
    private int dragY = 0;
    public static int hitRangeX;
    public static int hitRangeY;
    public static Image backImage;
    public static Graphics screenGraphics;
    private static byte[] header;
    private byte[] buffer = new byte[32];
    private Image[] bgImages = null;
    private Image[] buttonImages = null;
    private Image[] iconImages = null;
    private Image[] cursorImages = null;
    private int bgAnimIndex = 0;
    private int playerSprite = 0;
    private int hoverRow = 0;
    private int baseTileSize = 0;
    private byte[] keyBuffer = new byte[5];
    private int[] lastFrames;
    private SpriteAnimation[] sprites2 = null;
    private SpriteAnimation[] playerSprites = null;
    private SpriteAnimation[] actorSprites = null;
    private byte[][] bgAnims = null;
    private byte[] mapBytes = null;
    private int mapLoadIndex = 0;
    private int animationFrame = 0;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private int[][][] animStates = (int[][][])null;
    public SpriteAnimation[] animations = null;

    /**
     * The level stream is read in a fixed order: the header bytes, then 3-byte flag records, then
     * 5-byte entry records, then the name bytes. Reordering any read shifts every later field.
     */
    private void readLevel(final DataInputStream dataInputStream) throws Exception {
        this.mapWidth = dataInputStream.readByte();
        this.mapHeight = dataInputStream.readByte();
        this.baseTileSize = dataInputStream.readByte();
        this.bgAnimIndex = dataInputStream.readByte();
        final short short1 = dataInputStream.readShort();
        final short short2 = dataInputStream.readShort();
        final byte byte1 = dataInputStream.readByte();
        this.playerSprite = dataInputStream.readByte();
        this.hoverRow = dataInputStream.readByte();
        GameScreen2.header[0] = dataInputStream.readByte();
        GameScreen2.header[1] = dataInputStream.readByte();
        GameScreen2.header[2] = dataInputStream.readByte();
        // keyBuffer is filled in stream order 0, 3, 1, 2, 4, not index order. Slot 0 is the sprite
        // used by drawAnimations, and slots 1 to 4 are the animations for trail kinds 1 to 4.
        this.keyBuffer[0] = dataInputStream.readByte();
        this.keyBuffer[3] = dataInputStream.readByte();
        this.keyBuffer[1] = dataInputStream.readByte();
        this.keyBuffer[2] = dataInputStream.readByte();
        this.keyBuffer[4] = dataInputStream.readByte();
        this.state.setLoadingProgress(450);
        GameScreen2.tileSize = this.baseTileSize;
        GameScreen2.flagB = GameScreen2.tileSize >> 1;
        GameScreen2.tileWidth = GameScreen2.tileSize;
        GameScreen2.tileHeight = GameScreen2.tileSize;
        // Integer math truncates here. For example, a tile size of 16 gives a hit range of 16 * 2
        // / 3 = 10.
        GameScreen2.hitRangeX = GameScreen2.tileWidth * 2 / 3;
        GameScreen2.hitRangeY = GameScreen2.tileHeight * 2 / 3;
        this.setupMap(this.mapWidth, this.mapHeight, this.baseTileSize);
        for (int i = 0; i < this.mapHeight; ++i) {
            for (int j = 0; j < this.mapWidth; ++j) {
                // The map grids are indexed by column first, then row.
                final short[] array = GameScreen2.tileFlags[j];
                final int n = i;
                final short[] array2 = array;
                final int n2 = n;
                final short n3 = 0;
                array2[n2] = n3;
                // Every cell starts as packTile(3, 0) = 0x0300, that is, mid byte 3 and low byte
                // 0, before the records overwrite some cells.
                final int packEntry = packTile(3, 0);
                final int[] array3 = GameScreen2.tileData[j];
                final int n4 = i;
                // tileData and baseCost start equal. baseCost keeps the value as loaded.
                GameScreen2.baseCost[j][i] = packEntry;
                array3[n4] = packEntry;
            }
        }
        for (int k = 0; k < 32; ++k) {
            GameScreen2.pathKeys[k] = 0;
        }
        GameScreen2.dirtyCount = 0;
        for (int l = 0; l < 32; ++l) {
            GameScreen2.bitmapBytes[l][0] = 0;
        }
        this.clearPickups();
        this.state.setLoadingProgress(500);
        // Each flag record is 3 bytes: value, column, row. A record with a negative coordinate is
        // still consumed but not stored.
        for (int n5 = 0; n5 < (int)short1; ++n5) {
            final byte byte2 = dataInputStream.readByte();
            final byte byte3 = dataInputStream.readByte();
            final byte byte4 = dataInputStream.readByte();
            if (0 <= byte3 && 0 <= byte4) {
                final short[] array4 = GameScreen2.tileFlags[byte3];
                final int n6 = byte4;
                final short[] array5 = array4;
                final int n7 = n6;
                final short n8;
                // A value of 3 is stored as the sign bit (0x8000), not as 3.
                if (byte2 == 3) {
                    n8 = -32768;
                }
                else {
                    n8 = (short)byte2;
                }
                array5[n7] = (short)n8;
            }
        }
        this.state.setLoadingProgress(550);
        // Each entry record is 5 bytes. The first three are read unsigned (0 to 255), and the
        // column and row are signed. A negative coordinate skips the record.
        for (int n9 = 0; n9 < (int)short2; ++n9) {
            final int read = dataInputStream.read();
            final int read2 = dataInputStream.read();
            final int read3 = dataInputStream.read();
            final byte byte5 = dataInputStream.readByte();
            final byte byte6 = dataInputStream.readByte();
            if (0 <= byte5 && 0 <= byte6) {
                // The argument order differs from the read order. read2 becomes the high byte,
                // read the mid byte and read3 the low byte. For example, 1, 4, 2 read in that
                // order pack to 0x040102. drawTiles2 reads these bytes as sprite index (high),
                // kind (mid) and animation (low).
                final int packEntry2 = packEntry(read, read3, read2);
                final int[] array6 = GameScreen2.tileData[byte5];
                final int n10 = byte6;
                GameScreen2.baseCost[byte5][byte6] = packEntry2;
                array6[n10] = packEntry2;
            }
        }
        this.state.setLoadingProgress(600);
        // buffer holds 32 bytes and a terminator is written after the name, so byte1 must be 0 to
        // 31. A negative byte1 skips the loop but fails on the terminator write.
        for (int n11 = 0; n11 < byte1; ++n11) {
            this.buffer[n11] = dataInputStream.readByte();
        }
        this.buffer[byte1] = 0;
    }

    // n goes to bits 8-15, n2 to bits 0-7
    private static int packTile(final int n, final int n2) {
        return (n << 8 & 0xFF00) | (n2 & 0xFF);
    }

    // n3 goes to bits 16-23, n to bits 8-15, n2 to bits 0-7
    private static int packEntry(final int n, final int n2, final int n3) {
        return (n3 << 16 & 0xFF0000) | (n << 8 & 0xFF00) | (n2 & 0xFF);
    }

    private static int getLowByte(final int n) {
        return n & 0xFF;
    }

    private static int getMidByte(final int n) {
        return n >> 8 & 0xFF;
    }

    private static int getHighByte(final int n) {
        return n >> 16 & 0xFF;
    }

    private void loadPlayer() {
        // After the first call, later calls do nothing, even if the first call stopped partway.
        if (null != this.mapBytes) {
            return;
        }
        try {
            this.mapBytes = this.readResource("/_player.bin");
            // The first byte of the player file selects which loaded sprite to copy, so
            // loadSprites must have run first.
            final byte n = this.mapBytes[0];
            this.playerSprites = new SpriteAnimation[4];
            this.playerSprites[0] = this.sprites2[n].copy();
            this.playerSprites[1] = this.sprites2[n].copy();
            this.playerSprites[2] = this.sprites2[n].copy();
            this.playerSprites[3] = this.sprites2[n].copy();
            this.lastFrames = new int[4];
            for (int i = 0; i < 4; ++i) {
                // Every slot starts at -1.
                this.lastFrames[i] = -1;
            }
        }
        catch (Exception ex) {}
    }

    private void loadSprites() {
        if (null != this.sprites2) {
            return;
        }
        DataInputStream resourceAsStream = null;
        try {
            String path = "/_sprite.bin";
            // A leading slash gets "/b" prepended, so "/_sprite.bin" becomes "/b/_sprite.bin".
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            System.out.println(path);
            // The file starts with a sprite count. If the count is zero or less, sprites2 stays
            // null and a later call tries again.
            final int n = (resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path))).readInt();
            if (0 < n) {
                this.sprites2 = new SpriteAnimation[n];
                for (int i = 0; i < n; ++i) {
                    // Each sprite record is preceded by 4 bytes that are skipped.
                    resourceAsStream.skip(4L);
                    this.sprites2[i] = new SpriteAnimation(resourceAsStream);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (null != resourceAsStream) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }

    private void assignSpriteImages() {
        int i = 0;
        if (null == this.sprites2) {
            return;
        }
        // Icon images are handed out in one running sequence. For example, region counts 3 and 2
        // give sprite 0 icons 0 to 2 and sprite 1 icons 3 to 4. iconImages must hold at least the
        // sum of all region counts.
        for (int j = 0; j < this.sprites2.length; ++j) {
            final Image[] images = new Image[this.sprites2[j].getRegionCount()];
            for (int k = 0; k < this.sprites2[j].getRegionCount(); ++k) {
                images[k] = this.iconImages[i++];
            }
            this.sprites2[j].images = images;
        }
    }

    private void initEffects() {
        if (null != this.actorSprites) {
            return;
        }
        this.actorSprites = new SpriteAnimation[16];
        for (int i = 0; i < this.actorSprites.length; ++i) {
            // Each of the 16 slots gets its own copy of animations[0]. animations must be set and
            // non-empty first.
            this.actorSprites[i] = this.animations[0].copy();
        }
    }

    private void loadBackgrounds() {
        if (null != this.bgAnims) {
            return;
        }
        DataInputStream resourceAsStream = null;
        try {
            String path = "/_bg.bin";
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            System.out.println(path);
            (resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path))).readInt();
            final byte byte1 = resourceAsStream.readByte();
            resourceAsStream.skip(byte1 * 4);
            if (this.bgAnims == null) {
                this.bgAnims = new byte[byte1][];
                for (int i = 0; i < byte1; ++i) {
                    final byte byte2 = resourceAsStream.readByte();
                    final byte byte3 = resourceAsStream.readByte();
                    final byte byte4 = resourceAsStream.readByte();
                    // Each background is stored as cell width, cell height, piece count n, then n
                    // triples of image index, x offset and y offset. That is 3 + 3n bytes, for
                    // example 9 bytes when n is 2.
                    this.bgAnims[i] = new byte[3 + 3 * byte4];
                    this.bgAnims[i][0] = byte2;
                    this.bgAnims[i][1] = byte3;
                    this.bgAnims[i][2] = byte4;
                    for (int j = 0; j < byte4 * 3; j += 3) {
                        this.bgAnims[i][3 + j] = resourceAsStream.readByte();
                        this.bgAnims[i][4 + j] = resourceAsStream.readByte();
                        this.bgAnims[i][5 + j] = resourceAsStream.readByte();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (null != resourceAsStream) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }

    private void loadEnemies() {
        if (null != GameScreen2.spriteData) {
            return;
        }
        try {
            GameScreen2.spriteData = this.readResource("/_enemy.bin");
        }
        catch (Exception ex) {}
    }

    private void loadSpritePak() {
        if (null != this.iconImages) {
            return;
        }
        DataInputStream openPak = null;
        try {
            openPak = this.openPak("/_sprite.pak");
            final int mapLoadIndex = this.mapLoadIndex;
            if (0 < mapLoadIndex) {
                this.iconImages = new Image[mapLoadIndex];
                for (int i = 0; i < mapLoadIndex; ++i) {
                    this.iconImages[i] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                closeQuietly(openPak);
            }
            catch (Exception ex2) {}
        }
    }

    private void loadAllPaks() {
        if (null != this.buttonImages) {
            return;
        }
        DataInputStream openPak = null;
        try {
            // The paks load in the order skin, sprite, item, background. An exception stops the
            // remaining paks. The finally block closes the last stream a second time.
            openPak = this.openPak("/_skin.pak");
            final int mapLoadIndex = this.mapLoadIndex;
            if (0 < mapLoadIndex) {
                this.buttonImages = new Image[mapLoadIndex];
                for (int i = 0; i < mapLoadIndex; ++i) {
                    this.buttonImages[i] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
            openPak = this.openPak("/_sprite.pak");
            final int mapLoadIndex2 = this.mapLoadIndex;
            if (0 < mapLoadIndex2) {
                this.iconImages = new Image[mapLoadIndex2];
                for (int j = 0; j < mapLoadIndex2; ++j) {
                    this.iconImages[j] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
            openPak = this.openPak("/_item.pak");
            final int mapLoadIndex3 = this.mapLoadIndex;
            if (0 < mapLoadIndex3) {
                this.cursorImages = new Image[mapLoadIndex3];
                for (int k = 0; k < mapLoadIndex3; ++k) {
                    this.cursorImages[k] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
            openPak = this.openPak("/_bg.pak");
            final int mapLoadIndex4 = this.mapLoadIndex;
            if (0 < mapLoadIndex4) {
                this.bgImages = new Image[mapLoadIndex4];
                for (int l = 0; l < mapLoadIndex4; ++l) {
                    this.bgImages[l] = readImage(openPak);
                }
            }
            closeQuietly(openPak);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                closeQuietly(openPak);
            }
            catch (Exception ex2) {}
        }
    }

    private DataInputStream openPak(final String s) throws Exception {
        // The count is reset before opening, so if the open fails, callers see a count of 0.
        this.mapLoadIndex = 0;
        final String path = new StringBuffer(s.startsWith("/") ? "/b" : "/b/").append(s).toString();
        System.out.println(path);
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
        // mapLoadIndex holds the image count of the most recently opened pak. Callers must copy it
        // before opening the next pak.
        this.mapLoadIndex = dataInputStream.readInt();
        return dataInputStream;
    }

    private static Image readImage(final DataInputStream dataInputStream) throws Exception {
        Image createImage = null;
        final int int1;
        // Each image is a length followed by that many bytes. A length of zero or less gives a
        // null entry, which drawImageAt skips.
        if (0 < (int1 = dataInputStream.readInt())) {
            final byte[] b = new byte[int1];
            dataInputStream.readFully(b);
            createImage = Image.createImage(b, 0, int1);
        }
        return createImage;
    }

    private static void closeQuietly(final DataInputStream dataInputStream) throws Exception {
        if (null != dataInputStream) {
            dataInputStream.close();
        }
    }

    private void drawBackground(final Graphics graphics, int n, int n2) {
        try {
            // If the background index is out of range, a white square is drawn one pixel smaller
            // than the tile.
            if (this.bgAnims.length <= this.bgAnimIndex) {
                graphics.setColor(16777215);
                graphics.fillRect(n, n2, this.baseTileSize - 1, this.baseTileSize - 1);
                return;
            }
            final byte cellW = this.bgAnims[this.bgAnimIndex][0];
            final byte cellH = this.bgAnims[this.bgAnimIndex][1];
            final byte count = this.bgAnims[this.bgAnimIndex][2];
            // This snaps to the cell grid in world coordinates. For example, x = 10, cameraX = 50
            // and width 32 give (60 / 32) * 32 - 50 = -18. A cell size of 0 throws, and the catch
            // below handles it.
            final int n3 = (n + cameraX) / cellW * cellW - cameraX;
            final int n4 = (n2 + cameraY) / cellH * cellH - cameraY;
            // clipTo compares against the clip saved here, not the current one, so clipping each
            // piece does not shrink the area for later pieces.
            saveClip(graphics);
            for (int i = 0; i < count * 3; i += 3) {
                final byte imageIndex = this.bgAnims[this.bgAnimIndex][i + 3];
                final int n5 = n3 + this.bgAnims[this.bgAnimIndex][i + 4];
                final int n6 = n4 + this.bgAnims[this.bgAnimIndex][i + 5];
                if (clipTo(graphics, n, n2, tileSize, tileSize)) {
                    drawTileFrame(graphics, this.bgImages, imageIndex, n5, n6);
                }
            }
            restoreClip(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawImageAt(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        if (null != image) {
            graphics.drawImage(image, n, n2, n3);
        }
    }

    private void drawTiles2(final Graphics graphics) {
        try {
            if (null == GameScreen2.tileData) {
                return;
            }
            for (int i = 0; i < this.mapHeightTiles; ++i) {
                // The range includes one extra column so that a partly visible column is still
                // drawn.
                for (int j = 0; j <= this.mapWidthTiles; ++j) {
                    final int tileKind = getMidByte(GameScreen2.tileData[j][i]);
                    final int spriteIndex = getHighByte(GameScreen2.tileData[j][i]);
                    final int animIndex = getLowByte(GameScreen2.tileData[j][i]);
                    // Only kind 1 cells are drawn here. A low byte of 255 means the cell has no
                    // sprite animation.
                    if (1 == tileKind && animIndex != 255) {
                        this.drawSprite(graphics, j * GameScreen2.tileSize - cameraX + GameScreen2.offsetX, i * GameScreen2.tileSize - cameraY + GameScreen2.offsetY, spriteIndex, animIndex);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (null == this.sprites2) {
            return;
        }
        final int frameAtTime = this.sprites2[n3].frameAtTime(n4, this.animationFrame);
        this.sprites2[n3].paintFrame(graphics, n4, frameAtTime, n, n2);
    }

    private static void saveClip(final Graphics graphics) {
        GameScreen2.clipX = graphics.getClipX();
        GameScreen2.clipY = graphics.getClipY();
        GameScreen2.clipW = graphics.getClipWidth();
        GameScreen2.clipH = graphics.getClipHeight();
    }

    private static void restoreClip(final Graphics graphics) {
        graphics.setClip(GameScreen2.clipX, GameScreen2.clipY, GameScreen2.clipW, GameScreen2.clipH);
    }

    private static boolean clipTo(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int max = Math.max(n, GameScreen2.clipX);
        final int max2 = Math.max(n2, GameScreen2.clipY);
        // This is the overlap of the rectangle with the saved clip. For example, x 10 to 26
        // against a clip of 0 to 20 gives a clip at 10 with width 10. A negative overlap returns
        // false without changing the clip. An overlap of zero width still returns true.
        final int n5 = Math.min(n + n3, GameScreen2.clipX + GameScreen2.clipW) - max;
        final int n6 = Math.min(n2 + n4, GameScreen2.clipY + GameScreen2.clipH) - max2;
        if (n5 < 0 || n6 < 0) {
            return false;
        }
        graphics.setClip(max, max2, n5, n6);
        return true;
    }

    private int getPlayerFrameCount() {
        if (null == this.sprites2) {
            // Returning 1 keeps callers from seeing a zero frame count before sprites load.
            return 1;
        }
        return this.sprites2[this.playerSprite].getFrameCount(this.hoverRow);
    }

    private void drawPlayer(final Graphics graphics, final int n, final int n2, final int n3) {
        try {
            if (null == this.sprites2) {
                return;
            }
            this.sprites2[this.playerSprite].paintFrame(graphics, this.hoverRow, n, n2, n3);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private byte[] readResource(final String s) {
        DataInputStream resourceAsStream = null;
        byte[] array = null;
        try {
            final String path = new StringBuffer(s.startsWith("/") ? "/b" : "/b/").append(s).toString();
            System.out.println(path);
            // The resource starts with its byte length. Any failure, including a missing resource,
            // returns null.
            array = new byte[(resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path))).readInt()];
            resourceAsStream.read(array);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
        return array;
    }

    private void initAnimStates() {
        if (null == this.animStates && null != this.keyBuffer && null != this.sprites2 && 0 <= this.keyBuffer[0]) {
            // Creates 4 trails of 64 entries each. An entry holds x, y, kind + 1, frame, tick and
            // a toggle flag.
            this.animStates = new int[4][64][6];
        }
    }

    private void drawMap(final Graphics graphics) {
        // This gives the first visible tile and the pixel offset into it. Each cell is shifted
        // left or up by that offset.
        final int n = GameScreen2.cameraX / GameScreen2.tileWidth;
        final int n2 = GameScreen2.cameraY / GameScreen2.tileHeight;
        final int n3 = GameScreen2.cameraX % GameScreen2.tileWidth;
        final int n4 = GameScreen2.cameraY % GameScreen2.tileHeight;
        for (int i = 0; i < this.mapHeightTiles; ++i) {
            for (int j = 0; j <= this.mapWidthTiles; ++j) {
                final int n5 = j * GameScreen2.tileWidth - n3;
                final int n6 = i * GameScreen2.tileHeight - n4;
                if (n5 >= -GameScreen2.tileWidth && n5 < this.dragX && n6 >= -GameScreen2.tileHeight && n6 < this.dragY) {
                    final int n7 = j + n;
                    final int n8 = i + n2;
                    // Only kind 2 cells draw the player sprite, using frame 0.
                    if (n7 >= 0 && n7 < GameScreen2.mapCols && n8 >= 0 && n8 < GameScreen2.mapRows && -1 != getLowByte(GameScreen2.tileData[n7][n8]) && 2 == getMidByte(GameScreen2.tileData[n7][n8])) {
                        this.drawPlayer(graphics, 0, n5 + GameScreen2.offsetX, n6 + GameScreen2.offsetY);
                    }
                }
            }
        }
    }

    private void drawAnimations(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int[][] array;
        // A new entry is pushed only when the position changes. The older entries shift down and
        // the oldest is dropped. The head's toggle flips relative to the previous head.
        if ((array = this.animStates[n4])[0][0] != n || array[0][1] != n2) {
            for (int i = array.length - 1; 0 < i; --i) {
                System.arraycopy(array[i - 1], 0, array[i], 0, array[i].length);
            }
            array[0][0] = n;
            array[0][1] = n2;
            array[0][2] = 1 + n3;
            array[0][3] = 0;
            array[0][4] = 0;
            array[0][5] = ((0 == array[0][5]) ? 1 : 0);
        }
        // Entries are drawn oldest first, so the newest ends up on top. A kind of 0 marks an empty
        // entry.
        for (int j = array.length - 1; 0 <= j; --j) {
            if (array[j][2] != 0) {
                int n5 = array[j][0];
                int n6 = array[j][1];
                // n3 must be 0 to 3. Kinds 0 and 2 shift y by 13 plus 4 when the toggle is set.
                // Kinds 1 and 3 shift x by 4 plus 6 when the toggle is set, and y by 13.
                switch (array[j][2] - 1) {
                    case 0: {}
                    case 2: {
                        n6 += 13 + array[j][5] * 4;
                        break;
                    }
                    case 1: {}
                    case 3: {
                        n5 += 4 + array[j][5] * 6;
                        n6 += 13;
                        break;
                    }
                }
                try {
                    this.sprites2[this.keyBuffer[0]].paintFrame(graphics, this.keyBuffer[array[j][2]], array[j][3], n5 + GameScreen2.offsetX, n6);
                    final int tick;
                    // The frame advances once the tick reaches the frame's duration. After the
                    // last frame, the entry is cleared and moved to the current position.
                    if ((tick = this.sprites2[this.keyBuffer[0]].getFrameDuration(this.keyBuffer[array[j][2]], array[j][3])) <= array[j][4]) {
                        array[j][4] = 0;
                        final int[] array2 = array[j];
                        final int n7 = 3;
                        ++array2[n7];
                        final int frameCount;
                        if ((frameCount = this.sprites2[this.keyBuffer[0]].getFrameCount(this.keyBuffer[array[j][2]])) <= array[j][3]) {
                            array[j][3] = 0;
                            array[j][2] = 0;
                            array[j][0] = n;
                            array[j][1] = n2;
                        }
                    }
                    else {
                        final int[] array3 = array[j];
                        final int n8 = 4;
                        ++array3[n8];
                    }
                }
                catch (Exception ex) {}
            }
        }
    }

    private void drawPlayerFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        if (null == this.sprites2) {
            return;
        }
        // Each enemy record is 14 bytes, and header[0] selects one. For example, header[0] = 2
        // starts at byte 28. Byte 0 is the sprite, and bytes 1 to 4 are the animations for
        // directions 0 to 3. Any other direction uses animation 0.
        final byte spriteIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 0];
        byte animIndex = 0;
        switch (n) {
            case 0: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 1];
                break;
            }
            case 1: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 2];
                break;
            }
            case 2: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 3];
                break;
            }
            case 3: {
                animIndex = GameScreen2.spriteData[14 * GameScreen2.header[0] + 4];
                break;
            }
        }
        if (null != this.sprites2[spriteIndex]) {
            // The sprite is drawn 3 pixels above the given y.
            this.sprites2[spriteIndex].paintFrame(graphics, animIndex, this.animationFrame, n2, n3 - 3);
        }
    }
}
