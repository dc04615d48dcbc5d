/*
 * Moves one grid unit each tick using a bit set held in flags. update steps toward homeX/homeY by
 * speed along each set direction bit (0x1 toward smaller y, 0x2 larger y, 0x4 smaller x, 0x8
 * larger x), and fires follow-up steps when timer or frameTimer reaches zero. A dropping unit
 * (0x2000) lands through attachTo, which places it in the row after its support; resolveCollision
 * then calls chainWith, which links units in the column whose facing bits match. update later
 * clears, promotes or removes the linked units, and launch turns type 1 units into score. Shared
 * state lives in LevelController statics such as phase, flags, board and chainCount.
 */
package app.level;

public final class Unit
  extends Entity
{
  /**
   * Kind selector: 0 and 1 take different branches in onHit, attachTo, resolveCollision and
   * launch, while setSpriteFrame and isWalkable act only on type 0.
   */
  public byte type;
  /**
   * Link mask set by initTypeFlags from type and animIndex; chainWith compares it between units,
   * e.g. a landing unit with bit 2 links to one holding bit 1.
   */
  public byte facing;
  /**
   * isStageOne tests for 1 and isAdvanced for 2 or more; chainWith adds the chain length to it,
   * and launch squares it into the score.
   */
  public byte stage;
  /**
   * Counts down once per update while positive; setSpriteFrame, scheduleDelay and arm load it, and
   * update reacts at 24 and 0.
   */
  public short frameTimer;
  
  /**
   * Hitbox as x offset, y offset, width and height relative to x and y; getBounds needs at least
   * four entries.
   */
  public static byte[] offsets;
  public static int counter;
  public static byte rowSpeedMax;
  public static byte dropSpeed;
  /**
   * Speed given in phase 3 to a non-walkable unit that starts moving toward larger y from the
   * 0x200000 trigger.
   */
  public static byte spd;
  /**
   * Speed given by chainWith to every linked unit and to every unit lifted above a chain.
   */
  public static byte fallSpd;
  public static byte baseSpeed;
  /**
   * Upper bound for the per-tick speed gain of a falling 0x4000000 unit in phase 3.
   */
  public static byte maxDelay;
  public static byte speedLimit;
  public static byte rowSpeedMin;
  
  public static final void yieldThread()
  {
    Thread.yield();
  }
  
  /**
   * animIndex must be assigned before setSpriteIndex, because the animation set is spriteBase +
   * animIndex and the random frame is drawn from that sequence's length.
   */
  public Unit(int type, int animIndex, int initialFlags, int spriteBase, int startX, int startY, int destX, int destY, int column, int row, int speed)
  {
    this.type = ((byte)type);
    this.animIndex = ((byte)animIndex);
    flags = initialFlags;
    setSpriteIndex(spriteBase);
    // An empty sequence leaves frameIndex at the 0 set by setSpriteIndex instead of calling
    // randomBelow with 0.
    if (GameCore.animSequences[animSet].length < 1) {
      new StringBuffer().append("oh, oh: ").append(toString()).toString();
    } else {
      frameIndex = ((byte)GameCore.randomBelow(GameCore.animSequences[animSet].length));
    }
    // Position and move target start equal; each direction bit already present in initialFlags
    // then shifts the target one speed step.
    x = (this.targetX = (short)startX);
    y = (this.targetY = (short)startY);
    // speed is still 0 here: it is set below, after these offsets
    if ((flags & 0x1) != 0L) {
      targetY = ((short)(targetY - this.speed));
    }
    if ((flags & 0x2) != 0L) {
      targetY = ((short)(targetY + this.speed));
    }
    if ((flags & 0x4) != 0L) {
      targetX = ((short)(targetX - this.speed));
    }
    if ((flags & 0x8) != 0L) {
      targetX = ((short)(targetX + this.speed));
    }
    // homeX/homeY are the stop lines: update clears a direction bit once x or y reaches them.
    homeX = ((short)destX);
    homeY = ((short)destY);
    this.column = ((byte)column);
    this.row = ((byte)row);
    this.speed = ((byte)speed);
    stage = 0;
    frameTimer = 0;
    timer = 0;
    // facing depends on type and animIndex, both set above; setSpriteFrame may then add bit 0x20
    // and a frame timer.
    initTypeFlags();
    setSpriteFrame(animIndex, true);
  }
  
  /**
   * Only type 0 is affected: animIndex 3 gains bit 0x20, and a special unit (0x1000000) gets a
   * frameTimer between 768 and 888 when animate is true, or between 576 and 696 otherwise.
   */
  public final void setSpriteFrame(int animIndex, boolean animate)
  {
    if (type != 0) {
      return;
    }
    if (animIndex == 3) {
      flags |= 0x20;
    }
    if ((flags & 0x1000000) != 0L) {
      frameTimer = ((short)(animate ? GameCore.randomBetween(768, 888) : GameCore.randomBetween(576, 696)));
    }
  }
  
  /**
   * Sections run in a fixed order, so bits changed early in a tick are seen later in the same
   * tick, e.g. a rising 0x4000000 unit that reaches speed 0 gains 0x2 and the falling section
   * handles it at once.
   */
  public final void update()
  {
    super.update();
    

    // A 0x200000 unit whose timer has run out starts falling toward rowSpawnY, unless it is
    // already falling.
    if (((flags & 0x200000) != 0L) && (timer <= 0) && ((flags & 0x2) == 0L))
    {
      flags |= 2L;
      if ((LevelController.phase == 3) && (!isWalkable())) {
        speed = spd;
      }
      homeY = LevelController.rowSpawnY;
    }
    

    // 0x4000 units leave the board and the side list once they reach homeY.
    if (((flags & 0x4000) != 0L) && (y <= homeY)) {
      onLanded();
    }
    

    // Reaching homeY while moving toward smaller y clears 0x1 and restores the idle sprite.
    if ((flags & 0x1) != 0L)
    {
      if (y <= homeY)
      {
        flags &= 0xFFFFFFFFFFFFFFFEL;
        resetSprite();
      }
      

      // 0x4000000 units lose 1 speed per tick and reverse at 0: from speed 3 the steps are 2, 1,
      // 0, and the fourth tick turns it toward rowSpawnY.
      if ((flags & 0x4000000) != 0L) {
        if (speed == 0) {
          flags &= 0xFFFFFFFFFFFFFFFEL;
          flags |= 2L;
          homeY = LevelController.rowSpawnY;
        } else {
          speed = ((byte)(speed - 1));
        }
      }
    }
    

    if ((flags & 0x2) != 0L)
    {
      // In phase 3, a falling 0x4000000 unit speeds up by 1 per tick until it reaches maxDelay.
      if (((flags & 0x4000000) != 0L) && 
        (LevelController.phase == 3) && (speed < maxDelay)) {
        speed = ((byte)(speed + 1));
      }
      

      if (y >= homeY)
      {
        flags &= 0xFFFFFFFFFFFFFFFDL;
        // The first landing in phase 2 rebuilds the grid, recounts the pieces and switches to
        // phase 3 with phaseTicks at 0, so this runs once per switch.
        if (LevelController.phase == 2)
        {
          GameCore.resetLevelGrid();
          

          LevelController.countPieces();
          

          LevelController.phaseTicks = 0;
          LevelController.phase = 3;
          

          LevelController.applyEffect(2048);
        }
        // In phase 3, a 0x4000000 unit other than animIndex 12 sets 0x40 and schedules its action
        // 24 ticks later; in every other case it is hit at once.
        if ((flags & 0x4000000) != 0L)
        {
          if ((LevelController.phase == 3) && (animIndex != 12))
          {
            flags |= 0x40;
            scheduleAction(24);
          }
          else
          {
            onHit();
          }
        }
        else if ((flags & 0x200000) != 0L) {
          // kill is scheduleAction(0), so a unit that is not idle stays.
          kill();
        }
      }
    }
    

    // Horizontal moves advance targetX by speed each tick until x reaches homeX; reset then ends
    // the move.
    if ((flags & 0x4) != 0L) {
      if (x <= homeX) {
        reset();
      } else {
        targetX = ((short)(targetX - speed));
      }
    }
    if ((flags & 0x8) != 0L) {
      if (x >= homeX) {
        reset();
      } else {
        targetX = ((short)(targetX + speed));
      }
    }
    

    if ((flags & 0x2000) != 0L)
    {
      // The topmost unit of this column is the candidate support.
      Unit localUnit = LevelController.topSpriteInColumn(column);
      // these pieces pass through busy pieces until a settled one is found
      if ((type == 1) && ((animIndex == 14) || (animIndex == 1))) {
        // Steps down past busy units that have no pending 0x80 until it meets an idle one or
        // reaches row 0.
        while ((localUnit != null) && (!localUnit.isIdle()) && ((localUnit.flags & 0x80) == 0L) && (localUnit.row != 0)) {
          localUnit = LevelController.spriteAt(localUnit.column, localUnit.row - 1);
        }
      }
      // Lands when exactly at homeY or when the hitboxes overlap; with no support, attachTo places
      // the unit at the board base.
      if ((y == homeY) || ((localUnit != null) && (GameCore.rectsOverlap(localUnit.getBounds(), getBounds())))) {
        attachTo(localUnit);
      }
    }
    





    // Units lifted by chainWith (0x40000 with 0x1) swap to 0x80000 at their new homeY and raise
    // LevelController flag 4.
    if (((flags & 0x40000) != 0L) && (y <= homeY))
    {
      flags &= 0xFFFFFFFFFFFBFFFFL;
      flags |= 524288L;
      LevelController.flags |= 4;
    }
    

    // 0x8000 is a pending outcome that fires at timer 0: 0x10000 promotes with effects; an
    // advanced unit is removed (animIndex 4) or raises flag 8; any other unit gets its idle sprite
    // back and, if 0x2000000 is set, a new 52-tick delay.
    if (((flags & 0x8000) != 0L) && (timer == 0))
    {
      flags &= 0xFFFFFFFFFFFF7FFFL;
      if ((flags & 0x10000) != 0L) {
        promote();
        LevelController.flags |= 0x20;
        ParticleSystem.spawnScene(53, 3, x << 8, y << 8);
        ParticleSystem.spawnScene(54, 3, x << 8, y << 8);
      }
      else if (isAdvanced())
      {
        if (animIndex == 4) {
          kill();
        } else {
          LevelController.flags |= 8;
        }
      }
      else
      {
        resetSprite();
        if ((flags & 0x2000000) != 0L)
        {
          flags |= 0x40;
          scheduleDelay(52);
        }
      }
    }
    

    // 0x80 fires when the timer set by chainWith expires.
    if (((flags & 0x80) != 0L) && (timer == 0))
    {
      flags &= 0xFFFFFFFFFFFFFF7FL;
      Unit localUnit1 = LevelController.spriteAt(column, row - 1);
      // With 0x100000 and facing bit 2, the idle unit one row lower inherits 0x100000 and 0x20000
      // and is chained from this unit. update is then called again on this unit within the same
      // tick.
      if (((flags & 0x100000) != 0L) && ((facing & 0x2) == 2) && (localUnit1 != null) && (localUnit1.isIdle()))
      {
        localUnit1.flags |= 1048576L;
        localUnit1.flags |= ((flags & 0x20000) != 0L ? 131072L : 0L);
        
        ParticleSystem.spawnScene(43, 3, localUnit1.x << 8, localUnit1.y + LevelController.cellStepY << 8);
        chainWith(localUnit1);
        update();
      }
      else
      {
        // Otherwise the chain ends here: 0x100000 with facing bit 8 or animIndex 4 promotes the
        // unit and sets chainCount to 2.
        if (((flags & 0x100000) != 0L) && (((facing & 0x8) == 8) || (animIndex == 4)))
        {
          promote();
          LevelController.chainCount = 2;
        }
        // Bit 0x20 is cleared only for units that are neither advanced nor 0x10000.
        if ((!isAdvanced()) && ((flags & 0x10000) == 0L)) {
          flags &= 0xFFFFFFFFFFFFFFDFL;
        }
        // Enters the 0x8000 outcome step, which fires after 6 ticks.
        flags |= 32768L;
        setSpriteIndex(14);
        timer = 6;
      }
    }
    

    // A 0x4000000 unit touching the player's hitbox is launched.
    if (((flags & 0x4000000) != 0L) && (GameCore.rectsOverlap(getBounds(), LevelController.player.getBounds()))) {
      jump();
    }
    if ((flags & 0x20000) != 0L) {
      ParticleSystem.spawnScene(57, 1, x << 8, y << 8);
    }
    // The countdown stops at 0 instead of going negative.
    if (frameTimer > 0) {
      frameTimer = ((short)(frameTimer - 1));
    }
    if ((flags & 0x1000000) != 0L)
    {

      if (frameTimer == 24) {
        flags |= 0x40;
      } else if ((frameTimer == 0) && ((flags & 0x1000000) != 0L)) {
        LevelController.flags |= 0x40;
      }
      // The particle variant cycles through 0 to 4 by grid position and stateTicks, e.g. column 1,
      // row 2 at stateTicks 7 gives (2*3+7)%5 = 3.
      ParticleSystem.spawnComposite(56, 0, x << 8, y << 8, 
        ((column + 1) * (row + 1) + GameCore.instance.stateTicks) % 5);
    }
    // A delay set by scheduleDelay makes the unit special when it runs out, unless it is advanced;
    // markSpecial clears 0x2000000, so this fires once.
    if (((flags & 0x2000000) != 0L) && (frameTimer == 0) && 
      (!isAdvanced())) {
      markSpecial();
    }
    // The 0x8000000 state set by arm ends when its 4-tick frameTimer runs out.
    if (((flags & 0x8000000) != 0L) && (frameTimer == 0))
    {
      flags &= 0xFFFFFFFFF7FFFFFFL;
      resetSprite();
    }
    // Type 1 units with animIndex 3 to 11 or 13 emit a trail every tick; launch scores the same
    // range by stage.
    if ((type == 1) && (((animIndex >= 3) && (animIndex <= 11)) || (animIndex == 13))) {
      ParticleSystem.spawnComposite(59, 0, x << 8, y << 8, animIndex);
    }
  }
  
  /**
   * Reads GameCore grid cell 2 for the given axis; it uses no state of this unit.
   */
  public final int getOffset(int axis)
  {
    return GameCore.getGridCell(2, axis);
  }
  
  public final void onLanded()
  {
    // The board is indexed rows first, then columns; an out-of-range unit skips the cell clear and
    // is only removed from the side list.
    if ((column >= 0) && (column < LevelController.board[0].length) && (row >= 0) && (row < LevelController.board.length)) {
      LevelController.board[row][column] = null;
    }
    LevelController.removeSideSprite(this);
  }
  
  /**
   * Returns left, top, right and bottom as a new array, e.g. x=100, y=50 with offsets
   * {-8,-8,16,16} gives {92,42,108,58}.
   */
  public final int[] getBounds()
  {
    int i = x + offsets[0];
    int j = y + offsets[1];
    int k = i + offsets[2];
    int m = j + offsets[3];
    return new int[] { i, j, k, m };
  }
  
  public final void setSpriteIndex(int base)
  {
    // E.g. resetSprite's base 59 with animIndex 2 selects set 61.
    animSet = ((short)(base + animIndex));
    frameIndex = 0;
  }
  
  public final boolean isWalkable()
  {
    // These are the only type 0 indices that receive a nonzero facing in initTypeFlags.
    if ((type == 0) && ((animIndex == 0) || (animIndex == 1) || (animIndex == 2) || (animIndex == 7) || (animIndex == 8))) {
      return true;
    }
    return false;
  }
  
  public final boolean isIdle()
  {
    // scheduleAction sets 0x100, onHit swaps it for 0x200, and chainWith sets 0x4000; any of them
    // makes the unit busy.
    if ((((flags & 0x4000) == 0L) && ((flags & 0x100) == 0L) && ((flags & 0x200) == 0L))) {
      return true;
    }
    return false;
  }
  
  public final boolean isReady(int paramInt)
  {
    // Combines board bounds with isIdle, isWalkable and the absence of both special bits.
    if ((LevelController.inBounds(column, row)) && 
      (isIdle()) && (isWalkable()) && ((flags & 0x1000000) == 0L) && ((flags & 0x2000000) == 0L)) {
      return true;
    }
    return false;
  }
  
  public final boolean isStageOne()
  {
    if (stage == 1) {
      return true;
    }
    return false;
  }
  
  public final boolean isAdvanced()
  {
    // chainWith adds the chain length to stage, so a chain of two or more links counts here.
    if (stage >= 2) {
      return true;
    }
    return false;
  }
  
  public final void promote()
  {
    // Sets exactly 2, even if chainWith had raised stage higher.
    stage = 2;
  }
  
  public final boolean tryActivate(long bits)
  {
    // Same test as isReady without the bounds check; on success it sets 0x20000 plus the caller's
    // bits.
    if ((isWalkable()) && (isIdle()) && ((flags & 0x1000000) == 0L) && ((flags & 0x2000000) == 0L))
    {
      flags |= 0x20000 | bits;
      return true;
    }
    return false;
  }
  
  /**
   * Links this unit and the units in the following rows of its column onto landing while their
   * facing bits match. Each linked unit is marked 0x4000|0x20|0x1, sent toward smaller y, and
   * passes its bonus bits to landing.
   */
  public final void chainWith(Unit landing)
  {
    int i = 0;
    
    // Only an idle, in-bounds type 0 landing can start a chain.
    if ((landing == null) || (landing.type != 0) || (!landing.isIdle())) {
      return;
    }
    if (!LevelController.inBounds(landing.column, landing.row)) {
      return;
    }
    Unit localUnit1 = this;
    
    // walk up the column from this piece while it links with the landing piece
    while ((localUnit1 != null) && ((landing.flags & 0x80000) == 0L) && ((((landing.facing & 0x2) == 2) && ((localUnit1.facing & 0x1) == 1)) || (((landing.facing & 0x8) == 8) && ((localUnit1.facing & 0x2) == 2)) || (landing.animIndex == 4) || (localUnit1.facing == 16)))
    {
      // Links while landing lacks 0x80000 and one rule holds: landing facing 2 with this facing 1,
      // landing facing 8 with this facing 2, landing animIndex 4, or this facing 16.
      i++;
      localUnit1.flags |= 16417L;
      if (localUnit1.type == 0) {
        localUnit1.setSpriteIndex(98);
      }
      if (localUnit1.isStageOne()) {
        landing.promote();
      }
      if ((localUnit1.type == 1) && (localUnit1.animIndex == 1)) {
        landing.flags |= 65536L;
      }
      if ((localUnit1.flags & 0x20000) != 0L) {
        landing.flags |= 131072L;
      }
      if ((localUnit1.flags & 0x10000000) != 0L) {
        landing.flags |= 268435456L;
      }
      if ((localUnit1.flags & 0x20000000) != 0L) {
        landing.flags |= 536870912L;
      }
      if ((localUnit1.flags & 0x40000000) != 0L) {
        landing.flags |= 1073741824L;
      }
      if ((localUnit1.flags & 0x1000000) != 0L) {
        landing.markSpecial();
      }
      // The k-th link moves k cell steps, e.g. with cellStepY 10 the first moves 10 and the second
      // 20.
      localUnit1.homeY = ((short)(localUnit1.homeY - LevelController.cellStepY * i));
      localUnit1.speed = fallSpd;
      if ((localUnit1.flags & 0x80000) == 0L)
      {
        Unit localUnit2 = LevelController.inBounds(landing.column, landing.row - 1) ? LevelController.spriteAt(landing.column, landing.row - 1) : null;
        
        // Stops early when landing (facing 2, no 0x10000) has an idle unit one row lower with
        // facing 8 or animIndex 4. The 0x100000 set here lets update's 0x80 step continue the
        // chain downward.
        if (((landing.facing & 0x2) == 2) && ((landing.flags & 0x10000) == 0L) && (landing.isIdle()) && (localUnit2 != null) && (((localUnit2.facing & 0x8) == 8) || (localUnit2.animIndex == 4)) && (localUnit2.isIdle()))
        {
          landing.flags |= 1048576L;
          break;
        }
      }
      // A null result ends the walk.
      localUnit1 = LevelController.spriteAt(localUnit1.column, localUnit1.row + 1);
    }
    if (i > 0)
    {
      // A landing that already holds 0x80 keeps its running timer. Otherwise it gets 0x80|0x20,
      // sprite set 41, a timer of 5*i-2 (13 ticks for 3 links) and i more stage.
      if ((landing.flags & 0x80) == 0L)
      {
        landing.flags |= 160L;
        if ((flags & 0x1000000) != 0L) {
          landing.markSpecial();
        }
        landing.setSpriteIndex(41);
        landing.timer = ((short)(5 * i - 2));
        landing.stage = ((byte)(landing.stage + i));
      }
      // the pieces above the chain start falling
      while (localUnit1 != null)
      {
        // Units already lifted (0x40000) or linked (0x4000) keep their targets. The rest stop,
        // lose 0x2, and rise i cell steps with 0x40000|0x1.
        if (((localUnit1.flags & 0x40000) == 0L) && ((localUnit1.flags & 0x4000) == 0L))
        {
          localUnit1.reset();
          localUnit1.flags &= 0xFFFFFFFFFFFFFFFDL;
          localUnit1.flags |= 262145L;
          localUnit1.speed = fallSpd;
          localUnit1.homeY = ((short)(localUnit1.homeY - LevelController.cellStepY * i));
        }
        localUnit1 = LevelController.spriteAt(localUnit1.column, localUnit1.row + 1);
      }
    }
  }
  
  /**
   * After reset, clears bits 0x1, 0x2, 0x4, 0x8, 0x20 and 0x40 and zeroes the timer.
   */
  public final void halt()
  {
    reset();
    flags &= 0xFFFFFFFFFFFFFF90L;
    timer = 0;
  }
  
  public final void kill()
  {
    scheduleAction(0);
  }
  
  /**
   * Idle units only: clears 0x80 and 0x8000 and sets 0x100|0x20 with the timer. In phase 3,
   * animIndex 4 also promotes and raises flag 0x10, and non-special units add to chainCount.
   */
  public final void scheduleAction(int delay)
  {
    if (isIdle())
    {
      flags &= 0xFFFFFFFFFFFF7F7FL;
      flags |= 288L;
      timer = ((short)delay);
      if (LevelController.phase == 3)
      {
        if (animIndex == 4)
        {
          promote();
          LevelController.flags |= 0x10;
        }
        if ((flags & 0x1000000) == 0L) {
          LevelController.chainCount += 1;
        }
      }
    }
  }
  
  /**
   * Swaps 0x100 for 0x200, picks a burst by type and sets timer 2. In phase 3, it hands stage-one,
   * special, or non-advanced 0x20000 units of any type but 1 to dropSprite.
   */
  public final void onHit()
  {
    flags &= 0xFFFFFFFFFFFFFEFFL;
    flags |= 512L;
    if (type == 0)
    {
      if (((flags & 0x1000000) == 0L) && ((animIndex == 0) || (animIndex == 7) || (animIndex == 1) || (animIndex == 3) || (animIndex == 5) || (animIndex == 2) || (animIndex == 8))) {
        if (((flags & 0x200000) != 0L) && ((timer <= 0)) && (animIndex != 3) && (animIndex != 5))
        {
          // i is 8 plus randomBelow(8); the horizontal speed spreads the distance to the player
          // over i, e.g. a distance of 80 with i=10 gives 2048, which is 8 on the x << 8 scale.
          int i = 8 + GameCore.randomBelow(8);
          int j = i;
          int k = i;
          int m = 0;
          int n = i / 4;
          ParticleSystem.spawnParticle(31, 0, j, x << 8, y << 8, 
            (LevelController.player.x - x << 8) / k, -i << 8, m, n 
            << 8, animIndex, 0);
        } else {
          ParticleSystem.spawnComposite(41, 0, x << 8, y << 8, animIndex);
        }
      }
      if ((flags & 0x1000000) != 0L) {
        ParticleSystem.spawnComposite(40, 0, x << 8, y << 8, 6);
      }
      if (animIndex == 4) {
        ParticleSystem.spawnScene(52, 3, x << 8, y << 8);
      }
    }
    else if (type == 1)
    {
      if (animIndex == 12) {
        ParticleSystem.spawnScene(49, 0, x << 8, y << 8);
      } else {
        ParticleSystem.spawnComposite(58, 0, x << 8, y << 8, animIndex);
      }
    }
    timer = 2;
    
    if ((LevelController.phase == 3) && (type != 1) && 
      ((isStageOne()) || ((flags & 0x1000000) != 0L) || (((flags & 0x20000) != 0L) && (!isAdvanced())))) {
      LevelController.dropSprite(this);
    }
  }
  
  /**
   * Flood fill over the four neighbours, each scheduled 3 ticks after the unit that reached it
   * (delays 0, 3, 6 by distance). A type 0 animIndex 5 unit matches any kind and passes each
   * neighbour that neighbour's own animIndex. Recursion ends because scheduleAction makes a unit
   * non-idle before its neighbours are visited.
   */
  public final void propagate(int kind, int delay, boolean paramBoolean)
  {
    int i = (type == 0) && (animIndex == 5) ? 1 : 0;
    Unit localUnit;
    if ((isIdle()) && ((kind == animIndex) || (i != 0)))
    {
      scheduleAction(delay);
      if ((localUnit = LevelController.spriteAt(column - 1, row)) != null) {
        localUnit.propagate(i != 0 ? localUnit.animIndex : kind, delay + 3, true);
      }
      if ((localUnit = LevelController.spriteAt(column + 1, row)) != null) {
        localUnit.propagate(i != 0 ? localUnit.animIndex : kind, delay + 3, true);
      }
      // The row - 1 neighbour is visited only when it lies inside the board.
      if (((localUnit = LevelController.spriteAt(column, row - 1)) != null) && (LevelController.inBounds(localUnit.column, localUnit.row))) {
        localUnit.propagate(i != 0 ? localUnit.animIndex : kind, delay + 3, true);
      }
      if ((localUnit = LevelController.spriteAt(column, row + 1)) != null) {
        localUnit.propagate(i != 0 ? localUnit.animIndex : kind, delay + 3, true);
      }
    }
  }
  
  public final void resetSprite()
  {
    // Idle sprite bases: type 0 uses 50 at stage one and 59 otherwise; type 1 uses 68; other types
    // keep their sprite.
    if (type == 0)
    {
      if (isStageOne()) {
        setSpriteIndex(50);
      } else {
        setSpriteIndex(59);
      }
    }
    else if (type == 1) {
      setSpriteIndex(68);
    }
  }
  
  public final void initTypeFlags()
  {
    // animIndex 1 and 7 share mask 2, and 2 and 8 share mask 8; for any type but 0, only animIndex
    // 1 gets 16.
    if (type == 0)
    {
      if (animIndex == 0) {
        facing = 1;
      } else if (animIndex == 1) {
        facing = 2;
      } else if (animIndex == 7) {
        facing = 2;
      } else if (animIndex == 2) {
        facing = 8;
      } else if (animIndex == 8) {
        facing = 8;
      } else {
        facing = 0;
      }
    }
    else if (animIndex == 1) {
      facing = 16;
    } else {
      facing = 0;
    }
  }
  
  public final void jump()
  {
    launch(0);
  }
  
  /**
   * Shifts y by dy and clears 0x1000. Type 1 scores against the player and leaves the side list;
   * any other type only sets the player's 0x200000 and animation 7.
   */
  public final void launch(int dy)
  {
    y = ((short)(y + dy));
    flags &= 0xFFFFFFFFFFFFEFFFL;
    if (type == 1)
    {
      LevelController.player.flags |= 128L;
      LevelController.player.setAnimation(4);
      LevelController.player.timer = 9;
      
      int i = 0;
      int j;
      if (animIndex == 12)
      {
        // animIndex 12 costs 2000 points and, on stage types 20 and 15, adds 4 to timeLeft.
        if ((LevelController.stageType == 20) || (LevelController.stageType == 15)) {
          LevelController.timeLeft += 4;
        }
        LevelController.score -= 2000;
        ParticleSystem.spawnComposite(46, 3, x << 8, LevelController.player.y - LevelController.cellHeight << 8, -2000);
      }
      else if (((animIndex >= 3) && (animIndex <= 11)) || (animIndex == 13))
      {
        if (stage != 0)
        {
          if ((LevelController.stageType == 20) || (LevelController.stageType == 15)) {
            LevelController.timeLeft -= stage;
          }
          // Score is stage squared times (50 + stageIndex + bonus), where the bonus is 15 while
          // flashTimer runs or for animIndex 13, else 10; e.g. stage 3 and stageIndex 2 with no
          // flash gives 9*62 = 558.
          j = stage * stage * (50 + LevelController.stageIndex + (
            (LevelController.flashTimer <= 0) && (animIndex != 13) ? 10 : 15));
          

          if (animIndex == 13) {
            LevelController.flashTimer = 240;
          }
          LevelController.score += j;
          ParticleSystem.spawnComposite(45, 3, x << 8, LevelController.player.y - 30 - stage * 2 << 8, j);
          
          if (animIndex == 13) {
            ParticleSystem.spawnScene(48, 3, GameCore.centerX << 8, GameCore.centerY << 8);
          }
        }
        LevelController.shakeTimer += 1;
        ParticleSystem.spawnScene(42, 0, x << 8, y << 8);
      }
      else
      {
        // Repeating a kind adds to hopCounter, capped at Byte.MAX_VALUE, and a new kind restarts
        // it; animIndex 0 is tracked as idleCounter 14 and counts 3 per hit.
        if (animIndex == 0)
        {
          if (LevelController.player.idleCounter == 14) {
            LevelController.player.hopCounter = ((byte)Math.min(LevelController.player.hopCounter + 3, Byte.MAX_VALUE));
          } else {
            LevelController.player.hopCounter = 3;
            LevelController.player.idleCounter = 14;
          }
        }
        else if (animIndex == 1)
        {
          if (LevelController.player.idleCounter == animIndex) {
            LevelController.player.hopCounter = ((byte)Math.min(LevelController.player.hopCounter + 1, Byte.MAX_VALUE));
          } else {
            LevelController.player.hopCounter = 1;
            LevelController.player.idleCounter = ((byte)animIndex);
          }
        }
        else if (animIndex == 2)
        {
          if (LevelController.player.idleCounter == animIndex) {
            LevelController.player.hopCounter = ((byte)Math.min(LevelController.player.hopCounter + 1, Byte.MAX_VALUE));
          } else {
            LevelController.player.hopCounter = 1;
            LevelController.player.idleCounter = ((byte)animIndex);
          }
        }
        if ((LevelController.stageType == 20) || (LevelController.stageType == 15)) {
          LevelController.timeLeft -= stage;
        }
        // Same formula with the bonus fixed at 10.
        j = stage * stage * (50 + LevelController.stageIndex + 10);
        LevelController.score += j;
        ParticleSystem.spawnComposite(45, 3, x << 8, LevelController.player.y - 30 - stage * 2 << 8, j);
      }
      // Clears the player's reference before the unit leaves the side list.
      if (this == LevelController.player.heldFly) {
        LevelController.player.heldFly = null;
      }
      LevelController.removeSideSprite(this);
    }
    else
    {
      LevelController.player.flags |= 2097152L;
      LevelController.player.setAnimation(7);
      LevelController.player.timer = 2;
    }
  }
  
  /**
   * Places this unit in the row after below, matching its y, targetY and homeY, or at the board
   * base when there is no support. Type 1 animIndex 14 acts on the support instead of joining a
   * chain.
   */
  public final void attachTo(Unit below)
  {
    if (below != null)
    {
      y = ((short)(below.y + LevelController.cellStepY));
      targetY = ((short)(below.targetY + LevelController.cellStepY));
      homeY = ((short)(below.homeY + LevelController.cellStepY));
      row = ((byte)(below.row + 1));
    }
    else
    {
      y = (this.targetY = this.homeY = (short)(LevelController.boardOriginY + LevelController.cellHalfY));
    }
    if (type == 0)
    {
      resolveCollision(below);
    }
    else if (type == 1)
    {
      if (animIndex == 14)
      {
        if (below != null) {
          // On an animIndex 5 support it promotes it and raises flag 8; on any other support it
          // kills it.
          if (below.animIndex == 5)
          {
            below.promote();
            LevelController.flags |= 8;
          }
          else
          {
            below.kill();
          }
        }
      }
      else {
        resolveCollision(below);
      }
    }
    LevelController.removeSideSprite(this);
  }
  
  public final void resolveCollision(Unit below)
  {
    // On stage type 16, each landing spends one time unit and bursts particles in that time unit's
    // segment of the panel.
    if ((LevelController.stageType == 16) && (LevelController.timeLeft > 0))
    {
      LevelController.timeLeft -= 1;
      int i = 10;
      for (int j = 0; j < 5; j++) {
        ParticleSystem.spawnParticle(
          j < 2 ? 27 : 12, 
          3, i, LevelController.panelX + GameCore.randomBelow(LevelController.panelWidth) << 8, 
          LevelController.panelY + (LevelController.maxTime - LevelController.timeLeft) * LevelController.segmentHeight 
          - GameCore.randomBelow(LevelController.segmentHeight) << 8, 
          ParticleSystem.randomOffset(512), ParticleSystem.randomOffset(512), 0, 256, 11184895, 16777215);
      }
    }
    // Clears 0x1, 0x20 and 0x2000, so the unit stops moving and dropping, before moveSprite and
    // before chainWith reads neighbours through spriteAt.
    flags &= 0xFFFFFFFFFFFFDFDEL;
    resetSprite();
    speed = 0;
    LevelController.moveSprite(this);
    chainWith(below);
    // Only a unit that did not join a chain marks rowPhase for its column and arms its support.
    if ((below != null) && ((flags & 0x4000) == 0L))
    {
      LevelController.rowPhase[1][column] = 1;
      below.arm();
    }
    // Type 1 units that did not join a chain act after one tick.
    if ((type == 1) && ((flags & 0x4000) == 0L)) {
      scheduleAction(1);
    }
  }
  
  public final void scheduleDelay(int ticks)
  {
    // update makes the unit special when this count reaches 0.
    flags |= 0x2000000;
    frameTimer = ((short)ticks);
  }
  
  public final void markSpecial()
  {
    // Clears 0x40 and 0x2000000 and sets 0x1000000; setSpriteFrame(false) then loads a frameTimer
    // between 576 and 696.
    flags &= 0xFFFFFFFFFDFFFFBFL;
    flags |= 0x1000000;
    initTypeFlags();
    resetSprite();
    setSpriteFrame(animIndex, false);
    ParticleSystem.spawnComposite(41, 0, x << 8, y << 8, 6);
  }
  
  public final void arm()
  {
    // Only animIndex 3 reacts: it sets 0x8000000 with a 4-tick frameTimer and sprite set 98, and
    // update clears the bit when the timer ends.
    if (animIndex == 3)
    {
      flags |= 0x8000000;
      frameTimer = 4;
      setSpriteIndex(98);
    }
  }
  
  public final String toString()
  {
    // Returns the same fixed text for every unit.
    return "NO-DEBUG-STRING";
  }
}
