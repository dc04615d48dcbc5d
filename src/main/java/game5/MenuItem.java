package game5;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a Menu, or a soft key. type 0 is selectable, 1 a label, 3 opens the Menu held in
 * data, 4 an image soft key and 8 a multi-line selectable entry (data holds its lines).
 */
public final class MenuItem {

    public int type;
    public Object data;
    public int[] iconIndices;
    public int textIndex = -1;
    /** Index into GMIDlet.images of a soft key's icon, -1 for none. */
    public int align = -1;
    public int valueIndex;
    public int action;
    public int style;
    public int spacing;
    public boolean fixed;
    public Menu owner;
    public int x, y;
    public int offset;

    public MenuItem(int type, int textId) {
        this(type, textId, null);
    }

    public MenuItem(int type, int textId, Object data) {
        this(type, textId >= 0 ? new int[] {textId} : null, data);
        textIndex = textId;
    }

    public MenuItem(int type, int[] textIds, Object data) {
        this.type = type;
        this.iconIndices = textIds;
        this.data = data;
    }

    public final boolean isSelectable() {
        return type == 0 || type == 8;
    }

    private String text() {
        if (data instanceof String) {
            return (String) data;
        }
        if (data instanceof Object[] && !(data instanceof String[] && type == 8)) {
            return String.valueOf(((Object[]) data)[valueIndex]);
        }
        if (iconIndices != null) {
            return MainCanvas.texts[iconIndices[valueIndex < iconIndices.length ? valueIndex : 0]];
        }
        return null;
    }

    public final int getHeight() {
        if (data instanceof Image) {
            return ((Image) data).getHeight();
        }
        if (type == 8 && data instanceof String[]) {
            return ((String[]) data).length * Resources.fontHeight(style);
        }
        return Resources.fontHeight(style);
    }

    public final int getWidth() {
        if (data instanceof Image) {
            return ((Image) data).getWidth();
        }
        String s = text();
        return s == null ? 0 : Resources.stringWidth(style, s);
    }

    /**
     * Draws the entry at the origin plus spacing, then moves the origin below it.
     */
    public final void paint(Graphics g, int anchor) {
        g.translate(x, spacing);
        y = g.getTranslateY();
        if (data instanceof Image) {
            g.drawImage((Image) data, 0, 0, anchor);
        } else if (type == 8 && data instanceof String[]) {
            String[] lines = (String[]) data;
            for (int i = 0; i < lines.length; i++) {
                Resources.drawString(style, lines[i], 0, i * Resources.fontHeight(style), anchor);
            }
        } else {
            String s = text();
            if (s != null) {
                Resources.drawString(style, s, 0, 0, anchor);
            }
        }
        g.translate(-x, getHeight());
    }
}
