package game7;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. This part draws the highlight frame, the message boxes, the timing,
// speed and score panels and the points popup.
public class GameCanvas extends Canvas {
   public Thread gameThread;
   public static Graphics screenGraphics;
   public static Graphics backGraphics;
   public static final int[] stepOffsets = new int[]{0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176};

   public static final int[] barWidths = new int[]{25, 31, 39, 46};
   public static final int[] labelOffsetX = new int[]{-3, -3, 0, 0};
   public static Sprite audio;
   public static boolean isBusy;
   public static int screenState;
   public static int screenWidth;
   public static int screenHeight;
   public static int barHeight2;
   public static long startTime;
   public static int offsetX;
   public static int offsetY;
   public static int animTick;
   public static int points;
   public static int levelIndex;
   public static int mode;
   public static int comboCount2;
   public static int ammoReserve;
   public static int bonusAdjust;
   public static int menuState;
   public static int hasBonus;
   public static int lockTimer;
   public static int flashTimer;
   public static int gravity;
   public static int hintIndex;
   public static int cursorSpeed;
   public static boolean confirmed;
   public static boolean isRetryHeld;
   public static int beatCounter;
   public static int bonusCount2;
   public static int combo;
   public static int hitFrame;
   public static int hitsTaken;
   public static int flashTimer2;
   public static int exitTimer;
   public static int pauseCounter;
   public static int[] scoreTable = new int[4];
   public static int[] slotValues = new int[4];
   public static int timeLeft;
   public static int[] pickedSlots = new int[6];
   public static int animFrame4;
   public static int fillLevel;
   public static int animTimer;
   public static int barX;
   public static int barY;
   public static int barWidth;
   public static int barHeight;
   public static int barTimer;
   public static boolean hasRewind;
   public static int characterIndex;
   public static boolean canAward;
   public static int[] awards = new int[2];
   public static int characterSlot;
   public static int cooldown;
   public static int dirtyFlag;
   public static int keyHold;
   public static int awardedFlag;
   public static Image backgroundImage;
   public static Image carImage;
   public static Image fontImage;
   public static Image gridImage;
   public static Image panelImage;

   /**
    * Graphics.drawRect covers width+1 by height+1 pixels. The orange lines sit one pixel outside
    * each side to make a two-pixel border, and its outer corner pixels are left undrawn.
    */
   public final void drawHighlight(int x, int y, int width, int height) {
      screenGraphics.setColor(255, 255, 0);
      screenGraphics.drawRect(x, y, width, height);
      screenGraphics.setColor(255, 130, 0);
      screenGraphics.drawLine(x - 1, y, x - 1, y + height);
      screenGraphics.drawLine(x + width + 1, y, x + width + 1, y + height);
      screenGraphics.drawLine(x, y - 1, x + width, y - 1);
      screenGraphics.drawLine(x, y + height + 1, x + width, y + height + 1);
   }

   public final void showEventMessages() {
      // States 4098, 4099 once confirmed, 12296 while isRetryHeld, and 4100 with combo above 0 and
      // lockTimer 0 skip every branch below and draw only the 386/387 pair.
      if (screenState != 4098 && (screenState != 4099 || !confirmed) && (screenState != 12296 || !isRetryHeld) && (screenState != 4100 || combo <= 0 || lockTimer != 0)) {
         if (screenState == 4129) {
            drawMessageBox(-201, screenHeight);
         } else if (screenState == 4101 || screenState == 4100) {
            drawMessageBox(376, screenHeight);
            drawMessageBox(377, screenHeight);
         } else if (screenState == 8193) {
            drawMessageBox(384, screenHeight);
            drawMessageBox(377, screenHeight);
         } else if (screenState == 8194) {
            if (Cursor.selection != null) {
               drawMessageBox(384, screenHeight);
            }

            drawMessageBox(377, screenHeight);
         } else if (screenState == 4117 || screenState == 4105 || screenState == 4104 || screenState == 4113) {
            drawMessageBox(377, screenHeight);
         } else if (screenState == 4112) {
            drawMessageBox(380, screenHeight);
            drawMessageBox(377, screenHeight);
         } else if (screenState == 4099 && !confirmed) {
            drawMessageBox(376, screenHeight);
         } else if (screenState != 4100 && screenState != 4101 && screenState != 4112 && screenState != 12297) {
            // States 12289..12291, and 12306 with menuState below 100, draw 379 and 378. 12306
            // with menuState above 100 draws nothing.
            if (screenState != 12291 && screenState != 12289 && screenState != 12290 && (screenState != 12306 || menuState >= 100)) {
               if (screenState == 12307) {
                  if (menuState == 3) {
                     drawMessageBox(387, screenHeight);
                     drawMessageBox(386, screenHeight);
                  } else {
                     drawMessageBox(376, screenHeight);
                  }
               } else if (screenState == 12305) {
                  drawMessageBox(378, screenHeight);
               } else if (screenState == 12293) {
                  if (dirtyFlag == 0) {
                     drawMessageBox(376, screenHeight);
                  } else {
                     drawMessageBox(381, screenHeight);
                  }
               } else if (screenState == 12306 && menuState == 100) {
                  drawMessageBox(376, screenHeight);
               } else if (screenState == 12294) {
                  drawMessageBox(381, screenHeight);
               } else if (screenState == 12295) {
                  if (exitTimer == 0) {
                     drawMessageBox(376, screenHeight);
                  }
               } else if (screenState == 12304) {
                  drawMessageBox(376, screenHeight);
               } else if (screenState == 12292) {
                  switch(mode) {
                  case 1:
                     // In state 12292 the left box is raised 55 pixels (35+20) only in the
                     // comboCount2 ranges listed for each mode. Mode 4 always shows it.
                     if (comboCount2 >= 0 && comboCount2 <= 5 || comboCount2 == 20) {
                        drawMessageBox(378, screenHeight - 35 - 20);
                     }
                     break;
                  case 2:
                     if (comboCount2 >= 0 && comboCount2 <= 5 || comboCount2 >= 50) {
                        drawMessageBox(378, screenHeight - 35 - 20);
                     }
                     break;
                  case 3:
                     if (comboCount2 >= 0 && comboCount2 <= 7 || comboCount2 >= 32) {
                        drawMessageBox(378, screenHeight - 35 - 20);
                     }
                     break;
                  case 4:
                     drawMessageBox(378, screenHeight - 35 - 20);
                  }

                  // The right-hand box is raised whenever the left-hand one is shown above.
                  if (mode != 2 || comboCount2 < 0 || comboCount2 > 5) {
                     if (mode != 2 || comboCount2 < 50) {
                        // Modes 1 and 4 raise the right box for any comboCount2. Modes 2 and 3
                        // raise it only in the same ranges that draw 378. cursorSpeed 1 picks 377,
                        // any other value picks 379.
                        if (mode != 1 && mode != 4) {
                           if (mode == 3 && (comboCount2 >= 0 && comboCount2 <= 7 || comboCount2 >= 32)) {
                              if (cursorSpeed == 1) {
                                 drawMessageBox(377, screenHeight - 35 - 20);
                              } else {
                                 drawMessageBox(379, screenHeight - 35 - 20);
                              }

                              return;
                           }

                           if (cursorSpeed == 1) {
                              drawMessageBox(377, screenHeight);
                           } else {
                              drawMessageBox(379, screenHeight);
                           }

                           return;
                        }

                        if (cursorSpeed == 1) {
                           drawMessageBox(377, screenHeight - 35 - 20);
                        } else {
                           drawMessageBox(379, screenHeight - 35 - 20);
                        }

                        return;
                     }
                  }

                  if (cursorSpeed == 1) {
                     drawMessageBox(377, screenHeight - 35 - 20);
                  } else {
                     drawMessageBox(379, screenHeight - 35 - 20);
                  }
               } else if (screenState == 12296) {
                  // With hasRewind set, only 378 is drawn, raised 52 pixels. A confirmed state
                  // draws nothing.
                  if (hasRewind) {
                     drawMessageBox(378, screenHeight - 32 - 20);
                     return;
                  } else if (confirmed || isRetryHeld) {
                     return;
                  }

                  drawMessageBox(376, screenHeight);
               } else if (screenState == 12310) {
                  if (keyHold == 1) {
                     // keyHold 1 fills the full-width 14-pixel strip at the bottom before the box
                     // is drawn over it.
                     fillBlock(0, screenHeight - 14, screenWidth, 14, barHeight2);
                  }

                  drawMessageBox(379, screenHeight);
               }
            } else {
               drawMessageBox(379, screenHeight);
               drawMessageBox(378, screenHeight);
            }
         } else {
            if (screenState != 12297) {
               return;
            }

            drawMessageBox(376, screenHeight);
         }
      } else {
         drawMessageBox(386, screenHeight);
         drawMessageBox(387, screenHeight);
      }

   }

   public final void drawMessageBox(int messageId, int bottom) {
      String text;
      // -201 shows the literal text and never goes through textOf.
      if (messageId == -201) {
         text = "OK";
      } else {
         text = textOf(messageId);
      }

      int unused = 0;
      TextRenderer.setFont(0);
      // Adds 12 pixels to the text width. For example, text 40 wide gives boxWidth 52.
      int boxWidth = TextRenderer.textWidth(text) + 8 + 4;
      // Only raised boxes are clipped, to the rows above bottom. The clip is still set on return,
      // so later drawing on screenGraphics stays limited to it until it is reset.
      if (bottom < screenHeight) {
         screenGraphics.setClip(0, 0, screenWidth, bottom);
      }

      if (isBoxedMessage(messageId)) {
         // The box top is bottom-18 and its height is 32, so 14 rows hang below bottom, off-screen
         // when bottom is screenHeight. The left box starts at x -14 with width boxWidth+17,
         // leaving boxWidth+3 visible. Text 40 wide gives visible x 0..54.
         drawCellBackground(screenGraphics, 0, -14, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         drawNineSlice(screenGraphics, 0, -14, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         drawText(4, bottom - TextRenderer.currentFont.height + 5 - 0, text);
      } else {
         // The right box starts boxWidth+3 from the right edge and runs 14 pixels past it.
         drawCellBackground(screenGraphics, 0, screenWidth - boxWidth - 3, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         drawNineSlice(screenGraphics, 0, screenWidth - boxWidth - 3, bottom - 14 - 4 - 0, boxWidth + 14 + 3, 32);
         // The text is right-aligned 4 pixels in from the screen edge, using alignWidth rather
         // than textWidth.
         drawText(screenWidth - 4 - TextRenderer.alignWidth(text), bottom - TextRenderer.currentFont.height + 5 - 0, text);
      }

   }

   // True for the messages drawn in the box at the left edge; the others go to the right edge.
   public static final boolean isBoxedMessage(int messageId) {
      return messageId == 378 || messageId == 380 || messageId == 383 || messageId == 384 || messageId == 376 || messageId == 386 || messageId == -201;
   }

   public final void drawTimingPanel() {
      int awarded = 0;
      if (screenState == 12292) {
         // The panel is raised 10 pixels in state 12292. offsetY is restored at the end, so it is
         // unchanged after the call.
         offsetY -= 10;
      }

      offsetX -= 15;
      drawWindow(0, offsetX, offsetY + 28, 150, 108, 0, offsetX + 15, offsetY + 56, 120, 10);
      int barTop = offsetY + 47;
      int barRight = offsetX + 103 + 30;
      drawLineRgb(offsetX + 16, barTop, barRight, barTop, 0, 0, 159);
      fillRect(offsetX + 15, barTop + 1, 120, 4, packRgb(0, 0, 159));
      drawLineRgb(offsetX + 16, barTop + 5, barRight, barTop + 5, 0, 0, 159);
      drawLineRgb(offsetX + 16, barTop + 10, barRight, barTop + 10, 0, 210, 255);
      int trackTop = offsetY + 89 + 10;
      drawClippedImage(panelImage, 0, 0, 120, 40, offsetX + 15, offsetY + 57);
      fillRect(offsetX + 15, trackTop - 5, 120, 26, packRgb(0, 32, 80));
      fillRect(offsetX + 15, trackTop - 5, 120, 26, packRgb(0, 32, 80));
      drawLineRgb(offsetX + 16, trackTop - 5 + 26, barRight, trackTop - 5 + 26, 0, 32, 80);
      // The target marker moves 4 pixels per step of barY. For example, barY 5 puts it at
      // offsetX+84.
      drawClippedImage(fontImage, 0, 0, 31, 21, offsetX + 84 + 21 - barY * 4 - 1, trackTop - 1);
      // The moving marker stops at animTick 23, at x = offsetX+105-92 = offsetX+13.
      drawClippedImage(fontImage, 0, 42, 31, 21, offsetX + 84 + 21 - (animTick < 23 ? animTick : 23) * 4, trackTop);
      // hitFrame 24 starts the result phase once animTick passes 35. A hitFrame that is already
      // nonzero is left as it is.
      if (animTick > 35 && hitFrame == 0) {
         hitFrame = 24;
      }

      if (hitFrame != 0) {
         ++exitTimer;
         // Every result frame redraws the 41x12 strip at bottom centre from the background and
         // covers whatever was drawn there. exitTimer counts these frames.
         drawClippedImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
         // This sprite is drawn only while hitFrame is below 24. The value this method assigns is
         // 24.
         if (hitFrame < 24) {
            drawClippedImage(fontImage, 0, 21, 31, 21, offsetX + 83 + 21 - hitFrame * 4, trackTop - 1);
         }

         // An exact match scores 10. The window hitFrame-3..hitFrame+2 scores 3 and is one step
         // wider before the target than after it. drawPanel receives the base and the bonus
         // separately, and points then holds their sum.
         if (barY == hitFrame) {
            points = 10;
            if (bonusCount2 != 0 && ammoReserve <= 0) {
               drawPanel(points, bonusCount2);
               points = 10 + bonusCount2;
            } else {
               drawPanel(points, bonusCount2);
            }

            // awardedFlag keeps the state request to one per result. The local awarded marks only
            // the call that made the request, so the award counters below rise at most once per
            // result.
            if (awardedFlag == 0) {
               requestState(25);
               awardedFlag = 1;
               awarded = 1;
            }
         } else if (barY >= hitFrame - 3 && barY <= hitFrame + 2) {
            points = 3;
            if (bonusCount2 != 0 && ammoReserve <= 0) {
               drawPanel(points, bonusCount2);
               points = 3 + bonusCount2;
            } else {
               drawPanel(points, bonusCount2);
            }

            if (awardedFlag == 0) {
               requestState(2);
               awardedFlag = 1;
               awarded = 1;
            }
         } else {
            points = 0;
            drawPanel(points, 0);
            if (awardedFlag == 0) {
               requestState(17);
               awardedFlag = 1;
            }
         }

         // Awards also need beatCounter to be a multiple of 3 and canAward to be set. Each award
         // sets cooldown to 20.
         if (barY >= hitFrame - 3 && barY <= hitFrame + 2 && beatCounter % 3 == 0 && canAward && awarded != 0) {
            if (characterIndex == 2) {
               awards[0]++;
            }

            if (characterIndex == 3 && characterSlot == 0) {
               awards[1]++;
            }

            if (characterIndex == 4 && characterSlot == 1) {
               awards[1]++;
            }

            if (characterIndex == 5 && characterSlot == 1) {
               awards[1]++;
            }

            cooldown = 20;
         }
      }

      offsetX -= 15;
      if (screenState == 12292) {
         offsetY += 10;
      }

   }

   public final void drawSpeedPanel() {
      int awarded = 0;
      int spare = 0;
      int pad = 0;
      int filler = 0;
      drawWindow(0, offsetX, offsetY + 28, 120, 92, 0, offsetX + 15, offsetY + 56, 90, 47);
      if (timeLeft < 100) {
         drawLineRgb(offsetX + 16, offsetY + 47, offsetX + 103, offsetY + 47, 0, 0, 159);
         fillRect(offsetX + 15, offsetY + 48, 90, 4, packRgb(0, 0, 159));
         drawLineRgb(offsetX + 16, offsetY + 52, offsetX + 103, offsetY + 52, 0, 0, 159);
         if (animTick < 40) {
            fillRect(offsetX + 16, offsetY + 48, 29, 4, packRgb(255, 0, 0));
            drawLineRgb(offsetX + 16, offsetY + 49, offsetX + 44, offsetY + 49, 255, 143, 0);
            fillRect(offsetX + 45, offsetY + 48, 29, 4, packRgb(255, 153, 0));
            drawLineRgb(offsetX + 45, offsetY + 49, offsetX + 73, offsetY + 49, 255, 183, 0);
            fillRect(offsetX + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
            drawLineRgb(offsetX + 74, offsetY + 49, offsetX + 103, offsetY + 49, 255, 255, 80);
         } else {
            int remaining;
            int filled;
            // Same scaling, but remaining counts down from barWidth only after tick 40. With
            // barWidth 66 the divisor is 750, and animTick 73 leaves 33, so filled is 44.
            if ((remaining = barWidth - (animTick - 40)) > 0 && (filled = remaining * 1000 / (barWidth * 1000 / 88)) > 0) {
               fillRect(offsetX + 16, offsetY + 48, 88, 4, packRgb(255, 0, 0));
               drawLineRgb(offsetX + 16, offsetY + 49, offsetX + 44 + 59, offsetY + 49, 255, 143, 0);
               fillRect(offsetX + 45, offsetY + 48, 59, 4, packRgb(255, 153, 0));
               drawLineRgb(offsetX + 45, offsetY + 49, offsetX + 73 + 30, offsetY + 49, 255, 183, 0);
               fillRect(offsetX + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
               drawLineRgb(offsetX + 74, offsetY + 49, offsetX + 103, offsetY + 49, 255, 255, 80);
               fillRect(offsetX + 15 + 89 - (88 - filled), offsetY + 48, 88 - filled, 4, packRgb(0, 0, 159));
            }
         }

         for(int tick = 0; tick < 29; tick++) {
            drawLineRgb(offsetX + 19 + tick * 3, offsetY + 51, offsetX + 19 + tick * 3, offsetY + 51, 0, 0, 159);
         }
      }

      // Running past 40 + barWidth ticks forces timeLeft to 100. The result code scores that as 0
      // points, because only 103 and 104 score.
      if (animTick > 40 + barWidth) {
         timeLeft = 100;
      }

      // During the first 40 ticks of input, the slots alternate grey and yellow each tick and show
      // scoreTable icons. gridImage cells are 15 pixels wide, so value n is cut from x n*15. The
      // return skips all result drawing.
      if (animTick < 40 && timeLeft < 100) {
         for(int slot = 0; slot < 4; slot++) {
            if (animTick % 2 == 0) {
               drawRectRgb(offsetX + 18 + slot * 22, offsetY + 69, 18, 19, 64, 72, 80);
            } else {
               drawRectRgb(offsetX + 18 + slot * 22, offsetY + 69, 18, 19, 255, 255, 0);
            }

            drawClippedImage(gridImage, 0 + scoreTable[slot] * 15, 0, 15, 15, offsetX + 21 - 1 + slot * 22, offsetY + 72 + 0);
         }

         return;
      }

      if (animTick >= 40 || timeLeft >= 100) {
         if (animTick > 3 && timeLeft >= 100) {
            ++exitTimer;
            drawClippedImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
            // Only 104 and 103 score. The 103 base is clamped at 0 because bonusAdjust can push it
            // negative. The bonus is added only to a positive base.
            if (timeLeft == 104) {
               points = 10 + bonusAdjust;
               if (bonusCount2 != 0 && ammoReserve <= 0) {
                  drawPanel(points, bonusCount2);
                  if (points > 0) {
                     points += bonusCount2;
                  }
               } else {
                  drawPanel(points, bonusCount2);
               }

               // A state request needs animTick above 5 and a positive score. A zero score
               // requests state 17 on every call, whatever awardedFlag holds.
               if (awardedFlag == 0 && animTick > 5 && points > 0) {
                  requestState(25);
                  awardedFlag = 1;
                  awarded = 1;
               } else if (points == 0) {
                  requestState(17);
                  awardedFlag = 1;
               }
            } else if (timeLeft == 103) {
               points = 3 + bonusAdjust;
               if (points < 0) {
                  points = 0;
               }

               if (bonusCount2 != 0 && ammoReserve <= 0) {
                  drawPanel(points, bonusCount2);
                  if (points > 0) {
                     points += bonusCount2;
                  }
               } else {
                  drawPanel(points, bonusCount2);
               }

               if (awardedFlag == 0 && animTick > 5 && points > 0) {
                  requestState(2);
                  awardedFlag = 1;
                  awarded = 1;
               } else if (points == 0) {
                  requestState(17);
                  awardedFlag = 1;
               }
            } else if (timeLeft >= 100) {
               points = 0;
               drawPanel(points, 0);
               if (awardedFlag == 0 && animTick > 5) {
                  requestState(17);
                  awardedFlag = 1;
               }
            }

            if ((timeLeft == 103 || timeLeft == 104) && points > 0 && beatCounter % 3 == 0 && canAward && awarded != 0) {
               if (characterIndex == 2) {
                  awards[1]++;
               }

               if (characterIndex == 3 && characterSlot == 0) {
                  awards[1]++;
               }

               if (characterIndex == 4 && characterSlot == 1) {
                  awards[1]++;
               }

               if (characterIndex == 5 && characterSlot == 1) {
                  awards[0]++;
               }

               cooldown = 20;
               return;
            }
         } else {
            // Reached when animTick is at least 40 with timeLeft below 100, or in a result with
            // animTick 3 or less. A slot value of -1 means empty and draws only its frame.
            for(int slot = 0; slot < 4; slot++) {
               drawRectRgb(offsetX + 18 + slot * 22, offsetY + 69, 18, 19, 64, 72, 80);
               if (slotValues[slot] != -1) {
                  drawClippedImage(gridImage, 0 + slotValues[slot] * 15, 0, 15, 15, offsetX + 21 - 1 + slot * 22, offsetY + 72 + 0);
               }
            }

            // Highlight the first empty slot.
            if (slotValues[0] == -1) {
               drawRectRgb(offsetX + 18 + 0, offsetY + 69, 18, 19, 255, 255, 0);
            } else if (slotValues[1] == -1) {
               drawRectRgb(offsetX + 18 + 22, offsetY + 69, 18, 19, 255, 255, 0);
            } else if (slotValues[2] == -1) {
               drawRectRgb(offsetX + 18 + 44, offsetY + 69, 18, 19, 255, 255, 0);
            } else if (slotValues[3] == -1) {
               // When all four slots are filled, no slot is highlighted.
               drawRectRgb(offsetX + 18 + 66, offsetY + 69, 18, 19, 255, 255, 0);
            }
         }
      }

   }

   public final void drawScorePanel() {
      int awarded = 0;
      int scratch = 0;
      int spare = 0;
      int pad = 0;
      int filler = 0;
      int slack = 0;
      offsetY += 0;
      // Centres the 140-pixel panel. A 176-pixel screen gives x 18.
      int panelX = (screenWidth - 140) / 2;
      drawWindow(0, panelX, offsetY + 28, 140, 110, 0, panelX + 15 + 0, offsetY + 56, 110, 56);
      int left = panelX + 0;
      if (pickedSlots[0] + pickedSlots[1] + pickedSlots[2] + pickedSlots[3] + pickedSlots[4] + pickedSlots[5] != 0) {
         // The bar is drawn 10 pixels further right, and the shift is undone before the grid.
         left += 10;
         drawLineRgb(left + 16, offsetY + 47, left + 103, offsetY + 47, 0, 0, 159);
         fillRect(left + 15, offsetY + 48, 90, 4, packRgb(0, 0, 159));
         drawLineRgb(left + 16, offsetY + 52, left + 103, offsetY + 52, 0, 0, 159);
         int remaining;
         int filled;
         // filled scales the time left onto the 88-pixel bar. With barHeight 44 the divisor is
         // 44000/88 = 500, so 22 remaining gives filled 44. The blue cover then starts at
         // left+16+filled and hides the right 44 pixels.
         if ((remaining = barHeight - animTick) > 0 && (filled = remaining * 1000 / (barHeight * 1000 / 88)) > 0) {
            fillRect(left + 16, offsetY + 48, 88, 4, packRgb(255, 0, 0));
            drawLineRgb(left + 16, offsetY + 49, left + 44 + 59, offsetY + 49, 255, 143, 0);
            fillRect(left + 45, offsetY + 48, 59, 4, packRgb(255, 153, 0));
            drawLineRgb(left + 45, offsetY + 49, left + 73 + 30, offsetY + 49, 255, 183, 0);
            fillRect(left + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
            drawLineRgb(left + 74, offsetY + 49, left + 103, offsetY + 49, 255, 255, 80);
            fillRect(left + 15 + 89 - (88 - filled), offsetY + 48, 88 - filled, 4, packRgb(0, 0, 159));
         }

         for(int tick = 0; tick < 29; tick++) {
            drawLineRgb(left + 19 + tick * 3, offsetY + 51, left + 19 + tick * 3, offsetY + 51, 0, 0, 159);
         }

         left -= 10;

         for(int slot = 0; slot < 6; slot++) {
            // The slots form a 3x2 grid: column slot%3 at 34-pixel steps and row slot/3 at
            // 25-pixel steps. For example, slot 4 sits at +34, +25.
            fillRect(left + 18 + slot % 3 * 34, offsetY + 60 + slot / 3 * 25, 9, 9, packRgb(0, 216, 255));
            drawLineRgb(left + 19 + slot % 3 * 34, offsetY + 59 + slot / 3 * 25, left + 23 + slot % 3 * 34 + 2, offsetY + 59 + slot / 3 * 25, 0, 216, 255);
            drawLineRgb(left + 19 + slot % 3 * 34, offsetY + 67 + slot / 3 * 25 + 2, left + 23 + slot % 3 * 34 + 2, offsetY + 67 + slot / 3 * 25 + 2, 0, 216, 255);
            TextRenderer.setFont(3);
            drawText(left + 19 + slot % 3 * 34 + 0, offsetY + 60 + slot / 3 * 25 + 0, "" + (slot + 1));
            if (pickedSlots[slot] != 0) {
               // The source x is 66 - value*22, so value 1 takes x 44 and value 3 takes x 0. A
               // zero value draws only the numbered box.
               drawClippedImage(carImage, 66 - pickedSlots[slot] * 22, 0, 22, 22, left + 25 + 4 + slot % 3 * 34 + 0, offsetY + 61 + slot / 3 * 25 + 0);
            }
         }

         if (animTimer > 0) {
            // fillLevel is a 1-based slot number. The parity of animFrame4 alternates two 33-pixel
            // frames. animTimer drops by one per call.
            drawClippedImage(carImage, 0 + animFrame4 % 2 * 33, 22, 33, 28, left + 21 + 4 + (fillLevel - 1) % 3 * 34 + 0, offsetY + 57 + (fillLevel - 1) / 3 * 25 + 0);
            --animTimer;
         }
      } else {
         ++exitTimer;
         drawClippedImage(backgroundImage, screenWidth / 2 - 20, screenHeight - 12, 41, 12, screenWidth / 2 - 20, screenHeight - 12);
         left += 10;
         drawLineRgb(left + 16, offsetY + 47, left + 103, offsetY + 47, 0, 0, 159);
         fillRect(left + 15, offsetY + 48, 90, 4, packRgb(0, 0, 159));
         drawLineRgb(left + 16, offsetY + 52, left + 103, offsetY + 52, 0, 0, 159);
         // barX follows animTick only while points is 0. Once a call scores 10 or 3, barX stops
         // and the bar and score freeze there. points is a shared static, so a nonzero value left
         // by another panel also freezes barX here.
         if (points == 0) {
            barX = animTick;
         }

         int remaining;
         int filled;
         if ((remaining = barHeight - barX) > 0 && (filled = remaining * 1000 / (barHeight * 1000 / 88)) > 0) {
            fillRect(left + 16, offsetY + 48, 88, 4, packRgb(255, 0, 0));
            drawLineRgb(left + 16, offsetY + 49, left + 44 + 59, offsetY + 49, 255, 143, 0);
            fillRect(left + 45, offsetY + 48, 59, 4, packRgb(255, 153, 0));
            drawLineRgb(left + 45, offsetY + 49, left + 73 + 30, offsetY + 49, 255, 183, 0);
            fillRect(left + 74, offsetY + 48, 30, 4, packRgb(255, 224, 0));
            drawLineRgb(left + 74, offsetY + 49, left + 103, offsetY + 49, 255, 255, 80);
            fillRect(left + 15 + 89 - (88 - filled), offsetY + 48, 88 - filled, 4, packRgb(0, 0, 159));
         }

         for(int tick = 0; tick < 29; tick++) {
            drawLineRgb(left + 19 + tick * 3, offsetY + 51, left + 19 + tick * 3, offsetY + 51, 0, 0, 159);
         }

         // The cut-offs divide before multiplying. With barHeight 100 they are 33 and 66, so barX
         // 0..32 scores 10, 33..65 scores 3 and the rest 0.
         if (barX < barHeight / 3) {
            points = 10;
            drawPanel(points, bonusCount2);
            if (awardedFlag == 0) {
               requestState(25);
               awardedFlag = 1;
               awarded = 1;
            }
         } else if (barX < barHeight / 3 * 2) {
            points = 3;
            drawPanel(points, bonusCount2);
            if (awardedFlag == 0) {
               requestState(2);
               awardedFlag = 1;
               awarded = 1;
            }
         } else {
            points = 0;
            drawPanel(points, bonusCount2);
            if (awardedFlag == 0) {
               requestState(17);
               awardedFlag = 1;
            }
         }

         if (barX < barHeight / 3 * 2 && beatCounter % 3 == 0 && canAward && awarded != 0) {
            if (characterIndex == 1) {
               awards[1]++;
            }

            if (characterIndex == 3 && characterSlot == 0) {
               awards[1]++;
            }

            if (characterIndex == 4 && characterSlot == 1) {
               awards[1]++;
            }

            cooldown = 20;
         }
      }

      // Clearing every picked slot makes the sum test above zero on the next call, so once
      // animTick passes barHeight the panel switches from the picking view to the result view.
      if (animTick > barHeight) {
         for(int slot = 0; slot < 6; slot++) {
            pickedSlots[slot] = 0;
         }
      }

      offsetX -= 0;
      offsetY -= 0;
   }

   public final void drawPointsPopup() {
      int popupX = 0;
      int popupY = 0;
      // The hundreds digit of flashTimer2 picks the popup position: 1 is bottom centre, 2 the left
      // edge at LevelData entry 13, 3 top centre, 4 the right edge at entry 5. Other digits leave
      // 0,0. For example, 210 selects position 2.
      if (flashTimer2 / 100 == 1) {
         popupX = screenWidth / 2 - 25 + 8;
         popupY = screenHeight - 11;
      } else if (flashTimer2 / 100 == 2) {
         popupX = 10;
         popupY = LevelData.positions[levelIndex][13] - 11;
      } else if (flashTimer2 / 100 == 3) {
         popupX = screenWidth / 2 - 25 + 8;
         popupY = 7;
      } else if (flashTimer2 / 100 == 4) {
         popupX = screenWidth - 42;
         popupY = LevelData.positions[levelIndex][5] + 4;
      }

      // hitsTaken 0 scores 10, any value up to 5 (negatives included) scores 3, and anything
      // higher scores 0.
      if (hitsTaken == 0) {
         points = 10;
         pauseCounter = 10;
         drawScore(popupX + 13, popupY, 0);
         // Only when the last two digits are 10 is pauseCounter credited to barTimer, and then it
         // is zeroed. For example, flashTimer2 310 adds the popup's points once.
         if (flashTimer2 % 100 == 10) {
            barTimer += pauseCounter;
            pauseCounter = 0;
         }
      } else if (hitsTaken <= 5) {
         points = 3;
         pauseCounter = 3;
         drawScore(popupX + 13, popupY, 0);
         if (flashTimer2 % 100 == 10) {
            barTimer += pauseCounter;
            pauseCounter = 0;
         }
      } else {
         points = 0;
         pauseCounter = 0;
         drawScore(popupX + 13, popupY, 0);
         if (flashTimer2 % 100 == 10) {
            barTimer += pauseCounter;
            pauseCounter = 0;
         }
      }

   }

}
