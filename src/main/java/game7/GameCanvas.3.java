package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps game state in static fields and draws entities from the shared cells table.
 * Each lane is a doubly linked list threaded through cells by [5] and [9].
 */
public class GameCanvas extends Canvas {
    /**
     * Start x of each frame in tileSheet; 17 bounds give 16 frames.
     */
    public static final int[] FRAME_OFFSETS = new int[]{0, 12, 24, 41, 58, 73, 88, 103, 118, 131, 144, 157, 170, 186, 202, 218, 235};
    public static final int[] STEP_OFFSETS = new int[]{0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176};
    private static final int STEP_HEIGHT = 17;
    private static final int CELL_EMPTY = -1;
    private static final int CELL_NULL = -500;
    private static final int DASHBOARD_Y = 35;
    private static final int FLAG_BLINK = 0;
    private static final int BOX_MOVE = 1;
    private static final int ARROW_TURN = 5;
    private static final int MENU = 12292;
    private static final int LEVELS_LIVES = 12294;
    private static final int PAUSE = 4120;
    private static final int SUCCESSFUL = 4121;

    public static final int[] BAR_WIDTHS = new int[]{25, 31, 39, 46};
    public static final int[] BAR_HEIGHTS = new int[]{8, 8, 8, 8};
    public static final int[] DOT_OFFSETS_X = new int[]{8, 3, 0, 10};
    public static final int[] BAR_TOPS = new int[]{0, 2, 7, 0};
    public static final int[] DOT_WIDTHS = new int[]{2, 5, 8, 5};
    public static final int[] DELAY_TABLE = new int[]{0, 0, 3, 10};

    public static AudioPlayer audio;
    public Thread gameThread;
    public boolean running = false;

    public static Image boxSprite;
    public static Image digitImage;
    public static Image arrowSprite;
    public static Image tileSheet;
    public static Image hudSprite;

    public static int levelIndex;
    public static int mode;

    public static int screenWidth;
    public static int lifesLeft;
    public static int killCount;
    public static int screenHeight;
    public static int cursorIndex2;
    public static int animTick;
    public static int comboCount;
    public static int autoMode;
    public static int bonusActive;
    public static int bonusTimer;
    public static int comboCount2;

    public long randomSeed;

    // Head entity of each lane, CELL_NULL when the lane is empty
    public static int[] cellHeads = new int[16];
    // Entity table: [0] direction 1..4, [1] lane, [4] x, [5] next in lane, [6] state, [7] y, [9] previous in lane
    public static int[][] cells = new int[60][15];
    public static int beatCounter;
    public static int blockedEntity;
    public static int blockMode;
    public static int characterIndex;
    public static boolean canAward;
    public static int characterSlot;

    public static int screenState;

    /**
     * Advances one entity per call. States 3 and 5 run their turn step and relink the entity into
     * a new lane list once done. Other states choose the blocked entity's action and draw. States
     * 3..5 then check collisions against every other entity.
     */
    public final void updateEntity(int index) {
		if (cells[index][6] == 3) {
			updateEntity2(index);
			if (cells[index][12] > 5) {
				cells[index][12] = 0;
				// Unlinking uses the old direction and lane to find the list, so it must run
				// before those fields change below. Run afterwards, it would edit the wrong list.
				if (cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] == index) {
					if (cells[index][5] != CELL_NULL) {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = cells[index][5];
						cells[cells[index][5]][9] = CELL_EMPTY;
					} else {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = CELL_NULL;
					}
				} else if (cells[index][5] == CELL_NULL) {
					cells[(cells[index][9])][5] = CELL_NULL;
				} else {
					cells[(cells[index][5])][9] = cells[index][9];
					cells[(cells[index][9])][5] = cells[index][5];
				}
				// State 3 steps the direction down by one with wraparound: 1→4, 2→1, 3→2, 4→3.
				if (cells[index][0] == 1) {
					cells[index][0] = 4;
				} else if (cells[index][0] == 2) {
					cells[index][0] = 1;
				} else if (cells[index][0] == 3) {
					cells[index][0] = 2;
				} else if (cells[index][0] == 4) {
					cells[index][0] = 3;
				}
				// Some levels force the new lane to 0 or 1 for certain new directions. Every other
				// level and direction pair keeps the old lane, which the list index below then
				// mirrors.
				if (levelIndex == 1 && cells[index][0] == 4) {
					cells[index][1] = 1;
				} else if (levelIndex == 1 && cells[index][0] == 3) {
					cells[index][1] = 0;
				} else if (levelIndex == 2 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 2 && cells[index][0] == 1) {
					cells[index][1] = 1;
				} else if (levelIndex == 3 && cells[index][0] == 4) {
					cells[index][1] = 0;
				} else if (levelIndex == 3 && cells[index][0] == 1) {
					cells[index][1] = 1;
				} else if (levelIndex == 5 && cells[index][0] == 1) {
					cells[index][1] = 0;
				} else if (levelIndex == 5 && cells[index][0] == 3) {
					cells[index][1] = 0;
				} else if (levelIndex == 6 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 6 && cells[index][0] == 4) {
					cells[index][1] = 0;
				} else if (levelIndex == 7 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 7 && cells[index][0] == 4) {
					cells[index][1] = 0;
				} else if (levelIndex == 8 && cells[index][0] == 2) {
					cells[index][1] = 0;
				} else if (levelIndex == 8 && cells[index][0] == 4) {
					cells[index][1] = 0;
				}
				// State 6 leaves the 3..5 range, so the collision pass at the end of this method
				// skips the entity. Clearing [13] lets it take part in the combo check again.
				cells[index][6] = 6;
				cells[index][13] = 0;
				if (cells[index][0] == 1 || cells[index][0] == 3) {
					// After the turn, the entity is pushed onto the head of list 11 - (dir-1)*4 -
					// lane for directions 1 and 3, or 19 - (dir-1)*4 - lane for 2 and 4. That is
					// the opposite direction's list with the lane mirrored: direction 1 lane 0
					// gives 11, which is direction 3 lane 3.
					cells[index][5] = cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				} else if (cells[index][0] == 2 || cells[index][0] == 4) {
					cells[index][5] = cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				}
				if (cells[index][5] != CELL_NULL) {
					cells[(cells[index][5])][9] = index;
				}
				// Two sentinels are kept apart: CELL_NULL ends the next chain, and CELL_EMPTY
				// marks that a head has no previous entry.
				cells[index][9] = CELL_EMPTY;
			}
		} else if (cells[index][6] == 5) {
			animateEntity(index);
			// This turn completes once [12] passes 2, against 5 for state 3.
			if (cells[index][12] > 2) {
				cells[index][12] = 0;
				if (cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] == index) {
					if (cells[index][5] != CELL_NULL) {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = cells[index][5];
						cells[cells[index][5]][9] = CELL_EMPTY;
					} else {
						cellHeads[(cells[index][0] - 1) * 4 + cells[index][1]] = CELL_NULL;
					}
				} else if (cells[index][5] == CELL_NULL) {
					cells[(cells[index][9])][5] = CELL_NULL;
				} else {
					cells[(cells[index][5])][9] = cells[index][9];
					cells[(cells[index][9])][5] = cells[index][5];
				}
				// State 5 steps the direction the other way: 1→2, 2→3, 3→4, 4→1.
				if (cells[index][0] == 1) {
					cells[index][0] = 2;
				} else if (cells[index][0] == 2) {
					cells[index][0] = 3;
				} else if (cells[index][0] == 3) {
					cells[index][0] = 4;
				} else if (cells[index][0] == 4) {
					cells[index][0] = 1;
				}
				cells[index][6] = 6;
				cells[index][13] = 0;
				if (cells[index][0] == 1 || cells[index][0] == 3) {
					cells[index][5] = cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[11 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				} else if (cells[index][0] == 2 || cells[index][0] == 4) {
					cells[index][5] = cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]];
					cellHeads[19 - (cells[index][0] - 1) * 4 - cells[index][1]] = index;
				}
				if (cells[index][5] != CELL_NULL) {
					cells[(cells[index][5])][9] = index;
				}
				cells[index][9] = CELL_EMPTY;
			}
		} else {
            // An action is chosen only while blockMode is still FLAG_BLINK. Beats with no branch,
            // and canAward beats 9..15 outside the character cases, leave it at FLAG_BLINK, so the
            // choice is tried again on a later call.
            if (blockedEntity == index && blockMode == FLAG_BLINK) {
                if (screenState == LEVELS_LIVES) {
                    blockMode = BOX_MOVE;
                } else if (beatCounter == 3 || beatCounter == 4 || beatCounter == 5) {
                    blockMode = BOX_MOVE;
                } else if (beatCounter == 6) {
                    if (canAward) {
                        blockMode = getRandomNumber(2, 5);
                        // Results below 5 are folded into BOX_MOVE, so every low draw becomes the
                        // same action.
                        if (blockMode < 5) {
                            blockMode = BOX_MOVE;
                        }
                    } else {
                        blockMode = ARROW_TURN;
                    }
                } else if (beatCounter == 7) {
                    blockMode = getRandomNumber(1, 2);
                    // A result of 1 is already BOX_MOVE; 2 is remapped to 6.
                    if (blockMode == 2) {
                        blockMode = 6;
                    }
                } else if (beatCounter == 8) {
                    blockMode = getRandomNumber(4, 6);
                    if (blockMode < 5) {
                        blockMode = BOX_MOVE;
                    }
                } else if (beatCounter == 9 || beatCounter == 10 || beatCounter == 11) {
                    if (!canAward) {
                        blockMode = getRandomNumber(2, 6);
                        if (blockMode < 5) {
                            blockMode = BOX_MOVE;
                        }
                    }
                    if (canAward && beatCounter == 9 && characterIndex == 3) {
                        if (characterSlot == 0) {
                            blockMode = getRandomNumber(2, 6);
                            if (blockMode < 5) {
                                blockMode = BOX_MOVE;
                            }
                        }
                        if (characterSlot == 1) {
                            blockMode = getRandomNumber(5, 6);
                        }
                    }
                } else if (beatCounter == 12 || beatCounter == 13 || beatCounter == 14 || beatCounter == 15) {
                    if (!canAward) {
                        blockMode = getRandomNumber(3, 6);
                        if (blockMode < 5) {
                            blockMode = BOX_MOVE;
                        }
                    }
                    if (canAward) {
                        if (beatCounter == 12 && characterIndex == 4) {
                            if (characterSlot == 0) {
                                blockMode = getRandomNumber(5, 6);
                            }
                            if (characterSlot == 1) {
                                blockMode = getRandomNumber(2, 6);
                                if (blockMode < 5) {
                                    blockMode = BOX_MOVE;
                                }
                            }
                        }
                        if (beatCounter == 15 && characterIndex == 5) {
                            if (characterSlot == 0) {
                                blockMode = getRandomNumber(5, 6);
                            }
                            if (characterSlot == 1) {
                                blockMode = getRandomNumber(2, 6);
                                if (blockMode < 5) {
                                    blockMode = BOX_MOVE;
                                }
                            }
                            if (characterSlot == 2) {
                                blockMode = getRandomNumber(5, 6);
                            }
                        }
                    }
                }
            }
            // This test is not limited to the blocked entity. While blockMode is 6, any entity
            // within 15 px of the edge it is heading toward triggers it, and it repeats on every
            // call while that holds.
            if (blockMode == 6 && (
                    (cells[index][0] == 1 && cells[index][7] < 15) || (cells[index][0] == 2 && cells[index][4] > (screenWidth - 15))
                            || (cells[index][0] == 3 && cells[index][7] > (screenHeight - 15)) || (cells[index][0] == 4 && cells[index][4] < 15))
                    && screenState != PAUSE) {
                requestState(13);
                bonusActive = 1;
                bonusTimer = 15;
            }
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                if (screenState != MENU) {
                    // -17 is one sprite height, so an entity partly above the top edge is still
                    // drawn.
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= screenHeight)) {
                        drawEntity(index);
                    }
                } else if (mode == 1 && comboCount2 >= 0 && comboCount2 != 20) {
                    // In MENU for these mode and comboCount2 values, the lower bound keeps sprites
                    // above the dashboard. With screenHeight 320, y must be at most 320 - 35 - 20
                    // - 17 = 248.
                    if (((cells[index][7]) >= -17) && ((cells[index][7])
                            <= (screenHeight - DASHBOARD_Y - 20 - 17))) {
                        drawEntity(index);
                    }
                } else if (mode == 2 && comboCount2 >= 0 && comboCount2 <= 5 || comboCount2 == 100
                        || comboCount2 == 101 || comboCount2 >= 50 && comboCount2 <= 60) {
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= (screenHeight - DASHBOARD_Y
                            - 20 - 17))) {
                        drawEntity(index);
                    }
                } else if (mode == 3 && comboCount2 >= 0 && comboCount2 <= 7 || comboCount2 == 32) {
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= (screenHeight - DASHBOARD_Y
                            - 20 - 17))) {
                        drawEntity(index);
                    }
                } else {
                    if (((cells[index][7]) >= -17) && ((cells[index][7]) <= screenHeight)) {
                        drawEntity(index);
                    }
                }
            } else {
                // Horizontal movers are culled by x only and get no dashboard bound in MENU.
                if (((cells[index][4]) >= -17) && ((cells[index][4]) <= screenWidth)) {
                    drawEntity(index);
                }
            }
            // The bubble is drawn for entities that are not blocked, are in a state above 2, and
            // have passed the lane limit for their direction. Mode 5 with comboCount2 31 is
            // excluded.
            if (blockedEntity != index && cells[index][6] > 2 && ((cells[index][0] == 1
                    && cells[index][7] >= LevelData.laneLimits[levelIndex][9])
                    || (cells[index][0] == 2
                    && (cells[index][4] + 17) <= LevelData.laneLimits[levelIndex][12])
                    || (cells[index][0] == 3
                    && (cells[index][7] + 17) <= LevelData.laneLimits[levelIndex][1])
                    || (cells[index][0] == 4
                    && cells[index][4] >= LevelData.laneLimits[levelIndex][4]))) {
                if (mode != 5 || comboCount2 != 31) {
                    drawEntityBubble(index);
                }
            }
        }
        // Collision and combo handling runs only for states 3..5, and only against other entities
        // in states 3..5 among the first cursorIndex2 slots.
        if (cells[index][6] > 2 && cells[index][6] < 6) {
            for (int i = 0; i < cursorIndex2; i++) {
                if (screenState != PAUSE && screenState != SUCCESSFUL
                        && cells[i][6] > 2 && cells[i][6] < 6 && i != index) {
                    checkCollision(index, i);
                    // updateCombo runs only while both entities have [13] at 0. Once a pair sets
                    // it, later pairs in this loop skip the combo call for this entity.
                    if (cells[index][13] == 0 && ((cells[index][0] == 1
                            && cells[index][7] <= LevelData.laneLimits[levelIndex][1] - 14 + 17)
                            || (cells[index][0] == 2
                            && cells[index][4] >= LevelData.laneLimits[levelIndex][4] + 1 - 17)
                            || (cells[index][0] == 3
                            && cells[index][7] >= LevelData.laneLimits[levelIndex][9] + 1 - 17)
                            || (cells[index][0] == 4
                            && cells[index][4] <= LevelData.laneLimits[levelIndex][12] - 14
                            + 17)) && cells[i][13] == 0
                            && screenState != MENU) {
                        updateCombo(index, i);
                        if (cells[index][13] > 0) {
                            requestState(14);
                        }
                    }
                }
            }
            if (cells[index][13] > 0 && screenState != PAUSE) {
                // autoMode moves from 0 to 1; any other value is kept.
                if (autoMode == 0) {
                    autoMode = 1;
                }
                drawCell(index);
            }
            // [8] is reset to CELL_EMPTY on every pass through this block.
            cells[index][8] = CELL_EMPTY;
        }
    }

    public final void drawFrame(int frame, int row, int x, int y) {
        // Frame n is FRAME_OFFSETS[n+1] - FRAME_OFFSETS[n] wide, so n may be at most 15. Frame 2
        // starts at x 24 and is 41 - 24 = 17 px wide. Rows are STEP_HEIGHT apart, so row r starts
        // at y 17*r.
        int width = FRAME_OFFSETS[frame + 1] - FRAME_OFFSETS[frame];
        drawClippedImage(tileSheet, FRAME_OFFSETS[frame], row * STEP_HEIGHT, width, STEP_HEIGHT, x, y);
    }

    public final void drawEntity(int index) {
        if (blockedEntity == index && blockMode == BOX_MOVE) {
            // Switches between two 15x22 frames every 5 ticks.
            if (animTick % 10 < 5) {
                drawClippedImage(digitImage, 15, 0, 15, 22, cells[index][4] - 2 + 0, cells[index][7] - 3);
            } else {
                drawClippedImage(digitImage, 0, 0, 15, 22, cells[index][4] - 3 + 0, cells[index][7] - 1 - 3);
            }
            // comboCount works as a latch: requestState(3) fires on the first tick the entity is
            // within the margins, and not again while comboCount stays 1.
            if (comboCount == 0 && screenState != PAUSE && (cells[index][0] == 1
                    && cells[index][7] > -10 || cells[index][0] == 2 && cells[index][4] < screenWidth - 3
                    || cells[index][0] == 3 && cells[index][7] < screenHeight - 3 || cells[index][0] == 4
                    && cells[index][4] > -10)) {
                requestState(3);
                comboCount = 1;
            }
        } else if (blockedEntity == index && blockMode == ARROW_TURN) {
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                // animTick % 4 / 2 is 0 for ticks 0 and 1 and 1 for ticks 2 and 3, so the frame
                // flips every two ticks. dir / 3 * 24 gives column 0 for direction 1 and 24 for
                // direction 3.
                if (animTick % 4 / 2 == 0) {
                    drawClippedImage(arrowSprite, 0 + cells[index][0] / 3 * 12 * 2, 0, 12, 18,
                            cells[index][4] - 1, cells[index][7]);
                } else {
                    drawClippedImage(arrowSprite, 12 + cells[index][0] / 3 * 12 * 2, 0, 12, 18,
                            cells[index][4] - 1, cells[index][7]);
                }
            } else {
                if (animTick % 4 / 2 == 0) {
                    // dir / 4 * 36 gives column 0 for direction 2 and 36 for direction 4.
                    drawClippedImage(arrowSprite, 0 + cells[index][0] / 4 * 18 * 2, 18, 18, 12,
                            cells[index][4], cells[index][7] - 1);
                } else {
                    drawClippedImage(arrowSprite, 18 + cells[index][0] / 4 * 18 * 2, 18, 18, 12,
                            cells[index][4], cells[index][7] - 1);
                }
            }
            if (comboCount == 0 && screenState != PAUSE && (cells[index][0] == 1
                    && cells[index][7] > -10 || cells[index][0] == 2 && cells[index][4] < screenWidth - 3
                    || cells[index][0] == 3 && cells[index][7] < screenHeight - 3 || cells[index][0] == 4
                    && cells[index][4] > -10)) {
                requestState(26);
                comboCount = 1;
            }
        } else if (blockedEntity == index && blockMode == 6) {
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                if (animTick % 2 == 0) {
                    drawClippedImage(boxSprite, 0 + cells[index][0] / 3 * 13 * 2, 0, 13, 15,
                            cells[index][4] - 1, cells[index][7] - 1);
                } else {
                    drawClippedImage(boxSprite, 13 + cells[index][0] / 3 * 13 * 2, 0, 13, 15,
                            cells[index][4] - 1, cells[index][7] - 1);
                }
            } else {
                if (animTick % 2 == 0) {
                    // dir / 3 * 15 gives column 0 for direction 2 and 15 for direction 4. The two
                    // frames differ only by source row, 20 or 33.
                    drawClippedImage(boxSprite, 0 + cells[index][0] / 3 * 15, 20, 20, 13,
                            cells[index][4] - 1, cells[index][7] - 1);
                } else {
                    drawClippedImage(boxSprite, 0 + cells[index][0] / 3 * 15, 33, 20, 13,
                            cells[index][4] - 1, cells[index][7] - 1);
                }
            }
        } else if (blockedEntity == index && animTick < 4) {
            if (cells[index][0] == 1 || cells[index][0] == 3) {
                if (animTick == 1) {
                    drawClippedImage(hudSprite, 30, 67, 20, 21, cells[index][4]
                            - 3, cells[index][7] - 1);
                } else if (animTick == 2) {
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 8, cells[index][7]
                            + 7 - 6);
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 1, cells[index][7]
                            + 7 - 6);
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 8, cells[index][7]
                            + 7);
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 5 - 1, cells[index][7]
                            + 7);
                } else {
                    drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 1, cells[index][7] + 3);
                }
            } else if (animTick == 1) {
                drawClippedImage(hudSprite, 30, 88, 20, 21, cells[index][4] - 1,
                        cells[index][7] - 3);
            } else if (animTick == 2) {
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 8, cells[index][7] + 5 - 6);
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 1, cells[index][7] + 5 - 6);
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 8, cells[index][7] + 5);
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 7 - 1, cells[index][7] + 5);
            } else {
                drawClippedImage(hudSprite, 30, 88, 9, 9, cells[index][4] + 3, cells[index][7] + 1);
            }
        } else if (cells[index][0] == 1) {
            // Frame per direction: 1→0, 3→1, 4→2, 2→3. The row is [2]-1, so [2] must be at least
            // 1.
            drawFrame(0, cells[index][2] - 1, cells[index][4], cells[index][7]);
            // In states 0 and 2, a yellow dot pulses on a 3-tick cycle: 2x2 on tick 0, 4x4 on tick
            // 1, nothing on tick 2.
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 6, cells[index][7] + 10, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 6, cells[index][7] + 10, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 1, cells[index][7] + 10, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] - 1, cells[index][7] + 10, 4, 4, packRgb(255, 255, 0));
            }
        } else if (cells[index][0] == 2) {
            drawFrame(3, cells[index][2] - 1, cells[index][4], cells[index][7]);
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 1, cells[index][7] + 6, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] - 1, cells[index][7] + 6, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 1, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] - 1, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
        } else if (cells[index][0] == 3) {
            drawFrame(1, cells[index][2] - 1, cells[index][4], cells[index][7]);
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 1, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] - 1, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 6, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 6, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
        } else if (cells[index][0] == 4) {
            drawFrame(2, cells[index][2] - 1, cells[index][4], cells[index][7]);
            if (animTick % 3 == 0 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 10, cells[index][7] + 1, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 0) {
                fillRect(cells[index][4] + 10, cells[index][7] - 1, 4, 4, packRgb(255, 255, 0));
            }
            if (animTick % 3 == 0 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 10, cells[index][7] + 6, 2, 2, packRgb(255, 255, 0));
            } else if (animTick % 3 == 1 && cells[index][6] == 2) {
                fillRect(cells[index][4] + 10, cells[index][7] + 6, 4, 4, packRgb(255, 255, 0));
            }
        }
    }

}
