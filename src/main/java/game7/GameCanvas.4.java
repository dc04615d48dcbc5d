package game7;

import javax.microedition.lcdui.Canvas;

/**
 * All game state is static and shared by every instance. Each row of cells is one entity. Column 0
 * is its direction, 1 to 4, and column 1 is a 0/1 flag that picks a cellHeads slot. Column 2 is
 * passed to drawFrame less one, and columns 4 and 7 are its two coordinates. Column 5 is the index
 * of the entity ahead, or -500. Column 6 is its state, column 8 a counter and column 12 its
 * animation step.
 */
public class GameCanvas extends Canvas
{

    public Thread gameThread;
    public static final int barTops[] = {
        0, 2, 7, 0
    };
    public static final int dotWidths[] = {
        2, 5, 8, 5
    };
    /**
     * States 4120 and 4121 freeze queued movement. In state 12292 the pass counter holds while
     * comboCount2 is below 8.
     */
    public static int screenState;
    public static int focusIndex;
    public static int levelIndex;
    public static int comboCount2;
    /**
     * There are four slots per direction, starting at index (direction - 1) * 4. A value of -500
     * marks an empty slot, as in column 5 of cells.
     */
    public static int cellHeads[] = new int[16];
    /**
     * Indexed by direction minus one.
     */
    public static int bonusLevels[] = new int[4];
    public static int cells[][] = new int[60][15];
    public static int blockedEntity;
    /**
     * Mode 6 stops blockedEntity from passing in tryMoveEntity, except in the state-0 case.
     */
    public static int blockMode;

    // Moves an entity toward its lane's stop line, then plays its turning frames.
    public final void animateEntity(int entity)
    {
        if(cells[entity][0] == 1)
        {
            // Each direction reads its own column of the level's stopLines row: 29, 4, 13 and 20.
            // With the stop at 100, column 7 moves from 80 to 86, and the next call snaps it to
            // 89, which is stop minus 11.
            if(cells[entity][7] + 17 < LevelData.stopLines[levelIndex][29] && cells[entity][12] == 0)
            {
                cells[entity][7] += 6;
                drawFrame(0, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][7] + 17 >= LevelData.stopLines[levelIndex][29] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4]--;
                cells[entity][7] = LevelData.stopLines[levelIndex][29] - 11;
                drawFrame(11, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            // Steps 1 and 2 each draw one turning frame. At step 3 no branch matches, so later
            // calls neither move nor draw.
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4] -= 4;
                cells[entity][7] += 7;
                drawFrame(6, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4] -= 7;
                cells[entity][7] += 6;
                drawFrame(13, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                // This runs after drawing, so the stored position is one past the last drawn
                // frame.
                cells[entity][7]++;
                return;
            }
        } else
        if(cells[entity][0] == 2)
        {
            if(cells[entity][4] > LevelData.stopLines[levelIndex][4] && cells[entity][12] == 0)
            {
                cells[entity][4] -= 6;
                drawFrame(3, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][4] <= LevelData.stopLines[levelIndex][4] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4] = LevelData.stopLines[levelIndex][4] - 9;
                cells[entity][7]--;
                drawFrame(14, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4] -= 4;
                cells[entity][7] -= 6;
                drawFrame(5, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4]--;
                cells[entity][7] -= 7;
                drawFrame(9, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                // As with direction 1, the stored position moves on after the frame is drawn.
                cells[entity][4]--;
                return;
            }
        } else
        if(cells[entity][0] == 3)
        {
            if(cells[entity][7] > LevelData.stopLines[levelIndex][13] && cells[entity][12] == 0)
            {
                cells[entity][7] -= 6;
                drawFrame(1, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][7] <= LevelData.stopLines[levelIndex][13] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4]++;
                cells[entity][7] -= 6;
                drawFrame(8, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4]++;
                cells[entity][7] -= 6;
                drawFrame(7, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4] += 4;
                cells[entity][7] -= 3;
                drawFrame(15, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                cells[entity][7] = cells[entity][7];
                return;
            }
        } else
        if(cells[entity][0] == 4)
        {
            if(cells[entity][4] + 17 < LevelData.stopLines[levelIndex][20] && cells[entity][12] == 0)
            {
                cells[entity][4] += 4;
                drawFrame(2, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][4] + 17 >= LevelData.stopLines[levelIndex][20] && cells[entity][12] == 0)
            {
                cells[entity][12] = 1;
                cells[entity][4] = LevelData.stopLines[levelIndex][20] - 9;
                drawFrame(12, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 1)
            {
                cells[entity][12] = 2;
                cells[entity][4] += 7;
                cells[entity][7] += 3;
                drawFrame(4, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                cells[entity][12] = 3;
                cells[entity][4] += 4;
                cells[entity][7] += 6;
                drawFrame(10, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                cells[entity][4]++;
            }
        }
    }

    // Advances a queued entity; screen states 4120 and 4121 freeze movement but frames are still drawn.
    // An entity never moves closer than 19 pixels to the entity it follows (index in column 5, -500 if none).
    public final void updateEntity2(int entity)
    {
        if(cells[entity][0] == 1)
        {
            // The approach continues while column 7 is more than 24 short of the queue line. With
            // the line at 100, it approaches until column 7 reaches 76.
            if(cells[entity][7] + 30 < LevelData.queueLines[levelIndex][5] + 6)
            {
                // In states 4120 and 4121 the frame is still drawn, but column 12 and both
                // coordinates stay unchanged. The entity repeats the same frame until the state
                // changes.
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][7] += 7;
                    // Spacing works like this: with the entity ahead at 100 in column 7 and this
                    // one moved to 85, 85 is above 80, so it is pulled back to 81. Whenever column
                    // 5 is not -500, it must hold a valid row index of cells.
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
                drawFrame(0, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][7] += 7;
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
                drawFrame(10, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4]++;
                    cells[entity][7] += 7;
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
                drawFrame(4, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            // Steps 3, 4 and 6 all end up here. After the step-6 move, column 7 is already past
            // the mark, so the next call sets step 5 again. Unless spacing holds it back, steps 5
            // and 6 keep alternating, adding 9 and then 10 to column 4.
            if(cells[entity][12] != 5)
            {
                if(cells[entity][7] >= LevelData.queueLines[levelIndex][5] - 3)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] += 9;
                        // This snaps the entity to 3 past the queue line. The spacing check can
                        // then pull it back and take back 7 of the 9 just added to column 4.
                        cells[entity][7] = LevelData.queueLines[levelIndex][5] + 3;
                        if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                        {
                            cells[entity][4] -= 7;
                            cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                        }
                    }
                    drawFrame(12, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] += 4;
                    cells[entity][7] += 6;
                    if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                    {
                        cells[entity][4]--;
                        cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                    }
                }
                drawFrame(4, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][12] = 6;
                cells[entity][4] += 10;
                cells[entity][7] += 3;
                if(cells[entity][5] != -500 && cells[entity][7] > cells[cells[entity][5]][7] - 20)
                {
                    cells[entity][4] -= 9;
                    cells[entity][7] = cells[cells[entity][5]][7] - 17 - 2;
                }
            }
            drawFrame(2, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            // This extra step comes after drawing, so the stored position is one ahead of the
            // drawn frame. While frozen it is skipped and control falls out of the method.
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][7]++;
                return;
            }
        } else
        if(cells[entity][0] == 2)
        {
            // The approach continues while column 4 is more than 15 past the queue line. With the
            // line at 100, it stops approaching at 115.
            if(cells[entity][4] - 30 > LevelData.queueLines[levelIndex][8] - 15)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][4] -= 7;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                }
                drawFrame(3, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][4] -= 11;
                    cells[entity][7]++;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                }
                drawFrame(13, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4] -= 9;
                    cells[entity][7] += 6;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                        cells[entity][7] -= 4;
                    }
                }
                drawFrame(6, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] != 5)
            {
                if(cells[entity][4] <= LevelData.queueLines[levelIndex][8] - 9)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] = LevelData.queueLines[levelIndex][8] - 14;
                        cells[entity][7] += 6;
                        if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                        {
                            cells[entity][4] = cells[cells[entity][5]][4] + 19;
                            cells[entity][7] -= 4;
                        }
                    }
                    drawFrame(11, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] -= 6;
                    cells[entity][7] += 4;
                    if(cells[entity][5] != -500 && cells[entity][4] <= cells[cells[entity][5]][4] + 20)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] + 19;
                        cells[entity][7]--;
                    }
                }
                drawFrame(6, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][12] = 6;
                cells[entity][7] += 6;
            }
            drawFrame(0, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][4]--;
                return;
            }
        } else
        if(cells[entity][0] == 3)
        {
            // The approach continues while column 7 is more than 15 past the queue line. With the
            // line at 100, it stops approaching at 115.
            if(cells[entity][7] - 30 > LevelData.queueLines[levelIndex][13] - 15)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][7] -= 7;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                }
                drawFrame(1, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][4]--;
                    cells[entity][7] -= 7;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                }
                drawFrame(9, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4] -= 3;
                    cells[entity][7] -= 6;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                    {
                        cells[entity][4]++;
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                    }
                }
                drawFrame(5, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] != 5)
            {
                if(cells[entity][7] <= LevelData.queueLines[levelIndex][13] - 6)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] -= 11;
                        cells[entity][7] = LevelData.queueLines[levelIndex][13] - 14;
                        if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                        {
                            cells[entity][4] += 10;
                            cells[entity][7] = cells[cells[entity][5]][7] + 19;
                        }
                    }
                    drawFrame(14, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] -= 4;
                    cells[entity][7] -= 6;
                    if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                    {
                        cells[entity][4]++;
                        cells[entity][7] = cells[cells[entity][5]][7] + 19;
                    }
                }
                drawFrame(5, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][12] = 6;
                cells[entity][4] -= 10;
                cells[entity][7]--;
                if(cells[entity][5] != -500 && cells[entity][7] <= cells[cells[entity][5]][7] + 20)
                {
                    cells[entity][4] += 6;
                    cells[entity][7] = cells[cells[entity][5]][7] + 19;
                }
            }
            drawFrame(3, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            if(screenState != 4120 && screenState != 4121)
            {
                cells[entity][7]--;
                return;
            }
        } else
        if(cells[entity][0] == 4)
        {
            // Direction 4 reads the queue line from column 0. It triggers the follow check at 21
            // rather than 20, but still places the entity 19 behind the one ahead.
            if(cells[entity][4] + 30 < LevelData.queueLines[levelIndex][0] + 2 + 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 1;
                    cells[entity][4] += 7;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                }
                drawFrame(2, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 0 || cells[entity][12] == 1)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 2;
                    cells[entity][4] += 7;
                    cells[entity][7] -= 3;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                        cells[entity][7]++;
                    }
                }
                drawFrame(15, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            if(cells[entity][12] == 2)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 3;
                    cells[entity][4] += 11;
                    cells[entity][7] -= 9;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                        cells[entity][7] += 5;
                    }
                }
                drawFrame(7, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                return;
            }
            // Only direction 4 tests step 5 first. Steps 3, 4 and 6 all fall through to the else
            // branch and check the queue line again.
            if(cells[entity][12] == 5)
            {
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 6;
                    cells[entity][7] -= 6;
                }
                drawFrame(1, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][4]++;
                    return;
                }
            } else
            {
                if(cells[entity][4] >= LevelData.queueLines[levelIndex][0] - 4)
                {
                    if(screenState != 4120 && screenState != 4121)
                    {
                        cells[entity][12] = 5;
                        cells[entity][4] = LevelData.queueLines[levelIndex][0] + 2 + 2;
                        cells[entity][7] -= 7;
                        if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                        {
                            cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                            cells[entity][7] += 6;
                        }
                    }
                    drawFrame(8, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
                    return;
                }
                if(screenState != 4120 && screenState != 4121)
                {
                    cells[entity][12] = 4;
                    cells[entity][4] += 6;
                    cells[entity][7] -= 4;
                    if(cells[entity][5] != -500 && cells[entity][4] >= cells[cells[entity][5]][4] - 17 - 4)
                    {
                        cells[entity][4] = cells[cells[entity][5]][4] - 17 - 2;
                        cells[entity][7]++;
                    }
                }
                drawFrame(7, cells[entity][2] - 1, cells[entity][4], cells[entity][7]);
            }
        }
    }

    // Once an entity reaches the target coordinate it either passes (snapped to the target, counter in
    // column 8 advanced) or is scored and switched to its finished state.
    public final void tryMoveEntity(int entity, int target, int unused1, int unused2, int unused3)
    {
        // Each reached test follows that direction's motion. Direction 1 uses >= on column 7, 2
        // uses <= on column 4, 3 uses <= on column 7 and 4 uses >= on column 4. An entity short of
        // the target is left unchanged.
        if(cells[entity][0] == 1 && cells[entity][7] >= target || cells[entity][0] == 2 && cells[entity][4] <= target
                || cells[entity][0] == 3 && cells[entity][7] <= target || cells[entity][0] == 4 && cells[entity][4] >= target)
        {
            // Because && binds tighter than ||, an entity passes in one of three cases. First, it
            // is in state 0 and this direction's bonus level is not a multiple of 3. Second, it is
            // in state 1 or 2, the level is not odd, and it is not held by blockMode 6. Third, the
            // entity ahead has the same state, that state is not 1, 4 or 6, and this entity is not
            // held. In the first case an entity passes even while held.
            if(cells[entity][6] == 0 && bonusLevels[cells[entity][0] - 1] % 3 != 0 || (cells[entity][6] == 1 || cells[entity][6] == 2)
                    && bonusLevels[cells[entity][0] - 1] % 2 != 1 && (blockMode != 6 || blockedEntity != entity) || cells[entity][5] != -500
                    && cells[cells[entity][5]][6] == cells[entity][6] && cells[entity][6] % 3 != 1 && cells[cells[entity][5]][6] != 6
                    && (blockMode != 6 || blockedEntity != entity))
            {
                // Directions 1 and 3 move along column 7, and 2 and 4 along column 4, so only that
                // coordinate snaps to the target.
                if(cells[entity][0] != 1 && cells[entity][0] != 3)
                    cells[entity][4] = target;
                else
                    cells[entity][7] = target;
                // In screen state 12292 the counter does not advance until comboCount2 reaches 8.
                if(screenState != 12292 || comboCount2 >= 8)
                    cells[entity][8] = cells[entity][8] + 1;
                // The counter drops to nine tenths by integer division, so 15 becomes 13. This
                // happens when the other slot of this direction's pair in cellHeads is filled and
                // the bonus level and state are 0 and 1, or 1 and 0.
                if((cells[entity][1] == 0 && cellHeads[(cells[entity][0] - 1) * 4 + 1] != -500
                        || cells[entity][1] == 1 && cellHeads[(cells[entity][0] - 1) * 4] != -500) && (bonusLevels[cells[entity][0] - 1] == 0
                        && cells[entity][6] == 1 || bonusLevels[cells[entity][0] - 1] == 1 && cells[entity][6] == 0))
                    cells[entity][8] = cells[entity][8] * 9 / 10;
                // This test runs after the scaling. Only a counter that equals exactly 200 at this
                // point goes back to 100, and any value that skips 200 is kept.
                if(cells[entity][8] == 200)
                {
                    cells[entity][8] = 100;
                    return;
                }
            } else
            {
                // States 0, 1 and 2 become 3, 4 and 5. scoreEntity runs before the change, so it
                // still sees the old state. Any other state that reaches here stays as it is.
                if(cells[entity][6] == 0)
                {
                    scoreEntity(entity);
                    cells[entity][6] = 3;
                    return;
                }
                if(cells[entity][6] == 1)
                {
                    scoreEntity(entity);
                    cells[entity][6] = 4;
                    return;
                }
                if(cells[entity][6] == 2)
                {
                    scoreEntity(entity);
                    cells[entity][6] = 5;
                }
            }
        }
    }
}
