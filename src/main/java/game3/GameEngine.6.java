package game3;

public final class GameEngine
{
    public static int screenWidth;
    public static int screenHeight;
    
    public static int state = -1;
    public static int numHearts;

    public int cursorX;
    public int cursorY;
    
    public static int lastBonus = -1;
    
    public static int depth;
    public int speedDivisor;
    public static int bonusTimer;
    public static int numUnits;
    
    public static int eventCount;
    public static int eventCount2;
    
    public static int difficulty2;
    public static int keyframeIndex;
    
    private int animTicks;
    private int animLimit;
    private byte direction;
    
    /**
     * Both tables are indexed by difficulty2, which must be 0 or 1.
     */
    public static final byte[] moveDelays = new byte[] { 8, 11 };
    public static final byte[] pauseDelays = new byte[] { 14, 16 };
    
    private int inputFlags;
    private int lastKey;
    private byte[] buffer;
    
    /**
     * Lanes in mode B use the first pathLength entries, followed by fixed-point y and remaining
     * ticks for each of the three buttons. Mode C uses it for one depth stamp per queued pair.
     */
    public int[] coordBuffer = null;
    public int[] coords2;
    private byte catDir;
    public short hitDelay;
    public short chargeLevel;
    private int catXFixed;
    private int slideSpeed;
    public short pathLength;
    
    private byte bossDir;
    private int companionPixelX;
    private int companionPixelY;
    private int bossSpeed;
    private int baseY;
    
    public int cursorX2;
    
    public static short[] stats;
    public static byte[] statDeltas;
    private boolean finished = false;
    public static boolean facingRight;
    public static short [] activeScripts = new short[4];
    public static int livingUnits = -1;
    
    public Sprite hero;
    public Sprite enemy;
    public Sprite hudSprite;
    public Sprite rightSprite;
    
    public int beatTimer;
    public int maxMeter;
    public int meterLevel;
    public int stepDivisor;
    public byte[] noteKeys;
    public byte[] noteKeysNext;
    public byte[] noteTable;
    public byte[] levelParams;
    
    /**
     * Groups of four, read from starts 0, 4, 8 and 12.
     */
    private static final short[] keyTable =
    {
    -1200, 0, 4, 6, 0, -950, 2, 8, -900, -900, 1, 9, 900, -900, 3, 7
    };
    
    /**
     * Divisors from fastest to slowest playback.
     */
    private static final byte[] sideValues = 
    {
    2,3,4,5
    };
    
    /**
     * x and y speed pairs indexed by key digit times two, covering digits 0 to 9.
     */
    private static final short[] bounceTable = 
    {
    0, -6, -650, -650, 
    0, -540, 650, -650, 
    -720, 0, 0, 0, 
    720, 0, -650, 650, 
    0, 540, 650, 650
    };
    
    private Sprite[] buttons;
    
    public int queuedCount;
    
    private final void updateModeA()
    {
        if(state == 2)
        {
            enemy.update();
            if(inputFlags != 0)
                {
                int i = lastKey - 48;
                if(i == 5 || (inputFlags & 16) != 0)
                {
                    coords2[0]++;
                    coords2[1]++;
                }
                inputFlags = 0;
            }
            
            // A positive cursorX is a running timer, and zero or less means idle. The
            // post-increment compares the old value. Once the timer passes cursorY, the queued
            // chargeLevel animation plays and the timer is switched off.
            if(cursorX > 0 && cursorX++ > cursorY)
            {
                cursorX = -1;
                enemy.setAnimation(chargeLevel);
            }
            
            if(--beatTimer < 0)
            {
                int i = 0;
                beatTimer = levelParams[1] >> 1;
                // The hit counters are cleared on alternate beats, so the larger one covers
                // roughly the last two beats.
                if(coords2[0] > coords2[1])
                    i = coords2[0];
                else
                    i = coords2[1];
                
                coords2[queuedCount] = 0;
                queuedCount = 1 - queuedCount;
                
                byte b = 0;
                byte b1 = 0;
                // levelParams[2..4] are tier thresholds tested in ascending order. The tier chosen
                // selects the hud speed (5..8), the meter change (9..12) and the bonus (13..16).
                if(i < levelParams[2])
                {
                    pathLength = (short)levelParams[5];
                    b = levelParams[9];
                    b1 = levelParams[13];
                } else
                if(i < levelParams[3])
                {
                    pathLength = (short)levelParams[6];
                    b = levelParams[10];
                    b1 = levelParams[14];
                } else
                if(i < levelParams[4])
                {
                    pathLength = (short)levelParams[7];
                    b = levelParams[11];
                    b1 = levelParams[15];
                } else
                {
                    pathLength = (short)levelParams[8];
                    b = levelParams[12];
                    b1 = levelParams[16];
                }
                
                cursorX2 += b1;
                stats[2] += b;
                if(stats[2] > 100)
                    stats[2] = 100;
                else
                if(stats[2] < stats[7])
                    stats[2] = stats[7];
                
                int k = meterLevel;
                // Integer division maps the meter to 0..10. For example, 55 * 10 / 100 gives 5.
                meterLevel = (stats[2] * 10) / maxMeter;
                
                if(meterLevel != k)
                {
                    // find the index of the meterLevel-th non-negative note key
                    int j1 = 0;
                    // If fewer than meterLevel + 1 keys are non-negative, the loop ends with j1
                    // equal to the count of non-negative keys.
                    for(int j = 0; j < noteKeys.length; j++)
                    {
                        if(noteKeys[j] < 0)
                            continue;
                        
                        if(j1 == meterLevel)
                        {
                            j1 = j;
                            break;
                        }
                        
                        j1++;
                    }
                    
                    boolean flag1 = false;
                    // A negative neighbour in the direction of travel marks a transition. Going up
                    // checks the previous entry, going down checks the next.
                    if(meterLevel > k)
                    {
                        if(j1 > 0 && noteKeys[j1 - 1] < 0)
                            flag1 = true;
                    } else
                    {
                        if(j1 < noteKeys.length - 2 && noteKeys[j1 + 1] < 0)
                            flag1 = true;
                    }
                    
                    int animation;
                    if(flag1)
                    {
                        byte b2 = 0;
                        if(meterLevel > k)
                            b2 = noteKeys[j1 - 1];
                        else
                            b2 = noteKeysNext[j1 + 1];
                        
                        // noteTable holds triples of key, timer start and timer limit. The
                        // transition animation -b2 plays now, and the target key plays when the
                        // timer set here expires. With no matching triple the timer is left as it
                        // was.
                        for(int l = 0; l < noteTable.length; l += 3)
                        {
                            if(noteTable[l] != b2)
                                continue;
                            
                            cursorX = noteTable[l + 1];
                            cursorY = noteTable[l + 2];
                            break;
                        }
                        
                        chargeLevel = (short)noteKeys[j1];
                        animation = -b2;
                    } else
                    {
                        animation = noteKeys[j1];
                    }
                    
                    enemy.setAnimation(animation);
                    enemy.update();
                }
            }
            
            if(pathLength > 0 && --speedDivisor <= 0)
            {
                hudSprite.update();
                speedDivisor = pathLength;
            }
            
            if(--depth < 2)
            {
                state = 3;
                hudSprite.visible = false;
                inputFlags = 0;
            }
        } else
        if(state == 3)
        {
            animLimit = 2;
            animTicks = 0;
            state = 5;
            hudSprite.visible = false;
            
            byte b = 0;
            b = statDeltas[4];
            cursorX2 += direction * b;
            b = statDeltas[0];
            // Stats are floored at 0 here, with no upper clamp.
            stats[0] = ((stats[0] + b) < 0) ? ((short)0) : ((short)(stats[0] + b));
            b = statDeltas[1];
            stats[1] = ((stats[1] + b) < 0) ? ((short)0) : ((short)(stats[1] + b));
            b = statDeltas[3];
            stats[3] = ((stats[3] + b) < 0) ? ((short)0) : ((short)(stats[3] + b));
            facingRight = stats[2] > 75;
            System.out.println(" Cuddle end!  win = " + facingRight);
            nextSequence();
        } else
        if(state == 5)
        {
            enemy.update();
            // & binds tighter than |, so this tests bit 16 or bit 256. With animLimit 2, input is
            // accepted from the fourth tick on.
            if(animTicks++ > animLimit && (inputFlags & 16 | inputFlags & 256) != 0)
            {
                lastBonus = 2;
                restartLevel();
            }
        }
    }

    private final void updateModeB()
    {
        if(state == 2)
        {
            --depth;
            // Adding 3 lifts the button count to at least 3, so line 351 stops spawning. The end
            // checks then wait for buttons already falling to be removed.
            if(depth == (pauseDelays[difficulty2] + 10))
                direction += 3;
            if(depth < 3 && direction - 3 <= 0)
                state = 3;
            
            // positions are kept in 8.8 fixed point
            if(hero.flags == 2)
            {
                hero.update();
                catXFixed += slideSpeed * catDir;
                hero.posX = catXFixed >> 8;
                if(++animTicks > animLimit)
                {
                    catDir = 0;
                    hero.flags = 1;
                    hero.posX = coordBuffer[hitDelay];
                    catXFixed = hero.posX << 8;
                }
            }
            // Lane index hitDelay stays within 0..pathLength-1. Input 4 steps down one lane and
            // input 8 steps up.
            if(hero.flags == 1)
            {
                if(inputFlags != 0)
                {
                    if(inputFlags == 4)
                    {
                        hitDelay--;
                        if(hitDelay >= 0)
                        {
                            catDir = -1;
                            hero.setAnimation(1);
                            hero.flags = 2;
                            animTicks = 0;
                            animLimit = 5;
                        } else
                        {
                            hitDelay = 0;
                        }
                    }
                    if(inputFlags == 8)
                    {
                        hitDelay++;
                        if(hitDelay < pathLength)
                        {
                            catDir = 1;
                            hero.setAnimation(0);
                            hero.flags = 2;
                            animTicks = 0;
                            animLimit = 5;
                        } else
                        {
                            hitDelay = (short)(pathLength - 1);
                        }
                    }
                }
            } else
            if(inputFlags != 0 && inputFlags != 8 && inputFlags != 4)
            {
                 inputFlags = 0;
                 lastKey = 0;
            }
            
            if(enemy.flags == 2)
            {
                companionPixelX += bossSpeed * bossDir;
                enemy.posX = companionPixelX >> 8;
                if(++cursorX > cursorY)
                {
                    enemy.flags = 16;
                    enemy.posX = coordBuffer[chargeLevel] + 28;
                    companionPixelX = enemy.posX << 8;
                    cursorX = 0;
                    if(direction < 3 && stats[1] != 100)
                    {
                        cursorY = 7;
                        enemy.setAnimation(1);
                        enemy.update();
                    } else
                    {
                        enemy.flags = 1;
                        if(direction <= 0 && stats[1] == 100)
                            state = 3;
                    }
                }
            } else
            if(enemy.flags == 16)
            {
                enemy.update();
                if(++cursorX > cursorY)
                {
                    enemy.flags = 1;
                    enemy.setAnimation(0);
                    enemy.update();
                    
                    byte b = 0;
                    // This picks the highest-numbered hidden button. If none is hidden, slot 0 is
                    // reused.
                    for(byte b1 = 0; b1 < 3; b1++)
                        if(!buttons[b1].visible)
                            b = b1;
                            
                    direction += 1;
                    // The button x is the lane x plus 28 plus 1. Line 418 subtracts both to
                    // compare with the hero's lane.
                    buttons[b].posX = enemy.posX + 1;
                    buttons[b].posY = enemy.posY + 14;
                    // each button uses a pair after pathLength: fixed-point y and remaining ticks
                    coordBuffer[(b << 1) + pathLength] = buttons[b].posY << 8;
                    coordBuffer[(b << 1) + 1 + pathLength] = pauseDelays[difficulty2];
                    buttons[b].flags = 2;
                    buttons[b].setAnimation(0);
                    buttons[b].update();
                    buttons[b].visible = true;
                }
            } else
            if(enemy.flags == 1)
            {
                // If the pick equals the current lane, it moves one step against the last travel
                // direction. Travel takes distance times moveDelays ticks, e.g. 2 lanes at
                // difficulty 0 take 16 ticks.
                int i = nextRandom(4) % 5;
                if(i == chargeLevel)
                    i -= bossDir;
                cursorY = Math.abs(chargeLevel - i) * moveDelays[difficulty2];
                cursorX = 0;
                enemy.flags = 2;
                if(chargeLevel < i)
                    bossDir = 1;
                if(chargeLevel > i)
                    bossDir = -1;
                chargeLevel = (short)i;
            }
            
            for(int j = 0; j < 3; j++)
            {
                int k = 0;
                if(buttons[j].visible)
                {
                    buttons[j].update();
                    if(buttons[j].flags == 2)
                    {
                        coordBuffer[(j << 1) + pathLength] += baseY;
                        buttons[j].posY = coordBuffer[(j << 1) + pathLength] >> 8;
                        coordBuffer[(j << 1) + 1 + pathLength]--;
                        if(coordBuffer[(j << 1) + 1 + pathLength] == 0)
                        {
                            // A catch is within 20 pixels of the hero's x. A miss with k between
                            // -10 and 70 costs stats[3] and steps maskIndex from 0 to 10 to 11.
                            if(Math.abs(k = hero.posX - ((buttons[j].posX - 1) - 28)) < 20)
                            {
                                byte b = 0;
                                b = statDeltas[1];
                                stats[1] = ((stats[1] + b) > 100) ? ((short)100) : ((short)(stats[1] + b));
                                cursorX2 += statDeltas[4];
                                buttons[j].flags = 16;
                                buttons[j].setAnimation(1);
                                buttons[j].update();
                                coordBuffer[(j << 1) + 1 + pathLength] = 7;
                            } else
                            {
                                buttons[j].flags = 9;
                                coordBuffer[(j << 1) + 1 + pathLength] = 1;
                                if(Math.abs(k - 20 - 10) < 40)
                                {
                                    byte b = 0;
                                    b = statDeltas[3];
                                    stats[3] = (stats[3] + b < 0) ? (short)0 : (short)(stats[3] + b);
                                    if(hero.maskIndex == 10)
                                        hero.maskIndex = 11;
                                    else
                                        if(hero.maskIndex == 0)
                                        hero.maskIndex = 10;
                                }
                            }
                        }
                    } else
                    if(buttons[j].flags == 9)
                    {
                        // 1792 is 7 pixels per tick in 8.8 fixed point.
                        coordBuffer[(j << 1) + pathLength] += 1792;
                        buttons[j].posY = coordBuffer[(j << 1) + pathLength] >> 8;
                        coordBuffer[(j << 1) + 1 + pathLength]--;
                        if(coordBuffer[(j << 1) + 1 + pathLength] == 0)
                        {
                            buttons[j].flags = 16;
                            buttons[j].setAnimation(1);
                            buttons[j].update();
                            coordBuffer[(j << 1) + 1 + pathLength] = 7;
                        }
                    } else
                    if(buttons[j].flags == 16)
                    {
                        coordBuffer[(j << 1) + 1 + pathLength]--;
                        if(coordBuffer[(j << 1) + 1 + pathLength] == 0)
                        {
                            buttons[j].visible = false;
                            direction--;
                            if(stats[1] == 100 && direction == 0)
                                state = 3;
                            if(depth < 5 && direction - 3 <= 0)
                                state = 3;
                        }
                    }
                }
            }        
        } else        
        if(state == 3)
        {
            facingRight = stats[0] > 75;
            animLimit = 2;
            animTicks = 0;
            
            byte b = 0;
            b = statDeltas[0];
            stats[0] = (stats[0] + b < 0) ? (short)0 : (short)(stats[0] + b);
            b = statDeltas[2];
            // The earlier flag chooses the stats[2] change: a quarter gain if stats[0] was above
            // 75, otherwise a full loss. With 20 that is +5 or -20. The flag is then reused for
            // the result.
            stats[2] += facingRight ? (b >> 2) : -b;
            stats[2] = (stats[2] < 0) ? (short)0 : (stats[2] > 100) ? (short)100 : stats[2];
            facingRight = stats[1] > 90 && stats[3] > 50;
            hero.flags = 0;
            hero.update();
            state = 5;
            
            nextSequence();
        } else        
        if(state == 5)
        {
            if(animTicks++ > animLimit && (inputFlags & 16 | inputFlags & 256) != 0)
            {
                lastBonus = 1;
                restartLevel();
            }
        }
    }

    private final void updateModeC()
    {
        if(state == 2)
        {
            // hero.flags 0 is the closing animation. It returns before any play logic and moves to
            // state 3 after animLimit ticks.
            if(hero.flags == 0)
            {
                hero.update();
                if(++animTicks > animLimit)
                {
                    animTicks = 0;
                    animLimit = 15;
                    state = 3;
                }
                return;
            }
            --GameEngine.depth;
            if(GameEngine.depth < 4)
                state = 3;
            if(buffer[4] > 0)
                hudSprite.update();
            if(buffer[5] > 0)
                rightSprite.update();
            hero.update();
            enemy.update();
            
            if(enemy.flags == 2)
            {
                companionPixelX += bossSpeed * bossDir;
                companionPixelY += baseY * bossDir;
                enemy.posX = companionPixelX >> 8;
                enemy.posY = companionPixelY >> 8;
            }
            
            if(inputFlags != 0)
            {
                boolean flag1 = false;
                if(lastKey == buffer[2] + 48 && buffer[4] != 0)
                {
                // If the other prompt was already answered, it is armed again and this one stays
                // armed. Each press therefore clears its own prompt or re-arms the other, so the
                // two keys must alternate.
                if(buffer[5] == 0)
                    buffer[5] = 1;
                else
                {
                    buffer[4] = 0;
                    hudSprite.setAnimation(buffer[2] - 1);
                    hudSprite.update();
                }
                flag1 = true;
                // The subtraction runs before the shift, so this is (queuedCount - 8) >> 1. It
                // gives slot 0 at index 8 and slot 1 at index 10, one depth stamp per queued pair.
                int i = (queuedCount - 7 - 1 >> 1);
                coordBuffer[i] = GameEngine.depth;
                buffer[queuedCount++] = buffer[2];
                buffer[queuedCount++] = 5;
                }
                if(lastKey == buffer[3] + 48 && buffer[5] != 0)
                {
                if(buffer[4] == 0)
                    buffer[4] = 1;
                else
                {
                    buffer[5] = 0;
                    rightSprite.setAnimation(buffer[3] - 1);
                    rightSprite.update();
                }
                
                flag1 = true;
                int j = (queuedCount - 7 - 1 >> 1);
                coordBuffer[j] = GameEngine.depth;
                buffer[queuedCount++] = buffer[3];
                buffer[queuedCount++] = 5;
                }
                // An index still at 8 means nothing has been queued this round, so a wrong key
                // leaves the enemy animation alone.
                if(queuedCount == 8)
                    flag1 = true;
                
                if(!flag1)
                {
                    enemy.setAnimation(0);
                    enemy.update();
                }
                
                // Each press adds two entries. Past this limit both prompts are disarmed, so no
                // further press writes beyond the buffer.
                if(queuedCount > buffer.length - 4)
                {
                    animLimit = 0;
                    hudSprite.visible = false;
                    rightSprite.visible = false;
                    buffer[4] = 0;
                    buffer[5] = 0;
                }
                
                inputFlags = 0;
            }
            
            if(++cursorX > cursorY)
            {
                if(hitDelay > 0 && buffer[hitDelay] != chargeLevel)
                {
                    // The subtraction runs before the mask, giving (hitDelay - 8) & 3. It is 3 at
                    // read indexes 11, 15, 19 and so on, which is after every two key and idle
                    // pairs.
                    int k = (hitDelay - 7 - 1 & 3);
                    if(k == 3)
                    {
                        direction++;
                        int m = statDeltas[3];
                        stats[3] = (stats[3] + m > 100) ? ((short)100) : ((short)(stats[3] + m));
                        cursorX2 += statDeltas[4];
                        int i1 = enemy.animId;
                        if(i1 < 3)
                        {
                            i1++;
                            enemy.setAnimation(i1);
                            enemy.update();
                        }
                        if(stats[3] == 100)
                        {
                            hero.setAnimation(3);
                            hero.update();
                            hero.flags = 0;
                            animTicks = 0;
                            animLimit = 15;
                            hudSprite.visible = false;
                            rightSprite.visible = false;
                            enemy.visible = false;
                            return;
                        }
                    }
                    // Multiplying by the previous divisor undoes the division made when this hop
                    // started (lines 648 and 667), so the speed goes back to its full table value
                    // before the new divisor is applied.
                    bossSpeed *= stepDivisor;
                    baseY *= stepDivisor;
                    if(stepDivisor == -1)
                    {
                        stepDivisor = sideValues[1];
                    } else
                    {
                        // This is the number of queued pairs still unplayed. More pairs give a
                        // smaller divisor, so playback gets faster to catch up.
                        k = queuedCount - hitDelay >> 1;
                        if(k > 3)
                            stepDivisor = sideValues[0];
                        else if(k > 2)
                            stepDivisor = sideValues[1];
                        else if(k > 1)
                            stepDivisor = sideValues[2];
                        else
                            stepDivisor = sideValues[3];
                    }
                    byte b = buffer[hitDelay];
                    hitDelay += 1;
                    chargeLevel = b;
                    enemy.flags = 2;
                    if(b == 5)
                    {
                        // An idle entry (5) sends the enemy back along the previous hop: the sign
                        // flips and the new divisor sets the speed.
                        bossSpeed /= -1 * stepDivisor;
                        baseY /= -1 * stepDivisor;
                        bossDir = 1;
                    } else if(animTicks > animLimit)
                    {
                        enemy.flags = 1;
                        bossDir = 0;
                        bossSpeed = 0;
                        baseY = 0;
                        // When round time has run out, a hop is skipped and the enemy returns
                        // above the hero.
                        enemy.posX = hero.posX + 0;
                        enemy.posY = hero.posY - 16;
                        companionPixelX = enemy.posX << 8;
                        companionPixelY = enemy.posY << 8;
                    } else
                    {
                        enemy.posX = hero.posX + 0;
                        enemy.posY = hero.posY - 16;
                        companionPixelX = enemy.posX << 8;
                        companionPixelY = enemy.posY << 8;
                        // Speed is the table value times 9, split over stepDivisor ticks, so the
                        // hop length does not depend on the divisor. With -720 and divisor 4 that
                        // is -1620 per tick in 8.8, about -25 pixels over 4 ticks.
                        bossSpeed = bounceTable[b * 2] * 9 / stepDivisor;
                        baseY = bounceTable[b * 2 + 1] * 9 / stepDivisor;
                        bossDir = 1;
                    }
                    cursorX = 0;
                    cursorY = stepDivisor - 1;
                } else if(enemy.flags != 1)
                {
                    enemy.flags = 1;
                    bossDir = 0;
                    bossSpeed = 0;
                    baseY = 0;
                    enemy.posX = hero.posX + 0;
                    enemy.posY = hero.posY - 16;
                    companionPixelX = enemy.posX << 8;
                    companionPixelY = enemy.posY << 8;
                    int j1 = (hitDelay - 7 - 1 & 3);
                    // After playback catches up, a completed pair is rewarded only if at least one
                    // entry was read.
                    if(j1 == 3 && hitDelay > 8)
                    {
                        direction++;
                        int k1 = statDeltas[3];
                        stats[3] = (stats[3] + k1 > 100) ? ((short)100) : ((short)(stats[3] + k1));
                        cursorX2 += statDeltas[4];
                        int i2 = enemy.animId;
                        if(i2 < 3)
                        {
                            i2++;
                            enemy.setAnimation(i2);
                            enemy.update();
                        }
                        if(stats[3] == 100)
                        {
                            hero.setAnimation(3);
                            hero.update();
                            hero.flags = 0;
                            animTicks = 0;
                            animLimit = 15;
                            hudSprite.visible = false;
                            rightSprite.visible = false;
                            enemy.visible = false;
                            return;
                        }
                    }
                }
            }
 
            if(animTicks++ > animLimit && enemy.flags == 1)
            {
                // pick a new key pair (four table entries), different from the previous one
                byte b1 = 0;
                // While bonusTimer is positive the pair alternates between starts 0 and 4.
                // Otherwise a random start is drawn until it differs from the previous one.
                if(bonusTimer > 0)
                    if(buffer[6] == 0)
                        b1 = 4;
                    else
                        b1 = 0;
                else
                    do
                        b1 = (byte)(4 * (nextRandom(8) % 4) & 0xff);
                    while(b1 == buffer[6]);
                // Each prompt reads four keyTable entries: x offset, y offset and two key digits.
                // Offsets are scaled by 15/256 with a floor shift. For start 4 this gives x 0, y
                // -14250 >> 8 = -56, keys 2 and 8.
                buffer[0] = (byte)(keyTable[b1++] * 15 >> 8);
                buffer[1] = (byte)(keyTable[b1++] * 15 >> 8);
                buffer[2] = (byte)keyTable[b1++];
                buffer[3] = (byte)keyTable[b1++];
                buffer[4] = 1;
                buffer[5] = 1;
                hudSprite.posX = hero.posX + buffer[0];
                hudSprite.posY = hero.posY + buffer[1] - 8;
                hudSprite.setAnimation(buffer[2] - 1);
                hudSprite.update();
                hudSprite.visible = true;
                // The second prompt mirrors the first through the hero's position.
                rightSprite.posX = hero.posX - buffer[0];
                rightSprite.posY = hero.posY - buffer[1] - 8;
                rightSprite.setAnimation(buffer[3] - 1);
                rightSprite.update();
                rightSprite.visible = true;
                // After four post-increments b1 is start + 4, so this stores the start of the pair
                // just used.
                buffer[6] = (byte)(b1 - 4);
                queuedCount = 8;
                // Unread queue slots are idle entries (5), so playback treats them as "no move".
                for(int l1 = 8; l1 < buffer.length; l1++)
                    buffer[l1] = 5;

                for(int j2 = 0; j2 < coordBuffer.length; j2++)
                    coordBuffer[j2] = 0;

                stepDivisor = -1;
                hudSprite.visible = true;
                // Playback reads from index 8. chargeLevel 5 matches an idle entry, so the first
                // queued key starts a hop.
                hitDelay = 8;
                chargeLevel = 5;
                animTicks = 0;
                animLimit = speedDivisor;
                return;
            }
        } else
        if(state == 3)
        {
            enemy.visible = false;
            hudSprite.visible = false;
            rightSprite.visible = false;
            hero.flags = 0;
            hero.setAnimation(3);
            hero.update();
            // This flag both chooses the stats[2] change and is the round result.
            facingRight = stats[3] > 79;
            int k2 = statDeltas[0];
            stats[0] = (stats[0] + k2 < 0) ? (short)0 : (short)(stats[0] + k2);
            k2 = statDeltas[1];
            stats[1] = (stats[1] + k2 < 0) ? (short)0 : (short)(stats[1] + k2);
            k2 = statDeltas[2];
            stats[2] += facingRight ? (k2 >> 2) : -k2;
            stats[2] = (stats[2] < 0) ? (short)0 : (stats[2] > 100) ? (short)100 : stats[2];
            inputFlags = 0;
            animLimit = 2;
            animTicks = 0;
            state = 5;
            nextSequence();
            return;
        } else
        if(state == 5)
        {
            hero.update();
            if(animTicks++ > animLimit && (inputFlags & 16 | inputFlags & 256) != 0)
            {
                lastBonus = 3;
                restartLevel();
            }
        }
    }
}
