/*
 * Static helpers and shared state for the game. They cover 8.8 fixed-point and integer maths, a
 * quarter-wave sine table loaded from a resource when the class initialises, packed nibble and bit
 * arrays, and a 256-character text buffer that callers fill with resetText and the append methods
 * before drawText renders it. They also hold HUD and menu drawing routines that cut regions out of
 * SpriteCache atlas images by clipping, and a scrolling screen driven by drawMap, updateTick and
 * spawnObject. Per-level records are updated by recordResult, summarised by updateProgress and
 * turned into a comma-separated string by serialize. That string is kept in record 1 of a record
 * store named through setStoreName, and deserialize must read it back in exactly the written order
 * because every reader shares one cursor.
 */
package game4;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
	public static final Random random = new Random();
	/**
	 * Quarter-wave table of 90 signed bytes filled from the "sin" resource in the static
	 * initialiser; sinLookup adds 128 to each entry and mirrors it into the other three quadrants.
	 */
	public static byte[] sinTable = new byte[ 360 / 4 ];
	/**
	 * Id compared against the sound updateScreen would start, so the same track is not restarted;
	 * starts at 255, which matches none of the ids used there.
	 */
	public static int screenId;
	public static boolean active;
	/**
	 * Byte copy of textChars used by the bitmap-glyph path of drawText; both buffers hold 256
	 * entries, and the append methods do not check that limit.
	 */
	private static byte[] textBytes;
	private static char[] textChars;
	private static int textLength;
	private static char[] singleChar;
	/**
	 * Scratch buffer for drawDial's rotated points; 30 slots are allocated and the first 16 are
	 * used.
	 */
	private static final int[] tempCoords;
	public static boolean bonusUnlocked;
	public static boolean stageOneUnlocked;
	public static boolean progressChanged;
	public static boolean bonusEarned;
	public static int unlockCount;
	public static int lastSlot;
	/**
	 * The seven arrays below hold one entry per level (21), indexed by level minus one; a zero in
	 * bestScores means no time has been recorded yet.
	 */
	public static int[] bestScores;
	public static int[] bestPercents;
	public static int[] bestDamages;
	public static boolean[] completedA;
	public static boolean[] completedB;
	public static boolean[] completedC;
	public static boolean[] completedD;
	public static int cumulativeTotal;
	/**
	 * Six best times filled by mode 2 of recordResult; updateProgress only counts their sum when
	 * all six are non-zero.
	 */
	public static int[] stageScores;
	public static int[] slotCounts;
	public static int[] slotBests;
	public static int totalDamage;
	public static int maxDistance;
	public static int stageTotal;
	public static int slotTotal;
	public static int progress;
	public static Entity activeItem;
	public static int spawnIndex;
	private static String storeName;
	/**
	 * Cursor into the save string shared by the readFirst/readNext parsers: the index of the last
	 * comma consumed.
	 */
	private static int parseIndex;
	
	/**
	 * Fixed-point product with 8 fractional bits (256 means 1.0): 384 * 512 >> 8 = 768, that is
	 * 1.5 * 2.0 = 3.0.
	 */
	public static final int mulFixed( int a, int b )
	{
		return a * b >> 8;
	}
	
	/**
	 * Fixed-point quotient with 8 fractional bits: (768 << 8) / 512 = 384, that is 3.0 / 2.0 =
	 * 1.5; b must not be zero.
	 */
	public static final int divFixed( int a, int b )
	{
		return ( a << 8 ) / b;
	}
	
	public static final int clamp( int value, int lo, int hi )
	{
		if( value > hi )
		{
			return hi;
		}
		if( value < lo )
		{
			return lo;
		}
		return value;
	}
	
	/**
	 * Reduces a random int modulo bound, so bound must be positive; zero throws
	 * ArithmeticException.
	 */
	public static final int randomInt( int bound )
	{
		return Math.abs( random.nextInt() ) % bound;
	}
	
	/**
	 * Result lies from lo up to but not including hi, so hi must be greater than lo.
	 */
	public static final int randomRange( int lo, int hi )
	{
		return randomInt( hi - lo ) + lo;
	}
	
	public static final int abs( int v )
	{
		if( v >= 0 )
		{
			return v;
		}
		return -v;
	}
	
	/**
	 * Alpha-max-beta-min estimate of the vector length: the shifts add up to (246 * larger + 102 *
	 * smaller) / 256. For x = 3, y = 4: (984 + 306) >> 8 = 5.
	 */
	public static final int approxDistance( int x, int y )
	{
		if( x < 0 )
		{
			x = -x;
		}
		if( y < 0 )
		{
			y = -y;
		}
		int lo, hi;
		if( x < y )
		{
			lo = x;
			hi = y;
		}
		else
		{
			lo = y;
			hi = x;
		}
		return( ( hi << 8 ) + ( hi << 3 ) - ( hi << 4 ) - ( hi << 1 ) + ( lo << 7 ) - ( lo << 5 ) + ( lo << 3 ) - ( lo << 1 ) ) >> 8;
	}
	
	/**
	 * Uses strict comparisons, so rectangles whose edges only touch count as overlapping: x1 = 0,
	 * w1 = 10 against x2 = 10 is not rejected.
	 */
	public static final boolean rectOverlap( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
	{
		if( x1 + w1 < x2 )
		{
			return false;
		}
		if( x1 > x2 + w2 )
		{
			return false;
		}
		if( y1 + h1 < y2 )
		{
			return false;
		}
		if( y1 > y2 + h2 )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Moves a quarter of the way towards target each call, for example 0 to 2 when target is 10.
	 * When the shift stops making progress (9 towards 10 gives 37 >> 2 = 9), it snaps to target so
	 * the value cannot stall one step short.
	 */
	public static final int easeSlow( int cur, int target )
	{
		if( cur != target )
		{
			int prev = cur;
			cur = cur * 3 + target >> 2;
			if( prev == cur )
			{
				cur = target;
			}
		}
		return cur;
	}
	
	/**
	 * Same as easeSlow but with an eighth of the gap per call: 0 towards 16 gives 2.
	 */
	public static final int easeFast( int cur, int target )
	{
		if( cur != target )
		{
			int prev = cur;
			cur = cur * 7 + target >> 3;
			if( prev == cur )
			{
				cur = target;
			}
		}
		return cur;
	}
	
	/**
	 * Moves by a fixed step and lands exactly on target once the gap is smaller than step: 0
	 * towards 10 in steps of 4 gives 4, 8, then 10.
	 */
	public static final int stepTowards( int cur, int target, int step )
	{
		if( abs( target - cur ) < step )
		{
			cur = target;
		}
		else
		{
			cur += target < cur ? -step : step;
		}
		return cur;
	}
	
	/**
	 * Resources live under the "/h" folder: "sin" and "/sin" both resolve to "/h/sin", loaded
	 * through the class of GMIDlet.INSTANCE, which must already be set.
	 */
	public static final DataInputStream openResource( String name )
	{
		Class cls = GMIDlet.INSTANCE.getClass();
		String path = name;
		path = new StringBuffer().append( path.startsWith( "/" ) ? "/h" : "/h/" ).append( path ).toString();
		System.out.println( path );
		return new DataInputStream( cls.getResourceAsStream( path ) );
	}
	
	/**
	 * Reads a lookup header: an unsigned count, then for each entry an id byte and a short that
	 * adds to a running offset. On a match it skips that running offset from the current position
	 * and returns the same stream. For example, entries (5, 10) and (7, 20) make key 7 skip 30
	 * bytes. When no entry matches, or the count is 0, the stream is closed and null is returned.
	 */
	public static final DataInputStream seekKey( DataInputStream in, int key )
	{
		new StringBuffer().append( "Finding key: " ).append( key ).toString();
		try
		{
			int offset = 0;
			for( int n = in.readUnsignedByte() - 1; n >= 0; n-- )
			{
				int id = in.readUnsignedByte();
				offset += in.readShort();
				if( key == id )
				{
					in.skip( offset );
					return in;
				}
			}
			in.close();
		}
		catch( IOException ex )
		{
			IOException ex1 = ex;
			ex.printStackTrace();
		}
		new StringBuffer().append( "failed to find key: " ).append( key ).toString();
		return null;
	}
	
	/**
	 * readFully demands exactly buf.length bytes; on an IOException the buffer keeps whatever was
	 * read and the method returns quietly.
	 */
	public static final void readResourceBytes( byte[] buf, String name )
	{
		try
		{
			DataInputStream stream;
			( stream = openResource( name ) ).readFully( buf );
			stream.close();
		}
		catch( IOException ex )
		{
			new StringBuffer().append( "Error: readByteArray(" ).append( name ).append( ") failed!" ).toString();
			return;
		}
	}
	
	/**
	 * Normalises angle into 0..359 and then mirrors the 90-entry table: 90..179 reads index 179 -
	 * angle, 180..269 negates index angle - 180, and 270..359 negates index 359 - angle. For
	 * example, -30 becomes 330 and returns -(sinTable[29] + 128). The +128 shifts the signed byte
	 * into 0..255, so results range from -255 to 255.
	 */
	public static final int sinLookup( int angle )
	{
		while( angle < 0 )
		{
			angle += 360;
		}
		for( ; angle >= 360; angle -= 360 )
		{
		}
		if( angle < 90 )
		{
			return sinTable[ angle ] + 128;
		}
		if( angle < 180 )
		{
			return sinTable[ 179 - angle ] + 128;
		}
		if( angle < 270 )
		{
			return -( sinTable[ angle - 180 ] + 128 );
		}
		return -( sinTable[ 359 - angle ] + 128 );
	}
	
	/**
	 * Returns sinLookup of angle minus 90; for angle 0 this reads the 270..359 branch at index 89,
	 * negated.
	 */
	public static final int cosLookup( int angle )
	{
		return sinLookup( angle - 90 );
	}
	
	/**
	 * Packs eight 4-bit values per int, rounding up: 9 nibbles need (9 + 7) >> 3 = 2 ints.
	 */
	public static final int[] newNibbleArray( int count )
	{
		return new int[ count + 7 >> 3 ];
	}
	
	/**
	 * Word idx >> 3, shift (idx & 7) * 4: index 10 reads bits 8..11 of word 1.
	 */
	public static final int getNibble( int[] arr, int idx )
	{
		return arr[ idx >> 3 ] >>> ( ( idx & 7 ) << 2 ) & 15;
	}
	
	/**
	 * Clears the 4-bit slot before OR-ing in the new value; value must lie in 0..15, because
	 * larger values would set bits of the following nibbles.
	 */
	public static final void setNibble( int[] arr, int idx, int value )
	{
		int shift = ( idx & 7 ) << 2;
		value <<= shift;
		arr[ idx >> 3 ] = ( arr[ idx >> 3 ] & ~( 15 << shift ) ) | value;
	}
	
	/**
	 * Packs 32 flags per int, rounding up: 33 flags need 2 ints.
	 */
	public static final int[] newBitArray( int count )
	{
		return new int[ count + 31 >> 5 ];
	}
	
	public static final int getBit( int[] arr, int idx )
	{
		return arr[ idx >> 5 ] >>> ( idx & 31 ) & 1;
	}
	
	/**
	 * Chooses background sound from GameLoop.gameState. States 1 and 7 always restart their track.
	 * States 2 and 6 pick a track by level only while TileMap.collisionDirty is false, and levels
	 * in neither list leave the sound as it is. States 3 and 4 restart only when screenId differs
	 * from the wanted track.
	 */
	public static final void updateScreen()
	{
		switch( GameLoop.gameState )
		{
			case 1:
			{
				GMIDlet.stopMusic();
				GMIDlet.playSound( 0 );
				return;
			}
			case 2:
			case 6:
			{
				if( !TileMap.collisionDirty )
				{
					switch( GameLoop.level )
					{
						case 1:
						case 3:
						case 5:
						case 9:
						case 10:
						case 12:
						case 13:
						case 16:
						case 20:
						{
							if( screenId != 4 )
							{
								GMIDlet.stopMusic();
								GMIDlet.playSound( 4 );
							}
							break;
						}
						case 2:
						case 4:
						case 6:
						case 7:
						case 8:
						case 11:
						case 14:
						case 15:
						case 18:
						case 21:
						{
							if( screenId != 0 )
							{
								GMIDlet.stopMusic();
								GMIDlet.playSound( 0 );
							}
							break;
						}
					}
					return;
				}
				break;
			}
			case 3:
			{
				if( screenId != 3 )
				{
					GMIDlet.stopMusic();
					GMIDlet.playSound( 3 );
				}
				break;
			}
			case 4:
			{
				if( screenId != 5 )
				{
					GMIDlet.stopMusic();
					GMIDlet.playSound( 5 );
					return;
				}
				break;
			}
			case 5:
			{
				return;
			}
			case 7:
			{
				GMIDlet.stopMusic();
				GMIDlet.playSound( 2 );
				return;
			}
		}
	}
	
	public static final void resetText()
	{
		textLength = 0;
	}
	
	/**
	 * No bounds check: callers must keep the text under the 256-character buffer size.
	 */
	public static final void appendChar( char c )
	{
		textChars[ textLength ] = c;
		++textLength;
	}
	
	public static final void appendInt( int value )
	{
		appendNumber( value, 1 );
	}
	
	/**
	 * minDigits works as a power-of-ten floor for the leading divisor rather than a digit count.
	 * The loop lowers div from 1,000,000 until it is no larger than value or minDigits, so 42
	 * gives div 10 and "42", 0 with minDigits 1 gives "0", and 7 with minDigits 100 gives "007".
	 * Digits are right only for magnitudes below 10,000,000, since the first divisor is 1,000,000.
	 */
	public static final void appendNumber( int value, int minDigits )
	{
		int pos = textLength;
		int neg;
		if( ( neg = ( value < 0 ? 1 : 0 ) ) != 0 )
		{
			textChars[ pos ] = '-';
			value = -value;
			++pos;
		}
		int div;
		for( div = 1000000; div > value && div > minDigits; div /= 10 )
		{
		}
		while( div > 0 )
		{
			textChars[ pos ] = ( char )( '0' + value / div );
			value %= div;
			++pos;
			div /= 10;
		}
		textLength = pos;
	}
	
	/**
	 * Two render paths. When SpriteCache reports a loaded or ready state, the buffer is drawn with
	 * the HUD system font, using anchors TOP|LEFT, TOP|HCENTER and TOP|RIGHT for align 0, 1 and 2,
	 * raised 5 pixels. Otherwise it is drawn as bitmap glyphs, with the x alignment worked out by
	 * hand from the measured width.
	 */
	public static final void drawText( int x, int y, int font, int style, int align, Graphics g )
	{
		if( SpriteCache.isLoaded || SpriteCache.isReady )
		{
			if( style == 8 )
			{
				g.setColor( 0 );
			}
			else
			{
				g.setColor( 16777215 );
			}
			int baseline = 0;
			switch( align )
			{
				case 0:
				{
					baseline = 20;
					break;
				}
				case 1:
				{
					baseline = 17;
					break;
				}
				case 2:
				{
					baseline = 24;
					break;
				}
			}
			g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
			g.setFont( GameLoop.hudFont );
			g.drawChars( textChars, 0, textLength, x, y - 5, baseline );
			return;
		}
		// Glyph tables are matched by byte value, so each char is narrowed to its low 8 bits.
		byte[] bytes = textBytes;
		for( int k = textLength - 1; k >= 0; --k )
		{
			bytes[ k ] = ( byte )textChars[ k ];
		}
		if( align != 0 )
		{
			// Centring subtracts half the width: a 40-pixel string with align 1 starts 20 pixels
			// left of x.
			int width = measureText( bytes, 0, textLength, font );
			if( align == 1 )
			{
				x -= width >> 1;
			}
			else if( align == 2 )
			{
				x -= width;
			}
		}
		drawGlyphs( bytes, 0, textLength, x, y, font, style, g );
	}
	
	/**
	 * The fourth parameter is ignored; style 9 picks BitmapFont mode 1, and text is always
	 * anchored TOP|LEFT.
	 */
	public static final void drawLabel( final String text, final int x, final int y, int dummy, final int style, final Graphics graph )
	{
		int mode = 0;
		if( style == 9 )
		{
			mode = 1;
		}
		graph.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		BitmapFont.drawString( mode, text, x, y, 20 );
	}
	
	public static final void drawTextAt( int value, int x, int y, int font, int style, int align, Graphics g )
	{
		resetText();
		appendInt( value );
		drawText( x, y, font, style, align, g );
	}
	
	public static final void drawPercentText( int value, int x, int y, int font, int style, int align, Graphics g )
	{
		resetText();
		appendInt( value );
		appendChar( '%' );
		drawText( x, y, font, style, align, g );
	}
	
	/**
	 * A non-negative index draws localised text SpriteCache.texts[index]. A negative index draws
	 * image localizedImages[-index - 1], so -1 maps to 0 and -3 to 2, centred on x and y + 1 with
	 * anchor HCENTER|VCENTER, and only if those images exist.
	 */
	public static final void drawMarker( int index, int x, int y, int colorStyle, int style, int align, Graphics g )
	{
		if( index >= 0 )
		{
			int baseline = 0;
			switch( align )
			{
				case 0:
				{
					baseline = 20;
					break;
				}
				case 1:
				{
					baseline = 17;
					break;
				}
				case 2:
				{
					baseline = 24;
					break;
				}
			}
			int mode = 0;
			if( style == 9 )
			{
				mode = 1;
			}
			g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
			BitmapFont.drawString( mode, SpriteCache.texts[ index ], x, y, baseline );
			return;
		}
		if( SpriteCache.localizedImages != null )
		{
			g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
			g.drawImage( SpriteCache.localizedImages[ -index - 1 ], x, y + 1 + 0, 3 );
		}
	}
	
	/**
	 * Sums advances from start up to end (exclusive): a space adds 4 pixels, and '*' resets the
	 * width to 0 because drawGlyphs treats it as a line break, so the result is the width of the
	 * last line.
	 */
	private static final int measureText( byte[] text, int start, int end, int font )
	{
		int pos = start;
		int stop = end;
		int width = 0;
		if( text == null )
		{
			return 0;
		}
		byte[] advances = SpriteCache.glyphX[ font ];
		byte[] chars = SpriteCache.glyphChars[ font ];
		byte count = SpriteCache.fontGlyphCounts[ font ];
		byte spacing = SpriteCache.fontSpacing[ font ];
		while( pos < stop )
		{
			byte ch = text[ pos++ ];
			if( ch == 32 )
			{
				width += 4;
			}
			else
			{
				if( ch == 42 )
				{
					width = 0;
				}
				else
				{
					// Searches the glyph list backwards; a character that is not in the list
					// leaves gi at 0, so glyph 0 stands in for it.
					int gi = count;
					while( gi != 0 )
					{
						--gi;
						if( ch == chars[ gi ] )
						{
							break;
						}
					}
					width += advances[ gi ] + spacing;
				}
			}
		}
		return width;
	}
	
	/**
	 * The on-screen test uses only the starting y, so later lines moved down by '*' are not tested
	 * again. The glyphWidth entry serves as a vertical offset, glyphX as cell width and advance,
	 * glyphY as cell height, and glyphIndices as the cell's x position inside atlas image
	 * images[style].
	 */
	private static final void drawGlyphs( byte[] text, int start, int end, int startX, int y, int font, int style, Graphics g )
	{
		if( y < 0 || y > GameCanvas.screenHeight )
		{
			return;
		}
		int pos = start;
		int stop = end;
		int x = startX;
		if( text == null )
		{
			return;
		}
		short[] glyphIdx = SpriteCache.glyphIndices[ font ];
		byte[] glyphX = SpriteCache.glyphX[ font ];
		byte[] glyphY = SpriteCache.glyphY[ font ];
		byte[] glyphWidth = SpriteCache.glyphWidth[ font ];
		byte[] glyphChars = SpriteCache.glyphChars[ font ];
		byte count = SpriteCache.fontGlyphCounts[ font ];
		byte spacing = SpriteCache.fontSpacing[ font ];
		while( pos < stop )
		{
			byte ch = text[ pos++ ];
			if( ch == 32 )
			{
				x += 4;
			}
			else
			{
				if( ch == 42 )
				{
					x = startX;
					y += 10;
				}
				else
				{
					int gi = count;
					while( gi != 0 )
					{
						--gi;
						if( ch == glyphChars[ gi ] )
						{
							break;
						}
					}
					int lineY = y + glyphWidth[ gi ];
					// Styles 8 and 9 route each character through BitmapFont one at a time,
					// advancing by its own character width instead of the glyph table.
					if( style == 8 || style == 9 )
					{
						singleChar[ 0 ] = ( char )ch;
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						int mode = 0;
						if( style == 9 )
						{
							mode = 1;
						}
						BitmapFont.drawChars( mode, singleChar, 0, 1, x, lineY, 0 );
						x += BitmapFont.charAdvance( 0, singleChar[ 0 ] );
					}
					else
					{
						// Clips to the glyph cell and shifts the atlas left by the cell's source
						// x, so only that glyph appears at x.
						g.setClip( x, lineY, glyphX[ gi ], glyphY[ gi ] );
						g.drawImage( SpriteCache.images[ style ], x - glyphIdx[ gi ], lineY, 0 );
						x += glyphX[ gi ] + spacing;
					}
				}
			}
		}
	}
	
	/**
	 * Passing -1 for both colours makes drawCross keep the current colour.
	 */
	public static final void drawGauge( Graphics g, int x1, int y1, int x2, int y2 )
	{
		drawCross( g, x1, y1, x2, y2, -1, -1 );
	}
	
	/**
	 * Draws four one-pixel offset copies as an outline, then the line itself on top; -1 for either
	 * colour keeps whatever colour is current.
	 */
	public static final void drawCross( Graphics g, int x1, int y1, int x2, int y2, int outlineColor, int lineColor )
	{
		if( outlineColor != -1 )
		{
			g.setColor( outlineColor );
		}
		g.drawLine( x1 + 1, y1, x2 + 1, y2 );
		g.drawLine( x1 - 1, y1, x2 - 1, y2 );
		g.drawLine( x1, y1 + 1, x2, y2 + 1 );
		g.drawLine( x1, y1 - 1, x2, y2 - 1 );
		if( lineColor != -1 )
		{
			g.setColor( lineColor );
		}
		g.drawLine( x1, y1, x2, y2 );
	}
	
	/**
	 * Eight model points with 8 fractional bits (-2048 is -8 pixels) are rotated by the negated
	 * angle in place. Arcs and discs are drawn at the rotated positions, and the centre is covered
	 * by a 26x18 cut from image 39.
	 */
	public static final void drawDial( Graphics g, int cx, int cy, int angle )
	{
		angle = -angle;
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		final int[] coords;
		( coords = GameUtil.tempCoords )[ 0 ] = -2048;
		coords[ 1 ] = 0;
		coords[ 2 ] = 2048;
		coords[ 3 ] = 0;
		coords[ 4 ] = -1024;
		coords[ 5 ] = 8192;
		coords[ 6 ] = 1024;
		coords[ 7 ] = 8192;
		coords[ 8 ] = 0;
		coords[ 9 ] = 7680;
		coords[ 10 ] = 0;
		coords[ 11 ] = 6656;
		coords[ 12 ] = -512;
		coords[ 13 ] = 8192;
		coords[ 14 ] = -1024;
		coords[ 15 ] = 0;
		final int cosA = GameUtil.cosLookup( angle );
		final int sinA = GameUtil.sinLookup( angle );
		int idx = 14;
		while( idx >= 0 )
		{
			final int px = coords[ idx ];
			final int py = coords[ idx + 1 ];
			// Products carry 16 fractional bits (8 from the point, 8 from the table), so shifting
			// right by 16 returns pixels; adding 1 to negative results offsets the downward
			// rounding of the arithmetic shift.
			final int rx = px * cosA - py * sinA;
			final int ry = px * sinA + py * cosA;
			coords[ idx ] = ( rx >> 16 ) + cx + ( ( rx < 0 ) ? 1 : 0 );
			coords[ idx + 1 ] = ( ry >> 16 ) + cy + ( ( ry < 0 ) ? 1 : 0 );
			idx -= 2;
		}
		g.setColor( 2236962 );
		g.fillArc( cx - 32, cy - 32, 64, 64, angle - 5 + 90, 10 );
		g.fillArc( coords[ 6 ] - 32, coords[ 7 ] - 32, 64, 64, angle - 5 + 90 + 180, 25 );
		g.fillArc( coords[ 4 ] - 32, coords[ 5 ] - 32, 64, 64, angle - 5 + 90 + 180 - 15, 25 );
		g.fillArc( coords[ 8 ] - 4, coords[ 9 ] - 4, 8, 8, 0, 360 );
		g.fillArc( coords[ 10 ] - 4, coords[ 11 ] - 4, 8, 8, 0, 360 );
		drawCross( g, coords[ 12 ], coords[ 13 ], coords[ 14 ], coords[ 15 ], 4473667, 9210763 );
		g.setClip( cx - 13, cy - 11, 26, 18 );
		g.drawImage( SpriteCache.images[ 39 ], cx - 13 - 142, cy - 11 - 16, 0 );
	}
	
	/**
	 * Every true result needs GameLoop.introSeen to be false. A latched unlock flag answers at
	 * once; otherwise progress is recomputed and compared with 50 for index 0 and 75 for index 1.
	 */
	public static final boolean canAdvance( int index )
	{
		if( GameUtil.stageOneUnlocked && index == 0 )
		{
			if( GameLoop.introSeen )
			{
				return false;
			}
			return true;
		}
		else
		{
			if( GameUtil.bonusUnlocked && index == 1 )
			{
				if( GameLoop.introSeen )
				{
					return false;
				}
				return true;
			}
			else
			{
				final boolean found = false;
				updateProgress();
				int prog = progress;
				if( index == 0 && prog >= 50 )
				{
					if( GameLoop.introSeen )
					{
						return false;
					}
					return true;
				}
				else if( index == 1 && prog >= 75 )
				{
					if( GameLoop.introSeen )
					{
						return false;
					}
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}
	
	/**
	 * Recomputes derived totals from the level records: progress sums bestPercents of levels whose
	 * kind is not 4, divides by 14 and caps at 100. For example, fourteen levels at 100 give 1400
	 * / 14 = 100. The unlock flags only ever latch to true here, and only while introSeen is
	 * false.
	 */
	public static final void updateProgress()
	{
		totalDamage = 0;
		progress = 0;
		for( int idx = 0; idx < 21; ++idx )
		{
			totalDamage += bestDamages[ idx ];
			if( GameLoop.levelKind( idx + 1 ) != 4 )
			{
				progress += bestPercents[ idx ];
			}
		}
		if( progress > 0 )
		{
			progress /= 14;
		}
		if( progress > 100 )
		{
			progress = 100;
		}
		// stageTotal counts only when all six stage times are set; any zero entry forces the total
		// back to 0.
		stageTotal = 0;
		boolean zeroFound = false;
		for( int j = 0; j < 6; ++j )
		{
			if( stageScores[ j ] == 0 )
			{
				zeroFound = true;
			}
			stageTotal += stageScores[ j ];
		}
		if( zeroFound )
		{
			stageTotal = 0;
		}
		slotTotal = 0;
		for( int j = 0; j < 3; ++j )
		{
			slotTotal += slotBests[ j ];
		}
		if( !GameLoop.introSeen )
		{
			if( progress >= 50 )
			{
				stageOneUnlocked = true;
			}
			if( progress >= 75 )
			{
				bonusUnlocked = true;
			}
		}
	}
	
	/**
	 * Folds the finished round into the records for GameLoop.modeType, with GameLoop.level taken
	 * as 1-based, then refreshes the derived totals. Times keep the smaller value with 0 meaning
	 * unset, while percent, lives and goal values keep the larger.
	 */
	public static final void recordResult()
	{
		switch( GameLoop.modeType )
		{
			case 0:
			{
				if( GameUtil.bestScores[ GameLoop.level - 1 ] > RoundState.elapsedTime || GameUtil.bestScores[ GameLoop.level - 1 ] == 0 )
				{
					GameUtil.bestScores[ GameLoop.level - 1 ] = RoundState.elapsedTime;
				}
				boolean found = false;
				// Percent cleared uses integer division: 3 of 4 gives 75, and a round with no
				// total counts as 100.
				int percent = ( RoundState.total > 0 ) ? ( 100 * RoundState.cleared / RoundState.total ) : 100;
				if( GameUtil.bestPercents[ GameLoop.level - 1 ] < percent )
				{
					GameUtil.bestPercents[ GameLoop.level - 1 ] = percent;
				}
				if( GameUtil.bestDamages[ GameLoop.level - 1 ] < RoundState.lives )
				{
					GameUtil.bestDamages[ GameLoop.level - 1 ] = RoundState.lives;
				}
				// unlockCount becomes the 1-based number of the first level with no time, percent
				// or lives recorded; if every level has a record it is 21.
				for( int idx = 0; idx < 21; ++idx )
				{
					if( GameUtil.bestScores[ idx ] == 0 && GameUtil.bestPercents[ idx ] == 0 && GameUtil.bestDamages[ idx ] == 0 )
					{
						found = true;
						GameUtil.unlockCount = idx + 1;
						break;
					}
				}
				if( !found || GameUtil.unlockCount > 21 )
				{
					GameUtil.unlockCount = 21;
				}
				progressChanged = true;
				break;
			}
			case 2:
			{
				if( GameUtil.stageScores[ GameLoop.level - 1 ] > RoundState.elapsedTime || GameUtil.stageScores[ GameLoop.level - 1 ] == 0 )
				{
					GameUtil.stageScores[ GameLoop.level - 1 ] = RoundState.elapsedTime;
					break;
				}
				break;
			}
			case 3:
			{
				cumulativeTotal += RoundState.lives;
				lastSlot = GameLoop.level;
				if( cumulativeTotal > maxDistance )
				{
					maxDistance = cumulativeTotal;
				}
				bonusEarned = true;
				break;
			}
			case 4:
			{
				GameUtil.slotCounts[ GameLoop.level - 1 ] = 0;
				if( GameUtil.slotBests[ GameLoop.level - 1 ] < HudPanel.goalValue )
				{
					GameUtil.slotBests[ GameLoop.level - 1 ] = HudPanel.goalValue;
				}
				break;
			}
		}
		updateProgress();
	}
	
	/**
	 * Builds a comma-separated record of 173 fields that deserialize reads back in the same order;
	 * booleans are written as "true" or "false". The unlock flags appear twice, and the second
	 * pair is the one that survives loading. The last field has no trailing comma, which
	 * readLastInt relies on.
	 */
	public static final String serialize( boolean record )
	{
		if( record )
		{
			recordResult();
		}
		String bestStr = "";
		String stageStr = "";
		String slotStr = "";
		for( int idx = 0; idx < 21; ++idx )
		{
			bestStr = new StringBuffer().append( bestStr ).append( GameUtil.bestScores[ idx ] ).append( "," ).append( GameUtil.bestPercents[ idx ] ).append( "," ).append( GameUtil.bestDamages[ idx ] ).append( "," ).append( GameUtil.completedA[ idx ] ).append( "," ).append( GameUtil.completedB[ idx ] ).append( "," ).append( GameUtil.completedC[ idx ] ).append( "," ).append( GameUtil.completedD[ idx ] ).append( "," ).toString();
		}
		for( int idx = 0; idx < 6; ++idx )
		{
			stageStr = new StringBuffer().append( stageStr ).append( GameUtil.stageScores[ idx ] ).append( "," ).toString();
		}
		for( int idx = 0; idx < 3; ++idx )
		{
			slotStr = new StringBuffer().append( slotStr ).append( GameUtil.slotCounts[ idx ] ).append( "," ).append( GameUtil.slotBests[ idx ] ).append( "," ).toString();
		}
		// With the intro seen, the unlock flags and unlockCount are reset in the live state as
		// well as in what gets written.
		if( GameLoop.introSeen )
		{
			progressChanged = ( bonusUnlocked = ( stageOneUnlocked = false ) );
			unlockCount = 1;
		}
		return new StringBuffer().append( unlockCount ).append( "," ).append( lastSlot ).append( "," ).append( progressChanged ).append( "," ).append( bonusEarned ).append( "," ).append( bonusUnlocked ).append( "," ).append( stageOneUnlocked ).append( "," ).append( bestStr ).append( cumulativeTotal ).append( "," ).append( stageStr ).append( slotStr ).append( bonusUnlocked ).append( "," ).append( stageOneUnlocked ).append( "," ).append( maxDistance ).append( "," ).append( SpriteCache.languageIndex ).append( "," ).append( GameLoop.seedA ).append( "," ).append( GameLoop.seedB ).append( "," ).append( GameLoop.seedC ).toString();
	}
	
	/**
	 * "F" is the marker loadSave returns when nothing is stored, and it leaves the defaults in
	 * place. Each read advances the shared parseIndex, so the order here must mirror serialize
	 * field for field. Malformed numbers or missing commas throw exceptions that this method does
	 * not catch.
	 */
	public static final void deserialize( String data )
	{
		if( data.equals( "F" ) )
		{
			return;
		}
		unlockCount = readFirstInt( data );
		lastSlot = readNextInt( data );
		progressChanged = readNextBool( data );
		bonusEarned = readNextBool( data );
		bonusUnlocked = readNextBool( data );
		stageOneUnlocked = readNextBool( data );
		for( int idx = 0; idx < 21; ++idx )
		{
			GameUtil.bestScores[ idx ] = readNextInt( data );
			GameUtil.bestPercents[ idx ] = readNextInt( data );
			GameUtil.bestDamages[ idx ] = readNextInt( data );
			GameUtil.completedA[ idx ] = readNextBool( data );
			GameUtil.completedB[ idx ] = readNextBool( data );
			GameUtil.completedC[ idx ] = readNextBool( data );
			GameUtil.completedD[ idx ] = readNextBool( data );
		}
		cumulativeTotal = readNextInt( data );
		for( int idx = 0; idx < 6; ++idx )
		{
			GameUtil.stageScores[ idx ] = readNextInt( data );
		}
		for( int idx = 0; idx < 3; ++idx )
		{
			GameUtil.slotCounts[ idx ] = readNextInt( data );
			GameUtil.slotBests[ idx ] = readNextInt( data );
		}
		bonusUnlocked = readNextBool( data );
		stageOneUnlocked = readNextBool( data );
		maxDistance = readNextInt( data );
		SpriteCache.languageIndex = ( byte )readNextInt( data );
		// seedA is parsed as a long, the only field read that way.
		GameLoop.seedA = readNextLong( data );
		GameLoop.seedB = readNextInt( data );
		GameLoop.seedC = readLastInt( data );
		updateProgress();
	}
	
	/**
	 * fill scales GameLoop.loadProgress to 0..29 pixels: 50 percent gives 14. Two bars grow
	 * outwards from a central frame, each drawn from image 4 cut by clip rectangles, with 3-pixel
	 * end caps that move with the bar ends. An extra icon appears only at the full 29.
	 */
	public static final void drawHealthBar( Graphics g )
	{
		int fill = clamp( 29 * GameLoop.loadProgress / 100, 0, 29 );
		final int bx = GameCanvas.centerX - 16;
		final int by = GameCanvas.centerY - 21;
		g.setClip( bx, by, 33, 43 );
		if( SpriteCache.images[ 4 ] == null )
		{
			SpriteCache.getImage( 4 );
		}
		g.drawImage( SpriteCache.images[ 4 ], bx - 131, by - 0, 0 );
		final int cx = GameCanvas.centerX - 16 - 3;
		final int cy = GameCanvas.centerY - 2 + 5;
		g.setClip( cx, cy, 3, 4 );
		g.drawImage( SpriteCache.images[ 4 ], cx - 31, cy - 36, 0 );
		final int sx = cx - 29;
		// The left bar is right-aligned against the frame: its clip starts 29 - fill pixels in, so
		// it grows leftwards.
		g.setClip( sx + ( 29 - fill ), cy, 29 - ( 29 - fill ), 4 );
		g.drawImage( SpriteCache.images[ 4 ], sx - 3, cy - 36, 0 );
		final int sx2 = sx - 3 + ( 29 - fill );
		g.setClip( sx2, cy, 3, 4 );
		g.drawImage( SpriteCache.images[ 4 ], sx2 - 0, cy - 36, 0 );
		final int ex = GameCanvas.centerX + 16;
		g.setClip( ex, cy, 3, 4 );
		g.drawImage( SpriteCache.images[ 4 ], ex - 0, cy - 36, 0 );
		final int ex2 = ex + 3;
		g.setClip( ex2, cy, fill, 4 );
		g.drawImage( SpriteCache.images[ 4 ], ex2 - 3, cy - 36, 0 );
		final int ex3 = ex2 + fill;
		g.setClip( ex3, cy, 3, 4 );
		g.drawImage( SpriteCache.images[ 4 ], ex3 - 31, cy - 36, 0 );
		if( fill == 29 )
		{
			final int dx = GameCanvas.centerX - 6;
			final int dy = GameCanvas.centerY - 7 + 5;
			g.setClip( dx, dy, 12, 14 );
			g.drawImage( SpriteCache.images[ 4 ], dx - 117, dy - 0, 0 );
		}
	}
	
	/**
	 * Does nothing below 8x12. Borders are 8 pixels at the sides, 12 at the top and 6 at the
	 * bottom, all cut from image 4 around a solid inner fill. Edges are tiled and then finished
	 * with a partial tile: with w = 100 the inner width is 84, giving two 30-pixel top tiles plus
	 * 24, and two 29-pixel bottom tiles plus 26.
	 */
	public static final void drawPanel( int x, int y, int w, int h, Graphics g )
	{
		if( w < 8 )
		{
			return;
		}
		if( h < 12 )
		{
			return;
		}
		int k = 0;
		final int innerX = x + 8;
		final int innerY = y + 12;
		final int innerW = w - 8 - 8;
		final int innerH = h - 12 - 6;
		g.setColor( 2228224 );
		g.setClip( innerX, innerY, innerW, innerH );
		g.fillRect( innerX, innerY, innerW, innerH );
		final int left = x;
		final int top = y;
		g.setClip( left, top, 8, 12 );
		g.drawImage( SpriteCache.images[ 4 ], left - 71, top - 0, 0 );
		final int right = x + w - 8;
		g.setClip( right, top, 8, 12 );
		g.drawImage( SpriteCache.images[ 4 ], right - 109, top - 0, 0 );
		final int left2 = x;
		final int bottom = y + h - 6;
		g.setClip( left2, bottom, 8, 6 );
		g.drawImage( SpriteCache.images[ 4 ], left2 - 71, bottom - 17, 0 );
		final int right2 = x + w - 8;
		g.setClip( right2, bottom, 8, 6 );
		g.drawImage( SpriteCache.images[ 4 ], right2 - 109, bottom - 17, 0 );
		int sideX = left;
		int sideY = innerY;
		k = 0;
		// Side edges repeat a 5-pixel slice of the atlas, with innerH % 5 covering the remainder.
		int sideSteps = innerH / 5;
		while( k < sideSteps )
		{
			g.setClip( sideX, sideY, 8, 5 );
			g.drawImage( SpriteCache.images[ 4 ], sideX - 71, sideY - 12, 0 );
			sideY += 5;
			++k;
		}
		g.setClip( sideX, sideY, 8, innerH % 5 );
		g.drawImage( SpriteCache.images[ 4 ], sideX - 71, sideY - 12, 0 );
		int right3 = x + w - 8;
		int sideY2 = innerY;
		k = 0;
		int sideSteps2 = innerH / 5;
		while( k < sideSteps2 )
		{
			g.setClip( right3, sideY2, 8, 5 );
			g.drawImage( SpriteCache.images[ 4 ], right3 - 109, sideY2 - 12, 0 );
			sideY2 += 5;
			++k;
		}
		g.setClip( right3, sideY2, 8, innerH % 5 );
		g.drawImage( SpriteCache.images[ 4 ], right3 - 109, sideY2 - 12, 0 );
		final int topX = innerX;
		final int topY = y;
		k = 0;
		int topSteps = innerW / 30;
		int topX2 = topX;
		while( k < topSteps )
		{
			g.setClip( topX2, topY, 30, 12 );
			g.drawImage( SpriteCache.images[ 4 ], topX2 - 79, topY - 0, 0 );
			topX2 += 30;
			++k;
		}
		g.setClip( topX2, topY, innerW % 30, 12 );
		g.drawImage( SpriteCache.images[ 4 ], topX2 - 79, topY - 0, 0 );
		final int botX = innerX;
		final int botY = y + h - 6;
		k = 0;
		int botSteps = innerW / 29;
		int botX2 = botX;
		while( k < botSteps )
		{
			g.setClip( botX2, botY, 29, 6 );
			g.drawImage( SpriteCache.images[ 4 ], botX2 - 80, botY - 17, 0 );
			botX2 += 29;
			++k;
		}
		g.setClip( botX2, botY, innerW % 29, 6 );
		g.drawImage( SpriteCache.images[ 4 ], botX2 - 80, botY - 17, 0 );
	}
	
	/**
	 * Draws only the tiles and title images that are already loaded, so it works before
	 * SpriteCache has loaded everything; particles and entities are drawn between the tile row and
	 * the titles.
	 */
	public static final void drawBackground( final Graphics g )
	{
		g.setColor( 0 );
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		if( SpriteCache.images[ 61 ] != null )
		{
			int tileY = GameCanvas.centerY - 104;
			for( int x = 0; x < GameCanvas.screenWidth; x += 16 )
			{
				g.drawImage( SpriteCache.images[ 61 ], x, tileY, 0 );
			}
		}
		Particles.render( g );
		Entity.renderAll( g );
		if( SpriteCache.images[ 2 ] != null && SpriteCache.images[ 1 ] != null )
		{
			g.drawImage( SpriteCache.images[ 1 ], GameCanvas.centerX, 34, 17 );
			g.drawImage( SpriteCache.images[ 2 ], GameCanvas.centerX, 3, 17 );
		}
	}
	
	/**
	 * Draws crossing 45-degree lines inside the clip: each step adds one line from the left and
	 * its mirror from the right. Starting h pixels left of x makes the first lines enter through
	 * the left edge, and step is the gap between lines, so 0 fills every column.
	 */
	public static final void drawStripes( Graphics g, int x, int y, int w, int h, int step )
	{
		int sx = x - h;
		final int ex = x + w;
		g.setClip( x, y, w, h );
		while( sx < ex )
		{
			g.drawLine( sx, y, sx + h, y + h );
			g.drawLine( ex + x - sx, y, ex + x - sx - h, y + h );
			sx += 1 + step;
		}
	}
	
	/**
	 * Reads the RGB parts of both colours by setting them on g, then paints steps equal bands,
	 * each shifted by an integer-divided delta. For example, red 200 to 100 in 4 steps gives dr =
	 * 25 and bands of 200, 175, 150 and 125. steps must be positive.
	 */
	public static final void fillGradient( Graphics g, int x, int y, int w, int h, int fromColor, int toColor, int steps, boolean horizontal )
	{
		g.setClip( x, y, w, h );
		g.setColor( fromColor );
		int redComponent = g.getRedComponent();
		int greenComponent = g.getGreenComponent();
		int blueComponent = g.getBlueComponent();
		g.setColor( toColor );
		int dr = ( redComponent - g.getRedComponent() ) / steps;
		int dg = ( greenComponent - g.getGreenComponent() ) / steps;
		int db = ( blueComponent - g.getBlueComponent() ) / steps;
		int cx = x;
		int cy = y;
		int cw = horizontal ? ( w / steps ) : w;
		int ch = horizontal ? h : ( h / steps );
		for( int i = 0; i < steps; ++i )
		{
			g.setColor( redComponent - dr * i, greenComponent - dg * i, blueComponent - db * i );
			g.fillRect( cx, cy, cw, ch );
			if( horizontal )
			{
				cx += cw;
			}
			else
			{
				cy += ch;
			}
		}
	}
	
	/**
	 * Draws a bevelled line: dark copies offset up and left, lighter copies down and right, then
	 * the centre line twice, the second time in the DOTTED stroke, before SOLID is restored.
	 */
	public static final void drawShadowLine( Graphics g, int x1, int y1, int x2, int y2 )
	{
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		g.setColor( 0 );
		g.drawLine( x1 - 1, y1, x2 - 1, y2 );
		g.drawLine( x1, y1 - 1, x2, y2 - 1 );
		g.setColor( 3811866 );
		g.drawLine( x1 + 1, y1, x2 + 1, y2 );
		g.drawLine( x1, y1 + 1, x2, y2 + 1 );
		g.setColor( 4729107 );
		g.drawLine( x1, y1, x2, y2 );
		g.setColor( 9069866 );
		g.setStrokeStyle( 1 );
		g.drawLine( x1, y1, x2, y2 );
		g.setStrokeStyle( 0 );
	}
	
	/**
	 * Scrolls ScrollList.lines upward: the first line starts at the bottom of the screen and rises
	 * one pixel for each unit of elapsed tick difference. Only lines within one line height of the
	 * screen are drawn.
	 */
	public static final void drawMap( Graphics g )
	{
		g.setColor( 0 );
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		int startY;
		int y = startY = GameCanvas.screenHeight - ( GameLoop.tick - GameLoop.stateEnterTick );
		int lineH = BitmapFont.getLineHeight( 1 );
		for( int idx = 0; idx < ScrollList.lines.length; ++idx )
		{
			if( y > -lineH && y < GameCanvas.screenHeight + lineH )
			{
				BitmapFont.drawString( 1, ScrollList.lines[ idx ], GameCanvas.centerX, y, 17 );
			}
			y += lineH;
		}
		Entity.renderAll( g );
		GameLoop.drawSoftKeys( g, 8 );
	}
	
	/**
	 * Drives the scrolling screen. Decrementing stateEnterTick on each call advances the scroll in
	 * drawMap, and the key bits shift it by a further 7 either way, with backward movement limited
	 * to elapsed of at least -7. When no entity is active, the next of eight spawn kinds is
	 * created, and the moving item is deactivated once it passes 4096 units beyond the edge it
	 * heads towards.
	 */
	public static final void updateTick()
	{
		int elapsed = GameLoop.tick - GameLoop.stateEnterTick;
		--GameLoop.stateEnterTick;
		if( Entity.countActive() == 0 )
		{
			spawnObject();
			spawnIndex = ( spawnIndex + 1 ) % 8;
		}
		if( activeItem != null )
		{
			activeItem.posX += 512 * activeItem.direction;
		}
		Entity.updateAll();
		if( GameUtil.activeItem.direction == 1 && GameUtil.activeItem.posX > Camera.camX + GameCanvas.worldCenterX + 4096 )
		{
			GameUtil.activeItem.active = false;
		}
		else if( GameUtil.activeItem.direction == -1 && GameUtil.activeItem.posX < Camera.camX - GameCanvas.worldCenterX - ( SpriteCache.entityBoxHeight[ GameUtil.activeItem.type ] << 8 ) - 4096 )
		{
			GameUtil.activeItem.active = false;
		}
		// Leaves by setting nextState to 1 after 1332 ticks of elapsed scroll, or earlier on the
		// 16384 key bit.
		if( elapsed > 1332 || ( GameCanvas.keyState & 16384 ) != 0 )
		{
			GameLoop.nextState = 1;
		}
		if( ( GameCanvas.keyState & 512 ) != 0 )
		{
			GameLoop.stateEnterTick -= 7;
		}
		if( ( GameCanvas.keyState & 8 ) != 0 && elapsed >= -7 )
		{
			GameLoop.stateEnterTick += 7;
		}
	}
	
	/**
	 * Even spawnIndex values move left, starting worldCenterX to the right of the camera; odd
	 * values move right, starting off the left side by worldCenterX plus the entity box width in
	 * 8.8 units. The vertical position is lifted by the entity's extra height plus 4096.
	 */
	public static final void spawnObject()
	{
		switch( GameUtil.spawnIndex )
		{
			case 0:
			{
				GameUtil.activeItem = Entity.spawn( 0, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 1 );
				break;
			}
			case 1:
			{
				GameUtil.activeItem = Entity.spawn( 35, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 1 );
				break;
			}
			case 2:
			{
				GameUtil.activeItem = Entity.spawn( 1, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 1 );
				break;
			}
			case 3:
			{
				GameUtil.activeItem = Entity.spawn( 2, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 1 );
				break;
			}
			case 4:
			{
				GameUtil.activeItem = Entity.spawn( 22, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 2 );
				break;
			}
			case 5:
			{
				GameUtil.activeItem = Entity.spawn( 16, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 1 );
				break;
			}
			case 6:
			{
				GameUtil.activeItem = Entity.spawn( 44, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 2 );
				break;
			}
			case 7:
			{
				GameUtil.activeItem = Entity.spawn( 23, Camera.camX, Camera.camY );
				Entity.setAnimation( GameUtil.activeItem, 2 );
				break;
			}
		}
		GameUtil.activeItem.direction = ( ( GameUtil.spawnIndex % 2 == 0 ) ? -1 : 1 );
		GameUtil.activeItem.posX += ( ( GameUtil.activeItem.direction == -1 ) ? GameCanvas.worldCenterX : ( -GameCanvas.worldCenterX - ( SpriteCache.entityBoxHeight[ GameUtil.activeItem.type ] << 8 ) ) );
		GameUtil.activeItem.posY += GameCanvas.worldCenterY - ( SpriteCache.entityExtra[ GameUtil.activeItem.type ] << 8 ) - 4096;
		final Entity activeItem = GameUtil.activeItem;
		activeItem.flags |= 0x1;
	}
	
	/**
	 * Draws the w x h region of img starting at (offX, offY) at screen position (x, y), the same
	 * atlas-cut pattern used by the drawing methods above.
	 */
	public static final void drawImageClipped( Graphics g, Image img, int x, int y, int offX, int offY, int w, int h )
	{
		g.setClip( x, y, w, h );
		g.drawImage( img, x - offX, y - offY, 0 );
	}
	
	/**
	 * Record store names carry an "h_" prefix, which is stripped from each listed name before it
	 * is compared with storeName; no stores at all gives false.
	 */
	private static final boolean storeExists()
	{
		String[] names;
		if( ( names = RecordStore.listRecordStores() ) != null )
		{
			for( int idx = 0; idx < names.length; ++idx )
			{
				if( names[ idx ].startsWith( "h_" ) )
				{
					names[ idx ] = names[ idx ].substring( 2 );
				}
			}
		}
		String[] list = names;
		if( names == null )
		{
			return false;
		}
		for( int i = 0; i < list.length; ++i )
		{
			if( GameUtil.storeName.equals( list[ i ] ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Must be set before loading or saving, because every record store name is built as "h_" plus
	 * this value.
	 */
	public static final void setStoreName( final String name )
	{
		GameUtil.storeName = name;
	}
	
	/**
	 * Reads record 1, the id RMS gives the first record that writeStoreRecord adds to an empty
	 * store. Any failure is printed and yields null.
	 */
	private static final byte[] readStoreRecord()
	{
		byte[] bs = null;
		RecordStore store = null;
		try
		{
			String name = GameUtil.storeName;
			boolean create = true;
			String name2 = name;
			bs = ( store = RecordStore.openRecordStore( new StringBuffer().append( "h_" ).append( name2 ).toString(), create ) ).getRecord( 1 );
		}
		catch( Exception ex )
		{
			Exception ex2 = ex;
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch( Exception ex )
			{
				Exception ex1 = ex;
				ex.printStackTrace();
			}
		}
		return bs;
	}
	
	/**
	 * Returns "F" when the store is missing or cannot be read; a null record makes the String
	 * constructor throw, which is caught, so that case also falls back to "F". It resets
	 * parseIndex before handing the text to deserialize.
	 */
	public static final String loadSave()
	{
		if( storeExists() )
		{
			String saved = null;
			try
			{
				saved = new String( readStoreRecord() );
			}
			catch( Exception ex )
			{
				Exception ex1 = ex;
				ex.printStackTrace();
			}
			if( saved != null )
			{
				GameUtil.parseIndex = 0;
				return saved;
			}
		}
		return "F";
	}
	
	/**
	 * An empty store gets its first record added; otherwise record 1 is overwritten, so only one
	 * save slot exists per store name. Encoding uses the platform default, matching the String
	 * constructor in loadSave.
	 */
	public static final void writeStoreRecord( final String data )
	{
		final byte[] bytes = data.getBytes();
		RecordStore store = null;
		try
		{
			String name = GameUtil.storeName;
			boolean create = true;
			String name2 = name;
			if( ( store = RecordStore.openRecordStore( new StringBuffer().append( "h_" ).append( name2 ).toString(), create ) ).getNumRecords() == 0 )
			{
				store.addRecord( bytes, 0, bytes.length );
			}
			else
			{
				store.setRecord( 1, bytes, 0, bytes.length );
			}
		}
		catch( Exception ex )
		{
			Exception ex2 = ex;
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch( Exception ex )
			{
				Exception ex1 = ex;
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts a parse: parseIndex is set to the first comma, and the text before it is parsed as
	 * the first field.
	 */
	public static final int readFirstInt( String data )
	{
		parseIndex = data.indexOf( ",".charAt( 0 ) );
		return Integer.parseInt( data.substring( 0, parseIndex ) );
	}
	
	/**
	 * Parses the text between the previous comma and the next one; a missing comma makes indexOf
	 * return -1, and substring then throws.
	 */
	public static final int readNextInt( String data )
	{
		int start;
		parseIndex = data.indexOf( ",".charAt( 0 ), start = parseIndex + 1 );
		return Integer.parseInt( data.substring( start, parseIndex ) );
	}
	
	public static final long readNextLong( String data )
	{
		int start;
		parseIndex = data.indexOf( ",".charAt( 0 ), start = parseIndex + 1 );
		return Long.parseLong( data.substring( start, parseIndex ) );
	}
	
	/**
	 * Any text other than exactly "true" reads as false.
	 */
	public static final boolean readNextBool( String data )
	{
		int start;
		parseIndex = data.indexOf( ",".charAt( 0 ), start = parseIndex + 1 );
		if( data.substring( start, parseIndex ).equals( "true" ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Ignores parseIndex and parses everything after the last comma, which is why serialize writes
	 * no trailing comma after seedC.
	 */
	public static final int readLastInt( String data )
	{
		return Integer.parseInt( data.substring( data.lastIndexOf( ",".charAt( 0 ) ) + 1 ) );
	}
	
	public static final void yieldThread()
	{
		Thread.yield();
	}
	
	/**
	 * GMIDlet.INSTANCE must be set before GameUtil is first used, because loading the sine table
	 * calls openResource, which calls getClass on it.
	 */
	static
	{
		readResourceBytes( GameUtil.sinTable, "sin" );
		GameUtil.screenId = 255;
		GameUtil.active = false;
		GameUtil.textBytes = new byte[ 256 ];
		GameUtil.textChars = new char[ 256 ];
		GameUtil.textLength = 0;
		GameUtil.singleChar = new char[ 1 ];
		tempCoords = new int[ 30 ];
		GameUtil.bonusUnlocked = false;
		GameUtil.stageOneUnlocked = false;
		GameUtil.progressChanged = false;
		GameUtil.bonusEarned = false;
		// Defaults to level 1 being available and slot 1 last used, so a fresh game without a save
		// still starts at the first level.
		GameUtil.unlockCount = 1;
		GameUtil.lastSlot = 1;
		GameUtil.bestScores = new int[ 21 ];
		GameUtil.bestPercents = new int[ 21 ];
		GameUtil.bestDamages = new int[ 21 ];
		GameUtil.completedA = new boolean[ 21 ];
		GameUtil.completedB = new boolean[ 21 ];
		GameUtil.completedC = new boolean[ 21 ];
		GameUtil.completedD = new boolean[ 21 ];
		GameUtil.cumulativeTotal = 0;
		GameUtil.stageScores = new int[ 6 ];
		GameUtil.slotCounts = new int[ 3 ];
		GameUtil.slotBests = new int[ 3 ];
		GameUtil.totalDamage = 0;
		GameUtil.maxDistance = 0;
		GameUtil.stageTotal = 0;
		GameUtil.slotTotal = 0;
		GameUtil.progress = 0;
		GameUtil.activeItem = null;
		GameUtil.spawnIndex = 0;
		GameUtil.storeName = "";
		GameUtil.parseIndex = 0;
	}
}
