package game2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from bitmap glyph sheets loaded by load(). Until a load succeeds, every measure and
 * draw falls back to a small bold system font. Sheet 0 is the PNG as stored; each further sheet is
 * the same PNG with palette bytes replaced, and grayed picks the sheet.
 */
public final class BitmapFont
{
    /** the number of font images (one per palette variant) */
    public int frameCount;
    
    /** the grayed font type (optical impression: disabled) */
    private int grayed = 0;

    /** the palette data for every additional font image */
    private byte[][] frameData;

    /** the saved graphics clipping */
    private int clipX, clipY, clipWidth, clipHeight;

    /** 0=no shadow, 1=shadow enabled */
    private int shadow;

    /** the font images, one per palette variant */
    private Image[] sheets;

    /** the characters available in the bitmap font */
    private String charset;

    /** for every character the glyph parts as triples of rect index, x offset and y offset */
    private int[][] charGlyphs;

    /** the font glyphs (on sheet) with x,y,width,height for every sheet used by characters */
    private int[][] glyphRects;

    /** the width of every glyph in the sheet */
    private int[] glyphWidths;

    /** the height of the font */
    private int height;

    /** the baseline within font */
    private int baseline;

    /** the space width */
    private int spaceWidth;

    /** the letter spacing in pixels */
    private int spacing;

    /** the system font used for characters not covered by the bitmap font */
    private Font font;

    /** is the font initialized? */
    private boolean loaded = false;

    /** the crc table for generating png data */
    private static int[] crcTable;

    public BitmapFont()
    {
        this((byte[][]) null);
    }

    /**
     * With no data there is exactly one sheet. Otherwise there is one sheet per entry, but entry 0
     * is never read, because sheet 0 is always the unmodified image.
     */
    private
    BitmapFont(byte[][] data)
    {
        this.frameCount = data == null ? 1 : data.length;
        frameData = data;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        shadow = 0;
    }

    /**
     * returns the height of the font
     */
    public final int
    getHeight()
    {
        // Reports the system font height until load() has succeeded.
        return loaded ? height : font.getHeight(); 
    }

    /**
     * calculates the width of a specified string
     * the string width.
     * @param str the string to compute the width for
     */
    public final int
    getStringWidth(String str)
    {
        if(str == null || str.length() == 0)
        {
            return 0;
        }

        if(loaded)
        {
            int width = 0;
            for(int index = 0; index < str.length(); index++)
            {
                // Spacing is added after every character, including the last, and is taken off
                // again below. Example: "ab" with widths 5 and 6 and spacing 1 gives 5+1+6+1 = 13,
                // minus 1 = 12, or 13 with shadow.
                width += getCharWidth(str.charAt(index)) + spacing;
            }

            // The shadow copy is drawn one pixel to the right, so it adds one column.
            if(shadow == 1)
        	width++;
        	
            return width - spacing;
        }
        return font.stringWidth(str); 
    }

    /**
     * calculates the width of a specified char
     * the char width.
     * @param c the char to compute the width for
     */
    private int
    getCharWidth(char c)
    {
        int w = 0;
        if(loaded)
        {
            int i = 0;
            int idx = 0;
            if(c == ' ') 
            {
                w = spaceWidth;
            }
            else if(-1 != (idx = charset.indexOf(c)))
            {
                w = glyphWidths[idx];
            }
            else
            {
                w = font.charWidth(c);
            }
        }
        else
            w = font.charWidth(c);
        return w;
    }

    /**
     * draws a string at the specified position using the specified alignment
     * @param g the graphics context used to draw the string
     * @param str the string to draw
     * @param x the x position to draw the string at
     * @param y the y position to draw the string at
     * @param alignment the alignment for the string relative to the x,y position
     */
    public final void
    drawString(Graphics g, String str, int x, int y, int alignment)
    {
        if( str == null || str.length() == 0)
        {
            return;
        }

        if(loaded)
        {
            int width = 0;
            int i = 0;
            int sheetId = 0;
            int rectX = 0, rectY = 0, rectW = 0, rectH = 0, glyphX = 0, glyphY = 0;

            int px = x, py = y;
            int baseHeight = baseline;
            g.setColor(0xffffff);

            if((alignment & Graphics.LEFT) == 0)
            {
                if((alignment & Graphics.HCENTER) != 0)
                {
                    px = x - getStringWidth(str) / 2;
                }
                else if((alignment & Graphics.RIGHT) != 0)
                {
                    px = x - getStringWidth(str);
                }
            }

            // py ends up as the baseline row, and glyph y offsets are added to it. Example: height
            // 12, baseline 9. TOP at y=0 gives 9, BOTTOM at y=12 gives 12-3 = 9, and VCENTER at
            // y=6 gives 6+6-3 = 9.
            if((alignment & Graphics.BASELINE) == 0)
            {
                if((alignment & Graphics.TOP) != 0)
                {
                    py = y + baseHeight;
                }
                else if((alignment & Graphics.BOTTOM) != 0)
                {
                    py = y - (height - baseHeight);
                }
                else if((alignment & Graphics.VCENTER) != 0)
                {
                    py = y + height / 2 - (height - baseHeight);
                }
            }

            // intersectClip narrows the clip for every glyph part. The caller's clip is saved here
            // so restoreClip can put it back after the loop.
            saveClip(g);
            try
            {
                for(i = 0; i < str.length(); i++)
                {
                    char c = str.charAt(i);
                    int k = charset.indexOf(c);
                    // A space is handled before the charset lookup, so it always uses spaceWidth
                    // even if the charset contains it.
                    if(c == ' ')
                    {
                        px += spaceWidth + spacing;
                    }
                    else if(-1 != k && null != charGlyphs[k])
                    {
                        // A character may be built from several glyph parts, stored as triples of
                        // rect index, x offset and y offset from the pen position and baseline.
                        for (int l = 0; l < charGlyphs[k].length / 3; l++) 
                        {
			    sheetId = charGlyphs[k][0+l*3];
			    glyphX = charGlyphs[k][1+l*3];
			    glyphY = charGlyphs[k][2+l*3];
			    rectX = glyphRects[sheetId][0];
			    rectY = glyphRects[sheetId][1];
			    rectW = glyphRects[sheetId][2];
			    rectH = glyphRects[sheetId][3];
			    // sheets[grayed] selects the palette variant, so grayed must stay below
			    // frameCount.
			    drawImageClipped(g, sheets[grayed], px + glyphX, py + glyphY, rectX, rectY, rectW, rectH);
			    if (shadow == 1)
			    	drawImageClipped(g, sheets[grayed], px + glyphX + 1, py + glyphY, rectX, rectY, rectW, rectH);
                        }
                        px += glyphWidths[k] + spacing;
                    }
                    else
                    {
                        int charW = getCharWidth(c);
                        int charH = getHeight();
                        // A character without glyphs is drawn with the system font, with its
                        // baseline at the baseline row.
                        restoreClip(g);
                        g.setFont(font);
                        g.drawChar(c, px, py, Graphics.BASELINE | Graphics.LEFT);
                        px += charW + spacing;
                    }
                }
            } catch (Exception e) {}
            restoreClip(g);
        }
        else
        {
            g.setFont(font);
            // For the system font, BASELINE is mapped to BOTTOM one descent lower. VCENTER is
            // mapped to TOP, moved up by half the height minus 2. Example: height 14 at y=50 is
            // drawn TOP at 45.
            if((alignment & Graphics.BASELINE) != 0)
	    {
                alignment = (alignment & ~(Graphics.BASELINE)) | Graphics.BOTTOM;
                y = y + font.getHeight() - font.getBaselinePosition();
            }
            else if((alignment & Graphics.VCENTER) != 0)
            {
                alignment = (alignment & ~(Graphics.VCENTER)) | Graphics.TOP;
                y = y - (font.getHeight() / 2 - 2);
            }
            // The color only affects system font text; bitmap glyphs keep the colors of their
            // sheet.
            g.setColor(grayed == 0 ? 0xff9c00 : 0x777777);
            g.drawString(str, x, y, alignment);
        }
    }

    /**
     * draws an image; clips it if it goes outside current clip
     * @param g the graphics context used
     * @param img the image to draw
     * @param x the x position where to draw
     * @param y the y position where to draw
     */
    private void
    drawImageClipped(Graphics g, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH)
    {
	if (intersectClip(g, x, y, clipW, clipH)) {
	    // The whole sheet is shifted by the rect origin, so the clip window shows exactly that
	    // rect at x,y. Example: rect at (20,8), target (100,50): the sheet is drawn at (80,42).
	    g.drawImage(img, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * loads the font image and the font data file
     */
    public final void
    load(String gfxFile, String datFile)
    {
        try
        {
            if(null == gfxFile || null == datFile)
            {
                loaded = false;
                return;
            }

            // Any failure from here on is caught below and leaves loaded false. Further sheets
            // require frameData to have at least frameCount entries.
            sheets = new Image[this.frameCount];
            byte[] imageData = readResource(gfxFile);
            sheets[0] = Image.createImage(imageData, 0, imageData.length);
            for (int i = 1; i < this.frameCount; i++) {
              sheets[i] = createPngFrame(imageData, frameData[i]);
            }
            int i = 0, j = 0;

            // Resources are looked up under /b, with or without a leading '/': "/f.dat" and
            // "f.dat" both give "/b/f.dat".
            String path = datFile.indexOf('/') == 0 ? "/b" + datFile : "/b/" + datFile;
            System.out.println(path);
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));

            // The layout is: int, UTF charset, short count; per character a byte n followed by n
            // times (short rect, byte dx, byte dy); short count of 4-byte rects; short count of
            // width bytes; then the height, baseline, space width and spacing bytes. This int is
            // read only to get past it.
            int len = dis.readInt(); // not needed!
            charset = dis.readUTF();

            short numCharGlyphs = dis.readShort();
            charGlyphs = new int[numCharGlyphs][];
            for (i = 0; i < numCharGlyphs; i++)
            {
                byte numGlyphs;
                // A count of -1 leaves the entry null, so drawString draws that character with the
                // system font.
                if ((numGlyphs = dis.readByte()) == (byte) -1)
                    continue;
                    
                charGlyphs[i] = new int[numGlyphs * 3];
                for (j = 0; j < numGlyphs; j++)
                {
                    charGlyphs[i][0 + j*3] = dis.readShort();
                    charGlyphs[i][1 + j*3] = (int)dis.readByte();
                    charGlyphs[i][2 + j*3] = (int)dis.readByte();
                }
            }

            short numGlyphRects = dis.readShort();
            glyphRects = new int[numGlyphRects][];
            for (i = 0; i < numGlyphRects; i++)
            {
                glyphRects[i] = new int[4];
                for (j = 0; j < 4; j++)
                {
                    // Rect values are unsigned, 0..255. Offsets, widths and the metrics below are
                    // signed bytes, -128..127.
                    glyphRects[i][j] = 0xff  & (int)dis.readByte();
                }
            }

            short numGlyphWidths = dis.readShort();
            glyphWidths = new int[numGlyphWidths];
            for (i = 0; i < numGlyphWidths; i++)
            {
                glyphWidths[i] = (int)dis.readByte();
            }

            height = dis.readByte();
            baseline = dis.readByte();
            spaceWidth = dis.readByte();
            spacing = dis.readByte();

            dis.close();

            System.gc();
            // Set only after every field has been read. A missing resource (null stream) or a
            // short file throws first and leaves loaded false.
            loaded = true;
        }
        catch (Exception ex)
        {
            loaded = false;
        }
    }

    /*
     * releases the font resources
     */
    public final void
    unload()
    {
        sheets = null;
        charset = null;
        charGlyphs = null;
        glyphRects = null;
        glyphWidths = null;
        font = null;
    }

    /*
     * crc32()
     * calculates the checksum of a chunk in a png file
     */
    static int
    crc32 (byte[] data, int ofs, int len) {
        // The CRC-32 table with the reflected polynomial used by PNG is built once, on first use,
        // and shared by all fonts.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int crc = i;
                for (int j = 8; j > 0; j--)
                    if ((crc & 1) == 1)
                        crc = (crc >>> 1) ^ 0xEDB88320;
                    else
                        crc >>>= 1;
                crcTable[i] = crc;
            }
        }
        // Returns the register without the final inversion; the caller applies ~.
        int crc = 0xffffffff, k = ofs;
        for (; len != 0; len--)
            crc = crcTable[(crc ^ data[k++]) & 0xFF] ^ (crc >>> 8);
        return crc;
    }

    /*
     * createPngFrame()
     * creates a PNG frame as image from the respective data chunk in the font
     * sheet
     */
    private static Image
    createPngFrame(byte[] png, byte[] imaChunk) {
	// Returns null on any failure, which leaves that sheet null.
	Image img = null;
	int pngChunkInsert = 0;
	try {
	    // search the PLTE chunk type in png data;
	    // the new palette data is written right after it
	    for (int i = 16; i < png.length; i++)  // start at end of header
		if (png[i - 3] == (byte)'P' && png[i - 2] == (byte)'L'
		&&  png[i - 1] == (byte)'T' && png[i - 0] == (byte)'E') {
		    // pngChunkInsert is the first byte of the PLTE data. The new palette overwrites the
		    // old one in place and the chunk length field is not changed, so imaChunk must be
		    // exactly as long as the existing palette.
		    pngChunkInsert = i + 1;
		    break;
		}
	    // copy old png
	    byte[] pngNew = new byte[png.length];
	    System.arraycopy(png, 0, pngNew, 0, png.length);
	    // copy new palette data
	    System.arraycopy(imaChunk, 0, pngNew, pngChunkInsert, imaChunk.length);
	    // repair crc
	    int crcOfs;
	    // The chunk CRC covers the 4 type bytes plus the data, and it is stored big-endian right
	    // after the data. Example: 48 palette bytes give a CRC over 52 bytes starting at "PLTE",
	    // written 48 bytes after the insert point.
	    int crc = ~crc32(pngNew, crcOfs=pngChunkInsert - 4, imaChunk.length + 4);
	    // copy new crc
	    pngNew[crcOfs + imaChunk.length + 4 + 0] = (byte)(crc >> 24); 
	    pngNew[crcOfs + imaChunk.length + 4 + 1] = (byte)(crc >> 16); 
	    pngNew[crcOfs + imaChunk.length + 4 + 2] = (byte)(crc >> 8); 
	    pngNew[crcOfs + imaChunk.length + 4 + 3] = (byte)(crc);
	    // create image from new data
	    img = Image.createImage(pngNew, 0, pngNew.length);
	} catch (Exception ex) {
	}
	return img;
    }

    /*
     * saveClip()
     * stores the current clip coordinates
     */
    private void
    saveClip(Graphics g) {
    	clipX = g.getClipX();
    	clipY = g.getClipY();
    	clipWidth = g.getClipWidth();
    	clipHeight = g.getClipHeight();
    }

    /*
     * restoreClip()
     * restores the old clip coordinates
     */
    private void
    restoreClip(Graphics g) {
    	g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /*
     * intersectClip()
     * sets the current clip to the intersection of the clip and passed coords
     */
    private boolean
    intersectClip(Graphics g, int x, int y, int w, int h) {
    	// Each glyph is intersected with the clip saved by saveClip, not with the previous glyph's
    	// clip. An empty overlap of width zero still returns true; a negative one returns false
    	// and nothing is drawn.
    	int newX1 = Math.max(x, clipX);
    	int newY1 = Math.max(y, clipY);
    	int newX2 = Math.min(x + w, clipX + clipWidth);
    	int newY2 = Math.min(y + h, clipY + clipHeight);
    	int newW = newX2 - newX1;
    	int newH = newY2 - newY1;
    
    	if ((newW >= 0) && (newH >= 0)) {
    		g.setClip(newX1, newY1, newW, newH);
    		return true;
    	}
    	return false;
    }

    /**
     * reads a file inside the resource jar archive
     * @param fileName the name of the file inside the archive
     * @return the file content as array of bytes
     * @throws IOException all io exceptions, handled by the calling caller function
     */
    private byte[]
    readResource(String fileName) throws IOException
    {
        String path = fileName.indexOf('/') == 0 ? "/b" + fileName : "/b/" + fileName;
        System.out.println(path);
        // A missing resource yields null here, and the read below then throws into load's catch.
        InputStream stream = getClass().getResourceAsStream(path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buf = new byte[2048];
        int read = 0;
        while ((read = stream.read(buf)) != -1)
        {
            bos.write(buf, 0, read);
        }
        stream.close();
        return bos.toByteArray();
    }

    public static String
    padNumber(int n, int digits)
    {
        String text = String.valueOf(n);
        if (digits <= text.length())
            return text;
        // Example: n=42, digits=5 gives "00000000000000000042".substring(13, 18) = "00042". This
        // works only while digits is at most 16 more than the text length.
        return (String)(("0000000000000000" + text).substring(16 + text.length() - digits, 16 + text.length()));
    }

    /*
     * insertAtPercent()
     * inserts "text" at first occurence of '%' inside "format"
     */
	static public String
	insertAtPercent(String text, String format) {
		try {
			// Without '%', indexOf returns -1, substring throws, and format is returned unchanged.
			// Example: ("3", "Level %!") gives "Level 3!".
			String s = format.substring(0, format.indexOf("%"));
			s += text;
			s += format.substring(format.indexOf("%") + 1, format.length());
			return s;
		} catch (Exception ex) {
			return format;
		}
	}


    /**
     * formats a template based on arguments
     */
    public final String
    formatTemplate(String temp, String[] args)
    {
        // Example: temp "(\"$0\"=\"1\"?item:items)" with args[0]="1" gives "item"; any other value
        // gives "items".
        return parseTemplate(new StringBuffer(temp), 0, args).toString();
    }

    /**
     * parses a template line; calls again this function for sub-lines
     */
    private StringBuffer
    parseTemplate(StringBuffer temp, int offset, String[] args)
    {
        StringBuffer line = new StringBuffer();
        for(int i = offset; i < temp.length(); i++)
        {
            if('(' == temp.charAt(i))
            {
                // parse subtemplate, then rescan its result at the same position
                parseTemplate(temp, 1+i, args);
                // The inner call replaced "(...)" in temp with its result. Stepping back one makes
                // the loop rescan at the same position, so the result joins this line.
                i--;
            }
            else if(')' == temp.charAt(i))
            {
                // parse template
                StringBuffer evaluation = evaluateTemplate(line, args);
                // offset-1 is the position of the matching '('.
                temp.delete(offset-1, 1+i);
                temp.insert(offset-1, evaluation.toString());
                return evaluation;
            }
            else
            {   line.append(temp.charAt(i));
            }
        }
        return temp;
    }

    /**
     * evaluates a template expression: two operands are compared using the
     * operators !, =, < and >; depending on the result the part after '?'
     * or the part after ':' is returned
     */
    private static StringBuffer
    evaluateTemplate(StringBuffer temp, String[] args)
    {
        StringBuffer result = new StringBuffer();

        int method = 0;
        boolean condition = false;
        StringBuffer exp1 = new StringBuffer();
        StringBuffer exp2 = new StringBuffer();
        boolean parameter = false;
        int state = 0;

        for(int i = 0; i < temp.length(); i++)
        {
            char c = temp.charAt(i);
            if('"' == c)
            {
                parameter = !parameter;
            }
            else if(!parameter && ' ' == c)
            {
            }
            else if('?' == c)
            {
                switch(method)
                {
                    // Operator bits are ! = 1, = = 2, < = 4, > = 8, so "!=" is 3, "<=" is 6 and
                    // ">=" is 10. A plain "=" or "==" falls to default. The comparison is of
                    // strings, so "10" < "9" holds.
                    case 3: condition = 0 != exp2.toString().compareTo(exp1.toString()); break;
                    case 4: condition = 0 <  exp2.toString().compareTo(exp1.toString()); break;
                    case 6: condition = 0 <= exp2.toString().compareTo(exp1.toString()); break;
                    case 8: condition = 0 >  exp2.toString().compareTo(exp1.toString()); break;
                    case 10:condition = 0 >= exp2.toString().compareTo(exp1.toString()); break;
                    default:condition = 0 == exp2.toString().compareTo(exp1.toString()); break;
                }
                state = 1;
            }
            else if('$' == c)
            {
                StringBuffer buff = null;
                // Only $0..$9 are possible; a non-digit gives index -1 and throws.
                c = temp.charAt(++i);
                int index = "0123456789".indexOf(c);
                switch(state)
                {
                    // Operand text goes to exp1 until the first operator character appears, and to
                    // exp2 after that.
                    case 0: buff = (0 == method) ? exp1 : exp2; buff.append(args[index]); break;
                    case 1: if(condition) result.append(args[index]); break;
                    case 2: if(!condition) result.append(args[index]); break;
                }
            }
            else if(':'  == c) state = 2;
            else if('='  == c) method |= 0x00000002;
            else if('!'  == c) method |= 0x00000001;
            else if('<'  == c) method |= 0x00000004;
            else if('>'  == c) method |= 0x00000008;
            else
            {
                StringBuffer buff = null;
                switch(state)
                {
                    case 0: buff = (0 == method) ? exp1 : exp2; buff.append(c); break;
                    case 1: if(condition) result.append(c); break;
                    case 2: if(!condition) result.append(c); break;
                }
            }
        }

        // Without a '?' the result is just the left operand.
        if(0 == state)
        {
            result = exp1;
        }

        return result;
    }


    /* marks a line break ('|') at every space after which the next word
     * would not fit into textW
     */
    private char[]
    wrapText(String text, int textW)
    {
	char c;
	char[] input = text.toCharArray();
	// chars is the same array as input, so the marks written below are what is returned.
	char[] chars = input;
	int i = 0;
	int j = 0;
	int k = 0;
	int l = 0;
	int spaceWidth = getCharWidth(' ');
	for (i = 0; i < input.length; i++)
	{
	    if (input[i] == ' ')
	    {
		j = i + 1;
		k = 0;
	
		while (j < input.length)
		{
		    c = input[j];
	
		    if (c == ' ')
		    {
			break;
		    }
		    else if (c == '|' || c == '¶')
		    {
			break;
		    }
		    else if (k + l > textW)//wordWidth + lineWidth
		    {
			break;
		    }
		    k += getCharWidth(c) + spacing;
		    j++;
		}
	
		// At each space the next word is measured. If the line so far plus the space plus that
		// word exceeds textW, the space becomes a line break. Example: textW 50, line 40, space 4,
		// word 10 gives 54, so the line breaks. A single word wider than textW is never split.
		if (k + l + spaceWidth > textW)
		{
		    input[i] = '|';
		}
		else
		{
		    l += spaceWidth;
		}
	    }
	    if (input[i] != '|' && input[i] != '¶' && input[i] != ' ')
		{
		    l += getCharWidth(input[i]) + spacing;
		}
		else if (input[i] == '|' || input[i] == '¶')
		{
		    // An explicit '|' or '¶' starts a new line width count.
		    l = 0;
		}
	}
    return chars;
    }

    
    /**
     * splits a string into multiple lines which are grouped into pages. The number of lines per page
     * is determined by the given area divided by the font height; a '¶' also starts a new page.
     *
     * @param input the string to separate
     * @param maxWidth the maximum width of each line in pixels
     * @param area the height limit which defines how many lines fit on one page
	 * @return a string array of lines for each page
     */	
    public final String[][]
    splitLines(String input, int maxWidth, int area) {
        // A non-positive area means practically no page limit.
        if(area <= 0) area = 10000;

        Vector paragraphs = new Vector();
        Vector lines = new Vector();
        StringBuffer currentLine = new StringBuffer();
        int limit;
        
    	//calculate maximum number of lines 
    	limit = Math.max(1, area / getHeight());

        char[] chars = wrapText(input, maxWidth);

        for (int i = 0, len = chars.length; i < len; i++) {
            if (chars[i] == '|' || chars[i] == '¶')  //line delimiter
            {
            	lines.addElement(currentLine.toString());
            	currentLine = new StringBuffer();
            	limit--;
            } 
            else 
            {
                currentLine.append(chars[i]);
            }
            
            // A page closes after limit line breaks, or at every '¶'.
            if(limit <= 0 || chars[i] == '¶') //line numbers are iterated over or we have a preferred linebreak --> starting...
            {
        		paragraphs.addElement(lines);
                lines = new Vector();

                limit = Math.max(1, area / getHeight());
            }
        }

        // The last line is always added, so the result always has at least one page with at least
        // one (possibly empty) line.
        lines.addElement(currentLine.toString());
        paragraphs.addElement(lines);

        String[][] result = new String[paragraphs.size()][];
        for(int i = 0; i < result.length; i++)
        {
            Vector lins = (Vector) paragraphs.elementAt(i);
            result[i] = new String[lins.size()];
            for(int j = 0; j < result[i].length; j++)
            {
                result[i][j] = (String) lins.elementAt(j);
            }
        }
        return result;
    }
    
    /**
     * truncates the text to fit the maxWidth.
     */
	
    public final String
    truncate(String text, int maxWidth)
    {
        String ellipsis = "...";
        // The ellipsis width is counted from the start. Letter spacing is included in the sum
        // below.
        if(maxWidth >= getStringWidth(text)) return text;
        int accWidth = getStringWidth(ellipsis);
        int i;
        for(i=0; i<text.length(); i++)
        {
            int charWidth = getCharWidth(text.charAt(i));
            accWidth += charWidth + spacing;
            if(accWidth > maxWidth) break;
        }
        // Example: maxWidth 30, "..." 8 wide, characters 6 wide: 14, 20, 26, 32, so the loop
        // breaks at i=3 and three characters plus "..." are kept.
        return new StringBuffer().append(text.substring(0,i)).append(ellipsis).toString();
    }
    
}
