/*
 * Runs one cannon-battle level. startLevel resets tuning and counters, then loadLevel reads a
 * level stream of hull column heights, placement records and trigger links, builds the tile map
 * through renderShipMask and spawns the anchor, hull, gun and reticle entities. Each frame,
 * updateGame scrolls the anchor, turns key bits into hull rotation or shells, and steps each
 * entity's state by type. handleEvent maps a new animation number to timers, flags and a display
 * sequence, and resolveCollision spends a player shell's power on whatever it touches. paint draws
 * the map, cannon overlays, hull shading, entities and HUD, and updateEnding calls
 * GameLoop.handleInput once gameState leaves 0. All state is static and shared: spriteSlots,
 * tileOccupancy, tileCooldown and tileSlotMap form a slot graph in which resolving one entity
 * counts down the gate of others, and levelReady, set only at the end of a successful loadLevel,
 * must be true before updateGame or paint do anything.
 */
package game4;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class CannonBattle {
    /**
     * Percent chance handed to maybeDropPickup when a target dies. startLevel puts it back to 40,
     * and mode 3 lowers it by 8 per tier, floored at 0.
     */
    public static int maxShots = 0x28;
    /**
     * Copy of the last frame's foundTarget. It is true while a subType 0 marker holds the anchor
     * still, and in that case type 115 bombs in anim 2 are not removed for going off-screen.
     */
    public static boolean targetFound = false;
    /**
     * Values that grow per tier in mode 3. shotPower is taken from the gun when a bomb reaches the
     * bottom, shotSpread when a falling anim 4 shell does, and shotStep when an aimed type 107
     * shot hits the gun box. viewWidth is the downward speed spawnExplosion gives its falling
     * shell.
     */
    public static int shotPower = 3, shotSpread = 2, shotStep = 1, viewWidth = 384;
    /**
     * Speed, in 8-bit fixed-point units per frame, that aimAtTarget scales each aimed type 107
     * shot to; 1280 is 5 pixels per frame, and each mode 3 tier adds 640.
     */
    public static int scrollLimit = 1280;
    /**
     * scrollAnchor is the moving frame that the hull, gun and craters hang from. viewSprite is the
     * parent of every placed level entity, so its vertical bob moves them all at once.
     */
    private static Entity scrollAnchor, hullSprite, viewSprite, gunSprite;
    /**
     * Flags from the previous frame's entity pass. enemyNearby is set by any type 100, 118, 119 or
     * 122 in anim 2 or 3, and bossNearby by any live type 107 shot. Prompt markers of subType 9
     * and 10 wait for the first, and subType 11 waits for the second.
     */
    private static boolean enemyNearby = false, bossNearby = false;
    /**
     * Degrees the hull turns per frame while a rotate bit is held. It is 4 whenever no key is down
     * and grows by one per held frame up to 8, so a long hold turns faster.
     */
    private static int steerStep = 4;
    public static Entity exitSprite;

    /**
     * spawnDelayBase sets the rest of type 105 and 114 turrets between volleys, a random part plus
     * half of it (42). horizonY is their aiming time after entering anim 1.
     */
    public static int spawnDelayBase = 0x55, horizonY = 0x22;
    /**
     * Timers handleEvent gives type 105 and 114 turrets on entering anim 3 and anim 5.
     */
    public static int fireDelay = 25, reloadDelay = 0x11;
    /**
     * Type 121 tank timers: loadingStepA for anim 0, loadingStepB for anim 1, rechargeDelay
     * between its two shots and retreatDelay for anim 3. tankMode is its starting health.
     */
    public static int loadingStepA = 32, loadingStepB = 0x22, rechargeDelay = 0xa, retreatDelay = 0x11, tankMode = 4;
    /**
     * Motion for type 115 bombs. After landing they sink at about fallSpeed and swing sideways at
     * riseSpeed, reversing roughly every shortTimer frames. riseSpeed also pushes touching type
     * 122 cannons apart.
     */
    public static int fallSpeed = 0x80, riseSpeed = 256, shortTimer = 32;
    /**
     * Three x,y pairs, indexed by a type 119 cannon's direction 0 to 2, giving each of its three
     * explosion offsets. 2048 is 8 pixels, so the pairs are up 8, right and down 8, and left and
     * down 8.
     */
    public static final int[] cannonOffsets = new int[] {0, -2048, 2048, 2048, -2048, 2048};
    /**
     * Timers handleEvent sets for cannons entering anim 4 (gapWidthA) and anim 1 (gapWidthB).
     */
    public static int gapWidthA = 40, gapWidthB = 40;

    /**
     * Shell speed scale: a direction component from the sine table is multiplied by 4096 and
     * shifted right 8 bits, which is the same as multiplying it by 16.
     */
    public static int zoomFactor = 4096;

    /**
     * Set at the end of loadLevel and cleared only when startLevel catches an exception.
     * updateGame and paint return at once while it is false.
     */
    public static boolean levelReady = false;
    /**
     * 0 while playing, 1 once the gun's health runs out (the sinking ending) and 2 after a subType
     * 2 marker is passed. isClearToAct lets slot entities act only in states 0 and 1.
     */
    public static byte gameState = 0;
    /**
     * burstLeft holds the active pickup mode (2 spread, 3 power) and burstCount the shots left in
     * it. maxAmmo is the gun's full health, which is kept in gunSprite.variant.
     */
    public static int frameCounter = 0, burstLeft = 0, burstCount = 0, maxAmmo = 0xa, shipLength = 0;
    /**
     * One byte per hull column, read from the level. Bits 0 to 2 are its height, bits 3 and 4 pick
     * alternative glyphs, and bits 5 to 7 select a top decoration in renderShipMask. paint reads
     * the heights again for shading.
     */
    public static byte[] shipColumns = new byte[128];
    /**
     * Pixel-aligned world y of the deck base, set in loadLevel. Bombs bounce at it, placed
     * entities are offset by it and paint fills the ground below it.
     */
    public static int groundY = 0;

    /**
     * While focusedTarget holds a prompt marker (subType 8 to 11), most entities freeze unless
     * controlOverride is true. controlOverride turns true when the player presses the key that
     * prompt accepts. pendingMessageId is the text id paint shows while it is non-zero.
     */
    public static boolean controlOverride = false;
    public static Entity focusedTarget = null;
    public static int pendingMessageId = 0;

    /**
     * blockTurnRight, blockTurnBoth, blockDropLeft, blockDropRight and blockFireLeft each disable
     * one key bit in updateGame. lockLeftFire, lockRightFire, lockBurst, blockFireMid and
     * blockFireRight mark a key bit whose press answers the current prompt. A prompt marker sets
     * them, and they are all cleared together once it is answered.
     */
    public static boolean blockTurnRight = false, blockTurnBoth = false, blockDropLeft = false, blockDropRight = false, blockFireLeft = false, blockFireMid = false, blockFireRight = false, lockLeftFire = false, lockRightFire = false, lockBurst = false;
    /**
     * Cleared by the first damagePlayer call and saved as RoundState.finished.
     */
    private static boolean playerAlive = true;
    /**
     * Round counters copied out by saveStats. enemiesKilled counts enemies placed by loadLevel,
     * hardTargetsKilled counts subType 4 pickups placed by createSprite, and consecutiveHits is
     * the streak behind the power shot and the HUD shield bar.
     */
    private static int scoreBase = 0, hitCount = 0, enemiesKilled = 0, attemptCount = 0, pressCount = 0, kills = 0, hardTargetsKilled = 0, consecutiveHits = 0;
    /**
     * startLevel sets levelStartTime and passing the finish marker sets endTime; saveStats stores
     * their difference.
     */
    public static long levelStartTime = 0L, endTime = 0L;
    /**
     * Type 98 entity that is also the list position after which shells, bombs and explosion shells
     * are inserted.
     */
    public static Entity reticleSprite = null;
    /**
     * Slots are numbered in entity-record order, up to 100, and an entity's timestamp holds its
     * slot. spriteSlots keeps the entity placed in each slot, or null when the record made none.
     * tileSlotMap keeps ten link entries per slot naming the slots it gates, with 127 meaning
     * empty. tileOccupancy counts a slot's unresolved sources, and tileCooldown counts the further
     * checks the slot waits once that count reaches 0.
     */
    public static final Entity[] spriteSlots = new Entity[100];
    public static final byte[] tileSlotMap = new byte[1000];
    public static final byte[] tileOccupancy = new byte[100];
    public static final byte[] tileCooldown = new byte[100];
    /**
     * Multiplier for the two cooldown bits of each trigger, so a cooldown is 0, 17, 34 or 51
     * checks.
     */
    public static int cooldownScale = 17;
    /**
     * Deck spots recorded by loadLevel for bonus spawns, with room for 10 x,y pairs.
     * placeBonusAhead moves type 105 and 121 entities to one of them near the anchor.
     */
    public static boolean[] bonusSpawned = new boolean[10];
    public static int[] bonusSpawnPos = new int[20];
    public static int bonusSpawnCount = 0;

    /**
     * Toggled by GameCanvas.skipLevelCheat in updateGame. While it is true, every cannon of type
     * 100, 118, 119 and 122 is forced into anim 6 (destroyed) each frame.
     */
    private static boolean sceneInitialized = false;

    /**
     * The glyph tables below are indexed by outline_type in renderShipMask: 0 when the left
     * neighbour column is lower, 2 when the right one is, and 1 otherwise.
     */
    private static final byte[] tailGlyphs = new byte[] {93, 92};

    private static final byte[] leftCapGlyphs = new byte[] {11, 15, 19}, rightCapGlyphs = new byte[] {17, 18, 20}, bodyGlyphs = new byte[] {13, 14, 16};

    private static final byte[] edgeGlyphs = new byte[] {9, 10, 12}, innerGlyphs = new byte[] {6, 7, 8}, outerGlyphs = new byte[] {3, 4, 5};

    /**
     * The first six are drawn down the map column after a hull section's last column, and the
     * seventh fills the rows beneath them.
     */
    private static final byte[] shipTrailGlyphs = new byte[] {74, 75, 76, 77, 78, 73, 96};

    /**
     * Seven columns by ten rows, stored row by row, that renderShipMask copies in front of each
     * hull section. loadSfx is its only writer, so it must run before loadLevel.
     */
    private static final byte[] maskBuffer = new byte[70];

    /**
     * Reset by startLevel and grown by 128 each frame of the sinking ending.
     */
    public static int cameraDrift = 0;

    /**
     * Clears the round counters and marks the player undamaged; startLevel runs it before each
     * level.
     */
    private static final void resetStats() {
        playerAlive = true;
        scoreBase = hitCount = enemiesKilled = attemptCount = kills = hardTargetsKilled = pressCount = consecutiveHits = 0;
    }

    /**
     * Copies the counters to RoundState for after the level. The pairing is by position in this
     * method, not by name: scoreBase is stored in lives and attemptCount in correct. elapsedTime
     * is the level's duration in milliseconds, cast to int.
     */
    private static final void saveStats() {
        RoundState.finished = playerAlive;
        RoundState.targetCount = enemiesKilled;
        RoundState.currentCount = hitCount;
        RoundState.lives = scoreBase;
        RoundState.bonusCount = kills;
        RoundState.bonusTotal = hardTargetsKilled;
        RoundState.attempts = pressCount;
        RoundState.correct = attemptCount;
        RoundState.elapsedTime = (int)(endTime - levelStartTime);
    }

    /**
     * Each hit clears playerAlive and takes amount from the gun's health. updateGame starts the
     * sinking ending once that health is 0 or less; for example, health 10 and shotPower 3 give −2
     * after four bomb hits.
     */
    private static final void damagePlayer(int amount) {
        playerAlive = false;
        gunSprite.variant -= amount;
    }

    /**
     * Counts a kill by adding to hits, attempts, score and the streak. addMissScore does the same
     * except hitCount, so non-lethal hits also grow the streak toward a power shot.
     */
    private static final void addHitScore(int points) {
        hitCount++;
        attemptCount++;
        scoreBase += points;
        consecutiveHits++;
    }

    private static final void addMissScore(int points) {
        consecutiveHits++;
        attemptCount++;
        scoreBase += points;
    }

    /**
     * Adds delta to every slot linked from entity's slot. It is called with −1 when an entity is
     * destroyed or passed, so the slots waiting on it count down. Example: a trigger needing 2 of
     * sources 3 and 5 starts tileOccupancy at 2; resolving slot 3 leaves 1, and resolving slot 5
     * brings it to 0.
     */
    public static final void shiftTileOccupancy(Entity entity, int delta) {
        int slot = entity.timestamp;

        for (int j = 0; j < 10; j++) {
            byte linked;
            if ((linked = tileSlotMap[slot * 10 + j]) != 127)
                tileOccupancy[linked] += (byte)delta;
        }
    }

    /**
     * Gate for slot entities. It returns false outside gameState 0 and 1 or while sources remain;
     * after that, each call spends one cooldown step and returns true only when none is left. The
     * cooldown counts calls, not frames, so a caller that short-circuits before calling pauses it.
     * Example: cooldown 17 gives 17 false results, then true.
     */
    public static final boolean isClearToAct(Entity entity) {
        if (gameState != 0 && gameState != 1)
            return false;

        if (tileOccupancy[entity.timestamp] > 0)
            return false;

        if (tileCooldown[entity.timestamp] <= 0)
            return true;

        tileCooldown[entity.timestamp]--;

        return false;
    }

    public static final void startLevel(int level) {
        sceneInitialized = false;

        try {
            cameraDrift = 0;

            // Loads image 58 into SpriteCache if it is not cached yet.
            if (SpriteCache.images[58] == null)
                SpriteCache.getImage(58);

            controlOverride = false;
            focusedTarget = null;
            pendingMessageId = 0;
            blockTurnRight = blockTurnBoth = blockDropLeft = blockDropRight = blockFireLeft = blockFireMid = blockFireRight = lockLeftFire = lockRightFire = lockBurst = false;
            // Tuning values are reset here, not kept from the last level, because mode 3 adds to
            // them below.
            maxShots = 0x28;
            shotPower = 3;
            shotSpread = 2;
            shotStep = 1;
            viewWidth = 384;
            scrollLimit = 1280;

            int levelOffset = level;

            // Mode 3 cycles ten level layouts and raises difficulty by tier. Example: level 23
            // gives layout 3 and tier 2, so maxShots 24, shotPower 5, shotSpread 4, shotStep 3,
            // viewWidth 768 and scrollLimit 2560. Level 0 loads layout 1 at tier 0.
            if (GameLoop.modeType == 3) {
                if (levelOffset < 1)
                    levelOffset = 1;

                levelOffset = 1 + (levelOffset - 1) % 10;

                int tier;

                maxShots -= 8 * (tier = (level - 1) / 10);

                if (maxShots < 0)
                    maxShots = 0;

                shotPower += tier;
                shotSpread += tier;
                shotStep += tier;
                viewWidth += tier * 192;

                scrollLimit += tier * 640;
            }

            // Progress values from 10 to 100 feed the loading display. Each step repaints through
            // flushScreen unless GameLoop.gameState is 3.
            GameLoop.loadProgress = 10;

            if (GameLoop.gameState != 3)
                GameCanvas.flushScreen();

            TileMapRenderer.fillColumns(0);
            resetStats();
            RoundState.reset();
            resetSprites();
            HudPanel.reset();
            burstLeft = burstCount = 0;
            // Opens the camera limits to ±65536 pixels (16777216 in 8-bit fixed point).
            Camera.setBounds(-16777216, -16777216, 16777216, 16777216);
            frameCounter = 0;
            // Drops any key held during loading so the first frame sees none.
            GameCanvas.keyState = 0;
            gameState = 0;
            levelStartTime = System.currentTimeMillis();

            loadLevel(levelOffset);

            GameLoop.loadProgress = 100;

            if (GameLoop.gameState != 3)
                GameCanvas.flushScreen();
        } catch (Exception exception) {
            exception.printStackTrace();
            GameLoop.nextState = 1;
            levelReady = false;
        }
    }

    /**
     * Builds the level. Slot arrays are cleared, base entities are spawned, and the stream is read
     * in a fixed order: header, ship columns, placement records, then triggers. The gun, hull and
     * reticle come next, then theme tile swaps and the viewport. levelReady is set only if every
     * step succeeds.
     */
    private static void loadLevel(int level) {
        sceneInitialized = false;
        bonusSpawnCount = 0;

        // 127 (Byte.MAX_VALUE) marks a free link entry; the trigger pass below fills the first
        // free one it finds.
        for (int index = 0; index < tileSlotMap.length; index++)
            tileSlotMap[index] = Byte.MAX_VALUE;

        // spriteSlots, tileOccupancy and tileCooldown all have length 100 and are cleared
        // together.
        for (int index = 0; index < spriteSlots.length; index++) {
            spriteSlots[index] = null;
            tileOccupancy[index] = 0;
            tileCooldown[index] = 0;
        }

        // Frees every entity from the previous level before the new ones are spawned.
        Entity.releaseAll();
        GameLoop.loadProgress = 20;

        if (GameLoop.gameState != 3)
            GameCanvas.flushScreen();

        // Type −1 entities have no box, and updateGame always counts them as on screen.
        viewSprite = Entity.spawn(-1, 0, 0);
        viewSprite.flags = 34;
        viewSprite.currentAnim = 0;

        // Starts at x −worldCenterX and 32 pixels (8192) above worldCenterY; the hull and gun hang
        // from it.
        scrollAnchor = Entity.spawn(-1, -GameCanvas.worldCenterX, 0 + GameCanvas.worldCenterY - 8192);
        scrollAnchor.flags = 34;
        scrollAnchor.currentAnim = 69;
        scrollAnchor.velX = 640;

        GameLoop.loadProgress = 30;

        if (GameLoop.gameState != 3)
            GameCanvas.flushScreen();

        int themeId;
        int baseY;

        try {
            DataInputStream stream = null;

            // A combined data file is seeked to the level's entry; otherwise each level has its
            // own file.
            if (GMIDlet.hasSb2Datafile)
                GameUtil.seekKey(stream = GameUtil.openResource("all.sb2"), level);
            else
                stream = GameUtil.openResource(level + ".sb2");

            // Without data the level never becomes ready: GameLoop.handleInput(1) is called and
            // loading stops.
            if (stream == null) {
                GameLoop.handleInput(1);

                return;
            }

            // Header bits 25 to 31 are the theme id (passed times 10), bits 16 to 23 the second
            // theme argument, and bit 24 picks gun type 91 over type 0.
            int header = stream.readInt();

            short length;
            shipLength = length = stream.readShort();

            "ship length: ".concat(String.valueOf(shipLength));
            stream.readFully(shipColumns, 0, shipLength);
            TileMapRenderer.setTheme((themeId = header >>> 25 & 0x7f) * 10, (header >> 16 & 255));
            // Seven map columns of lead-in sit before the hull and the rest after it. This matches
            // the +7 column offset used by renderShipMask and the placement records.
            TileMapRenderer.mapWidth = shipLength + 16;
            TileMapRenderer.mapHeight = 16;
            // Fills mapData column-major, with mapHeight entries per column.
            renderShipMask(length, shipColumns, TileMapRenderer.mapData, TileMapRenderer.mapHeight);
            GameLoop.loadProgress = 50;

            if (GameLoop.gameState != 3)
                GameCanvas.flushScreen();

            Camera.jumpTo(-GameCanvas.worldCenterX, 0);

            // Masking with −256 clears the eight fraction bits, so the deck base and the map top
            // fall on whole pixels. topY lies 16 tiles of 16 pixels above the deck base.
            baseY = scrollAnchor.posY - 0x5600 & -256;
            int topY = baseY - (16 * TileMapRenderer.mapHeight << 8) & -256;
            groundY = baseY;
            TileMapRenderer.cameraRow = TileMapRenderer.mapHeight - 10;
            TileMapRenderer.scrollX = -GameCanvas.worldCenterX + 28672;
            TileMapRenderer.cameraOffset = -topY - GameCanvas.worldCenterY;

            int recordCount = stream.readShort();

            byte deckLevel = 0;
            int column = 0;
            int slot = 0;

            // Each record either sets the deck level (255), skips columns (>= 224) or places tiles and entities.
            for (int record = 0; record < recordCount; record++) {
                /**
                 * Loading progress runs from 50 up to just under 100 across the records.
                 */
                GameLoop.loadProgress = 50 * record / recordCount + 50;

                if (GameLoop.gameState != 3)
                    GameCanvas.flushScreen();

                int code;

                /**
                 * A 255 code is followed by a signed deck level byte, which counts as a record,
                 * and resets the column to 0.
                 */
                if ((code = stream.readUnsignedByte()) == 255) {
                    deckLevel = stream.readByte();
                    column = 0;
                    record++;
                } else if (code >= 224) {
                    // Skip codes move on (code & 31) + 1 columns; for example, 0xE3 skips 4.
                    column += (code & 0x1f) + 1;
                } else {
                    // Codes below 128 are tiles: kind 0 to 3 comes from the top bits, bits 3 and 4
                    // give a repeat count so repeat + 1 tiles are placed, and bits 0 to 2 advance
                    // the column first. Codes 128 to 223 are entity kinds 4 to 15 taken from bits
                    // 3 to 6, with no repeat. Example: 0x93 advances 3 columns and places kind 6.
                    int kind = code >> 5;
                    int repeat = code >> 3 & 3;
                    column += code & 7;

                    if (kind >= 4) {
                        repeat = 0;
                        kind = (code - 128 >> 3) + 4;
                    }

                    for (int remaining = repeat; remaining >= 0; remaining--) {

                        // worldX is the column's left edge. worldY is relative to the deck base,
                        // one tile above the column's hull top, and tileIndex is that same cell in
                        // the map, shifted 7 columns right. cellKey packs the map row into bits 8
                        // to 15 and the map column into bits 0 to 7 for paint.
                        int worldX = column * 16 << 8;
                        int worldY = -(deckLevel + (shipColumns[column] & 7) + 1) * 4096;
                        int tileIndex = (column + 1 + 7) * TileMapRenderer.mapHeight - (deckLevel + (shipColumns[column] & 7) + 1);
                        int cellKey = TileMapRenderer.mapHeight - (deckLevel + (shipColumns[column] & 7) + 1) << 8 | column + 7;

                        Entity entity = null;

                        switch (kind) {
                            case 0:
                            case 1:
                            case 2:
                                TileMapRenderer.mapData[tileIndex] = 68;

                                break;

                            case 3:
                                // In a run of kind 3, the first tile value is one lower and the
                                // last one higher. Example: repeat 1 writes 64 then 66, while a
                                // single tile gets both changes and ends at 65.
                                TileMapRenderer.mapData[tileIndex] = 65;

                                if (remaining == repeat)
                                    TileMapRenderer.mapData[tileIndex]--;

                                if (remaining == 0)
                                    TileMapRenderer.mapData[tileIndex]++;

                                break;

                            // Kinds 4, 7, 8 and 12 are cannons that paint draws into the tile
                            // buffer. gravity gets cellKey in its low half with 0xffff above it,
                            // and velX −1 sets all four of its age bytes to 255. Each placed enemy
                            // adds to enemiesKilled.
                            case 4:
                                (entity = createSprite(100, worldX, worldY, 0)).gravity = 0xffff0000 | cellKey;
                                entity.velX = -1;
                                entity.flags |= 2;
                                enemiesKilled++;

                                break;

                            case 5:
                                (entity = createSprite(117, worldX, worldY, 0)).subType = 3;

                                break;

                            case 6:
                                entity = createSprite(117, worldX, worldY, 0);
                                entity.flags |= 256;
                                entity.subType = 0;

                                break;

                            case 7:
                                entity = createSprite(119, worldX, worldY, 0);
                                enemiesKilled++;
                                entity.velX = -1;
                                entity.flags |= 2;
                                entity.gravity = 0xffff0000 | cellKey;

                                break;

                            case 8:
                                (entity = createSprite(118, worldX, worldY, 0)).velX = -1;
                                entity.flags |= 2;
                                entity.gravity = 0xffff0000 | cellKey;
                                enemiesKilled++;

                                break;

                            case 9:
                                (entity = createSprite(117, worldX, worldY, 0)).subType = 1;

                                break;

                            case 10:
                                // Kinds 10 and 11 also record the spot for placeBonusAhead. Kind
                                // 11 below deck level 0 places a type 114 instead of a 105 and
                                // records no spot, and kind 14 only records a spot.
                                entity = createSprite(121, worldX, worldY, 0);
                                addBonusSpawn(worldX, worldY);
                                enemiesKilled++;
                                entity.subType = 0;

                                break;

                            case 11:
                                if (deckLevel < 0) {
                                    entity = createSprite(114, worldX, worldY, 0);
                                } else {
                                    entity = createSprite(105, worldX, worldY, 0);
                                    addBonusSpawn(worldX, worldY);
                                }

                                entity.subType = 0;
                                enemiesKilled++;

                                break;

                            case 12:
                                entity = createSprite(122, worldX, worldY, 0);
                                enemiesKilled++;
                                entity.gravity = 0xffff0000 | cellKey;
                                entity.velX = -1;
                                entity.flags |= 2;

                                break;

                            case 13:
                                (entity = createSprite(117, worldX, worldY, 0)).subType = 2;

                                break;

                            case 14:
                                addBonusSpawn(worldX, worldY);
                                entity = null;

                                break;

                            case 15: {
                                // Kind 15 reads one more byte, which uses up a record. Values 0 to
                                // 7 place a pickup whose kind is the value mod 4; values 4 to 7
                                // are queued to anim 3, so shells collect them only once their
                                // slot is clear. Values 8 to 11 place a prompt marker with that
                                // subType, and any other value places nothing.
                                int extra = stream.readUnsignedByte();
                                recordCount--;

                                if (extra < 8) {
                                    entity = createSprite(110, worldX, worldY, extra % 4);

                                    if (extra >= 4)
                                        entity.queuedAnim = 3;

                                    break;
                                }

                                if (8 <= extra && extra <= 11)
                                    (entity = createSprite(117, worldX, worldY, 0)).subType = (byte)extra;

                                break;
                            }
                        }

                        // Every entity kind uses a slot even when no entity is made, so slot
                        // numbers follow record order and triggers can name them. A placed entity
                        // is raised by baseY here and stores its slot in timestamp.
                        if (kind >= 4) {
                            if (entity != null) {
                                entity.posY += baseY;
                                spriteSlots[slot] = entity;
                                tileCooldown[slot] = 0;
                                entity.timestamp = slot;
                            }

                            for (int link = 0; link < 10; link++)
                                tileSlotMap[link + slot * 10] = Byte.MAX_VALUE;

                            slot++;
                        } else if (entity != null) {
                            entity.timestamp = Byte.MAX_VALUE;
                        }

                        column++;
                    }
                }
            }

            // Each trigger starts with a head byte: target slot in bits 0 to 5 and cooldown step
            // in bits 6 and 7. A count byte follows, with link count in bits 0 to 3 and required
            // sources in bits 4 to 7 (0 means all), then one source slot per link. Example: head
            // 0x45, counts 0x13 and three sources make slot 5 act once any one source is resolved,
            // after 17 further checks.
            int triggerCount = stream.readUnsignedByte();

            for (int trigger = 0; trigger < triggerCount; trigger++) {
                int head = stream.readUnsignedByte();
                int counts = stream.readUnsignedByte();
                int target = head & 63;
                tileCooldown[target] = (byte)((head >> 6) * cooldownScale);
                int linkCount = counts & 15;
                int required;

                if ((required = (counts & 240) >> 4) == 0)
                    required = linkCount;

                tileOccupancy[target] = (byte)required;

                for (int link = 0; link < linkCount; link++) {
                    int source = stream.readUnsignedByte() & 63;

                    // A source keeps at most ten targets; a link that finds no free entry is not
                    // stored.
                    for (int k = 0; k < 10; k++) {
                        int mapIndex = k + source * 10;

                        if (tileSlotMap[mapIndex] == Byte.MAX_VALUE) {
                            tileSlotMap[mapIndex] = (byte)target;

                            break;
                        }
                    }
                }
            }

            stream.close();

            // Caches the theme's palette image if it is missing.
            if (SpriteCache.images[TileMapRenderer.paletteIndex] == null)
                SpriteCache.getImage(TileMapRenderer.paletteIndex);

            // Spawns the reticle 2 pixels above the deck base and the hull 16 pixels below the
            // anchor. The hull starts in anim 48, the state firing requires.
            reticleSprite = Entity.spawn(98, 0, baseY - 512);
            reticleSprite.currentAnim = 0;
            reticleSprite.flags |= 288;
            hullSprite = Entity.spawn(96, 0, 4096);
            hullSprite.parent = scrollAnchor;
            hullSprite.flags = 32;
            hullSprite.queuedAnim = 48;

            if ((header & 16777216) != 0) {
                gunSprite = Entity.spawn(91, hullSprite.posX, 0);
            } else {
                gunSprite = Entity.spawn(0, hullSprite.posX, 0);
            }

            gunSprite.parent = scrollAnchor;
            gunSprite.flags = 32;
            gunSprite.queuedAnim = 0;
            // The gun's variant is its health and starts full.
            gunSprite.variant = maxAmmo;
            Entity.setAnimation(gunSprite, 45);
            exitSprite = Entity.spawn(102, 0, 0);
            exitSprite.flags = 34;

        } catch (Exception exception) {
            exception.printStackTrace();
            GameLoop.handleInput(1);

            return;
        }

        // Themes 1, 2 and 3 swap certain tile values. The +3 undoes the −3 that renderShipMask
        // applied, so the cases name values as they were written there (66 for a hull top, 70 for
        // hull fill). Tiles placed by records after that shift are matched the same way.
        byte[] mapData = TileMapRenderer.mapData;

        for (int cell = 0; cell < TileMapRenderer.mapWidth * TileMapRenderer.mapHeight; cell++)
            if (themeId == 3) {
                switch (mapData[cell] + 3) {
                    case 66:
                        mapData[cell] = 113;
                        break;

                    case 67:
                        mapData[cell] = 118;
                        break;

                    case 68:
                        mapData[cell] = 119;
                        break;

                    case 69:
                        mapData[cell] = 120;
                        break;

                    case 70:
                        mapData[cell] = 58;
                        break;

                    case 71:
                        mapData[cell] = 114;
                        break;

                    case 72:
                        mapData[cell] = 57;
                        break;
                }
            } else if (themeId == 2 || themeId == 1) {
                switch (mapData[cell] + 3) {
                    case 66:
                        mapData[cell] = 102;
                        break;

                    case 67:
                        mapData[cell] = 107;
                        break;

                    case 68:
                        mapData[cell] = 107;
                        break;

                    case 69:
                        mapData[cell] = 107;
                        break;

                    case 70:
                        mapData[cell] = 67;
                        break;

                    case 71:
                        mapData[cell] = 106;
                        break;

                    case 72:
                        mapData[cell] = 69;
                        break;
                }
            }
        // The viewport height is the pixel distance from the deck base to worldCenterY.
        TileMapRenderer.setViewport(Camera.camX, 0, GameCanvas.screenWidth, GameUtil.abs(baseY + GameCanvas.worldCenterY) >> 8, true);
        levelReady = true;
    }

    /**
     * Appends a deck spot as an x,y pair and marks it spawned; there is room for ten.
     */
    private static void addBonusSpawn(int x, int y) {
        bonusSpawnPos[bonusSpawnCount * 2 + 0] = x;
        bonusSpawnPos[bonusSpawnCount * 2 + 1] = y;
        bonusSpawned[bonusSpawnCount] = true;
        bonusSpawnCount++;
    }

    /**
     * Spawns a placed entity by type, parents it to viewSprite and sets its variant as health: 3
     * for cannons (7 for type 118), 1 for turrets and pickups, tankMode for tanks. Types 105, 114
     * and 121 have their box bottom snapped to 4 pixels below the point, and other cannons have
     * their box top placed there. Each result faces direction −1 with queuedAnim 0 and shows
     * animation 0, except pickups, which show animation kind.
     */
    private static Entity createSprite(int type, int x, int y, int kind) {
        Entity entity = null;
        int anim = 0;

        switch (type) {
            case 100:
                (entity = Entity.spawn(type, 0, 0)).parent = viewSprite;
                entity.variant = 3;
                placeAt(entity, x, y);

                break;

            case 118:
                (entity = Entity.spawn(type, 0, 0)).parent = viewSprite;
                entity.variant = 7;
                placeAt(entity, x, y);

                break;

            case 122:
                placeAt(entity = Entity.spawn(122, 0, 0), x, y);
                entity.parent = viewSprite;
                entity.variant = 3;

                break;

            case 119:
                (entity = Entity.spawn(type, 0, 0)).parent = viewSprite;
                entity.variant = 3;

                placeAt(entity, x, y);

                break;

            case 105:
                setSpriteOrigin(entity = Entity.spawn(105, 0, 0), x, y, true);
                entity.parent = viewSprite;
                entity.variant = 1;

                break;

            case 114:
                setSpriteOrigin(entity = Entity.spawn(114, 0, 0), x, y, true);
                entity.parent = viewSprite;
                entity.variant = 1;

                break;

            case 110:
                (entity = Entity.spawn(110, x, y)).parent = viewSprite;
                entity.variant = 1;
                entity.subType = (byte)(kind + 1);
                anim = kind;

                // Counts each subType 4 pickup placed.
                if (kind + 1 == 4)
                    hardTargetsKilled++;

                break;

            case 121:
                setSpriteOrigin(entity = Entity.spawn(121, 0, 0), x, y, true);
                entity.parent = viewSprite;
                entity.variant = tankMode;

                break;

            case 117:
                (entity = Entity.spawn(type, x, y)).parent = viewSprite;
                entity.flags = 2;

                break;

            default:
                "cannon battle> undefined entity type: ".concat(String.valueOf(type));
                break;
        }

        entity.direction = -1;
        entity.queuedAnim = 0;
        Entity.setAnimation(entity, anim);

        return entity;
    }

    private static void placeAt(Entity entity, int x, int y) {
        setSpriteOrigin(entity, x, y, false);
    }

    /**
     * Places entity so its collision box is centred in the 16-pixel tiles it spans. entityOffsetY
     * serves as the box's x offset, entityBoxWidth as its y offset, entityBoxHeight as its width
     * and entityExtra as its height. Example: width 20 pads to 32, moving x by −6 pixels. Without
     * snapping the box top sits at y; with snapping the box bottom sits 4 pixels below y.
     */
    private static final void setSpriteOrigin(Entity entity, int x, int y, boolean snapToDeck) {
        int offsetX = SpriteCache.entityOffsetY[entity.type] << 8;
        int offsetY = SpriteCache.entityBoxWidth[entity.type] << 8;
        int width;
        int paddedWidth = ((width = SpriteCache.entityBoxHeight[entity.type]) + 16 - 1) / 16 * 16;
        x += width - paddedWidth >> 1 << 8;
        entity.posX = x - offsetX;

        if (!snapToDeck) {
            entity.posY = y - offsetY;

            return;
        }

        y += 1024;
        y -= SpriteCache.entityExtra[entity.type] << 8;
        entity.posY = y - offsetY;
    }

    /**
     * Moves the first argument to the centre of entity's box in world coordinates, adding entity's
     * parent position when it has one. A null first argument does nothing, which covers
     * createSplash returning null. Example: an entity at 100 pixels with box x offset 4 and width
     * 20 puts it at x 114.
     */
    private static final void positionRelative(Entity parent, Entity entity) {
        if (parent == null)
            return;

        int baseX = (entity.parent != null ? entity.parent.posX : 0) + entity.posX;
        int baseY = (entity.parent != null ? entity.parent.posY : 0) + entity.posY;
        int left = (SpriteCache.entityOffsetY[entity.type] << 8) + baseX;
        int top = (SpriteCache.entityBoxWidth[entity.type] << 8) + baseY;
        int halfWidth = SpriteCache.entityBoxHeight[entity.type] << 7;
        int halfHeight = SpriteCache.entityExtra[entity.type] << 7;
        parent.posX = left + halfWidth;
        parent.posY = top + halfHeight;
    }

    /**
     * Takes a point relative to the anchor and emits particles at its world position, angled by
     * −direction + 90 from the hull.
     */
    private static final void spawnSmoke(int x, int y) {
        Particles.spawnFull(43, 10, x + scrollAnchor.posX, y + scrollAnchor.posY, 0, 0, 0, 0, -hullSprite.direction + 90);
    }

    /**
     * Creates a player shell in anim 3 at world coordinates, inserted after the reticle in the
     * entity list. gravity holds its power: resolveCollision spends it on hits and removes the
     * shell once it drops below 0. The animation number is the power, with 0 shown as 1.
     */
    private static final Entity createShell(int originX, int originY, int velocityX, int velocityY, int power) {
        Entity e = Entity.allocate(102, originX, originY);
        e = Entity.insertAfter(e, reticleSprite);
        e.velX = velocityX;
        e.velY = velocityY;
        e.timer = 1;
        e.currentAnim = 3;
        e.queuedAnim = 3;
        e.flags = 64 | 256 | 2;
        e.gravity = power;
        Entity.setAnimation(e, power == 0 ? 1 : power);

        return e;
    }

    /**
     * Releases every entity, then runs one update pass over the emptied list.
     */
    public static final void resetSprites() {
        Entity.releaseAll();
        Entity.updateAll();
    }

    /**
     * Moves sprite to a recorded bonus spot near the anchor. From a random start it walks the
     * spots cyclically until one lies within worldCenterX − 16 pixels of the anchor in x, trying
     * each spot once, and if none qualifies the sprite stays put. groundY is added because spots
     * are stored relative to the deck base.
     */
    private static void placeBonusAhead(Entity sprite) {
        if (bonusSpawnCount == 0)
            return;

        int tries = 0;

        int index = GameUtil.randomInt(bonusSpawnCount);

        while (GameUtil.abs(bonusSpawnPos[index * 2 + 0] - scrollAnchor.posX) > GameCanvas.worldCenterX - 4096) {
            index++;
            index %= bonusSpawnCount;
            tries++;

            if (tries >= bonusSpawnCount)
                break;
        }

        if (tries < bonusSpawnCount) {
            setSpriteOrigin(sprite, bonusSpawnPos[index * 2 + 0], bonusSpawnPos[index * 2 + 1], true);
            sprite.parent = viewSprite;
            sprite.posY += groundY;
        }
    }

    /**
     * Advances one frame in this order: particles and camera, the view bob, ending checks, scroll
     * and input in states 0 and 2, the entity update pass, a per-type pass over every active
     * entity, and finally the nearby flags and the gun health check.
     */
    public static final void updateGame() {
        if (!levelReady)
            return;

        // While cheatToggleOne is on, the gun's health is set to 100 each frame.
        if (GameCanvas.cheatToggleOne)
            gunSprite.variant = 100;

        // While cheatToggleThree is on, power mode is refilled to 8 shots each frame.
        if (GameCanvas.cheatToggleThree) {
            burstCount = 8;
            burstLeft = 3;
        }

        boolean foundTarget = false;
        Particles.update();
        Camera.setTarget(scrollAnchor.posX, 0);
        Camera.update();
        // The entity pass below lowers this timer again, so the hull's timer drops by two per
        // frame: the 11 set after a shot expires on the sixth frame.
        hullSprite.timer--;
        frameCounter++;

        // The bob advances 15 degrees a frame, one cycle per 24 frames, and masking with −256
        // keeps viewSprite on whole pixels. Past 160 degrees the reticle shows anim 1.
        int angle = frameCounter * 15 % 360;
        viewSprite.posY = -GameUtil.sinLookup(angle) * 2 & -256;

        if (angle > 160) {
            reticleSprite.queuedAnim = 1;
        } else {
            reticleSprite.queuedAnim = 0;
        }

        int screenOffset;

        // screenOffset is also used by the reticle case below. Particles start every sixth frame,
        // and only while viewSprite's screen x is positive.
        if ((screenOffset = Camera.toScreenX(viewSprite.posX) - 48) > -48 && frameCounter % 6 == 0) {
            Particles.spawn(39, Particles.sampleCount, viewSprite.posX - 12288 - 8192, reticleSprite.posY - 1536, GameUtil.randomRange(3, 5) << 8, 0, 0, 0);
        }

        // The ending logic for states 1 and 2 runs before anything else moves this frame.
        if (gameState == 1 || gameState == 2)
            updateEnding();

        boolean stillEnemyNearby = false, stillBossNearby = false;

        // In states 0 and 2 the anchor scrolls 320 units (1.25 pixels) per frame. A subType 0
        // marker can pull it back later in this pass.
        if (gameState == 2 || gameState == 0) {
            scrollAnchor.posX += 320;

            if (GameCanvas.keyState == 0)
                steerStep = 4;

            // Input is one if-else chain, so each frame only the first matching action runs:
            // rotate with bit 32, the skipLevelCheat toggle, rotate with bit 0x80, fire, then bit
            // 512. Rotation is clamped to ±84 degrees.
            if ((GameCanvas.keyState & 32) != 0 && !blockDropLeft) {
                // With a prompt active, pressing its accepted key gives the prompt a 17-frame
                // timer and resumes the frozen scene.
                if (lockLeftFire) {
                    focusedTarget.timer = 17;
                    controlOverride = true;
                }

                hullSprite.direction -= steerStep;

                if (steerStep < 8)
                    steerStep++;

                if (hullSprite.direction < -84)
                    hullSprite.direction = -84;
            } else if (GameCanvas.skipLevelCheat) {
                // skipLevelCheat toggles sceneInitialized and is consumed together with all keys.
                sceneInitialized = !sceneInitialized;
                GameCanvas.keyState = 0;
                GameCanvas.skipLevelCheat = false;
            } else if ((GameCanvas.keyState & 0x80) != 0 && !blockDropRight) {
                if (lockRightFire) {
                    focusedTarget.timer = 17;
                    controlOverride = true;
                }

                hullSprite.direction += steerStep;

                if (steerStep < 8)
                    steerStep++;

                if (hullSprite.direction > 84)
                    hullSprite.direction = 84;
            } else if ((((GameCanvas.keyState & 64) != 0 && !blockFireLeft) || ((GameCanvas.keyState & 8) != 0 && !blockTurnRight)) && hullSprite.currentAnim == 48) {

                if ((lockBurst && (GameCanvas.keyState & 64) != 0) || (blockFireMid && (GameCanvas.keyState & 8) != 0)) {
                    focusedTarget.timer = 17;
                    controlOverride = true;
                }

                int power = 0;

                // Power 4 comes from power mode, one shot per press, or from a streak of 10 fired
                // with bit 64, which resets the streak. A powered shot also dips the anchor
                // through anim 70.
                if (burstCount > 0 && burstLeft == 3) {
                    burstCount--;
                    power = 4;
                }

                if (consecutiveHits >= 10 && (GameCanvas.keyState & 64) != 0) {
                    consecutiveHits = 0;
                    power = 4;
                }

                if (power > 0)
                    scrollAnchor.queuedAnim = 70;

                // The shell starts 4 times the direction vector from the hull's world position and
                // the smoke 32 times, so both follow the hull angle. Velocity is the direction
                // times zoomFactor over 256.
                int dirX = GameUtil.sinLookup(hullSprite.direction);
                int dirY = -GameUtil.cosLookup(hullSprite.direction);
                int shotX = hullSprite.posX + scrollAnchor.posX + 4 * dirX;
                int shotY = hullSprite.posY + scrollAnchor.posY + 4 * -dirY;
                spawnSmoke(hullSprite.posX + 32 * dirX, hullSprite.posY + 32 * -dirY);
                createShell(shotX, shotY, dirX * zoomFactor >> 8, -dirY * zoomFactor >> 8, power);

                // Spread mode adds two shells whose directions are four times the main one plus or
                // minus its perpendicular, divided by 5. That is about 14 degrees to either side
                // at √17/5 (about 0.82) of the speed, and each spread volley uses one burst shot.
                if (burstLeft == 2 && burstCount > 0) {
                    burstCount--;
                    createShell(shotX, shotY, (dirX * 4 - dirY) / 5 * zoomFactor >> 8, -((dirY * 4 + dirX) / 5 * zoomFactor) >> 8, power);
                    createShell(shotX, shotY, (dirX * 4 + dirY) / 5 * zoomFactor >> 8, -((dirY * 4 - dirX) / 5 * zoomFactor) >> 8, power);
                }

                // Hull anim 50 blocks firing until it returns to 48, and clearing keyState makes
                // each press fire only once.
                hullSprite.queuedAnim = 50;
                pressCount++;
                GameCanvas.keyState = 0;
            } else if ((GameCanvas.keyState & 512) != 0 && gunSprite.currentAnim != 1 && !blockTurnBoth) {
                if (blockFireRight) {
                    focusedTarget.timer = 17;
                    controlOverride = true;
                }

                gunSprite.queuedAnim = 1;
            } else if ((GameCanvas.keyState & 512) == 0 && gunSprite.currentAnim == 1) {
                gunSprite.queuedAnim = 0;
            }

            // The gun's direction follows the side the hull points to; animation 45 is restarted
            // only when the side changes.
            if (gunSprite.direction != 1 && hullSprite.direction > 0) {
                gunSprite.direction = 1;
                Entity.setAnimation(gunSprite, 45);
            }

            if (gunSprite.direction != -1 && hullSprite.direction < 0) {
                gunSprite.direction = -1;
                Entity.setAnimation(gunSprite, 45);
            }

            // Centres the gun on the anchor's x using half its box width.
            gunSprite.posX = -(SpriteCache.entityBoxHeight[gunSprite.type] << 8) / 2 + 0;
        }

        Entity.updateAll();

        // onScreen checks whether the box's left or right edge lies inside the view, measured from
        // the camera's left edge; entities of type 0 or below always count as on screen. Every
        // timer drops by one, and expired means it went below 0.
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
            boolean onScreen = true;

            if (entity.type > 0) {
                int relX = entity.posX - (Camera.camX - GameCanvas.worldCenterX);
                int left = relX + (SpriteCache.entityOffsetY[entity.type] << 8);
                int right = left + (SpriteCache.entityBoxHeight[entity.type] << 8);
                onScreen = 0 <= left && left < GameCanvas.worldWidth || 0 <= right && right < GameCanvas.worldWidth;
            }

            entity.timer--;

            boolean expired = entity.timer < 0;

            switch (entity.type) {
                // Anchor dip after a powered shot: 2 pixels down per frame in anim 70, then up in
                // anim 71 for the same timer, then back to 69. It is skipped in gameState 1, where
                // updateEnding moves the anchor.
                case -1:
                    if (gameState != 1) {
                        if (entity.currentAnim == 70) {
                            entity.posY += 512;

                            if (expired)
                                entity.queuedAnim = 71;

                            break;
                        }

                        if (entity.currentAnim == 71) {
                            entity.posY -= 512;

                            if (expired)
                                entity.queuedAnim = 69;
                        }
                    }

                    break;

                case 0:
                case 91:
                    // Gun hit flash: anim 2 toggles flag bit 2 each frame until its timer of 3
                    // runs out.
                    if (entity.currentAnim == 2) {
                        if (expired)
                            entity.queuedAnim = 0;
                        else
                            entity.flags ^= 2;
                    }

                    break;

                case 96:
                    if (entity.currentAnim == 50 && expired)
                        entity.queuedAnim = 48;

                    break;

                // Once viewSprite is on screen the reticle follows 48 pixels to its left;
                // otherwise it sits centerX pixels left of camX.
                case 98:
                    if (screenOffset > 0) {
                        entity.posX = viewSprite.posX - 12288;

                        break;
                    }

                    entity.posX = Camera.camX - (GameCanvas.centerX << 8);

                    break;

                // Turrets carry flag 4 while a prompt freezes the scene. Cycle: anim 0 waits until
                // clear and on screen (after the first volley, also for its rest timer), anim 1
                // aims for horizonY and fires one aimed type 107 shot, anim 3 lasts fireDelay,
                // then anim 5 sets a random rest before anim 0.
                case 105:
                case 114:
                    if (focusedTarget != null && !controlOverride) {
                        entity.flags |= 4;
                    } else {
                        entity.flags &= -5;

                        switch (entity.currentAnim) {
                            case 0:
                                if (entity.subType != 0 && !expired || !isClearToAct(entity) || !onScreen)
                                    break;

                                entity.subType = 1;
                                entity.queuedAnim = 1;

                                break;

                            case 1:
                                if (expired && gameState == 0 && onScreen) {
                                    // The shot leaves 2 pixels right of and 30 pixels below the
                                    // turret's origin, in world coordinates.
                                    Entity shot = Entity.spawn(107, entity.posX + entity.parent.posX + 512, entity.posY + entity.parent.posY + 7680);
                                    shot.queuedAnim = 6;
                                    aimAtTarget(shot);
                                    Entity.setAnimation(entity, 2);
                                    entity.subType = 1;
                                    entity.queuedAnim = 3;
                                }

                                break;

                            case 3:
                                if (expired)
                                    entity.queuedAnim = 5;

                                break;

                            case 5:
                                if (expired) {
                                    // Rest before the next volley: a random part plus half of
                                    // spawnDelayBase.
                                    entity.timer = GameUtil.randomInt(spawnDelayBase) + spawnDelayBase / 2;
                                    entity.queuedAnim = 0;
                                }

                                break;
                        }
                    }

                    break;

                // Aimed enemy shot. It is frozen while a prompt holds and removed past
                // worldCenterY or off screen; hitting the gun's box costs shotStep unless the gun
                // is in anim 1.
                case 107: {
                    stillBossNearby = true;

                    if (focusedTarget != null && !controlOverride)
                        break;

                    entity.posY += entity.velY;
                    entity.posX += entity.velX;

                    if (entity.posY > GameCanvas.worldCenterY || !onScreen) {
                        entity.active = false;

                        break;
                    }

                    int gunX = gunSprite.posX + gunSprite.parent.posX;
                    int gunY = gunSprite.posY + gunSprite.parent.posY;

                    int gunLeft = (SpriteCache.entityOffsetY[gunSprite.type] << 8) + gunX;
                    int gunTop = (SpriteCache.entityBoxWidth[gunSprite.type] << 8) + gunY;
                    int gunWidth = SpriteCache.entityBoxHeight[gunSprite.type] << 8;
                    int gunHeight = SpriteCache.entityExtra[gunSprite.type] << 8;

                    if (gunLeft < entity.posX && entity.posX < gunLeft + gunWidth && gunTop < entity.posY && entity.posY < gunTop + gunHeight && gunSprite.currentAnim != 1) {
                        damagePlayer(shotStep);
                        gunSprite.queuedAnim = 2;
                        entity.active = false;
                    }

                    break;
                }

                case 119:
                case 122:
                case 100:
                case 118:
                    // gameState 2 destroys every cannon that still has health, and
                    // sceneInitialized destroys all of them each frame.
                    if (gameState == 2 && entity.variant > 0 || sceneInitialized) {
                        entity.variant = 0;
                        entity.queuedAnim = 6;
                    }

                    if (entity.queuedAnim == 6 || focusedTarget != null && !controlOverride)
                        break;

                    // Cannon states: 0 waits for the slot gate and the screen, 2 rises and counts
                    // as nearby, 3 fires by type, 4 waits gapWidthA, 5 plays out to 1, and 1 waits
                    // gapWidthB before returning to 0.
                    switch (entity.currentAnim) {
                        case 0:
                            if (isClearToAct(entity) && onScreen)
                                entity.queuedAnim = 2;

                            break;

                        case 1:
                            if (expired)
                                entity.queuedAnim = 0;

                            break;

                        case 2:
                            stillEnemyNearby = true;

                            if (entity.animFinished)
                                entity.queuedAnim = 3;

                            entity.direction = 0;

                            break;

                        case 3:
                            stillEnemyNearby = true;

                            switch (entity.type) {
                                case 100:
                                    if (expired) {
                                        spawnExplosion(0, 1024, viewWidth, entity);
                                        entity.queuedAnim = 4;

                                    } else {
                                        // Blink between frames 5 and 6, faster as the timer runs out.
                                        int frame;
                                        int timeLeft;

                                        // Above 32 the frame changes every 4 timer steps, from 32
                                        // down to 9 every 2 steps, and at 8 or less it stays at 6.
                                        if ((timeLeft = entity.timer) > 32) {
                                            frame = 5 + (timeLeft >> 2 & 1);
                                        } else if (timeLeft > 8) {
                                            frame = 5 + (timeLeft >> 1 & 1);
                                        } else {
                                            frame = 6;
                                        }

                                        Entity.setAnimation(entity, frame);
                                    }

                                    break;

                                // Fires three explosions at x offsets −16, 0 and +16 pixels, 10
                                // frames apart, stepping direction from 0 to 2; anim 2 resets
                                // direction to 0 before each volley.
                                case 118:
                                    if (expired) {
                                        spawnExplosion((-1 + entity.direction) * 16 << 8, 0, viewWidth, entity);

                                        if (entity.direction >= 2) {
                                            entity.queuedAnim = 4;
                                        } else {
                                            entity.direction++;
                                            entity.timer = 10;
                                        }
                                    }

                                    break;

                                // Same pattern using the cannonOffsets pairs, 14 frames apart.
                                case 119:
                                    if (expired) {
                                        spawnExplosion(cannonOffsets[entity.direction * 2], cannonOffsets[entity.direction * 2 + 1], viewWidth, entity);

                                        if (entity.direction >= 2) {
                                            entity.queuedAnim = 4;
                                        } else {
                                            entity.direction++;
                                            entity.timer = 14;
                                        }
                                    }

                                    break;

                                // Drops one bomb from the cannon's box centre, starting at 3
                                // pixels a frame with gravity 256, then moves the cannon to anim
                                // 4.
                                case 122:
                                    if (expired) {
                                        Entity bomb = Entity.allocate(115, 0, 0);
                                        bomb = Entity.insertAfter(bomb, reticleSprite);
                                        positionRelative(bomb, entity);
                                        Entity.setAnimation(bomb, 0);
                                        bomb.queuedAnim = 1;
                                        bomb.variant = 1;
                                        bomb.flags |= 64;
                                        bomb.gravity = 256;
                                        bomb.timer = shortTimer;
                                        bomb.velY = 768;
                                        bomb.velX = 0;
                                        bomb.timer = shortTimer;
                                        entity.queuedAnim = 4;
                                    }

                                    break;
                            }

                            break;

                        case 4:
                            if (expired)
                                entity.queuedAnim = 5;

                            break;

                        case 5:
                            if (entity.animFinished)
                                entity.queuedAnim = 1;

                            break;
                    }

                    break;

                // Pickups: anim 0 waits for its gate and the screen. Anim 1 lasts 68 frames; when
                // unparented the pickup moves 1 pixel a frame down for 4 frames then up for 4, and
                // it blinks on even timers in its last 32 frames. Anim 2 holds 6 frames before
                // anim 1.
                case 110:
                    switch (entity.currentAnim) {
                        case 0:
                            if (onScreen && isClearToAct(entity))
                                entity.queuedAnim = 1;

                            break;

                        case 1:
                            if (entity.parent == null)
                                entity.posY += (frameCounter & 4) == 0 ? 256 : -256;

                            if (expired)
                                entity.active = false;
                            else if (entity.timer < 32 && (entity.timer & 1) == 0)
                                entity.flags ^= 2;

                            break;

                        case 2:
                            if (expired)
                                entity.queuedAnim = 1;

                            break;
                    }

                    break;

                // Bombs: anim 1 falls under gravity until below groundY. Anim 2 then sinks at
                // about fallSpeed (±64 units at random, doubled for the first frame) while
                // swinging sideways at riseSpeed, reversing each time its timer of about
                // shortTimer runs out. Reaching worldCenterY costs shotPower, with a splash and a
                // shake.
                case 115:
                    switch (entity.currentAnim) {
                        case 1:
                            entity.velY += entity.gravity;
                            entity.posY += entity.velY;

                            if (entity.posY > groundY) {
                                entity.velY = (fallSpeed + (GameUtil.randomRange(-1, 1) << 6)) * 2;
                                entity.timer = 0;
                                entity.queuedAnim = 2;
                            }

                            break;

                        case 2:
                            entity.posX += entity.velX;
                            entity.posY += entity.velY;

                            if (!targetFound && !onScreen) {
                                entity.active = false;

                                break;
                            }

                            if (expired) {
                                entity.velX = entity.velX <= 0 ? riseSpeed : -riseSpeed;
                                entity.timer = shortTimer + GameUtil.randomRange(-4, 4);
                                entity.velY = fallSpeed + (GameUtil.randomRange(-1, 1) << 6);
                            }

                            if (entity.posY > GameCanvas.worldCenterY) {
                                entity.active = false;
                                damagePlayer(shotPower);
                                createSplash(entity.posX, entity.posY - 8192, 1);
                                Camera.startShake(0, 4, 4, 90, 1536, 7);
                            }

                            break;
                    }
                    break;

                // Anim 3 is a player shell: flag bit 2 is cleared once its timer of 1 runs out,
                // and it is removed above −worldCenterY or off screen. Anim 4 is an explosion's
                // falling shell: it is frozen while a prompt holds, and within 16 pixels of
                // worldCenterY it splashes, leaves a crater, sprays 17 particles fanned 64 degrees
                // either side of 90 and costs shotSpread. In gameState 1 it just vanishes.
                case 102:
                    switch (entity.currentAnim) {
                        case 3:
                            if (entity.timer < 0)
                                entity.flags &= -3;

                            entity.posY += entity.velY;
                            entity.posX += entity.velX;

                            if (entity.posY < -GameCanvas.worldCenterY || !onScreen)
                                entity.active = false;
                            break;

                        case 4:
                            if (!onScreen) {
                                entity.active = false;

                            } else {
                                if (focusedTarget != null && !controlOverride)
                                    break;

                                entity.posY += entity.velY;
                                entity.posX += entity.velX;

                                if (entity.posY >= GameCanvas.worldCenterY - 4096) {
                                    if (gameState != 1) {
                                        createSplash(entity.posX, entity.posY, 1);
                                        // The crater's x is stored relative to the anchor, rounded
                                        // to a whole pixel, 4 pixels below it.
                                        Entity crater = Entity.allocate(104, entity.posX - scrollAnchor.posX & -256, 1024);
                                        crater = Entity.insertAfter(crater, hullSprite);
                                        crater.flags = 16;
                                        crater.parent = scrollAnchor;
                                        Entity.setAnimation(crater, GameUtil.randomInt(2));

                                        for (int spread = -8; spread <= 8; spread++) {
                                            int speedX = GameUtil.cosLookup(spread * 8 + 90) * (2 + GameUtil.randomInt(10));
                                            int speedY = -GameUtil.sinLookup(spread * 8 + 90) * (2 + GameUtil.randomInt(10));
                                            Particles.spawn(4, 4, entity.posX, entity.posY, speedX, speedY - 2048, 0, 768);
                                        }

                                        Camera.startShake(0, 4, 4, 90, 768, 7);
                                        damagePlayer(shotSpread);
                                    }

                                    entity.active = false;
                                }
                            }
                            break;
                    }

                    break;

                // Tanks gate anim 0 like turrets. In anim 1 each timer expiry fires an aimed shot
                // from 8 pixels below the box centre: entered with subType 1, the first shot
                // raises it to 2 and rearms with rechargeDelay, and the second resets it to 0 and
                // moves to anim 3, which returns to anim 0.
                case 121:
                    switch (entity.currentAnim) {
                        case 0:
                            if (entity.subType != 0 && !expired || !isClearToAct(entity) || !onScreen)
                                break;

                            entity.subType = 1;
                            entity.queuedAnim = 1;

                            break;

                        case 1:
                            if (expired && gameState == 0 && onScreen) {
                                Entity shot = Entity.spawn(107, 0, 0);
                                positionRelative(shot, entity);
                                shot.posY += 2048;
                                shot.queuedAnim = 6;
                                aimAtTarget(shot);
                                Entity.setAnimation(entity, 2);

                                if (entity.subType >= 2) {
                                    entity.subType = 0;
                                    entity.queuedAnim = 3;
                                } else {
                                    entity.subType++;
                                    entity.timer = rechargeDelay;
                                }
                            }

                            break;
                        case 3:
                            if (expired)
                                entity.queuedAnim = 0;

                            break;
                    }

                    break;

                case 117:
                    if (entity.currentAnim == 0) {
                        if (isClearToAct(entity)) {
                            // Prompt markers (subType 8 to 11) take focus only when on screen with
                            // no other prompt active. Subtypes 9 and 10 also need a cannon in its
                            // firing states and 11 a live aimed shot; until then they wait.
                            if (onScreen && 8 <= entity.subType && entity.subType <= 11 && focusedTarget == null) {

                                if (entity.subType == 9 && !enemyNearby || entity.subType == 10 && !enemyNearby || entity.subType == 11 && !bossNearby)
                                    break;

                                // Anim 4 plus focusedTarget freezes the scene, and each subType
                                // sets its own locks and message. Subtype 10 fills the streak so
                                // that bit 64 fires a power shot.
                                entity.queuedAnim = 4;
                                focusedTarget = entity;
                                controlOverride = false;

                                switch (entity.subType) {
                                    case 8:
                                        blockFireLeft = true;
                                        blockTurnRight = true;
                                        blockTurnBoth = true;
                                        lockLeftFire = true;
                                        lockRightFire = true;
                                        pendingMessageId = 87;

                                        break;

                                    case 9:
                                        blockFireMid = true;
                                        blockTurnBoth = true;
                                        blockFireLeft = true;
                                        pendingMessageId = 88;

                                        break;

                                    case 10:
                                        lockBurst = true;
                                        blockTurnRight = true;
                                        blockTurnBoth = true;
                                        pendingMessageId = 89;
                                        consecutiveHits = 10;

                                        break;

                                    case 11:
                                        blockFireRight = true;
                                        blockDropLeft = true;
                                        blockDropRight = true;
                                        blockTurnRight = true;
                                        blockFireLeft = true;
                                        pendingMessageId = 90;

                                        break;
                                }

                                // Clears keys unless an accepted rotate bit is held, so a held
                                // accepted rotation continues but other earlier presses don't
                                // carry into the prompt.
                                if (((GameCanvas.keyState & 32) == 0 || blockDropLeft) && ((GameCanvas.keyState & 128) == 0 || blockDropRight))
                                    GameCanvas.keyState = 0;

                                ScrollList.loadItems(pendingMessageId);

                                break;
                            }

                            // Any other cleared marker on screen, including a prompt met while
                            // another holds focus, releases its links and goes to anim 33, so a
                            // subType 0 marker stops holding the scroll. subType 2 also starts the
                            // finish with a 68-frame wait, and subType 3 goes to anim 4 for the
                            // splashes below.
                            if (onScreen) {
                                shiftTileOccupancy(entity, -1);
                                entity.queuedAnim = 33;

                                if (entity.subType == 2) {
                                    GameCanvas.keyState = 0;
                                    gameState = 2;
                                    viewSprite.timer = 68;
                                    endTime = System.currentTimeMillis();
                                    entity.queuedAnim = 4;

                                    break;
                                }

                                if (entity.subType == 3) {
                                    entity.queuedAnim = 4;
                                }
                            }

                            break;
                        }

                        // A subType 0 marker that is still gated holds the scroll: the anchor is
                        // pinned so the marker sits worldCenterX ahead of it, and foundTarget
                        // records the hold for this frame.
                        if (entity.subType == 0 && scrollAnchor.posX + GameCanvas.worldCenterX >= entity.posX) {
                            foundTarget = true;
                            scrollAnchor.velX = 0;
                            scrollAnchor.posX = entity.posX - GameCanvas.worldCenterX;
                        }

                        break;
                    }

                    // One splash per frame at a random column near the anchor's and a random
                    // height above the deck; no splash appears beyond column shipLength.
                    if (onScreen && entity.currentAnim == 4 && (entity.subType == 3 || entity.subType == 2)) {
                        int anchorColumn = (scrollAnchor.posX >> 8) / 16;
                        int rowsUp = GameUtil.randomInt(8);
                        int blastColumn;

                        if ((blastColumn = anchorColumn + GameUtil.randomInt(7) - 3) <= shipLength) {
                            createSplash(blastColumn * 16 << 8, groundY - (rowsUp * 16 << 8), 1);
                        }

                        break;
                    }

                    // Only an answered prompt (anim 4 with controlOverride) gets past here. Its
                    // locks are cleared every frame, and when its 17-frame timer expires, focus is
                    // dropped and the marker's links are released.
                    if (entity.currentAnim != 4 || 8 > entity.subType || entity.subType > 11 || !controlOverride) {
                        break;
                    }

                    blockFireRight = false;
                    blockDropRight = false;
                    blockFireLeft = false;
                    blockTurnRight = false;
                    blockTurnBoth = false;
                    lockLeftFire = false;
                    lockRightFire = false;
                    blockFireMid = false;
                    lockBurst = false;
                    blockDropLeft = false;

                    if (expired) {
                        controlOverride = false;
                        focusedTarget = null;
                        pendingMessageId = 0;
                        shiftTileOccupancy(entity, -1);
                        entity.queuedAnim = 33;
                    }

                    break;

            }
        }

        // Publishes this frame's findings for the next frame's prompt checks and bomb removal.
        enemyNearby = stillEnemyNearby;
        bossNearby = stillBossNearby;
        targetFound = foundTarget;

        // Out of health during play: starts the sinking ending with 48 frames on the anchor's
        // timer.
        if (gameState == 0 && gunSprite.variant <= 0) {
            GameCanvas.keyState = 0;
            gameState = 1;
            scrollAnchor.timer = 48;
            Entity.setAnimation(gunSprite, 5);
        }
    }

    /**
     * Points shot at the centre of the gun's box with a random x bias of randomRange(−8, 24)
     * pixels, then scales the vector to length scrollLimit using approxDistance. Example: a target
     * 300 pixels right and 400 down at scrollLimit 1280 gives velocity 768, 1024, which is 3 and 4
     * pixels a frame.
     */
    public static final void aimAtTarget(Entity shot) {
        int k = gunSprite.posX + gunSprite.parent.posX + (SpriteCache.entityBoxHeight[gunSprite.type] << 7) - shot.posX;
        int l = gunSprite.posY + gunSprite.parent.posY + (SpriteCache.entityExtra[gunSprite.type] << 7) - shot.posY;
        k += GameUtil.randomRange(-8, 24) << 8;
        int distance = GameUtil.approxDistance(k, l);
        shot.velX = k * scrollLimit / distance;
        shot.velY = l * scrollLimit / distance;
    }

    /**
     * Reacts to entity switching to animation anim by setting timers and flags by type and
     * choosing the display sequence for Entity.setAnimation. seq stays −10, meaning no call, where
     * a case sets none. These timers are the ones updateGame counts down in each state.
     */
    public static final void handleEvent(Entity entity, int previous, int anim) {
        int seq = -10;

        switch (entity.type) {
            case 0:
            case 91:
                switch (anim) {
                    case 0:
                        seq = 45;
                        gunSprite.flags &= -3;

                        break;

                    case 1:
                        seq = 5;
                        gunSprite.flags &= -3;

                        break;

                    case 2:
                        seq = 8;
                        gunSprite.timer = 3;

                        break;
                }
                break;

            case -1:
                if (anim == 70 || anim == 71) {
                    entity.timer = 2;

                }
                break;

            case 96:
                // After a shot the hull's timer is 11, or 1 with cheatToggleTwo, before updateGame
                // lets it return to anim 48.
                if (anim == 50) {
                    if (GameCanvas.cheatToggleTwo) {
                        hullSprite.timer = 1;

                    } else {
                        hullSprite.timer = 11;
                    }
                }

                break;

            case 100:
            case 118:
            case 119:
            case 122:
                switch (anim) {
                    case 0:
                        seq = 0;

                        break;

                    case 1:
                        entity.timer = gapWidthB;
                        seq = 0;

                        break;

                    case 5:
                        seq = 3;

                        break;

                    case 2:
                        seq = 1;

                        break;

                    case 3:
                        entity.timer = 20;

                        if (entity.type != 122)
                            seq = 5;

                        break;

                    case 4:
                        entity.timer = gapWidthA;
                        seq = 2;

                        break;

                    // Anim 6 is destruction: it sets flag 16 and counts down the slots waiting on
                    // this cannon.
                    case 6:
                        entity.direction = 0;
                        seq = 4;
                        entity.flags |= 16;
                        shiftTileOccupancy(entity, -1);

                        break;

                }
                break;

            case 110:
                // Pickups that appear (anim 1) or are queued (anim 3) get a 68-frame life and lose
                // flag bit 32.
                if (anim == 2) {
                    entity.timer = 6;

                } else if (anim == 1 || anim == 3) {
                    entity.timer = 68;
                    entity.flags &= -33;
                }

                break;

            case 105:
            case 114:
                // Turrets: anim 0 clears flag 4; a type 105 also gets flags 34 and, once it has
                // fired, is moved by placeBonusAhead. Anim 1 clears flags 2 and 32 and starts the
                // aim timer, and a 105 uses sequence 0 there while a 114 uses sequence 1.
                switch (anim) {
                    case 3:
                        entity.timer = fireDelay;

                        break;

                    case 4:
                        seq = 0;

                        break;

                    case 5:
                        seq = 0;
                        entity.flags |= 4;
                        entity.timer = reloadDelay;

                        break;

                    case 0:
                        entity.flags &= -5;

                        if (entity.type == 105) {
                            if (entity.subType == 1)
                                placeBonusAhead(entity);

                            entity.flags |= 34;
                        }

                        break;

                    case 1:
                        entity.flags &= -35;
                        entity.timer = horizonY;

                        seq = entity.type != 105 ? 1 : 0;
                        break;
                }

                break;

            case 117:
                break;

            case 121:
                // Tanks: anim 0 moves the tank to a bonus spot and sets flags 34 for loadingStepA,
                // and anim 1 clears those flags.
                switch (anim) {
                    case 0:
                        entity.flags |= 34;
                        entity.timer = loadingStepA;
                        placeBonusAhead(entity);

                        break;

                    case 1:
                        seq = 1;
                        entity.flags &= -35;
                        entity.timer = loadingStepB;

                        break;

                    case 3:
                        entity.timer = retreatDelay;

                        break;

                }
                break;

        }

        if (seq >= 0)
            Entity.setAnimation(entity, seq);

    }

    /**
     * Two type 122 cannons in contact are pushed apart at riseSpeed, the left one moving left.
     * Otherwise only a player shell (type 102 in anim 3) passed as entity has an effect; its
     * gravity is its remaining power, and it is removed at the end once that is below 0.
     */
    public static final void resolveCollision(Entity entity, Entity other) {
        if (entity.type == 122 && other.type == 122) {
            if (entity.posX < other.posX) {
                entity.velX = -riseSpeed;
                other.velX = riseSpeed;
            } else {
                other.velX = -riseSpeed;
                entity.velX = riseSpeed;
            }
        } else if (entity.type == 102 && entity.currentAnim == 3) {
            switch (other.type) {
                case 100:
                case 118:
                case 119:
                case 122:
                    // Cannons can be hit only in anims 3 to 5, and each hit deals power + 1
                    // damage. Example: a power 4 shell leaves a type 118 (health 7) at 2, while a
                    // power 0 shell deals 1. A kill scores 100 and may drop a pickup at maxShots
                    // percent; a surviving cannon in anim 4 is knocked to 5. Either way the shell
                    // stops.
                    if (other.variant > 0 && (other.currentAnim == 3 || other.currentAnim == 4 || other.currentAnim == 5)) {
                        other.variant -= entity.gravity + 1;
                        int splashType = 0;

                        if (other.variant <= 0) {
                            addHitScore(100);
                            splashType = 1;
                            other.queuedAnim = 6;
                            maybeDropPickup(other, maxShots);

                        } else {
                            addMissScore(0);

                            if (other.currentAnim == 4) {
                                other.queuedAnim = 5;
                            }
                        }

                        // The splash and particle burst appear at the hit cannon's box centre.
                        Entity splash1 = createSplash((other.posX + other.parent.posX), (other.posY + other.parent.posY), splashType);
                        positionRelative(splash1, other);
                        Particles
                                .emitBurstAt((other.posX + other.parent.posX), (other.posY + other.parent.posY),
                                        (GameCanvas.screenHeight * 128), 512);

                        entity.gravity = -1;
                    }

                    break;

                // Hitting an explosion's falling shell (anim 4) destroys it for 10 points and one
                // power; two player shells ignore each other.
                case 102:
                    if (other.currentAnim == 3) {
                        return;
                    }

                    addMissScore(10);
                    entity.gravity--;
                    createSplash(entity.posX, entity.posY, 1);
                    other.active = false;

                    break;

                case 114:
                case 105:
                    // Turrets can be hit outside anims 0 and 4: 30 points and links released,
                    // after which a type 105 is removed and a type 114 goes to anim 4. The shell
                    // loses one power.
                    if (other.currentAnim == 0 || other.currentAnim == 4) {
                        return;
                    }

                    addHitScore(30);

                    Entity splash = createSplash((other.posX + other.parent.posX), (other.posY + other.parent.posY), 0);
                    positionRelative(splash, other);
                    shiftTileOccupancy(other, -1);

                    if (other.type == 105) {
                        other.active = false;

                    } else {
                        other.queuedAnim = 4;
                    }

                    entity.gravity--;
                    maybeDropPickup(other, maxShots);

                    break;

                case 110:
                    // Shooting a pickup collects it, and anim 3 pickups only once their gate is
                    // clear. Subtype 1 restores half of maxAmmo, capped at maxAmmo. Subtypes 2 and
                    // 3 switch to spread or power mode with 4 shots, adding to the count only if
                    // that mode is already active; for example, spread with 3 shots left plus a
                    // subType 2 gives 7. Subtype 4 adds to kills.
                    if (other.currentAnim == 3 && !isClearToAct(other))
                        break;

                    addMissScore(0);

                    if (other.currentAnim == 3)
                        shiftTileOccupancy(other, -1);

                    switch (other.subType) {
                        case 1:
                            gunSprite.variant += maxAmmo / 2;

                            if (gunSprite.variant > maxAmmo)
                                gunSprite.variant = maxAmmo;

                            break;

                        case 2:
                            burstCount = 4 + (burstLeft == 2 ? burstCount : 0);
                            burstLeft = 2;

                            break;

                        case 3:
                            burstCount = 4 + (burstLeft == 3 ? burstCount : 0);
                            burstLeft = 3;

                            break;

                        case 4:
                            kills++;

                            break;
                    }

                    Particles.spawn(45, 4, other.posX, other.posY - 3072, 0, 0, 0, 0);
                    other.active = false;
                    entity.gravity--;
                    // The shell's animation shows its remaining power.
                    Entity.setAnimation(entity, entity.gravity);

                    break;

                // Power and bomb health are traded one for one while the shell has power left.
                // Example: power 4 against health 1 kills the bomb and leaves power 3, while power
                // 0 kills it and ends at −1, which removes the shell. A kill scores 20 and uses a
                // quarter of the usual drop chance.
                case 115: {
                    while (entity.gravity >= 0 && other.variant > 0) {
                        entity.gravity--;
                        other.variant--;
                    }

                    int splashType = 0;

                    if (other.variant <= 0) {
                        splashType = 1;
                        addMissScore(20);
                        other.active = false;
                        maybeDropPickup(other, maxShots / 4);
                    } else {
                        addMissScore(0);
                    }

                    createSplash(other.posX, other.posY, splashType);

                    break;
                }

                // Tanks use the same trade. A kill scores 500, releases links and may drop a
                // pickup; a surviving tank restarts at anim 0, where handleEvent moves it to a
                // bonus spot.
                case 121: {
                    int splashType = 0;

                    while (entity.gravity >= 0 && other.variant > 0) {
                        entity.gravity--;
                        other.variant--;
                    }

                    if (other.variant <= 0) {
                        addHitScore(500);
                        splashType = 1;
                        other.active = false;
                        shiftTileOccupancy(other, -1);
                        maybeDropPickup(other, maxShots);

                    } else {
                        addMissScore(0);
                        other.queuedAnim = 0;
                    }

                    createSplash(other.posX + other.parent.posX, other.posY + other.parent.posY - 2048, splashType);

                    break;
                }
            }
        }

        if (entity.gravity < 0)
            entity.active = false;
    }

    /**
     * Returns unless randomInt(100) is at most chance; for example, maxShots 40 drops on rolls up
     * to 40. The pickup is centred on source's box in source's parent's coordinates, with subType
     * randomRange(1, 3). It starts in anim 2 with timer 6 and flags 32, then gets anim 1's
     * 68-frame life.
     */
    public static final void maybeDropPickup(Entity source, int chance) {
        if (GameUtil.randomInt(100) > chance)
            return;

        Entity entity = Entity.spawn(110, 0, 0);
        positionRelative(entity, source);

        if (source.parent != null) {
            entity.posX -= source.parent.posX;
            entity.posY -= source.parent.posY;
        }

        entity.subType = (byte)GameUtil.randomRange(1, 3);
        Entity.setAnimation(entity, entity.subType - 1);
        entity.parent = source.parent;
        entity.currentAnim = 2;
        entity.queuedAnim = 2;
        entity.timer = 6;
        entity.flags = 32;
    }

    /**
     * Returns null when no entity is free; positionRelative accepts that null.
     */
    public static final Entity createSplash(int x, int y, int sub) {
        if (Entity.freeHead == null)
            return null;

        Entity splash = Entity.spawn(106, x, y);
        splash.flags = 296;
        Entity.setAnimation(splash, sub);

        return splash;
    }

    /**
     * Puts a type 103 blast at source's box centre plus the offset, and a type 102 anim 4 shell at
     * the same point falling at speed, which updateGame moves down until it splashes near
     * worldCenterY.
     */
    public static final void spawnExplosion(int offsetX, int offsetY, int speed, Entity source) {
        Entity entity = Entity.spawn(103, 0, 0);
        positionRelative(entity, source);
        entity.posX += offsetX;
        entity.posY += offsetY;
        entity.flags = 296;
        Entity.setAnimation(entity, 1);
        entity = Entity.allocate(102, 0, 0);
        entity = Entity.insertAfter(entity, reticleSprite);
        entity.velY = speed;
        entity.queuedAnim = 4;
        entity.flags |= 256;
        positionRelative(entity, source);
        entity.posX += offsetX;
        entity.posY += offsetY;
    }

    /**
     * Writes the hull into output, a column-major map with rows entries per column, placing hull
     * column i at map column i + 7. Every cell starts at 2 and all values drop by 3 at the end, so
     * values written here are 3 above the stored ones.
     */
    public static final void renderShipMask(int shipWidth, byte data[], byte output[], int rows) {
        for (int index = output.length - 1; index >= 0; index--)
            output[index] = 2;

        int previousHeight = 0;

        for (int columnIdx = 7; columnIdx < shipWidth + 7; columnIdx++) {
            byte b0;
            int l = (b0 = data[columnIdx - 7]) & 7;

            // The first column of each hull section gets the mask tiles in front of it.
            if (previousHeight == 0 && l > 0) {
                // Copies the mask into the seven map columns before the section. It starts l + 5
                // rows above the map bottom and stops after 10 rows or at the bottom; for example,
                // l = 2 with 16 rows draws rows 9 to 15.
                int startRow = rows - (l + 5);
                int outIdx = 0;
                int rowsDrawn = 0;

                for (int row = startRow; row < rows; row++) {
                    for (int col = -7; col < 0; col++) {
                        output[row + (col + columnIdx) * rows] = maskBuffer[outIdx];

                        outIdx++;
                    }

                    if (++rowsDrawn >= 10)
                        break;

                }
            }

            previousHeight = l;

            if (l != 0) {
                // offset is the index of the column's top hull cell: l = 2 at map column 7 with 16
                // rows gives 126, which is row 14. The rows below get 70, and the five rows above
                // get outline glyphs.
                int gap_mask = b0 >>> 5 & 7;
                int leftHeight = (columnIdx == 7) ? 0 : (data[columnIdx - 1 - 7] & 7);
                int rightHeight = (columnIdx == 7 + shipWidth - 1) ? 0 : (data[columnIdx + 1 - 7] & 7);
                int outline_type = 1;

                // A lower nonzero left neighbour gives outline_type 0 and a lower nonzero right
                // neighbour gives 2; the right one wins when both are lower.
                if (leftHeight != 0 && leftHeight < l)
                    outline_type = 0;

                if (rightHeight != 0 && rightHeight < l)
                    outline_type = 2;

                int offset = (columnIdx + 1) * rows - l;

                output[offset - 0] = 66;

                for (int k = 1; k < l; k++)
                    output[offset + k] = 70;

                output[offset - 1] = (b0 & 8) == 0 ? outerGlyphs[outline_type] : innerGlyphs[1];
                output[offset - 2] = (b0 & 16) != 0 && outline_type == 1 ? (byte) 95 : innerGlyphs[outline_type];
                output[offset - 3] = edgeGlyphs[outline_type];
                output[offset - 4] = bodyGlyphs[outline_type];
                output[offset - 5] = rightCapGlyphs[outline_type];

                // Only flat columns take the top decoration from bits 5 to 7. Value 6 puts the
                // left cap set in three rows and fills six more above with 21, 1 places the tail
                // pair, and 2 places 91.
                if (outline_type == 1) {
                    if (gap_mask == 6) {
                        output[offset - 3] = leftCapGlyphs[0];
                        output[offset - 4] = leftCapGlyphs[1];
                        output[offset - 5] = leftCapGlyphs[2];

                        for (int j1 = 0; j1 < 6; j1++)
                            output[offset - 6 - j1] = 21;

                    } else if (gap_mask == 1) {
                        output[offset - 4] = tailGlyphs[0];
                        output[offset - 5] = tailGlyphs[1];

                    } else if (gap_mask == 2)
                        output[offset - 4] = 91;
                }

                // After a section's last column, the next map column gets the six trail glyphs
                // from five rows above the hull top down to it, and the seventh in the hull rows
                // below.
                if (columnIdx - 7 == shipWidth - 1 || (l != 0 && (data[columnIdx - 7 + 1] & 7) == 0)) {
                    for (int j2 = 0; j2 <= 5; j2++)
                        output[(offset + rows) - (5 - j2)] = shipTrailGlyphs[j2];

                    for (int l2 = 1; l2 < l; l2++)
                        output[offset + rows + l2] = shipTrailGlyphs[6];

                }
            }
        }

        for (int index = output.length - 1; index >= 0; index--)
            output[index] -= 3;

    }

    /**
     * Draws a frame in this order: cannon overlays into the tile buffer, the tile map, the ground
     * fill, hull shading, particles behind and in front of entities, the prompt text and the HUD.
     * Vertical positions follow viewSprite's bob.
     */
    public static final void paint(Graphics g) {
        if (!levelReady)
            return;

        TileMapRenderer.viewOffsetY = -viewSprite.posY - Camera.offsetY >> 8;
        TileMapRenderer.updateView(Camera.camX - Camera.offsetX - viewSprite.posX, Camera.camY - viewSprite.posY - Camera.offsetY);

        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
            int width = 0;

            // Overlay width in tiles by cannon type; all other entities skip this pass.
            if (entity.type == 118) {
                width = 3;

            } else if (entity.type == 100) {
                width = 1;

            } else if (entity.type == 119) {
                width = 2;

            } else if (entity.type == 122) {
                width = 2;
            }

            if (width == 0)
                continue;

            // gravity packs the tile column, tile row and a frame stamp; velX keeps one buffer column age per byte.
            int tileCol = entity.gravity & 255;
            int tileRow = entity.gravity >> 8 & 255;

            int stamp;

            // A changed frame stamp, compared with frameIndex, means new artwork. All age bytes
            // then become 255 and the current frame is stored as the stamp.
            if ((stamp = entity.gravity >>> 16) != entity.frameIndex) {
                stamp = entity.frameIndex;
                entity.velX = -1;
            }

            // Ring buffer row of the cannon's map row. Example: ringRow 3, map row 10, top row 8
            // and 12 rows give buffer row 5.
            int bufferRow = (TileMapRenderer.ringRow + (tileRow - TileMapRenderer.tileY)) % TileMapRenderer.rows;
            int storedAges = entity.velX;
            int newAges = 0;

            for (int part = 0; part < width; part++) {
                int age = storedAges & 255;
                int visibleCol;

                if ((visibleCol = tileCol + part - TileMapRenderer.tileX) >= 0 && visibleCol < TileMapRenderer.cols) {
                    int bufferCol = (TileMapRenderer.ringCol + visibleCol) % TileMapRenderer.cols;

                    // The cannon is redrawn into a buffer column only when that column's age
                    // differs from the one stored for this part. Each part's age is kept in one
                    // byte of velX, part 0 lowest, and parts outside the view keep their stored
                    // age.
                    if (age != TileMapRenderer.columnAges[bufferCol]) {
                        TileMapRenderer.bufferGraphics.translate(bufferCol * 16, bufferRow * 16);
                        Entity.renderFlipped(TileMapRenderer.bufferGraphics, -part * 16, 0, entity, 16, TileMapRenderer.pixelHeight);
                        TileMapRenderer.bufferGraphics.translate(-bufferCol * 16, -bufferRow * 16);
                        age = TileMapRenderer.columnAges[bufferCol];
                    }
                }

                newAges = age << (part << 3) | newAges;
                storedAges >>>= 8;
            }

            // The tile column and row stay in gravity's low half, and the stamp goes back into its
            // high half.
            entity.velX = newAges;
            entity.gravity = entity.gravity & 65535 | stamp << 16;
        }

        TileMapRenderer.render(g, Camera.camX - Camera.offsetX - viewSprite.posX, Camera.camY - viewSprite.posY - Camera.offsetY);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // screenGroundY sits 2 pixels above the deck base on screen, and the ground colour fills
        // everything below it.
        int screenOriginX = Camera.toScreenX(0), screenGroundY = Camera.toScreenY(groundY) - 2, rockHeight;

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(TileMapRenderer.groundColor);
        g.fillRect(0, screenGroundY, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int cp = 0; cp < shipLength; cp++) {
            int maxLevel = shipColumns[cp] & 7;

            // Column 0 and each section's first column get shading arcs and three 16-pixel rects
            // to their left. Heights scale by (4096 − viewSprite.posY/2)/256 per level; with no
            // bob, maxLevel 3 gives depth 48, arc radius 32 and rect height 32.
            if (cp == 0 || ((shipColumns[cp - 1] & 7) == 0 && maxLevel != 0)) {
                // keel drawing
                int x = screenOriginX + cp * 16;

                g.setColor(TileMapRenderer.shadeColor);

                int depth;
                int arcSize = (depth = maxLevel * (4096 - (viewSprite.posY >> 1)) >> 8) + 16;
                int halfDepth = depth - depth / 2;
                int arcRadius = arcSize - arcSize / 2;

                g.fillArc(-48 + x - arcRadius, Camera.toScreenY(groundY) - 2 - arcRadius, arcRadius * 2, arcRadius * 2, 270, -45);

                g.fillArc(-112 + x - 64, Camera.toScreenY(groundY) + 0 + halfDepth - 16, 128, 32, 22, -45);

                int keelDepth;
                int height = (keelDepth = (maxLevel + 1) * (4096 - (viewSprite.posY >> 1)) >> 8) - keelDepth / 2;

                for (int offset = -3; offset < 0; offset++) {
                    g.fillRect(x + offset * 16, Camera.toScreenY(groundY) - 2, 16, height);
                }
            }
        }

        // ship-body
        int visibleCenterColumn = (scrollAnchor.posX / 16) >> 8;
        // Only columns near the anchor are drawn: from its tile column, half a screen width in
        // tiles either way, clamped to the hull.
        int halfVisibleColumns = (GameCanvas.centerX + 16 - 1) / 16;
        int drawStart = visibleCenterColumn - halfVisibleColumns;
        int drawEnd = visibleCenterColumn + halfVisibleColumns + 1;

        if (drawStart < 0)
            drawStart = 0;

        if (drawEnd >= shipLength)
            drawEnd = shipLength - 1;

        rockHeight = 0;
        int blockStartColumn = drawStart;

        for (int column = drawStart; column <= drawEnd; column++) {
            int currentHeight = (shipColumns[column] & 7) + 1;

            // Runs of equal height are merged into one rect of half their scaled height, drawn
            // when the height changes or the range ends. Runs of height 0 columns (currentHeight
            // 1) draw nothing.
            if (column == drawEnd || rockHeight != currentHeight) // block end
            {
                int blockHeight = rockHeight * (4096 - (viewSprite.posY >> 1)) >> 8;

                if (rockHeight != 1)
                    g.fillRect(screenOriginX + blockStartColumn * 16, screenGroundY, (column - blockStartColumn) * 16, blockHeight - blockHeight / 2);

                rockHeight = currentHeight;
                blockStartColumn = column;
            }

            // Each section's last column gets a block 32 pixels wide.
            if (column == shipLength - 1 || ((shipColumns[column + 1] & 7) == 0 && (shipColumns[column] & 7) != 0)) {
                int blockHeight = currentHeight * (4096 - (viewSprite.posY >> 1)) >> 8;

                g.fillRect(screenOriginX + column * 16, screenGroundY, 32, blockHeight - blockHeight / 2);
            }
        }

        // Layer 1 particles are drawn under the entities and layer 0 over them.
        Particles.renderLayer(g, 1);
        Entity.renderAll(g);
        Particles.renderLayer(g, 0);

        if (pendingMessageId != 0) {
            // The prompt lines are centred vertically as one block.
            int textY = (GameCanvas.screenHeight - BitmapFont.getLineHeight(1) * ScrollList.lines.length) >> 1;

            for (int line = 0; line < ScrollList.lines.length; line++) {
                BitmapFont.drawString(1, ScrollList.lines[line], GameCanvas.centerX, textY, 17);

                textY += BitmapFont.getLineHeight(1);
            }
        }

        // The shield bar is full in power mode with shots left; otherwise it is the streak out of
        // 10 in 1/256 units, so 5 hits give 128. Energy is gun health over maxAmmo on the same
        // scale. Both stop updating during the finish.
        if (gameState != 2) {
            if (burstLeft == 3 && burstCount > 0) {
                HudPanel.shield = 256;
            } else {
                HudPanel.shield = (consecutiveHits << 8) / 10;
            }

            HudPanel.goalValue = (scoreBase);
            HudPanel.energy = (gunSprite.variant << 8) / maxAmmo;
        }

        HudPanel.paintSprites(g);
        ScrollList.paintCovers(g);
    }

    public static final void updateEnding() {
        if (gameState == 1) {
            // The anchor's timer of 48 counts down in updateGame's entity pass; at 0 or below,
            // GameLoop.handleInput(2) takes over.
            if (scrollAnchor.timer <= 0) {
                GameLoop.handleInput(2);

                return;

            }

            // Sinks the anchor half a pixel per frame, and every fourth frame splashes at anchor +
            // worldCenterX + 8 pixels minus (timer × (screenWidth/12) / 48) × 12 pixels, so the
            // splashes move right as the timer falls. Example: screenWidth 240 at timer 24 takes
            // off 120 pixels.
            scrollAnchor.posY += 128;
            cameraDrift += 128;
            int step = GameCanvas.screenWidth / 12;
            int offset = -GameCanvas.worldCenterX + scrollAnchor.timer * step / 48 * 3072;

            if (scrollAnchor.timer % 4 == 0)
                createSplash(-offset + scrollAnchor.posX + 2048, scrollAnchor.posY, 1);

        }

        // The finish waits for viewSprite's timer of 68 to run out, then saves the stats and calls
        // GameLoop.handleInput(0).
        if (gameState == 2 && viewSprite.timer < 0) {
            saveStats();
            GameLoop.handleInput(0);
        }
    }

    /**
     * Yields once, then reads resource "sf" into maskBuffer for renderShipMask.
     */
    public static final void loadSfx() {
        Thread.yield();
        GameUtil.readResourceBytes(maskBuffer, "sf");

    }
}
