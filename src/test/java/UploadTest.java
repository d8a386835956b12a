/*
 * Tests the score upload from the high-score screen (50): key -6 starts it on screen 33, and it
 * returns to 50 with statusTitle and statusMessage set. The first test runs stubs/RankServer.java
 * as its own java process on port 8642 for two steps and stops it in every case, so no server
 * outlives that test.
 */
import java.io.File;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The score upload from the high-score screen, against the ranking stand-in in stubs/. */
public class UploadTest
{
    @Test
    public void uploadShowsRankAndPasswordRequestIsRefused() throws Throwable
    {
        // The source launcher runs RankServer.java directly; its output and errors go to
        // target/rank-server.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java", "8642")
                .redirectOutput(new File("target/rank-server.log")).redirectErrorStream(true).start();
        try
        {
            // Up to 100 tries, 100 ms apart: the first connect that succeeds shows the server is
            // listening, and after 10 s the steps run anyway.
            for (int i = 0; i < 100; i++)
            {
                try
                {
                    new Socket("localhost", 8642).close();
                    break;
                }
                catch (Exception notYet)
                {
                    Thread.sleep(100);
                }
            }
            Emulator.run(Steps.class, "uploadShowsRank");
            Emulator.run(Steps.class, "passwordRequestRefused");
        }
        finally
        {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void noServerIsConnectionError() throws Throwable
    {
        Emulator.run(Steps.class, "noServerIsConnectionError");
    }

    @Test
    public void rightSoftKeyCancels() throws Throwable
    {
        Emulator.run(Steps.class, "rightSoftKeyCancels");
    }

    public static class Steps
    {
        /** Starts an upload from the high-score screen and waits until it returns there. */
        private static SkyWarCanvas upload(String title) throws Exception
        {
            SkyWarCanvas canvas = Emulator.openMenu(1, 50);
            Emulator.press(-6);
            // Screen 33 must show before 50 is awaited, so the wait for 50 is not met by the
            // screen the upload started from.
            Emulator.waitScreen(33);
            Emulator.waitScreen(50);
            assertEquals(title, canvas.statusTitle);
            return canvas;
        }

        public static void uploadShowsRank() throws Exception
        {
            SkyWarCanvas canvas = Emulator.openMenu(1, 50);
            // RankServer ranks the saved 900 first; after 400 is saved, the next upload is ranked
            // 2.
            canvas.profile.saveData(900, 0, "pilot", "");
            upload("Ranking");
            assertEquals("1", canvas.statusMessage);
            assertEquals("a successful upload marks the score uploaded", 1, canvas.profile.uploaded);
            canvas.profile.saveData(400, 0, "pilot", "");
            upload("Ranking");
            assertEquals("the stand-in ranks 400 below 900", "2", canvas.statusMessage);
            Emulator.press(-7);
            Emulator.waitScreen(12);
        }

        public static void passwordRequestRefused() throws Exception
        {
            SkyWarCanvas canvas = Emulator.openMenu(1, 50);
            // An empty playerName gets the upload refused with "Invalid phone", "number!!!" and
            // the email app property as detail; the name is set back afterwards for later steps.
            canvas.profile.playerName = "";
            upload("Invalid phone");
            assertEquals("number!!!", canvas.statusMessage);
            assertEquals(Emulator.midlet().getAppProperty("email"), canvas.statusDetail);
            canvas.profile.playerName = "pilot";
            Emulator.press(-7);
            Emulator.waitScreen(12);
        }

        public static void noServerIsConnectionError() throws Exception
        {
            // With no server listening, the upload ends with "Connection" and "Error!!!".
            SkyWarCanvas canvas = upload("Connection");
            assertEquals("Error!!!", canvas.statusMessage);
            Emulator.press(-7);
            Emulator.waitScreen(12);
        }

        public static void rightSoftKeyCancels() throws Exception
        {
            Emulator.openMenu(1, 50);
            Emulator.press(-6);
            Emulator.waitScreen(33);
            // -7 on screen 33 cancels the upload and goes back to 50.
            Emulator.press(-7);
            Emulator.waitScreen(50);
            Emulator.press(-7);
            Emulator.waitScreen(12);
        }
    }
}
