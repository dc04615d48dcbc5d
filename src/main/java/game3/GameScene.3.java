package game3;
import javax.microedition.lcdui.Graphics;

public final class GameScene {

   public static Graphics graphics;
   private BaseCanvas canvas;
   private boolean paused;
   public static int frame;
   public static int bonus;
   public static int lives;
   public static int screenWidth;
   public static int screenHeight;
   private int inputFlags;
   public boolean active;
   private boolean finished = false;
   public String[] labels;
   private static int lastSelection;
   private int firstLine;
   private int boxHeight = -1;
   public static short[] activeScripts;
   private boolean dialogKeysDisabled = false;
   public boolean blinking;
   private static int lastKeyA;
   public static boolean firstRun;
   public static final byte[] animationSteps;
   public static int focusIndex;
   public static int frameIndex;
   public static short[] anchorPoints;
   public int score;
   public static int combo;
   public static short[] stats;
   public static byte[] statDeltas;
   public static short[] eventList;
   public static byte defaultMode;
   private byte direction;
   public Sprite auxSprite;
   public Sprite rightSprite;
   public static int displayValue;
   public static int phase;
   public static int mode;
   public static int difficulty2;
   public static int depth;
   public static int delay2;
   public static int state;
   public static int mode2;
   public int boundLeft2;
   public int boundRight2;
   public int boundTop;
   public int boundBottom;
   public static boolean levelComplete;
   public static int bestScore;
   public Sprite backdrop;
   public Sprite hero;
   public Sprite enemy;
   public Sprite base;
   public TileMap camera;
   public static int collectedCount;
   public static int eventCount2;
   public static short[] eventLog;
   public static int eventLogCount;
   private Sprite[] backgroundSprites;
   // Entry bits: 0-7 id, 8-11 level, 12-13 slot, 14-16 kind, 17 and up value.
   public static int[] keyframes;
   public static int keyframeIndex;
   public boolean introPlayed;
   public int lastHit;
   public static int delay;
   private int cameraX;
   private int cameraY;
   private int cameraMinX;
   private int cameraMinY;
   private int cameraMaxX;
   private int bottomEdge;
   private int catXFixed;
   private int slideSpeed;
   private int companionPixelX;
   private int bossSpeed;
   private byte bossDir;
   private byte catDir;
   private int animTicks;
   private int animLimit;
   public static int bonusTimer;
   public static int lastBonus;
   public short difficulty;
   public short introStyle;
   public short chunkCount;
   public short focusRow;
   public static int[] cellFlags;
   public static boolean facingRight;
   public int baseX;
   public int[] coordBuffer = null;
   public short hitDelay;
   public short chargeLevel;
   public Sprite hudSprite;
   private int cueFrame;

   /**
    * Digit keys use their character codes (50 is '2', 52 is '4'). While dialog labels are up and
    * dialog keys are enabled, only the 32/64/128/256 masks are produced; otherwise the gameplay
    * masks 1, 2, 4, 8, 16 and 256.
    */
   public final int keyToMask(int key) {
      if(this.labels != null && !this.dialogKeysDisabled) {
         switch(key) {
         case -7:
         case 0:
            return 256;
         case -5:
         case 53:
            return 128;
         case -2:
         case 56:
            return 64;
         case -1:
         case 50:
            return 32;
         default:
            return 0;
         }
      } else {
         switch(key) {
         case -7:
         case 0:
            return 256;
         case -5:
         case 53:
            return 16;
         case -4:
         case 54:
            return 8;
         case -3:
         case 52:
            return 4;
         case -2:
         case 56:
            return 2;
         case -1:
         case 50:
            return 1;
         // Corner keys return the union of two neighbours: 49 gives 5 = 1|4, the masks of 50 and
         // 52; likewise 51 gives 9, 55 gives 6 and 57 gives 10.
         case 49:
            return 5;
         case 51:
            return 9;
         case 55:
            return 6;
         case 57:
            return 10;
         default:
            return 0;
         }
      }
   }

   /**
    * Runs in phase 8. State 2 plays the round, 3 settles stats once, and 5 waits for a key before
    * restartLevel. facingRight, set when a round ends, picks which outcome state 3 and
    * nextSequence apply.
    */
   private final void updateGameplay() {
      if(state == 2) {
         ++depth;
         if(mode == 2 || mode == 4) {
            this.enemy.update();
            this.hudSprite.update();
            this.rightSprite.update();
            int anim;
            if(this.enemy.posX > this.baseX) {
               if(this.enemy.flags == 2) {
                  this.auxSprite.update();
                  // A mask-16 press adds 35 charge, capped at 100, while direction is below
                  // hitDelay; later presses cost 20, floored at 0. From 0, three counted presses
                  // give 35, 70, 100.
                  if((this.inputFlags & 16) != 0) {
                     this.inputFlags = 0;
                     this.hudSprite.visible = false;
                     if(this.direction < this.hitDelay) {
                        this.chargeLevel = (short)(this.chargeLevel + 35 > 100?100:this.chargeLevel + 35);
                        ++this.direction;
                     } else {
                        this.chargeLevel = (short)(this.chargeLevel - 20 < 0?0:this.chargeLevel - 20);
                     }

                     // Only exactly 100 ends the round, with facingRight true. The enemy then
                     // moves 2560/256 = 10 pixels per tick for animLimit ticks before state 3.
                     if(this.chargeLevel == 100) {
                        facingRight = true;
                        this.hero.setAnimation(12);
                        this.hero.flags = 1;
                        this.hero.update();
                        this.enemy.flags = 0;
                        this.enemy.forcedOrientation = 1;
                        anim = mode2 == 4?7:17;
                        this.enemy.setAnimation(anim);
                        this.enemy.update();
                        this.bossSpeed = 2560;
                        this.bossDir = 1;
                        this.enemy.update();
                        this.rightSprite.visible = false;
                        this.rightSprite.setAnimation(0);
                        this.rightSprite.update();
                        this.animLimit = 25;
                        this.animTicks = 1;
                        this.hudSprite.visible = false;
                        this.baseX = 0;
                        return;
                     }
                  }

                  // When the flags-2 timer expires, switch to flags 9 for half + r % half ticks of
                  // coordBuffer[4]: 20 gives 10..19 for a non-negative r. coordBuffer[4] must be
                  // at least 2 or the modulo divides by zero.
                  if(++this.animTicks > this.animLimit) {
                     anim = mode2 == 4?10:41;
                     this.enemy.setAnimation(anim);
                     this.enemy.flags = 9;
                     this.enemy.update();
                     this.hudSprite.visible = false;
                     this.animLimit = (this.coordBuffer[4] >> 1) + nextRandom(8) % (this.coordBuffer[4] >> 1);
                     this.animTicks = 0;
                     this.auxSprite.setAnimation(0);
                     this.auxSprite.update();
                  }

                  // companionPixelX is in 1/256 pixels, and the shift drops the fraction.
                  this.companionPixelX += this.bossSpeed * this.bossDir;
                  this.enemy.posX = this.companionPixelX >> 8;
               } else if(this.enemy.flags == 9) {
                  // Any key during flags 9 costs 20 charge.
                  if(this.inputFlags != 0) {
                     this.inputFlags = 0;
                     this.chargeLevel = (short)(this.chargeLevel - 20 < 0?0:this.chargeLevel - 20);
                  }

                  // Back to flags 2. hitDelay grows each cycle, so one more press can add charge.
                  if(++this.animTicks > this.animLimit) {
                     anim = mode2 == 4?7:54;
                     this.enemy.setAnimation(anim);
                     this.enemy.flags = 2;
                     this.enemy.update();
                     ++this.hitDelay;
                     this.hudSprite.visible = bonusTimer > 0;
                     this.animLimit = this.coordBuffer[5];
                     this.animTicks = 0;
                     this.auxSprite.setAnimation(0);
                     this.auxSprite.update();
                  }
               } else if(this.enemy.flags == 0) {
                  this.hero.update();
                  this.companionPixelX += this.bossSpeed * this.bossDir;
                  this.enemy.posX = this.companionPixelX >> 8;
                  // The post-increment compares the old value.
                  if(this.animTicks++ > this.animLimit) {
                     this.animTicks = 0;
                     state = 3;
                     this.hero.setAnimation(2);
                     this.hero.update();
                  }
               }
            } else if(this.enemy.flags == 2) {
               facingRight = false;
               this.enemy.flags = 0;
               this.hero.setAnimation(51);
               this.rightSprite.visible = true;
               this.hero.maskIndex = mode == 4?5:0;
               anim = mode2 == 4?0:47;
               this.enemy.setAnimation(anim);
               this.enemy.maskIndex = mode2 == 4?-1:1;
               this.animTicks = 0;

               for(int i = 0; i < 4; ++i) {
                  this.enemy.update();
                  ++this.animTicks;
               }

               this.animLimit = 9;
               this.hudSprite.visible = false;
               return;
            } else if(this.enemy.flags == 0) {
               this.hero.update();
               if(++this.animTicks > this.animLimit) {
                  anim = mode2 == 4?0:2;
                  this.enemy.setAnimation(anim);
                  this.enemy.update();
                  state = 3;
                  return;
               }
            }
         } else {
            this.rightSprite.update();
            this.hudSprite.update();
            if(mode == 3 && this.base != null) {
               this.base.update();
            }

            if(this.hero.flags == 0) {
               this.enemy.update();
               this.hero.update();
               if(facingRight) {
                  if(++this.animTicks > this.animLimit) {
                     this.hero.setAnimation(2);
                     this.hero.update();
                     state = 3;
                     return;
                  }
               } else {
                  this.hero.posX += 10;
                  if(++this.animTicks > this.animLimit) {
                     this.enemy.setAnimation(2);
                     this.enemy.update();
                     state = 3;
                     this.animTicks = 0;
                     this.animLimit = 10;
                     return;
                  }
               }
               return;
            } else {
               if((this.inputFlags & 16) != 0) {
                  this.inputFlags &= -17;
                  // Each counted press toggles hero.flags between 1 and 2; catDir 0 stops the
                  // slide and 1 resumes it.
                  if(this.hero.flags == 2) {
                     this.hero.flags = 1;
                     this.catDir = 0;
                     if(this.enemy.flags == 9 && this.animTicks < this.animLimit) {
                        this.hudSprite.visible = bonusTimer > 0;
                     } else {
                        this.hudSprite.visible = false;
                     }
                  } else if(this.hero.flags == 1) {
                     this.hero.flags = 2;
                     this.catDir = 1;
                     // This gives 1..half ticks of coordBuffer[2] for a non-negative r, and it
                     // reuses the enemy timer.
                     this.animTicks = (this.coordBuffer[2] >> 1) - nextRandom(8) % (this.coordBuffer[2] >> 1);
                     if(this.enemy.flags == 9 && this.animTicks >= this.animLimit) {
                        this.hudSprite.visible = bonusTimer > 0;
                     } else {
                        this.hudSprite.visible = false;
                     }
                  }

                  this.inputFlags = 0;
               }

               if(this.hero.flags == 2) {
                  this.hero.update();
               }

               if(this.enemy.flags == 9) {
                  ++this.animTicks;
                  if(this.animTicks < 10 && this.hero.flags == 2) {
                     this.hudSprite.visible = false;
                  }

                  if(this.animTicks > this.animLimit) {
                     // The first tick past the limit runs the one-time setup, ticks 1-5 past it
                     // animate, and ticks past 10 move on to flags 16.
                     if(this.animTicks - this.animLimit == 1) {
                        if(this.hero.flags != 2) {
                           // coordBuffer[1] must be at least 4 for a nonzero divisor.
                           this.animTicks = nextRandom(16) % (this.coordBuffer[1] >> 2);
                           return;
                        }

                        difficulty2 = 0;
                        if(mode == 3) {
                           // Only mode 3 can pick the base path; difficulty2 is read again when
                           // flags 16 ends.
                           difficulty2 = nextRandom(2) & 1;
                        }

                        if(difficulty2 == 1) {
                           this.base.setAnimation(6);
                           this.base.update();
                        } else {
                           this.enemy.setAnimation(55);
                           this.rightSprite.visible = false;
                        }

                        this.auxSprite.setAnimation(0);
                        this.auxSprite.update();
                        if(this.hero.flags == 2) {
                           this.hudSprite.visible = bonusTimer > 0;
                           this.hudSprite.setAnimation(4);
                           this.hudSprite.update();
                        }
                     }

                     if(this.animTicks - this.animLimit < 6) {
                        this.enemy.update();
                        this.auxSprite.update();
                     }

                     if(this.animTicks - this.animLimit > 10) {
                        this.hudSprite.visible = false;
                        this.animTicks = 0;
                        this.animLimit = (this.coordBuffer[2] >> 1) + nextRandom(8) % (this.coordBuffer[2] >> 1);
                        this.enemy.flags = 16;
                     }
                  } else {
                     this.enemy.update();
                  }
               }

               if(this.enemy.flags == 16) {
                  // The enemy animates only in the last five ticks before the limit.
                  if(this.animTicks > this.animLimit - 5) {
                     this.enemy.update();
                  }

                  ++this.animTicks;
                  // Hero in flags 2 during flags 16 ends the round with facingRight false.
                  if(this.hero.flags == 2) {
                     facingRight = false;
                     this.hero.flags = 0;
                     this.hero.forcedOrientation = 1;
                     this.hero.setAnimation(17);
                     this.hero.update();
                     this.hudSprite.visible = false;
                     this.rightSprite.visible = false;
                     this.enemy.setAnimation(12);
                     this.enemy.update();
                     this.animTicks = 0;
                     this.animLimit = 20;
                     return;
                  }

                  if(this.animTicks > this.animLimit) {
                     if(mode == 3 && difficulty2 == 1) {
                        this.base.setAnimation(10);
                        this.base.update();
                     }

                     this.enemy.setAnimation(51);
                     this.enemy.update();
                     this.enemy.flags = 9;
                     this.rightSprite.visible = true;
                     this.rightSprite.setAnimation(0);
                     this.rightSprite.update();
                     this.hudSprite.visible = false;
                     this.animTicks = 0;
                     this.animLimit = (this.coordBuffer[1] >> 1) + nextRandom(8) % (this.coordBuffer[1] >> 1);
                     this.auxSprite.setAnimation(0);
                     this.auxSprite.update();
                     ++this.direction;
                     this.hudSprite.visible = bonusTimer > 0;
                     this.hudSprite.setAnimation(4);
                     this.hudSprite.update();
                  }
               }

               // Hero passing baseX ends the round with facingRight true.
               if(this.hero.posX < this.baseX) {
                  facingRight = true;
                  this.enemy.flags = 0;
                  this.enemy.maskIndex = mode == 1?5:0;
                  this.rightSprite.visible = true;
                  this.rightSprite.setAnimation(0);
                  this.rightSprite.update();
                  this.hero.flags = 0;
                  this.hero.setAnimation(47);
                  this.enemy.setAnimation(51);
                  if(mode == 3 && this.base != null) {
                     this.base.setAnimation(10);
                     this.base.update();
                  }

                  this.auxSprite.setAnimation(0);
                  this.auxSprite.update();
                  this.hero.maskIndex = 1;
                  this.animTicks = 0;

                  for(int i = 0; i < 4; ++i) {
                     ++this.animTicks;
                     this.hero.update();
                  }

                  this.animLimit = 9;
                  this.hudSprite.visible = false;
                  return;
               } else {
                  // catXFixed is in 1/256 pixels; catDir is 0 or 1.
                  this.catXFixed += this.slideSpeed * this.catDir;
                  this.hero.posX = this.catXFixed >> 8;
               }
            }
         }

         // Input is cleared every frame, so a press is acted on in one frame at most.
         this.inputFlags = 0;
      } else if(state == 3) {
         this.enemy.update();
         this.hero.update();
         this.hudSprite.visible = false;
         this.animLimit = 14;
         this.animTicks = 0;
         // Runs once, since state moves to 5 at the end. The score changes by direction times
         // statDeltas[4].
         byte delta = statDeltas[4];
         this.score += this.direction * delta;
         delta = statDeltas[0];
         // stats[0], [1] and [3] are only floored at 0; stats[2] and stats[4] are clamped to
         // 0..100.
         stats[0] = stats[0] + delta < 0?0:(short)(stats[0] + delta);
         delta = statDeltas[1];
         stats[1] = stats[1] + delta < 0?0:(short)(stats[1] + delta);
         delta = statDeltas[2];
         stats[2] += facingRight?delta >> 2:-delta;
         stats[2] = stats[2] < 0?0:(stats[2] > 100?100:stats[2]);
         delta = statDeltas[3];
         stats[3] = stats[3] + delta < 0?0:(short)(stats[3] + delta);
         // The statDeltas index is 5 or 7 by outcome plus combo/2, except in modes 1 and 4, which
         // use 9 or 10. statDeltas must cover the largest index reached.
         if(stats[4] < 101) {
            int index = 5 + (facingRight?0:2);
            if(mode != 1 && mode != 4) {
               index += combo >> 1;
            } else {
               index = facingRight?9:10;
            }

            stats[4] += statDeltas[index];
            stats[4] = stats[4] < 0?0:(stats[4] > 100?100:stats[4]);
         }

         state = 5;
         this.nextSequence();
      } else if(state == 5) {
         this.hero.update();
         this.enemy.update();
         this.rightSprite.update();
         // A restart needs more than animLimit (14) ticks and then a mask-16 or mask-256 press.
         if(this.animTicks++ > this.animLimit && (this.inputFlags & 16 | this.inputFlags & 256) != 0) {
            this.restartLevel();
            return;
         }
      }

   }

   /**
    * anchorPoints holds (x, y) pairs per difficulty, and x is offset by 12.
    */
   public final void restartLevel() {
      this.introPlayed = false;
      short spawnX = (short)(anchorPoints[this.difficulty * 2] + 12);
      short spawnY = anchorPoints[this.difficulty * 2 + 1];
      if(this.hero != null) {
         this.hero.maskIndex = 0;
      }

      state = -1;
      levelComplete = true;
      this.inputFlags = 0;
      ++displayValue;
      this.labels = null;
      this.firstLine = 0;
      this.boxHeight = -1;
      this.hero.setAnimation(0);
      this.placeUnit(this.difficulty, spawnX, spawnY);
   }

   public final void clearTarget(int value) {
      // The value is ignored; -1 is what refreshMode reads as no target.
      this.chunkCount = (short)-1;
   }

   public final void advanceSequence() {
      if(++BaseCanvas.lastCheat > BaseCanvas.strings.length - 1) {
         BaseCanvas.lastCheat = 0;
      }

      this.setText(BaseCanvas.strings[BaseCanvas.lastCheat]);
   }

   private final void updateCamera() {
      // + binds tighter than >>, so this halves the sum: boundLeft2 0 and a 240-pixel screen give
      // 120.
      this.cameraMinX = this.boundLeft2 + screenWidth >> 1;
      this.cameraMinY = this.boundTop + screenHeight >> 1;
      this.cameraMaxX = this.boundRight2 - (screenWidth >> 1);
      // boundBottom is treated as exclusive here.
      this.bottomEdge = this.boundBottom - 1 - (screenHeight >> 1);
      if(this.cameraX < this.cameraMinX) {
         this.cameraX = this.cameraMinX;
      } else if(this.cameraX > this.cameraMaxX) {
         this.cameraX = this.cameraMaxX;
      }

      if(this.cameraY < this.cameraMinY) {
         this.cameraY = this.cameraMinY;
      } else if(this.cameraY > this.bottomEdge) {
         this.cameraY = this.bottomEdge;
      }

      // scroll takes the top-left corner, half a screen up and left of the centre.
      this.camera.scroll(this.cameraX - (screenWidth >> 1), this.cameraY - (screenHeight >> 1));
   }

   /**
    * As read here, cellFlags bits 0-10 index backgroundSprites, 22-25 hold a group and 26-28 a
    * level; both must equal MainCanvas.pendingCount. If the focused sprite left the bounds, the
    * highest-indexed qualifying sprite strictly inside them takes focus, with 12 pixels of slack
    * at the bottom. focusRow must be a valid index on entry.
    */
   private final void keepTargetVisible() {
      int cell = cellFlags[this.focusRow];
      Sprite target = this.backgroundSprites[cell & 2047];
      int targetX = target.posX;
      int targetY = target.posY;
      if(targetX < this.boundLeft2 || targetX > this.boundRight2 || targetY < this.boundTop || targetY > this.boundBottom) {
         for(int i = cellFlags.length - 1; i >= 0; --i) {
            cell = cellFlags[i];
            int levelBits = cell >> 26 & 7;
            if(levelBits == MainCanvas.pendingCount) {
               int groupBits = cell >> 22 & 15;
               if(groupBits == MainCanvas.pendingCount) {
                  Sprite sprite = this.backgroundSprites[cell & 2047];
                  int spriteX = sprite.posX;
                  int spriteY = sprite.posY;
                  if(spriteX > this.boundLeft2 && spriteX < this.boundRight2 && spriteY > this.boundTop && spriteY < this.boundBottom + 12) {
                     this.focusRow = (short)i;
                     setFlagged(this.focusRow, true);
                     this.recordEvent(this.focusRow, 1);
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * A negative chunkCount clears focus. A chunk on the current level is focused directly.
    * Otherwise a current-level cell whose group equals the chunk's level is used, falling back to
    * the lowest-indexed group-0 cell. keepTargetVisible indexes cellFlags by focusRow, so the
    * fallback path expects such a cell to exist.
    */
   private final void refreshMode() {
      if(this.chunkCount < 0) {
         this.focusRow = -1;
      } else {
         setFlagged(this.chunkCount, true);
         this.recordEvent(this.chunkCount, 1);
         int cell = cellFlags[this.chunkCount];
         int levelBits = cell >> 26 & 7;
         if(levelBits == MainCanvas.pendingCount) {
            this.focusRow = this.chunkCount;
            this.keepTargetVisible();
         } else {
            int targetGroup = levelBits;
            short fallback = -1;

            for(int i = cellFlags.length - 1; i >= 0; --i) {
               cell = cellFlags[i];
               levelBits = cell >> 26 & 7;
               if(levelBits == MainCanvas.pendingCount) {
                  int groupBits = cell >> 22 & 15;
                  if(groupBits == targetGroup) {
                     this.focusRow = (short)i;
                     this.keepTargetVisible();
                     setFlagged(this.focusRow, true);
                     return;
                  }

                  if(groupBits == 0) {
                     // Scanning downwards, the last assignment is the lowest index.
                     fallback = (short)i;
                  }
               }
            }

            this.focusRow = fallback;
            this.keepTargetVisible();
            setFlagged(this.focusRow, true);
            this.recordEvent(this.focusRow, 1);
         }

      }
   }

   public static final void setFlagged(int index, boolean flagged) {
      if(flagged) {
         // 4192256 covers bits 11-21, so the sprite index, group and level bits are left
         // unchanged.
         cellFlags[index] |= 4192256;
      } else {
         cellFlags[index] &= -4192257;
      }

   }

   /**
    * One frame of at least 70 ms; returns finished so the caller can stop.
    */
   public final boolean tick() {
      // Activation runs once, on the first tick with frame above 1.
      if(!this.active && frame > 1) {
         this.active = true;
         ((MainCanvas)this.canvas).showMenu(null);
         ((MainCanvas)this.canvas).repaintScreen();
         SoundPlayer.play(phase == 0?1:0);
         if(lastKeyA >= 0) {
            this.placeUnit(lastKeyA, (short)0, (short)0);
         }
      }

      long startTime = System.currentTimeMillis();
      // While paused, nothing updates and frame does not advance, but the pacing still runs.
      if(!this.paused) {
         if(state != 1 && state != 4) {
            switch(phase) {
            case 0:
               this.updateGame2();
               break;
            case 6:
               this.updatePhase();
               break;
            case 7:
               this.updateChaseState();
               break;
            case 8:
               this.updateGameplay();
               break;
            case 9:
               this.updateStart();
               break;
            case 10:
               this.updateTimeout();
               break;
            case 11:
               this.updateFinale();
               break;
            case 12:
               this.updateDescent();
               break;
            case 13:
               this.updateShooting();
            }
         } else {
            // For animLimit ticks in state 4, input is dropped so the text can't be dismissed at
            // once.
            if(state == 4 && this.animTicks++ < this.animLimit) {
               this.inputFlags = 0;
            }

            this.updateMenu();
            // Once the text is closed, defaultMode steps by the phase's animationSteps entry and
            // the next event string is shown if present. Otherwise state 1 starts play and state 4
            // restarts.
            if(this.labels == null) {
               boolean queued = false;
               if(MainCanvas.pendingCount >= 0 && MainCanvas.pendingCount < animationSteps.length) {
                  defaultMode += animationSteps[phase];
                  if(defaultMode < eventList[0] + 1 && eventList[defaultMode] > 0) {
                     queued = true;
                     this.setText(BaseCanvas.strings[eventList[defaultMode]]);
                  }
               }

               if(!queued) {
                  if(state == 1) {
                     state = 2;
                  } else if(state == 4) {
                     this.restartLevel();
                  }
               }
            }
         }

         ((MainCanvas)this.canvas).repaintScreen();
         ++frame;
      }

      // wait releases the monitor and can return early on a notify; an overrun frame only yields.
      long remaining = startTime + 70L - System.currentTimeMillis();
      if(remaining > 0L) {
         synchronized(this) {
            try {
               this.wait(remaining);
            } catch (InterruptedException ignored) {
            }
         }
      } else {
         Thread.yield();
      }

      return this.finished;
   }

   public final void onSpriteEvent(Sprite sprite, int event) {
      if(sprite == this.base) {
         // colorKey 11 resets mode to 0. On the first such event only, it also sets bonusTimer to
         // 55 and copies stats[0..4] into stats[5..9].
         if(this.base.colorKey == 11) {
            this.introStyle = (short)-1;
            mode = 0;
            if(firstRun) {
               firstRun = false;
               bonusTimer = 55;

               for(int i = 0; i < 5; ++i) {
                  stats[5 + i] = stats[i];
               }
            }

            this.placeUnit((short)11, (short)0, (short)0);
         }
      } else {
         sprite.setAnimation(0);
      }

   }

   /**
    * eventList[0] is a read cursor over length-prefixed blocks. Each step reads the header after
    * the cursor and moves the cursor past the header and its entries; facingRight false skips one
    * more block. The entry mode + 1 past the last header is then used. E.g. cursor 0, eventList[1]
    * = 3, mode 1: header 1, cursor 4, entry eventList[3].
    */
   public final void nextSequence() {
      state = 5;
      defaultMode = (byte)(eventList[0] + 1 & 255);
      eventList[0] += eventList[defaultMode] + 1;
      if(facingRight) {
         defaultMode += mode + 1;
      } else {
         defaultMode = (byte)(eventList[0] + 1 & 255);
         eventList[0] += eventList[defaultMode] + 1;
         defaultMode += mode + 1;
      }

      // The entry must lie inside the consumed blocks and be positive; an index past the strings
      // stays in state 5 with no text.
      if(defaultMode < eventList[0] + 1 && eventList[defaultMode] > 0) {
         this.labels = null;
         this.firstLine = 0;
         this.boxHeight = -1;
         short textIndex = eventList[defaultMode];
         if(textIndex > BaseCanvas.strings.length - 1) {
            state = 5;
            return;
         }

         this.setText(BaseCanvas.strings[textIndex]);
         state = 4;
      }

   }

   /**
    * Null gives an empty array, not null, so keyToMask keeps the dialog mapping. Lines wrap to
    * screenWidth - 16.
    */
   public final void setText(String text) {
      if(phase == 0) {
         this.hero.savedState = this.hero.initialState;
         this.hero.setAnimation(4);
         this.hero.update();
         this.backdrop.savedState = this.backdrop.initialState;
         this.backdrop.setAnimation(4);
         this.backdrop.update();
      }

      if(text == null) {
         this.labels = new String[0];
      } else {
         this.labels = Menu.wrapText(text, screenWidth - 16, 0);
         lastSelection = 0;
      }
   }

   /**
    * Returns the index of the entry matching id, slot, kind and the current level, ignoring the
    * value bits, or -1. Also leaves the first free (-1) entry in cueFrame, or -1 if there is none.
    * Only the first keyframeIndex entries count.
    */
   private int findSlot(int id, int slot, int kind) {
      this.cueFrame = -1;

      for(int i = 0; i < keyframeIndex; ++i) {
         int entry = keyframes[i];
         if(entry == -1) {
            if(this.cueFrame == -1) {
               this.cueFrame = i;
            }
         } else if(MainCanvas.pendingCount == (entry >> 8 & 15) && id == (entry & 255) && slot == (entry >> 12 & 3) && kind == (entry >> 14 & 7)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Applies every matching entry in array order, so a later entry of the same kind wins. The
    * shift is arithmetic, so the value bits keep their sign and posX and posY can be negative.
    */
   private void applySlot(Sprite sprite, int id, int slot) {
      for(int i = 0; i < keyframeIndex; ++i) {
         int entry = keyframes[i];
         if(entry != -1) {
            if(MainCanvas.pendingCount == (entry >> 8 & 15) && id == (entry & 255) && slot == (entry >> 12 & 3)) {
               // Kinds 4-7 are ignored.
               switch(entry >> 14 & 7) {
               case 0:
                  sprite.visible = entry >> 17 != 0;
                  break;
               case 1:
                  sprite.posX = entry >> 17;
                  break;
               case 2:
                  sprite.posY = entry >> 17;
                  break;
               case 3:
                  // Bits 28 and up give an orientation, and zero or negative leaves
                  // forcedOrientation as it is. The animation id is bits 17-24.
                  int orientation = entry >> 28;
                  if(orientation > 0) {
                     sprite.forcedOrientation = orientation;
                  }

                  sprite.setAnimation(entry >> 17 & 255);
                  sprite.update();
               }
            }
         }
      }

   }

   /**
    * Keeps one entry per index, with the index in the low 12 bits and the value above them; a
    * repeat overwrites the value. Index 7 with value 1 stores 4096 + 7 = 4103. Indices match
    * modulo 4096.
    */
   private void recordEvent(int index, int value) {
      if(eventLog == null) {
         eventLog = new short[128];
      }

      int found = -1;

      for(int i = 0; i < eventLogCount; ++i) {
         if((eventLog[i] & 4095) == index) {
            found = i;
            break;
         }
      }

      if(found == -1) {
         eventLog[eventLogCount++] = (short)(index & 4095 | value << 12);
      } else {
         eventLog[found] = (short)(index & 4095 | value << 12);
      }

   }

   static {
      lastSelection = 0;
      activeScripts = new short[4];
      // -1 means tick places no unit on activation.
      lastKeyA = -1;
      firstRun = true;
      // One step per phase, indexed by phase in tick.
      animationSteps = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)13, (byte)9, (byte)5, (byte)1, (byte)2, (byte)1, (byte)1, (byte)5, (byte)0, (byte)0};
      focusIndex = -1;
      combo = 0;
      eventList = new short[64];
      defaultMode = 0;
      mode = 0;
      delay2 = 0;
      state = -1;
      levelComplete = false;
      bestScore = -1;
      delay = 4;
      lastBonus = -1;
   }

}
