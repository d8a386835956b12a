import org.junit.Test;

/** Menu jobs, run through MainMidlet under MicroEmulator. */
public class MenuTest
{
    @Test
    public void startShowsTitleThenMenu() throws Throwable
    {
        Emulator.run(Steps.class, "startShowsTitleThenMenu");
    }

    public static class Steps
    {
        public static void startShowsTitleThenMenu() throws Exception
        {
            Emulator.waitScreen(11);
            Emulator.press(Emulator.fire());
            Emulator.waitScreen(12);
        }
    }
}
