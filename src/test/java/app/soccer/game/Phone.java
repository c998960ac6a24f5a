package app.soccer.game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts SoccerMidlet in MicroEmulator with no window, the record stores kept in memory for the
 * whole test run, and works its screens the way a player does.
 */
class Phone {

    /**
     * One emulator serves the whole test run, so the memory record stores outlive each MIDlet
     * start.
     */
    private static Common emulator;

    final SoccerMidlet midlet;
    final DisplayAccess display;
    /**
     * An off-screen image the size of the screen, used for painting the canvas.
     */
    private final Graphics screen = Image.createImage(176, 220).getGraphics();

    private Phone() {
        // Reads the MIDlet that initMIDlet just started, so it must come after that call.
        midlet = (SoccerMidlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Starts the MIDlet as the host does, on the settings saved by the runs before. */
    static Phone start() throws Exception {
        emulator().initMIDlet(true);
        return new Phone();
    }

    private static Common emulator() throws Exception {
        if (emulator == null) {
            // Headless keeps its Common in a private field, reached here by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            List args = new ArrayList();
            // Memory record stores keep the settings from start to start within the run, but not
            // between runs.
            args.add("--rms");
            args.add("memory");
            args.add("--quiet");
            args.add("--usesystemclassloader");
            args.add(SoccerMidlet.class.getName());
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }

    /** Forgets the saved settings, so that the next start begins from the defaults. */
    static void clearSettings() throws Exception {
        // The emulator must exist before RecordStore can be used.
        emulator();
        try {
            // Deleting throws when no store exists yet.
            RecordStore.deleteRecordStore("settings");
        } catch (Exception noStore) {
            // nothing saved yet
        }
    }

    /** Saves one settings record: match length, progress, level, sound, lights, then scores. */
    static void saveSettings(int... bytes) throws Exception {
        // Five settings bytes, then five scores of two bytes each. Values not given stay 0, and
        // the cast keeps the low 8 bits, so 255 and -1 both store 0xff.
        byte[] record = new byte[15];
        for (int i = 0; i < bytes.length; i++) {
            record[i] = (byte) bytes[i];
        }
        RecordStore store = RecordStore.openRecordStore("settings", true);
        // Appends a record; tests clear the store first, so it is the only one.
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    /** Ends the MIDlet the way its Exit command does. */
    void exit() {
        // After the Exit command gameCanvas is null, so the MIDlet is not destroyed twice.
        if (midlet.gameCanvas != null) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** Waits for a screen with the given title, painting the game canvas meanwhile. */
    Displayable waitFor(String title) throws InterruptedException {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable shown = current();
            if (shown != null && title.equals(shown.getTitle())) {
                return shown;
            }
            paint();
            Thread.sleep(10);
        }
        throw new AssertionError("no screen " + title + ", showing " + (current() == null ? null : current().getTitle()));
    }

    /** Waits until the game canvas is shown. */
    GameCanvas waitForGame() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!(current() instanceof GameCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no game shown");
            }
            Thread.sleep(10);
        }
        return (GameCanvas) current();
    }

    /** Waits until the condition holds, painting the game canvas meanwhile. */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there");
            }
            paint();
            Thread.sleep(10);
        }
    }

    /** Stops the canvas timer and lets a tick under way finish, so that a test can set up a play. */
    static void hold(GameCanvas game) throws InterruptedException {
        game.stop();
        // Lets a tick already under way finish before the test changes fields.
        Thread.sleep(100);
    }

    /** Paints the game canvas when it is shown, as the screen does. */
    void paint() {
        if (current() instanceof GameCanvas) {
            display.paint(screen);
        }
    }

    /** The entries of the list shown. */
    List entries() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        List entries = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /** Picks an entry of the list shown and waits for the screen it leads to. */
    void select(String entry, String next) throws InterruptedException {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(entries().indexOf(entry), true);
        display.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        if (next != null) {
            // Waits for the list to go first, so that a next screen with the same title, such as
            // the same menu, is not taken for the old one.
            waitUntilGone(list);
            waitFor(next);
        }
    }

    /** Presses Back on the screen shown and waits for the screen it leads to. */
    void back(String next) throws InterruptedException {
        Displayable shown = current();
        display.commandAction(midlet.backCommand, shown);
        waitUntilGone(shown);
        waitFor(next);
    }

    private void waitUntilGone(Displayable shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Does not fail when the time runs out; the waitFor that follows reports it.
        while (current() == shown && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
