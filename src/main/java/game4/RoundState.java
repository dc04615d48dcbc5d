/*
 * Holds one round's statistics and goal badges in static fields, and drives the results screen
 * that follows a round. commitResult runs once at round end: it computes the clear percentage,
 * awards up to four goals, saves progress and works out which of two choices became newly
 * available. After that, tick advances a two-phase screen each frame and render draws it. Phase 0
 * counts the displayed numbers up and shows earned badges one at a time. Phase 1 steps through any
 * pending choices before leaving to a menu or the game loop.
 */
package game4;

import javax.microedition.lcdui.Graphics;

public final class RoundState {
   public static int bonusCount = 0;
   public static int bonusTotal = 0;
   /**
    * Measured in milliseconds; commitResult divides it by 1000 before comparing against
    * thresholds.
    */
   public static int elapsedTime = 0;
   public static int lives = 0;
   public static int cleared = 0;
   public static int total = 0;
   public static int percent = 0;
   /**
    * The saved values are the numbers on screen, eased by tick toward percent, elapsedTime and
    * lives.
    */
   public static int savedPercent = 0;
   public static int savedTime = 0;
   public static int savedLives = 0;
   public static int frameTick = 0;
   public static int correct = 0;
   public static int attempts = 0;
   public static int targetCount = 0;
   public static int currentCount = 0;
   /**
    * The earned flags act as a display queue that tick empties as badges are shown, while
    * newlyEarned keeps the round's awards for saving.
    */
   public static boolean finished = false;
   public static int tries = 0;
   public static int successes = 0;
   /**
    * One flag per choice slot, set by commitResult only when that slot was unavailable before this
    * result was saved and is available after.
    */
   public static boolean[] pendingChoice = new boolean[2];
   /**
    * 0 is the counting and badge display, 1 is the choice prompt.
    */
   public static int phase = 0;
   public static boolean[] earned = new boolean[4];
   public static boolean[] newlyEarned = new boolean[4];
   // Time limits in seconds, indexed by level
   public static final int[] thresholds = new int[]{34, 77, 133, 57, 91, 51, 107, 110, 160, 115, 110, 90, 82, 75, 70, 60, 110, 107, 111, 93, 55};

   /**
    * Leaves phase, pendingChoice, correct, attempts, targetCount, currentCount and finished
    * unchanged, so those must be set elsewhere before the next commitResult.
    */
   public static final void reset() {
      lives = 0;
      HudPanel.goalValue = 0;
      GameLevel.scoreValue = 0;
      bonusCount = 0;
      bonusTotal = 0;
      cleared = 0;
      total = 0;
      elapsedTime = 0;
      percent = 0;
      tries = 0;
      successes = 0;
      frameTick = 0;
      savedPercent = 0;
      savedTime = 0;
      savedLives = 0;
      earned[0] = false;
      earned[1] = false;
      earned[2] = false;
      earned[3] = false;
      newlyEarned[0] = false;
      newlyEarned[1] = false;
      newlyEarned[2] = false;
      newlyEarned[3] = false;
   }

   public static final void commitResult() {
      // GameLoop.level is one past the level just played here, so the threshold read is
      // thresholds[level - 2]; with level 5 the limit is thresholds[3] = 57 seconds.
      int levelIndex = GameLoop.level - 1;
      phase = 0;
      // With cleared 3 and total 4 this gives 75, and an empty total counts as 100 rather than
      // dividing by zero.
      percent = total > 0? 100 * cleared / total:100;
      if (GameLoop.modeType == 0) {
         // Each goal is also granted when its matching GameCanvas flag is set, and that flag is
         // consumed so it applies to one result only.
         if (elapsedTime / 1000 < thresholds[levelIndex - 1] || GameCanvas.cheatSlotOne) {
            GameCanvas.cheatSlotOne = false;
            earned[0] = true;
            newlyEarned[0] = true;
         }

         switch(GameLoop.levelKind(GameLoop.level - 1)) {
         case 2:
            if (GameLevel.player.variant == 100 || GameCanvas.cheatSlotTwo) {
               GameCanvas.cheatSlotTwo = false;
               earned[1] = true;
               newlyEarned[1] = true;
            }

            int successRate;
            // Integer division, so 5 of 10 gives exactly 50 and passes, while no tries yields 0
            // and fails unless the flag is set.
            if ((successRate = tries == 0?0:100 * successes / tries) >= 50 || GameCanvas.cheatSlotThree) {
               GameCanvas.cheatSlotThree = false;
               earned[2] = true;
               newlyEarned[2] = true;
            }

            if (cleared == total || GameCanvas.cheatSlotFour) {
               GameCanvas.cheatSlotFour = false;
               earned[3] = true;
               newlyEarned[3] = true;
            }
            break;
         case 4:
            if (finished || GameCanvas.cheatSlotTwo) {
               GameCanvas.cheatSlotTwo = false;
               earned[1] = true;
               newlyEarned[1] = true;
            }

            // No attempts counts as 100 percent, so this goal passes by default.
            int accuracy = attempts > 0?100 * correct / attempts:100;
            if (accuracy >= 80 || GameCanvas.cheatSlotThree) {
               GameCanvas.cheatSlotThree = false;
               earned[2] = true;
               newlyEarned[2] = true;
            }

            if (currentCount == targetCount || GameCanvas.cheatSlotFour) {
               GameCanvas.cheatSlotFour = false;
               earned[3] = true;
               newlyEarned[3] = true;
            }
         case 1:
         case 3:
         }
      }

      for(int slot = 0; slot < 2; ++slot) {
         // This snapshot must be taken before the completed arrays change below, because the
         // second loop compares against it.
         pendingChoice[slot] = GameUtil.canAdvance(slot);
      }

      // Progress is stored against the level just played, so step back while saving
      if (GameLoop.modeType == 0) {
         GameLoop.level--;
         // OR keeps a goal completed in an earlier run even if this round missed it.
         GameUtil.completedA[GameLoop.level - 1] = GameUtil.completedA[GameLoop.level - 1] || newlyEarned[0];
         GameUtil.completedB[GameLoop.level - 1] = GameUtil.completedB[GameLoop.level - 1] || newlyEarned[1];
         GameUtil.completedC[GameLoop.level - 1] = GameUtil.completedC[GameLoop.level - 1] || newlyEarned[2];
         GameUtil.completedD[GameLoop.level - 1] = GameUtil.completedD[GameLoop.level - 1] || newlyEarned[3];
      }

      GameUtil.writeStoreRecord(GameUtil.serialize(true));
      if (GameLoop.modeType == 0) {
         GameLoop.level++;
      }

      // Keep only the choices that became available with this result
      for(int slot = 0; slot < 2; ++slot) {
         // With the snapshot false and canAdvance now true, the slot is marked pending; a slot
         // that was already open stays false.
         pendingChoice[slot] = !pendingChoice[slot] && GameUtil.canAdvance(slot);
      }

   }

   public static final void tick() {
      switch(phase) {
      case 0:
         ++frameTick;
         // Either key pressed before frame 64 skips the count-up by snapping all displayed values
         // and clearing the badge queue, and frameTick 65 puts it past both the easing and badge
         // windows.
         if (((GameCanvas.keyState & 64) != 0 || (GameCanvas.keyState & 8192) != 0) && frameTick < 64) {
            frameTick = 65;
            savedPercent = percent;
            savedTime = elapsedTime;
            savedLives = lives;
            earned[0] = false;
            earned[1] = false;
            earned[2] = false;
            earned[3] = false;
            GameCanvas.keyState = 0;
         }

         // Easing starts in stages, percent from frame 1, time after 16 and lives after 32, and
         // all values are forced final from frame 48.
         if (frameTick < 48) {
            if (frameTick > 0 && savedPercent < percent) {
               savedPercent = GameUtil.easeSlow(savedPercent, percent);
            }

            if (frameTick > 16) {
               savedTime = GameUtil.easeSlow(savedTime, elapsedTime);
            }

            if (frameTick > 32) {
               savedLives = GameUtil.easeSlow(savedLives, lives);
            }
         } else {
            savedLives = lives;
            // A key press can leave for phase 1 only once every queued badge has been shown.
            if (!earned[0] && !earned[1] && !earned[2] && !earned[3]) {
               if ((GameCanvas.keyState & 64) != 0 || (GameCanvas.keyState & 8192) != 0) {
                  frameTick = 0;
                  phase = 1;
                  GameCanvas.keyState = 0;
               }
            } else if (earned[0] && frameTick > 48) {
               if (frameTick > 64) {
                  frameTick = 48;
                  earned[0] = false;
                  GameCanvas.keyState = 0;
               }
            } else if (earned[1] && frameTick > 48) {
               if (frameTick > 64) {
                  frameTick = 48;
                  earned[1] = false;
                  GameCanvas.keyState = 0;
               }
            } else if (earned[2] && frameTick > 48) {
               if (frameTick > 64) {
                  frameTick = 48;
                  earned[2] = false;
                  GameCanvas.keyState = 0;
               }
            } else if (earned[3] && frameTick > 48) {
               if (frameTick > 64) {
                  frameTick = 48;
                  earned[3] = false;
                  GameCanvas.keyState = 0;
               }
            }
         }
         break;
      case 1:
         ++frameTick;
         int pendingCount = 0;

         for(int slot = 0; slot < 2; ++slot) {
            if (pendingChoice[slot]) {
               ++pendingCount;
            }
         }

         // Checked every frame, so once the last choice is dismissed the next tick leaves for the
         // score menu in mode 2, the credit menu in mode 4, or the game loop otherwise.
         if (pendingCount == 0) {
            if (GameLoop.modeType == 2) {
               GameLoop.nextState = 1;
               MenuController.openNode(MenuController.scoreNode);
            } else if (GameLoop.modeType == 4) {
               GameLoop.nextState = 1;
               MenuController.openNode(MenuController.creditNode);
            } else {
               GameLoop.handleInput(-1);
            }
         }

         if (((GameCanvas.keyState & 64) != 0 || (GameCanvas.keyState & 8192) != 0) && pendingCount > 0) {
            GameCanvas.keyState = 0;
            int firstSlot = findFirstPending();
            // Choices are shown in slot order, and frameTick is set to 64 or 128, both multiples
            // of 8, so the blinking marker in render starts visible.
            pendingChoice[firstSlot] = false;
            frameTick = (firstSlot + 1) * 64;
         }
      default:
      }
   }

   public static final void render(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (phase == 1) {
         int slot;
         // The value 2 means no choice is pending, and then only the cleared black screen is
         // drawn.
         if ((slot = findFirstPending()) >= 2) {
            return;
         } else {
            int panelWidth = GameCanvas.screenWidth;
            // Scales a height of 80 from a 208-pixel reference, so on a 208-pixel screen the panel
            // is 80 high and on a 320-pixel screen it is 123.
            int panelHeight = GameCanvas.screenHeight * 80 / 208;
            GameUtil.drawPanel(GameCanvas.centerX - panelWidth / 2, GameCanvas.centerY - panelHeight / 2, panelWidth - 1, panelHeight, g);
            String[] lines = GMIDlet.wrapText(SpriteCache.texts[304], ScrollList.textWidth, 1);
            int textY = GameCanvas.centerY - 16;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
               BitmapFont.drawString(1, lines[lineIndex], GameCanvas.centerX, textY, 17);
               textY += BitmapFont.getLineHeight(1);
            }

            // Text 305 or 306 names the pending slot.
            GameUtil.drawMarker(305 + slot, GameCanvas.centerX, GameCanvas.centerY + 16, 1, 9, 1, g);
            // Visible on 6 of every 8 frames, which makes the prompt blink.
            if (frameTick % 8 < 6) {
               GameUtil.drawMarker(140, GameCanvas.centerX, GameCanvas.screenHeight - GameLoop.textOffset, 1, 9, 1, g);
            }

         }
      } else {
         MenuController.drawPanel(g, GameCanvas.centerX, MenuController.upperY, MenuController.topRowY, MenuController.bottomRowY);
         MenuController.drawItems(g);
      }
   }

   public static final int findFirstPending() {
      // Starts at 2 so that the caller can tell that no slot is pending.
      int firstSlot = 2;

      for(int slot = 0; slot < 2; ++slot) {
         if (pendingChoice[slot]) {
            firstSlot = slot;
            break;
         }
      }

      return firstSlot;
   }

   public static final void yieldCpu() {
      Thread.yield();
   }
}
