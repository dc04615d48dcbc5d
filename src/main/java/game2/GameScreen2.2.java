package game2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Entity, gate slot, pickup and actor logic of the game screen.
public final class GameScreen2 implements SpriteRegions, Tickable {
    private BombermanCanvas state = null;
    private boolean dirty2 = false;
    private String[] texts;
    private String[] labels;
    private int[] coords = new int[2];
    private boolean enabled = false;
    private int localPlayer = 0;
    private boolean started = false;
    private boolean stopped = false;
    private boolean hidden = false;
    private static long gControllerQueue;
    public static int canvasHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int offsetX;
    public static int offsetY;
    private static int cachedW;
    private Random random = new Random();
    private Image[] sprites;
    private static int tileSize = 0;
    private static int flagB = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private static short[][] tileFlags = (short[][]) null;
    private static byte[][] pelletMap = (byte[][]) null;
    private static int mapWidth;
    private static int mapHeight;
    private static int gCameraX;
    private static int gCameraY;
    /**
     * Direction order is 0 right, 1 up, 2 left, 3 down, so even indices are horizontal.
     */
    private final int[][] directions = new int[][] { {1, 0}, {0, -1}, { -1, 0}, {0, 1} };
    private static short[] gPathPoints = new short[32];
    private static int[][] eventTable = new int[64][6];
    private static int[][] gEntityQueue = new int[16][20];
    /**
     * Each slot is {x, y, state, entity index}, with state 0 empty, 1 armed and 2 live.
     * consumeEffect compares the slot index with the actor index.
     */
    private int[][] gateSlots = new int[4][4];
    public int[][] gEffects = new int[32][5];
    private static int[][] actors;
    private static int[] actorKeys;
    private static boolean cheatEnabled;
    public int[][] buildings = new int[8][6];
    public static int hitRangeX;
    private static int gameMode;
    private static int bonus;
    private static byte[] header;
    private boolean autoMove = false;
    private int defaultSlot = 0;
    private int countdown = 0;
    private byte[] scratchBytes = new byte[32];
    private Image[] cursorImages = null;
    private SpriteAnimation[] actorSprites = null;

    private void clearEffects() {
        for (int i = 0; i < this.gateSlots.length; i++) {
            for (int j = 0; j < this.gateSlots[i].length; j++) {
                this.gateSlots[i][j] = 0;
            }
        } 
    }

    private boolean hasEffect(int x, int y) {
        // True when any slot on the tile is armed or live.
        boolean result = false;
        for (int i = 0; i < this.gateSlots.length; i++) {
            if (this.gateSlots[i][0] == x && this.gateSlots[i][1] == y) {
                if (this.gateSlots[i][2] != 0) {
                    result = true;
                }
            }
        } 
        return result;
    }

    private boolean removeEffect(int x, int y) {
        return consumeEffect(-1, x, y);
    }

    private boolean consumeEffect(int keepIndex, int x, int y) {
        boolean consumed = false;
        for (int i = 0; i < this.gateSlots.length; i++) {
            if (this.gateSlots[i][0] != x || this.gateSlots[i][1] != y) {
                // A slot moves from state 1 to state 2 only when its index equals keepIndex and
                // the tile given is elsewhere. removeEffect passes -1, so it never promotes a
                // slot.
                if (this.gateSlots[i][2] == 1 && i == keepIndex) {
                    this.gateSlots[i][2] = 2;
                }
                continue;
            }
            // State 1 slots on the tile are left alone. A state 2 slot is cleared and zeroes the
            // fuse entity[8] of the entity it points to.
            if (this.gateSlots[i][2] == 1) {
                continue;
            }
            if (this.gateSlots[i][2] == 2) {
                gEntityQueue[this.gateSlots[i][3]][8] = 0;
                for (int j2 = 0; j2 < this.gateSlots[i].length; j2++) {
                    this.gateSlots[i][j2] = 0;
                }
                consumed = true;
            }
        } 
        return consumed;
    }

    private boolean updateEntities() {
        boolean result = false;
        for (int k = 0; k < 16; k++) {
            int[] entity = gEntityQueue[k];
            int t = entity[0];
            if (t == 0) {
                continue;
            }
            // Type 11 is handled as type 8 and stored back as 8.
            if (t == 11) {
                t = 8;
            }
            // break tick skips the fuse countdown below, while the plain break of types 6, 7 and 8
            // falls through to it, so only placed and sliding bombs burn their fuse.
            tick: {
                switch (t) {
                    case 3: {
                        int n = --entity[8];
                        if (n >= 0) {
                            int total = entity[10];
                            int elapsed = total - n;
                            // height of the throw arc
                            int height = total * elapsed - elapsed * elapsed;
                            int x = entity[4] * tileWidth + tileWidth / 2;
                            int y = entity[5] * tileHeight + tileHeight / 2;
                            // Moves from the launch point in entity[6..7], where n equals total,
                            // to the target tile center, reached as n hits 0.
                            int x2 = x + (entity[6] - x) * n / total;
                            int y2 = y + (entity[7] - y) * n / total;
                            entity[2] = x2;
                            // The parabola peaks halfway through the flight. Total 8 and elapsed 4
                            // give 32 - 16 = 16, drawn 64 pixels above the ground path.
                            entity[3] = y2 - height * 4;
                            break tick;
                        }
                        // On landing the saved fuse in entity[11] is restored and the throw
                        // becomes a placed bomb.
                        entity[8] = entity[11];
                        t = 8;
                        break tick;
                    }
                    case 6:
                    case 7: {
                        int dir = entity[12];
                        int x = entity[4];
                        int y = entity[5];
                        int x2 = entity[2];
                        int y2 = entity[3];
                        int x3;
                        int stopX = x3 = x2 + 18 * this.directions[dir][0];
                        int y3;
                        int stopY = y3 = y2 + 18 * this.directions[dir][1];
                        int n = x * tileWidth + tileWidth / 2;
                        int n2 = y * tileHeight + tileHeight / 2;
                        // Sliding stops when the current tile holds anything besides the bomb bit,
                        // or the next tile is not empty.
                        if ((tileFlags[x][y] & 0xFFFFDFFF) != 0 || tileFlags[x + this.directions[dir][0]][y + this.directions[dir][1]] != 0) {
                            t = 7;
                        }
                        if (t == 7) {
                            if (isEven(dir)) {
                                // The sign test catches the center lying between this position and
                                // the next 18-pixel step. Only the axis of travel is clamped, so
                                // the bomb becomes type 8 only if the other axis is already
                                // centered.
                                if (x2 == n || (x2 - n) * (x3 - n) < 0) {
                                    stopX = n;
                                }
                            } else if (y2 == n2 || (y2 - n2) * (y3 - n2) < 0) {
                                stopY = n2;
                            }
                            if (stopX == n && stopY == n2) {
                                x3 = stopX;
                                y3 = stopY;
                                t = 8;
                            }
                        }
                        entity[2] = x3;
                        entity[3] = y3;
                        entity[4] = x3 / tileWidth;
                        entity[5] = y3 / tileHeight;
                        // While the bomb stays on the same tile its bomb bit is left in place.
                        if (x == entity[4] && y == entity[5]) {
                            break;
                        }
                        // The old tile had bit 0x2000 set, so the XOR clears it and the bomb bit
                        // follows the entity.
                        tileFlags[x][y] ^= 0x2000;
                        tileFlags[entity[4]][entity[5]] |= 0x2000;
                        break;
                    }
                    case 8:
                        break;
                    case 13:
                        if (--entity[8] <= 0) {
                            t = 0;
                            result = true;
                            break tick;
                        }
                        propagateFrom(k, entity[8]);
                        break tick;
                    default:
                        break tick;
                }
                // fuse countdown; 128 means the fuse does not burn
                if (entity[8] != 128) {
                    entity[8]--;
                }
                entity[9]++;
                if (entity[8] <= 0) {
                    // exploreFrom sets entity[8] to the flame time 4, so the call after it marks
                    // the flame with that positive time.
                    exploreFrom(k, 0);
                    t = 13;
                    propagateFrom(k, entity[8]);
                } else {
                    // A negative time marks the warning area over the full range entity[13],
                    // because ray lengths are not known until the blast.
                    propagateFrom(k, -entity[8]);
                }
            }
            entity[0] = t;
        }
        return result;
    }

    private static int findEntityAt(int x, int y) {
        // Returns the first active entity on the tile, or -1, which exploreFrom and propagateFrom
        // ignore.
        for (int i = 0; i < 16; i++) {
            int[] entity = gEntityQueue[i];
            if (entity[0] == 0) {
                continue;
            }
            if (x == entity[4] && y == entity[5]) {
                return i;
            }
        }
        return -1;
    }

    private void exploreFrom(int entityIndex, int timer) {
        boolean remote;
        if (entityIndex < 0) {
            return;
        }
        int[] entity = gEntityQueue[entityIndex];
        if (entity[0] == 0) {
            return;
        }
        if (entity[0] == 13) {
            return;
        }

        if (entity[1] == 1) {
            remote = true;
        } else {
            remote = false;
        }
        entity[8] = timer;
        if (timer != 0) {
            return;
        }
        boolean speedup = false;

        tileFlags[entity[4]][entity[5]] = (short)(tileFlags[entity[4]][entity[5]] & 0xFFFFDFFF);

        for (int dir = 0; dir < 4; dir++) {
            int x = entity[4];
            int y = entity[5];

            int n = 1; for (; n <= entity[13]; n++) {

                x += this.directions[dir][0];
                y += this.directions[dir][1];
                // Off-map tiles are skipped but still count toward the range.
                if (x < 0 || y < 0 || tileFlags.length <= x || (tileFlags[x]).length <= y)
                    continue;
                short flag = tileFlags[x][y];

                removeEffect(x, y);

                if ((flag & 0x2000) != 0) {
                    // A bomb in the path gets fuse 2 and goes off two ticks later. An index of -1
                    // or a bomb already of type 13 is ignored.
                    exploreFrom(findEntityAt(x, y), 2);
                }

                int type = flag & 0xFF;
                if (type == 0) {
                    // A pickup ends the ray unless entity[1] is 1. Pickups of kind 1 do not blink
                    // and let the ray pass.
                    if ((flag & 0x4000) != 0 && startBlink(findPickupAt(x, y))) {
                        speedup = true;
                        if (!remote) {
                            break;
                        }
                    }
                } else {
                    // Type 4 and 5 tiles stop the ray unless entity[1] is 1, and type 4 is also
                    // recorded with addPathPoint. Any other nonzero type always stops it.
                    if (type != 5) {
                        if (type != 4) {
                            break;
                        }
                        addPathPoint(x, y);
                        speedup = true;
                    }
                    if (!remote) {
                        break;
                    }
                }
            }
            // Ray length counts only the tiles before the one that stopped it. With range 3 and a
            // wall on the second tile this stores 1; a run that is never stopped stores
            // entity[13].
            entity[14 + dir] = n - 1;
        }

        entity[0] = 13;
        entity[8] = 4;
        entity[19] = entity[19] | 1;

        if (this.state.controlMode == 2) {
            setSpeed(speedup ? 17 : 16);
        }
    }

    private void propagateFrom(int entityIndex, int time) {
        if (entityIndex < 0) {
            return;
        }
        int[] entity = gEntityQueue[entityIndex];
        if (entity[0] == 0) {
            return;
        }
        boolean remote = (entity[1] == 1);

        markTile(entity[4], entity[5], time);
        for (int dir = 0; dir < 4; dir++) {
            int x = entity[4];
            int y = entity[5];
            // Positive times reuse the lengths stored by exploreFrom. Negative times use the full
            // range with the same stopping rules, and the stopping tile is never marked.
            int range = (time < 0) ? entity[13] : entity[14 + dir];
            for (int n = 1; n <= range; n++) {
                x += this.directions[dir][0];
                y += this.directions[dir][1];
                if (x < 0 || y < 0 || tileFlags.length <= x || (tileFlags[x]).length <= y)
                    continue;
                short flag = tileFlags[x][y];
                int type = flag & 0xFF;
                if (type == 0) {
                    if ((flag & 0x4000) != 0 && !remote) {
                        break;
                    }
                } else if (type != 4 && type != 5 || !remote) {
                    break;
                }
                markTile(x, y, time);
            }
        }
    }

    private void drawEntities(Graphics g) {
        for (int q = 0; q < 16; q++) {
            int[] entity = gEntityQueue[q];
            int t = entity[0];
            if (t == 0) {
                continue;
            }
            int x = entity[2] - gCameraX;
            int y = entity[3] - gCameraY;
            switch (t) {
                case 3:
                case 6:
                case 7:
                case 8:
                case 11:
                    actorSprites[q].paint(g, x + offsetX - flagB, y + offsetY - flagB);
                    actorSprites[q].update();
                    break;
                case 13:

                    drawTileRegion(g, this.sprites[1], 3, x + offsetX - flagB, y + offsetY - flagB, tileSize, tileSize);

                    for (int dir = 0; dir < 4; dir++) {

                        int num2 = entity[14 + dir];
                        for (int k = 1; k <= num2; k++) {

                            // Tips use frames 4, 6, 8 and 10 by direction, and the inner segment
                            // frame is one higher.
                            int l = 4 + dir * 2;
                            if (k != num2) {
                                l++;
                            }

                            // Left and down inner segments reuse the right and up frames, so 9
                            // becomes 5 and 11 becomes 7.
                            if (l == 9 || l == 11) {
                                l -= 4;
                            }

                            drawTileRegion(g, this.sprites[1], l, x + k * tileWidth * this.directions[dir][0] + offsetX - flagB, y + k * tileHeight * this.directions[dir][1] + offsetY - flagB, tileSize, tileSize);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void clearPickups() {
        for (int i = 0; i < 32; i++) {
            for (int k = 0; k < 5; k++) {
                gEffects[i][k] = 0;
            }
        }
    }

    private int findPickupAt(int x, int y) {
        for (int i = 0; i < 32; i++) {
            int[] effect = gEffects[i];
            if (effect[1] == 0) {
                continue;
            }
            if (x == effect[2] && y == effect[3]) {
                return i;
            }
        }
        return -1;
    }

    private void updatePickups() {
        for (int i = 0; i < 32; i++) {
            int[] effect = gEffects[i];
            int t = effect[1];
            if (t == 0 || t == 1) {
                continue;
            }
            switch (t) {

                case 3:
                    t = 4;
                    break;

                case 9:
                    effect[4] = effect[4] + 1;
                    // The blink lasts 6 updates and then frees the slot.
                    if (effect[4] >= 6) {
                        t = 0;
                    }
                    break;
            }
            effect[1] = t;
        }
    }

    private void drawPickups(Graphics g) {
        for (int i = 0; i < 32; i++) {
            int[] effect = gEffects[i];
            int com = -1;
            switch (effect[1]) {

                case 3:
                case 4:
                    com = effect[0] - 1;
                    break;
                case 9:
                    // Timer 0 and 1 draw frame 12, 2 and 3 frame 13, 4 and 5 frame 14.
                    com = effect[4] / 2;
                    if (com > 2) {
                        com = 2;
                    }
                    com += 12;
                    break;
            }

            if (com >= 0 && null != this.cursorImages) {
                drawTileFrame(g, this.cursorImages, com, effect[2] * tileWidth - gCameraX + offsetX, effect[3] * tileHeight - gCameraY + offsetY);
            }
        }
    }

    private void startPickupFade(int effectIndex) {
        int[] effect = gEffects[effectIndex];
        // Only a state 1 pickup starts; state 3 then becomes 4 on the next update.
        if (effect[1] != 1) {
            return;
        }
        effect[1] = 3;
    }

    private boolean startBlink(int effectIndex) {
        int[] pickup = gEffects[effectIndex];
        // Kind 1 pickups ignore flames. Others start the 6-update blink and lose tile bit 0x4000.
        if (pickup[0] == 1) {
            return false;
        }
        pickup[1] = 9;
        pickup[4] = 0;
        tileFlags[pickup[2]][pickup[3]] = (short)(tileFlags[pickup[2]][pickup[3]] & 0xFFFFBFFF);
        return true;
    }

    private static void setActorKeys(int actor, int keys) {
        actorKeys[actor] = keys;
    }

    private void initActor(int actor) {
        int[] data = actors[actor];
        // data[18] is copied into data[19] by placeActor.
        data[16] = 3;
        data[18] = 1;
        data[17] = 1;
        data[15] = 1;
        resetActor(actor, true);
    }

    private void resetActor(int actor, boolean clearFlags) {
        int[] data = actors[actor];
        data[0] = actor;
        data[2] = 0;
        // With clearFlags false, data[3] keeps every bit except those placeActor clears.
        if (clearFlags) {
            data[3] = 0;
        }
        // This is the actor's occupancy bit in tileFlags: actor 0 gets 0x100 and actor 3 gets
        // 0x800, all above the tile type byte.
        data[4] = 256 << actor;
        placeActor(actor);
    }

    private void placeActor(int actor) {
        int[] data = actors[actor];
        // start corners; the first actor's start comes from the level
        int[][] corners = new int[][] { {1, 1}, {mapWidth - 2, mapHeight - 2}, {mapWidth - 2, 1}, {1, mapHeight - 2} };
        corners[0] = getLevelLayout(bonus);
        data[1] = 1;
        data[13] = 3;
        data[14] = 0;
        int x = corners[actor][0];
        data[11] = x;
        data[9] = x;
        data[7] = x;
        int y = corners[actor][1];
        data[12] = y;
        data[10] = y;
        data[8] = y;
        data[5] = data[7] * tileWidth + tileWidth / 2;
        data[6] = data[8] * tileHeight + tileHeight / 2;
        data[19] = data[18];
        data[23] = 0;
        data[22] = 0;
        data[21] = 0;
        data[20] = 0;
        // Clears bits 0x20 to 0x100 of data[3] on every placement; its other bits survive.
        data[3] &= ~0x1e0;
        actorKeys[actor] = 0;
        cheatEnabled = false;
        this.autoMove = false;
        this.countdown = 32;
    }

    /**
     * States 0, 2, 3 and 4 are inactive, and moveActor also skips state 5.
     */
    private static boolean isActive(int[] data) {
        switch (data[1]) {
            case 0:
            case 2:
            case 3:
            case 4:
                return false;
            default:
                return true;
        }
    }

    private void moveActor(int actor) {
        int[] data = actors[actor];
        long keys = actorKeys[actor];
        if (data[20] > 0) {
            data[20]--;
        }
        if (!this.autoMove && 2 != gameMode) {
            this.countdown--;
            if (this.countdown == 0) {
                this.autoMove = true;
                // Math.abs of nextInt() % 3 lies in 0 to 2, so default never runs. The pick
                // happens once, after 32 ticks without movement outside mode 2.
                switch (Math.abs(this.random.nextInt() % 3)) {
                    case 0:
                        this.defaultSlot = 10;
                        break;
                    case 1:
                        this.defaultSlot = 11;
                        break;
                    case 2:
                        this.defaultSlot = 12;
                        break;
                    default:
                        break;
                }
            }
        }
        if (isActive(data) && data[1] != 5) {
            int dir = data[13];
            int step = data[14];
            // With data[15] = 1 and tileSize 16 this gives 1 + 4 = 5 pixels per tick. Raising
            // data[15] above 5 adds nothing.
            int speed = Math.min(5, data[15]) + (tileSize >> 2);
            int px = data[5];
            int py = data[6];
            int tx = data[7];
            int ty = data[8];
            int cx = tx * tileWidth + tileWidth / 2;
            int cy = ty * tileHeight + tileHeight / 2;
            boolean centeredX = cx == px;
            boolean centeredY = cy == py;
            int passFlag = (data[3] & 1) != 0 ? 1 : 0;
            int moveDir = -1;
            boolean vertical = false;
            boolean horizontal = false;
            // 4098 and 16392 are tested as the left and right key groups, 1028 and 65552 as up and
            // down. When opposite groups are both held, bit 8 or 0x10 is dropped.
            if (hasFlag(keys, 20490)) {
                horizontal = true;
                if (hasFlag(keys, 4098) && hasFlag(keys, 16392)) {
                    keys &= ~8L;
                }
            }
            if (hasFlag(keys, 66580)) {
                vertical = true;
                if (hasFlag(keys, 1028) && hasFlag(keys, 65552)) {
                    keys &= ~0x10L;
                }
            }
            // At a tile center a blocked axis yields to the other held axis. With only one axis
            // held and the actor centered on both axes, the move is refused.
            if (centeredX || centeredY) {
                boolean blocked = false;
                if (centeredX && vertical && !isWalkable(tx, ty + (hasFlag(keys, 1028) ? -1 : 1), passFlag)) {
                    if (horizontal) {
                        keys &= ~0x14L;
                        vertical = false;
                    } else if (centeredY) {
                        blocked = true;
                    }
                }
                if (!blocked && centeredY && horizontal && !isWalkable(tx + (hasFlag(keys, 4098) ? -1 : 1), ty, passFlag)) {
                    if (vertical) {
                        keys &= ~0xaL;
                        horizontal = false;
                    } else if (centeredX) {
                        blocked = true;
                    }
                }
                boolean consumed = false;
                tx = data[7];
                ty = data[8];
                // Standing on a live gate triggers it, and this actor's own armed slot goes live
                // once the actor is off that tile.
                if (consumeEffect(actor, tx, ty)) {
                    consumed = true;
                }
                if (blocked) {
                    data[14] = (step + 1) % 4;
                    if (!horizontal || !vertical) {
                        dir = hasFlag(keys, 16392) ? 0 : hasFlag(keys, 4098) ? 2 : hasFlag(keys, 65552) ? 3 : 1;
                        data[13] = dir;
                    }
                    // With bit 0x10 of data[3], facing a bomb while blocked stores that direction
                    // in data[24], unless a gate was just triggered.
                    if ((data[3] & 0x10) != 0 && !consumed) {
                        int nx = tx + this.directions[dir][0];
                        int ny = ty + this.directions[dir][1];
                        if (isInside(nx, ny) && (tileFlags[nx][ny] & 0x2000) != 0) {
                            data[24] = dir;
                        }
                    }
                    data[9] = data[7];
                    data[10] = data[8];
                    if (2 == gameMode) {
                        actorKeys[actor] = 0;
                        if (this.localPlayer == actor) {
                            flushQueue();
                        }
                    }
                    return;
                }
            }
            // With both axes held, the perpendicular key wins right after the actor changes tile
            // along its heading, that is, when data[9] or data[10] differs from the current tile.
            if (horizontal && vertical) {
                if (dir != 0 && dir != 2) {
                    if (data[10] == ty) {
                        horizontal = false;
                    } else {
                        vertical = false;
                    }
                } else if (data[9] != tx) {
                    horizontal = false;
                } else {
                    vertical = false;
                }
            }
            int wantDir = -1;
            if (horizontal) {
                wantDir = hasFlag(keys, 16392) ? 0 : 2;
            } else if (vertical) {
                wantDir = hasFlag(keys, 65552) ? 3 : 1;
            }
            boolean snap;
            // Off-axis input keeps the actor moving along its heading until the tile in the wanted
            // direction is walkable. Then the other coordinate snaps to the center and the actor
            // turns.
            if (horizontal && !centeredY || vertical && !centeredX) {
                snap = true;
                moveDir = dir;
                if (isWalkable(tx + this.directions[wantDir][0], ty + this.directions[wantDir][1], passFlag)) {
                    if (horizontal) {
                        py = cy;
                    } else {
                        px = cx;
                    }
                    moveDir = wantDir;
                }
            } else {
                snap = 2 != gameMode;
                if (wantDir >= 0) {
                    moveDir = wantDir;
                    this.autoMove = false;
                    this.countdown = 32;
                } else {
                    step = 0;
                }
            }
            if (moveDir >= 0) {
                px += this.directions[moveDir][0] * speed;
                py += this.directions[moveDir][1] * speed;
                dir = moveDir;
                step++;
                // crossing the tile center horizontally
                if ((data[5] - cx) * (px - cx) < 0) {
                    // With snap set the actor stops exactly on the center; otherwise only when the
                    // tile beyond is not walkable. In mode 2 stopping also clears that actor's
                    // keys.
                    if (snap) {
                        px = cx;
                        if (2 == gameMode) {
                            actorKeys[actor] = 0;
                            if (this.localPlayer == actor) {
                                flushQueue();
                            }
                        }
                    } else if (!isWalkable(tx + (px < cx ? -1 : 1), ty, passFlag)) {
                        px = cx;
                        if (2 == gameMode) {
                            actorKeys[actor] = 0;
                            if (this.localPlayer == actor) {
                                flushQueue();
                            }
                        }
                    }
                }
                // crossing the tile center vertically
                if ((data[6] - cy) * (py - cy) < 0) {
                    if (snap) {
                        if (2 == gameMode) {
                            actorKeys[actor] = 0;
                            if (this.localPlayer == actor) {
                                flushQueue();
                            }
                        }
                        py = cy;
                    } else if (!isWalkable(tx, ty + (py < cy ? -1 : 1), passFlag)) {
                        py = cy;
                        if (2 == gameMode) {
                            actorKeys[actor] = 0;
                            if (this.localPlayer == actor) {
                                flushQueue();
                            }
                        }
                    }
                }
            }
            data[5] = px;
            data[6] = py;
            data[14] = step % 4;
            data[13] = dir;
            // The occupancy bit moves with the actor and is not set again once the actor is
            // inactive.
            tileFlags[data[7]][data[8]] &= ~data[4];
            data[7] = px / tileWidth;
            data[8] = py / tileHeight;
            if (isActive(data)) {
                tileFlags[data[7]][data[8]] |= data[4];
            }
            int prevX = data[9] * tileWidth + tileWidth / 2;
            int prevY = data[10] * tileHeight + tileHeight / 2;
            // The previous tile catches up once the actor is nearly a full tile from its center:
            // with tileWidth 16, that is 14 pixels.
            if (Math.abs(px - prevX) >= tileWidth - 2 || Math.abs(py - prevY) >= tileHeight - 2) {
                data[9] = data[7];
                data[10] = data[8];
            }
            return;
        }
        this.autoMove = false;
        this.countdown = 32;
    }

    private boolean checkFireDamage(int actor) {
        int[] data = actors[actor];
        boolean hit = false;
        if (data[1] == 5) {
            return false;
        }
        // While data[23] counts down no damage is checked. An actor with data[1] = 5 takes no fire
        // damage at all.
        if (data[23] > 0) {
            data[23]--;
        } else if (pelletMap[data[7]][data[8]] > 0 && (hit = damageActor(actor, data, 2)) && (gameMode == 2 ? this.localPlayer == actor : 0 == actor)) {
            Feedback.onPlayerHit();
        }
        if (data[22] > 0) {
            data[22]--;
        }
        return hit;
    }

    private boolean ownsPlacedBomb() {
        boolean result = false;
        for (int i = 0; i < 16; i++) {
            // Counts only entities whose entity[18] equals localPlayer and whose entity[1] is 2 or
            // 3.
            if (gEntityQueue[i][0] != 0 && gEntityQueue[i][18] == this.localPlayer && (gEntityQueue[i][1] == 2 || gEntityQueue[i][1] == 3)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean isLocalMode() {
        if (0 == gameMode) {
            return true;
        }
        return false;
    }
}
