package game7;

/**
 * Row counts of the main and pause menus, and the row of each setting on the options page.
 */
public class FontUtil {

    /** Main menu rows: play, continue, high scores, about, options, help, exit. */
    public static int menuCount = 7;
    /** Pause menu rows (text 0): resume, sound, volume, how to play, main menu. */
    public static int optionCount = 5;
    public static final int topToggle = 0;
    public static final int topSlider = 1;
    public static final int lowerToggle = 2;
    public static final int lowerSlider = 3;
    public static final int choiceItem = 4;
}
