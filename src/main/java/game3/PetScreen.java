/*
 * Loads the game's packed data file and sprite file once at start-up, then drives the menu
 * screens, a four-slot chooser and a code-entry overlay, and saves each slot's progress into the
 * selected profile's byte record. onInit fills the per-item tables, colour tables and cell words,
 * then spins until mode becomes 2 before reading the save record and opening the first menu.
 * Choosing an unlocked slot runs showStartMenu, which copies that item's parameters, clears the
 * static GameScene state and creates a new GameScene. onPrepareGame restores that slot's saved
 * block into GameScene, and onLeaveGame writes the block back in the same field order. Both, along
 * with loadSaveRecord, share currentItem, the stage unlock bitmask and the record layout: a stage
 * byte followed by four length-prefixed blocks.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that subclasses MainCanvas. It holds the item tables loaded at start-up and the state
 * used to draw the menus, the carousel and the slot chooser.
 */
public final class PetScreen extends MainCanvas
{
    /**
     * Read from the data file as unsigned bytes but stored in signed bytes, so any value above 127
     * reads back negative.
     */
    public static byte gridWidth;
    public static byte gridHeight;
    /**
     * Number of items. It is read as a short and narrowed to a byte, and it sizes the per-item
     * tables and the rows of the slot-chooser menu.
     */
    public static byte itemCount;

    /**
     * Colours for the unfilled part of the progress bar, one per row of its four pixel rows.
     */
    public static final int[] shadeColors =
    {
        0, 0, 4210752, 8421504
    };
    /**
     * Colours for the filled part of the progress bar, taken in order, one per row that has a
     * fill.
     */
    public static final int[] highlightColors =
    {
        13754623, 13754623, 11387111, 8824290
    };
    /**
     * Loading percentage. addLoadProgress keeps it within 0 to 100, and drawProgressBar scales it
     * to the 79-pixel bar.
     */
    public static int loadProgress = 0;
    /**
     * Together with action 4, this enables progress updates and the loading overlay in afterPaint.
     */
    public static boolean loading = false;
    /**
     * String table filled by readExtraStrings. Entries from index 128 up hold one name per item,
     * used by the slot chooser and by score lines.
     */
    public static String[] strings;
    public static final int[] slotOrder =
    {
        0, 2, 1, 3
    };
    /**
     * Vertical offset added to the y positions of the background, the carousel and the region
     * drawing.
     */
    public int scrollY;
    public Image bannerImage;
    public Sprite templateSprite;
    public Sprite titleSprite;
    /**
     * Item last drawn as selected in the main menu, set by drawSelection. afterPaint compares it
     * with lastItem to detect a change of selection.
     */
    public MenuItem selectedItem;
    public MenuItem lastItem;
    public int entryCount;
    /**
     * Sprite ids for the four slot sprites, read from the data file and consumed by setupSlots.
     */
    public short[] slotIds;
    /**
     * Region table read from the data file. Shorts 0-29 are background regions, 30-35 one extra
     * region, 36-89 nine regions drawn from image 15, and 90-97 four x,y pairs for the carousel
     * neighbours.
     */
    public short[] layoutData;
    /**
     * These four fields hold the rows of the chosen item, set by loadDemoText. During onInit they
     * only hold the item just read.
     */
    public short[] currentFrames;
    public byte[] currentFrameData;
    public byte[] currentAux;
    public byte[] currentExtra;
    /**
     * Seven shorts per item, in this order: start state, base frame, x offset, y offset, speed,
     * height, start timer.
     */
    public short[] itemParams;
    public short[][] frameTables;
    public byte[][] frameData;
    public byte[][] auxData;
    public byte[][] extraData;
    /**
     * Unmodified copy of the cell words. It is copied into GameScene.cellFlags at load time and
     * again in onPrepareGame, so changes made during play start over for each game.
     */
    public int[] packedValues;
    public short[][] hitBoxes;
    public static short[] paletteData;
    /**
     * Fixed at four entries, one per item, and filled by item index during onInit.
     */
    public static short[] slotParams = new short[4];
    public int itemOffsetX;
    public int itemOffsetY;
    public byte baseFrame;
    /**
     * Chosen slot, 0 to 3. It selects the item parameters and which of the four blocks in the
     * profile record is read or replaced.
     */
    public static byte currentItem;
    public short itemSpeed;
    public short itemHeight;
    public int startTimer;
    public short startState;
    /**
     * Bitmask of unlocked slots, where bit n unlocks slot n. The default 3 unlocks slots 0 and 1,
     * demo mode uses 1 (slot 0 only), and 15 unlocks all four. It is also the first byte of the
     * profile record.
     */
    public byte stage;
    public static int maxLevel;
    public Sprite[] slotSprites;
    /**
     * Per-slot value taken from stats[4] of each saved block, or 0 when the block is too short.
     * drawSelection treats it as a percentage.
     */
    public short[] levelProgress;
    /**
     * Optional region groups for the selection highlight. When null, drawSelection falls back to
     * drawing image 20 whole.
     */
    private short[] highlightRegions;
    /**
     * True only while onInit calls onReload, so the language banner is read once, at start-up.
     */
    public boolean preloading;
    public static int lastCheat = -1;

    /**
     * Sets a white background and the default unlock mask. loadSaveRecord later replaces the mask
     * with the profile's stored byte.
     */
    public PetScreen(GMIDlet midlet)
    {
        super(midlet);
        super.backgroundColor = 16777215;
        stage = 3;

        if (demoMode)
        {
            stage = 1;
        }
    }

    /**
     * Copies the seven parameters and the table rows of currentItem into the current fields. The
     * tables must already be filled and currentItem already set. For example, item 2 uses base 14,
     * so baseFrame comes from itemParams[15].
     */
    private void loadDemoText()
    {
        int base = currentItem * 7;
        baseFrame = (byte) itemParams[base + 1];
        startState = itemParams[base + 0];
        itemOffsetX = itemParams[base + 2];
        itemOffsetY = itemParams[base + 3];
        itemSpeed = itemParams[base + 4];
        itemHeight = itemParams[base + 5];
        startTimer = itemParams[base + 6];
        currentFrames = frameTables[currentItem];
        currentFrameData = frameData[currentItem];
        currentAux = auxData[currentItem];
        currentExtra = extraData[currentItem];
    }

    /**
     * Reads a big-endian short count and then that many shorts. The count is signed, so at most
     * 32767 values can be read, and a negative count makes the array allocation throw.
     */
    public static final short[] readShortArray(DataInputStream stream) throws Exception
    {
        short[] values = new short[stream.readShort()];

        for (int i = 0; i < values.length; ++i)
        {
            values[i] = stream.readShort();
        }

        return values;
    }

    /**
     * Same count prefix as readShortArray. readFully throws EOFException if the stream ends before
     * the array is full.
     */
    public static final byte[] readByteArray(DataInputStream stream) throws Exception
    {
        byte[] values = new byte[stream.readShort()];
        stream.readFully(values);
        return values;
    }

    /**
     * Start-up loader. It runs with the splash mode set, reads the data file section by section in
     * a fixed order, then the sprite file, builds the main menu and waits for mode 2. Any
     * exception outside the sprite block lands in the outer catch and skips everything after it.
     */
    public final void onInit()
    {
        long startTime = System.currentTimeMillis();
        System.out.println("loading....");
        // Mode -3 keeps the splash on screen while loading.
        super.mode = -3;
        loadSplash();
        repaintScreen();

        try
        {
            String path = "/l";
            // A leading slash selects the "/d" prefix, so the path becomes "/d/l".
            path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
            System.out.println(path);
            // getResourceAsStream returns null for a missing resource, and the first read then
            // throws into the outer catch.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.addLoadProgress(20);
            // The image count comes first, and the byte after it is read and discarded.
            byte imageCount = stream.readByte();
            stream.readByte();
            GMIDlet.allocateImages(imageCount);

            int index;

            // The first two images are read by a loop of their own, and the index carries over
            // into the next loop. Two images are read even when the count is smaller.
            for (index = 0; index < 2; ++index)
            {
                GMIDlet.readImage(stream, index);
            }

            while (index < imageCount)
            {
                GMIDlet.readImage(stream, index++);
            }

            this.entryCount = stream.readByte();
            // Each colour table is a short count followed by that many ints.
            GameScene.highlightColors = new int[stream.readShort()];

            for (index = 0; index < GameScene.highlightColors.length; ++index)
            {
                GameScene.highlightColors[index] = stream.readInt();
            }

            GameScene.shadowColors = new int[stream.readShort()];

            for (index = 0; index < GameScene.shadowColors.length; ++index)
            {
                GameScene.shadowColors[index] = stream.readInt();
            }

            // Masking with 255 and casting back to byte leaves the value unchanged.
            gridWidth = (byte)(stream.readByte() & 255);
            gridHeight = (byte)(stream.readByte() & 255);
            this.layoutData = readShortArray(stream);
            this.slotIds = readShortArray(stream);
            GameScene.defaultSpriteId = stream.readShort();
            GameScene.displayValue = 0;
            maxLevel = stream.readByte() & 255;
            // Scales a byte by 1024/70 with integer division. For example, 35 gives 512 and 70
            // gives 1024.
            GameScene.horizonY = (stream.readByte() & 255) * 1024 / 70;
            GameScene.horizonLimit = (stream.readByte() & 255) * 1024 / 70;
            // Each section starts with a tag byte. Tags 0 to 3 read a payload, any other tag reads
            // nothing more, and a missing tag 0 or 1 leaves its id at -1.
            short sectionCount = stream.readShort();
            int templateId = -1;
            int titleId = -1;

            // tagged optional sections
            for (int section = 0; section < sectionCount; ++section)
            {
                switch (stream.readByte())
                {
                    case 0:
                        templateId = stream.readByte() & 255;
                        break;

                    case 1:
                        titleId = stream.readByte() & 255;
                        break;

                    case 2:
                        this.highlightRegions = readShortArray(stream);
                        break;

                    case 3:
                        paletteData = readShortArray(stream);
                        break;

                    default:
                        break;
                }
            }

            // The item count is stored as a short but kept as a byte.
            itemCount = (byte) stream.readShort();
            this.frameTables = new short[itemCount][];
            this.auxData = new byte[itemCount][];
            this.frameData = new byte[itemCount][];
            this.extraData = new byte[itemCount][];
            this.hitBoxes = new short[itemCount][];
            this.itemParams = new short[itemCount * 7];

            // Each item record reads, in order: frame table, start-state short, signed base-frame
            // byte, unsigned x and y bytes, speed and height shorts, timer byte, three byte
            // arrays, a slot parameter, hit boxes, and one discarded short.
            for (int item = 0; item < itemCount; ++item)
            {
                int base = item * 7;
                this.currentFrames = readShortArray(stream);
                this.frameTables[item] = this.currentFrames;
                this.itemParams[base + 0] = stream.readShort();
                this.itemParams[base + 1] = (short) stream.readByte();
                this.itemParams[base + 2] = (short)(stream.readByte() & 255);
                this.itemParams[base + 3] = (short)(stream.readByte() & 255);
                this.itemParams[base + 4] = stream.readShort();
                this.itemParams[base + 5] = stream.readShort();
                this.itemParams[base + 6] = (short)(stream.readByte() & 255);
                this.currentFrameData = readByteArray(stream);
                this.frameData[item] = this.currentFrameData;
                this.currentAux = readByteArray(stream);
                this.auxData[item] = this.currentAux;
                this.currentExtra = readByteArray(stream);
                this.extraData[item] = this.currentExtra;
                // slotParams has four entries, so this step depends on itemCount being at most
                // four.
                slotParams[item] = stream.readShort();
                this.hitBoxes[item] = readShortArray(stream);

                stream.readShort();
            }

            // Each cell is three bytes and then a short. When that short is positive, two more
            // bytes follow, and only the second one is kept.
            int cellCount = stream.readShort();
            this.packedValues = new int[cellCount];
            GameScene.cellFlags = new int[cellCount];

            for (int cell = 0; cell < cellCount; ++cell)
            {
                byte high = stream.readByte();
                byte middle = stream.readByte();
                byte low = stream.readByte();
                byte extra = 0;

                if (stream.readShort() > 0)
                {
                    stream.readByte();
                    extra = stream.readByte();
                }

                // bits 0-10 low, 22-25 middle, 26-28 high, 29-31 extra
                this.packedValues[cell] = low & 2047 | (middle & 15) << 22 | (high & 7) << 26 | (extra & 7) << 29;
            }

            // Gives the scene its own working copy, so packedValues stays unchanged.
            System.arraycopy(this.packedValues, 0, GameScene.cellFlags, 0, this.packedValues.length);
            // Sound data follows the cell table in the same stream, so it must be read last,
            // before the stream is closed.
            SoundPlayer.loadSounds(stream);
            stream.close();
            DataInputStream spriteStream = null;
            // The result is kept and passed to startFirstMenu later on.
            boolean hasRecord = this.readRecord();
            // Flag 3 is copied into menuRow before it is cleared in the profile flags.
            menuRow = hasFlag(3);
            setFlag(3, 0);
            boolean hasLanguages = this.loadLanguages();
            // onReload reads the banner only while preloading is set, so this wrapper makes it run
            // at start-up only.
            this.preloading = true;
            this.onReload();
            this.preloading = false;
            this.addLoadProgress(20);

            try
            {
                String spritePath = "/spr";
                // Builds "/d/spr" in the same way as the data path.
                spritePath = new StringBuffer(spritePath.startsWith("/") ? "/d" : "/d/").append(spritePath).toString();
                System.out.println(spritePath);
                InputStream input = this.getClass().getResourceAsStream(spritePath);
                spriteStream = new DataInputStream(input);
                this.addLoadProgress(20);
                System.currentTimeMillis();
                // Reads the table count byte, then the pixel data, then the sprite count, and then
                // each sprite's variants, in the order the file stores them.
                Sprite.allocateTables(spriteStream.readByte() & 255);
                Sprite.loadPixelData(spriteStream);
                short spriteCount = spriteStream.readShort();
                Sprite.allocateSprites(spriteCount);

                for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex)
                {
                    Sprite sprite;
                    (sprite = new Sprite()).spriteIndex = spriteIndex;
                    sprite.readVariants(spriteStream);
                    Sprite.sprites[spriteIndex] = sprite;
                    // Repaints the splash after each sprite so the loading screen keeps updating
                    // during a long read.
                    this.updateSplash(startTime);
                }

                this.addLoadProgress(20);
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    spriteStream.close();
                }
                catch (Exception e)
                {
                }
            }

            // The title sprite exists only if tag 1 was present in the data file.
            if (titleId >= 0)
            {
                this.titleSprite = GameScene.createSprite(titleId, true, -1, false);
                this.titleSprite.variant = 0;
            }

            // Without tag 0, templateSprite stays null, which disables the carousel, the per-item
            // sprites and layoutMenuItems.
            if (templateId >= 0)
            {
                this.templateSprite = GameScene.createSprite(templateId, true, -1, false);
            }

            // Creates the slot sprites without refreshing images, because Sprite.refreshImages
            // runs right after.
            this.setupSlots(true, false);
            this.updateSplash(startTime);
            Sprite.refreshImages();
            this.addLoadProgress(20);
            // Once loading is false, progress drawing continues only while action is 4.
            loading = false;
            this.updateSplash(startTime);
            loadLanguageText();
            this.updateSplash(startTime);
            // The main menu is built while the splash is still showing.
            this.createMenu(4, (Menu) null);

            // Polls every 20 ms until another part of the program sets mode 2, redrawing the
            // splash on each pass.
            while (super.mode != 2)
            {
                this.updateSplash(startTime);

                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception e)
                {
                }
            }

            this.loadSaveRecord();
            this.startFirstMenu(hasRecord, hasLanguages);
            // Drops the splash image and the banner once the menus are up. onLoadFailed draws only
            // while images[1] is not null.
            GMIDlet.images[1] = null;
            this.bannerImage = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reloads the language-dependent menu strip into images[14], and also the banner when
     * preloading. Any failure is swallowed and leaves the previous images in place.
     */
    public final void onReload()
    {
        try
        {
            // Fixed list searched with indexOf. A language whose name appears in it gets files
            // with a "__" plus language-name suffix, and any other language gets the plain file.
            String localized = "SN;BP".toLowerCase();
            byte language;

            // A negative saved language falls back to index 0.
            if ((language = MainCanvas.savedLanguage) < 0)
            {
                language = 0;
            }

            if (this.preloading)
            {
                DataInputStream bannerStream;

                if (localized.indexOf(MainCanvas.languageNames[language]) < 0)
                {
                    String path = "/sp";
                    path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
                    System.out.println(path);
                    bannerStream = new DataInputStream(this.getClass().getResourceAsStream(path));
                }
                else
                {
                    String suffix = "__" + MainCanvas.languageNames[language];
                    // For a listed language this builds "/d/sp__" followed by the language name.
                    String path = "/sp" + suffix;
                    path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
                    System.out.println(path);
                    bannerStream = new DataInputStream(this.getClass().getResourceAsStream(path));
                }

                try
                {
                    this.bannerImage = GMIDlet.readImage(bannerStream, -1);
                }
                finally
                {
                    bannerStream.close();
                }
            }

            // The menu strip is reloaded on every call, so a language change replaces it.
            DataInputStream menuStream;

            if (localized.indexOf(MainCanvas.languageNames[language]) < 0)
            {
                String path = "/mb";
                path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
                System.out.println(path);
                menuStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            }
            else
            {
                String suffix = "__" + MainCanvas.languageNames[language];
                String path = "/mb" + suffix;
                path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
                System.out.println(path);
                menuStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            }

            try
            {
                GMIDlet.images[14] = GMIDlet.readImage(menuStream, -1);
            }
            finally
            {
                menuStream.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * With create set, builds four slot sprites from slotIds with animation 41. With create clear,
     * releases each existing sprite and drops the array. refresh decides whether
     * Sprite.refreshImages runs afterwards.
     */
    private void setupSlots(boolean create, boolean refresh)
    {
        if (create)
        {
            this.slotSprites = new Sprite[4];
        }

        for (int slot = 0; slot < 4; ++slot)
        {
            if (create)
            {
                this.slotSprites[slot] = GameScene.createSprite(this.slotIds[slot], true, 41, false);
                this.slotSprites[slot].forcedOrientation = 1;
                this.slotSprites[slot].maskIndex = 0;
            }
            else if (this.slotSprites != null && this.slotSprites[slot] != null)
            {
                Sprite.release(this.slotSprites[slot].spriteIndex);
            }
        }

        if (create)
        {
            // Swaps entries 1 and 2, so drawSelection, which indexes by item action minus 1000,
            // shows slotIds[2] for slot 1 and slotIds[1] for slot 2.
            Sprite swap = this.slotSprites[1];
            this.slotSprites[1] = this.slotSprites[2];
            this.slotSprites[2] = swap;
        }
        else
        {
            this.slotSprites = null;
        }

        if (refresh)
        {
            Sprite.refreshImages();
        }
    }

    /**
     * Reads this screen's string table before the superclass reads its own from the same stream,
     * so this order must match the file. A failure here leaves strings unchanged and still lets
     * super read.
     */
    public final void readExtraStrings(DataInputStream stream)
    {
        try
        {
            strings = GMIDlet.readStrings(stream);
        }
        catch (Exception e)
        {
        }

        super.readExtraStrings(stream);
    }

    /**
     * Keys reach CodeEntry only while the current menu has flag 131072, the same flag that makes
     * afterPaint draw the code-entry overlay.
     */
    public final void handleKey(int key)
    {
        super.handleKey(key);

        if (super.menu != null && (super.menu.flags & 131072) != 0)
        {
            CodeEntry.handleKey(key);
        }
    }

    /**
     * Clamps at 100. For example, 90 plus 20 gives 100. Calls outside loading, or when action is
     * not 4, change nothing.
     */
    public final void addLoadProgress(int amount)
    {
        if (super.action == 4 || loading)
        {
            loadProgress = loadProgress + amount > 100 ? 100 : loadProgress + amount;
            this.repaintScreen();
        }
    }

    public static final void resetLoadProgress()
    {
        loadProgress = 0;
    }

    /**
     * Draws a 79-pixel bar, four rows high, whose centre is x, inside an 81-by-6 black border. For
     * example, 50 percent fills 79*50/100 = 39 pixels.
     */
    public static final void drawProgressBar(int x, int y)
    {
        x -= 39;
        int filled = 79 * loadProgress / 100;
        g.setColor(0);
        g.fillRect(x - 1, y - 1, 81, 6);
        int colorIndex = 0;

        for (int row = 0; row < 4; ++row)
        {
            // A fill of 0 or 1 pixel draws no filled segment. colorIndex then never advances,
            // which is harmless because the filled branch is skipped on every row.
            if (filled > 1)
            {
                g.setColor(highlightColors[colorIndex++]);
                g.drawLine(x, y, x + filled - 1, y);
            }

            if (filled < 79)
            {
                g.setColor(shadeColors[row]);
                g.drawLine(x + filled, y, x + 79 - 1, y);
            }

            ++y;
        }
    }

    /**
     * Draws overlays after the menu in one of three exclusive modes: loading, code entry, or the
     * main-menu carousel. After the carousel, code-entry and plain-menu cases, it adds the profile
     * name for four menu flags.
     */
    public final void afterPaint()
    {
        Graphics graphics = GMIDlet.graphics;

        if (super.action == 4 || loading)
        {
            // Undoes the vertical translation so the progress text and bar sit 33 pixels above the
            // bottom edge. Anchor 33 is BOTTOM|HCENTER.
            graphics.translate(0, -graphics.getTranslateY());
            TextRenderer.drawText(3, texts[31], 0, screenHeight - 33, 33);
            drawProgressBar(0, screenHeight - 33);
            drawRegions(graphics, GMIDlet.images[14], -(screenWidth >> 1), 100 + this.scrollY, this.layoutData, 30, 6);
            // The early return keeps the profile name off the loading screen.
            return;
        }
        else if ((super.menu.flags & 131072) != 0)
        {
            CodeEntry.paint(super.menu);
            Image frame = GMIDlet.images[3];
            Image corner = GMIDlet.images[28];
            int halfWidth = frame.getWidth() >> 1;
            // Places the frame so its lower half reaches the bottom of the canvas. The corners and
            // the top frame are stacked above it.
            int bottomY = this.getHeight() - graphics.getTranslateY() - (frame.getHeight() >> 1);
            GMIDlet.drawCell(frame, -halfWidth, bottomY, 1, 2, 0, 1);
            int cornerY = bottomY - corner.getHeight();
            GMIDlet.drawCell(corner, -halfWidth - (corner.getWidth() >> 1), cornerY, 2, 1, 0, 0);
            GMIDlet.drawCell(corner, -halfWidth + frame.getWidth(), cornerY, 2, 1, 1, 0);
            GMIDlet.drawCell(frame, -halfWidth, cornerY - (frame.getHeight() >> 1), 1, 2, 0, 0);
        }
        else if ((super.menu.flags & 1048576) != 0 && this.templateSprite != null)
        {
            // The carousel needs the template sprite, because each main-menu item only gets a
            // sprite in createMenu when one exists.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            Vector items = super.menu.items;
            int index = this.selectedItem.orderIndex;
            boolean changed = false;

            if (this.lastItem != this.selectedItem)
            {
                changed = true;
                this.lastItem = this.selectedItem;
            }

            int centerY = 199 + this.scrollY;
            Sprite center = (Sprite)((MenuItem) items.elementAt(index)).sprite;

            if (changed)
            {
                // On a change of selection, the centre sprite restarts the animation stored in its
                // scale field, and each neighbour restarts the one two above it.
                center.setAnimation(center.scale);
            }

            center.update();
            center.draw(183, centerY);
            // Starts three entries before the selection and wraps to the end.
            index -= 3;

            if (index < 0)
            {
                index += items.size();
            }

            // neighbours around the selected entry, skipping the centre one
            for (int slot = 0; slot < 4; ++slot)
            {
                // The x,y pair for each neighbour comes from layoutData shorts 90 to 97.
                int offset = 90 + slot * 2;
                short x = this.layoutData[offset++];
                int y = this.layoutData[offset] + this.scrollY;
                Sprite sprite = (Sprite)((MenuItem) items.elementAt(index)).sprite;

                if (changed)
                {
                    sprite.setAnimation(sprite.scale + 2);
                }

                sprite.update();
                sprite.draw(x, y);
                ++index;

                if (slot == 2)
                {
                    ++index;
                }

                if (index >= items.size())
                {
                    index -= items.size();
                }
            }
        }

        if ((super.menu.flags & 1048576) != 0 || (super.menu.flags & 16777216) != 0 || (super.menu.flags & 262144) != 0 || (super.menu.flags & 524288) != 0)
        {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            // Menus with flag 524288 show nameProf, and the others show the selected profile's
            // name.
            TextRenderer.drawText(2, this.getProfileName((super.menu.flags & 524288) != 0 ? super.nameProf : super.selectedProfile), 3, 3, 20);
        }
    }

    public final void drawSplash()
    {
        super.drawSplash();
    }

    /**
     * Draws the splash at the top centre on a filled background, with the banner under it if
     * present. It draws only while images[1] is set, that is, before onInit clears it. Anchor 17
     * is TOP|HCENTER.
     */
    public final void onLoadFailed()
    {
        Image splash;

        if ((splash = GMIDlet.images[1]) != null)
        {
            int width = screenWidth;
            int height = screenHeight;
            g.setColor(13557247);
            g.fillRect(0, 0, width, height);
            int centerX = width >> 1;
            g.drawImage(splash, centerX, 0, 17);

            if (this.bannerImage != null)
            {
                g.drawImage(this.bannerImage, centerX, splash.getHeight(), 17);
            }
        }
    }

    // each region is six shorts: source x, y, width, height, target x, y
    public static final void drawRegions(Graphics graphics, Image image, int offsetX, int offsetY, short[] regions, int start, int length)
    {
        // Integer division drops any trailing partial region. For example, start 30 and length 6
        // draws exactly one region, from shorts 30 to 35, with no transform and anchored top-left.
        int count = length / 6;

        for (int region = 0; region < count; ++region)
        {
            int index = region * 6 + start;
            graphics.drawRegion(image, regions[index++], regions[index++], regions[index++], regions[index++], 0, regions[index++] + offsetX, regions[index] + offsetY, 20);
        }
    }

    /**
     * Fills the white backdrop and draws background regions 0 to 29 from images[14]. The main menu
     * (flag 1048576) adds region 30-35 and nine regions from images[15].
     */
    public final void drawBackground()
    {
        super.drawBackground();
        Graphics graphics = GMIDlet.graphics;
        graphics.setColor(16777215);
        graphics.fillRect(0, 33 + this.scrollY, 240, 175);
        graphics.fillRect(55, 0 + this.scrollY, 185, 250);
        drawRegions(graphics, GMIDlet.images[14], 0, 100 + this.scrollY, this.layoutData, 0, 30);

        if ((super.menu.flags & 1048576) != 0)
        {
            drawRegions(graphics, GMIDlet.images[14], 0, 100 + this.scrollY, this.layoutData, 30, 6);
            drawRegions(graphics, GMIDlet.images[15], 0, 100 + this.scrollY, this.layoutData, 36, 54);
        }
    }

    public final void onStart()
    {
        // Sets the x positions of the root menu items from their label widths.
        this.layoutMenuItems(super.rootMenu);
    }

    /**
     * Paints the highlight for the selected entry and, in the slot chooser, the slot sprite, the
     * progress bar and the lock icon for every entry. On the main menu it also records the
     * selected item that afterPaint uses.
     */
    public final void drawSelection(Graphics graphics, int layoutFlags, Menu menu, MenuItem item, boolean selected)
    {
        if (selected)
        {
            int x;
            Image image;

            if (this.highlightRegions == null)
            {
                // Without region data, image 20 is centred on the screen, and the layoutFlags bit
                // 1 makes x relative to the centre.
                x = screenWidth - GMIDlet.cellSize(20) >> 1;

                if ((layoutFlags & 1) != 0)
                {
                    x -= screenWidth >> 1;
                }

                GMIDlet.drawImage(20, x, 0, 20);
            }
            else
            {
                // The region highlight is 220 pixels wide. Entries with a text index, wide menus
                // (65536) and plain entries use regions 0-11, and the slot chooser (16777216) uses
                // 12-23 placed from the item's x.
                x = screenWidth - 220 >> 1;

                if ((layoutFlags & 1) != 0)
                {
                    x -= screenWidth >> 1;
                }
                else
                {
                    x -= menu.originX;
                }

                image = GMIDlet.images[20];

                if (item.textIndex > -1)
                {
                    drawRegions(graphics, image, x, 26, this.highlightRegions, 0, 12);
                }
                else if ((menu.flags & 16777216) != 0)
                {
                    drawRegions(graphics, image, x + item.x - 10, 16, this.highlightRegions, 12, 12);
                }
                else if ((menu.flags & 65536) != 0)
                {
                    drawRegions(graphics, image, x, item.y / 2, this.highlightRegions, 0, 12);
                }
                else
                {
                    drawRegions(graphics, image, x, item.y - 4, this.highlightRegions, 0, 12);
                }
            }

            if ((menu.flags & 1048576) != 0)
            {
                this.selectedItem = item;

                if (this.titleSprite != null)
                {
                    this.titleSprite.draw(screenWidth >> 1, 4);
                }

                GMIDlet.drawCell(image = GMIDlet.images[3], -70, -8, 1, 2, 0, 0);
                GMIDlet.drawCell(image, -70, 37, 1, 2, 0, 1);
            }

            if ((menu.flags & 16777216) != 0)
            {
                // Slot items carry actions 1000 and up, so subtracting 1000 gives the slot, which
                // is also its bit in stage.
                int slot = item.action - 1000;

                if ((this.stage & 1 << slot) != 0)
                {
                    GMIDlet.drawImage(26, 120, 21, 20);
                    // The bar is 53 pixels wide, scaled by the stored percentage. For example, 40
                    // fills 53*40/100 = 21 pixels.
                    GameScene.drawBar(148, 30, 17, 53, 53 * this.levelProgress[slot] / 100, 0, -1, 0);
                }
            }
        }

        if ((menu.flags & 16777216) != 0)
        {
            int slot = item.action - 1000;
            boolean locked = (this.stage & 1 << slot) == 0;

            if (this.slotSprites != null && this.slotSprites[slot] != null)
            {
                Sprite sprite = this.slotSprites[slot];
                int animation;

                // Animation 40 is used only for the selected, unlocked slot. Every other case uses
                // 41, the animation the slot sprites were created with.
                if (selected && !locked)
                {
                    animation = 40;
                }
                else
                {
                    animation = 41;
                }

                // The animation is set only when it differs, so an animation already running is
                // not restarted on every paint.
                if (sprite.animId != animation)
                {
                    sprite.setAnimation(animation);
                }

                sprite.update();
                sprite.draw(32, 42);
            }

            if (locked)
            {
                GMIDlet.drawImage(27, 176, 20, 20);
            }
        }
    }

    /**
     * Marks the menu with flag 16384, plays its sound when soundId is not negative, and fixes its
     * top at 174 and its width limit at 300.
     */
    private void configureMenu(Menu menu)
    {
        menu.flags |= 16384;

        if (menu.soundId >= 0)
        {
            GMIDlet.playSound(menu.soundId);
        }

        menu.top = 174;
        menu.maxWidth = 300;
    }

    /**
     * Positions items only when the template sprite exists. Labels narrower than 90 go at -63, and
     * wider ones move right by half of (width - 63). For example, width 121 gives -63 + 29 = -34.
     */
    public final void layoutMenuItems(Menu menu)
    {
        if (this.templateSprite != null)
        {
            Vector items;
            int count = (items = menu.items).size();

            for (int i = 0; i < count; ++i)
            {
                MenuItem item = (MenuItem) items.elementAt(i);
                int width = TextRenderer.measureText(3, texts[item.textIds[0]]);
                item.x = width < 90 ? -63 : -63 + (width - 63) / 2;
            }
        }
    }

    /**
     * Lets the superclass build the menu first and then adjusts it by id. If super returns null,
     * ids 5 (the loading menu) and 32 (the slot chooser) are built here, and any other id returns
     * null.
     */
    public final Menu createMenu(int menuId, Menu parent)
    {
        Menu menu;

        if ((menu = super.createMenu(menuId, parent)) != null)
        {
            Vector items;
            int count;

            switch (menuId)
            {
                case 1:
                case 2:
                case 8:
                case 10:
                case 15:
                case 19:
                    menu.cursor.softkeyLabel = 16;
                    menu.backItem.softkeyLabel = 17;
                    break;

                case 3:
                {
                    // Two toggle entries, actions 1100 and 1101, start from flags 8 and 16.
                    // handleAction writes them back when they are chosen.
                    int[] firstLabels = new int[] {65, 64};
                    MenuItem firstOption;
                    (firstOption = new MenuItem(0, firstLabels, (Image) null)).textIndex = 54;
                    firstOption.action = 1100;
                    firstOption.toggle = hasFlag(8);
                    menu.addEntry(firstOption, firstOption.action);
                    int[] secondLabels = new int[] {22, 21};
                    MenuItem secondOption;
                    (secondOption = new MenuItem(0, secondLabels, (Image) null)).textIndex = 62;
                    secondOption.action = 1101;
                    secondOption.toggle = hasFlag(16);
                    menu.addEntry(secondOption, secondOption.action);
                    count = (items = menu.items).size();

                    for (int i = 0; i < count; ++i)
                    {
                        ((MenuItem) items.elementAt(i)).softkeyLabel = 24;
                    }

                    menu.backItem.softkeyLabel = 23;
                    menu.layout();
                    break;
                }

                case 4:
                {
                    // Flag 1048576 marks the main menu for drawBackground, drawSelection and
                    // afterPaint.
                    menu.flags |= 1048576;
                    MenuItem backItem;
                    (backItem = new MenuItem(4, (int[]) null, GMIDlet.images[16])).textIndex = 15;
                    menu.cursor = backItem;
                    this.configureMenu(menu);

                    if (this.templateSprite != null)
                    {
                        count = (items = menu.items).size();

                        for (int i = 0; i < count; ++i)
                        {
                            MenuItem item;
                            (item = (MenuItem) items.elementAt(i)).orderIndex = i;
                            // Subtracting -3 moves each item down by 3 pixels.
                            item.y -= -3;
                            Sprite sprite;
                            (sprite = new Sprite(this.templateSprite)).scale = 0;
                            switch (item.action)
                            {
                                case 3:
                                    sprite.scale = 28;
                                    break;

                                case 7:
                                    sprite.scale = 20;
                                    break;

                                case 12:
                                    sprite.scale = 24;
                                    break;

                                case 13:
                                    sprite.scale = 8;
                                    break;

                                case 14:
                                    sprite.scale = 0;
                                    break;

                                case 18:
                                    sprite.scale = 12;
                                    break;

                                case 57:
                                    sprite.scale = 16;
                                    break;

                                case 79:
                                    sprite.scale = 4;
                                    break;

                                default:
                                    break;
                            }

                            sprite.running = true;
                            sprite.visible = true;
                            sprite.setAnimation(sprite.scale);
                            sprite.update();
                            item.sprite = sprite;
                        }
                    }

                    menu.layout();
                    break;
                }

                case 6:
                {
                    MenuItem okItem;
                    (okItem = new MenuItem(0, 15)).softkeyLabel = 16;
                    menu.cursor = okItem;
                    menu.layout();
                    break;
                }

                case 9:
                    menu.backItem.softkeyLabel = 23;

                    if (menu.cursor != null)
                    {
                        menu.cursor.softkeyLabel = 18;
                    }

                    menu.flags |= 256;
                    break;

                case 13:
                    menu.backItem.softkeyLabel = 23;
                    break;

                case 14:
                case 17:
                {
                    count = (items = menu.items).size();

                    for (int i = 0; i < count; ++i)
                    {
                        ((MenuItem) items.elementAt(i)).softkeyLabel = 16;
                    }

                    menu.backItem.softkeyLabel = 23;
                    menu.layout();

                    if (menuId == 14)
                    {
                        // The profile list opens with the current profile already selected and
                        // focused.
                        menu.selectedIndex = super.selectedProfile;
                        menu.focusItem = (MenuItem) menu.items.elementAt(super.selectedProfile);
                    }

                    break;
                }

                case 16:
                    menu.cursor.softkeyLabel = 16;
                    menu.backItem.softkeyLabel = 23;
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (menuId)
            {
                case 5:
                    menu = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1);
                    menu.flags |= 1;
                    menu.alignment = 17;
                    menu.originX = (super.rootMenu.width >> 1) + 5;
                    menu.layout();
                    break;

                case 32:
                {
                    menu = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1);
                    // The value 16777217 combines the slot-chooser flag 16777216 with flag 1.
                    menu.flags |= 16777217;
                    menu.alignment = 20;
                    menu.originX = 5;
                    menu.top = 16;

                    // One entry per item, labelled strings[128 + i] with action 1000 + i.
                    // handleAction maps the action back to the slot.
                    for (int i = 0; i < itemCount; ++i)
                    {
                        MenuItem entry = menu.addItem(0, strings[128 + i]);
                        entry.action = 1000 + i;
                        entry.x = 74;
                        entry.y = 20;
                    }

                    menu.listener = this;
                    MenuItem okItem;
                    (okItem = new MenuItem(0, 15)).softkeyLabel = 16;
                    MenuItem backItem;
                    (backItem = new MenuItem(3, 14, super.rootMenu)).softkeyLabel = 23;
                    menu.backItem = backItem;
                    menu.cursor = okItem;
                    menu.layout();
                    break;
                }

                default:
                    break;
            }
        }

        return menu;
    }

    /**
     * Adds a row showing the score and stores the label text in texts[57 + rank]. For example,
     * rank 0 gives "1. " followed by the profile name and the item's name.
     */
    public final void addScoreLine(Menu menu, int rank)
    {
        MenuItem item;
        (item = menu.addItem(1, Integer.toString(scores[rank]))).textIndex = 57 + rank;
        item.style = 3;
        texts[57 + rank] = Integer.toString(rank + 1).concat(". ").concat(this.getProfileName(scoreTypes[rank])).concat(" ").concat(strings[128 + scoreLevels[rank]]);
    }

    /**
     * Action 6 leaves the current game and returns to the root menu. Every other action runs the
     * superclass handler first and then the extra cases below.
     */
    public final void handleAction(MenuItem item, Menu menu)
    {
        if (item != null)
        {
            if (item.action == 6)
            {
                this.showMenu(super.rootMenu);
                gameScreen.reset2();
                // onLeaveGame reads the live scene, so the state is saved before the scene is
                // disposed and cleared.
                this.onLeaveGame();
                gameScreen.dispose();
                gameScreen = null;
                this.saveGame();
                // Reloads the record the game just wrote so stage and levelProgress match it, then
                // rebuilds the slot sprites that showStartMenu released.
                this.loadSaveRecord();
                this.setupSlots(true, true);
            }
            else
            {
                super.handleAction(item, menu);

                switch (item.action)
                {
                    case 12:
                        (menu = this.createMenu(32, menu)).layout();
                        this.showMenu(menu);
                        break;

                    case 58:
                    case 62:
                        this.loadSaveRecord();
                        break;

                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                        int slot = item.action - 1000;

                        // A locked slot does nothing.
                        if ((this.stage & 1 << slot) != 0)
                        {
                            currentItem = (byte) slot;
                            this.showStartMenu(true);
                        }

                        break;

                    case 1100:
                        setFlag(8, item.toggle);
                        // hasFlag gives 0 or 1 here, so the step becomes 6 or 12 frames.
                        GameScene.framesPerStep = (byte)(6 * (hasFlag(8) + 1));
                        GameScene.delay = GameScene.framesPerStep;
                        break;

                    case 1101:
                        setFlag(16, item.toggle);
                        break;

                    // Only demo mode acts on this action. It stops sound, drops any game scene,
                    // rebuilds the slots and shows the demo screen.
                    case 1200:
                        if (demoMode)
                        {
                            super.action = 3;
                            super.mode = 2;
                            SoundPlayer.stop();

                            if (gameScreen != null)
                            {
                                gameScreen.dispose();
                                gameScreen = null;
                            }

                            this.setupSlots(true, true);
                            this.showDemoScreen();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Prepares a new game for currentItem. It frees the slot sprites, replaces any old scene,
     * clears the static GameScene save fields so a slot with no save starts empty, and opens the
     * loading menu with action 4 so progress is drawn.
     */
    private void showStartMenu(boolean releaseSlots)
    {
        if (releaseSlots)
        {
            this.setupSlots(false, true);
        }

        if (gameScreen != null)
        {
            gameScreen.dispose();
            gameScreen = null;
        }

        this.loadDemoText();
        GameScene.flags = 0;
        GameScene.collected2 = null;
        GameScene.collectedCount = 0;
        GameScene.eventWords = null;
        GameScene.eventCount = 0;
        GameScene.eventLog = null;
        GameScene.eventCount2 = 0;
        GameScene.keyframes = null;
        GameScene.keyframeIndex = 0;
        gameScreen = new GameScene(this);
        gameScreen.introStyle = this.startState;
        // chunkCount stays -1 unless onPrepareGame finds a saved block for this slot.
        gameScreen.chunkCount = -1;
        GameScene.stats = null;
        pendingCount = this.baseFrame;
        this.showMenu(this.createMenu(5, (Menu) null));
        resetLoadProgress();
        super.action = 4;
    }

    /**
     * Handles a code of at least three characters. The first two digits give a number and the
     * third a digit. Codes ending in a digit jump to a room, and codes ending in '*' trigger the
     * fixed actions below.
     */
    public final void onCodeEntered(String code)
    {
        // Subtraction binds tighter than the mask, so each character becomes (c - 48) & 255.
        short digit = (short)(code.charAt(2) - 48 & 255);
        short number = (short)(10 * (code.charAt(0) - 48 & 255) + (code.charAt(1) - 48 & 255));

        // '*' as the third character gives 250
        if (digit != 250)
        {
            if (gameScreen != null)
            {
                // The switch key is number*10 + digit. For example, "073" gives 73, which sets
                // mode 3 and opens room 7.
                switch (number * 10 + digit)
                {
                    case 0:
                    case 10:
                    case 20:
                    case 30:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 90:
                    case 100:
                    case 101:
                    case 110:
                    case 120:
                    case 130:
                    case 133:
                    case 134:
                        GameScene.bonusTimer = 55;
                        GameScene.mode = digit;
                        gameScreen.changeRoom(number, (short) 0, (short) 0);
                        break;

                    // "162" gives number 16 and digit 2, so mode becomes 12 and room 6 opens.
                    case 162:
                        GameScene.bonusTimer = 55;
                        GameScene.mode = digit + 10;
                        gameScreen.changeRoom((short)(number - 10), (short) 0, (short) 0);
                        break;

                    default:
                        break;
                }
            }
        }
        else
        {
            if (code.equals("56*"))
            {
                if (GameScene.state != -1)
                {
                    GameScene.facingRight = true;
                    gameScreen.restartLevel();
                }
            }
            else if (code.equals("11*"))
            {
                GameScene.mode2 = 0;
            }
            else if (code.equals("12*"))
            {
                GameScene.mode2 = 1;
            }
            else if (code.equals("13*"))
            {
                GameScene.mode2 = 2;
            }
            else if (code.equals("14*"))
            {
                GameScene.mode2 = 3;
            }
            else if (code.equals("15*"))
            {
                GameScene.mode2 = 4;
            }
            else if (code.equals("21*"))
            {
                gameScreen.clearTarget(5);
            }
            else if (code.equals("85*"))
            {
                this.stage = 15;
            }
            else if (code.equals("99*"))
            {
                GameScene.stats[4] = 99;
            }
            else if (code.equals("64*"))
            {
                lastCheat = -1;
                gameScreen.advanceSequence();
            }
            else if (code.equals("88*"))
            {
                System.out.println(" -----------------------------------------------------------------------");
                System.out.println(" ENERGY  = " + GameScene.stats[0]);
                System.out.println(" FOOD    = " + GameScene.stats[1]);
                System.out.println(" HAPPY   = " + GameScene.stats[2]);
                System.out.println(" CLEAN   = " + GameScene.stats[3]);
                System.out.println(" TOP DOG = " + GameScene.stats[4]);
                System.out.println(" -----------------------------------------------------------------------");
            }

            // This runs after any '*' code. For numbers 0 to 10 it sets the first four stats to
            // ten times the number, so "05*" gives 50.
            if (number < 11)
            {
                for (int i = 0; i < 4; ++i)
                {
                    GameScene.stats[i] = (short)(number * 10);
                }
            }
        }
    }

    // record: unlock byte, then four length-prefixed slot blocks
    private void loadSaveRecord()
    {
        if (this.levelProgress == null)
        {
            this.levelProgress = new short[4];
        }

        int slot;

        try
        {
            if (super.profileData[super.selectedProfile] == null)
            {
                super.profileData[super.selectedProfile] = new byte[1];
                super.profileData[super.selectedProfile][0] = -1;
            }

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(super.profileData[super.selectedProfile]));
            this.stage = stream.readByte();

            if (this.stage == -1)
            {
                for (slot = 0; slot < 4; ++slot)
                {
                    this.levelProgress[slot] = 0;
                }
            }
            else
            {
                for (slot = 0; slot < 4; ++slot)
                {
                    short remaining = stream.readShort();

                    // Blocks under 10 bytes, such as the 1-byte placeholders written by
                    // onLeaveGame, count as empty. Their bytes are skipped below.
                    if (remaining < 10)
                    {
                        this.levelProgress[slot] = 0;
                    }
                    else
                    {
                        stream.readShort();
                        stream.readShort();
                        // After the two shorts, the int and the count byte, remaining is the
                        // length minus 9 and drops by 2 per stat. Whatever is left is skipped, so
                        // the next slot's length prefix lines up.
                        short afterShorts = (short)(remaining - 4);
                        stream.readInt();
                        short afterInt = (short)(afterShorts - 4);
                        byte statCount = stream.readByte();
                        remaining = (short)(afterInt - 1);
                        short[] stats = new short[statCount];

                        for (int i = 0; i < statCount; ++i)
                        {
                            stats[i] = stream.readShort();
                            remaining -= 2;
                        }

                        // This requires at least five stats in the block.
                        this.levelProgress[slot] = stats[4];
                    }

                    while (remaining > 0)
                    {
                        remaining -= stream.skipBytes(remaining);
                    }
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
        }

        // Any stored mask below 3, including the -1 of a fresh record, goes back to the default.
        if (this.stage < 3)
        {
            this.stage = 3;

            if (demoMode)
            {
                this.stage = 1;
            }
        }
    }

    /**
     * Restores the saved block of currentItem into GameScene once a scene exists. The fields are
     * read in exactly the order onLeaveGame writes them, so the two methods must change together.
     */
    public final void onPrepareGame()
    {
        if (gameScreen != null)
        {
            // Cell flags are reset from the pristine copy before the saved events are applied on
            // top.
            System.arraycopy(this.packedValues, 0, GameScene.cellFlags, 0, this.packedValues.length);

            if (super.profileData[super.selectedProfile] != null && super.profileData[super.selectedProfile].length >= 2)
            {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(super.profileData[super.selectedProfile]));

                try
                {
                    this.stage = stream.readByte();

                    if (this.stage < 3)
                    {
                        this.stage = 3;

                        if (demoMode)
                        {
                            this.stage = 1;
                        }
                    }

                    // Skips the blocks of earlier slots using each block's length prefix.
                    for (int slot = 0; slot < currentItem; ++slot)
                    {
                        for (short skip = stream.readShort(); skip > 0; skip -= stream.skipBytes(skip))
                        {
                            ;
                        }
                    }

                    // A block under 10 bytes is treated as no save, so the scene starts fresh with
                    // chunkCount still -1.
                    if (stream.readShort() < 10)
                    {
                        return;
                    }

                    gameScreen.chunkCount = stream.readShort();
                    gameScreen.exitLimit = stream.readShort();
                    gameScreen.cursorX2 = stream.readInt();
                    byte count = stream.readByte();

                    // The stats array is reallocated only when its length differs from the saved
                    // count.
                    if (GameScene.stats == null || count != GameScene.stats.length)
                    {
                        GameScene.stats = new short[count];
                    }

                    for (int i = 0; i < count; ++i)
                    {
                        GameScene.stats[i] = stream.readShort();
                    }

                    GameScene.anchorPoints = new short[count = stream.readByte()];
                    int i;

                    for (i = 0; i < count; ++i)
                    {
                        GameScene.anchorPoints[i] = stream.readShort();
                    }

                    GameScene.boundsMax = new short[count = stream.readByte()];

                    for (i = 0; i < count; ++i)
                    {
                        GameScene.boundsMax[i] = stream.readShort();
                    }

                    pendingCount = stream.readByte();
                    // pendingCount picks which pair of anchor and bounds entries gets the saved
                    // position.
                    GameScene.anchorPoints[pendingCount * 2] = stream.readShort();
                    GameScene.anchorPoints[pendingCount * 2 + 1] = stream.readShort();
                    GameScene.boundsMax[pendingCount * 2] = stream.readShort();
                    GameScene.boundsMax[pendingCount * 2 + 1] = stream.readShort();
                    GameScene.savedBounds[0] = stream.readInt();
                    GameScene.savedBounds[1] = stream.readInt();
                    GameScene.savedBounds[2] = stream.readInt();
                    GameScene.savedBounds[3] = stream.readInt();
                    GameScene.state = -1;
                    GameScene.levelComplete = true;
                    GameScene.bestScore = pendingCount;
                    GameScene.cleared = stream.readInt();
                    GameScene.flags = stream.readInt();
                    GameScene.collectedCount = stream.readShort();

                    if (GameScene.collected2 == null)
                    {
                        // These buffers have fixed capacities of 256, 128, 128 and 256 entries.
                        // They are allocated once, and counts are read before each list.
                        GameScene.collected2 = new short[256];
                    }

                    for (i = 0; i < GameScene.collectedCount; ++i)
                    {
                        GameScene.collected2[i] = stream.readShort();
                    }

                    GameScene.eventCount2 = stream.readShort();

                    if (GameScene.eventLog == null)
                    {
                        GameScene.eventLog = new short[128];
                    }

                    // low 12 bits: cell index, high 4 bits: kind
                    for (i = 0; i < GameScene.eventCount2; ++i)
                    {
                        short event = stream.readShort();
                        GameScene.eventLog[i] = event;
                        int cell = event & 4095;
                        int kind;

                        // The shift is signed, so an event with its top bit set gives a negative
                        // kind and takes the setFlagged(false) path. For example, 8197 gives kind
                        // 2 and cell 5, which sets bits 26-28 of cellFlags[5] and clears the rest.
                        if ((kind = event >> 12) == 2)
                        {
                            GameScene.cellFlags[cell] = 469762048;
                        }
                        else
                        {
                            GameScene.setFlagged(cell, kind == 1);
                        }
                    }

                    GameScene.eventCount = stream.readShort();

                    if (GameScene.eventWords == null)
                    {
                        GameScene.eventWords = new int[128];
                    }

                    for (i = 0; i < GameScene.eventCount; ++i)
                    {
                        GameScene.eventWords[i] = stream.readInt();
                    }

                    GameScene.keyframeIndex = stream.readShort();

                    if (GameScene.keyframes == null)
                    {
                        GameScene.keyframes = new int[256];
                    }

                    for (i = 0; i < GameScene.keyframeIndex; ++i)
                    {
                        GameScene.keyframes[i] = stream.readInt();
                    }

                    // This is reached only after the whole block has been read.
                    gameScreen.introPlayed = true;
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Serialises the current scene into a block for currentItem, records the score and rebuilds
     * the profile record, keeping the other three slots' blocks. It does nothing when there is no
     * scene.
     */
    public final void onLeaveGame()
    {
        if (gameScreen != null)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            try
            {
                out.writeShort(gameScreen.chunkCount);
                out.writeShort(gameScreen.exitLimit);
                out.writeInt(gameScreen.cursorX2);
                int length = GameScene.stats.length;
                out.writeByte(length);
                int i;

                for (i = 0; i < length; ++i)
                {
                    out.writeShort(GameScene.stats[i]);
                }

                length = GameScene.anchorPoints.length;
                out.writeByte(length);

                for (i = 0; i < length; ++i)
                {
                    out.writeShort(GameScene.anchorPoints[i]);
                }

                length = GameScene.boundsMax.length;
                out.writeByte(length);

                for (i = 0; i < length; ++i)
                {
                    out.writeShort(GameScene.boundsMax[i]);
                }

                // In phase 0 the live hero and backdrop positions and bounds are saved. Otherwise
                // it saves the anchor, bounds and savedBounds entries indexed by difficulty, so
                // both paths write the same number of bytes.
                if (GameScene.phase == 0)
                {
                    out.writeByte(pendingCount);
                    out.writeShort(gameScreen.hero.posX);
                    out.writeShort(gameScreen.hero.posY);
                    out.writeShort(gameScreen.backdrop.posX);
                    out.writeShort(gameScreen.backdrop.posY);
                    out.writeInt(gameScreen.boundTop);
                    out.writeInt(gameScreen.boundLeft2);
                    out.writeInt(gameScreen.boundBottom);
                    out.writeInt(gameScreen.boundRight2);
                }
                else
                {
                    out.writeByte(gameScreen.difficulty);
                    out.writeShort(GameScene.anchorPoints[gameScreen.difficulty * 2]);
                    out.writeShort(GameScene.anchorPoints[gameScreen.difficulty * 2 + 1]);
                    out.writeShort(GameScene.boundsMax[gameScreen.difficulty * 2]);
                    out.writeShort(GameScene.boundsMax[gameScreen.difficulty * 2 + 1]);
                    out.writeInt(GameScene.savedBounds[0]);
                    out.writeInt(GameScene.savedBounds[1]);
                    out.writeInt(GameScene.savedBounds[2]);
                    out.writeInt(GameScene.savedBounds[3]);
                }

                out.writeInt(GameScene.cleared);
                out.writeInt(GameScene.flags);
                out.writeShort(GameScene.collectedCount);

                for (i = 0; i < GameScene.collectedCount; ++i)
                {
                    out.writeShort(GameScene.collected2[i]);
                }

                out.writeShort(GameScene.eventCount2);

                for (i = 0; i < GameScene.eventCount2; ++i)
                {
                    out.writeShort(GameScene.eventLog[i]);
                }

                out.writeShort(GameScene.eventCount);

                for (i = 0; i < GameScene.eventCount; ++i)
                {
                    out.writeInt(GameScene.eventWords[i]);
                }

                out.writeShort(GameScene.keyframeIndex);

                for (i = 0; i < GameScene.keyframeIndex; ++i)
                {
                    out.writeInt(GameScene.keyframes[i]);
                }

                out.flush();
                out.close();
                // If writing throws, this step is skipped, but the partial buffer is still stored
                // as the slot's block.
                this.insertScore(gameScreen.cursorX2, (byte) super.selectedProfile, currentItem);
            }
            catch (Exception e)
            {
            }

            byte[] slotData = buffer.toByteArray();
            int readPos = 1;
            // The header is 9 bytes: the stage byte plus a two-byte length for each of the four
            // slots.
            int totalSize = 9;
            byte[][] blocks = new byte[4][];
            byte[] previous;

            // rebuild the record, replacing only the current slot's block
            if ((previous = super.profileData[super.selectedProfile]) != null && previous.length > 8)
            {
                for (int slot = 0; slot < 4; ++slot)
                {
                    int highPart = (previous[readPos++] & 255) * 256;
                    int blockSize = highPart + (previous[readPos++] & 255);

                    if (slot != currentItem)
                    {
                        blocks[slot] = new byte[blockSize];
                        System.arraycopy(previous, readPos, blocks[slot], 0, blockSize);
                    }
                    else
                    {
                        blocks[slot] = slotData;
                    }

                    readPos += blockSize;
                    totalSize += blocks[slot].length;
                }
            }
            else
            {
                for (int slot = 0; slot < 4; ++slot)
                {
                    if (slot != currentItem)
                    {
                        blocks[slot] = new byte[1];
                    }
                    else
                    {
                        blocks[slot] = slotData;
                    }

                    totalSize += blocks[slot].length;
                }
            }

            byte[] record = new byte[totalSize];
            int writePos = 0;
            record[writePos++] = this.stage;

            for (int slot = 0; slot < 4; ++slot)
            {
                byte[] block;
                // Each length is written high byte first as two unsigned bytes. For example, a
                // 300-byte block is stored as 1 and 44.
                record[writePos++] = (byte)((block = blocks[slot]).length / 256);
                record[writePos++] = (byte)(block.length % 256);
                System.arraycopy(block, 0, record, writePos, block.length);
                writePos += block.length;
            }

            // Replaces only the in-memory record. handleAction calls saveGame afterwards.
            super.profileData[super.selectedProfile] = record;
            System.gc();
            Thread.yield();
        }
    }
}
