package game.menu;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animations (.spr) and frame sets (.fgm) cut from one image of equal frames, read row by row.
 * Both files hold: UTF image name, shorts frame width, frame height, anchor x, anchor y, a byte
 * sequence count, then per sequence a byte length and that many frame bytes. A frame is drawn with
 * its anchor at the given point, clipped to its own rectangle only, and the clip is then put back.
 * The archives the menu opens are loose files under /j, so opening and closing one has nothing
 * to do.
 */
public final class Sprite {

  public int animation = 0;

  public boolean finished = true;

  private Image image;

  private int frameWidth, frameHeight, anchorX, anchorY;

  private byte[][] sequences;

  private int frame = 0;

  private boolean loop = false;

  private int posX, posY;

  public static Image loadImage(String path) throws IOException {
    path = new StringBuffer(path.startsWith("/") ? "/j" : "/j/").append(path).toString();
    System.out.println(path);
    return Image.createImage(path);
  }

  public static void openArchive(String name) {
  }

  public static Image loadArchiveImage(String path) throws IOException {
    return loadImage(path);
  }

  public static void closeArchive() {
  }

  public Sprite(String path) throws IOException {
    path = new StringBuffer(path.startsWith("/") ? "/j" : "/j/").append(path).toString();
    System.out.println(path);
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    image = loadImage(in.readUTF());
    frameWidth = in.readShort();
    frameHeight = in.readShort();
    anchorX = in.readShort();
    anchorY = in.readShort();
    sequences = new byte[in.readByte()][];
    for (int i = 0; i < sequences.length; i++) {
      sequences[i] = new byte[in.readByte()];
      in.readFully(sequences[i]);
    }
    in.close();
  }

  /**
   * Plays sequence index from its first frame; one that does not loop stops at its end and returns
   * to sequence 0.
   */
  public void setAnimation(int index, boolean looping) {
    animation = index;
    loop = looping;
    frame = 0;
    finished = false;
  }

  public void setFrame(int index, boolean running) {
    frame = index;
    finished = !running;
  }

  public void reset() {
    setAnimation(0, false);
  }

  public void release() {
    image = null;
  }

  public void update() {
    if (finished) {
      return;
    }
    if (++frame >= sequences[animation].length) {
      frame = 0;
      if (!loop) {
        animation = 0;
        finished = true;
      }
    }
  }

  public void paint(Graphics g, int x, int y) {
    drawFrame(g, sequences[animation][frame], x, y);
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public void draw(Graphics g) {
    paint(g, posX, posY);
  }

  public void drawFrame(Graphics g, int index, int x, int y) {
    if (null == image) {
      return;
    }
    int columns = image.getWidth() / frameWidth;
    x -= anchorX;
    y -= anchorY;
    int clipX = g.getClipX(), clipY = g.getClipY();
    int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
    g.setClip(x, y, frameWidth, frameHeight);
    g.drawImage(image, x - index % columns * frameWidth, y - index / columns * frameHeight,
        Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
