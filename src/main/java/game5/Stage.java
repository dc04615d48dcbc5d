/*
 * Runs one lane-based side-scrolling stage: start() builds the player, enemies, bonuses and a
 * ground sprite from level data, then update() advances it once per frame and paint() draws it
 * back to front. Horizontal positions are fixed point with 10 fractional bits, so 1024 means one
 * pixel. Each update handles keys, lane shifts, scrolling and speed, then bonus motion, tile and
 * sprite collisions, and finally recentres the map view. Crashes and slowdown tiles count events,
 * and endGame() divides the score by that count plus one. onSpriteFinished() is the animation-end
 * callback that closes ducks, crash phases and bonus legs.
 */
package game5;

import javax.microedition.lcdui.Graphics;

public final class Stage
{
  private GameLoop game;
  /**
   * Set once the stage ends; the next update() then raises GameLoop.finished and stops all
   * updates.
   */
  private static boolean gameOver = false;
  /**
   * Scroll position in 1/1024 pixels; scrollX >> 10 is the player's left edge in map pixels for
   * collisions and drawing.
   */
  public static int scrollX;
  /**
   * The player's vertical map position in pixels, moved 4 pixels per update toward targetY during
   * a lane change.
   */
  public static int cameraY;
  /**
   * Current lane, 0 at the top to 4 at the bottom; it changes only once cameraY reaches targetY.
   */
  private static byte lane;
  private static boolean itemShown;
  private static boolean dying;
  private static int resumeTime;
  private static boolean launching;
  public static int playerX;
  private static int targetX;
  private static boolean moving;
  private static int targetY;
  private static boolean changingLane;
  private static boolean ducking;
  /**
   * Pixels the player is lifted when drawn, kept between 0 and 8 by the ramp tiles.
   */
  private static byte bounce;
  private static int speed;
  private static int acceleration;
  private static byte savedState;
  private static boolean finished;
  public static Cursor player;
  private static Cursor[] enemies;
  /**
   * Crashes plus first contacts with slowdown tiles; endGame() divides the score by this plus one.
   */
  private static int eventCount;
  public static byte[] enemyTypes;
  public static short[] enemyLanes;
  public static short enemyCount;
  private static byte bonusCount;
  private static Cursor[] bonuses;
  public static byte[] bonusTypes;
  public static short[] bonusLanes;
  private static byte[] bonusStates;
  private static Cursor ground;
  private static Cursor pickup;
  private static byte frameCounter = 0;
  private static boolean flip;
  private static int slotCount;
  private static boolean[] drawn;
  /**
   * Draw slots: 0 to enemyCount-1 are enemies, then one per bonus, and the last slot is the
   * player.
   */
  private static short[] drawOrder;

  private static boolean slowed = false;

  public Stage(GameLoop paramGFBundella)
  {
    game = paramGFBundella;
  }

  /**
   * Stops at once when the stage or game loop has finished, so nothing moves after endGame() has
   * run.
   */
  public final void update()
  {
    if (gameOver) {
      GameLoop.finished = true;
    }
    if ((game.running) || (GameLoop.finished)) {
      return;
    }
    if (finished) {
      endGame();
    }
    if ((!GameLoop.inputEnabled) && (!dying)) {
      handleKeys();
    }
    if (changingLane) {
      if (cameraY > targetY) {
        cameraY -= 4;
        if (cameraY == targetY) {
          changingLane = false;
          lane = (byte)(lane - 1);
        }
      }
      if (cameraY < targetY) {
        cameraY += 4;
        if (cameraY == targetY) {
          changingLane = false;
          lane = (byte)(lane + 1);
        }
      }
    }
    // The counter wraps from 7 back to 1, so dust particles spawn every sixth update while not
    // ducking, with more sprays at higher speed states.
    frameCounter = (byte)(frameCounter + 1); if (frameCounter > 6) {
      frameCounter = (byte)(frameCounter - 6);
      if (!ducking) {
        int cameraOriginX = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
        int cameraOriginY = GameLoop.mapHeight - (GameLoop.viewHeight >> 1);
        int x = (scrollX >> 10) - cameraOriginX;
        int y = cameraY - cameraOriginY + TileLayer.tileSize;
        if (player.state == 0) {
          if (flip) {
            GameScreen.spawnParticle((byte)2, x, y, -6, -2, -2, -1, 6, 12, false);
          } else {
            GameScreen.spawnParticle((byte)2, x + TileLayer.tileSize, y - 8, -6, -2, -2, -1, 6, 12, false);
          }
          flip = !flip;
        }
        if ((player.state == 1) || (player.state == 2)) {
          GameScreen.spawnParticle((byte)2, x, y, -6, -2, -2, -1, 6, 12, false);
          GameScreen.spawnParticle((byte)2, x + TileLayer.tileSize, y - 8, -6, -2, -2, -1, 6, 12, false);
        }
        if (player.state == 2) {
          GameScreen.spawnParticle((byte)2, x, y, -4, -1, -2, -1, 6, 12, false);
          GameScreen.spawnParticle((byte)2, x + TileLayer.tileSize, y - 8, -4, 0, -2, -1, 6, 12, false);
        }
      }
    }
    if ((!finished) && (!dying)) {
      // Speed grows by 256 per update from 1024 until it reaches 12288, which is 12 pixels per
      // update, after 44 steps.
      scrollX += speed;
      playerX += speed;
      if (speed < 12288)
        speed += acceleration;
    }
    // While a crash is pending, the player's target is pinned to the current screen position so it
    // does not drift.
    if (launching) {
      moving = true;
      targetX = (scrollX + (player.x << 10));
    }
    if (moving) {
      // Moves 8 pixels per update toward targetX and snaps to it on overshoot, which also ends the
      // move.
      if (playerX < targetX) {
        playerX += 8192;
        if (playerX > targetX) {
          playerX = targetX;
          moving = false;
        }
      }
      if (playerX > targetX) {
        playerX -= 8192;
        if (playerX < targetX) {
          playerX = targetX;
          moving = false;
        }
      }
    }
    // After the 1.5 second crash pause: the first pass turns the launch into a glide 10 tiles
    // ahead; once the glide ends the player is reset to running and the scroll is recentred on it.
    if ((dying) && (GameScreen.nowMillis() >= resumeTime) && (player.state != 6)) {
      if ((playerX == targetX) && (!launching)) {
        moving = false;
        player.setState(0);
        dying = false;
        player.x = 0;
        scrollX = (playerX - ((GameLoop.viewWidth >> 1) << 10) + (TileLayer.tileSize << 10));
      } else if ((moving) && (launching)) {
        launching = false;
        targetX = (scrollX + (player.x << 10) + ((TileLayer.tileSize * 10) << 10));
        playerX = (scrollX + (player.x << 10));
        moving = true;
      }
    }

    // Speed promotes the run animation: state 1 from 4 pixels per update and state 2 from 8. It is
    // skipped once the level end has forced a slow run.
    if (!slowed) {
      if ((speed >= 4096) && (player.state == 0)) {
        player.setState(1);
      }
      if ((speed >= 8192) && (player.state == 1)) {
        player.setState(2);
      }
    }
    updateBonuses();
    pickup.update();
    checkCollisions();
    if (player != null) {
      player.update();
    }
    // The view centre follows the player but is clamped so the view never shows past either edge
    // of layer 1.
    GameLoop.mapWidth = (playerX >> 10);
    int layerWidth = GameLoop.layers[1].width;
    if (GameLoop.mapWidth < GameLoop.viewWidth >> 1) {
      GameLoop.mapWidth = (GameLoop.viewWidth >> 1);
    } else if (GameLoop.mapWidth > layerWidth - (GameLoop.viewWidth >> 1)) {
      GameLoop.mapWidth = (layerWidth - (GameLoop.viewWidth >> 1));

      // Reaching the right clamp drops speed to 4 pixels per update and sets slowed so the run
      // state cannot climb again.
      if (!ducking) {
        speed = 4096;
        slowed = true;
        if (player.state != 0) {
          player.setState(0);
        }
      }

      if (GameLoop.mapWidth >= layerWidth)
        finished = true;
    }
  }

  /**
   * Frees each sprite's image, commits, and clears the arrays so that a later start() builds fresh
   * ones.
   */
  public static final void release()
  {
    if (ground != null) {
      Cursor.release(ground.imageId);
    }
    if (pickup != null) {
      Cursor.release(pickup.imageId);
    }
    if (player != null) {
      Cursor.release(player.imageId);
    }
    if (enemies != null) {
      for (int j = 0; j < enemies.length; j++)
        if (enemies[j] != null) {
          Cursor.release(enemies[j].imageId);
        }
    }
    if (bonuses != null) {
      for (int j = 0; j < bonuses.length; j++)
        if (bonuses[j] != null) {
          Cursor.release(bonuses[j].imageId);
        }
    }
    Cursor.commit();
    player = null;
    bonuses = null;
    enemies = null;
  }

  // Orders the draw slots by ascending y; the last slot is the player.
  private static void sortDrawOrder()
  {
    // Selection sort: each pass takes the undrawn slot with the smallest y, so lower sprites are
    // drawn later and overlap higher ones.
    int j = 0;
    int lowest = 0;
    for (int slot = slotCount; --slot >= 0; ) {
      drawn[slot] = false;
      drawOrder[slot] = -1;
    }
    for (int pass = slotCount; --pass >= 0; )
    {
      int lowestY = 1000000;
      for (int slot = 0; slot < slotCount; slot++)
      {
        // The player is compared as if 8 pixels lower, so anything within 8 pixels below its top
        // is drawn before it. Strict comparisons make ties go to the lower slot index.
        if ((slot == slotCount - 1) && (!drawn[slot]) && (cameraY + 8 < lowestY)) {
          lowestY = cameraY;
          lowest = slot;
        }

        if ((slot >= enemyCount) && (slot < slotCount - 1) && 
          (bonuses[(slot - enemyCount)].y < lowestY) && (!drawn[slot])) {
          lowestY = bonuses[(slot - enemyCount)].y;
          lowest = slot;
        }

        if (slot < enemyCount) {
          int y = enemies[slot].y;
          // Type 12 enemies are sorted one tile higher than their y.
          if (enemyTypes[slot] == 12) {
            y -= TileLayer.tileSize;
          }
          if ((y < lowestY) && (!drawn[slot])) {
            lowestY = y;
            lowest = slot;
          }
        }
      }
      drawn[lowest] = true;
      drawOrder[(j++)] = ((short)lowest);
    }
  }

  public static final void paint(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, GameLoop.viewWidth, GameLoop.viewHeight);

    int viewLeft = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
    int viewTop = GameLoop.mapHeight - (GameLoop.viewHeight >> 1);
    int scrollPixels;
    // Scrolling past the layer width ends the stage even without the finish clamp in update().
    if (((scrollPixels = scrollX >> 10) > GameLoop.layers[1].width) && 
      (!gameOver)) {
      endGame();
    }

    sortDrawOrder();
    for (int i = 0; i < drawOrder.length; i++)
      if (drawOrder[i] == slotCount - 1) {
        if (pickup.enabled) {
          pickup.draw(-viewLeft, -viewTop);
        }

        int drawX = scrollPixels - viewLeft;
        int drawY = cameraY - viewTop - bounce;

        player.draw(drawX + 8, drawY + 16 - 2 - 4);
      }
      else if (drawOrder[i] >= enemyCount) {
        int bonus = drawOrder[i] - enemyCount;

        bonuses[bonus].draw(-viewLeft, -viewTop);
      } else
        if ((drawOrder[i] >= 0) && (enemies[drawOrder[i]].enabled)) {
          Cursor s;
          // Sprites made from headerByte31 are drawn as two frames at the same spot; other enemies
          // are animated here in paint rather than in update().
          if ((s = enemies[drawOrder[i]]).type == GameLoop.headerByte31) {
            s.setFrame(0, 0);
            s.draw(-viewLeft, -viewTop);
            s.setFrame(0, 1);
            s.draw(-viewLeft, -viewTop);
          }
          else {
            s.update();
            s.draw(-viewLeft, -viewTop);
          }
        }
    int layerWidth = GameLoop.layers[1].width;

    int edgeX = layerWidth - viewLeft;

    // Three ground frames mark the right end of layer 1: one at the top, one stacked under it, and
    // one 8 pixels above the screen bottom.
    ground.setFrame(0, 0);
    ground.draw(edgeX, 0);
    int frameHeight = ground.getHeight();
    ground.setFrame(1, 0);
    ground.draw(edgeX, frameHeight);
    ground.setFrame(2, 0);
    ground.draw(edgeX, MainCanvas.screenHeight - 8);

    // Undoes any translation the draw calls left on the Graphics.
    paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
  }

  /**
   * Must run after enemyTypes, enemyLanes, bonusTypes and bonusLanes are filled; the lane arrays
   * hold indices into GameLoop.sprites that give each object's start position.
   */
  public static final void start()
  {
    speed = 1024;
    acceleration = 256;
    // The player starts four tiles above the bottom of layer 1, in the middle lane 2.
    int startY = GameLoop.layers[1].height - 4 * TileLayer.tileSize;

    playerX = ((GameLoop.viewWidth >> 1) << 10);
    GameLoop.mapWidth = (playerX >> 10);
    GameLoop.mapHeight = (GameLoop.layers[1].height - (GameLoop.viewHeight >> 1));
    GameLoop.inputEnabled = false;
    // Base score before ducking bonuses and the division in endGame().
    GameLoop.score = 8000;

    enemyCount = (short)enemyTypes.length;
    enemies = new Cursor[enemyCount];

    byte enemyVariant = 0; for (int i = 0; i < enemyCount; i++) {
      // Types up to 11 share one template: 0 to 5 use state 0 with variant equal to the type, and
      // 6 to 11 use state 1 with variant type minus 6. For example type 8 gives state 1, variant
      // 2.
      if (enemyTypes[i] <= 11) {
        enemies[i] = GameLoop.createSprite(GameLoop.headerByte12);
      } else if (enemyTypes[i] == 12) {
        enemies[i] = GameLoop.createSprite(GameLoop.headerByte31);
      } else if (enemyTypes[i] == 13) {
        enemies[i] = GameLoop.createSprite(GameLoop.headerByte32);
      }
      if (enemyTypes[i] <= 11)
      {
        int enemyState = 0;
        if (enemyTypes[i] >= 6) {
          enemyState = 1;
          enemyVariant = (byte)(enemyTypes[i] - 6);
        }
        else {
          enemyVariant = enemyTypes[i];
        }
        enemies[i].variant = enemyVariant;
          enemies[i].setState(enemyState);
      }
      enemies[i].x = GameLoop.sprites[enemyLanes[i]].x;
      enemies[i].y = GameLoop.sprites[enemyLanes[i]].y;
      if (enemyTypes[i] == 12) {
        enemies[i].y -= 8;
      }
    }
    // Lane changes shift targetY by 16 pixels, so lanes 0 to 4 run from 32 pixels above this line
    // to 32 below.
    targetY = startY;
    lane = 2;

    // 16384 is 16 pixels in fixed point.
    scrollX = 16384;
    cameraY = startY;
    changingLane = false;
    ducking = false;
    bounce = 0;

    bonusCount = (byte)bonusTypes.length;
    // One draw slot per enemy and bonus, plus one for the player.
    slotCount = enemyCount + bonusCount + 1;
    drawn = new boolean[slotCount];
    drawOrder = new short[slotCount];

    bonuses = new Cursor[bonusCount];
    bonusStates = new byte[bonusCount];
    for (int i = 0; i < bonusCount; i++) {
      switch (bonusTypes[i]) {
      case 0:
        bonuses[i] = GameLoop.createSprite(GameLoop.headerByte19);
        bonuses[i].setState(0);
        break;
      case 1:
        bonuses[i] = GameLoop.createSprite(GameLoop.headerByte20);
        bonuses[i].setState(0);
      }

      bonuses[i].x = 0;
      bonuses[i].y = 0;
      bonuses[i].x = GameLoop.sprites[bonusLanes[i]].x;
      bonuses[i].y = GameLoop.sprites[bonusLanes[i]].y;
      bonusStates[i] = 0;
    }

    byte playerTemplate = GameLoop.headerByte06;
    // Mode 1 picks the template from GameScreen.modeFlag; other modes choose one of the two at
    // random.
    if (GameLoop.gameMode == 1) {
      if (!GameScreen.modeFlag)
        playerTemplate = GameLoop.headerByte16;
    }
    else
      playerTemplate = GameScreen.randomInRange(0, 1) == 0 ? GameLoop.headerByte16 : 
        GameLoop.headerByte06;
    player = GameLoop.createSprite(playerTemplate);
    player.flags[3][2] |= 8;
    player.setState(0);
    player.speed = 1;

    ground = GameLoop.createSprite(GameLoop.headerByte21);

    pickup = GameLoop.createSprite(GameLoop.headerByte30);
    pickup.enabled = false;

    // Runs after every sprite has been created.
    Cursor.commit();

    gameOver = false;
    finished = false;
    itemShown = false;
    dying = false;
    launching = false;
    moving = false;
    slowed = false;

    GameScreen.nowMillis();
    eventCount = 0;
  }

  private static void handleKeys()
  {
    // Lane changes and ducking are ignored while a duck is in progress; a lane change starts only
    // when none is running and the edge lane is not already reached.
    if (!ducking) {
      if (((GameLoop.keyState & 0x10) != 0) && (!changingLane) && 
        (lane != 0)) {
        changingLane = true;
        targetY -= 16;
      }
      if (((GameLoop.keyState & 0x20) != 0) && (!changingLane) && 
        (lane != 4)) {
        changingLane = true;
        targetY += 16;
      }
      // A duck is refused while a slowdown pickup is shown; the current state is saved so
      // onSpriteFinished() can restore it.
      if ((!itemShown) && ((GameLoop.keyState & 8) != 0)) {
        ducking = true;
        savedState = (byte)player.state;
        player.setState(3);
      }
    }
  }

  private static void checkCollisions()
  {
    int tileFlag = 0;
    int scrollPixels = scrollX >> 10;
    int viewLeft = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
    // Probe the four corners of the player's 16x16 box for a tile.
    for (int corner = 3; corner >= 0; corner--) {
      int probeX = 0; int probeY = 0;
      switch (corner) {
      case 0:
        probeX = scrollPixels;
        probeY = cameraY;
        break;
      case 1:
        probeX = scrollPixels;
        probeY = cameraY + 16 - 1;
        break;
      case 2:
        probeX = scrollPixels + 16 - 1;
        probeY = cameraY;
        break;
      case 3:
        probeX = scrollPixels + 16 - 1;
        probeY = cameraY + 16 - 1;
      }

      tileFlag = GameLoop.layers[1].tileAt(probeX, probeY);
      if (tileFlag > 0) {
        break;
      }
    }
    // A ducking player ignores every tile effect and is handled as if on an empty tile.
    if (ducking) {
      tileFlag = 0;
    }

    switch (tileFlag) {
    case 0:
      bounce = 0;
      itemShown = false;
      break;
    // Slowdown tile: speed falls to one pixel per update every frame on it, but the pickup, event
    // count and state reset happen only once per contact, because itemShown is cleared only on an
    // empty tile.
    case 1:
      speed = 1024;
      if (!itemShown) {
        eventCount += 1;
        pickup.setState(0);
        pickup.x = scrollPixels;
        pickup.y = cameraY;
        pickup.update();
        pickup.enabled = true;
        itemShown = true;
        player.setState(0);
      }
      break;
    // Tiles 32, 34 and 48 set, lower or raise the draw lift in steps of 2 within 0 to 8.
    case 32:
      bounce = 8;
      break;
    case 34:
      bounce = (byte)(bounce - 2);
      if (bounce < 0) {
        bounce = 0;
      }
      break;
    case 48:
      bounce = (byte)(bounce + 2);
      if (bounce > 8)
        bounce = 8;
    }
    int leftBound = player.boundLeft();
    int rightBound = player.boundRight();
    int playerLeft = scrollPixels + leftBound;
    int playerRight = scrollPixels + rightBound;
    for (int e = enemyCount; --e >= 0; )
    {
      int enemyX;
      // Only enabled enemies still in state 0 or 1, horizontally within one tile of the screen,
      // are tested.
      if ((enemies[e].enabled) && (enemies[e].state < 2) && ((enemyX = enemies[e].x) > viewLeft - TileLayer.tileSize) && (enemyX < viewLeft + MainCanvas.screenWidth + TileLayer.tileSize))
      {
        int enemyState = 0;
        if (enemyTypes[e] >= 6)
          enemyState = 1;
        // Converts a map y to a lane number on the same 0 to 4 scale as lane, using the layer's
        // origin row.
        int enemyLane = enemies[e].y / TileLayer.tileSize - GameLoop.layers[1].originRow + 6;
        if (enemies[e].type == GameLoop.headerByte31) {
          enemies[e].setFrame(0, 0);
          // A headerByte31 enemy seen from a lane other than its own is tested against the lane
          // above it and drawn with its second frame.
          if (lane != enemyLane)
          {
            enemyLane--;
            enemies[e].setFrame(0, 1);
          }
        }

        if (lane == enemyLane) {
          int enemyLeft = enemies[e].x + enemies[e].boundLeft();
          int enemyRight = enemies[e].x + enemies[e].boundRight();
          // Overlap means either edge of the player lies inside the enemy's span. Types up to 11
          // are hit by running into a state 0 enemy or ducking into a state 1 enemy; types 12 and
          // 13 always count.
          if ((((playerLeft >= enemyLeft) && (playerLeft <= enemyRight)) || ((playerRight >= enemyLeft) && (playerRight <= enemyRight))) && (
            (enemyTypes[e] <= 11) ? 
            ((enemyState == 0) && (!ducking)) || ((enemyState != 0) && (ducking)) : 
            (enemyTypes[e] == 12) || (enemyTypes[e] == 13)))
          {
            if (enemyTypes[e] <= 11) {
              // Moves the enemy to state 2 or 3, which removes it from later tests, and adds 1555
              // points.
              enemies[e].setState(enemies[e].state + 2);
              
              GameLoop.score += 1555; }
            else {
              // A ducking player or one already in a crash state passes through.
              if ((player.state > 3) || (ducking)) {
                continue;
              }
              // Crash: the player stops and waits 1500 ms, and the launch fields tell update() to
              // glide forward afterwards.
              player.setState(4);
              speed = 0;
              dying = true;
              resumeTime = (GameScreen.nowMillis() + 1500);
              launching = true;
              eventCount += 1;
            }
          }
        }
      }
    }
    for (int bonus = bonusCount; --bonus >= 0; ) {
      int bonusX = bonuses[bonus].x;
      int bonusY = bonuses[bonus].y;
      if (!bonuses[bonus].enabled) {
        continue;
      }
      if ((bonusX > viewLeft - TileLayer.tileSize) && (bonusX < viewLeft + MainCanvas.screenWidth + TileLayer.tileSize))
      {
        int bonusLane = bonusY / TileLayer.tileSize - GameLoop.layers[1].originRow + 6;
        if (lane != bonusLane) {
          continue;
        }
        int bonusLeft = bonusX + bonuses[bonus].boundLeft();
        int bonusRight = bonusX + bonuses[bonus].boundRight();
        // Touching a bonus in the same lane causes the same crash; type 0 bonuses also switch to
        // their hit state 2, which updateBonuses() leaves alone.
        if ((((playerLeft >= bonusLeft) && (playerLeft <= bonusRight)) || ((playerRight >= bonusLeft) && (playerRight <= bonusRight))) && (
          player.state <= 3) && (!ducking))
        {
          player.setState(4);
          speed = 0;
          dying = true;
          resumeTime = (GameScreen.nowMillis() + 1500);
          launching = true;
          eventCount += 1;
          if (bonusTypes[bonus] == 0) {
            bonuses[bonus].setState(1);
            bonusStates[bonus] = 2;
          }
        }
      }
    }
  }

  public static final void endGame()
  {
    gameOver = true;
    GameScreen.nowMillis();
    
    // For example 8000 plus two ducking bonuses of 1555 gives 11110, which one crash halves to
    // 5555.
    GameLoop.score /= (eventCount + 1);
    GameLoop.hasBonus = false;
    // Only a score above the stored entry replaces it, and hasBonus then reports the improvement.
    if (GameLoop.score > GameScreen.scores2[2][MainCanvas.maxLines]) {
      GameLoop.hasBonus = true;
      GameScreen.scores2[2][MainCanvas.maxLines] = GameLoop.score;
      GameScreen.recomputeTotalScore();
    }
  }

  /**
   * Called when a sprite's animation ends; the bonus states it sets drive the next step in
   * updateBonuses().
   */
  public static final void onSpriteFinished(Cursor paramXDCursor)
  {
    if (paramXDCursor == player) {
      // Ending a duck restores the saved state and clears keyState. It then rechecks collisions,
      // since tiles were ignored while ducking, and sprays six particles.
      if (ducking) {
        ducking = false;
        player.setState(savedState);
        GameLoop.keyState = 0;
        checkCollisions();
        int i = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
        GameScreen.spawnParticle((byte)2, (scrollX >> 10) - i, cameraY - TileLayer.tileSize, -6, -2, -2, -1, 2, 5, false);
        GameScreen.spawnParticle((byte)2, (scrollX >> 10) - i + TileLayer.tileSize, cameraY - TileLayer.tileSize - 8, -6, -2, -2, -1, 2, 5, false);
        GameScreen.spawnParticle((byte)2, (scrollX >> 10) - i, cameraY - TileLayer.tileSize, -4, 0, 1, 3, 2, 5, false);
        GameScreen.spawnParticle((byte)2, (scrollX >> 10) - i + TileLayer.tileSize, cameraY - TileLayer.tileSize - 8, -4, 0, 1, 3, 2, 5, false);
        GameScreen.spawnParticle((byte)2, (scrollX >> 10) - i, cameraY - TileLayer.tileSize, 0, 4, 1, 3, 2, 5, false);
        GameScreen.spawnParticle((byte)2, (scrollX >> 10) - i + TileLayer.tileSize, cameraY - TileLayer.tileSize - 8, 0, 4, 1, 3, 2, 5, false);
      }
      // Moves a crashed player from state 4 to 5 when the crash animation ends.
      if (player.state == 4) {
        player.setState(5);
        player.update();
      }
    } else {
      int i;
      // A headerByte20 bonus that finished a leg returns to state 0, so updateBonuses() starts the
      // next leg.
      if (paramXDCursor.type == GameLoop.headerByte20) {
        for (i = bonusCount; --i >= 0; ) {
          if (paramXDCursor == bonuses[i]) {
            bonusStates[i] = 0;
            break;
          }
        }
      }
      else if (paramXDCursor.type == GameLoop.headerByte19) {
        // A headerByte19 bonus that finished its hit animation goes to state 3 and flies off to
        // the right.
        for (i = bonusCount; --i >= 0; ) {
          if (paramXDCursor == bonuses[i]) {
            bonusStates[i] = 3;
            bonuses[i].setState(2);
            bonuses[i].update();
            break;
          }
        }
      }
      else if (paramXDCursor == pickup)
        paramXDCursor.enabled = false;
      else
        paramXDCursor.enabled = false;
    }
  }

  /**
   * bonusStates: 0 waiting, 1 moving, 2 hit, 3 leaving. Each bonus is animated even when disabled,
   * and only enabled ones move.
   */
  private static void updateBonuses()
  {
    int viewLeft = GameLoop.mapWidth - (GameLoop.viewWidth >> 1);
    for (int k = bonusCount; --k >= 0; ) {
      bonuses[k].update();
      Cursor s;
      if (!(s = bonuses[k]).enabled)
        continue;
      int bonusX;
      if (bonusStates[k] == 0) {
        // Type 1 bonuses walk a chain of map objects through links[0]: each leg picks the downward
        // or upward animation by the next point's y, and the lane index moves on to that point.
        if (bonusTypes[k] == 1) {
          MapObject fromPoint = GameLoop.sprites[bonusLanes[k]];
          MapObject toPoint = GameLoop.sprites[GameLoop.sprites[bonusLanes[k]].links[0]];
          bonuses[k].y = fromPoint.y;
          if (toPoint.y > bonuses[k].y)
            bonuses[k].setState(0);
          else {
            bonuses[k].setState(1);
          }
          bonusStates[k] = 1;
          bonusLanes[k] = GameLoop.sprites[bonusLanes[k]].links[0];
        } else {
          bonusX = s.x;
          // Type 0 bonuses start moving one pixel per update only while within one tile of the
          // screen.
          if ((bonusX > viewLeft - TileLayer.tileSize) && (bonusX < viewLeft + MainCanvas.screenWidth + TileLayer.tileSize))
          {
            bonusStates[k] = 1;
            bonuses[k].setState(0);
          } else {
            bonusStates[k] = 0;
          }
        }
      } else if (bonusStates[k] == 1) {
        if (bonusTypes[k] == 1) {
          // When a moving type 1 bonus reaches or passes its target y, it switches to its
          // end-of-leg animation, and that animation's end triggers onSpriteFinished().
          if ((s.state == 0) && (
            s.y >= GameLoop.sprites[bonusLanes[k]].y)) {
            s.setState(3);
          }
          if ((s.state == 1) && 
            (s.y <= GameLoop.sprites[bonusLanes[k]].y))
            s.setState(2);
        }
        else {
          s.x++;
        }
      }
      else if (bonusStates[k] == 3) {
        // A leaving bonus moves 8 pixels per update and is disabled once past one tile beyond the
        // screen's right edge.
        s.x += 8;
        if (s.x > viewLeft + MainCanvas.screenWidth + TileLayer.tileSize)
          s.enabled = false;
      }
    }
  }
}
