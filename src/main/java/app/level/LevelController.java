/*
 * Runs one level of the board game as a single static state machine. startLevel resets the shared
 * static fields through setupBoard from packed per-stage byte records, builds the weighted kind
 * tables, the Unit grid and a Player2, and loads the background page. Each tick updateGame runs
 * the phase logic for the current stage type, which calls countPieces, updateDrop, updateBoard,
 * updateSideSprites, player.update and checkBottomRow in that order. Board-wide changes are
 * requested by setting bits in flags; updateBoard later turns each bit into one applyEffect pass
 * over every unit. Everything is static and shared, so startLevel must run before updateGame,
 * paint or handleInput touch board, player or sideSprites.
 */
package app.level;

import javax.microedition.lcdui.Graphics;

public final class LevelController
{

    /**
     * Drop countdown lengths indexed by levelIndex for stage type 20; its 40 entries match the 40
     * records of levelDataA and the cheat limit of stageIndex + 1 < 40 for that type.
     */
    public static final int[] dropIntervals = {200, 190, 190, 190, 170, 170, 160, 160, 150, 150, 150, 140, 140, 130, 130, 130, 110,
            110, 110, 110, 100, 100, 100, 95, 95, 95, 95, 95, 90, 90, 90, 90, 85, 85, 85, 85, 80, 80, 80, 75};
    /**
     * Pixels the board moves per tick while advanceScroll runs; the last step of a cell is cut
     * short so a scroll never passes cellStepY.
     */
    public static short moveStep;
    /**
     * Stage records of 23 bytes each (920 / 23 = 40 stages): next stage type and 1-based next
     * index, time at byte 3, max height row at 4, spawn interval in fifths at 5, two bias values
     * at 6 and 7, nine kind counts for typeTable1 at 8 to 16 and six counts for typeTable2 at 17
     * to 22.
     */
    public static byte[] levelDataA = new byte[920];
    /**
     * Records of 39 bytes for stage type 16 (2340 / 39 = 60 stages, matching levelCleared): next
     * type, 1-based next index, time, then 36 layout cells read by spawnSpriteRow.
     */
    public static byte[] levelDataB = new byte[2340];
    /**
     * Records of 39 bytes for stage type 17 (780 / 39 = 20 stages), laid out like levelDataB.
     */
    public static byte[] levelDataC = new byte[780];
    /**
     * Records of 39 bytes for stage type 15 (546 / 39 = 14 stages), laid out like levelDataB.
     */
    public static byte[] levelDataD = new byte[546];
    /**
     * Column count of the board; also the length used when resetting and wobbling rowPhase.
     */
    public static short boardColumns;
    public static short boardRows;
    public static short cellWidth;
    public static short cellHeight;
    public static short startOriginX;
    /**
     * Left edge where drawOverlay draws the icon next to the hop counter.
     */
    public static short iconX = 2;
    public static short hudX;
    public static short hudY;
    public static short hudBaseY;
    public static short cellStepX;
    public static short cellStepY;
    public static short cellHalfX;
    public static short cellHalfY;
    public static short panelWidth;
    public static short defaultHeight;
    public static short panelX;
    public static short panelY;
    /**
     * Panel pixels per time unit for the segmented panel drawn for type 16 and for stage 8 of type
     * 15.
     */
    public static int segmentHeight;
    /**
     * Panel pixels per time unit for every other panel style.
     */
    public static int stepHeight;
    public static short rowSpawnY;
    /**
     * rowWaveMin and rowWaveMax bound the random height gap between consecutive sprites of the
     * falling bonus row.
     */
    public static short rowWaveMin;
    public static short rowWaveMax;
    /**
     * Per-tick change of a wobbling rowPhase offset; flashRange below is the offset at which the
     * swing turns.
     */
    public static byte scrollStep;
    public static byte flashRange;
    /**
     * Three tables of eight scores: entries 0 to 7 for stage type 20, 8 to 15 for type 17 and 16
     * to 23 for type 18, as chosen by insertHighScore.
     */
    public static int[] highScores = new int[24];
    public static boolean[] levelCleared = new boolean[60];
    public static byte modeId;
    public static byte nextStageType;
    public static byte nextStageIndex;
    public static byte levelType;
    public static byte stageType;
    /**
     * Current step of the level state machine in updateGame; setupBoard starts it at 0 and the
     * branches move it through the values 1 to 11.
     */
    public static byte phase;
    /**
     * Bit set of pending board effects; most bits share their value with the effect code
     * applyEffect takes, and updateBoard clears a bit just before applying it. Bit 1 means a new
     * row is due, 0x200 an upward scroll, and the two top bits halt or drop all units.
     */
    public static int flags;
    public static byte stageIndex;
    public static byte levelIndex;
    public static byte lastIndexA;
    public static byte lastIndexB;
    public static byte maxIndex;
    public static byte lastStage;
    public static byte lastSavedStage;
    public static boolean paused;
    /**
     * Ticks since the current phase began; updateGame adds one before the phase logic, and several
     * phase changes reset it to 0.
     */
    public static int phaseTicks;
    public static byte maxHeightRow;
    public static int score;
    public static int initialScore;
    public static int savedScore;
    public static int lastScore;
    public static int extraScore;
    public static int timeLeft;
    public static int maxTime;
    public static int panelHeight;
    public static byte currentPage;
    public static byte previousPage;
    public static byte animFrame;
    public static short[][][] spriteScripts;
    public static byte[] typeTable1;
    public static byte[] typeTable2;
    /**
     * Grid indexed [row][column], row 0 at the top at boardOriginY; during phase 3 it is rebuilt
     * each tick from the pixel positions of its units.
     */
    public static Unit[][] board;
    /**
     * Scratch grid that only exists while updateBoard rebuilds the board.
     */
    public static Unit[][] nextBoard;
    /**
     * Per-column wobble state: [0] holds the current offset, [1] the state (0 still, 1 moving
     * down, 4 moving up).
     */
    public static int[][] rowPhase;
    /**
     * Fifteen slots for units that move outside the grid, such as bonus drops and units falling
     * off; a null slot is free.
     */
    public static Unit[] sideSprites;
    public static short boardOriginX;
    public static short boardOriginY;
    /**
     * scrollPos counts pixels already scrolled in the current cell, scrollDelta is the step
     * applied to every unit this tick.
     */
    public static byte scrollPos;
    public static byte scrollDelta;
    /**
     * dropDelay counts down to the next board push; dropInterval is the value it restarts from,
     * baseDropInterval the normal value updateDrop returns to.
     */
    public static int dropDelay;
    public static int dropInterval;
    public static int baseDropInterval;
    /**
     * While above zero, updateDrop only counts this down and neither the drop countdown nor
     * scrolling advances.
     */
    public static int pauseTicks;
    public static int spawnTimer;
    public static int spawnInterval;
    /**
     * Per-kind counts of type-0 units: recomputed by countPieces every tick and also raised by
     * spawnColumn while it balances a new row.
     */
    public static byte activeCount;
    public static byte typeZeroCount;
    public static byte typeOneCount;
    public static byte typeTwoCount;
    public static byte oneTypeBias;
    public static byte twoTypeBias;
    public static byte typeThreeCount;
    /**
     * lastType and streak keep spawnColumn from placing kinds 3 and above twice in a row or too
     * close together.
     */
    public static byte lastType;
    public static byte streak;
    /**
     * chainCount is read, scaled and then cleared by dropSprite when an advanced unit is
     * destroyed; maxChain keeps the largest value seen.
     */
    public static byte chainCount;
    public static byte maxChain;
    public static short explosions;
    public static short flashTimer;
    public static short animIndex;
    /**
     * rowDir and rowCursor stay at 127 until phase 4 of stage type 20 aims the bonus row;
     * spawnRowSprite then bounces the cursor across the columns.
     */
    public static byte rowDir;
    public static byte rowCursor;
    public static short shakeTimer;
    public static Player2 player;
    /**
     * Ticks key 4 has been held while charging in stage types 20 and 18; the shot fires when it
     * reaches 12.
     */
    public static byte chargeTicks;
    /**
     * Set by a first press of cheat key 10; a second press clears it together with paused.
     */
    public static boolean pausePending;
    public static boolean boardDirty;
    public static int savedColor;
    public static boolean hasPendingEvent;

    /**
     * Yields the CPU to other threads.
     */
    public static final void yieldCpu()
    {
        Thread.yield();
    }

    private LevelController()
    {
        // prevent instantiation
    }

    /**
     * Builds and starts a level of the given type and number. Order matters: setupBoard reads the
     * stage record, loadLevelTables must exist before resetLevel fills rows through spawnColumn,
     * and the player is created last. All stage types but 14 get a board and a player.
     */
    public static final void startLevel(final int type, final int number, final int startScore)
    {
        // A pending exit only swaps in the background page of type 14 and parks the level in phase
        // 11; stageType is restored so the rest of the state is untouched and no board is built.
        if (GameCore.pendingExit)
        {
            final byte saved = stageType;
            stageType = 14;
            selectStage();
            stageType = saved;
            phase = 11;
            return;
        }
        ParticleSystem.releaseAll();
        GameCore.collectGarbage();
        new StringBuffer().append("Level init, type: ").append(type).append(", number: ").append(number).toString();
        // stageType and stageIndex must be set before setupBoard, which picks the record by them.
        stageType = (byte) type;
        stageIndex = (byte) number;
        score = startScore;
        initialScore = startScore;
        setupBoard();
        // Type 14 restores the saved state, every other type writes the current one before play
        // starts.
        if (stageType == 14)
        {
            GameCore.restoreSaveState();
        } else
        {
            GameCore.writeSaveState();
        }
        // With music off, a type-15 stage in modeId 20 is passed over by starting the stage its
        // record names next; initialScore is passed so the score is not changed by the skip.
        if (!GameCore.musicOn && stageType == 15 && modeId == 20)
        {
            startLevel(nextStageType, nextStageIndex, initialScore);
            return;
        }
        selectStage();
        if (stageType == 14)
        {
            GameCore.scheduleAction(0);
        } else
        {
            if (stageType == 15)
            {
                GameCore.scheduleAction(5);
            } else if (stageType == 18)
            {
                GameCore.scheduleAction(GameCore.randomBetween(1, 5));
            } else
            {
                // Other types cycle actions 1 to 4 by stage: stageIndex 0 gives 1, 3 gives 4, 4
                // gives 1 again.
                GameCore.scheduleAction(stageIndex % 4 + 1);
            }
            loadLevelTables();
            resetLevel();
            clearSideSprites();
            // Type 15 starts directly in phase 3 with the board filled, while other types stay in
            // phase 0 and go through the intro phases in updateGame.
            if (stageType == 15)
            {
                placeSpriteTypes();
                player = new Player2();
                phase = 3;
                GameCore.instance.prepareStage(number);
            } else
            {
                GameCore.demoSkipFlag = false;
                // The non-15 player is built with -GameCore.centerY as its argument; demoSkipFlag
                // is cleared so key replay in handleInput only happens in type 15.
                player = new Player2(-GameCore.centerY);
            }
        }
        GameCore.collectGarbage();
    }

    /**
     * Resets the level state and reads the settings of the current stage.
     */
    public static final void setupBoard()
    {
        phase = 0;
        phaseTicks = 0;
        // Integer.MAX_VALUE keeps the timer clamps in updateGame from doing anything for types
        // that never set a time.
        maxTime = Integer.MAX_VALUE;
        timeLeft = Integer.MAX_VALUE;
        panelHeight = defaultHeight;
        scrollDelta = 0;
        scrollPos = 0;
        animFrame = 0;
        typeThreeCount = 0;
        twoTypeBias = 0;
        oneTypeBias = 0;
        typeTwoCount = 0;
        typeOneCount = 0;
        typeZeroCount = 0;
        activeCount = 0;
        streak = 0;
        lastType = 0;
        pauseTicks = 0;
        baseDropInterval = 0;
        dropInterval = 0;
        dropDelay = 0;
        spawnInterval = 0;
        spawnTimer = 0;
        maxChain = 0;
        chainCount = 0;
        explosions = 0;
        // 127 marks the bonus row cursor as not yet aimed.
        rowDir = 127;
        rowCursor = 127;
        animIndex = 0;
        flashTimer = 0;
        shakeTimer = 0;
        chargeTicks = 0;
        board = null;
        sideSprites = null;
        player = null;
        boardDirty = false;
        // rowPhase must already hold two arrays of at least boardColumns entries.
        for (int i = 0; i < boardColumns; i++)
        {
            rowPhase[0][i] = 0;
            rowPhase[1][i] = 0;
        }
        // Type 20 reads a 23-byte record. For stageIndex 2 the record starts at 46; a stored next
        // index of 3 becomes nextStageIndex 2 because the data is 1-based.
        if (stageType == 20)
        {
            levelType = 20;
            levelIndex = stageIndex;
            savedScore = initialScore;
            final int offset = stageIndex * 23;
            nextStageType = levelDataA[offset + 0];
            nextStageIndex = (byte) (levelDataA[offset + 1] - 1);
            // levelIndex equals stageIndex here, so stageIndex must stay below the 40 entries of
            // dropIntervals.
            final int interval = dropIntervals[levelIndex];
            baseDropInterval = interval;
            dropInterval = interval;
            dropDelay = interval;
            timeLeft = maxTime = levelDataA[offset + 3];
            // The panel is one step per time unit: a time of 30 with stepHeight 2 gives 60 pixels.
            panelHeight = timeLeft * stepHeight;
            maxHeightRow = levelDataA[offset + 4];
            // The spawn interval is stored in fifths: a byte of 12 gives 60 ticks, and spawnTimer
            // starts full.
            spawnTimer = spawnInterval = levelDataA[offset + 5] * 5;
            oneTypeBias = levelDataA[offset + 6];
            twoTypeBias = levelDataA[offset + 7];
        } else if (stageType == 16)
        {
            // In modeId 20 the stage is recorded as the current campaign position with its
            // starting score; otherwise only the index is kept in lastIndexA for the banner and
            // the cheat-key check.
            if (modeId == 20)
            {
                levelType = 16;
                levelIndex = stageIndex;
                savedScore = initialScore;
            } else
            {
                lastIndexA = stageIndex;
            }
            final int offset = stageIndex * 39;
            nextStageType = levelDataB[offset + 0];
            nextStageIndex = (byte) (levelDataB[offset + 1] - 1);
            timeLeft = maxTime = levelDataB[offset + 2];
            panelHeight = timeLeft * segmentHeight;
        } else if (stageType == 17)
        {
            if (modeId == 20)
            {
                levelType = 17;
                levelIndex = stageIndex;
                savedScore = initialScore;
            } else
            {
                lastIndexB = stageIndex;
                lastScore = initialScore;
            }
            final int offset = stageIndex * 39;
            nextStageType = levelDataC[offset + 0];
            nextStageIndex = (byte) (levelDataC[offset + 1] - 1);
            timeLeft = maxTime = levelDataC[offset + 2];
            panelHeight = timeLeft * stepHeight;
        } else if (stageType == 18)
        {
            // Type 18 ignores the stored index and uses fixed values: 720 ticks per round, shown
            // as 720 / 24 = 30 panel steps, a 240-tick drop countdown and rows 0 to 5 filled at
            // start.
            stageIndex = 0;
            maxTime = 720;
            timeLeft = 720;
            panelHeight = timeLeft / 24 * stepHeight;
            baseDropInterval = 240;
            dropInterval = 240;
            dropDelay = 240;
            maxHeightRow = 5;
        } else if (stageType == 15)
        {
            if (modeId == 20)
            {
                levelType = 15;
                levelIndex = stageIndex;
                savedScore = initialScore;
            }
            final int offset = stageIndex * 39;
            timeLeft = maxTime = levelDataD[offset + 2];
            // Stage 8 uses the segmented panel like type 16; every other stage uses plain steps.
            if (stageIndex == 8)
            {
                panelHeight = timeLeft * segmentHeight;
            } else
            {
                panelHeight = timeLeft * stepHeight;
            }
            // All stages except 8 and 9 start with a quarter of the time already gone: maxTime 40
            // starts at 30, and maxTime 10 starts at 8 because of integer division.
            if (stageIndex != 8 && stageIndex != 9)
            {
                timeLeft -= timeLeft / 4;
            }
            nextStageType = levelDataD[offset + 0];
            nextStageIndex = (byte) (levelDataD[offset + 1] - 1);
        }
        GameCore.resetLevelGrid();
    }

    /**
     * Builds the tables from which new unit types are drawn.
     */
    public static final void loadLevelTables()
    {
        // Type 20 expands the nine counts at record bytes 8 to 16 into a bag where kind k appears
        // count_k times, so a uniform pick from typeTable1 is weighted. Counts 3, 2, 0, ... give
        // {0, 0, 0, 1, 1}; the six counts after them build typeTable2 the same way.
        if (stageType == 20)
        {
            int sum = 0;
            final int start = stageIndex * 23 + 2 + 6;
            int end = start + 9;
            for (int i = start; i < end; i++)
            {
                sum += levelDataA[i];
            }
            typeTable1 = new byte[sum];
            int pos = 0;
            int prev = 0;
            for (int i = start; i < end; i++)
            {
                final byte count = levelDataA[i];
                // pos carries on from where the previous kind stopped, so a count of zero adds no
                // entries and the kinds stay in ascending order.
                for (; pos < prev + count; pos++)
                {
                    typeTable1[pos] = (byte) (i - start);
                }
                prev = pos;
            }
            int sum2 = 0;
            final int start2 = end;
            end += 6;
            for (int i = start2; i < end; i++)
            {
                sum2 += levelDataA[i];
            }
            typeTable2 = new byte[sum2];
            int pos2 = 0;
            int prev2 = 0;
            for (int i = start2; i < end; i++)
            {
                final byte count = levelDataA[i];
                for (; pos2 < prev2 + count; pos2++)
                {
                    typeTable2[pos2] = (byte) (i - start2);
                }
                prev2 = pos2;
            }
            return;
        }
        // Type 18 builds its tables from the round number, which updateGame raises each round. The
        // base always has 4 of kind 0, 6 of kind 1 and 5 of kind 2; from round 1 kinds 4 and 6 are
        // added, later kinds 3 and 5. For stageIndex 3, typeTable1 gets 4, 6 and 3 appended (18
        // entries) and typeTable2 is {0, 2}.
        if (stageType == 18)
        {
            final byte[] first = new byte[15];
            final byte[] second = new byte[4];
            final byte[] third = new byte[3];
            int countB = 0;
            int i;
            for (i = 0; i < 4; i++)
            {
                first[i] = 0;
            }
            int j;
            for (j = i; j < 10; j++)
            {
                first[j] = 1;
            }
            for (int k = j; k < 15; k++)
            {
                first[k] = 2;
            }
            int countA = 0;
            if (stageIndex > 0)
            {
                countA++;
                second[0] = 4;
                countA++;
                second[1] = 6;
            }
            if (stageIndex > 1)
            {
                countB++;
                third[0] = 0;
                // spawnTimer is only restarted here; the shorter intervals set for later rounds
                // take effect when the timer next wraps in updateDrop.
                spawnTimer = 300;
                spawnInterval = 300;
                // The conditions nest, so when this runs second already holds two entries and kind
                // 3 goes into slot 2.
                second[countA++] = 3;
            }
            if (stageIndex > 2)
            {
                third[countB++] = 2;
                spawnInterval = 250;
                oneTypeBias = 5;
            }
            if (stageIndex > 3)
            {
                third[countB++] = 1;
                spawnInterval = 200;
                twoTypeBias = 4;
            }
            if (stageIndex > 4)
            {
                second[countA++] = 5;
            }
            typeTable1 = new byte[15 + countA];
            typeTable2 = new byte[countB];
            System.arraycopy(first, 0, typeTable1, 0, first.length);
            System.arraycopy(second, 0, typeTable1, 15, countA);
            System.arraycopy(third, 0, typeTable2, 0, countB);
            return;
        }
        // Other types get no tables; spawnColumn then keeps its starting kind until its 30-try
        // limit forces kind 1.
        typeTable1 = null;
        typeTable2 = null;
    }

    /**
     * Creates the board and its geometry and fills the first rows.
     */
    public static final void resetLevel()
    {
        // A fresh grid replaces any earlier board; row count first, matching the [row][column]
        // indexing used everywhere.
        board = new Unit[boardRows][boardColumns];
        cellStepX = cellWidth;
        cellStepY = cellHeight;
        boardOriginX = startOriginX;
        cellHalfX = (short) (cellStepX >> 1);
        cellHalfY = (short) (cellStepY >> 1);
        // Types 20 and 18 raise the grid by one cell so row 0 lies above the visible board;
        // inBounds excludes that row for these types and new rows are spawned into it.
        if (stageType != 20 && stageType != 18)
        {
            if (stageType == 14)
            {
                boardOriginY = 0;
            } else
            {
                boardOriginY = 0;
            }
        } else
        {
            boardOriginY = (short) -cellStepY;
        }
        // Keeps only the top bit and drops every pending effect bit from the previous level.
        flags &= 0x80000000;
        // Fills the opening rows now that the grid and its geometry exist.
        placeSpriteTypes();
    }

    /**
     * Empties the list of falling side sprites.
     */
    public static final void clearSideSprites()
    {
        // A fresh array releases every unit the old one held.
        sideSprites = new Unit[15];
        for (int i = 14; i >= 0; i--)
        {
            sideSprites[i] = null;
        }
    }

    /**
     * Selects the background page of the stage and loads its image if needed.
     */
    public static final void selectStage()
    {
        // Type 20 changes page every six stages: stageIndex 13 gives 20 + 2 - 14 = 8. Other types
        // use stageType - 14.
        int page = stageType != 20 ? stageType - 14 : stageType + stageIndex / 6 - 14;
        if (stageType == 15)
        {
            page = stageType - 14;
        }
        // Sprite slot of the page that was shown until now, released when the page changes.
        final int oldSlot = currentPage + 14;
        // Images are only swapped when the page changes, so restarting the same page keeps its
        // image.
        if (page != previousPage)
        {
            if (oldSlot >= 0 && oldSlot < GameCore.sprites.length)
            {
                GameCore.sprites[oldSlot] = null;
            }
            // Slot 0 is released and garbage collected before the new image loads, freeing memory
            // first.
            if (GameCore.sprites[0] != null)
            {
                GameCore.sprites[0] = null;
                GameCore.collectGarbage();
            }
            // Page 0 has its own image in slot 14; every other page shares the image in slot 15
            // and is stored as page 1. A type-20 stage 13 computes page 8 but ends as page 1.
            if (page == 0)
            {
                GameCore.sprites[page + 14] = GameCore.loadImage(page + 14);
            } else
            {
                if (GameCore.sprites[15] == null)
                {
                    GameCore.collectGarbage();
                    GameCore.sprites[15] = GameCore.loadImage(15);
                }
                page = 1;
            }
            GameCore.collectGarbage();
        }
        // Both fields get the same value, so the next call compares against the page actually
        // stored.
        previousPage = currentPage = (byte) page;
    }

    /**
     * Advances the level by one tick.
     */
    public static final void updateGame()
    {
        // A paused level skips the whole tick, including the clamps at the end.
        if (paused)
        {
            return;
        }
        // Counted before the phase logic, so a phase that resets phaseTicks to 0 sees 1 on its
        // first following tick.
        phaseTicks++;
        ParticleSystem.update();
        switch (stageType)
        {
            case 14:
                // About one tick in twenty spawns a particle scene at a random point in the upper
                // quarter of the screen; positions are passed in 8-bit fixed point.
                if (GameCore.randomBelow(20) == 0)
                {
                    ParticleSystem.spawnScene(50, 0, GameCore.randomBelow(GameCore.screenWidth) << 8,
                                      GameCore.randomBelow(GameCore.centerY >> 1) << 8);
                }
                break;
            case 15:
                // Type 15 only runs the play phase; it has no win or loss test here.
                switch (phase)
                {
                    case 3:
                        countPieces();
                        updateDrop();
                        updateBoard();
                        updateSideSprites();
                        player.update();
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (phase)
                {
                    // The intro phases: phase 0 moves to 1 after one tick, phase 1 only updates
                    // the player, and phase 2 only updates the board; no branch here leaves phases
                    // 1 and 2.
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    case 2:
                        updateBoard();
                        break;
                    case 3:
                        countPieces();
                        // Win test: no type-0 units counted, nothing held, no side sprites and the
                        // player has neither bit 0x10000 nor 0x20000. The 0x40000000 bit makes the
                        // next updateBoard stop all units.
                        if (activeCount == 0 && player.heldFly == null && !hasSideSprites()
                                && (((Entity) player).flags & 0x20000L) == 0L
                                && (((Entity) player).flags & 0x10000L) == 0L)
                        {
                            levelCleared[stageIndex] = true;
                            phase = 6;
                            phaseTicks = 0;
                            flags |= 0x40000000;
                            player.setAnimation(2);
                            GameCore.scheduleAction(6);
                            break;
                        }
                        // Loss test: units remain, no side sprites, and either time is up or every
                        // unit has animIndex 3; the board must also pass conditions 0x800 and
                        // 0x8000 of isClear. The top flag bit makes the next updateBoard drop idle
                        // units off and clear the side sprites.
                        if (activeCount != 0 && !hasSideSprites() && (timeLeft == 0 || isClear(4096)) && isClear(34816))
                        {
                            phaseTicks = 0;
                            flags |= 0x80000000;
                            phase = 9;
                            ((Entity) player).flags |= 0x800000L;
                            GameCore.scheduleAction(7);
                            GameCore.clearText();
                            GameCore.appendString(33);
                            ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, (GameCore.centerY - 20) << 8);
                            GameCore.clearText();
                            GameCore.appendString(34);
                            ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, GameCore.centerY << 8);
                            break;
                        }
                        // Board before side sprites and player, and the bottom row test last so it
                        // sees the positions of this tick.
                        updateBoard();
                        updateSideSprites();
                        player.update();
                        checkBottomRow();
                        break;
                    case 6:
                        // Keeps the board moving for ten ticks after the win before the player is
                        // sent off.
                        if (phaseTicks < 10)
                        {
                            updateBoard();
                            updateSideSprites();
                            player.update();
                            break;
                        }
                        startLevelExit();
                        break;
                    case 7:
                        player.update();
                        // The bonus starts once the player has cleared bit 1 and at least 44 ticks
                        // have passed since startLevelExit.
                        if ((((Entity) player).flags & 1L) == 0L && phaseTicks >= 44)
                        {
                            startBonus();
                        }
                        break;
                    case 8:
                        player.update();
                        break;
                    case 9:
                        // phaseTicks was reset on entering phase 9, so the menu is pushed exactly
                        // once, 50 ticks after the loss.
                        if (phaseTicks == 50)
                        {
                            MenuScreen.pushMenu(6);
                        }
                        updateBoard();
                        player.update();
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (phase)
                {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    case 2:
                        updateBoard();
                        break;
                    case 3:
                        countPieces();
                        // Same win test as type 16, but the stage is not recorded in levelCleared.
                        if (activeCount == 0 && player.heldFly == null && !hasSideSprites()
                                && (((Entity) player).flags & 0x20000L) == 0L
                                && (((Entity) player).flags & 0x10000L) == 0L)
                        {
                            flags |= 0x40000000;
                            player.setAnimation(2);
                            phaseTicks = 0;
                            phase = 6;
                            GameCore.scheduleAction(6);
                            break;
                        }
                        // Type 17 loses only when time runs out on a settled board with no side
                        // sprites.
                        if (timeLeft == 0 && isClear(2048) && !hasSideSprites())
                        {
                            phaseTicks = 0;
                            flags |= 0x80000000;
                            phase = 9;
                            ((Entity) player).flags |= 0x800000L;
                            GameCore.scheduleAction(7);
                            GameCore.clearText();
                            GameCore.appendString(33);
                            ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, (GameCore.centerY - 20) << 8);
                            GameCore.clearText();
                            GameCore.appendString(35);
                            ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, GameCore.centerY << 8);
                            break;
                        }
                        // the clock loses one unit every 24 ticks
                        if (phaseTicks % 24 == 0 && timeLeft - 1 >= 0)
                        {
                            timeLeft--;
                        }
                        countPieces();
                        updateBoard();
                        updateSideSprites();
                        player.update();
                        checkBottomRow();
                        break;
                    case 6:
                        // Unlike type 16, the board is not updated while waiting the ten ticks.
                        if (phaseTicks >= 10)
                        {
                            startLevelExit();
                        }
                        break;
                    case 7:
                        player.update();
                        if ((((Entity) player).flags & 1L) == 0L && phaseTicks >= 44)
                        {
                            startBonus();
                        }
                        break;
                    case 8:
                        player.update();
                        break;
                    case 9:
                        if (phaseTicks == 50)
                        {
                            MenuScreen.pushMenu(6);
                        }
                        updateBoard();
                        player.update();
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (phase)
                {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    case 2:
                        updateBoard();
                        break;
                    case 3:
                        // Type 18 counts one time unit per tick. At zero a new round starts: the
                        // clock refills, the round number rises and the drop interval shrinks by
                        // 24 to at least 48, so 240 reaches 48 after eight rounds.
                        timeLeft--;
                        if (timeLeft == 0)
                        {
                            timeLeft = maxTime;
                            GameCore.clearText();
                            GameCore.appendString(57);
                            ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, GameCore.centerY << 8);
                            stageIndex++;
                            dropInterval -= 24;
                            if (dropInterval < 48)
                            {
                                dropInterval = 48;
                            }
                            // The base is lowered too, so updateDrop returns to the new interval
                            // rather than the old one.
                            baseDropInterval = dropInterval;
                            GameCore.collectGarbage();
                            // Rebuilds the kind tables for the new round number.
                            loadLevelTables();
                        }
                        countPieces();
                        updateDrop();
                        updateBoard();
                        updateSideSprites();
                        player.update();
                        checkBottomRow();
                        break;
                    case 8:
                        player.update();
                        break;
                    case 9:
                        countPieces();
                        updateBoard();
                        updateSideSprites();
                        player.update();
                        // Type 18 has no win; after a loss it keeps updating until the board and
                        // side sprites are empty, then shows the menu.
                        if (activeCount == 0 && !hasSideSprites())
                        {
                            phase = 8;
                            MenuScreen.buildMenu(stageType);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (phase)
                {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    case 2:
                        updateBoard();
                        break;
                    case 3:
                        // Type 20 is won when time runs out on a settled board with no side
                        // sprites and a free player.
                        if (timeLeft == 0 && isClear(2048) && !hasSideSprites()
                                && (((Entity) player).flags & 0x20000L) == 0L
                                && (((Entity) player).flags & 0x10000L) == 0L)
                        {
                            timeLeft = 0;
                            flags |= 0x40000000;
                            player.setAnimation(2);
                            phaseTicks = 0;
                            // every sixth level is followed by the falling row bonus
                            if ((stageIndex + 1) % 6 == 0)
                            {
                                phase = 4;
                            } else
                            {
                                phaseTicks = 0;
                                phase = 6;
                            }
                            player.heldFly = null;
                            GameCore.scheduleAction(6);
                            break;
                        }
                        countPieces();
                        updateDrop();
                        updateBoard();
                        updateSideSprites();
                        player.update();
                        checkBottomRow();
                        break;
                    case 4:
                        updateBoard();
                        // The bonus row starts 24 ticks into phase 4, once the player is free. It
                        // is aimed from the player's column toward the far side: column 1 of 6 is
                        // left of centre, so it moves by +2. Fifteen sprites fill every side
                        // sprite slot, each higher than the last by a random gap so they fall one
                        // after another.
                        if (phaseTicks >= 24 && (((Entity) player).flags & 0x20000L) == 0L
                                && (((Entity) player).flags & 0x10000L) == 0L)
                        {
                            player.heldFly = null;
                            player.setAnimation(GameCore.zeroValue());
                            flashTimer = 0;
                            rowCursor = player.column;
                            rowDir = (byte) (rowCursor < board[0].length / 2 ? 2 : -2);
                            int offset = GameCore.randomBelow(rowWaveMin);
                            for (int i = 0; i < 15; i++)
                            {
                                spawnRowSprite(offset);
                                offset += GameCore.randomBetween(rowWaveMin, rowWaveMax);
                            }
                            phase = 5;
                        } else
                        {
                            updateSideSprites();
                        }
                        // The banner shows at tick 6 while phase 4 is still waiting.
                        if (phaseTicks == 6)
                        {
                            GameCore.clearText();
                            GameCore.appendString(30);
                            ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, (GameCore.centerY - 20) << 8);
                            GameCore.clearText();
                            GameCore.appendString(32);
                            ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, GameCore.centerY << 8);
                        }
                        break;
                    case 5:
                        updateSideSprites();
                        player.update();
                        // The bonus row ends when all its sprites are gone and the player holds
                        // nothing.
                        if (!hasSideSprites() && player.heldFly == null
                                && (((Entity) player).flags & 0x20000L) == 0L
                                && (((Entity) player).flags & 0x10000L) == 0L)
                        {
                            player.setAnimation(2);
                            phaseTicks = 0;
                            phase = 6;
                        }
                        break;
                    case 6:
                        updateBoard();
                        if (phaseTicks >= 10)
                        {
                            startLevelExit();
                        }
                        break;
                    case 7:
                        player.update();
                        if ((((Entity) player).flags & 1L) == 0L && phaseTicks >= 44)
                        {
                            startBonus();
                        }
                        break;
                    case 8:
                        player.update();
                        break;
                    case 9:
                        if (phaseTicks == 50)
                        {
                            MenuScreen.pushMenu(6);
                        }
                        updateBoard();
                        player.update();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // rows that wobble swing between -flashRange and flashRange
        for (int i = 0; i < boardColumns; i++)
        {
            if (rowPhase[1][i] == 1)
            {
                rowPhase[0][i] -= scrollStep;
                if (rowPhase[0][i] <= -flashRange)
                {
                    rowPhase[1][i] = 4;
                }
            } else if (rowPhase[1][i] == 4)
            {
                rowPhase[0][i] += scrollStep;
                if (rowPhase[0][i] >= flashRange)
                {
                    rowPhase[1][i] = 1;
                }
            }
            if (rowPhase[0][i] == 0)
            {
                rowPhase[1][i] = 0;
            }
        }
        // Clamps shared by all types keep the score and timer in range whatever the phase did.
        if (score < 0)
        {
            score = 0;
        }
        if (timeLeft < 0)
        {
            timeLeft = 0;
        }
        if (timeLeft > maxTime)
        {
            timeLeft = maxTime;
        }
    }

    /**
     * Paints the level.
     *
     * @param g graphics
     */
    public static final void paint(final Graphics g)
    {
        // Draws from back to front: background layers with particle layers between, player, board,
        // front layer, side sprites, particles, then the HUD.
        if (paused)
        {
            return;
        }
        drawLayer(g, 0);
        ParticleSystem.render(g, 2);
        drawLayer(g, 1);
        ParticleSystem.render(g, 1);
        if (player != null)
        {
            player.draw(g);
            // The player's state sprite is drawn only while bit 0x10000 or 0x20000 is set.
            if ((((Entity) player).flags & 0x20000L) != 0L || (((Entity) player).flags & 0x10000L) != 0L)
            {
                player.drawState(g, 0);
            }
        }
        if (board != null)
        {
            // Rows are drawn from the bottom up and columns right to left, so units higher on the
            // board overlap those below.
            for (int y = board.length - 1; y >= 0; y--)
            {
                for (int x = board[y].length - 1; x >= 0; x--)
                {
                    final Unit unit;
                    if ((unit = board[y][x]) != null)
                    {
                        unit.draw(g);
                    }
                }
            }
        }
        drawLayer(g, 2);
        if (sideSprites != null)
        {
            for (int i = 0; i < 15; i++)
            {
                final Unit unit;
                if ((unit = sideSprites[i]) != null)
                {
                    unit.draw(g);
                }
            }
        }
        ParticleSystem.render(g, 0);
        // The full overlay appears in game state 4; in game state 5 only the panel is drawn, and
        // only for type 15 on menu page 13.
        if (GameCore.gameState == 4 && stageType != 14)
        {
            drawOverlay(g);
        } else if (GameCore.gameState == 5 && stageType == 15 && MenuScreen.currentPage == 13)
        {
            drawPanel(g);
        }
        ParticleSystem.render(g, 3);
    }

    private static void drawBackdrop(final Graphics g)
    {
        // Resets the clip first, since drawLayer may leave a smaller clip set.
        GameCore.clipToScreen(g);
        g.drawImage(GameCore.titleImage, GameCore.centerX, 0, 17);
    }

    /**
     * Draws the scripted background elements of one layer.
     *
     * @param g graphics
     * @param layer layer to draw
     */
    public static final void drawLayer(final Graphics g, final int layer)
    {
        // Every element is moved by the offsets stored in GameCore grid cell column 4; a nonzero
        // offset also adds an unshifted copy of tiles.
        final int offsetX = GameCore.getGridCell(4, 0);
        final int offsetY = GameCore.getGridCell(4, 1);
        // currentPage selects the script set, so it must be a valid index into spriteScripts; each
        // script is a short array with the kind at [0] and the layer at [1].
        final short[][] scripts = spriteScripts[currentPage];
        for (int i = 0; i < scripts.length; i++)
        {
            if (scripts[i][1] == layer)
            {
                final short[] s = scripts[i];
                switch (s[0])
                {
                    case 1:
                    case 2:
                    {
                        // Kind 1 draws one tile at (s[2], s[3]); kind 2 repeats it to the right
                        // edge, each copy one frame width further on and one tile number higher.
                        // s[4] is the frame count, and frames start at s[5].
                        int x = s[2] + offsetX;
                        final boolean animated = s[4] > 1;
                        int tile = s[5 + (animated ? animFrame : 0)];
                        int count = 0;
                        while (x < GameCore.screenWidth)
                        {
                            if (s[0] == 2 && count > 0)
                            {
                                tile++;
                            }
                            // With a shake offset a second copy is drawn shifted back on x but
                            // without the y offset.
                            if (offsetX != 0 || offsetY != 0)
                            {
                                GameCore.drawFrame(g, tile, x - offsetX, s[3]);
                            }
                            GameCore.drawFrame(g, tile, x, s[3] + offsetY);
                            if (s[0] == 1)
                            {
                                break;
                            }
                            x += GameCore.frameTable[tile][2];
                            count++;
                        }
                        // animFrame is one counter shared by all animated scripts and advances on
                        // every fourth tick of GameCore.instance.ticks.
                        if (animated && GameCore.instance.ticks % 4 == 0 && ++animFrame >= s[4])
                        {
                            animFrame = 0;
                        }
                        // Only tile 451 meets this test and adds the backdrop image.
                        if (tile > 450 && tile < 452)
                        {
                            drawBackdrop(g);
                        }
                        break;
                    }
                    case 3:
                        // Kind 3 fills a rectangle in colour s[6..8] and draws a border in
                        // s[9..11] when the script has at least twelve entries.
                        g.setClip(s[2] + offsetX, s[3] + offsetY, s[4], s[5]);
                        g.setColor(s[6], s[7], s[8]);
                        g.fillRect(s[2] + offsetX, s[3] + offsetY, s[4], s[5]);
                        if (s.length <= 11)
                        {
                            break;
                        }
                        g.setColor(s[9], s[10], s[11]);
                        g.drawRect(s[2] + offsetX, s[3] + offsetY, s[4] - 1, s[5] - 1);
                        break;
                    case 4:
                    case 5:
                        // Kinds 4 and 5 draw the same gradient; the last argument tells them
                        // apart.
                        g.setClip(s[2] + offsetX, s[3] + offsetY, s[4], s[5]);
                        GameCore.drawGradientRect(g, s[2] + offsetX, s[3] + offsetY, s[4], s[5], s[6], s[7], s[8], s[9], s[10],
                                                  s[11], 7, s[0] == 4);
                        break;
                    case 6:
                        // Kind 6 only sets the colour for later drawing.
                        g.setColor(s[6], s[7], s[8]);
                        break;
                    case 7:
                        // Kind 7 draws seven vertical lines s[4] apart and s[5] long, and keeps
                        // the packed colour in savedColor.
                        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                        g.setColor(s[6], s[7], s[8]);
                        savedColor = g.getColor();
                        for (int i2 = 0; i2 < 7; i2++)
                        {
                            g.drawLine(s[2] + offsetX + i2 * s[4], s[3] + offsetY, s[2] + offsetX + i2 * s[4],
                                       s[3] + offsetY + s[5]);
                        }
                        break;
                    case 8:
                    {
                        GameCore.clipToScreen(g);
                        // Kind 8 centres frame 450 on (s[2], s[3]) without the shake offset and
                        // lays an overlay on it by the 50-tick cycle: frame 449 at 30, 48 and 49,
                        // frame 448 from 31 to 47, nothing otherwise.
                        final short sx = s[2];
                        final short sy = s[3];
                        for (int i2 = 0; i2 < 3; i2++)
                        {
                            ParticleSystem.lerpColor(g, s[9], s[10], s[11], s[6], s[7], s[8], i2, 3);
                        }
                        int px = sx - GameCore.frameTable[450][2] / 2;
                        int py = sy - GameCore.frameTable[450][3] / 2;
                        GameCore.drawFrame(g, 450, px, py);
                        px += 3;
                        py += 2;
                        if (phaseTicks % 50 == 30)
                        {
                            GameCore.drawFrame(g, 449, px, py);
                            break;
                        }
                        if (phaseTicks % 50 > 47)
                        {
                            GameCore.drawFrame(g, 449, px, py);
                            break;
                        }
                        if (phaseTicks % 50 > 30)
                        {
                            GameCore.drawFrame(g, 448, px, py);
                        }
                        break;
                    }
                    case 9:
                    {
                        // Kind 9 scrolls frame s[5] rightwards at one pixel per s[4] particle
                        // ticks and wraps over the screen plus the frame width. With width 20 on a
                        // 176-pixel screen x runs 0 to 195 and the frame is drawn 10 pixels left
                        // of it.
                        final short width = GameCore.frameTable[s[5]][2];
                        final int x = (s[2] + offsetX + ParticleSystem.tick / s[4]) % (GameCore.screenWidth + width);
                        GameCore.drawFrame(g, s[5], x - width / 2, s[3] + offsetY);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Paints the time panel.
     *
     * @param g graphics
     */
    public static final void drawPanel(final Graphics g)
    {
        // The frame and borders come first; the time fill below is drawn over the inner area and
        // grows up from the bottom edge.
        GameCore.clipToScreen(g);
        GameCore.drawFilledPanel(g, panelX - 3, panelY - 3, panelWidth + 6, panelHeight + 6, 16640980, 14072989, 7, true);
        g.setColor(4465152);
        g.drawLine(panelX - 1, panelY, panelX - 1, panelY + panelHeight - 1);
        g.drawLine(panelX + panelWidth, panelY, panelX + panelWidth, panelY + panelHeight - 1);
        g.fillRect(panelX, panelY - 1, panelWidth, panelHeight + 2);
        g.drawLine(panelX - 1, panelY - 4, panelX + panelWidth, panelY - 4);
        g.drawLine(panelX - 1, panelY + panelHeight + 3, panelX + panelWidth, panelY + panelHeight + 3);
        g.drawLine(panelX - 4, panelY - 2, panelX - 4, panelY + panelHeight + 1);
        g.drawLine(panelX + panelWidth + 3, panelY - 2, panelX + panelWidth + 3, panelY + panelHeight + 1);
        g.drawLine(panelX - 3, panelY - 3, panelX - 2, panelY - 3);
        g.drawLine(panelX + 3 + panelWidth - 1, panelY - 3, panelX + 3 + panelWidth - 2, panelY - 3);
        g.drawLine(panelX - 3, panelY + panelHeight + 2, panelX - 2, panelY + panelHeight + 2);
        g.drawLine(panelX + 3 + panelWidth - 1, panelY + panelHeight + 2, panelX + 3 + panelWidth - 2,
                   panelY + panelHeight + 2);
        GameCore.drawFilledPanel(g, panelX, panelY, panelWidth, panelHeight, 4663296, 8934673, 3, false);
        int fillHeight;
        // The fill height depends on the panel style. Type 16 and stage 8 of type 15 use time left
        // times segmentHeight; type 17 and stage 9 use time left times stepHeight; type 18 uses
        // the 24-tick units; the rest fill as time passes, so maxTime 30, timeLeft 10 and
        // stepHeight 2 give 40 pixels.
        if (stageType != 16 && (stageType != 15 || stageIndex != 8))
        {
            if (stageType != 17 && (stageType != 15 || stageIndex != 9))
            {
                if (stageType == 18)
                {
                    fillHeight = timeLeft / 24 * stepHeight;
                } else
                {
                    fillHeight = (maxTime - timeLeft) * stepHeight;
                }
            } else
            {
                fillHeight = timeLeft * stepHeight;
            }
        } else
        {
            fillHeight = timeLeft * segmentHeight;
        }
        // On odd ticks the fill blinks while the held item is of type 0 and has bit 0x1000000;
        // this reads player, so a player must exist.
        final boolean blink = (phaseTicks & 1) != 0 && player.heldFly != null && player.heldFly.type == 0
                && (((Entity) player.heldFly).flags & 0x1000000L) != 0L;
        if (blink)
        {
            g.setColor(1876770);
            g.fillRect(panelX, panelY + panelHeight - fillHeight, panelWidth, fillHeight);
        } else if (stageType != 16 && (stageType != 15 || stageIndex != 8))
        {
            if (stageType == 17)
            {
                GameCore.drawFilledPanel(g, panelX, panelY + panelHeight - fillHeight, panelWidth, fillHeight, 16772731, 16365131, 3, false);
            } else
            {
                GameCore.drawFilledPanel(g, panelX, panelY + panelHeight - fillHeight, panelWidth, fillHeight, 16751390, 16733967, 3, false);
            }
        } else
        {
            g.setColor(11184895);
            g.fillRect(panelX, panelY + panelHeight - fillHeight, panelWidth, fillHeight);
        }
        // The segmented style draws a divider between each pair of units, in one colour pair from
        // unit maxTime - timeLeft on and another above it. With maxTime 5 and timeLeft 2, dividers
        // 3 and 4 use the first pair.
        if (stageType == 16 || stageType == 15 && stageIndex == 8)
        {
            for (int i = 1; i < maxTime; i++)
            {
                g.setColor(i >= maxTime - timeLeft ? 4465152 : 4663296);
                g.drawLine(panelX, panelY + i * segmentHeight - 1, panelX + panelWidth - 1, panelY + i * segmentHeight - 1);
                g.setColor(i >= maxTime - timeLeft ? 16640980 : 8934673);
                g.drawLine(panelX, panelY + i * segmentHeight, panelX + panelWidth - 1, panelY + i * segmentHeight);
            }
        }
    }

    /**
     * Paints the in-game overlay: panel, held items, banners and texts.
     *
     * @param g graphics
     */
    public static final void drawOverlay(final Graphics g)
    {
        // Tells GameCore that the in-game overlay is being drawn.
        GameCore.overlayMode = 1;
        // In phase 8 the panel is hidden; a text block shows only while the player's flags are
        // exactly 2, the value startCollapse sets.
        if (phase == 8)
        {
            if (((Entity) player).flags == 2L)
            {
                GameCore.drawTextBlock(g, 6, GameCore.centerX, GameCore.centerY, 1);
            }
            return;
        }
        drawPanel(g);
        if (phase == 10)
        {
            GameCore.drawTextBlock(g, 36, GameCore.centerX, GameCore.centerY, 1);
        }
        if (stageType == 20 || stageType == 15 || stageType == 18)
        {
            // The icon shows which item the hop counter refers to; only idleCounter values 14, 1
            // and 2 have one.
            if (player.hopCounter != 0)
            {
                if (player.idleCounter == 14)
                {
                    GameCore.drawFrame(g, 416, iconX, hudBaseY);
                } else if (player.idleCounter == 1)
                {
                    GameCore.drawFrame(g, 421, iconX, hudBaseY);
                } else if (player.idleCounter == 2)
                {
                    GameCore.drawFrame(g, 424, iconX, hudBaseY);
                }
                GameCore.clearText();
                GameCore.appendText("x");
                GameCore.appendNumber(player.hopCounter);
                GameCore.drawText(g, 7, hudY, 4);
            }
            if (stageType == 15)
            {
                if (GameCore.scriptRunning)
                {
                    GameCore.drawTitleItem(g, 2);
                } else
                {
                    GameCore.drawTitleItem(g, 1);
                    GameCore.drawTextBlock(g, 36, GameCore.centerX, GameCore.centerY, 1);
                }
            }
        }
        GameCore.drawTitleList(g, 3);
        // While flashTimer runs, an animated sprite near the right edge fades in as the timer
        // falls: flashTimer 200 with Unit.counter 256 gives alpha 40. animIndex wraps over
        // sequence 81 and a composite particle follows it.
        if (flashTimer > 0)
        {
            final short sprite = GameCore.animSequences[81][animIndex];
            final int x = GameCore.screenWidth - (GameCore.frameTable[441][2] >> 1);
            final short y = hudY;
            GameCore.drawSpriteAlpha(g, sprite, x - (GameCore.frameTable[sprite][2] >> 1), y - GameCore.frameTable[441][3], 0,
                                     (240 - flashTimer) * Unit.counter >> 8);
            if (++animIndex >= GameCore.animSequences[81].length)
            {
                animIndex = 0;
            }
            ParticleSystem.spawnComposite(59, 0, x << 8, (y - (GameCore.frameTable[441][3] >> 1)) << 8, sprite);
        }
        // Banners are spawned when phase 1 is at its first tick. In modeId 20 types 16 and 17 get
        // three lines and other types a title with the level number levelIndex + 1; outside modeId
        // 20 the title depends on the type, and types other than 18 add their 1-based index.
        if (phase == 1 && phaseTicks == 1)
        {
            if (modeId == 20 && (stageType == 16 || stageType == 17))
            {
                GameCore.clearText();
                GameCore.appendString(30);
                ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, (GameCore.centerY - 40) << 8);
                GameCore.clearText();
                if (stageType == 16)
                {
                    GameCore.appendString(37);
                }
                if (stageType == 17)
                {
                    GameCore.appendString(38);
                }
                ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, (GameCore.centerY - 20) << 8);
                GameCore.clearText();
                GameCore.appendString(39);
                ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, GameCore.centerY << 8);
                return;
            }
            if (modeId == 20)
            {
                GameCore.clearText();
                GameCore.appendString(40);
                ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, (GameCore.centerY - 20) << 8);
                GameCore.clearText();
                GameCore.appendString(2);
                GameCore.appendText(" ");
                GameCore.appendNumber(levelIndex + 1);
                ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, GameCore.centerY << 8);
                return;
            }
            if (modeId != 20)
            {
                GameCore.clearText();
                if (stageType == 16)
                {
                    GameCore.appendString(37);
                }
                if (stageType == 17)
                {
                    GameCore.appendString(38);
                }
                if (stageType == 18)
                {
                    GameCore.appendString(61);
                }
                ParticleSystem.spawnTextEffect(73, 3, GameCore.centerX << 8, (GameCore.centerY - 20) << 8);
                GameCore.clearText();
                if (stageType != 18)
                {
                    GameCore.appendString(2);
                    GameCore.appendNumber((stageType == 16 ? lastIndexA : lastIndexB) + 1);
                }
                ParticleSystem.spawnTextEffect(74, 3, GameCore.centerX << 8, GameCore.centerY << 8);
            }
        }
    }

    /**
     * Handles the current key.
     *
     * @param isRepeat true for a repeated key event
     */
    public static final void handleInput(final boolean isRepeat)
    {
        // Gameplay keys only work in phases 3 and 5 and only while not paused; phase 10 waits for
        // key 1 to resume or key 14 for the menu.
        switch (phase)
        {
            case 3:
            case 5:
                if (!paused)
                {
                    // In type 15 with demoSkipFlag set the last held key is replayed instead of
                    // the new one.
                    if (stageType == 15 && GameCore.demoSkipFlag)
                    {
                        GameCore.keyCode = GameCore.lastKeyHeld;
                    }
                    if (stageType == 20 || stageType == 18)
                    {
                        // Charging in types 20 and 18: any other key cancels a charge under way,
                        // unless the shot has fired (bit 0x20).
                        if (GameCore.keyCode != 4 && (((Entity) player).flags & 0x1000000L) != 0L
                                && (((Entity) player).flags & 0x20L) == 0L)
                        {
                            chargeTicks = 0;
                            ((Entity) player).flags &= ~0x1000000L;
                            GameCore.clearGridRow(1);
                            player.setAnimation(GameCore.zeroValue());
                        } else if (GameCore.keyCode == 4 && (((Entity) player).flags & 0x20L) == 0L)
                        {
                            // The first tick sets bit 0x1000000 and the charge animation.
                            // chargeTicks climbs to 12 over twelve calls and the thirteenth fires;
                            // after firing it stays at 12 until the charge is cancelled.
                            if (chargeTicks == 0)
                            {
                                GameCore.setGridCell(1, 1, 1, 0, true);
                                ((Entity) player).flags |= 0x1000000L;
                                player.setAnimation(10);
                            }
                            // holding the key for 12 ticks fires the shot
                            if (chargeTicks == 12)
                            {
                                GameCore.clearGridRow(1);
                                ((Entity) player).flags |= 0x21L;
                                player.homeY = Player2.jumpY;
                                player.speed = Player2.hopSpeed;
                                player.setAnimation(8);
                            } else
                            {
                                chargeTicks++;
                            }
                        }
                    }
                    switch (GameCore.keyCode)
                    {
                        case 0:
                            // Key 0 does nothing while the player is not moving (bits 4 and 8
                            // clear), or while still in its current column and not pushing against
                            // an edge. Otherwise it stops the move, snaps to the column now under
                            // the player and clears bits 4, 8 and 0x20.
                            if ((((Entity) player).flags & 4L) == 0L && (((Entity) player).flags & 8L) == 0L
                                    || player.column == player.getColumn()
                                    && ((((Entity) player).flags & 4L) == 0L || player.column != 0)
                                    && ((((Entity) player).flags & 8L) == 0L || player.column != board[0].length - 1))
                            {
                                break;
                            }
                            player.reset();
                            player.column = player.getColumn();
                            ((Entity) player).flags &= ~0x2cL;
                            player.setAnimation(GameCore.zeroValue());
                            ((Entity) player).timer = 2;
                            break;
                        case 1:
                            // Key 1 uses one hop: idleCounter 2 swallows, any other value shoots a
                            // new Unit of kind idleCounter. It is ignored in phase 5, on repeats
                            // and with no hops left.
                            if (phase != 5 && !isRepeat && player.hopCounter > 0)
                            {
                                if (player.idleCounter == 2)
                                {
                                    player.swallow();
                                } else
                                {
                                    final Unit unit = new Unit(1, player.idleCounter, 0, 68, Integer.MAX_VALUE, Integer.MAX_VALUE,
                                                               Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                                                               0);
                                    player.shootTongueAt(unit);
                                }
                                player.hopCounter--;
                            }
                            break;
                        case 2:
                            // The tongue needs a fresh press and bit 0x20 clear; type 17 needs
                            // units left; and time must remain unless the type is 18 or the bonus
                            // row is still falling in phase 5.
                            if (!isRepeat && (((Entity) player).flags & 0x20L) == 0L
                                    && (stageType != 17 || stageType == 17 && activeCount > 0)
                                    && (timeLeft > 0 && stageType != 18 || stageType == 18 || phase == 5 && hasSideSprites()))
                            {
                                if (player.heldFly == null)
                                {
                                    player.extendTongue();
                                    break;
                                }
                                player.shootTongueAt(player.heldFly);
                            }
                            break;
                        case 3:
                            if ((((Entity) player).flags & 4L) == 0L)
                            {
                                player.setFacing(false);
                            }
                            break;
                        case 5:
                            if ((((Entity) player).flags & 8L) == 0L)
                            {
                                player.setFacing(true);
                            }
                            break;
                        case 14:
                            if (stageType != 14)
                            {
                                MenuScreen.pushMenu(3);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                if (!paused)
                {
                    if (GameCore.keyCode == 1)
                    {
                        phase = 3;
                        break;
                    }
                    if (GameCore.keyCode == 14 && stageType != 14)
                    {
                        MenuScreen.pushMenu(3);
                    }
                }
                break;
            default:
                break;
        }
        // cheat keys
        switch (GameCore.keyCode)
        {
            case 2:
                if (GameCore.cheatsEnabled && paused && !isRepeat)
                {
                    timeLeft = 0;
                    return;
                }
                break;
            case 6:
                // Steps back one stage; the decrement happens before startLevel reads the index.
                if (GameCore.cheatsEnabled && paused && !isRepeat && stageIndex > 0)
                {
                    startLevel(stageType, --stageIndex, initialScore);
                    paused = false;
                    return;
                }
                break;
            case 7:
                // The upper bounds match the record counts of the level tables: 40 for type 20, 60
                // for 16, 20 for 17; type 18 has no limit.
                if (GameCore.cheatsEnabled && paused && !isRepeat && (stageType == 20 && stageIndex + 1 < 40
                        || stageType == 16 && stageIndex + 1 < 60 || stageType == 17 && stageIndex + 1 < 20
                        || stageType == 18))
                {
                    if (stageType == 16)
                    {
                        levelCleared[stageIndex] = true;
                    }
                    MenuScreen.updateUnlocks();
                    if (modeId == 20)
                    {
                        startLevel(nextStageType, nextStageIndex, score);
                    } else
                    {
                        // Outside modeId 20 a type-16 run that reached maxIndex - 1 goes back to
                        // the title screen instead of a next stage.
                        if (modeId != 14 && lastIndexA != 0 && lastIndexA >= maxIndex - 1)
                        {
                            stageType = 14;
                            modeId = 14;
                            selectStage();
                            GameCore.showTitleScreen();
                            return;
                        }
                        startLevel(stageType, ++stageIndex, score);
                    }
                    paused = false;
                    return;
                }
                break;
            case 10:
                if (GameCore.cheatsEnabled && !isRepeat)
                {
                    // The first press only sets pausePending; the second clears it and unpauses.
                    if (pausePending)
                    {
                        pausePending = false;
                        paused = false;
                        return;
                    }
                    pausePending = true;
                    return;
                }
                break;
            case 11:
                if (GameCore.cheatsEnabled && !isRepeat)
                {
                    paused = !paused;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the units on the board by kind.
     */
    public static final void countPieces()
    {
        typeThreeCount = 0;
        typeTwoCount = 0;
        typeOneCount = 0;
        typeZeroCount = 0;
        activeCount = 0;
        // Only type-0 units count. animIndex 0 counts as kind 0, 1 or 7 as kind 1, 2 or 8 as kind
        // 2, anything else as kind 3, matching the upgrades spawnColumn makes to kinds 1 and 2.
        for (int y = board.length - 1; y >= 0; y--)
        {
            for (int x = board[0].length - 1; x >= 0; x--)
            {
                final Unit unit;
                if ((unit = board[y][x]) != null && unit.type == 0)
                {
                    if (unit.animIndex == 0)
                    {
                        typeZeroCount++;
                    } else if (unit.animIndex != 1 && unit.animIndex != 7)
                    {
                        if (unit.animIndex != 2 && unit.animIndex != 8)
                        {
                            typeThreeCount++;
                        } else
                        {
                            typeTwoCount++;
                        }
                    } else
                    {
                        typeOneCount++;
                    }
                }
            }
        }
        activeCount = (byte) (typeZeroCount + typeOneCount + typeTwoCount + typeThreeCount);
    }

    /**
     * Runs the drop timer that pushes the board down and spawns new units.
     */
    public static final void updateDrop()
    {
        // The lowest occupied row decides the pace; an empty board counts as row 0.
        final Unit lowest = lowestUnit();
        byte row = 0;
        if (lowest != null)
        {
            row = lowest.row;
        }
        // Types 20 and 18 light a grid cell as a warning while units sit in the second to last
        // row.
        if (stageType == 20 || stageType == 18)
        {
            if (row == board.length - 2)
            {
                GameCore.setGridCell(2, 1, 1, 0, true);
            } else
            {
                GameCore.clearGridRow(2);
            }
        }
        // pauseTicks after a scroll holds back both the drop countdown and further scrolling.
        if (pauseTicks == 0)
        {
            dropDelay--;
            if ((flags & 0x200) == 0 && stageType != 15)
            {
                // While the countdown runs the interval is chosen from the board. A low board
                // (canDrop) switches to the 6-tick interval and drops at once. More than 30 units
                // switches to 232 ticks and restarts the countdown from the old interval.
                // Otherwise the base value returns. Type 18 always goes fast while the lowest row
                // is 0 or 1.
                if (dropDelay >= 0)
                {
                    if (!canDrop(row) && (stageType != 18 || row >= 2))
                    {
                        if (activeCount > 30 && stageType != 18)
                        {
                            if (stageType != 18)
                            {
                                if (dropInterval != 232)
                                {
                                    dropDelay = dropInterval;
                                }
                                dropInterval = 232;
                            }
                        } else
                        {
                            dropInterval = baseDropInterval;
                        }
                    } else
                    {
                        if (dropInterval != 6)
                        {
                            dropDelay = 0;
                        }
                        dropInterval = 6;
                    }
                }
                // At zero a row becomes due (bit 1) and bit 0x4000 asks updateBoard to change the
                // sprites of idle units.
                if (dropDelay == 0)
                {
                    flags |= 1;
                    GameCore.clearGridRow(2);
                    flags |= 0x4000;
                } else if (dropDelay < 0)
                {
                    advanceScroll();
                    applyEffect(1);
                    if (scrollPos >= cellStepY)
                    {
                        scrollPos = 0;
                        scrollDelta = 0;
                        dropDelay = dropInterval;
                        pauseTicks = 12;
                        applyEffect(2048);
                    }
                }
            } else if ((flags & 1) == 0 && (flags & 0x200) != 0)
            {
                advanceScroll();
                applyEffect(512);
                if (scrollPos >= cellStepY)
                {
                    scrollPos = 0;
                    scrollDelta = 0;
                    pauseTicks = 60;
                    flags &= ~0x200;
                    applyEffect(2048);
                    ((Entity) player).flags &= ~0x100020L;
                    player.setAnimation(GameCore.zeroValue());
                    GameCore.clearGridRow(1);
                }
                if (stageType == 15)
                {
                    return;
                }
            }
        } else
        {
            pauseTicks--;
        }
        // The spawn timer runs even with spawnInterval 0 but has no effect then.
        spawnTimer--;
        if (spawnInterval != 0)
        {
            // With interval 300, units are activated 120 ticks after a restart and the 0x20000
            // bits are cleared at 300; the early return skips nothing else.
            if (spawnTimer == 180)
            {
                spawnRandomSprites();
                return;
            }
            if (spawnTimer <= 0)
            {
                spawnTimer = spawnInterval;
                applyEffect(8192);
            }
        }
    }

    /**
     * Ends the level when a unit reached the bottom row, else adds a new row when one is due.
     */
    public static final void checkBottomRow()
    {
        // The losing row is the last row for types 20 and 18, whose grid starts one cell above the
        // view, and the second to last otherwise.
        if (countRow(board.length - (stageType != 20 && stageType != 18 ? 2 : 1)) != 0)
        {
            int x = 0;
            while (x < board[0].length)
            {
                final Unit unit;
                // Units with bit 0x4000 may sit in that row; the first one without it ends the
                // level.
                if ((unit = spriteAt(x, board.length - (stageType != 20 && stageType != 18 ? 2 : 1))) == null
                        || (((Entity) unit).flags & 0x4000L) != 0L)
                {
                    x++;
                    continue;
                }
                // Clearing all pending bits first keeps other effects from running on the next
                // updateBoard; only the drop effect of the top bit stays.
                flags &= 0x80000000;
                phaseTicks = 0;
                flags |= 0x80000000;
                phase = 9;
                ((Entity) player).flags |= 0x800000L;
                GameCore.scheduleAction(7);
                break;
            }
            return;
        }
        // A new row is spawned into row 0 only when a row is due and the scroll that made room has
        // just finished, which is when dropDelay equals dropInterval again.
        if ((stageType == 20 || stageType == 18) && (flags & 1) != 0 && scrollPos == 0 && dropDelay == dropInterval)
        {
            spawnColumn(0, 0, 0, 0, 0, 0, 0);
            flags &= ~1;
            // With player bit 0x100000 the board is pushed back up at once: 0x200 starts the
            // upward scroll and 0x400 changes the sprites of idle units.
            if ((((Entity) player).flags & 0x100000L) != 0L)
            {
                flags |= 0x600;
                pauseTicks = 0;
            }
        }
    }

    /**
     * Applies the pending board effects and updates all units on the board.
     */
    public static final void updateBoard()
    {
        // In phase 3 the grid is rebuilt from pixel positions. Effect 128 gives each unit its cell
        // from its position and drops those above the board; effect 256 copies them into a fresh
        // grid, keeping an idle unit when two claim one cell.
        if (phase == 3)
        {
            applyEffect(128);
            nextBoard = new Unit[board.length][board[0].length];
            applyEffect(256);
            board = nextBoard;
            nextBoard = null;
            // Gravity in a column (bit 2) is only requested while no new row is due.
            if ((flags & 1) == 0)
            {
                flags |= 2;
            }
        }
        // Effects run in a fixed order: 8, 16, 32, 64, 2, 4, 1024, 16384. Each bit is cleared
        // before its effect, so a bit set during the pass, as effect 16 sets 8, runs on the next
        // call.
        if ((flags & 8) != 0)
        {
            flags &= ~8;
            applyEffect(8);
        }
        if ((flags & 0x10) != 0)
        {
            flags &= ~0x10;
            applyEffect(16);
        }
        if ((flags & 0x20) != 0)
        {
            flags &= ~0x20;
            applyEffect(32);
        }
        if ((flags & 0x40) != 0)
        {
            flags &= ~0x40;
            applyEffect(64);
        }
        if ((flags & 2) != 0)
        {
            flags &= ~2;
            applyEffect(2);
        }
        if ((flags & 4) != 0)
        {
            flags &= ~4;
            applyEffect(4);
        }
        if ((flags & 0x400) != 0)
        {
            flags &= ~0x400;
            applyEffect(1024);
        }
        if ((flags & 0x4000) != 0)
        {
            flags &= ~0x4000;
            applyEffect(16384);
        }
        // Units update bottom row first, after all effects of this tick have been applied.
        for (int y = board.length - 1; y >= 0; y--)
        {
            for (int x = board[0].length - 1; x >= 0; x--)
            {
                final Unit unit;
                if ((unit = board[y][x]) != null)
                {
                    unit.update();
                }
            }
        }
        // Stops every board unit except those with bit 0x100 or 0x200, and the side sprites from
        // slot 14 downward until the first empty slot.
        if ((flags & 0x40000000) != 0)
        {
            flags &= 0xbfffffff;
            applyEffect(1073741824);
            Unit unit;
            for (int i = 14; i >= 0 && (unit = sideSprites[i]) != null; i--)
            {
                unit.halt();
                ((Entity) unit).flags = 0L;
                unit.resetSprite();
            }
        }
        // Sends idle units off the board and empties the side sprite slots.
        if ((flags & 0x80000000) != 0)
        {
            flags &= 0x7fffffff;
            applyEffect(Integer.MIN_VALUE);
            clearSideSprites();
        }
        if (flashTimer > 0)
        {
            flashTimer--;
        }
    }

    /**
     * Applies one effect to every unit on the board.
     *
     * @param effect effect bit
     */
    public static final void applyEffect(final int effect)
    {
        // Visits every unit from the bottom right up; the effect code selects what happens to each
        // one.
        for (int y = board.length - 1; y >= 0; y--)
        {
            for (int x = board[y].length - 1; x >= 0; x--)
            {
                final Unit unit;
                if ((unit = board[y][x]) != null)
                {
                    switch (effect)
                    {
                        case Integer.MIN_VALUE:
                            // Idle units start falling after a delay: their distance from the last
                            // row plus a random 0 to 2, so on 8 rows a unit in row 2 waits 5 ticks
                            // plus that random part, and lower rows go first.
                            if (unit.isIdle())
                            {
                                unit.halt();
                                ((Entity) unit).timer = (short) (board.length - 1 - y + GameCore.randomBelow(3));
                                unit.speed = (byte) GameCore.randomBetween(Unit.baseSpeed, Unit.speedLimit);
                                ((Entity) unit).flags = 2097152L;
                            }
                            break;
                        // Effects 1 and 512 move position, target and home by the scroll step,
                        // down and up respectively.
                        case 1:
                            ((Entity) unit).targetY += scrollDelta;
                            ((Entity) unit).y += scrollDelta;
                            unit.homeY += scrollDelta;
                            break;
                        case 2:
                            dropColumn(unit);
                            break;
                        case 4:
                            // Units flagged 0x80000 attach to the unit above. If they then carry
                            // bit 0x4000 and the unit above is advanced, or the unit below faces
                            // the same way or the one above has animIndex 4, the unit above gets
                            // stage 127, which doubles the chain in dropSprite.
                            if ((((Entity) unit).flags & 0x80000L) != 0L)
                            {
                                ((Entity) unit).flags &= ~0x80000L;
                                unit.attachTo(spriteAt(unit.column, unit.row - 1));
                                if ((((Entity) unit).flags & 0x4000L) != 0L)
                                {
                                    boolean found = false;
                                    final Unit above;
                                    if ((above = spriteAt(unit.column, unit.row - 1)) != null && above.isAdvanced())
                                    {
                                        found = true;
                                    }
                                    final Unit below;
                                    if ((below = spriteAt(unit.column, unit.row + 1)) != null
                                            && (below.facing == unit.facing || above != null && above.animIndex == 4))
                                    {
                                        found = true;
                                    }
                                    if (found)
                                    {
                                        if (above != null)
                                        {
                                            above.stage = 127;
                                        }
                                        ParticleSystem.spawnTextEffect(44, 3, ((Entity) unit).x << 8, ((Entity) unit).y << 8);
                                    }
                                }
                            }
                            break;
                        case 8:
                            // Advanced type-0 units other than animIndex 4 spread their kind, drop
                            // a bonus unless they carry bit 0x1000000, and add to explosions.
                            if (unit.type == 0 && unit.isAdvanced() && unit.animIndex != 4)
                            {
                                unit.propagate(unit.animIndex, 0, false);
                                if ((((Entity) unit).flags & 0x1000000L) == 0L)
                                {
                                    dropSprite(unit);
                                }
                                explosions++;
                            }
                            break;
                        case 16:
                            // An advanced animIndex-4 unit without bit 0x200 hits its 3x3
                            // neighbourhood. animIndex-5 neighbours are promoted and set bit 8 for
                            // the next updateBoard; other neighbours get scheduleAction(5).
                            // inBounds leaves out row 0 for types 20 and 18.
                            if (unit.animIndex == 4 && unit.isAdvanced() && (((Entity) unit).flags & 0x200L) == 0L)
                            {
                                // hit the 3x3 area around the unit
                                final int top = unit.row - 1;
                                final int left = unit.column - 1;
                                for (int y2 = top; y2 < top + 3; y2++)
                                {
                                    for (int x2 = left; x2 < left + 3; x2++)
                                    {
                                        final Unit other;
                                        if ((other = spriteAt(x2, y2)) != null && inBounds(other.column, other.row) && other != unit)
                                        {
                                            if (other.animIndex == 5)
                                            {
                                                other.promote();
                                                flags |= 8;
                                            } else
                                            {
                                                other.scheduleAction(5);
                                            }
                                        }
                                    }
                                }
                                GameCore.setGridCell(2, 2, 2, 10, false);
                                GameCore.setGridCell(4, 2, 2, 10, false);
                                dropSprite(unit);
                                unit.onHit();
                            }
                            break;
                        case 32:
                            // A unit with bit 0x10000 clears its row outward, each idle unit 3
                            // ticks after the previous one on its side. Idle units at columns 2, 1
                            // and 0 left of column 3 get delays 3, 6 and 9; units that are not
                            // idle are skipped without adding delay.
                            if ((((Entity) unit).flags & 0x10000L) != 0L)
                            {
                                // clear the row, each unit a little later than its neighbour
                                final byte row = unit.row;
                                int col = unit.column;
                                int delay = 0;
                                unit.scheduleAction(0);
                                while (col - 1 >= 0)
                                {
                                    col--;
                                    final Unit other;
                                    if ((other = spriteAt(col, row)) != null && other.isIdle())
                                    {
                                        delay += 3;
                                        other.scheduleAction(delay);
                                    }
                                }
                                int col2 = unit.column;
                                int delay2 = 0;
                                while (col2 + 1 < board[0].length)
                                {
                                    col2++;
                                    final Unit other;
                                    if ((other = spriteAt(col2, row)) != null && other.isIdle())
                                    {
                                        delay2 += 3;
                                        other.scheduleAction(delay2);
                                    }
                                }
                                GameCore.setGridCell(2, 0, 2, 10, true);
                                GameCore.setGridCell(4, 0, 2, 10, false);
                                if (!unit.isAdvanced())
                                {
                                    dropSprite(unit);
                                }
                            }
                            break;
                        case 64:
                            // A special type-0 unit whose timer has run out wakes the first ready
                            // neighbour it finds below, right, left or above, then waits 576 to
                            // 696 ticks again.
                            if (unit.type == 0 && (((Entity) unit).flags & 0x1000000L) != 0L && unit.frameTimer == 0)
                            {
                                int count = 0;
                                Unit neighbour;
                                if ((neighbour = spriteAt(unit.column, unit.row + 1)) != null && neighbour.isReady(2))
                                {
                                    count++;
                                }
                                if (count == 0 && (neighbour = spriteAt(unit.column + 1, unit.row)) != null && neighbour.isReady(2))
                                {
                                    count++;
                                }
                                if (count == 0 && (neighbour = spriteAt(unit.column - 1, unit.row)) != null && neighbour.isReady(2))
                                {
                                    count++;
                                }
                                if (count == 0 && (neighbour = spriteAt(unit.column, unit.row - 1)) != null && neighbour.isReady(2))
                                {
                                    count++;
                                }
                                if (count > 0)
                                {
                                    neighbour.scheduleDelay(0);
                                }
                                unit.frameTimer = (short) GameCore.randomBetween(576, 696);
                                ((Entity) unit).flags &= ~0x40L;
                            }
                            break;
                        case 128:
                            updateCell(unit);
                            // A unit above the board origin is removed from the cell it now maps
                            // to.
                            if (((Entity) unit).y < boardOriginY)
                            {
                                board[unit.row][unit.column] = null;
                            }
                            if (unit.row == board.length)
                            {
                                board[y][x] = null;
                            }
                            break;
                        case 256:
                            // Used only while nextBoard exists during the rebuild in updateBoard.
                            if (nextBoard[unit.row][unit.column] != null && nextBoard[unit.row][unit.column].isIdle())
                            {
                                break;
                            }
                            nextBoard[unit.row][unit.column] = unit;
                            break;
                        case 512:
                            ((Entity) unit).targetY -= scrollDelta;
                            ((Entity) unit).y -= scrollDelta;
                            unit.homeY -= scrollDelta;
                            break;
                        case 1024:
                            // Effects 1024, 2048 and 16384 change or reset the sprite of idle
                            // units that lack bit 0x80.
                            if (unit.isIdle() && (((Entity) unit).flags & 0x80L) == 0L)
                            {
                                unit.setSpriteIndex(98);
                            }
                            break;
                        case 2048:
                            if (unit.isIdle() && (((Entity) unit).flags & 0x80L) == 0L)
                            {
                                unit.resetSprite();
                            }
                            break;
                        case 8192:
                            ((Entity) unit).flags &= ~0x20000L;
                            break;
                        case 16384:
                            if (unit.isIdle() && (((Entity) unit).flags & 0x80L) == 0L)
                            {
                                unit.setSpriteIndex(23);
                            }
                            break;
                        case 1073741824:
                            // Halts every unit except those with bit 0x100 or 0x200 and resets its
                            // flags.
                            if ((((Entity) unit).flags & 0x100L) == 0L && (((Entity) unit).flags & 0x200L) == 0L)
                            {
                                unit.halt();
                                ((Entity) unit).flags = 0L;
                                unit.resetSprite();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the falling side sprites.
     */
    public static final void updateSideSprites()
    {
        for (int i = 0; i < 15; i++)
        {
            final Unit unit;
            if ((unit = sideSprites[i]) != null)
            {
                unit.update();
            }
        }
    }

    /**
     * Puts a unit into the first free side sprite slot.
     */
    public static final void addSideSprite(final Unit unit)
    {
        // Fills the lowest free slot; when all 15 are taken the unit is not stored.
        for (int i = 0; i < 15; i++)
        {
            if (sideSprites[i] == null)
            {
                sideSprites[i] = unit;
                return;
            }
        }
    }

    /**
     * Removes a unit from the side sprites.
     */
    public static final void removeSideSprite(final Unit unit)
    {
        // Compares by reference and removes only the first matching slot.
        for (int i = 0; i < 15; i++)
        {
            if (sideSprites[i] != null && sideSprites[i] == unit)
            {
                sideSprites[i] = null;
                return;
            }
        }
    }

    /**
     * Returns true when any of the 15 side sprite slots holds a unit.
     */
    public static final boolean hasSideSprites()
    {
        for (int i = 0; i < 15; i++)
        {
            if (sideSprites[i] != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the board against the conditions given as bits in the mode.
     *
     * @param mode condition bits
     * @return true if no unit fails a condition
     */
    public static final boolean isClear(final int mode)
    {
        // Conditions per bit: 0x800 fails while flags has any bit set, or a unit's flags are other
        // than 0, 0x1000000, 0x20 or 0x20000, or a type-0 unit with animIndex 3 below row 0 has an
        // empty cell above. 0x1000 fails on any unit without animIndex 3. An empty board passes
        // every test.
        for (int y = board.length - 1; y >= 0; y--)
        {
            for (int x = board[0].length - 1; x >= 0; x--)
            {
                final Unit unit;
                if ((unit = board[y][x]) != null)
                {
                    if ((mode & 0x800) != 0 && (unit != null && flags != 0 || ((Entity) unit).flags != 0L
                            && ((Entity) unit).flags != 16777216L && ((Entity) unit).flags != 32L && ((Entity) unit).flags != 131072L
                            || unit.type == 0 && unit.animIndex == 3 && unit.row != 0 && spriteAt(unit.column, unit.row - 1) == null))
                    {
                        return false;
                    }
                    if ((mode & 0x1000) != 0 && unit != null && unit.animIndex != 3)
                    {
                        return false;
                    }
                    // 0x8000 fails when an idle unit has an idle unit above it after a gap: idle
                    // units in rows 5 and 3 with row 4 empty return false.
                    if ((mode & 0x8000) != 0 && unit != null && unit.isIdle())
                    {
                        boolean gap = false;
                        for (int dy = 1; unit.row - dy >= 0; dy++)
                        {
                            final Unit above;
                            if ((above = spriteAt(unit.column, unit.row - dy)) != null && above.isIdle())
                            {
                                if (gap)
                                {
                                    new StringBuffer().append("found spot at x ").append(unit.column).append(", and y ")
                                            .append(dy).toString();
                                    return false;
                                }
                            } else
                            {
                                gap = true;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Counts the units in one row.
     */
    public static final int countRow(final int row)
    {
        int count = 0;
        for (int x = board[row].length - 1; x >= 0; x--)
        {
            if (board[row][x] != null)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks a random unit of type 0, giving up after 15 tries.
     *
     * @return unit or null
     */
    public static final Unit randomFreeSprite()
    {
        // Tries 15 random cells and keeps the first type-0 unit; it can return null even when such
        // units exist. inBounds keeps row 0 out for types 20 and 18.
        int attempts = 15;
        boolean done = false;
        Unit unit = null;
        while (!done)
        {
            final int x = GameCore.randomBelow(board[0].length);
            final int y = GameCore.randomBelow(board.length);
            if (inBounds(x, y))
            {
                if ((unit = spriteAt(x, y)) != null && unit.type == 0)
                {
                    done = true;
                } else
                {
                    unit = null;
                }
            }
            if (--attempts == 0)
            {
                done = true;
            }
        }
        return unit;
    }

    /**
     * Finds the unit in the highest row index on the board.
     */
    public static final Unit lowestUnit()
    {
        // Scans each column from the bottom but only rows below the best found so far; on a tie
        // the rightmost column wins, and an empty board gives null.
        int row = -1;
        int col = -1;
        for (int x = board[0].length - 1; x >= 0; x--)
        {
            for (int y = board.length - 1; y >= 0 && y > row; y--)
            {
                if (board[y][x] != null)
                {
                    row = y;
                    col = x;
                    break;
                }
            }
        }
        if (row != -1 && col != -1)
        {
            return board[row][col];
        }
        return null;
    }

    /**
     * Finds the unit with the highest row index in a column.
     */
    public static final Unit topSpriteInColumn(final int x)
    {
        // Returns the unit nearest the bottom of column x, or null; x must be a valid column
        // index.
        Unit unit = null;
        for (int y = board.length - 1; y >= 0; y--)
        {
            if (board[y][x] != null)
            {
                unit = board[y][x];
                break;
            }
        }
        return unit;
    }

    /**
     * Tries up to five random units to start a chain.
     */
    public static final void spawnRandomSprites()
    {
        // Stops at the first unit that accepts activation with bit 0x20000, or after five picks,
        // some of which may find no unit.
        boolean done = false;
        int attempts = 5;
        while (!done)
        {
            final Unit unit;
            if ((unit = randomFreeSprite()) != null)
            {
                done = unit.tryActivate(131072L);
            }
            if (--attempts == 0)
            {
                done = true;
            }
        }
    }

    /**
     * Sends the player off after the level.
     */
    public static final void startLevelExit()
    {
        // Flags are set to exactly 1, which phase 7 waits to see cleared before startBonus; the
        // target homeY lies above the screen.
        player.reset();
        ((Entity) player).flags = 1L;
        player.setAnimation(8);
        player.speed = Player2.idleSpeed;
        player.homeY = (short) -Player2.restY;
        phase = 7;
    }

    /**
     * Resets the high score table and the cleared levels.
     */
    public static final void initHighScores()
    {
        // Three descending tables of eight, in the order insertHighScore uses: type 20, type 17,
        // type 18.
        highScores = new int[] {
            1300000, 1200000, 1100000, 1000000, 900000, 800000, 700000, 600000, 240000, 220000, 200000, 190000,
            180000, 170000, 160000, 150000, 120000, 110000, 100000, 90000, 80000, 70000, 60000, 50000
        };
        for (int i = 0; i < 60; i++)
        {
            levelCleared[i] = false;
        }
    }

    /**
     * Inserts the score into the eight entries of the given mode.
     *
     * @return true if the score made it into the table
     */
    public static final boolean insertHighScore(final int type)
    {
        // Type 20 uses entries 0 to 7, 17 uses 8 to 15 and 18 uses 16 to 23; type 16 has no table
        // and any other type uses the first.
        int startIndex = 0;
        if (type == 20)
        {
            startIndex = 0;
        } else
        {
            if (type == 16)
            {
                return false;
            }
            if (type == 17)
            {
                startIndex = 8;
            } else if (type == 18)
            {
                startIndex = 16;
            }
        }
        for (int i = startIndex; i < startIndex + 8; i++)
        {
            // Only a strictly higher score enters; the lower entries move down and the last one is
            // dropped. In a table of 10, 8, 6, a score of 7 goes into the third place.
            if (score > highScores[i])
            {
                for (int j = startIndex + 8 - 1; j > i; j--)
                {
                    highScores[j] = highScores[j - 1];
                }
                highScores[i] = score;
                return true;
            }
        }
        return false;
    }

    /**
     * Places the player at the bottom centre of the screen with bit 1 set to move toward restY,
     * and enters phase 8 with the bonus background page 13. The page is set directly, so
     * previousPage and the loaded images stay as they were. Particles are cleared and three pairs
     * of drifting particles are spawned.
     */
    public static final void startBonus()
    {
        player.reset();
        ((Entity) player).flags |= 1L;
        player.speed = Player2.idleSpeed;
        final short centerX = GameCore.centerX;
        ((Entity) player).targetX = centerX;
        ((Entity) player).homeX = centerX;
        ((Entity) player).x = centerX;
        ((Entity) player).y = ((Entity) player).targetY = GameCore.screenHeight;
        player.homeY = (short) Player2.restY;
        currentPage = 13;
        phase = 8;
        ParticleSystem.releaseAll();
        for (int i = 0; i < 3; i++)
        {
            ParticleSystem.spawn(33, 1, GameCore.screenWidth * 4, GameCore.randomBelow(GameCore.screenWidth) << 8,
                         GameCore.randomBelow(GameCore.centerY) << 8, GameCore.randomBetween(128, 256), 0, 0, 0);
            ParticleSystem.spawn(32, 2, GameCore.screenWidth * 8, GameCore.randomBelow(GameCore.screenWidth) << 8,
                         GameCore.randomBelow(GameCore.centerY) << 8, GameCore.randomBetween(64, 128), 0, 0, 0);
        }
    }

    /**
     * Saves the state, then sets the player's flags to exactly 2, which drawOverlay checks in
     * phase 8, and sends it below the bottom of the screen.
     */
    public static final void startCollapse()
    {
        GameCore.writeSaveState();
        ((Entity) player).flags = 2L;
        player.setAnimation(9);
        player.speed = Player2.idleSpeed;
        player.homeY = (short) (GameCore.screenHeight + GameCore.centerY);
    }

    /**
     * Tells whether the board is low enough to drop faster.
     */
    public static final boolean canDrop(final int row)
    {
        // Fast dropping needs fewer than 23 units and the lowest row above both maxHeightRow and
        // the fourth row from the bottom: on 10 rows, row 5 qualifies when maxHeightRow is above
        // 5.
        if (activeCount < 23 && row < board.length - 4 && row < maxHeightRow)
        {
            return true;
        }
        return false;
    }

    /**
     * Lets a destroyed unit drop a bonus item.
     */
    public static final void dropSprite(final Unit unit)
    {
        // Type 16 never drops bonus items.
        if (stageType == 16)
        {
            return;
        }
        byte points = 0;
        int kind;
        // The first matching flag decides the kind: 0x1000000 gives 12, 0x10000000, 0x20000000 and
        // 0x40000000 give 0, 1 and 2, 0x20000 a random pick from typeTable2. Advanced units use
        // the chain, and all others give kind 3 worth 1 point.
        if ((((Entity) unit).flags & 0x1000000L) != 0L)
        {
            kind = 12;
        } else if ((((Entity) unit).flags & 0x10000000L) != 0L)
        {
            kind = 0;
        } else if ((((Entity) unit).flags & 0x20000000L) != 0L)
        {
            kind = 1;
        } else if ((((Entity) unit).flags & 0x40000000L) != 0L)
        {
            kind = 2;
        } else if ((((Entity) unit).flags & 0x20000L) != 0L)
        {
            kind = typeTable2[GameCore.randomBelow(typeTable2.length)];
        } else if (unit.isAdvanced())
        {
            // The chain sets the kind: chainCount 3 gives kind 5; an animIndex-4 unit sets the
            // chain to 4 (kind 6), and stage 127 doubles it to 8 (kind 10). Anything from 9 up
            // becomes kind 11, and bit 0x100000 overrides with 13.
            if (unit.type == 0 && unit.animIndex == 4)
            {
                chainCount = 4;
            }
            if (unit.stage == 127)
            {
                chainCount *= 2;
            }
            if (chainCount > maxChain)
            {
                maxChain = chainCount;
            }
            if (chainCount + 2 > 11)
            {
                kind = 11;
            } else
            {
                kind = chainCount + 2;
            }
            if ((((Entity) unit).flags & 0x100000L) != 0L)
            {
                kind = 13;
            }
            points = chainCount;
            chainCount = 0;
        } else
        {
            points = 1;
            kind = 3;
        }
        // Kinds 0 to 2 and special units take their points from the chain when advanced, else 1.
        if (kind >= 0 && kind <= 2 || (((Entity) unit).flags & 0x1000000L) != 0L)
        {
            if (unit.isAdvanced())
            {
                if (chainCount > maxChain)
                {
                    maxChain = chainCount;
                }
                points = chainCount;
                chainCount = 0;
            } else
            {
                points = 1;
            }
        }
        final Unit drop = new Unit(1, kind, 67108865, 68, ((Entity) unit).x, ((Entity) unit).y, ((Entity) unit).x, boardOriginY,
                                   unit.column, 127, Unit.dropSpeed);
        // The drop carries its points in stage.
        drop.stage = points;
        addSideSprite(drop);
        new StringBuffer().append("dropping: ").append(drop.toString()).toString();
    }

    /**
     * Spawns one unit of the falling bonus row and moves the cursor on.
     *
     * @param offset start height above the board
     */
    public static final void spawnRowSprite(final int offset)
    {
        // Kinds 3 to 13 carry stage values of 1 to 11. Each sprite starts offset pixels above the
        // screen and moves toward rowSpawnY.
        final int kind = GameCore.randomBetween(3, 13);
        final int x = boardOriginX + rowCursor * cellStepX + cellHalfX;
        final int speed = GameCore.randomBetween(Unit.rowSpeedMin, Unit.rowSpeedMax);
        final Unit unit = new Unit(1, kind, 67108866, 68, x, -offset, x, rowSpawnY, rowCursor, Integer.MAX_VALUE, speed);
        unit.stage = (byte) (kind - 2);
        addSideSprite(unit);
        // The cursor moves two columns at a time and turns at the edges. On 6 columns from column
        // 1 it visits 1, 3, 5, 3, 1, then 0 after clamping, then 2.
        rowCursor += rowDir;
        if (rowCursor < 0)
        {
            rowCursor = 0;
        } else if (rowCursor >= board[0].length)
        {
            rowCursor = (byte) (board[0].length - 1);
        }
        if (rowCursor == 0)
        {
            rowDir = 2;
            return;
        }
        if (rowCursor == board[0].length - 1)
        {
            rowDir = -2;
        }
    }

    /**
     * Bounds check; in modes 20 and 18 the top row is excluded.
     */
    public static final boolean inBounds(final int x, final int y)
    {
        // For types 20 and 18 row 0 lies above the view and counts as out of bounds.
        if (x >= 0 && x < board[0].length && y >= 0 && y < board.length
                && (stageType != 20 && stageType != 18 || (stageType == 20 || stageType == 18) && y > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Gets the unit at a board cell.
     */
    public static final Unit spriteAt(final int x, final int y)
    {
        Unit unit = null;
        // Returns null when there is no board or the cell is outside the grid.
        if (board != null && x >= 0 && x < board[0].length && y >= 0 && y < board.length)
        {
            unit = board[y][x];
        }
        return unit;
    }

    /**
     * Fills the board at the start of a level.
     */
    public static final void placeSpriteTypes()
    {
        switch (stageType)
        {
            case 15:
                // Layout cells start after the three header bytes and run to the end of the
                // 39-byte record. Type 15 places them in position, while 16 and 17 start them one
                // board height higher so they fall in.
                spawnSpriteRow(levelDataD, stageIndex * 39 + 2 + 1, (stageIndex + 1) * 39, false);
                break;
            case 16:
                spawnSpriteRow(levelDataB, stageIndex * 39 + 2 + 1, (stageIndex + 1) * 39, true);
                return;
            case 17:
                spawnSpriteRow(levelDataC, stageIndex * 39 + 2 + 1, (stageIndex + 1) * 39, true);
                return;
            case 18:
                // Types 18 and 20 fill rows maxHeightRow up to 0 with random units that start a
                // board height above their cells; rows past the grid are skipped.
                for (int row = maxHeightRow; row >= 0; row--)
                {
                    if (row < board.length)
                    {
                        spawnColumn(2, row, 0, -(cellHeight * (boardRows - 1)), 0, 0, Unit.baseSpeed);
                    }
                }
                return;
            case 20:
                for (int row = maxHeightRow; row >= 0; row--)
                {
                    if (row < board.length)
                    {
                        spawnColumn(2, row, 0, -(cellHeight * (boardRows - 1)), 0, 0, Unit.baseSpeed);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Fills a whole board row with random units, keeping the kinds balanced.
     */
    public static final void spawnColumn(final int unitFlags, final int row, final int offsetX, final int offsetY,
                                         final int targetOffsetX, final int targetOffsetY, final int speed)
    {
        // Fills one row across all columns, right to left; each cell retries random kinds until
        // one is accepted. After 30 tries kind 1 is forced. kind starts at Integer.MAX_VALUE,
        // which is used when typeTable1 is null and no kind has been drawn yet.
        int kind = Integer.MAX_VALUE;
        int tries = 0;
        boolean placed = false;
        boolean special = false;
        for (int col = board[0].length - 1; col >= 0; col--)
        {
            while (!placed)
            {
                if (tries < 30)
                {
                    if (special)
                    {
                        kind = GameCore.randomBetween(0, 3);
                    } else if (typeTable1 != null)
                    {
                        kind = typeTable1[GameCore.randomBelow(typeTable1.length)];
                    }
                } else
                {
                    kind = 1;
                }
                // Kind 0 needs a free or walkable cell below, or one with animIndex 5. It is
                // accepted only while it does not lead the other two kinds by too much: with
                // counts 4, 1, 2 it scores 8 - 3 = 5, which is not below 5, so it is drawn again.
                if (kind == 0)
                {
                    final Unit below;
                    if ((below = spriteAt(col, row + 1)) == null || below.isWalkable() || !below.isWalkable() && below.animIndex == 5)
                    {
                        if (special)
                        {
                            placed = true;
                            typeThreeCount++;
                            activeCount++;
                            streak = 0;
                            lastType = 6;
                        } else if (typeZeroCount - typeOneCount + typeZeroCount - typeTwoCount < 5)
                        {
                            placed = true;
                            typeZeroCount++;
                            activeCount++;
                            streak++;
                        }
                    }
                } else if (kind == 1)
                {
                    if (special)
                    {
                        placed = true;
                        typeThreeCount++;
                        activeCount++;
                        streak = 0;
                        lastType = 6;
                    } else if (typeOneCount - typeZeroCount + typeOneCount - typeTwoCount < 5 || tries >= 30)
                    {
                        // Kind 1 becomes kind 7 with chance oneTypeBias in ten, but not when
                        // forced.
                        if (tries < 30 && oneTypeBias > GameCore.randomBelow(10))
                        {
                            kind = 7;
                        }
                        placed = true;
                        typeOneCount++;
                        activeCount++;
                        streak++;
                    }
                } else if (kind == 2)
                {
                    if (special)
                    {
                        placed = true;
                        typeThreeCount++;
                        activeCount++;
                        streak = 0;
                        lastType = 6;
                    } else if (typeTwoCount - typeZeroCount + typeTwoCount - typeOneCount < 5)
                    {
                        // Kind 2 becomes kind 8 with chance twoTypeBias in ten.
                        if (twoTypeBias > GameCore.randomBelow(10))
                        {
                            kind = 8;
                        }
                        placed = true;
                        typeTwoCount++;
                        activeCount++;
                        streak++;
                    }
                } else if (typeThreeCount < 3 && streak > 3 && kind != lastType)
                {
                    final Unit below;
                    if ((below = spriteAt(col, row + 1)) == null || kind != 4 || kind == 4 && below.animIndex != 3)
                    {
                        placed = true;
                    }
                    if (placed)
                    {
                        typeThreeCount++;
                        streak = 0;
                        lastType = (byte) kind;
                        // kind 6 turns the next unit of this cell into a special one
                        if (kind == 6)
                        {
                            placed = false;
                            special = true;
                        } else
                        {
                            activeCount++;
                        }
                    }
                }
                tries++;
            }
            // After a long run of ordinary units the last special kind may appear again.
            if (streak > 12)
            {
                lastType = 0;
            }
            final int x = boardOriginX + col * cellStepX + cellHalfX;
            final int y = boardOriginY + row * cellStepY + cellHalfY;
            // Units start at the cell centre plus the start offset and move to the centre plus the
            // target offset.
            board[row][col] = new Unit(0, kind, unitFlags | (special ? 16777216 : 0), phase == 3 ? 59 : 23, x + offsetX, y + offsetY,
                                       x + targetOffsetX, y + targetOffsetY, col, row, speed);
            placed = false;
            special = false;
            tries = 0;
        }
    }

    /**
     * Places the units of a stored level layout; the value 100 marks an empty cell.
     */
    public static final void spawnSpriteRow(final byte[] levelData, final int start, final int end, final boolean isDrop)
    {
        // Reads cells row by row, wrapping at the board width, so 36 cells on 6 columns fill 6
        // rows.
        int row = 0;
        int col = 0;
        for (int i = start; i < end; i++)
        {
            if (col == board[0].length)
            {
                col = 0;
                row++;
            }
            final int x = boardOriginX + col * cellStepX + cellHalfX;
            final int y = boardOriginY + row * cellStepY + cellHalfY;
            if (levelData[i] != 100)
            {
                // Layout units start a board height above their cell when isDrop is set, and
                // otherwise appear in place.
                board[row][col] = new Unit(0, levelData[i], 2, 59, x, y - (isDrop ? cellHeight * (boardRows - 1) : 0), x, y, col, row,
                                           Unit.baseSpeed);
            }
            col++;
        }
    }

    /**
     * Computes the board cell of a unit from its position.
     */
    public static final void updateCell(final Unit unit)
    {
        // Counts whole cells from the origin; a coordinate exactly on an edge belongs to the next
        // cell, and one above the origin gives 0. With origin -16, step 16 and y 20 the row is 2.
        int col = 0;
        int row = 0;
        int edgeY = boardOriginY + cellStepY;
        while (edgeY <= ((Entity) unit).y)
        {
            edgeY += cellStepY;
            row++;
        }
        int edgeX = boardOriginX + cellStepX;
        while (edgeX <= ((Entity) unit).x)
        {
            edgeX += cellStepX;
            col++;
        }
        unit.column = (byte) col;
        unit.row = (byte) row;
    }

    /**
     * Moves a unit to the board cell of its position.
     */
    public static final void moveSprite(final Unit unit)
    {
        // Clears the old cell before the new one is written, so a unit that stays in place ends up
        // in its cell again.
        if (unit.column >= 0 && unit.column < board[0].length && unit.row >= 0 && unit.row < board.length)
        {
            board[unit.row][unit.column] = null;
            updateCell(unit);
            board[unit.row][unit.column] = unit;
            return;
        }
        new StringBuffer().append("can't map this to board: ").append(unit.toString()).toString();
    }

    /**
     * Moves the units of a column up into the gap above them, or lets them fall off.
     */
    public static final void dropColumn(final Unit unit)
    {
        // Only acts on an idle, unmoving unit below an empty cell. Counting the empty cells above
        // it: from row 4 with rows 3 and 2 empty and row 1 filled, gap ends at 2.
        int row = unit.row;
        final byte col = unit.column;
        final Unit above = spriteAt(col, row - 1);
        boolean remove = false;
        if (row > 0 && (((Entity) unit).flags & 1L) == 0L && unit.isIdle() && above == null)
        {
            int gap;
            for (gap = 1; row - gap >= 0 && spriteAt(col, row - gap) == null; gap++)
            {
            }
            gap--;
            // A non-walkable type-0 unit with no walkable type-0 unit anywhere below it makes all
            // idle units from its row down fall off into the side sprites.
            if (unit.type == 0 && !unit.isWalkable())
            {
                remove = true;
                while (row < board.length)
                {
                    row++;
                    final Unit other;
                    if ((other = spriteAt(col, row)) != null && other.type == 0 && other.isWalkable())
                    {
                        remove = false;
                        break;
                    }
                }
                row = unit.row;
            }
            for (; row < board.length; row++)
            {
                final Unit other;
                if ((other = spriteAt(col, row)) != null && (((Entity) other).flags & 0x40000L) == 0L && other.isIdle())
                {
                    if (remove)
                    {
                        other.halt();
                        ((Entity) other).flags = 2097152L;
                        addSideSprite(other);
                        board[other.row][other.column] = null;
                    } else
                    {
                        ((Entity) other).flags |= 0x40001L;
                        other.speed = Unit.fallSpd;
                        other.homeY -= cellStepY * gap;
                    }
                }
            }
        }
    }

    /**
     * Advances the scroll position by one step, stopping at a full cell.
     */
    public static final void advanceScroll()
    {
        // The last step of a cell is shortened so scrollPos ends exactly at cellStepY, which
        // updateDrop checks to end the scroll.
        scrollDelta = (byte) moveStep;
        if (scrollPos + moveStep > cellStepY)
        {
            scrollDelta = (byte) (cellStepY - scrollPos);
            scrollPos = (byte) cellStepY;
            return;
        }
        scrollPos += moveStep;
    }
}
