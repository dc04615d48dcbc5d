/*
 * Runs a one-on-one fight between the player and one enemy, plus a helper that enemy type 72 can
 * summon, with all fight state held in shared static fields. startBattle sets per-enemy timing
 * values and lane heights, and update then runs each frame, switching on the phase stored in
 * GameLoop.reservedByte. During the fight, input, player timers, enemy AI, projectiles and finally
 * hit checks run in that order, each reading the others' counters. Every state change goes through
 * setActorState, which starts the timers the hit checks compare against. While actionPending is
 * set, play pauses on a prompt that advanceStage clears once the expected key is pressed.
 */
package game4;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one fight exists at a time; the Entity references and timing
 * values are shared by all methods and are reset by startBattle.
 */
public final class Battle {
    /**
     * Chooses which direction key attacks and which dodges in updateFrame. startBattle always sets
     * it true, so key 0x80 starts attack state 6 and key 0x20 starts dodge state 24.
     */
    public static boolean playerOnLeft = true;
    /**
     * Special-move gauge. Enemy hurt states and knocking out the helper add 25, and state 8 needs
     * at least 256 and empties it. startBattle loads it from HudPanel.shield and update writes it
     * back each frame, so the gauge carries from one fight to the next.
     */
    public static int comboMeter = 0;
    /**
     * Player move countdown, lowered once per frame by updatePlayerState; the move ends on the
     * frame it is zero. updateAttacks fires a move's hit on one exact value, for example 8 for
     * attack 6, which starts at 11, so the hit lands on the third decrement.
     */
    public static int actionTimer = 0;
    /**
     * 1 or 2; setActorState uses it to place the hurt spark of player state 9 at offset 768 or
     * 8448 from posY.
     */
    public static byte lastHitSide = 0;
    /**
     * Frames spent in jump state 3. At 5 the fall animation is queued even if the player is still
     * rising. States 1 and 9 reset it to zero.
     */
    public static int idleCounter = 0;
    /**
     * Player state before the latest setActorState call on the player. updateAttacks uses it to
     * tell a special move cancelled out of attack 6 from one started from idle. setActorState uses
     * it to give a drifting recovery after being hurt (9) in the air.
     */
    public static int previousPlayerState = 0;
    /**
     * Enemy countdown, lowered once per frame in updateEnemyState. Each enemy state sets it on
     * entry, and when it reaches zero the state ends and the AI may pick a new action. Hit frames
     * are found by comparing it with attackRange and crouchRange.
     */
    public static byte opponentTimer = 0;
    /**
     * Starting opponentTimer for enemy attacks 11 and 12, and for state 31 of types 27 and 28. The
     * attack lands when the timer equals attackRange, so for type 8 the values 25 and 16 give a
     * wind-up of nine frames.
     */
    public static byte highAttackRange = 0;
    /**
     * Also the limit updateAttacks uses for the player's attack on an attacking enemy: once
     * opponentTimer is below it the attack is interrupted, before that the player's hit only
     * sparks.
     */
    public static byte attackRange = 0;
    /**
     * Health taken from the player by each enemy hit through applyDamage(false, ...). startBattle
     * sets it per enemy type: 7 for types 8, 13, 17 and 36, and 5 or 9 plus the level offset for
     * types 27, 28 and 72.
     */
    public static byte damage = 0;
    /**
     * Hurt length for the player when a projectile hits, because updateProjectiles assigns it
     * after setActorState. In updateAttacks the later setActorState(player, 9) sets actionTimer to
     * 4 instead. Times three it is the enemy's stun after the player's attack 6.
     */
    public static byte hitStun = 0;
    /**
     * Counts down in updateEnemyState. The frame it reaches zero lets a stunned enemy (state 9)
     * recover into block state 4. It is set to moveSpeed when the player interrupts an attack and
     * to 15 by counter state 22, and updateFrame allows a counter only while it is below 15.
     */
    public static byte recoveryTimer = 0;
    /**
     * Stun length in frames, given to recoveryTimer and opponentTimer when the player's attack
     * interrupts an enemy attack.
     */
    public static byte moveSpeed = 0;
    /**
     * Starting opponentTimer for enemy counter state 13. The counter lands when the timer equals
     * crouchRange, so for type 8 the values 8 and 6 give two frames.
     */
    public static byte counterRange = 0;
    public static byte crouchRange = 0;
    /**
     * Starting opponentTimer for projectile states 18, 19 and 20. The projectile is spawned on the
     * frame the timer equals projectileFrame.
     */
    public static byte knockdownTime = 0;
    public static byte projectileFrame = 0;
    /**
     * Number of finished volleys for type 72, reset when it returns to idle. Together with
     * lastAction it decides which volley comes next.
     */
    public static byte comboCount = 0;
    /**
     * Changes the damage dealt to the enemy. Light hits take 5 - damageBonus and heavy hits (20 -
     * 5 * damageBonus) / divisor, so the negative values from startBattle make hits stronger: -4
     * gives 9 and 40.
     */
    public static byte damageBonus = 0;
    /**
     * True while an enemy chain started by wind-up state 17 is running. With sequenceIndex and
     * sequenceLength it chooses the next link, and it shortens links after the first by 4 frames.
     */
    public static boolean inWindow = false;
    public static byte sequenceLength = 0;
    public static byte sequenceIndex = 0;
    /**
     * sequenceType 1 runs 17, 11, 12 and type 2 runs 17, 12, 11, both with length 2. The index
     * counts links and the chain ends once it passes the length.
     */
    public static byte sequenceType = 0;
    /**
     * An idle enemy decides only on ticks divisible by this value, unless a prompt forces a move.
     * It is used as a modulus, so it must be nonzero for any enemy that reaches the decision code.
     */
    public static byte aiRate = 0;
    /**
     * Last action code chosen by the AI; -1 after startBattle, so the first draw has no repeat to
     * avoid.
     */
    public static byte lastAction = -1;
    /**
     * True while the fight is engaged at close range, within 9000 of the enemy. Knockbacks, dodges
     * and charges clear it, and it is set again when the gap closes.
     */
    public static boolean inRange = false;
    /**
     * Set when a dodge ends next to a type-18 entity. The next end of hurt state 9 clears it
     * instead of returning to idle.
     */
    public static boolean projectileNearby = false;
    /**
     * Prompt step for enemy types 28 and 17: -1 at start for type 28 and 1 for type 17, raised by
     * advanceStage. It selects the key a prompt waits for, the AI's scripted moves and the content
     * renderLabel loads.
     */
    public static int enemyStage = 0;
    /**
     * While true, update skips normal play and waits in advanceStage. The branches that set it
     * also clear GameCanvas.keyState, which drops any key already recorded.
     */
    public static boolean actionPending = false;
    /**
     * Lets the type-28 prompt at stage 6 fire only once per fight; startBattle clears it.
     */
    public static boolean counterUsed = false;
    /**
     * Makes renderLabel load prompt content once per stage; advanceStage clears it when the stage
     * moves on.
     */
    public static boolean labelDrawn = false;
    /**
     * Frames counted after the enemy's health runs out, before the victory phase. It starts at 5
     * and ends at -1 once setPhase(3) has been called.
     */
    public static int hitCooldown = 0;
    /**
     * Player's Y at battle start. The type-72 helper is pinned to it, and its drop after the
     * summon stops there.
     */
    public static int groundY = 0;
    /**
     * Countdown for the type-72 helper. Its attacks start at 25 and land at 16, and a knock-out
     * starts at 10 and removes the helper at 0.
     */
    public static byte grabTimer = 0;
    /**
     * Set from the direction of the last projectile that hit the player. While true, hurt state 9
     * skips the knockback push.
     */
    public static boolean isFlipped = false;

    /**
     * Actors of the current fight, set by startBattle. Every update method reads them, so
     * startBattle must run before update.
     */
    public static Entity player = null;
    public static Entity enemy = null;
    /**
     * Helper summoned by type 72 through state 35 and spawnActor. startBattle sets it to null, and
     * the per-frame paths check it before use.
     */
    public static Entity secondEnemy = null;

    /**
     * Camera target, recomputed each frame in update as the player's X plus half the type's
     * entityBoxHeight shifted left by 8 into position units, plus 5120.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;

    /**
     * Heights at which projectiles travel, set per enemy type in startBattle. Flight and hit code
     * compare a projectile's posY with these for exact equality, so projectiles must be placed
     * exactly on a lane.
     */
    public static int lowLaneY = 0;
    public static int highLaneY = 0;
    public static int midLaneY = 0;
    public static int farLaneY = 0;

    /**
     * Lowers health, which is kept in variant and starts at 100. With isPlayerHit the enemy takes
     * the damage, light or heavy, otherwise the player loses the fixed damage value.
     */
    public static final void applyDamage(boolean isPlayerHit, boolean isHeavy) {
        if (isPlayerHit) {
            if (isHeavy) {
                int divisor = 1;
                // Heavy hits are cut to a third while the enemy attacks and has not passed its hit
                // frame, blocks (4) or winds up a chain (17): with damageBonus -4, 40 becomes 13.
                if (((enemy.currentAnim == 11) || (enemy.currentAnim == 12)) && opponentTimer >= attackRange) {
                    divisor = 3;
                }
                if (enemy.currentAnim == 4) {
                    divisor = 3;
                }
                if (enemy.currentAnim == 17) {
                    divisor = 3;
                }
                enemy.variant -= (20 - (damageBonus * 5)) / divisor;
                // Type 28 also loses 100, which takes any health of 100 or less to zero or below
                // in one heavy hit.
                if (enemy.type == 28) {
                    enemy.variant -= 100;
                }
                return;
            }
            // Light hit: with damageBonus -4 the enemy loses 9; with -1 it loses 6.
            enemy.variant -= 5 - damageBonus;
            return;
        }

        player.variant -= damage;
    }

    /**
     * Resolves hits once per frame, after input and both sides' timers have moved. The type-72
     * helper is handled first, then the player's moves on their hit frames, then the enemy's
     * attacks on theirs. Hits land only on exact timer values, so each move's check fires once.
     */
    public static final void updateAttacks() {
        // Origin for hit sparks, offset (7680, 2560) from the player's position.
        int playerFx = player.posX + 7680;
        int playerFy = player.posY + 2560;
        if (secondEnemy != null && secondEnemy.active) {
            // The helper's attack lands when grabTimer equals 16, nine frames after it starts at
            // 25, and only within 9000 horizontally. States 1 and 3 avoid attack 12 and state 2
            // avoids attack 11; any other state is hit.
            if (((secondEnemy.currentAnim == 11) || (secondEnemy.currentAnim == 12)) && (grabTimer == 16)
                    && GameUtil.abs(player.posX - secondEnemy.posX) <= 9000) {
                switch (player.currentAnim) {
                    case 1:
                    case 3:
                        if (secondEnemy.currentAnim == 11) {
                            // This actionTimer value is replaced by 4 when setActorState(player,
                            // 9) runs below.
                            actionTimer = hitStun * 1;
                            applyDamage(false, false);
                            if (secondEnemy.currentAnim == 11)
                                lastHitSide = 1;
                            else if (secondEnemy.currentAnim == 12)
                                lastHitSide = 2;
                            setActorState(player, 9);
                        }
                        break;
                    case 2:
                        if (secondEnemy.currentAnim == 12) {
                            actionTimer = hitStun * 1;
                            applyDamage(false, false);
                            if (secondEnemy.currentAnim == 11)
                                lastHitSide = 1;
                            else if (secondEnemy.currentAnim == 12)
                                lastHitSide = 2;
                            setActorState(player, 9);
                        }
                        break;
                    default:
                        actionTimer = hitStun * 1;
                        applyDamage(false, false);
                        if (secondEnemy.currentAnim == 11)
                            lastHitSide = 1;
                        else if (secondEnemy.currentAnim == 12)
                            lastHitSide = 2;
                        setActorState(player, 9);
                        break;
                }
            }
            // The player's hits on an attacking helper. Attack 6 on its hit frame knocks the
            // helper out only after the helper's own hit frame (grabTimer below 16), otherwise it
            // only sparks; special move 8 knocks it out at any time and adds 25 to the gauge.
            if (((secondEnemy.currentAnim == 11) || (secondEnemy.currentAnim == 12))
                    && GameUtil.abs(player.posX - secondEnemy.posX) <= 9000) {
                switch (player.currentAnim) {
                    case 6:
                        if (actionTimer == 8) {
                            if (grabTimer < 16) {
                                Entity.setAnimation(secondEnemy, 7);
                                // currentAnim is set directly instead of through setActorState, so
                                // none of the enemy bookkeeping there runs for the helper.
                                secondEnemy.currentAnim = 10;
                                grabTimer = 10;
                                Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                comboMeter += 25;
                            } else {
                                Particles.spawnFull(18, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                            }
                        }
                        break;
                    case 8:
                        if (actionTimer == 13) {
                            Entity.setAnimation(secondEnemy, 7);
                            secondEnemy.currentAnim = 10;
                            grabTimer = 10;
                            comboMeter += 25;
                            Particles.spawnFull(30, 6, playerFx + 1024, playerFy + 512, 0, 0, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            // An idle helper only flinches (animation 2) and takes no damage.
            if (secondEnemy.currentAnim == 0) {
                switch (player.currentAnim) {
                    case 6:
                        if (actionTimer == 8) {
                            Entity.setAnimation(secondEnemy, 2);
                            Particles.spawnFull(18, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    case 8:
                        if (actionTimer == 13) {
                            Entity.setAnimation(secondEnemy, 2);
                            Particles.spawnFull(18, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    default:
                        break;
                }
            }
            // Knocked-out helper. At grabTimer 0 it is deactivated and the main enemy returns to
            // idle. The burst at 10 fires once, in the same pass that set the timer, since
            // updateEnemyState lowers it before the next pass.
            if (secondEnemy.currentAnim == 10) {
                if (grabTimer == 0) {
                    secondEnemy.active = false;
                    setActorState(enemy, 0);
                }
                if (grabTimer == 10 && ((secondEnemy.type == 8) || (secondEnemy.type == 13) || (secondEnemy.type == 36))) {
                    Particles.spawnFull(34, 16, secondEnemy.posX + ((secondEnemy.getWidth() / 2) << 8),
                            secondEnemy.posY + (secondEnemy.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                }
            }
        }

        // Player and enemy moves resolve only while engaged within 9000, or while the enemy
        // charges in state 30 from farther away.
        if ((inRange && GameLevel.player.posX >= enemy.posX - 9000) || enemy.currentAnim == 30) {
            switch (player.currentAnim) {
                // Attack 6 hits on actionTimer 8. An enemy in idle, 31 or 32 is stunned for
                // hitStun * 3 frames; type 72 must also be within 3840 vertically.
                case 6:
                    if (actionTimer == 8) {
                        switch (enemy.currentAnim) {
                            case 0:
                            case 31:
                            case 32:
                                if ((enemy.type == 72 && GameUtil.abs(enemy.posY - player.posY) < 3840) || enemy.type != 72) {
                                    setActorState(enemy, 9);
                                    opponentTimer = (byte) (hitStun * 3);
                                    Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                }
                                break;
                            // Blocking (4) only sparks, while a stunned enemy (9) is hit again,
                            // which repeats the damage and gauge gain in setActorState.
                            case 4:
                                Particles.spawnFull(18, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                                break;
                            case 9:
                                setActorState(enemy, 9);
                                Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                break;
                            case 11:
                            case 12:
                                // An enemy attack is interrupted only once its timer is below
                                // attackRange, that is after its own hit frame. The stun then
                                // lasts moveSpeed frames, and recoveryTimer gets the same value.
                                if (opponentTimer < attackRange) {
                                    setActorState(enemy, 9);
                                    recoveryTimer = moveSpeed;
                                    opponentTimer = recoveryTimer;
                                    Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                    break;
                                }
                                Particles.spawnFull(18, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                                break;
                            case 17:
                                if ((enemy.type == 72 && GameUtil.abs(enemy.posY - player.posY) < 3840) || enemy.type != 72) {
                                    Particles.spawnFull(18, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                                }
                                break;
                            // A charging enemy within 17500 is knocked back into slide 27; the
                            // later value 9 is the timer that stays.
                            case 30:
                                if (GameLevel.player.posX > enemy.posX - 17500) {
                                    setActorState(enemy, 27);
                                    opponentTimer = (byte) (hitStun * 2);
                                    Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                    opponentTimer = 9;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Special move 8 hits on actionTimer 13, nine decrements after its start at 22.
                // Entered from attack 6 it deals a light hit, a 70-frame stun and moves on to
                // 50-frame state 29. Started from idle it deals a heavy hit and knocks the enemy
                // back (27).
                case 8:
                    if (actionTimer == 13) {
                        switch (enemy.currentAnim) {
                            case 0:
                            case 4:
                            case 9:
                            case 17:
                            case 31:
                            case 32:
                                if (previousPlayerState == 6) {
                                    applyDamage(true, false);
                                    setActorState(enemy, 9);
                                    opponentTimer = 70;
                                    recoveryTimer = 70;
                                    setActorState(player, 29);
                                } else {
                                    applyDamage(true, true);
                                    setActorState(enemy, 27);
                                    opponentTimer = 9;
                                    Particles.spawnFull(30, 6, playerFx + 1024, playerFy + 512, 0, 0, 0, 0, 0);
                                }
                                break;
                            case 11:
                            case 12:
                                if (previousPlayerState == 6) {
                                    applyDamage(true, false);
                                    setActorState(enemy, 9);
                                    opponentTimer = 70;
                                    recoveryTimer = 70;
                                    setActorState(player, 29);
                                } else {
                                    applyDamage(true, true);
                                    setActorState(enemy, 27);
                                    opponentTimer = 9;
                                    Particles.spawnFull(30, 6, playerFx + 1024, playerFy + 512, 0, 0, 0, 0, 0);
                                }
                                break;
                            // A charging enemy is hit only within 17500.
                            case 30:
                                if (GameLevel.player.posX > enemy.posX - 17500) {
                                    if (previousPlayerState == 6) {
                                        applyDamage(true, false);
                                        setActorState(enemy, 9);
                                        opponentTimer = 70;
                                        recoveryTimer = 70;
                                        setActorState(player, 29);
                                    } else {
                                        applyDamage(true, true);
                                        setActorState(enemy, 27);
                                        opponentTimer = 9;
                                        Particles.spawnFull(30, 6, playerFx + 1024, playerFy + 512, 0, 0, 0, 0, 0);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Counter 22 hits on actionTimer 12, five frames after its start at 17, and knocks
                // the enemy into slide state 26.
                case 22:
                    if (actionTimer == 12) {
                        setActorState(enemy, 26);
                        Particles.spawnFull(30, 6, playerFx + 1024, playerFy + 512, 0, 0, 0, 0, 0);
                        opponentTimer = 9;
                    }
                    break;
                // State 29 runs 50 frames: a spark at 49, a light hit with a 70-frame stun at 44,
                // two light hits at 24. Each frame in this state also empties the gauge and sets
                // opponentTimer to 3, which keeps the enemy's timer above zero so it picks no
                // action.
                case 29:
                    if (actionTimer == 49) {
                        Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomInt(360));
                    }
                    if (actionTimer == 44) {
                        applyDamage(true, false);
                        setActorState(enemy, 9);
                        opponentTimer = 70;
                        Particles.spawnFull(15, 6, playerFx, playerFy, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                    }
                    if (actionTimer == 24) {
                        applyDamage(true, false);
                        applyDamage(true, false);
                        setActorState(enemy, 9);
                        Particles.spawnFull(30, 6, playerFx + 1024, playerFy + 512, 0, 0, 0, 0, 0);
                    }
                    comboMeter = 0;
                    opponentTimer = 3;
                    break;
                default:
                    break;
            }

            // Enemy hits: attacks 11 and 12 land when opponentTimer equals attackRange, counter 13
            // when it equals crouchRange. On any other frame the switch is left at once.
            switch (enemy.currentAnim) {
                case 11:
                case 12:
                case 13:
                    if ((enemy.currentAnim != 11 && enemy.currentAnim != 12 || opponentTimer != attackRange)
                            && (enemy.currentAnim != 13 || opponentTimer != crouchRange)) {
                        break;
                    }
                    // States 1 and 3 avoid attack 12, state 2 avoids 11 and 13, and dodge 24
                    // avoids all three. Except for type 17, a landed attack, or one met by the
                    // dodge, has its timer cut to 2 (3 in the default case), which ends it early.
                    switch (player.currentAnim) {
                        case 1:
                        case 3:
                            if (enemy.currentAnim != 11 && enemy.currentAnim != 13) {
                                break;
                            }
                            actionTimer = hitStun * 1;
                            applyDamage(false, false);
                            if (enemy.currentAnim == 11)
                                lastHitSide = 1;
                            else if (enemy.currentAnim == 12)
                                lastHitSide = 2;
                            setActorState(player, 9);
                            if (enemy.type != 17) {
                                opponentTimer = 2;
                                return;
                            }
                            break;
                        case 2:
                            if (enemy.currentAnim == 12) {
                                actionTimer = hitStun * 1;
                                applyDamage(false, false);
                                if (enemy.currentAnim == 11)
                                    lastHitSide = 1;
                                else if (enemy.currentAnim == 12)
                                    lastHitSide = 2;
                                setActorState(player, 9);
                                if (enemy.type != 17) {
                                    opponentTimer = 2;
                                    return;
                                }
                            }
                            break;
                        case 24:
                            if (enemy.type != 17) {
                                opponentTimer = 2;
                                return;
                            }
                            break;
                        default:
                            actionTimer = hitStun * 1;
                            applyDamage(false, false);
                            if (enemy.currentAnim == 11)
                                lastHitSide = 1;
                            else if (enemy.currentAnim == 12)
                                lastHitSide = 2;
                            setActorState(player, 9);
                            if (enemy.type != 17)
                                opponentTimer = 3;
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Runs the player's timed move. While actionTimer is positive it only counts down; on the
     * frame it is zero the move's end is handled. Per-state behaviour that runs every frame
     * follows: landing, jump apex, hurt fall, dodge dust and walking in.
     */
    public static final void updatePlayerState() {
        boolean isGrounded = ((player.contactFlags & 0x1) != 0);
        if (actionTimer > 0) {
            actionTimer--;
        } else {
            switch (player.currentAnim) {
                case 2:
                    setActorState(player, 0);
                    break;
                case 6:
                    // Prompt for type 17 with subType 1 at stage 2: the player stays in state 6
                    // until the gauge is full and the enemy is engaged. Then the enemy's timer is
                    // held at attackRange - 1 and actionPending makes advanceStage wait for the
                    // special-move key.
                    if (enemy.subType == 1 && enemy.type == 17 && enemyStage == 2) {
                        if (enemyStage == 2 && comboMeter >= 256 && !inWindow && inRange && player.currentAnim != 9
                                && player.currentAnim != 10) {
                            opponentTimer = (byte) (attackRange - 1);
                            actionPending = true;
                            GameCanvas.keyState = 0;
                        }
                        break;
                    }
                    // Against type 72, after attack 6 the player walks on (25) if the helper lies
                    // knocked out within 16384 horizontally and 8192 vertically while the main
                    // enemy is more than 16384 away.
                    if (enemy.type == 72) {
                        if (secondEnemy != null && secondEnemy.currentAnim == 10
                                && GameUtil.abs(secondEnemy.posX - player.posX) < 16384
                                && GameUtil.abs(secondEnemy.posY - player.posY) < 8192
                                && GameUtil.abs(enemy.posX - player.posX) > 16384) {
                            setActorState(player, 25);
                            break;
                        }
                        setActorState(player, 0);
                        break;
                    }
                    setActorState(player, 0);
                    break;
                // After special 8, follow-up 29 and counter 22, the player returns to idle if
                // still engaged, otherwise walks back in.
                case 8:
                case 29:
                    if (inRange) {
                        setActorState(player, 0);
                    } else {
                        setActorState(player, 25);
                    }
                    break;
                // End of hurt state. If a dodge had ended next to a type-18 entity, the flag is
                // used up and the player stays hurt one more frame; the next frame returns to
                // idle.
                case 9:
                    if (projectileNearby) {
                        projectileNearby = false;
                    } else {
                        setActorState(player, 0);
                    }
                    break;
                case 22:
                    if (inRange) {
                        setActorState(player, 0);
                    } else {
                        setActorState(player, 25);
                    }
                    break;
                // State 24 sets actionTimer to 0, so this runs every frame of the dodge. Speed
                // shrinks by a friction-scaled share of itself until it is under 128, and then the
                // player stops and idles.
                case 24:
                    player.velX += GameUtil.mulFixed(-player.velX, player.friction);
                    if (GameUtil.abs(player.velX) < 128) {
                        player.velX = 0;
                        setActorState(player, 0);
                        // A type-18 entity within 5120 of the stopping point sets projectileNearby
                        // for the next hurt state.
                        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                            if (entity.type == 18 && GameUtil.abs(player.posX + 4096 - (entity.posX + 4096)) < 5120) {
                                projectileNearby = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        switch (player.currentAnim) {
            // Fall state 1 ends on landing with dust and the standing animation; setActorState(0)
            // also resets velocity and friction.
            case 1:
                if (isGrounded) {
                    setActorState(player, 0);
                    Entity.setAnimation(player, 21);
                    Particles.spawn(36, 5, player.posX + 1536, player.posY + 9216, 0, 0, 0, 0);
                }
                idleCounter = 0;
                return;
            // Jump rise: once upward speed is spent (velY at or above 0) or after five frames,
            // animation 1 is queued.
            case 3:
                if (player.velY >= 0 || idleCounter == 5) {
                    player.queuedAnim = 1;
                }
                idleCounter++;
                return;
            case 9:
                // A hurt player still moving upward in the air is sent down at 2048.
                if (!isGrounded && player.velY < 0) {
                    player.velY = 2048;
                }
                idleCounter = 0;
                // Near a type-18 entity the knockback drift is stopped; projectileNearby ends this
                // loop false.
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                    if (entity.type == 18 && GameUtil.abs(player.posX + 4096 - (entity.posX + 4096)) < 5120) {
                        projectileNearby = true;
                        player.velX = 0;
                        projectileNearby = false;
                    }
                }
                return;
            case 24:
                // Two dust particles per frame while the dodge slides faster than 768.
                if (GameUtil.abs(player.velX) > 768) {
                    for (int i = 0; i < 2; i++) {
                        Particles.spawnFull(0, GameUtil.randomRange(4, 8), player.posX + (GameUtil.randomRange(0, 16) << 8),
                                player.posY + (GameUtil.randomRange(30, 34) << 8), player.velX / 8, 0, 0, 0, 0);
                    }
                }
                break;
            case 25:
                // Walk-in: player.posX moves 1280 per frame until GameLevel.player.posX is within
                // 9000 of the enemy, then the fight is engaged with both timers and the flag
                // reset.
                if (GameLevel.player.posX > enemy.posX - 9000) {
                    inRange = true;
                    setActorState(player, 0);
                    actionTimer = 0;
                    opponentTimer = 0;
                    projectileNearby = false;
                    return;
                }
                player.posX += 1280;
                return;
            default:
                break;
        }
    }

    /**
     * Runs the enemy once per frame in three parts. First comes per-type behaviour that runs every
     * frame (landing, charging, helper control), then the approach test that engages or walks the
     * enemy in. Last is the timer: while positive it counts down and fires events tied to exact
     * values; at zero the current state ends and an idle enemy chooses its next action.
     */
    public static final void updateEnemyState() {
        boolean onGround = false;
        // onGround is true only on the frame recoveryTimer runs out. It releases a stunned enemy
        // (9) into block 4 further down and is not a contact test.
        if (recoveryTimer > 0) {
            recoveryTimer--;
            if (recoveryTimer == 0) {
                onGround = true;
            }
        }

        // During a chain's first link, a timer below attackRange - 2 is zeroed, so the next link
        // starts soon after the hit. For type 8 (attackRange 16) the timer is cut at 13, three
        // frames after the hit; at sequenceIndex 2 links run their full time.
        if (inWindow && opponentTimer < attackRange - 2 && sequenceIndex < sequenceLength) {
            opponentTimer = 0;
        }

        boolean isGrounded = ((enemy.contactFlags & 0x1) != 0);
        GameUtil.randomInt(10);
        int j = 0;
        GameUtil.randomInt(10);
        int k = 0;
        int n = 0;
        // Randomised vertical speed for the spray particles of the projectile states.
        int dropSpeed = -GameUtil.sinLookup(98) * (2 + GameUtil.randomInt(10)) - 2048;

        switch (enemy.type) {
            case 8:
            case 13:
            case 36:
                switch (enemy.currentAnim) {
                    case 0:
                        // With its timer spent, a grounded idle enemy blocks (4) the player's
                        // attack 6.
                        if (opponentTimer == 0 && player.currentAnim == 6 && isGrounded) {
                            setActorState(enemy, 4);
                        }
                        break;
                    // Jumps: forward jump 15 lands into projectile state 18, and back jump 16
                    // lands into idle with a 5-frame timer, provided the timer is still above 4.
                    case 15:
                        if (isGrounded) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            setActorState(enemy, 18);
                        }
                        break;
                    case 16:
                        if (isGrounded && opponentTimer > 4) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            setActorState(enemy, 0);
                            opponentTimer = 5;
                        }
                        break;
                    // Spray particles while the projectile state's timer is still above
                    // attackRange.
                    case 18:
                    case 20:
                        if (opponentTimer > attackRange) {
                            Particles.spawn(9, 4, enemy.posX + 7680, enemy.posY, 0, dropSpeed, 0, 1024);
                        }
                        break;
                    case 19:
                        if (opponentTimer > attackRange) {
                            Particles.spawn(9, 4, enemy.posX + 7680, enemy.posY + 6400, 0, dropSpeed, 0, 1024);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (enemy.currentAnim) {
                    case 0:
                        if (opponentTimer == 0 && player.currentAnim == 6 && isGrounded) {
                            setActorState(enemy, 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 27:
            case 28:
                switch (enemy.currentAnim) {
                    case 0:
                        if (opponentTimer == 0 && player.currentAnim == 6 && isGrounded) {
                            setActorState(enemy, 4);
                        }
                        // Type 28 opening prompt: at stage -1, an idle frame with the player
                        // grounded puts the player in idle and raises the prompt that advanceStage
                        // answers with key 0x40 or 0x2000.
                        if (enemy.type == 28 && enemyStage == -1 && (player.contactFlags & 0x1) != 0) {
                            setActorState(player, 0);
                            actionPending = true;
                            GameCanvas.keyState = 0;
                        }
                        break;
                    // Types 27 and 28 land from the forward jump into projectile state 19 instead
                    // of 18.
                    case 15:
                        if (isGrounded) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            setActorState(enemy, 19);
                        }
                        break;
                    case 16:
                        if (isGrounded && opponentTimer > 4) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            setActorState(enemy, 0);
                            opponentTimer = 5;
                        }
                        break;
                    case 18:
                    case 20:
                        if (opponentTimer > attackRange) {
                            Particles.spawn(9, 4, enemy.posX + 7680, enemy.posY, 0, dropSpeed, 0, 1024);
                        }
                        break;
                    case 19:
                        if (opponentTimer > attackRange) {
                            Particles.spawn(9, 4, enemy.posX + 7680, enemy.posY + 6400, 0, dropSpeed, 0, 1024);
                        }
                        break;
                    // Charge 30: the enemy closes in by 1024 per frame while disengaged. At 9000
                    // it engages, strikes the player once with a light hit and returns to idle.
                    case 30:
                        if (GameLevel.player.posX > enemy.posX - 9000) {
                            inRange = true;
                            setActorState(enemy, 0);
                            opponentTimer = 0;
                            applyDamage(false, false);
                            setActorState(player, 9);
                            break;
                        }
                        inRange = false;
                        enemy.posX -= 1024;
                        break;
                    default:
                        break;
                }
                break;
            case 72:
                switch (enemy.currentAnim) {
                    case 0:
                        if (opponentTimer == 0 && player.currentAnim == 6 && isGrounded) {
                            setActorState(enemy, 4);
                        }
                        break;
                    case 15:
                        if (isGrounded) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            setActorState(enemy, 0);
                        }
                        break;
                    case 16:
                        if (isGrounded) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            setActorState(enemy, 0);
                            opponentTimer = 5;
                        }
                        break;
                    case 30:
                        if (GameLevel.player.posX > enemy.posX - 9000) {
                            inRange = true;
                            setActorState(enemy, 0);
                            opponentTimer = 0;
                            applyDamage(false, false);
                            setActorState(player, 9);
                            break;
                        }
                        inRange = false;
                        enemy.posX -= 1024;
                        Particles.spawnFull(0, GameUtil.randomRange(4, 8), enemy.posX + (GameUtil.randomRange(0, 16) << 8),
                                enemy.posY + (GameUtil.randomRange(30, 34) << 8), enemy.velX / 8, 0, 0, 0, 0);
                        break;
                    // Type 72 leaps 33 and 34: flags becomes 1 once it is within 3840 of the
                    // player's height, and sideways motion stops within 9000. The landing leads to
                    // walk 25 from 33 or charge 30 from 34.
                    case 33:
                    case 34:
                        if (GameUtil.abs(enemy.posY - player.posY) < 3840) {
                            enemy.flags = 1;
                        }
                        if (player.posX > enemy.posX - 9000) {
                            enemy.velX = 0;
                        }
                        if (isGrounded && enemy.flags == 1) {
                            enemy.velX = 0;
                            enemy.velY = 0;
                            Particles.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                            if (enemy.currentAnim == 33) {
                                setActorState(enemy, 25);
                            } else if (enemy.currentAnim == 34) {
                                setActorState(enemy, 30);
                            }
                            opponentTimer = 5;
                        }
                        break;
                    default:
                        break;
                }
                // Helper control runs only while a helper exists with positive variant. grabTimer
                // is lowered here, before updateAttacks reads it in the same frame.
                if (secondEnemy != null && secondEnemy.variant > 0) {
                    if (grabTimer > 0) {
                        grabTimer--;
                    }
                    int found = 0;
                    switch (secondEnemy.currentAnim) {
                        // An idle helper more than 9000 away walks in (15). Every 15 ticks it
                        // starts attack 11 or 12 with equal chance, both with grabTimer 25.
                        case 0:
                            if (GameUtil.abs(player.posX - secondEnemy.posX) > 9000) {
                                secondEnemy.currentAnim = 15;
                                Entity.setAnimation(secondEnemy, 1);
                            }
                            if (GameLoop.tick % 15 == 0) {
                                if (GameUtil.randomInt(2) == 0) {
                                    Entity.setAnimation(secondEnemy, 8);
                                    grabTimer = 25;
                                    secondEnemy.currentAnim = 11;
                                    break;
                                }
                                Entity.setAnimation(secondEnemy, 9);
                                grabTimer = 25;
                                secondEnemy.currentAnim = 12;
                            }
                            break;
                        case 11:
                        case 12:
                            if (grabTimer == 0) {
                                Entity.setAnimation(secondEnemy, 0);
                                grabTimer = 0;
                                secondEnemy.currentAnim = 0;
                            }
                            break;
                        // The walking helper steps 1024 left per frame and snaps to exactly 9000
                        // right of the player on the frame it gets closer, so the 9000 reach tests
                        // pass.
                        case 15:
                            if (GameUtil.abs(player.posX - secondEnemy.posX) > 9000) {
                                secondEnemy.posX -= 1024;
                                if (GameUtil.abs(player.posX - secondEnemy.posX) <= 9000) {
                                    secondEnemy.posX = player.posX + 9000;
                                    secondEnemy.currentAnim = 0;
                                    Entity.setAnimation(secondEnemy, 0);
                                }
                            }
                            break;
                        // Drop after the summon: the helper falls 2048 per frame from its spawn
                        // height until groundY, then lands with dust and idles. From -10240 that
                        // takes (groundY + 10240) / 2048 frames, rounded up.
                        case 16:
                            if (secondEnemy.posY >= groundY) {
                                secondEnemy.posY = groundY;
                                secondEnemy.flags = 1;
                                secondEnemy.velX = 0;
                                secondEnemy.velY = 0;
                                secondEnemy.currentAnim = 0;
                                Particles.spawn(36, 5, secondEnemy.posX + 1536, secondEnemy.posY + 9216, 0, 0, 0, 0);
                                Entity.setAnimation(secondEnemy, 0);
                                break;
                            }
                            secondEnemy.posY += 2048;
                            if (secondEnemy.posY >= groundY) {
                                secondEnemy.posY = groundY;
                            }
                            break;
                        default:
                            break;
                    }
                    // The helper is kept on groundY in every state except the drop.
                    if (secondEnemy.currentAnim != 16) {
                        secondEnemy.posY = groundY;
                    }
                }
                break;
            default:
                break;
        }

        // Approach test. It applies while the enemy walks (25), or while the player is beyond 9000
        // and the enemy idles or blocks and the player is not walking in or in special, follow-up
        // or counter.
        if (enemy.currentAnim == 25 || GameLevel.player.posX < enemy.posX - 9000
                && (enemy.currentAnim == 0 || enemy.currentAnim == 4) && player.currentAnim != 25
                && player.currentAnim != 22 && player.currentAnim != 8 && player.currentAnim != 29) {
            // Back within 9000, a grounded enemy engages: type 72 through state 32, other types
            // straight to idle with a spent timer.
            if (GameLevel.player.posX > enemy.posX - 9000) {
                if (isGrounded) {
                    inRange = true;
                    if (enemy.type == 72) {
                        setActorState(enemy, 32);
                    } else {
                        setActorState(enemy, 0);
                        opponentTimer = 0;
                    }
                }
            } else {
                inRange = false;
                // The condition reduces to type 72 being more than 2560 off the player's height.
                // It then jumps in (16) from beyond 17920, else idles. Other types walk left 768
                // per frame; type 72 at the player's height does not move here.
                if (enemy.type == 72 && (enemy.type != 72 || GameUtil.abs(enemy.posY - player.posY) >= 2560)) {
                    if (GameUtil.abs(enemy.posX - player.posX) > 17920) {
                        setActorState(enemy, 16);
                        opponentTimer = 0;
                    } else {
                        setActorState(enemy, 0);
                        opponentTimer = 0;
                    }
                } else {
                    if (enemy.type != 72) {
                        enemy.posX -= 768;
                    }
                    // Type 28 counter prompt at stage 6 or 7, once per fight. Stage 7 is pulled
                    // back to 6, so advanceStage waits for key 0x40 or 0x2000.
                    if (isGrounded && enemy.type == 28 && !counterUsed && (enemyStage == 6 || enemyStage == 7)) {
                        counterUsed = true;
                        enemyStage = 6;
                        actionPending = true;
                        GameCanvas.keyState = 0;
                    }
                }
            }
        }
        // While the timer runs it is lowered first, and the events below compare the new value.
        if (opponentTimer > 0) {
            opponentTimer--;

            switch (enemy.type) {
                case 8:
                case 13:
                case 36:
                    switch (enemy.currentAnim) {
                        // Block 4 answering attack 6 at actionTimer 7 in close range: type 8
                        // counters (13) half the time, type 13 always and type 36 a third of the
                        // time. For types 8 and 36 a failed roll holds the block 3 more frames.
                        case 4:
                            if (player.currentAnim == 6 && actionTimer == 7 && GameLevel.player.posX > enemy.posX - 9000) {
                                switch (enemy.type) {
                                    case 8:
                                        if (GameUtil.randomInt(2) == 0) {
                                            setActorState(enemy, 13);
                                            break;
                                        }
                                        opponentTimer = 3;
                                        break;
                                    case 13:
                                        setActorState(enemy, 13);
                                        break;
                                    case 36:
                                        if (GameUtil.randomInt(3) == 0) {
                                            setActorState(enemy, 13);
                                            break;
                                        }
                                        opponentTimer = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Stun 9 ends in block 4 with an 11-frame timer on the frame recoveryTimer
                        // runs out.
                        case 9:
                            if (onGround) {
                                opponentTimer = 11;
                                setActorState(enemy, 4);
                            }
                            break;
                        // Projectile states fire once, when the timer equals projectileFrame, 2560
                        // left of the enemy: 18 on lowLaneY, 19 on highLaneY and 20 on midLaneY.
                        // For type 13, knockdownTime 12 and projectileFrame 3 fire nine frames in.
                        case 18:
                            if (opponentTimer == projectileFrame) {
                                spawnActor(93, enemy.posX - 2560, lowLaneY);
                            }
                            break;
                        case 19:
                            if (opponentTimer == projectileFrame) {
                                spawnActor(93, enemy.posX - 2560, highLaneY);
                            }
                            break;
                        case 20:
                            if (opponentTimer == projectileFrame) {
                                spawnActor(93, enemy.posX - 2560, midLaneY);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (enemy.currentAnim) {
                        case 4:
                            if (player.currentAnim == 6 && actionTimer == 7 && GameLevel.player.posX > enemy.posX - 9000
                                    && GameUtil.randomInt(2) == 0) {
                                setActorState(enemy, 13);
                            }
                            break;
                        case 9:
                            if (onGround) {
                                opponentTimer = 11;
                                setActorState(enemy, 4);
                            }
                            break;
                        // Prompt for type 17 with subType 1 at stage 1. Once the attack is past
                        // its hit frame with a full gauge, the timer is held at attackRange - 1
                        // and update waits in advanceStage for key 0x80.
                        case 11:
                        case 12:
                            if (enemy.subType == 1 && enemyStage == 1 && comboMeter >= 256 && !inWindow
                                    && opponentTimer < attackRange && inRange && player.currentAnim != 9
                                    && player.currentAnim != 10) {
                                opponentTimer = (byte) (attackRange - 1);
                                actionPending = true;
                                GameCanvas.keyState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                case 28:
                    switch (enemy.currentAnim) {
                        case 4:
                            // When the player attacks from beyond 9000, the block of types 27 and
                            // 28 turns into walking (25).
                            if (player.currentAnim == 6 && actionTimer == 7) {
                                if (GameLevel.player.posX > enemy.posX - 9000) {
                                    if (GameUtil.randomInt(2) == 0) {
                                        setActorState(enemy, 13);
                                    }
                                } else {
                                    setActorState(enemy, 25);
                                }
                            }
                            break;
                        case 9:
                            if (onGround) {
                                opponentTimer = 11;
                                setActorState(enemy, 4);
                            }
                            // Type 28 prompts during stun: at stage 4 a prompt is raised, and at
                            // stage 5, with the player idle and engaged, the stage is set back to
                            // 4 with a prompt.
                            if (enemy.type == 28) {
                                if (enemyStage == 4) {
                                    actionPending = true;
                                    GameCanvas.keyState = 0;
                                }
                                if (enemyStage == 5 && player.currentAnim == 0 && inRange) {
                                    enemyStage = 4;
                                    actionPending = true;
                                    GameCanvas.keyState = 0;
                                }
                            }
                            break;
                        case 11:
                        case 12:
                            // Type 28 holds its attack one frame past the hit frame and prompts at
                            // stage 1, at stage 3 with the player grounded, and at stage 7 with a
                            // full gauge.
                            if (enemy.type == 28
                                    && (enemyStage == 1 || (enemyStage == 3 && (player.contactFlags & 0x1) != 0)
                                            || (enemyStage == 7 && comboMeter >= 256 && !inWindow))
                                    && opponentTimer < attackRange && inRange && player.currentAnim != 9
                                    && player.currentAnim != 10) {
                                opponentTimer = (byte) (attackRange - 1);
                                actionPending = true;
                                GameCanvas.keyState = 0;
                            }
                            break;
                        case 18:
                            // Types 27 and 28 fire projectile 94, the low-lane shot starting 3840
                            // left of the enemy.
                            if (opponentTimer == projectileFrame) {
                                spawnActor(94, enemy.posX - 3840, lowLaneY);
                            }
                            break;
                        case 19:
                            if (opponentTimer == projectileFrame) {
                                spawnActor(94, enemy.posX - 2560, highLaneY);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 72:
                    switch (enemy.currentAnim) {
                        case 9:
                            if (onGround) {
                                opponentTimer = 11;
                                setActorState(enemy, 15);
                            }
                            break;
                        // Type 72 fires projectile 102 from 10 screen units right of the screen
                        // centre, plus a type-123 entity 10 units left of it and 2560 above the
                        // lane.
                        case 18:
                            if (opponentTimer == projectileFrame) {
                                spawnActor(102, Camera.camX + (GameCanvas.centerX + 10 << 8), lowLaneY);
                                GameLevel.spawnEntity(123, 1, Camera.camX + (GameCanvas.centerX - 10 << 8), lowLaneY - 2560);
                            }
                            break;
                        case 19:
                            if (opponentTimer == projectileFrame) {
                                spawnActor(102, Camera.camX + (GameCanvas.centerX + 10 << 8), highLaneY);
                                GameLevel.spawnEntity(123, 1, Camera.camX + (GameCanvas.centerX - 10 << 8), highLaneY - 2560);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Knockback slides 26 and 27 push the enemy right: 2048 per frame while the timer is 6
            // or more, 768 from 3 to 5 and 256 below 3. Any type-18 entity within 4096 stops the
            // push.
            if (enemy.currentAnim == 26 || enemy.currentAnim == 27) {
                int laneCount = 0;
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                    if (entity.type == 18 && GameUtil.abs(enemy.posX + 0 - (entity.posX + 0)) < 4096) {
                        laneCount = 1;
                    }
                }
                if (laneCount == 0) {
                    if (opponentTimer < 3) {
                        enemy.posX += 256;
                    } else if (opponentTimer < 6) {
                        enemy.posX += 768;
                    } else {
                        enemy.posX += 2048;
                    }
                }
                return;
            }
        } else {
            // Timer at zero: the current state ends.
            switch (enemy.currentAnim) {
                case 0:
                    // The enemy acts when engaged and the player is not walking in, or always for
                    // type 72. Otherwise it walks in (25), unless the player is walking in or in
                    // special or follow-up.
                    if (enemy.type != 72 && inRange && player.currentAnim != 25 || enemy.type == 72) {
                        // Type 28 before stage 7 raises a prompt from idle and puts the player
                        // back to idle.
                        if (enemy.type == 28 && player.currentAnim != 9 && player.currentAnim != 10 && enemyStage < 7) {
                            setActorState(player, 0);
                            actionPending = true;
                            GameCanvas.keyState = 0;
                        }

                        // Decisions happen only on ticks divisible by aiRate; a pending prompt
                        // lifts that limit so the scripted move starts at once.
                        if (GameLoop.tick % aiRate != 0 && !actionPending) {
                            break;
                        }

                        // Action code 0 to 4 is drawn at random, and a repeat of lastAction is
                        // moved on by 3 modulo 5. If the last code and the draw are both 3, the
                        // result is 6 - 5 = 1; for 4 it is 7 - 5 = 2.
                        byte projectileType = (byte) GameUtil.randomInt(5);
                        if (projectileType == lastAction) {
                            projectileType = (byte) (projectileType + 3);
                            if (projectileType > 4) {
                                projectileType = (byte) (projectileType - 5);
                            }
                        }
                        // lowHealth means health below 75 and veryLowHealth below 50, from 100 -
                        // variant exceeding 25 or 50.
                        boolean lowHealth = false;
                        boolean veryLowHealth = false;
                        if (100 - enemy.variant > 25)
                            lowHealth = true;
                        if (100 - enemy.variant > 50) {
                            veryLowHealth = true;
                        }
                        switch (enemy.type) {
                            // Type 8 uses only attacks 0 and 2 while health is 75 or more. With
                            // lowHealth most draws become jump 4, though never two jumps in a row.
                            case 8:
                                switch (projectileType) {
                                    case 0:
                                    case 2:
                                        if (lowHealth) {
                                            if (lastAction == 4) {
                                                break;
                                            }
                                            projectileType = 4;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (!lowHealth) {
                                            if (lastAction == 0) {
                                                projectileType = 2;
                                                break;
                                            }
                                            projectileType = 0;
                                            break;
                                        }
                                        if (lastAction == 4) {
                                            projectileType = 0;
                                            break;
                                        }
                                        projectileType = 4;
                                        break;
                                    case 4:
                                        if (!lowHealth) {
                                            if (lastAction == 0) {
                                                projectileType = 2;
                                                break;
                                            }
                                            projectileType = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // A type-18 entity within 8192 of a point 5120 right of the enemy
                                // replaces the jump with attack 2, or with 0 right after a 2.
                                if (projectileType == 4) {
                                    int laneCount = 0;
                                    for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                                        if (entity.type == 18 && GameUtil.abs(enemy.posX + 5120 - (entity.posX + 0)) < 8192) {
                                            laneCount = 1;
                                        }
                                    }
                                    if (laneCount != 0) {
                                        if (lastAction == 2) {
                                            projectileType = 0;
                                            break;
                                        }
                                        projectileType = 2;
                                    }
                                }
                                break;
                            // Type 13 turns draws 0 to 2 into chain 3, or jump 4 right after a 3.
                            // A jump blocked by a type-18 entity becomes chain 5, or 3 right after
                            // a 5.
                            case 13:
                                switch (projectileType) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (lastAction == 3) {
                                            projectileType = 4;
                                            break;
                                        }
                                        projectileType = 3;
                                        break;
                                    default:
                                        break;
                                }
                                if (projectileType == 4) {
                                    int laneCount = 0;
                                    for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                                        if (entity.type == 18 && GameUtil.abs(enemy.posX + 5120 - (entity.posX + 0)) < 8192) {
                                            laneCount = 1;
                                        }
                                    }
                                    if (laneCount != 0) {
                                        if (lastAction == 5) {
                                            projectileType = 3;
                                            break;
                                        }
                                        projectileType = 5;
                                    }
                                }
                                break;
                            // Type 17 alternates attacks 0 and 2. With veryLowHealth, types other
                            // than subType 1 use chain 5 unless it was just used.
                            case 17:
                                if (lastAction == 0) {
                                    projectileType = 2;
                                } else {
                                    projectileType = 0;
                                }
                                if (veryLowHealth && enemy.subType != 1 && lastAction != 5) {
                                    projectileType = 5;
                                }
                                break;
                            // Type 27 mixes state 31 (code 7) with attacks, never choosing 7 twice
                            // in a row. A draw of 4 at 50 health or less becomes a jump, unless a
                            // type-18 entity is within 20000, which gives attack 2, or 0 after a
                            // 2.
                            case 27:
                                switch (projectileType) {
                                    case 0:
                                        if (lastAction != 7 && GameUtil.randomInt(2) == 0) {
                                            projectileType = 7;
                                            break;
                                        }
                                        projectileType = 0;
                                        break;
                                    case 1:
                                        if (lastAction == 7) {
                                            projectileType = 2;
                                        } else {
                                            projectileType = 7;
                                        }
                                        break;
                                    case 2:
                                        projectileType = 2;
                                        break;
                                    case 3:
                                        if (lastAction == 7) {
                                            projectileType = 0;
                                        } else {
                                            projectileType = 7;
                                        }
                                        break;
                                    case 4:
                                        if (enemy.variant > 50) {
                                            if (lastAction == 7) {
                                                projectileType = 2;
                                            } else {
                                                projectileType = 7;
                                            }
                                        } else {
                                            projectileType = 4;
                                            int laneCount = 0;
                                            for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                                                if (entity.type == 18 && GameUtil.abs(enemy.posX + 5120 - (entity.posX + 0)) < 20000) {
                                                    laneCount = 1;
                                                }
                                            }
                                            if (laneCount != 0) {
                                                if (lastAction == 2) {
                                                    projectileType = 0;
                                                } else {
                                                    projectileType = 2;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Before stage 7 the type-28 script fixes the move at stages 0, 2 and
                            // 5 (attack 11, 12, 11); other stages keep the draw. From stage 7,
                            // draws 1, 3 and 4 become 7 (2 right after a 7), 2 stays, and 0
                            // becomes 7 one time in four.
                            case 28:
                                if (enemyStage < 7) {
                                    if (enemyStage == 0) {
                                        projectileType = 0;
                                    }
                                    if (enemyStage == 2) {
                                        projectileType = 2;
                                    }
                                    if (enemyStage == 5) {
                                        projectileType = 0;
                                    }
                                    break;
                                }
                                switch (projectileType) {
                                    case 0:
                                        if (lastAction != 7 && GameUtil.randomInt(4) == 0) {
                                            projectileType = 7;
                                            break;
                                        }
                                        projectileType = 0;
                                        break;
                                    case 2:
                                        projectileType = 2;
                                        break;
                                    default:
                                        if (lastAction == 7) {
                                            projectileType = 2;
                                            break;
                                        }
                                        projectileType = 7;
                                        break;
                                }
                                break;
                            case 36:
                                // Type 36 keeps 0 and 2 while healthy and turns other draws into
                                // 2, or 0 right after a 2. With veryLowHealth, 0 and 2 become 2 (3
                                // after a 2), and the rest become 0 (3 after a 0).
                                switch (projectileType) {
                                    case 0:
                                    case 2:
                                        if (!veryLowHealth) {
                                            break;
                                        }
                                        if (lastAction == 2) {
                                            projectileType = 3;
                                            break;
                                        }
                                        projectileType = 2;
                                        break;
                                    case 1:
                                    case 3:
                                    case 4:
                                        if (!veryLowHealth) {
                                            if (lastAction == 2) {
                                                projectileType = 0;
                                                break;
                                            }
                                            projectileType = 2;
                                            break;
                                        }
                                        if (lastAction == 0) {
                                            projectileType = 3;
                                            break;
                                        }
                                        projectileType = 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (projectileType == 4) {
                                    int laneCount = 0;
                                    for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                                        if (entity.type == 18 && GameUtil.abs(enemy.posX + 5120 - (entity.posX + 0)) < 8192) {
                                            laneCount = 1;
                                        }
                                    }
                                    if (laneCount != 0) {
                                        if (lastAction == 0) {
                                            projectileType = 2;
                                            break;
                                        }
                                        projectileType = 0;
                                    }
                                }
                                break;
                            case 72:
                                // If type 72 sits more than 2560 off both the player's height and
                                // lowLaneY and did not just leap, it summons (11) half the time
                                // after a volley. After a summon it leaps (10), otherwise it fires
                                // volley 8 or 9 at random. In all other cases it jumps (4).
                                if (GameUtil.abs(enemy.posY - player.posY) >= 2560 && GameUtil.abs(enemy.posY - lowLaneY) >= 2560
                                        && lastAction != 10) {
                                    if (lastAction != 8 && lastAction != 9 || GameUtil.randomInt(2) != 0) {
                                        if (lastAction == 11) {
                                            projectileType = 10;
                                            break;
                                        }
                                        projectileType = (byte) (8 + GameUtil.randomInt(2));
                                        break;
                                    }
                                    projectileType = 11;
                                    break;
                                }
                                projectileType = 4;
                                break;
                            default:
                                break;
                        }
                        // Codes map to states: 0 and 1 attack 11, 2 attack 12, 3 and 5 chain
                        // wind-up 17 of type 1 or 2, 4 forward jump 15, 7 state 31, 8 and 9
                        // volleys 18 and 19, 10 leap 33 or 34, 11 summon 35.
                        switch (projectileType) {
                            case 0:
                            case 1:
                                setActorState(enemy, 11);
                                break;
                            case 2:
                                setActorState(enemy, 12);
                                break;
                            case 3:
                                setActorState(enemy, 17);
                                sequenceType = 1;
                                sequenceLength = 2;
                                break;
                            case 4:
                                setActorState(enemy, 15);
                                break;
                            case 5:
                                setActorState(enemy, 17);
                                sequenceType = 2;
                                sequenceLength = 2;
                                break;
                            case 7:
                                setActorState(enemy, 31);
                                break;
                            case 8:
                                setActorState(enemy, 18);
                                break;
                            case 9:
                                setActorState(enemy, 19);
                                break;
                            case 10:
                                // The lower the enemy's health, the likelier leap 34, which ends
                                // in a charge, since the random value must exceed variant.
                                if (GameUtil.randomInt(100) > enemy.variant) {
                                    setActorState(enemy, 34);
                                } else {
                                    setActorState(enemy, 33);
                                }
                                break;
                            case 11:
                                setActorState(enemy, 35);
                                break;
                            default:
                                break;
                        }
                        // The stored code feeds the repeat check and the per-type alternations on
                        // the next decision.
                        lastAction = projectileType;
                        return;
                    }
                    if (player.currentAnim != 25 && player.currentAnim != 8 && player.currentAnim != 29) {
                        setActorState(enemy, 25);
                        return;
                    }
                    break;
                case 4:
                    setActorState(enemy, 0);
                    return;
                case 9:
                    setActorState(enemy, 4);
                    return;
                // A chain link has ended. While the player is within reach, sequenceIndex advances
                // and picks the next link or ends the chain; outside reach the chain is dropped
                // and the enemy idles.
                case 11:
                case 12:
                case 13:
                    if (inWindow) {
                        if (GameLevel.player.posX >= enemy.posX - 9000) {
                            sequenceIndex++;
                            if (sequenceIndex > sequenceLength) {
                                sequenceType = 0;
                            }
                            // Trace for type 1: after the first link the index is 2, so 12 starts;
                            // after that it is 3, which passes length 2, so the type drops to 0
                            // and the chain resets to idle.
                            switch (sequenceType) {
                                case 0:
                                    inWindow = false;
                                    sequenceLength = 0;
                                    sequenceIndex = 0;
                                    sequenceType = 0;
                                    setActorState(enemy, 0);
                                    break;
                                case 1:
                                    if (sequenceIndex == 2)
                                        setActorState(enemy, 12);
                                    break;
                                case 2:
                                    if (sequenceIndex == 2) {
                                        setActorState(enemy, 11);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        sequenceIndex = 0;
                        sequenceType = 0;
                        setActorState(enemy, 0);
                        return;
                    }
                    setActorState(enemy, 0);
                    return;
                // Wind-up 17 has ended: the first link is 11 for sequenceType 1 and 12 for type 2.
                // Leaving 17 through setActorState opens the window with sequenceIndex 1.
                case 17:
                    if (GameLevel.player.posX >= enemy.posX - 9000) {
                        switch (sequenceType) {
                            case 1:
                                setActorState(enemy, 11);
                                break;
                            case 2:
                                setActorState(enemy, 12);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    sequenceIndex = 0;
                    sequenceType = 0;
                    setActorState(enemy, 0);
                    return;
                // Volley follow-ups when the timer ends. Type 8 goes 18, 19, then back jump 16.
                // Types 27 and 28 land in 19 and go 19, 18, 16. Type 13 loops through 18, 19 and
                // 20 and leaves through 20; type 36 leaves from 19 one time in four.
                case 18:
                    switch (enemy.type) {
                        case 8:
                            setActorState(enemy, 19);
                            break;
                        case 13:
                            if (GameUtil.randomInt(2) == 0) {
                                setActorState(enemy, 20);
                            } else {
                                setActorState(enemy, 19);
                            }
                            break;
                        case 27:
                        case 28:
                            setActorState(enemy, 16);
                            break;
                        case 36:
                            if (GameUtil.randomInt(2) == 0) {
                                setActorState(enemy, 20);
                            } else {
                                setActorState(enemy, 19);
                            }
                            break;
                        // Type 72 fires three volleys counted by comboCount: after code 8 the
                        // order is 18, 19, 18, after code 9 it is 19, 18, 19, then it idles.
                        case 72:
                            comboCount++;
                            if ((comboCount == 1 && lastAction == 8) || (comboCount == 2 && lastAction == 9)) {
                                setActorState(enemy, 19);
                            } else if ((comboCount == 2 && lastAction == 8) || (comboCount == 1 && lastAction == 9)) {
                                setActorState(enemy, 18);
                            } else {
                                setActorState(enemy, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 19:
                    switch (enemy.type) {
                        case 8:
                            setActorState(enemy, 16);
                            break;
                        case 13:
                            setActorState(enemy, 18);
                            break;
                        case 27:
                        case 28:
                            setActorState(enemy, 18);
                            break;
                        case 36:
                            if (GameUtil.randomInt(4) == 0) {
                                setActorState(enemy, 16);
                            } else {
                                setActorState(enemy, 18);
                            }
                            break;
                        case 72:
                            comboCount++;
                            if ((comboCount == 1 && lastAction == 8) || (comboCount == 2 && lastAction == 9)) {
                                setActorState(enemy, 19);
                            } else if ((comboCount == 2 && lastAction == 8) || (comboCount == 1 && lastAction == 9)) {
                                setActorState(enemy, 18);
                            } else {
                                setActorState(enemy, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                // State 20 lasts until no leftward type-93 projectile with posY below farLaneY
                // remains, then the enemy jumps back (16).
                case 20: {
                    int laneCount = 0;
                    for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                        switch (entity.type) {
                            case 93:
                                if (entity.direction == -1 && entity.posY < farLaneY) {
                                    laneCount = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (laneCount == 0) {
                        setActorState(enemy, 16);
                        return;
                    }
                    break;
                }
                // Slides 26 and 27 end in idle, or in forward jump 15 for type 72.
                case 26:
                case 27:
                    if (enemy.type != 72) {
                        setActorState(enemy, 0);
                        return;
                    }
                    setActorState(enemy, 15);
                    return;
                case 31:
                    setActorState(enemy, 0);
                    return;
                case 32:
                    setActorState(enemy, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves and checks enemy projectiles (types 93, 94 and 102) and keeps type-123 entities at
     * their stored height. A projectile flies left along its lane and hits the player within 2048
     * unless the player's state avoids that lane. Off the low and high lanes, once past the
     * player, it turns into an arc that ends on farLaneY heading right.
     */
    public static final void updateProjectiles() {
        int count = 0;
        GameUtil.randomInt(10);
        int total = 0;
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
            switch (entity.type) {
                case 102:
                    // Type 102 keeps the Y it was spawned at (stored in timer by spawnActor) and
                    // is deactivated unless the enemy is type 72.
                    entity.posY = entity.timer;
                    Entity.setAnimation(entity, 2);
                    if (enemy.type != 72) {
                        entity.active = false;
                        break;
                    }
                    // against enemy type 72 this projectile then moves like types 93 and 94
                case 93:
                case 94:
                    // The hit test uses x only: both positions are offset by 3072, so it passes
                    // when they are less than 2048 apart. States 1 and 3 avoid shots on highLaneY
                    // and farLaneY, and state 2 avoids those on lowLaneY and midLaneY.
                    if (GameUtil.abs(player.posX + 3072 - (entity.posX + 3072)) < 2048) {
                        switch (player.currentAnim) {
                            case 1:
                            case 3:
                                if (entity.posY != highLaneY && entity.posY != farLaneY) {
                                    if (entity.direction == 1) {
                                        isFlipped = true;
                                    } else {
                                        isFlipped = false;
                                    }
                                    lastHitSide = 1;
                                    entity.active = false;
                                    setActorState(player, 9);
                                    // Assigned after setActorState, so the hurt state lasts
                                    // hitStun frames here rather than the 4 that setActorState
                                    // sets.
                                    actionTimer = hitStun * 1;
                                    applyDamage(false, false);
                                }
                                break;
                            case 2:
                                if (entity.posY != lowLaneY && entity.posY != midLaneY) {
                                    if (entity.direction == 1) {
                                        isFlipped = true;
                                    } else {
                                        isFlipped = false;
                                    }
                                    lastHitSide = 2;
                                    entity.active = false;
                                    setActorState(player, 9);
                                    actionTimer = hitStun * 1;
                                    applyDamage(false, false);
                                }
                                break;
                            default:
                                // Every other player state is hit; lastHitSide is 2 unless the
                                // shot is on the low or mid lane.
                                if (entity.direction == 1) {
                                    isFlipped = true;
                                } else {
                                    isFlipped = false;
                                }
                                if (entity.posY != lowLaneY && entity.posY != midLaneY) {
                                    lastHitSide = 2;
                                } else {
                                    lastHitSide = 1;
                                }
                                entity.active = false;
                                setActorState(player, 9);
                                actionTimer = hitStun * 1;
                                applyDamage(false, false);
                                break;
                        }
                    }
                    // Projectiles more than 25600 left of the player are deactivated.
                    if (entity.posX > player.posX - 25600) {
                        if (entity.direction == -1) {
                            // A leftward projectile on the low, high or mid lane flies at -3328
                            // per frame, or -4096 for type 102.
                            if (entity.posY == lowLaneY || entity.posY == highLaneY || entity.posY == midLaneY) {
                                entity.velX = -3328;
                                entity.velY = 0;
                                if (entity.type == 102) {
                                    entity.velX = -4096;
                                }
                            }
                            // Arc: a shot that is off the low and high lanes (the mid lane counts)
                            // and more than 6144 past the player, or that already has vertical
                            // speed, gains 512 velY per frame while velX climbs. From -3328 velX
                            // goes -2560, -1792, -1280, -768, -256, 256 and so on.
                            if (entity.posY != lowLaneY && entity.posY != highLaneY && entity.posX < player.posX - 6144
                                    || entity.velY != 0) {
                                entity.variant++;
                                if (entity.posY < farLaneY) {
                                    entity.velY += 512;
                                    if (entity.velX < -2048) {
                                        entity.velX += 768;
                                    } else if (entity.velX < 0) {
                                        entity.velX += 512;
                                    } else if (entity.velX < 2048) {
                                        entity.velX += 768;
                                    } else {
                                        entity.velX += 1024;
                                    }
                                    // Each arcing frame adds one to opponentTimer, which lengthens
                                    // the enemy's current state.
                                    opponentTimer++;
                                } else {
                                    // Reaching farLaneY turns the shot right at 3328, pinned to
                                    // that lane.
                                    entity.velX = 3328;
                                    entity.velY = 0;
                                    entity.posY = farLaneY;
                                    entity.direction = 1;
                                }
                            }
                        }
                        if (entity.direction == 1) {
                            entity.velX = 3328;
                            entity.velY = 0;
                            entity.posY = farLaneY;
                        }
                    } else {
                        entity.active = false;
                    }
                    // A rightward shot is deactivated once it is more than one screen width right
                    // of the player.
                    if (entity.posX > player.posX + (GameCanvas.screenWidth << 8) && entity.direction == 1) {
                        entity.active = false;
                    }
                    break;
                case 123:
                    entity.posY = entity.timer;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Central state switch for the player and the enemy. Bookkeeping keyed on the outgoing state
     * runs first, then the new state is stored, then entry actions run for it: animation, timers,
     * velocities, and damage for hurt states. Entry actions are chosen by actor.type but act on
     * the player and enemy fields directly.
     */
    public static final void setActorState(Entity actor, int state) {
        switch (actor.type) {
            case 0:
            case 91:
                // Stored before currentAnim changes, so it holds the outgoing state, read from the
                // player field.
                previousPlayerState = player.currentAnim;
                break;
            case 8:
            case 13:
            case 17:
            case 27:
            case 28:
            case 36:
            case 72:
                // Chain bookkeeping on the enemy's outgoing state: leaving 17 opens the window at
                // link 1, leaving 11 or 12 keeps it, and leaving any other state resets it. So 17
                // then 11 then 12 stays one chain, while a stun (9) ends it.
                switch (enemy.currentAnim) {
                    case 9:
                        inWindow = false;
                        sequenceLength = 0;
                        sequenceIndex = 0;
                        sequenceType = 0;
                        break;
                    case 11:
                    case 12:
                        break;
                    case 17:
                        inWindow = true;
                        sequenceIndex = 1;
                        break;
                    default:
                        inWindow = false;
                        sequenceLength = 0;
                        sequenceIndex = 0;
                        sequenceType = 0;
                        break;
                }
                break;
            default:
                break;
        }

        actor.currentAnim = state;
        switch (actor.type) {
            case 0:
            case 91:
                switch (player.currentAnim) {
                    case 0:
                        // Returning to idle from hurt state 9 while airborne gives a slow drift
                        // (velX 256) instead of standing still.
                        if (previousPlayerState == 9 && (player.contactFlags & 0x1) == 0) {
                            player.direction = 1;
                            Entity.setAnimation(player, 27);
                            player.velX = 256;
                            player.velY = 0;
                            player.friction = 64;
                            break;
                        }
                        player.direction = 1;
                        Entity.setAnimation(player, 21);
                        player.velX = 0;
                        player.velY = 0;
                        player.friction = 64;
                        break;
                    case 1:
                        player.counter = 192;
                        break;
                    // State 2 lasts one frame unless updateFrame keeps resetting actionTimer to 1
                    // while key 0x200 is held.
                    case 2:
                        Entity.setAnimation(player, 22);
                        actionTimer = 1;
                        break;
                    case 3:
                        Entity.setAnimation(player, 27);
                        player.counter = 128;
                        player.velY = -2048;
                        break;
                    // Attack 6 plays one of two animations, has an 11-frame timer, and clears
                    // recorded keys.
                    case 6:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(player, 24);
                                break;
                            case 1:
                                Entity.setAnimation(player, 25);
                                break;
                            default:
                                break;
                        }
                        player.frameTimer--;
                        actionTimer = 11;
                        GameCanvas.keyState = 0;
                        break;
                    // Special 8 empties the whole gauge and runs 22 frames.
                    case 8:
                        Entity.setAnimation(player, 39);
                        actionTimer = 22;
                        comboMeter = 0;
                        break;
                    // Hurt 9: a spark at the height from lastHitSide and a 4-frame timer. The
                    // knockback (velX -1536, disengaged) is skipped when a type-18 entity is
                    // within 5120, when isFlipped is set, or while an enemy chain is before its
                    // last link.
                    case 9: {
                        Entity.setAnimation(player, 23);
                        switch (lastHitSide) {
                            case 1:
                                Particles.spawnFull(15, 4, player.posX + 1536, player.posY + 768, 0, 0, 0, 0, GameUtil.randomRange(135, 225));
                                break;
                            case 2:
                                Particles.spawnFull(15, 4, player.posX + 1536, player.posY + 8448, 0, 0, 0, 0, GameUtil.randomRange(135, 225));
                                break;
                            default:
                                break;
                        }
                        actionTimer = 4;
                        int nearby = 0;
                        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                            if (entity.type == 18 && GameUtil.abs(player.posX + 4096 - (entity.posX + 4096)) < 5120) {
                                nearby = 1;
                            }
                        }
                        if (nearby == 0) {
                            if (inWindow && (!inWindow || sequenceIndex != sequenceLength) || isFlipped) {
                                break;
                            }
                            player.gravity = 512;
                            player.friction = 96;
                            player.scaleX = 4096;
                            player.scaleY = 4096;
                            player.velX -= 1536;
                            inRange = false;
                            break;
                        }
                        projectileNearby = false;
                        break;
                    }
                    case 10:
                        Entity.setAnimation(player, 9);
                        player.velX = 0;
                        break;
                    // Counter 22 has a 17-frame timer and sets recoveryTimer to 15 (actionTimer -
                    // 2).
                    case 22:
                        Entity.setAnimation(player, 26);
                        actionTimer = 17;
                        GameCanvas.keyState = 0;
                        recoveryTimer = (byte) (actionTimer - 2);
                        break;
                    // Dodge 24 springs back at -4608 facing away and disengages, unless a type-18
                    // entity is within 5120; in that case it only clears projectileNearby.
                    case 24: {
                        GameCanvas.keyState = 0;
                        int nearby = 0;
                        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                            if (entity.type == 18 && GameUtil.abs(player.posX + 4096 - (entity.posX + 4096)) < 5120) {
                                nearby = 1;
                            }
                        }
                        if (nearby == 0) {
                            player.gravity = 512;
                            player.friction = 96;
                            player.scaleX = 4096;
                            player.scaleY = 4096;
                            player.direction = -1;
                            Entity.setAnimation(player, 14);
                            player.velX -= 4608;
                            actionTimer = 0;
                            inRange = false;
                            break;
                        }
                        projectileNearby = false;
                        break;
                    }
                    case 25:
                        Entity.setAnimation(player, 1);
                        break;
                    case 29:
                        Entity.setAnimation(player, 37);
                        actionTimer = 50;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
            case 13:
            case 36:
                switch (enemy.currentAnim) {
                    case 0:
                        Entity.setAnimation(enemy, 0);
                        opponentTimer = 2;
                        break;
                    // Block needs engagement; out of range the state changes with no new animation
                    // or timer.
                    case 4:
                        if (inRange) {
                            Entity.setAnimation(enemy, 2);
                            opponentTimer = 11;
                        }
                        break;
                    // Hurt states 9, 26 and 27 apply a light hit and add 25 to the gauge here, so
                    // each entry costs health.
                    case 9:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 5);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        break;
                    // Defeat sets timer 10 and flag 0x20 and forces health to 0.
                    case 10:
                        Entity.setAnimation(actor, 7);
                        enemy.timer = 10;
                        enemy.flags |= 0x20;
                        enemy.variant = 0;
                        break;
                    // The attack timer starts at highAttackRange, 4 less for chain links after the
                    // first. For type 8 the first link lands 9 frames in and later links 5 frames
                    // in.
                    case 11:
                        Entity.setAnimation(actor, 8);
                        opponentTimer = highAttackRange;
                        if (inWindow && sequenceIndex != 1) {
                            opponentTimer -= 4;
                            enemy.frameTimer -= 4;
                        }
                        break;
                    case 12:
                        Entity.setAnimation(actor, 9);
                        opponentTimer = highAttackRange;
                        if (inWindow && sequenceIndex != 1) {
                            opponentTimer -= 4;
                            enemy.frameTimer -= 4;
                        }
                        break;
                    case 13:
                        Entity.setAnimation(actor, 10);
                        opponentTimer = counterRange;
                        break;
                    // Jumps get opponentTimer 100; the landing checks in updateEnemyState end
                    // them.
                    case 15:
                        Entity.setAnimation(actor, 4);
                        enemy.counter = 128;
                        enemy.velX = 512;
                        enemy.velY = -3584;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        break;
                    case 16:
                        Entity.setAnimation(actor, 4);
                        enemy.counter = 128;
                        enemy.velX = -512;
                        enemy.velY = -3584;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        break;
                    case 17:
                        Entity.setAnimation(actor, 14);
                        opponentTimer = 13;
                        break;
                    // Volley states start at knockdownTime; updateEnemyState spawns the projectile
                    // at projectileFrame.
                    case 18:
                        Entity.setAnimation(actor, 12);
                        opponentTimer = knockdownTime;
                        break;
                    case 19:
                        Entity.setAnimation(actor, 13);
                        opponentTimer = knockdownTime;
                        break;
                    case 20:
                        Entity.setAnimation(actor, 12);
                        opponentTimer = knockdownTime;
                        break;
                    case 25:
                        Entity.setAnimation(actor, 1);
                        break;
                    case 26:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 5);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        inRange = false;
                        break;
                    case 27:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 5);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        enemy.velY = -896;
                        inRange = false;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (enemy.currentAnim) {
                    case 0:
                        Entity.setAnimation(enemy, 0);
                        opponentTimer = 2;
                        break;
                    case 4:
                        if (inRange) {
                            Entity.setAnimation(enemy, 9);
                            opponentTimer = 11;
                        }
                        break;
                    case 9:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 6);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        // For type 17 with subType 1 the gauge gain per hurt is doubled to 50.
                        if (enemy.subType == 1) {
                            comboMeter += 25;
                        }
                        break;
                    case 10:
                        Entity.setAnimation(actor, 7);
                        enemy.variant = 0;
                        break;
                    case 11:
                        Entity.setAnimation(actor, 3);
                        enemy.frameTimer += 7;
                        opponentTimer = highAttackRange;
                        if (inWindow && sequenceIndex != 1) {
                            opponentTimer -= 4;
                            enemy.frameTimer -= 4;
                        }
                        break;
                    case 12:
                        Entity.setAnimation(actor, 10);
                        enemy.frameTimer += 7;
                        opponentTimer = highAttackRange;
                        if (inWindow && sequenceIndex != 1) {
                            opponentTimer -= 4;
                            enemy.frameTimer -= 4;
                        }
                        break;
                    case 13:
                        Entity.setAnimation(actor, 3);
                        opponentTimer = counterRange;
                        break;
                    case 17:
                        Entity.setAnimation(actor, 11);
                        opponentTimer = 13;
                        break;
                    case 25:
                        Entity.setAnimation(actor, 2);
                        break;
                    case 26:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 6);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        if (enemy.subType == 1) {
                            comboMeter += 25;
                        }
                        inRange = false;
                        break;
                    case 27:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 6);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        if (enemy.subType == 1) {
                            comboMeter += 25;
                        }
                        enemy.velY = -896;
                        inRange = false;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
            case 28:
                switch (enemy.currentAnim) {
                    case 0:
                        Entity.setAnimation(enemy, 0);
                        opponentTimer = 2;
                        break;
                    case 4:
                        Entity.setAnimation(enemy, 4);
                        opponentTimer = 11;
                        break;
                    case 9:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 12);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 14);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        break;
                    case 10:
                        Entity.setAnimation(actor, 34);
                        enemy.variant = 0;
                        break;
                    case 11:
                        Entity.setAnimation(actor, 18);
                        enemy.frameTimer += 9;
                        opponentTimer = highAttackRange;
                        if (inWindow && sequenceIndex != 1) {
                            opponentTimer -= 4;
                            enemy.frameTimer -= 4;
                        }
                        break;
                    case 12:
                        Entity.setAnimation(actor, 20);
                        enemy.frameTimer += 9;
                        opponentTimer = highAttackRange;
                        if (inWindow && sequenceIndex != 1) {
                            opponentTimer -= 4;
                            enemy.frameTimer -= 4;
                        }
                        // Attack 12 of types 27 and 28 also sets the player's next hurt spark to
                        // side 2.
                        lastHitSide = 2;
                        break;
                    case 13:
                        Entity.setAnimation(actor, 18);
                        opponentTimer = counterRange;
                        break;
                    case 15:
                        Entity.setAnimation(actor, 10);
                        enemy.counter = 128;
                        enemy.velX = 768;
                        enemy.velY = -3584;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        break;
                    case 16:
                        Entity.setAnimation(actor, 8);
                        enemy.counter = 128;
                        enemy.velX = -768;
                        enemy.velY = -3584;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        break;
                    case 17:
                        Entity.setAnimation(actor, 32);
                        opponentTimer = 13;
                        break;
                    case 18:
                        Entity.setAnimation(actor, 26);
                        opponentTimer = knockdownTime;
                        break;
                    case 19:
                        Entity.setAnimation(actor, 28);
                        opponentTimer = knockdownTime;
                        break;
                    case 25:
                        Entity.setAnimation(actor, 2);
                        break;
                    case 26:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 12);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 14);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        inRange = false;
                        break;
                    case 27:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(enemy, 12);
                                break;
                            case 1:
                                Entity.setAnimation(enemy, 14);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        comboMeter += 25;
                        enemy.velY = -896;
                        inRange = false;
                        break;
                    case 30:
                        Entity.setAnimation(actor, 24);
                        break;
                    // State 31 takes the attack's starting timer.
                    case 31:
                        Entity.setAnimation(enemy, 30);
                        opponentTimer = highAttackRange;
                        break;
                    default:
                        break;
                }
                break;
            case 72:
                switch (enemy.currentAnim) {
                    case 0:
                        // Returning to idle resets the volley counter for type 72.
                        Entity.setAnimation(enemy, 0);
                        opponentTimer = 2;
                        comboCount = 0;
                        break;
                    case 9:
                        Entity.setAnimation(enemy, 5);
                        applyDamage(true, false);
                        comboMeter += 25;
                        break;
                    case 10:
                        Entity.setAnimation(actor, 6);
                        enemy.variant = 0;
                        break;
                    case 15:
                        Entity.setAnimation(actor, 3);
                        enemy.counter = 128;
                        enemy.velX = 512;
                        enemy.velY = -5376;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        break;
                    case 16:
                        Entity.setAnimation(actor, 3);
                        enemy.counter = 128;
                        enemy.velX = -1024;
                        enemy.velY = -1792;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        break;
                    case 17:
                        Entity.setAnimation(actor, 1);
                        opponentTimer = 13;
                        break;
                    case 18:
                        Entity.setAnimation(actor, 1);
                        opponentTimer = knockdownTime;
                        break;
                    case 19:
                        Entity.setAnimation(actor, 1);
                        opponentTimer = knockdownTime;
                        break;
                    case 25:
                        Entity.setAnimation(actor, 3);
                        break;
                    case 26:
                        Entity.setAnimation(enemy, 5);
                        applyDamage(true, false);
                        comboMeter += 25;
                        inRange = false;
                        break;
                    case 27:
                        Entity.setAnimation(enemy, 5);
                        applyDamage(true, false);
                        comboMeter += 25;
                        enemy.velY = -896;
                        inRange = false;
                        break;
                    case 30:
                        Entity.setAnimation(actor, 4);
                        break;
                    // Engage state 32 of type 72 lasts 20 frames, with an effect at camera Y minus
                    // worldCenterY.
                    case 32:
                        Entity.setAnimation(actor, 1);
                        opponentTimer = 20;
                        Particles.spawn(13, 9, enemy.posX - 2560, Camera.camY - GameCanvas.worldCenterY, 0, 0, 0, 0);
                        break;
                    case 33:
                        Entity.setAnimation(actor, 3);
                        enemy.counter = 128;
                        enemy.velX = -768;
                        enemy.velY = -3584;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        enemy.flags |= 0x200;
                        break;
                    case 34:
                        Entity.setAnimation(actor, 3);
                        enemy.counter = 128;
                        enemy.velX = 512;
                        enemy.velY = -3584;
                        enemy.posY -= 512;
                        opponentTimer = 100;
                        enemy.flags |= 0x200;
                        break;
                    // Summon: spawnActor(8) stores the helper in secondEnemy 9000 right of the
                    // player at Y -10240, and it is put in drop state 16.
                    case 35:
                        Entity.setAnimation(actor, 2);
                        opponentTimer = 30;
                        spawnActor(8, player.posX + 9000, -10240);
                        Entity.setAnimation(secondEnemy, 4);
                        secondEnemy.flags |= 0x200;
                        secondEnemy.currentAnim = 16;
                        Particles.spawn(13, 9, enemy.posX - 2560, Camera.camY - GameCanvas.worldCenterY, 0, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The enemy is removed from the level when any change to state 10 happens while its health
        // is zero or below, except in mode 2.
        if (enemy != null && enemy.variant <= 0 && state == 10 && GameLoop.modeType != 2) {
            GameLevel.removeEntity(enemy);
        }
    }

    /**
     * Reads GameCanvas.keyState and starts player moves. From idle the first matching key wins:
     * 0x8 jump, 0x200 state 2, the direction keys attack or dodge by side, then 0x40 special with
     * a full gauge. Idle and attack 6 then reach the follow-up checks below; other states return.
     */
    public static final void updateFrame() {
        switch (player.currentAnim) {
            case 0:
                if ((GameCanvas.keyState & 0x8) != 0) {
                    setActorState(player, 3);
                } else if ((GameCanvas.keyState & 0x200) != 0) {
                    setActorState(player, 2);
                } else if ((GameCanvas.keyState & 0x20) != 0) {
                    if (playerOnLeft) {
                        setActorState(player, 24);
                    } else {
                        setActorState(player, 6);
                    }
                } else if ((GameCanvas.keyState & 0x80) != 0) {
                    if (playerOnLeft) {
                        setActorState(player, 6);
                    } else {
                        setActorState(player, 24);
                    }
                } else if ((GameCanvas.keyState & 0x40) != 0 && comboMeter >= 256) {
                    setActorState(player, 8);
                }
                break;
            case 2:
                // Holding 0x200 keeps state 2 going by resetting its timer to 1, but a timer at 50
                // or more, as advanceStage sets, is left to run out.
                if ((GameCanvas.keyState & 0x200) != 0 && actionTimer < 50) {
                    actionTimer = 1;
                }
                return;
            case 6:
                break;
            default:
                return;
        }

        // Follow-ups once actionTimer is below 7 while the enemy is stunned (9). The attack key
        // gives counter 22 when recoveryTimer is under 15, otherwise it restarts attack 6 one
        // frame ahead. Key 0x40 with a full gauge cancels into special 8 and gives the enemy a
        // 22-frame timer. Timers just set from idle are 7 or more, so these do not fire then.
        if ((GameCanvas.keyState & 0x20) != 0) {
            if (!playerOnLeft && actionTimer < 7 && enemy.currentAnim == 9) {
                if (recoveryTimer < 15) {
                    setActorState(player, 22);
                    return;
                }
                setActorState(player, 6);
                actionTimer--;
                player.frameTimer--;
                return;
            }
        } else if ((GameCanvas.keyState & 0x80) != 0) {
            if (playerOnLeft && actionTimer < 7 && enemy.currentAnim == 9) {
                if (recoveryTimer < 15) {
                    setActorState(player, 22);
                    return;
                }
                setActorState(player, 6);
                actionTimer--;
                player.frameTimer--;
                return;
            }
        } else if ((GameCanvas.keyState & 0x40) != 0 && actionTimer < 7 && comboMeter >= 256) {
            setActorState(player, 8);
            opponentTimer = 22;
            return;
        }
    }

    /**
     * Spawns an entity through Entity.spawn and sets it up by type. Type 8 becomes the helper, 19
     * is the prompt marker, and 93, 94 and 102 are leftward projectiles; other types stay as
     * spawned.
     */
    public static final void spawnActor(int type, int x, int y) {
        Entity actor = Entity.spawn(type, x, y);
        switch (actor.type) {
            case 8:
                actor.flags = 1;
                actor.currentAnim = 0;
                actor.gravity = 512;
                actor.scaleX = 3328;
                actor.scaleY = 3328;
                actor.variant = 1;
                actor.velY = 2560;
                actor.direction = -1;
                secondEnemy = actor;
                return;
            case 19:
                actor.flags = 32;
                // The marker's direction, later used as its animation index, is picked by
                // enemyStage; the checks run in order, and stages 2 and 7 depend on the enemy
                // type.
                if (enemyStage == -1) {
                    actor.direction = 0;
                }
                if (enemyStage == 0) {
                    actor.direction = 8;
                }
                if (enemyStage == 1) {
                    actor.direction = 6;
                }
                if (enemyStage == 2 && enemy.type == 28) {
                    actor.direction = 2;
                }
                if (enemyStage == 3) {
                    actor.direction = 6;
                }
                if (enemyStage == 4) {
                    actor.direction = 6;
                }
                if (enemyStage == 5) {
                    actor.direction = 4;
                }
                if (enemyStage == 6) {
                    actor.direction = 0;
                }
                if (enemyStage == 7 && enemy.type == 28 || enemyStage == 2 && enemy.type == 17) {
                    actor.direction = 10;
                }
                Entity.setAnimation(actor, actor.direction);
                break;
            case 93:
                actor.currentAnim = 0;
                actor.direction = -1;
                actor.scaleX = 3328;
                actor.scaleY = 3328;
                actor.flags = 1;
                actor.variant = 1;
                return;
            case 94:
                actor.currentAnim = 0;
                actor.direction = -1;
                actor.scaleX = 3328;
                actor.scaleY = 3328;
                actor.flags = 1;
                actor.variant = 1;
                return;
            case 102:
                actor.currentAnim = 0;
                actor.direction = -1;
                actor.scaleX = 3328;
                actor.scaleY = 0;
                actor.flags = 1;
                actor.variant = 1;
                // Type 102 saves its spawn height in timer, and updateProjectiles restores posY
                // from it each frame.
                actor.timer = actor.posY;
                Entity.setAnimation(actor, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Sets up a fight. It stores both actors, gives the enemy full health (none under
     * cheatToggleTwo) and loads the per-type timing values and lanes. It places the player 9000
     * left of the enemy, engaged, and resets the shared flags. It must run before update.
     */
    public static final void startBattle(Entity playerActor, Entity enemyActor) {
        if (GameLoop.modeType == 2) {
            GameLevel.levelTimerStarted = false;
        }
        player = playerActor;
        player.velX = 0;
        player.velY = 0;
        // Only a grounded player is put into idle here.
        if ((player.contactFlags & 0x1) != 0) {
            setActorState(player, 0);
        }
        playerOnLeft = true;
        if (playerOnLeft) {
            player.direction = 1;
        } else {
            player.direction = -1;
        }
        enemy = enemyActor;
        enemy.velX = 0;
        recoveryTimer = 0;
        if (playerOnLeft) {
            enemy.direction = -1;
        } else {
            enemy.direction = 1;
        }
        if (GameCanvas.cheatToggleTwo) {
            enemy.variant = 0;
        } else {
            enemy.variant = 100;
        }
        comboCount = 0;
        // per-enemy adjustment of the timing values below
        int levelOffset = 0;
        // Examples: type 13 (offset 3) gets highAttackRange 22, attackRange 13 and aiRate 11 (12 -
        // 3 / 2). Type 36 (offset -1) gets 26, 17 and aiRate 12, because -1 / 2 is 0 in Java
        // integer division.
        switch (enemy.type) {
            case 13:
                levelOffset = 3;
                break;
            case 27:
                levelOffset = 0;
                break;
            case 36:
                levelOffset = -1;
                break;
            case 72:
                levelOffset = 4;
                break;
            default:
                break;
        }
        switch (enemy.type) {
            case 8:
            case 13:
            case 36:
                highAttackRange = (byte) (25 - levelOffset);
                attackRange = (byte) (16 - levelOffset);
                damage = 7;
                hitStun = 3;
                damageBonus = -4;
                moveSpeed = 21;
                counterRange = (byte) (8 - levelOffset);
                crouchRange = (byte) (6 - levelOffset);
                knockdownTime = (byte) (15 - levelOffset);
                projectileFrame = (byte) (6 - levelOffset);
                aiRate = (byte) (12 - levelOffset / 2);
                // Lanes are measured from the enemy's Y here and from the player's Y for type 72.
                // Mode 2 shifts all four by 3840.
                lowLaneY = enemy.posY + 768;
                highLaneY = enemy.posY + 6400;
                midLaneY = enemy.posY + 1024;
                farLaneY = enemy.posY + 6144;
                if (GameLoop.modeType == 2) {
                    lowLaneY += 3840;
                    highLaneY += 3840;
                    midLaneY += 3840;
                    farLaneY += 3840;
                }
                break;
            case 17:
                highAttackRange = (byte) (20 - levelOffset);
                attackRange = (byte) (11 - levelOffset);
                damage = 7;
                hitStun = 5;
                damageBonus = -3;
                moveSpeed = 28;
                counterRange = (byte) (9 - levelOffset);
                crouchRange = (byte) (5 - levelOffset);
                // With offset 0, type 17's knockdownTime and projectileFrame are 0; its lanes keep
                // whatever values they held before.
                knockdownTime = (byte) (0 - levelOffset);
                projectileFrame = (byte) (0 - levelOffset);
                aiRate = (byte) (12 - levelOffset / 2);
                break;
            case 27:
            case 28:
                highAttackRange = (byte) (33 - levelOffset / 2);
                attackRange = (byte) (22 - levelOffset / 2);
                // Damage to the player grows with the offset for types 27, 28 and 72, for example
                // 13 for type 72.
                damage = (byte) (5 + levelOffset);
                hitStun = 5;
                if (enemy.type == 28) {
                    damageBonus = -1;
                }
                if (enemy.type == 27) {
                    damageBonus = -2;
                }
                moveSpeed = 24;
                counterRange = (byte) (8 - levelOffset / 2);
                crouchRange = (byte) (6 - levelOffset / 2);
                knockdownTime = (byte) (22 - levelOffset / 2);
                projectileFrame = (byte) (11 - levelOffset / 2);
                aiRate = (byte) (14 - levelOffset / 2);
                lowLaneY = enemy.posY + 2560;
                highLaneY = enemy.posY + 6144;
                midLaneY = enemy.posY + 2816;
                farLaneY = enemy.posY + 5888;
                if (GameLoop.modeType == 2) {
                    lowLaneY += 3840;
                    highLaneY += 3840;
                    midLaneY += 3840;
                    farLaneY += 3840;
                }
                break;
            case 72:
                highAttackRange = (byte) (25 - levelOffset);
                attackRange = (byte) (16 - levelOffset);
                damage = (byte) (9 + levelOffset);
                hitStun = 3;
                damageBonus = -6;
                moveSpeed = 21;
                counterRange = (byte) (8 - levelOffset);
                crouchRange = (byte) (6 - levelOffset);
                knockdownTime = (byte) (15 - levelOffset);
                projectileFrame = (byte) (6 - levelOffset);
                aiRate = (byte) (12 - levelOffset / 2);
                lowLaneY = player.posY + 2816;
                highLaneY = player.posY + 8448;
                midLaneY = player.posY + 3072;
                farLaneY = player.posY + 8192;
                SpriteCache.getImage(38);
                SpriteCache.getImage(17);
                break;
            default:
                break;
        }
        if (damageBonus >= 5) {
            damageBonus = 4;
        }
        actionTimer = 0;
        opponentTimer = 5;
        lastAction = -1;
        previousPlayerState = 0;
        // Gauge carried in from the HUD.
        comboMeter = HudPanel.shield;
        lastHitSide = 1;
        player.velX = 0;
        // Starting 9000 apart puts the player right at the engagement distance the range tests
        // use.
        player.posX = enemy.posX - 9000;
        cameraX = player.posX + (SpriteCache.entityBoxHeight[player.type] >> 1 << 8) + 5120;
        cameraY = player.posY;
        Camera.setTarget(cameraX, cameraY);
        inRange = true;
        projectileNearby = false;
        // The prompt script starts at stage -1 for type 28 and at stage 1 for type 17.
        enemyStage = -1;
        if (enemy.type == 17) {
            enemyStage = 1;
        }
        actionPending = false;
        counterUsed = false;
        labelDrawn = false;
        hitCooldown = 5;
        groundY = player.posY;
        secondEnemy = null;
    }

    /**
     * Per-frame driver. Entities, camera and particles update first in every phase. It then
     * switches on GameLoop.reservedByte: 0 and 1 are the intro, 2 the fight, including prompts,
     * and 3 the victory.
     */
    public static final void update() {
        if (GameCanvas.cheatToggleTwo) {
            enemy.variant = 0;
        }
        if (GameCanvas.cheatToggleOne) {
            player.variant = 100;
        }
        cameraX = player.posX + (SpriteCache.entityBoxHeight[player.type] >> 1 << 8) + 5120;
        // Camera height follows only while the player is grounded or in phase 1, so a jump does
        // not move it.
        if ((player.contactFlags & 0x1) != 0 || GameLoop.reservedByte == 1) {
            cameraY = player.posY;
        }
        Camera.setTarget(cameraX, cameraY);
        Entity.updateAll();
        Camera.update();
        Particles.update();
        switch (GameLoop.reservedByte) {
            case 0:
            case 1: {
                // The intro waits until the cover reaches its target and 40 ticks have passed
                // since the state began, or the previous state was 5. Then a grounded player
                // starts the fight, and an airborne one shows animation 4 until it lands.
                if (ScrollList.topCover == ScrollList.topCoverTarget
                        && (GameLoop.tick - GameLoop.stateEnterTick >= 40 || GameLoop.prevState == 5)) {
                    if ((player.contactFlags & 0x1) != 0) {
                        setActorState(player, 0);
                        setActorState(enemy, 0);
                        setPhase((byte) 2);
                        return;
                    }
                    Entity.setAnimation(player, 4);
                    return;
                }
                cameraX = player.posX + (SpriteCache.entityBoxHeight[player.type] >> 1 << 8) + 5120;
                cameraY = player.posY;
                boolean grounded = (player.contactFlags & 0x1) != 0;
                if (grounded) {
                    Entity.setAnimation(player, 21);
                } else {
                    Entity.setAnimation(player, 4);
                }
                // HUD bars use a 0 to 256 scale: health 100 gives 256 and 60 gives 153 (60 * 256 /
                // 100).
                HudPanel.bonusTarget = enemy.variant * 256 / 100;
                HudPanel.energy = player.variant * 256 / 100;
                HudPanel.shield = comboMeter;
                player.velX = 0;
                return;
            }
            case 2:
                HudPanel.bonusTarget = enemy.variant * 256 / 100;
                HudPanel.energy = player.variant * 256 / 100;
                HudPanel.shield = comboMeter;
                // Normal play: input runs only while the enemy lives. Player logic runs while the
                // player lives and is above the map's bottom edge (mapHeight * 16, shifted into
                // position units); otherwise defeat phase 4 begins.
                if (!actionPending) {
                    if (enemy.variant > 0) {
                        updateFrame();
                    }
                    if (player.variant > 0 && player.posY < TileMap.mapHeight * 16 << 8) {
                        updatePlayerState();
                    } else {
                        setPhase((byte) 4);
                    }
                    if (enemy.variant > 0 && enemy.posY < TileMap.mapHeight * 16 << 8) {
                        updateEnemyState();
                        updateProjectiles();
                    } else if (actionTimer == 0) {
                        if (hitCooldown == 5 && (enemy.type == 8 || enemy.type == 13 || enemy.type == 36)) {
                            Particles.spawnFull(34, 16, enemy.posX + (enemy.getWidth() / 2 << 8),
                                    enemy.posY + (enemy.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        if ((enemy.type == 8 || enemy.type == 13 || enemy.type == 36) && GameLoop.modeType == 2
                                && hitCooldown == 0) {
                            enemy.flags |= 2;
                        }
                        if (hitCooldown > 0) {
                            hitCooldown--;
                        } else if (hitCooldown == 0) {
                            hitCooldown--;
                            setPhase((byte) 3);
                        }
                    }
                    // Hits resolve last, after every timer for the frame has moved.
                    updateAttacks();
                    return;
                }
                // While a prompt waits, key 0x2000 scrolls its content.
                if ((GameCanvas.keyState & 0x2000) != 0) {
                    ScrollList.scrollForward();
                }
                // Type 28: each stage runs play until its freeze point (timer at highAttackRange -
                // 7 for stages 0, 2 and 5, at attackRange - 1 for 1, 3 and 7, player timer under 8
                // for 4), then waits in advanceStage. These are separate tests with no returns, so
                // a stage entered in this frame is tested again below.
                if (enemy.type == 28) {
                    if (enemyStage == 0 || enemyStage == 2 || enemyStage == 5) {
                        if (opponentTimer == highAttackRange - 7) {
                            advanceStage();
                            enemy.frameTimer++;
                        } else {
                            updatePlayerState();
                            updateEnemyState();
                            updateProjectiles();
                        }
                    }
                    if (enemyStage == 1 || enemyStage == 3 || enemyStage == 7) {
                        if (opponentTimer == attackRange - 1) {
                            advanceStage();
                            enemy.frameTimer++;
                        } else {
                            updatePlayerState();
                            updateEnemyState();
                            updateProjectiles();
                        }
                    }
                    if (enemyStage == 4) {
                        if (actionTimer < 8) {
                            advanceStage();
                            enemy.frameTimer++;
                        } else {
                            updatePlayerState();
                            updateEnemyState();
                            updateProjectiles();
                        }
                    }
                    // Stages 6 and -1 have no freeze point and wait in advanceStage every frame.
                    if (enemyStage == 6) {
                        advanceStage();
                        enemy.frameTimer++;
                    }
                    if (enemyStage == -1) {
                        advanceStage();
                        enemy.frameTimer++;
                        return;
                    }
                    break;
                }
                // Other prompting enemies: stage 1 runs play until the attack is held one frame
                // past its hit, and any other stage waits in advanceStage directly.
                if (enemyStage == 1) {
                    if (opponentTimer == attackRange - 1) {
                        advanceStage();
                        enemy.frameTimer++;
                        return;
                    }
                    updatePlayerState();
                    updateEnemyState();
                    updateProjectiles();
                    return;
                }
                advanceStage();
                enemy.frameTimer++;
                return;
            // Victory. In mode 0, type 28 starts a cutscene and sets next state 9, other enemies
            // set 2, and type 72 also moves type-76 entities to the player. Mode 1 sets 2. Mode 2
            // waits out the 25 frames set by setPhase, adds the level's elapsed milliseconds to
            // RoundState.elapsedTime and sets 7.
            case 3:
                GameCanvas.keyState = 0;
                setActorState(player, 0);
                Entity.setAnimation(player, 0);
                if (GameLoop.modeType == 0) {
                    if (enemy.type == 28) {
                        CutscenePlayer.startCutscene(32, player.posX, player.posY, 1);
                        GameLoop.nextState = 9;
                    } else {
                        GameLoop.nextState = 2;
                        if (enemy.type == 8 || enemy.type == 13 || enemy.type == 36) {
                            enemy.active = false;
                        }
                    }
                    if (enemy.type == 72) {
                        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                            if (entity.type == 76) {
                                entity.posX = player.posX;
                                entity.posY = player.posY;
                            }
                        }
                        return;
                    }
                    break;
                }
                if (GameLoop.modeType == 1) {
                    GameLoop.nextState = 2;
                    return;
                }
                if (GameLoop.modeType == 2) {
                    if (actionTimer == 0) {
                        if (GameLoop.modeType == 2) {
                            RoundState.elapsedTime = (int) (RoundState.elapsedTime + (System.currentTimeMillis() - GameLevel.levelStartTime));
                            GameLevel.levelTimerStarted = false;
                        }
                        GameLoop.nextState = 7;
                        return;
                    }
                    actionTimer--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * One waiting frame of a prompt. It makes sure a type-19 marker is within 20480 of the player,
     * checks the key the current stage asks for and, if pressed, starts that move and clears
     * actionPending. If actionPending is clear at the end, the stage advances, the content is
     * reloaded on the next draw and every marker is deactivated.
     */
    public static final void advanceStage() {
        boolean exists = false;
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
            if (entity.type == 19 && GameUtil.abs(entity.posX - player.posX) < 20480) {
                exists = true;
            }
        }
        if (!exists) {
            spawnActor(19, player.posX, player.posY - 5120);
        }
        if (enemy.type == 28) {
            switch (enemyStage) {
                case -1:
                    // Stages -1 and 6 accept 0x40 or 0x2000; render shows soft keys for exactly
                    // these two stages.
                    if ((GameCanvas.keyState & 0x40) == 0 && (GameCanvas.keyState & 0x2000) == 0) {
                        break;
                    }
                    actionPending = false;
                    GameCanvas.keyState = 0;
                    break;
                case 0:
                    if ((GameCanvas.keyState & 0x200) != 0) {
                        setActorState(player, 2);
                        actionPending = false;
                        // Raising actionTimer from 1 to 52 puts it past updateFrame's limit of 50,
                        // so state 2 runs its full length without the key being held.
                        actionTimer += 51;
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    // Stages 1, 3 and 4 ask for key 0x80, which starts attack 6.
                    if ((GameCanvas.keyState & 0x80) != 0) {
                        setActorState(player, 6);
                        actionPending = false;
                        GameCanvas.keyState = 0;
                    }
                    break;
                case 2:
                    if ((GameCanvas.keyState & 0x8) != 0) {
                        setActorState(player, 3);
                        actionPending = false;
                    }
                    break;
                case 5:
                    if ((GameCanvas.keyState & 0x20) != 0) {
                        setActorState(player, 24);
                        actionPending = false;
                    }
                    break;
                case 6:
                    if ((GameCanvas.keyState & 0x40) == 0 && (GameCanvas.keyState & 0x2000) == 0) {
                        break;
                    }
                    setActorState(player, 0);
                    actionPending = false;
                    GameCanvas.keyState = 0;
                    break;
                case 7:
                    if ((GameCanvas.keyState & 0x40) != 0) {
                        setActorState(player, 8);
                        actionPending = false;
                    }
                    break;
                default:
                    break;
            }
        } else if (enemy.type == 17) {
            switch (enemyStage) {
                case 1:
                    if ((GameCanvas.keyState & 0x80) != 0) {
                        setActorState(player, 6);
                        actionPending = false;
                        GameCanvas.keyState = 0;
                    }
                    break;
                case 2:
                    if ((GameCanvas.keyState & 0x40) != 0) {
                        setActorState(player, 8);
                        actionPending = false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (!actionPending) {
            labelDrawn = false;
            enemyStage++;
            for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
                if (entity.type == 19) {
                    entity.active = false;
                }
            }
        }
    }

    /**
     * Stores the phase and runs its entry action. Phase 2 clears input. Phase 3 sends the enemy to
     * defeat state 10 and, in modes 1 and 2, sets the 25-frame victory delay in actionTimer. Phase
     * 4 defeats the player and passes 2 to GameLoop.handleInput.
     */
    public static final void setPhase(byte phase) {
        GameLoop.reservedByte = phase;
        switch (GameLoop.reservedByte) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                GameCanvas.keyState = 0;
                return;
            case 3:
                setActorState(enemy, 10);
                if (GameLoop.modeType != 1 && GameLoop.modeType != 2) {
                    break;
                }
                actionTimer = 25;
                return;
            case 4:
                setActorState(player, 10);
                GameLoop.handleInput(2);
                break;
            default:
                break;
        }
    }

    /**
     * Turns each type-17 entity into the level's enemy type: 27, 36, 8, 13 or 72 for levels 1, 3,
     * 4, 5 and 6. Image 12 is released and the new image requested. GameLevel.player is moved to
     * 8999 left of it, so the strict 9000 range tests already pass. Other levels keep type 17. The
     * gauge is emptied.
     */
    public static final void transformEnemies() {
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
            if (entity.type == 17) {
                GameLevel.player.posX = entity.posX - 9000 + 1;
                switch (GameLoop.level) {
                    case 1:
                        SpriteCache.releaseImage(12);
                        SpriteCache.getImage(15);
                        entity.type = 27;
                        entity.imageIndex = 15;
                        Entity.setAnimation(entity, 0);
                        break;
                    case 3:
                        SpriteCache.releaseImage(12);
                        SpriteCache.getImage(17);
                        entity.type = 36;
                        entity.imageIndex = 17;
                        Entity.setAnimation(entity, 0);
                        break;
                    case 4:
                        SpriteCache.releaseImage(12);
                        SpriteCache.getImage(17);
                        entity.type = 8;
                        entity.imageIndex = 17;
                        Entity.setAnimation(entity, 0);
                        break;
                    case 5:
                        SpriteCache.releaseImage(12);
                        SpriteCache.getImage(17);
                        entity.type = 13;
                        entity.imageIndex = 17;
                        Entity.setAnimation(entity, 0);
                        break;
                    case 6:
                        SpriteCache.releaseImage(12);
                        SpriteCache.getImage(38);
                        SpriteCache.getImage(17);
                        SpriteCache.getImage(46);
                        entity.type = 72;
                        entity.imageIndex = 46;
                        Entity.setAnimation(entity, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        comboMeter = 0;
    }

    /**
     * Draws back to front: map, particle layer 1, entities, screen covers, HUD sprites, then the
     * other particles. While a prompt waits it is drawn on top, and stages -1 and 6 of type 28
     * also show soft keys.
     */
    public static final void render(Graphics graphics) {
        TileMap.render(graphics);
        Particles.renderLayer(graphics, 1);
        Entity.renderAll(graphics);
        ScrollList.paintCovers(graphics);
        HudPanel.paintSprites(graphics);
        Particles.render(graphics);
        if (actionPending) {
            renderLabel(graphics);
            if (enemy.type == 28 && (enemyStage == -1 || enemyStage == 6)) {
                GameLoop.drawSoftKeys(graphics, 1);
            }
        }
    }

    /**
     * Loads prompt content once per stage, then paints it on every call. Type 28 uses entry 289 +
     * enemyStage (288 at stage -1); other types use 297 + enemyStage - 1 (297 at stage 1).
     */
    public static final void renderLabel(Graphics graphics) {
        if (!labelDrawn) {
            ScrollList.reset();
            if (enemy.type == 28) {
                ScrollList.loadItems(289 + enemyStage);
            } else {
                ScrollList.loadItems(297 + (enemyStage - 1));
            }
            labelDrawn = true;
        }
        ScrollList.paintMenu(graphics);
    }

    /**
     * Lets other threads run through Thread.yield.
     */
    public static final void yieldCpu() {
        Thread.yield();
    }
}
