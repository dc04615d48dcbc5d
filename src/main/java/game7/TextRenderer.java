package game7;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: the device's small font in four styles. Style 0 is plain white, 1 bold
 * white, 2 plain yellow and 3 bold black.
 */
public class TextRenderer {

    public static int style = 1;
    public int height;
    public int spacing = 1;
    static final Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final int[] colours = { 0xFFFFFF, 0xFFFFFF, 0xFFE040, 0x000000 };
    public static TextRenderer font = new TextRenderer();

    public TextRenderer() {
        height = plain.getHeight();
    }

    public static void setStyle(int s) {
        style = s;
    }

    static Font face(int s) {
        return (s & 1) == 1 ? bold : plain;
    }

    public static int stringWidth(String s) {
        return face(style).stringWidth(printable(s));
    }

    /** '|' marks where a text may be split (drawTwoLineText, getTitleSuffix); it is not printed. */
    static String printable(String s) {
        for (int i; (i = s.indexOf('|')) >= 0;) {
            s = s.substring(0, i) + s.substring(i + 1);
        }
        return s;
    }

    public static int lineHeight() {
        return font.height + font.spacing;
    }

    public static void drawString(Graphics g, int x, int y, String s) {
        drawString(g, x, y, s, style, style);
    }

    /** Draws s with its top left at (x, y) in font style s and the colour of style colour. */
    public static void drawString(Graphics g, int x, int y, String text, int s, int colour) {
        if (g == null || text == null) {
            return;
        }
        g.setFont(face(s));
        g.setColor(colours[colour & 3]);
        g.drawString(printable(text), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
