package game7;

import javax.microedition.lcdui.Image;

/**
 * The tables of the 9 map layouts (rows indexed by levelIndex 0..8) and of the 15 levels (indexed
 * by beatCounter - 1). Every layout is a crossing of four-lane roads whose box runs from (52, 74)
 * to (124, 146); layouts 0 to 3 are T-junctions, the others have all four arms.
 */
public class LevelData {

	/** Rows of the options page: the box holds baseSpeed - 1 rows and one tall row. */
	public static int baseSpeed = 5;
	/** Width that level texts are wrapped to. */
	public static int panelWidth = 154;
	public static int wrapWidth = 154;
	public static int itemCount = 5;
	public static int labelRow = 1;
	public static int valueRow = 2;

	/**
	 * Road edges per layout, eight lines of x1, y1, x2, y2: the west and east edge of the north arm,
	 * the north and south edge of the east arm, the east and west edge of the south arm, the south
	 * and north edge of the west arm. The roads are two lanes of 18 px each way. Layouts 0 and 2
	 * have no east arm, 1 no south arm and 3 no west arm: there one edge runs on and the others
	 * are -1, which the spawn, light and edge-tile code reads as absent.
	 */
	public static final int[][] positions = {
			{ 52, 0, 52, 74, 124, 0, 124, 220, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 },
			{ 52, 0, 52, 74, 124, 0, 124, 74, 124, 74, 176, 74, -2, 146, 176, 146, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 74, 52, 74 },
			{ 52, 0, 52, 74, 124, 0, 124, 220, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 },
			{ -1, -1, -1, -1, 124, 0, 124, 74, 124, 74, 176, 74, 124, 146, 176, 146, 124, 146, 124, 220, 52, -2, 52, 220, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 52, 0, 52, 74, 124, 0, 124, 74, 124, 74, 176, 74, 124, 146, 176, 146, 124, 146, 124, 220, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 },
			{ 52, 0, 52, 74, 124, 0, 124, 74, 124, 74, 176, 74, 124, 146, 176, 146, 124, 146, 124, 220, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 },
			{ 52, 0, 52, 74, 124, 0, 124, 74, 124, 74, 176, 74, 124, 146, 176, 146, 124, 146, 124, 220, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 },
			{ 52, 0, 52, 74, 124, 0, 124, 74, 124, 74, 176, 74, 124, 146, 176, 146, 124, 146, 124, 220, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 },
			{ 52, 0, 52, 74, 124, 0, 124, 74, 124, 74, 176, 74, 124, 146, 176, 146, 124, 146, 124, 220, 52, 146, 52, 220, 0, 146, 52, 146, 0, 74, 52, 74 } };
	public static final int[][] tileAreas = positions;
	public static final int[][] stopLines = positions;
	/** The four stop lines per layout (south-, west-, north- and eastbound), x1, y1, x2, y2 each. */
	public static final int[][] laneBounds = {
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 } };
	public static final int[][] laneLimits = laneBounds;
	public static final int[][] anchors = laneBounds;
	/** The stop lines as drawn: -1 where the layout has no traffic from that side. */
	public static final int[][] borderLines = {
			{ 52, 74, 88, 74, -1, -1, -1, -1, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, -1, -1, -1, -1, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, -1, -1, -1, -1, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, -1, -1, -1, -1 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 },
			{ 52, 74, 88, 74, 124, 74, 124, 110, 88, 146, 124, 146, 52, 110, 52, 146 } };
	/** The centre line of each arm: north, east, south, west; 0 where the arm is absent. */
	public static final int[][] queueLines = {
			{ 88, 0, 88, 74, 0, 0, 0, 0, 88, 146, 88, 220, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 0, 0, 0, 0, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 0, 0, 0, 0, 88, 146, 88, 220, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 88, 146, 88, 220, 0, 0, 0, 0 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 88, 146, 88, 220, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 88, 146, 88, 220, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 88, 146, 88, 220, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 88, 146, 88, 220, 0, 110, 52, 110 },
			{ 88, 0, 88, 74, 124, 110, 176, 110, 88, 146, 88, 220, 0, 110, 52, 110 } };
	public static final int[][] rects = queueLines;
	/** Six dashed lines per layout, between the two lanes of one way: kind (1 up, 2 right, 3 down, 4 left), x, y. */
	public static final int[][] dashLines = {
			{ 1, 70, 70, 0, 0, 0, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 0, 0, 0, 4, 48, 128, 1, 106, 70, 0, 0, 0 },
			{ 1, 70, 70, 0, 0, 0, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 3, 106, 150, 0, 0, 0, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 },
			{ 1, 70, 70, 2, 128, 92, 3, 106, 150, 4, 48, 128, 1, 106, 70, 3, 70, 150 } };
	public static final int[] typeRow1 = { 0, 1 };
	public static final int[] typeRow2 = { 0, 1 };
	public static final int[] typeRow3 = { 0, 1 };
	public static final int[] typeRow4 = { 0, 1 };
	public static final int[] typeRow5 = { 0, 1 };
	public static final int[] typeRow6 = { 0, 1 };
	public static final int[] typeRow7 = { 0, 1 };
	public static final int[] typeRow8 = { 0, 1 };
	public static final int[] typeRow9 = { 0, 1 };
	public static final int[] typeRow10 = { 0, 1 };
	public static final int[] typeRow11 = { 0, 1 };
	public static final int[] typeRow12 = { 0, 1 };
	public static final int[] typeRow13 = { 0, 1 };
	public static final int[] typeRow14 = { 0, 1 };
	public static final int[] typeRow15 = { 0, 1 };
	public static final int[] typeRowAlt3 = { 1, 2 };
	public static final int[] typeRowAlt4 = { 1, 2 };
	public static final int[] typeRowAlt5 = { 1, 2 };
	public static final int[] typeRowAlt6 = { 1, 2 };
	public static final int[] typeRowAlt7 = { 1, 2 };
	public static final int[] typeRowAlt8 = { 1, 2 };
	/** Speaker of each page: typeRowN after level N, typeRowAltN in the briefing of level N (Alt8 from level 8 on). */
	/** First text of the pages after each level; the briefing before it; the goal round briefings. */
	public static final int[] chapterOffsets = { 200, 202, 204, 206, 208, 210, 212, 214, 216, 218, 220, 222, 224, 226, 228 };
	public static final int[] chapterRewards = { 120, 122, 124, 126, 128, 130, 132, 134, 136, 192, 194, 196, 144, 146, 148 };
	public static final int[][] slotRewards = { { 240, 241, 242 }, { 243, 244, 245 }, { 246, 247, 248 }, { 249, 250, 251 }, { 252, 253, 254 } };
	public static final int[] levelGoals = { 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9 };
	/** Text ids of the credit pages: a heading in line 0 (lines 1 and 2 sit over it), names in lines 3 to 5; 0 is no line. */
	public static final int[][] creditLines = {
			{ 256, 0, 0, 257, 258, 0 },
			{ 259, 0, 0, 260, 261, 0 },
			{ 262, 0, 0, 263, 264, 0 },
			{ 265, 0, 0, 266, 267, 0 },
			{ 268, 0, 0, 269, 270, 0 },
			{ 271, 0, 0, 272, 273, 0 },
			{ 274, 0, 0, 275, 276, 0 },
			{ 277, 0, 0, 278, 279, 0 },
			{ 280, 0, 0, 281, 282, 0 },
			{ 283, 0, 0, 284, 285, 0 },
			{ 286, 0, 0, 287, 288, 0 },
			{ 289, 0, 0, 290, 291, 0 },
			{ 292, 0, 0, 293, 294, 0 },
			{ 295, 0, 0, 296, 297, 0 } };
	/** Goal counts: two per goal set, three sets per award level. */
	public static final int[][] countryFlags = { { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 } };
	public static final Image[][] countryFlagImages = new Image[5][6];

	static {
		try {
			Image goal = Image.createImage("/f/goal.png");
			for (int i = 0; i < 30; i++) {
				countryFlagImages[i / 6][i % 6] = goal;
			}
		} catch (Exception e) {
		}
	}
}
