/*
 * Player-controlled sprite. update turns moveDirection into velocity, moves the sprite inside the
 * maxX by maxY area with its single hit box, blinks it while frameTimer counts down, and ends the
 * game once SkyWarCanvas.energy reaches -5. After SkyWarCanvas.tick passes 10000, input is
 * overridden and the hero may leave through the top. loadFrames must run before the constructor,
 * because the constructor takes heroFrames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroSprite extends Sprite
{
    public static Image heroFrames[] = null;
    /**
     * Speed cap shared by all heroes, set by loadFrames to stage * 4 + 4. Stage 1 gives 8, which
     * is reached after two accelerating updates of 4.
     */
    public static byte maxSpeed = 0;
    public byte moveDirection;
    public byte frameTimer;
    public int savedFrame;

    public HeroSprite()
    {
    }

    public HeroSprite(int startX, int startY, int maxX, int maxY, int health)
    {
        super(0, 1, 2, health, startX, startY, 0, 0, 12, maxX, maxY, 0);
        this.setFrames(heroFrames);
        this.frameTimer = 0;
        this.moveDirection = 0;
        // A single hit box, inset 3 pixels at each side and 2 at top and bottom, with the hero's
        // health as its fifth entry. update shifts it with every move.
        this.hitBoxes = new int[][]
        {
            {
                this.x + 3, this.y + 2, this.width - 6, this.height - 4, this.health
            }
        };
    }

    public static void loadFrames(byte heroIndex) throws IOException
    {
        heroFrames = new Image[3];
        byte[] data = SkyWarCanvas.readResource("/Hero" + heroIndex + ".d");
        heroFrames[0] = SkyWarCanvas.decodeImage(38, 30, 256, data, SkyWarCanvas.paletteData, 0, 0, 0);
        heroFrames[1] = SkyWarCanvas.decodeImage(38, 30, 256, data, SkyWarCanvas.paletteData, 0, 0, 1);
        heroFrames[2] = SkyWarCanvas.decodeImage(38, 30, 256, data, SkyWarCanvas.paletteData, 0, 4, 1);
        maxSpeed = (byte)(SkyWarCanvas.stage * 4 + 4);
    }

    public final int update()
    {
        if (SkyWarCanvas.energy <= -5)
        {
            SkyWarCanvas.soundManager.play(1, 1);
            SkyWarCanvas.gameOver = true;
            SkyWarCanvas.tick = 0;
            // This is the only path that returns 1.
            return 1;
        }
        else
        {
            // Frames 0-2 are poses and frame 3 is the hit flash, which paint leaves blank, so only
            // a pose is saved to return to.
            if (this.frame < 3)
            {
                this.savedFrame = this.frame;
            }

            if (this.frameTimer > 0)
            {
                // While frameTimer runs, each update swaps between the undrawn frame 3 and the
                // saved pose, so the hero blinks. When the timer reaches zero the pose is
                // restored.
                this.frame = this.frame < 3 ? 3 : this.savedFrame;
                --this.frameTimer;
                if (this.frameTimer <= 0)
                {
                    this.frame = this.savedFrame;
                }
            }

            if (SkyWarCanvas.energy > 0)
            {
                // Each update adds 4 in one direction, up to the cap. The velocity persists: this
                // method changes it again only for another direction, the tick override, or energy
                // at or below zero.
                if (this.moveDirection == 1 && this.dx > -maxSpeed)
                {
                    this.dx -= 4;
                }
                else if (this.moveDirection == 2 && this.dx < maxSpeed)
                {
                    this.dx += 4;
                }
                else if (this.moveDirection == 3 && this.dy > -maxSpeed)
                {
                    this.dy -= 4;
                }
                else if (this.moveDirection == 4 && this.dy < maxSpeed)
                {
                    this.dy += 4;
                }

                // Past tick 10000 the input is dropped and the hero climbs 16 pixels per update.
                if (SkyWarCanvas.tick > 10000)
                {
                    this.moveDirection = 0;
                    this.dx = 0;
                    this.dy = -16;
                }

                if (this.dx != 0 || this.dy != 0)
                {
                    int oldX = this.x;
                    int oldY = this.y;
                    int newX = oldX + this.dx;
                    int newY = oldY + this.dy;
                    if (newX > this.maxX - this.width)
                    {
                        newX = this.maxX - this.width;
                    }
                    else if (newX < 0)
                    {
                        newX = 0;
                    }

                    // The bottom edge stays within maxY. Before tick 10000 the top edge stops at
                    // 0. After that, the hero may rise until its bottom edge is 30 pixels above
                    // the top, so a height of 30 stops at y = -60.
                    if (newY + this.height > this.maxY)
                    {
                        newY = this.maxY - this.height;
                    }
                    else if (newY < 0 && SkyWarCanvas.tick < 10000)
                    {
                        newY = 0;
                    }
                    else if (newY + this.height + 30 < 0 && SkyWarCanvas.tick > 10000)
                    {
                        newY = -this.height - 30;
                    }

                    // The hit box moves by the same delta as the sprite, which keeps its inset.
                    this.hitBoxes[0][0] += newX - oldX;
                    this.hitBoxes[0][1] += newY - this.y;
                    this.x = newX;
                    this.y = newY;
                }

                return 0;
            }
            else
            {
                // With no energy the hero stops, but it still returns 0 until energy reaches -5.
                this.dx = 0;
                this.dy = 0;
                return 0;
            }
        }
    }

    public final void paint(Graphics g)
    {
        if (!this.hidden && this.frame < 3)
        {
            g.drawImage(heroFrames[this.frame], this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }

    }
}
