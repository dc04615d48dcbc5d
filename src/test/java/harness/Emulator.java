package harness;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs wrapper.WrapperMIDlet with a game's JAD in this JVM, as org.microemu.app.Headless does,
 * keeping the handles a test needs: keys in, screen out, platform requests recorded.
 * One start per JVM (surefire forks one JVM per test class).
 */
public final class Emulator {

    /** The URLs the game handed to platformRequest, in order. */
    public final List<String> platformRequests = new ArrayList<String>();

    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();

    /** Starts the game of the JAD (a path such as "jad/game4.jad"); extra emulator arguments may follow. */
    public Emulator(String jad, String... extraArgs) throws Exception {
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, null);
        final J2SEInputMethod inputMethod = new J2SEInputMethod();
        final J2SEFontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--appclassloader", "system", "wrapper.WrapperMIDlet", "--propertiesjad", jad));
        args.addAll(Arrays.asList(extraArgs));
        Common common = new Common(context);
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and holds a key for holdMs, then releases it and waits afterMs. */
    public void key(int code, long holdMs, long afterMs) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(holdMs);
        display().keyReleased(code);
        Thread.sleep(afterMs);
    }

    /** Presses a key long enough for a game frame to see it, then waits afterMs. */
    public void key(int code, long afterMs) throws InterruptedException {
        key(code, 150, afterMs);
    }

    /** The screen as it is now. */
    public BufferedImage screen() throws InterruptedException {
        display().serviceRepaints();
        for (int i = 0; i < 100 && displayComponent.getDisplayImage() == null; i++) {
            displayComponent.repaintRequest(0, 0, 1000, 1000);
            Thread.sleep(20);
        }
        displayComponent.repaintRequest(0, 0, 1000, 1000);
        return (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
    }

    /** The number of distinct colours on the screen (a blank screen has one). */
    public int colours() throws InterruptedException {
        BufferedImage image = screen();
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                seen.add(image.getRGB(x, y));
            }
        }
        return seen.size();
    }

    /** Deletes the emulator's saved files (record stores kept with "--rms file"). */
    public static void deleteSavedFiles() {
        deleteAll(org.microemu.app.Config.getConfigPath());
    }

    static void deleteAll(java.io.File file) {
        java.io.File[] children = file.listFiles();
        for (int i = 0; null != children && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    /** Waits until the condition holds, for at most timeoutMs; returns whether it held. */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Stops the game (destroyApp(true)). */
    public void stop() {
        Common.dispose();
    }
}
