import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless mode (once per test JVM) and runs test steps
 * inside the MIDlet's own class loader, where the game's classes and resources live.
 */
public final class Emulator
{
    private static ClassLoader loader;
    public static Object current;

    /** Runs the static method of a steps class, loaded the way the emulator loads the game. */
    public static void run(Class steps, String method) throws Throwable
    {
        // The emulator runs once per JVM, so only the first call starts it and waits for the
        // title.
        boolean starting = loader == null;
        if (starting)
        {
            start();
        }
        // This class, loaded again by the MIDlet's loader, has its own statics, so current is
        // copied into that copy before the steps run.
        Class inside = loader.loadClass("Emulator");
        inside.getField("current").set(null, current);
        // Loading the steps through the same loader makes their game classes the ones the running
        // MIDlet uses.
        Method m = loader.loadClass(steps.getName()).getMethod(method);
        try
        {
            if (starting)
            {
                inside.getMethod("waitTitle").invoke(null);
            }
            m.invoke(null);
        }
        catch (InvocationTargetException e)
        {
            // The step's own failure is thrown so JUnit reports the assertion, not the reflection
            // wrapper.
            throw e.getCause();
        }
    }

    private static void start() throws Exception
    {
        // The emulator gets a thread of its own so this method can go on to poll for the MIDlet.
        new Thread()
        {
            public void run()
            {
                Headless.main(new String[] {"--appclasspath", "target/classes:target/test-classes", "MainMidlet", "--propertiesjad", "SkyWar.jad"});
            }
        }.start();
        // Polls up to 30 s (300 × 100 ms); if no MIDlet appears, current stays null and the next
        // line throws.
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++)
        {
            Thread.sleep(100);
        }
        current = MIDletBridge.getCurrentMIDlet();
        loader = current.getClass().getClassLoader();
    }

    // ---- helpers for the steps, called inside the MIDlet's class loader ----

    public static MainMidlet midlet()
    {
        return (MainMidlet) current;
    }

    /** Waits until the started program shows the title (screen 11) on the display. */
    public static void waitTitle() throws InterruptedException
    {
        waitUntil("the title is shown", new Check()
        {
            public boolean ok()
            {
                SkyWarCanvas canvas = midlet().canvas;
                return canvas != null && canvas.screenId == 11 && canvas.isShown();
            }
        });
    }

    /**
     * Holds the game's timer still: its task skips each tick while the canvas is hidden. Returns
     * once a task of its own has run on the timer, so a tick that was under way has ended.
     */
    public static void holdTicks() throws InterruptedException
    {
        SkyWarCanvas canvas = midlet().canvas;
        canvas.hidden = true;
        final boolean[] ran = {false};
        // A Timer runs its tasks one at a time, so this task runs only after a tick under way has
        // ended.
        canvas.timer.schedule(new TimerTask()
        {
            public void run()
            {
                ran[0] = true;
            }
        }, 0);
        waitUntil("the timer is held", new Check()
        {
            public boolean ok()
            {
                return ran[0];
            }
        });
    }

    /** The game canvas once it shows screen `screen`; fails after 10 s. */
    public static SkyWarCanvas waitScreen(int screen) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            SkyWarCanvas canvas = midlet().canvas;
            if (canvas != null && canvas.screenId == screen)
            {
                return canvas;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + screen + " not reached; at " + (midlet().canvas == null ? "splash" : "" + midlet().canvas.screenId));
    }

    /** Presses and releases a key on the game canvas, as the device does. */
    public static void press(int key)
    {
        SkyWarCanvas canvas = midlet().canvas;
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    public interface Check
    {
        boolean ok();
    }

    /** Waits up to 10 s for the check to hold. */
    public static void waitUntil(String what, Check check) throws InterruptedException
    {
        for (int i = 0; i < 200 && !check.ok(); i++)
        {
            Thread.sleep(50);
        }
        // Checked once more so a condition that comes true during the last sleep still passes.
        if (!check.ok())
        {
            throw new AssertionError(what);
        }
    }

    /** From the title or the menu, opens menu item `index` and waits for `screen`. */
    public static SkyWarCanvas openMenu(int index, int screen) throws InterruptedException
    {
        SkyWarCanvas canvas = midlet().canvas;
        if (canvas.screenId != 12)
        {
            // From the title fire opens the menu; from other screens the right soft key (-7) goes
            // back to it.
            press(canvas.screenId == 11 ? fire() : -7);
            waitScreen(12);
        }
        // The item is set directly, not reached by stepping with keys.
        canvas.menuIndex = (byte) index;
        press(fire());
        return waitScreen(screen);
    }

    public static int fire()
    {
        // The fire key's code is asked of the canvas, since it differs from device to device.
        return midlet().canvas.getKeyCode(Canvas.FIRE);
    }
}
