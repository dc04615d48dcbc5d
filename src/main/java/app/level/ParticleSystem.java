/*
 * Runs a fixed pool of 32 particles kept as parallel static arrays, where a slot's index is its
 * identity across all of them and a type of -1 marks it free. The spawn methods claim a slot
 * through findFreeSlot, evicting the oldest slot outside group 3 when none is free, and fill every
 * array entry for it. spawnTextEffect and spawnComposite build multi-particle effects from these
 * calls. update advances clocks and moves particles, and render draws one group per call. Several
 * render cases also change velocity or position, so motion depends on both methods being called
 * each frame.
 */
package app.level;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
 /**
  * Per-slot effect kind; -1 means free. update and render branch on it, and values 90 and up get
  * extra movement in update.
  */
 public static byte[] type;
 /**
  * Render layer: render(graphics, n) draws only slots whose group equals n. Group 3 is also spared
  * from eviction, off-screen release and the floor clamp in update.
  */
 public static byte[] group;
 public static short[] life;
 /**
  * Ticks since spawn, compared against life. A negative value is a start delay: update only counts
  * it up toward zero, and render skips the slot.
  */
 public static short[] clock;
 /**
  * Positions and velocities use 8 fractional bits (value >> 8 gives pixels), so 256 means one
  * pixel, or one pixel per tick for velocities.
  */
 public static int[] x;
 public static int[] y;
 public static int[] vx;
 public static int[] vy;
 public static int[] accelX;
 public static int[] accelY;
 /**
  * arg1 and arg2 hold data that depends on the type: a character, colours, a target x, a floor y,
  * an offset or a parent slot index.
  */
 public static int[] arg1;
 public static int[] arg2;
 /**
  * Counts update calls; case 60 of spawnComposite and type 31 frame cycling read it.
  */
 public static int tick;

 static
 {
  // New arrays are zeroed, so until releaseAll runs every slot reads as a live type 0 particle
  // with life 0, and the first update releases each of them.
  type = new byte[32];
  group = new byte[32];
  life = new short[32];
  clock = new short[32];
  x = new int[32];
  y = new int[32];
  vx = new int[32];
  vy = new int[32];
  accelX = new int[32];
  accelY = new int[32];
  arg1 = new int[32];
  arg2 = new int[32];
  tick = 0;
 }

 /**
  * Frees every slot; per-slot data is left as it was and is overwritten on the next spawn.
  */
 public static final void releaseAll() {
  for (int i = 0; i < 32; i++)
   release(i);
 }

 public static final void release(final int n) {
  // Only the type is reset; every other array keeps its old values until a spawn writes them
  // again.
  type[n] = -1;
 }

 /**
  * Returns the first free slot. If all 32 are busy it evicts the non-group-3 slot with the largest
  * clock, so the oldest effect is dropped first. For example, with clocks 5 at slot 2 and 9 at
  * slots 7 and 12, slot 7 is chosen.
  */
 public static final int findFreeSlot() {
  int n2 = -1;
  for (int i = 0; i < 32; ++i) {
   if (type[i] < 0) {
    return i;
   }
   if (group[i] != 3) {
    if (n2 == -1) {
     n2 = i;
    } else if (clock[i] > clock[n2]) {
     n2 = i;
    }
   }
  }
  // When every slot is in group 3, slot 31 is taken anyway.
  if (n2 == -1) {
   n2 = 31;
  }
  // The slot is released before returning, so the caller can treat it as empty even when it was
  // evicted.
  release(n2);
  return n2;
 }

 /**
  * Shorthand for spawnParticle with arg1 and arg2 set to zero.
  */
 public static final int spawn(final int type, final int group, final int life,
                               final int x, final int y, final int vx, final int vy,
                               final int accelX, final int accelY) {
  return spawnParticle(type, group, life, x, y, vx, vy, accelX, accelY, 0, 0);
 }

 public static final int spawnParticle(final int type, final int group, final int life,
                                       final int x, final int y, final int vx, final int vy,
                                       final int accelX, final int accelY,
                                       final int arg1, final int arg2) {
  final int findFreeSlot = findFreeSlot();
  // type and group are narrowed to byte and life to short, so values outside those ranges wrap
  // silently.
  ParticleSystem.type[findFreeSlot] = (byte)type;
  ParticleSystem.group[findFreeSlot] = (byte)group;
  ParticleSystem.life[findFreeSlot] = (short)life;
  // The clock always starts at 0; callers that want a delay or a head start change it after the
  // call returns.
  ParticleSystem.clock[findFreeSlot] = 0;
  ParticleSystem.x[findFreeSlot] = x;
  ParticleSystem.y[findFreeSlot] = y;
  ParticleSystem.vx[findFreeSlot] = vx;
  ParticleSystem.vy[findFreeSlot] = vy;
  ParticleSystem.accelX[findFreeSlot] = accelX;
  ParticleSystem.accelY[findFreeSlot] = accelY;
  ParticleSystem.arg1[findFreeSlot] = arg1;
  ParticleSystem.arg2[findFreeSlot] = arg2;
  return findFreeSlot;
 }

 /**
  * Lays out GameCore.textBuffer as one particle per character, using n as the animation style, n2
  * as the group, n3 as the centre x in fixed point and n4 as the y in fixed point. It returns the
  * last slot spawned, or 0 if the style is unknown or the buffer is empty.
  */
 public static final int spawnTextEffect(final int n, final int n2, final int n3, final int n4) {
  int n5 = 0;
  GameCore.fontId = 1;
  // Pixel width of the string: measureText minus one pixel per character, which matches the
  // per-character advance of charWidth - 1 used below.
  final int stringWidth = GameCore.measureText() + -1 * GameCore.textBuffer.length();
  int n7;
  // The left edge is the centre minus half the width, clamped so the whole string stays within
  // 0..screenWidth.
  if ((n7 = (n3 >> 8) - (stringWidth >> 1)) < 0) {
   n7 = 0;
  }
  if (n7 > GameCore.screenWidth - stringWidth) {
   n7 = GameCore.screenWidth - stringWidth;
  }
  switch (n) {
   case 73:
   case 74:
    for (int i = 0; i < GameCore.textBuffer.length(); ++i) {
     // Style 73 starts each letter one screen width to the right and style 74 one to the left,
     // moving 32 px per tick toward the screen. arg2 keeps the letter's final x in fixed point for
     // the type 3 and type 4 easing in render.
     n5 = spawnParticle((n == 73) ? 3 : 4, n2, 32, ((n == 73) ? (n7 + GameCore.screenWidth + i) : (n7 - GameCore.screenWidth - i)) << 8,
                        n4, ((n == 73) ? -32 : 32) << 8, 0, 0, 0, GameCore
                        .textBuffer.charAt(i), n7 << 8);
     n7 += GameCore.charWidth(GameCore.textBuffer.charAt(i)) - 1;
    }
    break;
   case 72:
   case 77:
    for (int j = 0; j < GameCore.textBuffer.length(); ++j) {
     final int spawnParticle2;
     // Type 2 letters sit still and jitter before falling. Style 77 starts the clock at half of
     // life, which skips the jitter phase so the letters drop at once.
     n5 = (spawnParticle2 = spawnParticle(2, n2, 16, n7 << 8, n4, 0, 0, 0, 0, GameCore
                                          .textBuffer.charAt(j), 0));
     n7 += GameCore.charWidth(GameCore.textBuffer.charAt(j)) - 1;
     if (n == 77) {
      ParticleSystem.clock[spawnParticle2] = (short)(ParticleSystem.life[spawnParticle2] >> 1);
     }
    }
    break;
   case 76:
    // Any type 6 string already running is cleared first, so only one such string animates at a
    // time.
    for (int k = 0; k < 32; ++k) {
     if (ParticleSystem.type[k] == 6) {
      release(k);
     }
    }
    for (int l = 0; l < GameCore.textBuffer.length(); ++l) {
     n5 = spawnParticle(6, n2, 16, n7 << 8, n4, 0, 0, 0, 0, GameCore
                        .textBuffer.charAt(l), GameCore.randomBelow(360));
     n7 += GameCore.charWidth(GameCore.textBuffer.charAt(l)) - 1;
    }
    break;
   case 70:
    // Any bouncing type 0 text already running is removed first.
    for (int n8 = 0; n8 < 32; ++n8) {
     if (ParticleSystem.type[n8] == 0) {
      release(n8);
     }
    }
    for (int n9 = 0; n9 < GameCore.textBuffer.length(); ++n9) {
     final int n10;
     // Letters are launched 12 px per tick upward with 4 px per tick² of gravity. arg2 stores the
     // start y, which render uses as the floor to bounce on.
     n5 = (n10 = spawnParticle(0, n2, 16, n7 << 8, n4, 0, -3072, 0, 1024, GameCore
                               .textBuffer.charAt(n9), n4));
     // Letter j waits j ticks and then lives 16 - j ticks, so every letter expires on the same
     // tick. For example, letter 3 waits 3 ticks and then lives 13.
     ParticleSystem.clock[n10] -= n9;
     ParticleSystem.life[n10] -= n9;
     n7 += GameCore.charWidth(GameCore.textBuffer.charAt(n9)) - 1;
    }
    break;
   case 71: {
    // Every letter starts at the string's centre (fixed point), with vx set to half the distance
    // to its own x. arg2 holds that x, and type 1 render pulls the letter onto it.
    final int n11 = n7 + stringWidth / 2 << 8;
    for (int n12 = 0; n12 < GameCore.textBuffer.length(); ++n12) {
     n5 = spawnParticle(1, n2, 12, n11, n4, (n7 << 8) - n11 >> 1, 0, 0, 0, GameCore
                        .textBuffer.charAt(n12), n7 << 8);
     n7 += GameCore.charWidth(GameCore.textBuffer.charAt(n12)) - 1;
    }
    break;
   }
   case 75: {
    // n13 is the centre in pixels. arg2 stores each letter's signed pixel offset from it, which
    // becomes the radius of the type 5 swing.
    final int n13 = n7 + stringWidth / 2;
    for (int n14 = 0; n14 < GameCore.textBuffer.length(); ++n14) {
     n5 = spawnParticle(5, n2, 16, n7 << 8, n4, 0, 0, 0, 0, GameCore
                        .textBuffer.charAt(n14), n7 - n13);
     n7 += GameCore.charWidth(GameCore.textBuffer.charAt(n14)) - 1;
    }
    break;
   }
   default:
    break;
  }
  return n5;
 }

 public static final int spawnScene(final int n, final int n2, final int n3, final int n4) {
  // Same as spawnComposite with parameter 0, which also selects palette 0.
  return spawnComposite(n, n2, n3, n4, 0);
 }

 /**
  * Builds composite effect n in group n2 at fixed-point position (n3, n4). n5 is the palette index
  * for getPaletteColor and, depending on the case, a number to print, a radius in pixels, or a
  * frame or colour index. It returns the last slot spawned. Unknown ids spawn a single particle of
  * that type.
  */
 public static final int spawnComposite(final int n, final int n2, final int n3, final int n4, final int n5) {
  int n8 = 0;
  // Three shades of palette n5 are read up front for the cases that use them. Cases that need
  // other colours ignore them.
  final int n9 = getPaletteColor(n5, 0);
  final int n10 = getPaletteColor(n5, 1);
  final int n11 = getPaletteColor(n5, 2);
  switch (n) {
   case 40: {
    for (int n24 = 0; n24 < 3; ++n24) {
     final int n25 = (n24 % 2 == 0) ? n9 : n10;
     final int n26 = (n24 % 2 == 0) ? n10 : n11;
     // The random offset is used both as a displacement and as the velocity, so each spark keeps
     // moving away from the centre in the same direction. The y values carry an extra 1 px upward
     // bias.
     final int randomOffset10 = randomOffset(5376);
     final int n27 = randomOffset(3072);
     final int n28 = 256;
     n8 = spawnParticle((n24 < 1) ? 15 : 16, n2, GameCore.randomBetween(6, 12), n3 + randomOffset10, n4 + (n27 - n28), randomOffset10, n27 - n28, 0, 128, n25, n26);
     if (n24 < 3) {
      // Clocks of 0, -1 and -2 stagger the three sparks one tick apart.
      ParticleSystem.clock[n8] = (short)(-n24);
     }
     if (n24 == 1) {
      // The flash is spawned with the second spark and, like it, is delayed by one tick.
      n8 = spawnParticle(21, n2, 4, n3, n4, 0, 0, 0, 0, n25, n26);
      ParticleSystem.clock[n8] = -1;
     }
    }
    if (GameCore.randomBelow(3) == 0) {
     spawnComposite(50, 0, n3, n4, LevelController.savedColor);
    }
    break;
   }
   case 41: {
    for (int l = 0; l < 1; ++l) {
     final int n20 = (l % 2 == 0) ? n9 : n10;
     final int n21 = (l % 2 == 0) ? n10 : n11;
     final int randomOffset8 = randomOffset(1792);
     final int randomOffset9 = randomOffset(1792);
     // One spark whose x acceleration opposes a quarter of its offset, pulling it back toward the
     // centre, plus a small upward pull.
     spawnParticle(15, n2, GameCore.randomBetween(4, 10), n3 + randomOffset8, n4 + randomOffset9, 2 * randomOffset8, 2 * randomOffset9, -randomOffset8 >> 2, -64, n20, n21);
    }
    n8 = spawnParticle(21, n2, 4, n3, n4, 0, 0, 0, 0, n10, n11);
    ParticleSystem.clock[n8] = -1;
    if (GameCore.randomBelow(3) == 0) {
     spawnComposite(50, 0, n3, n4, LevelController.savedColor);
    }
    break;
   }
   case 42: {
    final int n31 = 16777011;
    final int n32 = 16777088;
    n8 = spawnParticle(21, n2, 4, n3, n4, 0, 0, 0, 0, n31, n32);
    for (int n33 = 0; n33 < 4; ++n33) {
     final int randomOffset11 = randomOffset(1536);
     final int randomOffset12 = randomOffset(1536);
     // Four twinkles start at twice their random offset and keep drifting outward under a 1 px per
     // tick² downward acceleration.
     n8 = spawn(17, n2, 5, n3 + 2 * randomOffset11, n4 + 2 * randomOffset12, randomOffset11, randomOffset12, 0, 256);
     ParticleSystem.clock[n8] -= (short)(n33 >> 2);
    }
    break;
   }
   case 43: {
    GameCore.clearText();
    GameCore.appendString(31);
    // Replaces the shared text buffer before spawning, so the text effects always show the string
    // just appended.
    n8 = spawnTextEffect(71, n2, GameCore.centerX << 8, n4);
    break;
   }
   case 44: {
    GameCore.clearText();
    GameCore.appendString(4);
    n8 = spawnTextEffect(75, n2, n3, n4);
    break;
   }
   case 45: {
    GameCore.clearText();
    // Cases 45 to 47 print the number n5 using the bounce, shake and drop text styles.
    GameCore.appendNumber(n5);
    n8 = spawnTextEffect(70, n2, n3, n4);
    break;
   }
   case 46: {
    GameCore.clearText();
    GameCore.appendNumber(n5);
    n8 = spawnTextEffect(72, n2, n3, n4);
    break;
   }
   case 47: {
    GameCore.clearText();
    GameCore.appendNumber(n5);
    n8 = spawnTextEffect(77, n2, n3, n4);
    break;
   }
   case 48: {
    GameCore.clearText();
    GameCore.appendString(30);
    n8 = spawnTextEffect(76, n2, n3, n4);
    break;
   }
   case 49: {
    for (int i = 0; i < 3; ++i) {
     final int randomOffset3 = randomOffset(3072);
     final int n17 = -GameCore.randomBelow(3840);
     final int n18 = (i < 1) ? getPaletteColor(6, 0) : getPaletteColor(6, 1);
     final int n19 = (i < 1) ? getPaletteColor(6, 1) : getPaletteColor(6, 2);
     // Palette 6 sparks with a random upward velocity of up to 15 px per tick and stronger gravity
     // (512) than case 40.
     n8 = spawnParticle((i < 1) ? 15 : 16, n2, GameCore.randomBetween(6, 12), n3 + randomOffset3, n4 + n17, randomOffset3, n17, 0, 512, n18, n19);
    }
    break;
   }
   case 50:
   case 59: {
    break;
   }
   case 51: {
    // n5 acts here as a radius in pixels: the blob lands within ±n5 px of the point.
    final int randomOffset = randomOffset(n5 << 8);
    final int randomOffset2 = randomOffset(n5 << 8);
    final int n16 = getPaletteColor(6, 0);
    n8 = spawnParticle(19, 0, 4, n3 + randomOffset, n4 + randomOffset2, 0, 0, 0, 0, getPaletteColor(6, 1), n16);
    break;
   }
   case 52: {
    for (int j = 0; j < 4; ++j) {
     final int randomOffset4 = randomOffset(3840);
     final int randomOffset5 = randomOffset(3840);
     // Each blob starts at half its random offset. The full offset in whole pixels goes to arg1
     // and arg2, which type 24 render uses to stack its three circles.
     n8 = spawn(24, n2, 4, n3 + (randomOffset4 >> 1), n4 + (randomOffset5 >> 1), 0, 0, 0, 0);
     ParticleSystem.arg1[n8] = randomOffset4 >> 8;
     ParticleSystem.arg2[n8] = randomOffset5 >> 8;
    }
    for (int k = 0; k < 4; ++k) {
     final int randomOffset6 = randomOffset(3840);
     final int randomOffset7 = randomOffset(3840);
     n8 = spawnParticle(13, n2, GameCore.randomBetween(4, 8), n3 + randomOffset6, n4 + randomOffset7, randomOffset6, randomOffset7, 0, 0, 15574348, 3355443);
    }
    break;
   }
   case 53: {
    final short[] array = GameCore.frameTable[436];
    // The bar moves left by the frame's width in pixels each tick. life is 5 plus the ticks needed
    // to reach barHeight. For example, x = 100 px, barHeight 20 and width 8 give 5 + 80 / 8 = 15.
    n8 = spawn(91, n2, 5 + ((n3 >> 8) - GameCore.barHeight) / array[2], n3, n4, -array[2] << 8, 0, 0, 0);
    break;
   }
   case 54: {
    final short[] array2 = GameCore.frameTable[436];
    // Mirror of case 53: the bar moves right until it reaches screenWidth - barPad.
    n8 = spawn(92, n2, 5 + (GameCore.screenWidth - GameCore.barPad - (n3 >> 8)) / array2[2], n3, n4, array2[2] << 8, 0, 0, 0);
    break;
   }
   case 55: {
    for (int n34 = 0; n34 < 8; ++n34) {
     final int randomOffset13 = randomOffset(1792);
     // The vertical offset is always upward, between 7 and 14 px. Each pair spawns one type 25
     // blob and one type 15 spark along the same line.
     final int n36 = -(GameCore.randomBelow(1792) + 1792);
     final int n42 = 16777096;
     final int n43 = 15658564;
     spawnParticle(25, n2, GameCore.randomBetween(4, 10), n3 + 2 * randomOffset13, n4 + 2 * n36, randomOffset13, n36, -randomOffset13 >> 2, -64, n42, n43);
     n8 = spawnParticle(15, n2, GameCore.randomBetween(4, 10), n3 + 1 * randomOffset13, n4 + 1 * n36, 2 * randomOffset13, 2 * n36, -randomOffset13 >> 2, -64, n42, n43);
    }
    break;
   }
   case 56: {
    final int n14 = n3 + 256;
    final int n15 = n4 + 256;
    randomOffset(256);
    randomOffset(256);
    // The particle is spawned with life 0, so the next update releases it at once. n5 goes to arg1
    // as an offset into the frame table.
    n8 = spawnParticle(26, 0, 0, n14, n15, 0, 0, 0, 0, n5, 0);
    break;
   }
   case 57: {
    final int n47 = GameCore.instance.stateTicks;
    // n48 is the larger half of offsets[2]: for 7 it gives 7 - 3 = 4.
    final int n48 = Unit.offsets[2] - (Unit.offsets[2] >> 1);
    // Called every tick, this emits a flash every 10 state ticks and a twinkle every 2, placed on
    // a circle of radius n48 whose angle grows by 32 per tick.
    if (n47 % 10 == 0) {
     spawnParticle(21, 0, 4, n3, n4, 0, 0, 0, 0, 16777011, 16777088);
    }
    if (n47 % 2 == 0) {
     spawn(14, 0, 5, n3 + n48 * GameCore.sinFixed(n47 << 5), n4 + n48 * GameCore.cosFixed(n47 << 5), 0, 0, 0, 0);
    }
    break;
   }
   case 58: {
    n8 = spawnParticle(18, n2, 7, n3, n4, 2304, 2304, 0, 0, 16777011, 16777088);
    for (int n60 = 0; n60 < 4; ++n60) {
     final int randomOffset16 = randomOffset(2688);
     final int n61 = -GameCore.randomBelow(3072);
     n8 = spawnParticle(27, n2, GameCore.randomBetween(6, 12), n3 + randomOffset16, n4 + n61, randomOffset16, n61, 0, 128, getAccentColor(n5), 0);
     ParticleSystem.clock[n8] -= (short)(n60 >> 2);
    }
    break;
   }
   case 60: {
    for (int n52 = 0; n52 < 1; ++n52) {
     // The type 28 body sets a random life, position and size. Types 29 and 30 copy all of these,
     // so the three layers (groups 1, 0 and 3) grow and shrink together.
     n8 = spawnParticle(28, 1, GameCore.randomBetween(6, 12), n3 + randomOffset(4096), n4 + randomOffset(2560), 0, 0, 0, 0, GameCore.randomBetween(8, 10), GameCore
                        .randomBetween(16, 20));
     spawnParticle(29, 0, ParticleSystem.life[n8], ParticleSystem.x[n8], ParticleSystem.y[n8], 0, 0, 0, 0, ParticleSystem.arg1[n8], ParticleSystem.arg2[n8]);
     spawnParticle(30, 3, ParticleSystem.life[n8], ParticleSystem.x[n8], ParticleSystem.y[n8], 0, 0, 0, 0, ParticleSystem.arg1[n8], ParticleSystem.arg2[n8]);
    }
    // Every tenth update tick adds a type 31 particle with arg2 = 1. That value makes update skip
    // its floor bounce and keep it alive when it touches the player.
    if (ParticleSystem.tick % 10 == 0) {
     final int randomOffset19 = randomOffset(2560);
     final int randomOffset20 = randomOffset(2560);
     n8 = spawnParticle(31, 0, 8, n3 + 2 * randomOffset19, n4 + 2 * randomOffset20, randomOffset19, randomOffset20, -randomOffset19 >> 2, -randomOffset20 >> 2, GameCore.randomBetween(0, 3), 1);
    }
    if (GameCore.randomBelow(2) == 0) {
     final int randomOffset14 = randomOffset(1792);
     final int randomOffset15 = randomOffset(1792);
     final int n53 = n3 + 4 * randomOffset14;
     final int pos2 = n4 + 2 * randomOffset15;
     final int n54 = 2 * randomOffset14;
     final int n55 = 2 * randomOffset15;
     final int n56 = -randomOffset14 >> 2;
     final int n57 = -64;
     final int n58 = 15262169;
     final int n59 = 15461355;
     n8 = spawnParticle(15, 3, GameCore.randomBetween(4, 10), n53, pos2, n54, n55, n56, n57, n58, n59);
     break;
    }
    break;
   }
   case 61: {
    final int randomOffset17 = randomOffset(1536);
    final int randomOffset18 = randomOffset(1536);
    final int n64 = -GameCore.randomBetween(1024, 2048);
    final int n65 = -GameCore.randomBetween(1024, 2048);
    final int n66 = n10;
    final int n67 = n11;
    n8 = spawnParticle(16, n2, GameCore.randomBetween(6, 12), n3 + randomOffset17 + n64, n4 + randomOffset18 + 2 * n65, n64, n65, 0, 512, n66, n67);
    // A short type 12 streak is added only when the jittered x is divisible by 3, which spreads
    // these streaks unevenly over calls.
    if ((n3 + randomOffset17) % 3 == 0) {
     spawnParticle(12, n2, 6, n3 + randomOffset17, n4 + randomOffset18, randomOffset(1536), randomOffset(1536), 0, 128, n66, n67);
     break;
    }
    break;
   }
   default:
    // Falls back to one stationary particle of type n with life 10.
    n8 = spawn(n, n2, 10, n3, n4, 0, 0, 0, 0);
    break;
  }
  return n8;
 }

 /**
  * Advances every live slot by one tick. Delayed slots only count up. Expired slots, and slots
  * outside the margins (except group 3), are released. Any other slot gets acceleration added to
  * velocity before velocity is added to position, so a newly set acceleration moves it in the same
  * tick.
  */
 public static final void update() {
  for (int i = 0; i < 32; ++i) {
   if (ParticleSystem.type[i] != -1) {
    if (ParticleSystem.clock[i] < 0) {
     ++ParticleSystem.clock[i];
    } else if (ParticleSystem.clock[i] >= ParticleSystem.life[i]) {
     release(i);
    } else if ((ParticleSystem.x[i] >> 8 < -GameCore.centerX || ParticleSystem.x[i] >> 8 > GameCore.screenWidth + GameCore.centerX || ParticleSystem.y[i] >> 8 < -GameCore.centerY || ParticleSystem.y[i] >> 8 > GameCore.screenHeight + GameCore.screenHeight) && ParticleSystem.group[i] != 3) {
     release(i);
    } else {
     final int[] vx = ParticleSystem.vx;
     final int n = i;
     vx[n] += ParticleSystem.accelX[i];
     final int[] vy = ParticleSystem.vy;
     final int n2 = i;
     vy[n2] += ParticleSystem.accelY[i];
     final int[] x = ParticleSystem.x;
     final int n3 = i;
     x[n3] += ParticleSystem.vx[i];
     final int[] y = ParticleSystem.y;
     final int n4 = i;
     y[n4] += ParticleSystem.vy[i];
     if (ParticleSystem.type[i] >= 90) {
      switch (ParticleSystem.type[i]) {
       case 92: {
        if (ParticleSystem.x[i] >= GameCore.screenWidth - GameCore.barPad << 8) {
         ParticleSystem.vx[i] = 0;
         ParticleSystem.x[i] = GameCore.screenWidth - GameCore.barPad << 8;
         break;
        }
        // While still moving, the bar leaves a type 23 trail particle whose arg1 is this slot's
        // index. The trail then reads the bar's y and arg2 while it draws.
        spawnParticle(23, 0, 5, ParticleSystem.x[i], ParticleSystem.y[i], 0, 0, 0, 0, i, 0);
        break;
       }
       case 91: {
        // Once the bar reaches its stop it is pinned there with zero velocity and stops emitting
        // trails.
        if (ParticleSystem.x[i] <= GameCore.barHeight << 8) {
         ParticleSystem.vx[i] = 0;
         ParticleSystem.x[i] = GameCore.barHeight << 8;
         break;
        }
        spawnParticle(22, 0, 5, ParticleSystem.x[i], ParticleSystem.y[i], 0, 0, 0, 0, i, 0);
        break;
       }
       default:
        break;
      }
     }
     // only types 31, 32 and 33 reach the wrap-around check below
     wrap: {
      switch (ParticleSystem.type[i]) {
       case 14:
     {
        // The floor sits 10 to 14 px above GameCore.screenHeight depending on the slot index, so
        // landed particles don't line up on one row.
        if (ParticleSystem.y[i] >> 8 > GameCore.screenHeight - 10 - i % 5) {
         ParticleSystem.y[i] = GameCore.screenHeight - 10 - i % 5 << 8;
         ParticleSystem.vy[i] = -ParticleSystem.vy[i] >> 1;
        }
        break wrap;
       }
       case 31:
     {
        // With arg2 0 the particle bounces off the floor, and clock is reset to 0 so it never
        // expires while it keeps bouncing.
        if (ParticleSystem.arg2[i] == 0 && ParticleSystem.y[i] >> 8 > GameCore.screenHeight - 10 - i % 5) {
         ParticleSystem.clock[i] = 0;
         ParticleSystem.vy[i] *= -1;
        }
        // Overlap is tested with a 1×1 pixel box at the particle against the player's bounds. A
        // hit clears one flag bit and sets another on the player, and the particle is consumed
        // only when arg2 is 0.
        if (GameCore.rectOverlapsRect(LevelController.player.getBounds(), ParticleSystem.x[i] >> 8, ParticleSystem.y[i] >> 8, (ParticleSystem.x[i] >> 8) + 1, (ParticleSystem.y[i] >> 8) + 1)) {
         ((Entity) LevelController.player).flags &= 0xFFFFFFFFFF7FFFFFL;
         ((Entity) LevelController.player).flags |= 0x100L;
         if (ParticleSystem.arg2[i] == 0) {
          release(i);
         }
         break;
        }
        break;
       }
       case 32:
       case 33: {
        break;
       }
       default:
     {
        if (ParticleSystem.group[i] == 3) {
         break wrap;
        }
        if (ParticleSystem.y[i] >> 8 > GameCore.screenHeight - 10 - i % 5) {
         ParticleSystem.y[i] = GameCore.screenHeight - 10 - i % 5 << 8;
         ParticleSystem.vy[i] = 0;
         final int[] vx2 = ParticleSystem.vx;
         final int n5 = i;
         vx2[n5] >>= 1;
        }
        break wrap;
       }
      }
      // A particle past screenWidth + 20 px is moved back left of the screen, to -20 minus
      // randomBelow(20) px, at a random height below centerY, and its clock restarts.
      if (ParticleSystem.x[i] >> 8 > GameCore.screenWidth + 20) {
       ParticleSystem.x[i] = -20 - GameCore.randomBelow(20) << 8;
       ParticleSystem.y[i] = GameCore.randomBelow(GameCore.centerY) << 8;
       ParticleSystem.clock[i] = 0;
      }
     }
     ++ParticleSystem.clock[i];
    }
   }
  }
  // tick counts calls, not live particles, so it advances even when the pool is empty.
  ++ParticleSystem.tick;
 }

 /**
  * Draws the live, non-delayed particles of group n, restoring the full-screen clip after each
  * frame draw. Many cases also update velocity, acceleration or arg values here, so the number of
  * render calls per frame changes how particles move.
  */
 public static final void render(final Graphics graphics, final int n) {
  GameCore.clipToScreen(graphics);
  // The frame index for sprite cases; it carries over between slots within one call.
  int n2 = -1;
  for (int i = 0; i < 32; ++i) {
   if (ParticleSystem.type[i] != -1) {
    if (ParticleSystem.group[i] == n) {
     if (ParticleSystem.clock[i] >= 0) {
      int n3 = ParticleSystem.x[i] >> 8;
      int n4 = ParticleSystem.y[i] >> 8;
      int n5 = ParticleSystem.vx[i] >> 8;
      int n6 = ParticleSystem.vy[i] >> 8;
      int n7 = ParticleSystem.accelX[i] >> 8;
      int n8 = ParticleSystem.accelY[i] >> 8;
      switch (ParticleSystem.type[i]) {
      case 0:
       {
        // arg2 is the floor y in fixed point. On contact y snaps to it and vy flips to three
        // quarters of its size: 3072 becomes -2304.
        if (ParticleSystem.y[i] > ParticleSystem.arg2[i]) {
         ParticleSystem.y[i] = ParticleSystem.arg2[i];
         ParticleSystem.vy[i] = -(ParticleSystem.vy[i] * 3) >> 2;
        }
        final int n9 = ParticleSystem.y[i] >> 8;
        GameCore.fontId = 1;
        // During the first four ticks the colour is blended between two fixed colours.
        if (ParticleSystem.clock[i] < 4) {
         applyColor(graphics, 16737792, 16768256, ParticleSystem.clock[i], 4);
        }
        GameCore.drawFrame(graphics, (char)ParticleSystem.arg1[i], n3, n9);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 1:
       {
        if (ParticleSystem.x[i] > ParticleSystem.arg2[i] || ParticleSystem.x[i] < ParticleSystem.arg2[i]) {
         // Sets vx to 1.5 times the distance to the target x. This overshoots, each time by half
         // the previous gap. For example, a gap of 2560 gives vx 3840, then -1920, 960 and -480,
         // and the last falls inside ±512 and snaps to the target.
         ParticleSystem.vx[i] = ParticleSystem.arg2[i] - ParticleSystem.x[i] + (ParticleSystem.arg2[i] - ParticleSystem.x[i] >> 1);
        }
        if (ParticleSystem.vx[i] < 512 && ParticleSystem.vx[i] > -512) {
         ParticleSystem.vx[i] = 0;
         ParticleSystem.x[i] = ParticleSystem.arg2[i];
        }
        GameCore.fontId = 1;
        GameCore.drawFrame(graphics, (char)ParticleSystem.arg1[i], n3, n4);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 2:
       {
        // The shake amplitude in pixels is half of life minus clock, floored at 0. With life 16 it
        // jitters for 8 ticks with a shrinking spread, then gravity 512 is applied and the letter
        // falls.
        final int n10 = (ParticleSystem.life[i] >> 1) - ParticleSystem.clock[i] > 0 ? ((ParticleSystem.life[i] >> 1) - ParticleSystem.clock[i]) : 0;
        final int n11 = (n10 > 0) ? (GameCore.randomBelow(n10) - (n10 >> 1)) : 0;
        final int n12 = (n10 > 0) ? (GameCore.randomBelow(n10) - (n10 >> 1)) : 0;
        final int n13 = n3 + n11;
        final int n14 = n4 + n12;
        if (n10 == 0) {
         ParticleSystem.accelY[i] = 512;
        }
        GameCore.fontId = 1;
        GameCore.drawFrame(graphics, (char)ParticleSystem.arg1[i], n13, n14);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 3:
      case 4:
       {
        if (ParticleSystem.type[i] == 3) {
         // For the first half of its life the letter eases in once it is within 10 px of its
         // target, with vx set to half the gap. After that an acceleration of 8 px per tick²
         // pushes it away: leftward for type 3, rightward for type 4.
         if (ParticleSystem.clock[i] > ParticleSystem.life[i] >> 1) {
          ParticleSystem.accelX[i] = -2048;
         } else if (ParticleSystem.x[i] < ParticleSystem.arg2[i] + 2560) {
          ParticleSystem.vx[i] = ParticleSystem.arg2[i] - ParticleSystem.x[i] >> 1;
         }
        } else if (ParticleSystem.clock[i] > ParticleSystem.life[i] >> 1) {
         ParticleSystem.accelX[i] = 2048;
        } else if (ParticleSystem.x[i] > ParticleSystem.arg2[i] - 2560) {
         ParticleSystem.vx[i] = ParticleSystem.arg2[i] - ParticleSystem.x[i] >> 1;
        }
        GameCore.fontId = 1;
        GameCore.drawFrame(graphics, (char)ParticleSystem.arg1[i], n3, n4);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 5:
       {
        int n15 = 0;
        if (ParticleSystem.clock[i] <= 8) {
         // The swing angle starts at 450 and eases down: clock 4 gives 180 → 180·180 / 360 = 90 →
         // 180. From clock 9 on it stays at 90. arg2 is the swing radius in pixels.
         n15 = 360 - 360 * ParticleSystem.clock[i] / 8;
        }
        final int n16 = n15 * n15 / 360;
        n15 = n16 + 90;
        GameCore.fontId = 1;
        final int n17 = n3 + (-ParticleSystem.arg2[i] + (ParticleSystem.arg2[i] * GameCore.sinFixed(n15) >> 8));
        final int n18 = n4 + (ParticleSystem.arg2[i] * GameCore.cosFixed(n15) >> 8);
        GameCore.drawFrame(graphics, (char)ParticleSystem.arg1[i], n17, n18);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 6:
       {
        if (ParticleSystem.clock[i] < 0) {
         break;
        }
        // Only the drawn position changes. It is x plus the distance to the HUD divided by clock²
        // + 1, so at clock 0 the letter appears at the HUD, and at clock 3 it is a tenth of the
        // way from its own spot toward the HUD.
        final int n19 = (LevelController.hudX << 8) - ParticleSystem.x[i];
        final int n20 = (LevelController.hudY << 8) - ParticleSystem.y[i];
        final int n21 = n19 / (ParticleSystem.clock[i] * ParticleSystem.clock[i] + 1);
        final int n22 = n20 / (ParticleSystem.clock[i] * ParticleSystem.clock[i] + 1);
        final int n23 = ParticleSystem.x[i] + n21 >> 8;
        final int n24 = ParticleSystem.y[i] + n22 >> 8;
        GameCore.fontId = 1;
        GameCore.drawFrame(graphics, (char)ParticleSystem.arg1[i], n23, n24);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 12:
       {
        applyColor(graphics, ParticleSystem.arg1[i], ParticleSystem.arg2[i], ParticleSystem.clock[i], ParticleSystem.life[i]);
        // The streak points back along the velocity and shortens as the clock grows. The colour
        // blends from arg1 to arg2 over life.
        graphics.drawLine(n3, n4, n3 - n5 / (ParticleSystem.clock[i] + 1), n4 - n6 / (ParticleSystem.clock[i] + 1));
        break;
       }
      case 13:
       {
        // The line is drawn perpendicular to the velocity: (-vy, vx) in pixels.
        final int n25 = -n6;
        final int n26 = n5;
        applyColor(graphics, ParticleSystem.arg1[i], ParticleSystem.arg2[i], ParticleSystem.clock[i], ParticleSystem.life[i]);
        graphics.drawLine(n3, n4, n3 + n25, n4 + n26);
        // The four offset copies thicken the line, but not on the final render at clock == life.
        if (ParticleSystem.clock[i] < ParticleSystem.life[i]) {
         graphics.drawLine(n3 - 1, n4, n3 - 1 + n25, n4 + n26);
         graphics.drawLine(n3 + 1, n4, n3 + 1 + n25, n4 + n26);
         graphics.drawLine(n3, n4 - 1, n3 + n25, n4 - 1 + n26);
         graphics.drawLine(n3, n4 + 1, n3 + n25, n4 + 1 + n26);
        }
     {
         final int[] vx3 = ParticleSystem.vx;
         final int n27 = i;
         // Velocity and acceleration each lose an eighth per render, so vx 2048 becomes 1792.
         vx3[n27] -= ParticleSystem.vx[i] >> 3;
        }
     {
         final int[] vy2 = ParticleSystem.vy;
         final int n28 = i;
         vy2[n28] -= ParticleSystem.vy[i] >> 3;
        }
     {
         final int[] accelX = ParticleSystem.accelX;
         final int n29 = i;
         accelX[n29] -= ParticleSystem.accelX[i] >> 3;
        }
     {
         final int[] accelY = ParticleSystem.accelY;
         final int n30 = i;
         accelY[n30] -= ParticleSystem.accelY[i] >> 3;
        }
        break;
       }
      case 14:
       {
        // The clock is folded into a size that rises and then falls. With life 5, clocks 0 to 4
        // give 0, 1, 3, 2, 1.
        int clock = ParticleSystem.clock[i];
        if (ParticleSystem.clock[i] >= ParticleSystem.life[i] >> 1) {
         clock -= ParticleSystem.life[i];
        }
        if (clock < 0) {
         clock *= -1;
        }
        graphics.setColor(16119184);
        // Even slots draw a plus; odd slots draw a diagonal cross, or a 2 px square when the size
        // is 1.
        if (i % 2 == 0) {
         graphics.drawLine(n3, n4 - clock, n3, n4 + clock);
         graphics.drawLine(n3 - clock, n4, n3 + clock, n4);
         break;
        }
        if (clock == 1) {
         fillSquare(graphics, n3, n4, 2);
         break;
        }
        if (clock > 0) {
         --clock;
        }
        graphics.drawLine(n3 - clock, n4 - clock, n3 + clock, n4 + clock);
        graphics.drawLine(n3 - clock, n4 + clock, n3 + clock, n4 - clock);
        break;
       }
      case 21:
       {
        // The arm length is three times the ticks left: life 4 at clock 0 gives a 12 px vertical
        // and 6 px horizontal half-length. The doubled outer lines appear only while the length
        // exceeds 3.
        final int n31 = (ParticleSystem.life[i] - ParticleSystem.clock[i]) * 3;
        final int n32 = n31 >> 1;
        if (n31 > 3) {
         applyColor(graphics, ParticleSystem.arg1[i], ParticleSystem.arg2[i], 1, 3);
         graphics.drawLine(n3 - 1, n4 - (n31 >> 1), n3 - 1, n4 + (n31 >> 1));
         graphics.drawLine(n3 + 1, n4 - (n31 >> 1), n3 + 1, n4 + (n31 >> 1));
         graphics.drawLine(n3 - (n32 >> 1), n4 - 1, n3 + (n32 >> 1), n4 - 1);
         graphics.drawLine(n3 - (n32 >> 1), n4 + 1, n3 + (n32 >> 1), n4 + 1);
        }
        applyColor(graphics, ParticleSystem.arg1[i], ParticleSystem.arg2[i], 2, 3);
        graphics.drawLine(n3, n4 - n31, n3, n4 + n31);
        graphics.drawLine(n3 - n32, n4, n3 + n32, n4);
        break;
       }
      case 15:
      case 16:
       {
        if (ParticleSystem.type[i] == 15) {
         // Type 15 ignores its real velocity for drawing. It draws a segment of length min(8,
         // ticks left) rotating 30° per tick, whose direction is set by the sign of vx, and the
         // slot index shifts its phase.
         final int n33 = (n5 > 0) ? 30 : -30;
         final int n34 = (ParticleSystem.life[i] - ParticleSystem.clock[i] > 8) ? 8 : (ParticleSystem.life[i] - ParticleSystem.clock[i]);
         n5 = n34 * GameCore.sinFixed((ParticleSystem.clock[i] + i) * n33) >> 8;
         n6 = n34 * GameCore.cosFixed((ParticleSystem.clock[i] + i) * n33) >> 8;
         n7 = n34 * GameCore.sinFixed((ParticleSystem.clock[i] + i + 1) * n33) >> 8;
         n8 = n34 * GameCore.cosFixed((ParticleSystem.clock[i] + i + 1) * n33) >> 8;
        }
        graphics.setColor(ParticleSystem.arg1[i]);
        graphics.drawLine(n3, n4, n3 - n5, n4 - n6);
        // Type 16 skips the thickening on its last two renders; type 15 always draws it.
        if (ParticleSystem.clock[i] < ParticleSystem.life[i] - 1 || ParticleSystem.type[i] == 15) {
         graphics.setColor(ParticleSystem.arg2[i]);
         graphics.drawLine(n3, n4 - 1, n3 - n5, n4 - n6);
         graphics.setColor(ParticleSystem.arg1[i]);
         graphics.drawLine(n3 + 1, n4, n3 - n5, n4 - n6);
         graphics.drawLine(n3 - 1, n4, n3 - n5, n4 - n6);
         graphics.drawLine(n3, n4 + 1, n3 - n5, n4 - n6);
         final int n35 = n3 - n5;
         final int n36 = n4 - n6;
         graphics.drawLine(n35, n36, n35 - (n5 - n7), n36 - (n6 - n8));
        }
     {
         final int[] vx4 = ParticleSystem.vx;
         final int n37 = i;
         vx4[n37] -= ParticleSystem.vx[i] >> 3;
        }
     {
         final int[] vy3 = ParticleSystem.vy;
         final int n38 = i;
         vy3[n38] -= ParticleSystem.vy[i] >> 3;
        }
     {
         final int[] accelX2 = ParticleSystem.accelX;
         final int n39 = i;
         accelX2[n39] -= ParticleSystem.accelX[i] >> 3;
        }
     {
         final int[] accelY2 = ParticleSystem.accelY;
         final int n40 = i;
         accelY2[n40] -= ParticleSystem.accelY[i] >> 3;
        }
        break;
       }
      case 19:
       {
        int n41;
        // The radius is half the ticks left plus 2, capped at 4. A one-pixel highlight sits 2 px
        // up and left of the centre.
        if ((n41 = (ParticleSystem.life[i] - ParticleSystem.clock[i] >> 1) + 2) > 4) {
         n41 = 4;
        }
        graphics.setColor(ParticleSystem.arg2[i]);
        fillCircle(graphics, n3, n4, n41);
        final int n42 = n3 - 1;
        final int n43 = n4 - 1;
        final int n44 = n42 - 1;
        final int n45 = n43 - 1;
        graphics.setColor(16777215);
        graphics.drawLine(n44, n45, n44, n45);
        break;
       }
      case 24:
       {
        // Three stacked circles share a radius of 2·(ticks left) + 3. Each is shifted by a third
        // of the arg offsets, and those offsets shrink by a quarter per render, drawing the layers
        // together: 12, 9, 7, 6.
        final int n46 = 2 * (ParticleSystem.life[i] - ParticleSystem.clock[i]) + 3;
        graphics.setColor(14902322);
        fillCircle(graphics, n3, n4, n46);
        final int n47 = n3 - ParticleSystem.arg1[i] / 3;
        final int n48 = n4 - ParticleSystem.arg2[i] / 3;
        graphics.setColor(15574348);
        fillCircle(graphics, n47, n48, n46);
        final int n49 = n47 - ParticleSystem.arg1[i] / 3;
        final int n50 = n48 - ParticleSystem.arg2[i] / 3;
        graphics.setColor(16445379);
        fillCircle(graphics, n49, n50, n46);
     {
         final int[] arg1 = ParticleSystem.arg1;
         final int n51 = i;
         arg1[n51] -= ParticleSystem.arg1[i] >> 2;
        }
     {
         final int[] arg2 = ParticleSystem.arg2;
         final int n52 = i;
         arg2[n52] -= ParticleSystem.arg2[i] >> 2;
        }
        break;
       }
      case 25:
       {
        int n53;
        if ((n53 = (ParticleSystem.life[i] - ParticleSystem.clock[i] >> 1) + 1) > 3) {
         n53 = 3;
        }
        int arg3 = ParticleSystem.arg1[i];
        // A negative colour, as palette 5 gives, is replaced by a random palette colour. The loop
        // retries because palette 5 itself can be drawn again.
        while (arg3 < 0) {
         arg3 = getPaletteColor(GameCore.randomBelow(9), 1);
        }
        graphics.setColor(arg3);
        fillCircle(graphics, n3, n4, n53);
        --n53;
        --n3;
        --n4;
        int arg4 = ParticleSystem.arg2[i];
        while (arg4 < 0) {
         arg4 = getPaletteColor(GameCore.randomBelow(9), 2);
        }
        graphics.setColor(arg4);
        fillCircle(graphics, n3, n4, n53);
        break;
       }
      case 22:
      case 23:
       {
        // The final render at clock == life picks an end frame. Before that the frame alternates
        // each tick.
        if (ParticleSystem.clock[i] >= ParticleSystem.life[i]) {
         n2 = ((ParticleSystem.type[i] == 22) ? 432 : (428 + i % 2));
        } else {
         n2 = 436 + ParticleSystem.clock[i] % 2;
        }
        // y follows the parent bar slot stored in arg1, plus that bar's scroll offset in arg2.
        final int n54 = (ParticleSystem.y[ParticleSystem.arg1[i]] >> 8) + ParticleSystem.arg2[ParticleSystem.arg1[i]];
        GameCore.drawFrame(graphics, n2, n3 - (GameCore.frameTable[n2][2] >> 1), n54 - (GameCore.frameTable[n2][3] >> 1));
        GameCore.clipToScreen(graphics);
        break;
       }
      case 26:
       {
        final int n55 = 443 + ParticleSystem.arg1[i];
        final int n56 = n3 - (GameCore.frameTable[n55][2] >> 1);
        final int n57 = n4 - (GameCore.frameTable[n55][3] >> 1);
        // The sprite is skipped when its top lies more than half a cell above the screen.
        if (n57 > -(LevelController.cellHeight >> 1)) {
         GameCore.drawFrame(graphics, n55, n56, n57);
         GameCore.clipToScreen(graphics);
        }
        break;
       }
      case 27:
       {
        // Size is 3 plus half the ticks left. One draw in three, on average, uses white instead of
        // arg1.
        final int n58 = 3 + (ParticleSystem.life[i] - ParticleSystem.clock[i] >> 1);
        graphics.setColor(ParticleSystem.arg1[i]);
        if (GameCore.randomBelow(3) == 0) {
         graphics.setColor(16777215);
        }
        drawShatter(graphics, n3, n4, n58);
        break;
       }
      case 34:
       {
        final int n59 = n3 - 3;
        final int n60 = n4 - 3;
        graphics.setColor(12470338);
        graphics.fillArc(n59 - 6, n60 - 6, 12, 11, 0, 360);
        graphics.setColor(15423062);
        graphics.fillArc(n59 - 5, n60 - 5, 10, 9, 0, 360);
        graphics.setColor(16026250);
        graphics.drawLine(n59 - 1, n60 - 5 + 1, n59 - 2, n60 - 5 + 1 + 1);
        break;
       }
      case 91:
       {
        n2 = 434 + ParticleSystem.clock[i] % 2;
        int n61 = n3 - (GameCore.frameTable[434][2] >> 1) - (GameCore.frameTable[n2][2] >> 1);
        final int n62 = n4 - (GameCore.frameTable[n2][3] >> 1);
        // After the first tick the vertical offset arg2 only ever rises to follow
        // LevelController.scrollPos.
        if (ParticleSystem.clock[i] > 0 && ParticleSystem.arg2[i] < LevelController.scrollPos) {
         ParticleSystem.arg2[i] = LevelController.scrollPos;
        }
        GameCore.drawFrame(graphics, n2, n61, n62 + ParticleSystem.arg2[i]);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 92:
       {
        n2 = 430 + ParticleSystem.clock[i] % 2;
        int n63 = n3 + (GameCore.frameTable[430][2] >> 1) - (GameCore.frameTable[n2][2] >> 1);
        final int n64 = n4 - (GameCore.frameTable[n2][3] >> 1);
        if (ParticleSystem.clock[i] > 0 && ParticleSystem.arg2[i] < LevelController.scrollPos) {
         ParticleSystem.arg2[i] = LevelController.scrollPos;
        }
        GameCore.drawFrame(graphics, n2, n63, n64 + ParticleSystem.arg2[i]);
        GameCore.clipToScreen(graphics);
        break;
       }
      case 28:
      case 29:
      case 30:
       {
        // The shift applies to the sum, so both arg1 and arg2 × sine are divided by 256. The
        // radius follows a half sine over life. The radius and offsets are computed for all three
        // types, but each type fills only its own layer.
        final int n65 = ParticleSystem.arg1[i] + ParticleSystem.arg2[i] * GameCore.sinFixed(ParticleSystem.clock[i] * 180 / ParticleSystem.life[i]) >> 8;
        graphics.setColor(13553358);
        if (ParticleSystem.type[i] == 28) {
         fillCircle(graphics, n3, n4, n65);
        }
        final int n66 = n65 - n65 / 8;
        final int n67 = n3 + (GameCore.randomBelow(1 + (n66 >> 3)) - (n66 >> 4));
        final int n68 = n4 - GameCore.randomBelow(1 + (n66 >> 3));
        graphics.setColor(15262169);
        if (ParticleSystem.type[i] == 29) {
         fillCircle(graphics, n67, n68, n66);
        }
        final int n69 = n66 - (n66 >> 2);
        final int n70 = n67 + (GameCore.randomBelow(1 + (n69 >> 2)) - (n69 >> 3));
        final int n71 = n68 - GameCore.randomBelow(1 + (n69 >> 1));
        graphics.setColor(15461355);
        if (ParticleSystem.type[i] == 30) {
         fillCircle(graphics, n70, n71, n69);
         break;
        }
        break;
       }
      case 31:
       {
        // The frame is chosen by arg1 and animated by tick. Any other arg1 leaves n2 at its
        // previous value.
        if (ParticleSystem.arg1[i] == 0) {
         n2 = 262 + tick % 14;
        } else if (ParticleSystem.arg1[i] == 1) {
         n2 = 292 - tick % 3;
        } else if (ParticleSystem.arg1[i] == 7) {
         n2 = 372 - tick % 3;
        } else if (ParticleSystem.arg1[i] == 2) {
         n2 = 308 + tick % 3;
        } else if (ParticleSystem.arg1[i] == 8) {
         n2 = 388 + tick % 3;
        }
        GameCore.drawFrame(graphics, n2, n3 - (GameCore.frameTable[n2][2] >> 1), n4 - (GameCore.frameTable[n2][3] >> 1));
        GameCore.clipToScreen(graphics);
        break;
       }
      case 32:
      case 33:
       {
        if (ParticleSystem.type[i] == 33) {
         n2 = 237;
        }
        if (ParticleSystem.type[i] == 32) {
         n2 = 238;
        }
        GameCore.drawFrame(graphics, n2, n3 - (GameCore.frameTable[n2][2] >> 1), n4 - (GameCore.frameTable[n2][3] >> 1));
        GameCore.clipToScreen(graphics);
        break;
       }
      default:
       break;
      }
     }
    }
   }
  }
 }

 /**
  * Fills an n3×n3 square centred on (n, n2) using n3 horizontal lines.
  */
 public static final void fillSquare(final Graphics graphics, final int n, final int n2, final int n3) {
  final int n4 = n - (n3 >> 1);
  final int n5 = n2 - (n3 >> 1);
  for (int i = 0; i < n3; ++i) {
   graphics.drawLine(n4, n5 + i, n4 + n3 - 1, n5 + i);
  }
 }

 /**
  * fillArc takes the bounding box, so the box is offset by the radius and is twice the radius in
  * size.
  */
 public static final void fillCircle(final Graphics graphics, final int n, final int n2, final int n3) {
  graphics.fillArc(n - n3, n2 - n3, n3 * 2, n3 * 2, 0, 360);
 }

 /**
  * Picks a random vector within ±n3, centres it on the point, and draws up to n3 parallel copies.
  * An even x component stacks the copies vertically and an odd one stacks them horizontally.
  */
 public static final void drawShatter(final Graphics graphics, int n, int n2, final int n3) {
  final int n4 = GameCore.randomBelow(n3 * 2) - n3;
  final int n5 = GameCore.randomBelow(n3 * 2) - n3;
  n -= n4 >> 1;
  n2 -= n5 >> 1;
  final int randomBelow = GameCore.randomBelow(n3);
  if (n4 % 2 == 0) {
   for (int i = n2; i < n2 + randomBelow; ++i) {
    graphics.drawLine(n, i, n + n4, i + n5);
   }
  } else {
   for (int j = n; j < n + randomBelow; ++j) {
    graphics.drawLine(j, n2, j + n4, n2 + n5);
   }
  }
 }

 /**
  * Returns shade n2 (0, 1, or anything else) of palette n as packed 0xRRGGBB. Palette 5 returns -1
  * and unknown palettes return 0.
  */
 public static final int getPaletteColor(final int n, final int n2) {
  switch (n) {
   case 5: {
    return -1;
   }
   case 7: {
    if (n2 == 0) {
     return 11820321;
    }
    if (n2 == 1) {
     return 15827520;
    }
    return 16777215;
   }
   case 0: {
    if (n2 == 0) {
     return 3571395;
    }
    if (n2 == 1) {
     return 5551615;
    }
    return 16777215;
   }
   case 1: {
    if (n2 == 0) {
     return 7253779;
    }
    if (n2 == 1) {
     return 11923976;
    }
    return 16777215;
   }
   case 8: {
    if (n2 == 0) {
     return 8802735;
    }
    if (n2 == 1) {
     return 12811987;
    }
    return 16777215;
   }
   case 6: {
    if (n2 == 0) {
     return 1876770;
    }
    if (n2 == 1) {
     return 3129909;
    }
    return 5239365;
   }
   case 3: {
    if (n2 == 0) {
     return 9993545;
    }
    if (n2 == 1) {
     return 14791793;
    }
    return 16769960;
   }
   case 2: {
    if (n2 == 0) {
     return 14500971;
    }
    if (n2 == 1) {
     return 16741271;
    }
    return 16777215;
   }
   default: {
    return 0;
   }
  }
 }

 /**
  * Returns one packed colour per accent index, with a default for any other index.
  */
 public static final int getAccentColor(final int n) {
  switch (n) {
   case 3: {
    return 15893186;
   }
   case 5: {
    return 10250168;
   }
   case 6: {
    return 16777057;
   }
   case 10: {
    return 7202047;
   }
   case 7: {
    return 14935013;
   }
   case 11: {
    return 16382291;
   }
   case 9: {
    return 16732880;
   }
   case 4: {
    return 7985397;
   }
   case 8: {
    return 16769096;
   }
   default: {
    return 16776960;
   }
  }
 }

 /**
  * Blends packed colour n toward n2 at step n3 of n4 and sets it on the graphics. Equal colours
  * skip the blend.
  */
 public static final int applyColor(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
  if (n == n2) {
   graphics.setColor(n);
   return n;
  }
  return lerpColor(graphics, n >> 16 & 0xFF, n >> 8 & 0xFF, n >> 0 & 0xFF, n2 >> 16 & 0xFF, n2 >> 8 & 0xFF, n2 >> 0 & 0xFF, n3, n4);
 }

 /**
  * Each channel moves by a truncated per-step delta. For example, red going from 0 to 255 in 4
  * steps moves 63 per step, giving 126 at step 2 and 252 at step 4, so the target may never be
  * reached exactly.
  */
 public static final int lerpColor(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
  final int n9 = (n4 - n) / n8;
  final int n10 = (n5 - n2) / n8;
  final int n11 = (n6 - n3) / n8;
  graphics.setColor(n + n9 * n7, n2 + n10 * n7, n3 + n11 * n7);
  return (n + n9 * n7 << 16) + (n2 + n10 * n7 << 8) + (n3 + n11 * n7 << 0);
 }

 /**
  * Draws from randomBelow(2n) and subtracts n, centring the spread on zero.
  */
 public static final int randomOffset(final int n) {
  return GameCore.randomBelow(n * 2) - n;
 }
}
