/*
 * Menu keeps its rows in a Vector, in adding order, and works out every row's place again on each
 * paint and scroll step from the rows' own sizes. layout wraps each row to the wrap width and
 * keeps or picks the focused row. paint draws the header image, the footer caption, the two soft
 * keys and then the rows, stacked downward by translating the Graphics. handleKey moves the focus,
 * steps a toggle row or chooses a row. The statics controller and activeMenu are shared by every
 * menu, and refresh makes this menu the active one.
 */
package game3;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of MenuItems drawn from (originX, top) with soft keys: cursor on the left soft key and
 * backItem on the right. Flag 0x100 stops the cursor wrapping around, 0x100000 shows only the
 * focused row (the carousel, stepped with any arrow key). The controller reports chosen rows to
 * listener.handleAction and opens the menus of type 3 rows.
 */
public final class Menu {

    public static MainCanvas controller;
    public static Menu activeMenu;

    public int flags;
    /**
     * In paint, bit 0 selects a centred anchor; 20 has bit 0 clear, so rows are left-anchored. The
     * full value also goes to controller.drawSelection.
     */
    public int alignment = 20;
    public int originX;
    public int top;
    public final int width;
    public int height;
    public int footerY;
    /**
     * When above 0 it replaces width for wrapping; layout and handleKey wrap at this value minus
     * 10.
     */
    public int maxWidth;
    public int soundId = -1;
    public MenuItem cursor;
    public MenuItem backItem;
    public MenuItem focusItem;
    /**
     * Position of focusItem in items, or -1 when no row is focused.
     */
    public int selectedIndex = -1;
    public MainCanvas listener;
    public Vector items = new Vector();
    private final int header;
    private final int footer;
    /**
     * Pixels the rows are shifted up in paint; layout resets it to 0.
     */
    private int scroll;

    public Menu(int w, int h, int header, int footer) {
        width = w;
        height = h;
        this.header = header;
        this.footer = footer;
    }

    public final MenuItem addItem(int type, int textIdx, Object target) {
        return addEntry(new MenuItem(type, textIdx, target), 0);
    }

    public final MenuItem addItem(int type, String text) {
        return addEntry(new MenuItem(type, -1, text), 0);
    }

    public final MenuItem addText(int type, String text) {
        return addItem(type, text);
    }

    public final MenuItem addImage(int type, Image image) {
        return addEntry(new MenuItem(type, null, image), 0);
    }

    /**
     * An action of 0 leaves the item's own action as it was.
     */
    public final MenuItem addEntry(MenuItem item, int action) {
        if (action != 0) {
            item.action = action;
        }
        items.addElement(item);
        return item;
    }

    private MenuItem item(int i) {
        return (MenuItem) items.elementAt(i);
    }

    /** Lays the rows out again and focuses the first selectable row unless one is focused. */
    public final void layout() {
        // For example, width 176 with maxWidth 0 wraps rows at 166 pixels.
        int wrap = (maxWidth > 0 ? maxWidth : width) - 10;
        for (int i = 0; i < items.size(); i++) {
            item(i).layout(wrap);
        }
        if (cursor != null) {
            cursor.layout(wrap);
        }
        // A focused row survives relayout only while it is still in items. Otherwise the first
        // type 0 row is focused, and with none the arrow keys scroll the text instead.
        if (focusItem == null || !items.contains(focusItem)) {
            focusItem = null;
            selectedIndex = -1;
            for (int i = 0; i < items.size() && focusItem == null; i++) {
                if (item(i).type == 0) {
                    focusItem = item(i);
                    selectedIndex = i;
                }
            }
        }
        scroll = 0;
    }

    public final void refresh() {
        activeMenu = this;
        layout();
    }

    private int headerHeight() {
        // A header of -1, or images not yet loaded, adds nothing; a footer adds one medium line
        // for its caption.
        Image image = header >= 0 && GMIDlet.images != null ? GMIDlet.images[header] : null;
        return (image != null ? image.getHeight() : 0) + (footer >= 0 ? TextRenderer.getLineHeight(2) : 0);
    }

    public final void paint(Graphics g) {
        int screenWidth = MainCanvas.screenWidth;
        int y0 = headerHeight();
        if (header >= 0) {
            GMIDlet.drawImage(header, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (footer >= 0) {
            g.setColor(0);
            TextRenderer.drawText(2, MainCanvas.texts[footer], screenWidth >> 1, y0 - TextRenderer.getLineHeight(2), Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKey(g, cursor != null ? cursor : focusItem, 2, Graphics.BOTTOM | Graphics.LEFT);
        drawSoftKey(g, backItem, screenWidth - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // Rows are clipped above the soft key line: one small-font line plus 4 pixels are kept
        // free at the bottom.
        int bottom = height - TextRenderer.getLineHeight(0) - 4;
        g.translate(originX, top + y0 - scroll);
        int anchor = (alignment & 1) != 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = item(i);
            if ((flags & 0x100000) != 0 && item != focusItem) {
                continue;
            }
            // Each row's step is its y offset, its content height, its extra gap and 2. For
            // example, y 0, two 15-pixel lines and a gap of 4 give 0+30+4+2 = 36.
            int h = item.y + item.height() + item.height + 2;
            // Because g is translated, the negated translation puts the clip back at the screen
            // origin.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, bottom);
            controller.drawSelection(g, alignment, this, item, item == focusItem);
            item.paint(g, anchor);
            g.translate(0, h);
        }
        // Only the vertical translation is undone here.
        g.translate(0, -g.getTranslateY());
        g.setClip(-g.getTranslateX(), 0, screenWidth, height);
    }

    private void drawSoftKey(Graphics g, MenuItem key, int x, int anchor) {
        if (key == null) {
            return;
        }
        // An image soft key sits with its bottom on the menu's height; a text key sits one pixel
        // higher.
        if (key.type == 4 && key.listener instanceof Image) {
            g.drawImage((Image) key.listener, x, height, anchor);
        } else if (key.softkeyLabel >= 0) {
            g.setColor(0);
            TextRenderer.drawText(0, MainCanvas.texts[key.softkeyLabel], x, height - 1, anchor);
        }
    }

    public final void handleKey(int key) {
        boolean carousel = (flags & 0x100000) != 0;
        // Keys -1 and -3 step back, and -2 and -4 step forward; -3 and -4 move the focus only in
        // carousel mode.
        if (key == -1 || key == -2 || carousel && (key == -3 || key == -4)) {
            move(key == -1 || key == -3 ? -1 : 1);
        } else if ((key == -3 || key == -4 || key == -5 || key == -6) && focusItem != null
                && focusItem.textIds != null && focusItem.textIds.length > 1) {
            // a toggle row: left steps back, right and the select keys step on
            int n = focusItem.textIds.length;
            // Adding n-1 steps back without going negative. With n 3 and toggle 0, key -3 gives
            // (0+2)%3 = 2, and the other keys give 1.
            focusItem.toggle = (focusItem.toggle + (key == -3 ? n - 1 : 1)) % n;
            // The row is wrapped again because its label now shows the new value.
            focusItem.layout((maxWidth > 0 ? maxWidth : width) - 10);
            choose(focusItem);
        } else if (key == -5 || key == -6) {
            // With no focused row, the cursor row is chosen instead.
            choose(focusItem != null ? focusItem : cursor);
        } else if (key == -7) {
            choose(backItem);
        }
    }

    /** Steps the focus; without selectable rows the text scrolls. */
    private void move(int step) {
        if (focusItem == null) {
            if ((flags & 0x20000) != 0) {
                return; // the arrow keys belong to the code entry
            }
            // Scrolling stops at 0 going up but has no lower limit.
            scroll = Math.max(0, scroll + step * TextRenderer.getLineHeight(2));
            return;
        }
        int n = items.size();
        // tries caps the search at n steps, so with a single selectable row it lands back on that
        // row.
        for (int i = selectedIndex + step, tries = 0; tries < n; i += step, tries++) {
            if (i < 0 || i >= n) {
                if ((flags & 0x100) != 0) {
                    return;
                }
                // Out-of-range indexes wrap around, so -1 becomes n-1. With flag 0x100 set, the
                // search returns instead and the focus stays where it was.
                i = (i + n) % n;
            }
            if (item(i).type == 0) {
                selectedIndex = i;
                focusItem = item(i);
                break;
            }
        }
        // keeps the focused row on screen; the carousel draws its one row in the first row's place
        if ((flags & 0x100000) != 0) {
            return;
        }
        // visible is the height left for rows after top, the header and two small-font lines.
        int y = 0, visible = height - top - headerHeight() - 2 * TextRenderer.getLineHeight(0);
        // Adds up the row steps above the focused row, using the same formula as paint.
        for (int i = 0; i < selectedIndex; i++) {
            y += item(i).y + item(i).height() + item(i).height + 2;
        }
        // A row above the view scrolls to its top; a row below it scrolls until its bottom, plus
        // its y offset twice, fits.
        if (y < scroll) {
            scroll = y;
        } else if (y + focusItem.height() + 2 * focusItem.y > scroll + visible) {
            scroll = y + focusItem.height() + 2 * focusItem.y - visible;
        }
    }

    private void choose(MenuItem item) {
        if (item == null) {
            return;
        }
        if (listener != null) {
            listener.handleAction(item, this);
        }
        // The listener hears the choice first; after that, a type 3 row opens its Menu.
        if (item.type == 3 && item.listener instanceof Menu) {
            controller.showMenu((Menu) item.listener);
        }
    }

    /** Breaks text at spaces so that each line fits w pixels in the given style. */
    public static final String[] wrapText(String text, int w, int style) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Cuts at the last space whose prefix fits. A line with no such space, such as one
            // word wider than w, stays whole and overlong.
            while (TextRenderer.measureText(style, line) > w) {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && TextRenderer.measureText(style, line.substring(0, cut)) > w) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            // end+1 skips the newline, so a trailing newline adds no empty line and empty text
            // gives no lines.
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
