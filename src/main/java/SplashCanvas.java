/*
 * Full-screen splash that paints the logo centred on white. run then builds the game canvas,
 * stores it on the midlet and switches it to screen 11.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
    public Image logo = null;
    public MainMidlet midlet = null;
    public Thread thread = null;

    public SplashCanvas(MainMidlet midlet)
    {
        this.setFullScreenMode(true);
        this.midlet = midlet;

        try
        {
            this.logo = Image.createImage("/CompanyLogo.png");
        }
        catch (IOException e)
        {
            System.out.println("logo image not found\n" + e);
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Anchored at its bottom centre, the logo is centred on screen. If the logo failed to
        // load, this dereferences null.
        g.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2 + this.logo.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void run()
    {
        // The game canvas is built on whichever thread runs this Runnable, and the
        // garbage-collection request comes only after its setup and first screen switch.
        this.midlet.canvas = new SkyWarCanvas(this.midlet);
        this.midlet.canvas.switchScreen(11);
        System.gc();
    }
}
