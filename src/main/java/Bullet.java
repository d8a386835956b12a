import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 子弹
 * kind
 * 1:炮弹,2:炸弹
 * 3:敌方普通子弹
 * 4:敌方大子弹
 */
public final class Bullet extends Sprite
{
    /**
     * 子弹图片，按kind-1索引
     */
    public static Image[][] bulletImages;

    public Bullet()
    {}
    
    /**
     * 子弹，攻击类型
     * @param kind 子弹类型
     * @param variant 同类型的变种
     */
    public Bullet(byte kind,byte variant,int screenWidth,int screenHeight,int x,int y,int dx,int dy,int health,int depth)
    {
        //clip mode 3: 出屏即移除
        super(0, 0, 0, health, x, y, dx, dy, depth, screenWidth, screenHeight, 3);
        this.type = kind;
        this.variant = variant;
        // kind starts at 1 while the image table starts at 0, so kind 1 uses bulletImages[0].
        this.setFrames(bulletImages[this.type - 1]);
        if (this.type == 2)
        {
            //横向炸弹，整屏宽度
            width = screenWidth;
            // A bomb covers the full screen width and gets 20 extra pixels of height, so its hit
            // box is wider than one image.
            height += 20;
        }
    }

    public static void loadImages() throws IOException
    {
        if (Bullet.bulletImages == null)
        {
            try
            {
                // Each of the four rows is replaced by loadFrames; the order of the rows must
                // match kind-1.
                Bullet.bulletImages = new Image[4][0];
                Bullet.bulletImages[0] = SkyWarCanvas.loadFrames(1, 1, "Bullet1", 2, 24, 256, 0);//kind 1
                Bullet.bulletImages[1] = SkyWarCanvas.loadFrames(1, 2, "Bomb",30,18,256,0);//kind 2
                Bullet.bulletImages[2] = SkyWarCanvas.loadFrames(1, 1, "Bullet2", 6, 6, 256, 0);//kind 3
                Bullet.bulletImages[3] = SkyWarCanvas.loadFrames(1, 1, "Bullet3", 8, 8, 256, 0);//kind 4
            }
            catch (Exception e)
            {}
        }
    }

    public final void paint(Graphics g)
    {
        if (!hidden)
        {
            if (type == 2)
            {
                //炸弹横向铺满整屏
                for (int i = 0; i < 8; i++)
                {
                    // Eight 30-pixel tiles cover 240 pixels, the screen width passed to every
                    // Bullet.
                    g.drawImage(images[frame],i*30,y,Graphics.TOP|Graphics.LEFT);
                }
            }
            else
            {
                g.drawImage(images[frame],x,y,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    public final int update()
    {
        if (health <= 0)
        {
            return 1;
        }
        //计算出新位置,超出屏幕边界时移除
        int newX = x + dx;
        int newY = y + dy;
        // Clip mode 3 removes a bullet once it is fully past any screen edge.
        if (boundsMode == 3 &&
                (newX + width < minX || newX > maxX || newY + height < minY || newY > maxY))
        {
            if (type != 2)
            {
                return 1;
            }
            else
            {
                //炸弹停在屏幕边界
                dy = 0;
                // A bomb is not removed at the edge. It stops and is hidden, so updateAll no
                // longer tests it for hits.
                hidden = true;
                return 0;
            }
        }
        // The hit rectangle in hitBoxes[0] moves by the same delta as x and y so that collisions
        // follow the drawn position.
        hitBoxes[0][0] += (newX - x);//update the rect
        hitBoxes[0][1] += (newY - y);
        x = newX;
        y = newY;
        return 0;
    }

}
