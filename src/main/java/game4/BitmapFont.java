/*
 * Renders text from a bitmap font strip whose characters sit in cells: capitals first, then
 * lowercase letters, then the extra symbols listed in each font's name string. updateLocale picks
 * the resource and letter ranges for the current language, and load calls readFont only when that
 * choice changed. readFont fills the static per-font metric arrays, which drawChars, charAdvance
 * and the measuring methods index by font number. A font uses either one fixed cell width or an
 * advance table of per-cell widths, with its width stored as -1 in the second case.
 */
package game4;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    // Graphics target used for drawing text
    public static Graphics graphics;

    // Font image data
    public static int glyphCount;
    public static Image[] glyphImages;
    public static byte[] glyphSpans;

    // Vertical draw offset per font index
    public static byte[] glyphYOffsets = new byte[] { -1, -1 };

    // Character set bounds
    private static int capStart = 'A';
    private static int capEnd = 'Z';
    private static int lowerStart = 'a';
    private static int lowerEnd = 'z';
    /**
     * Each range is last minus first, one less than the letter count, so Latin gives 25 and 25
     * with totalRange 50; updateLocale recomputes all three after changing the bounds.
     */
    private static int capRange = capEnd - capStart;
    private static int lowerRange = lowerEnd - lowerStart;
    private static int totalRange = capRange + lowerRange;

    // Character mapping
    private static String sourceChars;
    /**
     * sourceChars, mappedChars and mappedFlags are parallel: the character at index j of
     * sourceChars is drawn as mappedChars at j, and mappedFlags at j selects an overlay mark, with
     * 0 meaning none.
     */
    private static String mappedChars;
    private static byte[] mappedFlags;
    /**
     * For each font, the symbols that follow the letters in cell order; a character's position in
     * this string gives its cell after the letter cells.
     */
    private static String[] glyphNames;

    // Per-glyph metrics
    private static byte[] glyphWidths;
    private static byte[] glyphLineHeights;
    private static byte[] glyphHeights;
    private static byte[] glyphLeftBearings;
    private static byte[] glyphDescents;
    private static byte[] glyphSpacings;
    /**
     * Per-font cell widths in cell order; null for fixed-width fonts, where glyphWidths holds the
     * single cell width instead of -1.
     */
    private static byte[][] glyphAdvanceTables;
    private static boolean[] glyphProportional;
    private static boolean[] glyphFlags;
    private static byte[] glyphDefaults;
    public static byte[] glyphTracking;

    // Font resource path
    public static String fontPath;

    /**
     * Scratch buffer shared by drawString; copyToBuffer replaces it with a larger array when a
     * string doesn't fit, and every call overwrites its contents.
     */
    public static char[] charBuffer = new char[64];
       /**
        * Chooses the font resource and the letter bounds from the lowercased current language
        * name: Greek and Russian get their own resources and Unicode letter blocks, and any other
        * name gets the Latin font. Returns true only when the path differs from the loaded one,
        * and in that case the old glyph images are dropped first.
        */
       public static final boolean updateLocale() {
              String builtinCharset = SpriteCache.languageNames[SpriteCache.languageIndex].toLowerCase();
              String fontName;
              if (builtinCharset.equals("el")) {
                     fontName = "/font__el";
                     capStart = 913; capEnd = 937; lowerStart = 945; lowerEnd = 969;
              } else if (builtinCharset.equals("ru")) {
                     fontName = "/font__ru";
                     capStart = 1040; capEnd = 1071; lowerStart = 1072; lowerEnd = 1103;
              } else {
                     fontName = "/font";
                     capStart = 'A'; capEnd = 'Z'; lowerStart = 'a'; lowerEnd = 'z';
              }
              capRange = capEnd - capStart;
              lowerRange = lowerEnd - lowerStart;
              totalRange = capRange + lowerRange;
              boolean model = !fontName.equals(fontPath);
              if (model && glyphImages != null && glyphImages.length > 0) {
                     for (int n = glyphImages.length - 1; n > -1; n--)
                            glyphImages[n] = null;
              }
              fontPath = fontName;
              return model;
       }

    /**
     * Reads the font only when updateLocale reports a new path; a read failure is swallowed,
     * leaving whatever arrays readFont had built so far, and the stream is closed whether or not
     * reading succeeded.
     */
    public static final void load() {
        boolean model = updateLocale();
        if (!model)
            return;
        DataInputStream in = GameUtil.openResource(fontPath);
        try {
            readFont(in);
        } catch (Exception e) {
            return;
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    // Parse binary font header + glyph images
    public static final void readFont(DataInputStream in) throws IOException {
        // Stream layout: glyph count, images, source and mapped character strings, flag bytes, two
        // discarded shorts around the array allocation, then for each font a name string and
        // tagged metric records.
        glyphCount = in.readShort();
        glyphImages = new Image[glyphCount];
        glyphSpans = new byte[glyphCount];
        // Each readImages call loads images starting at index i, and the loop advances by
        // glyphSpans[i], so one call may fill a run of consecutive fonts that later share metrics.
        for (int i = 0; i < glyphCount; i += glyphSpans[i]) {
            GMIDlet.readImages(in, glyphImages, glyphSpans, i, -1);
        }

        sourceChars = in.readUTF();
        mappedChars = in.readUTF();

        int flagLen = in.readShort();
        mappedFlags = new byte[flagLen];
        if (mappedFlags.length > 0)
            in.readFully(mappedFlags, 0, mappedFlags.length);

        in.readShort();

        glyphNames = new String[glyphCount];
        glyphLineHeights = new byte[glyphCount];
        glyphWidths = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        glyphLeftBearings = new byte[glyphCount];
        glyphDescents = new byte[glyphCount];
        glyphSpacings = new byte[glyphCount];
        glyphProportional = new boolean[glyphCount];
        glyphFlags = new boolean[glyphCount];
        glyphAdvanceTables = new byte[glyphCount][];
        glyphTracking = new byte[glyphCount];
        glyphDefaults = new byte[glyphCount];

        in.readShort();

        for (int i = 0; i < glyphCount; i++) {
            int span = glyphSpans[i];
            glyphNames[i] = in.readUTF();
            int nameLen = glyphNames[i].length();

            byte h = (byte) glyphImages[i].getHeight();
            glyphHeights[i] = h;
            glyphLineHeights[i] = h;
            // Line height defaults to the image height plus a quarter, so a 16-pixel image gives
            // 16 + 4 = 20; tag 4 below can replace it.
            glyphLineHeights[i] = (byte) (glyphLineHeights[i] + (glyphLineHeights[i] >> 2));

            glyphProportional[i] = false;
            glyphAdvanceTables[i] = null;
            glyphTracking[i] = 0;

            // Tagged records override the defaults: 0 is the proportional flag, 1 an advance table
            // with a short length, 2 tracking, 3 spacing, 4 line height, 5 left bearing, 6
            // descent, 7 flag, 8 default advance.
            int tagCount = in.readShort();
            while (--tagCount >= 0) {
                switch (in.readByte()) {
                    case 0: glyphProportional[i] = in.readBoolean(); break;
                    case 1: glyphAdvanceTables[i] = new byte[in.readShort()];
                             if (glyphAdvanceTables[i].length > 0) in.readFully(glyphAdvanceTables[i]); break;
                    case 2: glyphTracking[i] = in.readByte(); break;
                    case 3: glyphSpacings[i] = in.readByte(); break;
                    case 4: glyphLineHeights[i] = in.readByte(); break;
                    case 5: glyphLeftBearings[i] = in.readByte(); break;
                    case 6: glyphDescents[i] = in.readByte(); break;
                    case 7: glyphFlags[i] = in.readByte() != 0; break;
                    case 8: glyphDefaults[i] = in.readByte(); break;
                }
            }

            // An advance table makes the font variable-width, marked by width -1, and a
            // non-positive default advance falls back to the first table entry; that default is
            // the advance used for spaces.
            if (glyphAdvanceTables[i] != null) {
                glyphWidths[i] = -1;
                if (glyphDefaults[i] <= 0)
                    glyphDefaults[i] = glyphAdvanceTables[i][0];
            } else {
                // A fixed width divides the strip evenly: a proportional font, which has no
                // lowercase cells, divides by capRange + nameLen and other fonts by totalRange +
                // nameLen. A 640-pixel Latin strip with 14 symbols gives 640 / 64 = 10 pixels.
                if (glyphProportional[i])
                    glyphWidths[i] = (byte) (glyphImages[i].getWidth() / (totalRange - lowerRange + nameLen));
                else
                    glyphWidths[i] = (byte) (glyphImages[i].getWidth() / (totalRange + nameLen));
            }

            // Fonts from the same readImages span copy the first font's metrics; incrementing i
            // here also makes the outer loop skip them, since no name or tags are read for them.
            int r = span;
            while (r-- > 1) {
                i++;
                glyphNames[i] = glyphNames[i - 1];
                glyphNames[i].length();
                glyphLineHeights[i] = glyphLineHeights[i - 1];
                h = glyphWidths[i - 1];
                glyphWidths[i] = h;
                h = glyphHeights[i - 1];
                glyphHeights[i] = h;
                glyphProportional[i] = glyphProportional[i - 1];
                glyphAdvanceTables[i] = glyphAdvanceTables[i - 1];
                glyphTracking[i] = glyphTracking[i - 1];
                glyphDefaults[i] = glyphDefaults[i - 1];
                glyphLeftBearings[i] = glyphLeftBearings[i - 1];
                glyphDescents[i] = glyphDescents[i - 1];
                glyphSpacings[i] = glyphSpacings[i - 1];
                glyphFlags[i] = glyphFlags[i - 1];
            }
        }
    }

    // Render text to screen with alignment
    public static final void drawChars(int fontIdx, char[] text, int offset, int length, int rawX, int rawY, int flags) {
        Image img = glyphImages[fontIdx];
        int leftBearing = glyphLeftBearings[fontIdx];
        int descent = glyphDescents[fontIdx];
        int spacing = glyphSpacings[fontIdx];
        boolean prop = glyphProportional[fontIdx];

        // Alignment flags: 8 moves the start left by the whole measured width and 1 by half of it;
        // 32 moves it up by the line height and 2 by half of that. A 40-pixel string drawn at x
        // 100 with flag 1 starts at 80.
        rawY = rawY + glyphYOffsets[fontIdx];

        if ((flags & 8) != 0)
            rawX = rawX - measureRange(fontIdx, text, offset, length);
        else if ((flags & 1) != 0)
            rawX = rawX - (measureRange(fontIdx, text, offset, length) >> 1);

        if ((flags & 32) != 0)
            rawY = rawY - glyphLineHeights[fontIdx];
        else if ((flags & 2) != 0)
            rawY = rawY - (glyphLineHeights[fontIdx] >> 1);

        int extra = 0;
        // Width used to advance over spaces; fixedWidth may change per glyph
        int spaceWidth = glyphWidths[fontIdx] != -1 ? glyphWidths[fontIdx] : glyphDefaults[fontIdx];
        int fixedWidth = spaceWidth;
        byte glyphH = glyphHeights[fontIdx];
        int curX = 0;
        int tracking = glyphTracking[fontIdx];
        int y0 = 0;
        // y1 is the advance table length for variable-width fonts and 0 for fixed-width ones.
        int y1 = glyphWidths[fontIdx] != -1 ? 0 : glyphAdvanceTables[fontIdx].length;

        // First symbol cell after the letters: totalRange + 2 covers both letter sets (52 for
        // Latin), while proportional fonts, which fold to capitals, use lowerRange + 1 (26).
        int capCount = totalRange + 2;
        if (prop)
            capCount = lowerRange + 1;

        int end = offset + length;
        int i = offset;
        while (i < end) {
            char ch = text[i];

            // Proportional fonts draw lowercase letters from the capital cells; in a non-Latin
            // locale, plain Latin a to z are folded as well.
            if (prop) {
                if ((ch >= capStart && ch <= capEnd) || (ch >= lowerStart && ch <= lowerEnd) ||
                    (lowerStart != 'a' && ch >= 'a' && ch <= 'z'))
                    ch = toUpperCase(ch);
            }

            int spriteState = 0;
            byte spriteFlag = 0;
            boolean isCap = ch >= capStart && ch <= capEnd;
            boolean isLower = false;
            if (!(isCap || prop))
                isLower = ch >= lowerStart && ch <= lowerEnd;

            // A character outside the letter ranges is first looked up in sourceChars; a hit
            // replaces it and records its overlay flag, and the letter test then runs again on the
            // replacement.
            if (!(isCap || isLower)) {
                int mapLen = sourceChars.length();
                for (int j = 0; j < mapLen; j++) {
                    if (sourceChars.charAt(j) == ch) {
                        ch = mappedChars.charAt(j);
                        spriteFlag = mappedFlags[j];
                        if (prop)
                            ch = toUpperCase(ch);
                        break;
                    }
                }
                isCap = ch >= capStart && ch <= capEnd;
                isLower = false;
                if (!(isCap || prop))
                    isLower = ch >= lowerStart && ch <= lowerEnd;
            }

            if (isCap) {
                curX = ch - capStart;
                if (prop)
                    spriteState = 1;
            } else if (isLower) {
                spriteState = 1;
                // Lowercase cells follow the capitals, so with Latin, 'a' lands in cell 0 + 25 + 1
                // = 26.
                curX = ch - lowerStart + capRange + 1;
            } else if (ch == ' ' || ch == 0xA0) {
                rawX += spaceWidth + tracking;
                i++;
                continue;
            } else {
                int nameLen = glyphNames[fontIdx].length();
                int matchCh = ch;
                // For proportional fonts, 0xE7 also matches a 0xC7 entry in the name string.
                if (prop && ch == 0xE7)
                    matchCh = 0xC7;
                int j = 0;
                while (j < nameLen) {
                    char nc = glyphNames[fontIdx].charAt(j);
                    if (nc == ch || (prop && nc == matchCh)) {
                        curX = j + capCount;
                        break;
                    }
                    j++;
                }
            }

            // For a variable-width font, the cell's source x is the sum of all earlier cell widths
            // and its width is its own entry: with entries 5, 6, 4 and cell 2, x is 11 and the
            // width is 4. For a fixed-width font, x is the cell times the width, so cell 3 at 10
            // pixels starts at 30.
            if (glyphWidths[fontIdx] == -1) {
                int idx = 0;
                extra = 0;
                while (curX > idx && curX < y1) {
                    extra += glyphAdvanceTables[fontIdx][idx];
                    idx++;
                }
                fixedWidth = glyphAdvanceTables[fontIdx][idx];
            } else {
                extra = curX * fixedWidth;
            }

            // Anchor 20 is TOP | LEFT, so rawX, rawY is the cell's top-left corner.
            graphics.drawRegion(img, extra, 0, fixedWidth, glyphH, 0, rawX, rawY, 20);

            // A mapped character with a positive flag gets an overlay mark taken from the strip's
            // last cells: flags 1 to 3 use the fourth cell from the end, 4 and 5 the third, 6 and
            // 7 the second, and above 7 the last.
            if (spriteFlag > 0) {
                int glyphMid = fixedWidth >> 1;
                int segCount = 4;
                if (spriteFlag == 4 || spriteFlag == 5)
                    segCount = 3;
                else if (spriteFlag == 6 || spriteFlag == 7)
                    segCount = 2;
                else if (spriteFlag > 7)
                    segCount = 1;

                int segW;
                int segX;
                if (glyphWidths[fontIdx] == -1) {
                    segW = glyphAdvanceTables[fontIdx][y1 - segCount];
                    segX = img.getWidth();
                    int k = segCount;
                    while (k > 0) {
                        segX -= glyphAdvanceTables[fontIdx][y1 - k];
                        k--;
                    }
                } else {
                    segW = fixedWidth;
                    segX = img.getWidth() - segW * segCount;
                }

                // Each mark is half a cell high: flags 3, 5, 7 and 9 take the lower half and the
                // others the upper half, and flag 2 also shifts the mark right by half its width.
                int yOff = 0;
                if (spriteFlag == 3 || spriteFlag == 5 || spriteFlag == 7 || spriteFlag == 9)
                    yOff = glyphH >> 1;
                if (spriteFlag == 2)
                    glyphMid += segW >> 1;

                // The mark's bottom sits at the spacing offset for non-proportional capitals and
                // at the descent offset for lowercase letters or proportional fonts; anchor 33 is
                // HCENTER | BOTTOM, centring the mark on the cell plus the left bearing.
                int anchorY = spacing;
                if (spriteState != 0 || prop)
                    anchorY = descent;

                graphics.drawRegion(img, segX, yOff, segW, glyphH >> 1, 0,
                                  rawX + glyphMid + leftBearing, rawY + anchorY, 33);
            }

            // In fixed-width fonts fixedWidth stays equal to the space width, so every cell
            // advances by the same amount.
            rawX += fixedWidth + tracking;
            i++;
        }
    }

    // Copy string to charBuffer
    public static final int copyToBuffer(String text) {
        // Returns the character count; the buffer keeps any larger size it had before.
        int curX = text.length();
        if (charBuffer.length < curX)
            charBuffer = new char[curX];
        text.getChars(0, curX, charBuffer, 0);
        return curX;
    }

    // Render a string
    public static final void drawString(int fontIdx, String s, int x, int y, int flags) {
        int len = copyToBuffer(s);
        drawChars(fontIdx, charBuffer, 0, len, x, y, flags);
    }

    // Measure character array width
    public static final int measureChars(int fontIdx, char[] text, int length) {
        // Sums charAdvance over the first length characters and subtracts the font's tracking
        // once, so advances 7, 7, 5 with tracking 1 give 18.
        int width = 0;
        int i = 0;
        while (i < length) {
            width += charAdvance(fontIdx, text[i]);
            i++;
        }
        return width - glyphTracking[fontIdx];
    }

    // Measure length characters starting at offset
    private static int measureRange(int fontIdx, char[] text, int offset, int length) {
        // Same sum as measureChars but over an offset range; drawChars uses it for right and
        // centre alignment.
        int width = 0;
        for (int i = offset; i < offset + length; i++)
            width += charAdvance(fontIdx, text[i]);
        return width - glyphTracking[fontIdx];
    }

    // Get advance width of a single character
    public static final int charAdvance(int fontIdx, char ch) {
        // Returns -1 before any font is read or for an index past the arrays.
        if (glyphAdvanceTables == null)
            return -1;
        if (fontIdx >= glyphAdvanceTables.length)
            return -1;

        boolean prop = glyphProportional[fontIdx];
        int curX = glyphWidths[fontIdx];
        int cx = 0;

        // Fixed-width fonts return the stored cell width directly; only variable-width fonts look
        // up a cell and add tracking.
        if (curX == -1) {
            // Only characters above the lowercase range go through the mapping table here, and the
            // overlay flag is ignored.
            if (ch > lowerEnd) {
                int mapLen = sourceChars.length();
                for (int i = 0; i < mapLen; i++) {
                    if (sourceChars.charAt(i) == ch) {
                        ch = mappedChars.charAt(i);
                        break;
                    }
                }
            }

            if (prop && ((ch >= capStart && ch <= capEnd) || (ch >= lowerStart && ch <= lowerEnd) ||
                (lowerStart != 'a' && ch >= 'a' && ch <= 'z')))
                ch = toUpperCase(ch);

            if (ch >= capStart && ch <= capEnd) {
                cx = ch - capStart;
            } else if (ch >= lowerStart && ch <= lowerEnd) {
                cx = ch - lowerStart + capRange + 1;
                if (prop)
                    cx -= capRange + 1;
            } else if (ch == ' ' || ch == 0xA0) {
                // Spaces return the default advance without tracking.
                return glyphDefaults[fontIdx];
            } else {
                int nameLen = glyphNames[fontIdx].length();
                int i = 0;
                while (i < nameLen) {
                    if (glyphNames[fontIdx].charAt(i) == ch) {
                        // Symbol cells start after the letters, at capRange + 1 for proportional
                        // fonts and totalRange + 2 otherwise; these match drawChars when capRange
                        // equals lowerRange, as it does in all three letter sets.
                        if (prop)
                            cx = i + totalRange - lowerRange + 1;
                        else
                            cx = i + totalRange + 2;
                        break;
                    }
                    i++;
                }
            }

            curX = glyphAdvanceTables[fontIdx][cx] + glyphTracking[fontIdx];
        }
        return curX;
    }

    // Convert lowercase to uppercase within font charset
    public static final char toUpperCase(char c) {
        if (c >= capStart && c <= capEnd)
            return c;
        if (c == 962)  // Greek final sigma
            return 931;  // Σ
        // Any other character is shifted by the distance between the lowercase and capital blocks,
        // 32 in all three sets, so 'b' (98) becomes 'B' (66); characters outside the letter ranges
        // are shifted as well.
        return (char) (c + capStart - lowerStart);
    }

    // Get line height for a font index
    public static final int getLineHeight(int fontIdx) {
        // Returns -1 before loading or for an out-of-range index.
        if (glyphLineHeights == null)
            return -1;
        if (fontIdx >= glyphLineHeights.length)
            return -1;
        return glyphLineHeights[fontIdx];
    }
}
