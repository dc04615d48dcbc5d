package game.menu;

/**
 * The soft key codes the screens compare against: left soft key selects, right soft key goes back.
 */
public final class Keys {

  public static int select = -6;

  public static int back = -7;
}
