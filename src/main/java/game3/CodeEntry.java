/*
 * A single, shared editor for a code of up to eight characters drawn from A-Z and 0-9. setup seeds
 * the fields from a string. handleKey moves a cursor and steps each position through the character
 * table. toText and paint turn the stored table indexes back into characters. All state is static,
 * so only one entry exists at a time. setup must run first because it builds the table the other
 * methods read.
 */
package game3;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 *
 * 輔助文字或密碼輸入
 *
 */
public final class CodeEntry {

    /**
     * cursor is the position being edited and also the last position kept, so the entered text is
     * always cursor + 1 characters long.
     */
    private static int x, y, cursor;
    private static char[] code = new char[8];
    /**
     * index holds each position's slot in alpha, and code is refreshed from it only in toText and
     * paint.
     */
    private static int[] index = new int[8];
    private static int tick;
    private static String tag;
    private static char[] alpha;
    private static boolean updateCode;
    public static int width;

    /**
     *
     * 设置数字输入
     */
    public static final void setup(String title, int x, int y, String string) {
        CodeEntry.tag = title;
        CodeEntry.x = x;
        CodeEntry.y = y;
        buildAlphaTable();
        int n = string.length();
        for (int i=0; i < n; i++) {
            char c = string.charAt(i);
            code[i] = c;
            index[i] = alphaIndex(c);
        }
        // Editing starts on the last seeded character; an empty string gives cursor 0, one
        // editable position.
        cursor = Math.max(0, n - 1);
        width = ((Displayable)MainCanvas.instance).getWidth();
        updateCode = false;
    }

    // A-Z 對應 0-25，數字對應 26-35
    private static int alphaIndex(char c) {
        // For example, 'C' gives 2 and '7' gives 26 + 7 = 33.
        return (c>='A'&&c<='Z')?(c-'A'):(26+c-'0');
    }

    /**
     * 建立 A-Z、0-9 字元表
     */
    public static final void buildAlphaTable() {
        int index, j;
        alpha = new char[(26 + 10)];
        index = 0;
        for (j=(int)'A';j <=(int)'Z';j++) {
            alpha[index++] = (char)j;
        }
        for (j=0;j<10;j++) {
            alpha[index++] = (char)((int)'0'+j);
        }
    }

    /**
     * Wraps rather than clamps: below lowest becomes l, above l becomes lowest, so with the
     * 36-entry table stepping up from 35 ('9') gives 0 ('A').
     */
    public static final int clamp (int index, int lowest, int l) {
        if (index < lowest)
            index = l;
        else if (index > l)
            index = lowest;
        return index;
    }

    public static final void handleKey (int key) {
        if (key == -2 || key == '8') {
            index[cursor] = clamp(index[cursor] + 1, 0, (alpha.length - 1));
            updateCode = true;
        }
        if (key == -1 || key == '2') {
            index[cursor] = clamp(index[cursor] - 1, 0, (alpha.length - 1));
            updateCode = true;
        }
        // Moving right starts the new position at 'A' (index 0). Moving left keeps later slots,
        // but they leave the text because its length follows cursor.
        if (key == -4 || key == '6') {
            if (cursor < (code.length - 1)) {
                cursor++;
                index[cursor] = 0;
                updateCode = true;
            }
        } else {
            if ((key == -3 || key == '4') && cursor > 0) {
                cursor--;
                updateCode = true;
            }
        }
    }

    public static final String toText() {
        // Rebuilding from index keeps the result current even if paint has not run since the last
        // key.
        for (int i = 0; i <= cursor; i++) {
            code[i] = alpha[index[i]];
        }
        return new String(code, 0, (cursor + 1));
    }

    public static final void paint (Menu p) {
        tick++;
        if (tag != null) {
            TextRenderer.drawText(3, tag,
                    (((p.flags & 1) != 0) ? 0 : (width / 2)),
                    2, Graphics.TOP | Graphics.HCENTER);
        }
        if (updateCode) {
            updateCode = false;
            for (int i = 0; i <= cursor; i++) {
                code[i] = alpha[index[i]];
            }
        }
        // tick & 7 is above 2 in five of every eight frames, so the character under the cursor is
        // drawn then and hidden for the other three, making it blink.
        int n = cursor + (((tick & 0x7) > 2) ? 1 : 0);
        TextRenderer.drawText(3, code, 0, n, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
