package game7;

/**
 * Keeps the player's awards for this run: defeats counted, awards unlocked and the award that the
 * next round panel announces.
 */
public class Achievements {

    public static int defeats;
    public static boolean[] unlocked = new boolean[8];
    public static int pending = -1;

    public static void onDefeat() {
        defeats++;
    }

    public static void unlock(int id) {
        unlocked[id] = true;
    }

    public static void setPending(int id) {
        pending = id;
    }
}
