/*
 * Animates an explosion from a frame set that is loaded once and shared. update steps the frame
 * every frameDelay ticks, runs it forward to the turning point and then back, and returns 1 once
 * the frame drops below 0 so the caller can drop the sprite.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ExplosionSprite extends Sprite
{
    public static Image explosionFrames[] = null;

    public ExplosionSprite()
    {
    }

    public ExplosionSprite(byte explosionType, int startFrame, int maxX, int maxY, int startX, int startY, int health)
    {
        super(startFrame, 1, 2, health, startX, startY, 0, 0, 20, maxX, maxY, 3);
        this.type = explosionType;
        this.setFrames(explosionFrames);
    }

    public static void loadImages() throws IOException
    {
        if (explosionFrames == null)
        {
            explosionFrames = SkyWarCanvas.loadFrames(1, 3, "Explode", 22, 22, 256, 0);
        }

    }

    public final int update()
    {
        int finished = 0;
        // A type 1 explosion requests sound 4 while it is still on frame 0 and moving forward.
        if (this.frame == 0 && this.step > 0 && this.type == 1)
        {
            SkyWarCanvas.soundManager.play(4, 1);
        }

        if (this.frameDelay > 0 && --this.frameCounter <= 0)
        {
            this.frameCounter = this.frameDelay;
            // play the animation forward, then backward until it ends
            if (this.frame >= this.frameCount - (this.type == 2 ? 3 : 1))
            {
                this.step = -1;
            }

            this.frame += this.step;
            if (this.frame < 0 && this.step <= 0)
            {
                // This only happens after the reversal, because step must be -1 or 0.
                finished = 1;
            }
        }

        return finished;
    }
}
