package game7;

import java.io.InputStream;
import java.util.Vector;

/**
 * The texts of the selected language, by id, and the drawing of texts wrapped to a width.
 * /f/text_<code>.txt holds one text per line in UTF-8, line n being id n; "\n" in a text breaks
 * the line.
 */
public class ShapeRenderer {

    public static Vector lines = new Vector();
    static String[] texts = new String[0];

    public static void load(String code) {
        Vector v = new Vector();
        try {
            InputStream in = ShapeRenderer.class.getResourceAsStream("/f/text_" + code + ".txt");
            StringBuffer all = new StringBuffer();
            byte[] buf = new byte[2048];
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
            all.append(new String(bytes.toByteArray(), "UTF-8"));
            int start = 0;
            String s = all.toString();
            for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
                v.addElement(s.substring(start, end).replace('\r', ' ').trim());
            }
            v.addElement(s.substring(start).trim());
        } catch (Exception e) {
        }
        texts = new String[v.size()];
        v.copyInto(texts);
    }

    public static String get(int id) {
        if (id < 0 || id >= texts.length) {
            return "";
        }
        String t = texts[id];
        int i;
        while ((i = t.indexOf("\\n")) >= 0) {
            t = t.substring(0, i) + "\n" + t.substring(i + 2);
        }
        return t;
    }

    /** Splits text into v at spaces and line breaks so no line is wider than width; returns the line count. */
    public static int wrapText(Vector v, String text, int width) {
        v.removeAllElements();
        if (text == null) {
            return 0;
        }
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            String line = "";
            int p = 0;
            while (p <= para.length()) {
                int sp = para.indexOf(' ', p);
                String word = para.substring(p, sp < 0 ? para.length() : sp);
                String tried = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && TextRenderer.stringWidth(tried) > width) {
                    v.addElement(line);
                    line = word;
                } else {
                    line = tried;
                }
                if (sp < 0) {
                    break;
                }
                p = sp + 1;
            }
            v.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        return v.size();
    }

    public static void drawString(int x, int y, String text) {
        TextRenderer.drawString(GameCanvas.screenGraphics, x, y, text);
    }

    public static void drawPage(int x, int y, int id) {
        drawString(x, y, get(id));
    }

    /** Draws text id wrapped to width, lineHeight apart. */
    public static void drawPageWrapped(int x, int y, int id, int width, int lineHeight) {
        drawWrapped(x, y, get(id), width, lineHeight, false);
    }

    /** Draws text wrapped to width, lineHeight apart, in the bold style when bold is set. */
    public static void drawWrapped(int x, int y, String text, int width, int lineHeight, boolean bold) {
        Vector v = new Vector();
        int style = TextRenderer.style;
        if (bold) {
            TextRenderer.setStyle(style | 1);
        }
        wrapText(v, text, width);
        for (int i = 0; i < v.size(); i++) {
            drawString(x, y + i * lineHeight, (String) v.elementAt(i));
        }
        TextRenderer.setStyle(style);
    }

    /** Nothing is cached between wraps, so there is nothing to drop. */
    public static void clear() {
    }
}
