package game2;

import harness.Emulator;

/**
 * The joining phone of BluetoothGameTest: game2 in its own JVM and emulator, driven by keys to join
 * the host, play the match and return to the game mode menu. Exits 0 when it got there.
 */
public final class BtGamePhone {

    public static void main(String[] args) throws Exception {
        Emulator emu = G2.start();
        try {
            BluetoothGameTest.toBluetoothMenu(emu);
            // join (no), skin, search, pick the found phone
            emu.key(G2.DOWN, 300, 300);
            emu.key(G2.FIRE, 400, 300);
            G2.awaitScreen(15);
            emu.key(G2.FIRE, 400, 300);
            G2.awaitScreen(18);
            emu.key(G2.FIRE, 400, 300);
            G2.awaitScreen(25);
            BluetoothGameTest.playMatch(emu);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
