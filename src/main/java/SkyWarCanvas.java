/*
 * Runs every screen of a 240x320 arcade shooter on a single Canvas: title, menu, fighter select,
 * options, help and about text, high score, network upload and the game itself. Every screen is
 * drawn into one static off-screen image, chosen by screenId, and then copied to the display in
 * paint. switchScreen shows a loading id at once and then calls enterScreen from a short-lived
 * thread, which loads the resources and only then sets the real screenId. A Timer created on first
 * entry to screen 11 ticks every 83 ms. Each tick runs the game, with autofire, energy drain and
 * enemy waves keyed to exact tick values, or just repaints the current screen. The upload screen
 * runs this object's run method on its own thread, and that thread stops doing work as soon as it
 * is no longer the thread held in networkThread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkyWarCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public ScoreRecord profile;
    public Timer timer;
    /**
     * Highlighted choice on the options screen (0 sound, 1 autofire) and in the in-game exit
     * dialog (0 YES, 1 NO); entering help, about, high score or options resets it to 0.
     */
    public byte selection;
    /**
     * Two meanings depending on the screen. In game, 0 means no overlay, 1 the exit dialog and 2
     * the pause overlay. On fighter select it holds the highlighted fighter, 0 to 2, which
     * initGame turns into stage 1 to 3.
     */
    public byte overlayState;
    /**
     * Highlighted top-menu entry; handleMenuKey wraps it, so moving up from 0 lands on the last
     * entry.
     */
    public byte menuIndex;
    /**
     * Frame counter advanced by the timer while the canvas is not hidden. In game the wave script
     * runs only for 60 <= tick < 10000, values above 10000 drive the end-of-mission summary in
     * drawGame, and 10100 blanks the game screen.
     */
    public static int tick;
    public static int score;
    /**
     * Width in pixels of the two black bars closing in from the left and right edges. 0 is fully
     * open and 120 meets in the middle of the 240-pixel screen; the bars move 12 per frame and
     * stop at 132.
     */
    public static int fadeStep;
    /**
     * Help and about scroll position in pixels, always 0 or negative. It changes by 210 per page,
     * which is 15 lines of 14 pixels.
     */
    public static int scrollOffset;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Image logoImage;
    public static Image titleImage;
    public static Image[] heroImages;
    public static Image[] selectImages;
    public static Image[] arrowImages;
    public static Image[] mapTiles;
    public static Image[] statusImages;
    public static boolean gameOver;
    public static boolean transitioning;
    public static boolean autofireOn = true;
    /**
     * True while the fire key is held. Either this or autofireOn lets updateGame count towards the
     * next volley.
     */
    public static boolean fireHeld;
    public static SpriteManager sprites;
    public String[] helpLines;
    public String[] menuItems;
    public String[] missionBriefing;
    public boolean hidden;
    public boolean pauseLocked;
    public int screenId;
    public static HeroSprite player;
    public static Bullet bomb;
    public static Random random;
    public static byte itemKills;
    public static byte killsPerItem;
    /**
     * Set to 1 for missions 1-3 and 2 for missions 4-5, and raised once when tick reaches 1000;
     * the wave code uses it to pick between two enemy speed values.
     */
    public static byte difficulty;
    public static byte mission;
    public static byte stage;
    public static byte bossesLeft;
    /**
     * Sent as the f parameter of a score upload. It starts at 1 in the constructor and becomes 0
     * once a score-upload response has been read.
     */
    public static byte submitFlag;
    /**
     * Tile indices for each mission, one row per line of Map.dat, parsed once and kept for the
     * life of the canvas.
     */
    public byte[][] mapData;
    public boolean mapLoaded;
    /**
     * Palette shared by every decodeImage call; it is loaded on entering screen 11, so no frames
     * can be decoded before that.
     */
    public static byte[] paletteData;
    /**
     * Ticks counted since the last volley; it is reset to 0 each time updateGame fires.
     */
    public byte volleyCounter;
    /**
     * 1 normally and 2 while speedBoost lasts. A volley fires when volleyCounter reaches 4 -
     * volleyRate.
     */
    public byte volleyRate;
    /**
     * Number of faster volleys left; each volley fired while it is positive uses one, and the HUD
     * shows it divided by 3.
     */
    public static int speedBoost;
    /**
     * Number of double volleys left; 0 means single shots, and the HUD shows it divided by 3.
     */
    public static int powerLevel;
    /**
     * Shared shield and ammunition value. Each mission adds 100, it drains over time, and a bomb
     * costs 25. Values from 0 down to -4 trigger player explosions, and it is held at -6 or above.
     */
    public static int energy;
    /**
     * Set by the bomb key and used once by the next updateGame call to launch the bomb sprite.
     */
    public boolean bombRequested;
    public static SoundPlayer soundManager;
    /**
     * Phase 0-7 of the ripple in drawSpinner. It is shared by every spinner, so a frame that draws
     * two spinners advances it twice.
     */
    public int rippleFrame = 0;
    /**
     * Progress through the # * 0 key sequence.
     */
    public int cheatStep;
    public boolean cheatEnabled;
    /**
     * Result flag of the current network request. It decides the delay, whether credentials are
     * wiped and which screen follows.
     */
    public boolean requestFailed;
    /**
     * The request thread that is allowed to act. Every other thread running run() compares itself
     * against this field and returns once they differ.
     */
    public Thread networkThread;
    public String statusTitle = "Connecting ...";
    public String statusMessage = "";
    public String statusDetail = "";
    /**
     * Chooses the request body in run(). 1 sends only the phone number, 2 adds the password and
     * game id, and 3 submits the last score.
     */
    public int requestMode = 1;
    /**
     * Width and height of one map tile, read from the first tile in setupScroll.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Tiles per map row and tile rows needed to cover the screen, including one extra row that
     * slides in.
     */
    public int columns;
    public int rows;
    public int rowLength;
    /**
     * Number of rows in the whole scrolling map, i.e. its length divided by columns.
     */
    public int mapRows;
    /**
     * Offset of the first tile drawn: the map's last rows, enough to fill the screen, start here.
     */
    public int drawStart;
    /**
     * Current tile order. Once per tile height of scrolling it is replaced by a copy rotated by
     * one row.
     */
    public byte[] scrollMap;
    /**
     * Optional second map rotated alongside scrollMap. nextMission passes null, so only scrollMap
     * is used there.
     */
    public byte[] oldMap;
    /**
     * Holds the background of the last frame without sprites or HUD, so the next frame can shift
     * it instead of redrawing every tile.
     */
    public Image oldScreenImage;
    public Graphics scrollGraphics;
    /**
     * Pixels the current tile row has slid down; reaching tileHeight triggers a row rotation.
     */
    public byte pixelOffset;
    /**
     * 2 scrolls vertically; any other value lays the tiles out sideways and shifts the picture to
     * the left.
     */
    public byte scrollDirection;
    public byte rowIndex;
    public boolean mapWrapped;
    /**
     * Pixels moved per frame. 0 freezes the background during pause and the exit dialog, and
     * drawGame sets it back to 1 when the curtain reopens.
     */
    public byte scrollSpeed;
    /**
     * When set, scrolling stops for good once the map's first row reaches the top of the screen.
     */
    public boolean stopAtEnd;
    public boolean scrollStopped;

    /**
     * Number of lines read from Map.dat, one per mission.
     */
    private static final int NUM_MAPS = 5;

    /**
     * Full-screen mode is requested before anything is drawn. The static buffer is created only by
     * the first instance and reused by any later one.
     */
    public SkyWarCanvas(MainMidlet aMidlet) {
        setFullScreenMode(true);
        this.midlet = aMidlet;

        if (bufferGraphics == null) {
            bufferImage = Image.createImage(240, 320);
            bufferGraphics = bufferImage.getGraphics();
        }
        // A fresh canvas marks the next score upload with f=1.
        submitFlag = 1;
    }

    /**
     * Everything is rendered into bufferImage first and then copied in one drawImage call.
     */
    public final void paint(Graphics g) {
        drawScreen();
        g.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * Dispatches on screenId. Ids 30 and 31, which switchScreen sets while loading, show nothing
     * new under 30 and the loading text under 31. Under 30 the buffer keeps the last picture until
     * enterScreen sets the new id.
     */
    private void drawScreen() {
        bufferGraphics.setClip(0, 0, 240, 320);
        if (this.screenId == 90) {
            drawGame();
        } else if (this.screenId == 70) {
            drawOptions();
        } else if (this.screenId == 11 || this.screenId == 12) {
            drawTitle();
        } else if (this.screenId == 31 || this.screenId == 33) {
            drawConnecting();
        } else if (this.screenId == 42 || this.screenId == 41) {
            drawHelp();
        } else if (this.screenId == 60) {
            drawFighterSelect();
        } else if (this.screenId == 50) {
            drawHighScore();
        } else if (this.screenId == 20) {
            drawExit();
        }
        // The clip is reset so the one-pixel frame around the screen is drawn whatever clip the
        // screen routine left behind.
        bufferGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.drawRect(0, 0, 239, 319);
    }

    public final void showNotify() {
        // Outside the game, coming back simply unpauses the timer. In game, hidden stays true, so
        // the pause overlay set by hideNotify remains until the player resumes.
        if (screenId != 90) {
            hidden = false;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Losing the display always pauses. overlayState 2 is the "Pause" overlay and the scroll is
     * frozen; on fighter select overlayState is the highlighted fighter, so it is kept there. In
     * game the curtain starts at 120, which already covers the 240-wide screen from both sides, so
     * nothing shows through while paused.
     */
    public final void hideNotify() {
        hidden = true;
        pauseLocked = true;
        scrollSpeed = 0;
        if (screenId != 60) {
            overlayState = 2;
        }
        fadeStep = screenId == 90 ? 120 : 0;
        repaint();
        serviceRepaints();
    }

    /**
     * Routes the key by screen. Ids 11 and 12 both go to the menu handler, and loading screens 30
     * and 31 and the exit screen 20 ignore keys.
     */
    public final void keyPressed(int aKey) {
        if (this.screenId == 90) {
            handleGameKey(aKey);
        } else if (this.screenId == 70) {
            handleOptionsKey(aKey);
        } else if (this.screenId != 11) { // top menu
            if (this.screenId != 12) {// top menu
                if (this.screenId == 50) {
                    handleHighScoreKey(aKey);
                } else if (this.screenId == 33) {
                    // Key -7 cancels an upload by clearing networkThread. The request thread sees
                    // that it is no longer current at its next check and returns without changing
                    // the screen.
                    if (aKey == -7) {
                        networkThread = null;
                        switchScreen(50);
                    }
                } else if (this.screenId == 42 || this.screenId == 41) {
                    handleHelpKey(aKey);
                } else if (this.screenId == 60) {
                    handleFighterKey(aKey);
                }
            } else {
                handleMenuKey(aKey);
            }
        } else {
            handleMenuKey(aKey);
        }
    }

    /**
     * Releases matter only in game, where they stop movement and clear held fire.
     */
    public final void keyReleased(int aKey) {
        if (this.screenId == 90) {
            handleKeyRelease(aKey);
        }
    }

    /**
     * Builds frames from the "<name>.d" resource with the shared palette. Mode 1 takes `aCount`
     * frames in sequence. Mode 2 always fills exactly 10 frames from fixed (transform, frame) grid
     * positions, so the caller must pass aCount >= 10. Any other mode returns an array of nulls.
     */
    public static Image[] loadFrames(int aMode, int aCount, String aBaseName, int aWidth, int aHeight, int aPaletteSize, int aTransparentCount) {
        Image[] images = new Image[aCount];
        // The whole resource is read once and every frame is cut out of that one array.
        byte[] fileData = readResource("/" + aBaseName + ".d");
        // In mode 1 the frame index runs from 0 to aCount-1 with no transform; for example Status
        // with aCount 3 yields frames 0, 1 and 2.
        if (aMode == 1) {
            for (int i = 0; i < aCount; ++i) {
                images[i] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 0, i);
            }
        } else if (aMode == 2) {
            images[0] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 0, 0);
            images[1] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 0, 1);
            images[2] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 1, 0);
            images[3] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 1, 1);
            images[4] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 2, 0);
            images[5] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 2, 1);
            images[6] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 3, 0);
            images[7] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 3, 1);
            images[8] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 0, 2);
            images[9] = decodeImage(aWidth, aHeight, aPaletteSize, fileData, paletteData, aTransparentCount, 0, 3);
        }
        return images;
    }

    /**
     * Starts a new game from the fighter chosen on screen 60 and then enters mission 1 through
     * nextMission.
     */
    private void initGame() {
        cheatEnabled = false;
        cheatStep = 0;
        random = new Random();
        mission = 0;
        score = 0;
        fadeStep = 0;
        // overlayState still holds the fighter highlighted on screen 60 (0-2), so stage becomes
        // 1-3 and picks that fighter's frames.
        stage = (byte) (overlayState + 1);
        energy = 0;
        try {
            // Three 14x12 HUD icons. drawGame uses index 0 for speed, 1 for power and 2 for
            // energy.
            statusImages = loadFrames(1, 3, "Status", 14, 12, 256, 0);
            HeroSprite.loadFrames(stage);
            ItemSprite.loadImages();
            ExplosionSprite.loadImages();
            Bullet.loadImages();
            // The player and the bomb sprite are created once and reused across games.
            // Only their positions and flags are reset below.
            if (player == null) {
                // Starting position 106,276 is the same one nextMission restores before every
                // mission.
                player = new HeroSprite(106, 276, 240, 320, 3);
            }
            if (bomb == null) {
                bomb = new Bullet((byte) 2, (byte) 1, 240, 320, 0, player.y + 10, 0, -10, 2, 11);
            }
        } catch (Exception aException) {
        }
        // Every new game gets a fresh sprite list, so enemies and bullets from the previous game
        // are dropped. The player and bomb are re-inserted into it.
        sprites = new SpriteManager();
        // The player and the bomb are inserted before any enemy or bullet of the new game.
        sprites.insertSorted(player);
        player.frameTimer = 0;
        sprites.insertSorted(bomb);
        // The bomb starts out of play; handleGameKey accepts a bomb only while it is hidden.
        bomb.hidden = true;
        soundManager.stop(1);
        System.gc();
        // mission was set to 0 above, so this call starts mission 1.
        nextMission();
    }

    /**
     * Advances to the next mission or, after the fifth, saves the score and shows the high score.
     * Each mission sets its briefing, resets per-mission state, loads its tiles and restarts the
     * background scroll.
     */
    private void nextMission() {
        // After mission 5 the running score is saved with an upload flag of 0, and the game leaves
        // for the high-score screen.
        if (mission >= 5) {
            profile.saveData(score, 0, profile.playerName, profile.phoneNumber);
            switchScreen(50);
            return;
        }
        mission++;
        try {
            // Enemy frames are loaded again on every mission; failures are ignored here, as they
            // are for every other resource.
            Enemy.loadImages();
        } catch (Exception aException) {
        }
        if (mission == 1) {
            bossesLeft = 1;
            missionBriefing = new String[]{"Despatch and destroy", "the first squadron", "of B-76s. Destroy", "the enemy bomber!"};
        } else if (mission == 2) {
            bossesLeft = 3;
            missionBriefing = new String[]{"2 destroyers and 1 B-76", "were sighted on their", "way to our shores.", "Stop them!"};
        } else if (mission == 3) {
            bossesLeft = 1;
            missionBriefing = new String[]{"Eliminate enemy Naval", "artilery forces before", "they launch their", "artilery!"};
        } else if (mission == 4) {
            bossesLeft = 2;
            missionBriefing = new String[]{"Mayday! Radar shows", "2 B-76 approaching", "our stronghold.", "Need assistance!"};
        } else if (mission == 5) {
            bossesLeft = 2;
            missionBriefing = new String[]{"Our scout has detected", "a large black stealth", "bomber heading to our base.", "Return to base at once!"};
        }
        // Each mission opens behind a closed curtain. With hidden set and pauseLocked cleared,
        // drawGame opens it 12 pixels per frame, about 10 frames from 120, and then clears hidden.
        fadeStep = 120;
        hidden = true;
        overlayState = 0;
        // Forces the first drawScroll of the mission to draw every tile row, since oldScreenImage
        // still holds an older picture.
        transitioning = true;
        pauseLocked = false;
        fireHeld = false;
        gameOver = false;
        // Missions 1-3 start at difficulty 1 and missions 4-5 at 2; tick 1000 raises it once more
        // in both cases.
        difficulty = mission <= 3 ? (byte) 1 : (byte) 2;
        volleyCounter = 0;
        volleyRate = 1;
        powerLevel = 0;
        speedBoost = 0;
        // Energy left over from the previous mission is kept and 100 is added to it.
        energy += 100;
        bombRequested = false;
        try {
            // Tile sets differ in size: mission 1 has 16 tiles, missions 2-4 have 15 and mission 5
            // has 10.
            int tileCount = 16;
            if (mission == 2 || mission == 3 || mission == 4) {
                tileCount = 15;
            } else if (mission == 5) {
                tileCount = 10;
            }
            mapTiles = new Image[tileCount];
            byte[] tileData = readResource("/Map" + mission + ".d");
            // Each 30x30 tile is decoded and copied onto its own freshly created image, and the
            // tile index doubles as the frame index in Map<n>.d.
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i] = Image.createImage(30, 30);
                mapTiles[i].getGraphics().drawImage(decodeImage(30, 30, 256, tileData, paletteData, 0, 0, i), 0, 0, 0);
            }
        } catch (Exception aException) {
        }
        // getMapData takes the 1-based mission number and returns that mission's line of Map.dat.
        byte[] mapRowsData = getMapData(mission);
        // Vertical scroll (direction 2) at 1 pixel per frame, with no previous map and no stop at
        // the end, so the map wraps forever.
        setupScroll(mapRowsData, null, (byte) 1, false, (byte) 2);
        // The player goes back to the start position with no vertical motion and the
        // straight-ahead frame.
        player.x = 106;
        player.y = 276;
        player.dy = 0;
        player.frame = 0;
        // Restarting tick at 0 replays the briefing, shown up to tick 50, and the wave script,
        // which starts at tick 60.
        tick = 0;
        // Starts sound 3 on channel 1 for the new mission.
        soundManager.play(3, 1);
    }

    /**
     * Returns the tile row for a 1-based mission id; Map.dat is parsed on the first call only.
     */
    private byte[] getMapData(int aMapId) {
        // mapLoaded is set before the read, so a failed read is not retried on later calls.
        if (!mapLoaded) {
            mapLoaded = true;
            String[] rawRows = new String[NUM_MAPS];
            InputStream reader = getClass().getResourceAsStream("Map.dat");
            StringBuffer lineBuffer = new StringBuffer();
            try {
                if (reader != null) {
                    int rowIndex = 0;
                    int value;
                    // Bytes are collected into a line until a newline (10). Each finished line
                    // fills the next slot, and text after the final newline is not stored.
                    while ((value = reader.read()) != -1) {
                        if (value != 10) {
                            lineBuffer.append((char) value);
                            continue;
                        }
                        rawRows[rowIndex] = lineBuffer.toString();
                        rowIndex++;
                        lineBuffer = new StringBuffer();
                    }
                    reader.close();
                }
            } catch (IOException ex) {
            }
            // One line per mission; each character is a tile index written as 0-9/A-Z, stored plus one.
            mapData = new byte[NUM_MAPS][0];
            for (int row = 0; row < NUM_MAPS; row++) {
                // The last character of each stored line is left out of the tile row, so a line of
                // 401 characters yields 400 tiles.
                int colCount = rawRows[row].length() - 1;
                mapData[row] = new byte[colCount];
                for (int col = 0; col < colCount; col++) {
                    // Characters below ':' are digits and the rest are letters. For example '1'
                    // gives 49-48-1 = 0, and 'A' gives 65-55-1 = 9.
                    if (rawRows[row].charAt(col) < ':') {
                        mapData[row][col] = (byte) (rawRows[row].charAt(col) - '0' - 1);
                    } else {
                        mapData[row][col] = (byte) (rawRows[row].charAt(col) - '7' - 1);
                    }
                }
            }
        }

        // Mission 1 reads row 0 and mission 5 reads row 4.
        return mapData[aMapId - 1];
    }

    /**
     * Reads a whole resource into an exactly sized array. The stream is read once just to count
     * its bytes, then opened again and read into an array of that size. An IOException is reported
     * as null.
     */
    public static byte[] readResource(String aResourceName) {
        try {
            // aResourceName.getClass() is String's class. Every name passed in starts with '/', so
            // it is looked up from the root of the resources.
            InputStream reader = aResourceName.getClass().getResourceAsStream(aResourceName);
            int chars = 0;
            while (reader.read() != -1) {
                ++chars;
            }
            reader.close();
            // A second stream is needed because the first one was consumed by the counting loop.
            reader = aResourceName.getClass().getResourceAsStream(aResourceName);
            byte[] data = new byte[chars];
            // readFully goes on reading until the whole array is filled.
            new DataInputStream(reader).readFully(data);
            reader.close();
            return data;
        } catch (IOException aException) {
            return null;
        }
    }

    /**
     * Decodes frame aFrame of a packed image, turned by aTransform, into a displayable Image.
     */
    public static Image decodeImage(int aWidth, int aHeight, int aPaletteSize, byte[] aPixelData, byte[] aPaletteData, int aTransparentCount, int aTransform, int aFrame) {
        return PngEncoder.encodeImage(aWidth, aHeight, aPaletteSize, aPixelData, aPaletteData, aTransparentCount, aTransform, aFrame);
    }

    /**
     * Fills helpLines for the about (42) and help (41) screens. An empty string leaves a blank
     * line, and drawHelp shows the line after it as a heading.
     */
    private void loadText(int screenId) {
        if (screenId == 42) {
            helpLines = new String[]{"", "", "Developer", "Example Games Studio", "www.studio.example"};
        } else if (screenId == 41) {
            helpLines = new String[]{"Red Alert! Red Alert! The", "enemy force has invaded", "our country. They are", "swarming our skies with", "their Fighter planes,", "Bombers and already took", "control of our sea.", "Your squadron has been", "outnumbered and gunned", "down by enemy fighters.", "The situation looks", "severe and now it is up", "to you to turn the tide", "of war. Hold the line and", "eliminate any opposing force.", "", "Instructions", "You can choose one of the", "three remaining fighter", "planes in your arsenal,", "each with its own unique", "characteristics.", "", "Key Config", "2 - Move Forward", "4 - Move Left", "6 - Move Right", "8 - Move Backward", "5 - Fire", "1 - Bomb (25 energy)", "3 - Autofire On/Off"};
        }
    }

    /**
     * Called by the timer on every game tick while energy is positive. It fires player bullets on
     * the autofire or held-fire rhythm and launches a requested bomb.
     */
    public final void updateGame() {
        // The rate is recomputed every tick, so the faster rhythm ends as soon as speedBoost runs
        // out.
        volleyRate = (byte) (speedBoost > 0 ? 2 : 1);
        if (autofireOn || fireHeld) {
            volleyCounter++;
            // For example, with volleyRate 1 the counter fires when it reaches 3, and with
            // volleyRate 2 when it reaches 2.
            if (!(volleyCounter < 4 - volleyRate)) {
                // Each volley fired while the boost lasts uses one unit, so a boost of 30 covers
                // 30 volleys.
                if (speedBoost > 0) {
                    speedBoost--;
                }
                // Without power, one bullet leaves from the middle of the player. With power, two
                // bullets leave 10 pixels from the left edge and 12 from the right edge, and one
                // unit of power is used.
                if (powerLevel == 0) {
                    int posX = player.x + player.width / 2 - 1;
                    sprites.insertSorted(new Bullet((byte) 1, (byte) 1, 240, 320, posX, player.y - 6, 0, -22, 1, 11));
                } else {
                    int posX1 = player.x + 10;
                    sprites.insertSorted(new Bullet((byte) 1, (byte) 1, 240, 320, posX1, player.y - 6, 0, -22, 1, 11));
                    int posX2 = player.x + player.width - 12;
                    sprites.insertSorted(new Bullet((byte) 1, (byte) 1, 240, 320, posX2, player.y - 6, 0, -22, 1, 11));

                    powerLevel--;
                }
                volleyCounter = 0;
            }
        }
        // A bomb is launched from just below the player's y and travels upward. `hidden` stays
        // false until the Bullet sprite sets it back, which blocks a second bomb.
        if (bombRequested) {
            bomb.y = player.y + 12;
            bomb.dy = -16;
            bomb.hidden = false;
            bombRequested = false;
        }
    }

    /**
     * Inserts `aCount` explosions. A single one is centred in the box. Several are scattered on a
     * 5x5 grid within it, each with a starting frame delayed by 3 more than the last. aIndex
     * is incremented once for every insert that returned an index at or below it, and the adjusted
     * value is returned.
     */
    public static int addExplosions(byte aType, int aIndex, int aX, int aY, int aWidth, int aHeight, int aFrameWidth, int aFrameHeight, int aCount) {
        // A single explosion is centred: a 60-wide box at x 100 with a 20-wide frame puts it at
        // 100 + 20 = 120.
        if (aCount == 1) {
            if ((sprites.insertSorted(new ExplosionSprite(aType, 0, 240, 320, aX + (aWidth - aFrameWidth) / 2, aY + (aHeight - aFrameHeight) / 2, 3)) <= aIndex)) {
                ++aIndex;
            }
        } else {
            for (int i = 0; i < aCount; ++i) {
                // Column and row are each 0-4, so in a 60-wide box column 3 adds 3 * 60 / 5 = 36
                // pixels.
                byte column = (byte) (Math.abs(random.nextInt()) % 5);
                byte row = (byte) (Math.abs(random.nextInt()) % 5);
                // Each later explosion starts 3 frames further behind (0, -3, -6, ...) and 5
                // pixels lower, so a group spreads out in time and downwards.
                ExplosionSprite explosion = new ExplosionSprite(aType, -i * 3, 240, 320, aX + column * aWidth / 5, aY + row * aHeight / 5 + i * 5, 3);
                if (sprites.insertSorted(explosion) <= aIndex) {
                    ++aIndex;
                }
            }
        }
        return aIndex;
    }

    /**
     * Changes screen without blocking the caller. It shows a waiting id at once and lets a new
     * thread call enterScreen after a short pause.
     */
    public final void switchScreen(final int aScreenId) {
        this.hidden = false;
        this.screenId = 30;
        // The game, fighter select and upload screens wait on id 31, which shows an animated
        // "Loading" text. Every other target waits on 30, which keeps the last picture.
        if (aScreenId == 90 || aScreenId == 60 || aScreenId == 33) {
            this.screenId = 31;
        }
        new Thread() {
            public final void run() {
                try {
                    // Entering the game waits 600 ms in total, and every other screen waits 100
                    // ms.
                    if (aScreenId == 90) {
                        Thread.sleep(500);
                    }
                    Thread.sleep(100);
                } catch (Exception aException) {
                }
                enterScreen(aScreenId);
            }
        }.start();
    }

    /**
     * A failure while creating the player is swallowed here, and the field keeps whatever value it
     * had before.
     */
    private static final void initSound() {
        try {
            soundManager = new SoundPlayer();
        } catch (Exception aException) {
        }
    }

    /**
     * Loads what the target screen needs and then makes it current. screenId is assigned only at
     * the end, so the timer and paint keep using the waiting id while loading runs.
     */
    public final void enterScreen(int screen) {
        if (screen == 90) {
            // tick is parked at 10100 while the game loads; nextMission puts it back to 0.
            tick = 10100;
            initGame();
        } else if (screen == 11) {
            // The timer is created once and keeps running for the rest of the app. Later entries
            // to screen 11 only redo the sound, profile and image setup below.
            if (timer == null) {
                timer = new Timer();
                // Fires every 83 ms, about 12 ticks a second, on the timer's own thread.
                timer.schedule(new TimerTask() {

                    public final void run() {
                        // While hidden is set the counter and game logic stand still. The only
                        // exception is the repaint branch further down, which keeps the in-game
                        // curtain moving.
                        if (!hidden) {
                            tick++;
                            // Counting up to 10000 jumps back to 60, so the summary range above
                            // 10000 is entered only by code that sets tick directly.
                            if (tick == 10000) {
                                tick = 60;
                            }
                            // Asks for garbage collection every 100 ticks, roughly every 8
                            // seconds.
                            if (tick % 100 == 0) {
                                System.gc();
                            }
                            // With the cheat active the score is forced back to 0 on every tick.
                            if (cheatEnabled) {
                                score = 0;
                            }
                            if (screenId == 90) {
                                // Game logic runs only in the active window from tick 60 up to
                                // 9999 and only until the game is over; sprite updates and
                                // repaints below run regardless.
                                if (!gameOver && tick >= 60 && tick < 10000) {
                                    if (energy > 0) {
                                        updateGame();
                                    }
                                    // Every 10 ticks energy is checked. Normally it drops by 1
                                    // every 30 ticks, about 2.5 s, so 100 energy lasts about 250
                                    // s. Once it is at or below zero it drops every 10 ticks.
                                    if (tick % 10 == 0) {
                                        if (energy <= 0 || tick % 30 == 0) {
                                            energy--;
                                        }
                                        // Energy values 0, -1, -2, -3 and -4 each add one
                                        // explosion near the player, five in all, each at a random
                                        // offset of 0-16 pixels across and 0-12 down from x-7,
                                        // y-7.
                                        if (energy <= 0 && energy > -5) {
                                            player.savedFrame = 0;
                                            int xOffset = Math.abs(random.nextInt()) % 5;
                                            int yOffset = Math.abs(random.nextInt()) % 5;
                                            // Only the first explosion, at exactly 0 energy, sets
                                            // the player's frameTimer to 80.
                                            if (energy == 0) {
                                                player.frameTimer = 80;
                                            }
                                            sprites.insertSorted(new ExplosionSprite((byte) 1, 0, 240, 320, player.x - 7 + xOffset * 4, player.y - 7 + yOffset * 3, 3));
                                        }
                                        // Holding energy at -6 keeps the value from sinking
                                        // without limit once the explosions are over.
                                        if (energy < -6) {
                                            energy = -6;
                                        }
                                    }
                                    // Tick 2250 spawns the mission's boss group once. Missions 1
                                    // and 2 get a centred enemy of type 5, mission 2 adds two
                                    // type-7 escorts at x 48 and 192, and missions 3-5 get their
                                    // own type 8, two type 5 or one type 10.
                                    if (tick == 2250) {
                                        soundManager.play(6, 1);
                                        if (mission != 1 && mission != 2) {
                                            if (mission == 3) {
                                                int posX = 120 - Enemy.enemyFrames[4][0].getWidth() / 2;
                                                sprites.insertSorted(new Enemy((byte) 8, (byte) 1, 184, 240, 320, posX, -324, 0, 2, 1, 0, (byte) 0, false, 5));
                                            } else if (mission == 4) {
                                                sprites.insertSorted(new Enemy((byte) 5, (byte) 2, 60, 240, 320, 2, -132, 0, 4, 1, 0, (byte) 0, false, 10));
                                                sprites.insertSorted(new Enemy((byte) 5, (byte) 2, 60, 240, 320, 238 - Enemy.enemyFrames[4][0].getWidth(), -132, 0, 4, 1, 0, (byte) 0, false, 10));
                                            } else if (mission == 5) {
                                                sprites.insertSorted(new Enemy((byte) 10, (byte) 1, 100, 240, 320, 120 - Enemy.enemyFrames[3][0].getWidth() / 2, -66, 0, 7, 1, 0, (byte) 0, false, 10));
                                            }
                                        } else {
                                            // Centres a frame from row 4 of Enemy.enemyFrames: 120
                                            // minus half its width.
                                            int bossX = 120 - Enemy.enemyFrames[4][0].getWidth() / 2;
                                            sprites.insertSorted(new Enemy((byte) 5, (byte) 1, 60, 240, 320, bossX, -132, 0, 4, 1, 0, (byte) 0, false, 10));
                                            if (mission == 2) {
                                                int wingmanX = Enemy.enemyFrames[3][0].getWidth() / 2;
                                                sprites.insertSorted(new Enemy((byte) 7, (byte) 4, 25, 240, 320, 48 - wingmanX, -216, 0, 2, 1, 0, (byte) 0, false, 5));
                                                sprites.insertSorted(new Enemy((byte) 7, (byte) 4, 25, 240, 320, 192 - wingmanX, -216, 0, 2, 1, 0, (byte) 0, false, 5));
                                            }
                                        }
                                    } else if (tick % 40 == 0 && tick < 2200) {
                                        // Mission 2 pairs come on multiples of 200 that are not
                                        // multiples of 600 or 800: ticks 200, 400, 1000, 1400 and
                                        // 2000. side decides which of the two, at x 80 and 160,
                                        // starts 72 rather than 36 pixels higher.
                                        if (mission == 2 && tick % 200 == 0 && tick % 600 != 0 && tick % 800 != 0) {
                                            int half = Enemy.enemyFrames[3][0].getWidth() / 2;
                                            byte side = (byte) (Math.abs(random.nextInt()) % 2);
                                            sprites.insertSorted(new Enemy((byte) 7, (byte) 1, 5, 240, 320, 80 - half, -72 - (side == 0 ? 72 : 36), 0, 3, 1, 0, (byte) 0, false, 5));
                                            sprites.insertSorted(new Enemy((byte) 7, (byte) 1, 5, 240, 320, 160 - half, -72 - (side == 0 ? 36 : 72), 0, 3, 1, 0, (byte) 0, false, 5));
                                        } else if (mission == 5 && tick % 1200 == 0) {
                                            int bossX = 120 - Enemy.enemyFrames[3][0].getWidth() / 2;
                                            sprites.insertSorted(new Enemy((byte) 5, (byte) 3, 60, 240, 320, bossX, -132, 0, 4, 1, 0, (byte) 0, false, 10));
                                        } else if (tick % 360 != 0 && tick % 600 != 0) {
                                            if (tick % 520 == 0 || tick % 760 == 0) {
                                                if (mission != 1 && mission != 4) {
                                                    if (mission == 2) {
                                                        int half = Enemy.enemyFrames[3][0].getWidth() / 2;
                                                        byte lane = (byte) (Math.abs(random.nextInt()) % 3 + 1);
                                                        if (lane == 2) {
                                                            lane = 3;
                                                        }
                                                        if (lane == 3) {
                                                            lane = 5;
                                                        }
                                                        // Tick 1560 always uses lane 1 and 1520 always lane
                                                        // 5. The x position is lane * 40 minus half the
                                                        // frame width, so lane 5 sits at 200 - half.
                                                        if (tick % 1560 == 0) {
                                                            lane = 1;
                                                        } else if (tick % 1520 == 0) {
                                                            lane = 5;
                                                        }
                                                        sprites.insertSorted(new Enemy((byte) 7, (byte) 2, 15, 240, 320, lane * 240 / 6 - half, -144, 0, 2, 1, 0, (byte) 0, false, 5));
                                                    } else if (mission == 3) {
                                                        int half = Enemy.enemyFrames[3][0].getWidth() / 2;
                                                        // Mission 3 sends one type-7 enemy at x 80 on
                                                        // multiples of 520 and at 160 on multiples of 760,
                                                        // each minus half the frame width.
                                                        int side = tick % 520 == 0 ? 1 : 2;
                                                        sprites.insertSorted(new Enemy((byte) 7, (byte) 3, 25, 240, 320, side * 240 / 3 - half, -180, 0, 2, 1, 0, (byte) 0, false, 5));
                                                    } else if (mission == 5) {
                                                        // lane is 1-8, so x = lane * 240 / 9 - 7 runs from
                                                        // 19 for lane 1 to 206 for lane 8.
                                                        byte lane = (byte) (Math.abs(random.nextInt()) % 8 + 1);
                                                        sprites.insertSorted(new Enemy((byte) 11, (byte) 1, 10, 240, 320, lane * 240 / 9 - 7, -14, 0, 2, 1, 0, (byte) 1, false, 10));
                                                    }
                                                } else {
                                                    // Missions 1 and 4 use the value 320 here instead of
                                                    // a negative one. Multiples of 760 use x 20, and the
                                                    // others put the enemy 20 pixels in from the right
                                                    // edge.
                                                    int posX = tick % 760 == 0 ? 20 : 220 - Enemy.enemyFrames[3][0].getWidth();
                                                    sprites.insertSorted(new Enemy((byte) 4, (byte) 1, 12, 240, 320, posX, 320, 0, -3, 1, 0, (byte) 0, false, 10));
                                                }
                                            }
                                        } else if (mission != 1 && mission != 2) {
                                            // Multiples of 360 or 600 below 2200 (360, 600, 720,
                                            // 1080, 1200, 1440, 1800, 2160) spawn a heavier single
                                            // enemy. Mission 5 at 1200 was already handled by the
                                            // branch above.
                                            if (mission == 3) {
                                                int half = Enemy.enemyFrames[3][0].getWidth() / 2;
                                                byte lane = (byte) (Math.abs(random.nextInt()) % 3 + 1);
                                                if (lane == 2) {
                                                    lane = 3;
                                                }
                                                if (lane == 3) {
                                                    lane = 5;
                                                }
                                                sprites.insertSorted(new Enemy((byte) 7, (byte) 2, 15, 240, 320, lane * 240 / 6 - half, -144, 0, 2, 1, 0, (byte) 0, false, 5));
                                            } else if (mission == 4 || mission == 5) {
                                                // Missions 4 and 5 use x 60 on multiples of 600 and
                                                // otherwise 180 minus the frame width, which mirrors
                                                // it on the right.
                                                int posX = tick % 600 == 0 ? 60 : 180 - Enemy.enemyFrames[2][0].getWidth();
                                                sprites.insertSorted(new Enemy((byte) 9, (byte) 1, 10, 240, 320, posX, -38, 0, 2, 1, 0, (byte) 1, false, 10));
                                            }
                                        } else {
                                            // Missions 1 and 2 get a centred type-3 enemy. Mission
                                            // 1 uses strain 1 with 8 health and mission 2 uses
                                            // strain 2 with 12 health, and the last flag is 0 or 1
                                            // at random.
                                            byte strain = mission == 1 ? (byte) 1 : (byte) 2;
                                            int health = mission == 1 ? 8 : 12;
                                            int posX = 120 - Enemy.enemyFrames[2][0].getWidth() / 2;
                                            sprites.insertSorted(new Enemy((byte) 3, strain, health, 240, 320, posX, -38, 0, 7, 1, 0, (byte) (Math.abs(random.nextInt()) % 2), false, 10));
                                        }
                                    }
                                    // A second, independent schedule runs every 50 ticks below
                                    // 2200, so one tick can spawn from both schedules; for example
                                    // tick 200 does in mission 2.
                                    if (tick % 50 == 0 && tick < 2200) {
                                        // The one difficulty step of a mission happens here, at
                                        // tick 1000.
                                        if (tick == 1000) {
                                            difficulty++;
                                        }
                                        // The side-entering wave at the end of this chain takes
                                        // multiples of 300, and for missions 3-5 also odd
                                        // multiples of 150. Every other multiple of 50 goes
                                        // through the branches below.
                                        if (tick % 300 != 0 && (mission <= 2 || tick % 150 != 0)) {
                                            // Multiples of 200 or 350 go to the pair and diagonal
                                            // patterns after the next block, and multiples of 250
                                            // go to the formations inside it.
                                            if (tick % 200 != 0 && tick % 350 != 0) {
                                                if (tick % 250 == 0) {
                                                    if (mission == 1) {
                                                        // Mission 1 sends three enemies in a column 30
                                                        // pixels apart at x 36 or x 180. The last argument
                                                        // is 1 on the left side and -1 on the right side,
                                                        // and the speed value follows difficulty.
                                                        byte side = (byte) (Math.abs(random.nextInt()) % 2);
                                                        for (int i = 0; i < 3; i++) {
                                                            if (side == 0) {
                                                                sprites.insertSorted(new Enemy((byte) 1, (byte) 3, 1, 240, 320, 36, -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) 1, false, 10));
                                                            } else {
                                                                sprites.insertSorted(new Enemy((byte) 1, (byte) 3, 1, 240, 320, 180, -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) -1, false, 10));
                                                            }
                                                        }
                                                    } else if (mission == 2) {
                                                        // A V of five: the centre at x 108 and y -30, the
                                                        // next pair 28 pixels to each side at y -60, and the
                                                        // outer pair 56 pixels to each side at y -90.
                                                        // Mission 3 below uses the same V.
                                                        for (int i = 0; i < 5; i++) {
                                                            int xPos = 108;
                                                            int yPos = -30;
                                                            if (i == 1 || i == 2) {
                                                                xPos = 108 + (i == 1 ? -28 : 28);
                                                                yPos = -60;
                                                            } else if (i == 3 || i == 4) {
                                                                xPos = 108 + (i == 3 ? -56 : 56);
                                                                yPos = -90;
                                                            }
                                                            sprites.insertSorted(new Enemy((byte) 1, (byte) 1, 1, 240, 320, xPos, yPos, 0, 9, 3, 0, (byte) 10, false, 10));
                                                        }
                                                    } else if (mission == 3) {
                                                        for (int i = 0; i < 5; i++) {
                                                            int xPos = 108;
                                                            int yPos = -30;
                                                            if (i == 1 || i == 2) {
                                                                xPos = 108 + (i == 1 ? -28 : 28);
                                                                yPos = -60;
                                                            } else if (i == 3 || i == 4) {
                                                                xPos = 108 + (i == 3 ? -56 : 56);
                                                                yPos = -90;
                                                            }
                                                            sprites.insertSorted(new Enemy((byte) 1, (byte) 1, 1, 240, 320, xPos, yPos, 0, 9, 3, 0, (byte) 10, false, 10));
                                                        }
                                                    } else if (mission == 4 || mission == 5) {
                                                        // Missions 4 and 5 send two columns of three, one at
                                                        // each edge (x 10 and 206), spaced 40 pixels apart.
                                                        for (int i = 0; i < 3; i++) {
                                                            sprites.insertSorted(new Enemy((byte) 1, (byte) 12, 1, 240, 320, 10, -i * 40, 0, difficulty == 2 ? 6 : 9, 3, 0, (byte) 0, false, 10));
                                                            sprites.insertSorted(new Enemy((byte) 1, (byte) 12, 1, 240, 320, 206, -i * 40, 0, difficulty == 2 ? 6 : 9, 3, 0, (byte) 0, false, 10));
                                                        }
                                                    }
                                                } else if (tick % 50 == 0 || tick % 150 == 0) {
                                                    // Reached by the remaining multiples of 50, for
                                                    // example 50, 100 and 150. Strain 2 is used on
                                                    // multiples of 150, which only missions 1 and 2
                                                    // reach here.
                                                    int strain = 1;
                                                    if (tick % 150 == 0) {
                                                        strain = 2;
                                                    }
                                                    // lane 0-4 puts the column of three at x = 10 + 48 *
                                                    // lane, from 10 up to 202, and the last argument is
                                                    // 5 * lane.
                                                    byte lane = (byte) (Math.abs(random.nextInt()) % 5);
                                                    for (int i = 0; i < 3; i++) {
                                                        sprites.insertSorted(new Enemy((byte) 1, (byte) strain, 1, 240, 320, 10 + 48 * lane, -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) (5 * lane), false, 10));
                                                    }
                                                }
                                            } else if (mission == 1) {
                                                // Mission 1 pairs are 120 pixels apart: x 40 and 160
                                                // when side is 0, or 80 and 200 when side is 1.
                                                // Multiples of 200 use strain 1 and multiples of 350
                                                // use strain 2.
                                                byte side = (byte) (Math.abs(random.nextInt()) % 2);
                                                for (int i = 0; i < 3; i++) {
                                                    if (tick % 200 == 0) {
                                                        sprites.insertSorted(new Enemy((byte) 1, (byte) 1, 1, 240, 320, 40 * (side + 1), -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) (side * 5), false, 10));
                                                        sprites.insertSorted(new Enemy((byte) 1, (byte) 1, 1, 240, 320, 120 + 40 * (side + 1), -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) (side * 5), false, 10));
                                                    } else {
                                                        sprites.insertSorted(new Enemy((byte) 1, (byte) 2, 1, 240, 320, 40 * (side + 1), -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) (side * 5), false, 10));
                                                        sprites.insertSorted(new Enemy((byte) 1, (byte) 2, 1, 240, 320, 120 + 40 * (side + 1), -i * 30, 0, difficulty == 1 ? 7 : 12, 3, 0, (byte) (side * 5), false, 10));
                                                    }
                                                }
                                            } else if (mission == 4 || mission == 5) {
                                                for (int i = 0; i < 5; i++) {
                                                    // Five enemies in a diagonal 40 pixels apart.
                                                    // Multiples of 200 start at x 28 and step right to
                                                    // 188, the others start at 188 and step left. Each
                                                    // one is placed 20 pixels higher, from -30 to -110.
                                                    int posX = tick % 200 == 0 ? 28 + i * 240 / 6 : 188 - i * 240 / 6;
                                                    sprites.insertSorted(new Enemy((byte) 1, (byte) 11, 1, 240, 320, posX, -i * 20 - 30, 0, difficulty == 2 ? 9 : 12, 3, 0, (byte) 0, false, 10));
                                                }
                                            }
                                        } else {
                                            // This resets the static item-drop counters that the
                                            // type-2 enemies share before a new side-entering wave
                                            // starts.
                                            killsPerItem = 5;
                                            itemKills = 0;
                                            // side picks the entry edge and lane the height or
                                            // pattern used below, drawn once for all five members
                                            // of the wave.
                                            byte side = (byte) (Math.abs(random.nextInt()) % 2);
                                            byte lane = (byte) (Math.abs(random.nextInt()) % 5);
                                            // Side 0 starts just off the left edge at -30, and
                                            // side 1 at x 240 just off the right edge. Each member
                                            // is placed 30 or 40 pixels further out, so they enter
                                            // one after another.
                                            int xPos = -30;
                                            if (side == 1) {
                                                xPos = 240;
                                            }
                                            for (int i = 0; i < 5; i++) {
                                                if (mission == 1) {
                                                    if (side == 0) {
                                                        // Mission 1 flies in a straight line at y = 20 *
                                                        // lane + 53, from 53 for lane 0 to 133 for lane 4.
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 4, 1, 240, 320, xPos - i * 30, 20 * lane + 33 + 20, 12, 0, 8, 2, (byte) 0, true, 10));
                                                    } else {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 5, 1, 240, 320, xPos + i * 30, 20 * lane + 33 + 20, -12, 0, 8, 6, (byte) 0, true, 10));
                                                    }
                                                } else if (mission == 2) {
                                                    if (side == 0) {
                                                        // Mission 2 staggers the line down by 28 pixels per
                                                        // member, y 53 to 165.
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 6, 1, 240, 320, xPos - i * 40, 28 * i + 33 + 20, 12, 0, 6, 0, (byte) 0, true, 10));
                                                    } else {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 7, 1, 240, 320, xPos + i * 40, 28 * i + 33 + 20, -12, 0, 6, 3, (byte) 0, true, 10));
                                                    }
                                                } else if (mission == 3) {
                                                    if (side == 0) {
                                                        // Mission 3 uses y 160 for lanes 0-2 and y 80 for
                                                        // lanes 3-4, with a different last flag for the
                                                        // higher line.
                                                        if (lane < 3) {
                                                            sprites.insertSorted(new Enemy((byte) 2, (byte) 8, 1, 240, 320, xPos - i * 40, 160, 9, 0, 6, 0, (byte) 0, true, 10));
                                                        } else {
                                                            sprites.insertSorted(new Enemy((byte) 2, (byte) 8, 1, 240, 320, xPos - i * 40, 80, 9, 0, 6, 0, (byte) 1, true, 10));
                                                        }
                                                    } else if (lane < 3) {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 9, 1, 240, 320, xPos + i * 40, 160, -9, 0, 6, 3, (byte) 0, true, 10));
                                                    } else {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 9, 1, 240, 320, xPos + i * 40, 80, -9, 0, 6, 3, (byte) 1, true, 10));
                                                    }
                                                } else if (mission == 4) {
                                                    // Mission 4 sends a side wave on multiples of 600,
                                                    // stepping 18 pixels lower per member, and otherwise
                                                    // the same five-member V from above used by mission
                                                    // 5.
                                                    if (tick % 600 == 0) {
                                                        if (side == 0) {
                                                            sprites.insertSorted(new Enemy((byte) 2, (byte) 10, 1, 240, 320, xPos - i * 30, 53 + i * 18, 7, 0, 6, 3, (byte) 0, true, 10));
                                                        } else {
                                                            sprites.insertSorted(new Enemy((byte) 2, (byte) 10, 1, 240, 320, xPos + i * 30, 53 + i * 18, -7, 0, 6, 4, (byte) 0, true, 10));
                                                        }
                                                    } else {
                                                        // The V puts the lead at x 110 and y -40, then pairs
                                                        // at 72 and 148 at y -80, then 34 and 186 at y -120.
                                                        int posY = -40;
                                                        int posX = 110;
                                                        if (i == 1) {
                                                            posY = -80;
                                                            posX = 72;
                                                        } else if (i == 2) {
                                                            posY = -80;
                                                            posX = 148;
                                                        } else if (i == 3) {
                                                            posY = -120;
                                                            posX = 34;
                                                        } else if (i == 4) {
                                                            posY = -120;
                                                            posX = 186;
                                                        }
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 1, 1, 240, 320, posX, posY, 0, 9, 3, 0, (byte) 10, true, 10));
                                                    }
                                                } else if (mission == 5) {
                                                    // Mission 5 picks a column at x 70 or 150 on
                                                    // multiples of 900, the V on other multiples of 600,
                                                    // and otherwise a column at x 38 or 182.
                                                    if (tick % 900 == 0) {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 1, 1, 240, 320, 80 * (side + 1) - 10, -i * 40, 0, difficulty > 2 ? 7 : 12, 3, 0, (byte) (5 * side), true, 10));
                                                    } else if (tick % 600 == 0) {
                                                        int posY = -40;
                                                        int posX = 110;
                                                        if (i == 1) {
                                                            posY = -80;
                                                            posX = 72;
                                                        } else if (i == 2) {
                                                            posY = -80;
                                                            posX = 148;
                                                        } else if (i == 3) {
                                                            posY = -120;
                                                            posX = 34;
                                                        } else if (i == 4) {
                                                            posY = -120;
                                                            posX = 186;
                                                        }
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 1, 1, 240, 320, posX, posY, 0, 9, 3, 0, (byte) 10, true, 10));
                                                    } else if (side == 0) {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 3, 1, 240, 320, 38, -i * 40, 0, difficulty == 2 ? 6 : 9, 3, 0, (byte) 1, true, 10));
                                                    } else {
                                                        sprites.insertSorted(new Enemy((byte) 2, (byte) 3, 1, 240, 320, 182, -i * 40, 0, difficulty == 2 ? 6 : 9, 3, 0, (byte) -1, true, 10));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Sprites update and the frame repaints on every game tick, also
                                // outside the active window and after game over, so explosions and
                                // curtains keep moving.
                                sprites.updateAll();
                                repaint();
                                serviceRepaints();
                            } else if (screenId == 11 || screenId == 31 || screenId == 12 || screenId == 33 || screenId == 60) {
                                // Menu, loading, upload and fighter-select screens repaint every
                                // tick for their blinking and animated parts.
                                repaint();
                                serviceRepaints();
                            } else if (screenId == 50 && fadeStep > 0) {
                                repaint();
                                serviceRepaints();
                            } else if (screenId == 50) {
                                repaint();
                                serviceRepaints();
                            } else if (screenId == 70) {
                                repaint();
                                serviceRepaints();
                            } else if (screenId == 20) {
                                // The exit screen stays visible for 2 s, blocking the timer
                                // thread, before the app is destroyed.
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception aException) {
                                }
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                        } else if (screenId == 90 && tick < 10100) {
                            // While hidden in game only repaints happen, which lets drawGame move
                            // the pause curtain; once tick reaches 10100 even these stop.
                            repaint();
                            serviceRepaints();
                        }
                    }
                }, 0, 83);
            }
            // A new sound player is created on every entry to screen 11.
            initSound();
            String userId = "";
            // The app properties gid and uid build the score profile. If reading them fails, the
            // profile gets whatever gid was read and an empty second value.
            try {
                userId = midlet.getAppProperty("gid");
                String sessionId = midlet.getAppProperty("uid");
                profile = new ScoreRecord(userId, sessionId);
            } catch (Exception aException) {
                profile = new ScoreRecord(userId, "");
            }
            try {
                // The palette is loaded before the title image, since decodeImage depends on it.
                paletteData = readResource("/Uni.p");
                logoImage = Image.createImage("/MainLogo.png");
                titleImage = decodeImage(211, 88, 256, readResource("/ABigSkyWar.d"), paletteData, 0, 0, 0);
            } catch (Exception aException) {
                System.out.println("Image not found\n" + aException);
            }
            tick = 0;
            // The splash screen is dropped and this canvas becomes the displayed screen.
            midlet.splashScreen.logo = null;
            midlet.splashScreen = null;
            midlet.display.setCurrent(midlet.canvas);
            // Sound 0 on channel 1 starts as soon as the title is shown.
            soundManager.play(0, 1);
        } else if (screen == 12) {
            tick = 10100;
            // menuItems is still null only on the first visit, when the second logo image is
            // loaded. Later visits restart sound 0 on channel 1 instead.
            if (menuItems == null) {
                try {
                    logoImage = Image.createImage("/MainLogo2.png");
                } catch (Exception aException) {
                    System.out.println("Image not found\n" + aException);
                }
            } else {
                soundManager.play(0, 1);
            }
            // The order of these entries must match the indices used in handleMenuKey, 0 for start
            // game through 5 for exit.
            menuItems = new String[]{"Start Game", "High Score", "Options", "About", "Help", "Exit"}; // top menu
            tick = 0;
            fadeStep = 0;
        } else if (screen == 60) {
            // Fighter select opens on the middle fighter.
            overlayState = 1;
            try {
                // Selector and fighter images are decoded on the first visit only and reused
                // afterwards.
                if (selectImages == null) {
                    selectImages = new Image[3];
                    byte[] selectData = readResource("/Select.d");
                    for (int i = 0; i < 3; i++) {
                        selectImages[i] = decodeImage(32, 32, 256, selectData, paletteData, 0, 0, i);
                    }
                }
                if (heroImages == null) {
                    heroImages = new Image[3];
                    for (int i = 0; i < heroImages.length; i++) {
                        byte[] heroData = readResource("/Hero" + (i + 1) + ".d");
                        heroImages[i] = decodeImage(38, 30, 256, heroData, paletteData, 0, 0, 0);
                    }
                }
            } catch (Exception aException) {
            }
            tick = 0;
        } else if (screen == 42 || screen == 41 || screen == 50 || screen == 70) {
            // Only help (41) and about (42) need text; high score and options draw their own fixed
            // strings.
            if (screen != 50 && screen != 70) {
                loadText(screen);
            }
            selection = 0;
            scrollOffset = 0;
            try {
                // The arrow pair is decoded once, for every text screen except the high score. The
                // second arrow is the same frame drawn with transform 2.
                if (screen != 50 && arrowImages == null) {
                    arrowImages = new Image[2];
                    byte[] arrowData = readResource("/LRUD.d");
                    arrowImages[0] = decodeImage(9, 9, 256, arrowData, paletteData, 0, 0, 0);
                    arrowImages[1] = decodeImage(9, 9, 256, arrowData, paletteData, 0, 2, 0);
                }
            } catch (Exception aException) {
            }
            tick = 0;
        } else if (screen == 33) {
            // The new thread replaces the previous reference, so any older request thread sees it
            // is no longer current and quits.
            networkThread = new Thread(this);
            networkThread.start();
        }
        // The id switches only after loading, followed by an immediate repaint and a garbage
        // collection.
        screenId = screen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    private void drawGame() {
        // The background is drawn first and the full-redraw request is used up at once, so only
        // one frame redraws every tile.
        drawScroll(bufferGraphics, transitioning);
        transitioning = false;
        sprites.paintAll(bufferGraphics);
        // The top-right corner shows the score, or the cheat notice when the cheat is active.
        if (cheatEnabled) {
            BitmapFont.drawText("Cheat Enable", 238, 3, (byte) 1, (byte) 2);
        } else {
            BitmapFont.drawText(score + "", 238, 2, (byte) 1, (byte) 2);
        }
        // The energy icon always sits at 2,2, with its number clamped to 0 for display.
        bufferGraphics.drawImage(statusImages[2], 2, 2, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawText(String.valueOf(energy >= 0 ? energy : 0), 18, 3, (byte) 1, (byte) 0);
        // The speed and power icons stack below the energy icon. The power icon moves up to y 15
        // when there is no speed boost, and each number is shown divided by 3, so a boost of 30
        // shows 10.
        if (speedBoost > 0) {
            bufferGraphics.drawImage(statusImages[0], 2, 15, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawText(String.valueOf(speedBoost / 3), 18, 16, (byte) 1, (byte) 0);
        }
        if (powerLevel > 0) {
            bufferGraphics.drawImage(statusImages[1], 2, speedBoost > 0 ? 29 : 15, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawText(String.valueOf(powerLevel / 3), 18, speedBoost > 0 ? 30 : 16, (byte) 1, (byte) 0);
        }
        if (!gameOver) {
            // The briefing plays while tick <= 50, unless the game is paused or in the exit
            // dialog.
            if (tick <= 50 && !pauseLocked) {
                if (tick <= 30) {
                    BitmapFont.drawText(mission < 5 ? "Mission " + mission : "Final Mission", 120, 135, (byte) 2, (byte) 1);
                }
                for (int i = 0; i < 4; i++) {
                    if ((tick >= 5 + i * 5 && tick <= 35 + i * 5)) {
                        BitmapFont.drawText(missionBriefing[i], 120, 158 + i * 12, (byte) 1, (byte) 1);
                    }
                }
            } else if (tick > 10000 && !pauseLocked) {
                // The summary lines appear one after another every 5 ticks from tick 10001, and
                // each stays 30 ticks.
                if (tick <= 10030) {
                    BitmapFont.drawText(mission < 5 ? "Mission " + mission + " accomplished" : "All missions accomplished", 120, 135, (byte) 1, (byte) 1);
                }
                if (tick >= 10005 && tick <= 10035) {
                    BitmapFont.drawText("Energy: ", 70, 150, (byte) 1, (byte) 0);
                    BitmapFont.drawText(String.valueOf(energy), 170, 150, (byte) 1, (byte) 2);
                }
                if (tick >= 10010 && tick <= 10040) {
                    BitmapFont.drawText("Power: ", 70, 160, (byte) 1, (byte) 0);
                    BitmapFont.drawText(String.valueOf(powerLevel), 170, 160, (byte) 1, (byte) 2);
                }
                if ((tick >= 10015 && tick <= 10045)) {
                    BitmapFont.drawText("Speed: ", 70, 170, (byte) 1, (byte) 0);
                    BitmapFont.drawText(String.valueOf(speedBoost), 170, 170, (byte) 1, (byte) 2);
                }
                if (tick >= 10020 && tick <= 10050) {
                    BitmapFont.drawText("Total: ", 70, 180, (byte) 1, (byte) 0);
                    BitmapFont.drawText(cheatEnabled ? "Cheat Enable" : String.valueOf(score), 170, 180, (byte) 1, (byte) 2);
                }
                // From tick 10061 the curtain closes 12 pixels per frame; 11 frames take it from 0
                // to 132.
                if (tick > 10060) {
                    if (fadeStep < 132) {
                        drawCurtain();
                        fadeStep += 12;
                    } else if (mission >= 5 && tick < 10100) {
                        soundManager.play(8, 1);
                        bufferGraphics.setColor(0, 0, 0);
                        bufferGraphics.fillRect(0, 0, 240, 320);
                        BitmapFont.drawText("The End", 120, 135, (byte) 3, (byte) 1);
                        BitmapFont.drawText("The enemy invasion forces", 120, 180, (byte) 1, (byte) 1);
                        BitmapFont.drawText("are retreating. You have", 120, 192, (byte) 1, (byte) 1);
                        BitmapFont.drawText("completed all the missions.", 120, 204, (byte) 1, (byte) 1);
                    } else {
                        // Setting tick to 10100 blanks this frame while nextMission prepares the
                        // next mission.
                        tick = 10100;
                        nextMission();
                    }
                }
            }
        } else {
            // Once the game is over, and once tick is at least 10, the curtain closes. After that
            // the score is saved with an upload flag of 0, and the high-score screen follows.
            BitmapFont.drawText("Game Over", 120, 160, (byte) 2, (byte) 1);
            if (tick >= 10) {
                if (fadeStep < 132) {
                    drawCurtain();
                    fadeStep += 12;
                } else {
                    tick = 10100;
                    profile.saveData(score, 0, profile.playerName, profile.phoneNumber);
                    switchScreen(50);
                }
            }
        }
        // While hidden, a pause or dialog closes the curtain, freezing the background until it
        // reaches 132. After resuming it opens again, and at 0 it clears hidden and restores
        // 1-pixel scrolling.
        if (hidden) {
            drawCurtain();
            if (pauseLocked && fadeStep < 132) {
                scrollSpeed = 0;
                fadeStep += 12;
            } else if (!pauseLocked && fadeStep > 0) {
                fadeStep -= 12;
                if (fadeStep <= 0) {
                    hidden = false;
                    scrollSpeed = 1;
                }
            }
        }
        if (overlayState == 1) {
            // The highlight appears only once the curtain is nearly closed, behind YES at x 75 or
            // behind NO at x 115.
            if (selection == 0 && fadeStep >= 120) {
                drawSpinner(49, 75, 174, 12);
            } else if (fadeStep >= 120) {
                drawSpinner(50, 115, 174, 12);
            }
            BitmapFont.drawText("Exit game?", 120, 155, (byte) 2, (byte) 1);
            // The selected answer is drawn in font 2 and 3 pixels higher than the other one.
            BitmapFont.drawText("YES", 100, 160 + (selection == 0 ? 12 : 15), selection == 0 ? (byte) 2 : (byte) 1, (byte) 1);
            BitmapFont.drawText("NO", 140, 160 + (selection == 0 ? 15 : 12), selection == 0 ? (byte) 1 : (byte) 2, (byte) 1);
            BitmapFont.drawText("Select", 5, 305, (byte) 1, (byte) 0);
            BitmapFont.drawText("Cancel", 235, 305, (byte) 1, (byte) 2);
        } else if (overlayState == 2) {
            BitmapFont.drawText("Pause", 120, 160, (byte) 2, (byte) 1);
            BitmapFont.drawText("Resume", 5, 310, (byte) 1, (byte) 0);
        }
        // From tick 10100 on, the whole game frame is painted black.
        if (tick >= 10100) {
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Draws the two black bars, fadeStep pixels wide from each side.
     */
    private static void drawCurtain() {
        // While the bars are not fully closed, the next drawScroll is told to redraw every tile
        // row.
        if (fadeStep < 120) {
            transitioning = true;
        }
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, fadeStep, 320);
        bufferGraphics.fillRect(240 - fadeStep, 0, fadeStep, 320);
        // The loading text appears only when the curtain is fully closed at the end of a mission
        // or game.
        if (fadeStep >= 120 && tick >= 10060) {
            BitmapFont.drawText("Loading", 120, 155, (byte) 2, (byte) 1);
            BitmapFont.drawText("Please wait ...", 120, 170, (byte) 1, (byte) 1);
        }
    }

    private void drawTitle() {
        bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawImage(titleImage, 120, 18, Graphics.TOP | Graphics.HCENTER);
        // "Press Any Key" blinks: it shows for 5 ticks and hides for 5, roughly 0.4 s each.
        if (screenId == 11) {
            if (tick % 10 >= 5) {
                return;
            }
            BitmapFont.drawText("Press Any Key", 120, 275, (byte) 1, (byte) 1);
        } else {
            // The highlight is 50 pixels wider than the selected entry, measured in font 3, and
            // centred on the screen.
            int width = BitmapFont.measureText(menuItems[menuIndex], (byte) 3) + 50;
            for (int i = 0; i < menuItems.length; i++) {
                if (i != menuIndex) {
                    BitmapFont.drawText(menuItems[i], 120, 131 + i * 22, (byte) 4, (byte) 1);
                }
            }
            // Entries are 22 pixels apart. The selected one is drawn last in font 3 over the
            // highlight, and the others use font 4.
            drawSpinner(width, 120 - width / 2, 132 + menuIndex * 22 - 1, 18);
            BitmapFont.drawText(menuItems[menuIndex], 120, 130 + menuIndex * 22, (byte) 3, (byte) 1);
        }
    }

    /**
     * Draws 14 nested filled ellipses that shrink towards the centre and grow lighter. The whole
     * set pulses by shifting inward by up to 4 pixels.
     */
    private void drawSpinner(int width, int x, int y, int height) {
        int rings = 14;
        // Each ring moves in by a third of the size split into 14 steps. Width 150 gives 150 / 3 /
        // 14 = 3 pixels per ring on each side.
        int stepX = width / 3 / rings;
        int stepY = height / 3 / rings;
        // Small heights give a step of 0, for example 17 / 3 / 14 = 0, so the step is raised to 1.
        if (stepY == 0) {
            stepY = 1;
        }
        // rippleFrame 0-7 gives offsets 0, 1, 2, 3, 4, 3, 2, 1, moving the rings in and back out.
        int offset = rippleFrame > 4 ? 8 - rippleFrame : rippleFrame;
        for (int i = 0; i < rings; i++) {
            bufferGraphics.setColor(5 + 16 * i, 42 + 14 * i, 69 + 12 * i);
            bufferGraphics.fillArc(x + stepX * i + offset, y + stepY * i + offset, width - 2 * stepX * i - 2 * offset, height - 2 * stepY * i - 2 * offset, 0, 360);
        }
        rippleFrame++;
        if (rippleFrame == 8) {
            rippleFrame = 0;
        }
    }

    private void drawHighScore() {
        bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawImage(titleImage, 120, 18, Graphics.TOP | Graphics.HCENTER);
        BitmapFont.drawText("High Score", 120, 120, (byte) 3, (byte) 1);
        BitmapFont.drawText("Highest Score:", 120, 165, (byte) 1, (byte) 1);
        // scores[0] is shown as the highest score and scores[1] as the last one.
        BitmapFont.drawText(String.valueOf(profile.scores[0]), 120, 180, (byte) 2, (byte) 1);
        // The last score is shown when it was uploaded or is 0. When it is nonzero and not
        // uploaded yet, a highlight spinner is drawn behind it.
        if (profile.scores[1] != 0 && profile.uploaded == 0 || profile.uploaded == 1 || profile.scores[1] == 0) {
            if (profile.scores[1] != 0 && profile.uploaded == 0) {
                drawSpinner(100, 70, 225, 14);
            }
            BitmapFont.drawText(String.valueOf(profile.scores[1]), 120, 225, (byte) 2, (byte) 1);
        }
        BitmapFont.drawText("Last Score:", 120, 210, (byte) 1, (byte) 1);
        BitmapFont.drawText("Upload", 17, 301, (byte) 1, (byte) 0);
        BitmapFont.drawText("Back", 218, 301, (byte) 1, (byte) 2);
        // Entering the screen after a game finds fadeStep at 132, and each frame opens the curtain
        // 12 pixels.
        if (fadeStep > 0) {
            fadeStep -= 12;
        }
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, fadeStep, 320);
        bufferGraphics.fillRect(240 - fadeStep, 0, fadeStep, 320);
    }

    /**
     * Three fighters are drawn 40 pixels apart at y 164, 204 and 244. The highlight and the
     * animated selector move with overlayState.
     */
    private void drawFighterSelect() {
        bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawImage(titleImage, 120, 18, Graphics.TOP | Graphics.HCENTER);
        BitmapFont.drawText("Choose your", 120, 120, (byte) 2, (byte) 1);
        BitmapFont.drawText("fighter", 120, 140, (byte) 2, (byte) 1);
        drawSpinner(95, 100, 162 + overlayState * 40, 35);
        BitmapFont.drawText("Shield: Good", 120, 170, (byte) 1, (byte) 0);
        BitmapFont.drawText("Speed: Slow", 120, 180, (byte) 1, (byte) 0);
        BitmapFont.drawText("Shield: Normal", 120, 210, (byte) 1, (byte) 0);
        BitmapFont.drawText("Speed: Normal", 120, 220, (byte) 1, (byte) 0);
        BitmapFont.drawText("Shield: Poor", 120, 250, (byte) 1, (byte) 0);
        BitmapFont.drawText("Speed: Fast ", 120, 260, (byte) 1, (byte) 0);
        // The selector frame cycles 0, 1, 2 with tick, changing on every tick.
        int selectFrame = 2;
        if (tick % 3 < 1) {
            selectFrame = 0;
        } else if (tick % 3 < 2) {
            selectFrame = 1;
        }
        bufferGraphics.drawImage(selectImages[selectFrame], 52, 163 + overlayState * 40, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(heroImages[0], 50, 164, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(heroImages[1], 50, 204, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(heroImages[2], 50, 244, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawText("Select", 17, 301, (byte) 1, (byte) 0);
        BitmapFont.drawText("Back", 218, 301, (byte) 1, (byte) 2);
    }

    private void drawHelp() {
        bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        if (screenId == 42) {
            bufferGraphics.drawImage(titleImage, 120, 18, Graphics.TOP | Graphics.HCENTER);
        }
        BitmapFont.drawText(screenId == 42 ? "About" : "Help", 120, screenId == 42 ? 120 : 15, (byte) 3, (byte) 1);
        int last = -scrollOffset / 14 + 16;
        if (last > helpLines.length) {
            last = helpLines.length;
        }
        for (int i = -scrollOffset / 14; i < last; i++) {
            if (i != 0 && helpLines[i - 1].equals("")) {
                // a line following an empty one is drawn as a heading
                BitmapFont.drawText(helpLines[i], 120, (screenId == 42 ? 145 : 45) + (screenId == 42 ? 12 : 14) * i + scrollOffset - 1, (byte) 2, (byte) 1);
            } else {
                BitmapFont.drawText(helpLines[i], 120, (screenId == 42 ? 152 : 49) + (screenId == 42 ? 12 : 14) * i + scrollOffset, (byte) 1, (byte) 1);
            }
        }
        // The up arrow shows once the text has been scrolled.
        if (scrollOffset < 0) {
            bufferGraphics.drawImage(arrowImages[0], 116, 297, Graphics.TOP | Graphics.LEFT);
        }
        // The down arrow shows while lines remain below: 15 < 30 at offset 0, but 30 < 30 fails at
        // -210.
        if (15 - scrollOffset / 14 < helpLines.length - 1) {
            bufferGraphics.drawImage(arrowImages[1], 116, 304, Graphics.TOP | Graphics.LEFT);
        }
        BitmapFont.drawText("Back", 218, 301, (byte) 1, (byte) 2);
    }

    private void drawOptions() {
        if (logoImage != null) {
            bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        }
        bufferGraphics.drawImage(titleImage, 120, 18, Graphics.TOP | Graphics.HCENTER);
        BitmapFont.drawText("Options", 120, 120, (byte) 3, (byte) 1);
        // The highlight sits behind whichever of the two values is selected, sound or autofire.
        if (selection == 0) {
            drawSpinner(150, 45, 179, 17);
        }
        BitmapFont.drawText("Sound", 120, 165, (byte) 1, (byte) 1);
        BitmapFont.drawText("Sound " + (soundManager.enabled ? "On" : "Off"), 120, 180, (byte) 2, (byte) 1);
        if (selection == 1) {
            drawSpinner(172, 34, 224, 17);
        }
        BitmapFont.drawText("Key Config:", 120, 210, (byte) 1, (byte) 1);
        BitmapFont.drawText("Autofire " + (autofireOn ? "On" : "Off"), 120, 225, (byte) 2, (byte) 1);
        BitmapFont.drawText("Back", 218, 301, (byte) 1, (byte) 2);
    }

    private void drawConnecting() {
        if (logoImage != null) {
            bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        }
        // Screen 31 shows "Please wait" with 0-3 animated dots.
        if (screenId == 31) {
            String message = "Please wait ...";
            BitmapFont.drawText("Loading", 120, 145, (byte) 2, (byte) 1);
            // tick % 12 / 3 adds one dot every 3 ticks. The x position is computed from the full
            // text, so the words stay still while the dots grow.
            BitmapFont.drawText(message.substring(0, message.length() - 3 + tick % 12 / 3), 120 - BitmapFont.measureText(message, (byte) 1) / 2, 165, (byte) 1, (byte) 0);
        } else if (screenId == 33) {
            // "Connecting ..." gets the same dot animation, left aligned; any other status title
            // is drawn centred at y 120.
            BitmapFont.drawText(statusTitle.equals("Connecting ...") ? statusTitle.substring(0, statusTitle.length() - 3 + tick % 12 / 3) : statusTitle, statusTitle.equals("Connecting ...") ? 120 - BitmapFont.measureText(statusTitle, (byte) 2) / 2 : 119, statusTitle.equals("Connecting ...") ? 130 : 120, (byte) 2, statusTitle.equals("Connecting ...") ? (byte) 0 : (byte) 1);
            BitmapFont.drawText(statusMessage, 119, 150, (byte) 2, (byte) 1);
            // Mode 2 hides the detail text, since on success it holds the returned player name.
            if (requestMode != 2) {
                try {
                    // wrap the detail text at word boundaries
                    int length = statusDetail.length();
                    int yOffset = 0;
                    // The line limit is the screen width divided by the character width less one.
                    // A width of 7 gives 40 characters per line.
                    int maxChars = 240 / (BitmapFont.smallCharWidth - 1);
                    int lineHeight = BitmapFont.smallCharHeight + 3;
                    int pos = 0;
                    while (pos < length) {
                        if (pos + maxChars < length) {
                            // The break goes at the last space within the limit, and the space
                            // itself is skipped. A word longer than a line is cut at the limit.
                            int space = statusDetail.lastIndexOf(' ', pos + maxChars);
                            // With a limit of 40 from pos 0 and the last space at 37, characters
                            // 0-36 are drawn and the next line starts at 38. With no space in
                            // range, the line is cut after 40 characters.
                            int end = space >= pos ? space : pos + maxChars;
                            BitmapFont.drawText(statusDetail.substring(pos, end), 119, 175 + yOffset, (byte) 1, (byte) 1);
                            pos = end == space ? space + 1 : end;
                            yOffset += lineHeight;
                        } else {
                            BitmapFont.drawText(statusDetail.substring(pos), 119, 175 + yOffset, (byte) 1, (byte) 1);
                            pos = length;
                        }
                    }
                } catch (Exception aException) {
                }
            }
            BitmapFont.drawText("Cancel", 218, 301, (byte) 1, (byte) 2);
        }
    }

    private static void drawExit() {
        bufferGraphics.drawImage(logoImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        // The exit screen stops both sound channels, so the app ends silently.
        soundManager.stop(0);
        soundManager.stop(1);
        bufferGraphics.drawImage(titleImage, 120, 18, Graphics.TOP | Graphics.HCENTER);
        BitmapFont.drawText("Powered by", 120, 165, (byte) 2, (byte) 1);
        BitmapFont.drawText("Example Games Studio", 120, 185, (byte) 1, (byte) 1);
        BitmapFont.drawText("www.studio.example", 120, 197, (byte) 1, (byte) 1);
    }

    /**
     * On the title screen any key opens the menu; on the menu, fire, 5 or key -6 opens the
     * highlighted entry.
     */
    private void handleMenuKey(int keyValue) {
        int gameAction = getGameAction(keyValue);
        if (screenId == 11) {
            switchScreen(12);
            return;
        }
        if (gameAction == FIRE || keyValue == KEY_NUM5 || keyValue == -6) {
            soundManager.play(2, 1);
            if (menuIndex == 0) {
                switchScreen(60);
                menuIndex = 0;
            } else if (menuIndex == 1) {
                switchScreen(50);
            } else if (menuIndex == 2) {
                switchScreen(70);
            } else if (menuIndex == 3) {
                switchScreen(42);
            } else if (menuIndex == 4) {
                switchScreen(41);
            } else {
                switchScreen(20);
            }
        } else if (gameAction == UP || keyValue == KEY_NUM2) {
            // Up from the first entry wraps to the last, and down from the last wraps to the
            // first.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (menuItems.length - 1);
            }
        } else if (gameAction == DOWN || keyValue == KEY_NUM8) {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
        }
        repaint();
        serviceRepaints();
    }

    private void handleHighScoreKey(int keyValue) {
        // Key -7 returns to the menu, and key -6 starts an upload.
        if (keyValue == -7) {
            switchScreen(12);
        } else if (keyValue == -6) {
            // Upload: submit the score for a known player, otherwise ask for a password first.
            requestMode = profile.playerName.equals("") ? 1 : 3;
            switchScreen(33);
        }
    }

    private void handleOptionsKey(int aKey) {
        if (aKey == -7) {
            switchScreen(12);
        } else {
            int action = getGameAction(aKey);
            // With only two rows, either up or down flips the selection between them.
            if (action == UP || aKey == KEY_NUM2 || action == DOWN || aKey == KEY_NUM8) {
                soundManager.play(7, 1);
                selection = (byte) (1 - selection);
            } else if (selection == 0) {
                // Any other key toggles the selected option. Sound off also stops channel 0, and
                // sound on restarts sound 0.
                soundManager.play(7, 1);
                if (soundManager.enabled) {
                    soundManager.stop(0);
                    soundManager.enabled = false;
                } else {
                    soundManager.enabled = true;
                    soundManager.play(0, 1);
                }
            } else if (selection == 1) {
                soundManager.play(7, 1);
                autofireOn = !autofireOn;
            }
        }
        // tick is reset after every key, which restarts the screen's tick-driven animation.
        tick = 0;
        repaint();
        serviceRepaints();
    }

    private void handleFighterKey(int aKey) {
        // Going back resets overlayState to 0, because in game the same field means no overlay.
        if (aKey == -7) {
            overlayState = 0;
            switchScreen(12);
        } else if (aKey == -6) {
            // Key -6 or fire starts the game with the fighter in overlayState, which initGame
            // reads.
            switchScreen(90);
        } else {
            int action = getGameAction(aKey);
            // Up and down move between fighters 0 and 2 without wrapping, and the move sound plays
            // only when the choice actually changes.
            if (action == FIRE) {
                soundManager.play(2, 1);
                switchScreen(90);
                repaint();
                serviceRepaints();
                return;
            } else if (action == UP || aKey == KEY_NUM2) {
                if (overlayState <= 0) {
                    repaint();
                    serviceRepaints();
                    return;
                }
                soundManager.play(7, 1);
                overlayState--;
                repaint();
                serviceRepaints();
                return;
            } else if (action != DOWN && aKey != KEY_NUM8) {
                repaint();
                serviceRepaints();
                return;
            } else if (overlayState >= 2) {
                repaint();
                serviceRepaints();
                return;
            } else {
                soundManager.play(7, 1);
                overlayState++;
                repaint();
                serviceRepaints();
                return;
            }
        }

    }

    private void handleHelpKey(int keyValue) {
        if (keyValue == -7) {
            switchScreen(12);
            return;
        }
        int gameAction = getGameAction(keyValue);
        // Paging down needs at least one line beyond the next 15. With 31 lines it moves from 0 to
        // -210 once and then stops.
        if (gameAction == DOWN || keyValue == KEY_NUM8) {
            if (16 - scrollOffset / 14 < helpLines.length) {
                scrollOffset -= 210;
            }
        } else if ((gameAction == UP || keyValue == KEY_NUM2) && scrollOffset < 0) {
            scrollOffset += 210;
        }
        repaint();
        serviceRepaints();
    }

    private void handleGameKey(int aKey) {
        // Key -6 works only while energy lasts. It opens the exit dialog with NO selected, or
        // resumes from pause, or acts on the dialog's current answer.
        if (aKey == -6 && energy > 0) {
            // The dialog starts with the curtain open and pauseLocked set, so drawGame closes the
            // curtain and freezes the scroll.
            if (overlayState == 0) {
                fadeStep = 0;
                pauseLocked = true;
                selection = 1;
                overlayState = 1;
                hidden = true;
                repaint();
                serviceRepaints();
                return;
            }
            // Resuming clears pauseLocked but leaves hidden set, so drawGame reopens the curtain
            // before play continues.
            if (overlayState == 2) {
                pauseLocked = false;
                overlayState = 0;
                return;
            }
            if (selection == 0) {
                switchScreen(12);
                return;
            }
            pauseLocked = false;
            overlayState = 0;
            return;
        } else if (aKey == -7) {
            // Key -7 closes any overlay the same way resuming does.
            if (overlayState > 0) {
                pauseLocked = false;
                overlayState = 0;
                repaint();
                serviceRepaints();
                return;
            }
        } else if (overlayState > 0) {
            // While an overlay is open, left and right pick YES or NO and fire confirms; other
            // keys do nothing.
            int action = getGameAction(aKey);
            if (action == LEFT || aKey == KEY_NUM4) {
                soundManager.play(7, 1);
                selection = 0;
                repaint();
                serviceRepaints();
                return;
            } else if (action == RIGHT || aKey == KEY_NUM6) {
                soundManager.play(7, 1);
                selection = 1;
                repaint();
                serviceRepaints();
                return;
            } else if (action == FIRE || aKey == KEY_NUM5) {
                soundManager.play(2, 1);
                if (selection == 0) {
                    switchScreen(12);
                    return;
                }
                pauseLocked = false;
                overlayState = 0;
                return;
            }
        } else if (!gameOver && overlayState == 0 && tick >= 60 && tick < 10000 && energy > 0) {
            // Play keys count only in the active window with energy left. moveDirection is 1 for
            // left, 2 for right, 3 for up and 4 for down.
            int action = getGameAction(aKey);
            if (action == FIRE || aKey == KEY_NUM5) {
                fireHeld = true;
            } else if (action == LEFT || aKey == KEY_NUM4) {
                player.moveDirection = 1;
                // `frame` records the first sideways direction pressed. Pressing up or down
                // clears a sideways value.
                if (player.frame == 0) {
                    player.frame = 1;
                }
                player.savedFrame = 1;
            } else if (action == RIGHT || aKey == KEY_NUM6) {
                player.moveDirection = 2;
                if (player.frame == 0) {
                    player.frame = 2;
                }
                player.savedFrame = 2;
            } else if (action == UP || aKey == KEY_NUM2) {
                player.moveDirection = 3;
                if (player.frame == 1 || player.frame == 2) {
                    player.frame = 0;
                }
            } else if (action == DOWN || aKey == KEY_NUM8) {
                player.moveDirection = 4;
                if (player.frame == 1 || player.frame == 2) {
                    player.frame = 0;
                }
            } else if (aKey == KEY_NUM1 && energy > 25 && bomb.hidden) {
                // A bomb needs more than 25 energy and no bomb already out. It plays sound 5 on
                // channel 2 and charges 25 energy at once.
                soundManager.play(5, 2);
                bombRequested = true;
                energy -= 25;
            } else if (aKey == KEY_NUM3) {
                autofireOn = !autofireOn;
            }
            // key sequence # * 0 enables the cheat
            if (cheatStep == 0 && aKey == KEY_POUND) {
                cheatStep = 1;
            } else if (cheatStep == 1 && aKey == KEY_STAR) {
                cheatStep = 2;
            } else if (cheatStep == 2 && aKey == KEY_NUM0) {
                energy += 100;
                cheatStep = 0;
                cheatEnabled = true;
                // The cheat adds 100 energy, capped at 999.
                if (energy > 999) {
                    energy = 999;
                    return;
                }
                return;
            } else {
                cheatStep = 0;
                return;
            }
        }

    }

    /**
     * Any key release during play stops the player, straightens its frame and clears its motion;
     * releasing fire also ends held fire.
     */
    private void handleKeyRelease(int aKey) {
        int action = getGameAction(aKey);
        if (!gameOver && overlayState == 0 && tick >= 0) {
            if (action == FIRE || aKey == KEY_NUM5) {
                fireHeld = false;
            }
            player.frame = 0;
            player.moveDirection = 0;
            player.dx = 0;
            player.dy = 0;
        }
    }

    /**
     * Performs one HTTP POST for the upload screen in the mode set by requestMode. It puts the
     * outcome into the status strings and returns to the high-score screen after a pause. A
     * successful mode 2 request instead chains into mode 3.
     */
    public final void run() {
        statusTitle = "Connecting ...";
        statusMessage = "";
        statusDetail = "";
        repaint();
        requestFailed = false;
        // The thread remembers itself so it can tell whether a cancel or a newer request has
        // replaced it.
        Thread currentThread = Thread.currentThread();
        String baseUrl = "";
        String queryString = "";
        try {
            baseUrl = midlet.getAppProperty("url");
            // Mode 1 sends pn only. Mode 2 adds pw and gid. Mode 3 sends the platform name, the
            // player name, gid, the stored timestamp, the last score and submitFlag.
            if (requestMode == 1) {
                queryString = "pn=" + profile.phoneNumber;
            } else if (requestMode == 2) {
                queryString = "pn=" + profile.phoneNumber + "&pw=" + profile.password + "&gid=" + midlet.getAppProperty("gid");
            } else {
                queryString = "pm=" + System.getProperty("microedition.platform") + "&uid=" + profile.playerName + "&gid=" + midlet.getAppProperty("gid") + "&vc=" + profile.timestamp + "&sc=" + profile.scores[1] + "&f=" + submitFlag;
            }
        } catch (Exception aException) {
            // Any exception while building the request is reported as an authentication failure,
            // with the email app property as detail, and no connection is made.
            statusTitle = "Authentication";
            statusMessage = "Failed!!!";
            try {
                statusDetail = midlet.getAppProperty("email");
            } catch (Exception aException2) {
            }
            repaint();
            requestFailed = true;
        }
        if (!requestFailed) {
            HttpConnection connection = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                connection = (HttpConnection) Connector.open(baseUrl);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // After each step that can block, a replaced thread returns at once, leaving the
                // screen and the profile untouched.
                if (currentThread != networkThread) {
                    return;
                }
                try {
                    outputStream = connection.openOutputStream();
                    if (currentThread != networkThread) {
                        return;
                    }
                    if (queryString != null) {
                        outputStream.write(queryString.getBytes());
                    }
                } catch (IOException aException) {
                    // Any write failure becomes an IOException for the outer catch, which reports
                    // a connection error.
                    throw new IOException("Connection error.");
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException aException) {
                    }
                    // The stream is cleared so the final cleanup does not close it a second time.
                    outputStream = null;
                }
                if (currentThread != networkThread) {
                    return;
                }
                // Only an HTTP 200 response is read; every other code is reported as a connection
                // error.
                if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    statusTitle = "Retrieving data...";
                    repaint();
                    inputStream = connection.openInputStream();
                    if (currentThread != networkThread) {
                        return;
                    }
                    if (inputStream != null) {
                        try {
                            StringBuffer dataBuffer = new StringBuffer();
                            int charCode;
                            // The body is read byte by byte, each byte taken as one character.
                            while ((charCode = inputStream.read()) != -1) {
                                dataBuffer.append((char) charCode);
                            }
                            // In mode 3 the flag drops to 0 as soon as a response body has been
                            // read, before it is parsed.
                            if (requestMode == 3) {
                                submitFlag = 0;
                            }
                            String statusValue = dataBuffer.toString();
                            try {
                                int separatorOffset;
                                // The body is a number, optionally followed by '|' and detail
                                // text. For example "12|name" gives the status "12" and the detail
                                // "name"; with no '|' the whole body is the number.
                                if ((separatorOffset = statusValue.indexOf('|')) != -1) {
                                    statusValue = dataBuffer.toString().substring(0, separatorOffset);
                                    statusDetail = dataBuffer.toString().substring(separatorOffset + 1);
                                }
                            } catch (Exception aException) {
                                System.out.println("Data passing error!!!");
                            }
                            // A body that is not a number throws here and is reported by the catch
                            // below as failing to retrieve data.
                            int statusType = Integer.parseInt(statusValue);
                            // Status 0 is a rejection: the stored phone number and password are
                            // cleared, and the message depends on whether this was mode 1 or not.
                            if (statusType == 0) {
                                profile.phoneNumber = "";
                                profile.password = "";
                                if (requestMode == 1) {
                                    statusTitle = "Invalid phone";
                                    statusMessage = "number!!!";
                                } else {
                                    statusTitle = "Authentication";
                                    statusMessage = "Failed!!!";
                                }
                                try {
                                    statusDetail = midlet.getAppProperty("email");
                                } catch (Exception aException) {
                                }
                                requestFailed = true;
                            } else if (statusType > 100) {
                                // Any status above 100 shows as ranking over 100.
                                statusTitle = "Ranking:";
                                statusMessage = "over 100";
                            } else if (requestMode == 1) {
                                statusTitle = "Successfully";
                                statusMessage = "send.";
                                statusDetail = "You will receive a password via SMS shortly.  Once you get your password, try uploading your score again.";
                            } else if (requestMode == 2) {
                                statusTitle = "Verified";
                                statusMessage = "Please wait...";
                                // A successful mode 2 request stores the returned detail as the
                                // player name used by later mode 3 uploads.
                                profile.playerName = statusDetail;
                            } else if (requestMode == 3) {
                                statusTitle = "Ranking";
                                // In mode 3 the number itself is shown as the ranking; a response
                                // of "7" shows "Ranking" and "7".
                                statusMessage = statusValue;
                            }
                            // The last score is saved again. Its uploaded flag becomes 1 only for
                            // a mode 3 request that was not rejected, which includes a ranking
                            // over 100.
                            profile.saveData(profile.scores[1], requestMode == 3 && statusType != 0 ? 1 : 0, profile.playerName, profile.phoneNumber);
                        } catch (Exception aException) {
                            statusTitle = "Failed to retrive";
                            statusMessage = "data!!!";
                            try {
                                statusDetail = midlet.getAppProperty("email");
                            } catch (Exception aException2) {
                            }
                            requestFailed = true;
                        }
                        repaint();
                    } else {
                        statusTitle = "Connection";
                        statusMessage = "Error!!!";
                        try {
                            statusDetail = midlet.getAppProperty("email");
                        } catch (Exception aException) {
                        }
                        requestFailed = true;
                    }
                } else {
                    statusTitle = "Connection";
                    statusMessage = "Error!!!";
                    try {
                        statusDetail = midlet.getAppProperty("email");
                    } catch (Exception aException) {
                    }
                    requestFailed = true;
                }
            } catch (Exception aException) {
                statusTitle = "Connection";
                statusMessage = "Error!!!";
                try {
                    statusDetail = midlet.getAppProperty("email");
                } catch (Exception aException2) {
                }
                requestFailed = true;
            } finally {
                // The connection and both streams are closed on every path, and errors during
                // closing are ignored.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception aException) {
                }
            }
            repaint();
        }
        // A replaced thread stops here without clearing credentials or changing the screen.
        if (currentThread != networkThread) {
            return;
        }
        // Failed phone or password requests (modes 1 and 2) wipe the stored phone number and
        // password and save that; failed score uploads keep them.
        if (requestFailed && requestMode < 3) {
            profile.phoneNumber = "";
            profile.password = "";
            profile.saveData(profile.scores[1], 0, profile.playerName, profile.phoneNumber);
        }
        // The result stays on screen for 3 s, or 5 s after a failed mode 1 or mode 2 request, and
        // not at all after a successful mode 2 request.
        int delayTime = 3000;
        if (requestMode == 1 && requestFailed) {
            delayTime = 5000;
        } else if (requestMode == 2) {
            if (requestFailed) {
                delayTime = 5000;
            } else {
                delayTime = 0;
            }
        }
        try {
            Thread.sleep(delayTime);
        } catch (Exception aException) {
        }
        if (currentThread != networkThread) {
            return;
        }
        // A verified password goes straight on to the score upload. The new thread becomes
        // networkThread, and this thread ends without changing the screen.
        if (requestMode == 2 && !requestFailed) {
            requestMode = 3;
            networkThread = new Thread(this);
            networkThread.start();
        } else {
            switchScreen(50);
        }
        System.gc();
    }

    /**
     * Prepares scrolling over aMapData: tile size, how many columns and rows cover the screen, and
     * where in the map drawing starts.
     */
    private void setupScroll(byte[] aMapData, byte[] aPreviousMap, byte aScrollSpeed, boolean aStopAtEnd, byte aDirection) {
        this.scrollMap = aMapData;
        this.oldMap = aPreviousMap;
        this.scrollSpeed = aScrollSpeed;
        tileWidth = mapTiles[0].getWidth();
        tileHeight = mapTiles[0].getHeight();
        this.scrollDirection = aDirection;
        if (this.scrollDirection == 2) {
            // Vertical scrolling with 30-pixel tiles gives 8 columns and 320 / 30 + 1 + 1 = 12
            // rows. The extra row is the one sliding in at the top.
            columns = 240 / tileWidth + (240 % tileWidth > 0 ? 1 : 0);
            rows = 320 / tileHeight + 1 + (320 % tileHeight > 0 ? 1 : 0);
        } else {
            // The sideways layout swaps the screen sides: with 30-pixel tiles that is 11 columns
            // and 240 / 30 + 1 = 9 rows.
            columns = 320 / tileHeight + (320 % tileHeight > 0 ? 1 : 0);
            rows = 240 / tileWidth + 1 + (240 % tileWidth > 0 ? 1 : 0);
        }
        rowLength = columns;
        mapRows = this.scrollMap.length / columns;
        // Drawing starts at the map's last screenful. A line of 400 tiles is 50 rows of 8, so
        // drawStart = 400 - 8 * 12 = 304 and the last 12 rows are shown first.
        drawStart = this.scrollMap.length - columns * rows;
        rowIndex = 0;
        pixelOffset = 0;
        // mapWrapped starts true, so a stopAtEnd scroll can stop on its first pass through the
        // map.
        mapWrapped = true;
        scrollStopped = false;
        this.stopAtEnd = aStopAtEnd;
        // The background copy is created on the first call only and reused for every later
        // mission.
        if (scrollGraphics == null) {
            oldScreenImage = Image.createImage(240, 320);
            scrollGraphics = oldScreenImage.getGraphics();
        }
    }

    /**
     * Shifts last frame's picture by scrollSpeed pixels and draws only the new top row of tiles.
     * When aFullRedraw is set, every visible row is redrawn instead.
     */
    private void drawScroll(Graphics aGraphics, boolean aFullRedraw) {
        if (scrollDirection == 2) {
            // Last frame's background is put on the target shifted by scrollSpeed: down for
            // vertical scrolling, left for sideways. A stopped scroll puts it unshifted.
            aGraphics.drawImage(oldScreenImage, 0, scrollStopped ? 0 : scrollSpeed, Graphics.TOP | Graphics.LEFT);
        } else {
            aGraphics.drawImage(oldScreenImage, scrollStopped ? 0 : -scrollSpeed, 0, Graphics.TOP | Graphics.LEFT);
        }
        scrollGraphics.setClip(0, 0, 240, 320);
        // The shifted picture becomes the new background copy, and only the tiles drawn below are
        // added to it.
        scrollGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int index = drawStart;
        for (int i = 0; i < rows; ++i) {
            for (int cursor = 0; cursor < columns; ++cursor) {
                // Normally only row 0, the row sliding in above the top edge, is drawn. index
                // advances only for tiles actually drawn, so row 0 always reads from drawStart.
                if (aFullRedraw || i <= 0) {
                    byte mapIndex = scrollMap[index];
                    int drawX = cursor * tileWidth;
                    // Row 0 sits at y = pixelOffset - tileHeight. pixelOffset grows by the same
                    // scrollSpeed the picture was shifted, so the redrawn row lines up with its
                    // shifted part.
                    int drawY = (i - 1) * tileHeight + pixelOffset;
                    if (scrollDirection != 2) {
                        // Sideways, row i becomes a column, placed further left the larger i is
                        // and moved left by pixelOffset.
                        drawX = (rows - 1) * tileWidth - i * tileWidth - pixelOffset;
                        drawY = cursor * tileHeight;
                    }
                    scrollGraphics.drawImage(mapTiles[mapIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    index++;
                }
            }
        }
        // The finished background is put on the target; sprites and HUD are drawn over it
        // afterwards by drawGame.
        aGraphics.drawImage(oldScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // once a full tile has scrolled past, rotate the map by one row
        if (pixelOffset >= tileHeight) {
            pixelOffset = 0;
            rowIndex++;
            // A new array is built for each rotation. The map's last row moves to the front and
            // every other row moves back by one, so the screen shows the next earlier row of the
            // map.
            byte[] newMap = new byte[scrollMap.length];
            int shiftLen = (mapRows - 1) * rowLength;
            // With a previous map, rows flow between the two maps: the previous map's last row
            // enters this map at the front, and this map's last row is pushed onto the front of
            // the previous map.
            if (oldMap != null) {
                System.arraycopy(oldMap, shiftLen, newMap, 0, rowLength);
                System.arraycopy(oldMap, 0, oldMap, rowLength, shiftLen);
                System.arraycopy(scrollMap, shiftLen, oldMap, 0, rowLength);
            } else {
                System.arraycopy(scrollMap, shiftLen, newMap, 0, rowLength);
            }
            System.arraycopy(scrollMap, 0, newMap, rowLength, shiftLen);
            // With stopAtEnd, scrolling halts after mapRows - rows rotations, when the map's first
            // row reaches the top. A 50-row map with 12 visible rows stops after 38 rotations.
            if (stopAtEnd && mapWrapped && rowIndex == mapRows - rows) {
                scrollStopped = true;
            }
            // After a full pass through the map the row counter starts again at 0.
            if (rowIndex == mapRows) {
                rowIndex = 0;
                mapWrapped = true;
            }
            scrollMap = newMap;
        }
        // A stopped scroll keeps its offset, so the same picture is drawn from then on.
        if (!scrollStopped) {
            pixelOffset += scrollSpeed;
        }
    }
}
