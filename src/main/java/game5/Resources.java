/*
 * Draws and measures text in four numbered styles, each a device proportional font paired with a
 * colour. The font table is built on first use, so fontHeight and stringWidth work before
 * loadResources is called, while drawString also needs g set. An id outside 0..3 falls back to
 * style 0 for both font and colour.
 */
package game5;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text helper: numbered fonts (0 plain, 1 highlighted, 2 body, 3 heading) drawn with the
 * device's fonts.
 */
public final class Resources {

    public static Graphics g;
    private static final int[] colours = {0x202020, 0xB00000, 0x202020, 0x602000};
    private static Font[] fonts;

    /**
     * Builds the fonts; called again after a language change.
     */
    public static final void loadResources(Class owner) {
        // Entries line up with colours by index, since drawString picks both with the same id.
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    }

    private static Font font(int id) {
        if (fonts == null) {
            loadResources(null);
        }
        // For example, id 7 or -1 measures and draws with fonts[0].
        return fonts[id >= 0 && id < fonts.length ? id : 0];
    }

    public static final int fontHeight(int id) {
        return font(id).getHeight();
    }

    public static final int stringWidth(int id, String s) {
        return font(id).stringWidth(s);
    }

    public static final void drawString(int id, String s, int x, int y, int anchor) {
        g.setFont(font(id));
        g.setColor(colours[id >= 0 && id < colours.length ? id : 0]);
        g.drawString(s, x, y, anchor);
    }
}
