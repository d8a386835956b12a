/*
 * Shows a splash canvas on first start and runs it on a new thread; destroyApp cancels the game
 * canvas's timer when both the canvas and its timer are set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the splash screen while its thread builds the game canvas.
 */
public final class MainMidlet extends MIDlet
{
    public Display display;
    public SplashCanvas splashScreen;
    public SkyWarCanvas canvas;

    protected void startApp()
    {
        // display is null only before the first start, so a resume after pauseApp starts no second
        // splash thread.
        if (display == null)
        {
            display = Display.getDisplay(this);
            splashScreen = new SplashCanvas(this);
            display.setCurrent(splashScreen);
            splashScreen.thread = new Thread(splashScreen);
            splashScreen.thread.start();
        }
    }

    protected void pauseApp()
    {}

    public void destroyApp(boolean unconditional)
    {
        if (canvas != null && canvas.timer != null)
        {
            canvas.timer.cancel();
        }
    }
}
