/*
 * A drifting pickup. update returns 1 when its health is gone or it has left the screen; otherwise
 * it moves the item and its hit box one step and then lets it fall.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ItemSprite extends Sprite
{
    public static Image itemFrames[] = null;

    public ItemSprite()
    {
    }

    public ItemSprite(int maxX, int maxY, int startX, int startY, int dx, int dy, int health)
    {
        super(0, 0, 0, health, startX, startY, dx, dy, 9, maxX, maxY, 3);
        this.setFrames(itemFrames);
    }

    public static void loadImages() throws IOException
    {
        if (itemFrames == null)
        {
            itemFrames = SkyWarCanvas.loadFrames(1, 3, "Items", 22, 22, 256, 0);
        }

    }

    public final int update()
    {
        if (this.health <= 0)
        {
            return 1;
        }
        else
        {
            // Each time frameDelay passes 5, the frame flips between 0 and 1. Once step exceeds 3,
            // the frame is pinned at 2.
            if (this.frameDelay > 5)
            {
                this.frameDelay = 0;
                this.frame = 1 - this.frame;
                if (++this.step > 3)
                {
                    this.frame = 2;
                }
            }

            int oldX = this.x;
            int oldY = this.y;
            int newX = oldX + this.dx;
            int newY = oldY + this.dy;
            // items leaving the screen are removed
            if (this.boundsMode == 3 && (newX + this.width < this.minX || newX > this.maxX || newY > this.maxY))
            {
                return 1;
            }
            else
            {
                this.hitBoxes[0][0] += newX - this.x;
                this.hitBoxes[0][1] += newY - this.y;
                this.x = newX;
                this.y = newY;
                // Whatever dy the item started with, it falls 1 pixel per update from its second
                // update on.
                this.dy = 1;
                return 0;
            }
        }
    }
}
