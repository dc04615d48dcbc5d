/*
 * Renders text from bitmap font strips. Each font index owns one image that holds capitals, then
 * lowercase letters, then the extra characters named in its glyph string, with accent marks at the
 * right end. changeLanguage sets the resource path and the code-point ranges of the alphabet.
 * loadFont reads the images and per-font metrics and derives fixed widths from those ranges, so a
 * language change must come before loading its font. drawChars maps each character to a slot,
 * finds the slot's x offset from a fixed width or a width table, and copies that region onto the
 * static graphics target, optionally with a wave, jitter or accent overlay; the width methods
 * repeat that mapping to measure text for alignment.
 */
package app.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GlyphFont {

  /**
   * Drawing target for drawChars; nothing here assigns it, so the caller must set it before
   * drawing text.
   */
  public static Graphics graphics;
  public static int glyphCount = 0;
  /**
   * Vertical pixel offsets that effects 1 and 2 cycle through per character, indexed by (waveIndex
   * + character index) modulo 6.
   */
  public static final byte[] waveOffsets = { 0, 1, 2, 1, 0, -1 };

  /**
   * Phase of the wave; only effect 1 advances it, once per drawChars call, so repeated draws make
   * the wave move.
   */
  public static int waveIndex = 0;

  public static Image[] glyphImages;

  /**
   * loadFrames stores a run length at each index it fills; loadFont steps by this value, so it
   * must be at least one where a run starts.
   */
  public static byte[] glyphSteps;

  /**
   * Inclusive code-point bounds of the current capital and lowercase alphabets, reset by
   * changeLanguage.
   */
  private static int upperStart = 65;
  private static int upperEnd = 90;
  private static int lowerStart = 97;
  private static int lowerEnd = 122;
  /**
   * Each count is the span minus one, so the 26 Latin capitals give 25, and lowercase slots start
   * at upperCount + 1, here 26.
   */
  private static int upperCount = GlyphFont.upperEnd - GlyphFont.upperStart;
  private static int lowerCount = GlyphFont.lowerEnd - GlyphFont.lowerStart;
  /**
   * Latin gives 25 + 25 = 50, so extra glyphs start at slot alphabetSize + 2 = 52 in mixed-case
   * fonts.
   */
  private static int alphabetSize = GlyphFont.upperCount + GlyphFont.lowerCount;
  /**
   * Parallel to specialCharsReplacement and specialFlags: a character found at position k is drawn
   * as the replacement at k, with accent flag k.
   */
  private static String specialChars;
  private static String specialCharsReplacement;
  private static byte[] specialFlags;
  private static String[] glyphNames;
  /**
   * Fixed slot width per font, or -1 when glyphWidthTable gives a width for each slot.
   */
  private static byte[] glyphWidth;
  /**
   * Used for vertical alignment and returned by getLineHeight.
   */
  private static byte[] glyphLineHeight;
  private static byte[] glyphHeight;
  /**
   * Added to the accent's x; glyphBaseline and glyphRightBearing give the accent's bottom y for
   * lowercase and capital glyphs respectively.
   */
  private static byte[] glyphLeftBearing;
  private static byte[] glyphRightBearing;
  private static byte[] glyphBaseline;
  private static byte[][] glyphWidthTable;
  /**
   * True for capital-only fonts: letters fold to capitals, and extra glyphs follow the capitals
   * directly.
   */
  private static boolean[] glyphAltCase;
  private static boolean[] glyphCompact;
  /**
   * In width-table fonts, the space advance and the starting cell width.
   */
  private static byte[] glyphDefaultWidth;
  public static byte[] letterSpacing;
  public static String currentFontPath;

  /**
   * Returns true when the resource path differs from the last one and releases the old strip
   * images so the new font can be loaded; the ranges are updated in every case.
   */
  public static final boolean changeLanguage() {
    String lang = GameCore.langCodes[GameCore.langIndex].toLowerCase();
    String fontPath;

    if (lang.equals("el")) {
      fontPath = "/font__el";
      upperStart = 913;
      upperEnd = 937;
      lowerStart = 945;
      lowerEnd = 969;
    } else if (lang.equals("ru")) {
      fontPath = "/font__ru";
      upperStart = 1040;
      upperEnd = 1071;
      lowerStart = 1072;
      lowerEnd = 1103;
    } else {
      fontPath = "/font";
      upperStart = 65;
      upperEnd = 90;
      lowerStart = 97;
      lowerEnd = 122;
    }

    // Russian gives 31 + 31 = 62.
    upperCount = upperEnd - upperStart;
    lowerCount = lowerEnd - lowerStart;
    GlyphFont.alphabetSize = upperCount + lowerCount;
    boolean changed = !fontPath.equals(currentFontPath);

    // Only the references are cleared; the array keeps its length until loadFont replaces it.
    if (changed && glyphImages != null && glyphImages.length > 0) {
      for (int i = glyphImages.length - 1; i > -1; i--) {
        glyphImages[i] = null;
      }
    }

    currentFontPath = fontPath;
    return changed;
  }

  /**
   * Reads, in order: the glyph count, the strip images, the special-character mapping, then a name
   * string and tagged attributes for each font.
   */
  public static final void loadFont(final DataInputStream in)
      throws IOException {
    GlyphFont.glyphCount = in.readShort();

    GlyphFont.glyphImages = new Image[glyphCount];
    GlyphFont.glyphSteps = new byte[GlyphFont.glyphCount];

    // Each loadFrames call fills a run starting at i and records its length in glyphSteps[i]; a
    // step of zero would make the loop never end.
    for (int i = 0; i < GlyphFont.glyphCount; i += GlyphFont.glyphSteps[i]) {
      GMIDlet.loadFrames(in, GlyphFont.glyphImages, GlyphFont.glyphSteps, i, -1);
    }

    GlyphFont.specialChars = in.readUTF();

    GlyphFont.specialCharsReplacement = in.readUTF();

    // One flag byte per special character; with a length of zero, readFully is skipped.
    GlyphFont.specialFlags = new byte[in.readShort()];

    if (GlyphFont.specialFlags.length > 0) {
      in.readFully(GlyphFont.specialFlags, 0, GlyphFont.specialFlags.length);
    }

    // The value is read and discarded to stay aligned with the stream layout.
    in.readShort();

    GlyphFont.glyphNames = new String[glyphCount];
    GlyphFont.glyphLineHeight = new byte[glyphCount];
    GlyphFont.glyphWidth = new byte[glyphCount];
    GlyphFont.glyphHeight = new byte[glyphCount];
    GlyphFont.glyphLeftBearing = new byte[glyphCount];
    GlyphFont.glyphRightBearing = new byte[glyphCount];
    GlyphFont.glyphBaseline = new byte[glyphCount];
    GlyphFont.glyphAltCase = new boolean[glyphCount];
    GlyphFont.glyphCompact = new boolean[glyphCount];
    GlyphFont.glyphWidthTable = new byte[glyphCount][];
    GlyphFont.letterSpacing = new byte[glyphCount];
    GlyphFont.glyphDefaultWidth = new byte[glyphCount];

    in.readShort();

    for (int i = 0; i < GlyphFont.glyphCount; i++) {
      // Run length at this index, used below to copy this font's metrics to the rest of the run.
      int overflow = GlyphFont.glyphSteps[i];

      GlyphFont.glyphNames[i] = in.readUTF();

      final int l_strlen = GlyphFont.glyphNames[i].length();

      GlyphFont.glyphHeight[i] = GlyphFont.glyphLineHeight[i] = (byte) GlyphFont.glyphImages[i]
          .getHeight();

      // Adds a quarter of the height, so 12 becomes 15; attribute 4 can replace this below.
      GlyphFont.glyphLineHeight[i] += (byte) (GlyphFont.glyphLineHeight[i] >> 2);
      GlyphFont.glyphAltCase[i] = false;
      GlyphFont.glyphWidthTable[i] = null;
      GlyphFont.letterSpacing[i] = 0;

      // Number of tagged attributes; each is a tag byte followed by its value.
      int g_specificAttribsLeft = in.readShort();

      while (--g_specificAttribsLeft >= 0) {
        switch (in.readByte()) {
          case 0: {
            GlyphFont.glyphAltCase[i] = in.readBoolean();

            break;
          }

          case 1: {
            GlyphFont.glyphWidthTable[i] = new byte[in.readShort()];

            if (GlyphFont.glyphWidthTable[i].length > 0) {
              in.readFully(GlyphFont.glyphWidthTable[i]);
            }

            break;
          }

          case 2: {
            GlyphFont.letterSpacing[i] = in.readByte();

            break;
          }

          case 3: {
            GlyphFont.glyphBaseline[i] = in.readByte();

            break;
          }

          case 4: {
            GlyphFont.glyphLineHeight[i] = in.readByte();

            break;
          }

          case 5: {
            GlyphFont.glyphLeftBearing[i] = in.readByte();

            break;
          }

          case 6: {
            GlyphFont.glyphRightBearing[i] = in.readByte();

            break;
          }

          case 7: {
            GlyphFont.glyphCompact[i] = in.readByte() != 0;

            break;
          }

          case 8: {
            GlyphFont.glyphDefaultWidth[i] = in.readByte();

            break;
          }
        }
      }

      // A width table switches the font to variable widths, marked by -1; if no positive default
      // width was given, the first slot's width is used.
      if (GlyphFont.glyphWidthTable[i] != null) {
        GlyphFont.glyphWidth[i] = -1;

        if (GlyphFont.glyphDefaultWidth[i] <= 0) {
          GlyphFont.glyphDefaultWidth[i] = GlyphFont.glyphWidthTable[i][0];
        }
      } else if (GlyphFont.glyphAltCase[i]) {
        // Capital-only strips hold capitals and then extras, so the width is divided by upperCount
        // plus the name length, e.g. 400 / (25 + 15) = 10.
        GlyphFont.glyphWidth[i] = (byte) (GlyphFont.glyphImages[i]
            .getWidth() / (alphabetSize - lowerCount + l_strlen));
      } else {
        // e.g. a 520-pixel strip with 15 extras gives 520 / (50 + 15) = 8.
        GlyphFont.glyphWidth[i] = (byte) (GlyphFont.glyphImages[i].getWidth()
            / (alphabetSize + l_strlen));
      }

      // Copies every metric of the run's first font to the rest of the run and moves i along with
      // it, so the outer loop resumes after the run; each index keeps its own image.
      for (; overflow > 1; i++) {
        GlyphFont.glyphNames[i + 1] = GlyphFont.glyphNames[i];

        int l_strlen2 = GlyphFont.glyphNames[i + 1].length();

        GlyphFont.glyphLineHeight[i + 1] = GlyphFont.glyphLineHeight[i];
        GlyphFont.glyphWidth[i + 1] = GlyphFont.glyphWidth[i];
        GlyphFont.glyphHeight[i + 1] = GlyphFont.glyphHeight[i];
        GlyphFont.glyphAltCase[i + 1] = GlyphFont.glyphAltCase[i];
        GlyphFont.glyphWidthTable[i + 1] = GlyphFont.glyphWidthTable[i];
        GlyphFont.letterSpacing[i + 1] = GlyphFont.letterSpacing[i];
        GlyphFont.glyphDefaultWidth[i + 1] = GlyphFont.glyphDefaultWidth[i];
        GlyphFont.glyphLeftBearing[i + 1] = GlyphFont.glyphLeftBearing[i];
        GlyphFont.glyphRightBearing[i + 1] = GlyphFont.glyphRightBearing[i];
        GlyphFont.glyphBaseline[i + 1] = GlyphFont.glyphBaseline[i];
        GlyphFont.glyphCompact[i + 1] = GlyphFont.glyphCompact[i];

        overflow -= 1;
      }
    }
  }

  /**
   * Draws pStringLength characters from pStringOffset, with the anchor moved by pAlignment.
   */
  public static final void drawChars(final int iFontIdx,
      final char[] pString, int pStringOffset, final int pStringLength, int pX,
      int pY, final int pEffect, final int pAlignment) {
    final Image l_glyphImg = GlyphFont.glyphImages[iFontIdx];
    final byte l_glfLB = GlyphFont.glyphLeftBearing[iFontIdx];
    final byte l_glfRB = GlyphFont.glyphRightBearing[iFontIdx];
    final byte l_glfBA = GlyphFont.glyphBaseline[iFontIdx];
    final boolean l_glfAC = GlyphFont.glyphAltCase[iFontIdx];

    // TEXT ALIGNMENT
    {
      // Alignment is measured with charsWidth before drawing, so a 40-pixel string centred at x =
      // 100 starts at 80.
      if ((pAlignment & Graphics.RIGHT) != 0) {
        pX -= GlyphFont.charsWidth(iFontIdx, pString, pStringOffset, pStringLength);
      } else if ((pAlignment & Graphics.HCENTER) != 0) {
        pX -= GlyphFont.charsWidth(iFontIdx, pString, pStringOffset, pStringLength) >> 1;
      }

      if ((pAlignment & Graphics.BOTTOM) != 0) {
        pY -= GlyphFont.glyphLineHeight[iFontIdx];
      } else if ((pAlignment & Graphics.VCENTER) != 0) {
        pY -= GlyphFont.glyphLineHeight[iFontIdx] >> 1;
      }
    }

    int l_next = 0;
    byte l_glfCW = 0;
    byte g_glfCH = 0;
    byte g_spacing = 0;

    // In width-table fonts, each glyph replaces l_glfCW with its own width further down, while
    // l_spaceW keeps the default width.
    l_glfCW = (byte) (GlyphFont.glyphWidth[iFontIdx] != -1
        ? GlyphFont.glyphWidth[iFontIdx]
        : GlyphFont.glyphDefaultWidth[iFontIdx]);
    final byte l_spaceW = l_glfCW;
    g_glfCH = GlyphFont.glyphHeight[iFontIdx];
    g_spacing = GlyphFont.letterSpacing[iFontIdx];

    // Zero for fixed-width fonts, where the table is never read.
    final int m_widthTableLen = GlyphFont.glyphWidth[iFontIdx] != -1 ? 0
        : GlyphFont.glyphWidthTable[iFontIdx].length;
    // Slot of the first extra glyph: after both cases, or right after the capitals in capital-only
    // fonts.
    int l_secondPart =
        GlyphFont.alphabetSize + 2;

    if (l_glfAC) {
      l_secondPart = GlyphFont.lowerCount + 1;
    }

    final int l_strToParse = pStringOffset + pStringLength;

    for (int l_charIndex = pStringOffset; l_charIndex < l_strToParse; l_charIndex++) {
      char l_curChar = pString[l_charIndex];

      // Capital-only fonts fold letters of the current alphabet to capitals, and ASCII a–z as well
      // when a non-Latin alphabet is active: 'a' (97) plus 913 − 945 becomes 'A' (65).
      if (l_glfAC && ((l_curChar >= GlyphFont.upperStart
          && l_curChar <= GlyphFont.upperEnd)
          || (l_curChar >= GlyphFont.lowerStart
              && l_curChar <= GlyphFont.lowerEnd)
          || (GlyphFont.lowerStart != 97 && l_curChar >= 'a'
              && l_curChar <= 'z'))) {
        l_curChar = GlyphFont.toUpperGlyph(l_curChar);
      }

      boolean l_altPos = false;
      byte l_specialChar = 0;

      boolean l_isUpper = l_curChar >= GlyphFont.upperStart
          && l_curChar <= GlyphFont.upperEnd;
      boolean l_isLower = false;

      if (!l_isUpper && !l_glfAC) {
        l_isLower = l_curChar >= GlyphFont.lowerStart
            && l_curChar <= GlyphFont.lowerEnd;
      }

      // Characters outside both ranges are looked up as special characters, swapped for their
      // replacement and accent flag, then classified again.
      if (l_isUpper == false && l_isLower == false) {

        final int l_specCharLen = GlyphFont.specialChars.length();

        for (int l_seqIndex = 0; l_seqIndex < l_specCharLen; l_seqIndex++) {
          if (GlyphFont.specialChars.charAt(l_seqIndex) != l_curChar) {
            continue;
          }

          l_curChar = GlyphFont.specialCharsReplacement.charAt(l_seqIndex);
          l_specialChar = GlyphFont.specialFlags[l_seqIndex];

          if (l_glfAC) {
            l_curChar = GlyphFont.toUpperGlyph(l_curChar);
          }

          break;
        }

        l_isUpper = l_curChar >= GlyphFont.upperStart
            && l_curChar <= GlyphFont.upperEnd;
        l_isLower = false;

        if (!l_isUpper && !l_glfAC) {
          l_isLower = l_curChar >= GlyphFont.lowerStart
              && l_curChar <= GlyphFont.lowerEnd;
        }
      }

      if (l_isUpper) {
        l_next = l_curChar - GlyphFont.upperStart;

        if (l_glfAC) {
          l_altPos = true;
        }
      } else if (!l_isLower) {
        // Spaces and non-breaking spaces draw nothing and only advance by the space width plus the
        // spacing.
        if (l_curChar == ' ' || l_curChar == 160) {
          pX += l_spaceW + g_spacing;

          continue;
        }

        final int l_sequenceLen = GlyphFont.glyphNames[iFontIdx].length();

        char l_curAltCharacter = l_curChar;

        // Capital-only fonts also accept the capital form of these accented letters when searching
        // the name string.
        if (l_glfAC) {
          if (l_curChar == '\u00e7') {
            l_curAltCharacter = '\u00c7';
          } else if (l_curChar == '\u0105') {
            l_curAltCharacter = '\u0104';
          } else if (l_curChar == '\u0119') {
            l_curAltCharacter = '\u0118';
          } else if (l_curChar == '\u0142') {
            l_curAltCharacter = '\u0141';
          } else if (l_curChar == '\u017c') {
            l_curAltCharacter = '\u017b';
          }
        }

        for (int l_seqIndex = 0; l_seqIndex < l_sequenceLen; l_seqIndex++) {
          final char l_fontChar = GlyphFont.glyphNames[iFontIdx]
              .charAt(l_seqIndex);

          // If no name matches, l_next keeps its value from the previous character, or 0 for the
          // first.
          if (l_fontChar == l_curChar || (l_glfAC && l_fontChar == l_curAltCharacter)) {
            l_next = l_seqIndex + l_secondPart;

            break;
          }
        }
      } else {
        // Lowercase slots follow the capitals: 'b' gives 1 + 25 + 1 = 27.
        l_altPos = true;
        l_next = (l_curChar - GlyphFont.lowerStart)
            + GlyphFont.upperCount + 1;
      }

      int l_baseX;

      // Source x is the sum of the table widths before the slot, e.g. widths {5, 6, 4} and slot 2
      // give x 11 and width 4; a slot at or past the table's end reads slot 0 at x 0.
      if (GlyphFont.glyphWidth[iFontIdx] == -1) {
        l_baseX = 0;

        int l_seqIndex = 0;

        while ((l_next > l_seqIndex) && l_next < m_widthTableLen) {
          l_baseX += GlyphFont.glyphWidthTable[iFontIdx][l_seqIndex];
          l_seqIndex++;
        }

        l_glfCW = GlyphFont.glyphWidthTable[iFontIdx][l_seqIndex];
      } else {
        // e.g. slot 27 at width 8 starts at x 216.
        l_baseX = l_next * l_glfCW;
      }

      int yOffset = 0;

      // 1 and 2: wave offsets (1 also advances the wave afterwards), 3: random jitter
      switch (pEffect) {
        case 1: {
          final int idx = (waveIndex + l_charIndex) % waveOffsets.length;

          yOffset = waveOffsets[idx];

          break;
        }

        case 2: {
          yOffset = waveOffsets[(waveIndex + l_charIndex) % waveOffsets.length];

          break;
        }

        case 3: {
          yOffset = GameCore.randomBelow(2) - 1;

          break;
        }
      }

      // The offset applies only to this draw and is undone, so each character starts from the same
      // y.
      pY += yOffset;

      graphics.drawRegion(l_glyphImg, l_baseX, 0, l_glfCW, g_glfCH, Sprite.TRANS_NONE, pX, pY, Graphics.LEFT | Graphics.TOP);

      pY -= yOffset;

      if (l_specialChar > 0) {
        // accent glyphs sit at the end of the strip; the flag picks which one and where it goes
        int halfSpacing = l_glfCW >> 1;
        // Flags 1–3 use the fourth-last accent cell, 4–5 the third-last, 6–7 the second-last, and
        // 8 or more the last.
        int l_numAccep = 4;

        if (l_specialChar == 4 || l_specialChar == 5) {
          l_numAccep = 3;
        } else if (l_specialChar == 6 || l_specialChar == 7) {
          l_numAccep = 2;
        } else if (l_specialChar > 7) {
          l_numAccep = 1;
        }

        byte acceptW;
        int acceptX;

        // The cell starts at the strip width minus the widths of the last l_numAccep slots; a
        // fixed-width strip of 480 at width 8 with flag 4 gives 480 − 8 × 3 = 456.
        if (GlyphFont.glyphWidth[iFontIdx] == -1) {
          acceptW = GlyphFont.glyphWidthTable[iFontIdx][m_widthTableLen
              - l_numAccep];

          acceptX = l_glyphImg.getWidth();

          while (l_numAccep > 0) {
            acceptX -= GlyphFont.glyphWidthTable[iFontIdx][m_widthTableLen
                - l_numAccep];
            l_numAccep--;
          }
        } else {
          acceptW = l_glfCW;
          acceptX = l_glyphImg.getWidth() - acceptW * l_numAccep;
        }

        int l_accentY = 0;

        // Flags 3, 5, 7 and 9 take the lower half of the cell, the rest take the upper half; only
        // half the glyph height is copied.
        if (l_specialChar == 3 || l_specialChar == 5
            || l_specialChar == 7 || l_specialChar == 9) {
          l_accentY = g_glfCH >> 1;
        }

        // Flag 2 moves the accent right by half its own width.
        if (l_specialChar == 2) {
          halfSpacing += acceptW >> 1;
        }

        int l_tempX = halfSpacing + l_glfLB;
        int l_tempY = l_glfBA;

        // Capitals, and every glyph of a capital-only font, put the accent's bottom at
        // glyphRightBearing instead of glyphBaseline.
        if (l_altPos || l_glfAC) {
          l_tempY = l_glfRB;
        }

        pY += yOffset;

        // Anchored at its bottom centre, so the accent is centred on the glyph, moved by the left
        // bearing.
        graphics.drawRegion(l_glyphImg, acceptX, l_accentY, acceptW, g_glfCH >> 1, Sprite.TRANS_NONE, pX + l_tempX, pY + l_tempY, Graphics.HCENTER | Graphics.BOTTOM);

        pY -= yOffset;
      }

      pX += l_glfCW + g_spacing;
    } // end in chars loop

    // The phase moves once per call, not per character; 5 wraps to 0.
    if (pEffect == 1) {
      waveIndex = ++waveIndex % waveOffsets.length;
    }
  }

  /**
   * Shared scratch array for drawString; it grows to fit the longest text seen and never shrinks.
   */
  private static char[] charBuffer = new char[256];

  private static int copyToCharBuffer(final String text) {
    final int length = text.length();

    if (charBuffer.length < length) {
      charBuffer = new char[length];
    }

    text.getChars(0, length, charBuffer, 0);

    return length;
  }

  /**
   * Copies the text into the shared buffer on each call, then draws it through drawChars.
   */
  public static final void drawString(final int iFontIdx, final String text,
      final int pX, final int pY, final int pEffect, final int pAlignment) {
    final int length = copyToCharBuffer(text);

    drawChars(iFontIdx, charBuffer, 0, length, pX, pY, pEffect,
        pAlignment);
  }

  /**
   * Adds up charWidth and removes one letterSpacing; in width-table fonts each width already
   * includes the spacing, so "ab" with widths 5 and 6 and spacing 1 gives 6 + 7 − 1 = 12. An empty
   * string gives minus the spacing.
   */
  public static final int stringWidth(final int iFontIdx, final String text) {
    int width = 0;

    {
      final int length = text.length();

      for (int i = 0; i < length; i++) {
        width += charWidth(iFontIdx, text.charAt(i));
      }
    }

    width -= GlyphFont.letterSpacing[iFontIdx];

    return width;
  }

  public static final int charsWidth(final int iFontIdx, final char[] text,
      final int length) {
    int width = 0;

    for (int i = 0; i < length; i++) {
      width += charWidth(iFontIdx, text[i]);
    }

    width -= GlyphFont.letterSpacing[iFontIdx];

    return width;
  }

  /**
   * The overload drawChars uses to align a slice of a character array.
   */
  private static int charsWidth(final int iFontIdx, final char[] text,
      final int offset, final int length) {
    int width = 0;

    for (int i = offset; i < offset + length; i++) {
      width += charWidth(iFontIdx, text[i]);
    }

    width -= GlyphFont.letterSpacing[iFontIdx];

    return width;
  }

  /**
   * Returns -1 before any font is loaded or for an index past the tables; fixed-width fonts return
   * glyphWidth without spacing, and width-table fonts return the slot's width plus letterSpacing.
   */
  public static final int charWidth(final int iFontIdx, char pChar) {
    if ((GlyphFont.glyphWidthTable == null)
        || (iFontIdx >= GlyphFont.glyphWidthTable.length)) {
      return -1;
    }

    final boolean l_glfAC = GlyphFont.glyphAltCase[iFontIdx];
    int l_width = GlyphFont.glyphWidth[iFontIdx];
    int l_seqIndex = 0;

    if (l_width == -1) {
      // Only characters above the lowercase range are checked against the special set; width needs
      // no accent flag.
      if (pChar > GlyphFont.lowerEnd) {
        final int l_specCharLen = GlyphFont.specialChars.length();

        for (int l_tempndex = 0; l_tempndex < l_specCharLen; l_tempndex++) {
          if (GlyphFont.specialChars.charAt(l_tempndex) == pChar) {
            pChar = GlyphFont.specialCharsReplacement.charAt(l_tempndex);

            break;
          }
        }
      }

      if (l_glfAC && ((pChar >= GlyphFont.upperStart
          && pChar <= GlyphFont.upperEnd)
          || (pChar >= GlyphFont.lowerStart && pChar <= GlyphFont.lowerEnd)
          || (GlyphFont.lowerStart != 97 && pChar >= 'a' && pChar <= 'z'))) {
        pChar = GlyphFont.toUpperGlyph(pChar);
      }

      if (pChar >= GlyphFont.upperStart && pChar <= GlyphFont.upperEnd) {
        l_seqIndex = pChar - GlyphFont.upperStart;
      } else if (pChar >= GlyphFont.lowerStart
          && pChar <= GlyphFont.lowerEnd) {
        l_seqIndex = (pChar - GlyphFont.lowerStart)
            + GlyphFont.upperCount + 1;

        if (l_glfAC) {
          l_seqIndex -= GlyphFont.upperCount + 1;
        }
      } else if (pChar == ' ' || pChar == 160) { // 160 non-breaking space
        return GlyphFont.glyphDefaultWidth[iFontIdx];
      } else {
        final int l_sequenceLen = GlyphFont.glyphNames[iFontIdx].length();

        for (int l_tempndex = 0; l_tempndex < l_sequenceLen; l_tempndex++) {
          if (GlyphFont.glyphNames[iFontIdx].charAt(l_tempndex) == pChar) {
            // Extra glyphs start at upperCount + 1 in capital-only fonts and at alphabetSize + 2
            // in other fonts; for the alphabets changeLanguage sets, the two cases have equal
            // counts, so this matches drawChars.
            if (l_glfAC) {
              l_seqIndex = (l_tempndex
                  + GlyphFont.alphabetSize
                  - GlyphFont.lowerCount) + 1;
            } else {
              l_seqIndex = (l_tempndex
                  + GlyphFont.alphabetSize) + 2;
            }

            break;
          }
        }
      } // end in font character string

      // A character that matches nothing reads slot 0.
      l_width = GlyphFont.glyphWidthTable[iFontIdx][l_seqIndex];
      l_width += GlyphFont.letterSpacing[iFontIdx];
    }

    return l_width;
  }

  /**
   * Moves a lowercase code point by upperStart − lowerStart, which is −32 for all three alphabets,
   * so 1073 becomes 1041; final sigma has no such offset and is mapped explicitly.
   */
  public static final char toUpperGlyph(final char ch) {
    if (ch >= GlyphFont.upperStart && ch <= GlyphFont.upperEnd) {
      return ch;
    }

    if (ch == 962 /* lower sigma */ ) {
      return 931 /* upper sigma */ ;
    }

    return (char) (ch + (GlyphFont.upperStart - GlyphFont.lowerStart));
  }

  /**
   * Returns -1 until a font is loaded, or for an index past the loaded fonts.
   */
  public static final int getLineHeight(final int iFontIdx) {
    if ((GlyphFont.glyphLineHeight != null)
        && iFontIdx < GlyphFont.glyphLineHeight.length) {
      return GlyphFont.glyphLineHeight[iFontIdx];
    }

    return -1;
  }

}
