package game2;

import java.util.Arrays;

/**
 * The joining phone of BluetoothTest, run in its own JVM on the shared emulated device manager:
 * finds the host, connects, sends its skin (command 10) and waits for the host's map (command 11).
 * Then it leaves, closing the link. Exits 0 when that message arrived, 1 otherwise.
 */
public final class BtPhone {

    public static void main(String[] args) throws Exception {
        BluetoothSession session = new BluetoothSession();
        session.startClient();
        for (int i = 0; i < 300 && (session.deviceNames == null || session.deviceNames.length == 0); i++) {
            Thread.sleep(100);
        }
        System.out.println("client found " + Arrays.toString(session.deviceNames));
        if (session.selectDevice(0)) {
            session.sendCommand((byte) 10, 1, 3);
            for (int i = 0; i < 300; i++) {
                byte[] m = session.pollMessage();
                if (m != null) {
                    System.out.println("client got " + Arrays.toString(m));
                    // leaving closes the link
                    session.disconnect();
                    System.exit(m[0] == 11 && BluetoothSession.readInt(m, 5) == 2 ? 0 : 1);
                }
                Thread.sleep(100);
            }
        }
        System.exit(1);
    }
}
