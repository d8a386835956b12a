/*
 * Tests play: one full game through the menu, then the sprite rules driven by hand. The rule steps
 * call newGame, which holds the game's timer and resets the static state on SkyWarCanvas, so
 * sprites move only when a step calls updateAll or update. The hold is never released, and that
 * state is shared across the one emulator JVM, so NAME_ASCENDING with the a_ prefix runs the full
 * game before any held step.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The play job and the rules it rests on, run through MainMidlet under MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @Test
    public void a_playShootGameOver() throws Throwable
    {
        Emulator.run(Steps.class, "playShootGameOver");
    }

    @Test
    public void divingAndPassingEnemiesTurnBack() throws Throwable
    {
        Emulator.run(Steps.class, "enemiesTurnBack");
    }

    @Test
    public void hitPartTakesFirstLivePartInOwnBox() throws Throwable
    {
        Emulator.run(Steps.class, "hitPart");
    }

    @Test
    public void hitPlaneAndWreckBlink() throws Throwable
    {
        Emulator.run(Steps.class, "blink");
    }

    @Test
    public void spritesStayInDepthOrder() throws Throwable
    {
        Emulator.run(Steps.class, "depthOrder");
    }

    @Test
    public void hitRules() throws Throwable
    {
        Emulator.run(Steps.class, "hitRules");
    }

    @Test
    public void awardScoreByKindAndMission() throws Throwable
    {
        Emulator.run(Steps.class, "awardScore");
    }

    @Test
    public void itemFlipsThenSettlesOnEnergy() throws Throwable
    {
        Emulator.run(Steps.class, "itemFlip");
    }

    @Test
    public void lastBossEndsMission() throws Throwable
    {
        Emulator.run(Steps.class, "bossCount");
    }

    public static class Steps
    {
        public static void playShootGameOver() throws Exception
        {
            final SkyWarCanvas canvas = Emulator.openMenu(0, 60);
            // Two presses of 56 stop at the last fighter choice, 2; 50 steps back one before fire
            // starts the game on screen 90.
            Emulator.press(56);
            Emulator.press(56);
            assertEquals("the choice stops at the last fighter", 2, canvas.overlayState);
            Emulator.press(50);
            Emulator.press(Emulator.fire());
            Emulator.waitScreen(90);
            assertEquals("fighter 2 sets the top speed", 12, HeroSprite.maxSpeed);
            SkyWarCanvas.tick = 61;
            // The enemy has 1 hit point and no speed, and sits at the player's x and y 150; only
            // the running game's own ticks can destroy it, so the wait covers that.
            final Enemy enemy = new Enemy((byte) 1, (byte) 10, 1, 240, 320, SkyWarCanvas.player.x, 150, 0, 0, 3, 0, (byte) 10, false, 10);
            SkyWarCanvas.sprites.insertSorted(enemy);
            Emulator.waitUntil("a shell destroys the enemy and the score rises", new Emulator.Check()
            {
                public boolean ok()
                {
                    return SkyWarCanvas.score > 0 && !SkyWarCanvas.sprites.contains(enemy);
                }
            });
            final int score = SkyWarCanvas.score;
            // Energy below zero ends the game; screen 50 follows, with the score stored as the
            // last one.
            SkyWarCanvas.energy = -3;
            Emulator.waitScreen(50);
            assertTrue(SkyWarCanvas.gameOver);
            assertEquals("the score is saved as the last one", score, canvas.profile.scores[1]);
        }

        /**
         * A bare Sprite with its own box and hit parts set directly; update does nothing, as only
         * hitPart is used.
         */
        private static Sprite box(int x, int y, int w, int h, int[][] parts)
        {
            Sprite s = new Sprite()
            {
                public int update()
                {
                    return 0;
                }
            };
            s.x = x;
            s.y = y;
            s.width = w;
            s.height = h;
            s.hitBoxes = parts;
            return s;
        }

        public static void hitPart()
        {
            Sprite target = box(0, 0, 100, 100, new int[][] {{10, 10, 10, 10, 0}, {10, 10, 10, 10, 3}, {50, 50, 10, 10, 3}});
            // Parts 0 and 1 share the box 10..20, but part 0 has 0 hit points, so the box at 15,15
            // hits part 1.
            assertEquals("a part with no hit points is never hit", 1, box(15, 15, 2, 2, null).hitPart(target));
            assertEquals(2, box(55, 55, 2, 2, null).hitPart(target));
            // The box from 20 touches parts 0 and 1 only at 20: 10 + 10 = 20 is not above 20, and
            // part 2 starts at 50.
            assertEquals("touching edges do not overlap", -1, box(20, 20, 5, 5, null).hitPart(target));
            Sprite wide = box(0, 52, 240, 1, new int[][] {{0, 0, 1, 1, 1}});
            // wide covers x 0..240 and y 52..53: that misses parts 0 and 1 (y 10..20) and overlaps
            // part 2 (y 50..60), while wide's own part row plays no role.
            assertEquals("the sprite's own box counts, not its parts", 2, wide.hitPart(target));
        }

        /** A fresh game state of mission 1 with fighter 1's images loaded, the game's timer held. */
        private static SpriteManager newGame() throws Exception
        {
            // The timer is held first, so no game tick runs between these resets and the steps'
            // own updates.
            Emulator.holdTicks();
            SkyWarCanvas.mission = 1;
            SkyWarCanvas.bossesLeft = 1;
            SkyWarCanvas.difficulty = 1;
            SkyWarCanvas.stage = 1;
            SkyWarCanvas.tick = 100;
            SkyWarCanvas.energy = 100;
            SkyWarCanvas.score = 0;
            SkyWarCanvas.speedBoost = 0;
            // A fixed seed gives the same random choices on every run.
            SkyWarCanvas.random = new Random(1);
            HeroSprite.loadFrames((byte) 1);
            ItemSprite.loadImages();
            ExplosionSprite.loadImages();
            Bullet.loadImages();
            Enemy.loadImages();
            SkyWarCanvas.player = new HeroSprite(106, 276, 240, 320, 3);
            // The bomb stays in the list but hidden until a step shows it.
            SkyWarCanvas.bomb = new Bullet((byte) 2, (byte) 1, 240, 320, 0, 286, 0, 0, 2, 11);
            SkyWarCanvas.bomb.hidden = true;
            SkyWarCanvas.sprites = new SpriteManager();
            SkyWarCanvas.sprites.insertSorted(SkyWarCanvas.player);
            SkyWarCanvas.sprites.insertSorted(SkyWarCanvas.bomb);
            return SkyWarCanvas.sprites;
        }

        public static void depthOrder() throws Exception
        {
            SpriteManager sprites = newGame();
            Bullet shell = new Bullet((byte) 1, (byte) 1, 240, 320, 0, 0, 0, 0, 1, 11);
            // insertSorted returns the index it used; a sprite goes after those of equal depth, so
            // the item inserted next lands at 0 and the shell ends at index 2.
            assertEquals("equal depth goes after the ones there", 1, sprites.insertSorted(shell));
            assertEquals(0, sprites.insertSorted(new ItemSprite(240, 320, 0, 0, 0, 0, 3)));
            sprites.insertSorted(new Bullet((byte) 3, (byte) 1, 240, 320, 0, 0, 0, 0, 1, 15));
            sprites.insertSorted(new ExplosionSprite((byte) 1, 0, 240, 320, 0, 0, 3));
            for (int i = 1; i < sprites.size(); i++)
            {
                assertTrue(((Sprite) sprites.elementAt(i - 1)).depth <= ((Sprite) sprites.elementAt(i)).depth);
            }
            assertEquals(shell, sprites.elementAt(2));
        }

        private static Enemy enemy(int type, int health, int x, int y)
        {
            return new Enemy((byte) type, (byte) 10, health, 240, 320, x, y, 0, 0, 3, 0, (byte) 10, false, 10);
        }

        public static void hitRules() throws Exception
        {
            SpriteManager sprites = newGame();
            Enemy target = enemy(1, 2, 100, 100);
            sprites.insertSorted(target);
            // The target has 2 hit points; in one updateAll the shell moves from y 140 by -22 to
            // 118 and hits the enemy at y 100.
            Bullet shell = new Bullet((byte) 1, (byte) 1, 240, 320, 110, 140, 0, -22, 1, 11);
            sprites.insertSorted(shell);
            sprites.updateAll();
            assertEquals("a shell takes one hit point", 1, target.health);
            assertFalse("and is gone", sprites.contains(shell));
            assertEquals(0, SkyWarCanvas.score);
            // A second shell takes the last point; the kill scores 12 in mission 1 and adds an
            // explosion at the end of the list, at 105,105 for the wreck at 100,100.
            sprites.insertSorted(new Bullet((byte) 1, (byte) 1, 240, 320, 110, 140, 0, -22, 1, 11));
            sprites.updateAll();
            assertEquals("the kill scores", 12, SkyWarCanvas.score);
            Sprite blast = (Sprite) sprites.lastElement();
            assertTrue(blast instanceof ExplosionSprite);
            assertEquals("the explosion is centred on the wreck", 105, blast.x);
            assertEquals(105, blast.y);
            sprites.updateAll();
            assertFalse(sprites.contains(target));

            Bullet enemyShot = new Bullet((byte) 3, (byte) 1, 240, 320, 50, 200, 0, 0, 1, 15);
            Bullet farShot = new Bullet((byte) 3, (byte) 1, 240, 320, 50, 20, 0, 0, 1, 15);
            sprites.insertSorted(enemyShot);
            sprites.insertSorted(farShot);
            // Over two ticks the shown bomb goes from y 210 to 194 and then 178, past the enemy
            // shot at y 200, while the shot at y 20 is never reached.
            SkyWarCanvas.bomb.y = 210;
            SkyWarCanvas.bomb.dy = -16;
            SkyWarCanvas.bomb.hidden = false;
            sprites.updateAll();
            sprites.updateAll();
            assertFalse("the bomb clears an enemy bullet it meets", sprites.contains(enemyShot));
            assertTrue(sprites.contains(farShot));
            SkyWarCanvas.bomb.hidden = true;

            HeroSprite player = SkyWarCanvas.player;
            // An item laid on the player is picked up in one tick: speedBoost becomes 300, energy
            // goes from 100 to 120, and the item's health drops to 0.
            ItemSprite item = new ItemSprite(240, 320, player.x, player.y, 0, 0, 3);
            sprites.insertSorted(item);
            sprites.updateAll();
            assertEquals("a speed item", 300, SkyWarCanvas.speedBoost);
            assertEquals(120, SkyWarCanvas.energy);
            assertEquals(0, item.health);

            // A kind 3 enemy with 8 hit points rammed into the player: energy goes from 120 to
            // 108, the rammer is left with 3, and frameTimer 10 starts the blink.
            Enemy rammer = enemy(3, 8, player.x, player.y);
            sprites.insertSorted(rammer);
            sprites.updateAll();
            assertEquals("a ram costs 8 + 4 x fighter", 108, SkyWarCanvas.energy);
            assertEquals(3, rammer.health);
            assertEquals("the plane blinks", 10, player.frameTimer);
        }

        public static void blink() throws Exception
        {
            newGame();
            Graphics g = Image.createImage(240, 320).getGraphics();
            HeroSprite player = SkyWarCanvas.player;
            // frameTimer 10, as a hit sets it, gives frame 3 after one update, and a wreck with 0
            // hit points blinks to frame -1; painting each checks that these frames draw without
            // throwing.
            player.frameTimer = 10;
            player.update();
            assertEquals("the hit flash", 3, player.frame);
            player.paint(g);
            Enemy wreck = enemy(3, 0, 60, 60);
            wreck.update();
            assertEquals("a wreck blinks", -1, wreck.frame);
            wreck.paint(g);
        }

        public static void enemiesTurnBack() throws Exception
        {
            SpriteManager sprites = newGame();
            // The diver starts at y 200 moving down 9 per tick; ticks run until it turns or is
            // removed, and it must have turned up, on frame 2.
            Enemy diver = new Enemy((byte) 1, (byte) 1, 1, 240, 320, 10, 200, 0, 9, 3, 0, (byte) 10, false, 10);
            sprites.insertSorted(diver);
            while (sprites.contains(diver) && diver.dy > 0)
            {
                sprites.updateAll();
            }
            assertTrue("a dive turns back up past two thirds of the screen", diver.dy < 0);
            assertEquals(2, diver.frame);
            // The pass starts at x 150 moving right 12 per tick and must turn back before it
            // leaves, also on frame 2.
            Enemy pass = new Enemy((byte) 2, (byte) 6, 1, 240, 320, 150, 100, 12, 0, 6, 0, (byte) 0, true, 10);
            sprites.insertSorted(pass);
            while (sprites.contains(pass) && pass.dx > 0)
            {
                sprites.updateAll();
            }
            assertTrue("a pass turns back near the right edge", pass.dx < 0);
            assertEquals(2, pass.frame);
        }

        public static void awardScore() throws Exception
        {
            // awardScore is private and static, so reflection calls it; each row is {kind, second
            // argument, points added at mission 3, rank returned}.
            java.lang.reflect.Method award = SpriteManager.class.getDeclaredMethod("awardScore", int.class, int.class);
            award.setAccessible(true);
            SkyWarCanvas.mission = 3;
            int[][] cases = {{3, 1, 80, 4}, {9, 1, 160, 4}, {10, 1, 800, 10}, {1, 1, 16, 1}};
            for (int i = 0; i < cases.length; i++)
            {
                SkyWarCanvas.score = 0;
                assertEquals("rank of kind " + cases[i][0], cases[i][3], award.invoke(null, cases[i][0], cases[i][1]));
                assertEquals("points of kind " + cases[i][0], cases[i][2], SkyWarCanvas.score);
            }
        }

        public static void itemFlip() throws Exception
        {
            SpriteManager sprites = newGame();
            ItemSprite item = new ItemSprite(240, 320, 100, 100, 0, 0, 3);
            sprites.insertSorted(item);
            // Each loop round fires one shell into the item and ticks once; the frame changes only
            // on rounds that are multiples of 6, four changes in all, and the last one, to frame
            // 2, ends the loop.
            int flips = 0;
            for (int shots = 0; item.frame < 2 && shots < 100; shots++)
            {
                int before = item.frame;
                sprites.insertSorted(new Bullet((byte) 1, (byte) 1, 240, 320, item.x + 10, item.y + 10, 0, 0, 1, 11));
                sprites.updateAll();
                if (item.frame != before)
                {
                    flips++;
                    assertEquals("on the move after every 6th hit", 0, shots % 6);
                }
            }
            assertEquals(2, item.frame);
            assertEquals(4, flips);
            sprites.insertSorted(new Bullet((byte) 1, (byte) 1, 240, 320, item.x + 10, item.y + 10, 0, 0, 1, 11));
            // A shell at the settled item only lets its y grow by 1 in the tick, with no
            // knock-back.
            int y = item.y;
            sprites.updateAll();
            assertEquals("a settled item is not knocked back", y + 1, item.y);
        }

        public static void bossCount() throws Exception
        {
            newGame();
            SkyWarCanvas.bossesLeft = 2;
            SkyWarCanvas.energy = 40;
            // Kinds 5 and 8 count as bosses and kind 3 does not; each loop runs a wreck until
            // update returns 1 for its removal.
            Enemy boss = enemy(5, 0, 60, 60);
            Enemy other = enemy(3, 0, 60, 60);
            while (other.update() == 0)
            {
            }
            while (boss.update() == 0)
            {
            }
            // With 2 bosses left, the kind 3 wreck changes nothing and the kind 5 wreck counts one
            // down, leaving tick at 100.
            assertEquals(1, SkyWarCanvas.bossesLeft);
            assertEquals("one boss left: the mission goes on", 100, SkyWarCanvas.tick);
            boss = enemy(8, 0, 60, 60);
            // Removing the last boss sets tick to 10000 and adds the 40 energy left to the score.
            while (boss.update() == 0)
            {
            }
            assertEquals("the last boss ends the mission", 10000, SkyWarCanvas.tick);
            assertEquals("and the energy left is added", 40, SkyWarCanvas.score);
        }
    }
}
