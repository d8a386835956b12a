/*
 * Tests the menu, options, help, music and Exit on one running MIDlet that all tests share, so
 * order matters: NAME_ASCENDING runs the title check first, each middle test starts and ends on
 * the menu (screen 12), and Exit, which stops the game, runs last under its z_ name.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Menu jobs and sound, run through MainMidlet under MicroEmulator; Exit goes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void a_startShowsTitleThenMenu() throws Throwable
    {
        Emulator.run(Steps.class, "startShowsTitleThenMenu");
    }

    @Test
    public void b_menuWrapsAndOpensEachScreen() throws Throwable
    {
        Emulator.run(Steps.class, "menuWrapsAndOpensEachScreen");
    }

    @Test
    public void c_optionsToggleSoundAndAutofire() throws Throwable
    {
        Emulator.run(Steps.class, "optionsToggleSoundAndAutofire");
    }

    @Test
    public void d_helpPagesAndStops() throws Throwable
    {
        Emulator.run(Steps.class, "helpPagesAndStops");
    }

    @Test
    public void e_trackPlayedIsStarted() throws Throwable
    {
        Emulator.run(Steps.class, "trackPlayedIsStarted");
    }

    @Test
    public void z_exitEndsMidlet() throws Throwable
    {
        Emulator.run(Steps.class, "exitEndsMidlet");
    }

    public static class Steps
    {
        public static void startShowsTitleThenMenu() throws Exception
        {
            Emulator.waitScreen(11);
            Emulator.press(Emulator.fire());
            Emulator.waitScreen(12);
        }

        public static void menuWrapsAndOpensEachScreen() throws Exception
        {
            SkyWarCanvas canvas = Emulator.openMenu(1, 50);
            Emulator.press(-7);
            Emulator.waitScreen(12);
            canvas.menuIndex = 0;
            // Key 50 moves the menu selection up and 56 moves it down; up from index 0 goes to 5,
            // and down from 5 goes back to 0.
            Emulator.press(50);
            assertEquals("up from the first item wraps to Exit", 5, canvas.menuIndex);
            Emulator.press(56);
            assertEquals(0, canvas.menuIndex);
            // Items 0 to 4 open these screens in turn, and -7 leads back to the menu each time.
            int[] screens = {60, 50, 70, 42, 41};
            for (int i = 0; i < screens.length; i++)
            {
                Emulator.openMenu(i, screens[i]);
                Emulator.press(-7);
                Emulator.waitScreen(12);
            }
        }

        private static Player player(int track) throws Exception
        {
            // players is private, so reflection reads the shared soundManager's Player array and
            // picks the track.
            Field players = SoundPlayer.class.getDeclaredField("players");
            players.setAccessible(true);
            return ((Player[]) players.get(SkyWarCanvas.soundManager))[track];
        }

        public static void optionsToggleSoundAndAutofire() throws Exception
        {
            SkyWarCanvas canvas = Emulator.openMenu(2, 70);
            // The emulator closes a MIDI player that has played to its end, for good: the music
            // starts here from new players, as the game makes them at start-up.
            SkyWarCanvas.soundManager = new SoundPlayer();
            SkyWarCanvas.soundManager.play(0, 1);
            // Key 53 toggles the selected option, which is sound at selection 0; switching sound
            // off stops track 0, and switching it on starts it again.
            Emulator.press(53);
            assertFalse(SkyWarCanvas.soundManager.enabled);
            assertTrue("sound off stops the music", player(0).getState() != Player.STARTED);
            Emulator.press(53);
            assertTrue(SkyWarCanvas.soundManager.enabled);
            assertEquals("sound on starts it again", Player.STARTED, player(0).getState());
            boolean autofire = SkyWarCanvas.autofireOn;
            // Key 56 moves to selection 1, autofire, which 53 flips; the second 53 flips it back
            // for the tests that follow.
            Emulator.press(56);
            assertEquals(1, canvas.selection);
            Emulator.press(53);
            assertEquals(!autofire, SkyWarCanvas.autofireOn);
            Emulator.press(53);
            Emulator.press(-7);
            Emulator.waitScreen(12);
        }

        public static void helpPagesAndStops() throws Exception
        {
            SkyWarCanvas canvas = Emulator.openMenu(4, 41);
            // Each 56 scrolls the help down one page of 210 pixels and each 50 scrolls it up;
            // scrollOffset stays within -210 and 0, so extra presses change nothing.
            Emulator.press(56);
            assertEquals(-210, SkyWarCanvas.scrollOffset);
            Emulator.press(56);
            assertEquals("the last page stays", -210, SkyWarCanvas.scrollOffset);
            Emulator.press(50);
            assertEquals(0, SkyWarCanvas.scrollOffset);
            Emulator.press(50);
            assertEquals(0, SkyWarCanvas.scrollOffset);
            Emulator.press(-7);
            Emulator.waitScreen(12);
        }

        public static void trackPlayedIsStarted() throws Exception
        {
            Emulator.waitScreen(12);
            // This runs after the options test, so track 4 is played by the SoundPlayer made
            // there.
            SkyWarCanvas.soundManager.play(4, 1);
            assertEquals(Player.STARTED, player(4).getState());
        }

        public static void exitEndsMidlet() throws Exception
        {
            // Item 5 is Exit, leading to screen 20; after 2.5 s for it to finish, tick must stay
            // unchanged for another half second.
            Emulator.openMenu(5, 20);
            Thread.sleep(2500);
            int tick = SkyWarCanvas.tick;
            Thread.sleep(500);
            assertEquals("nothing ticks after Exit", tick, SkyWarCanvas.tick);
        }
    }
}
