import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/* Test helper: runs RPGMIDlet in MicroEmulator's headless host inside the test JVM (as
   org.microemu.app.Headless does, with the system class loader so that the test sees the game's
   statics), and drives GameCanvas through keyPressed/keyReleased as the emulator does. */
final class Game {
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, NONE = -1000;
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static Common emulator;

    /* Starts the MIDlet, or starts it again in the same emulator once it has ended. */
    static GameCanvas start() throws Exception {
        if (emulator == null) {
            Headless host = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(host);
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "RPGMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        GameCanvas.instance = null;
        emulator.initMIDlet(true);
        waitUntil("the canvas", () -> GameCanvas.instance != null);
        return GameCanvas.instance;
    }

    static boolean running() {
        return emulator != null && GameCanvas.instance != null && MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet;
    }

    /* The title menu: starts the game (a key skips the splash), or goes back from the map. */
    static GameCanvas title() throws Exception {
        if (!running()) {
            start();
            press(FIRE);
        } else if (num("screenMode") == 1) {
            press(SOFT_RIGHT, DOWN, DOWN, DOWN, FIRE);
        }
        waitUntil("the title", () -> num("screenMode") == 11);
        return GameCanvas.instance;
    }

    /* A new game from the title, with no random battles, after its opening script. */
    static GameCanvas newGame() throws Exception {
        title();
        while (num("titleIndex") != 0) {
            press(LEFT);
        }
        press(FIRE);
        waitUntil("stage 0", () -> num("screenMode") == 1);
        noEncounters();
        entered();
        readToTheEnd();
        return GameCanvas.instance;
    }

    /* Waits until the game has run the triggers of a stage it has just entered by itself, and
       the loop has finished that turn, so that the next key is not lost. */
    static void entered() throws Exception {
        waitUntil("the stage's entry triggers", () -> !((Boolean) get("stageReady")).booleanValue());
        Thread.sleep(400);
    }

    static void noEncounters() {
        set("encounterCounter", new Byte((byte) -128));
    }

    /* One tap per key: pressed and released, then waits until the game has handled it and paints
       a frame, as the emulator's display would. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            GameCanvas c = GameCanvas.instance;
            int code = keys[i] < 0 || keys[i] >= Canvas.KEY_NUM0 ? keys[i] : c.getKeyCode(keys[i]);
            c.keyPressed(code);
            c.keyReleased(code);
            waitUntil("key " + code + " handled", () -> num("lastKey") == NONE);
            paint();
        }
    }

    /* Presses the key again and again, 60 times at most, until the check holds. */
    static void pressUntil(String what, int key, Check check) {
        try {
            for (int i = 0; i < 60 && !check.holds(); i++) {
                press(key);
            }
            if (!check.holds()) {
                throw new AssertionError("no " + what + " after 60 presses");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* FIRE until the running script has ended. */
    static void readToTheEnd() {
        pressUntil("end of the script", FIRE, () -> num("triggerIndex") < 0);
    }

    static void paint() {
        GameCanvas.instance.paint(Image.createImage(176, 204).getGraphics());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(GameCanvas.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(GameCanvas.instance, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* Calls one of GameCanvas's own methods by name. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(GameCanvas.instance, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* Walks to the companion at (10, 8), speaks to him and reads his lines to the end. */
    static void joinCompanion() {
        press(LEFT, FIRE);
        readToTheEnd();
    }

    /* The first byte of a record store's first record, as the game reads its settings and saves. */
    static int firstByte(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    static short[] stats() {
        return (short[]) get("stats");
    }

    static byte[] items() {
        return (byte[]) get("itemCounts");
    }

    static TileMap map() {
        return ((TileMap[]) get("layers"))[num("currentLayer")];
    }

    /* The action that the running script waits on. */
    static int step() {
        return map().groupActions[num("triggerIndex")][num("scriptStep")];
    }

    /* The kind of the action that the running script waits on, or 0. */
    static int waitingOn() {
        return num("triggerIndex") < 0 ? 0 : map().actionKind[step()];
    }

    static String text(int string) {
        TileMap m = map();
        return m.text.substring(m.stringStart[string], m.stringEnd[string] + 1);
    }

    /* The phone's record storage, which a test can make refuse the next records it is given, as
       a full one does; it keeps every store it has opened. */
    static final class Storage extends MemoryRecordStoreManager {
        int refusals;
        ArrayList opened = new ArrayList();

        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            RecordStore store = super.openRecordStore(name, create);
            opened.add(store);
            return store;
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            return refusals-- > 0 ? 0 : super.getSizeAvailable(store);
        }

        boolean allClosed() {
            for (int i = 0; i < opened.size(); i++) {
                if (((RecordStoreImpl) opened.get(i)).isOpen()) {
                    return false;
                }
            }
            return true;
        }
    }
}
