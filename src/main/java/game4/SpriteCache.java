package game4;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteCache
{
	/**
	 * Slots 0 to 61 hold the images as loaded. Slots 62 to 123 hold row-reversed copies of the
	 * same ids.
	 */
	public static Image[] images = new Image[124];
	public static short[] imageWidths = new short[124];
	
	public static String[] imagePaths = new String[62];
	/**
	 * 0 keeps the file's own palette. Other values name the palette that replaces PLTE, so ids
	 * sharing one file can differ in colour.
	 */
	public static byte[] imagePaletteIds = new byte[62];
	public static byte[] imageRefCounts = new byte[62];
	/**
	 * A set bit makes getImage also build the row-reversed copy at id + 62.
	 */
	public static int[] imageFlagBits = GameUtil.newBitArray(62);
	
	public static final byte[] entityOffsetX;
	public static final byte[] entityOffsetY;
	public static final byte[] entityBoxWidth;
	public static final byte[] entityBoxHeight;
	public static final byte[] entityExtra;
	public static final short[] stateStart;
	public static final short[] stateFrameIndices;
	public static final short[] frameComponentStart;
	public static final short[] componentOffsetX;
	public static final byte[] componentFrameIds;
	public static final byte[] componentFlags;
	public static final short[] frameOffsets;
	public static final byte[] frameDurations;
	public static final short[] spriteX;
	public static final short[] spriteY;
	public static final byte[] spriteWidth;
	public static final byte[] spriteHeight;
	
	public static final byte[] fontGlyphCounts;
	public static final byte[] fontSpacing;
	public static final byte[][] glyphChars;
	public static final short[][] glyphIndices;
	public static final byte[][] glyphX;
	public static final byte[][] glyphY;
	public static final byte[][] glyphWidth;
	
	public static boolean isLoaded;
	public static boolean isReady;
	
	private static byte[] pngBuffer;
	private static int[] crcTable;
	private static int idatOffset;
	private static int paletteOffset;
	private static int imageWidth;
	private static int imageHeight;
	private static int bufferLength;
	private static byte[] pngHeader;
	private static byte[] chunkType;
	
	public static int languageCount;
	public static byte languageIndex;
	public static String[] languageNames;
	public static String portalUrl;
	public static String communityUrl;
	
	public static String[] texts;
	private static String[] textBundle;
	public static int textCount;
	public static Image[] localizedImages;
	
	public static final Image getImage(int imageId)
	{
		if (images[imageId] == null)
		{
			boolean isShared;
			
			// An image with no flag bit and palette 0 is decoded straight from its file. Otherwise
			// the PNG bytes are patched in a 64 KiB buffer, which also caps the file size.
			if (!(isShared = (GameUtil.getBit(imageFlagBits, imageId) != 0)) && (imagePaletteIds[imageId] == 0))
			{
				loadPng(imageId);
			}
			else
			{
				allocPngBuffer(65536);
				// With the flag set, this stores the row-reversed copy at imageId + 62. The
				// unreversed image is then loaded into imageId by one of the two branches below.
				loadSpecialImage(imageId, isShared, imagePaletteIds[imageId]);
				
				if (isShared && (imagePaletteIds[imageId] == 0))
				{
					loadPng(imageId);
				}
				else if (isShared && (imagePaletteIds[imageId] != 0))
				{
					loadSpecialImage(imageId, false, imagePaletteIds[imageId]);
				}
				
				freePngBuffer();
			}
		}
		
		// The count rises even if loading failed and the slot is still null. It is a byte, so it
		// wraps after 127.
		imageRefCounts[imageId]++;
		
		return images[imageId];
	}
	
	public static final void releaseImage(int imageId)
	{
		if (imageId < 0 || imageId >= imageRefCounts.length)
		{
			String n = new StringBuffer().append("Trying to unload an image that is outside m_imageRef's bounds.").append(imageId).toString();
			return;
		}
		
		// There is no floor at zero. An extra release drives the count negative, and unloadUnused
		// then never frees that slot.
		imageRefCounts[imageId]--;
		
		return;
	}
	
	public static final void unloadUnused()
	{
		for(int i = 0; i < 62; i++)
		{
			if(imageRefCounts[i] == 0)
			{
				images[i] = null;
				// Slot i + 62 holds the row-reversed copy, so both go together.
				images[i + 62] = null;
			}
		}
	}
	
	public static final void loadPng(int imageId)
	{
		if (images[imageId] != null)
			return;
		
		try
		{
			String imgPath = imagePaths[imageId];
			// Paths are kept with a leading "/". For example, "/f1.png" becomes "/h/f1.png".
			imgPath = imgPath.startsWith("/") ? "/h" + imgPath : "/h/" + imgPath;
			
			System.out.println(imgPath);
			
			images[imageId] = Image.createImage(imgPath);
		}
		catch (Exception e)
		{
			String n = new StringBuffer().append("Failed to load PNG image: ").append(imagePaths[imageId]).append(":").append(imageId).toString();
		}
		
		return;
	}
	
	public static final void loadSpecialImage(int imageId, boolean isShared, byte palIndex)
	{
		try
		{
			readPngChunks(GameUtil.openResource(imagePaths[imageId]));

			if (isShared)
			{
				computeZlibChecksum();
				
				// From here on the result and the error message use the shifted slot.
				imageId += 62;
			}
			
			if(palIndex != 0)
			{
				if(GMIDlet.hasPalDatafile)
				{
					// With one combined palette file, the palette is found in it by palIndex.
					// Otherwise it is read from "<palIndex>.pal".
					readPngData(GameUtil.seekKey(GameUtil.openResource("all.pal"), palIndex));
				}
				else
				{
					readPngData(GameUtil.openResource(new StringBuffer().append(palIndex).append(".pal").toString()));
				}
				
				// The chunk CRC covers the 4 type bytes plus the data, whose length comes from the
				// PNG's own PLTE. A replacement palette must therefore have the same number of
				// entries.
				int crcOffset = paletteOffset + 4;
				int crcLength = readInt(pngBuffer, paletteOffset) + 4;
				
				int crc = computeCrc(pngBuffer, crcOffset, crcLength);
				
				writeInt(crc, pngBuffer, crcOffset + crcLength);
			}
			
			//	Create the final PNG image.
			images[imageId] = createImageFromBuffer();
			imageWidths[imageId] = (short)images[imageId].getWidth();
		}
		catch (Exception e)
		{
			String n = new StringBuffer().append("Failed to load Special image: ").append(imagePaths[imageId % 62]).append(":").append(imageId).toString();
		}
		
		return;
	}
	
	public static final void loadEntityData()
	{
		//	Counters used to calculate the size of each type of data when reading from file.
		short stateCount = 0;
		short frameCount = 0;
		short spriteCount = 0;
		short componentCount = 0;
		DataInputStream is = null;
		try
		{
			//	Open the entity definition file.
			is = GameUtil.openResource("/Entity.dat");
			
			for(int i = 0; i < 129; i++)
			{
				//	Read the entity parameters from the data file. An animId value of -1 is converted to 128.
				int animId;
				// readByte is signed, so id 255 reads as -1 and goes to the last of the 129 slots.
				if ((animId = is.readByte()) == -1) animId = 128;
				
				entityOffsetX[animId] = is.readByte();
				entityOffsetY[animId] = is.readByte();
				entityBoxWidth[animId] = is.readByte();
				entityBoxHeight[animId] = is.readByte();
				entityExtra[animId] = is.readByte();
				
				//	The first animation state of this entity starts where the last ended.
				stateStart[animId] = stateCount;
				
				//	Get the number of states in this animation.
				short nStates = is.readShort();
				
				//	Read the states information for this animation.
				for(int j = 0; j < nStates; j++)
				{
					//	Get the first frame of the current state. The index is relative to the first frame of this animation.
					stateFrameIndices[stateCount] = (short)(is.readShort() + frameCount);
					stateCount++;
				}
				
				//	Get the number of frames in this animation.
				short nFrames = is.readShort();
				
				//	Read the frame information for this animation.
				for(int j = 0; j < nFrames; j++)
				{
					//	Get the offset of the current frame. The offset is relative to the first frame of this animation.
					frameOffsets[frameCount] = (short)(is.readShort() + (frameCount - j));
					
					//	Get the duration parameter.
					frameDurations[frameCount] = is.readByte();
					
					//	Get the number of sprites in this frame.
					byte nSprites = is.readByte();
					frameComponentStart[frameCount] = componentCount;
					
					//	Read the information of each sprite in this frame.
					for(int k = 0; k < nSprites; k++)
					{
						//	Get the offset of the current sprite. The offset is relative to the first sprite of the animation.
						componentOffsetX[componentCount] = (short)(is.readShort() + spriteCount);
						componentFrameIds[componentCount] = is.readByte();
						componentFlags[componentCount] = is.readByte();
						componentCount++;
					}
					
					frameCount++;
				}
				
				//	Get the number of sprites in this animation.
				short nSprites = is.readShort();
				
				//	Read the properties of each sprite.
				for(int j = 0; j < nSprites; j++)
				{
					spriteX[spriteCount] = is.readShort();
					spriteY[spriteCount] = is.readShort();
					spriteWidth[spriteCount] = is.readByte();
					spriteHeight[spriteCount] = is.readByte();
					spriteCount++;
				}
			}
			
			//	Close the data file.
			is.close();
		}
		catch (Exception e)
		{
			// An early end of file is silent and keeps whatever was read. The stream is closed
			// on this path too.
			if (is != null)
			{
				try { is.close(); } catch (IOException ce) {}
			}
			if (!e.toString().equals("java.io.EOFException"))
			{
				e.printStackTrace();
			}
		}
		
		// A sentinel after the last frame. Frame f's components run from frameComponentStart[f] to
		// frameComponentStart[f + 1] - 1, which is why that array has 3001 entries.
		frameComponentStart[frameCount] = componentCount;
		
		String n = new StringBuffer().append("    - Animation states: ").append(stateCount).toString();
		n = new StringBuffer().append("    - Animation frames: ").append(frameCount).toString();
		n = new StringBuffer().append("    - Animation sprite: ").append(spriteCount).toString();
		n = new StringBuffer().append("    - Animation frame components: ").append(componentCount).toString();
		
		return;
	}
	
	public static final void loadFontData()
	{
		//	Load the font definition data from the data file in memory.
		int fontCount = 5;
		try
		{
			//	Open the fonts definition file.
			DataInputStream is = GameUtil.openResource("/Font.dat");
			
			for(int i = 0; i < fontCount; i++)
			{
				//	Get the number of glyphs for this font.
				fontGlyphCounts[i] = is.readByte();
				
				fontSpacing[i] = 0;
				
				//	Read each glyph properties for this font.
				for(int j = 0; j < fontGlyphCounts[i]; j++)
				{
					glyphChars[i][j] = is.readByte();
					glyphIndices[i][j] = is.readShort();
					glyphX[i][j] = is.readByte();
					glyphY[i][j] = is.readByte();
					glyphWidth[i][j] = is.readByte();
				}
			}
			
			//	Close the data file.
			is.close();
		}
		catch (Exception e) {}
		
		// Set after the read, so it holds even if Font.dat failed.
		fontSpacing[1] = 1;
		
		// Three references are taken, so image 5 needs three releases before unloadUnused frees
		// it.
		getImage(5);
		getImage(5);
		getImage(5);
		
		return;
	}
	
	//	Allocate the PNG buffer and build the CRC-32 table.
	public static final void allocPngBuffer(int size)
	{
		// Collects first so the 64 KiB allocation is more likely to succeed on small heaps.
		System.gc();
		
		crcTable = new int[256];
		pngBuffer = new byte[size];
		
		for(int n = 0; n < 256; n++)
		{
			int c = n;
			for(int k = 0; k < 8; k++)
			{
				if((c & 1) != 0)
				{
					// 0xEDB88320 is the reflected CRC-32 polynomial used by PNG chunks.
					c = (c >>> 1) ^ 0xEDB88320;
				}
				else
				{
					c >>>= 1;
				}
			}
			
			crcTable[n] = c;
		}
		
		return;
	}
	
	//	Free the PNG buffer.
	public static final void freePngBuffer()
	{
		pngBuffer = null;
		crcTable = null;
		
		System.gc();
		
		return;
	}
	
	//	Create the final PNG image.
	public static final Image createImageFromBuffer()
	{
		return Image.createImage(pngBuffer, 0, bufferLength);
	}
	
	//	Read the color palette data into the PLTE chunk of the PNG.
	public static final void readPngData(DataInputStream stream) throws IOException
	{
		// Overwrites the PLTE data plus the 4 CRC bytes after it. The CRC is recomputed by the
		// caller.
		stream.readFully(pngBuffer, paletteOffset + 8, readInt(pngBuffer, paletteOffset) + 4);
		stream.close();
		
		return;
	}
	
	//	Mirror each row of the uncompressed IDAT data in place, then update the Adler/ZLIB checksum and the chunk CRC.
	public static final void computeZlibChecksum()
	{
		int hash1 = 1;
		int hash2 = 0;
		
		// Each row is reversed in place inside stored (uncompressed) deflate blocks while Adler-32
		// is recomputed. pos starts past the 8-byte chunk header and 2-byte zlib header.
		// blockLength is the stream offset of the row's first pixel, after its filter byte, and
		// the row stride is imageWidth + 1.
		for(int row = 0, pos = (idatOffset + 8) + 2, len = 0, blockStart = 0, blockLength = 1; row < imageHeight; row++, blockLength += imageWidth + 1)
		{
			// When the row starts past the current stored block, step over that block and its
			// 5-byte header and read the little-endian LEN field of the next one. On the first row
			// len is 0, so this skips only the first header.
			if (blockLength >= blockStart + len)
			{
				blockStart += len;
				pos += len + 5;
				len = ((pngBuffer[pos - 3] & 255) << 8) | (pngBuffer[pos - 4] & 255);
			}
			
			// The filter byte is counted as 0: hash1 is unchanged and hash2 gains only hash1.
			int tmpHash2 = hash2 + hash1;
			int endPos = blockLength + (imageWidth - 1);
			
			// Swaps the first and last bytes and moves inward, adding each new left byte to the
			// sums. For width 5 this runs twice and the middle byte is hashed in the next loop.
			for(int block = blockLength; block < endPos; block++, endPos--)
			{
				// Adding 5 skips one block header, so a row may cross at most one stored-block
				// boundary.
				int bufPos1 = pos + (block - blockStart) + (block >= blockStart + len ? 5 : 0);
				int bufPos2 = pos + (endPos - blockStart) + (endPos >= blockStart + len ? 5 : 0);
				
				byte bufTmp = pngBuffer[bufPos1];
				pngBuffer[bufPos1] = pngBuffer[bufPos2];
				pngBuffer[bufPos2] = bufTmp;
				
				hash1 += pngBuffer[bufPos1] & 255;
				tmpHash2 += hash1;
			}
			
			// The right half is already swapped, so it is only hashed, continuing in stream order.
			for(int k = imageWidth / 2; k < imageWidth; k++)
			{
				hash1 += pngBuffer[pos + (blockLength + k - blockStart) + (blockLength + k >= blockStart + len ? 5 : 0)] & 255;
				tmpHash2 += hash1;
			}
			
			// Partial modulo 65521, using 65536 mod 65521 = 15. For example, 70000 becomes 4464 +
			// 15 = 4479, which equals 70000 mod 65521.
			hash1 = (hash1 & '\uFFFF') + (hash1 >>> 16) * 15;
			hash2 = (tmpHash2 & '\uFFFF') + (tmpHash2 >>> 16) * 15;
		}
		
		int adlerBlockPos = idatOffset;
		int adlerBlockSize = readInt(pngBuffer, adlerBlockPos);
		adlerBlockPos += 8;
		
		// One subtraction finishes the reduction because the folded values stay below twice 65521.
		if(hash1 >= '\uFFF1')
			hash1 -= '\uFFF1';
		if((hash2 = (hash2 & '\uFFFF') + (hash2 >>> 16) * 15) >= '\uFFF1')
			hash2 -= '\uFFF1';
		
		// Adler-32 occupies the last 4 data bytes of the first IDAT, so the whole zlib stream must
		// be in that chunk. The chunk CRC then covers the type and data.
		writeInt(hash2 << 16 | hash1, pngBuffer, adlerBlockPos + adlerBlockSize - 4);
		writeInt(computeCrc(pngBuffer, adlerBlockPos - 4, adlerBlockSize + 4), pngBuffer, adlerBlockPos + adlerBlockSize);
		
		return;
	}
	
	//	Read all chunks from the PNG file.
	public static final void readPngChunks(DataInputStream stream) throws IOException
	{
		//	Set the offsets to an invalid value so they'll be detectable when parsing the PNG.
		idatOffset = paletteOffset = -1;
		
		//	Prepare the chunk buffer and read the image file.
		byte[] pngMagic = pngHeader;
		bufferLength = 0;
		
		int bytesRead = 0;
		int fileSize = 0;
		int chunkTypeCache = 0;
		byte[] b = chunkType;
		
		// Reads until end of stream or until the buffer is full. Anything past the buffer's size
		// is dropped.
		while ((bytesRead = stream.read(pngBuffer, bufferLength, pngBuffer.length - bufferLength)) > 0)
		{
			bufferLength += bytesRead;
		}
		stream.close();
		
		System.arraycopy(pngBuffer, 0, pngMagic, 0, pngMagic.length);
		
		// Parsing starts after the 8-byte PNG signature.
		int currPos = pngMagic.length;
		
		//	Parse the PNG and get pointers to the IDAT and palette (PLTE) chunks, to know where to write the data later on.
		do
		{
			//	Get the size of the chunk.
			int chunkSize = readInt(pngBuffer, currPos);
			
			//	Read the chunk name.
			System.arraycopy(pngBuffer, currPos + 4, b, 0, 4);
			
			currPos += 8;	//	Header size (length + name = 8 bytes).
			
			// IHDR and IEND are recognised by their first two letters only.
			if (b[0] == 'I' && b[1] == 'H')	//	IHDR
			{
				//	Get the image size.
				imageWidth = readInt(pngBuffer, currPos + 0);
				imageHeight = readInt(pngBuffer, currPos + 4);
			}
			else if (b[0] == 'I' && b[1] == 'D' && b[2] == 'A' && b[3] == 'T' )	//	IDAT
			{
				if (idatOffset == -1)
				{
					// idatOffset points at the chunk's length field, not its data.
					idatOffset = currPos - 8;	//	Store just the first IDAT of the PNG.
				}
			}
			else if (b[0] == 'P' && b[1] == 'L' && b[2] == 'T' && b[3] == 'E')	//	PLTE
			{
				if (paletteOffset == -1)
				{
					paletteOffset = currPos - 8;	//	Make sure this is the first PLTE chunk we find.
				}
			}
			
			currPos += chunkSize + 4;	//	Chunk size + CRC.
		} while (b[0] != 'I' || b[1] != 'E');	//	IEND
		
		return;
	}
	
	//	Write a 4-bytes value.
	public static final void writeInt(int n, byte[] array, int i)
	{
		array[i] = (byte)(n >>> 24 & 255);
		array[i + 1] = (byte)(n >>> 16 & 255);
		array[i + 2] = (byte)(n >>> 8 & 255);
		array[i + 3] = (byte)(n >>> 0 & 255);
		
		return;
	}
	
	//	Read a 4-bytes value.
	public static final int readInt(byte[] array, int i)
	{
		// Big-endian. The sign bits of the first byte are shifted out of the int.
		return ((array[i] << 8 | array[i + 1] & 255) << 8 | array[i + 2] & 255) << 8 | array[i + 3] & 255;
	}
	
	//	Compute the CRC-32 of a range of the buffer.
	public static final int computeCrc(byte[] imageName, int imageSize, int imageFrame)
	{
		int c = -1;
		for(int k = imageSize; k < imageSize + imageFrame; k++)
		{
			c = crcTable[(c ^ imageName[k]) & 255] ^ c >>> 8;
		}
		return c ^ 0xFFFFFFFF;
	}
	
	public static final void yieldThread()
	{
		Thread.yield();
	}
	
	public static final void loadLanguages()
	{
		try
		{
			DataInputStream is;
			languageNames = GMIDlet.readStrings(is = GameUtil.openResource("/lang"));
			
			languageCount = languageNames.length;
			
			GameLoop.introSeen = false;
			
			try
			{
				byte langId = languageIndex;
				// 127 means no language chosen yet, and it falls back to language 0.
				if (langId == 127) langId = 0;
				
				String msgKey = new StringBuffer().append("demoMsg__").append(languageNames[langId].toLowerCase()).toString();
				String urlKey = new StringBuffer().append("demoURL__").append(languageNames[langId].toLowerCase()).toString();
				
				// Key/value pairs are read until end of file, whose exception also closes the
				// stream.
				while(true)
				{
					String path = is.readUTF();
					
					if("portalURL".equals(path))
					{
						portalUrl = is.readUTF();
					}
					
					if("communityURL".equals(path))
					{
						communityUrl = is.readUTF();
					}
					
					if(msgKey.equals(path))
					{
						GameLoop.authToken = is.readUTF();
						
						if(GameLoop.authToken != null && !GameLoop.authToken.equals(""))
						{
							// Any non-empty value under either key sets introSeen, which later
							// prefixes text 64 with "- DEMO -**".
							GameLoop.introSeen = true;
						}
					}
					else if(urlKey.equals(path))
					{
						GameLoop.playerName = is.readUTF();
						
						if(GameLoop.playerName != null && !GameLoop.playerName.equals(""))
						{
							GameLoop.introSeen = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				is.close();
			}
		}
		catch (Exception e)
		{
		}
		
		return;
	}
	
	public static final void loadText(int languageId)
	{
		String path = new StringBuffer().append("/text__").append(languageNames[languageId]).append(".txt").toString();
		languageIndex = (byte)languageId;
		
		try
		{
			DataInputStream is;
			
			textBundle = GMIDlet.readStrings(is = GameUtil.openResource(path));
			
			texts = null;
			
			textCount = is.readShort();
			
			texts = new String[textCount];
			
			for(int i = 0; i < textCount; ++i)
			{
				texts[i] = is.readUTF();
			}
			
			if(GameLoop.introSeen) texts[64] = new StringBuffer().append("- DEMO -**").append(texts[64]).toString();
			
			is.close();
			
			loadSpriteSheet();
		}
		catch (Exception e)
		{
			// Falls back to language 0 once. If that fails too, texts keeps whatever state it
			// reached.
			if(languageId != 0) loadText(0);
		}
	}
	
	public static final void loadSpriteSheet()
	{
		try
		{
			byte langId = languageIndex;
			if(languageIndex == 127) langId = 0;
			
			String path = new StringBuffer().append("/sp__").append(languageNames[langId]).toString();
			
			DataInputStream is;
			short length;
			
			// The length is a signed short, so a file over 32767 bytes makes a negative size that
			// throws and is ignored.
			byte[] buffer = new byte[length = (is = GameUtil.openResource(path)).readShort()];
			is.readFully(buffer);
			is.close();
			
			images[2] = Image.createImage(buffer, 0, buffer.length);
			
			// The sprite sheet replaces slot 2 and takes its own reference.
			imageRefCounts[2]++;
		}
		catch(Exception e)
		{
		}
	}
	
	public static final void loadLocalizedImages()
	{
		// With a single language there is nothing to choose between.
		if(languageCount <= 1) return;
		
		localizedImages = new Image[languageNames.length];
		
		try
		{
			// The first failure stops the loop and leaves later entries null.
			for(int i = 0; i < localizedImages.length; ++i)
			{
				DataInputStream is;
				short length;
				
				byte[] buffer = new byte[length = (is = GameUtil.openResource(new StringBuffer().append("/lp__").append(languageNames[i]).toString())).readShort()];
				is.readFully(buffer);
				is.close();
				
				localizedImages[i] = Image.createImage(buffer, 0, buffer.length);
				
			}
		}
		catch(Exception e)
		{
		}
	}
	
	static
	{
		imagePaths[8] = "/f1.png";
		imagePaths[9] = "/f1.png";
		
		imagePaths[5] = "/f2.png";
		
		imagePaths[44] = "/p1.png";
		
		imagePaths[51] = "/l1.png";
		imagePaths[52] = "/l2.png";
		imagePaths[1] = "/l6.png";
		imagePaths[2] = "/l5.png";
		imagePaths[3] = "/l4.png";
		imagePaths[4] = "/h1.png";
		imagePaths[10] = "/j1.png";
		imagePaths[11] = "/j1.png";
		imagePaths[15] = "/e1.png";
		imagePaths[12] = "/e2.png";
		imagePaths[17] = "/e3.png";
		imagePaths[18] = "/e4.png";
		imagePaths[46] = "/e5.png";
		imagePaths[38] = "/e6.png";
		imagePaths[21] = "/e7.png";
		imagePaths[23] = "/t1.png";
		imagePaths[35] = "/t1.png";
		imagePaths[36] = "/t1.png";
		imagePaths[37] = "/t1.png";
		imagePaths[25] = "/t2.png";
		imagePaths[26] = "/t3.png";
		imagePaths[24] = "/t4.png";
		imagePaths[27] = "/t1o.png";
		imagePaths[28] = "/t2o.png";
		imagePaths[50] = "/t3o.png";
		imagePaths[45] = "/t4o.png";
		
		imagePaths[47] = "/bg.png";
		imagePaths[29] = "/bg.png";
		imagePaths[30] = "/bg.png";
		imagePaths[31] = "/bg.png";
		imagePaths[32] = "/bg.png";
		imagePaths[33] = "/bg.png";
		imagePaths[20] = "/bg.png";
		imagePaths[61] = "/bg.png";
		
		imagePaths[48] = "/bg1o.png";
		imagePaths[49] = "/bg1o.png";
		imagePaths[59] = "/bg1o.png";
		imagePaths[60] = "/bg1o.png";
		
		imagePaths[39] = "/s1.png";
		imagePaths[40] = "/s2.png";
		imagePaths[19] = "/npcs.png";
		imagePaths[34] = "/h2.png";
		
		imagePaths[53] = "/w1.png";
		imagePaths[54] = "/w1.png";
		imagePaths[55] = "/w1.png";
		imagePaths[56] = "/w1.png";
		imagePaths[57] = "/w1.png";
		imagePaths[58] = "/js.png";
		
		imagePaletteIds[11] = 1;
		
		imagePaletteIds[29] = 11;
		imagePaletteIds[30] = 12;
		imagePaletteIds[31] = 13;
		imagePaletteIds[32] = 14;
		imagePaletteIds[33] = 15;
		imagePaletteIds[20] = 16;
		imagePaletteIds[61] = 17;
		
		imagePaletteIds[35] = 21;
		imagePaletteIds[36] = 22;
		imagePaletteIds[37] = 23;
		
		imagePaletteIds[54] = 31;
		imagePaletteIds[55] = 32;
		imagePaletteIds[56] = 33;
		imagePaletteIds[57] = 34;
		
		imagePaletteIds[49] = 41;
		imagePaletteIds[59] = 42;
		imagePaletteIds[60] = 43;
		
		imagePaletteIds[9] = 51;
		
		entityOffsetX = new byte[129];
		entityOffsetY = new byte[129];
		entityBoxWidth = new byte[129];
		entityBoxHeight = new byte[129];
		entityExtra = new byte[129];
		stateStart = new short[129];
		stateFrameIndices = new short[3600];
		frameComponentStart = new short[3001];
		componentOffsetX = new short[18000];
		componentFrameIds = new byte[18000];
		componentFlags = new byte[18000];
		frameOffsets = new short[3000];
		frameDurations = new byte[3000];
		spriteX = new short[3200];
		spriteY = new short[3200];
		spriteWidth = new byte[3200];
		spriteHeight = new byte[3200];
		
		fontGlyphCounts = new byte[5];
		fontSpacing = new byte[5];
		glyphChars = new byte[5][80];
		glyphIndices = new short[5][80];
		glyphX = new byte[5][80];
		glyphY = new byte[5][80];
		glyphWidth = new byte[5][80];
		
		isLoaded = false;
		isReady = false;
		
		pngBuffer = null;
		crcTable = null;
		idatOffset = -1;
		paletteOffset = -1;
		
		pngHeader = new byte[8];
		
		chunkType = new byte[4];
		
		languageCount = 1;
		languageIndex = 127;
		
		portalUrl = "";
	}
}
