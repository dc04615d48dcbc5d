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
        return fonts[id >= 0 && id < fonts.length ? id : 0];
    }

    public static final int getHeight(int id) {
        return font(id).getHeight();
    }

    public static final int fontHeight(int id) {
        return getHeight(id);
    }

    public static final int getFontHeight(int id) {
        return getHeight(id);
    }

    public static final int stringWidth(int id, String s) {
        return font(id).stringWidth(s);
    }

    public static final void drawText(int id, String s, int x, int y, int anchor) {
        Font f = font(id);
        // Text has no vertical centre anchor: centre it by moving up half a line.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= f.getHeight() >> 1;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(f);
        g.setColor(colours[id >= 0 && id < colours.length ? id : 0]);
        g.drawString(s, x, y, anchor);
    }

    public static final void drawString(int id, String s, int x, int y, int anchor) {
        drawText(id, s, x, y, anchor);
    }
}
