/*
 * Runs the play state of one level. load builds sprites for map points, object sprites, actors and
 * nodes. Each update then reads keys in chooseMove, hops the player along a fixed-point path set
 * up by startMove, lets it fall in moveAndCollide until it lands on a solid tile or an object
 * sprite, and applies the landed point through triggerObject. Nearly all state is static and
 * shared by the helpers, so load must run before update or paint, and unload releases the sprite
 * images. Animation-driven transitions arrive through onInteract, and GameLoop.inputEnabled acts
 * as a busy flag: while it is true, chooseMove is skipped.
 */
package game5;

import javax.microedition.lcdui.Graphics;

public final class LevelManager {
    /**
     * Indexed by lastDir (0 to 9) in the push branch of triggerObject. A -1 entry picks no offset.
     */
    private static final byte[] dirTable = new byte[]{-1, 1, 2, 3, 4, -1, 6, 1, 2, 3};
    public static GameLoop game;
    /**
     * Map points shared with GameLoop.sprites. Every other array here refers to points by their
     * index in this one.
     */
    private static MapObject[] objects;
    /**
     * Per-point flag, parallel to objects. Expiring timers clear it. Only active points can become
     * the checkpoint or start a timer, and object sprites on inactive points are ignored for
     * collisions and landings.
     */
    private static boolean[] active;
    /**
     * Per-point deadline in GameScreen.nowMillis time. 0 means no countdown is pending.
     */
    private static int[] objectTimers;
    // camera position in fixed point with 10 fractional bits
    private static int cameraX;
    /**
     * Together with cameraX, this is also the player's own position: every collision test and
     * paint reads the player at cameraX >> 10, cameraY >> 10.
     */
    private static int cameraY;
    /**
     * True while a hop prepared by startMove runs. update then advances by stepX/stepY until
     * targetX/targetY is reached and calls restart.
     */
    private static boolean scrolling;
    private static int targetX;
    private static int targetY;
    /**
     * Fixed-point vertical offset of the hop arc. It is only added when drawing the player and in
     * checkActorHits. It dips to accelLimit and climbs back to 0.
     */
    private static int scrollDelta;
    /**
     * accelLimit is the most negative scrollDelta of a hop and accel is its per-frame change. Both
     * stay 0 for purely vertical moves, so those have no arc.
     */
    private static int accelLimit;
    private static int accel;
    /**
     * Per-frame fixed-point displacement of the current hop on each axis.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Set once scrollDelta reaches accelLimit. After that the arc climbs back toward 0.
     */
    private static boolean reversing;
    /**
     * Direction code of the last move, following the offsets in chooseMove: 1 up-left, 2 up, 3
     * up-right, 4 left, 6 right, 7 down-left, 8 down, 9 down-right, and -1 before any move.
     */
    private static byte lastDir;
    /**
     * True while the player falls 8 pixels per frame and moveAndCollide looks for something to
     * land on.
     */
    private static boolean moving;
    /**
     * Index of the last checkpoint point, or -1. It survives reloads because load reads it to
     * place the player and unload leaves it alone. markComplete clears it.
     */
    public static short selected = -1;
    /**
     * Armed by key bit 8, so the next up or down key becomes a diagonal toward the facing side.
     * startMove and onInteract clear it.
     */
    private static boolean inTransition;
    /**
     * Pixel y half a screen below where the current fall or knockback began. Passing it sets
     * snapping, and passing it by another half screen reloads the level.
     */
    private static int turnThreshold;
    /**
     * Set when a diagonal key needs the player to turn first. startMove then prepares the hop
     * without starting it, and onInteract starts it once the turn animation ends.
     */
    private static boolean turnPending;
    /**
     * While true, checkNodeHits is skipped and restart does not start a fall. update clears it
     * when timeout passes.
     */
    private static boolean chasing;
    /**
     * nowMillis deadline that ends the chasing window, or 0 when none is open.
     */
    private static int timeout;
    /**
     * While true, the view centre stops following the player.
     */
    private static boolean snapping;
    /**
     * Pixel position the view centre eases toward the player, moving at most 8 pixels per axis per
     * frame.
     */
    private static int viewTileX;
    private static int viewTileY;
    public static boolean[] visited;
    /**
     * Pixel position of the point a hint object links to. The hint cursor moves the player and
     * view there.
     */
    private static int exitX;
    private static int exitY;
    /**
     * Set by markComplete. The next update forwards it to GameLoop.finished.
     */
    private static boolean finished;
    /**
     * The player's hit width split into a quarter, the middle half and a quarter. segB is the x
     * offset and segC the width of the middle half, which is what must overlap an object sprite to
     * land on it.
     */
    private static int segA;
    private static int segB;
    private static int segC;
    private static int segD;
    /**
     * True while the player stands on a sliding object sprite (kinds 0 and 5). pushIndex names
     * that sprite, and updateObjectPhase moves cameraX along with it.
     */
    private static boolean pushing;
    private static short pushIndex;
    /**
     * actorTypes, actorPositions and actorStates are parallel arrays. Positions are indices into
     * objects, and types and positions must be filled before load.
     */
    public static byte[] actorTypes;
    public static short[] actorPositions;
    public static byte[] actorStates;
    private static short actorCount;
    private static Cursor[] actors;
    private static byte nodeCount;
    /**
     * Parallel node arrays. Kind 0 walks along point links, kind 1 jumps between open cells at
     * random, and kind 2 hides on its point and chases the player once revealed. Kind 0 rewrites
     * nodeTargets as it moves on.
     */
    public static byte[] nodeKinds;
    public static short[] nodeTargets;
    public static byte[] nodeStates;
    /**
     * For kind 2 nodes, the type 4 actor on the same point. It is re-enabled when the node starts
     * chasing.
     */
    private static short[] nodeLinks;
    /**
     * Destination of the node's current move: the next linked point for kind 0, or the chosen jump
     * cell for kind 1.
     */
    private static int[] nodeHomeX;
    private static int[] nodeHomeY;
    private static Cursor[] nodes;
    private static short objectCount;
    /**
     * Parallel object arrays. Kind selects the sprite and behaviour, and objectTargets names the
     * point it sits on. Kind -1 marks point triggers whose sprites are never updated or drawn.
     */
    public static byte[] objectKinds;
    public static short[] objectTargets;
    /**
     * Used by kinds 0 and 5: 0 while sliding left, 1 while sliding right.
     */
    private static byte[] objectPhase;
    private static Cursor[] objectSprites;
    /**
     * Kind 2 nodes give up the chase once farther than five tiles from their home point on either
     * axis.
     */
    private static final int margin = 5 * TileLayer.tileSize;
    /**
     * Point the player last landed on or ran into, read by triggerObject. restart sets it to -1
     * before probing for a landing.
     */
    private static int currentIndex;
    public static Cursor player;
    /**
     * Hint cursor, hidden until a TYPE_HINT point shows it.
     */
    private static Cursor cursor;
    /**
     * Set when unlockExit spawns an entry. load then replays visited entries even without a
     * checkpoint.
     */
    public static boolean exitReached;
    /**
     * Scratch space for the kind 1 node jump, indexed by direction 1 to 9. Indices 0 and 5 are
     * never written, so they stay false.
     */
    private static boolean[] scratchFlags = new boolean[10];
    private static int[] scratchX = new int[10];
    private static int[] scratchY = new int[10];

    /**
     * Only resets exitReached and stores the loop. selected and visited keep their values across
     * instances.
     */
    public LevelManager(GameLoop gameLoop) {
        exitReached = false;
        game = gameLoop;
    }

    public final void load() {
        // Points come from GameLoop, so they must be loaded first. Every point starts active with
        // no countdown.
        objects = GameLoop.sprites;
        active = new boolean[objects.length];
        objectTimers = new int[objects.length];

        for (int i = 0; i < active.length; ++i) {
            active[i] = true;
        }

        // Start on point 0, or on the checkpoint if one was selected in an earlier run.
        currentIndex = 0;
        cameraX = objects[currentIndex].x << 10;
        cameraY = objects[currentIndex].y << 10;
        if (selected > -1) {
            cameraX = objects[selected].x << 10;
            cameraY = objects[selected].y << 10;
        }

        viewTileX = cameraX >> 10;
        viewTileY = cameraY >> 10;
        // Clearing the busy flag lets chooseMove read keys on the first update.
        GameLoop.inputEnabled = false;
        scrolling = false;
        player = GameLoop.createSprite(GameLoop.headerByte07);
        player.setAnim(0);
        player.speed = 1;
        scrollDelta = 0;
        inTransition = false;
        // objectKinds and objectTargets must already be filled, and their length fixes
        // objectCount.
        objectCount = (short) objectKinds.length;
        objectSprites = new Cursor[objectCount];
        objectPhase = new byte[objectCount];

        for (int i = 0; i < objectCount; ++i) {
            // Sprite type per object kind. Unknown kinds keep headerByte11, the same as kind 2.
            // Kinds 0 and 5 share a sprite but start sliding in opposite phases.
            byte spriteType = GameLoop.headerByte11;
            switch (objectKinds[i]) {
                case 0:
                    spriteType = GameLoop.headerByte09;
                    objectPhase[i] = 0;
                    break;
                case 1:
                    spriteType = GameLoop.headerByte10;
                    break;
                case 2:
                    spriteType = GameLoop.headerByte11;
                    break;
                case 3:
                    spriteType = GameLoop.headerByte08;
                    break;
                case 4:
                    spriteType = GameLoop.headerByte24;
                    break;
                case 5:
                    spriteType = GameLoop.headerByte09;
                    objectPhase[i] = 1;
                    break;
                case 6:
                    spriteType = GameLoop.headerByte25;
                    break;
                case 7:
                    spriteType = GameLoop.headerByte26;
                    break;
                case 8:
                    spriteType = GameLoop.headerByte23;
                    break;
                case 9:
                    spriteType = GameLoop.headerByte28;
                    break;
                default:
                    break;
            }

            objectSprites[i] = GameLoop.createSprite(spriteType);
            objectSprites[i].x = objects[objectTargets[i]].x;
            objectSprites[i].y = objects[objectTargets[i]].y;
            // On fixed points only the sliding kinds 0 and 5 stay visible. activateObject can show
            // the others later.
            if (objects[objectTargets[i]].fixed) {
                if (objectKinds[i] != 0 && objectKinds[i] != 5) {
                    objectSprites[i].enabled = false;
                } else {
                    objectSprites[i].enabled = true;
                }
            } else {
                objectSprites[i].enabled = true;
            }

            // Kinds 3 and 8 start held on frame 0, the same state onInteract returns them to when
            // their animation ends.
            if (objectKinds[i] == 3 || objectKinds[i] == 8) {
                objectSprites[i].reset();
                objectSprites[i].setFrame(0, 0);
            }

            // After a reload, the checkpoint's sprite shows its selected animation again.
            if (selected >= 0 && objectTargets[i] == selected) {
                objectSprites[i].setAnim(1);
            }
        }

        // Saved before the actor arrays are rebuilt: with a checkpoint, type 6 actors keep their
        // enabled state from the previous run. This reads the old actors array and old actorCount,
        // so it relies on actorTypes matching the previous list.
        boolean[] savedEnabled = new boolean[actorCount];
        if (selected > -1) {
            for (int i = 0; i < actorCount; ++i) {
                if (actorTypes[i] == 6) {
                    savedEnabled[i] = actors[i].enabled;
                }
            }
        }

        actorCount = (short) actorTypes.length;
        actorStates = new byte[actorCount];
        actors = new Cursor[actorCount];

        for (int i = 0; i < actorCount; ++i) {
            // Actor types without a case get sprite type 0.
            byte spriteType = 0;
            switch (actorTypes[i]) {
                case 0:
                    spriteType = GameLoop.headerByte19;
                    break;
                case 1:
                case 2:
                    spriteType = GameLoop.headerByte19;
                    break;
                case 4:
                    spriteType = GameLoop.headerByte15;
                    break;
                case 6:
                    spriteType = GameLoop.headerByte18;
                    break;
                case 7:
                    spriteType = GameLoop.headerByte41;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    spriteType = GameLoop.headerByte40;
                    break;
                default:
                    break;
            }

            actors[i] = GameLoop.createSprite(spriteType);
            actors[i].enabled = true;
            if (actorTypes[i] == 6) {
                // Type 6 actors take their palette from MainCanvas.maxLines % 4, so 6 gives
                // palette 2.
                actors[i].palette = MainCanvas.maxLines % 4;
                if (selected > -1) {
                    actors[i].enabled = savedEnabled[i];
                }
            } else if (actorTypes[i] == 1) {
                actors[i].reset();
                actors[i].setFrame(1, 0);
            }

            // Actors start on their point. The cast to short relies on coordinates fitting in 16
            // bits.
            actors[i].x = (short) objects[actorPositions[i]].x;
            actors[i].y = (short) objects[actorPositions[i]].y;
            // Type 4 starts in state 3 with animation 3, and type 1 starts in state 10.
            if (actorTypes[i] == 4) {
                actorStates[i] = 3;
                actors[i].setAnim(3);
            }

            if (actorTypes[i] == 1) {
                actorStates[i] = 10;
            }

            // Types 8 to 11 take animation 0 to 3 from their type (10 uses animation 2) and are
            // hidden on fixed points.
            if (actorTypes[i] >= 8) {
                actors[i].setAnim(actorTypes[i] - 8);
                if (objects[actorPositions[i]].fixed) {
                    actors[i].enabled = false;
                }
            }
        }

        // nodeCount is a byte, so the node list is limited to 127 entries.
        nodeCount = (byte) nodeKinds.length;
        nodes = new Cursor[nodeCount];
        nodeStates = new byte[nodeCount];
        nodeLinks = new short[nodeCount];
        nodeHomeX = new int[nodeCount];
        nodeHomeY = new int[nodeCount];

        for (int i = 0; i < nodeCount; ++i) {
            byte spriteType = 0;
            switch (nodeKinds[i]) {
                case 0:
                    spriteType = GameLoop.headerByte13;
                    break;
                case 1:
                    spriteType = GameLoop.headerByte14;
                    break;
                case 2:
                    spriteType = GameLoop.headerByte15;
                    break;
                default:
                    break;
            }

            nodes[i] = GameLoop.createSprite(spriteType);
            nodes[i].enabled = true;
            nodes[i].x = objects[nodeTargets[i]].x;
            nodes[i].y = objects[nodeTargets[i]].y;
            nodeStates[i] = 0;
            // Kind 2 nodes start hidden on frame 3. Each is linked to the highest-indexed type 4
            // actor on the same point, and nodeLinks stays 0 if none matches.
            if (nodeKinds[i] == 2) {
                nodes[i].enabled = false;
                nodes[i].reset();
                nodes[i].setFrame(3, 0);
                nodeStates[i] = 0;

                for (int actor = actorCount - 1; actor >= 0; --actor) {
                    if (actorTypes[actor] == 4 && actorPositions[actor] == nodeTargets[i]) {
                        nodeLinks[i] = (short) actor;
                        break;
                    }
                }
            }
        }

        cursor = GameLoop.createSprite(GameLoop.headerByte17);
        cursor.enabled = false;
        moving = false;
        lastDir = -1;
        pushing = false;
        chasing = false;
        timeout = 0;
        snapping = false;
        turnPending = false;
        // Cursor.commit runs after every sprite is created and before the player's hit box is
        // read.
        Cursor.commit();
        // Example: hitLeft -8 and hitRight 8 give span 16, so segA = segD = 4, segC = 8 and segB =
        // -4, and landing tests then cover x - 4 to x + 4.
        int left = player.hitLeft();
        int right = player.hitRight();
        player.hitTop();
        player.hitBottom();
        int span = right - left;
        segA = span >> 2;
        segD = span >> 2;
        segC = span - (segA + segD);
        segB = left + segA;
        finished = false;
        // On a reload after a checkpoint or a spawned entry, entries already visited are spawned
        // again and marked invalid so unlockExit skips them, and the others become valid again.
        // Otherwise visited is sized fresh and every entry is valid.
        if (visited != null && (selected != -1 || exitReached)) {
            GameLoop.skipAnim = true;

            for (int i = 0; i < visited.length; ++i) {
                if (visited[i]) {
                    // Each spriteFlags entry packs tile x in bits 0 to 11, tile y in bits 12 to 23
                    // and a kind in bits 24 to 31. For example, (2 << 24) | (5 << 12) | 7 gives
                    // kind 2, tileY 5 and tileX 7.
                    int tileY = (GameLoop.spriteFlags[i] & 0xfff000) >> 12;
                    int tileX = GameLoop.spriteFlags[i] & 0xfff;
                    int kind = GameLoop.spriteFlags[i] >> 24 & 0xff;
                    GameLoop.spawnObject(kind, (short) tileX, (short) tileY);
                    GameLoop.spriteValid[i] = false;

                    // The headerByte25 object sprite on that tile goes back to animation 1, as
                    // unlockExit set it when the entry was first spawned.
                    for (int k = objectCount; --k >= 0; ) {
                        if (objectSprites[k].type == GameLoop.headerByte25 && objects[objectTargets[k]].x / TileLayer.tileSize == tileX && objects[objectTargets[k]].y / TileLayer.tileSize == tileY) {
                            objectSprites[k].setAnim(1);
                            break;
                        }
                    }
                } else {
                    GameLoop.spriteValid[i] = true;
                }
            }
        } else {
            visited = new boolean[GameLoop.spriteFlags.length];

            for (int i = 0; i < visited.length; ++i) {
                GameLoop.spriteValid[i] = true;
            }
        }

    }

    /**
     * Releases the image of each created sprite by its imageId, then commits once. The actors
     * array is kept, because load reads it for the saved type 6 states.
     */
    public static final void unload() {
        if (player != null) {
            Cursor.release(player.imageId);
        }

        if (cursor != null) {
            Cursor.release(cursor.imageId);
        }

        if (nodes != null) {
            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i] != null) {
                    Cursor.release(nodes[i].imageId);
                }
            }
        }

        if (objectSprites != null) {
            for (int i = 0; i < objectSprites.length; ++i) {
                if (objectSprites[i] != null) {
                    Cursor.release(objectSprites[i].imageId);
                }
            }
        }

        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null) {
                    Cursor.release(actors[i].imageId);
                }
            }
        }

        Cursor.commit();
        objects = null;
        objectTimers = null;
        active = null;
        game = null;
    }

    public final void update() {
        // finished is forwarded here rather than in markComplete, so completion takes effect at
        // the start of the next frame.
        if (finished) {
            GameLoop.finished = true;
        }

        // Everything below is skipped while game.running or GameLoop.finished is set.
        if (!game.running && !GameLoop.finished) {
            // When the 3000 ms hint or knockback window ends, node hits and falls resume.
            if (timeout != 0 && timeout < GameScreen.nowMillis()) {
                chasing = false;
                timeout = 0;
            }

            // Keys are read only while fully idle: busy flag clear, no hop and no fall.
            if (!GameLoop.inputEnabled && !scrolling && !moving) {
                chooseMove();
            }

            if (moving) {
                // Falling adds 8 pixels (8192 in fixed point) per frame. Once the player is more
                // than half a screen below where the fall began, the view stops following.
                cameraY += 8192;
                if (cameraY >> 10 > turnThreshold) {
                    snapping = true;
                }

                moveAndCollide();
            }

            if (scrolling) {
                // x only advances while it has not passed targetX, but y always steps. The hop
                // ends when both axes have reached their targets, and the position then snaps
                // exactly onto the target so rounding in stepX/stepY cannot accumulate.
                if (stepX > 0 && cameraX <= targetX) {
                    cameraX += stepX;
                } else if (stepX < 0 && cameraX >= targetX) {
                    cameraX += stepX;
                }

                cameraY += stepY;
                // Arc trace for a 32 pixel horizontal hop: steps is 4096 (4 frames), accelLimit is
                // -8192 and accel is -4096. scrollDelta goes -4096, -8192 (reversing is set),
                // -4096, 0, so the player is drawn up to 8 pixels above its straight path.
                if (reversing) {
                    if (scrollDelta < 0) {
                        scrollDelta -= accel;
                    }
                } else {
                    scrollDelta += accel;
                }

                if (scrollDelta <= accelLimit) {
                    reversing = true;
                }

                int doneX = 0;
                int doneY = 0;
                if (stepX > 0 && cameraX >= targetX) {
                    doneX = 1;
                } else if (stepX < 0 && cameraX <= targetX) {
                    doneX = 1;
                } else if (stepX == 0) {
                    doneX = 1;
                }

                if (stepY > 0 && cameraY >= targetY) {
                    doneY = 1;
                } else if (stepY < 0 && cameraY <= targetY) {
                    doneY = 1;
                } else if (stepY == 0) {
                    doneY = 1;
                }

                if (doneX != 0 && doneY != 0) {
                    cameraX = targetX;
                    cameraY = targetY;
                    restart();
                }
            }

            // Reload the level if the player leaves the layer horizontally, comes within 8 pixels
            // of its bottom, or while snapping falls a full screen height below the fall start
            // (half a screen past turnThreshold).
            TileLayer layer = GameLoop.layers[1];
            int playerX = cameraX >> 10;
            int playerY = cameraY >> 10;
            if (playerX >= 0 && playerX <= layer.width) {
                if (playerY + 8 > layer.height) {
                    abort();
                } else if (snapping && playerY >= turnThreshold + (MainCanvas.screenHeight >> 1)) {
                    abort();
                }
            } else {
                abort();
            }

            // Player collisions run after the player sprite updates. Node hits are skipped during
            // a chasing window.
            player.update();
            if (player.enabled && !chasing) {
                checkNodeHits();
            }

            if (player.enabled) {
                checkActorHits();
            }

            // Timers, sliding objects, actors and nodes update after the player's hit tests, so
            // those tests see their positions from the previous frame.
            updateTimers();
            updateObjectPhase();
            updateActors();
            updateNodes();
            if (cursor.enabled) {
                cursor.update();
            }

            // The view centre follows the player, jumping straight there when within 8 pixels and
            // otherwise moving 8 pixels. For example, view 100 and player 130 give 108, 116, 124
            // and then 130.
            if (!snapping) {
                if (viewTileX != playerX) {
                    if (viewTileX - playerX > -8 && viewTileX - playerX < 8) {
                        viewTileX = playerX;
                    } else {
                        viewTileX += viewTileX < playerX ? 8 : -8;
                    }
                }

                if (viewTileY != playerY) {
                    if (viewTileY - playerY > -8 && viewTileY - playerY < 8) {
                        viewTileY = playerY;
                    } else {
                        viewTileY += viewTileY < playerY ? 8 : -8;
                    }
                }
            }

            // While snapping, GameLoop.mapWidth/mapHeight keep their last values but are still
            // clamped below.
            if (!snapping) {
                GameLoop.mapWidth = viewTileX;
                GameLoop.mapHeight = viewTileY;
            }

            // Clamp the view centre so the view stays inside layer 1. With viewWidth 176, the
            // centre is kept between 88 and layerWidth - 88.
            int layerWidth = GameLoop.layers[1].width;
            int layerHeight = GameLoop.layers[1].height;
            if (GameLoop.mapWidth < GameLoop.viewWidth >> 1) {
                GameLoop.mapWidth = GameLoop.viewWidth >> 1;
            } else if (GameLoop.mapWidth > layerWidth - (GameLoop.viewWidth >> 1)) {
                GameLoop.mapWidth = layerWidth - (GameLoop.viewWidth >> 1);
            }

            if (GameLoop.mapHeight < GameLoop.viewHeight >> 1) {
                GameLoop.mapHeight = GameLoop.viewHeight >> 1;
            } else if (GameLoop.mapHeight > layerHeight - (GameLoop.viewHeight >> 1)) {
                GameLoop.mapHeight = layerHeight - (GameLoop.viewHeight >> 1);
            }

        }
    }

    /**
     * Turns one key bit of GameLoop.keyState into a move, checked in a fixed priority: up, down,
     * left, right, four diagonals, then the modifier. Up and down cover 3 tiles, sideways 4, and
     * diagonals 3 or 4 across by 3 vertically. player.speed holds facing, 1 for right and 3 for
     * left, matching the side tests in moveAndCollide.
     */
    private static void chooseMove() {
        int tilesX = 0;
        int tilesY = 0;
        int dir = -1;
        // Bit 16 moves up 3 tiles. After bit 8 has armed inTransition, it goes diagonally toward
        // the facing side instead.
        if ((GameLoop.keyState & 16) != 0) {
            if (inTransition) {
                if (player.speed == 3) {
                    dir = 1;
                    tilesX = -3;
                    tilesY = -3;
                } else {
                    dir = 3;
                    tilesX = 3;
                    tilesY = -3;
                }
            } else {
                dir = 2;
                tilesY = -3;
            }
        } else if ((GameLoop.keyState & 32) != 0) {
            if (inTransition) {
                if (player.speed == 3) {
                    dir = 7;
                    tilesX = -4;
                    tilesY = 3;
                } else {
                    dir = 9;
                    tilesX = 4;
                    tilesY = 3;
                }
            } else {
                dir = 8;
                tilesY = 3;
            }
        } else if ((GameLoop.keyState & 4) != 0) {
            if (player.speed == 1) {
                dir = -1;
                GameLoop.keyState = 0;
                player.setAnim(19);
                GameLoop.inputEnabled = true;
            } else {
                dir = 4;
                tilesX = -4;
                player.speed = 3;
            }
        } else if ((GameLoop.keyState & 2) != 0) {
            if (player.speed == 3) {
                dir = -1;
                GameLoop.keyState = 0;
                player.setAnim(19);
                GameLoop.inputEnabled = true;
            } else {
                dir = 6;
                tilesX = 4;
                player.speed = 1;
            }
        } else if ((GameLoop.keyState & 64) != 0) {
            dir = 1;
            tilesX = -3;
            tilesY = -3;
            if (player.speed != 3) {
                turnPending = true;
                player.setAnim(19);
            } else {
                player.speed = 3;
            }
        } else if ((GameLoop.keyState & 128) != 0) {
            dir = 3;
            tilesX = 3;
            tilesY = -3;
            if (player.speed != 1) {
                turnPending = true;
                player.setAnim(19);
            } else {
                player.speed = 1;
            }
        } else if ((GameLoop.keyState & 256) != 0) {
            dir = 7;
            tilesX = -4;
            tilesY = 3;
            if (player.speed != 3) {
                turnPending = true;
                player.setAnim(19);
            } else {
                player.speed = 3;
            }
        } else if ((GameLoop.keyState & 512) != 0) {
            dir = 9;
            tilesX = 4;
            tilesY = 3;
            if (player.speed != 1) {
                turnPending = true;
                player.setAnim(19);
            } else {
                player.speed = 1;
            }
        } else if ((GameLoop.keyState & 8) != 0) {
            player.setAnim(6);
            inTransition = true;
        }

        // keyState is cleared so the same press cannot start a second move.
        if (dir > -1) {
            GameLoop.keyState = 0;
            lastDir = (byte) dir;
            int fromX = cameraX >> 10;
            int fromY = cameraY >> 10;
            int toX = fromX + tilesX * TileLayer.tileSize;
            int toY = fromY + tilesY * TileLayer.tileSize;
            // Destination x is aligned to 8 pixels past the start of its tile column: if toX is 3
            // past a column start, 5 is added.
            int remainder = toX % TileLayer.tileSize;
            startMove(fromX, fromY, toX + (8 - remainder), toY, true);
        }

    }

    /**
     * Prepares a straight hop from pixel (fromX, fromY) to pixel (destX, destY) in 10-bit fixed
     * point. The longer axis moves 8 pixels per frame and the other axis is scaled so both finish
     * together. animate decides whether the hop starts now with its direction animation; callers
     * passing false set scrolling themselves.
     */
    private static void startMove(int fromX, int fromY, int destX, int destY, boolean animate) {
        GameLoop.inputEnabled = true;
        fromX <<= 10;
        fromY <<= 10;
        int toX = destX;
        int toY = destY;
        // steps is the frame count shifted left by 10, because a fixed-point delta divided by 8
        // equals pixels / 8 times 1024. stepX = deltaX * 1024 / steps then has magnitude 8192 on
        // the longer axis. For example, 32 pixels right and 24 up give steps 4096, stepX 8192 and
        // stepY -6144.
        int deltaX = (toX << 10) - fromX;
        int deltaY = (toY << 10) - fromY;
        int stepsX = deltaX / 8;
        int stepsY = deltaY / 8;
        if (stepsX < 0) {
            stepsX = -stepsX;
        }

        if (stepsY < 0) {
            stepsY = -stepsY;
        }

        int steps = stepsX < stepsY ? stepsY : stepsX;
        stepX = (deltaX << 10) / steps;
        stepY = (deltaY << 10) / steps;
        targetX = toX << 10;
        targetY = toY << 10;
        scrollDelta = 0;
        accelLimit = 0;
        accel = 0;
        // Only hops with horizontal travel get an arc. accelLimit is half the frame count times -4
        // pixels in fixed point, and accel spreads it over half the frames (4 frames give -8
        // pixels and -4 pixels per frame).
        if (fromX != toX << 10) {
            accelLimit = (steps >> 1) * -4;
            accel = accelLimit / (steps >> 10 >> 1);
        }

        // moving is cleared so a fall in progress stops while the hop runs.
        reversing = false;
        moving = false;
        // These direction animations match the ones onInteract starts after a pending turn.
        if (animate && !turnPending) {
            switch (lastDir) {
                case 1:
                case 3:
                    player.setAnim(11);
                    break;
                case 2:
                    player.setAnim(10);
                    break;
                case 4:
                case 6:
                    player.setAnim(1);
                    break;
                case 7:
                case 9:
                    player.setAnim(12);
                    break;
                case 8:
                    player.setAnim(13);
                    break;
                default:
                    break;
            }

            scrolling = true;
        }

        // A new move drops any armed modifier and releases a sliding platform.
        inTransition = false;
        pushing = false;
    }

    /**
     * Switches from a hop to a fall. Horizontal stepping stops, the arc offset is dropped, and the
     * fall limit is set half a screen below the current y. Player state 5 gets animation 4 and
     * other states get 8.
     */
    private static void startRun() {
        scrolling = false;
        moving = true;
        pushing = false;
        stepX = 0;
        scrollDelta = 0;
        if (player.state == 5) {
            player.setAnim(4);
        } else {
            player.setAnim(8);
        }

        GameLoop.inputEnabled = true;
        turnThreshold = (cameraY >> 10) + (MainCanvas.screenHeight >> 1);
    }

    /**
     * Applies the point at currentIndex. Nothing happens while the player is in animation state 9,
     * because that step ends in onInteract, which calls this again. Exit points end the level at
     * once; the other point types are each tested in turn.
     */
    private static void triggerObject() {
        MapObject point = objects[currentIndex];
        byte type = point.type;
        if (player.animState == 9) {
            return;
        }

        if (type == MapObject.TYPE_EXIT) {
            markComplete();
            return;
        }

        // A checkpoint takes effect only while active and only when it is not already selected.
        // Its object sprite switches to animation 1.
        if (type == MapObject.TYPE_SELECT && active[currentIndex] && selected != currentIndex) {
            selected = (short) currentIndex;

            for (int k = objectCount; --k >= 0; ) {
                if (objectTargets[k] == currentIndex) {
                    objectSprites[k].setAnim(1);
                    break;
                }
            }
        }

        // Hint points need at least one link. They aim the cursor at the first linked point and
        // set the busy flag, after which onInteract drives the cursor. The 3000 ms chasing window
        // holds off node hits and falls.
        if (type == MapObject.TYPE_HINT) {
            exitX = objects[point.links[0]].x;
            exitY = objects[point.links[0]].y;
            cursor.setAnim(1);
            cursor.x = cameraX >> 10;
            cursor.y = cameraY >> 10;
            cursor.enabled = true;
            timeout = GameScreen.nowMillis() + 3000;
            chasing = true;
            GameLoop.inputEnabled = true;
        }

        // Timer points start a 1000 ms countdown. When it expires, updateTimers disables the point
        // and drops a player standing on it.
        if (type == MapObject.TYPE_TIMER && active[currentIndex]) {
            objectTimers[currentIndex] = GameScreen.nowMillis() + 1000;
        }

        // Push points launch a new hop: to the first linked point if there is one, otherwise by an
        // offset chosen from dirTable[lastDir], which also becomes the new lastDir.
        if (type == MapObject.TYPE_PUSH) {
            int fromX = cameraX >> 10;
            int fromY = cameraY >> 10;
            int destX = 0;
            int destY = 0;
            if (point.links.length > 0) {
                destX = objects[point.links[0]].x;
                destY = objects[point.links[0]].y;
            } else {
                byte dir;
                if ((dir = dirTable[lastDir]) > -1) {
                    lastDir = dir;
                    int tilesX = 0;
                    int tilesY = 0;
                    // Offsets in tiles: diagonals are 8 across and 6 up, straight up is 9, and
                    // sideways is 8.
                    switch (dir) {
                        case 1:
                            tilesX = -8;
                            tilesY = -6;
                            break;
                        case 2:
                            tilesY = -9;
                            break;
                        case 3:
                            tilesX = 8;
                            tilesY = -6;
                            break;
                        case 4:
                            tilesX = -8;
                            break;
                        case 6:
                            tilesX = 8;
                            break;
                        default:
                            break;
                    }

                    destX = fromX + tilesX * TileLayer.tileSize;
                    destY = fromY + tilesY * TileLayer.tileSize;
                }
            }

            stepX = 0;
            stepY = 0;
            startMove(fromX, fromY, destX, destY, true);

            // The push point's sprite returns to animation 0.
            for (int k = objectCount; --k >= 0; ) {
                if (objectTargets[k] == currentIndex) {
                    objectSprites[k].setAnim(0);
                    break;
                }
            }
        }

        // End-timer points start a 3000 ms countdown. Unlike TYPE_TIMER, it never rearms.
        if (type == MapObject.TYPE_TIMER_END && active[currentIndex]) {
            objectTimers[currentIndex] = GameScreen.nowMillis() + 3000;
        }

        // Link points look for a linked point straight above (same x, smaller y) and set the actor
        // on it to state 1.
        if (type == MapObject.TYPE_LINK) {
            short linked = -1;

            for (int i = 0; i < objects[currentIndex].links.length; ++i) {
                short candidate = objects[currentIndex].links[i];
                if (objects[candidate].x == objects[currentIndex].x && objects[candidate].y < objects[currentIndex].y) {
                    linked = candidate;
                    break;
                }
            }

            int actorIndex;
            if (linked > -1 && (actorIndex = findActorIndex(linked)) >= 0) {
                actorStates[actorIndex] = 1;
            }
        }
    }

    /**
     * Polls every point's deadline against one nowMillis reading. An expired TYPE_TIMER point goes
     * inactive for 10000 ms with its sprite on animation 1, then returns active on animation 0. A
     * TYPE_TIMER_END point goes inactive for good and wakes the actor on it. If the player stands
     * idle on a point that expires, it starts falling with lastDir 8.
     */
    private static void updateTimers() {
        int now = GameScreen.nowMillis();

        for (int i = objects.length - 1; i >= 0; --i) {
            MapObject point = objects[i];
            if (active[i]) {
                // A zero timer means the countdown was never started. After expiry, the deadline
                // is reused for the 10000 ms off period.
                if (point.type == MapObject.TYPE_TIMER && now > objectTimers[i] && objectTimers[i] != 0) {
                    active[i] = false;
                    objectTimers[i] = now + 10000;

                    for (int k = objectCount; --k >= 0; ) {
                        if (objectTargets[k] == i) {
                            objectSprites[k].setAnim(1);
                            break;
                        }
                    }

                    if (i == currentIndex && !scrolling && !moving) {
                        lastDir = 8;
                        startRun();
                    }
                }

                if (point.type == MapObject.TYPE_TIMER_END && now > objectTimers[i] && objectTimers[i] != 0) {
                    active[i] = false;
                    objectTimers[i] = 0;
                    int actorIndex;
                    if ((actorIndex = findActorIndex(i)) >= 0) {
                        actorStates[actorIndex] = 1;
                    }

                    if (i == currentIndex && !scrolling && !moving) {
                        lastDir = 8;
                        startRun();
                    }
                }
            } else if (point.type == MapObject.TYPE_TIMER && now > objectTimers[i]) {
                active[i] = true;

                for (int k = objectCount; --k >= 0; ) {
                    if (objectTargets[k] == i) {
                        objectSprites[k].enabled = true;
                        objectTimers[i] = 0;
                        objectSprites[k].setAnim(0);
                        break;
                    }
                }
            }
        }

    }

    /**
     * One frame of fall collision in three stages: the player's own tile, then the side tiles and
     * blocking object sprites, then landing on object sprites in view. Each stop snaps the player
     * and clears moving, and the last stage returns as soon as it lands.
     */
    private void moveAndCollide() {
        int viewLeft = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
        int viewTop = GameLoop.mapHeight - (GameLoop.viewHeight >> 1);
        int playerX = cameraX >> 10;
        int playerY = cameraY >> 10;
        int blocked;
        // isBlocked returning 1 for the player's own tile means it has landed. It snaps to the top
        // of that row and 8 pixels into the column, so with a tile size of 16, x 37 would become
        // 40.
        if ((blocked = GameLoop.layers[1].isBlocked(playerX, playerY)) == 1) {
            int column = playerX / TileLayer.tileSize;
            int row = playerY / TileLayer.tileSize;
            cameraX = column * TileLayer.tileSize + 8 << 10;
            cameraY = row * TileLayer.tileSize << 10;
            moving = false;
            pushing = false;

            // A kind -1 object exactly at the player's position is triggered on landing.
            for (int k = objectCount; --k >= 0; ) {
                short target = objectTargets[k];
                MapObject point = objects[target];
                int pointX = point.x;
                int pointY = point.y;
                if (objectKinds[k] == -1 && playerY == pointY && playerX == pointX) {
                    System.out.println(" exit activated!");
                    currentIndex = objectTargets[k];
                    triggerObject();
                    break;
                }
            }

            // The landing animation plays and the busy flag clears, so keys are read again.
            resetAnimation();
            GameLoop.inputEnabled = false;
            snapping = false;
        }

        if (moving) {
            // Side test on the tile one step ahead in the facing direction (speed 1 looks right, 3
            // looks left). If that tile is clear but the one behind is solid, the player turns to
            // face it and that wall counts as blocked.
            int sideX = playerX + (player.speed == 1 ? TileLayer.tileSize : -TileLayer.tileSize);
            if ((blocked = GameLoop.layers[1].isBlocked(sideX, playerY)) == 0) {
                sideX = playerX - (player.speed == 1 ? TileLayer.tileSize : -TileLayer.tileSize);
                if ((blocked = GameLoop.layers[1].isBlocked(sideX, playerY)) == 1) {
                    player.speed = player.speed == 3 ? 1 : 3;
                }
            }

            // With no wall tile, object sprites that block sideways are checked. Sliding kinds 0
            // and 5 and kinds 3 and 8 never block. A sprite ahead blocks directly, and one behind
            // also flips facing.
            if (blocked != 1) {
                for (int k = objectCount; --k >= 0; ) {
                    Cursor sprite = objectSprites[k];
                    if (active[objectTargets[k]] && sprite.enabled && objectKinds[k] != 0 && objectKinds[k] != 5 && objectKinds[k] != 3 && objectKinds[k] != 8) {
                        int left = sprite.x + sprite.hitLeft();
                        int right = sprite.x + sprite.hitRight();
                        int top = sprite.y + sprite.hitTop();
                        int bottom = sprite.y + sprite.hitBottom();
                        sideX = playerX + (player.speed == 1 ? TileLayer.tileSize : -TileLayer.tileSize);
                        if (playerY + player.hitTop() <= bottom && playerY + player.hitBottom() >= top) {
                            if (sideX >= left && sideX <= right) {
                                blocked = 1;
                                currentIndex = objectTargets[k];
                            }

                            if (blocked == 0) {
                                if ((sideX = playerX - (player.speed == 1 ? TileLayer.tileSize : -TileLayer.tileSize)) >= left && sideX <= right) {
                                    player.speed = player.speed == 3 ? 1 : 3;
                                    blocked = 1;
                                    currentIndex = objectTargets[k];
                                }
                            }
                        }

                        if (blocked == 1) {
                            break;
                        }
                    }
                }
            }

            // Blocked sideways: snap to the tile, stop, and play animation 9 with the busy flag
            // set. onInteract finishes that animation by moving one tile in the facing direction
            // and triggering currentIndex, which becomes a kind -1 point beside the player if one
            // sits at sideX.
            if (blocked == 1) {
                int column = (cameraX >> 10) / TileLayer.tileSize;
                int row = (cameraY >> 10) / TileLayer.tileSize;
                cameraX = column * TileLayer.tileSize + 8 << 10;
                cameraY = row * TileLayer.tileSize << 10;
                moving = false;
                pushing = false;
                player.setAnim(9);
                GameLoop.inputEnabled = true;
                snapping = false;

                for (int k = objectCount; --k >= 0; ) {
                    short target = objectTargets[k];
                    MapObject point = objects[target];
                    int pointX = point.x;
                    int pointY = point.y;
                    if (sideX == pointX && playerY == pointY && objectKinds[k] == -1) {
                        currentIndex = target;
                        break;
                    }
                }
            }
        }

        // Landing on object sprites considers only those within one tile of the visible area that
        // are active, enabled and vertically overlapping. The horizontal test uses the middle half
        // of the player's width (segB, segC).
        if (blocked != 1) {
            for (int k = objectCount; --k >= 0; ) {
                Cursor sprite = objectSprites[k];
                int spriteX = sprite.x;
                int spriteY = sprite.y;
                if (spriteX > viewLeft - TileLayer.tileSize && spriteX < viewLeft + MainCanvas.screenWidth + TileLayer.tileSize && spriteY > viewTop - TileLayer.tileSize && spriteY < viewTop + MainCanvas.screenHeight + TileLayer.tileSize) {
                    int top = sprite.y + sprite.hitTop();
                    int bottom = sprite.y + sprite.hitBottom();
                    if (active[objectTargets[k]] && sprite.enabled && playerY + player.hitTop() <= bottom && playerY + player.hitBottom() >= top) {
                        int left = sprite.x + sprite.hitLeft();
                        int right = sprite.x + sprite.hitRight();
                        // A landing puts the player on the sprite's x and y. Non-sliding kinds
                        // trigger their point and any packed entry on that tile at once. Sliding
                        // kinds 0 and 5 set pushing instead, so updateObjectPhase carries the
                        // player.
                        if (playerX + segB <= right && playerX + segB + segC >= left) {
                            moving = false;
                            currentIndex = objectTargets[k];
                            cameraY = sprite.y << 10;
                            player.setAnim(3);
                            resetAnimation();
                            GameLoop.inputEnabled = false;
                            snapping = false;
                            if (objectKinds[k] != 0 && objectKinds[k] != 5) {
                                cameraX = sprite.x << 10;
                                pushing = false;
                                triggerObject();
                                unlockExit();
                                return;
                            }

                            pushing = true;
                            pushIndex = (short) k;
                            cameraX = sprite.x << 10;
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Strict box overlap between the player and each enabled node. A hit bakes the arc offset into
     * cameraY, opens a 3000 ms chasing window that blocks further node hits, and knocks the player
     * one tile away from the node's x with animation 5. Kind 1 nodes waiting in state 0 also
     * switch to animation 5.
     */
    private static void checkNodeHits() {
        int playerX = cameraX >> 10;
        int playerY = cameraY >> 10;

        for (int k = nodeCount; --k >= 0; ) {
            if (nodes[k].enabled) {
                int nodeX = nodes[k].x;
                int nodeY = nodes[k].y;
                Cursor node = nodes[k];
                if (node != null) {
                    int hit = 0;
                    int playerLeft = playerX + player.hitLeft();
                    int playerRight = playerX + player.hitRight();
                    int playerTop = playerY + player.hitTop();
                    int playerBottom = playerY + player.hitBottom();
                    int nodeLeft = nodeX + node.hitLeft();
                    int nodeRight = nodeX + node.hitRight();
                    int nodeTop = nodeY + node.hitTop();
                    int nodeBottom = nodeY + node.hitBottom();
                    if (playerLeft < nodeRight && playerRight > nodeLeft && playerTop < nodeBottom && playerBottom > nodeTop) {
                        hit = 1;
                    }

                    if (hit != 0) {
                        if (nodeKinds[k] == 1 && nodeStates[k] == 0) {
                            node.setAnim(5);
                        }

                        // scrollDelta is added because startMove below resets it to 0, so the
                        // player keeps its drawn height.
                        cameraY += scrollDelta;
                        chasing = true;
                        timeout = GameScreen.nowMillis() + 3000;
                        turnThreshold = (cameraY >> 10) + (MainCanvas.screenHeight >> 1);
                        // startMove with animate false leaves scrolling off, so it is set here to
                        // run the knockback without a hop animation.
                        if (playerX > nodeX) {
                            lastDir = 6;
                            startMove(playerX, playerY, playerX + TileLayer.tileSize, playerY, false);
                            scrolling = true;
                        } else {
                            lastDir = 4;
                            startMove(playerX, playerY, playerX - TileLayer.tileSize, playerY, false);
                            scrolling = true;
                        }

                        player.setAnim(5);
                    }
                }
            }
        }
    }

    /**
     * Like checkNodeHits, but the player's box is taken at its drawn height, including the arc
     * offset. Types 1 and 2 knock the player one tile back against its facing unless they are in
     * animation state 3. Type 6 adds 314 to the score, once per animation-1 switch. No chasing
     * window is opened here.
     */
    private static void checkActorHits() {
        int playerX = cameraX >> 10;
        int playerY = (cameraY >> 10) + (scrollDelta >> 10);

        for (int k = actorCount; --k >= 0; ) {
            if (actors[k].enabled) {
                int actorX = actors[k].x;
                int actorY = actors[k].y;
                Cursor actor = actors[k];
                if (actor != null) {
                    int hit = 0;
                    int playerLeft = playerX + player.hitLeft();
                    int playerRight = playerX + player.hitRight();
                    int playerTop = playerY + player.hitTop();
                    int playerBottom = playerY + player.hitBottom();
                    int actorLeft = actorX + actor.hitLeft();
                    int actorRight = actorX + actor.hitRight();
                    int actorTop = actorY + actor.hitTop();
                    int actorBottom = actorY + actor.hitBottom();
                    if (playerLeft < actorRight && playerRight > actorLeft && playerTop < actorBottom && playerBottom > actorTop) {
                        hit = 1;
                    }

                    if (hit != 0) {
                        switch (actorTypes[k]) {
                            case 1:
                            case 2:
                                if (actors[k].animState == 3) {
                                    break;
                                }

                                cameraY += scrollDelta;
                                // Facing left (3) knocks the player right and facing right (1)
                                // knocks it left. startMove does not change speed, so at most one
                                // of these branches runs.
                                if (player.speed == 3) {
                                    lastDir = 6;
                                    startMove(playerX, playerY, playerX + TileLayer.tileSize, playerY, false);
                                    scrolling = true;
                                }

                                if (player.speed == 1) {
                                    lastDir = 4;
                                    startMove(playerX, playerY, playerX - TileLayer.tileSize, playerY, false);
                                    scrolling = true;
                                }
                                break;
                            case 6:
                                if (actors[k].animState != 1) {
                                    actors[k].setAnim(1);
                                    GameLoop.score += 314;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the highest-indexed actor on the given point, or -1 if none.
     */
    private static int findActorIndex(int position) {
        for (int i = actorCount - 1; i >= 0; --i) {
            if (actorPositions[i] == position) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Updates every object sprite except kind -1, and slides enabled kinds 0 and 5 across their
     * point's width at 2 pixels per frame. A point at x 100 with width 40 keeps the sprite near 80
     * to 120. A player riding it (pushing with a matching pushIndex) moves the same 2 pixels, 2048
     * in fixed point.
     */
    private static void updateObjectPhase() {
        for (int k = objectCount; --k >= 0; ) {
            byte kind;
            if ((kind = objectKinds[k]) != -1) {
                Cursor sprite = objectSprites[k];
                sprite.update();
                if (sprite.enabled) {
                    switch (kind) {
                        case 0:
                        case 5:
                            MapObject point = objects[objectTargets[k]];
                            if (objectPhase[k] == 0) {
                                if (sprite.x > point.x - (point.width >> 1)) {
                                    sprite.x -= 2;
                                    if (pushing && pushIndex == k) {
                                        cameraX -= 2048;
                                    }
                                    continue;
                                }

                                objectPhase[k] = 1;
                                continue;
                            }

                            if (objectPhase[k] == 1) {
                                if (sprite.x < point.x + (point.width >> 1)) {
                                    sprite.x += 2;
                                    if (pushing && pushIndex == k) {
                                        cameraX += 2048;
                                    }
                                    continue;
                                }

                                objectPhase[k] = 0;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }

    }

    /**
     * Advances each enabled actor. Types 1 and 2 drop 8 pixels per frame in animation state 2
     * until they hit a solid tile, then switch to animation 3. Once state is 3 with animState -1,
     * type 2 returns to its point and restarts while type 1 disappears.
     */
    private static void updateActors() {
        int playerX = cameraX >> 10;
        int playerY = cameraY >> 10;

        for (int i = actorCount - 1; i >= 0; --i) {
            Cursor actor;
            if ((actor = actors[i]).enabled) {
                actor.update();
                switch (actorTypes[i]) {
                    case 1:
                    case 2:
                        if (actor.state == 3 && actor.animState == -1) {
                            if (actorTypes[i] == 2) {
                                actor.y = (short) objects[actorPositions[i]].y;
                                actor.setAnim(0);
                            } else {
                                actor.enabled = false;
                            }
                        }

                        if (actor.animState == 2) {
                            actor.y += 8;
                            int blocked;
                            if ((blocked = GameLoop.layers[1].isBlocked(actor.x, actor.y)) == 1) {
                                actor.setAnim(3);
                            }
                        }
                        break;
                    case 4:
                        MapObject point = objects[actorPositions[i]];
                        // A type 4 actor reveals the hidden kind 2 node on its point once the
                        // player enters the point's box, extended by its full width and height on
                        // each side, and then hides itself.
                        if (playerX >= point.x - point.width && playerX <= point.x + point.width && playerY >= point.y - point.height && playerY <= point.y + point.height) {
                            for (int k = nodeCount; --k >= 0; ) {
                                if (nodeKinds[k] == 2 && !nodes[k].enabled && nodeTargets[k] == actorPositions[i] && nodeStates[k] == 0) {
                                    nodes[k].enabled = true;
                                    nodes[k].setAnim(0);
                                    // State 5 marks the node as revealed. onInteract moves it on
                                    // to state 1 when its sprite reports state 0.
                                    nodeStates[k] = 5;
                                    actors[i].enabled = false;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private static void updateNodes() {
        for (int i = nodeCount - 1; i >= 0; --i) {
            Cursor node;
            if ((node = nodes[i]).enabled) {
                node.update();
                byte kind;
                // Kind 0 nodes step along each point's first link at 2 pixels per axis per frame,
                // and a point with no links ends the path. The arrival test below needs exact
                // equality with nodeHomeX/Y, so the 2-pixel steps must land on the next point.
                if ((kind = nodeKinds[i]) == 0) {
                    if (nodeStates[i] == 0) {
                        if (objects[nodeTargets[i]].links.length == 0) {
                            continue;
                        }

                        short next = objects[nodeTargets[i]].links[0];
                        nodeTargets[i] = next;
                        int nodeX = node.x;
                        int nodeY = node.y;
                        int nextX = objects[next].x;
                        int nextY = objects[next].y;
                        if (nodeX < nextX) {
                            nodes[i].dx = 2;
                        }

                        if (nodeX > nextX) {
                            nodes[i].dx = -2;
                        }

                        if (nodeY < nextY) {
                            nodes[i].dy = 2;
                        }

                        if (nodeY > nextY) {
                            nodes[i].dy = -2;
                        }

                        nodeHomeX[i] = objects[next].x;
                        nodeHomeY[i] = objects[next].y;
                        nodeStates[i] = 1;
                    }
                } else if (kind == 1) {
                    switch (nodeStates[i]) {
                        case 0: {
                            int roll;
                            // Kind 1 in state 0 starts a jump with a chance of about 50 in 1000
                            // per frame. The target is one of the eight cells 4 tiles across and 3
                            // tiles up, down or level (or straight up or down) for which isBlocked
                            // returns 1.
                            if ((roll = GameScreen.randomInRange(0, 999)) < 50) {
                                int nodeX = node.x;
                                int nodeY = node.y;
                                int openCount = 0;

                                for (int dir = 1; dir <= 9; ++dir) {
                                    int tilesX = 0;
                                    int tilesY = 0;
                                    if (dir != 5) {
                                        switch (dir) {
                                            case 1:
                                                tilesX = -4;
                                                tilesY = -3;
                                                break;
                                            case 2:
                                                tilesX = 0;
                                                tilesY = -3;
                                                break;
                                            case 3:
                                                tilesX = 4;
                                                tilesY = -3;
                                                break;
                                            case 4:
                                                tilesX = -4;
                                                tilesY = 0;
                                                break;
                                            case 6:
                                                tilesX = 4;
                                                tilesY = 0;
                                                break;
                                            case 7:
                                                tilesX = -4;
                                                tilesY = 3;
                                                break;
                                            case 8:
                                                tilesX = 0;
                                                tilesY = 3;
                                                break;
                                            case 9:
                                                tilesX = 4;
                                                tilesY = 3;
                                                break;
                                            default:
                                                break;
                                        }

                                        int candidateX = nodeX + tilesX * TileLayer.tileSize;
                                        int candidateY = nodeY + tilesY * TileLayer.tileSize;
                                        int blocked;
                                        if ((blocked = GameLoop.layers[1].isBlocked(candidateX, candidateY)) == 1) {
                                            scratchFlags[dir] = true;
                                            scratchX[dir] = candidateX;
                                            scratchY[dir] = candidateY;
                                            ++openCount;
                                        } else {
                                            scratchFlags[dir] = false;
                                            scratchX[dir] = 0;
                                            scratchY[dir] = 0;
                                        }
                                    }
                                }

                                // Takes the pick-th flagged direction in order: with flags at 2, 4
                                // and 9 and pick 2, seen reaches 2 at dir 4. The chosen direction
                                // also selects the jump animation, and onInteract places the node
                                // at nodeHomeX/Y when that animation ends.
                                if (openCount > 0) {
                                    int pick = GameScreen.randomInRange(1, openCount);
                                    int chosen = 0;
                                    byte seen = 0;

                                    for (int dir = 0; dir < 10; ++dir) {
                                        if (scratchFlags[dir]) {
                                            ++seen;
                                        }

                                        if (seen == pick) {
                                            chosen = dir;
                                            break;
                                        }
                                    }

                                    nodeStates[i] = 3;
                                    nodeHomeX[i] = scratchX[chosen];
                                    nodeHomeY[i] = scratchY[chosen];
                                    node.setAnim(chosen);
                                }
                            }
                            break;
                        }
                        // State 2 returns to waiting with a chance of about 10 in 100 per frame.
                        case 2: {
                            int roll;
                            if ((roll = GameScreen.randomInRange(0, 99)) < 10) {
                                nodeStates[i] = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (kind == 2) {
                    // Kind 2 in state 1 closes on the player by 1 pixel per axis per frame until
                    // it strays beyond margin from its point.
                    if (nodeStates[i] == 1) {
                        int playerX = cameraX >> 10;
                        int playerY = cameraY >> 10;
                        if (playerX < node.x) {
                            --node.x;
                        }

                        if (playerX > node.x) {
                            ++node.x;
                        }

                        if (playerY < node.y) {
                            --node.y;
                        }

                        if (playerY > node.y) {
                            ++node.y;
                        }

                        int homeX = objects[nodeTargets[i]].x;
                        int homeY = objects[nodeTargets[i]].y;
                        int nodeX = node.x;
                        int nodeY = node.y;
                        if (nodeX < homeX - margin || nodeX > homeX + margin || nodeY < homeY - margin || nodeY > homeY + margin) {
                            nodeStates[i] = 4;
                        }
                    } else if (nodeStates[i] == 4) {
                        int jitterX = GameScreen.randomInRange(-2, 2);
                        int jitterY = GameScreen.randomInRange(-2, 2);
                        node.x += jitterX;
                        node.y += jitterY;
                        int homeX = objects[nodeTargets[i]].x;
                        int homeY = objects[nodeTargets[i]].y;
                        if (homeX < node.x) {
                            --node.x;
                        }

                        if (homeX > node.x) {
                            ++node.x;
                        }

                        if (homeY < node.y) {
                            --node.y;
                        }

                        if (homeY > node.y) {
                            ++node.y;
                        }

                        if (node.x == homeX && node.y == homeY) {
                            nodeStates[i] = 0;
                            node.enabled = false;
                            node.setAnim(3);
                        }
                    }
                }

                // On arrival, kind 0 and 1 nodes in state 1 stop moving and wait for their next
                // leg.
                if (nodeStates[i] == 1 && nodeKinds[i] != 2 && node.x == nodeHomeX[i] && node.y == nodeHomeY[i]) {
                    nodeStates[i] = 0;
                    node.dx = 0;
                    node.dy = 0;
                }
            }
        }

    }

    /**
     * Spawns the valid spriteFlags entry whose packed tile matches the player's tile and marks it
     * invalid and visited, so it spawns only once and load can replay it. It also sets exitReached
     * and switches the headerByte25 sprite on that tile to animation 1. visited must already be
     * sized by load.
     */
    private static void unlockExit() {
        int column = (cameraX >> 10) / TileLayer.tileSize;
        int row = (cameraY >> 10) / TileLayer.tileSize;

        for (int i = GameLoop.spriteFlags.length - 1; i >= 0; --i) {
            if (GameLoop.spriteValid[i]) {
                int tileY = (GameLoop.spriteFlags[i] & 0xfff000) >> 12;
                int tileX;
                if ((tileX = GameLoop.spriteFlags[i] & 0xfff) == column && tileY == row) {
                    int kind = GameLoop.spriteFlags[i] >> 24 & 0xff;
                    exitReached = true;
                    GameLoop.spawnObject(kind, (short) column, (short) row);
                    GameLoop.spriteValid[i] = false;
                    visited[i] = true;

                    for (int k = objectCount; --k >= 0; ) {
                        if (objectSprites[k].type == GameLoop.headerByte25 && objects[objectTargets[k]].x / TileLayer.tileSize == tileX && objects[objectTargets[k]].y / TileLayer.tileSize == tileY) {
                            objectSprites[k].setAnim(1);
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Reloads through the game loop. update calls this when the player leaves the map or falls too
     * far.
     */
    private void abort() {
        game.reloadLevel();
    }

    /**
     * Clips to the view, then draws object sprites, actors and nodes, with the player and hint
     * cursor last so they end up on top. World sprites use the negated view origin as their offset
     * and are skipped unless within one tile of the screen.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameLoop.viewWidth, GameLoop.viewHeight);
        int viewLeft = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
        int viewTop = GameLoop.mapHeight - (GameLoop.viewHeight >> 1);
        int offsetX = -viewLeft;
        int offsetY = -viewTop;
        int minX = viewLeft - TileLayer.tileSize;
        int maxX = viewLeft + MainCanvas.screenWidth + TileLayer.tileSize;
        int minY = viewTop - TileLayer.tileSize;
        int maxY = viewTop + MainCanvas.screenHeight + TileLayer.tileSize;

        for (int k = objectCount; --k >= 0; ) {
            Cursor sprite;
            if (objectKinds[k] != -1 && (sprite = objectSprites[k]).enabled) {
                int spriteX = sprite.x;
                int spriteY = sprite.y;
                if (spriteX > minX && spriteX < maxX && spriteY > minY && spriteY < maxY) {
                    objectSprites[k].draw(offsetX, offsetY);
                }
            }
        }

        for (int i = actorTypes.length - 1; i >= 0; --i) {
            Cursor sprite;
            if ((sprite = actors[i]).enabled) {
                int spriteX = sprite.x;
                int spriteY = sprite.y;
                if (spriteX > minX && spriteX < maxX && spriteY > minY && spriteY < maxY) {
                    sprite.draw(offsetX, offsetY);
                }
            }
        }

        for (int i = nodeCount - 1; i >= 0; --i) {
            Cursor sprite;
            if ((sprite = nodes[i]).enabled) {
                int spriteX = sprite.x;
                int spriteY = sprite.y;
                if (spriteX > minX && spriteX < maxX && spriteY > minY && spriteY < maxY) {
                    sprite.draw(offsetX, offsetY);
                }
            }
        }

        // The player is drawn from cameraX/Y in screen coordinates, raised by the hop arc.
        // onInteract zeroes its own x and y so the offset alone places it.
        int playerX = (cameraX >> 10) - viewLeft;
        int playerY = (cameraY >> 10) - viewTop + (scrollDelta >> 10);
        player.draw(playerX, playerY);
        if (cursor.enabled) {
            cursor.draw(offsetX, offsetY);
        }

    }

    /**
     * Shows or hides the highest-indexed actor on the point. Nothing happens if no actor is there.
     */
    public static final void setActorActive(int position, boolean enable) {
        int found = -1;

        for (int k = actorCount; --k >= 0; ) {
            if (actorPositions[k] == position) {
                found = k;
                break;
            }
        }

        if (found > -1) {
            if (enable) {
                actors[found].enabled = true;
                return;
            }

            actors[found].enabled = false;
        }

    }

    /**
     * Shows the object sprite on the point, such as one load hid on a fixed point, and restarts
     * animation 0.
     */
    public static final void activateObject(int target) {
        int found = -1;

        for (int k = objectCount; --k >= 0; ) {
            if (objectTargets[k] == target) {
                found = k;
                break;
            }
        }

        if (found > -1) {
            objectSprites[found].enabled = true;
            objectSprites[found].setAnim(0);
        }

    }

    /**
     * Receives a sprite and advances the level according to its type and state. The type tests at
     * the end apply in addition to whichever branch ran above.
     */
    public static final void onInteract(Cursor sprite) {
        // headerByte15 nodes in sprite state 0 start chasing (node state 1) and re-enable their
        // linked type 4 actor. This match uses equals, unlike the identity checks below.
        if (sprite.type == GameLoop.headerByte15) {
            for (int k = nodeCount; --k >= 0; ) {
                if (nodes[k].equals(sprite) && sprite.state == 0) {
                    sprite.setAnim(2);
                    nodeStates[k] = 1;
                    nodes[k].enabled = true;
                    actors[nodeLinks[k]].enabled = true;
                }
            }
        } else if (sprite.type == GameLoop.headerByte14) {
            for (int k = nodeCount; --k >= 0; ) {
                if (nodes[k] == sprite) {
                    sprite.setAnim(0);
                    sprite.update();
                    sprite.dx = 0;
                    sprite.dy = 0;
                    nodes[k].x = nodeHomeX[k];
                    nodes[k].y = nodeHomeY[k];
                    nodeStates[k] = 0;
                    break;
                }
            }
        } else if (sprite == cursor) {
            // Hint cursor states. State 1 with the player visible hides the player. State 0 while
            // hidden moves the camera and cursor to the exit point. State 1 while hidden shows the
            // player, stops scrolling and restarts the 3000 ms timeout. State 0 while visible
            // hides the cursor and clears GameLoop.inputEnabled.
            if (sprite.state == 1 && player.enabled) {
                player.enabled = false;
                cursor.setAnim(0);
            } else if (sprite.state == 0 && !player.enabled) {
                cursor.setAnim(1);
                cameraX = exitX << 10;
                cameraY = exitY << 10;
                viewTileX = exitX;
                viewTileY = exitY;
                cursor.x = exitX;
                cursor.y = exitY;
            } else if (sprite.state == 1 && !player.enabled) {
                player.enabled = true;
                player.setAnim(0);
                scrolling = false;
                timeout = GameScreen.nowMillis() + 3000;
                cursor.setAnim(0);
            } else if (sprite.state == 0 && player.enabled) {
                cursor.enabled = false;
                GameLoop.inputEnabled = false;
            }
        } else if (sprite == player) {
            switch (player.state) {
                case 1:
                    player.setAnim(2);
                    player.update();
                    break;
                case 3:
                case 6:
                    player.setAnim(0);
                    inTransition = false;
                    break;
                case 5:
                    player.setAnim(4);
                    break;
                // State 9 ends the sideways step begun in moveAndCollide. The player moves one
                // tile in its facing, triggers the point found there, checks for a packed entry on
                // the new tile, and game.scene0 restarts.
                case 9:
                    player.setAnim(0);
                    player.update();
                    GameLoop.inputEnabled = false;
                    player.x = 0;
                    player.y = 0;
                    if (player.speed == 1) {
                        cameraX += TileLayer.tileSize << 10;
                    } else if (player.speed == 3) {
                        cameraX -= TileLayer.tileSize << 10;
                    }

                    if (currentIndex >= 0) {
                        triggerObject();
                    }

                    unlockExit();
                    game.scene0.restart();
                    break;
                case 10:
                    player.setAnim(14);
                    player.update();
                    break;
                case 11:
                    player.setAnim(15);
                    player.update();
                    break;
                case 12:
                    player.setAnim(16);
                    player.update();
                    break;
                case 13:
                    player.setAnim(16);
                    player.update();
                    break;
                // State 19 is the turn. Without turnPending it just flips facing and clears the
                // busy flag. With turnPending it flips facing and starts the hop chooseMove
                // prepared, using the same direction animations as startMove.
                case 19:
                    if (!turnPending) {
                        player.setAnim(0);
                        player.speed = player.speed == 3 ? 1 : 3;
                        player.update();
                        GameLoop.inputEnabled = false;
                        break;
                    }

                    turnPending = false;
                    player.speed = player.speed == 3 ? 1 : 3;
                    player.setAnim(19);
                    player.update();
                    switch (lastDir) {
                        case 1:
                        case 3:
                            player.setAnim(11);
                            break;
                        case 2:
                            player.setAnim(10);
                            break;
                        case 4:
                        case 6:
                            player.setAnim(1);
                            break;
                        case 7:
                        case 9:
                            player.setAnim(12);
                            break;
                        case 8:
                            player.setAnim(13);
                            break;
                        default:
                            break;
                    }

                    scrolling = true;
                    break;
                default:
                    break;
            }
        }

        // headerByte19 sprites in states 0 and 1 advance to animations 1 and 2. headerByte08 and
        // headerByte23 go back to frame 0, headerByte26 switches to animation 1, and headerByte25
        // to animation 2.
        if (sprite.type == GameLoop.headerByte19 && (sprite.state == 0 || sprite.state == 1)) {
            sprite.setAnim(sprite.state + 1);
        }

        if (sprite.type == GameLoop.headerByte08 || sprite.type == GameLoop.headerByte23) {
            sprite.reset();
            sprite.setFrame(0, 0);
        }

        if (sprite.type == GameLoop.headerByte26) {
            sprite.setAnim(1);
        }

        if (sprite.type == GameLoop.headerByte25) {
            sprite.setAnim(2);
        }

    }

    /**
     * Runs when a hop reaches its target. It sets moving and calls moveAndCollide once to test for
     * ground; a landing triggers the point found and checks for a packed entry. If nothing was
     * landed on and no chasing window is open, the player starts falling; otherwise the landing
     * animation is reset unless state 9 is playing.
     */
    private void restart() {
        scrollDelta = 0;
        scrolling = false;
        // currentIndex is cleared first so triggerObject only runs for a point moveAndCollide
        // actually found.
        currentIndex = -1;
        moving = true;
        moveAndCollide();
        if (!moving) {
            if (currentIndex > -1) {
                triggerObject();
            }

            unlockExit();
        }

        if (!chasing) {
            if (moving) {
                startRun();
                return;
            }

            if (player.animState != 9) {
                resetAnimation();
            }
        }

    }

    /**
     * Ends the level and clears the checkpoint. hasBonus is set only when the score beats the
     * stored best in scores2[0][MainCanvas.maxLines], which is then replaced and the total
     * recomputed; an equal score does not count.
     */
    public static final void markComplete() {
        finished = true;
        selected = -1;
        GameLoop.hasBonus = false;
        if (GameLoop.score > GameScreen.scores2[0][MainCanvas.maxLines]) {
            GameLoop.hasBonus = true;
            GameScreen.scores2[0][MainCanvas.maxLines] = GameLoop.score;
            GameScreen.recomputeTotalScore();
        }

    }

    /**
     * Starts animation 1 on the highest-indexed actor on the point, but only if that actor is
     * shown.
     */
    public static final void wakeActor(int position) {
        int found = -1;

        for (int k = actorCount; --k >= 0; ) {
            if (actorPositions[k] == position) {
                found = k;
                break;
            }
        }

        if (found > -1 && actors[found].enabled) {
            actors[found].setAnim(1);
        }

    }

    /**
     * Picks the landing animation: state 14 gets animation 18 and every other state gets animation
     * 3.
     */
    private static void resetAnimation() {
        switch (player.state) {
            case 2:
            case 17:
                player.setAnim(3);
                return;
            case 14:
                player.setAnim(18);
                return;
            case 15:
                player.setAnim(3);
                return;
            case 16:
                player.setAnim(3);
                return;
            default:
                player.setAnim(3);
                return;
        }

    }
}
