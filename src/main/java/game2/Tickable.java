package game2;

/**
 * Constants shared by the game's classes: menu id lists, the arrow regions on menuImages[3], map
 * labels, character palettes, sound names and a sine table.
 */
public interface Tickable {

	/** Arrow regions {x, y, width, height} on menuImages[3]: right, left, up, down. */
	public static final int[][] ARROW_RECTS = { { 0, 0, 8, 8 }, { 8, 0, 8, 8 }, { 16, 0, 8, 8 }, { 24, 0, 8, 8 } };

	/** Main menu ids (texts[1]): 0 new game, 1 classic, 2 community, 3 portal, 4 settings, 5 help. */
	public static final int[] MENU_DEMO = { 0, 4, 5 };
	public static final int[] MENU_BASIC = { 0, 1, 4, 5 };
	public static final int[] MENU_COMMUNITY = { 0, 1, 2, 4, 5 };
	public static final int[] MENU_PORTAL = { 0, 1, 3, 4, 5 };
	public static final int[] MENU_FULL = { 0, 1, 2, 3, 4, 5 };

	/** Game mode menu ids (texts[1]): 6 story, 7 continue, 8 Bluetooth, 9 battle, 10 history, 11 records. */
	public static final int[] OPTIONS_DEMO = { 6, 10 };
	public static final int[] OPTIONS_PLAIN = { 6, 9, 10, 11 };
	public static final int[] OPTIONS_STATS = { 6, 7, 9, 10, 11 };
	public static final int[] OPTIONS_BT = { 6, 8, 9, 10, 11 };
	public static final int[] OPTIONS_BT_STATS = { 6, 7, 8, 9, 10, 11 };

	/** Settings ids (texts[2]): 0 hard mode, 1 vibration, 2 volume, 3 control, 4 language. */
	public static final int[] SETTINGS_MULTI_LANG = { 0, 1, 2, 3, 4 };
	public static final int[] SETTINGS_SINGLE_LANG = { 0, 1, 2, 3 };

	/** Pause menu ids (texts[2]): 1 vibration, 2 volume, 3 control, 5 resume, 6 quit. */
	public static final int[] INGAME_OPTIONS = { 1, 2, 3, 5, 6 };
	public static final int[] menuOrder = INGAME_OPTIONS;

	/** texts[3] index of the name of each battle map. */
	public static final int[] MAP_LABELS = { 40, 41, 42, 43, 44, 45 };

	public static final String UNLIMITED_LABEL = "--";
	public static final String overflowText = "---";

	/** PLTE bodies of the four character colours (4 entries each). */
	public static final byte[][] CHARACTER_PALETTES = {
		{ 0, 0, 0, (byte) -1, (byte) -1, (byte) -1, 40, 80, (byte) -56, (byte) -16, (byte) -56, (byte) -96 },
		{ 0, 0, 0, (byte) -1, (byte) -1, (byte) -1, (byte) -56, 40, 40, (byte) -16, (byte) -56, (byte) -96 },
		{ 0, 0, 0, (byte) -1, (byte) -1, (byte) -1, 40, (byte) -96, 40, (byte) -16, (byte) -56, (byte) -96 },
		{ 0, 0, 0, (byte) -1, (byte) -1, (byte) -1, 60, 60, 60, (byte) -16, (byte) -56, (byte) -96 }
	};

	/** Sound names: "s3" is /b/s3.mid. */
	public static final String[] soundPaths = {
		"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10", "s11", "s12",
		"s13", "s14", "s15", "s16", "s17", "s18", "s19", "s20", "s21", "s22", "s23", "s24"
	};

	/** sin(degrees) x 1000 for 0..359 degrees. */
	public static final int[] SINE_TABLE = {
		0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191,
		208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391,
		407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574,
		588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731,
		743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
		866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946,
		951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993,
		995, 996, 998, 999, 999, 1000, 1000, 1000, 999, 999, 998, 996,
		995, 993, 990, 988, 985, 982, 978, 974, 970, 966, 961, 956,
		951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875,
		866, 857, 848, 839, 829, 819, 809, 799, 788, 777, 766, 755,
		743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602,
		588, 574, 559, 545, 530, 515, 500, 485, 469, 454, 438, 423,
		407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225,
		208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17,
		0, -17, -35, -52, -70, -87, -105, -122, -139, -156, -174, -191,
		-208, -225, -242, -259, -276, -292, -309, -326, -342, -358, -375, -391,
		-407, -423, -438, -454, -469, -485, -500, -515, -530, -545, -559, -574,
		-588, -602, -616, -629, -643, -656, -669, -682, -695, -707, -719, -731,
		-743, -755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857,
		-866, -875, -883, -891, -899, -906, -914, -921, -927, -934, -940, -946,
		-951, -956, -961, -966, -970, -974, -978, -982, -985, -988, -990, -993,
		-995, -996, -998, -999, -999, -1000, -1000, -1000, -999, -999, -998, -996,
		-995, -993, -990, -988, -985, -982, -978, -974, -970, -966, -961, -956,
		-951, -946, -940, -934, -927, -921, -914, -906, -899, -891, -883, -875,
		-866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755,
		-743, -731, -719, -707, -695, -682, -669, -656, -643, -629, -616, -602,
		-588, -574, -559, -545, -530, -515, -500, -485, -469, -454, -438, -423,
		-407, -391, -375, -358, -342, -326, -309, -292, -276, -259, -242, -225,
		-208, -191, -174, -156, -139, -122, -105, -87, -70, -52, -35, -17
	};
}
