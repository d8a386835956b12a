/*
 * Builds an enemy whose art, collision parts, movement and firing are all chosen by its numeric
 * type and variant. loadImages fills the shared static frame tables for the current mission before
 * any enemy is constructed. The constructor then picks a frame row, and initShapes builds hitBoxes
 * rows of {left, top, width, height, hp} in screen coordinates. Each tick the caller runs update,
 * which either plays the destruction blink or calls updateMove (and, for types 1 and 2,
 * updateAttack) to steer dx, dy and frame and set fireRequest, then shifts the sprite and every
 * box by the same amount. paint draws the body and then per-part overlays; shared game state such
 * as tick, difficulty, player, mission, bossesLeft and score is read and written through
 * SkyWarCanvas statics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Works directly on inherited Sprite fields such as x, y, dx, dy, width, height, frame, images,
 * hitBoxes, health, fireRequest, flipDir and hidden.
 */
public final class Enemy extends Sprite {

    /**
     * Shared by every enemy and refilled by loadImages. Any row a mission does not reassign keeps
     * the frames stored by an earlier call.
     */
    public static Image[][] enemyFrames;

    /**
     * Two propeller frames that paint alternates on tick parity for types 4 and 5.
     */
    public static Image[] fanFrames;

    /**
     * Four 10x10 frames. Indices 0 and 1 alternate while a part is alive, and 2 and 3 alternate
     * once its hp reaches 0.
     */
    public static Image[] shotFrames;

    /**
     * Body frames for type 11, whose frame toggles between 0 and 1. For types 7 and 8 it also
     * holds overlays: indices 0 to 7 come from regionOf, and 8 and 9 are drawn for destroyed
     * parts.
     */
    public static Image[] bombFrames;

    /**
     * A small per-type state. Type 3 counts wall bounces, type 4 counts turns, variant 3 and type
     * 9 hold the ±1 step added to dx, type 11 counts pause ticks, and types 5, 8 and 10 use it as
     * a phase number.
     */
    public byte moveState;

    /**
     * The spawn x, which type 4 returns to before climbing away.
     */
    public int anchorX;

    /**
     * Holds the last visible frame so the destruction blink can restore it after showing frame -1.
     */
    public int lastFrame;
    
    /**
     * Counts ticks of the hit shake; paint skips the body whenever the value is a nonzero multiple
     * of 4. For type 10 it runs from 0 to 50 and back, and it also sets that type's clip height.
     */
    public byte flashTimer;


    public Enemy() {
    }

    /**
     * Reads the static tables, so loadImages must already have run for the current mission. The
     * given health becomes the hp of the default single hit box.
     */
    public Enemy(byte type, byte variant, int health, int maxX, int maxY, int x, int y, int dx, int dy, int turnDelay, int frame, byte moveState, boolean dropsItem, int depth) {
        super(frame, 1, 5, turnDelay, x, y, dx, dy, depth, maxX, maxY, 3);
        this.dropsItem = dropsItem;
        this.moveState = moveState;
        this.variant = variant;
        this.health = health;
        this.turnDelay = turnDelay;
        // type must be set before the row lookup and initShapes, since both branch on it.
        this.type = type;
        // The enemyFrames row: types 1 to 5 map to rows 0 to 4, and types 7 to 10 are remapped
        // below.
        int row = type - 1;
        if (this.type == 7) {
            row = 3;
        } else if (this.type == 9) {
            row = 2;
        } else if (this.type == 8) {
            row = 4;
        } else if (this.type == 10) {
            row = 3;
        } 
        // Type 11 uses bombFrames and never indexes its row of 10, which would lie outside the
        // five-row table.
        setFrames(this.type == 11 ? bombFrames : enemyFrames[row]);
        // For type 4, anchorX decides which half of the screen the sweep uses and where the
        // climb-out starts.
        this.anchorX = x;
        
        // Type 10 uses anchorX as a two-state phase flag in update (0 fading out, 1 fading back),
        // so it must start at 0 whatever x was passed in.
        if (this.type == 10) {
            this.anchorX = 0;
        }
        // initShapes runs last because every box is offset from x and y, and some are sized from
        // width and height.
        initShapes();
        // flipDir 0 means no hit shake is in progress when the first update runs.
        flipDir = 0;
        flashTimer = 0;
    }

    /**
     * Each row is {left, top, width, height, hp} in absolute screen coordinates, so update must
     * move every row whenever x or y changes. Types 7 and 8 also multiply height by the number of
     * stacked segments, so paint's spacing and the off-screen tests cover the whole column. For
     * example, a type 7 variant 2 enemy ends with four times its frame height and boxes 40 pixels
     * apart.
     */
    private void initShapes() {
        // Five parts of 15 hp each. paint draws a shotFrames turret over every row.
        if (this.type == 5) {
            hitBoxes = new int[][]{
                {x + 21, y + 21, 10, 10, 15},
                {x + 79, y + 21, 10, 10, 15},
                {x + 50, y + 21, 10, 10, 15},
                {x + 39, y + 51, 10, 10, 15},
                {x + 60, y + 51, 10, 10, 15}
            };
            return;
        } else if (this.type == 4 && this.variant == 1) {
            // A tall narrow box and a wide short box overlap to cover the body. They have separate
            // hp of 8 and 7.
            hitBoxes = new int[][]{
                {x + 20, y + 2, 24, height - 4, 8},
                {x + 2, y + 14, width - 4, 18, 7}
            };
            return;
        } else if (this.type == 6) {
            hitBoxes = new int[][]{
                {x + 14, y + 2, 24, height - 4, 8},
                {x + 2, y + 7, width - 4, 14, 7}
            };
            return;
        } else if (this.type == 7) {
            if (this.variant == 1) {
                hitBoxes = new int[][]{
                    {x + 5, y + 28, 16, 16, 5}
                };
                // Doubled so that paint's second segment at height / 2 falls inside the drawn
                // span.
                height *= 2;
                return;
            } else if (variant == 2) {
                hitBoxes = new int[][]{
                    {x + 5, y + 24, 16, 16, 5},
                    {x + 5, y + 64, 16, 16, 5},
                    {x + 5, y + 104, 16, 16, 5}
                };
                height *= 4;
                return;
            } else if (variant == 3 || variant == 4) {
                hitBoxes = new int[][]{
                    {x + 5, y + 20, 16, 16, 5},
                    {x + 5, y + 60, 16, 16, 5},
                    {x + 5, y + 100, 16, 16, 5},
                    {x + 5, y + 140, 16, 16, 5},
                    {x + 5, y + 180, 16, 16, 5}
                };
                height *= 6;
                return;
            }
        } else {
            // The 21 rows must stay in this order. paint treats indices 0 to 9 as shotFrames
            // parts, 10 to 17 as bombFrames parts and 18 to 20 as enemyFrames[2] parts.
            if (this.type == 8) {
                hitBoxes = new int[][]{
                    {x + 32, y + 9, 10, 10, 6},
                    {x + 32, y + 249, 10, 10, 6},
                    {x + 22, y + 29, 10, 10, 6},
                    {x + 22, y + 232, 10, 10, 6},
                    {x + 42, y + 29, 10, 10, 6},
                    {x + 42, y + 232, 10, 10, 6},
                    {x + 2, y + 114, 10, 10, 6},
                    {x + 2, y + 146, 10, 10, 6},
                    {x + 62, y + 114, 10, 10, 6},
                    {x + 62, y + 146, 10, 10, 6},
                    {x - 1, y + 82, 16, 16, 8},
                    {x - 1, y + 170, 16, 16, 8},
                    {x + 59, y + 82, 16, 16, 8},
                    {x + 59, y + 170, 16, 16, 8},
                    {x + 21, y + 90, 16, 16, 8},
                    {x + 21, y + 164, 16, 16, 8},
                    {x + 37, y + 90, 16, 16, 8},
                    {x + 37, y + 164, 16, 16, 8},
                    {x + 23, y + 54, 28, 28, 20},
                    {x + 23, y + 120, 28, 28, 20},
                    {x + 23, y + 186, 28, 28, 20}
                };
                // Doubled because paint stacks images[1] 135 pixels below the first frame.
                height *= 2;
                return;
            } else if (this.type == 9) {
                hitBoxes = new int[][]{
                    {x, y + 9, 40, 14, 6},
                    {x + 9, y, 22, 38, 4}
                };
                return;
            } else if (this.type == 10) {
                // Splits the body at two thirds of its height. For example, a height of 76 gives
                // an upper box 50 tall and a lower box 25 tall starting 50 pixels down, with
                // integer division dropping one pixel.
                hitBoxes = new int[][]{
                    {x + 13, y, width - 26, height * 2 / 3, 0},
                    {x + 2, y + height * 2 / 3, width - 4, height / 3, 100}
                };
                return;
            } else if (this.type == 11) {
                // A single box covering the whole frame.
                hitBoxes = new int[][]{
                    {x, y, width, height, 10}};
                return;
            } else {
                // The default single box inset by 2 pixels on each side takes its hp from
                // health, so a part's life equals the enemy's own starting health.
                hitBoxes = new int[][]{
                    {x + 2, y + 2, width - 4, height - 4, health}
                };
                return;
            }
        }
    }

    /**
     * Loads one mission's worth of frames into the static arrays, so it must run again after
     * SkyWarCanvas.mission changes. Any exception is swallowed, so a failed load leaves null or partial
     * arrays, and constructors or paint fail later.
     */
    public static void loadImages() throws IOException {
        try {
            // Shot frames are rebuilt on every call, whatever the mission.
            shotFrames = new Image[4];
            byte[] img = SkyWarCanvas.readResource("/Shot1.d");
            shotFrames[0] = SkyWarCanvas.decodeImage(10, 10, 256, img, SkyWarCanvas.paletteData, 0, 0, 0);
            shotFrames[1] = SkyWarCanvas.decodeImage(10, 10, 256, img, SkyWarCanvas.paletteData, 0, 1, 0);
            shotFrames[2] = SkyWarCanvas.decodeImage(10, 10, 256, img, SkyWarCanvas.paletteData, 0, 0, 1);
            shotFrames[3] = SkyWarCanvas.decodeImage(10, 10, 256, img, SkyWarCanvas.paletteData, 0, 0, 2);
            
            if (SkyWarCanvas.mission == 1) {
                // Only mission 1 allocates the table. Its inner arrays start empty, and row 1 is
                // filled further down.
                enemyFrames = new Image[5][0];
                
                enemyFrames[0] = new Image[5];
                img = SkyWarCanvas.readResource("/Enemy1.d");
                enemyFrames[0][0] = SkyWarCanvas.decodeImage(32, 32, 256, img, SkyWarCanvas.paletteData, 0, 2, 0);
                enemyFrames[0][1] = SkyWarCanvas.decodeImage(32, 32, 256, img, SkyWarCanvas.paletteData, 0, 0, 2);
                enemyFrames[0][2] = SkyWarCanvas.decodeImage(32, 32, 256, img, SkyWarCanvas.paletteData, 0, 0, 3);
                enemyFrames[0][3] = SkyWarCanvas.decodeImage(32, 32, 256, img, SkyWarCanvas.paletteData, 0, 2, 4);
                enemyFrames[0][4] = SkyWarCanvas.decodeImage(32, 32, 256, img, SkyWarCanvas.paletteData, 0, 6, 4);
                enemyFrames[2] = SkyWarCanvas.loadFrames(1, 1, "Enemy3", 54, 38, 256, 0);
                enemyFrames[3] = SkyWarCanvas.loadFrames(1, 1, "Enemy4", 70, 52, 256, 0);
                enemyFrames[4] = SkyWarCanvas.loadFrames(1, 1, "Enemy5", 110, 66, 256, 0);
            } else if (SkyWarCanvas.mission == 2) {
                // Row 3 holds the five stacked segments that type 7 paint draws at indices 1 to 4.
                enemyFrames[3] = new Image[5];
                img = SkyWarCanvas.readResource("/Enemy7.d");
                enemyFrames[3][0] = SkyWarCanvas.decodeImage(32, 36, 256, img, SkyWarCanvas.paletteData, 0, 0, 0);
                enemyFrames[3][1] = SkyWarCanvas.decodeImage(32, 36, 256, img, SkyWarCanvas.paletteData, 0, 0, 1);
                enemyFrames[3][2] = SkyWarCanvas.decodeImage(32, 36, 256, img, SkyWarCanvas.paletteData, 0, 0, 2);
                enemyFrames[3][3] = SkyWarCanvas.decodeImage(32, 36, 256, img, SkyWarCanvas.paletteData, 0, 6, 1);
                enemyFrames[3][4] = SkyWarCanvas.decodeImage(32, 36, 256, img, SkyWarCanvas.paletteData, 0, 6, 0);
            } else if (SkyWarCanvas.mission == 3) {
                // In mission 3, row 2 holds shot overlays for the type 8 boss: indices 0 to 7 via
                // regionOf, and 8 and 9 for destroyed parts.
                enemyFrames[2] = SkyWarCanvas.loadFrames(2, 10, "Shot3", 28, 28, 256, 0);
                enemyFrames[4] = new Image[2];
                img = SkyWarCanvas.readResource("/Enemy8.d");
                // The boss body is two 135-pixel frames. paint draws images[1] at y + 135 beneath
                // the current frame.
                enemyFrames[4][0] = SkyWarCanvas.decodeImage(82, 135, 256, img, SkyWarCanvas.paletteData, 0, 0, 0);
                enemyFrames[4][1] = SkyWarCanvas.decodeImage(82, 135, 256, img, SkyWarCanvas.paletteData, 0, 6, 0);
            } else if (SkyWarCanvas.mission == 4) {
                enemyFrames[2] = SkyWarCanvas.loadFrames(1, 1, "Enemy9", 40, 38, 256, 0);
                enemyFrames[3] = SkyWarCanvas.loadFrames(1, 1, "Enemy4", 70, 52, 256, 0);
                enemyFrames[4] = SkyWarCanvas.loadFrames(1, 1, "Enemy5", 110, 66, 256, 0);
            } else if (SkyWarCanvas.mission == 5) {
                enemyFrames[2] = SkyWarCanvas.loadFrames(1, 1, "Enemy9", 40, 38, 256, 0);
                enemyFrames[3] = SkyWarCanvas.loadFrames(1, 1, "Enemy10", 68, 76, 256, 0);
                enemyFrames[4] = SkyWarCanvas.loadFrames(1, 1, "Enemy5", 110, 66, 256, 0);
            }
            // The Enemy2 sheet is read on every call, and row 1 is rebuilt from a different set of
            // cells for each mission.
            img = SkyWarCanvas.readResource("/Enemy2.d");
            if (SkyWarCanvas.mission == 1) {
                enemyFrames[1] = new Image[8];
                for (int i = 0; i < 8; i++) {
                    // Consecutive pairs share i / 2 and differ in parity. For example, i = 5
                    // passes 2 and 1.
                    enemyFrames[1][i] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, i / 2, i % 2 == 0 ? 0 : 1);
                }

            } else if (SkyWarCanvas.mission == 2) {
                enemyFrames[1] = new Image[6];
                enemyFrames[1][0] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 1, 0);
                enemyFrames[1][1] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 3, 2);
                enemyFrames[1][2] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 3, 3);
                enemyFrames[1][3] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 3, 0);
                enemyFrames[1][4] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 1, 2);
                enemyFrames[1][5] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 1, 3);
            } else if (SkyWarCanvas.mission == 3) {
                enemyFrames[1] = new Image[6];
                enemyFrames[1][0] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 1, 0);
                enemyFrames[1][1] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 5, 4);
                enemyFrames[1][2] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 1, 4);
                enemyFrames[1][3] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 3, 0);
                enemyFrames[1][4] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 3, 4);
                enemyFrames[1][5] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 7, 4);
            } else if (SkyWarCanvas.mission == 4) {
                enemyFrames[1] = new Image[5];
                enemyFrames[1][0] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 2, 0);
                enemyFrames[1][1] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 0, 2);
                enemyFrames[1][2] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 0, 3);
                enemyFrames[1][3] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 1, 0);
                enemyFrames[1][4] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 3, 0);
            } else if (SkyWarCanvas.mission == 5) {
                enemyFrames[1] = new Image[5];
                enemyFrames[1][0] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 2, 0);
                enemyFrames[1][1] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 0, 2);
                enemyFrames[1][2] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 0, 3);
                enemyFrames[1][3] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 2, 4);
                enemyFrames[1][4] = SkyWarCanvas.decodeImage(28, 28, 256, img, SkyWarCanvas.paletteData, 0, 6, 4);
            }

            if (SkyWarCanvas.mission == 1) {
                // fanFrames is loaded only in mission 1, and bombFrames only in missions 2 and 5.
                // Other missions leave them as they were.
                fanFrames = new Image[2];
                img = SkyWarCanvas.readResource("/Fan.d");
                fanFrames[0] = SkyWarCanvas.decodeImage(20, 5, 256, img, SkyWarCanvas.paletteData, 0, 0, 0);
                fanFrames[1] = SkyWarCanvas.decodeImage(20, 5, 256, img, SkyWarCanvas.paletteData, 0, 4, 0);
            } else if (SkyWarCanvas.mission == 2) {
                bombFrames = SkyWarCanvas.loadFrames(2, 10, "Shot2", 16, 16, 256, 0);
            } else if (SkyWarCanvas.mission == 5) {
                bombFrames = SkyWarCanvas.loadFrames(1, 2, "EBomb", 14, 14, 256, 0);
            }
        } catch (Exception ex) {
            // The failure is only printed, and loading stops at the step that threw.
            System.out.println("Image Error");
        }
    }

    /**
     * Returns early when hidden or wholly outside the box from 0,0 to maxX,maxY. Otherwise it
     * draws fans, then the body, then overlays. During a hit the body vanishes on flashTimer
     * values 4, 8 and so on, while values 1 to 3 still show it, which makes it blink.
     */
    public final void paint(Graphics g) {
        if (hidden || x + width <= 0 || x >= maxX || y + height <= 0 || y >= maxY) { 
            return;
        }
        if (type == 4 && (flashTimer == 0 || flashTimer % 4 != 0)) {
            if (frame >= 0) {
                // The two fan frames alternate each tick and sit at fixed offsets over the body.
                g.drawImage(fanFrames[SkyWarCanvas.tick % 2], x + 6, y + 9, Graphics.TOP | Graphics.LEFT);
                g.drawImage(fanFrames[SkyWarCanvas.tick % 2], x + 44, y + 9, Graphics.TOP | Graphics.LEFT);
            }
        } else if (type == 5 && (flashTimer == 0 || flashTimer % 4 != 0)) {
            if (frame >= 0) {
                g.drawImage(fanFrames[SkyWarCanvas.tick % 2], x + 8, y + 9, Graphics.TOP | Graphics.LEFT);
                g.drawImage(fanFrames[SkyWarCanvas.tick % 2], x + 26, y + 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(fanFrames[SkyWarCanvas.tick % 2], x + 65, y + 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(fanFrames[SkyWarCanvas.tick % 2], x + 82, y + 9, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Type 10 is excluded here because it draws its own clipped image at the end. A wreck's
        // frame -1 is the blank half of its blink.
        if (type != 10 && frame >= 0 && (flashTimer == 0 || flashTimer % 4 != 0)) {
            // A type 8 body is two frames tall, so the second half follows.
            g.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);

            if (type == 8) {
                g.drawImage(images[1], x, y + 135, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Segments are drawn at equal fractions of the scaled height below the body frame. For
        // example, variant 2 with height 4H puts segments at H, 2H and 3H. Each box then gets a
        // bombFrames overlay aimed at the player, and a destroyed box flickers between frames 8
        // and 9 every two ticks.
        if (type == 7) {
            if (variant == 1) {
                g.drawImage(enemyFrames[3][4], x, y + height / 2, Graphics.TOP | Graphics.LEFT);
            } else if (variant == 2) {
                g.drawImage(enemyFrames[3][1], x, y + height / 4, Graphics.TOP | Graphics.LEFT);
                g.drawImage(enemyFrames[3][3], x, y + height / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(enemyFrames[3][4], x, y + height / 4 * 3, Graphics.TOP | Graphics.LEFT);
            } else if (variant == 3 || variant == 4) {
                g.drawImage(enemyFrames[3][1], x, y + height / 6, Graphics.TOP | Graphics.LEFT);
                g.drawImage(enemyFrames[3][2], x, y + height / 6 * 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(enemyFrames[3][2], x, y + height / 6 * 3, Graphics.TOP | Graphics.LEFT);
                g.drawImage(enemyFrames[3][3], x, y + height / 6 * 4, Graphics.TOP | Graphics.LEFT);
                g.drawImage(enemyFrames[3][4], x, y + height / 6 * 5, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0, n = hitBoxes.length; i < n; i++) {
                int j = regionOf(i);
                if (hitBoxes[i][4] > 0) {
                    g.drawImage(bombFrames[j], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(bombFrames[SkyWarCanvas.tick % 4 < 2 ? 8 : 9], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (type == 5) {
            for (int i = 0, n = hitBoxes.length; i < n; i++) {
                if (hitBoxes[i][4] > 0) {
                    // Live turrets alternate frames every 4 ticks, and destroyed ones every 3
                    // ticks.
                    g.drawImage(shotFrames[SkyWarCanvas.tick % 8 < 4 ? 0 : 1], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(shotFrames[SkyWarCanvas.tick % 6 < 3 ? 2 : 3], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (type == 8) {
            for (int i = 0, n = hitBoxes.length; i < n; i++) {
                // The three index ranges follow the row order set in initShapes.
                if (i < 10) {
                    if (hitBoxes[i][4] > 0) {
                        g.drawImage(shotFrames[SkyWarCanvas.tick % 8 < 4 ? 0 : 1], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(shotFrames[SkyWarCanvas.tick % 6 < 3 ? 2 : 3], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                    }
                } else if (i < 18) {
                    int j = regionOf(i);
                    if (hitBoxes[i][4] > 0) {
                        g.drawImage(bombFrames[j], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(bombFrames[SkyWarCanvas.tick % 4 < 2 ? 8 : 9], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    int j = regionOf(i);
                    if (hitBoxes[i][4] > 0) {
                        g.drawImage(enemyFrames[2][j], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(enemyFrames[2][SkyWarCanvas.tick % 4 < 2 ? 8 : 9], hitBoxes[i][0], hitBoxes[i][1], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (type == 9) {
            if (health > 0) {
                // The single turret overlay is drawn only while the enemy has health left.
                g.drawImage(shotFrames[SkyWarCanvas.tick % 8 < 4 ? 0 : 1], x + 15, y + 12, Graphics.TOP | Graphics.LEFT);
            }
        } else if (type == 10 && health > 0) {
            // The visible height shrinks by tenths as flashTimer rises. With height 76 and
            // flashTimer 3, 76 / 10 * 7 = 49 pixels show, and from 10 up nothing is drawn. The
            // clip is then reset to the full play area for later drawing.
            g.setClip(x, y, width, height / 10 * (10 - flashTimer));
            g.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, maxX, maxY);
        }
    }

    /**
     * Maps the player's position around a box to one of eight directions, 0 above, then clockwise:
     * 1 up-right, 2 right, 3 down-right, 4 below, 5 down-left, 6 left, 7 up-left. The left test
     * adds this enemy's width to player.x. When the player overlaps the box horizontally, any y at
     * or below the box top gives 4.
     */
    private int regionOf(int boxIndex) {
        if (SkyWarCanvas.player.x + width < hitBoxes[boxIndex][0]) { // player is to the left of the box
            return SkyWarCanvas.player.y < hitBoxes[boxIndex][1] ? 7 : SkyWarCanvas.player.y > hitBoxes[boxIndex][1] + hitBoxes[boxIndex][3] ? 5 : 6;
        } else if (SkyWarCanvas.player.x > hitBoxes[boxIndex][0] + hitBoxes[boxIndex][2]) {
            return SkyWarCanvas.player.y < hitBoxes[boxIndex][1] ? 1 : SkyWarCanvas.player.y > hitBoxes[boxIndex][1] + hitBoxes[boxIndex][3] ? 3 : 2;
        } else {// player is vertically aligned with the box
            return SkyWarCanvas.player.y < hitBoxes[boxIndex][1] ? 0 : 4;
        }
    }

    /**
     * Returns 1 when the caller should drop this enemy, and 0 otherwise. A destroyed enemy blinks,
     * drifts and counts down; a live one moves by dx and dy or shakes after a hit.
     */
    public final int update() {
        int remove = 0;
        // Health at or below 0 means the enemy is destroyed. The frame toggles between -1 and
        // the saved frame to blink, and health keeps falling as the death timer.
        if (health <= 0) {
            // For example, frame 3 becomes -1 on one tick and is restored to 3 on the next, giving
            // a blink every other tick.
            frame = frame >= 0 ? -1 : lastFrame;
            health--;
            if (frame >= 0) {
                lastFrame = frame;
            }
            // ticks the destroyed enemy stays on screen before it is removed
            int limit = type == 8 ? 15 : type == 10 ? 16 : type == 6 || type == 9 || type == 11 ? 8 : type * 5;
            // Types 1 and 2 are removed on their first tick after destruction, with no blink.
            if (type <= 2 || health < -limit) {
                remove = 1;
                // These types count as bosses. The stage-end step below adds energy, speedBoost
                // and powerLevel to score.
                if (type == 5 || type == 8 || type == 10 || type == 7 && variant == 4) {
                    SkyWarCanvas.bossesLeft--;
                }
                if (SkyWarCanvas.bossesLeft <= 0) {
                    SkyWarCanvas.tick = 10000;
                    SkyWarCanvas.score += SkyWarCanvas.energy + SkyWarCanvas.speedBoost + SkyWarCanvas.powerLevel;
                }
            }
            int prevX = x;
            int prevY = y;
            // The wreck wobbles ±2 pixels every two ticks, except types 7 and 8, and sinks 1 or 2
            // pixels per tick. The boxes then move by the same delta so they stay over the sprite.
            x += type != 7 && type != 8 ? SkyWarCanvas.tick % 4 >= 2 ? 2 : -2 : 0;
            y += type != 8 && type != 5 && type != 7 ? 2 : 1;
            for (int i = 0; i < hitBoxes.length; i++) {
                hitBoxes[i][0] += x - prevX;
                hitBoxes[i][1] += y - prevY;
            }
        } else {
            // updateMove may change dx, dy and frame first. The new position is built in offsetX
            // and offsetY so the box deltas can be taken against the old x and y before those are
            // overwritten.
            updateMove();
            int offsetX = x;
            int offsetY = y;
            // During a hit shake the enemy does not travel. It jumps by flipDir and then back by
            // the negated value each tick, for 12 ticks.
            if (flipDir != 0) {
                if(type != 10) {
                    offsetX += flipDir;
                    flipDir *= -1;
                    flashTimer++;
                    if (flashTimer >= 12) {
                        flipDir = 0;
                        flashTimer = 0;
                    }                    
                } else {
                    // Type 10 fades out while anchorX is 0 and flashTimer climbs to 50, going
                    // hidden at 10. It then counts back down with anchorX 1, showing again at 10
                    // and resetting at 0. Travel happens only while flashTimer is above 10, so it
                    // relocates while invisible.
                    if(flashTimer < 50 && anchorX == 0){
                        flashTimer++;
                        if(flashTimer == 10){
                            hidden = true;
                        }else if(flashTimer == 50){
                            anchorX = 1;
                        }
                    }else if(anchorX == 1){
                        flashTimer--;
                        if(flashTimer == 10){
                            hidden = false;
                        }
                        if(flashTimer <= 0){
                            hidden = false;
                            flipDir = 0;
                            flashTimer = 0;
                            anchorX = 0;
                        }
                    }
                    if(flashTimer > 10){
                        offsetX += dx;
                        offsetY += dy;
                    }
                }
            } else {
                offsetX += dx;
                offsetY += dy;
            }
            // Leaves only when wholly past an edge and still heading outward, so an enemy spawned
            // off-screen can fly in. Boxes are not moved on this early return.
            if (boundsMode == 3 && (offsetX + width < minX && dx < 0 || offsetX > maxX && dx > 0 || offsetY + height < minY && dy < 0 || offsetY > maxY && dy > 0)) {
                return 1;
            }
            for (int i = 0; i < hitBoxes.length; i++) {
                hitBoxes[i][0] += offsetX - x;
                hitBoxes[i][1] += offsetY - y;
            }
            x = offsetX;
            y = offsetY;
        }
        return remove;
    }

    /**
     * Called from updateMove for types 1 and 2, with behaviour keyed on variant.
     */
    private void updateAttack() {
        byte gameDifficulty = SkyWarCanvas.difficulty;
        // Variant selects the behaviour pattern for types 1 and 2. In every branch, setting
        // fireRequest to 100 is the fire request.
        if (variant == 1 || variant == 11 || variant == 12) {
            // Sets dx once to a one-pixel drift toward the player after the enemy enters the
            // screen.
            if (variant == 1 && moveState != 10 && y > 0 && dx == 0) {
                dx += (SkyWarCanvas.player.x > x ? 1 : -1);
            }
            // moveState adds to the turning depth here. A moveState of 10 also stops variant 1 from
            // steering toward the player.
            if (frame == 0 && y > maxY * 2 / 3 + moveState) {
                frame = 1;
            }
            // The countdown starts once frame 1 is shown. When it runs out, the enemy reverses dy
            // and switches to frame 2.
            if (frame == 1 && turnDelay > 0 && --turnCounter <= 0) {
                turnCounter = turnDelay;
                frame = 2;
                dy = -dy;
            }
            // At difficulty 3 and above, fires every 30 ticks. At difficulty 2 and above, it also
            // fires every 20 ticks while climbing in the upper half.
            if (gameDifficulty > 2 && SkyWarCanvas.tick % 30 == 0 || gameDifficulty > 1 && SkyWarCanvas.tick % 20 == 0 && dy < 0 && y < maxY / 2) {
                fireRequest = 100;
            }
            return;
        }
        if (variant == 2) {
            if (y > 0 && dx == 0) {
                // Chooses the drift direction away from the half the centre is in, so a centre at
                // or right of the middle drifts left.
                dx = (x + width / 2 >= maxX / 2 ? -1 : 1);
            }
            // The ±1 check lets the ×11 dash apply once. Drift 1 becomes 11, with frame 4 for
            // rightward and 3 for leftward.
            if (y > maxY / 2 && dx >= -1 && dx <= 1) {
                dx *= 11;
                frame = dx > 0 ? 4 : 3;
            }
            return;
        }
        if (variant == 3) {
            if (y > 0) {
                dx += moveState;
                // Swings dx back and forth between about ±10, with moveState as the step direction
                // of +1 or -1.
                if (dx > 9) {
                    moveState = -1;
                }
                if (dx < -9) {
                    moveState = 1;
                }
                // Frame follows the swing: above 5 gives frame 4, below -5 gives frame 3,
                // otherwise frame 0.
                frame = dx > 5 ? 4 : dx < -5 ? 3 : 0;
            }
            if (gameDifficulty > 2 && SkyWarCanvas.tick % 30 == 0) {
                fireRequest = 100;
            }
            return;
        }
        if (variant == 4 || variant == 5) {
            // turnDelay is forced to 2 here, so each loop step lasts two ticks.
            turnDelay = 2;
            // Variant 4 starts its loop once its right edge passes the middle, and variant 5 once
            // its left edge is left of it. Both dive with dy 7.
            if (moveState == 0 && variant == 4 && x + width > maxX / 2 || moveState == 0 && variant == 5 && x < maxX / 2) {
                frame = variant == 4 ? 3 : 5;
                dy = 7;
                moveState = 1;
            }
            // Returns early unless the enemy is currently in a loop frame (not 2 for variant 4,
            // not 6 for variant 5) and the fire counter has run down. The loop then advances one
            // of eight headings per turnDelay ticks.
            if ((variant != 4 || frame == 2) && (variant != 5 || frame == 6) || turnDelay <= 0 || --turnCounter > 0) {
                return;
            }
            // Variant 4 steps frames upward and variant 5 downward, each wrapping within 0 to 7.
            // Each frame maps to a heading, with frame 3 keeping the previous one. Diagonals use 8
            // so the speed stays near 11, since 8·√2 ≈ 11.3. For example, variant 4 from frame 3
            // runs 4, 5, 6, 7, 0, 1, 2 and then stops heading right at dx 11.
            turnCounter = turnDelay;
            if (variant == 4) {
                if (++frame > 7) {
                    frame = 0;
                }
            } else if (--frame < 0) {
                frame = 7;
            }
            if (frame == 2) {
                dy = 0;
                dx = 11;
            } else if (frame == 6) {
                dy = 0;
                dx = -11;
            } else if (frame == 7) {
                dy = -8;
                dx = -8;
            } else if (frame == 4) {
                dy = 11;
                dx = 0;
            } else if (frame == 0) {
                dy = -11;
                dx = 0;
            } else if (frame == 1) {
                dy = -8;
                dx = 8;
            } else if (frame == 5) {
                dy = 8;
                dx = -8;
            }
        } else if (variant == 6 || variant == 7) {
            // Variants 6 and 7 bank when within 68 pixels of the far side. After turnDelay ticks
            // they switch frame and reverse dx.
            if (frame == 0 && variant == 6 && x > maxX - 68 || frame == 3 && variant == 7 && x + width < 68) {
                frame = variant == 6 ? 1 : 4;
            }
            if ((frame == 1 || frame == 4) && turnDelay > 0 && --turnCounter <= 0) {
                turnCounter = turnDelay;
                frame = variant == 6 ? 2 : 5;
                dx = -dx;
            }
            if (gameDifficulty > 1 && SkyWarCanvas.tick % 30 == 0) {
                fireRequest = 100;
            }
        } else if (variant == 8 || variant == 9) {
            // Frames 0 and 3 are level flight. Crossing into the middle third starts a hop, and
            // crossing out of it on the far side levels off with dy 0.
            if (frame == 0 && x + width > maxX / 3 && x + width < maxX * 2 / 3 || frame == 3 && x < maxX * 2 / 3 && x > maxX / 3) {
                // The direction of the vertical hop depends on moveState: 0 goes up with dy -7, and
                // nonzero goes down with dy 7.
                frame = variant == 8 ? moveState != 0 ? 2 : 1 : moveState != 0 ? 5 : 4;
                dy = moveState == 0 ? -7 : 7;
            } else if ((frame == 1 || frame == 2) && x + width > maxX * 2 / 3 || (frame == 4 || frame == 5) && x < maxX / 3) {
                frame = variant == 8 ? 0 : 3;
                dy = 0;
            }
            if (gameDifficulty > 1 && SkyWarCanvas.tick % 30 == 0) {
                fireRequest = 100;
            }
        } else if (variant == 10 && gameDifficulty > 2 && SkyWarCanvas.tick % 30 == 0) {
            fireRequest = 100;
        }
    }

    private void updateMove() { // Determine what changes should be made to the enemy
        // position, speed, or shots fired based on the game situation
        if (type == 1 || type == 2) {
            updateAttack();
            return;
        }
        if (type == 3) {
            // On its way down, type 3 is caught in the 25 to 29 band and snapped to y 30, then
            // flies sideways at ±7 with moveState reset to count bounces. A downward speed above 5
            // can step past the band.
            if (y >= 25 && y < 30) {
                dy = 0;
                y = 30;
                dx = moveState == 0 ? 7 : -7;
                moveState = 0;
            }
            if (x < minX) {
                // Bounce speed grows with variant, for example 8 for variant 1 and 10 for variant
                // 2.
                dx = 6 + variant * 2;
                moveState++;
            } else if (x + width > maxX) {
                dx = -6 - variant * 2;
                moveState++;
            }
            // After 2 bounces for variant 1, or 6 for other variants, it dives once either edge is
            // inside the player's span. With difficulty 2, dy becomes 19.
            if (moveState >= (variant == 1 ? 2 : 6) && (x >= SkyWarCanvas.player.x && x <= SkyWarCanvas.player.x + SkyWarCanvas.player.width || x + width >= SkyWarCanvas.player.x && x + width <= SkyWarCanvas.player.x + SkyWarCanvas.player.width)) {
                dx = 0;
                dy = 7 + 6 * SkyWarCanvas.difficulty;
                return;
            }
            // Fires only while cruising at y 30, every 40 / difficulty ticks, so every 20 at
            // difficulty 2. A difficulty of 0 would throw ArithmeticException here.
            if (SkyWarCanvas.tick % (40 / SkyWarCanvas.difficulty) == 0 && y == 30) {
                fireRequest = 100;
            }
        } else if (type == 4) {
            // Below the top third, type 4 keeps whatever dx and dy it already has.
            if (y >= maxY / 3) {
                return;
            }
            if (moveState < 5) {
                if (dx != 0) {
                    // The sweep happens on the side of anchorX. Each turn at the centre or at the
                    // 12-pixel margin counts in moveState. After 5 turns the enemy waits to reach
                    // anchorX exactly, then leaves upward. Speeds of ±4 must be able to land on
                    // anchorX.
                    if ((x + width / 2 > maxX / 2 && dx > 0) && (anchorX + width / 2 < maxX / 2)) {
                        moveState++;
                        dx = -4;
                    } else if ((x < 12 && dx < 0) && (anchorX + width / 2 < maxX / 2)) {
                        moveState++;
                        dx = 4;
                    } else if ((x < maxX / 2 && dx < 0) && (anchorX + width / 2 > maxX / 2)) {
                        moveState++;
                        dx = 4;
                    } else if ((x + width > maxX - 12 && dx > 0) && (anchorX + width / 2 > maxX / 2)) {
                        moveState++;
                        dx = -4;
                    }
                } else {
                    // While dx is 0 (on entry), it starts flying sideways toward the screen centre
                    // at speed 4.
                    dx = anchorX + width / 2 < maxX / 2 ? 4 : -4;
                    dy = 0;
                }
            } else if (x == anchorX) {
                dx = 0;
                dy = -4;
            }
            // For example, at difficulty 2 it fires every 25 ticks.
            if (SkyWarCanvas.tick % (50 / SkyWarCanvas.difficulty) == 0) {
                fireRequest = 100;
            }
        } else if (type == 5 && variant != 2 || type == 8) {
            // Type 5 (all variants except 2) and type 8 patrol inside a box, bouncing at the side
            // edges with speed d of 4 or 1. Patrol starts once y passes 6.
            byte d = (byte) (type == 5 ? 4 : 1);
            if (moveState == 0 && y > 6) {
                dx = d;
                dy = 2;
                moveState = 1;
            } else if (moveState == 1) {
                if (x < 0) {
                    dx = d;
                } else if (x + width > maxX) {
                    dx = -d;
                }
                // Type 5 stays between the top and the middle of the screen. The taller type 8
                // ranges from -maxY/3 to 4/3·maxY, so with maxY 300 that is -100 to 400.
                if (y < (type == 5 ? 0 : -(maxY / 3))) {
                    dy = 2;
                } else if (y + height > (type == 5 ? maxY / 2 : (maxY * 4) / 3)) {
                    dy = -2;
                }
            }
            // The later assignment wins. For type 5, tick 60 matches both tests and requests 110.
            // For type 8, tick 60 requests 120, tick 120 ends as 100 and tick 240 as 110.
            if (moveState == 1 && type == 5) {
                if (SkyWarCanvas.tick % 10 == 0) {
                    if (SkyWarCanvas.tick % 20 == 0) {
                        fireRequest = 100;
                    }
                    if (SkyWarCanvas.tick % 30 == 0) {
                        fireRequest = 110;
                    }
                }
            } else if (type == 8) {
                if (SkyWarCanvas.tick % 60 == 0) {
                    fireRequest = 120;
                }
                if (SkyWarCanvas.tick % 80 == 0) {
                    fireRequest = 110;
                } else if (SkyWarCanvas.tick % 40 == 0) {
                    fireRequest = 100;
                }
            }
        } else if (type == 5 && variant == 2) {
            // Once past mid-height, it circles the screen border at speed 3. Along the bottom it
            // moves right, then up the right side, left along the top and down the left side. A
            // start from the right half begins by climbing.
            if (moveState == 0 && y + height / 2 >= maxY / 2) {
                moveState = 1;
                if (x + width / 2 > maxX / 2) {
                    dy = -2;
                }
            }
            if (moveState == 1) {
                if (y + height >= maxY - 2 && x + width < maxX - 2) {
                    dy = 0;
                    dx = 3;
                } else if (y + height >= maxY - 2 && x + width >= maxX - 2) {
                    dy = -3;
                    dx = 0;
                } else if (y <= 2 && x > 2) {
                    dy = 0;
                    dx = -3;
                } else if (y <= 2 && x <= 2) {
                    dy = 3;
                    dx = 0;
                }
            }
            if (SkyWarCanvas.tick % 10 == 0) {
                if (SkyWarCanvas.tick % 20 == 0) {
                    fireRequest = 100;
                }
                if (SkyWarCanvas.tick % 30 == 0) {
                    fireRequest = 110;
                }
            }
        } else if (type == 7) {
            // Variant 4 bobs around the line at one third of the screen height, moving 1 pixel per
            // tick.
            if (variant == 4) {
                if (y > maxY / 3) {
                    dy = -1;
                } else if (y + height < maxY / 3) {
                    dy = 1;
                }
            }
            if (variant < 4 && SkyWarCanvas.tick % 60 == 0 || variant == 4 && SkyWarCanvas.tick % 90 == 0) {
                fireRequest = 100;
            }
        } else if (type == 9) {
            // Swings dx between about -7 and 7 by adding moveState. A moveState of 0 would leave
            // dx fixed.
            dx += moveState;
            if (dx > 6) {
                moveState = -1;
            }
            if (dx < -6) {
                moveState = 1;
            }
            if (SkyWarCanvas.tick % 20 == 0) {
                fireRequest = 100;
            }
        } else if (type == 11) {
            // Flips between frames 0 and 1 every tick. Every 50 ticks below y 14 it stops and
            // fires, then resumes falling at dy 2 once moveState passes 20, which takes 21 stopped
            // ticks.
            frame = 1 - frame;
            if (SkyWarCanvas.tick % 50 == 0 && y > 14) {
                dy = 0;
                fireRequest = 100;
                moveState = 0;
            }
            if (dy == 0) {
                moveState++;
                if (moveState > 20) {
                    dy = 2;
                }
            }
        } else if (type == 10) {
            // After y passes 14, state 1 lasts a single tick and sets a horizontal speed of 14.
            // State 2 then bounces between the side edges.
            if (moveState == 0 && y > 14) {
                moveState = 1;
            }
            if (moveState == 1) {
                dy = 0;
                dx = 14;
                moveState = 2;
            }
            if (x < 0) {
                dx = 14;
            } else if (x + width > maxX) {
                dx = -14;
            }
            // Fires only while dy is 0, on multiples of 20. Tick 400 requests 120, tick 80
            // requests 110 and tick 60 requests 100.
            if (dy == 0 && SkyWarCanvas.tick % 20 == 0) {
                if (SkyWarCanvas.tick % 200 == 0) {
                    fireRequest = 120;
                } else if (SkyWarCanvas.tick % 40 == 0) {
                    fireRequest = 110;
                } else {
                    fireRequest = 100;
                }
            }
        }
    }
}
