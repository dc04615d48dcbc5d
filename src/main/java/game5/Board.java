/*
 * Runs a 7-column by 8-row sliding-tile puzzle. Each tick it reads key bits, animates a whole row
 * or column shifting one cell with wraparound, finds runs of equal pieces, then flashes and
 * removes them. Pieces then fall, the top row is refilled, and a progress bar is moved that ends
 * the round once full. Cell state lives in static arrays indexed [column][row], while match, clear
 * and obstacle sets are per-row bytes with bit (2 << column) for each cell. A move flows
 * handleInput → slideLine → checkMatches → flashClear → applyGravity/spawnBlocks, repeating until
 * the board settles. startGame must run before tick or paint because it creates every sprite and
 * deals the board.
 */
package game5;

import javax.microedition.lcdui.Graphics;

public final class Board {

    /**
     * Consulted in tick: while its running flag is set the board only advances the highlight
     * sprite.
     */
    private GameLoop game;

    /**
     * Frame indices laid out three per piece type (type t at 3t, 3t+1, 3t+2); paint draws A
     * normally, and B then C for a tile wrapping across a board edge during a shift.
     */
    private static final byte frameOffsetA[] = {0, 3, 6, 9, 12, 15};
    private static final byte frameOffsetB[] = {1, 4, 7, 10, 13, 16};
    private static final byte frameOffsetC[] = {2, 5, 8, 11, 14, 17};

    /**
     * Indexed [column][row]; set whenever a cell must be drawn again, and cleared by paint as it
     * draws a piece or an obstacle in that cell.
     */
    public static boolean dirtyCells[][] = new boolean[7][8];
    /**
     * When set, the next tick marks all 56 cells dirty and skips its cursor-area marking.
     */
    public static boolean redrawAll;

    /**
     * Piece type per cell, [column][row], with -1 for empty; types 6 and 7 reuse the frames of
     * types 3 and 5 under another palette.
     */
    private static byte cellTypes[][]      = new byte[7][8];
    /**
     * Holds the dealt board between startGame and the stage-2 intro, which feeds it back in from
     * the top.
     */
    private static byte savedCellTypes[][]  = new byte[7][8];
    /**
     * Pixel offsets applied while a line shifts, stepped by 9 per slideLine call and reset to 0
     * when the shift ends or bounces.
     */
    private static byte cellOffsetX[][]  = new byte[7][8];
    private static byte cellOffsetY[][]  = new byte[7][8];
    private static int cellTimes[][] = new int[7][8];
    /**
     * Second frame argument for the B and C frames during a shift; counts up from 0 and stops at
     * 3.
     */
    private static byte animStep;
    // per row: bit (2 << column) is set where a fixed obstacle sits
    private static byte columnOccupancy[] = new byte[8];

    /**
     * One sprite per obstacle entry of the level; entries outside the board leave a null slot.
     */
    private static Cursor fallingSprites[];
    /**
     * Single sprite reused for every cell: paint sets its frame and palette before each draw.
     */
    private static Cursor tileSprite;
    private static Cursor highlightSprite;
    private static int fallingCount;

    /**
     * Number of piece types dealt (0 to pieceKinds - 1); must be nonzero, since startGame divides
     * by it.
     */
    public static byte pieceKinds;
    /**
     * Shortest run of equal pieces that checkMatches scores; the dealing check in isValidPiece
     * separately avoids runs of three.
     */
    public static byte minMatchLength;
    /**
     * Pixel position of the top-left cell; startGame right-aligns the board.
     */
    public static int boardX;
    public static int boardY;

    /**
     * Counts shifts started; endGame divides the score by it.
     */
    private static int pieceCount;
    private static int scoreX;
    private static int scoreY;
    private static int timerX;
    private static int timerY;
    /**
     * Selected row, 0 to 7; cursorColumn below ranges 0 to 6.
     */
    private static byte cursorRow;
    private static byte cursorColumn;
    /**
     * True: the cursor selects a row, bits 0x10/0x20 move it and bits 4/2 shift that row; false:
     * the cursor selects a column and the roles swap.
     */
    private static boolean verticalMode;
    /**
     * True while a shift animation runs; slideLine clears it when the shift completes or bounces.
     */
    private static boolean dropping;
    /**
     * Shift direction: true moves pieces toward index 0, with the piece at index 0 wrapping to the
     * far end.
     */
    private static boolean moveNegative;
    /**
     * True when the line being shifted is a row, false when it is a column.
     */
    private static boolean slidingMode;

    /**
     * Ticks to wait before the first slideLine step, one per direction; moveDelay counts down from
     * one of these.
     */
    private static byte  delayRight = 4;
    private static byte  delayLeft = 5;
    private static byte  delayUp = 4;
    private static byte  delayDown = 5;
    private static byte  moveDelay;

    /**
     * Per-row bitmask of cells to flash and remove; after checkMatches finds a match it refers to
     * the very same array as matchMask.
     */
    public static byte  clearMask[] = new byte[8];
    public static byte  matchMask[] = new byte[8];
    public static boolean matchFound;
    /**
     * Ticks of flashing so far; flashClear removes the flagged pieces when it reaches 8.
     */
    private static byte  flashTimer;
    /**
     * Set after a clear or a refill; while set, tick keeps running gravity and refill steps.
     */
    private static boolean clearPending;
    /**
     * True if the last applyGravity call moved any piece; tick only looks for cascade matches once
     * it is false.
     */
    private static boolean shifted;
    private static int gravityDelay;

    /**
     * Milliseconds without a match before timeBonus starts being added to barValue once per
     * second.
     */
    public static int idleTimeout;
    public static byte timeBonus;
    public static byte dropBonus;
    public static byte baseScore;
    public static byte bonusPerExtra;

    public static int barMax;
    public static int initialBar;
    public static int barValue;
    private static int lastTickTime;
    private static boolean timerRunning;
    private static int timerBase;
    /**
     * Cascade step: a match scores (chainLevel + 1) times its base, chainLevel rises once per
     * matching checkMatches call, and handleInput resets it when the board is idle.
     */
    private static int chainLevel = 0;
    /**
     * Weighted count of each type on the board, typeWeight per piece; isValidPiece compares it
     * with typeLimit.
     */
    private static int typeCounts[] = new int[8];
    private static int typeLimit;
    private static int typeWeight;

    private static Cursor scoreSprite;
    public static Cursor timerSprite;
    private static Cursor progressSprite;

    private static byte shiftPhase;
    /**
     * Stage machine stepped by advanceStage: 1 then 2 fills the board, 3 lets handleInput run and
     * -1 is idle; endGame sets 10, which moves to 11 once the clear flash is over.
     */
    private static byte stage;
    /**
     * Progress of the stage-2 fill: fillColumn counts 0 to 6 within a pass and currentRow counts
     * passes, one per saved row.
     */
    private static byte currentRow;
    public static boolean gameOver;
    private static byte fillColumn;

    /**
     * Counts endGame calls; the first does the scoring, the 16th sets gameOver.
     */
    private static int overTicks = 0;
    /**
     * Set by endGame; from then on tick runs no gravity or refill steps.
     */
    private static boolean ended;

    public Board(GameLoop game) {
        this.game = game;
    }

    /**
     * Advances the board one frame: input, shift steps, the clear flash, gravity and refill, the
     * idle timer, the end check, then dirty marking around the cursor.
     */
    public final void tick() {
        highlightSprite.update();

        // While the game object is running or the round has finished, only the highlight sprite
        // keeps animating.
        if ((game.running) || (GameLoop.finished)) return;
        scoreSprite.update();
        timerSprite.update();
        if (stage != -1) advanceStage();
        // handleInput runs only while inputEnabled is false; starting any move sets it true, and
        // onSpriteEnd sets it back when that move's cursor sprite finishes.
        if (!GameLoop.inputEnabled) handleInput();

        if (matchFound == false) {
            // Each shift step waits until moveDelay has counted down; after the first step
            // moveDelay stays at or below zero, so later steps run every tick. Example: delayRight
            // 4 gives the first step on the fourth tick.
            if (dropping && --moveDelay <= 0) slideLine();
        } else {
            flashClear();
            // A flashing match stops the idle timer and restarts its idle period from now.
            timerRunning = false;
            lastTickTime = (int)System.currentTimeMillis();
        }

        // Gravity begins once gravityDelay reaches 12; flashClear sets it to 8, so falling starts
        // four ticks after the pieces vanish, then runs every tick as the counter keeps rising.
        if (clearPending && ++gravityDelay >= 12 && !ended) {
            applyGravity();
            // Matches are checked only when nothing fell, and the top row is refilled only with no
            // match; spawnBlocks sets clearPending again if it placed pieces, so the cycle repeats
            // until the board is full and matchless.
            if (!shifted) {
                checkMatches();
                if (matchFound == false) {
                    spawnBlocks();
                    shifted = true;
                }
            }
        }

        if (!dropping) {
            int now;
            // After idleTimeout ms, timerBase is set 1000 ms back so the first timeBonus is added
            // on this same tick, then one more each second; barValue is kept at 0 or above.
            if ((now = (int)System.currentTimeMillis()) > lastTickTime + idleTimeout && !timerRunning) {
                timerRunning = true;
                timerBase = now - 1000;
            }
            if (timerRunning && now - timerBase >= 1000) {
                barValue += timeBonus;
                timerBase = now;
                if (barValue < 0) barValue = 0;
            }
        }

        // The end check runs only while a gravity cycle is pending before the end or once endGame
        // has started (overTicks > 0), and only while shiftPhase is 0; endGame then runs on every
        // such tick until overTicks reaches 16.
        if (!((clearPending && !ended) || overTicks > 0) || shiftPhase != 0) {
        } else {
            if (barValue >= barMax) {
                barValue = barMax;
                endGame();
            }
            if (barValue <= 0) barValue = 0;
        }

        // A finished end sequence marks the round finished, so later ticks return early and paint
        // stops after the background.
        if (gameOver || (matchFound == false && gameOver != false)) {
            GameLoop.inputEnabled = false;
            GameLoop.finished = true;
        }


        // A full redraw marks every cell and skips the cursor-area marking below.
        if (redrawAll) {
            redrawAll = false;
            for (int col = 0; col < 7; col++) {
                boolean[] row = dirtyCells[col];
                for (int r = 0; r < 8; r++) row[r] = true;
            }
            return;
        }

        // While a row shifts toward index 0, column 0 of the row above is redrawn too; the
        // bottom-row cells at and beside the cursor column are redrawn every tick.
        if (moveNegative && slidingMode && cursorRow > 0) {
            dirtyCells[0][cursorRow - 1] = true;
        }
        dirtyCells[cursorColumn][7] = true;
        if (cursorColumn < 6) dirtyCells[cursorColumn + 1][7] = true;
        if (cursorColumn > 0) dirtyCells[cursorColumn - 1][7] = true;
    }

    /**
     * Steps the stage machine once per tick; stage 1 only waits a tick before filling begins.
     */
    private static void advanceStage() {
        switch (stage) {
        // Waits for the board-wide clear flash started by endGame; no case handles 11, so the
        // machine then does nothing.
        case 10:
            if (matchFound == false) stage = 11;
            break;
        case 1:
            stage = 2;
            break;
        case 2:
            // Gravity runs on each fill tick, so pieces already fed in fall a row before the next
            // one is placed.
            applyGravity();
            // Row 0 is redrawn on every fill tick because the new piece is placed there.
            int col = 7;
            while (--col >= 0) {
                dirtyCells[col][0] = true;
            }
            // feed the saved board in from the top, one cell per tick
            cellTypes[fillColumn][0] = savedCellTypes[fillColumn][7 - currentRow];
            // Seven columns times eight passes reach stage 3 after 56 fill ticks; pass 0 feeds
            // saved row 7 and the last pass saved row 0.
            fillColumn++;
            if (fillColumn >= 7) {
                fillColumn = 0;
                currentRow++;
                if (currentRow >= 8) {
                    stage = 3;
                    GameScreen.nowMillis();
                }
            }
            break;
        case 3:
            // Clearing inputEnabled lets handleInput run from the next tick.
            stage = -1;
            GameLoop.inputEnabled = false;
            break;
        default:
            break;
        }
    }

    /**
     * Draws obstacle sprites, frame images and cell backgrounds, then, unless finished, every
     * piece with its shift and cursor palettes, the clear highlight, the progress bar, obstacle
     * cells again and the two cursor sprites.
     */
    public static final void paint(Graphics g) {
        g.setClip(0, 0, GameLoop.viewWidth, GameLoop.viewHeight);

        int i = fallingCount;
        while (--i >= 0) {
            Cursor s;
            if ((s = fallingSprites[i]) == null) continue;
            s.update();
            s.draw(0, 0);
        }

        int curX = boardX;
        int curY = boardY;
        g.setColor(0x733B26);
        // Fills the strip above the board, from boardX over a width of 240 pixels.
        g.fillRect(curX, 0, 240, curY);

        // In MIDP Graphics anchor 20 is TOP|LEFT and 40 is BOTTOM|RIGHT, pinning the images to the
        // origin and to the point (240, 320).
        g.drawImage(GameLoop.topImage, 0, 0, 20);
        g.drawImage(GameLoop.bottomImage, 240, 320, 40);

        // Every cell rectangle is filled with the current colour first, so empty cells show
        // background.
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < 8; r++) {
                g.fillRect(curX, curY, 27, 27);
                curY += 27;
            }
            curX += 27;
            curY = boardY;
        }

        if (GameLoop.finished) return;

        curX = boardX;
        curY = boardY;
        // Pieces are drawn row by row with their shift offsets applied; empty cells draw nothing.
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 7; c++) {
                byte type = cellTypes[c][r];
                int drawX = curX + cellOffsetX[c][r];
                int drawY = curY + cellOffsetY[c][r];
                if (type != -1) {
                    if (type < 6) {
                        tileSprite.palette = 0;
                        tileSprite.setFrame(frameOffsetA[type], 0);
                    } else if (type == 6) {
                        tileSprite.palette = 2;
                        tileSprite.setFrame(frameOffsetA[3], 0);
                        type = 3;
                    } else if (type == 7) {
                        tileSprite.palette = 2;
                        tileSprite.setFrame(frameOffsetA[5], 0);
                        type = 5;
                    }
                    // During a shift the moving line takes the next palette (0 to 1, 2 to 3). The
                    // tile at the edge it leaves is drawn again one board width (189) or height
                    // (216) away and then drawn with frame C. Example: a row moving left with cell
                    // 0 at offset -9 draws at boardX - 9 and again at boardX + 180, inside column
                    // 6.
                    if (dropping) {
                        if (slidingMode) {
                            if (r == cursorRow) {
                                if (tileSprite.palette == 0) tileSprite.palette = 1;
                                else tileSprite.palette = 3;
                                if (c == 0 && moveNegative) {
                                    tileSprite.setFrame(frameOffsetB[type], animStep);
                                    tileSprite.draw(drawX + 189, drawY);
                                    tileSprite.setFrame(frameOffsetC[type], animStep);
                                }
                                if (c == 6 && moveNegative == false) {
                                    tileSprite.setFrame(frameOffsetB[type], animStep);
                                    tileSprite.draw(drawX - 189, drawY);
                                    tileSprite.setFrame(frameOffsetC[type], animStep);
                                }
                            }
                        } else if (c == cursorColumn) {
                            if (tileSprite.palette == 0) tileSprite.palette = 1;
                            else tileSprite.palette = 3;
                            if (r == 0 && moveNegative) {
                                tileSprite.setFrame(frameOffsetB[type], animStep);
                                tileSprite.draw(drawX, drawY + 216);
                                tileSprite.setFrame(frameOffsetC[type], animStep);
                            }
                            if (r == 7 && moveNegative == false) {
                                tileSprite.setFrame(frameOffsetB[type], animStep);
                                tileSprite.draw(drawX, drawY - 216);
                                tileSprite.setFrame(frameOffsetC[type], animStep);
                            }
                        }

                    }
                    // The selected line (a row in verticalMode, otherwise a column) is drawn with
                    // palette 1 or 3; a line already bumped during a shift keeps its value.
                    if ((verticalMode && r == cursorRow) || (!verticalMode && c == cursorColumn)) {
                        if (tileSprite.palette < 2) tileSprite.palette = 1;
                        else tileSprite.palette = 3;
                    }
                    tileSprite.draw(drawX, drawY);
                    // Only cells holding a piece have their dirty flag cleared here.
                    dirtyCells[c][r] = false;
                }
                // While the highlight animation is in state 0, its sprite is drawn centred on
                // every cell flagged in clearMask (13 is half of a 27-pixel cell).
                if (highlightSprite.state == 0) {
                    if ((clearMask[r] & 2 << c) != 0) highlightSprite.draw(drawX + 13, drawY + 13);
                }
                curX += 27;
            }
            curX = boardX;
            curY += 27;
        }

        // Scales barValue to 199 pixels: barValue 30 of barMax 120 gives 199 * 30 / 120 = 49.
        int barWidth = 199 * barValue / barMax;
        if (barValue == barMax) barWidth = 199;
        progressSprite.draw(MainCanvas.screenWidth >> 1, 6);
        int gr = 168;
        int bl = 194;
        // Eight one-pixel lines form the bar, each with green lowered by 15 and blue by 10 from
        // the line above.
        for (int bi = 0; bi < 8; bi++) {
            g.setColor(255, gr, bl);
            g.drawLine(20, 10 + bi, 20 + barWidth, 10 + bi);
            gr -= 15;
            bl -= 10;
        }

        // Obstacle cells are refilled with the background colour and their sprites drawn on top.
        // An obstacle whose animation state is not 0 and that sits off the side columns and the
        // top row marks its neighbours dirty, with the lower three only above the bottom row, so
        // those cells are drawn again.
        int fi = fallingCount;
        while (--fi >= 0) {
            Cursor s = fallingSprites[fi];
            int avoid = 0x733B26;
            g.setColor(avoid);
            byte bx = GameLoop.stepsB[MainCanvas.maxLines][fi];
            byte by = GameLoop.stepsC[MainCanvas.maxLines][fi];
            if (bx >= 7 || by >= 8) continue;
            g.fillRect(boardX + bx * 27, boardY + by * 27, 27, 27);
            dirtyCells[bx][by] = false;
            s.update();
            s.draw(0, 0);
            if (s.state != 0 && bx > 0 && bx < 6 && by > 0) {
                dirtyCells[bx][by - 1] = true;
                dirtyCells[bx + 1][by - 1] = true;
                dirtyCells[bx + 1][by] = true;
                dirtyCells[bx - 1][by] = true;
                dirtyCells[bx - 1][by - 1] = true;
                if (by + 1 < 8) {
                    dirtyCells[bx][by + 1] = true;
                    dirtyCells[bx + 1][by + 1] = true;
                    dirtyCells[bx - 1][by + 1] = true;
                }
            }
        }

        scoreSprite.draw(scoreX - 8, scoreY);
        timerSprite.draw(timerX, timerY);
    }

    /**
     * Builds a round: sprites, cursor positions, counters, obstacles and a freshly dealt board,
     * which is then moved into savedCellTypes for the stage-2 intro.
     */
    public static final void startGame() {
        tileSprite = GameLoop.createSprite(GameLoop.headerByte01);
        scoreSprite = GameLoop.createSprite(GameLoop.headerByte02);
        timerSprite = GameLoop.createSprite(GameLoop.headerByte03);
        progressSprite = GameLoop.createSprite(GameLoop.headerByte04);
        highlightSprite = GameLoop.createSprite(GameLoop.headerByte05);
        highlightSprite.refresh();
        // 189 is seven cells of 27 pixels, so the board touches the right screen edge.
        boardX = MainCanvas.screenWidth - 189 - 0;
        boardY = 47;

        cursorRow = 4;
        scoreX = boardX + 0;
        // The row cursor sprite sits at the board's left edge level with cursorRow; the column
        // cursor sprite sits centred under cursorColumn, 32 pixels below the 216-pixel-high board.
        scoreY = boardY + cursorRow * 27;
        scoreSprite.setAnimation(0);

        cursorColumn = 3;
        timerX = boardX + cursorColumn * 27 + 13;
        timerY = boardY + 216 + 32;
        timerSprite.speed = 1;
        timerSprite.setAnimation(3);
        verticalMode = true;

        GameLoop.inputEnabled = true;
        dropping = false;
        matchFound = false;
        clearPending = false;
        gameOver = false;
        moveDelay = 0;
        barValue = initialBar;
        chainLevel = 0;

        // Each piece adds 1785, so a full 56-cell board sums to 99960, just under 100000. With 6
        // kinds the limit is 16666, first reached when 10 pieces of one type are on the board (10
        // * 1785 = 17850).
        typeLimit = 100000 / pieceKinds;
        typeWeight = 1785;

        for (int t = 0; t < pieceKinds; t++) typeCounts[t] = 0;
        for (int c = 0; c < 8; c++) columnOccupancy[c] = 0;

        // Obstacle positions come from per-level tables indexed by MainCanvas.maxLines: stepsB
        // gives the column and stepsC the row.
        fallingCount = GameLoop.stepsA[MainCanvas.maxLines].length;
        fallingSprites = new Cursor[fallingCount];

        for (int i = 0; i < fallingCount; i++) {
            byte fx = GameLoop.stepsB[MainCanvas.maxLines][i];
            byte fy = GameLoop.stepsC[MainCanvas.maxLines][i];
            // Out-of-board entries get no sprite and no obstacle bit.
            if (fx >= 7 || fy >= 8) continue;
            columnOccupancy[fy] |= 2 << fx;
            cellTimes[fx][fy] = -1;
            fallingSprites[i] = GameLoop.createSprite(GameLoop.headerByte29);
            fallingSprites[i].setAnimation(0);
            fallingSprites[i].x = boardX + fx * 27;
            fallingSprites[i].y = boardY + fy * 27;
        }

        // Deals bottom-up and right-to-left, so the cells isValidPiece compares with (to the right
        // and below) are already filled; obstacle cells stay empty in both arrays.
        int now = (int)System.currentTimeMillis();
        for (int r = 7; r >= 0; r--) {
            for (int c = 6; c >= 0; c--) {
                dirtyCells[c][r] = false;
                if ((columnOccupancy[r] & 2 << c) != 0) {
                    cellTypes[c][r] = -1;
                    savedCellTypes[c][r] = -1;
                } else {
                    cellTimes[c][r] = now;
                    byte type;
                    // Draws again until the type passes isValidPiece; each attempt also rolls the
                    // overuse check.
                    while (!isValidPiece(type = (byte)GameScreen.randomInRange(0, pieceKinds - 1), c, r)) {}
                    cellTypes[c][r] = type;
                    cellOffsetX[c][r] = 0;
                    cellOffsetY[c][r] = 0;
                    typeCounts[type] += typeWeight;
                }
            }
        }

        fillColumn = 0;
        // Empties the live board so the intro can feed the dealt pieces in from the top.
        for (int r = 7; r >= 0; r--) {
            for (int c = 6; c >= 0; c--) {
                savedCellTypes[c][r] = cellTypes[c][r];
                cellTypes[c][r] = -1;
            }
        }

        shiftPhase = 0;
        GameLoop.mapWidth = GameLoop.viewWidth >> 1;
        GameLoop.mapHeight = GameLoop.viewHeight >> 1;
        lastTickTime = (int)System.currentTimeMillis();
        // Stage 1 starts the intro on the next tick; inputEnabled stays true, keeping handleInput
        // off, until stage 3.
        stage = 1;
        currentRow = 0;
        GameLoop.panelSprite = GameLoop.createSprite(GameLoop.headerByte22);

        Cursor.commit();
        gameOver = false;
        ended = false;
        overTicks = 0;
        pieceCount = 0;
    }

    /**
     * Releases the images of the obstacle, timer, tile, panel and progress sprites, then commits;
     * the null checks allow a call before startGame has created them.
     */
    public static final void release() {
        if (fallingSprites != null) {
            for (int i = 0; i < fallingSprites.length; i++) {
                if (fallingSprites[i] != null) Cursor.release(fallingSprites[i].imageId);
            }
        }
        if (timerSprite != null) Cursor.release(timerSprite.imageId);
        if (tileSprite != null) Cursor.release(tileSprite.imageId);
        if (GameLoop.panelSprite != null) Cursor.release(GameLoop.panelSprite.imageId);
        if (progressSprite != null) Cursor.release(progressSprite.imageId);
        Cursor.commit();
    }

    /**
     * Reads GameLoop.keyState bits: 0x10 and 0x20 decrease or increase cursorRow in verticalMode
     * or otherwise start a column shift toward row 0 or row 7. Bits 4 and 2 likewise move
     * cursorColumn or start a row shift toward column 0 or 6, and bit 8 switches between row and
     * column selection.
     */
    private void handleInput() {
        // While a match is flashing or pieces are still falling, the cursor may move but no shift
        // may start.
        if ((matchFound == true) || (clearPending == true)) {
        	
        	if( (GameLoop.keyState & 0x10) != 0 && verticalMode ) {
                if (cursorRow > 0) {
                    markRow(cursorRow);
                    markRow(cursorRow - 1);
                    cursorRow--;
                    scoreSprite.setAnimation(4);
                    // A cursor step drops every pending key bit and keeps input off until the
                    // cursor sprite's animation ends.
                    GameLoop.keyState = 0;
                    GameLoop.inputEnabled = true;
                }
                GameLoop.keyState &= 0xffffffef;
            }

            if( (GameLoop.keyState & 0x20) != 0 && verticalMode ) {
                if (cursorRow < 7) {
                	
                    markRow(cursorRow);
                    markRow(cursorRow + 1);
                    cursorRow++;
                    scoreSprite.setAnimation(5);
                    GameLoop.keyState = 0;
                    GameLoop.inputEnabled = true;
                }
            }

            if((GameLoop.keyState & 4) != 0 && !verticalMode ) {
                if (cursorColumn > 0) {
                	
                    markColumn(cursorColumn);
                    markColumn(cursorColumn - 1);
                    cursorColumn--;
                    timerSprite.speed = 1;
                    timerSprite.setAnimation(4);
                    GameLoop.keyState = 0;
                    GameLoop.inputEnabled = true;
                }
            }

            if((GameLoop.keyState & 2) != 0 && !verticalMode) {
                if (cursorColumn < 6) {
                	
                    markColumn(cursorColumn);
                    markColumn(cursorColumn + 1);
                    cursorColumn++;
                    timerSprite.speed = 3;
                    timerSprite.setAnimation(4);
                    GameLoop.keyState = 0;
                    GameLoop.inputEnabled = true;
                }
            }
        }
        // Shifts start only on an idle board; reaching here also ends any cascade, so chainLevel
        // restarts at 0.
        if (!((matchFound == true) || (dropping == true) || (clearPending == true))) {
            chainLevel = 0;

            if ((GameLoop.keyState & 0x10) != 0 ) {
                if (verticalMode) {
                    if (cursorRow > 0) {
                        markRow(cursorRow);
                        markRow(cursorRow - 1);
                        cursorRow--;
                        scoreSprite.setAnimation(4);
                        GameLoop.keyState = 0;
                        GameLoop.inputEnabled = true;
                    }
                } else {
                    // Starting a shift moves barValue by dropBonus (not below 0), counts it in
                    // pieceCount and loads moveDelay with that direction's wait before slideLine's
                    // first step.
                    dropping = true;
                    moveNegative = true;
                    slidingMode = false;
                    barValue += dropBonus;
                    if (barValue < 0) barValue = 0;
                    timerSprite.setAnimation(1);
                    GameLoop.inputEnabled = true;
                    moveDelay = delayUp;
                    animStep = 0;
                    pieceCount++;
                }
                // This mask clears only bit 0x10, keeping other pending bits.
                GameLoop.keyState &= 0xffffffef;
            }

            if ((GameLoop.keyState & 0x20) != 0) {
                if (verticalMode) {
                    if (cursorRow < 7) {
                        markRow(cursorRow);
                        markRow(cursorRow + 1);
                        cursorRow++;
                        scoreSprite.setAnimation(5);
                        GameLoop.keyState = 0;
                        GameLoop.inputEnabled = true;
                    }
                } else {
                    dropping = true;
                    moveNegative = false;
                    slidingMode = false;
                    barValue += dropBonus;
                    if (barValue < 0) barValue = 0;
                    timerSprite.setAnimation(2);
                    GameLoop.inputEnabled = true;
                    moveDelay = delayDown;
                    animStep = 0;
                    pieceCount++;
                }
                GameLoop.keyState &= 0xffffffdf;
            }

            if ((GameLoop.keyState & 4) != 0) {
                if (!verticalMode) {
                    if (cursorColumn > 0) {
                        markColumn(cursorColumn);
                        markColumn(cursorColumn - 1);
                        cursorColumn--;
                        timerSprite.speed = 1;
                        timerSprite.setAnimation(4);
                        GameLoop.keyState = 0;
                        GameLoop.inputEnabled = true;
                    }
                } else {
                    dropping = true;
                    moveNegative = true;
                    slidingMode = true;
                    barValue += dropBonus;
                    if (barValue < 0) barValue = 0;
                    scoreSprite.setAnimation(2);
                    GameLoop.inputEnabled = true;
                    moveDelay = delayLeft;
                    animStep = 0;
                    pieceCount++;
                }
                GameLoop.keyState &= 0xfffffffb;
            }
            if ((GameLoop.keyState & 2) != 0 ) {
                if (!verticalMode) {
                    if (cursorColumn < 6 ) {
                        markColumn(cursorColumn);
                        markColumn(cursorColumn + 1);
                        cursorColumn++;
                        timerSprite.speed = 3;
                        timerSprite.setAnimation(4);
                        GameLoop.keyState = 0;
                        GameLoop.inputEnabled = true;
                    }

                } else {
                    dropping = true;
                    moveNegative = false;
                    slidingMode = true;
                    barValue += dropBonus;
                    if (barValue < 0) barValue = 0;
                    scoreSprite.setAnimation(1);
                    GameLoop.inputEnabled = true;
                    moveDelay = delayRight;
                    animStep = 0;
                    pieceCount++;
                }
                GameLoop.keyState &= 0xfffffffd;
            }
        }

        // Switching selection works only if no move began in this call (inputEnabled still false);
        // the old row and column are marked so their palette is redrawn.
        if ((GameLoop.keyState & 8) != 0 && !GameLoop.inputEnabled){
            markColumn(cursorColumn);
            markRow(cursorRow);
            verticalMode = !verticalMode;
            GameLoop.keyState &= 0xfffffff7;

            if (verticalMode) {
                scoreSprite.setAnimation(0);
                timerSprite.setAnimation(3);
            } else {
                scoreSprite.setAnimation(3);
                timerSprite.setAnimation(0);
            }
        }
    }

    private static void slideLine() {
        int i;

        if (slidingMode) {
            boolean occupied = false;
            i = 6;
            while (i >= 0) {
                int mask = 2 << i;
                // Any obstacle in the row blocks the shift and starts animation 1 on the obstacle
                // sprites whose y is this row's pixel row.
                if ((columnOccupancy[cursorRow] & mask) != 0) {
                    // A blocked row takes back, once on its first call, the count its shift added.
                    if (!occupied && cellOffsetX[0][cursorRow] == 0) pieceCount--;
                    occupied = true;
                    int si = fallingCount;
                    while (--si >= 0) {
                        if (fallingSprites[si] == null || fallingSprites[si].y != (cursorRow * 27 + boardY)) continue;
                        fallingSprites[si].setAnimation(1);
                    }
                }
                i--;
            }

            // All cells of the line share one offset, so column 0's value before this step stands
            // for the whole row.
            byte offset = cellOffsetX[0][cursorRow];
            i = 6;
            while (i >= 0) {
                cellOffsetX[i][cursorRow] += moveNegative ? -9 : 9;
                dirtyCells[i][cursorRow] = true;
                i--;
            }

            if (++animStep > 3) animStep = 3;

            // a blocked line bounces back after one step instead of completing the shift
            if (occupied && (offset == -9 || offset == 9)) offset = moveNegative ? (byte) -27 : (byte) 27;

            // Moving toward index 0, cell i takes cell i + 1 and cell 6 takes the old cell 0; a
            // blocked row only has its offsets reset.
            if (offset == -27) {
                byte saved = cellTypes[0][cursorRow];
                for (i = 0; i < 6; i++) {
                    cellOffsetX[i][cursorRow] = 0;
                    if (occupied == false) cellTypes[i][cursorRow] = cellTypes[i + 1][cursorRow];
                }
                cellOffsetX[6][cursorRow] = 0;
                if (occupied == false) {
                    cellTypes[6][cursorRow] = saved;
                    checkMatches();
                }
                dropping = false;
            }

            // Moving toward index 6, cell i takes cell i - 1 and cell 0 takes the old cell 6.
            if (offset == 27) {
                byte saved = cellTypes[6][cursorRow];
                for (i = 6; i > 0; i--) {
                    cellOffsetX[i][cursorRow] = 0;
                    if (occupied == false) cellTypes[i][cursorRow] = cellTypes[i - 1][cursorRow];
                }
                cellOffsetX[0][cursorRow] = 0;
                if (occupied == false) {
                    cellTypes[0][cursorRow] = saved;
                    checkMatches();
                }
                dropping = false;
            }
            return;
        }

        // Column shifts repeat the row steps on cellOffsetY over rows 0 to 7, matching obstacle
        // sprites by their x.
        boolean occupied = false;
        i = 7;
        while (i >= 0) {
            int mask = 2 << cursorColumn;
            if ((columnOccupancy[i] & mask) != 0) {
                occupied = true;
                int si = fallingCount;
                while (--si >= 0) {
                    if (fallingSprites[si] == null || fallingSprites[si].x != (cursorColumn * 27 + boardX)) continue;
                    fallingSprites[si].setAnimation(1);
                }
            }
            i--;
        }

        byte offset = cellOffsetY[cursorColumn][0];
        i = 7;
        while (i >= 0) {
            cellOffsetY[cursorColumn][i] += moveNegative ? -9 : 9;
            dirtyCells[cursorColumn][i] = true;
            i--;
        }

        if (++animStep > 3) animStep = 3;

        if (occupied && (offset == -9 || offset == 9)) offset = moveNegative ? (byte) -27 : (byte) 27;

        // Moving toward row 0, row i takes row i + 1 and row 7 takes the old row 0: a column
        // reading A to H top to bottom becomes B to H, then A.
        if (offset == -27) {
            byte saved = cellTypes[cursorColumn][0];
            for (i = 0; i < 7; i++) {
                cellOffsetY[cursorColumn][i] = 0;
                if (occupied == false) cellTypes[cursorColumn][i] = cellTypes[cursorColumn][i + 1];
            }
            cellOffsetY[cursorColumn][7] = 0;
            if (occupied == false) {
                cellTypes[cursorColumn][7] = saved;
                checkMatches();
            }
            dropping = false;
        }

        if (offset == 27) {
            byte saved = cellTypes[cursorColumn][7];
            for (i = 7; i > 0; i--) {
                cellOffsetY[cursorColumn][i] = 0;
                if (occupied == false) cellTypes[cursorColumn][i] = cellTypes[cursorColumn][i - 1];
            }
            cellOffsetY[cursorColumn][0] = 0;
            if (occupied == false) {
                cellTypes[cursorColumn][0] = saved;
                checkMatches();
            }
            dropping = false;
        }
    }

    /**
     * Rebuilds matchMask from scratch and scores each row and column holding a run of at least
     * minMatchLength equal non-empty pieces. Each scoring line spawns one floating number and adds
     * its points to GameLoop.score and to barValue, capped at barMax.
     */
    private static void checkMatches() {
        matchFound = false;
        int i = 7;
        while (i >= 0) {
            matchMask[i] = 0;
            i--;
        }

        // Rows are scanned from column 6 toward 0; count is the length of the run ending at column
        // j, which spans columns j to j + count - 1.
        i = 7;
        while (i >= 0) {
            byte prevType = cellTypes[6][i];
            byte count = 1;
            int lastScore = 0;
            int cx = 0;
            int j = 5;
            while (j >= 0) {
                byte cur;
                if ((cur = cellTypes[j][i]) == prevType && cur != -1) {
                    count++;
                } else {
                    prevType = cur;
                    count = 1;
                }
                if (count >= minMatchLength) {
                    int k = j;
                    while (k < j + count) {
                        matchMask[i] |= 2 << k;
                        k++;
                    }
                    matchFound = true;
                    flashTimer = 0;
                    // A longer run keeps overwriting lastScore, so each line scores only its last
                    // qualifying run at its final length. Example: with minMatchLength 3, a run of
                    // 4 sets baseScore at count 3, then baseScore + bonusPerExtra at count 4.
                    lastScore = baseScore + (count - minMatchLength) * bonusPerExtra;
                    // Horizontal centre of the run: columns 2 to 4 give boardX + 54 + 40.
                    cx = boardX + j * 27 + (count * 27 >> 1);
                }
                j--;
            }
            if (lastScore > 0) {
                // Cascade multiplier: with chainLevel 1, one match earlier in this chain, the
                // points double.
                int dmg = lastScore * (chainLevel + 1);
                GameScreen.spawnDamageNumber(cx, boardY + 13 + i * 27, dmg);
                barValue += dmg;
                GameLoop.score += dmg;
                if (barValue > barMax) barValue = barMax;
            }
            i--;
        }

        i = 6;
        while (i >= 0) {
            byte prevType = cellTypes[i][7];
            byte count = 1;
            int lastScore = 0;
            int cy = 0;
            // Columns are scanned from row 7 upward, the run at row j covering rows j to j + count
            // - 1.
            int j = 6;
            while (j >= 0) {
                byte cur;
                if ((cur = cellTypes[i][j]) == prevType && cur != -1) {
                    count++;
                } else {
                    prevType = cur;
                    count = 1;
                }
                if (count >= minMatchLength) {
                    int k = j;
                    while (k < j + count) {
                        matchMask[k] |= 2 << i;
                        k++;
                    }
                    matchFound = true;
                    lastScore = baseScore + (count - minMatchLength) * bonusPerExtra;
                    cy = boardY + j * 27 + (count * 27 >> 1);
                }
                j--;
            }
            if (lastScore > 0) {
                int dmg = lastScore * (chainLevel + 1);
                GameScreen.spawnDamageNumber(boardX + i * 27 + 13, cy, dmg);
                barValue += dmg;
                GameLoop.score += dmg;
                if (barValue > barMax) barValue = barMax;
            }
            // Reference assignment: after any match clearMask and matchMask are one array, so
            // clearing either clears both.
            if (matchFound) clearMask = matchMask;
            i--;
        }

        // chainLevel rises once per call that finds a match, however many lines scored.
        if (matchFound) {
            chainLevel++;
            highlightSprite.setAnimation(0);
            flashTimer = 0;
        }
    }

    /**
     * Runs each tick while matchFound is set: keeps flagged cells dirty so the highlight is
     * redrawn, and on the eighth call empties them.
     */
    private static void flashClear() {
        int i = 7;
        while (i >= 0) {
            int j = 6;
            while (j >= 0) {
                if ((clearMask[i] & 2 << j) != 0) dirtyCells[j][i] = true;
                j--;
            }
            i--;
        }

        if (++flashTimer == 8) {
            i = 7;
            while (i >= 0) {
                int j = 6;
                while (j >= 0) {
                    byte b;
                    // Removing a piece lowers its type's weighted count; each removed cell spawns
                    // 16 particles (four rounds of four calls) unless gameOver is set.
                    if (((clearMask[i] & 2 << j) != 0) && (b = cellTypes[j][i]) >= 0) {
                        typeCounts[b] -= typeWeight;
                        cellTypes[j][i] = -1;
                        if (!gameOver) {
                            int px = boardX + j * 27 + 13;
                            int py = boardY + i * 27 + 13;
                            int burst = 0;
                            while (burst < 4) {
                                GameScreen.spawnParticle((byte)1, px, py, 0, 6, -6, 0, 8, 16, false);
                                GameScreen.spawnParticle((byte)1, px, py, 0, 6, 0, 6, 8, 16, false);
                                GameScreen.spawnParticle((byte)1, px, py, -6, 0, -6, 0, 8, 16, false);
                                GameScreen.spawnParticle((byte)1, px, py, -6, 0, 0, 6, 8, 16, false);
                                burst++;
                            }
                        }
                    }
                    // gravityDelay 8 leaves four ticks before tick's threshold of 12 starts
                    // gravity.
                    clearPending = true;
                    matchFound = false;
                    gravityDelay = 8;
                    if (ended) gravityDelay = 0;
                    j--;
                }
                i--;
            }

            // Empties clearMask, and matchMask too while the two share one array.
            i = 7;
            while (i >= 0) {
                clearMask[i] = 0;
                i--;
            }
            matchFound = false;
        }
    }

    /**
     * Moves pieces down at most one row per call: rows are scanned from 6 upward, so a piece moved
     * into row r + 1 is not visited again in the same call. With nothing moved, clearPending is
     * cleared, ending tick's cycle unless spawnBlocks refills.
     */
    private static void applyGravity() {
        shifted = false;
        int r = 6;
        while (r >= 0) {
            int c = 6;
            while (c >= 0) {
                // a piece falls into an empty cell below; an obstacle cell is skipped if the cell beyond it is empty
                if (cellTypes[c][r + 1] == -1 && cellTypes[c][r] != -1 &&
                    (((columnOccupancy[r + 1] & 2 << c) != 0 && r + 2 < 8 && cellTypes[c][r + 2] == -1) ||
                     ((columnOccupancy[r + 1] & 2 << c) == 0))) {
                    // A piece passing an obstacle is written into the obstacle cell itself; a
                    // later call can move it on into the empty cell below.
                    shifted = true;
                    cellTypes[c][r + 1] = cellTypes[c][r];
                    cellTypes[c][r] = -1;
                    dirtyCells[c][r] = true;
                    dirtyCells[c][r + 1] = true;
                }
                c--;
            }
            r--;
        }
        if (!shifted) clearPending = false;
    }

    /**
     * Puts one random piece in row 0 of each column whose top cell is empty; gravity carries it
     * down on later ticks.
     */
    private static void spawnBlocks() {
        int i = 6;
        while (i >= 0) {
            if (cellTypes[i][0] == -1) {
                // emptySlot ends as the lowest empty row, and isValidPiece tests the new type
                // against the two cells below it and to its right.
                int emptySlot = 0;
                int j = 0;
                while (j < 8) {
                    if (cellTypes[i][j] == -1) emptySlot = j;
                    j++;
                }
                byte type;
                while (!isValidPiece(type = (byte)GameScreen.randomInRange(0, pieceKinds - 1), i, emptySlot)) {}
                clearPending = true;
                cellTypes[i][0] = type;
                typeCounts[type] += typeWeight;
            }
            i--;
        }
    }

    /**
     * Returns false when the type is overused, unless a roll below 10 from randomInRange(0, 99)
     * lets it through, or when it would match the two cells right of or below (col, row). Columns
     * 5 and 6 skip the right check and rows 6 and 7 the lower one, and both callers retry until
     * true.
     */
    private static boolean isValidPiece(byte piece, int col, int row) {
        int roll = GameScreen.randomInRange(0, 99);
        // overused types are rejected most of the time
        if (typeCounts[piece] >= typeLimit && roll >= 10) return false;
        boolean horizontalOk = true;
        boolean verticalOk = true;
        if (col < 5 && piece == cellTypes[col + 1][row] && piece == cellTypes[col + 2][row]) horizontalOk = false;
        if (row < 6 && piece == cellTypes[col][row + 1] && piece == cellTypes[col][row + 2]) verticalOk = false;
        if (verticalOk && horizontalOk) return true;
        return false;
    }

    /**
     * Handles a finished sprite animation: the row and column cursor sprites return to animation 0
     * and clear inputEnabled so handleInput runs again, the highlight's end wipes clearMask, and
     * obstacle sprites go back to animation 0.
     */
    public static final void onSpriteEnd(Cursor s) {
        if (s == scoreSprite) {
            scoreSprite.setAnimation(0);
            scoreSprite.update();
            GameLoop.inputEnabled = false;
            return;
        }
        if (s == timerSprite) {
            // Moves toward column 6 set speed 3; once the cursor is at column 6 the speed returns
            // to 1.
            if (cursorColumn == 6) timerSprite.speed = 1;
            timerSprite.refresh();
            timerSprite.setAnimation(0);
            timerSprite.update();
            GameLoop.inputEnabled = false;
            return;
        }
        if (s == highlightSprite) {
            int i = 7;
            while (i >= 0) {
                clearMask[i] = 0;
                i--;
            }
            return;
        }
        if (s.type == GameLoop.headerByte29) s.setAnimation(0);
    }

    /**
     * The first call computes the final score, stores it if it beats the level's entry, enters
     * stage 10 and flags every cell with matchFound so flashClear removes the whole board. Each
     * call adds to overTicks, and the sixteenth sets gameOver.
     */
    public static final void endGame() {
        barValue = barMax;
        if (overTicks == 0) {
            GameScreen.nowMillis();
            GameLoop.hasBonus = false;
            // Example: score 500 over 20 shifts gives 500 * 43 / 20 + 1 = 1076; a score of 0 stays
            // 0.
            if (GameLoop.score > 0) GameLoop.score = GameLoop.score * 43 / pieceCount + 1;
            // A higher score replaces scores2[1][maxLines], sets hasBonus and recomputes the
            // total.
            if (GameLoop.score > GameScreen.scores2[1][MainCanvas.maxLines]) {
                GameLoop.hasBonus = true;
                GameScreen.scores2[1][MainCanvas.maxLines] = GameLoop.score;
                GameScreen.recomputeTotalScore();
            }
            ended = true;
            currentRow = 0;
            stage = 10;
            highlightSprite.setAnimation(0);
            flashTimer = 0;
            clearPending = false;
            int i = 7;
            while (i >= 0) {
                int j = 6;
                while (j >= 0) {
                    // Bits 2 << 0 to 2 << 6 cover all seven columns of each row.
                    clearMask[i] |= 2 << j;
                    matchFound = true;
                    j--;
                }
                i--;
            }
        }
        if (++overTicks >= 16) {
            gameOver = true;
            if (GameLoop.gameMode == 1) GameScreen.barFont.setAnimation(1);
        }
    }

    /**
     * Marks all seven cells of the row.
     */
    private static void markRow(int row) {
        // Called for both the old and new cursor row, so the palette change is drawn on each.
        int i = 7;
        while (--i >= 0) {
            dirtyCells[i][row] = true;
        }
    }

    /**
     * Marks all eight cells of the column.
     */
    private static void markColumn(int col) {
        // Called for both the old and new cursor column, so the palette change is drawn on each.
        int i = 8;
        while (--i >= 0) {
            dirtyCells[col][i] = true;
        }
    }
}
