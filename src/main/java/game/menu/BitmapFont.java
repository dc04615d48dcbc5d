package game.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a glyph sheet: one row of equal cells, one per character of the charset. The
 * .txt file holds a first line "cell width, height, line height" and the charset on the second
 * line. A font made with palettes has one sheet per palette, the PNG with that PLTE chunk data
 * (and CRC); setPalette picks the sheet. Characters outside the charset leave a blank cell.
 */
public final class BitmapFont {

  /** Set by the callers; the glyphs keep the colours of their sheet. */
  public int color;

  public int height;

  public int lineHeight;

  private int cellWidth;

  private String charset = "";

  private byte[][] palettes;

  private Image[] sheets;

  private int palette = 0;

  public BitmapFont() {
    this((byte[][]) null);
  }

  public BitmapFont(byte[][] palettes) {
    this.palettes = palettes;
  }

  public final void load(String gfxFile, String datFile) {
    try {
      if (null == palettes) {
        sheets = new Image[] { Sprite.loadImage(gfxFile) };
      } else {
        sheets = new Image[palettes.length];
        for (int i = 0; i < palettes.length; i++) {
          sheets[i] = GMIDlet.createTintedImage(gfxFile, palettes[i]);
        }
      }
      String path = new StringBuffer(datFile.startsWith("/") ? "/j" : "/j/").append(datFile).toString();
      System.out.println(path);
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[256];
      for (int n; (n = in.read(buf)) != -1;) {
        out.write(buf, 0, n);
      }
      byte[] data = out.toByteArray();
      in.close();
      String text = new String(data, "UTF-8");
      int end = text.indexOf('\n');
      String metrics = text.substring(0, end).trim();
      charset = text.substring(end + 1).trim();
      int space = metrics.indexOf(' ');
      int last = metrics.lastIndexOf(' ');
      cellWidth = Integer.parseInt(metrics.substring(0, space));
      height = Integer.parseInt(metrics.substring(space + 1, last));
      lineHeight = Integer.parseInt(metrics.substring(last + 1));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void setPalette(int index) {
    palette = index;
  }

  public final int charWidth(char c) {
    return cellWidth;
  }

  public final int stringWidth(String text) {
    return text.length() * cellWidth;
  }

  /**
   * anchor takes the Graphics bits: HCENTER or RIGHT, VCENTER, BOTTOM or BASELINE; else TOP|LEFT.
   */
  public final void drawString(Graphics g, String text, int x, int y, int anchor) {
    if (null == text || null == sheets) {
      return;
    }
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= stringWidth(text) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= stringWidth(text);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height / 2;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= height;
    }
    for (int i = 0; i < text.length(); i++) {
      int index = charset.indexOf(text.charAt(i));
      if (0 <= index) {
        g.drawRegion(sheets[palette], index * cellWidth, 0, cellWidth, height, 0, x, y,
            Graphics.TOP | Graphics.LEFT);
      }
      x += cellWidth;
    }
  }
}
