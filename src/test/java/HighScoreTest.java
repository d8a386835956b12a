/*
 * Tests that the score record keeps the highest and the last score of played games and reads them
 * back; each test hands a Steps method to Emulator.run, which runs it inside the emulated MIDlet.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The high score job, run through MainMidlet under MicroEmulator. */
public class HighScoreTest
{
    @Test
    public void scoresKeptAndReadBack() throws Throwable
    {
        Emulator.run(Steps.class, "scoresKeptAndReadBack");
    }

    @Test
    public void emptyStoreGetsDefaultRecord() throws Throwable
    {
        Emulator.run(Steps.class, "emptyStoreGetsDefaultRecord");
    }

    public static class Steps
    {
        /** Plays a game from the menu that ends with the given score. */
        private static SkyWarCanvas play(int score) throws Exception
        {
            Emulator.openMenu(0, 60);
            Emulator.press(Emulator.fire());
            Emulator.waitScreen(90);
            // Forcing energy below zero ends the running game with the score just set, and screen
            // 50 follows; -7 then returns to the menu.
            SkyWarCanvas.tick = 61;
            SkyWarCanvas.score = score;
            SkyWarCanvas.energy = -3;
            SkyWarCanvas canvas = Emulator.waitScreen(50);
            Emulator.press(-7);
            Emulator.waitScreen(12);
            return canvas;
        }

        public static void scoresKeptAndReadBack() throws Exception
        {
            SkyWarCanvas canvas = play(700);
            assertEquals("highest", 700, canvas.profile.scores[0]);
            assertEquals("last", 700, canvas.profile.scores[1]);
            play(300);
            assertEquals("a lower score leaves the highest", 700, canvas.profile.scores[0]);
            assertEquals(300, canvas.profile.scores[1]);
            Emulator.openMenu(1, 50);
            // A fresh ScoreRecord for the gid app property reads back what the two games stored.
            ScoreRecord restarted = new ScoreRecord(Emulator.midlet().getAppProperty("gid"), "");
            assertEquals(700, restarted.scores[0]);
            assertEquals(300, restarted.scores[1]);
            assertEquals("pilot", restarted.playerName);
        }

        public static void emptyStoreGetsDefaultRecord() throws Exception
        {
            // Store new1943SkyWar holds one record after the first ScoreRecord for gid "new", and
            // a second ScoreRecord reads that default record back, with its timestamp and name.
            ScoreRecord first = new ScoreRecord("new", "ace");
            RecordStore store = RecordStore.openRecordStore("new1943SkyWar", false);
            assertEquals(1, store.getNumRecords());
            store.closeRecordStore();
            ScoreRecord again = new ScoreRecord("new", "");
            assertEquals("the default record is read back", first.timestamp, again.timestamp);
            assertEquals("ace", again.playerName);
            assertEquals(0, again.scores[0]);
        }
    }
}
