package game2;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 implements SpriteRegions, Tickable {
	private BombermanCanvas state = null;
	private BitmapFont bodyFont = null;
	private int elapsed;
	private boolean dirty = false;
	private String[] labels2;
	private int[] offsets = new int[2];
	private boolean blocked = false;
	private boolean active = false;
	private int firstIndex = 0;
	private int secondIndex = 1;
	private boolean active2 = false;
	private boolean active3 = false;
	private static int cellSize = 8;
	private static long clockMillis;
	public static int offsetX;
	public static int originX;
	public static int originY;
	private static int cachedV;
	private static int cachedW;
	private static int flagB = 0;
	public static int tileWidth = 0; // タイル幅
	public static int tileHeight = 0; // タイル高さ
	private static byte[][] bitmapBytes = new byte[32][3];
	private static short[][] tileFlags = (short[][]) null;
	private static int[][] tileData = (int[][]) null;
	private static int[][] baseCost = (int[][]) null;
	private static byte[][] pelletMap = (byte[][]) null;
	private static int mapWidth; // マップ幅
	private static int mapHeight; // マップ高さ
	private static int cameraX; // カメラX
	private static int cameraY; // カメラY
	private final int[][] directions = new int[][] {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
	private static int[][] entities = new int[16][20];
	private int[][] gateSlots = new int[4][4];
	private static int[][] actors;
	private static boolean cheatEnabled;
	public int[][] buildings = new int[8][6];
	private static int[][] monsters;
	private static int[] itemDrops;
	private static int pathIndex;
	private static int pathLength;
	private static byte[] spriteData;
	private static byte[] rawData;
	private static int gameMode;
	private int[][] hudRows = new int[36][3];
	private static boolean bonusTurn;
	private int bonusCounter = 0;
	private static byte[] header;
	private boolean autoMove = false;
	private int countdown = 0;
	public SpriteAnimation[] buttons = (SpriteAnimation[]) null;

	private void updateCharacter(int nId) {
		final int[] nSpr = (actors[nId]);
		if (!isMoving(nSpr) || 5 == nSpr[1]) {
			return;
		}
		int nX = nSpr[7];
		int nY = nSpr[8];
		short nStat = tileFlags[nX][nY];
		// Spawns only on a tile with no 0x3000 bits and low byte 0, and while nSpr[19] has charges
		// left. Type bits decide the code in order 0x08, 0x04, 0x200.
		if (clearUnitFlag(nId, 0x2020) && 0 == (nStat & 0x3000) && 0 == (nStat & 0xff) && nSpr[19] > 0) {
			int nType = nSpr[3];
			int nCode = 0;
			if (0 != (nType & 0x08)) {
				nCode = 1;
			} else if (0 != (nType & 0x04)) {
				nCode = 2;
			} else if (0 != (nType & 0x200)) {
				nCode = 3;
			}
			if (0 <= spawnUnit(nId, nCode, nSpr[7], nSpr[8], nSpr[17])) {
				// A charge is used only when spawnUnit returns 0 or more.
				nSpr[19] = nSpr[19] - 1;
				int nPtn = (isChasing()) ? 11 : -1;
				if (isSinglePlayer()) {
					nPtn = (state.hardMode) ? 4 : ((isChasing()) ? 11 : -1);
				}
				notifyBoard(nPtn, 3);
			}
			return;
		}
		if (clearUnitFlag(nId, 0x400C0)) {
			nSpr[3] |= 0x40;
			nSpr[3] |= 0x20;
			if (isSinglePlayer() && 0 == nId) {
				flushQueue();
			}
		}
	}

	/**
	 * Returns false without change for states 2 and 3 or while either timer runs. A 0x02 flag is
	 * used up instead (kept when cheatEnabled) and gives 10 ticks of nSpr[22].
	 */
	private boolean trySetState(int nId, int[] nSpr, int nStat) {
		if (3 == nSpr[1] || 2 == nSpr[1]) {
			return false;
		}
		if (0 < nSpr[23]) {
			return false;
		}
		if (nSpr[22] > 0) {
			return false;
		}
		if (0 != (nSpr[3] & 0x02)) {
			if (!cheatEnabled) {
				nSpr[3] = nSpr[3] & (~0x02); // フラグを消す
			}
			nSpr[22] = 5 * 2;
			return false;
		}
		// In mode 2 the remote actor is never changed here. The local actor sends message 19
		// before changing state.
		if (2 == gameMode) {
			if (secondIndex == nId) {
				return false;
			}
			if (firstIndex == nId) {
				state.bluetooth.sendMessage((byte) 19, nStat);
			}
		}
		nSpr[1] = nStat;
		nSpr[20] = 30;
		nSpr[23] = 0;
		nSpr[22] = 0;
		// Removes this actor's own bit from its tile.
		tileFlags[nSpr[7]][nSpr[8]] &= (~nSpr[4]);
		autoMove = false;
		countdown = 16 * 2;
		return true;
	}

	private void applyState(int[] nSpr, int nStat) {
		if (3 == nSpr[1] || 2 == nSpr[1]) {
			return;
		}
		if (nSpr[22] > 0) {
			return;
		}
		if (0 != (nSpr[3] & 0x02)) {
			if (!cheatEnabled) {
				nSpr[3] = nSpr[3] & (~0x02); // フラグを消す
			}
			nSpr[22] = 5 * 2;
			return;
		}
		nSpr[1] = nStat;
		nSpr[20] = 30;
		nSpr[23] = 0;
		nSpr[22] = 0;
		tileFlags[nSpr[7]][nSpr[8]] &= (~nSpr[4]);
		autoMove = false;
		countdown = 16 * 2;
	}

	private void updateScreenPos(int nId) {
		final int[] nSpr = (actors[nId]);
		// Odd values of nSpr[23], or else of nSpr[22], skip this frame, so the actor flickers. The
		// last HUD position is kept.
		if (nSpr[23] > 0) {
			if (0 != (nSpr[23] & 0x01)) {
				return;
			}
		}
		if (nSpr[22] > 0) {
			if (nSpr[23] <= 0) {
				if (0 != (nSpr[22] & 0x01)) {
					return;
				}
			}
		}
		hudRows[nId][0] = nId;
		hudRows[nId][1] = nSpr[5] - cameraX + originX - flagB;
		hudRows[nId][2] = nSpr[6] - cameraY - 6 + originY - (-3);
	}

	private void drawEntity(final Graphics g, int nId) {
		try {
			final int[] nSpr = (actors[nId]);
			if (nSpr[23] > 0) {
				if (0 != (nSpr[23] & 0x01)) {
					return;
				}
			}
			if (nSpr[22] > 0) {
				if (nSpr[23] <= 0) {
					if (0 != (nSpr[22] & 0x01)) {
						return;
					}
				}
			}
			drawSprite(g, nId, nSpr[25], nSpr[1], nSpr[13], nSpr[5] - cameraX + originX - flagB, nSpr[6] - cameraY - 6 + originY - (-3));
		} catch(Exception e) {
			return;
		}
	}

	private void drawEntityInfo(final Graphics g, int nId) {
		final int[] nSpr = (actors[nId]);
		drawAnimations(g, nSpr[5] - cameraX - flagB, nSpr[6] - cameraY - 15 + originY - (-3), nSpr[13], nId);
	}

	private void clearEffects2() {
		for (int i = 0; i < 8; i++) {
			buildings[i][0] = 0;
		}
	}

	/**
	 * Returns null when all 8 slots are in use. A slot is free when element 0 is 0.
	 */
	private int[] findFreeEffect() {
		for (int i = 0; i < 8; i++) {
			if (0 == buildings[i][0]) {
				return buildings[i];
			}
		}
		return (int[]) null;
	}

	private void moveEffect(int nId) {
		final int[] nItem = (buildings[nId]);
		if (0 == nItem[0]) {
			return;
		}
		int nX = nItem[1] + nItem[3];
		int nY = nItem[2] + nItem[4];
		// An effect is dropped once it is more than a tile outside the map. Element 5 is its frame
		// count.
		if (nX < -tileWidth || nX > (mapWidth + 2) * tileWidth
				||nY < -tileHeight || nY > (mapHeight + 2) * tileHeight) {
			nItem[0] = 0; // 画面外
			return;
		}
		nItem[1] = nX;
		nItem[2] = nY;
		nItem[5]++;
	}

	private void drawEffect(final Graphics g, int nId) {
		final int[] nBuild = (buildings[nId]);
		if (0 == nBuild[0]) {
			return;
		}
		int nAnim = 15;
		int nCnt = nBuild[5];
		// Velocity sign picks animations 15 to 22, clockwise from up. Zero velocity uses 15.
		if (0 == nBuild[3] && nBuild[4] < 0) {
			nAnim = 15;
		} else if (nBuild[3] > 0 && nBuild[4] < 0) {
			nAnim = 16;
		} else if (nBuild[3] > 0 && 0 == nBuild[4]) {
			nAnim = 17;
		} else if (nBuild[3] > 0 && nBuild[4] > 0) {
			nAnim = 18;
		} else if (0 == nBuild[3] && nBuild[4] > 0) {
			nAnim = 19;
		} else if (nBuild[3] < 0 && nBuild[4] > 0) {
			nAnim = 20;
		} else if (nBuild[3] < 0 && 0 == nBuild[4]) {
			nAnim = 21;
		} else if (nBuild[3] < 0 && nBuild[4] < 0) {
			nAnim = 22;
		} else {
			// buttons[0] belongs to the mover, so effect slot n draws with buttons[n + 1].
			buttons[nId + 1].paintFrame(g, 15, nCnt, originX + nBuild[1], originY + nBuild[2]);
			return;
		}
		buttons[nId + 1].paintFrame(g, nAnim, nCnt, originX + nBuild[1], originY + nBuild[2]);
	}

	/**
	 * Collects candidate cells and shuffles them. Only interior cells from 4 to size-2 are taken,
	 * so the array size (mapWidth - 5) * (mapHeight - 5) holds every one. A cell qualifies only if
	 * its flags are 0 or exactly 0x04. Each is packed as (x << 8) + y, so y must stay below 256.
	 */
	private void shuffleTiles() {
		itemDrops = new int[(mapWidth - 5) * (mapHeight - 5)];
		int i = 0, j = 0;
		short nShr;
		for (int y = 4; y < mapHeight - 1; y++) {
			for (int x = 4; x < mapWidth - 1; x++) {
				if (0 != (nShr = tileFlags[x][y]) && 0x04 != nShr) {
					continue;
				}
				itemDrops[i++] = (x << 8) + y;
			}
		}
		// 候補セルを混ぜる
		for (j = 0; j < i * i / 2; j++) {
			int m, n, t;
			m = nextRandomBelow(i);
			n = nextRandomBelow(i);
			t = itemDrops[m];
			itemDrops[m] = itemDrops[n];
			itemDrops[n] = t;
		}
		// pathIndex is the candidate count and pathLength is the read cursor into itemDrops.
		pathIndex = i;
		pathLength = 0;
	}

	private void initMover(int nId) {
		final int[] nTypes = {3, 3, 3, 3, 3};
		final int[] nLives = {3, 3, 3, 3, 3};
		int nX, nY;
		final int[] nSpr = (monsters[0]);
		nSpr[0] = 100;
		nSpr[1] = 1;
		nSpr[13] = nTypes[nId];
		nSpr[16] = nLives[nId];
		nSpr[2] = 0;
		nSpr[17] = 0;
		nSpr[12] = 0;
		nSpr[14] = 0;
		nX = mapWidth / 2 - 2;
		nY = mapHeight / 2 - 2;
		// Consumes a cursor slot, so placed monsters count against the shuffled candidates.
		pathLength++;
		nSpr[5] = nX;
		nSpr[7] = nX;
		nSpr[6] = nY;
		nSpr[8] = nY;
		// Pixel position here is the tile corner, while initMoverFromSprite uses the tile centre.
		nSpr[3] = nX * tileWidth;
		nSpr[4] = nY * tileHeight;
		buttons[0].play(bonusCounter, (true));
	}

	private static void initMoverFromSprite(int nId, int nSpr, int nX, int nY) {
		final int[] nMonster = (monsters[nId]);
		nMonster[0] = nSpr;
		nMonster[1] = 1;
		nMonster[13] = spriteData[nSpr * 14 + 5];
		nMonster[16] = spriteData[nSpr * 14 + 6];
		nMonster[2] = (0xff & spriteData[nSpr * 14 + 13]);
		nMonster[17] = 0;
		nMonster[12] = 0;
		nMonster[14] = 0;
		pathLength++;
		nMonster[5] = nX;
		nMonster[7] = nX;
		nMonster[6] = nY;
		nMonster[8] = nY;
		nMonster[3] = nX * tileWidth + tileWidth / 2;
		nMonster[4] = nY * tileHeight + tileHeight / 2;
	}

	private static void findNextTarget(int nId, int nSpr) {
		int nX = 0, nY = 0, r;
		final int[] nMonster = (monsters[nId]);
		nMonster[0] = nSpr;
		nMonster[1] = 1;
		nMonster[13] = spriteData[nSpr * 14 + 5];
		nMonster[16] = spriteData[nSpr * 14 + 6];
		nMonster[2] = (0xff & spriteData[nSpr * 14 + 13]);
		nMonster[17] = 0;
		nMonster[12] = 0;
		nMonster[14] = 0;
		// 他のモンスターと隣接しないセルを探す
		for (r = pathLength; r < pathIndex; r++) {
			nX = (itemDrops[r] >> 8) & 0xff;
			nY = (itemDrops[r]) & 0xff;
			int a;
			for (a = 0; a < nId; a++) {
				if (Math.abs(monsters[a][5] - nX) + Math.abs(monsters[a][6] - nY) > 1) {
					continue;
				}
				break;
			}
			if (a >= nId) {
				break;
			}
		}
		pathLength = r + 1;
		// No cell left: the monster stays inactive (state 0).
		if (r >= pathIndex) {
			nMonster[1] = 0;
			return;
		}
		// A 0x04 cell is turned into 0x1000 and its tileData is reset from baseCost.
		if (0x04 == tileFlags[nX][nY]) {
			setTileType(nX, nY, 0x1000);
			tileData[nX][nY] = baseCost[nX][nY];
		}
		nMonster[5] = nX;
		nMonster[7] = nX;
		nMonster[6] = nY;
		nMonster[8] = nY;
		nMonster[3] = nX * tileWidth + tileWidth / 2;
		nMonster[4] = nY * tileHeight + tileHeight / 2;
	}

	private void chooseDirection(int[] nSpr) {
		final int[] nChr = (actors[0]);
		int nChX = nChr[7], nChY = nChr[8];
		int nX = nSpr[5], nY = nSpr[6];
		int nStat = nSpr[1];
		int nCnt = nSpr[11];
		int a = directions[nCnt][0], b = directions[nCnt][1];
		int m, n, nLen;
		int fP = 0, fT = 0;
		// Flag 0x08 pursues. Flag 0x10 (outside state 7) charges only if the 3 tiles ahead along
		// the current heading are clear.
		if (0 != ((m = nSpr[2]) & 0x08)) {
			fP = 1;
		} else if (7 != nStat && 0 != (m & 0x10)) {
			nCnt = oppositeDir(nCnt);
			m = nX; n = nY;
			// 3つ先までを確認
			for (nLen = 3; nLen > 0; nLen--) {
				m += a;
				n += b;
				if (0 == (tileFlags[m][n] & 0xff)) {
					continue;
				}
				break;
			}
			fT = (0 == nLen) ? 1 : 0;
		}
		if (0 != fP || 0 != fT) {
			m = nChX - nX;
			n = nChY - nY;
			nLen = 0;
			// Either mode needs the player on the same row or column ahead of the heading, with no
			// flagged tile between them.
			if (nChX == nX && n * b > 0) {
				nLen = Math.abs(n);
			} else if (nChY == nY && a * m > 0) {
				nLen = Math.abs(m);
			}
			if (0 != nLen) {
				// プレイヤーまでの間に障害物があるか
				m = nX; n = nY;
				for (; nLen > 0; nLen--) {
					m += a;
					n += b;
					if (0 == (tileFlags[m][n] & 0xff)) {
						continue;
					}
					break;
				}
				if (0 < nLen) {
					fT = 0;
					fP = 0;
				}
			} else {
				fT = 0;
				fP = 0;
			}
			if (0x06 == nStat) {
				// A chase that loses sight ends only at the last remembered player tile (9,10),
				// followed by a cellSize pause.
				if (0 == fP && nSpr[7] == nSpr[9] && nSpr[8] == nSpr[10]) {
					nSpr[2] = nSpr[2] & (~0x1000);
					nSpr[1] = 0x04;
					nSpr[15] = cellSize;
				}
			} else if (0 != fP) {
				nSpr[2] = nSpr[2] | 0x1000;
				nSpr[1] = 0x06;
			} else if (0 != fT) {
				nSpr[2] = nSpr[2] | 0x1000;
				nSpr[1] = 0x07;
				nSpr[11] = nCnt;
			}
			// プレイヤー位置の記憶
			if (0 != fP) {
				nSpr[9] = nChX;
				nSpr[10] = nChY;
			}
		}
	}

	private void moveMover(int nId, int nSts) {
		final int[] nChr = (actors[0]);
		final int[] nSpr = (monsters[nId]);
		int nX2 = nSpr[5], nY2 = nSpr[6];
		int nPX = nSpr[3], nPY = nSpr[4];
		int nSpd = nSpr[13];
		int nStat = nSpr[1];
		int nFlag = nSpr[2];
		int nPass = (0 != (nFlag & 0x01)) ? 1 : 0;
		if (0 == nStat) {
			return;
		}
		if (removeEffect(nX2, nY2)) {
			return;
		}
		if (nSts > 0) {
			if (isInside(nX2, nY2)) {
				tileFlags[nX2][nY2] |= 0x1000;
			}
			return;
		}
		if (bonusTurn && 100 == nSpr[0]) {
			updateUnit2(nId);
		} else {
			if (8 == nStat) {
				if (--nSpr[15] <= 0) {
					nSpr[1] = 0;
				}
				nSpr[12]++;
				return;
			}
			if (1 == nStat) {
				// 初期化
				nSpr[11] = (byte) nextRandomBelow(4);
				nSpr[15] = 0;
				nSpr[1] = 2;
			} else if (3 == nStat) {
				return;
			}
			int nCnt = nSpr[11];
			if (0 != (nFlag & 0x1000)) {
				nSpd = 5;
			}
			System.arraycopy(spriteData, nSpr[0] * 14, rawData, 0, 14);
			chooseDirection(nSpr);
			int nX = nX2 * tileWidth + tileWidth / 2;
			int nY = nY2 * tileHeight + tileHeight / 2;
			int nStep = nSpr[14] + 1;
			int fBlock = 0;
			int fCross = 0;
			int fCenter = 0;
			// 移動の開始
			nStat = nSpr[1];
			// States 4 and 5 are pauses: speed is 0 until nSpr[15] runs out. Leaving state 5 with
			// flag 0x40 gives back one of nSpr[16].
			if (4 == nStat || 5 == nStat) {
				if (nSpr[15]-- <= 0) {
					if (5 == nStat && 0 != (nSpr[2] & 0x40)) {
						nSpr[16]++;
					}
					nSpr[1] = 2;
					nStat = 2;
				} else {
					nSpd = 0;
				}
			}
			int p = directions[nCnt][0];
			int q = directions[nCnt][1];
			// タイルの中央に存在するか
			if (nPX == nX && nPY == nY) {
				fCenter = 1;
			}
			int b = nPX + p * nSpd;
			int c = nPY + q * nSpd;
			// タイルの中央を通過するか
			if ((nPX - nX) * (b - nX) < 0 || 0 != p && b == nX) {
				fCross = 1;
			}
			if ((nPY - nY) * (c - nY) < 0 || 0 != q && c == nY) {
				fCross = 1;
			}
			// Between centres, a step into a different tile that is not walkable snaps back to the
			// centre and reverses.
			if (0 < nSpd && 0 == fCenter && 0 == fCross) {
				int m = b / tileWidth, n = c / tileHeight;
				if ((m != nX2 || n != nY2) && !isWalkable(m, n, nPass)) {
					b = nX; c = nY;
					nSpr[11] = oppositeDir(nCnt);
				}
			}
			// At or across a centre with the next tile blocked, the monster stops on the centre.
			// Charge state 7 ends there.
			if ((0 != fCenter || 0 != fCross) && !isWalkable(nX2 + p, nY2 + q, nPass)) {
				b = nX; c = nY;
				fBlock = 1;
				if (7 == nStat) {
					nSpr[2] &= (~0x1000);
					nSpr[1] = 2;
				}
			}
			if (0 < nSpd && (0 != fBlock || 6 != nStat && 0 != fCross)) {
				int fChase = 0;
				int nBack = oppositeDir(nCnt);
				int nPrev = prevDir(nCnt);
				int nNext = nextDir(nCnt);
				boolean bPrev = isWalkable(nX2 + directions[nPrev][0], nY2 + directions[nPrev][1], nPass);
				boolean bNext = isWalkable(nX2 + directions[nNext][0], nY2 + directions[nNext][1], nPass);
				if (0 != (nSpr[2] & 0x06)) {
					int nDX = nChr[7] - nX2;
					int nDY = nChr[8] - nY2;
					int nDist = Math.abs(nDX) + Math.abs(nDY);
					// Flag 0x04 chases at any distance, otherwise only within 6 tiles. The larger
					// axis wins, with ties going horizontal. The next tile must be walkable, and
					// the one after it too unless the target is within 2.
					if (0 != nDist && (0 != (nSpr[2] & 0x04) || nDist <= 3 * 2)) {
						// 追跡対象・追尾可能
						int nDir;
						if (Math.abs(nDX) >= Math.abs(nDY)) {
							nDir = (0 > nDX) ? 2 : 0;
						} else {
							nDir = (0 > nDY) ? 1 : 3;
						}
						int nStepX = directions[nDir][0];
						int nStepY = directions[nDir][1];
						if (isWalkable(nX2 + nStepX, nY2 + nStepY, nPass)
							&& (nDist <= 2 || isWalkable(nX2 + nStepX + nStepX, nY2 + nStepY + nStepY, nPass))) {
							// 追跡の成立
							nCnt = nDir;
							fChase = 1;
							fBlock = 0;
						}
					}
				}
				// 次の方向決定
				int nRnd = (nextRandomBelow(100) + 50) % 100;
				if (0 != fBlock) {
					if (!bNext && !bPrev || nRnd < rawData[7]) {
						// 反対方向へ切替
						nCnt = nBack;
						nSpr[15] = rawData[11];
					} else {
						if (bNext && bPrev) {
							nCnt = (0 != (nRnd & 0x1)) ? nPrev : nNext;
						} else {
							nCnt = bNext ? nNext : nPrev;
						}
						nSpr[15] = rawData[10];
					}
				} else if (0 == fChase) {
					if (nRnd < rawData[9]) {
						nCnt = nBack;
						nSpr[15] = rawData[12];
					} else {
						int nRest = nRnd - rawData[9];
						if ((bNext || bPrev) && nRest < rawData[8]) {
							if (bPrev && bNext) {
								nCnt = (0 != (nRest & 0x1)) ? nPrev : nNext;
							} else {
								nCnt = bNext ? nNext : nPrev;
							}
							nSpr[15] = rawData[12];
						}
					}
				}
				// A turn snaps the monster to the tile centre and pauses it (state 4) while
				// nSpr[15] is positive.
				if ((0 <= nCnt) && nSpr[11] != nCnt) {
					b = nX; c = nY;
					nSpr[11] = nCnt;
					if (nSpr[15] > 0) {
						nSpr[1] = 4;
					}
				}
				nStep = 0;
			}
			if (4 != nStat && 5 != nStat) {
				nSpr[12] = nSpr[12] + 1;
			} else {
				nSpr[12] = 0;
			}
			nSpr[14] = nStep;
			nSpr[3] = b;
			nSpr[4] = c;
		}
		// 座標の更新
		nPX = nSpr[3]; nPY = nSpr[4];
		int m = nPX / tileWidth, n = nPY / tileHeight;
		nSpr[5] = m;
		nSpr[6] = n;
		int nX = nSpr[7] * tileWidth + tileWidth / 2;
		int nY = nSpr[8] * tileHeight + tileHeight / 2;
		// The committed tile changes only once the pixel position is a full tile from its centre.
		if ((Math.abs(nPX - nX) >= tileWidth) || (Math.abs(nPY - nY) >= tileHeight)) {
			// 違うタイルに設定
			nSpr[7] = m;
			nSpr[8] = n;
		}
		if (isInside(m, n)) {
			tileFlags[m][n] |= 0x1000;
		}
	}

	private boolean tryAttackPlayer(int nId) {
		final int nFrame = cellSize / 2;
		int nX, nY, a, b, n;
		final int[] nSpr = (monsters[nId]);
		switch (nSpr[1]) {
		case 0:
		case 8:
			return false;
		case 13:
			return false;
		}
		if (nSpr[17] > 0) {
			nSpr[17] = nSpr[17] - 1;
			return false;
		}
		nX = nSpr[5];
		nY = nSpr[6];
		if (!isInside(nX, nY)) {
			return false;
		}
		// Movers of type 100 and up check the 3x2 cells from x-1..x+1, y..y+1. A hit returns true
		// only when nSpr[16] is 1 or less.
		if (nSpr[0] >= 100) {
			a = 0; n = 17;
			for (b = 0; 1 >= b; b++) {
				for (a = -1; 1 >= a; a++) {
					if (pelletMap[nX + a][nY + b] <= 0) {
						continue;
					}
					nSpr[1] = 0x08;
					nSpr[15] = nFrame;
					if ((nSpr[16] <= 1)) {
						if (2 == state.controlMode) {
							setSpeed(n);
						}
						return true;
					}
				}
			}
			return false;
		}
		// Other movers lose one of nSpr[16] per hit and return true when it reaches 0.
		if (pelletMap[nX][nY] > 0 || (tileFlags[nX][nY] & 0xff) == 0x05) {
			n = 17;
			if (--nSpr[16] <= 0) {
				nSpr[1] = 0x08;
				nSpr[15] = 5;
				nSpr[12] = 0;
				if (2 == state.controlMode) {
					setSpeed(n);
				}
				return true;
			}
			if (0 != (nSpr[2] & 0x0040)) {
				nSpr[1] = 5;
				// With cellSize 8 this pause lasts 48 ticks.
				nSpr[15] = 6 * cellSize;
			} else if (0 != (nSpr[2] & 0x0080)) {
				nSpr[2] = nSpr[2] | 0x1000;
				nSpr[1] = 5;
				nSpr[15] = 5;
			}
			// Gives 5 ticks without hits, counted down at the top.
			nSpr[17] = 5;
		}
		return false;
	}

}
