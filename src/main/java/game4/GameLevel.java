/*
 * Runs a level from shared static state. loadLevel resets counters and builds the map through
 * TileMap.load. Each updateFrame then advances waves and phase events, calls Entity.updateAll,
 * runs per-type behaviour in updateEntities, places the player's two attack boxes and steers the
 * camera, and renderLevel draws it all. createEntity gives new entities their type's flags and
 * physics, and setEntityState runs a state's exit and entry actions. handleEntityCollision fills
 * the enemies and hazards lists that the player's attacks read, while handleStomp, removeEntity
 * and dropLoot settle hits, kills and coins. loadLevel must run first, because player and both
 * boxes are used without null checks.
 */
package game4;

import javax.microedition.lcdui.Graphics;

public final class GameLevel
{
    /**
     * Per-type horizontal reach in position units (pixels shifted left by 8). updateEntities reads
     * it as inReach, and the type 1 and 35 walkers read it as inRange. The test needs the distance
     * to be below this value, so types left at 0 get no reach. For example, type 1 strikes only
     * when the player is less than 10240 units, 40 pixels, away.
     */
    public static int[] baseSpeedLimits = new int[129];
    /**
     * Per-type horizontal sight distance used for inSight in updateEntities. loadLevel rewrites
     * the listed types on each load. A phase 6 load raises every entry to Integer.MAX_VALUE, so
     * enemies notice the player at any horizontal distance. An entry of 0 makes inSight false for
     * that type.
     */
    public static int[] maxSpeedLimits = new int[129];
    /**
     * Coins per entity type, packed four bits each, so each count must stay within 0 to 15.
     * dropLoot spawns this many type 5 coins when an entity dies. createEntity adds the same
     * number to expectedKillCount, which gives the HUD percentage a total to divide by.
     */
    public static int[] baseCounts = GameUtil.newNibbleArray(129);
    /**
     * The player entity. loadLevel clears it and relies on TileMap.load to set it again, because
     * it is dereferenced straight after the load.
     */
    public static Entity player = null;
    /**
     * A type 111 box that updateFrame keeps in front of the player every frame. Enemy types
     * touching it are collected into enemies, which the player's attack states then hit. Its width
     * grows with running speed.
     */
    public static Entity shadowEntity = null;
    /**
     * A type 125 box that updateFrame keeps behind the player every frame. Enemies touching it are
     * collected into hazards, which the turn attack of state 17 and the shield attack of state 19
     * hit.
     */
    public static Entity healthBarEntity = null;
    /**
     * Number of valid entries in enemies and hazards. handleEntityCollision appends up to 8 to
     * each, the player's update reads them, and updateFrame zeroes both after updateEntities.
     * Entries beyond the count are left stale and ignored rather than cleared.
     */
    public static int enemyCollisionCount = 0;
    public static int hazardCollisionCount = 0;
    /**
     * Fixed eight-slot buffers filled by the type 111 and type 125 collision cases. A ninth enemy
     * touching a box before the next clear is not recorded.
     */
    public static Entity[] enemies = new Entity[8];
    public static Entity[] hazards = new Entity[8];
    /**
     * The type 19 entity shown in the centre panel while the player is in state 21 or rides a rope
     * of subType 2. It is deactivated and cleared when the player leaves state 21.
     */
    public static Entity carriedItem = null;
    /**
     * Chooses how state 21 behaves. It is taken from a type 19 entity's subType minus one, or set
     * to 7 and 8 by the rope sequence. Kinds 0, 3, 4, 6, 9, 10 and 11 freeze the player, and each
     * kind waits for its own key to leave. Any value other than 0 also enables air steering in
     * states 1 and 4 when GameLoop.nextState allows it. loadLevel resets it to -1.
     */
    public static int lastPhaseKind = -1;
    /**
     * Latches the single upward boost of state 6. The first entry gives velY -3072 and sets this
     * flag; later entries only redirect sideways. Entering state 4 and a ground-pound hit in
     * handleStomp clear it, and state 1 will not start state 6 while it is set.
     */
    public static boolean airborneSuppressed = false;
    /**
     * Live count of falling subType 69 type 22 entities in phase 1, capped at 6 by
     * updateLevelPhase. It drops when they leave the camera range or enter death state 253, and
     * the death path guards against going below 0.
     */
    public static int spawnedCount = 0;

    /**
     * Score shown as HudPanel.goalValue. Each coin adds 10 and each type 6 kit adds 250.
     */
    public static int scoreValue = 0;
    /**
     * Coins collected, counted both on contact and when the self-collecting subType 1 coins
     * expire. updateFrame turns it into a percentage of expectedKillCount for HudPanel.ammoCount.
     * The skip cheat adds 10000.
     */
    public static int comboCount = 0;
    /**
     * Type 6 kits collected on contact.
     */
    public static int kitCount = 0;
    /**
     * Total coins the level can yield. It is summed from baseCounts as entities are created or, in
     * phase 6, from the enemy types that type 51 spawners hold. A value of 0 makes the HUD show
     * 100 instead of dividing.
     */
    public static int expectedKillCount = 0;
    /**
     * Number of type 6 entities created since the last load.
     */
    public static int bounceCount = 0;
    /**
     * Incremented by removeEntity for each entity it marks dead.
     */
    public static int shotCount = 0;
    /**
     * Kills made with the state 17 turn attack in handleStomp.
     */
    public static int misfireCount = 0;
    /**
     * Frames during which damagePlayer does nothing; updateFrame counts it down by one per frame.
     * It is set to 32 on respawn and on entering states 13 and 22, and to 240 by the type 49
     * pickup.
     */
    public static int invulnerableTicks = 0;
    /**
     * Countdown used by the rope sequence. updateFrame decrements it every frame without a floor,
     * so it keeps falling below zero and the rope code can test it against -256 as a long timeout.
     */
    public static int bonusTicks = 0;
    /**
     * Frames left of the type 50 pickup effect. While positive, the shield does not drain in state
     * 19 and idle frames emit particles.
     */
    public static int rageTicks = 0;
    /**
     * When non-zero, the next updateFrame starts a cutscene with this value, clears it and skips
     * the rest of that frame's level update.
     */
    public static int pendingFlags = 0;
    /**
     * Set together with 240 invulnerable frames by the type 49 pickup. updateFrame clears it once
     * invulnerableTicks reaches 0, and while it is set the player emits particles.
     */
    public static boolean hazardActive = false;

    /**
     * Within this class this is used only as the camera's horizontal look-ahead: camera targets
     * are the player's X plus this value times direction. 8960 is 35 pixels. Entering state 3 in
     * phase 2, or entering state 11, sets it to 0 so the camera centres on the player.
     */
    public static int gravity = 8960;
    /**
     * Level mode read across the class. Phase 1 drops falling type 22 entities and phase 2 fires
     * type 107 missiles. Phases 4 and 5 run a type 127 entity, phase 6 runs spawner waves, and
     * phase 7 follows the last wave until the exit appears.
     */
    public static int levelPhase = 0;
    /**
     * Current wave number in phase 6. Type 51 spawners whose direction equals it are woken.
     */
    public static int waveIndex = 0;
    /**
     * Enemies killed in the current wave, raised by removeEntity in phase 6. The wave ends when it
     * equals waveKillCount.
     */
    public static int waveKillTarget = 0;
    /**
     * Enemies released in the current wave, counted when their spawners are woken.
     */
    public static int waveKillCount = 0;
    /**
     * Frames from entering phase 7 until the type 76 exit spawns; it starts at 64 after a phase 6
     * level loads.
     */
    public static int waveTimer = 0;
    /**
     * Enemy spawners still expected in phase 6. It is filled from waveSpawnedTotal whenever it is
     * 0 and lowered by removeEntity.
     */
    public static int waveEnemyTotal = 0;
    /**
     * Running count of enemy-holding spawners, added to each time waveEnemyTotal is found at 0.
     */
    public static int waveSpawnedTotal = 0;
    /**
     * Which of five rope-hanging poses is shown, 0 to 4, with 2 as the centre. The side keys step
     * it, and it is recomputed from the rope's angle when no key is held.
     */
    public static int lastDirectionBucket = 2;
    /**
     * Set by a type 20 entity when the player's top is inside its span; it sends the player into
     * state 11 instead of a jump or fall. It is cleared at the end of every player update, so it
     * lasts only until the player's case runs next.
     */
    public static boolean deferredStomp = false;
    /**
     * Set by a type 20 entity when the player's feet are inside its span; it makes the 0x200 key
     * drop the player 16 pixels into state 11. It is cleared together with deferredStomp.
     */
    public static boolean bossStompPending = false;
    /**
     * Read by the entries of states 0 and 13. While true, state 0 keeps the current velocity and
     * clears the flag, and state 13 skips its knockback.
     */
    public static boolean dashPending = false;
    public static boolean unusedFlag = false;
    /**
     * scrollY doubles as the level id that loadLevel loads when TileMap.collisionDirty is set.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Respawn point used by applyLevelState. It is taken from the player after loading and moved
     * to the player's position by type 47 checkpoints.
     */
    public static int startX = 0;
    public static int startY = 0;
    /**
     * Holds the player's direction at load, not a speed; applyLevelState restores it.
     */
    public static int levelSpeed = 1;
    /**
     * Wall-clock time of the first played updateFrame after loading, not of the load itself.
     */
    public static long levelStartTime = 0L;
    public static boolean levelTimerStarted = false;
    /**
     * Panel sizes computed once from the screen size when the class initialises; state 21 and the
     * rope sequence pick pairs of them. With a 240 pixel wide screen, cameraOffsetX is 240 * 32 /
     * 100 = 76.
     */
    public static final int cameraOffsetX = GameCanvas.screenWidth * 32 / 100;
    public static final int cameraOffsetY = GameCanvas.screenHeight * 20 / 100;
    public static final int cameraWidthPad = GameCanvas.screenWidth * 24 / 100;
    public static final int cameraHeightPad = GameCanvas.screenHeight * 29 / 100;
    /**
     * Centre panel size in pixels. renderLevel eases hudHeight toward hudTargetHeight in steps of
     * 15 per frame, and the carried item is shown and released only when the two are equal.
     * Setting hudTargetHeight to 0 lets the panel close over the following frames.
     */
    public static int hudWidth = 0;
    public static int hudHeight = 0;
    public static int hudTargetHeight = 0;

    /**
     * Spawn coordinates for spawnWave's nine slots, in position units. X is fixed per slot and Y
     * per row, and spawnYTable is rewritten for each spawn to match the current GameLoop.level.
     */
    public static int[] spawnXTable = new int[9];
    public static int[] spawnYTable = new int[4];

    /**
     * Counts enemies killed in phase 6; it is reset when a phase 6 level loads.
     */
    public static int spawnCounter;

    static {
        // Coin counts per type for baseCounts; every other type keeps 0 and drops no coins. Type
        // 17, for instance, yields 10.
        GameUtil.setNibble(baseCounts, 35, 3);
        GameUtil.setNibble(baseCounts, 23, 3);
        GameUtil.setNibble(baseCounts, 22, 3);
        GameUtil.setNibble(baseCounts, 43, 3);
        GameUtil.setNibble(baseCounts, 1, 3);
        GameUtil.setNibble(baseCounts, 16, 3);
        GameUtil.setNibble(baseCounts, 7, 3);
        GameUtil.setNibble(baseCounts, 2, 5);
        GameUtil.setNibble(baseCounts, 45, 5);
        GameUtil.setNibble(baseCounts, 44, 5);
        GameUtil.setNibble(baseCounts, 10, 5);
        GameUtil.setNibble(baseCounts, 17, 10);
        GameUtil.setNibble(baseCounts, 8, 10);
        GameUtil.setNibble(baseCounts, 13, 10);
        GameUtil.setNibble(baseCounts, 36, 10);
        GameUtil.setNibble(baseCounts, 72, 0);
        GameUtil.setNibble(baseCounts, 6, 10);

        // Reach per type for baseSpeedLimits: 10240 is 40 pixels and 5632 is 22.
        baseSpeedLimits[1] = 10240;
        baseSpeedLimits[7] = 8192;
        baseSpeedLimits[2] = 10240;
        baseSpeedLimits[12] = 8192;
        baseSpeedLimits[16] = 8192;
        baseSpeedLimits[22] = 16384;
        baseSpeedLimits[23] = 16384;
        baseSpeedLimits[35] = 5632;

        // Slot X positions in pixels, shifted into position units. spawnWave adds 100 pixels to
        // slots at or beyond 300 pixels on level 2.
        spawnXTable[0] = 495 << 8;
        spawnXTable[1] = 200 << 8;
        spawnXTable[2] = 475 << 8;
        spawnXTable[3] = 226 << 8;
        spawnXTable[4] = 493 << 8;
        spawnXTable[5] = 229 << 8;
        spawnXTable[6] = 483 << 8;
        spawnXTable[7] = 208 << 8;
        spawnXTable[8] = 325 << 8;

        // Default row heights, which spawnWave also restores for levels other than 2. The last row
        // starts 40 pixels above the origin.
        spawnYTable[0] = 163 << 8;
        spawnYTable[1] = 90 << 8;
        spawnYTable[2] = 13 << 8;
        spawnYTable[3] = -40 << 8;

        spawnCounter = 0;
    }

    /**
     * Prepares a level. It resets per-level counters and flags, loads the map through TileMap.load
     * and records the player's start. It then creates the two attack boxes, resets sight
     * distances, applies the setup of the current levelPhase and puts the player in state 0.
     * Sub-level 1 also resets RoundState, so whatever is kept there carries over only between
     * sub-levels of one world.
     */
    public static final void loadLevel(int world, int subLevel) {
        if (subLevel == 1) {
            RoundState.reset();
        }

        // The helper entities are cleared before loading so references to the previous level's
        // entities are dropped; the new map has to supply a player.
        player = null;
        shadowEntity = null;
        healthBarEntity = null;

        deferredStomp = false;
        bossStompPending = false;
        dashPending = false;
        airborneSuppressed = false;
        hazardActive = false;
        enemyCollisionCount = 0;
        hazardCollisionCount = 0;
        lastPhaseKind = -1;
        gravity = 8960;
        invulnerableTicks = 0;
        bonusTicks = 0;
        rageTicks = 0;
        levelTimerStarted = false;
        levelStartTime = 0L;
        expectedKillCount = 0;
        bounceCount = 0;
        kitCount = 0;
        comboCount = 0;
        shotCount = 0;
        misfireCount = 0;
        HudPanel.stage = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudTargetHeight = 0;
        HudPanel.shield = 0;

        // In modeType 0 the id is 10 * world + subLevel, so world 2, sub-level 3 gives 23; the
        // test map of a queued cutscene uses scrollY instead. Other modes use world directly.
        int levelId = world;
        if (GameLoop.modeType == 0) {
            levelId = TileMap.collisionDirty ? scrollY : 10 * world + subLevel;
        }
        new StringBuffer().append("Attemping to load level: ").append(levelId).toString();
        // TileMap.load builds the level's entities, and the lines after it read player directly,
        // so the loaded map must contain a player.
        TileMap.load(levelId);
        startX = player.posX;
        startY = player.posY;
        levelSpeed = player.direction;

        // Both boxes are created after the map. Their horizontal extents are set per type in
        // SpriteCache.entityBoxHeight, which this class uses as a width in pixels: 32 for the
        // front box and 20 for the rear one.
        shadowEntity = GameLevel.spawnEntity(111, 0, 0, 0);
        healthBarEntity = GameLevel.spawnEntity(125, 0, 0, 0);

        SpriteCache.entityBoxHeight[shadowEntity.type] = 32;
        SpriteCache.entityBoxHeight[healthBarEntity.type] = 20;

        Camera.setDampingXY(128, 128);

        // Sight distances are rewritten on each load because a phase 6 load sets the whole array
        // to Integer.MAX_VALUE; only these ten types are restored.
        maxSpeedLimits[1] = 32768;
        maxSpeedLimits[7] = 45056;
        maxSpeedLimits[2] = 32768;
        maxSpeedLimits[12] = 32768;
        maxSpeedLimits[16] = 32768;
        maxSpeedLimits[22] = 24576;
        maxSpeedLimits[23] = 40960;
        maxSpeedLimits[35] = 32768;
        maxSpeedLimits[43] = 32768;
        maxSpeedLimits[44] = 32768;

        // levelPhase is read as it stands after TileMap.load.
        switch (levelPhase) {
            case 4:
            case 5:
                {
                    // Phases 4 and 5 add a type 127 entity that updateEntities moves each frame.
                    // updateCameraPosition gives it a start position: at the map bottom in phase
                    // 5, or one world width ahead of the player otherwise.
                    Entity cameraEntity = spawnEntity(127, 1, 0, 0);
                    GameLevel.updateCameraPosition(cameraEntity);
                    break;
                }
            // Phase 6 starts with every wave counter at 0. The first updateWaveProgress therefore
            // sees waveKillTarget equal to waveKillCount and opens wave 1 at once.
            case 6:
                spawnCounter = 0;
                waveKillTarget = 0;
                waveIndex = 0;
                waveKillCount = 0;
                waveTimer = 64;
                waveEnemyTotal = 0;
                waveSpawnedTotal = 0;
                // Unlimited sight lets every enemy spot the player at any horizontal distance
                // during waves.
                for (int index = 0; index < 129; ++index) {
                    maxSpeedLimits[index] = Integer.MAX_VALUE;
                }
                // createEntity does not add enemies created during phase 6 to expectedKillCount.
                // The coins of the waves are counted here instead, from the enemy type each
                // spawner holds in subType.
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                    if (entity.type == 51) {
                        expectedKillCount += GameUtil.getNibble(baseCounts, entity.subType);
                    }
                }
                break;
            // Other phases only reset the phase 1 drop count.
            default:
                spawnedCount = 0;
                break;
        }

        // previousState -1 matches no exit case, so only the state 0 entry runs: animation 21 and,
        // unless dashPending is set, zero velocity.
        GameLevel.setEntityState(player, -1, 0);
    }

    /**
     * Resets the player and level entities to the saved start without reloading the map. The
     * player gets health 100, the start point and facing, 32 invulnerable frames and state 0.
     * Transient objects are then cleared, live battle enemies are sent home, and the camera snaps
     * to the player. Score and counters are kept.
     */
    public static final void applyLevelState() {
        GameLevel.player.variant = 100;
        GameLevel.player.posX = GameLevel.startX;
        GameLevel.player.posY = GameLevel.startY;
        GameLevel.player.direction = GameLevel.levelSpeed;
        GameLevel.invulnerableTicks = 32;

        GameLevel.player.queuedAnim = 0;

        // Flag 2 is set when the player falls low in a switch-locked map in updateEntities, and
        // while it is set that fall check is skipped. Clearing it here re-arms the check.
        if ((GameLevel.player.flags & 2) != 0) {
            GameLevel.player.flags &= ~2;
        }

        Entity entity = Entity.activeHead;

        while (entity != null) {
            switch (entity.type) {
                // Coins, missiles, blasts and similar short-lived objects are parked one world
                // height below the player and deactivated, so none of them can touch the player at
                // the restart.
                case 5:
                case 90:
                case 93:
                case 101:
                case 102:
                case 107:
                case 123:
                    entity.posY = GameLevel.player.posY + GameCanvas.worldHeight;
                    entity.active = false;
                    break;
                case 8:
                case 13:
                case 17:
                case 27:
                case 28:
                case 36:
                case 72:
                    // the home position is kept packed in the friction field
                    if (entity.variant > 0) {
                        // The friction field holds the X pixel in its upper 16 bits and the Y
                        // pixel in its lower 16 bits, and both are shifted into position units.
                        // For friction (100 << 16) | 50 this gives posX 25600 and posY 12800. Only
                        // enemies still alive, with variant above 0, are sent back.
                        entity.posX = entity.friction >>> 8 & ~0xff;
                        entity.posY = entity.friction << 8 & 0xffffff;

                        Entity.setAnimation(entity, 0);
                    }
                    break;
                // In phase 1 the falling subType 69 drops are removed like the objects above.
                case 22:
                    if (GameLevel.levelPhase == 1 && entity.subType == 69) {
                        entity.posY = GameLevel.player.posY + GameCanvas.worldHeight;
                        entity.active = false;
                    }
                    break;
                // The type 127 entity is repositioned relative to the restored player.
                case 127:
                    GameLevel.updateCameraPosition(entity);
                    break;
                default:
                    break;
            }
            entity = entity.next;
        }

        // Uses the same target formula as updateFrame's camera target, but applied with jumpTo so
        // the view snaps to the restart instead of easing.
        Camera.jumpTo(GameLevel.player.posX + gravity * GameLevel.player.direction + (SpriteCache.entityBoxHeight[GameLevel.player.type] >> 1 << 8), GameLevel.player.posY);
    }

    /**
     * Forwards to damagePlayer with the same amount; the source entity does not change the result.
     */
    public static final void damagePlayerFrom(int amount, Entity source) {
        damagePlayer(amount);
    }

    /**
     * Subtracts amount from the player's health in variant and queues the hurt state 13.
     * Invulnerability begins only when state 13 is entered, so several hits arriving before that
     * each subtract.
     */
    public static final void damagePlayer(int amount) {
        // State 19, the shield attack, blocks all damage, as do invulnerableTicks and
        // GameCanvas.cheatToggleOne below.
        if (GameLevel.player.currentAnim == 19) {
            return;
        }
        if (GameLevel.invulnerableTicks > 0 || GameCanvas.cheatToggleOne) {
            return;
        }

        GameLevel.player.variant -= amount;
        GameLevel.player.queuedAnim = 13;
        // Clears the repeated-key state so a held input does not carry into the hurt state.
        GameCanvas.repeatKeyState = 0;
    }

    /**
     * Chooses the entity type for one spawn slot, or -1 for an empty slot. It uses a roll from 0
     * to 99 shifted up by waveIndex, so later waves pass the lower thresholds more often and empty
     * slots and the first listed type grow rarer. tier picks the type family and slotKind the mix
     * within it.
     */
    public static final int pickEnemyType(int tier, int slotKind) {
        // Mixing GameLoop.tick into the random number keeps the roll within 0 to 99 through the
        // modulo.
        int roll = (GameLoop.tick + GameUtil.randomInt(100)) % 100;
        int value = roll + waveIndex;
        // Beyond wave 50 the shift stops growing and value becomes roll + 50. At wave 60 with roll
        // 20, value is 20 + 60 - 10 = 70.
        if (waveIndex > 50) {
            value -= waveIndex - 50;
        }

        // Worked case: tier 0, slotKind 0, wave 3 and roll 88 give value 91. That passes the 30,
        // 70 and 90 checks and returns 22.
        switch (tier) {
            case 0: {
                switch (slotKind) {
                    case 0:
                        if (value < 30) {
                            return -1;
                        }
                        if (value < 70) {
                            return 35;
                        }
                        if (value < 90) {
                            return 23;
                        }
                        if (value < 100) {
                            return 22;
                        }
                        return 43;
                    case 1:
                        if (value < 80) {
                            return 35;
                        }
                        return 23;
                    case 2:
                        if (value < 40) {
                            return -1;
                        }
                        if (value < 80) {
                            return 22;
                        }
                        return 43;
                    default:
                        return -1;
                }
            }
            case 1: {
                switch (slotKind) {
                    case 0:
                        if (value < 30) {
                            return -1;
                        }
                        if (value < 70) {
                            return 1;
                        }
                        if (value < 90) {
                            return 7;
                        }
                        return 16;
                    case 1:
                        if (value < 70) {
                            return 1;
                        }
                        return 16;
                    case 2:
                        if (value < 30) {
                            return -1;
                        }
                        return 7;
                    default:
                        return -1;
                }
            }
            case 2: {
                switch (slotKind) {
                    case 0:
                        if (value < 50) {
                            return -1;
                        }
                        if (value < 70) {
                            return 2;
                        }
                        if (value < 90) {
                            return 44;
                        }
                        return 45;
                    case 1:
                        if (value < 80) {
                            return 2;
                        }
                        return 44;
                    case 2:
                        if (value < 30) {
                            return -1;
                        }
                        return 45;
                    default:
                        return -1;
                }
            }
            // Tier 3 ignores the roll; spawnWave later turns some of its type 6 results into
            // pickups.
            case 3: {
                switch (slotKind) {
                    case 0:
                    case 1:
                        return 6;
                    default:
                        return -1;
                }
            }
            default:
                break;
        }

        return -1;
    }

    /**
     * Creates the type 51 spawners of one wave in nine fixed slots. The tier follows waveIndex,
     * each slot asks pickEnemyType for a type, and each non-empty slot gets a spawner holding that
     * type in subType and the wave number in direction. The caller wakes them right after by
     * matching direction against waveIndex.
     */
    public static final void spawnWave() {
        int tier;
        // Later levels start further into the tier schedule. The only caller increments waveIndex
        // first, so on level 1 waves 1 to 4 use tier 0, wave 5 tier 3, 6 to 9 tier 1, 10 tier 3,
        // 11 to 14 tier 2, 15 tier 3, and later waves a random tier. On level 2 the schedule is
        // shifted by five waves.
        int offset = (GameLoop.level - 1) * 5;
        if (waveIndex < 5 - offset) {
            tier = 0;
        }
        else if (waveIndex == 5 - offset) {
            tier = 3;
        }
        else if (waveIndex < 10 - offset) {
            tier = 1;
        }
        else if (waveIndex == 10 - offset) {
            tier = 3;
        }
        else if (waveIndex < 15 - offset) {
            tier = 2;
        }
        else if (waveIndex == 15 - offset) {
            tier = 3;
        }
        else {
            tier = GameUtil.randomInt(3);
        }

        for (int slot = 0; slot < 9; ++slot) {
            int enemyType;
            // Slots 0, 1, 4, 5 and 8 use slot kind 0, slots 2 and 3 use kind 1, and slots 6 and 7
            // use kind 2.
            if (slot == 0 || slot == 1 || slot == 4 || slot == 5 || slot == 8)
            {
                enemyType = pickEnemyType(tier, 0);
            } else if (slot == 2 || slot == 3)
            {
                enemyType = pickEnemyType(tier, 1);
            } else
            {
                enemyType = pickEnemyType(tier, 2);
            }
            // Type 2 is not spawned as is; it is swapped for 44 or 45 with even odds.
            if (enemyType == 2)
            {
                if (GameUtil.randomInt(2) == 0)
                {
                    enemyType = 44;
                } else
                {
                    enemyType = 45;
                }
            }

            // Slots 0 to 3 share the first row, 4 and 5 the second, 6 and 7 the third, and slot 8
            // the last.
            int row;
            if (slot < 4) {
                row = 0;
            } else if (slot < 6) {
                row = 1;
            } else if (slot < 8) {
                row = 2;
            } else {
                row = 3;
            }

            // bonus pickups replace the kit slot
            if (enemyType == 6) {
                // Slots 0, 1, 4 and 5 keep type 6. Slot 8 becomes 49, slot 2 becomes 48 and slot 3
                // becomes 50.
                if (slot == 8) {
                    enemyType = 49;
                }
                if (slot == 2) {
                    enemyType = 48;
                }
                if (slot == 3) {
                    enemyType = 50;
                }
            }

            if (enemyType != -1)
            {
                // Rows are reset for every spawn because level 2 overwrites the shared table.
                if (GameLoop.level == 2)
                {
                    spawnYTable[0] = 375 << 8;
                    spawnYTable[1] = 375 << 8;
                    spawnYTable[2] = 260 << 8;
                    spawnYTable[3] = 260 << 8;
                } else
                {
                    spawnYTable[0] = 163 << 8;
                    spawnYTable[1] = 90 << 8;
                    spawnYTable[2] = 13 << 8;
                    spawnYTable[3] = -40 << 8;
                }

                // The condition reduces to level 2 with a slot X of at least 300 pixels. Slot 2 at
                // 475 pixels then spawns at 575, while slot 1 at 200 pixels stays where it is.
                if (GameLoop.level == 2 && (GameLoop.level != 2 || spawnXTable[slot] >= 300 << 8)) {
                    // createEntity stores param, here waveIndex, as the spawner's direction;
                    // updateWaveProgress uses that to match spawners to waves.
                    createEntity(51, 0, spawnXTable[slot] + (100 << 8), spawnYTable[row], waveIndex, enemyType, 0, 0, 0, 0);
                } else {
                    createEntity(51, 0, spawnXTable[slot], spawnYTable[row], waveIndex, enemyType, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Advances one frame of play. It handles the skip cheat and pending cutscenes, then runs wave
     * and phase logic, entity movement and behaviour, timers and death checks. After that it
     * places the attack boxes, sets the HUD values, moves the camera and places any carried item.
     * Collision counts are cleared only after updateEntities has read them, and boxes and camera
     * are placed after the player has moved.
     */
    public static final void updateFrame()
    {
        // The skip cheat adds 10000 to the coin count. It ends the waves in phase 6; in other
        // phases it moves the player onto a type 76 exit, falling back to a type 25 entity. It is
        // consumed after one frame.
        if (GameCanvas.skipLevelCheat) {
            GameLevel.comboCount += 10000;
            if (GameLevel.levelPhase == 6) {
                GameLevel.levelPhase = 7;
            } else {
                Entity exit;
                if ((exit = Entity.findByType(76)) == null) {
                    exit = Entity.findByType(25);
                }

                if (exit != null) {
                    GameLevel.player.posX = exit.posX;
                    GameLevel.player.posY = exit.posY;
                }
            }
            GameCanvas.skipLevelCheat = false;
        }

        // A pending cutscene replaces the whole level update for this frame, so nothing moves and
        // no timer runs.
        if (GameLevel.pendingFlags != 0) {
            CutscenePlayer.startCutscene(GameLevel.pendingFlags, 0, 0, 1);
            GameLevel.pendingFlags = 0;
            GameLoop.handleInput(3);
        } else {

            // Map segments are built from the camera X left by the previous frame, before anything
            // moves.
            TileMap.buildSegments(Camera.camX);

            updateWaveProgress();
            updateLevelPhase();
            // The level timer starts on the first played frame, so frames spent on a cutscene
            // before it are not counted.
            if (!GameLevel.levelTimerStarted) {
                GameLevel.levelStartTime = System.currentTimeMillis();
                GameLevel.levelTimerStarted = true;
            }

            Particles.update();
            Entity.updateAll();
            updateEntities();

            // The counts are cleared after updateEntities has used what was gathered since the
            // last clear, so the next gathering starts empty.
            GameLevel.enemyCollisionCount = 0;
            GameLevel.hazardCollisionCount = 0;

            // Keeps the player inside the camera bounds widened by worldCenterX on each side, with
            // the right limit reduced by the player's width in position units.
            GameLevel.player.posX = GameUtil.clamp(GameLevel.player.posX,
                Camera.minX - GameCanvas.worldCenterX,
                Camera.maxX + GameCanvas.worldCenterX - (GameLevel.player.getWidth() << 8));

            if (GameLevel.invulnerableTicks > 0) {
                --GameLevel.invulnerableTicks;
            }
            if (GameLevel.rageTicks > 0) {
                --GameLevel.rageTicks;
            }
            // hazardActive ends on the frame invulnerableTicks reaches 0.
            if (GameLevel.invulnerableTicks == 0) {
                GameLevel.hazardActive = false;
            }

            // Not clamped, so it keeps decreasing below zero; the rope sequence relies on that.
            --GameLevel.bonusTicks;
            // Health at or below 0, or a fall past the map's bottom (mapHeight tiles of 16 pixels,
            // shifted), ends the attempt. For a 30 tile map that limit is 480 pixels, 122880
            // units. setEntityState runs the current state's exit actions and GameLoop.handleInput
            // receives 2, and the boxes and camera are not updated this frame.
            if (GameLevel.player.variant <= 0)
            {
                setEntityState(GameLevel.player, GameLevel.player.currentAnim, 0);
                GameLoop.handleInput(2);
            } else if (GameLevel.player.posY > TileMap.mapHeight * 16 << 8)
            {
                setEntityState(GameLevel.player, GameLevel.player.currentAnim, 0);
                GameLoop.handleInput(2);
            } else
            {
                // The front box width is the player's width plus 16 pixels, or in running state 3
                // plus |velX| * 4 >> 8 pixels. At the steady running speed of 2048 that gives 32 +
                // 12 = 44 pixels. State 19 uses a fixed 56.
                if (GameLevel.player.currentAnim != 19) {
                    SpriteCache.entityBoxHeight[GameLevel.shadowEntity.type] = (byte) ((GameLevel.player.currentAnim == 3 ? (byte) (GameUtil.abs(GameLevel.player.velX) * 8192 / 2048 >> 8) : (byte) 16) + SpriteCache.entityBoxHeight[GameLevel.player.type]);
                } else {
                    SpriteCache.entityBoxHeight[GameLevel.shadowEntity.type] = 56;
                }

                // Facing +1, the front box starts at the player's X. Facing -1, it is shifted left
                // by its extra width so its right edge meets the player's. Both boxes are centred
                // vertically on the player using half of entityExtra for each type.
                GameLevel.shadowEntity.posX = GameLevel.player.posX - (GameLevel.player.direction == 1 ? 0 : SpriteCache.entityBoxHeight[GameLevel.shadowEntity.type] - SpriteCache.entityBoxHeight[GameLevel.player.type] << 8);
                GameLevel.shadowEntity.posY = GameLevel.player.posY + (SpriteCache.entityExtra[GameLevel.player.type] >> 1 << 8) - (SpriteCache.entityExtra[GameLevel.shadowEntity.type] >> 1 << 8);
                // The rear box sits behind the player: 20 pixels to the left when facing +1, or
                // just past the player's right edge when facing -1.
                GameLevel.healthBarEntity.posX = GameLevel.player.posX - (GameLevel.player.direction == -1 ? -(SpriteCache.entityOffsetY[GameLevel.player.type] + SpriteCache.entityBoxHeight[GameLevel.player.type] << 8) : SpriteCache.entityBoxHeight[GameLevel.healthBarEntity.type] << 8);
                GameLevel.healthBarEntity.posY = GameLevel.shadowEntity.posY;

                // ammoCount is the coin percentage, so 30 of 60 coins gives 50. energy maps health
                // 100 to 256.
                HudPanel.ammoCount = GameLevel.expectedKillCount > 0 ? GameLevel.comboCount * 100 / GameLevel.expectedKillCount : 100;
                HudPanel.energy = 256 * GameLevel.player.variant / 100;
                HudPanel.goalValue = GameLevel.scoreValue;
                // The look-ahead target adds gravity (35 pixels by default) in the facing
                // direction plus half the player's width. For a player with a parent, such as a
                // rope, the parent's position is added as well.
                int targetX = GameLevel.player.posX + GameLevel.gravity * GameLevel.player.direction + (SpriteCache.entityBoxHeight[GameLevel.player.type] >> 1 << 8);
                int targetY = GameLevel.player.posY;

                if (GameLevel.player.parent != null) {
                    targetX += GameLevel.player.parent.posX;
                    targetY += GameLevel.player.parent.posY;
                }

                Camera.setTarget(targetX, targetY);
                Camera.update();

                // The carried item is placed near the camera centre while the player reads it in
                // state 21, or rides a rope of subType 2. On such a rope the item's direction
                // follows the rope's swing: 6 while it moves in +X and 4 otherwise. Its animation
                // restarts only when that direction changes.
                if ((GameLevel.player.currentAnim == 21 && GameLevel.carriedItem != null) || (GameLevel.player.currentAnim == 10 && GameLevel.player.parent.subType == 2)) {
                    // Flag 2, set when the item was taken, stays on until the panel has fully
                    // opened.
                    if (GameLevel.hudHeight == GameLevel.hudTargetHeight) {
                        GameLevel.carriedItem.flags &= ~2;
                    }
                    if (GameLevel.player.currentAnim == 10 && GameLevel.player.parent.subType == 2) {
                        int previousDirection = GameLevel.carriedItem.direction;
                        if (GameLevel.player.parent.velX > 0) {
                            GameLevel.carriedItem.direction = 6;
                        } else {
                            GameLevel.carriedItem.direction = 4;
                        }
                        if (previousDirection != GameLevel.carriedItem.direction) {
                            Entity.setAnimation(GameLevel.carriedItem, GameLevel.carriedItem.direction);
                        }
                    }
                    // The item is anchored to the camera rather than the world: half its width
                    // left of camX and half of worldCenterY above camY. It is then nudged by fixed
                    // pixel offsets for each direction.
                    GameLevel.carriedItem.posX = Camera.camX - (SpriteCache.entityBoxHeight[GameLevel.carriedItem.type] >> 1 << 8);
                    GameLevel.carriedItem.posY = Camera.camY - (GameCanvas.worldCenterY >> 1);
                    GameLevel.carriedItem.posX += 1024;
                    if (GameLevel.carriedItem.direction == 8) {
                        GameLevel.carriedItem.posY -= 3072;
                    }
                    if (GameLevel.carriedItem.direction == 6) {
                        GameLevel.carriedItem.posX -= 1024;
                        GameLevel.carriedItem.posY -= 1024;
                    }
                    if (GameLevel.carriedItem.direction == 4) {
                        GameLevel.carriedItem.posX += 1024;
                        GameLevel.carriedItem.posY -= 1024;
                    }
                    if (GameLevel.carriedItem.direction == 5) {
                        GameLevel.carriedItem.posX += 256;
                        GameLevel.carriedItem.posY -= 1024;
                    }
                }
            }
        }
    }

    /**
     * Steps the wave sequence in phase 6 and counts down to the exit in phase 7.
     */
    public static final void updateWaveProgress()
    {
        if (GameLevel.levelPhase == 6)
        {
            // On the first pass, and whenever waveEnemyTotal has fallen back to 0, the
            // enemy-holding spawners in the list are added to waveSpawnedTotal.
            if (GameLevel.waveEnemyTotal == 0)
            {
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    if (entity.type == 51 && isEnemyType(entity.subType))
                    {
                        ++GameLevel.waveSpawnedTotal;
                    }
                }
                GameLevel.waveEnemyTotal = GameLevel.waveSpawnedTotal;
            }
            // A wave is over when the kills counted by removeEntity equal the enemies released for
            // it. Both start at 0, so the first call opens wave 1 at once. With three enemy
            // spawners in a wave, the third kill brings waveKillTarget to 3 and the next wave
            // begins.
            if (GameLevel.waveKillTarget == GameLevel.waveKillCount)
            {
                ++GameLevel.waveIndex;
                GameLevel.waveKillCount = 0;
                GameLevel.waveKillTarget = 0;
                // In mode 4, waves are generated instead of placed in the map: unused sprites are
                // freed and spawnWave builds the new wave's spawners, which the loop below wakes
                // immediately.
                if (GameLoop.modeType == 4)
                {
                    SpriteCache.unloadUnused();
                    spawnWave();
                }

                // wake up the spawners of the new wave
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    // The spawner's state is set directly rather than queued, so no entry action
                    // runs; the type 51 case in updateEntities releases its entity once the
                    // spawner is off screen. Spawners holding non-enemy types wake too but are not
                    // counted.
                    if (entity.type == 51 && entity.direction == GameLevel.waveIndex && entity.currentAnim == 0)
                    {
                        entity.currentAnim = 1;
                        if (isEnemyType(entity.subType))
                        {
                            ++GameLevel.waveKillCount;
                        }
                    }
                }
                // Outside mode 4, a wave with no enemies means the placed waves have run out, and
                // the level moves to phase 7.
                if (GameLoop.modeType != 4 && GameLevel.waveKillCount == 0)
                {
                    GameLevel.levelPhase = 7;
                    return;
                }
            }
        }
        else if (GameLevel.levelPhase == 7)
        {
            // waveTimer keeps decreasing after 0, so the exit spawns once, 64 frames after phase 7
            // begins on a freshly loaded phase 6 level.
            if (--GameLevel.waveTimer == 0)
            {
                spawnEntity(76, 0, GameLevel.player.posX, GameLevel.player.posY);
            }
        }
    }

    /**
     * Adds the per-frame events of phases 1 and 2; other phases do nothing here.
     */
    public static final void updateLevelPhase()
    {
        switch (GameLevel.levelPhase)
        {
            case 1:
                // Phase 1 keeps at most six subType 69 type 22 drops at a time. A new one has a 1
                // in 12 chance per frame while the player is in state 0, otherwise 1 in 30, plus a
                // further 1 in 6 chance while the player faces +1.
                if (GameLevel.spawnedCount < 6
                        && (GameLevel.player.currentAnim == 0 && GameUtil.randomInt(12) == 0 || GameLevel.player.currentAnim != 0 && GameUtil.randomInt(30) == 0 || GameLevel.player.direction == 1 && GameUtil.randomInt(6) == 0))
                {
                    // Drops appear just right of the camera centre, 36 pixels plus randomInt(50)
                    // pixels above the player, and start in state 3, a fixed leap toward -X.
                    Entity dropped = createEntity(22, 1, Camera.camX + (GameUtil.randomInt(15) << 8) + GameCanvas.worldCenterX, GameLevel.player.posY - 9216 - (GameUtil.randomInt(50) << 8), -1, 69, 0, 0, 0, 0);
                    dropped.queuedAnim = 3;
                    ++GameLevel.spawnedCount;
                }

                // Drops more than twice worldCenterX from the camera X are removed and free their
                // place in the count.
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    if (entity.type == 22 && entity.subType == 69 && (entity.posX > Camera.camX + GameCanvas.worldCenterX * 2 || entity.posX < Camera.camX - GameCanvas.worldCenterX * 2))
                    {
                        entity.active = false;
                        --GameLevel.spawnedCount;
                    }
                }
                // Phase 1 also emits one particle per frame near the camera centre.
                Particles.spawn(0, 4, Camera.camX + (GameCanvas.worldCenterX - 1792) + (GameUtil.randomRange(-4, 4) << 8), Camera.camY + GameUtil.randomInt(GameCanvas.worldCenterX / 2), 0, 0, 0, 0);
                return;
            case 2:
            {
                // Phase 2 fires a volley with a 1 in 35 chance while the player faces -1, 1 in 15
                // while facing +1, and on every 50th tick.
                if (GameLevel.player.direction == -1 && GameUtil.randomInt(35) == 0 || (GameLevel.player.direction == 1 && GameUtil.randomInt(15) == 0) || GameLoop.tick % 50 == 0)
                {
                    int rise = GameUtil.randomInt(50);
                    int fall = GameUtil.randomInt(50);
                    // lead is half the player's horizontal speed while facing -1, and 0 while
                    // facing +1. It moves the volley nearer and speeds the missile up.
                    int lead = GameUtil.abs(GameLevel.player.velX) / 2;

                    if (GameLevel.player.direction == 1)
                    {
                        lead = 0;
                    }

                    for (int count = 5; count >= 0; count--)
                    {
                        Particles.spawn(0, 4, Camera.camX + (GameCanvas.worldCenterX - 3840) + (GameUtil.randomRange(-4, 4) << 8) - lead, GameLevel.player.posY - (rise << 8) + (fall << 8), 0, 0, 0, 0);
                    }

                    // The missile starts right of the camera centre at the particles' height and
                    // flies toward -X at 1280 plus twice the lead. Flag 0x200 is added to the
                    // 0x141 set by createEntity; 0x100 among those keeps it updating off screen.
                    Entity missile = spawnEntity(107, 1, Camera.camX + GameCanvas.worldCenterX + 3840 - lead * 3, GameLevel.player.posY - (rise << 8) + (fall << 8));
                    missile.posX -= 2560;
                    missile.velX = -1 * (1280 + lead + lead);
                    missile.flags |= 0x200;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a frame in layers: map, background particle layer, entities, HUD sprites, foreground
     * particles and covers. The centre panel and the carried item come last, on top.
     */
    public static final void renderLevel(Graphics graphics)
    {
        TileMap.render(graphics);
        Particles.renderLayer(graphics, 1);
        Entity.renderAll(graphics);
        HudPanel.paintSprites(graphics);
        Particles.render(graphics);

        ScrollList.paintCovers(graphics);

        // The panel is drawn during state 21 or the rope reading, and also while hudHeight is
        // still above 0, so it closes visibly after hudTargetHeight becomes 0.
        if (GameLevel.player != null && (GameLevel.player.currentAnim == 21 || GameLevel.hudHeight > 0 || (GameLevel.player.currentAnim == 10 && GameLevel.player.parent.subType == 2)))
        {
            // Height moves toward its target in steps of 15, so a target of 60 is reached on the
            // fourth frame.
            GameLevel.hudHeight = GameUtil.stepTowards(GameLevel.hudHeight, GameLevel.hudTargetHeight, 15);
            GameUtil.drawPanel(GameCanvas.centerX - (GameLevel.hudWidth >> 1), (GameCanvas.screenHeight >> 1) - (GameLevel.hudHeight >> 1), GameLevel.hudWidth, GameLevel.hudHeight, graphics);
            // The item is drawn only once the panel is fully open: a number taken from its
            // direction, then its sprite.
            if (GameLevel.carriedItem != null && GameLevel.hudHeight == GameLevel.hudTargetHeight)
            {
                Entity item = GameLevel.carriedItem;
                int screenX = Camera.toScreenX(item.posX);
                int screenY = Camera.toScreenY(item.posY);
                GameUtil.resetText();
                // Direction 22 shows 4 and 6 alternately, switching every four ticks.
                if (item.direction == 22)
                {
                    if (GameLoop.tick % 8 < 4)
                    {
                        GameUtil.appendInt(4);
                    } else
                    {
                        GameUtil.appendInt(6);
                    }
                } else
                {
                    GameUtil.appendInt(item.direction);
                }
                GameUtil.drawText(screenX, screenY, 4, 5, 0, graphics);
                Entity.renderFlipped(graphics, Camera.toScreenX(item.posX), Camera.toScreenY(item.posY), item, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Shorthand for createEntity with param, subtypes and drop type all 0; param 0 leaves the new
     * entity facing +1.
     */
    public static final Entity spawnEntity(int type, int mode, int x, int y)
    {
        return createEntity(type, mode, x, y, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Creates and sets up an entity. mode picks how it joins the list, shared fields get defaults,
     * and its coins are added to expectedKillCount. A switch on type then sets flags, physics and
     * child entities. param is reused per type: facing for most types, wave number for 51,
     * starting state for 15 and vertical span for 20.
     */
    public static final Entity createEntity(int type, int mode, int x, int y, int param, int subType, int altSubType, int dropType, int reservedA, int reservedB)
    {
        Entity entity;
        // Mode 1 uses Entity.spawn, mode 0 uses Entity.spawnFront, and any other mode allocates
        // the entity and inserts it right after the player; released spawner enemies use mode 2.
        if (mode == 1)
        {
            entity = Entity.spawn(type, x, y);
        } else if (mode == 0)
        {
            entity = Entity.spawnFront(type, x, y);
        } else
        {
            entity = Entity.allocate(type, x, y);
            entity = Entity.insertAfter(entity, GameLevel.player);
        }
        entity.subType = (byte) subType;
        entity.dropType = dropType;
        // Default scale of 4096 on both axes. Several walkers also use scaleX as the distance of
        // their ledge probe, 16 pixels.
        entity.scaleX = 4096;
        entity.scaleY = 4096;
        // Only param 4 gives facing -1; several types override this below.
        entity.direction = param == 4 ? -1 : 1;
        // Default hit points. handleStomp takes 5 per frontal melee hit, so one such hit kills a
        // fresh enemy.
        entity.variant = 5;

        // Coins are counted at creation, except for enemy types in phase 6, which loadLevel counts
        // through their spawners. Type 10 counts only with dropType 5, and subType 69 drops and
        // negative types never count.
        if (levelPhase != 6 || ((levelPhase == 6) && !isEnemyType(entity.type))) {
            if (type != 10 || (type == 10 && dropType == 5) || (type == 46 && dropType == 5)) {
                if (subType != 69 && type >= 0) {
                    expectedKillCount += GameUtil.getNibble(baseCounts, type);
                }
            }
        }
        switch (entity.type) {
            // Player-type setup: health 100, flags 65, state 0, gravity 512 and friction 96. That
            // friction makes 2048 the steady running speed in state 3.
            case 0:
            case 91:
                entity.variant = 100;
                entity.flags = 65;
                entity.currentAnim = 0;
                entity.gravity = 512;
                entity.friction = 96;
                break;
            case 1:
            case 35:
                entity.flags = 1;
                entity.queuedAnim = 0;
                entity.gravity = 512;
                if (entity.type == 35 && entity.subType == 1) {
                    entity.subType = -1;
                    entity.queuedAnim = 5;
                }
                break;
            case 4:
                {
                    // A rope gets its own type 124 anchor at the spawn point. The rope's position
                    // becomes relative to that anchor, hanging 17920 units, 70 pixels, below it,
                    // which is the length the swing code keeps.
                    Entity anchor = Entity.spawn(124, x, y);
                    anchor.flags |= 0x30;
                    anchor.currentAnim = 255;
                    entity.parent = anchor;
                    entity.posX = 0;
                    entity.posY = 17920;
                    entity.flags = 0;
                    entity.currentAnim = 0;
                    break;
                }
            case 5:
                entity.flags = 1;
                entity.gravity = 512;
                entity.timer = 4;
                break;
            case 6:
                entity.flags = 1;
                entity.gravity = 1024;
                GameLevel.bounceCount++;
                break;
            case 7:
            case 12:
            case 43:
            case 45:
                entity.flags |= 1;
                entity.queuedAnim = 0;
                entity.gravity = 512;
                // Type 12 gets a type 95 gun whose parent is the body. The gun is aligned to the
                // body in world space and pushed 5 pixels forward, then made relative by
                // subtracting the body's X.
                if (entity.type == 12) {
                    entity.flags &= ~1;
                    Entity gun = Entity.spawn(95, 0, 2560);
                    gun.parent = entity;
                    gun.flags = 32;
                    gun.imageIndex = 21;
                    gun.direction = entity.direction;

                    Entity.alignTo(entity, gun, entity.direction);
                    gun.posX += gun.direction * 1280;
                    gun.posX -= entity.posX;
                }
                break;
            case 8:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            case 10:
            case 46:
                entity.flags = 1;
                entity.gravity = 512;
                entity.currentAnim = 0;
                TileMap.registerSprite(entity, true);
                break;
            // Crates register with the tile map. In mode 4 they also face the player and queue
            // state 2, the slide, at once.
            case 11:
                entity.flags = 1;
                entity.gravity = 256;
                entity.scaleX = 2560;
                entity.scaleY = 4096;
                entity.currentAnim = 0;

                TileMap.registerSprite(entity, true);

                if (GameLoop.modeType == 4)
                {
                    if (entity.posX > GameLevel.player.posX)
                    {
                        entity.direction = -1;
                    } else
                    {
                        entity.direction = 1;
                    }
                    entity.queuedAnim = 2;
                }
                break;
            case 13:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            // param picks the starting state. 6 gives state 2 facing +1 with animation 3, 4 gives
            // state 1 facing -1 with animation 2, and 0 or 8 give state 0. Any other param keeps
            // the allocated state and uses animation 0.
            case 15:
                {
                    int animation = 0;
                    if (param != 8 && param != 0)
                    {
                        if (param == 6)
                        {
                            entity.currentAnim = 2;
                            entity.direction = 1;
                            animation = 3;
                        } else if (param == 4)
                        {
                            entity.currentAnim = 1;
                            entity.direction = -1;
                            animation = 2;
                        }
                    }
                    else
                    {
                        entity.currentAnim = 0;
                    }
                    Entity.setAnimation(entity, animation);
                    break;
                }
            case 16:
                entity.queuedAnim = 0;
                entity.flags = 1;
                entity.gravity = 512;
                break;
            case 17:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            case 18:
                entity.direction = param;
                break;
            // Type 19 stores its direction offset by 10 while idle; updateEntities subtracts 10
            // when the player comes near.
            case 19:
                entity.flags = 32;
                entity.direction = param + 10;
                Entity.setAnimation(entity, 0);
                break;
            case 20:
                entity.flags |= 0x100;
                // velY also sets the vertical span that the type 20 case in updateEntities tests:
                // param 1 gives 8192 units, 32 pixels.
                entity.velY = (param + 1) * 4096;
                break;
            // Type 21 takes its subtype from altSubType and its state from subType.
            case 21:
                entity.subType = (byte) altSubType;
                entity.currentAnim = subType;
                break;
            case 22:
                entity.flags = 1;
                entity.queuedAnim = 0;
                entity.gravity = 512;
                break;
            case 23:
                entity.flags = 1;
                entity.queuedAnim = 0;
                entity.gravity = 512;
                break;
            case 24:
            case 39:
            case 54:
                entity.flags = 1;
                entity.gravity = 256;
                break;
            case 25:
            case 76:
                break;
            case 26:
                Entity.setAnimation(entity, 0);
                entity.frameTimer += GameUtil.randomInt(1);
                break;
            case 27:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            case 28:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 38:
            case 40:
            case 41:
            case 42:
            case 55:
            case 58:
            case 59:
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
                entity.flags |= 0x34;
                break;
            case 33:
            case 37:
                entity.flags |= 0x20;
                break;
            case 34:
                entity.flags = 1;
                entity.gravity = 1024;
                break;
            case 36:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            case 44:
                entity.flags = 1;
                entity.queuedAnim = 0;
                entity.gravity = 512;
                break;
            case 47:
                entity.flags |= 0x100;
                break;
            case 48:
            case 49:
            case 50:
                entity.flags = 1;
                entity.gravity = 256;
                break;
            case 51:
                // A spawner's direction holds its wave number, which updateWaveProgress matches
                // against waveIndex.
                entity.direction = param;
                break;
            case 52:
                entity.flags |= 1;
                entity.gravity = 2048;
                entity.direction = -1;
                break;
            case 53:
                entity.flags |= 1;
                entity.gravity = 2048;
                entity.direction = -1;
                break;
            case 72:
                entity.flags = 1;
                entity.currentAnim = 0;
                entity.gravity = 512;
                break;
            case 73:
                entity.flags |= 0x34;
                break;
            case 75:
                entity.flags |= 0x124;
                break;
            case 89:
                entity.flags = 8;
                break;
            case 90:
                entity.flags = 8;
                entity.currentAnim = 255;
                Entity.setAnimation(entity, 0);
                if (SpriteCache.images[TileMapRenderer.paletteIndex] == null) {
                    SpriteCache.getImage(TileMapRenderer.paletteIndex);
                }
                entity.imageIndex = TileMapRenderer.paletteIndex;
                // velY makes the entity cross the whole map height in 1088 frames. For a map 68
                // tiles high, 68 * 16 pixels shifted by 8 and divided by 1088 is 256, one pixel
                // per frame.
                entity.velY = (TileMap.mapHeight * 16 << 8) / 1088;
                break;
            case 93:
                entity.flags |= 0x341;
                break;
            case 101:
            case 107:
                entity.flags |= 0x141;
                entity.timer = 32;
                break;
            case 102:
                entity.flags |= 0x101;
                entity.timer = 32;
                if (GameLoop.modeType == 4)
                {
                    if (entity.posX > GameLevel.player.posX)
                    {
                        entity.direction = -1;
                        break;
                    }
                    entity.direction = 1;
                }
                break;
            case 111:
                entity.flags |= 0x64;
                break;
            case 113:
                entity.flags |= 0x41;
                entity.currentAnim = 0;
                entity.gravity = 512;
                entity.friction = 96;
                break;
            case 123:
                entity.flags = 360;
                entity.currentAnim = 255;
                Entity.setAnimation(entity, 0);
                // Type 123 keeps its spawn Y in timer.
                entity.timer = entity.posY;
                break;
            case 125:
                entity.flags |= 0x64;
                break;
            case 127:
                entity.flags = 288;
                entity.currentAnim = 255;
                Entity.setAnimation(entity, 0);
                // Same rise rate as type 90; in phase 5, updateEntities subtracts it from posY
                // every frame.
                entity.velY = (TileMap.mapHeight * 16 << 8) / 1088;
                break;
            default:
                new StringBuffer().append("New entity of type ").append(entity.type).append(" is not initialised!").toString();
                break;
        }

        return entity;
    }

    /**
     * Applies a state change for the types that need one. The first switch runs the exit actions
     * of previousState for player types. The second runs the entry actions of newState for each
     * type, usually setting an animation, a timer in frames and velocities. Types and states not
     * listed change only the shared lines of their case.
     */
    public static final void setEntityState(Entity entity, int previousState, int newState)
    {
        switch (entity.type)
        {
            case 0:
            case 91:
                // Every state change of the player restores its box values: width 12, top offset 0
                // and height 38. This undoes the halving done by states 2 and 7.
                SpriteCache.entityOffsetY[GameLevel.player.type] = 0;
                SpriteCache.entityBoxWidth[GameLevel.player.type] = 0;
                SpriteCache.entityBoxHeight[GameLevel.player.type] = 12;
                SpriteCache.entityExtra[GameLevel.player.type] = 38;

                switch (previousState)
                {
                    // Leaving the rope puts the player back in world coordinates by adding its
                    // parent's position, carries over the parent's velocity, and queues rope state
                    // 2 to settle. After a kind 7 reading the rope returns to state 0 with timer 0
                    // instead, ready to be grabbed again.
                    case 10:
                        if (entity.parent != null) {
                            entity.velX = GameLevel.player.parent.velX;
                            entity.velY = GameLevel.player.parent.velY;
                            entity.posX += GameLevel.player.parent.posX;
                            entity.posY += GameLevel.player.parent.posY;
                            entity.parent.queuedAnim = 2;
                            if (newState == 21 && GameLevel.lastPhaseKind == 7) {
                                entity.parent.queuedAnim = 0;
                                entity.parent.timer = 0;
                            }
                            entity.parent = null;
                        }
                        entity.gravity = 512;
                        break;
                    case 11:
                        entity.flags &= ~4;
                        break;
                    // Leaving state 21 restores the flags changed for the reading, removes the
                    // item and sets the panel target height to 0, so renderLevel closes the panel
                    // over the following frames.
                    case 21:
                        entity.flags &= ~4;
                        entity.flags |= 1;
                        GameLevel.carriedItem.active = false;
                        GameLevel.carriedItem = null;
                        GameLevel.hudTargetHeight = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        switch (entity.type)
        {
            case 0:
            case 91:
                // Every player state starts from default gravity, friction and scale.
                entity.gravity = 512;
                entity.friction = 96;
                entity.scaleX = 4096;
                entity.scaleY = 4096;
                switch (newState)
                {
                    // State 0 keeps the current velocity once when dashPending is set, consuming
                    // the flag; otherwise the player stops.
                    case 0:
                        Entity.setAnimation(entity, 21);
                        if (GameLevel.dashPending) {
                            dashPending = false;
                        } else
                        {
                            entity.velX = 0;
                            entity.velY = 0;
                        }
                        break;
                    // State 1 limits upward speed to 2048 and clears keyState when any jump key is
                    // still held, so the fall does not start a new jump.
                    case 1:
                        if (entity.velY < -2048)
                        {
                            entity.velY = -2048;
                        }
                        if ((GameCanvas.keyState & 8) != 0 || (GameCanvas.keyState & 4) != 0 || (GameCanvas.keyState & 0x10) != 0) {
                            GameCanvas.keyState = 0;
                        }
                        break;
                    // States 2 and 7 lower the box top by half the height and halve the height.
                    // With height 38 the box then covers 19 to 38, the lower half, until the next
                    // state change restores it.
                    case 2:
                        Entity.setAnimation(entity, 5);
                        SpriteCache.entityBoxWidth[GameLevel.player.type] += SpriteCache.entityExtra[GameLevel.player.type] >> 1;
                        SpriteCache.entityExtra[GameLevel.player.type] >>= 1;
                        break;
                    // Running restores the camera look-ahead, except in phase 2 where it becomes
                    // 0. In phase 0 the start of a run also adds a kick of 768 in the facing
                    // direction.
                    case 3:
                        if (GameLevel.levelPhase != 2) {
                            GameLevel.gravity = 8960;
                        } else
                        {
                            GameLevel.gravity = 0;
                        }
                        Entity.setAnimation(entity, 1);
                        if (GameLevel.levelPhase == 0) {
                            entity.velX += 768 * entity.direction;
                        }
                        break;
                    // Jump: key 4 sets facing -1 and key 0x10 sets +1, and velY becomes -3840. Any
                    // horizontal speed becomes 1536: in the facing direction after a rope,
                    // otherwise in the direction of travel. A standing jump with neither key stays
                    // vertical.
                    case 4:
                        if ((GameCanvas.keyState & 4) != 0) {
                            entity.velX = -256;
                            entity.direction = -1;
                        }
                        if ((GameCanvas.keyState & 0x10) != 0) {
                            entity.velX = 256;
                            entity.direction = 1;
                        }

                        Entity.setAnimation(entity, 2);
                        entity.velY = -3840;
                        GameCanvas.prevKeyState = 0;
                        airborneSuppressed = false;
                        if (GameUtil.abs(entity.velX) == 0) {
                            entity.velX = 0;
                        } else if (previousState == 10) {
                            entity.velX = 1536 * entity.direction;
                        } else
                        {
                            entity.velX = 1536 * (entity.velX < 0 ? -1 : 1);
                        }
                        break;
                    // Skid: a dust particle sized by half the speed in pixels, placed four frames
                    // of travel ahead.
                    case 5:
                        Entity.setAnimation(entity, 7);
                        entity.timer = 4;
                        Particles.spawnFull(31, GameUtil.abs(entity.velX) / 2 >> 8, GameLevel.player.posX + 1536 + 4 * entity.velX, GameLevel.player.posY + 9472, entity.velX / 2, 0, 0, 0, 0);
                        break;
                    // Second jump. Keys 0x10 or 0x80 face +1, and keys 4 or 0x20 face -1. The
                    // first entry since the last jump sets velY -3072. If key 8 is not down now or
                    // last frame, a standing player gets velX 1, so the next check turns that into
                    // 1536 forward. Later entries only set velX to 1536 in the facing direction.
                    case 6:
                        if ((GameCanvas.keyState & 0x10) != 0 || (GameCanvas.keyState & 0x80) != 0) {
                            entity.direction = 1;
                        }
                        if ((GameCanvas.keyState & 4) != 0 || (GameCanvas.keyState & 0x20) != 0) {
                            entity.direction = -1;
                        }
                        if (!GameLevel.airborneSuppressed) {
                            if (entity.velX == 0 && (GameCanvas.prevKeyState & 8) == 0 && (GameCanvas.keyState & 8) == 0) {
                                entity.velX = 1 * entity.direction;
                            }
                            if (entity.velX != 0) {
                                entity.velX = 1536 * entity.direction;
                            }

                            entity.velY = -3072;
                            GameLevel.airborneSuppressed = true;
                        } else {
                            entity.velX = 1536 * entity.direction;
                        }
                        Entity.setAnimation(entity, 28);
                        break;
                    // Dash at 3072 in the facing direction for 4 frames, or 1 frame when chained
                    // from attack state 9, using the lower-half box of state 2.
                    case 7:
                        Entity.setAnimation(entity, 14);
                        entity.velX = 3072 * entity.direction;
                        entity.timer = previousState == 9 ? 1 : 4;
                        SpriteCache.entityBoxWidth[GameLevel.player.type] += SpriteCache.entityExtra[GameLevel.player.type] >> 1;
                        SpriteCache.entityExtra[GameLevel.player.type] >>= 1;
                        break;
                    // Ground pound: straight down at 4096 with scaleY 0 until the state 8 update
                    // restores it when timer reaches 0.
                    case 8:
                        Entity.setAnimation(entity, 20);
                        entity.velX = 0;
                        entity.velY = 4096;
                        entity.scaleY = 0;
                        entity.timer = 2;
                        break;
                    case 9:
                        entity.timer = 10;
                        Entity.setAnimation(entity, 16);
                        break;
                    // Rope grab: a rope of subType 1 turns the player to +1. The pose is centred
                    // and gravity is off because the rope code sets the player's position.
                    case 10:
                        if (GameLevel.player.parent.subType == 1) {
                            GameLevel.player.direction = 1;
                        }
                        GameLevel.lastDirectionBucket = 2;
                        Entity.setAnimation(entity, 35);
                        entity.gravity = 0;
                        break;
                    // State 11 holds the player still, facing +1, with no gravity and no camera
                    // look-ahead.
                    case 11:
                        Entity.setAnimation(entity, 10);
                        entity.gravity = 0;
                        entity.velX = 0;
                        entity.velY = 0;
                        GameLevel.gravity = 0;
                        entity.direction = 1;
                        break;
                    // Knockback of 1024 against the facing, for 4 frames.
                    case 12:
                        Entity.setAnimation(entity, 19);
                        entity.timer = 4;
                        entity.velY = 0;
                        entity.velX = 1024 * -entity.direction;
                        break;
                    // Hurt: knockback of 512 against the facing unless dashPending is set, 6
                    // frames, and the 32 invulnerable frames that stop further damage.
                    case 13:
                        Entity.setAnimation(entity, 19);
                        if (!GameLevel.dashPending)
                        {
                            entity.velX = 512 * -entity.direction;
                            entity.velY = 0;
                        }
                        entity.timer = 6;
                        GameLevel.invulnerableTicks = 32;
                        break;
                    case 14:
                        entity.timer = 4;
                        break;
                    // Pushing a crate: inputs are dropped and the player waits 16 frames.
                    case 16:
                        Entity.setAnimation(entity, 18);
                        GameCanvas.keyState = 0;
                        entity.timer = 16;
                        break;
                    // The animation is chosen with the facing flipped and the facing is then
                    // restored, so the turn attack plays the other side's pose.
                    case 17:
                        entity.direction *= -1;
                        Entity.setAnimation(entity, 34);
                        entity.direction *= -1;
                        entity.timer = 10;
                        break;
                    case 19:
                        Entity.setAnimation(entity, 41);
                        break;
                    case 20:
                        Entity.setAnimation(entity, 42);
                        break;
                    // Reading: kind 10 stops the player and fills the shield. The item's direction
                    // selects its animation and the panel shape: wide for 2 and 8, narrow for 4
                    // and 6. Freezing kinds stop the player; the other kinds set flag 4 and clear
                    // flag 1 on the player.
                    case 21:
                        if (GameLevel.lastPhaseKind == 10) {
                            entity.velX = 0;
                            entity.velY = 0;
                            HudPanel.shield = 256;
                        }
                        if (GameLevel.lastPhaseKind == 11) {
                            Entity.setAnimation(entity, 18);
                        }

                        Entity.setAnimation(GameLevel.carriedItem, GameLevel.carriedItem.direction);
                        if (GameLevel.carriedItem.direction == 5) {
                            Entity.setAnimation(GameLevel.carriedItem, 10);
                        }

                        if (GameLevel.carriedItem.direction == 2 || GameLevel.carriedItem.direction == 8) {
                            GameLevel.hudWidth = GameLevel.cameraWidthPad;
                            GameLevel.hudTargetHeight = GameLevel.cameraHeightPad;
                        } else if (GameLevel.carriedItem.direction == 4 || GameLevel.carriedItem.direction == 6) {
                            GameLevel.hudWidth = GameLevel.cameraOffsetX;
                            GameLevel.hudTargetHeight = GameLevel.cameraOffsetY;
                        } else {
                            GameLevel.hudWidth = GameLevel.cameraWidthPad;
                            GameLevel.hudTargetHeight = GameLevel.cameraOffsetY;
                        }
                        GameCanvas.keyState = 0;

                        switch (GameLevel.lastPhaseKind) {
                            case 0:
                            case 3:
                            case 4:
                            case 6:
                            case 9:
                            case 10:
                            case 11:
                                entity.velX = 0;
                                entity.velY = 0;
                                return;
                            default:
                                GameLevel.player.flags |= 4;
                                GameLevel.player.flags &= ~1;
                                return;
                        }
                    // Recoil from a type 44 hit: 6 frames and 32 invulnerable frames. It ends in a
                    // skid after landing.
                    case 22:
                        Entity.setAnimation(entity, 28);
                        entity.timer = 6;
                        GameLevel.invulnerableTicks = 32;
                        break;
                    default:
                        break;
                }
                break;
            // Any state but 0 marks a fresh walker as alerted by turning subType 0 into 1, which
            // lets it patrol after idling. Velocity is cleared on every change.
            case 1:
            case 35:
                if (newState != 0 && entity.subType == 0) {
                    entity.subType = 1;
                }
                entity.velX = 0;
                entity.velY = 0;
                switch (newState)
                {
                    case 0:
                        switch (entity.type) {
                            case 1:
                                // Idle for 8 + randomInt(32) frames.
                                entity.timer = GameUtil.randomInt(32) + 8;
                                break;
                            case 35:
                                entity.timer = GameUtil.randomInt(32) + 8;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(entity, 0);
                        break;
                    // Patrol for 16 + randomInt(64) frames: toward the player in phase 6,
                    // otherwise turning around. Type 1 walks at 512 and type 35 at 256.
                    case 1:
                        if (GameLevel.levelPhase == 6) {
                            entity.direction = GameLevel.player.posX < entity.posX ? -1 : 1;
                        } else {
                            entity.direction *= -1;
                        }

                        entity.timer = GameUtil.randomInt(64) + 16;
                        switch (entity.type) {
                            case 1:
                                entity.velX = 512 * entity.direction;
                                break;
                            case 35:
                                entity.velX = 256 * entity.direction;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(entity, 1);
                        break;
                    // Chase at twice the patrol speed.
                    case 2:
                        switch (entity.type) {
                            case 1:
                                entity.velX = 1024 * entity.direction;
                                break;
                            case 35:
                                entity.velX = 512 * entity.direction;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(entity, 2);
                        break;
                    // Attack lasting 16 frames; the blow lands on one specific timer value in
                    // updateEntities.
                    case 3:
                        switch (entity.type) {
                            case 1:
                                entity.timer = 16;
                                break;
                            case 35:
                                entity.timer = 16;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(entity, 3);
                        break;
                    // Wind-up of 12 frames, or 6 for subType 2.
                    case 4:
                        entity.timer = 12 >> (entity.subType == 2 ? 1 : 0);
                        Entity.setAnimation(entity, 5);
                        break;
                    // Death: flag 0x20 is added and the entity is removed after 16 frames.
                    case 253:
                        entity.timer = 16;
                        entity.flags |= 0x20;
                        Entity.setAnimation(entity, 4);
                        if (entity.type == 2) {
                            Particles.spawnFull(34, 16, entity.posX + (entity.getWidth() / 2 << 8), entity.posY + (entity.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Grabbing a rope: the rope becomes the player's parent and takes twice the player's
            // horizontal velocity and the same vertical one. The two Y lines lift the player by
            // 17920, the rope length, and state 10 then slides it back 4096 per frame, about five
            // frames.
            case 4:
                switch (newState)
                {
                    case 1:
                        {
                            GameLevel.player.parent = entity;
                            GameCanvas.keyState = 0;
                            int hangDepth = 17920 - (GameLevel.player.posY - entity.parent.posY);
                            GameLevel.player.posX = entity.parent.posX + (GameLevel.player.direction == 1 ? -2048 : -2048);
                            GameLevel.player.posY = entity.parent.posY - hangDepth;
                            entity.velX = GameLevel.player.velX * 2;
                            entity.velY = GameLevel.player.velY;
                            GameLevel.player.velX = 0;
                            GameLevel.player.velY = 0;
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Kits switch on their current state, not newState. State 0 shows animation 0, and
            // state 1 shows animation 2 with flag 8.
            case 6:
                switch (entity.currentAnim)
                {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        return;
                    case 1:
                        Entity.setAnimation(entity, 2);
                        entity.flags |= 8;
                        return;
                    default:
                        return;
                }
            case 7:
            case 12:
            case 43:
            case 45:
                stateSwitch: switch (newState) {
                    // Turret wait of 32 frames; a type 7 of subType 0 also turns to face the
                    // player.
                    case 0:
                        entity.timer = 32;
                        Entity.setAnimation(entity, 0);
                        if (entity.type == 7 && entity.subType == 0) {
                            entity.direction = GameLevel.player.posX > entity.posX ? 1 : -1;
                        }
                        break;
                    // Wind-up: type 7 waits 16 frames with a pose chosen by subType, type 12 waits
                    // 10, type 45 waits 12, and type 43 waits 4.
                    case 1:
                        Entity.setAnimation(entity, 1);
                        switch (entity.type) {
                            case 7:
                                entity.timer = 16;
                                switch (entity.subType)
                                {
                                    case 2:
                                    case 4:
                                        Entity.setAnimation(entity, 4);
                                        break;
                                    case 3:
                                        Entity.setAnimation(entity, 6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                entity.timer = 10;
                                break;
                            case 43:
                                entity.timer = 4;
                                // For type 43, subType counts bombs left: it is reloaded to 3 when
                                // empty, each fire state uses one, and firing repeats while any
                                // remain.
                                if (entity.subType == 0) {
                                    entity.subType = 3;
                                }
                                break;
                            case 45:
                                entity.timer = 12;
                                if (entity.subType == 1) {
                                    Entity.setAnimation(entity, 4);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        Entity.setAnimation(entity, 2);
                        switch (entity.type) {
                            case 7:
                                {
                                    entity.timer = 4;
                                    // Type 7 fires a type 107 missile 10 pixels ahead at speed
                                    // 2048. subType picks the shot and advances: 0 fires normally
                                    // and becomes 4, 4 becomes 0 and fires low like 2, 3 fires
                                    // straight up, and 1 always fires normally. A subType 0 turret
                                    // therefore alternates normal and low shots.
                                    Entity shot = GameLevel.spawnEntity(107, 1, 0, entity.posY);
                                    Entity.alignTo(entity, shot, entity.direction);
                                    shot.posX += 2560 * entity.direction;
                                    shot.velX = entity.direction * 2048;
                                    switch (entity.subType) {
                                        case 0:
                                            entity.subType = 4;
                                            break;
                                        case 1:
                                            break;
                                        case 4:
                                            entity.subType = 0;
                                            // fall through
                                        case 2:
                                            Entity.setAnimation(entity, 5);
                                            shot.posY += 3072;
                                            break stateSwitch;
                                        case 3:
                                            Entity.setAnimation(entity, 7);
                                            shot.velX = 0;
                                            shot.velY = -2048;
                                            shot.posX = entity.posX + (SpriteCache.entityOffsetY[entity.type] + SpriteCache.entityBoxHeight[entity.type] >> 1 << 8);
                                            shot.posY = entity.posY;
                                            break stateSwitch;
                                        default:
                                            break stateSwitch;
                                    }
                                    // Normal shots sit 5 pixels lower than the turret; low shots
                                    // sit 12 pixels lower.
                                    shot.posY += 1280;
                                    break;
                                }
                            case 12:
                                entity.timer = 10;
                                break;
                            // Bomb lobbed with gravity 256 at sideways speed 1280. Its upward
                            // speed scales with the horizontal distance to the player.
                            case 43:
                                {
                                    entity.timer = 16;
                                    entity.subType--;
                                    Entity bomb = GameLevel.spawnEntity(101, 1, entity.posX, entity.posY);
                                    bomb.gravity = 256;
                                    bomb.velX = 1280 * entity.direction;
                                    bomb.velY = GameUtil.divFixed(GameUtil.mulFixed(GameUtil.abs(entity.posX - GameLevel.player.posX), bomb.gravity), 2560) * -1;
                                    break;
                                }
                            // Type 45 sends a type 93 wave at 2048 with the wave's direction set
                            // opposite to its own, alternating subType 0 and 1. A subType 1 wave
                            // starts 16 pixels lower.
                            case 45:
                                {
                                    entity.timer = 8;
                                    Entity wave = GameLevel.spawnEntity(93, 1, entity.posX, entity.posY);
                                    wave.direction = entity.direction * -1;
                                    wave.timer = 14;
                                    wave.velX = 2048 * entity.direction;
                                    switch (entity.subType) {
                                        case 0:
                                            wave.subType = 0;
                                            entity.subType = 1;
                                            break;
                                        case 1:
                                            wave.subType = 1;
                                            wave.posY += 4096;
                                            entity.subType = 0;
                                            Entity.setAnimation(entity, 5);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    // Stunned for 64 frames.
                    case 4:
                        Entity.setAnimation(entity, 6);
                        entity.timer = 64;
                        Particles.drawSpinner(entity);
                        break;
                    // Death after 16 frames; type 45 also bursts particles.
                    case 253:
                        entity.timer = 16;
                        Entity.setAnimation(entity, 3);
                        if (entity.type == 45) {
                            Particles.spawnFull(34, 16, entity.posX + (entity.getWidth() / 2 << 8), entity.posY + (entity.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Crate: state 2 is the push, sliding at 1536 in the player's facing. States 2 and 3
            // remove it from the tile map.
            case 11:
                switch (newState) {
                    case 1:
                        entity.timer = 2;
                        break;
                    case 2:
                        TileMap.registerSprite(entity, false);
                        Entity.setAnimation(entity, 2);
                        entity.timer = 10;
                        entity.flags |= 0x40;
                        entity.velX = 1536 * GameLevel.player.direction;
                        break;
                    case 3:
                        TileMap.registerSprite(entity, false);
                        break;
                    default:
                        break;
                }
                return;
            // Charging walker: speed is cleared on every change. State 0 patrols for 64 frames,
            // state 2 charges at 2560, and state 4 winds up for 8 frames.
            case 16:
                entity.velX = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        entity.timer = 64;
                        break;
                    case 1:
                        Entity.setAnimation(entity, 1);
                        break;
                    case 2:
                        entity.velX = 2560 * entity.direction;
                        Entity.setAnimation(entity, 2);
                        break;
                    case 3:
                        entity.timer = 16;
                        break;
                    case 4:
                        Entity.setAnimation(entity, 4);
                        entity.timer = 8;
                        break;
                    case 253:
                        entity.timer = 48;
                        Entity.setAnimation(entity, 3);
                        break;
                    default:
                        break;
                }
                return;
            // Jumper: state 1 leaps toward the player with an upward speed proportional to the
            // horizontal distance. At 40 pixels and gravity 512 that is 10240 * 640 / -1024 =
            // -6400. subType 69 moves sideways at (3 + randomInt(3)) << 8 instead.
            case 22:
                entity.velX = 0;
                entity.velY = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        break;
                    case 1:
                        Entity.setAnimation(entity, 2);
                        entity.velY = GameUtil.abs(entity.posX - GameLevel.player.posX) * (entity.gravity + 128) / -1024;
                        entity.velX = 1024 * entity.direction;
                        entity.posY -= 1024;
                        if (entity.subType == 69) {
                            entity.velX = (3 + GameUtil.randomInt(3) << 8) * entity.direction;
                        }
                        break;
                    case 2:
                        Entity.setAnimation(entity, 4);
                        // Landing pause of 32 frames, or 16 for subType 1.
                        entity.timer = 32 >> (entity.subType == 1 ? 1 : 0);
                        entity.velY = 0;
                        entity.velX = 0;
                        break;
                    case 3:
                        entity.direction = -1;
                        Entity.setAnimation(entity, 2);
                        // State 3 is the same leap with a fixed distance of 1792, toward -X.
                        entity.velY = GameUtil.abs(-1792) * (entity.gravity + 128) / -1024;
                        entity.velX = 1024 * entity.direction;
                        entity.posY -= 1024;
                        break;
                    // Death lowers spawnedCount, guarded against going below 0.
                    case 253:
                        Entity.setAnimation(entity, 8);
                        entity.timer = 16;
                        if (GameLevel.spawnedCount > 0) {
                            --GameLevel.spawnedCount;
                        }
                        break;
                    case 254:
                        Entity.setAnimation(entity, 6);
                        entity.timer = 8;
                        break;
                    default:
                        break;
                }
                return;
            // Charger: wind-up 16 frames, charge at 512 for 48 frames (96 for subType 1), rest 48
            // frames.
            case 23:
                entity.velX = 0;
                entity.velY = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        break;
                    case 1:
                        Entity.setAnimation(entity, 12);
                        entity.timer = 16;
                        break;
                    case 2:
                        Entity.setAnimation(entity, 2);
                        entity.timer = 48 << (entity.subType == 1 ? 1 : 0);
                        entity.velX = 512 * entity.direction;
                        break;
                    case 3:
                        Entity.setAnimation(entity, 4);
                        entity.timer = 48;
                        break;
                    case 253:
                        Entity.setAnimation(entity, 10);
                        entity.timer = 16;
                        break;
                    case 254:
                        Entity.setAnimation(entity, 8);
                        entity.timer = 8;
                        break;
                    default:
                        break;
                }
                return;
            // Chaser: state 1 narrows scaleX to 2048, and state 2 stuns for 64 frames.
            case 44:
                entity.velX = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        break;
                    case 1:
                        Entity.setAnimation(entity, 2);
                        entity.scaleX = 2048;
                        break;
                    case 2:
                        Entity.setAnimation(entity, 8);
                        entity.timer = 64;
                        Particles.drawSpinner(entity);
                        break;
                    case 3:
                        Entity.setAnimation(entity, 7);
                        entity.timer = 16;
                        break;
                    case 253:
                        Entity.setAnimation(entity, 5);
                        entity.timer = 16;
                        Particles.spawnFull(34, 16, entity.posX + (entity.getWidth() / 2 << 8), entity.posY + (entity.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        break;
                    default:
                        break;
                }
                return;
            // Flyer: state 1 launches up and sideways at a random speed with gravity off and flag
            // 0x40. State 2 waits randomInt(4) frames first.
            case 52:
                switch (newState) {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        break;
                    case 1:
                        Entity.setAnimation(entity, 1);
                        entity.velX = GameUtil.randomInt(1024);
                        entity.velY = -1 * GameUtil.randomInt(768) - 1280;
                        entity.gravity = 0;
                        entity.flags |= 0x40;
                        break;
                    case 2:
                        Entity.setAnimation(entity, 0);
                        entity.timer = GameUtil.randomInt(4);
                        break;
                    default:
                        break;
                }
                return;
            // Wanderer: idle about 16 frames, walk at 512 in a random direction for about 32, and
            // run at 1536 for about 8, each varied by randomRange(-4, 4).
            case 53:
                switch (newState) {
                    case 0:
                        Entity.setAnimation(entity, 0);
                        entity.timer = 16 + GameUtil.randomRange(-4, 4);
                        entity.velX = 0;
                        break;
                    case 1:
                        entity.direction = GameUtil.randomInt(2) == 0 ? -1 : 1;
                        Entity.setAnimation(entity, 2);
                        entity.velX = 512 * entity.direction;
                        entity.timer = 32 + GameUtil.randomRange(-4, 4);
                        break;
                    case 2:
                        Entity.setAnimation(entity, 2);
                        entity.velX = 1536 * entity.direction;
                        entity.timer = 8 + GameUtil.randomRange(-4, 4);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Runs per-type behaviour for every entity in the active list. It culls far entities, derives
     * shared senses from the timer, contacts and the player's position, then sets velocities and
     * timers and queues states. It mostly queues states rather than applying them, and it reads
     * the enemies and hazards gathered by handleEntityCollision.
     */
    public static final void updateEntities()
    {
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
        {
            // entities far outside the view are skipped
            if ((entity.flags & 0x100) == 0 && (GameLoop.gameState != 2 || GameLoop.gameState == 2 && levelPhase != 6))
            {
                // The kept area is three screens wide and three high around the camera, in
                // position units. Entities with flag 0x100, all entities in gameState 2 during
                // phase 6, and type 5 coins are updated anywhere.
                int rangeX = GameCanvas.screenWidth * 3 << 8;
                int rangeY = GameCanvas.screenHeight * 3 << 8;
                int x = entity.posX;
                int y = entity.posY;
                // A child's position is relative to its parent, so the parent's position is added
                // before the test.
                if (entity.parent != null)
                {
                    x += entity.parent.posX;
                    y += entity.parent.posY;
                }
                if (!GameUtil.rectOverlap(x, y, 256, 256, Camera.camX - (rangeX >> 1), Camera.camY - (rangeY >> 1), rangeX, rangeY)
                        && (GameLoop.gameState != 2 || GameLoop.gameState == 2 && levelPhase != 6) && entity.type != 5)
                {
                    continue;
                }
            }

            // The condition reduces to queuedAnim being 255. Only entities with no state change
            // waiting run their behaviour and timer, so a queued state stays in place until it is
            // taken.
            if (entity.queuedAnim == 255 && entity.queuedAnim != 253)
            {
                // Timers count down here, before the checks, so a state entered with timer 10
                // reads 9 on its first update.
                entity.timer--;
                boolean onGround = (entity.contactFlags & 1) != 0;
                boolean hitCeiling = (entity.contactFlags & 8) != 0;
                boolean timerDone = entity.timer <= 0;
                boolean animDone = entity.animFinished;
                boolean hitWall = (entity.contactFlags & 2) != 0 || (entity.contactFlags & 4) != 0;
                // The player counts as level with the entity from 16 pixels above to 8 pixels
                // below its Y. Sight also needs the per-type distance from maxSpeedLimits. Reach
                // uses baseSpeedLimits and facing but not height.
                boolean sameLevel = player.posY >= entity.posY - 4096 && player.posY <= entity.posY + 2048;
                boolean inSight = GameUtil.abs(entity.posX - player.posX) < maxSpeedLimits[entity.type] && sameLevel;
                boolean facingPlayer = (player.posX < entity.posX && entity.direction == -1) || (player.posX > entity.posX && entity.direction == 1);
                boolean seesPlayer = inSight && facingPlayer;
                boolean inReach = GameUtil.abs(entity.posX - player.posX) < baseSpeedLimits[entity.type] && facingPlayer;
                boolean hitSolid = (entity.contactFlags & 0x20) != 0;
                boolean timerExpired = entity.timer <= 0;

                // When TileMap.switchLocked is set, an enemy or the player lower than 64 pixels
                // above the map's bottom skips its normal update. It gets a halo and flag 2, and
                // the player queues state 23. Flag 2 lets later frames run normally, so this
                // happens once until the flag is cleared.
                if (!isEnemyType(entity.type) && entity != GameLevel.player || !TileMap.switchLocked || (entity.flags & 2) != 0 || entity.posY <= TileMap.mapHeight * 16 - 64 << 8)
                {
                    switch (entity.type) {
                        case 0:
                        case 91:
                            {
                                // Counts gathered since the last clear in updateFrame: enemies in
                                // the rear box and in the front box.
                                boolean hasHazards = hazardCollisionCount != 0;
                                boolean hasEnemies = enemyCollisionCount != 0;

                                // Outside state 10 any parent is dropped: the position returns to
                                // world coordinates and the rope's state is set to 2 directly.
                                if (entity.parent != null && entity.currentAnim != 10)
                                {
                                    entity.posX += entity.parent.posX;
                                    entity.posY += entity.parent.posY;
                                    entity.parent.currentAnim = 2;
                                    entity.parent = null;
                                }

                                // While rageTicks runs, idle frames emit particles ahead of the
                                // player every other tick.
                                if (rageTicks > 0 && GameLoop.tick % 2 == 0 && player.currentAnim == 0) {
                                    int jitter = GameUtil.randomRange(0, 10) << 8;
                                    Particles.spawnFull(32, 8, player.posX + (player.direction == 1 ? 3328 + jitter : -1536 - jitter), player.posY + 2560 - jitter, 0, 0, 0, 128, 2);
                                }

                                if (hazardActive) {
                                    Particles.spawnFull(32, 6, GameUtil.randomRange(entity.posX - 2048, entity.posX + (SpriteCache.entityBoxHeight[entity.type] << 8)),
                                            GameUtil.randomRange(entity.posY + (SpriteCache.entityBoxWidth[entity.type] << 8) - 1024,
                                            entity.posY + (SpriteCache.entityBoxWidth[entity.type] + SpriteCache.entityExtra[entity.type] << 8) - 1024), 0, 0, 0, 0, 1);
                                }

                                switch (entity.currentAnim)
                                {
                                    case 0:
                                        // Friction removes friction / 256 of the speed each frame,
                                        // 96 / 256 by default, so 1536 drops to 960. Speeds under
                                        // 128 snap to 0.
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction);
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                        if (!onGround)
                                        {
                                            entity.queuedAnim = 1;
                                            break;
                                        }
                                        // Each key check overwrites queuedAnim, so later checks
                                        // win: 0x40 beats the jump keys, which beat 0x200, which
                                        // beats the side keys. A side key against the facing while
                                        // enemies are behind starts turn attack 17 instead of
                                        // turning.
                                        if ((GameCanvas.keyState & 0x20) != 0)
                                        {
                                            if (entity.direction == 1 && hasHazards) {
                                                entity.queuedAnim = 17;
                                            } else {
                                                entity.direction = -1;
                                                entity.queuedAnim = 3;
                                            }
                                        }
                                        if ((GameCanvas.keyState & 0x80) != 0)
                                        {
                                            if (entity.direction == -1 && hasHazards) {
                                                entity.queuedAnim = 17;
                                            } else {
                                                entity.direction = 1;
                                                entity.queuedAnim = 3;
                                            }
                                        }
                                        // 0x200 with bossStompPending drops 16 pixels into state
                                        // 11; a tap starts dash 7, and holding it starts state 2.
                                        if ((GameCanvas.keyState & 0x200) != 0)
                                        {
                                            if (bossStompPending) {
                                                entity.posY += 4096;
                                                entity.queuedAnim = 11;
                                            } else if (GameCanvas.keyTapped) {
                                                entity.queuedAnim = 7;
                                            } else {
                                                entity.queuedAnim = 2;
                                            }
                                        }
                                        // Jump keys start state 4, or state 11 when deferredStomp
                                        // reports a type 20 entity at the player's head.
                                        if ((GameCanvas.keyState & 8) != 0 || (GameCanvas.keyState & 4) != 0 || (GameCanvas.keyState & 0x10) != 0)
                                        {
                                            if (!deferredStomp) {
                                                entity.queuedAnim = 4;
                                            } else {
                                                entity.queuedAnim = 11;
                                            }
                                        }
                                        // 0x40 starts the shield attack while any shield is left.
                                        if ((GameCanvas.keyState & 0x40) != 0 && HudPanel.shield > 0) {
                                            entity.queuedAnim = 19;
                                        }
                                        break;
                                    // Falling: the pose switches once the player descends. Landing
                                    // leads to idle with dust, to a skid when moving without keys,
                                    // or to running.
                                    case 1:
                                        if (entity.velY >= 0) {
                                            Entity.setAnimation(entity, 4);
                                        }
                                        if (onGround) {
                                            if (GameUtil.abs(entity.velX) > 0) {
                                                if (GameCanvas.keyState == 0) {
                                                    entity.queuedAnim = 5;
                                                    break;
                                                }
                                                entity.queuedAnim = 3;
                                                break;
                                            }
                                            entity.queuedAnim = 0;
                                            Particles.spawn(36, 5, GameLevel.player.posX + 1536, GameLevel.player.posY + 9216, 0, 0, 0, 0);
                                            break;
                                        }
                                        // Air steering runs only when lastPhaseKind is not 0 and
                                        // GameLoop.nextState is neither 10 nor 11. Side keys set a
                                        // fixed speed of ±1536 and flip the pose. 0x200 starts
                                        // ground pound 8, or state 11 at a type 20 head contact.
                                        if (lastPhaseKind != 0 && GameLoop.nextState != 10 && GameLoop.nextState != 11) {
                                            if ((GameCanvas.keyState & 0x20) != 0) {
                                                if (entity.direction == 1) {
                                                    entity.direction = -1;
                                                    Entity.setAnimation(entity, 4);
                                                }
                                                entity.velX = -1536;
                                                break;
                                            }
                                            if ((GameCanvas.keyState & 0x80) != 0) {
                                                if (entity.direction == -1) {
                                                    entity.direction = 1;
                                                    Entity.setAnimation(entity, 4);
                                                }
                                                entity.velX = 1536;
                                                break;
                                            }
                                            if (!onGround && (GameCanvas.keyState & 0x200) != 0) {
                                                if (deferredStomp) {
                                                    entity.queuedAnim = 11;
                                                    break;
                                                }
                                                entity.queuedAnim = 8;
                                                break;
                                            }
                                            if ((GameCanvas.keyState & 4) == 0 && (GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 0x10) == 0
                                                    && (GameCanvas.repeatKeyState & 4) == 0 && (GameCanvas.repeatKeyState & 8) == 0 && (GameCanvas.repeatKeyState & 0x10) == 0
                                                    || !deferredStomp) {
                                                if ((GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 4) == 0 && (GameCanvas.keyState & 0x10) == 0 || airborneSuppressed) {
                                                    break;
                                                }
                                                entity.queuedAnim = 6;
                                                break;
                                            }
                                            if (GameCanvas.keyState == 0) {
                                                GameCanvas.keyState = GameCanvas.repeatKeyState;
                                            }
                                            entity.queuedAnim = 11;
                                            entity.velX = 0;
                                        }
                                        break;
                                    case 2:
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction);
                                        if ((GameCanvas.keyState & 0x200) == 0) {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 3:
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction);
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                        if (!onGround)
                                        {
                                            entity.queuedAnim = 1;
                                            break;
                                        }
                                        if (hasEnemies)
                                        {
                                            entity.queuedAnim = 9;
                                            break;
                                        }
                                        if (GameLoop.nextState != 10 && GameLoop.nextState != 11)
                                        {
                                            if ((GameCanvas.keyState & 0x20) == 0 && (GameCanvas.keyState & 0x80) == 0 && (GameCanvas.keyState & 0x200) == 0
                                                    && (GameCanvas.keyState & 4) == 0 && (GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 0x10) == 0) {
                                                entity.queuedAnim = 0;
                                                if (GameUtil.abs(entity.velX) > 1024) {
                                                    entity.queuedAnim = 5;
                                                }
                                                break;
                                            }
                                            if ((GameCanvas.keyState & 0x20) != 0 || (GameCanvas.keyState & 0x80) != 0) {
                                                if (entity.direction == ((GameCanvas.keyState & 0x80) != 0 ? 1 : -1)) {
                                                    entity.velX += 768 * entity.direction;
                                                } else {
                                                    entity.queuedAnim = 5;
                                                }
                                            }
                                            if ((GameCanvas.keyState & 0x200) != 0) {
                                                if (!bossStompPending) {
                                                    entity.queuedAnim = 7;
                                                } else {
                                                    entity.posY += 4096;
                                                    entity.queuedAnim = 11;
                                                }
                                            }
                                            if ((GameCanvas.keyState & 4) == 0 && (GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 0x10) == 0) {
                                                break;
                                            }
                                            entity.queuedAnim = 4;
                                        }
                                        break;
                                    case 4:
                                        if (lastPhaseKind != 0 && GameLoop.nextState != 10 && GameLoop.nextState != 11) {
                                            if (((GameCanvas.keyState & 4) != 0 || (GameCanvas.keyState & 8) != 0 || (GameCanvas.keyState & 0x10) != 0) && deferredStomp) {
                                                entity.queuedAnim = 11;
                                                entity.velX = 0;
                                                break;
                                            }
                                            if ((GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 4) == 0 && (GameCanvas.keyState & 0x10) == 0) {
                                                entity.queuedAnim = 1;
                                                break;
                                            }
                                        }
                                        if ((GameCanvas.keyState & 4) != 0 && GameCanvas.keyTapped
                                                || (GameCanvas.keyState & 8) != 0 && GameCanvas.keyTapped
                                                || (GameCanvas.keyState & 0x10) != 0 && GameCanvas.keyTapped) {
                                            entity.queuedAnim = 6;
                                            break;
                                        }
                                        if (entity.velY > 0)
                                        {
                                            entity.queuedAnim = 1;
                                        }
                                        break;
                                    case 5:
                                        if (!onGround)
                                        {
                                            entity.posX -= entity.velX * 4;
                                            entity.posY -= entity.velY;
                                            entity.velX = 0;
                                            entity.velY = 0;
                                        }
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction);
                                        if (GameUtil.abs(entity.velX) < 128) {
                                            entity.velX = 0;
                                        }
                                        if (entity.velX == 0)
                                        {
                                            entity.queuedAnim = 0;
                                            break;
                                        }
                                        if ((GameCanvas.keyState & 0x80) != 0 && entity.direction == 1 || (GameCanvas.keyState & 0x20) != 0 && entity.direction == -1)
                                        {
                                            entity.queuedAnim = 3;
                                        }
                                        if ((GameCanvas.keyState & 0x200) != 0) {
                                            if (!bossStompPending) {
                                                entity.queuedAnim = 7;
                                                break;
                                            }
                                            entity.posY += 4096;
                                            entity.queuedAnim = 11;
                                            break;
                                        }
                                        if ((GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 4) == 0 && (GameCanvas.keyState & 0x10) == 0) {
                                            break;
                                        }
                                        entity.queuedAnim = 4;
                                        break;
                                    case 6:
                                        if (((GameCanvas.keyState & 4) != 0 || (GameCanvas.keyState & 8) != 0 || (GameCanvas.keyState & 0x10) != 0) && deferredStomp) {
                                            entity.queuedAnim = 11;
                                            entity.velX = 0;
                                        }
                                        if ((GameCanvas.keyState & 0x20) != 0 || (GameCanvas.keyState & 0x80) != 0) {
                                            entity.queuedAnim = 6;
                                        }
                                        if (entity.velY >= 0) {
                                            entity.queuedAnim = 1;
                                        }
                                        break;
                                    case 7:
                                        if (!onGround) {
                                            entity.posX -= entity.velX * 2;
                                            entity.posY -= entity.velY;
                                            entity.velX = 0;
                                            entity.velY = 0;
                                            entity.gravity = 0;
                                        }
                                        if (entity.timer < 0) {
                                            entity.velX += GameUtil.mulFixed(-entity.velX, GameUtil.mulFixed(entity.friction, 344));
                                            if (GameUtil.abs(entity.velX) < 128)
                                            {
                                                entity.velX = 0;
                                            }
                                        }
                                        if (entity.velX == 0)
                                        {
                                            entity.queuedAnim = 2;
                                            break;
                                        }
                                        if (GameUtil.abs(entity.velX) > 768) {
                                            for (int count = 0; count < 2; count++) {
                                                Particles.spawnFull(0, GameUtil.randomRange(4, 8), GameLevel.player.posX + (GameUtil.randomRange(0, 16) << 8), GameLevel.player.posY + (GameUtil.randomRange(30, 34) << 8), entity.velX / 8, 0, 0, 0, 0);
                                            }
                                        }
                                        break;
                                    case 8:
                                        Particles.spawn(6, 4, entity.posX, entity.posY, 0, 0, 0, 0);
                                        if (!onGround)
                                        {
                                            if (entity.timer == 0)
                                            {
                                                entity.velY = 4096;
                                                entity.scaleY = 4096;
                                            }
                                            break;
                                        }
                                        entity.queuedAnim = 14;
                                        Particles.spawn(36, 5, GameLevel.player.posX + 1536, GameLevel.player.posY + 9216, 0, 0, 0, 0);
                                        break;
                                    case 9:
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction);
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                        if (entity.timer == 7) {
                                            for (int index = 0; index < enemyCollisionCount; index++) {
                                                handleStomp(enemies[index]);
                                            }
                                        }
                                        if (entity.timer == 0)
                                        {
                                            entity.queuedAnim = 0;
                                            break;
                                        }
                                        if (entity.timer < 6 && enemyCollisionCount == 0)
                                        {
                                            entity.queuedAnim = 0;
                                            break;
                                        }
                                        if (enemyCollisionCount > 0 && entity.timer <= 7)
                                        {
                                            if ((GameCanvas.keyState & 4) != 0 || (GameCanvas.keyState & 8) != 0 || (GameCanvas.keyState & 0x10) != 0) {
                                                entity.queuedAnim = 4;
                                            }
                                            if ((GameCanvas.keyState & 0x200) != 0) {
                                                entity.queuedAnim = 7;
                                            }
                                        }
                                        break;
                                    case 10:
                                        {
                                            // hanging from a rope
                                            if (player.posY < player.parent.parent.posY) {
                                                player.posY += 4096;
                                            }
                                            if (player.posY >= player.parent.parent.posY) {
                                                player.posY = player.parent.parent.posY;
                                            }

                                            int ratio = player.parent.parent.posY + 17920 != 0
                                                    ? GameUtil.divFixed(player.posY + 17920, player.parent.parent.posY + 17920) : 256;
                                            player.posX = player.parent.parent.posX + (player.direction == 1 ? -2048 : -2048);
                                            player.posX -= player.parent.posX - GameUtil.mulFixed(player.parent.posX, ratio);

                                            if (entity.parent.subType == 1 && player.posY == player.parent.parent.posY) {
                                                carriedItem = spawnEntity(19, 1, 0, 0);
                                                lastPhaseKind = 7;
                                                bonusTicks = 64;
                                                hudWidth = cameraOffsetX;
                                                hudTargetHeight = cameraOffsetY;
                                                entity.parent.subType = 2;
                                            }

                                            if ((bonusTicks <= 1 && entity.parent.posX > 4096 && entity.parent.velX > 0 || bonusTicks <= -256)
                                                    && entity.parent.subType == 2) {
                                                carriedItem.posX = 0;
                                                carriedItem.posY = 0;
                                                carriedItem.direction = 2;
                                                player.queuedAnim = 21;
                                                lastPhaseKind = 8;
                                                entity.parent.subType = 0;
                                                player.velX = 1;
                                                break;
                                            }

                                            if (entity.parent == null) {
                                                entity.flags &= ~1;
                                                break;
                                            }
                                            entity.flags |= 1;

                                            if (GameCanvas.keyState == 0) {
                                                int swingX = entity.parent.posX >> 8;
                                                int swingY = entity.parent.posY >> 8;
                                                if (swingY < 60) {
                                                    lastDirectionBucket = swingX < 0 ? 0 : 4;
                                                } else if (swingY < 66) {
                                                    lastDirectionBucket = swingX < 0 ? 1 : 3;
                                                } else {
                                                    lastDirectionBucket = 2;
                                                }
                                            }

                                            if (entity.parent.subType != 2) {
                                                if ((GameCanvas.keyState & 8) == 0 && (GameCanvas.keyState & 0x10) == 0 && (GameCanvas.keyState & 4) == 0) {
                                                    if ((GameCanvas.keyState & 0x200) != 0) {
                                                        GameCanvas.keyState = 0;
                                                        player.queuedAnim = 1;
                                                    }
                                                } else {
                                                    if (entity.parent.posX > 0) {
                                                        player.direction = 1;
                                                    } else {
                                                        player.direction = -1;
                                                    }
                                                    player.queuedAnim = 4;
                                                }
                                            }

                                            if ((GameCanvas.keyState & 0x20) != 0 || (GameCanvas.keyState & 0x80) != 0) {
                                                int push = 128 + 3 * (256 - (entity.parent.posY << 8) / 17920);
                                                if ((GameCanvas.keyState & 0x20) != 0) {
                                                    if (lastDirectionBucket > 0) {
                                                        lastDirectionBucket--;
                                                    }
                                                    entity.parent.velX += -(entity.parent.parent.velY * push) >> 8;
                                                    entity.parent.velY += entity.parent.parent.velX * push >> 8;
                                                } else if ((GameCanvas.keyState & 0x80) != 0) {
                                                    if (lastDirectionBucket < 4) {
                                                        lastDirectionBucket++;
                                                    }
                                                    entity.parent.velX += entity.parent.parent.velY * push >> 8;
                                                    entity.parent.velY += -(entity.parent.parent.velX * push) >> 8;
                                                }
                                            }

                                            if (lastDirectionBucket == 2 && GameCanvas.keyState == 0 && GameUtil.abs(player.parent.posX) > 32) {
                                                if (player.parent.posX < 0) {
                                                    Entity.setAnimation(player, 31);
                                                } else {
                                                    Entity.setAnimation(player, 35);
                                                }
                                            } else {
                                                int bucket = lastDirectionBucket;
                                                Entity.setAnimation(player, 29 + (player.direction == 1 ? bucket : 4 - bucket));
                                            }

                                            if (player.posY < player.parent.parent.posY) {
                                                Particles.spawn(0, 6, entity.posX + entity.parent.posX, entity.posY + entity.parent.posY, GameUtil.randomInt(512), -GameUtil.randomInt(256), 0, 0);
                                                Particles.spawn(0, 6, entity.posX + entity.parent.posX, entity.posY + entity.parent.posY - 512, -GameUtil.randomInt(512), -GameUtil.randomInt(256), 0, 0);
                                                Entity.setAnimation(entity, 29);
                                            }

                                            if (entity.parent.velX < 0 && (GameCanvas.keyState & 0x80) != 0
                                                    || entity.parent.velX > 0 && (GameCanvas.keyState & 0x20) != 0) {
                                                GameCanvas.keyState = 0;
                                            }
                                            break;
                                        }
                                    case 11:
                                        entity.velY = 0;
                                        entity.velX = 0;
                                        if ((GameCanvas.keyState & 8) != 0)
                                        {
                                            entity.gravity = 0;
                                            entity.flags &= ~4;
                                            entity.posY -= 1024;
                                            if (!deferredStomp && bossStompPending) {
                                                entity.queuedAnim = 0;
                                                TileMap.snapToGround(entity);
                                                GameCanvas.keyState = 0;
                                            }
                                            break;
                                        }
                                        if ((GameCanvas.keyState & 0x200) != 0)
                                        {
                                            for (int count = 0; count < 2; count++) {
                                                int jitterX = GameUtil.randomRange(-2, 2) << 8;
                                                int jitterY = GameUtil.randomRange(-2, 2) << 8;
                                                Particles.spawnFull(0, GameUtil.randomRange(1, 4), GameLevel.player.posX - 768 + jitterX, GameLevel.player.posY - 1024 + jitterY, 0, 0, 0, 0, 0);
                                                Particles.spawnFull(0, GameUtil.randomRange(1, 4), GameLevel.player.posX + 3072 + jitterX, GameLevel.player.posY - 1024 + jitterY, 0, 0, 0, 0, 0);
                                            }
                                            if (bossStompPending) {
                                                entity.gravity = 0;
                                                entity.flags |= 4;
                                                entity.velY = 2048;
                                                break;
                                            }
                                            if (onGround) {
                                                entity.flags &= ~4;
                                                entity.queuedAnim = 0;
                                                GameCanvas.keyState = 0;
                                                entity.velY = 0;
                                                entity.velX = 0;
                                                break;
                                            }
                                            entity.queuedAnim = 1;
                                            GameCanvas.keyState = 0;
                                            break;
                                        }
                                        if ((GameCanvas.keyState & 0x20) != 0)
                                        {
                                            entity.queuedAnim = 1;
                                            entity.direction = -1;
                                            TileMap.snapToGround(entity);
                                            entity.velX = -1024;
                                            GameCanvas.keyState = 0;
                                            GameCanvas.prevKeyState = 0;
                                            break;
                                        }
                                        if ((GameCanvas.keyState & 0x80) != 0)
                                        {
                                            entity.queuedAnim = 1;
                                            entity.direction = 1;
                                            TileMap.snapToGround(entity);
                                            entity.velX = 1024;
                                            GameCanvas.keyState = 0;
                                            GameCanvas.prevKeyState = 0;
                                            break;
                                        }
                                        entity.flags |= 4;
                                        break;
                                    case 12:
                                        if (animDone)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 13:
                                        if (timerDone)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 14:
                                        if (timerDone)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 16:
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction * 2);
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                        if (timerDone)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 17:
                                        entity.velX += GameUtil.mulFixed(-entity.velX, entity.friction);
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                        if (entity.timer == 5) {
                                            for (int index = 0; index < hazardCollisionCount; index++) {
                                                handleStomp(hazards[index]);
                                            }
                                        }
                                        if (entity.timer == 0)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 18:
                                        if (animDone)
                                        {
                                            entity.queuedAnim = 19;
                                        }
                                        break;
                                    case 19:
                                        for (int index = 0; index < hazardCollisionCount; index++) {
                                            handleStomp(hazards[index]);
                                        }
                                        for (int index = 0; index < enemyCollisionCount; index++) {
                                            handleStomp(enemies[index]);
                                        }
                                        if (rageTicks == 0) {
                                            HudPanel.shield -= 4;
                                        }
                                        if ((GameCanvas.keyState & 0x40) != 0 && HudPanel.shield > 0) {
                                            break;
                                        }
                                        HudPanel.shield = GameUtil.clamp(HudPanel.shield, 0, 256);
                                        entity.queuedAnim = 20;
                                        break;
                                    case 20:
                                        if (animDone)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        break;
                                    case 21:
                                        switch (lastPhaseKind) {
                                            case 0:
                                            case 3:
                                            case 4:
                                            case 6:
                                            case 9:
                                            case 10:
                                            case 11:
                                                if (!onGround) {
                                                    Entity.setAnimation(entity, 4);
                                                    return;
                                                }
                                                if ((player.flags & 4) == 0) {
                                                    player.flags |= 4;
                                                    player.flags &= ~1;
                                                    if (lastPhaseKind != 3 && lastPhaseKind != 4 && lastPhaseKind != 9) {
                                                        Entity.setAnimation(entity, 1);
                                                        break;
                                                    }
                                                    Entity.setAnimation(entity, 5);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        if (hudHeight != hudTargetHeight) {
                                            break;
                                        }
                                        switch (lastPhaseKind) {
                                            case 0:
                                                if ((GameCanvas.keyState & 8) != 0) {
                                                    player.velX = player.direction;
                                                    player.queuedAnim = 4;
                                                }
                                                break;
                                            case 1:
                                                if ((GameCanvas.keyState & 0x200) != 0) {
                                                    player.queuedAnim = 8;
                                                }
                                                break;
                                            case 2:
                                                if ((GameCanvas.keyState & 8) != 0) {
                                                    player.queuedAnim = 6;
                                                }
                                                break;
                                            case 3:
                                            case 4:
                                                if ((GameCanvas.keyState & 0x200) != 0) {
                                                    player.queuedAnim = 7;
                                                }
                                                break;
                                            case 5:
                                                if ((GameCanvas.keyState & 0x20) != 0) {
                                                    entity.velX = 0;
                                                    player.queuedAnim = 17;
                                                }
                                                break;
                                            case 6:
                                                if ((GameCanvas.keyState & 0x80) != 0) {
                                                    player.queuedAnim = 3;
                                                }
                                                break;
                                            case 7:
                                                if ((GameCanvas.keyState & 0x20) == 0 && (GameCanvas.keyState & 0x80) == 0) {
                                                    break;
                                                }
                                                player.queuedAnim = 1;
                                                break;
                                            case 8:
                                                if ((GameCanvas.keyState & 8) != 0) {
                                                    player.queuedAnim = 4;
                                                }
                                                break;
                                            case 9:
                                                if ((GameCanvas.keyState & 0x200) != 0) {
                                                    player.posY += 4096;
                                                    player.queuedAnim = 11;
                                                }
                                                break;
                                            case 10:
                                                if ((GameCanvas.keyState & 0x40) != 0) {
                                                    player.queuedAnim = 19;
                                                }
                                                break;
                                            case 11:
                                                if ((GameCanvas.keyState & 0x40) != 0) {
                                                    player.queuedAnim = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 22:
                                        if (onGround && timerDone) {
                                            entity.queuedAnim = 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                deferredStomp = false;
                                bossStompPending = false;
                                break;
                            }
                        case 1:
                        case 35:
                            {
                                boolean seen = inSight && facingPlayer;
                                boolean inRange = GameUtil.abs(entity.posX - GameLevel.player.posX) < baseSpeedLimits[entity.type] && seen;
                                boolean attackFrame = false;
                                if (entity.type == 35 && entity.timer == 14) {
                                    attackFrame = true;
                                }
                                if (entity.type == 1 && entity.timer == 12) {
                                    attackFrame = true;
                                }

                                switch (entity.currentAnim)
                                {
                                    case 0:
                                        {
                                            boolean ledgeAhead = TileMap.findBlockingEdge(entity.posX + 2048 * entity.direction + (entity.direction == 1 ? entity.getWidth() << 8 : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                                            boolean blocked = (entity.contactFlags & 6) != 0;
                                            if (timerExpired && entity.subType == 1)
                                            {
                                                entity.queuedAnim = 1;
                                            }
                                            if (seen && !ledgeAhead && !blocked)
                                            {
                                                entity.queuedAnim = 2;
                                            }
                                            continue;
                                        }
                                    case 1:
                                    case 2:
                                        {
                                            boolean ledgeAhead = TileMap.findBlockingEdge(entity.posX + entity.velX + (entity.direction == 1 ? entity.getWidth() << 8 : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                                            boolean blocked = (entity.contactFlags & 6) != 0;
                                            if (ledgeAhead || blocked)
                                            {
                                                entity.queuedAnim = 0;
                                                entity.posX -= entity.velX;
                                            }
                                            if (entity.currentAnim == 1)
                                            {
                                                if (timerExpired)
                                                {
                                                    entity.queuedAnim = 0;
                                                }
                                                if (seen)
                                                {
                                                    entity.queuedAnim = 2;
                                                }
                                                continue;
                                            }
                                            if (!seen)
                                            {
                                                entity.queuedAnim = 0;
                                            }
                                            if (inRange)
                                            {
                                                if (entity.type == 35)
                                                {
                                                    entity.queuedAnim = 4;
                                                    continue;
                                                }
                                                entity.queuedAnim = 3;
                                            }
                                            continue;
                                        }
                                    case 3:
                                        if (attackFrame && inRange)
                                        {
                                            damagePlayerFrom(10, entity);
                                        }
                                        if (timerExpired)
                                        {
                                            entity.queuedAnim = 0;
                                        }
                                        continue;
                                    case 4:
                                        if (timerExpired)
                                        {
                                            entity.queuedAnim = 3;
                                        }
                                        continue;
                                    case 253:
                                        if (timerExpired)
                                        {
                                            entity.active = false;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        case 4:
                            // rope: the end point is kept at a fixed distance from its anchor
                            if (GameLevel.player.currentAnim == 21) {
                                entity.timer++;
                                break;
                            }
                            switch (entity.currentAnim) {
                                case 0:
                                    {
                                        if (GameUtil.abs(entity.posX) <= 64 && GameUtil.abs(entity.velX) <= 128) {
                                            entity.velX = -256;
                                            continue;
                                        }
                                        entity.posX += entity.velX;
                                        entity.posY += entity.velY;
                                        int length = GameUtil.approxDistance(entity.posX, entity.posY);
                                        int dirX = (entity.posX << 8) / length;
                                        int dirY = (entity.posY << 8) / length;
                                        entity.parent.velX = dirX;
                                        entity.parent.velY = dirY;
                                        entity.posX = dirX * 17920 >> 8;
                                        entity.posY = dirY * 17920 >> 8;
                                        entity.velY += 1024;
                                        int tangent = dirY * entity.velX - dirX * entity.velY >> 8;
                                        int speed = tangent * 248 >> 8;
                                        entity.velX = dirY * speed >> 8;
                                        entity.velY = -dirX * speed >> 8;
                                        continue;
                                    }
                                case 1:
                                    {
                                        entity.timer = 16;
                                        entity.posX += entity.velX;
                                        entity.posY += entity.velY;
                                        int length = GameUtil.approxDistance(entity.posX, entity.posY);
                                        int dirX = (entity.posX << 8) / length;
                                        int dirY = (entity.posY << 8) / length;
                                        entity.parent.velX = dirX;
                                        entity.parent.velY = dirY;
                                        entity.posX = dirX * 17920 >> 8;
                                        entity.posY = dirY * 17920 >> 8;
                                        entity.velY += 1024;
                                        int tangent = dirY * entity.velX - dirX * entity.velY >> 8;
                                        int damping = 248;
                                        if (entity.posY < 8960) {
                                            damping = 133;
                                        }
                                        int speed = tangent * damping >> 8;
                                        entity.velX = dirY * speed >> 8;
                                        entity.velY = -dirX * speed >> 8;
                                        continue;
                                    }
                                case 2:
                                    entity.queuedAnim = 0;
                                    continue;
                                default:
                                    continue;
                            }
                        case 5:
                            {
                                if (entity.subType == 1) {
                                    if (timerDone) {
                                        Particles.spawn(38, 5, entity.posX, entity.posY, 0, -768, 0, 0);
                                        entity.active = false;
                                        comboCount++;
                                    }
                                    break;
                                }
                                int edge = TileMap.findBlockingEdge(entity.posX, entity.posY + (SpriteCache.entityExtra[entity.type] << 8) + 256);
                                if (edge == -2 || edge == -1) {
                                    entity.velX = GameUtil.mulFixed(entity.velX, 240);
                                    entity.velY = -GameUtil.mulFixed(entity.velY, 240);
                                }
                                if (entity.timer < -99) {
                                    entity.active = false;
                                }
                                break;
                            }
                        case 7:
                        case 12:
                        case 43:
                        case 45:
                            switch (entity.currentAnim) {
                                case 0:
                                    if (timerExpired) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                case 1:
                                    if (timerExpired) {
                                        entity.queuedAnim = 2;
                                    }
                                    continue;
                                case 2:
                                    if (timerExpired) {
                                        entity.queuedAnim = 0;
                                        if (entity.type == 43 && entity.subType > 0) {
                                            entity.queuedAnim = 1;
                                        }
                                    }
                                    continue;
                                case 4:
                                    if (timerExpired) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                case 253:
                                    if (timerExpired) {
                                        entity.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 8:
                        case 13:
                        case 17:
                        case 27:
                        case 28:
                        case 36:
                        case 72:
                            if (entity.variant > 0 && GameUtil.abs(entity.posX - GameLevel.player.posX) < 9000 && entity.posY - GameLevel.player.posY > -4096) {
                                for (Entity other = Entity.activeHead; other != null; other = other.next) {
                                    switch (other.type) {
                                        case 93:
                                        case 101:
                                        case 102:
                                        case 107:
                                            other.posX = -1000;
                                            other.posY = -1000;
                                            other.active = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                GameLevel.player.velX = 0;
                                setEntityState(GameLevel.player, GameLevel.player.currentAnim, 0);
                                if ((GameLevel.player.contactFlags & 1) == 0) {
                                    Entity.setAnimation(GameLevel.player, 4);
                                }
                                entity.flags |= 0x100;
                                Battle.startBattle(GameLevel.player, entity);
                                GameLoop.handleInput(4);
                            }
                            break;
                        case 11:
                            switch (entity.currentAnim) {
                                case 0:
                                    if ((GameCanvas.keyState & 0x40) != 0) {
                                        int crateX = entity.posX;
                                        int reach = GameLevel.player.direction == -1 ? SpriteCache.entityBoxHeight[entity.type] << 8 : -4096;
                                        if (GameUtil.rectOverlap(GameLevel.player.posX, GameLevel.player.posY, GameLevel.player.getWidth() << 8, GameLevel.player.getBottom() << 8,
                                                crateX + reach, entity.posY, 4096, entity.getBottom() << 8)) {
                                            Entity.alignTo(entity, GameLevel.player, GameLevel.player.direction * -1);
                                            GameLevel.player.queuedAnim = 16;
                                            entity.queuedAnim = 1;
                                        }
                                    }
                                    continue;
                                case 1:
                                    if (timerDone) {
                                        entity.queuedAnim = 2;
                                    }
                                    continue;
                                case 2:
                                    {
                                        if (entity.timer <= 0 && onGround) {
                                            entity.velX = GameUtil.mulFixed(entity.velX, 208);
                                            if (GameUtil.abs(entity.velX) < 128) {
                                                entity.velX = 0;
                                            }
                                        }
                                        if (entity.velX == 0) {
                                            entity.queuedAnim = 3;
                                        }
                                        int dustX = GameUtil.randomInt(SpriteCache.entityBoxHeight[entity.type] << 8);
                                        int dustY = SpriteCache.entityExtra[entity.type] << 8 >> 1;
                                        Particles.spawn(14, 16, entity.posX + dustX, entity.posY + dustY, 0, -256, 0, 0);
                                        continue;
                                    }
                                case 3:
                                    if (timerDone) {
                                        entity.active = false;
                                        spawnEntity(123, 1, entity.posX - 3072, entity.posY - 3584);
                                        spawnEntity(123, 1, entity.posX + 3072, entity.posY - 3584);
                                        spawnEntity(123, 1, entity.posX + 3072, entity.posY + 2560);
                                        spawnEntity(123, 1, entity.posX - 3072, entity.posY + 2560);
                                        Particles.emitBurst(entity.posX, entity.posY - 1280, entity.posY + 3072);
                                        Particles.emitBurst(entity.posX, entity.posY + 1280, entity.posY + 3072);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 16:
                            switch (entity.currentAnim) {
                                case 0:
                                    if (timerDone) {
                                        entity.direction *= -1;
                                        entity.queuedAnim = 0;
                                        continue;
                                    }
                                    if (seesPlayer && invulnerableTicks == 0) {
                                        entity.queuedAnim = 4;
                                    }
                                    continue;
                                case 1:
                                    {
                                        boolean wallAhead = TileMap.findBlockingEdge(entity.posX, entity.posY + (SpriteCache.entityExtra[entity.type] << 8) - 1024) == -2 || hitWall;
                                        if (!seesPlayer) {
                                            entity.queuedAnim = 2;
                                            continue;
                                        }
                                        if (inReach) {
                                            entity.queuedAnim = 2;
                                            continue;
                                        }
                                        if (wallAhead) {
                                            entity.posX -= 512 * entity.direction;
                                            entity.queuedAnim = 3;
                                            continue;
                                        }
                                        entity.velX = 1792 * entity.direction;
                                        continue;
                                    }
                                case 2:
                                    {
                                        boolean wallAhead = TileMap.findBlockingEdge(entity.posX, entity.posY + (SpriteCache.entityExtra[entity.type] << 8) - 1024) == -2 || hitWall;
                                        entity.velX = GameUtil.mulFixed(entity.velX, 192);
                                        if (GameUtil.abs(entity.velX) < 128) {
                                            entity.velX = 0;
                                        }
                                        if (!hitCeiling && !wallAhead) {
                                            if (entity.velX == 0) {
                                                entity.queuedAnim = 3;
                                            }
                                            continue;
                                        }
                                        entity.posX -= 512 * entity.direction;
                                        entity.queuedAnim = 3;
                                        continue;
                                    }
                                case 3:
                                    if (timerDone) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                case 4:
                                    if (timerDone) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                case 253:
                                    if (timerDone) {
                                        entity.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 19:
                            if (entity.subType == 0) {
                                if (GameLevel.player.posX > entity.posX - 20480 && GameLevel.player.posX < entity.posX + 2048) {
                                    if (entity.direction >= 12 && entity.direction != 22) {
                                        entity.direction -= 10;
                                        Entity.setAnimation(entity, entity.direction);
                                        if (entity.direction == 5) {
                                            Entity.setAnimation(entity, 10);
                                        }
                                    }
                                    break;
                                }
                                if (entity.direction < 12) {
                                    entity.direction += 10;
                                    Entity.setAnimation(entity, entity.direction);
                                    if (entity.direction == 15) {
                                        Entity.setAnimation(entity, 5);
                                    }
                                }
                                break;
                            }
                            if (GameLevel.player.posX > entity.posX - 8192 && GameLevel.player.posX < entity.posX + 8192 && GameLevel.player.currentAnim != 21) {
                                GameLevel.player.queuedAnim = 21;
                                lastPhaseKind = entity.subType - 1;
                                GameLevel.carriedItem = entity;
                                GameLevel.carriedItem.flags |= 2;
                                GameLevel.carriedItem.posX = 0;
                                GameLevel.carriedItem.posY = 0;
                                entity.direction -= 10;
                            }
                            break;
                        case 20:
                            {
                                int reach = SpriteCache.entityBoxHeight[0] << 8;
                                if (GameLevel.player.currentAnim == 4 || GameLevel.player.currentAnim == 1 || GameLevel.player.currentAnim == 6 || GameLevel.player.currentAnim == 11) {
                                    reach *= 2;
                                }
                                if (entity.posX >= GameLevel.player.posX && GameLevel.player.posX + reach >= entity.posX) {
                                    int height = SpriteCache.entityExtra[GameLevel.player.type] << 8;
                                    int top = (height >> 8) + GameLevel.player.posY;
                                    int bottom = height + GameLevel.player.posY + 512;
                                    if (entity.posY < top && top < entity.posY + entity.velY) {
                                        if (GameLevel.player.currentAnim == 11) {
                                            GameLevel.player.posX = entity.posX - 1536;
                                        }
                                        deferredStomp = true;
                                    }
                                    if (entity.posY < bottom && bottom < entity.posY + entity.velY) {
                                        bossStompPending = true;
                                    }
                                }
                                break;
                            }
                        case 22:
                            if (entity.subType == 69 && GameUtil.randomInt(2) == 0
                                    && (entity.currentAnim == 0 || entity.currentAnim == 2 || entity.currentAnim == 254 || entity.currentAnim == 253)) {
                                Particles.spawn(0, 4, entity.posX + 4608 + (GameUtil.randomRange(-4, 34) << 8), entity.posY + 9216, 0, 0, 0, 0);
                            }
                            switch (entity.currentAnim) {
                                case 0:
                                    entity.direction = entity.posX < GameLevel.player.posX ? 1 : -1;
                                    if (seesPlayer) {
                                        Entity.setAnimation(entity, 10);
                                    } else {
                                        Entity.setAnimation(entity, 0);
                                    }
                                    if (seesPlayer && inReach) {
                                        entity.queuedAnim = 1;
                                    }
                                    if (entity.subType == 69) {
                                        entity.queuedAnim = 1;
                                    }
                                    if (levelPhase == 6) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                case 1:
                                case 3:
                                    if (onGround) {
                                        entity.queuedAnim = 2;
                                    }
                                    continue;
                                case 2:
                                    if (!timerDone && entity.subType != 69) {
                                        continue;
                                    }
                                    entity.queuedAnim = 0;
                                    continue;
                                case 253:
                                    if (timerDone) {
                                        entity.active = false;
                                    }
                                    continue;
                                case 254:
                                    if (timerDone) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 23:
                            switch (entity.currentAnim) {
                                case 0:
                                    entity.direction = GameLevel.player.posX < entity.posX ? -1 : 1;
                                    if (seesPlayer && sameLevel) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                case 1:
                                    if (timerDone) {
                                        entity.queuedAnim = 2;
                                    }
                                    continue;
                                case 2:
                                    {
                                        boolean ledgeAhead = TileMap.findBlockingEdge(entity.posX + entity.scaleX * entity.direction + (entity.direction == 1 ? entity.getWidth() << 8 : 0),
                                                entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                                        if (timerDone) {
                                            entity.queuedAnim = 3;
                                        }
                                        if (ledgeAhead) {
                                            entity.queuedAnim = 3;
                                        }
                                        continue;
                                    }
                                case 3:
                                    if (timerDone) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                case 253:
                                    if (timerDone) {
                                        entity.active = false;
                                    }
                                    continue;
                                case 254:
                                    if (timerDone) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 26:
                            if (GameUtil.randomInt(100) <= 10) {
                                int smokeX = GameUtil.randomInt(SpriteCache.entityBoxHeight[entity.type] << 8);
                                Particles.spawn(14, 16, entity.posX + smokeX, entity.posY, 0, -256, 0, 0);
                            }
                            break;
                        case 44:
                            switch (entity.currentAnim) {
                                case 0:
                                    entity.direction = GameLevel.player.posX < entity.posX ? -1 : 1;
                                    if (seesPlayer) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                case 1:
                                    entity.direction = GameLevel.player.posX < entity.posX ? -1 : 1;
                                    entity.velX += 128 * entity.direction;
                                    if (!seesPlayer) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                case 2:
                                case 3:
                                    if (timerDone) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                case 253:
                                    if (timerDone) {
                                        entity.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 47:
                            {
                                // checkpoint
                                boolean reached = entity.subType == 0 ? GameUtil.abs(entity.posX - GameLevel.player.posX) < 4096
                                        : GameUtil.abs(entity.posY - GameLevel.player.posY) < 4096;
                                if (reached) {
                                    entity.active = false;
                                    startX = GameLevel.player.posX;
                                    startY = GameLevel.player.posY;
                                }
                                break;
                            }
                        case 51:
                            // spawner releases its enemy once it is off screen
                            if (entity.currentAnim == 1 && !Camera.isVisible(entity)) {
                                Entity spawned = spawnEntity(entity.subType, 2, entity.posX, entity.posY);
                                spawned.dropType = entity.dropType;
                                spawned.direction = GameLevel.player.posX < spawned.posX ? -1 : 1;
                                entity.active = false;
                            }
                            break;
                        case 52:
                            switch (entity.currentAnim) {
                                case 1:
                                    if (!Camera.isVisible(entity)) {
                                        entity.active = false;
                                    }
                                    continue;
                                case 2:
                                    if (timerDone) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 53:
                            switch (entity.currentAnim) {
                                case 0:
                                    if (timerDone) {
                                        entity.queuedAnim = 1;
                                    }
                                    continue;
                                case 1:
                                    {
                                        boolean ledgeAhead = TileMap.findBlockingEdge(entity.posX + entity.scaleX * entity.direction + (entity.direction == 1 ? entity.getWidth() << 8 : 0),
                                                entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                                        if (ledgeAhead) {
                                            entity.posX -= entity.velX;
                                            entity.queuedAnim = 0;
                                        }
                                        if (timerDone) {
                                            entity.queuedAnim = 0;
                                        }
                                        continue;
                                    }
                                case 2:
                                    {
                                        boolean ledgeAhead = TileMap.findBlockingEdge(entity.posX + entity.scaleX * entity.direction + (entity.direction == 1 ? entity.getWidth() << 8 : 0),
                                                entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                                        if (timerDone) {
                                            entity.queuedAnim = 1;
                                        }
                                        if (ledgeAhead) {
                                            entity.posX -= entity.velX;
                                            entity.queuedAnim = 0;
                                        }
                                        continue;
                                    }
                                case 3:
                                    if (timerDone) {
                                        entity.queuedAnim = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 75:
                            Particles.maybeSparkle();
                            break;
                        case 90:
                            entity.posX += 2048;
                            entity.posY -= entity.velY;
                            break;
                        case 93:
                            if (entity.currentAnim == 0) {
                                if (timerDone) {
                                    entity.currentAnim = 1;
                                    entity.timer = 25;
                                }
                                break;
                            }
                            if (entity.currentAnim == 1) {
                                entity.velX += 256 * entity.direction;
                                if (entity.subType == 0) {
                                    entity.posY += 256;
                                } else {
                                    entity.posY -= 256;
                                }
                                if (entity.timer < 5) {
                                    if (entity.timer % 2 == 0) {
                                        entity.flags |= 2;
                                    } else {
                                        entity.flags &= ~2;
                                    }
                                }
                                if (timerDone) {
                                    entity.active = false;
                                }
                            }
                            break;
                        case 95:
                            if (entity.parent != null) {
                                if (entity.parent.currentAnim == 0) {
                                    entity.subType = 0;
                                }
                                if (entity.parent.currentAnim == 2 && entity.subType == 0) {
                                    entity.subType = 1;
                                    Entity shell = GameLevel.spawnEntity(102, 1, 0, entity.posY + entity.parent.posY + 1024);
                                    shell.timer = 80;
                                    Entity.alignTo(entity, shell, entity.direction);
                                    shell.velX = entity.direction * 1024;
                                    Entity.setAnimation(entity, 2);
                                    Particles.spawnFull(43, 10, shell.posX, shell.posY, 0, 0, 0, 0, entity.direction == -1 ? 180 : 0);
                                }
                            }
                            if (entity.parent != null && entity.parent.currentAnim == 253) {
                                entity.posX += entity.parent.posX;
                                entity.posY += entity.parent.posY;
                                entity.parent = null;
                            }
                            break;
                        case 101:
                        case 107:
                            {
                                int trailOffset;
                                if (entity.type == 107) {
                                    trailOffset = entity.velX < 0 ? 2048 : -512;
                                } else {
                                    trailOffset = 512;
                                }
                                Particles.spawn(0, 4, entity.posX + trailOffset, entity.posY + 512, 0, 0, 0, 0);
                                if (!hitSolid && (!timerDone || Camera.isVisible(entity))) {
                                    break;
                                }
                                if (entity.type == 101) {
                                    spawnEntity(123, 1, entity.posX, entity.posY);
                                }
                                entity.active = false;
                                break;
                            }
                        case 102:
                            Particles.spawn(0, 4, entity.posX + (entity.velX > 0 ? -2560 : 512), entity.posY - 768 + GameUtil.randomInt(768), 0, 0, 0, 0);
                            if (timerDone) {
                                entity.active = false;
                            }
                            if (hitSolid && entity.posY > 0) {
                                if (entity.subType == 1) {
                                    Camera.startShake(0, 4, 4, 90, 1536, 7);
                                }
                                spawnEntity(123, 1, entity.posX, entity.posY);
                                entity.active = false;
                            }
                            break;
                        case 127:
                            switch (levelPhase) {
                                case 4:
                                    entity.posX -= 512;
                                    if (entity.posX < GameLevel.player.posX - 15360) {
                                        entity.posX = GameLevel.player.posX - 15360;
                                    }
                                    if (entity.posX > Camera.camX + GameCanvas.worldCenterX) {
                                        entity.posX -= 1280;
                                    }
                                    entity.posY = GameLevel.player.posY;
                                    if (GameUtil.randomInt(3) == 0) {
                                        int raised = GameUtil.randomInt(2);
                                        spawnEntity(123, 1, entity.posX + (GameUtil.randomInt(GameCanvas.screenWidth) << 8), entity.posY - (raised * GameUtil.randomInt(GameCanvas.screenHeight - 15) << 8));
                                    }
                                    if (GameUtil.randomInt(2) == 0) {
                                        spawnEntity(123, 1, entity.posX, entity.posY - (GameUtil.randomInt(GameCanvas.screenHeight - 15) << 8));
                                    }
                                    Particles.spawn(28, 8, entity.posX - (GameUtil.randomInt(25) + 25 << 8), entity.posY - (GameUtil.randomInt(GameCanvas.screenHeight - 15) - 20 << 8),
                                            0, GameUtil.randomInt(8) << 8, 0, 0);
                                    continue;
                                case 5:
                                    entity.posY -= entity.velY;
                                    entity.posX = Camera.camX;
                                    if (entity.posY < GameLevel.player.posY) {
                                        if (GameLevel.player.currentAnim == 1) {
                                            Particles.drawHalo(GameLevel.player);
                                        }
                                        GameLevel.player.variant = 0;
                                    }
                                    if (GameLoop.tick % 2 == 0 && GameUtil.randomInt(4) == 0) {
                                        Entity.setAnimation(spawnEntity(90, 1, entity.posX - GameCanvas.worldCenterX - 17920 + (GameUtil.randomInt(GameCanvas.screenWidth - 60) << 8),
                                                entity.posY - 2048), 0);
                                    }
                                    if (GameLoop.tick % 4 == 0 && GameUtil.randomInt(4) == 0) {
                                        Entity.setAnimation(spawnEntity(90, 1, entity.posX - GameCanvas.worldCenterX - 17920 + (GameUtil.randomInt(GameCanvas.screenWidth - 60) << 8),
                                                entity.posY + (GameUtil.randomInt(15) + 20 << 8)), 2);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            break;
                    }
                } else {
                    Particles.drawHalo(entity);
                    entity.flags |= 2;
                    if (entity == GameLevel.player) {
                        GameLevel.player.queuedAnim = 23;
                    }
                }
            }
        }
    }

    public static final void handleEntityCollision(Entity self, Entity other)
    {
        switch (self.type)
        {
            case 0:
            case 91:
                if (isEnemyType(other.type) && other.currentAnim != 253) {
                    if (player.currentAnim != 8 && player.currentAnim != 19) {
                        switch (other.type) {
                            case 16:
                                if (other.currentAnim == 2 && player.currentAnim != 4 && player.currentAnim != 7) {
                                    damagePlayerFrom(20, other);
                                }
                                break;
                            case 22:
                                if (other.currentAnim != 1 && other.currentAnim != 3) {
                                    break;
                                }
                                if (other.subType == 69) {
                                    damagePlayerFrom(30, other);
                                    break;
                                }
                                damagePlayerFrom(10, other);
                                break;
                            case 23:
                                if (other.currentAnim == 2 && player.currentAnim != 7) {
                                    damagePlayerFrom(5, other);
                                }
                                break;
                            case 44:
                                if (other.currentAnim == 1 && player.currentAnim != 7) {
                                    if (invulnerableTicks <= 0) {
                                        damagePlayerFrom(10, other);
                                        self.velX = 1536 * other.direction;
                                        self.velY = -2048;
                                        self.queuedAnim = 22;
                                    }
                                    other.queuedAnim = 3;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    handleStomp(other);
                    return;
                }
                switch (other.type)
                {
                    case 4:
                        switch (player.currentAnim) {
                            case 1:
                            case 4:
                            case 6:
                                if (other.timer <= 0) {
                                    self.queuedAnim = 10;
                                    other.queuedAnim = 1;
                                }
                                return;
                            default:
                                return;
                        }
                    case 5:
                        if (other.subType == 1) {
                            break;
                        }
                        // fall through
                    case 24:
                    case 39:
                    case 48:
                    case 49:
                    case 50:
                    case 54:
                        if (other.timer <= 0)
                        {
                            other.active = false;
                            if (other.type == 5) {
                                GameLevel.comboCount++;
                                GameLevel.scoreValue += 10;
                                Particles.spawn(38, 5, other.posX, other.posY, 0, -768, 0, 0);
                            } else if (other.type == 48) {
                                player.variant = 100;
                                for (int count = 0; count < 16; count++) {
                                    Particles.spawnFull(32, 12, GameUtil.randomRange(player.posX - 2048, player.posX + (SpriteCache.entityBoxHeight[player.type] << 8)),
                                            player.posY + (SpriteCache.entityBoxWidth[player.type] + SpriteCache.entityExtra[player.type] << 8), 0, 0, 0, -GameUtil.randomInt(256), 2);
                                }
                            } else if (other.type == 49) {
                                GameLevel.invulnerableTicks = 240;
                                GameLevel.hazardActive = true;
                            } else if (other.type == 50) {
                                HudPanel.shield = 256;
                                GameLevel.rageTicks = 240;
                            }
                        }
                        break;
                    case 6:
                        if (other.currentAnim == 0 && player.currentAnim != 4 && player.currentAnim != 1 && player.currentAnim != 6) {
                            scoreValue += 250;
                            kitCount++;
                            dropLoot(other);
                            other.queuedAnim = 1;
                            Particles.spawn(45, 14, other.posX + (other.getWidth() << 8) / 2, other.posY - 2560, 0, 0, 0, 0);
                        }
                        break;
                    case 10:
                    case 46:
                        if (self.currentAnim != 8 && self.currentAnim != 19 || other.currentAnim != 0) {
                            break;
                        }
                        Entity.setAnimation(other, 2);
                        other.flags |= 8;
                        other.queuedAnim = 2;
                        other.currentAnim = 2;
                        Particles.emitBurst(other.posX + 2048, other.posY + 2048, other.posY + 3072);
                        TileMap.registerSprite(other, false);
                        dropLoot(other);
                        if (self.currentAnim == 8) {
                            GameLevel.player.queuedAnim = 4;
                        }
                        break;
                    case 15:
                        damagePlayer(10);
                        break;
                    case 25:
                        GameLoop.handleInput(1);
                        break;
                    case 101:
                        spawnEntity(123, 1, other.posX, other.posY);
                        // fall through
                    case 93:
                    case 107:
                        other.active = false;
                        // fall through
                    case 26:
                    case 102:
                        damagePlayerFrom(10, other);
                        break;
                    case 52:
                        other.queuedAnim = 1;
                        break;
                    case 53:
                        if (player.currentAnim != 0 && player.currentAnim != 2) {
                            other.queuedAnim = 2;
                        }
                        break;
                    case 76:
                        if (GameLoop.modeType == 4)
                        {
                            break;
                        }
                        if (player.currentAnim == 11) {
                            player.flags |= 4;
                            player.queuedAnim = 255;
                            player.currentAnim = 255;
                        }
                        if (levelPhase == 7 && player.currentAnim != 10) {
                            Entity.setAnimation(player, 0);
                            player.velX = 0;
                            player.velY = 0;
                            player.queuedAnim = 255;
                            player.currentAnim = 255;
                        }
                        GameLoop.handleInput(0);
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                if (self.currentAnim != 0) {
                    if (other.type == 11) {
                        self.timer = 0;
                        self.queuedAnim = 3;
                        other.timer = 0;
                        other.queuedAnim = 3;
                        return;
                    }
                    if (other.type != 10 && other.type != 46) {
                        if (isEnemyType(other.type) && other.currentAnim != 253) {
                            self.timer = 0;
                            self.queuedAnim = 3;
                            removeEntity(other);
                            return;
                        }
                        if (other.type == 26 && self.currentAnim != 3 && self.queuedAnim != 3) {
                            self.timer = 0;
                            self.queuedAnim = 3;
                            return;
                        }
                        break;
                    }
                    if (other.currentAnim != 2) {
                        self.timer = 0;
                        self.queuedAnim = 3;
                        Entity.setAnimation(other, 2);
                        other.flags |= 8;
                        other.currentAnim = 2;
                        other.queuedAnim = 2;
                        TileMap.registerSprite(other, false);
                        dropLoot(other);
                        return;
                    }
                }
                break;
            case 52:
                if (other.type == 52 && other.currentAnim == 0) {
                    other.queuedAnim = 2;
                }
                break;
            case 93:
                switch (other.type) {
                    case 10:
                        self.active = false;
                        break;
                    case 11:
                        self.active = false;
                        other.timer = 0;
                        other.queuedAnim = 3;
                        break;
                    default:
                        break;
                }
                return;
            case 107:
                if (levelPhase == 2 && isEnemyType(other.type) && other.currentAnim != 253) {
                    self.active = false;
                    removeEntity(other);
                }
                switch (other.type) {
                    case 10:
                        self.active = false;
                        break;
                    case 11:
                        if (other.currentAnim != 3) {
                            other.queuedAnim = 3;
                            self.active = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 111:
                if (enemyCollisionCount < 8 && isEnemyType(other.type) && other.currentAnim != 253) {
                    enemies[enemyCollisionCount] = other;
                    enemyCollisionCount++;
                }
                if (player.currentAnim == 19 && other.type == 10 && other.currentAnim == 0) {
                    Entity.setAnimation(other, 2);
                    other.flags |= 8;
                    other.queuedAnim = 2;
                    Particles.emitBurst(other.posX + 2048, other.posY + 2048, other.posY + 3072);
                    TileMap.registerSprite(other, false);
                    dropLoot(other);
                    return;
                }
                break;
            case 123:
                if (other.type == 0) {
                    damagePlayer(25);
                    return;
                }
                if (other.type == 11) {
                    if (other.currentAnim != 3) {
                        other.queuedAnim = 3;
                        other.timer = 3;
                        return;
                    }
                    break;
                }
                if (other.type != 10 && other.type != 46) {
                    if (isEnemyType(other.type) && other.currentAnim != 253) {
                        removeEntity(other);
                        return;
                    }
                    break;
                }
                if (other.currentAnim != 2) {
                    Entity.setAnimation(other, 2);
                    other.flags |= 8;
                    other.currentAnim = 2;
                    other.queuedAnim = 2;
                    TileMap.registerSprite(other, false);
                    dropLoot(other);
                    return;
                }
                break;
            case 125:
                if (hazardCollisionCount < 8 && isEnemyType(other.type) && other.currentAnim != 253) {
                    hazards[hazardCollisionCount] = other;
                    hazardCollisionCount++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final void handleStomp(Entity target) {
        if (target != null && target.currentAnim != 253) {
            switch (player.currentAnim) {
                case 8:
                    airborneSuppressed = false;
                    switch (target.type) {
                        case 44:
                            player.queuedAnim = 6;
                            target.queuedAnim = 2;
                            return;
                        case 45:
                            player.queuedAnim = 6;
                            target.queuedAnim = 4;
                            return;
                        default:
                            Particles.spawnFull(15, 6, player.posX, player.posY + 7680, 0, 0, 0, 0, 90);
                            player.queuedAnim = 6;
                            target.variant = 0;
                            HudPanel.shield += 8;
                            break;
                    }
                    break;
                case 9:
                    switch (target.type) {
                        case 23:
                            if (target.currentAnim == 2 && player.direction != target.direction) {
                                return;
                            }
                            break;
                        case 44:
                            if (target.currentAnim == 1) {
                                damagePlayerFrom(10, target);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    target.variant = player.direction == target.direction ? 0 : target.variant - 5;
                    HudPanel.shield += 16;
                    break;
                case 17:
                    switch (target.type) {
                        case 44:
                            if (target.currentAnim != 2) {
                                target.queuedAnim = 2;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    misfireCount++;
                    target.variant = 0;
                    HudPanel.shield += 32;
                    break;
                case 19:
                    target.variant -= 5;
                    Particles.spawnFull(15, 6, target.posX + (target.direction == 1 ? 2560 : -2560), target.posY + 2560, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                    break;
                default:
                    break;
            }

            if (target.variant <= 0) {
                removeEntity(target);

                int effectX = player.posX + (player.direction == 1 ? 5120 : -5120);
                int effectY = player.posY + 4096;

                if (player.currentAnim != 9) {
                    effectX += player.direction == 1 ? -10240 : 10240;
                    effectY += 2048;
                }

                if (player.currentAnim != 8 && player.currentAnim != 19) {
                    Particles.spawnFull(15, 6, effectX, effectY, 0, 0, 0, 0, 0);
                }
            } else {
                target.queuedAnim = 254;
            }
            HudPanel.shield = GameUtil.clamp(HudPanel.shield, 0, 256);
        }
    }

    public static final void updateCameraPosition(Entity entity) {
        if (GameLevel.levelPhase == 5) {
            entity.posY = TileMap.mapHeight - 2 << 4 << 8;
            return;
        }
        entity.posX = GameLevel.player.posX + GameCanvas.worldWidth;
    }

    public static final void dropLoot(Entity source) {
        if ((source.type == 10 && source.dropType != 5 || source.type == 46 && source.dropType != 5 || source.type != 10) && source.dropType != 0 && source.dropType != 5) {
            spawnEntity(source.dropType, 0, source.posX, source.posY);
        }

        if (source.type == 10 && source.dropType != 5) {
            return;
        }
        if (source.type == 46 && source.dropType != 5) {
            return;
        }
        if (source.subType == 69) {
            return;
        }

        for (int count = GameUtil.getNibble(baseCounts, source.type); count > 0; count--) {
            Entity coin = spawnEntity(5, 0, source.posX + (source.getWidth() >> 1 << 8), source.posY);
            coin.velX = GameUtil.randomInt(1024) - 512;
            coin.velY = -1024 + GameUtil.randomInt(1024) * -1;
            if (source.type == 6) {
                coin.subType = 1;
                coin.velY = GameUtil.mulFixed(coin.velY, 384);
                coin.timer = GameUtil.randomRange(8, 16);
            }
        }
    }

    public static final boolean isEnemyType(byte type) {
        switch (type) {
            case 1:
            case 7:
            case 12:
            case 16:
            case 22:
            case 23:
            case 35:
            case 43:
            case 44:
            case 45:
                return true;
            default:
                return false;
        }
    }

    public static final void removeEntity(Entity entity)
    {
        if (entity.currentAnim != 253) {
            if (levelPhase == 6) {
                GameLevel.waveKillTarget++;
                GameLevel.waveEnemyTotal--;
                spawnCounter++;
            }

            entity.currentAnim = 253;
            entity.queuedAnim = 253;
            GameLevel.shotCount++;
            dropLoot(entity);
        }
    }

    public static final void yieldThread() {
        Thread.yield();
    }
}
