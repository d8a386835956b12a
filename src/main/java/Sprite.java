import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every sprite that SpriteManager keeps in depth order and moves once per tick.
 */
public abstract class Sprite
{
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int width;
    public int height;
    public int depth;
    public int frame;
    public int step;
    public int frameDelay;
    public int frameCounter;
    public int frameCount;
    /**
     * kind of sprite
     */
    public byte type;
    public byte variant;
    /**
     * hit points
     */
    public int health;
    /**
     * hit parts, rows of {x, y, w, h, hp}
     */
    public int[][] hitBoxes;
    /**
     * 100 or more fires this tick
     */
    public int fireRequest;
    public int turnDelay;
    public int turnCounter;
    /**
     * shake direction after a hit
     */
    public byte flipDir;
    public boolean hidden;
    /**
     * a kill counts toward an item drop
     */
    public boolean dropsItem;
    public Image[] images;
    /**
     * 3: removed once past an edge
     */
    public int boundsMode;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public Sprite()
    {}

    public Sprite(int frame, int step, int frameDelay, int health, int x, int y, int dx, int dy, int depth, int maxX, int maxY, int boundsMode)
    {
        this.frame = frame;
        this.step = step;
        this.frameDelay = frameDelay;
        this.frameCounter = frameDelay;
        this.health = health;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.depth = depth;
        this.maxX = maxX;
        this.maxY = maxY;
        this.boundsMode = boundsMode;
    }

    /**
     * Keeps the frames and makes one hit part the size of the first frame.
     */
    public final void setFrames(Image[] frames)
    {
        this.images = frames;
        this.frameCount = frames.length;
        // Width and height come from the first frame only, so an empty array throws here.
        this.width = frames[0].getWidth();
        this.height = frames[0].getHeight();
        // The part copies the position and health as they are now; later moves of the sprite do
        // not change it.
        this.hitBoxes = new int[][] {{x, y, width, height, health}};
    }

    /**
     * Moves one tick; returns 1 when the sprite is to be removed.
     */
    public abstract int update();

    public void paint(Graphics g)
    {
        if (!hidden)
        {
            g.drawImage(images[frame], x, y, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * @return the index of the first part of other that has hit points left and overlaps this sprite's box, or -1
     */
    public final int hitPart(Sprite other)
    {
        for (int i = 0; i < other.hitBoxes.length; i++)
        {
            int[] part = other.hitBoxes[i];
            // Both ends are strict, so edges that only touch miss: a part at x 10, width 10 ends
            // at 20, and a box starting at 20 fails 20 < 20. Parts at 0 hit points or less are
            // skipped. This sprite is tested by its own box, never by its hitBoxes.
            if (part[4] > 0 && part[0] < x + width && x < part[0] + part[2] && part[1] < y + height && y < part[1] + part[3])
            {
                return i;
            }
        }
        return -1;
    }
}
