package game7;

/**
 * The language settings: the languages shipped, the one selected, and the info and notice texts
 * of the selected language.
 */
public class Cursor {

    /** Codes of the shipped languages; texts are read from /f/text_<code>.txt. */
    public static final String[] codes = { "en", "de" };
    public static int itemCount = codes.length;
    public static int selected = 0;
    /** Title image suffix per language: /f/title__<name>.png. */
    public static final String[] titleNames = codes;
    /** Text id of each language's name in the language list. */
    public static final int[] textIds = { 390, 391 };
    public static final String[] variantNames = { "English", "Deutsch" };
    /** The main menu has the "about" item after "high scores". */
    public static boolean hasExtraItem = true;
    public static boolean demo = false;
    public static String infoText = "";
    public static String noticeText = "";
    /** Set when the info pages have a link to follow; none is shipped. */
    public static String selection = null;

    /** Makes language index the selected one and loads its texts. */
    public static void select(int index) {
        selected = index;
        ShapeRenderer.load(codes[index]);
        infoText = ShapeRenderer.get(392);
        noticeText = ShapeRenderer.get(393);
    }
}
