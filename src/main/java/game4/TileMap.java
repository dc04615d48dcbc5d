/*
 * Loads a level file into tile data, entities and a list of collision edge segments, then answers
 * point and swept-motion tests against those segments. load fills the static segments (the first
 * spriteCount entries of the parallel tile arrays) and sets the camera bounds. buildSegments then
 * appends temporary edges around registered entities and sets activeSpriteCount, the count that
 * findBlockingEdge and sweepMove scan; snapToGround uses only the static edges. Positions are 8.8
 * fixed point, so 4096 is 16 pixels, one tile.
 */
package game4;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	/**
	 * Unit normal for each edge side (flags & 3): (0,-1), (0,1), (-1,0), (1,0).
	 */
	private static final int[] DIR_DX = {0,0,-1,1};
	private static final int[] DIR_DY = {-1,1,0,0};
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static int spriteCount = 0;
	private static int activeSpriteCount = 0;
	/**
	 * Parallel segment arrays: start x and y, length along the edge, and flags whose low two bits
	 * give the side (0 and 1 horizontal, 2 and 3 vertical); flag value 4 makes findBlockingEdge
	 * return -1. Capacity is 512 entries.
	 */
	public static int[] tileX = new int[512];
	public static int[] tileY = new int[512];
	public static int[] tileExtent = new int[512];
	public static byte[] tileFlags = new byte[512];
	/**
	 * Entities added by registerSprite; buildSegments turns each nearby one into edges.
	 */
	public static Entity[] sprites = new Entity[48];
	public static boolean mapReady = false;
	public static boolean switchLocked = false;
	public static boolean collisionDirty = false;
	/**
	 * Probe offsets for findBlockingEdge: side 1 shifts y and side 3 shifts x by one tile, which
	 * places their 16-pixel test band before the edge rather than after it.
	 */
	private static final int[] EDGE_WIDTH = {0,0,0,4096};
	private static final int[] EDGE_HEIGHT = {0,4096,0,0};

	public static final void render(Graphics g)
	{
		if(mapReady)
		{
			TileMapRenderer.updateView(Camera.camX,Camera.camY);
			TileMapRenderer.render(g,Camera.camX,Camera.camY);
		}
	}
	
	public static final void load(int paramStage)
	{
		// While mapReady is false, render skips the map during rebuilding; each flushScreen shows
		// the current loadProgress.
		mapReady = false;
		GameLoop.loadProgress = 0;
		GameCanvas.flushScreen();
		
		for(int i = 0; i < sprites.length; i++)
			sprites[i] = null;
		
		boolean loadTest = false;
		int mapId = paramStage;
		String mapName;
		
		// Mode 2 maps stage 6 to 201 and every other stage to 235; mode 4 maps stages 1 to 3 to
		// 220 to 222. Mode 0 with collisionDirty set reads test<id>.pmp instead.
		if(GameLoop.modeType == 0)
		{
			if(collisionDirty)
				loadTest = true;
		}
		else if(GameLoop.modeType == 2)
			switch(paramStage)
			{
				case 6:
					mapId = 201;
					break;
				default:
					mapId = 235;
					break;
			}
		else if(GameLoop.modeType == 4)
			switch(paramStage)
			{
				case 1:
					mapId = 220;
					break;
				case 2:
					mapId = 221;
					break;
				case 3:
					mapId = 222;
					break;
			}
		
		mapName = ""+mapId;
		
		//debug
		new StringBuffer().append("Attempting to load a tilemap: ").append(mapName).toString();
		
		Entity.releaseAll();
		GameLoop.loadProgress = 10;
		GameCanvas.flushScreen();
		
		try
		{
			Object unused = null;
			DataInputStream in;
			
			if(loadTest)
				in = GameUtil.openResource(new StringBuffer().append("test").append(mapName).append(".pmp").toString());
			else if(GMIDlet.hasPmpDatafile)
			{
				in = GameUtil.openResource("all.pmp");
				GameUtil.seekKey(in,mapId);
			}
			else
				in = GameUtil.openResource(new StringBuffer().append(mapName).append(".pmp").toString());
			
			TileMapRenderer.mapWidth = mapWidth = in.readShort();
			TileMapRenderer.mapHeight = mapHeight = in.readShort();
			in.readFully(TileMapRenderer.mapData,0,TileMapRenderer.mapWidth * TileMapRenderer.mapHeight);
			// For a 100-row map this gives cameraRow 82.
			TileMapRenderer.cameraRow = TileMapRenderer.mapHeight - 13 - 5;
			TileMapRenderer.scrollX = -GameCanvas.worldCenterX;
			TileMapRenderer.scrollY = -GameCanvas.worldCenterY;
			TileMapRenderer.cameraOffset = 0;
			GameLoop.loadProgress = 20;
			GameCanvas.flushScreen();
			Thread.yield();
			int entityCount = in.readByte() & 0xFF;
			// Progress spreads 70 points over the entity records. For 35 records, mod becomes 1
			// and step 2; 1 % (idx + 1) is 1 for idx 1 to 34, adding 68.
			int progressMod = entityCount / 70;
			int progressStep = 70 / entityCount;
			
			if(progressMod == 0)
				progressMod = 1;
			
			if(progressStep == 0)
				progressStep = 1;

			for(int idx = 0; idx < entityCount; idx++)
			{
				if(progressMod % (idx + 1) == 1)
				{
					GameLoop.loadProgress += progressStep;
					GameCanvas.flushScreen();
				}
				
				Thread.yield();
				// Each record is 11 bytes: a type, x and y shorts in pixels turned into 8.8, and
				// six signed parameter bytes.
				byte type = in.readByte();
				int x = in.readShort() << 8;
				int y = in.readShort() << 8;
				int p1 = in.readByte();
				int p2 = in.readByte();
				byte p3 = in.readByte();
				byte p4 = in.readByte();
				byte p5 = in.readByte();
				byte p6 = in.readByte();
				
				switch(type)
				{
					case 0:
						// Only the first type 0 record creates the player, raised by 1024 (4
						// pixels); p2 equal to 1 selects type 91.
						if(GameLevel.player == null)
						{
							y -= 1024;
							if(p2 == 1)
								GameLevel.player = GameLevel.createEntity(91,1,x,y,p1,p2,p3,p4,p5,p6);
							else
								GameLevel.player = GameLevel.createEntity(0,1,x,y,p1,p2,p3,p4,p5,p6);
						}
						
						break;
					case 8:
					case 13:
					case 17:
					case 27:
					case 28:
					case 36:
					case 72:
						Entity entity = GameLevel.createEntity(type,0,x,y,p1,p2,p3,p4,p5,p6);
						// Packs pixel x into the top 16 bits and pixel y into the low bits: x 100,
						// y 50 become 100 * 65536 + 50.
						entity.friction = ((x << 8) & 0xFFFF0000 | (y >> 8));
						break;
					case 14:
						// A type 14 record holds level settings; p3 of 69 becomes phase 6, and any
						// other value is used as given.
						switch(p3)
						{
							case 0:
								GameLevel.levelPhase = 0;
								break;
							case 69:
								GameLevel.levelPhase = 6;
								break;
							default:
								GameLevel.levelPhase = p3;
						}
						
						if(p4 != 0)
							GameLevel.pendingFlags = p4;
						
						switchLocked = p1 == 1;
						if(GameLoop.modeType == 2)
						{
							// In mode 2, stages 4 and 5 offset the theme arguments by 10/1 and
							// 20/2.
							if(paramStage == 4)
							{
								p1 += 10;
								p2++;
							}
							
							if(paramStage == 5)
							{
								p1 += 20;
								p2 += 2;
							}
						}
						
						TileMapRenderer.setTheme(p1,p2);
						break;
					case 29:
					case 30:
					case 31:
					case 32:
					case 37:
					case 38:
					case 40:
					case 41:
					case 42:
					case 52:
					case 53:
					case 58:
					case 62:
					case 63:
					case 64:
					case 67:
					case 68:
					case 69:
					case 70:
					case 71:
					case 73:
						GameLevel.createEntity(type,1,x,y,p1,p2,p3,p4,p5,p6);
						break;
					default:
						GameLevel.createEntity(type,0,x,y,p1,p2,p3,p4,p5,p6);
				}
			}
			
			if(GameLoop.modeType == 2)
				Battle.transformEnemies();
			
			spriteCount = in.readShort();
			activeSpriteCount = spriteCount;
			// Bit value 1 makes columns 16-bit and bit value 2 makes rows 16-bit; otherwise each
			// is one unsigned byte.
			int sizeFlags = in.readUnsignedByte();
			int wideX = (sizeFlags & 1) != 0 ? 1 : 0;
			int wideY = (sizeFlags & 2) != 0 ? 1 : 0;
			int reserved = 0;
			
			for(int s = 0; s < spriteCount; s++)
			{
				Thread.yield();
				int col = wideX != 0 ? in.readUnsignedShort() : in.readUnsignedByte();
				int row = wideY != 0 ? in.readUnsignedShort() : in.readUnsignedByte();
				// Column 3 with length 2 gives x 12288 and extent 8704; side 0 then moves x to
				// 10752 and extent to 11776, widening the edge by 6 pixels at each end.
				tileX[s] = col * 4096;
				tileY[s] = row * 4096;
				int len = in.readUnsignedByte();
				tileExtent[s] = (len * 4096 + 512);
				tileFlags[s] = in.readByte();
				
				switch(tileFlags[s] & 3)
				{
					case 0:
					case 1:
						tileX[s] -= 1536;
						tileExtent[s] += 3072;
						break;
					case 2:
						tileX[s] -= 1536;
						break;
					case 3:
						tileX[s] += 1536;
				}
			}
			
			GameLoop.loadProgress = 100;
			GameCanvas.flushScreen();
			// Column data follows the segments in the stream, so it must be read last.
			TileMapRenderer.readColumns(in);
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Camera limits keep a half screen inside the map horizontally; phase 6 narrows each side
		// by 45056 (11 tiles).
		int minX = GameCanvas.worldCenterX;
		int minY = -GameCanvas.worldHeight;
		int maxX = (mapWidth * 16 << 8) - GameCanvas.worldCenterX;
		int maxY = (mapHeight * 16 << 8) - GameCanvas.worldCenterY;
		
		if(GameLevel.levelPhase == 6)
		{
			minX += 45056;
			maxX -= 45056;
		}
		
		if(GameCanvas.screenHeight > 300)
			maxY -= 512;
		
		Camera.setBounds(minX,minY,maxX,maxY);
		// The camera starts on the player offset by gravity times direction plus half its box
		// width in 8.8.
		int startX = GameLevel.player.posX + GameLevel.gravity * GameLevel.player.direction + (SpriteCache.entityBoxHeight[GameLevel.player.type] >> 1 << 8);
		int startY = GameLevel.player.posY;
		Camera.jumpTo(startX,startY);
		TileMapRenderer.setViewport(startX,startY,GameCanvas.screenWidth,GameCanvas.screenHeight,false);
		mapReady = true;
	}

	public static final int findBlockingEdge(int x, int y)
	{
		int[] edgeW = EDGE_WIDTH;
		int[] edgeH = EDGE_HEIGHT;
		// Scans static and dynamic edges and returns on the first band that holds the point: -1 if
		// that edge has flag value 4, -2 otherwise, and -3 if none. Horizontal bands span the edge
		// length by 16 pixels; vertical ones span 16 pixels by the length.
		int count = activeSpriteCount;
		
		for(int j = 0; j < count; j++)
		{
			int side = tileFlags[j] & 3;
			int horizontal = side < 2 ? 1 : 0;
			int dx = x + edgeW[side] - tileX[j];
			if((dx >= 0) && ((horizontal != 0 ? tileExtent[j] : 4096) >= dx))
			{
				int dy = y + edgeH[side] - tileY[j];
				if((dy >= 0) && ((horizontal != 0 ? 4096 : tileExtent[j]) >= dy))
					if((tileFlags[j] & 4) != 0)
						return -1;
					else
						return -2;
			}
		}
		return -3;
	}

	public static final void snapToGround(Entity entity)
	{
		int left = entity.posX + (SpriteCache.entityOffsetY[entity.type] << 8);
		int top = entity.posY + (SpriteCache.entityBoxWidth[entity.type] << 8);
		int width = SpriteCache.entityBoxHeight[entity.type] << 8;
		int height = SpriteCache.entityExtra[entity.type] << 8;
		int centerX = left + width / 2;
		int bottom = top + height;
		// 65535 marks that no edge has been chosen yet.
		int best = 65535;
		
		for(int s = 0; s < spriteCount; s++)
		{
			int horizontal = (tileFlags[s] & 2) == 0 ? 1 : 0;
			int start = tileX[s];
			int end = start + (horizontal != 0 ? tileExtent[s] : 0);
			// Picks the side 0 static edge whose x span strictly contains the box centre and whose
			// y is at or above the box bottom, choosing the largest such y.
			if((horizontal != 0) && (start < centerX) && (centerX < end) && (tileY[s] <= bottom) && ((tileFlags[s] & 3) == 0) && ((best == 65535) || (tileY[s] > tileY[best])))
				best = s;
		}
		
		// Snaps only within 48 pixels: an edge at y 40960 with box height 4096 and zero top offset
		// gives posY 40960 - 512 - 4096 = 36352, leaving the bottom 2 pixels above it.
		if((best != 65535) && (bottom - tileY[best] < 12288))
			entity.posY = (tileY[best] - 512 - height - (SpriteCache.entityBoxWidth[entity.type] << 8));
	}

	public static final void registerSprite(Entity entity, boolean add)
	{
		int i;
		// Adding fills the first free of the 48 slots and drops the entity when all are full;
		// removing clears the first matching slot and changes nothing if none matches.
		if(add)
			for(i = 0; i < sprites.length; i++)
			{
				if(sprites[i] == null)
				{
					sprites[i] = entity;
					return;
				}
			}
		else
			for(i = 0; i < sprites.length; i++)
			{
				if(sprites[i] == entity)
				{
					sprites[i] = null;
					return;
				}
			}
	}

	public static final void buildSegments(int originX)
	{
		// Dynamic edges are written after the static ones, overwriting any from an earlier call.
		int count = spriteCount;
		
		for(int j = 0; j < sprites.length; j++)
		{
			Entity entity = sprites[j];
			if(entity != null)
			{
				int parentX = entity.parent != null ? entity.parent.posX : 0;
				int dx = entity.posX + parentX - originX;
				// Addition binds before the shift, so this is half of cellSize plus one tile.
				int halfRange = Entity.cellSize + 4096 >> 1;
				if((-halfRange < dx) && (dx < halfRange))
				{
					int left = entity.posX + (SpriteCache.entityOffsetY[entity.type] << 8);
					int top = entity.posY + (SpriteCache.entityBoxWidth[entity.type] << 8);
					int right = left + (SpriteCache.entityBoxHeight[entity.type] << 8);
					int bottom = top + (SpriteCache.entityExtra[entity.type] << 8);
					
					if(entity.parent != null)
					{
						left += entity.parent.posX;
						top += entity.parent.posY;
						right += entity.parent.posX;
						bottom += entity.parent.posY;
					}
					
					// The top edge extends 2 pixels past each side and lies 4 pixels below the box
					// top; the side walls run from there to 8 pixels below the box bottom.
					left -= 512;
					right += 512;
					top += 1024;
					tileFlags[count] = 0;
					tileY[count] = top;
					tileX[count] = left;
					tileExtent[count] = right - left;
					count++;
					
					// Type 11 gets only a top edge; other types also get left and right walls,
					// three entries each.
					if(entity.type != 11)
					{
						tileFlags[count] = 2;
						tileY[count] = top;
						tileX[count] = left;
						tileExtent[count] = (bottom + 2048 - top);
						count++;
						tileFlags[count] = 3;
						tileY[count] = top;
						tileX[count] = right;
						tileExtent[count] = (bottom + 2048 - top);
						count++;
					}
				}
			}
		}
		
		activeSpriteCount = count;
	}

	public static final boolean sweepMove(int x, int y, int dx, int dy, Entity entity)
	{
		int[] normX = DIR_DX;
		int[] normY = DIR_DY;
		boolean hit = false;
		// Zero motion returns false without touching contactFlags or the velocity.
		if((dx == 0) && (dy == 0))
			return hit;
		
		entity.contactFlags = 0;
		int count = activeSpriteCount;
		
		// A second pass runs only if the first found a hit, re-testing the slid motion against
		// every edge.
		for(int j = 0; j < 2; j++)
		{
			for(int k = 0; k < count; k++)
			{
				int horizontal = (tileFlags[k] & 2) == 0 ? 1 : 0;
				int x0 = tileX[k];
				int x1 = x0 + (horizontal != 0 ? tileExtent[k] : 0);
				// Edges more than 64 pixels away in x from the start point are skipped.
				if((x0 - 16384 > x) || (x > x1 + 16384))
					continue;
				
				int y0 = tileY[k];
				int y1 = y0 + (horizontal != 0 ? 0 : tileExtent[k]);
				if(horizontal == 0)
					y0 += 128;
				
				// Coordinates are taken relative to the edge midpoint so the signed distance along
				// the normal is zero on the edge line.
				int relX = x - (x0 + x1 >> 1);
				int relY = y - (y0 + y1 >> 1);
				int endX = relX + dx;
				int endY = relY + dy;
				int side = tileFlags[k] & 3;
				int nx = normX[side];
				int ny = normY[side];
				int distStart = nx * relX + ny * relY << 8;
				int distEnd = nx * endX + ny * endY << 8;
				int denom = nx * dx + ny * dy;
				// Only motion that starts on the normal's side (or on the line) and ends behind it
				// counts, so each edge blocks from one side only.
				if(((distStart < 0) || (distEnd >= 0)) && ((distStart <= 0) || (distEnd > 0)))
					continue;
				
				// t is the hit fraction in 1/256ths: start 512 above a side 0 edge, moving dy
				// 1024, gives distStart 131072, denom -1024 and t 128, so hitDy is 512.
				int t = -distStart / denom;
				int hitDx = t * dx >> 8;
				int hitX = x + hitDx;
				if((horizontal != 0) && ((hitX < x0 - 128) || (hitX > x1 + 128)))
					continue;
				
				int hitDy = t * dy >> 8;
				int hitY = y + hitDy;
				if((horizontal != 0) || ((hitY >= y0) && (hitY <= y1)))
				{
					// Value 32 marks any hit; a horizontal edge adds 1, plus 8 within 8 pixels of
					// either end, and vertical sides 3 and 2 add 2 and 4.
					entity.contactFlags |= 32;
					hit = true;
					
					if(horizontal != 0)
					{
						if((hitX < x0 + 2048) || (hitX > x1 - 2048))
							entity.contactFlags |= 8;
						entity.contactFlags |= 1;
					}
					else
						entity.contactFlags |= nx > 0 ? 2 : 4;
					
					// slide is the motion left after the hit projected on the edge tangent (ny,
					// -nx), then added back along that tangent.
					int slide = (dx - hitDx) * ny + (dy - hitDy) * -nx;
					
					if((entity.flags & 128) != 0)
					{
						if((horizontal != 0) && (dy > 0))
						{
							// With flag value 128, landing on a horizontal edge while moving down
							// reverses the hit motion to 224/256 of it: 512 becomes -448, and
							// anything under 1 pixel becomes 0.
							hitDy = hitDy * -224 >> 8;
							hitDy = GameUtil.abs(hitDy) < 256 ? 0 : hitDy;
						}
					}
					
					dx = hitDx + slide * ny;
					dy = hitDy + slide * -nx;
				}
			}
			
			if(!hit)
				break;
		}
		
		// Stores the clipped displacement, not a position, into the velocity fields.
		entity.velX = dx;
		entity.velY = dy;
		return hit;
	}
	
	public static final void pauseFrame()
	{
		Thread.yield();
	}
}
