/*
 * Constant lookup tables: tileRects and iconRects hold rows of four ints, and three 12-entry index
 * maps mark slot 3 with -1.
 */
package game2;

public interface SpriteRegions
{
	public static final int tileRects[][] = {
		{  0,  0, 18, 18},
		{ 18,  0, 18, 18},
		{ 36,  0, 18, 18},
		{ 54,  0, 18, 18},
		{  0, 18, 18, 18},
		{ 18, 18, 18, 18},
		{ 36, 18, 18, 18},
		{ 54, 18, 18, 18},
		{  0, 36, 18, 18},
		{ 18, 36, 18, 18},
		{ 36, 36, 18, 18}
	};
	
	/**
	 * Entries 0 to 10 each pick one of tileRects' 11 rows.
	 */
	public static final int tileIndexMap[] = {
		 0,  1,  2, -1,  7,  5,  3,  9,  4,  6, 10,  8
	};
	

	public static final int iconRects[][] = {
		{  0,  0, 20, 16},
		{ 20,  0, 20, 16},
		{ 60,  0, 20, 16},
		{ 40,  0, 20, 16}
	};
	
	// Index remapping of the tiles
	public static final int indexMapB[] = {
		 6,  5,  3, -1,  8,  2, 16, 10,  4,  7, 11,  9
	};
	public static final int indexMapR[] = {
		 5, 4, 2, -1, 7, 1, 15, 9, 3, 6, 10, 8
	};
}
