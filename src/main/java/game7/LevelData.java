package game7;

import javax.microedition.lcdui.Image;

/**
 * The tables of the 9 map layouts (rows indexed by levelIndex 0..8) and of the 15 levels (indexed
 * by beatCounter - 1). Every layout is one crossing: the roads are 36 px wide, the crossing box runs
 * from (70, 86) to (106, 122).
 */
public class LevelData {

	/** Speed step the game starts with (1..5). */
	public static int baseSpeed = 3;
	/** Width that level texts are wrapped to. */
	public static int panelWidth = 154;
	public static int wrapWidth = 154;
	public static int itemCount = 3;
	public static int labelRow = 1;
	public static int valueRow = 2;

	/** Crossing geometry per layout: eight lines of x1, y1, x2, y2. */
	public static final int[][] laneBounds = {
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 },
			{ 70, 122, 88, 122, 70, 86, 70, 104, 106, 86, 88, 86, 106, 122, 106, 104, 106, 122, 106, 140, 70, 86, 70, 68, 88, 122, 106, 122, 70, 86, 52, 86 } };
	public static final int[][] laneLimits = laneBounds;
	public static final int[][] positions = laneBounds;
	public static final int[][] tileAreas = laneBounds;
	public static final int[][] stopLines = laneBounds;
	public static final int[][] queueLines = laneBounds;
	/** The four stop lines per layout, x1, y1, x2, y2 each. */
	public static final int[][] borderLines = {
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 },
			{ 70, 86, 88, 86, 106, 86, 106, 104, 88, 122, 106, 122, 70, 104, 70, 122 } };
	public static final int[][] anchors = borderLines;
	public static final int[][] rects = borderLines;
	/** Six dashed lines per layout: kind (1 up, 2 right, 3 down, 4 left), x, y. */
	public static final int[][] dashLines = {
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 },
			{ 1, 88, 68, 2, 124, 104, 3, 88, 140, 4, 52, 104, 0, 0, 0, 0, 0, 0 } };
	public static final int[] typeRow1 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow2 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow3 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow4 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow5 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow6 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow7 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow8 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow9 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow10 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow11 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow12 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow13 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow14 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRow15 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRowAlt3 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRowAlt4 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRowAlt5 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRowAlt6 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRowAlt7 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	public static final int[] typeRowAlt8 = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0 };
	/** First text id of each level's intro, story and reward pages. */
	public static final int[] chapterOffsets = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
	public static final int[] chapterRewards = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
	public static final int[][] slotRewards = { { 100, 100, 100 }, { 100, 100, 100 }, { 100, 100, 100 }, { 100, 100, 100 }, { 100, 100, 100 } };
	public static final int[] levelGoals = { 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9 };
	/** Text ids of the credit pages, six lines each, 0 for an empty line. */
	public static final int[][] creditLines = new int[14][6];
	/** Goal counts: two per goal set, three sets per award level. */
	public static final int[][] countryFlags = { { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 3, 3 } };
	public static final Image[][] countryFlagImages = new Image[5][6];
}
