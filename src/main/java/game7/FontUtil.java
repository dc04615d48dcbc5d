package game7;

/**
 * Row counts and row indices of the main menu and the options page.
 */
public class FontUtil {

    /** Main menu rows: play, continue, high scores, about, options, help, exit. */
    public static int menuCount = 7;
    /** Options rows: sound, volume, vibration, speed and, with two languages or more, language. */
    public static int optionCount = 5;
    public static final int topToggle = 0;
    public static final int topSlider = 1;
    public static final int lowerToggle = 2;
    public static final int lowerSlider = 3;
    public static final int choiceItem = 4;
}
