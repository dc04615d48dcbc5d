package game3;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Loads a level from resources into sprites, a tile map and collision data. Static fields such as
 * anchorPoints, scripts, keyframes and collected2 outlive a single load.
 */
public final class GameEngine {

    public static Graphics graphics;
    private PetScreen canvas;
    private boolean paused;
    private boolean dirty;
    public static int frame;
    public static int bonus;
    public static int lives;
    public static int screenWidth;
    public static int screenHeight;
    public static GameEngine instance;
    public boolean active;
    private boolean finished = false;
    public String[] labels;
    public static short[] activeScripts = new short[4];
    public static short[][] scripts;
    public int selectedIndex = -1;
    public static byte[] tileData;
    public static int[] highlightColors;
    public static short[] anchorPoints;
    public static short[] boundsMax;
    public int cursorX2;
    public static int combo = 0;
    public static byte[] statDeltas;
    public static short[] eventList = new short[64];
    public Sprite auxSprite;
    public Sprite rightSprite;
    public static short defaultSpriteId;
    private static int lastBgIndex = -1;
    public static int phase;
    public static int mode = 0;
    public static int difficulty2;
    public static int depth;
    public static int frames;
    public static int horizonLimit = 585;
    public static int state = -1;
    public static int mode2;
    public static boolean levelComplete = false;
    public Sprite backdrop;
    public Sprite hero;
    public Sprite enemy;
    public Sprite base;
    public static Sprite activeSprite;
    public TileMap camera;
    private SpatialItem[] effects;
    private int[] collisionBlocks;
    public static short[] collected2;
    public static int collectedCount;
    public static int[] eventWords;
    public static int eventCount;
    private Sprite[] buttons;
    private Sprite[] backgroundSprites;
    private Sprite[] centerSprites;
    public static int[] keyframes;
    public static int keyframeIndex;
    private Sprite[] bubbles;
    private boolean animated;
    public static byte framesPerStep;
    private int cameraX;
    private int cameraY;
    private int catXFixed;
    private int fixedY;
    private int companionPixelX;
    private int companionPixelY;
    public SpatialItem hudLeft;
    public SpatialItem hudBottom;
    public Sprite arrowSprite;
    public short chunkCount;
    public int baseX;
    public int[] coordBuffer = null;
    public short pathLength;
    public short chargeLevel;
    public Sprite[] choiceSprites;
    public Sprite alertSprite;
    public byte[] levelParams;
    public byte[] commands;
    public int dialogIndex;
    public byte colorIndex;
    public Sprite hudSprite;
    private short[] levelWeights;
    private Sprite hudSprite2;
    public int speedDivisor;

    public final void load() {
        // Any exception, including a missing resource or an index past an array end, stops the
        // load with no report. Fields set before that point keep their new values.
        try {
            // Five calls of 20 each take the progress to 100.
            this.canvas.addLoadProgress(20);
            SoundPlayer.stopAll();
            this.buttons = null;
            this.backgroundSprites = null;
            PetScreen.lastCheat = -1;
            // Set before the repaint so code reached from it sees this engine.
            GameEngine.instance = this;
            ((MainCanvas) this.canvas).repaintScreen();
            // Allocated once and kept across loads. Each entry gets two shorts, and boundsMax is
            // seeded with the itemSpeed/itemHeight pair of baseFrame.
            if (GameEngine.anchorPoints == null) {
                GameEngine.anchorPoints = new short[this.canvas.entryCount * 2];
                GameEngine.boundsMax = new short[this.canvas.entryCount * 2];
                GameEngine.boundsMax[this.canvas.baseFrame * 2] = this.canvas.itemSpeed;
                GameEngine.boundsMax[this.canvas.baseFrame * 2 + 1] = this.canvas.itemHeight;
            }
            if (GameEngine.scripts == null) {
                final Class owner = this.getClass();
                String path = "/scpt";
                // resources live under the "/d" folder
                final String resource = path = new StringBuffer(path.startsWith("/") ? "/d" : "/d/").append(path).toString();
                System.out.println(path);
                final DataInputStream stream = new DataInputStream(owner.getResourceAsStream(resource));
                this.readScripts(stream);
                stream.close();
            }
            this.animated = true;
            final Class owner = this.getClass();
            // The level number selects the file. For example, level 3 reads "/d/l3".
            final String resource = new StringBuffer().append("/l").append(MainCanvas.pendingCount).toString();
            final String levelPath = new StringBuffer(resource.startsWith("/") ? "/d" : "/d/").append(resource).toString();
            System.out.println(levelPath);
            final DataInputStream stream;
            final short startX = (stream = new DataInputStream(owner.getResourceAsStream(levelPath))).readShort();
            final short startY = stream.readShort();
            // anchorPoints holds an x,y pair per level number. For example, level 3 uses slots 6
            // and 7.
            final int slot = MainCanvas.pendingCount * 2;
            // The file start position is used only while the slot is still 0. A position stored by
            // an earlier load of the same level is kept, and a stored x of 0 counts as unset.
            if (GameEngine.anchorPoints[slot] == 0) {
                GameEngine.anchorPoints[slot] = startX;
                GameEngine.anchorPoints[slot + 1] = startY;
            }
            final int itemOffset = this.canvas.itemOffsetX;
            // When several slots match, the last one wins. When none match, combo keeps its
            // previous value.
            for (int idx = 0; idx < 4; ++idx) {
                if (itemOffset == this.canvas.slotIds[idx]) {
                    GameEngine.combo = idx;
                }
            }
            if (GameEngine.statDeltas == null) {
                GameEngine.statDeltas = new byte[12];
            }
            final short deltaCount = stream.readShort();
            // More than 12 deltas runs past statDeltas and ends the load.
            for (int idx = 0; idx < deltaCount; ++idx) {
                GameEngine.statDeltas[idx] = (byte)(stream.readByte() & 0xFF);
            }
            final short commandCount = stream.readShort();
            for (int idx = 0; idx < GameEngine.eventList.length; ++idx) {
                GameEngine.eventList[idx] = 0;
            }
            byte extraByte = 0;
            // eventList holds up to three sections, each a count followed by that many shorts.
            // Commands 2 and 3 find their start from the counts already written, so the file must
            // list sections in order 1, 2, 3.
            for (int cmdIdx = 0; cmdIdx < commandCount; ++cmdIdx) {
                switch (stream.readByte()) {
                    case 1: {
                        final short count;
                        // A count of 0 or less leaves the whole list zeroed, including the section
                        // count at index 0.
                        if ((count = stream.readShort()) > 0) {
                            GameEngine.eventList[0] = count;
                            for (int pos = 0; pos < count; ++pos) {
                                GameEngine.eventList[pos + 1] = stream.readShort();
                            }
                        }
                        break;
                    }
                    case 2: {
                        final short count = stream.readShort();
                        // The second section begins right after the first: its count goes to index
                        // eventList[0] + 1 and its entries follow. This only lines up if the
                        // command 1 section came earlier in the stream; otherwise eventList[0] is
                        // 0 and the section starts at index 1.
                        final int start = GameEngine.eventList[0] + 1;
                        GameEngine.eventList[start] = count;
                        for (int pos = start; pos < start + count; ++pos) {
                            GameEngine.eventList[pos + 1] = stream.readShort();
                        }
                        break;
                    }
                    case 3: {
                        final short count = stream.readShort();
                        // The third section starts after the first two sections and their counts.
                        // For example, with 3 entries in section one (indices 1..3) and 2 in
                        // section two (count at 4, entries 5..6), this count goes to index 7.
                        // Everything must fit in the 64 shorts.
                        final int start = GameEngine.eventList[0] + 1 + GameEngine.eventList[GameEngine.eventList[0] + 1] + 1;
                        GameEngine.eventList[start] = count;
                        for (int pos = start; pos < start + count; ++pos) {
                            GameEngine.eventList[pos + 1] = stream.readShort();
                        }
                        break;
                    }
                    case 4: {
                        // Kept until the background image is loaded, where it is passed to
                        // loadImages.
                        extraByte = stream.readByte();
                        break;
                    }
                    default:
                        break;
                }
            }
            this.canvas.addLoadProgress(20);
            // a negative map index is read later, together with the collision data
            int mapIndex = -1;
            GameEngine.phase = stream.readByte();
            // These slots are cleared on every load and refilled only in phase 10, so other phases
            // never show the kitchen images.
            GMIDlet.images[11] = null;
            GMIDlet.images[12] = null;
            if (GameEngine.phase == 0) {
                GameEngine.state = -1;
                final int anchor = stream.readByte() & 0xFF;
                if (this.base == null) {
                    this.base = this.createSprite(anchor, true, 0);
                }
                stream.readShort();
                if (this.rightSprite == null) {
                    this.rightSprite = this.createSprite(PetScreen.gridHeight, true, -1);
                }
            }
            else if (GameEngine.phase == 6) {
                GameEngine.state = 0;
                final short choiceCount;
                final int[] spriteIds = new int[choiceCount = stream.readShort()];
                this.choiceSprites = new Sprite[choiceCount];
                for (int idx = 0; idx < choiceCount; ++idx) {
                    spriteIds[idx] = (stream.readByte() & 0xFF);
                }
                this.dialogIndex = (stream.readByte() & 0xFF);
                final int alertIndex = stream.readByte() & 0xFF;
                // Modes 0..3 are tier 0, 4..7 tier 1, and above 7 tier 2. The mode is then folded
                // into 0..3. For example, mode 9 gives tier 2 and mode 1. difficulty2 keeps the
                // unfolded value.
                int tier = (GameEngine.mode > 7) ? 2 : ((GameEngine.mode > 3) ? 1 : 0);
                GameEngine.difficulty2 = GameEngine.mode;
                GameEngine.mode -= tier * 4;
                // Without this override, mode 12 would fold to tier 2 and mode 4, which the switch
                // below ignores, leaving enemy unchanged.
                if (GameEngine.difficulty2 == 12) {
                    GameEngine.mode2 = 4;
                    tier = 0;
                    GameEngine.mode = 1;
                }
                switch (GameEngine.mode) {
                    case 0: {
                        this.enemy = null;
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        this.enemy = this.createSprite(this.canvas.slotIds[GameEngine.mode2], true, 0);
                        break;
                    }
                    default:
                        break;
                }
                for (int idx = 0; idx < choiceCount; ++idx) {
                    final Sprite sprite;
                    (sprite = this.createSprite(spriteIds[idx], true, -1)).variant = 0;
                    this.choiceSprites[idx] = sprite;
                }
                this.alertSprite = this.createSprite(alertIndex, false, -1);
                // only the command block of the current tier is kept, the others are skipped
                for (int idx = 0; idx < tier + 1; ++idx) {
                    this.commands = new byte[stream.readShort()];
                    stream.readFully(this.commands);
                }
                for (int idx = tier + 1; idx < 3; ++idx) {
                    stream.readFully(new byte[stream.readShort()]);
                }
                stream.readShort();
            }
            else if (GameEngine.phase == 7) {
                GameEngine.state = 0;
                this.colorIndex = stream.readByte();
                // Slot 0 holds the count and the weights follow. For example, 3 weights give [3,
                // w1, w2, w3].
                this.levelWeights = new short[stream.readShort() + 1];
                for (int idx = 1; idx < this.levelWeights.length; ++idx) {
                    this.levelWeights[idx] = stream.readShort();
                }
                this.levelWeights[0] = (short)(this.levelWeights.length - 1);
                final int anchor = stream.readByte() & 0xFF;
                this.hudSprite2 = this.createSprite(anchor, true, -1);
                // Both HUD sprites are separate sprites built from the same anchor.
                this.hudSprite = this.createSprite(anchor, true, -1);
                this.auxSprite = this.createSprite(stream.readByte() & 0xFF, true, -1);
                stream.readShort();
                switch (GameEngine.mode) {
                    case 0:
                    case 3:
                    case 4:
                    case 7: {
                        this.enemy = null;
                        break;
                    }
                    case 1: {
                        this.enemy = this.createSprite(this.canvas.slotIds[4], true, 0);
                        break;
                    }
                    case 2:
                    case 5:
                    case 6:
                    case 8: {
                        this.enemy = this.createSprite(this.canvas.slotIds[GameEngine.mode2], true, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (GameEngine.phase == 8) {
                GameEngine.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final short enemyX = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                final int cIndex = stream.readByte() & 0xFF;
                final short basePosX = stream.readShort();
                final short basePosY = stream.readShort();
                final int lastIdx = stream.readByte() & 0xFF;
                mapIndex = stream.readByte();
                final short coordCount = stream.readShort();
                // The buffer is allocated once and reused. Index 0 holds the count, so at most 63
                // coordinates fit.
                if (this.coordBuffer == null) {
                    this.coordBuffer = new int[64];
                }
                this.coordBuffer[0] = coordCount;
                for (int idx = 1; idx < coordCount + 1; ++idx) {
                    this.coordBuffer[idx] = stream.readShort();
                }
                stream.readShort();
                this.hudSprite = this.createSprite(hudIndex, true, -1);
                this.rightSprite = this.createSprite(cIndex, true, -1);
                this.auxSprite = this.createSprite(lastIdx, true, -1);
                (this.enemy = this.createSprite(this.canvas.slotIds[GameEngine.mode2], true, -1)).posX = enemyX;
                if (GameEngine.mode == 3) {
                    (this.base = this.createSprite(this.canvas.slotIds[4], true, -1)).posX = basePosX;
                    this.base.posY = basePosY;
                }
                this.animated = false;
            }
            else if (GameEngine.phase == 9) {
                GameEngine.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                final int cIndex = stream.readByte() & 0xFF;
                mapIndex = stream.readByte();
                final int lastIdx = stream.readByte() & 0xFF;
                final int shift = stream.readByte() & 0xFF;
                // Scales lastIdx by 1024/70 with integer division. For example, 35 gives 35840 /
                // 70 = 512.
                GameEngine.depth = (lastIdx << 10) / 70;
                // This equals depth / shift + 1, rounded down. For example, depth 512 and shift 4
                // give 516 / 4 = 129. A shift of 0 throws and ends the load.
                this.speedDivisor = (GameEngine.depth + shift) / shift;
                stream.readShort();
                this.hudSprite = this.createSprite(hudIndex, true, -1);
                this.rightSprite = this.createSprite(hudIndex, true, -1);
                this.enemy = this.createSprite(cIndex, true, -1);
                if (PetScreen.paletteData != null) {
                    this.hero = this.createSprite(PetScreen.paletteData[GameEngine.combo], true, -1);
                }
                this.animated = false;
            }
            else if (GameEngine.phase == 10) {
                GameEngine.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                mapIndex = (stream.readByte() & 0xFF);
                final int lastIdx = stream.readByte() & 0xFF;
                GameEngine.depth = (lastIdx << 10) / 70;
                stream.readShort();
                if (PetScreen.paletteData != null) {
                    this.hero = this.createSprite(PetScreen.paletteData[GameEngine.combo], true, -1);
                }
                this.enemy = this.createSprite(hudIndex, true, -1, false);
                this.animated = false;
            }
            else if (GameEngine.phase == 11) {
                GameEngine.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                mapIndex = (stream.readByte() & 0xFF);
                this.levelParams = PetScreen.readByteArray(stream);
                stream.readShort();
                this.enemy = this.createSprite(this.canvas.startTimer, true, -1);
                this.hudSprite = this.createSprite(hudIndex, true, -1);
                this.animated = false;
            }
            else if (GameEngine.phase == 12) {
                GameEngine.state = 0;
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                this.baseX = this.cameraX;
                final short pathCount = stream.readShort();
                if (this.coordBuffer == null) {
                    this.coordBuffer = new int[64];
                }
                this.pathLength = pathCount;
                for (int idx = 0; idx < pathCount; ++idx) {
                    // Unlike phase 8, there is no count at index 0: the path starts at index 0 and
                    // its length is kept in pathLength.
                    this.coordBuffer[idx] = (stream.readByte() & 0xFF);
                }
                mapIndex = (stream.readByte() & 0xFF);
                stream.readShort();
                this.enemy = this.createSprite(this.canvas.slotIds[GameEngine.mode2], true, 0);
                this.animated = false;
            }
            else if (GameEngine.phase == 13) {
                GameEngine.state = 0;
                this.pathLength = (this.chargeLevel = 999);
                this.cameraX = stream.readShort();
                this.cameraY = stream.readShort();
                final int hudIndex = stream.readByte() & 0xFF;
                final int cIndex = stream.readByte() & 0xFF;
                mapIndex = (stream.readByte() & 0xFF);
                GameEngine.frames = (stream.readByte() & 0xFF);
                this.alertSprite = this.createSprite(hudIndex, false, -1);
                this.base = this.createSprite(cIndex, true, -1);
                this.enemy = this.createSprite(this.canvas.slotIds[GameEngine.mode2], true, 0);
                this.animated = false;
            }
            if (GameEngine.keyframes == null) {
                GameEngine.keyframes = new int[256];
                GameEngine.keyframeIndex = 0;
            }
            final Vector vector = new Vector<Object>();
            final short buttonCount = stream.readShort();
            this.buttons = new Sprite[buttonCount];
            int activeCount = 0;
            // sprites with flags 0 belong to every item, the others only to item (flags - 1)
            final int itemFlag = PetScreen.currentItem + 1;
            for (int idx = 0; idx < this.buttons.length; ++idx) {
                (this.buttons[idx] = new Sprite()).readProperties(stream);
                this.buttons[idx].running = true;
                this.buttons[idx].posX = this.buttons[idx].anchorX;
                this.buttons[idx].posY = this.buttons[idx].anchorY;
                boolean centered = false;
                // A flag of 100 or more marks a centered sprite. Taking 100 off leaves the item
                // flag.
                if (this.buttons[idx].flags >= 100) {
                    this.buttons[idx].flags -= 100;
                    centered = true;
                }
                if (this.buttons[idx].flags == 0 || this.buttons[idx].flags == itemFlag) {
                    // scale records the index in the file. Later compaction changes the array
                    // position but not scale.
                    this.buttons[idx].scale = idx;
                    if (this.buttons[idx].lifetime > -1) {
                        // lifetime moves into forcedOrientation, and -1 then marks it as used.
                        this.buttons[idx].forcedOrientation = this.buttons[idx].lifetime;
                        this.buttons[idx].lifetime = -1;
                    }
                    Sprite.acquire(this.buttons[idx].spriteIndex);
                    if (this.buttons[idx].animId >= 0) {
                        this.buttons[idx].setAnimation(this.buttons[idx].animId);
                    }
                    if (centered) {
                        vector.addElement(this.buttons[idx]);
                    }
                    ++activeCount;
                }
                else {
                    this.buttons[idx] = null;
                }
            }
            if (buttonCount != activeCount) {
                // Rejected buttons were set to null above, so the array is shrunk to the kept
                // ones, in their original order.
                this.buttons = this.compactSprites(this.buttons, activeCount);
            }
            for (int idx = 0; idx < this.buttons.length; ++idx) {
                this.applySlot(this.buttons[idx], idx, 0);
            }
            // placeholder for background sprites that do not belong to the current item
            final Sprite placeholder;
            (placeholder = new Sprite()).posX = 10000;
            placeholder.posY = 10000;
            this.backgroundSprites = new Sprite[stream.readShort()];
            for (int idx = 0; idx < this.backgroundSprites.length; ++idx) {
                final Sprite sprite;
                (sprite = new Sprite()).readProperties(stream);
                sprite.running = true;
                sprite.posX = sprite.anchorX;
                sprite.posY = sprite.anchorY;
                boolean centered = false;
                if (sprite.flags >= 100) {
                    sprite.flags -= 100;
                    centered = true;
                }
                if (sprite.flags == 0 || sprite.flags == itemFlag) {
                    sprite.scale = idx;
                    if (sprite.lifetime > -1) {
                        sprite.forcedOrientation = sprite.lifetime;
                        sprite.lifetime = -1;
                    }
                    Sprite.acquire(sprite.spriteIndex);
                    if (sprite.animId >= 0) {
                        sprite.setAnimation(sprite.animId);
                    }
                    this.backgroundSprites[idx] = sprite;
                    if (centered) {
                        vector.addElement(sprite);
                    }
                }
                else {
                    // Unlike buttons, this array is not compacted, so every index keeps its file
                    // position. One shared placeholder fills all rejected slots.
                    this.backgroundSprites[idx] = placeholder;
                }
            }
            // Centered sprites from both lists are collected here, buttons first and then
            // background sprites, each in file order.
            this.centerSprites = new Sprite[vector.size()];
            for (int idx = 0; idx < this.centerSprites.length; ++idx) {
                this.centerSprites[idx] = (Sprite)vector.elementAt(idx);
            }
            for (int idx = 0; idx < this.backgroundSprites.length; ++idx) {
                this.applySlot(this.backgroundSprites[idx], idx, 1);
            }
            if (this.bubbles == null) {
                this.bubbles = new Sprite[this.canvas.currentFrames.length];
                for (int idx = 0; idx < this.bubbles.length; ++idx) {
                    this.bubbles[idx] = this.createSprite(this.canvas.currentFrames[idx], true, -1);
                    this.bubbles[idx].variant = 0;
                }
            }
            // This runs for phases that leave mapIndex at -1 (0, 6 and 7) and for phases 8 and 9
            // if their signed byte is negative. Phases 10 to 13 mask the byte, so they never reach
            // here.
            if (mapIndex < 0) {
                mapIndex = stream.readByte();
                final short blockCount = stream.readShort();
                this.collisionBlocks = new int[blockCount * 2];
                for (int idx = 0; idx < blockCount; ++idx) {
                    this.collisionBlocks[idx * 2] = stream.readInt();
                    final int low = stream.readShort() & 0xFFFF;
                    final int high = stream.readByte() & 0xFF;
                    // The second word packs a 16-bit short and an 8-bit byte into 24 bits. For
                    // example, low 0x1234 and high 0x05 give 0x051234.
                    this.collisionBlocks[idx * 2 + 1] = (low | high << 16);
                    // bits 12..14 name the item the block belongs to, 7 means every item
                    final int owningItem;
                    if ((owningItem = (low >> 12 & 0x7)) != PetScreen.currentItem && owningItem != 7) {
                        this.collisionBlocks[idx * 2] = -1;
                        this.collisionBlocks[idx * 2 + 1] = 0;
                    }
                }
                if (GameEngine.collected2 == null) {
                    GameEngine.collected2 = new short[256];
                    GameEngine.collectedCount = 0;
                }
                for (int idx = 0; idx < GameEngine.collectedCount; ++idx) {
                    final short entry;
                    // A collected entry has the level number in bits 8..11 and the block index in
                    // bits 0..7. For example, 0x305 clears block 5 of level 3, at slots 10 and 11.
                    // A level number above 15 never matches.
                    if (((entry = GameEngine.collected2[idx]) & 0xF00) >> 8 == MainCanvas.pendingCount) {
                        final int blockSlot = (entry & 0xFF) * 2;
                        this.collisionBlocks[blockSlot] = -1;
                        this.collisionBlocks[blockSlot + 1] = 0;
                    }
                }
                for (int idx = 0; idx < GameEngine.eventCount; ++idx) {
                    final int word;
                    // Only words whose bits 24..27 equal the current level number are applied.
                    // Bits 0..11 and 12..23 are passed as the two numbers, and bit 28 as the flag.
                    if (((word = GameEngine.eventWords[idx]) >> 24 & 0xF) == MainCanvas.pendingCount) {
                        this.setTriggered(word & 0xFFF, (word & 0xFFF000) >> 12, (word & 0x10000000) != 0x0);
                    }
                }
                SpatialItem.initPool(stream.readShort());
                final short itemCount = stream.readShort();
                this.effects = null;
                // Both references are dropped before the yield, so the old items are no longer
                // reachable while the new set is read. Afterwards both names refer to the same
                // array.
                SpatialItem.registry = null;
                Thread.yield();
                this.effects = new SpatialItem[itemCount];
                SpatialItem.registry = this.effects;
                for (int idx = 0; idx < itemCount; ++idx) {
                    final SpatialItem item;
                    (item = new SpatialItem()).readFrom(stream);
                    this.effects[idx] = item;
                }
            }
            stream.close();
            // Phases that did not create a hero get the default from itemOffsetX.
            if (this.hero == null) {
                (this.hero = this.createSprite(itemOffset, true, 0)).maskIndex = 0;
            }
            if (this.backdrop == null && GameEngine.phase == 0) {
                this.backdrop = this.createSprite(this.canvas.itemOffsetY, true, 0);
            }
            if (this.auxSprite == null && GameEngine.phase == 0) {
                (this.auxSprite = this.createSprite(GameEngine.defaultSpriteId, true, -1)).posX = 0;
                this.auxSprite.posY = 0;
                this.auxSprite.variant = 0;
            }
            if (this.arrowSprite == null) {
                this.arrowSprite = this.createSprite(PetScreen.gridWidth, true, 2);
            }
            this.canvas.addLoadProgress(20);
            if (GameEngine.activeSprite == null) {
                GameEngine.activeSprite = this.createSprite(PetScreen.maxLevel, true, -1);
            }
            Sprite.refreshImages();
            if (GameEngine.phase == 10) {
                final Class kitchenOwner = this.getClass();
                final String kitchenName = "/kitchen";
                final String kitchenPath = new StringBuffer(kitchenName.startsWith("/") ? "/d" : "/d/").append(kitchenName).toString();
                System.out.println(kitchenPath);
                final DataInputStream kitchenStream = new DataInputStream(kitchenOwner.getResourceAsStream(kitchenPath));
                GMIDlet.images[11] = GMIDlet.loadImage(kitchenStream, -1);
                kitchenStream.close();
                final Class frontOwner = this.getClass();
                final String frontName = "/kitchenf";
                final String frontPath = new StringBuffer(frontName.startsWith("/") ? "/d" : "/d/").append(frontName).toString();
                System.out.println(frontPath);
                final DataInputStream frontStream = new DataInputStream(frontOwner.getResourceAsStream(frontPath));
                GMIDlet.images[12] = GMIDlet.loadImage(frontStream, -1);
                frontStream.close();
            }
            GameEngine.lives = 33;
            GameEngine.screenWidth = MainCanvas.screenWidth;
            // 33 and 22 rows are reserved outside the map view. For example, a height of 320
            // leaves 265.
            GameEngine.screenHeight = MainCanvas.screenHeight - GameEngine.lives - 22;
            this.catXFixed = (this.hero.posX = GameEngine.anchorPoints[MainCanvas.pendingCount * 2]);
            this.fixedY = (this.hero.posY = GameEngine.anchorPoints[MainCanvas.pendingCount * 2 + 1]);
            // Positions become 8-bit fixed point. For example, x 100 becomes 25600.
            this.catXFixed <<= 8;
            this.fixedY <<= 8;
            // backdrop exists only in phase 0, so the companion position is set only then.
            if (GameEngine.phase == 0) {
                this.companionPixelX = (this.backdrop.posX = GameEngine.boundsMax[MainCanvas.pendingCount * 2]);
                this.companionPixelY = (this.backdrop.posY = GameEngine.boundsMax[MainCanvas.pendingCount * 2 + 1]);
                this.companionPixelX <<= 8;
                this.companionPixelY <<= 8;
            }
            this.canvas.addLoadProgress(20);
            final Class mapOwner = this.getClass();
            final String mapName = new StringBuffer().append("/b").append(mapIndex).toString();
            final String mapPath = new StringBuffer(mapName.startsWith("/") ? "/d" : "/d/").append(mapName).toString();
            System.out.println(mapPath);
            final DataInputStream mapStream = new DataInputStream(mapOwner.getResourceAsStream(mapPath));
            this.camera = new TileMap(GameEngine.screenWidth, GameEngine.screenHeight);
            this.camera.load(mapStream);
            mapStream.close();
            int layerCount = 1;
            // Only phase 6 uses three layers.
            if (GameEngine.phase == 6) {
                layerCount = 3;
            }
            this.camera.ensureBuffer(GameEngine.screenWidth, GameEngine.screenHeight);
            this.camera.setBounds(0, 0, layerCount, 1);
            this.canvas.addLoadProgress(20);
            PetScreen.loading = false;
            // lastBgIndex is static, so the background image is reloaded only when the map names a
            // different background than the previous load.
            if (this.camera.version != GameEngine.lastBgIndex) {
                GameEngine.lastBgIndex = this.camera.version;
                GMIDlet.images[4] = null;
                GMIDlet.imageFlags[4] = 0;
                final Class bgOwner = this.getClass();
                final String bgName = new StringBuffer().append("/bg").append(GameEngine.lastBgIndex).toString();
                final String bgPath = new StringBuffer(bgName.startsWith("/") ? "/d" : "/d/").append(bgName).toString();
                System.out.println(bgPath);
                final DataInputStream bgStream;
                GMIDlet.loadImages(bgStream = new DataInputStream(bgOwner.getResourceAsStream(bgPath)), GMIDlet.images, GMIDlet.imageFlags, 4, extraByte, false);
                bgStream.close();
            }
            TileMap.tileset = GMIDlet.images[4];
            // For example, a 256-pixel-wide tileset with 16-pixel tiles gives 16 tiles per row.
            TileMap.tilesPerRow = TileMap.tileset.getWidth() / TileMap.tileSize;
            this.reset();
            GameEngine.frame = 0;
            this.active = false;
        }
        catch (Throwable t) {
        }
    }

    /**
     * Copies the non-null entries in order into an array of size count. count must equal the
     * number of non-null entries: more throws, and fewer leaves trailing nulls.
     */
    private Sprite[] compactSprites(final Sprite[] sprites, final int count) {
        final Sprite[] result = new Sprite[count];
        int outIndex = 0;
        final int length = sprites.length;
        for (int idx = 0; idx < length; ++idx) {
            if (sprites[idx] != null) {
                result[outIndex++] = sprites[idx];
            }
        }
        return result;
    }

    private void readScripts(final DataInputStream stream) throws IOException {
        GameEngine.scripts = new short[stream.readShort()][];
        for (int i = 0; i < GameEngine.scripts.length; ++i) {
            // the first five entries are a header filled at run time
            final short[] script = new short[stream.readShort() / 2 + 5];
            for (int idx = 5; idx < script.length; ++idx) {
                script[idx] = stream.readShort();
            }
            GameEngine.scripts[i] = script;
        }
    }
}
