package game3;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in four styles (0 small, 1 small bold, 2 medium, 3 medium bold) with
 * the device fonts, in the colour currently set on g.
 */
public final class TextRenderer {

    public static Graphics g;
    /** The style the last drawText ended in; the next line starts from it. */
    public static int lastState;
    private static Font[] fonts;

    /** Picks the fonts; called again after a language change. */
    public static final void init(Class owner) {
        fonts = new Font[] {
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
    }

    private static Font font(int style) {
        if (fonts == null) {
            init(null);
        }
        return fonts[style & 3];
    }

    public static final int measure(int style, char c) {
        return font(style).charWidth(c);
    }

    public static final int measureText(int style, String text) {
        return font(style).stringWidth(text);
    }

    public static final int getLineHeight(int style) {
        return font(style).getHeight();
    }

    public static final void drawText(int style, String text, int x, int y, int anchor) {
        g.setFont(font(style));
        g.drawString(text, x, y, anchor);
        lastState = style;
    }

    public static final void drawText(int style, char[] text, int offset, int length, int x, int y, int anchor) {
        g.setFont(font(style));
        g.drawChars(text, offset, length, x, y, anchor);
        lastState = style;
    }
}
