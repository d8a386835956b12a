/*
 * Keeps every game sprite in one Vector ordered by depth, paints them in that order, and once per
 * tick moves them, spawns enemy fire, removes finished sprites and resolves collisions. updateAll
 * walks the list by index while sprites are inserted and removed under it; insertSorted returns
 * each insert position so callers can shift their own index, and resolveHit returns the index it
 * adjusted. findTarget picks the first sprite the current one overlaps, and resolveHit applies
 * damage, score, pickups and explosions. Game state is shared through static fields of
 * SkyWarCanvas, such as score, energy, stage, mission, player, bomb and sprites.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 各种精灵综合群组，按depth排序
 */
public final class SpriteManager extends Vector
{
	/**
	 * 玩家精灵类
	 */
	private Class playerClass;
	/**
	 * 子弹类
	 */
    private Class bulletClass;
	/**
	 * 道具精灵类
	 */
    private Class itemClass;
	/**
	 * 爆炸精灵类
	 */
    private Class explosionClass;
	/**
	 * 敌机类
	 */
    private Class enemyClass;
	/**
	 * 爆炸帧宽度
	 */
	public int explosionWidth;
	/**
	 * 爆炸帧高度
	 */
	public int explosionHeight;
	/**
	 * 道具帧高度
	 */
	public int itemHeight;
	/**
	 * 道具帧宽度
	 */
	public int itemWidth;
	
    public SpriteManager()
    {
        // Vector with initial capacity 20 that grows by 5 elements at a time.
        super(20,5);
        // Class objects come from throwaway instances; later tests compare them with ==, so only
        // these exact classes match, never subclasses.
        this.playerClass = (new HeroSprite()).getClass();
        this.bulletClass = (new Bullet()).getClass();
        this.itemClass = (new ItemSprite()).getClass();
        this.explosionClass = (new ExplosionSprite()).getClass();
        this.enemyClass = (new Enemy()).getClass();
        // Reads frame 0 of ExplosionSprite.explosionFrames and ItemSprite.itemFrames, so both
        // arrays must already hold frames when this constructor runs or it throws.
        explosionWidth = ExplosionSprite.explosionFrames[0].getWidth();
        explosionHeight = ExplosionSprite.explosionFrames[0].getHeight();
        itemHeight = ItemSprite.itemFrames[0].getHeight();
        itemWidth = ItemSprite.itemFrames[0].getWidth();
    }

    public final void paintAll(Graphics g)
    {
        // Index order is depth order, so sprites with larger depth are drawn later and appear on
        // top.
        for (int i = 0, iCount = this.size(); i < iCount; i++)
        {
            // An exception from one sprite's paint is swallowed so the remaining sprites still
            // draw.
            try
            {
				((Sprite)this.elementAt(i)).paint(g);
            }
            catch (Exception e)
            {}
        }
    }	
	
    /**
     * 按depth插入新精灵
	 * @param sprite 具体精灵对象
	 * @return 插入位置
	 */
    public final int insertSorted(Sprite sprite)
    {
        // Binary search over depth. Example: depths [5,10,10,15], inserting depth 10: pos=2 finds
        // 10, the loop breaks, pos becomes 3, between the second 10 and the 15.
        int first = 0;
        int last = this.size();
        int pos = 0;
		int spriteDepth = sprite.depth;
        // Starting lastDepth above spriteDepth means an empty list skips the pos++ below and
        // inserts at 0.
        int lastDepth = spriteDepth + 1;
        while (last > first)
        {
            // When the loop ends without an equal depth, pos is the last probe; e.g. [5,15]
            // inserting 10 ends probing index 0 (depth 5), so pos++ gives 1.
            pos = (last + first)  / 2;
            lastDepth = ((Sprite)this.elementAt(pos)).depth;
            if (spriteDepth < lastDepth)
            {
                last = pos;
            }
            else
            {
                first  = pos + 1;
            }
            if (spriteDepth == lastDepth)
            {
                break;
            }
        }
        //相同depth时插在其后
        if (spriteDepth >= lastDepth)
        {
            // Only the probed equal element is known to come before pos, so with several equal
            // depths the sprite lands after that one, not always after all of them.
            pos++;
        }
        this.insertElementAt(sprite, pos);
        return pos;
    }
	

	
	///////
    //碰撞处理
    ///////
	
	
	/**
	 * 处理两个精灵的碰撞
	 * @param current 当前精灵的索引
	 * @param otherInfo [0]被击中精灵的索引,[1]被击中部件的索引
	 * @return 当前精灵的索引，移除与插入后已调整
	 */
	private int resolveHit(int current, int[] otherInfo)
	{
		// a is the sprite at current that found the hit; b is the sprite it overlaps, held by
		// reference so removing a does not lose it.
		Sprite a = (Sprite) this.elementAt(current),//current
				b = (Sprite) elementAt(otherInfo[0]);//the other
		Class ca = a.getClass(),//current
			  cb = b.getClass();//the other
		// Only player shells and bombs reach here as bullets, because updateAll calls findTarget
		// for no other bullet.
		if (ca == this.bulletClass)
		{
			//----------------- a is bullet ------------------
			if ((cb == this.itemClass) && (b.frame < 2) && (a.type == 1) && (a.variant==1))
			{
				//炮弹击中道具，道具被击飞
				this.removeElementAt(current--);
				// The struck item is not removed; it gets an upward kick of 6 in dy. current--
				// after the removal lets the caller's current++ land on the sprite that slid into
				// the freed slot.
				b.frameDelay++;
				b.dy -= 6;
			}
			else if ((cb == this.bulletClass) && (b.type > 2) && (b.variant==1) && (a.type == 2) && (a.variant==1))
			{
				//炸弹消除敌方子弹
				b.health = 0;
			}
			else if ((cb == this.enemyClass) && ((a.type==1)&&(a.variant==1)||(a.type==2)&&(a.variant==1)))
			{//处理子弹和敌机碰撞，并生成爆炸效果
				// A shell is used up on an enemy; a bomb stays in the list and can hit again.
				if ((a.type == 1) && (a.variant==1))
				{
					this.removeElementAt(current--);
				}
				if ((a.type == 2) && (a.variant==1))
				{
					//炸弹破坏力
					// A bomb takes variant*5 from the struck part; with variant 1 that is 5
					// points, while a shell takes 1.
					b.hitBoxes[otherInfo[1]][4] -= a.variant*5;
				}
				else
				{
					//每颗子弹破坏力
					b.hitBoxes[otherInfo[1]][4] -= a.variant;
				}
				// Part health (column 4 of a hit box) is clamped at 0 so the sum below never
				// counts negative parts.
				if (b.hitBoxes[otherInfo[1]][4] < 0)
				{
					b.hitBoxes[otherInfo[1]][4] = 0;
				}
				// Enemy health is rebuilt as the sum of all part healths rather than decremented,
				// so it stays equal to what the parts hold.
				int partsLen = b.hitBoxes.length;
				b.health = 0;
				for (int i = 0; i < partsLen; i++)
				{
					b.health += b.hitBoxes[i][4];
				}
				// Small per-hit score for these kinds, given in addition to the kill award from
				// awardScore.
				if (b.type == 5||b.type == 8||b.type == 11||b.type == 9||b.type == 10)
				{
					SkyWarCanvas.score += 5;
				}
                else if (b.type==7)
                {
                    SkyWarCanvas.score += 2;
                }
				// health%5 == 0 also matches 0. While flipDir is non-zero findTarget skips this
				// enemy.
				if (((b.type==3)||(b.type==4)||b.type==11) && (b.health%5 == 0))
				{
					//每损失5点生命，改变运动状态
					b.flipDir = (byte) (b.type == 4 ? -2 : -1);
				}
				else if ((b.type==10) && (b.health>0) && (b.health%10 == 0))
				{
					// Kind 10 sets flipDir 1 at each remaining health that is a positive multiple
					// of 10, e.g. 30, 20 and 10.
					b.flipDir = 1;
				}
				if (b.health <= 0)
				{
					// Only enemies with dropsItem set count toward an item drop.
					if (b.dropsItem)
					{
						//击落足够数量后掉落道具
						SkyWarCanvas.itemKills++;
						// A spawner kill counts toward the item drop; once the count reaches
						// killsPerItem an item is placed at the wreck's center and the count
						// returns to 0.
						if (SkyWarCanvas.itemKills >= SkyWarCanvas.killsPerItem)
						{
							// The item is centered on the wreck: x is b.x plus half of (b.width
							// minus the item width).
							int i = insertSorted(new ItemSprite(
									240, 320,
									b.x + (b.width - this.itemWidth)/2,
									b.y + (b.height - this.itemHeight)/2,
									0,
									2,
									3));
							// Inserting at or before the current index moves the bullet down one
							// place, so the index follows it.
							if (i <= current)
							{
								current++;
							}
							SkyWarCanvas.itemKills = 0;
						}
					}
					// The returned rank goes to addExplosions as its last argument.
					int rank = awardScore(b.type, b.variant);
					if (b.type == 8)
					{
						// addExplosions takes current and its returned index replaces it, keeping
						// current aligned with the bullet after list changes.
						current = SkyWarCanvas.addExplosions((byte)1, current, b.x-6, b.y+30, b.width-10, b.height, explosionWidth, explosionHeight, rank);
					}
					else
					{
						// Explosion covers the whole enemy rectangle with kind 1.
						current = SkyWarCanvas.addExplosions((byte)1, current, b.x, b.y, b.width, b.height, explosionWidth, explosionHeight, rank);
					}
				}
				else
				{
					//击中但未击毁
					current = SkyWarCanvas.addExplosions((byte)2, current, a.x, a.y-6, a.width, a.height, explosionWidth, explosionHeight, 1);
				}
			}
		}
		////////////////////////////////////
		//处理user和其他物体碰撞
		////////////////////////////////////
		else if (ca == playerClass)
		{
			//----------------- a is player ------------------
			int damage = 0;
			if (cb == this.itemClass)
			{
				//玩家拾取道具
				b.health = 0;
				// Sound is played the moment the item is picked up.
				SkyWarCanvas.soundManager.play(9, 1);
				// The item's frame selects its effect: 0 adds speedBoost, 1 adds powerLevel, each
				// with 20 energy; 2 adds 50 energy.
				if (b.frame == 0)
				{
					// speedBoost gains 300 and the 20 energy bonus is not capped here.
					SkyWarCanvas.speedBoost += 300;
					SkyWarCanvas.energy += 20;//extra health
				}
				else if (b.frame == 1)
				{
					SkyWarCanvas.powerLevel += 300;
					SkyWarCanvas.energy += 20;
				}
				else if (b.frame == 2)
				{
					// Cap at 999 is applied in this branch only.
					SkyWarCanvas.energy += 50;//extra health
					if (SkyWarCanvas.energy > 999)
					{
						SkyWarCanvas.energy = 999;
					}
				}
			}
			else if (cb == this.enemyClass)
			{
				// Kind 5 enemies take no health loss from ramming, but the player still takes
				// damage below.
				if (b.type != 5)
				{
					// Ramming takes 5 health from other enemies; reaching 0 awards score and
					// explosions.
					b.health -= 5;
					if (b.health <= 0)
					{
						int rank = awardScore(b.type, b.variant);
						current = SkyWarCanvas.addExplosions((byte)1, current, b.x, b.y, b.width, b.height, explosionWidth, explosionHeight, rank);
					}
				}
				//-8 -(4*stage)
				damage = (8 + 4*SkyWarCanvas.stage);
				// updateAll skips player collision tests while frameTimer is above 0.
				SkyWarCanvas.player.frameTimer = 10;
				// Ram damage grows with stage; at stage 2 it is 8 + 8 = 16.
				SkyWarCanvas.energy -= damage;
				if (SkyWarCanvas.energy <0)
				{
					// Energy is clamped at 0, and frameTimer 80 with savedFrame 0 is set before
					// the early return.
					SkyWarCanvas.energy = 0;
                    SkyWarCanvas.player.frameTimer = 80;
                    SkyWarCanvas.player.savedFrame = 0;
					return current;
				}
			}
			else
			{
				// Kinds above 2 are enemy bullets; the player's own shells and bombs never reach
				// here, since findTarget skips them for the player.
				if ((cb == this.bulletClass) && (b.type > 2))//敌方子弹
				{
					b.health = 0;
					SkyWarCanvas.player.frameTimer = 10;

					//-4 -(4*stage)
					damage = (4 + 4*SkyWarCanvas.stage);
					SkyWarCanvas.energy -= damage;
					if (SkyWarCanvas.energy <0)
					{
						SkyWarCanvas.energy = 0;
                        SkyWarCanvas.player.frameTimer = 80;
                        SkyWarCanvas.player.savedFrame = 0;
						return current;
					}
				}
				else
				{
					// Any other pairing changes nothing.
					return current;
				}
			}
		}
		// The index returned reflects removals and explosion inserts, for updateAll to continue
		// from.
		return current;
	}
	
	
	/**
	 * 击毁敌机奖励分值
	 * @param kind 敌机类型
	 * @param variant 敌机变种
	 * @return 奖励等级
	 */
	private static int awardScore(int kind, int variant)
	{
		//分数和敌机类型关联
		int rank = 0;
		// Kinds 3 and 7: at mission 2, variant 1 this adds 70 points and returns rank 4.
		if ((kind == 3) || (kind == 7))
		{
			SkyWarCanvas.score += (50+(SkyWarCanvas.mission*10));
			rank = (2+(variant*2));
		}
		else if ((kind == 4) ||
				(kind == 9) ||
				(kind == 11))
		{
			// Kinds 4, 9 and 11: fixed rank 4; at mission 2 the score gains 140.
			SkyWarCanvas.score += (100+(SkyWarCanvas.mission*20));
			rank = 4;
		}
		else if ((kind == 5) ||
				(kind == 8) ||
				(kind == 10))
		{
			// Kinds 5, 8 and 10 give the largest award, 500 plus 100 per mission, rank 10.
			SkyWarCanvas.score += (500+(SkyWarCanvas.mission*100));
			rank = 10;
		}
		else
		{
			// Every other kind: 10 plus 2 per mission, rank 1.
			SkyWarCanvas.score += (10+(SkyWarCanvas.mission*2));
			rank = 1;
		}
		return rank;
	}
	
	
	///////
    //移动所有精灵，处理开火、移除和碰撞
    ///////
	
	public final void updateAll()
	{
		Sprite sprite;
        int targetX = 0,
			targetY = 0,
			bulletDx = 0,
			bulletDy = 0,
			inserted = 0;
		int bulletX = 0,
			bulletY = 0;

		// Index of the sprite being processed; each insert at or below it must bump it by one.
		int current = 0;
		// The count is read again on every pass, as sprites are removed and inserted during the
		// loop. current is moved past every insert at or before it so that no sprite is handled
		// twice in one pass.
		while (current < this.size())
		{
			try
			{
				sprite = (Sprite)this.elementAt(current);

				Class currentClass = sprite.getClass();
				
                // Bit 1 of the result marks the sprite as finished; Bullet.update returns 1 when
                // health is gone or it leaves the screen.
                int finished = sprite.update();

                // A fireRequest of 100 or more means fire this tick. fireRequest is reset to 0 only
                // after a kind has fired; kinds that do not fire skip the reset through break
                // fire.
                fire:
                if (sprite.fireRequest >= 100)
				{
					//瞄准玩家中心开火
					targetX = (SkyWarCanvas.player.x + SkyWarCanvas.player.width / 2);
					// Aim point is the player's center, shared by every aimed branch below.
					targetY = (SkyWarCanvas.player.y + SkyWarCanvas.player.height / 2);
					if ((sprite.type == 4) || (sprite.type == 3))
					{
						// Kinds 3 and 4 each fire three bullets per request.
						for (int i = 0; i < 3; i++)
						{
							bulletX = 0;
							bulletY = 0;
							bulletDx = 0;
							bulletDy = 0;
							if (sprite.type == 3)
							{
								bulletX = ((sprite.x + (sprite.width / 2))) - 2;
								bulletY = ((sprite.y + (sprite.height / 2)) + (i*10));
								bulletDx = 0;
								// Kind 3 drops a column of bullets 10 px apart; with variant 1
								// they fall at 14 per tick.
								bulletDy = (11 + (sprite.variant*3));
							}
							else if (sprite.type == 4)
							{
								// Kind 4 spreads bullets at a quarter, half and three quarters of
								// its width, with dx -2, 0 and 2.
								bulletX = sprite.x + (sprite.width/4) + ((sprite.width/4)*i);
								bulletY = sprite.y + (sprite.height);
								bulletDx = 2*(i-1);
								bulletDy = 4;
							}
							// Every enemy shot is Bullet kind 3 or 4, variant 1, on a 240x320
							// screen, health 1, depth 15.
							inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, bulletX, bulletY, bulletDx, bulletDy, 1, 15));
							if (inserted <= current)
							{
								current++;
							}
						}
					}
					else if ((sprite.type==1)||(sprite.type==2))
					{
						// Aim vector from the sprite's center to the player's center.
						final int aimX = (targetX - sprite.x) - (sprite.width / 2);
						final int aimY = (targetY - sprite.y) - (sprite.height / 2);
						int scale = 1;
						//放大方向向量直到长度不小于1000
						while (((aimX != 0) || (aimY != 0)) && ((((scale * aimX) * (scale * aimX)) + ((scale * aimY) * (scale * aimY))) < 1000000))
						{
							// Scale grows until the scaled vector's squared length reaches
							// 1,000,000; e.g. aim (0,100) stops at scale 10, giving vY = 1000/50/3
							// = 6. A zero vector skips the loop and fires with no speed.
							scale++;
						}
						final int vX = (scale * aimX) / 50 / 3;
						final int vY = (scale * aimY) / 50 / 3;
						inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, sprite.x + (sprite.width/2) - 3, sprite.y + sprite.height, vX, vY, 1, 15));
						if (inserted <= current)
						{
							current++;
						}
					}
					else if ((sprite.type==5))
					{
						// For kind 5, part 2 is the center part; it fires only at fireRequest 110 and
						// only while it has health.
						int parts = sprite.hitBoxes.length;
						if (sprite.fireRequest == 100)
						{
							//除中心部件外，每个存活部件各发一发
							for (int j = 0; j < parts; j++)
							{
								// Part 2 is skipped here; parts 0 and 3 drift left (dx -1), other
								// parts right, all falling at 5.
								if ((j != 2) && (sprite.hitBoxes[j][4] > 0))
								{
									inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, (sprite.hitBoxes[j][0] + 5) - 3, sprite.hitBoxes[j][1] + 5, ((j == 0) || (j == 3)) ? -1 : 1, 5, 1, 15));
									if (inserted <= current)
									{
										current++;
									}
								}
							}
						}
						if ((sprite.fireRequest == 110) && (sprite.hitBoxes[2][4] > 0))
						{
							//中心部件瞄准玩家连发三发
							for (int j = 0; j < 3; j++)
							{
									// Aims from the center part's box origin offset by 4, and the
									// three shots share one velocity.
									final int aimX = (targetX - sprite.hitBoxes[2][0]) - 4;
									final int aimY = (targetY - sprite.hitBoxes[2][1]) - 4;
									int scale = 1;
									while (((aimX != 0) || (aimY != 0)) && ((((scale * aimX) * (scale * aimX)) + ((scale * aimY) * (scale * aimY))) < 1000000))
									{
										scale++;
									}
									final int vX = (scale * aimX) / 50 /3;
									final int vY = (scale * aimY) / 50 /3;
									// Shots start spaced by one step of the velocity in x and 10
									// px in y, so they fly as a short line.
									bulletX = (sprite.hitBoxes[2][0] + 5) - 3 + (j*vX);
									bulletY = (sprite.hitBoxes[2][1] + 5) + (j*10);
									inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, bulletX, bulletY, vX, vY, 1, 15));
									if (inserted <= current)
									{
										current++;
									}
							}
						}
					}
					else if ((sprite.type==7)||(sprite.type==8))
					{
						int parts = sprite.hitBoxes.length;
						int playerX = targetX;
						int playerY = targetY;

						for (int j = 0; j < parts; j++)//每个部件只发一发
						{
							int vX = 0,
									vY = 0;
							// Only parts with health left fire.
							if (sprite.hitBoxes[j][4] > 0)
							{
								//alive
								if ((j < 10) && (sprite.fireRequest == 100) ||//一队
										((j >= 10) && (j < 18)) && (sprite.fireRequest == 110) ||//两队
										(j >= 18) && (sprite.fireRequest == 120))//三队
								{
									final int aimX = (playerX - sprite.hitBoxes[j][0]) - (sprite.hitBoxes[j][2] / 2);
									final int aimY = (playerY - sprite.hitBoxes[j][1]) - (sprite.hitBoxes[j][3] / 2);
								
									int scale = 1;
									while (((aimX != 0) || (aimY != 0)) && ((((scale * aimX) * (scale * aimX)) + ((scale * aimY) * (scale * aimY))) < 1000000))
									{
										scale++;
									}
									// Divider 4, 2 or 1 makes later groups faster: a scaled length
									// near 1000 gives about 5, 10 or 20 per tick.
									int speedDivider = 4;
									if (j >= 18)
									{
										speedDivider = 1;
									}
									else if (j >= 10)
									{
										speedDivider = 2;
									}
									vX = (scale * aimX) / 50 / speedDivider;
									vY = (scale * aimY) / 50 /speedDivider;
									bulletX = sprite.hitBoxes[j][0]+(sprite.hitBoxes[j][2] / 2) -4;//从部件中心发射
									bulletY = sprite.hitBoxes[j][1]+(sprite.hitBoxes[j][3] / 2) -4;
									// Parts 18 onward fire large bullets (kind 4); the rest fire
									// kind 3.
									inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)(j<18 ? 3 : 4), (byte)1, 240, 320, bulletX, bulletY, vX, vY, 1, 15));
									if (inserted <= current)
									{
										current++;
									}
								}
							}
						}//end loop all parts
					}
					else if (sprite.type==10)
					{
						// Five bullets from the centers of five equal slices of the bottom edge,
						// vX -1, -1, 0, 1, 1, all falling at 5.
						if (sprite.fireRequest == 110)//向下散射
						{
							for (int j = 0; j < 5; j++)//五方向
							{
								int vX=0,vY=5;
								if (j<2)
								{
									vX = -1;
								}
								else if (j > 2)
								{
									vX = 1;
								}
								bulletX = sprite.x + (sprite.width/10) + ((sprite.width/5)*j) - 2;
								bulletY = sprite.y + sprite.height;
								inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, bulletX, bulletY, vX, vY, 1, 15));
								if (inserted <= current)
								{
									current++;
								}
							}
						}
						else if (sprite.fireRequest == 120)
						{
							// At fireRequest 120 kind 10 launches a kind 11 enemy below its center in
							// addition to the aimed burst.
							inserted = SkyWarCanvas.sprites.insertSorted(new Enemy((byte) 11, (byte) 1, 10, 240, 320, (sprite.x + (sprite.width / 2)) - 7, sprite.y + (sprite.height), 0, 1, 1, 0, (byte) 1, false, 10));
							if (inserted <= current)
							{
								current++;
							}
						}
						// Runs for any firing request of kind 10, after the scatter or launch
						// above.
						for (int j = 0; j < 3; j++)//normal 3
						{
							final int aimX = (targetX - sprite.x) - (sprite.width / 2);
							final int aimY = (targetY - sprite.y) - (sprite.height / 2);
							int scale = 1;
							while (((aimX != 0) || (aimY != 0)) && ((((scale * aimX) * (scale * aimX)) + ((scale * aimY) * (scale * aimY))) < 1000000))
							{
								scale++;
							}
							// Dividing by 2 instead of 3 makes these shots faster than the other
							// aimed ones.
							final int vX = (scale * aimX) / 50 /2;
							final int vY = (scale * aimY) / 50 /2;
							bulletX = (sprite.x + (sprite.width / 2)) - 3;
							bulletY = sprite.y + sprite.height + (j*10);
							inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, bulletX, bulletY, vX, vY, 1, 15));
							if (inserted <= current)
							{
								current++;
							}
						}
					}
					else if (sprite.type==9)
					{
						final int aimX = (targetX - sprite.x) - (sprite.width / 2);
						final int aimY = (targetY - sprite.y) - (sprite.height / 2);
						int scale = 1;
						while (((aimX != 0) || (aimY != 0)) && ((((scale * aimX) * (scale * aimX)) + ((scale * aimY) * (scale * aimY))) < 1000000))
						{
							scale++;
						}
						final int vX = (scale * aimX) / 50/3;
						final int vY = (scale * aimY) / 50/3;
						// Single aimed shot from the sprite's center.
						inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, (sprite.x + (sprite.width / 2) - 3), (sprite.y + (sprite.height/2) - 3), vX, vY, 1, 15));
						if (inserted <= current)
						{
							current++;
						}
					}
					else if (sprite.type==11)
					{
						// Eight directions starting straight up and turning clockwise on screen, 3
						// per axis on each.
						for (int e = 0; e < 8; e++)//eightDirections
						{
							bulletDx = 0;
							bulletDy = -3;
							if (e == 1)
							{
								bulletDx = 3;
								bulletDy = -3;
							}
							else if (e == 2)
							{
								bulletDx = 3;
								bulletDy = 0;
							}
							else if (e == 3)
							{
								bulletDx = 3;
								bulletDy = 3;
							}
							else if (e == 4)
							{
								bulletDx = 0;
								bulletDy = 3;
							}
							else if (e == 5)
							{
								bulletDx = -3;
								bulletDy = 3;
							}
							else if (e == 6)
							{
								bulletDx = -3;
								bulletDy = 0;
							}
							else if (e == 7)
							{
								bulletDx = -3;
								bulletDy = -3;
							}
							inserted = SkyWarCanvas.sprites.insertSorted(new Bullet((byte)3, (byte)1, 240, 320, (sprite.x + (sprite.width / 2) - 3), (sprite.y + (sprite.height/2) - 3), bulletDx, bulletDy, 1, 15));
							if (inserted <= current)
							{
								current++;
							}
						}
					}
					else
					{
						//其他类型不开火，保留fireRequest
						break fire;
					}
					// Reset only after a kind fired; kinds that fire nothing keep their request.
					sprite.fireRequest=0;
				}
				//移除已结束的精灵，以及bomb未结束时位于其下方的敌方子弹
				if (((finished & 1) == 1) ||
						((currentClass == this.bulletClass) && (sprite.type > 2) && !SkyWarCanvas.bomb.hidden && (SkyWarCanvas.bomb.y < sprite.y)))
				{
					// No current++ here, as the next sprite slides into this index.
					this.removeElementAt(current);
					continue;
				}
				
				int[] hit;
				// The player is tested only while frameTimer is 0 or less and energy is left;
				// shells and visible bombs only with variant 1; both only while tick stays under
				// 10000. findTarget runs only when that holds.
				if (((currentClass == this.playerClass) && (SkyWarCanvas.player.frameTimer <= 0) && (SkyWarCanvas.energy > 0) && (SkyWarCanvas.tick < 10000)
						|| (currentClass == this.bulletClass) && ((sprite.type==1)||((sprite.type==2)&&!sprite.hidden)) && (sprite.variant == 1) && (SkyWarCanvas.tick < 10000))
						&& (hit = findTarget(sprite))[1] >= 0)
				{
					// resolveHit may remove or insert sprites and returns the corrected index of
					// this sprite.
					current = resolveHit(current, hit);
				}
				current++;
			} catch(Exception e)
			{
				// A failing sprite is skipped rather than retried, so one error cannot stall the
				// loop.
				current++;
			}
		}//end main loop
	}//end method
	
	
	/**
	 * 查找与当前精灵碰撞的第一个目标
	 * @param current 当前精灵
	 * @return [0]目标索引,[1]被击中部件索引(未找到时为-1)
	 */
	private int[] findTarget(Sprite current)
	{
		// Linear scan that stops at the first sprite overlapping current.
		Class currentClass = current.getClass();
		Sprite candidate = null;
		int[] hit = new int[2];
		// Part index -1 means no hit; updateAll tests it before using the target index.
		hit[1] = -1;
		int size = this.size();
		for (int i = 0; i < size; i++)
		{
			try
			{
				candidate = (Sprite)this.elementAt(i);
				Class candidateClass = candidate.getClass();

				// Skipped: the sprite itself, dead sprites, explosions, hidden enemies or ones
				// with flipDir set, enemies with type 7 or 8 for the player, items with frame 2 or
				// more for bullets, bullets for shells and bombs, the player for any bullet, and
				// the player's own shells and bombs for the player.
				if	(
						(candidate == current) ||//not myself
						(candidate.health <= 0) ||//alive
						((currentClass == this.bulletClass) && (candidateClass == this.itemClass) && (candidate.frame >= 2)) ||
						(candidateClass == this.explosionClass) ||//explosions are never hit
						((candidateClass == this.enemyClass) && (candidate.health < 0)) ||
						((candidateClass == this.enemyClass) && (candidate.flipDir != 0)) ||
						((currentClass == this.bulletClass) && (current.type == 1) && (candidateClass == this.bulletClass)) ||
						((currentClass == this.bulletClass) && (current.type == 2) && (candidateClass == this.bulletClass)) ||
						((currentClass == this.bulletClass) && (candidateClass == this.playerClass)) ||
						((candidateClass == this.enemyClass) && (candidate.hidden)) ||
						((currentClass == this.playerClass) && (candidateClass == this.enemyClass) && ((candidate.type == 7) || (candidate.type == 8))) ||
						((currentClass == this.playerClass) && (candidateClass == this.bulletClass) && (((candidate.type == 1) && (candidate.variant == 1))||((candidate.type == 2) && (candidate.variant == 1))))//player's own bullets
					)
				{
					continue;
				}
                // hitPart returns the struck part's index, negative when the rectangles miss.
                hit[1] = current.hitPart(candidate);
                if (hit[1] < 0)
				{
					continue;
				}
				// First match wins, so depth order decides which overlap is taken.
				hit[0] = i;
				break;
			}
			catch (Exception e)
			{}
		}
		return hit;
	}	
}
