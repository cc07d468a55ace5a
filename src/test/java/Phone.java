import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

/**
 * The phone for the tests: HSpeed started in MicroEmulator headless, the way org.microemu.app.Headless
 * starts a MIDlet, once in each test JVM (Surefire gives each test class its own).
 */
final class Phone
{
    // The codes MicroEmulator's keys produce.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, STAR = 42, POUND = 35;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static HSpeed midlet;
    /** The vibrations the game has asked of the phone. */
    static volatile int vibrations;

    static synchronized HSpeed start() throws Exception
    {
        if (midlet == null)
        {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "HSpeed" });
            waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof HSpeed);
            midlet = (HSpeed) MIDletBridge.getCurrentMIDlet();
            Device device = DeviceFactory.getDevice();
            Field current = DeviceFactory.class.getDeclaredField("device");
            current.setAccessible(true);
            current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) vibrations++;
                return method.invoke(device, args);
            }));
        }
        return midlet;
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The main menu, shown and ready for keys. */
    static GameScreen menu() throws Exception
    {
        start();
        waitFor("GameScreen", () -> current() instanceof GameScreen);
        GameScreen screen = (GameScreen) current();
        waitFor("the menu", () -> field(screen, "state").equals(1));
        return screen;
    }

    /** Item 0 of the main menu chosen, and the race running. */
    static RaceCanvas race() throws Exception
    {
        press(menu(), SELECT);
        waitFor("RaceCanvas", () -> current() instanceof RaceCanvas);
        RaceCanvas race = (RaceCanvas) current();
        waitFor("the race", () -> state(race) == 2);
        return race;
    }

    /** A race built by the game's own initScene but not shown, so that no loop runs it. */
    static RaceCanvas builtRace() throws Exception
    {
        RaceCanvas race = new RaceCanvas(start());
        Method init = RaceCanvas.class.getDeclaredMethod("initScene");
        init.setAccessible(true);
        init.invoke(race);
        return race;
    }

    /** Puts the player's car on a segment's base point, height above it, driving toward the next at speed. */
    static void place(RaceCanvas race, int segment, float height, float speed)
    {
        race.player.segment = segment;
        race.player.setPosition(race.getBasePoint(0, segment), race.getBasePoint(1, segment) + height, race.getBasePoint(2, segment));
        race.player.velX = 0;
        race.player.velZ = speed;
    }

    static int state(RaceCanvas race) throws Exception
    {
        return ((Integer) field(race, "state")).intValue();
    }

    static void press(GameScreen screen, int code)
    {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    static void press(RaceCanvas race, int code)
    {
        race.keyPressed(code);
        race.keyReleased(code);
    }

    static boolean destroyed()
    {
        return !(MIDletBridge.getCurrentMIDlet() instanceof HSpeed);
    }

    /** Waits up to 20 s for the condition, failing with what was awaited. */
    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /** A private field of the game's, read as the screen would show it. */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
