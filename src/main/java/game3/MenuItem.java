package game3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu row. Types: 0 selectable, 1 text line, 2 wrapped text, 3 opens the Menu held in
 * listener, 4 image. A row with several textIds cycles through them; toggle is the shown one.
 * listener holds the target menu, the label String (shown after the caption textIndex, if any)
 * or the Image.
 */
public final class MenuItem {

    public int type;
    public int action;
    public int toggle;
    /** Caption text index, or -1. */
    public int textIndex = -1;
    /** Soft-key text index, or -1. */
    public int softkeyLabel = -1;
    public int[] textIds;
    public int x;
    public int y;
    public int style = 2;
    public int orderIndex;
    public Object sprite;
    public Object listener;
    /** Extra space below the row. */
    public int height;
    private String[] lines;

    public MenuItem(int type, int textIdx) {
        this(type, textIdx, null);
    }

    public MenuItem(int type, int textIdx, Object target) {
        this(type, new int[] { textIdx }, target);
    }

    public MenuItem(int type, int[] textIds, Object data) {
        this.type = type;
        this.textIds = textIds;
        this.listener = data;
    }

    public final String label() {
        String value = "";
        if (listener instanceof String) {
            value = (String) listener;
        } else if (textIds != null && textIds[toggle] >= 0) {
            value = MainCanvas.texts[textIds[toggle]];
        }
        if (textIndex < 0) {
            return value;
        }
        return textIds != null && textIds.length > 1 || listener instanceof String
                ? MainCanvas.texts[textIndex] + ": " + value : MainCanvas.texts[textIndex];
    }

    final void layout(int width) {
        lines = type == 2 ? Menu.wrapText(label(), width, style) : new String[] { label() };
    }

    public final int height() {
        if (lines == null) {
            lines = new String[] { label() };
        }
        if (listener instanceof Image) {
            return ((Image) listener).getHeight();
        }
        return lines.length * TextRenderer.getLineHeight(style);
    }

    final void paint(Graphics g, int anchor) {
        if (listener instanceof Image) {
            g.drawImage((Image) listener, x, y, anchor);
            return;
        }
        height();
        g.setColor(0);
        int lh = TextRenderer.getLineHeight(style);
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawText(style, lines[i], x, y + i * lh, anchor);
        }
    }
}
