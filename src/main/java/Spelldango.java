/*
 * Runs a full-screen canvas game: the player walks a 176x320-pixel map of 16-pixel tiles from the
 * bottom row to an exit at the top, collecting coins while objects drift sideways through the
 * rows, killing on contact in some rows and carrying the player in river rows 5 to 9, where
 * standing on nothing is fatal. One thread loops in run(), calling updateState() at most once per
 * pass after 80 ms of frame time build up, to drive a state machine, and updateGameLogic() every
 * pass for movement scaled by frame time, then painting synchronously. Key callbacks only record
 * keys into shared static fields, which state handlers consume through clearInput().
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every piece of game state is a static field, so all instances would share one game; the
 * constructor only stores the MIDlet and display, and start() must be called to begin the loop.
 */
public final class Spelldango extends FullCanvas implements Runnable {

    /**
     * Frame sizes of enemySprites: index 0 for the strips a1 to a3, index 1 for a4; moveCells also
     * uses them, via type minus 4, as the width a leftward type 4 or 5 object must pass off-screen
     * before it is removed.
     */
    public static final int[] frameWidths = { 34, 45 };

    /**
     * Matching frame heights; the effect spawns in updateState use half of them to place effects
     * vertically on an object.
     */
    public static final int[] frameHeights = { 32, 36 };

    /**
     * Re-entry guard for paint(): set at the start and cleared at the end, so a nested call
     * returns without drawing.
     */
    public static boolean painting = false;

    /**
     * Image cache keyed by resource path through the parallel imageCachePaths array; loadImage
     * fills the first slot with a null path and returns the stored Image on later requests for the
     * same path.
     */
    public static Image[] imageCache = new Image[32];

    public static String[] imageCachePaths = new String[32];

    /**
     * state selects the branch in updateState, updateGameLogic and paint: 0 setup, 1 loading, 2
     * splash, 3 sound prompt, 4 menu entry, 5 menu, 6, 7 and 9 text pages, 8 after the last level,
     * 10 leave menu, 11 level done, 12 level load, 13 play. frameTime is the length of the
     * previous run() pass in milliseconds.
     */
    public static int state, frameTime;

    /**
     * Milliseconds waiting to become a state tick: each pass adds its time capped at 80, and run()
     * spends 80 per tick. With 30 ms passes it reads 0, 30, 60, 90, so the fourth pass ticks and
     * leaves 10.
     */
    public static int tickAccum;

    // Screen
    public static int screenWidth, screenHeight;

    /**
     * areaHeight keeps the full canvas height while screenHeight is later reduced by the HUD;
     * centerX, centerY and baseY are midpoints used for layout, and centerY is recomputed for the
     * playfield once the HUD height is known.
     */
    public static int areaHeight, centerX, centerY, baseY;

    // Top of the drawing area; the canvas is full screen, so it is 0
    public static int areaTop;

    /**
     * clipWidth keeps the real canvas width; xOffset is how much wider than 176 it is, half of
     * which shifts all drawing right so black bars fill both sides.
     */
    public static int clipWidth, xOffset;

    /**
     * Height of the HUD image; the playfield is drawn this far down and bufferImage is this tall.
     */
    public static int headerHeight;

    // Camera
    public static int scrollFixedX, scrollFixedY;

    /**
     * Integer camera offsets taken from the 8.8 fixed-point scrollFixedX/Y by >> 8; they are added
     * to map coordinates when drawing, so they range from 0 down to the screen size minus the
     * 176x320 map.
     */
    public static int cameraX, cameraY;

    // Camera dead zone
    public static int deadZoneX, deadZoneY;

    // Map
    public static int[][] cellTypes, cellFixedX, cellFixedY, cellColumn,
            cellPhase, cellTimer, cellState;

    // Player
    public static int trafficPace;

    /**
     * Blocked tiles indexed [column][row], 11x20 to cover the 176x320 map; a nonzero entry ends
     * the player's step. Row 0 is blocked except that column 5 opens when the last coin is taken.
     */
    public static int[][] solidMap;

    // Spawn delay tables, indexed by traffic pace
    public static final int[] spawnJitter = { 16, 21, 11 };

    /**
     * Street rows: carDelay for types 2, 3 and 4, wideCarDelay for type 5.
     */
    public static final int[] carDelay = { 40, 53, 27 };

    public static final int[] wideCarDelay = { 46, 61, 31 };

    /**
     * Used for rows 14 and 16; unlike the others it ignores the level.
     */
    public static final int[] bikeDelay = { 50, 66, 37 };

    /**
     * Used for river rows 5 to 9, where the level lengthens the wait instead of shortening it.
     */
    public static final int[] riverDelay = { 44, 62, 30 };

    /**
     * Used for row 3, the only row that spawns types 17 and 18.
     */
    public static final int[] tramDelay = { 40, 53, 27 };

    /**
     * Per-row countdown for map rows 0 to 19; updateSpawns spawns in a row only when its timer is
     * 0, and the spawn helper then reloads it.
     */
    public static int[] spawnTimers;

    /**
     * Frame sequence indexed by an 8-step counter, giving a back-and-forth walk cycle; lodSprite
     * animates through it too.
     */
    public static final int[] walkFrames = { 1, 0, 0, 1, 1, 2, 2, 1 };

    // Player
    public static int playerFixedX, playerFixedY, facing, animTimer, lives,
            flashTimer;

    /**
     * The moving flags latch a step once started; updateGameLogic clears them at tile boundaries
     * outside the river, so a short press walks a whole tile.
     */
    public static boolean playerAlive, movingLeft, movingRight, movingUp,
            movingDown;

    /**
     * Coins still on the map; raised only for coins actually placed, lowered on pickup, and at 0
     * the exit opens.
     */
    public static int coinsLeft;

    // HUD for Timer
    public static int[] timerDigits;

    /**
     * Set when the player steps through the exit; movement stops and FIRE then completes the
     * level.
     */
    public static boolean reachedExit;

    /**
     * 1 after item 15: the river row the player stands on stops drifting, stops carrying the
     * player and pauses its spawn timer.
     */
    public static int powerActive;

    public static Random random = new Random();

    /**
     * bufferImage holds the composed HUD strip drawn at the top of each play frame; drawHud
     * repaints parts of it from hudImage when a value changes.
     */
    public static Image backgroundImage, hudImage, bufferImage;

    public static Graphics bufferGraphics;

    /**
     * menuImage and overlayImage are reassigned as states change (menuImage from /lb.png to
     * /m.png, overlayImage from /lj.png to /v.png).
     */
    public static Image menuImage, overlayImage, titleBackground;

    /**
     * Drawn at map x 80 on the top edge while coins remain.
     */
    public static Sprite doorSprite;

    /**
     * Draws coins, cell type 1.
     */
    public static Sprite flagSprite;

    /**
     * Indexed by cell type minus 2 for types 2 to 5.
     */
    public static Sprite[] enemySprites;

    /**
     * Types 6 and 7, drawn with sprite rows 1 and 0.
     */
    public static Sprite motorSprite;

    /**
     * Types 8 and 9, whose frame follows the cellState cycle.
     */
    public static Sprite sudSprite;

    /**
     * Type 10.
     */
    public static Sprite lodSprite;

    /**
     * Types 11 and 12.
     */
    public static Sprite wormSprite;

    /**
     * Types 17 and 18.
     */
    public static Sprite tramSprite;

    public static Sprite heroSprite;

    /**
     * Items 13 to 16, one sprite row per type.
     */
    public static Sprite itemSprite;

    /**
     * HUD digits; its raw image is also clipped for two extra HUD marks.
     */
    public static Sprite digitSprite;

    /**
     * Step counter shared by initStep and loadGameStep, reset to 0 before each; paint also draws
     * it as the progress bar length.
     */
    public static int loadStep;

    /**
     * Width of one progress bar segment, set from the canvas width in state 0.
     */
    public static int cellWidth;

    /**
     * The loop in run() continues only while this equals the running thread; volatile so stop()
     * from another thread is seen.
     */
    public static volatile Thread gameThread = null;

    public static TestMIDP midlet;

    public static Display display;

    /**
     * frameCount counts state ticks, drives animations and wraps above 100000; elapsedTime sums
     * capped pass times.
     */
    public static int frameCount, elapsedTime;

    /**
     * Set when the canvas is hidden and toggled by '*' in play; while set, updateGameLogic and the
     * per-tick play work are skipped.
     */
    public static boolean paused;

    /**
     * messageIndex selects a textLines entry shown in play for messageTimer ticks; entries 21 and
     * above do not count down.
     */
    public static int messageTimer, messageIndex;

    /**
     * Per-level lane tables, 12 entries each: laneFlags gives the direction of street rows 13, 15
     * and 17, 1 meaning rightward.
     */
    public static int[][] laneFlags;

    /**
     * laneDeltas controls rows 14 and 16: -1 disables spawning, 1 sends type 6 rightward, 0 type 7
     * leftward.
     */
    public static int[][] laneDeltas;

    /**
     * laneSprites adds to the random range in spawnRiverRow for rows 5 to 9, raising the share of
     * types 8 and 9.
     */
    public static int[][] laneSprites;

    /**
     * 0 to 11; selects lane tables, coin layout, background, timer start and spawn delays.
     */
    public static int levelIndex;

    /**
     * True after leaving play for the menu with -7; the continue entry then returns to the game in
     * memory instead of the saved level.
     */
    public static boolean resumed;

    // Input
    public static boolean keyHandled = false;

    /**
     * pendingAction is a Canvas game action or the raw codes -6 and -7; lastDirection is the last
     * arrow action, read by scrollCamera; lastKeyCode is the raw code, used for '*'.
     */
    public static int pendingAction, lastDirection, lastKeyCode;

    /**
     * Held keys for play; keyPressed keeps at most one set.
     */
    public static boolean leftHeld, rightHeld, upHeld, downHeld, fireHeld;

    // Menu
    public static int menuIndex, menuScroll, menuVisibleRows;

    /**
     * Scroll position and visible line count of the text pages.
     */
    public static int listScroll, listVisibleRows;

    /**
     * Text entries loaded at startup and indexed by number throughout drawing, e.g. 1 to 6 menu
     * entries, 15 to 23 play messages, 25 to 27 long pages.
     */
    public static char[][] textLines;

    /**
     * Layout of the current text page as returned by wrapText.
     */
    public static int[] listLayout;

    // Music and sound effects
    public static final String[] soundFiles = { "/main.mid", "/end.mid",
            "/klakson.amr", "/sejm.amr", "/water.amr",
            "/vec.amr",
            "/lod.amr",
            "/salina.amr"
    };

    public static SoundController soundController;

    public static SoundPlayer[] sounds;

    /**
     * [0] sound flag (1 on, 0 off), [1] level to continue from, [2] lives; written to the store as
     * record 1.
     */
    public static byte[] saveData = new byte[4];

    public static RecordStore saveStore = null;

    /**
     * Appended after a wrapped line that was cut inside a word.
     */
    public static final char[] minusSign = "-".toCharArray();

    /**
     * [0] body font, medium on a 127-pixel-high canvas and small otherwise; [1] large font for
     * pause text and play messages.
     */
    public static Font[] fonts;

    /**
     * Font height plus one pixel of gap; menu, page and message layouts scale with it.
     */
    public static int lineSpacing;

    /**
     * Particle pool of 44 slots in parallel arrays; life above 0 marks a live slot, and positions
     * are 8.8 fixed point in map coordinates.
     */
    public static int[] particleFixedX = new int[44];

    public static int[] particleFixedY = new int[44];

    public static int[] particleSize = new int[44];

    public static int[] particleLife = new int[44];

    public static int[] particleAngle = new int[44];

    public static int[] particleVelX = new int[44];

    public static int[] particleVelY = new int[44];

    /**
     * One sine period over 90 entries with a peak of 254, so each entry is 4 degrees and index 22
     * is near the peak; callers wrap their indexes with % 90.
     */
    public static int[] sineTable = { 0, 17, 35, 53, 70, 87, 103, 119, 135,
            149, 163, 177, 189, 200, 211, 220, 229, 236, 242, 247, 251, 253,
            254, 254, 253, 251, 247, 242, 236, 229, 220, 211, 200, 189, 177,
            163, 149, 135, 119, 103, 87, 70, 53, 35, 17, 0, -17, -35, -53, -70,
            -87, -103, -119, -135, -149, -163, -177, -189, -200, -211, -220,
            -229, -236, -242, -247, -251, -253, -254, -254, -253, -251, -247,
            -242, -236, -229, -220, -211, -200, -189, -177, -163, -149, -135,
            -119, -103, -87, -70, -53, -35, -17 };

    /**
     * Frames for effects; frames 0 to 5 and 6 to 11 form two sets.
     */
    public static Sprite dropSprite;

    /**
     * Effect pool of 18 slots in map pixel coordinates.
     */
    public static int[] effectX = new int[18], effectY = new int[18],
            effectFrame = new int[18];

    public static boolean[] effectActive = new boolean[18];

    /**
     * Frames for puffs, three shown per puff.
     */
    public static Sprite sparkSprite;

    /**
     * Puff pool of 24 slots in map pixel coordinates.
     */
    public static int[] puffX = new int[24], puffY = new int[24],
            puffFrame = new int[24];

    public static boolean[] puffActive = new boolean[24];

    /**
     * Writes through this to static fields, so the latest instance's MIDlet and display are used
     * everywhere.
     */
    public Spelldango(TestMIDP midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Synchronized and guarded by gameThread, so repeated calls start only one loop thread.
     */
    public final synchronized void start() {
        if (gameThread == null) {

            // Keeps asking the display to show this canvas until it reports it as current, because
            // run() only updates while the canvas is current and shown.
            while (true) {
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                } else {
                    break;
                }
            }
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing gameThread makes run() leave its loop after the current pass.
     */
    public static final synchronized void stop() {
        gameThread = null;
        System.gc();
    }

    /**
     * Main loop: measures each pass, ticks the state machine from the accumulator, moves play
     * objects, then paints before the next pass.
     */
    public final void run() {
        long rtc;

        Thread thread = Thread.currentThread();

        // Loops while this thread is still the one in gameThread.
        while (thread == gameThread) {
            rtc = System.currentTimeMillis();

            Displayable d;
            // Updates and paints only while the canvas is current and shown; otherwise it sets
            // paused and waits 500 ms per pass.
            if ((d = Display.getDisplay(midlet).getCurrent()) == this
                    && d.isShown()) {

                // At most one tick per pass, so slow passes are never caught up with a burst of
                // ticks.
                if (tickAccum > 80) {
                    updateState();
                    tickAccum -= 80;
                }
                if (!paused)
                    updateGameLogic();

                // serviceRepaints makes the paint finish before the next pass, so paint sees state
                // between updates of this thread.
                repaint();
                serviceRepaints();

            } else {
                // The flag stays set on return; in play only '*' or a level load clears it, so a
                // game hidden while playing comes back paused.
                paused = true;

                try {
                    synchronized (this) {
                        this.wait(500L);
                    }
                } catch (InterruptedException ie) {
                }
            }

            // The pass time feeds updateGameLogic's step sizes and the tick accumulator, both
            // capped at 80 ms so a stall cannot cause a large jump.
            frameTime = (int) (System.currentTimeMillis() - rtc);

            if (frameTime < 80) {
                tickAccum += frameTime;
            } else {
                tickAccum += 80;
            }
        }
    }

    /**
     * Calls closeRecordStore until the store reports it is not open, since MIDP needs one close
     * per open; any other exception is retried. A null store is ignored.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean closed = false;
        while (!closed) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException rsnoe) {
                closed = true;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens or creates the store; an empty one gets record 1 written from saveData with sound on
     * and level 0, otherwise record 1 replaces saveData. Any exception leaves saveData as it was.
     */
    private static void loadSave() {
        try {
            saveStore = RecordStore.openRecordStore("FR031", true);

            if (saveStore.getNumRecords() == 0) {
                saveData[0] = 1;
                saveData[1] = 0;
                saveStore.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = saveStore.getRecord(1);
            }
            closeStore(saveStore);
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes the store and adds saveData as its only record, so the next loadSave finds the
     * progress as record 1 again. Any exception ends the method silently.
     */
    private static void resetSave() {
        try {
            RecordStore.deleteRecordStore("FR031");
            saveStore = RecordStore.openRecordStore("FR031", true);
            saveStore.addRecord(saveData, 0, saveData.length);

            closeStore(saveStore);
        } catch (Exception ex) {
        }
    }

    /**
     * Clearing the sign bit of nextInt() keeps the remainder in 0 to bound - 1; bound must be
     * positive or the remainder throws ArithmeticException.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Performs one slice of startup per call and returns true once steps 0 to 13 have run; state 1
     * calls it once per tick so paint can show loadStep as a bar. Later steps rely on earlier
     * ones: step 3 allocates the enemySprites array used by level loading, step 12 the timer
     * digits.
     */
    private boolean initStep() {

        if (loadStep == 0) {
            // Centers come from the full canvas width before it is clamped: a 240-pixel canvas
            // gives centerX 120, xOffset 64 and screenWidth 176.
            clipWidth = screenWidth;
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            baseY = centerY;

            // The playfield is 176 pixels wide; wider screens get side bars
            if (screenWidth > 176) {
                xOffset = screenWidth - 176;
                screenWidth = 176;
            }

            // Half sizes of the camera dead zone around the screen center, using the center before
            // the HUD is subtracted: on a 176x208 canvas deadZoneX = 88 - 48 = 40 and deadZoneY =
            // 104 - 81 = 23, with deadZoneY held at 0 on short screens.
            deadZoneX = centerX - 48;
            deadZoneY = centerY - (80 + 1);

            if (deadZoneY < 0) {
                deadZoneY = 0;
            }

            fonts = new Font[2];

            // A medium font is chosen only when the canvas is exactly 127 pixels high.
            if (screenHeight == 127)
                fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            else
                fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // Every text layout spaces lines by this value.
            lineSpacing = fonts[0].getHeight() + 1;
            fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        } else if (loadStep == 1) {

            loadText();

        } else if (loadStep == 2) {

            loadSave();

        } else if (loadStep == 3) {

            enemySprites = new Sprite[4];

            // Up to 6 objects per map row
            cellTypes = new int[6][20];
            // All seven cell arrays are indexed [slot][row], six slots per map row. cellTypes: 0
            // empty, 1 coin, 2 to 5 enemySprites objects, 6 and 7 motorSprite, 8 and 9 sudSprite,
            // 10 lodSprite, 11 and 12 wormSprite, 13 to 16 items, 17 and 18 tramSprite.
            cellFixedX = new int[6][20];
            cellFixedY = new int[6][20];
            cellColumn = new int[6][20];
            cellPhase = new int[6][20];
            cellTimer = new int[6][20];
            cellState = new int[6][20];

            // One countdown per map row, rows 0 to 19.
            spawnTimers = new int[20];

            // Blocked tiles, indexed [column][row]
            solidMap = new int[11][20];

            // Clears the map, then blocks two fixed tiles and the whole top row; level loading
            // re-blocks column 5 of row 0 and taking the last coin opens it, making that tile the
            // exit.
            for (int i = 0; i < 11; ++i) {
                for (int j = 0; j < 20; ++j) {
                    solidMap[i][j] = 0;
                }
            }
            solidMap[4][11] = 1;
            solidMap[8][18] = 1;

            for (int i = 0; i < 11; ++i) {
                solidMap[i][0] = 1;
            }

        } else if (loadStep == 4) {

            // The first sound loads alone in this step and the other seven in the next, spreading
            // the work over two bar segments.
            sounds = new SoundPlayer[8];
            soundController = new SoundController();

            sounds[0] = new SoundPlayer(soundFiles[0]);
            sounds[0].load();

        } else if (loadStep == 5) {

            for (int i = 1; i < 8; ++i) {
                sounds[i] = new SoundPlayer(soundFiles[i]);
                sounds[i].load();
            }
        } else if (loadStep == 6) {

            // With the HUD height known, screenHeight becomes the playfield height under the HUD
            // and centerY is recomputed; areaHeight keeps the full height.
            hudImage = loadImage("/p.png");
            headerHeight = hudImage.getHeight();
            screenHeight = areaHeight - headerHeight;
            centerY = screenHeight >> 1;

        } else if (loadStep == 7) {
            flagSprite = new Sprite("/fl.png", 12, 22);

        } else if (loadStep == 8) {
            heroSprite = new Sprite("/he.png", 16, 27);

        } else if (loadStep == 9) {
            menuImage = loadImage("/lb.png");
            overlayImage = loadImage("/lj.png");
            doorSprite = new Sprite("/door.png", 16, 16);

        } else if (loadStep == 10) {
            dropSprite = new Sprite("/d.png", 8, 8);

            sparkSprite = new Sprite("/k.png", 5, 9);

        } else if (loadStep == 11) {

            itemSprite = new Sprite("/it.png", 12, 16);

        } else if (loadStep == 12) {

            initLaneTables();

        } else if (loadStep == 13) {

            digitSprite = new Sprite("/pf.png", 9, 16);

            // Preselects entry 1, since entry 0 is hidden when there is no saved progress.
            menuIndex = 1;

        }

        // After step 13 loadStep is 14 and true is returned.
        loadStep++;
        if (loadStep > 13)
            return true;
        return false;
    }

    /**
     * Loads the menu picture and works out how many of the six entries fit in two thirds of the
     * height: areaHeight 128 with lineSpacing 13 gives (85 - 8) / 13 = 5 rows, while 208 with 15
     * gives 8, capped to 6.
     */
    private static void updateMenuLayout() {

        menuImage = loadImage("/m.png");

        menuVisibleRows = ((areaHeight << 1) / 3 - 8) / lineSpacing;

        if (menuVisibleRows > 6) {
            menuVisibleRows = 6;
        }

        // Skip the "continue" entry when there is no saved progress
        if (6 > menuVisibleRows && saveData[1] <= 0 && !resumed) {
            menuScroll = 1;
        } else {
            menuScroll = 0;
        }
    }

    /**
     * Drops the menu picture reference and requests garbage collection before level data loads.
     */
    private static void unloadMenuImage() {
        menuImage = null;

        System.gc();
    }

    /**
     * Loads a level in fourteen slices, one per state-12 tick, returning true after step 13. When
     * resumed is set, level content, traffic and pools are kept and only images and the HUD buffer
     * are rebuilt, matching what unloadGameImages dropped.
     */
    private static boolean loadGameStep() {

        if (loadStep == 0) {

            // Backgrounds repeat every three levels: levels 0, 3, 6 and 9 use /b1.png.
            backgroundImage = loadImage("/b" + (levelIndex % 3 + 1) + ".png");

        } else if (loadStep == 1) {
            enemySprites[0] = new Sprite("/a1.png", frameWidths[0],
                    frameHeights[0]);

        } else if (loadStep == 2) {

            enemySprites[1] = new Sprite("/a2.png", frameWidths[0],
                    frameHeights[0]);

        } else if (loadStep == 3) {

            enemySprites[2] = new Sprite("/a3.png", frameWidths[0],
                    frameHeights[0]);

        } else if (loadStep == 4) {

            enemySprites[3] = new Sprite("/a4.png", frameWidths[1],
                    frameHeights[1]);

        } else if (loadStep == 5) {
            motorSprite = new Sprite("/mot.png", 32, 28);

        } else if (loadStep == 6) {
            sudSprite = new Sprite("/sud.png", 32, 25);

        } else if (loadStep == 7) {
            lodSprite = new Sprite("/lod.png", 37, 31);

        } else if (loadStep == 8) {
            wormSprite = new Sprite("/wor.png", 33, 27);

        } else if (loadStep == 9) {
            tramSprite = new Sprite("/tram.png", 35, 33);

        } else if (loadStep == 10) {

            // A fresh level: clears objects, places coins and items, resets the player and timer,
            // and shows the level title.
            if (!resumed) {
                clearCellTypes();
                coinsLeft = 0;
                spawnLevelObjects();
                resetPlayer();

                // Write the level number into the level title text
                if (levelIndex < 9) {
                    // For levels up to 9 the digit goes in the second-last character with a space
                    // after it; levelIndex 9 writes '1','0' and 11 writes '1','2'. 48 is the code
                    // of '0'.
                    textLines[20][textLines[20].length - 1] = ' ';
                    textLines[20][textLines[20].length - 2] = (char) (48 + (levelIndex + 1));

                } else {
                    textLines[20][textLines[20].length - 1] = (char) (48 + (levelIndex + 1) % 10);
                    textLines[20][textLines[20].length - 2] = (char) (48 + (levelIndex + 1) / 10);
                }
                // Index 20 is below 21, so the title counts down and disappears after 40 ticks.
                messageTimer = 40;
                messageIndex = 20;

                reachedExit = false;

                // Closes the exit tile again, since the previous level may have opened it.
                solidMap[5][0] = 1;

                resetLevelState();
            }

            // Also cleared on resume, so returning from the menu starts unpaused.
            paused = false;

        } else if (loadStep == 11) {

            if (!resumed) {

                // Staggered start timers 0, 8, 16, 24 repeating down the rows, so rows do not all
                // spawn on the same tick.
                for (int i = 0; i < 20; ++i) {
                    spawnTimers[i] = (i & 3) * 8;
                }
                // Pre-run the traffic so the lanes start filled
                for (int i = 0, num = (176 - frameWidths[0]) >> 1; i < num; ++i) {
                    // Each pass is one spawn tick and one move of 255/256 px per step; (176 - 34)
                    // >> 1 = 71 passes at pace 0 move objects about 141 px, so play opens with
                    // filled rows. resetPlayer has run in step 10 because bike rows test the
                    // player's row.
                    updateSpawns();
                    moveCells(0xFF);
                }
            }

        } else if (loadStep == 12) {

            // Recreated on each load because unloadGameImages drops it; drawHud(0) then paints
            // every part.
            bufferImage = Image.createImage(screenWidth, headerHeight);
            bufferGraphics = bufferImage.getGraphics();
            drawHud(0);

        } else if (loadStep == 13) {

            if (!resumed) {

                // A new level starts with empty particle, effect and puff pools.
                for (int i = 0; i < 44; ++i) {
                    particleLife[i] = 0;
                }
                for (int i = 0; i < 18; ++i) {
                    effectActive[i] = false;
                }
                for (int i = 0; i < 24; ++i) {
                    puffActive[i] = false;
                }
            }
        }

        loadStep++;

        if (loadStep > 13)
            return true;
        return false;
    }

    /**
     * Drops level images and the HUD buffer between levels and on the way to the menu; the
     * enemySprites array stays allocated so loadGameStep can refill it.
     */
    private static void unloadGameImages() {

        backgroundImage = null;
        enemySprites[0] = null;
        enemySprites[1] = null;
        enemySprites[2] = null;
        enemySprites[3] = null;
        motorSprite = null;
        sudSprite = null;
        lodSprite = null;
        wormSprite = null;
        tramSprite = null;

        bufferImage = null;
        bufferGraphics = null;

        System.gc();
    }

    /**
     * Puts the player in column 5 of the bottom row and resets movement, powers and trafficPace;
     * called for a new level and after each lost life.
     */
    private static void resetPlayer() {
        // The camera centers the map horizontally (0 on a 176-wide playfield, negative on narrower
        // ones) and aligns the map's bottom with the screen's bottom, e.g. -112 on a 208-pixel
        // playfield.
        scrollFixedX = (((screenWidth - 176) >> 1) << 8);
        scrollFixedY = ((screenHeight - 320) << 8);

        cameraX = scrollFixedX >> 8;
        cameraY = scrollFixedY >> 8;
        // x = 80 px, 5 tiles; y = 81152 / 256 = 317 px, so the row (317 - 13 + 8) >> 4 is 19 and
        // 317 - 13 = 304 is the lowest allowed position.
        playerFixedX = (16 << 8) * 5;
        playerFixedY = 81152;
        // 16 ticks of respawn flash at 2 per tick; input is ignored until it reaches 0.
        flashTimer = 16;
        facing = 2;
        animTimer = 0;
        playerAlive = true;
        movingLeft = false;
        movingRight = false;
        movingUp = false;
        movingDown = false;
        trafficPace = 0;
        lastDirection = 0;
        messageTimer = 0;
        powerActive = 0;
    }

    /**
     * The timer starts at 3 minutes plus levelIndex >> 1 tens of seconds: 3:00 on levels 0 and 1,
     * 3:50 on levels 10 and 11; it restarts after every lost life.
     */
    private static void resetLevelState() {
        timerDigits[0] = 3;
        timerDigits[1] = levelIndex >> 1;
        timerDigits[2] = 0;
    }

    /**
     * Fills the per-level spawn tables and allocates timerDigits, so it must run before
     * resetLevelState. Level 0, for example: street rows 13, 15, 17 get directions 0, 1, 0, both
     * bike rows are disabled, and river rows 5 to 9 add 0, 0, 1, 0, 0 to their roll.
     */
    private static void initLaneTables() {
        timerDigits = new int[3];

        laneFlags = new int[12][3];
        laneDeltas = new int[12][2];
        laneSprites = new int[12][5];

        laneFlags[0][0] = 0;
        laneFlags[0][1] = 1;
        laneFlags[0][2] = 0;

        laneDeltas[0][0] = -1;
        laneDeltas[0][1] = -1;

        laneSprites[0][0] = 0;
        laneSprites[0][1] = 0;
        laneSprites[0][2] = 1;
        laneSprites[0][3] = 0;
        laneSprites[0][4] = 0;

        laneFlags[1][0] = 1;
        laneFlags[1][1] = 1;
        laneFlags[1][2] = 0;
        laneDeltas[1][0] = 0;
        laneDeltas[1][1] = -1;
        laneSprites[1][0] = 0;
        laneSprites[1][1] = 1;
        laneSprites[1][2] = 2;
        laneSprites[1][3] = 1;
        laneSprites[1][4] = 0;

        laneFlags[2][0] = 1;
        laneFlags[2][1] = 0;
        laneFlags[2][2] = 0;
        laneDeltas[2][0] = -1;
        laneDeltas[2][1] = 1;
        laneSprites[2][0] = 1;
        laneSprites[2][1] = 2;
        laneSprites[2][2] = 3;
        laneSprites[2][3] = 2;
        laneSprites[2][4] = 1;

        laneFlags[3][0] = 1;
        laneFlags[3][1] = 0;
        laneFlags[3][2] = 1;
        laneDeltas[3][0] = 1;
        laneDeltas[3][1] = 0;
        laneSprites[3][0] = 2;
        laneSprites[3][1] = 3;
        laneSprites[3][2] = 4;
        laneSprites[3][3] = 3;
        laneSprites[3][4] = 2;

        laneFlags[4][0] = 0;
        laneFlags[4][1] = 1;
        laneFlags[4][2] = 0;
        laneDeltas[4][0] = 0;
        laneDeltas[4][1] = 1;
        laneSprites[4][0] = 2;
        laneSprites[4][1] = 4;
        laneSprites[4][2] = 4;
        laneSprites[4][3] = 4;
        laneSprites[4][4] = 2;

        laneFlags[5][0] = 1;
        laneFlags[5][1] = 0;
        laneFlags[5][2] = 0;
        laneDeltas[5][0] = 1;
        laneDeltas[5][1] = 1;
        laneSprites[5][0] = 3;
        laneSprites[5][1] = 4;
        laneSprites[5][2] = 5;
        laneSprites[5][3] = 4;
        laneSprites[5][4] = 3;

        laneFlags[6][0] = 1;
        laneFlags[6][1] = 1;
        laneFlags[6][2] = 0;
        laneDeltas[6][0] = 0;
        laneDeltas[6][1] = 0;
        laneSprites[6][0] = 3;
        laneSprites[6][1] = 6;
        laneSprites[6][2] = 4;
        laneSprites[6][3] = 6;
        laneSprites[6][4] = 3;

        laneFlags[7][0] = 0;
        laneFlags[7][1] = 1;
        laneFlags[7][2] = 0;
        laneDeltas[7][0] = 1;
        laneDeltas[7][1] = 1;
        laneSprites[7][0] = 4;
        laneSprites[7][1] = 6;
        laneSprites[7][2] = 5;
        laneSprites[7][3] = 6;
        laneSprites[7][4] = 4;

        laneFlags[8][0] = 1;
        laneFlags[8][1] = 0;
        laneFlags[8][2] = 1;
        laneDeltas[8][0] = 0;
        laneDeltas[8][1] = 0;
        laneSprites[8][0] = 6;
        laneSprites[8][1] = 5;
        laneSprites[8][2] = 4;
        laneSprites[8][3] = 5;
        laneSprites[8][4] = 6;

        laneFlags[9][0] = 0;
        laneFlags[9][1] = 0;
        laneFlags[9][2] = 1;
        laneDeltas[9][0] = 1;
        laneDeltas[9][1] = 0;
        laneSprites[9][0] = 6;
        laneSprites[9][1] = 5;
        laneSprites[9][2] = 7;
        laneSprites[9][3] = 5;
        laneSprites[9][4] = 6;

        laneFlags[10][0] = 1;
        laneFlags[10][1] = 1;
        laneFlags[10][2] = 1;
        laneDeltas[10][0] = 0;
        laneDeltas[10][1] = 1;
        laneSprites[10][0] = 7;
        laneSprites[10][1] = 6;
        laneSprites[10][2] = 8;
        laneSprites[10][3] = 6;
        laneSprites[10][4] = 7;

        laneFlags[11][0] = 0;
        laneFlags[11][1] = 0;
        laneFlags[11][2] = 0;
        laneDeltas[11][0] = 1;
        laneDeltas[11][1] = 1;
        laneSprites[11][0] = 8;
        laneSprites[11][1] = 7;
        laneSprites[11][2] = 9;
        laneSprites[11][3] = 7;
        laneSprites[11][4] = 8;
    }

    /**
     * Places the coin layout and at most one item; arguments are (column, row). Levels n and n + 5
     * share coins for n from 2 to 6, and levels 0 and 11 get no item.
     */
    private static void spawnLevelObjects() {
        switch (levelIndex) {
        case 0:
            spawnCoin(2, 19);
            spawnCoin(9, 18);
            spawnCoin(3, 16);
            spawnCoin(8, 14);
            spawnCoin(9, 12);
            spawnCoin(2, 11);
            spawnCoin(4, 10);
            spawnCoin(7, 8);
            spawnCoin(3, 6);
            spawnCoin(9, 4);
            spawnCoin(2, 3);
            spawnCoin(7, 2);
            spawnCoin(4, 2);
            return;

        case 1:
            spawnCoin(1, 18);
            spawnCoin(3, 18);
            spawnCoin(5, 16);
            spawnCoin(7, 16);
            spawnCoin(4, 14);
            spawnCoin(6, 13);
            spawnCoin(1, 11);
            spawnCoin(6, 10);
            spawnCoin(4, 8);
            spawnCoin(5, 7);
            spawnCoin(7, 6);
            spawnCoin(3, 5);
            spawnCoin(7, 3);
            spawnCoin(4, 2);
            spawnCoin(1, 1);
            // Item type 13 at column 8, row 11; spawnCellWithType takes (column, row, type).
            spawnCellWithType(8, 11, 13);
            return;
        case 7:
        case 2:
            spawnCoin(3, 19);
            spawnCoin(7, 18);
            spawnCoin(4, 17);
            spawnCoin(7, 15);
            spawnCoin(5, 13);
            spawnCoin(9, 12);
            spawnCoin(3, 11);
            spawnCoin(7, 10);
            spawnCoin(5, 9);
            spawnCoin(3, 8);
            spawnCoin(6, 7);
            spawnCoin(4, 5);
            spawnCoin(8, 4);
            spawnCoin(7, 3);
            spawnCoin(2, 2);
            spawnCoin(5, 2);
            spawnCellWithType(6, 11, 14);
            return;
        case 8:
        case 3:
            spawnCoin(10, 19);
            spawnCoin(7, 18);
            spawnCoin(9, 18);
            spawnCoin(4, 17);
            spawnCoin(5, 16);
            spawnCoin(3, 15);
            spawnCoin(5, 14);
            spawnCoin(8, 13);
            spawnCoin(1, 12);
            spawnCoin(0, 11);
            spawnCoin(1, 10);
            spawnCoin(3, 10);
            spawnCoin(7, 9);
            spawnCoin(5, 8);
            spawnCoin(7, 7);
            spawnCoin(5, 6);
            spawnCoin(7, 5);
            spawnCoin(3, 5);
            spawnCoin(2, 3);
            spawnCoin(8, 3);
            spawnCoin(7, 2);
            spawnCoin(9, 2);
            spawnCoin(8, 1);
            spawnCoin(10, 1);
            spawnCellWithType(6, 11, 15);
            return;
        case 9:
        case 4:
            spawnCoin(3, 19);
            spawnCoin(7, 18);
            spawnCoin(1, 17);
            spawnCoin(4, 16);
            spawnCoin(8, 15);
            spawnCoin(6, 14);
            spawnCoin(5, 13);
            spawnCoin(2, 12);
            spawnCoin(5, 11);
            spawnCoin(8, 10);
            spawnCoin(3, 9);
            spawnCoin(6, 8);
            spawnCoin(4, 7);
            spawnCoin(7, 6);
            spawnCoin(3, 5);
            spawnCoin(6, 4);
            spawnCoin(8, 3);
            spawnCoin(4, 2);
            spawnCellWithType(6, 10, 13);
            return;
        case 10:
        case 5:
            spawnCoin(2, 19);
            spawnCoin(1, 18);
            spawnCoin(3, 18);
            spawnCoin(5, 17);
            spawnCoin(7, 17);
            spawnCoin(4, 16);
            spawnCoin(8, 15);
            spawnCoin(5, 14);
            spawnCoin(3, 13);
            spawnCoin(6, 12);
            spawnCoin(2, 11);
            spawnCoin(7, 10);
            spawnCoin(3, 9);
            spawnCoin(5, 8);
            spawnCoin(7, 8);
            spawnCoin(4, 7);
            spawnCoin(6, 6);
            spawnCoin(5, 5);
            spawnCoin(1, 4);
            spawnCoin(3, 4);
            spawnCoin(2, 3);
            spawnCoin(5, 2);
            spawnCoin(7, 2);
            spawnCoin(6, 1);
            spawnCellWithType(8, 11, 14);
            return;
        case 6:
        case 11:
            spawnCoin(3, 19);
            spawnCoin(7, 19);
            spawnCoin(6, 18);
            spawnCoin(1, 17);
            spawnCoin(4, 17);
            spawnCoin(5, 16);
            spawnCoin(6, 15);
            spawnCoin(9, 15);
            spawnCoin(5, 14);
            spawnCoin(2, 13);
            spawnCoin(4, 13);
            spawnCoin(7, 12);
            spawnCoin(5, 11);
            spawnCoin(1, 10);
            spawnCoin(4, 9);
            spawnCoin(3, 8);
            spawnCoin(6, 8);
            spawnCoin(4, 7);
            spawnCoin(7, 7);
            spawnCoin(5, 6);
            spawnCoin(3, 5);
            spawnCoin(6, 4);
            spawnCoin(5, 3);
            spawnCoin(8, 3);
            spawnCoin(5, 2);
            spawnCoin(7, 2);
            spawnCoin(1, 1);
            spawnCoin(3, 1);
            // Only level 6 gets item 16; level 11 shares the coins but not the item.
            if (levelIndex == 6)
                spawnCellWithType(3, 10, 16);
        default:
            break;
        }
    }

    /**
     * Only cellTypes is cleared; the other arrays keep old values until a spawn overwrites the
     * fields it sets.
     */
    private static void clearCellTypes() {
        for (int lane = 0; lane < 6; ++lane) {
            for (int row = 0; row < 20; ++row) {
                cellTypes[lane][row] = 0;
            }
        }
    }

    /**
     * Puts a stationary object in the first empty slot of a row at (column * 16, row * 16 + 8) px
     * with a random phase; if all six slots are taken nothing is placed.
     */
    private static void spawnCellWithType(int column, int posY, int kind) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][posY] == 0) {
                break;
            }
        }
        if (slot < 6) {
            cellColumn[slot][posY] = column;
            cellFixedX[slot][posY] = (column << 4) << 8;
            cellFixedY[slot][posY] = ((posY << 4) + 8) << 8;
            cellTypes[slot][posY] = kind;
            cellPhase[slot][posY] = randomInt(4);
        }
    }

    /**
     * Like spawnCellWithType with small random offsets, x from column * 16 - 1 to + 4 and y from
     * row * 16 + 8 to + 13; pickup compares cellColumn, so the offsets do not affect it.
     */
    private static void spawnCoin(int column, int posY) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][posY] == 0) {
                break;
            }
        }
        if (slot < 6) {
            cellColumn[slot][posY] = column;
            cellFixedX[slot][posY] = ((column << 4) - 1 + randomInt(6)) << 8;
            cellFixedY[slot][posY] = ((posY << 4) + 8 + randomInt(6)) << 8;
            cellTypes[slot][posY] = 1; // coin
            cellPhase[slot][posY] = randomInt(4);
            // Counted only when a slot was found, so coinsLeft matches the coins on the map and
            // the exit can open.
            coinsLeft++;
        }
    }

    /**
     * Type 8 starts 32 px left of the map and drifts right; type 9 starts at x 176 and drifts
     * left. Row 9 always sits at row * 16 - 1, other rows get 0 to 2 px of jitter.
     */
    private static void spawnBarrel(int lane, int type) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][lane] == 0) {
                break;
            }
        }

        if (slot < 6) {
            if (type == 8) {
                cellFixedX[slot][lane] = -((16 << 8) << 1);
            } else {
                cellFixedX[slot][lane] = (176 << 8);
            }

            if (lane == 9) {
                cellFixedY[slot][lane] = (((lane << 4) - 1) << 8);
            } else {
                cellFixedY[slot][lane] = (((lane << 4) - 1 + randomInt(3)) << 8);
            }
            cellTypes[slot][lane] = type;
            // cellTimer paces the trailing puffs; cellState starts between -18 and -11 and counts
            // up each tick, wrapping from 0 to -58, so the first wrap comes 11 to 18 ticks after
            // spawning.
            cellTimer[slot][lane] = 5;
            cellState[slot][lane] = -18 + randomInt(8);
            cellPhase[slot][lane] = randomInt(4);
        }
    }

    /**
     * Type 10 always enters 37 px left of the map; its phase 0 to 7 offsets the 8-step walkFrames
     * cycle.
     */
    private static void spawnBoat(int lane) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][lane] == 0) {
                break;
            }
        }
        if (slot < 6) {
            cellFixedX[slot][lane] = (-37 << 8);

            if (lane == 9) {
                cellFixedY[slot][lane] = (((lane << 4) - 1) << 8);
            } else {
                cellFixedY[slot][lane] = (((lane << 4) - 1 + randomInt(3)) << 8);

            }
            cellTypes[slot][lane] = 10;
            cellTimer[slot][lane] = 5;
            cellPhase[slot][lane] = randomInt(8);
        }
    }

    /**
     * Type 11 enters 33 px left and drifts right; type 12 enters at x 176 and drifts left.
     */
    private static void spawnWorm(int lane, int type) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][lane] == 0) {
                break;
            }
        }
        if (slot < 6) {
            if (type == 11) {
                cellFixedX[slot][lane] = (-33 << 8);
            } else {
                cellFixedX[slot][lane] = (176 << 8);
            }
            if (lane == 9) {
                cellFixedY[slot][lane] = (((lane << 4) - 1) << 8);
            } else {
                cellFixedY[slot][lane] = (((lane << 4) - 1 + randomInt(3)) << 8);
            }
            cellTypes[slot][lane] = type;
            cellTimer[slot][lane] = 5;
            cellPhase[slot][lane] = randomInt(4);
        }
    }

    /**
     * Types 2 and 3 enter 34 px left and drive right; types 4 and 5 enter at x 176 and drive left;
     * y is row * 16 + 13 to + 19.
     */
    private static void spawnCar(int lane, int type) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][lane] == 0) {
                break;
            }
        }
        if (slot < 6) {
            if (type == 2 || type == 3) {
                cellFixedX[slot][lane] = (-frameWidths[0] << 8);
            } else {
                cellFixedX[slot][lane] = (176 << 8);
            }
            cellFixedY[slot][lane] = (((lane << 4) + 16 - 3 + randomInt(7)) << 8);
            cellTypes[slot][lane] = type;
            // 0 or 5 at random; a car that starts at 0 never emits effects, since updateState only
            // counts down positive timers.
            cellTimer[slot][lane] = 5 * randomInt(2);
            cellPhase[slot][lane] = randomInt(2);
        }
    }

    /**
     * Type 6 enters 32 px left and goes right, type 7 enters at x 176 and goes left; y is row * 16
     * + 11 to + 15.
     */
    private static void spawnMotorbike(int lane, int type) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][lane] == 0) {
                break;
            }
        }
        if (slot < 6) {
            if (type == 6) {
                cellFixedX[slot][lane] = (-32 << 8);
            } else {
                cellFixedX[slot][lane] = (176 << 8);
            }
            cellFixedY[slot][lane] = (((lane << 4) + 13 - 2 + randomInt(5)) << 8);
            cellTypes[slot][lane] = type;
        }
    }

    /**
     * offset 1 places a second car one sprite width (35 px) further out so it follows the first:
     * type 17 at -35 or -70, type 18 at 176 or 211.
     */
    private static void spawnTram(int lane, int type, int offset) {
        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (cellTypes[slot][lane] == 0) {
                break;
            }
        }
        if (slot < 6) {
            if (type == 17) {
                cellFixedX[slot][lane] = ((-35 - (35 * offset)) << 8);
            } else {
                cellFixedX[slot][lane] = ((176 + (35 * offset)) << 8);
            }
            cellFixedY[slot][lane] = ((lane << 4) + 16) << 8;
            cellTypes[slot][lane] = type;
        }
    }

    private static void clearCell(int s, int t) {
        cellTypes[s][t] = 0;
    }

    // Moves all row objects horizontally; speed is in 8.8 fixed point
    private static void moveCells(int speed) {
        // An object moves speed per step: 2 steps, or 3 at trafficPace 2, and types 6, 7, 17 and
        // 18 one step more. At speed 256 and pace 0 cars move 2 px per call and bikes 3. Rows 0
        // and 19 are skipped.
        int steps = 2;
        if (trafficPace == 2)
            steps = 3;

        for (int lane = 0; lane < 6; ++lane) {
            for (int row = 1; row < 19; ++row) {
                if (cellTypes[lane][row] != 0) {
                    switch (cellTypes[lane][row]) {
                    case 2:
                    case 3:
                        for (int stepIndex = 0; stepIndex < steps; ++stepIndex)
                            cellFixedX[lane][row] += speed;

                        // Right-movers are cleared once x passes 176, the map's right edge.
                        if ((cellFixedX[lane][row] >> 8) > 176)
                            clearCell(lane, row);
                        break;
                    case 4:
                    case 5:
                        for (int stepIndex = 0; stepIndex < steps; ++stepIndex)
                            cellFixedX[lane][row] -= speed;

                        // Type 4 uses width 34 and type 5 width 45.
                        if ((cellFixedX[lane][row] >> 8) < -frameWidths[cellTypes[lane][row] - 4])
                            clearCell(lane, row);
                        break;
                    case 6:
                    case 17:
                        for (int stepIndex = 0; stepIndex < steps + 1; ++stepIndex)
                            cellFixedX[lane][row] += speed;

                        if ((cellFixedX[lane][row] >> 8) > 176)
                            clearCell(lane, row);
                        break;
                    case 7:
                        for (int stepIndex = 0; stepIndex < steps + 1; ++stepIndex)
                            cellFixedX[lane][row] -= speed;

                        if ((cellFixedX[lane][row] >> 8) < -32)
                            clearCell(lane, row);
                        break;
                    case 8:
                    case 10:
                    case 11:
                        // The freeze power stops the row the player stands on
                        if (!(powerActive == 1 && (((playerFixedY >> 8) - 8) >> 4) == row)) {
                            for (int stepIndex = 0; stepIndex < steps; ++stepIndex)
                                cellFixedX[lane][row] += speed;

                            if ((cellFixedX[lane][row] >> 8) > 176)
                                clearCell(lane, row);
                        }
                        break;
                    case 9:
                        if (!(powerActive == 1 && (((playerFixedY >> 8) - 8) >> 4) == row)) {
                            for (int stepIndex = 0; stepIndex < steps; ++stepIndex)
                                cellFixedX[lane][row] -= speed;

                            if ((cellFixedX[lane][row] >> 8) < -32)
                                clearCell(lane, row);
                        }
                        break;
                    case 12:
                        if (!(powerActive == 1 && (((playerFixedY >> 8) - 8) >> 4) == row)) {
                            for (int stepIndex = 0; stepIndex < steps; ++stepIndex)
                                cellFixedX[lane][row] -= speed;

                            if ((cellFixedX[lane][row] >> 8) < -33)
                                clearCell(lane, row);
                        }
                        break;
                    case 18:
                        for (int stepIndex = 0; stepIndex < steps + 1; ++stepIndex)
                            cellFixedX[lane][row] -= speed;

                        if ((cellFixedX[lane][row] >> 8) < -35)
                            clearCell(lane, row);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * flag 1 spawns a rightward object, flag 0 a leftward one; roll is 0 to 3 + type. Rightward: 0
     * to 1 type 11, 2 to 3 type 10, 4 and up type 8; leftward: 0 to 3 type 12, else type 9. With
     * type 2 each rightward kind gets a third; with 0 a leftward row spawns only type 12.
     */
    private static void spawnRiverRow(int flag, int type, int lane) {
        int roll = randomInt(4 + type);

        if (flag == 1) {
            if (roll < 2)
                spawnWorm(lane, 11);
            else if (roll < 4)
                spawnBoat(lane);
            else
                spawnBarrel(lane, 8);

        } else {
            if (roll < 4)
                spawnWorm(lane, 12);
            else
                spawnBarrel(lane, 9);
        }

        if (spawnTimers[lane] == 0) {
            // riverDelay + levelIndex + a random value below spawnJitter + levelIndex: 44 to 59
            // ticks at pace 0 on level 0, growing with the level.
            spawnTimers[lane] = riverDelay[trafficPace] + levelIndex
                    + randomInt(spawnJitter[trafficPace] + levelIndex);

        }
    }

    /**
     * direction 1 spawns type 2 or 3 moving right, otherwise type 4 or 5 moving left.
     */
    private static void spawnStreetRow(int direction, int lane) {

        if (direction == 1) {
            spawnCar(lane, 2 + randomInt(2));

            if (spawnTimers[lane] == 0) {
                // Higher levels shorten the wait: pace 0 on level 3 gives 40 - 3 plus 0 to 12,
                // i.e. 37 to 49 ticks.
                spawnTimers[lane] = carDelay[trafficPace]
                        - levelIndex
                        + randomInt(spawnJitter[trafficPace] - levelIndex);
            }

        } else {
            int roll = randomInt(2);

            spawnCar(lane, 4 + roll);

            if (spawnTimers[lane] == 0) {

                // Type 4 waits a fixed carDelay; type 5 waits wideCarDelay with the level and
                // jitter terms, 46 to 61 ticks on level 0 at pace 0.
                spawnTimers[lane] = (roll == 0) ? carDelay[trafficPace]
                        : (wideCarDelay[trafficPace] - levelIndex + randomInt(spawnJitter[trafficPace]
                                - levelIndex));
            }
        }
    }

    /**
     * direction 1 gives type 6 moving right, otherwise type 7 moving left; the wait is bikeDelay
     * plus jitter.
     */
    private static void spawnBikeRow(int direction, int lane) {

        if (direction == 1) {
            spawnMotorbike(lane, 6);
        } else {
            spawnMotorbike(lane, 7);
        }

        if (spawnTimers[lane] == 0) {
            spawnTimers[lane] = bikeDelay[trafficPace] + randomInt(spawnJitter[trafficPace]);
        }
    }

    /**
     * mode 1 gives type 17 moving right, otherwise type 18 moving left. A second car follows with
     * chance 1 in 6 - levelIndex / 2: 1 in 6 on level 0, certain on levels 10 and 11.
     */
    private static void spawnTramRow(int mode, int lane) {

        if (mode == 1) {
            spawnTram(lane, 17, 0);
            if (randomInt(6 - (levelIndex >> 1)) == 0) {
                spawnTram(lane, 17, 1);
            }
        } else {
            spawnTram(lane, 18, 0);
            if (randomInt(6 - (levelIndex >> 1)) == 0) {
                spawnTram(lane, 18, 1);
            }
        }

        if (spawnTimers[lane] == 0) {
            spawnTimers[lane] = tramDelay[trafficPace] - levelIndex + randomInt(spawnJitter[trafficPace]);
        }
    }

    /**
     * Runs once per play tick and during the pre-fill: row 3 trams, rows 5 to 9 river objects,
     * rows 13, 15, 17 street traffic, rows 14 and 16 bikes; other rows get nothing. Each row's
     * timer then counts down toward its next spawn.
     */
    private static void updateSpawns() {

        for (int row = 1; row < 19; ++row) {

            switch (row) {
            case 3:
                if (spawnTimers[row] == 0) {
                    // Odd levels send trams right (type 17), even levels left.
                    spawnTramRow(levelIndex & 1, row);
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (spawnTimers[row] == 0) {

                    // River direction alternates from row to row and flips with level parity;
                    // laneSprites gives this row's extra roll range.
                    spawnRiverRow((row + levelIndex) & 1,
                            laneSprites[levelIndex][row - 5], row);
                }
                break;

            case 13:
            case 15:
            case 17:
                if (spawnTimers[row] == 0) {

                    // (row - 13) >> 1 maps rows 13, 15, 17 to table entries 0, 1, 2.
                    spawnStreetRow(laneFlags[levelIndex][(row - 13) >> 1], row);
                }
                break;

            case 14:
            case 16:
                // (row - 14) >> 1 maps rows 14 and 16 to entries 0 and 1; -1 disables the row.
                if (laneDeltas[levelIndex][(row - 14) >> 1] != -1) {

                    if (spawnTimers[row] == 0) {
                        // Only spawn on the row the player stands on
                        if (row == (((playerFixedY >> 8) - 13 + 8) >> 4))
                            spawnBikeRow(laneDeltas[levelIndex][(row - 14) >> 1], row);
                    }
                }

                break;

            default:
                break;
            }
            // A frozen river row keeps its timer, so nothing new spawns there while item 15 is
            // active.
            if (!(powerActive == 1 && (((playerFixedY >> 8) - 8) >> 4) == row && row <= 9 && row >= 5)) {
                if (spawnTimers[row] > 0) {
                    spawnTimers[row]--;
                }
            }
        }
    }

    /**
     * Moves the camera by speed when the player's sprite center leaves a box around the screen
     * center, the box's half size being the dead zone plus 4 px per layer. Called for layers 0 to
     * 3, a player just outside the zone scrolls one step per pass and one far outside up to four.
     */
    private static void scrollCamera(int layer, int speed) {
        int rangeX = (deadZoneX + (layer << 2)), rangeY = (deadZoneY + (layer << 2));

        // lastDirection holds Canvas game actions (LEFT 2, RIGHT 5, UP 1, DOWN 6): the edge the
        // player last moved toward comes 16 px nearer the center and the opposite edge moves 16 px
        // out, showing more map ahead. scrollFixedX < 0 stops at the map's left edge.
        if ((playerFixedX >> 8) + cameraX - centerX + 8 < -rangeX
                - ((lastDirection == 5) ? 16 : 0) + ((lastDirection == 2) ? 16 : 0)
                && scrollFixedX < 0) {
            scrollFixedX += speed;
            cameraX = (scrollFixedX >> 8);
        }

        // Stops once the map's right edge meets the screen's: cameraX may not go below screenWidth
        // - 176.
        if ((playerFixedX >> 8) + cameraX - centerX + 8 > rangeX
                + ((lastDirection == 2) ? 16 : 0) - ((lastDirection == 5) ? 16 : 0) && cameraX > -176 + screenWidth) {
            scrollFixedX -= speed;
            cameraX = (scrollFixedX >> 8);
        }

        // The -13 matches the player's vertical offset; scrolling stops at the map top (0) and
        // bottom (screenHeight - 320).
        if ((playerFixedY >> 8) + cameraY - centerY - 13 < -rangeY
                - ((lastDirection == 6) ? 16 : 0) + ((lastDirection == 1) ? 16 : 0) && scrollFixedY < 0) {
            scrollFixedY += speed;
            cameraY = (scrollFixedY >> 8);
        }

        if ((playerFixedY >> 8) + cameraY - centerY - 13 > rangeY
                + ((lastDirection == 1) ? 16 : 0) - ((lastDirection == 6) ? 16 : 0)
                && cameraY > -320 + screenHeight) {
            scrollFixedY -= speed;
            cameraY = (scrollFixedY >> 8);
        }
    }

    /**
     * Runs every pass that is not paused; in play it moves the player in three sub-steps, applies
     * river carry or street hits, scrolls the camera and moves row objects, all scaled by
     * frameTime.
     */
    private static void updateGameLogic() {

        switch (state) {
        case 13: {
            // s: player step, m: drift step of row objects (8.8 fixed point)
            int m, s;

            // A 40 ms pass gives s = 128, so three sub-steps move 1.5 px, and at pace 1 m = 188 *
            // 40 / 80 = 94. The cap at 256 keeps each sub-step at 1 px or less, so the
            // tile-boundary tests below cannot skip a multiple of 16.
            if (frameTime < 80) {
                s = 256 * frameTime / 80;

                if (trafficPace == 1)
                    m = 188 * frameTime / 80;
                else
                    m = s;
            } else {
                s = 256;
                if (trafficPace == 1)
                    m = 188;
                else
                    m = 256;
            }
            // Input, walls and hazards are checked again in each of the three sub-steps.
            for (int i = 0; i < 3; ++i) {
                // No control while dead, at the exit, or during the respawn flash.
                if (playerAlive && !reachedExit && flashTimer == 0) {
                    // inRiver is 1 while the player is within the river rows
                    int inRiver = 1;
                    // Sprite y 81 to 159 counts as river: rows sit at y = row * 16 + 13, so rows 5
                    // (93) to 9 (157) plus the steps into them.
                    if ((playerFixedY >> 8) >= 160 || (playerFixedY >> 8) <= 80) {
                        inRiver = 0;
                    }

                    // Off the river a horizontal step runs until x is a multiple of 16; in the
                    // river left and right follow the held keys directly, so the player can stop
                    // anywhere on a moving object.
                    if (inRiver == 0) {
                        // Horizontal steps stop on tile boundaries
                        if ((((playerFixedX >> 8) & 0xF) == 0) && (movingLeft)) {
                            movingLeft = false;
                        }
                        if ((((playerFixedX >> 8) & 0xF) == 0) && (movingRight)) {
                            movingRight = false;
                        }
                    }
                    // Vertical steps end on a row, where y - 13 is a multiple of 16.
                    if ((((playerFixedY >> 8) - 13) & 0xF) == 0 && movingUp) {
                        movingUp = false;
                    }
                    if ((((playerFixedY >> 8) - 13) & 0xF) == 0 && movingDown) {
                        movingDown = false;
                    }

                    if (inRiver == 0) {
                        // Off the river a new horizontal direction is taken only when no vertical
                        // step is under way, so turns happen on tile boundaries.
                        if (leftHeld && !movingUp && !movingDown) {
                            movingLeft = true;
                            movingRight = false;
                        }

                        if (rightHeld && !movingUp && !movingDown) {
                            movingRight = true;
                            movingLeft = false;
                        }
                    } else {
                        movingLeft = leftHeld;
                        movingRight = rightHeld;
                    }
                    if (upHeld && !movingLeft && !movingRight) {
                        movingUp = true;
                        movingDown = false;
                    }
                    if (downHeld && !movingLeft && !movingRight) {
                        movingDown = true;
                        movingUp = false;
                    }

                    if (movingLeft) {
                        facing = 0;
                        // Tests the tile at the new left edge in the row under the sprite's
                        // vertical center, (y - 13 + 8) >> 4; passing x 0 or meeting a block ends
                        // the step.
                        if ((playerFixedX - s) >= 0
                                && solidMap[((playerFixedX - s) >> 8) >> 4][((playerFixedY >> 8) - 13 + 8) >> 4] == 0)
                            playerFixedX -= s;
                        else
                            movingLeft = false;
                    }
                    if (movingRight) {
                        facing = 1;
                        // x may not exceed 160 (176 - 16); the tile tested lies under the right
                        // edge, x + 15.
                        if (!((playerFixedX + s >> 8) > 160)
                                && solidMap[((playerFixedX + s >> 8) + 15) >> 4][((playerFixedY >> 8) - 13 + 8) >> 4] == 0)
                            playerFixedX += s;
                        else
                            movingRight = false;
                    }
                    if (movingUp) {
                        facing = 2;
                        // Tests the tile at the new top edge; y - 13 may not go below 0.
                        if (((playerFixedY - s) >> 8) - 13 >= 0
                                && solidMap[((playerFixedX >> 8) + 8) >> 4][((playerFixedY - s >> 8) - 13) >> 4] == 0)
                            playerFixedY -= s;
                        else
                            movingUp = false;
                    }
                    if (movingDown) {
                        facing = 3;
                        // Tests the tile under the new bottom edge, y - 13 + 15; y - 13 may not
                        // exceed 304, the top of row 19.
                        if ((playerFixedY + s >> 8) - 13 <= 304
                                && solidMap[((playerFixedX >> 8) + 8) >> 4][((playerFixedY + s >> 8) - 13 + 15) >> 4] == 0)
                            playerFixedY += s;
                        else
                            movingDown = false;
                    }

                    // Carry is applied in two of the three sub-steps, or all three at pace 2,
                    // matching the 2 or 3 steps moveCells gives these objects, so the rider keeps
                    // pace with the object.
                    if (inRiver == 1 && (i < 2 || trafficPace == 2)) {
                        // In the river the player must ride an object
                        boolean riding = false;

                        for (int slot = 0; slot < 6; ++slot) {

                            for (int posY = 5; posY <= 9; ++posY) {
                                int type = 0;

                                // Diving objects cannot be ridden
                                if ((cellTypes[slot][posY] == 9 || cellTypes[slot][posY] == 8)
                                        && cellState[slot][posY] > -54 && cellState[slot][posY] < -40) {

                                    // A type 8 or 9 object with cellState from -53 to -41 counts
                                    // as no object: 13 ticks of each 58-tick cycle.
                                    type = -1;
                                } else {
                                    type = cellTypes[slot][posY];
                                }

                                // Types 9 and 12 drift left and carry the player left; types 8, 10
                                // and 11 carry right.
                                if (type == 9 || type == 12) {

                                    if ((((playerFixedY >> 8) - 8) >> 4) == posY) {

                                        // The player's x must lie strictly between the object's x
                                        // - 8 and x + 29 (32 + 5 - 8); the street checks use the
                                        // same window.
                                        if ((playerFixedX >> 8) > ((cellFixedX[slot][posY] >> 8) - 8)
                                                && (playerFixedX >> 8) < ((cellFixedX[slot][posY] >> 8) + 32 + 5 - 8)) {

                                            // No carry while item 15 freezes the row, and x is
                                            // kept at 0 or more.
                                            if ((!(powerActive == 1)) && playerFixedX - m >= 0)
                                                playerFixedX -= m;
                                            riding = true;

                                        }
                                    }
                                } else if (type == 8 || type == 11 || type == 10) {
                                    if ((((playerFixedY >> 8) - 8) >> 4) == posY) {

                                        if ((playerFixedX >> 8) > ((cellFixedX[slot][posY] >> 8) - 8)
                                                && (playerFixedX >> 8) < ((cellFixedX[slot][posY] >> 8) + 32 + 5 - 8)) {
                                            if (!(powerActive == 1)) {
                                                if (playerFixedX + m >> 8 <= 160)
                                                    playerFixedX += m;
                                            }
                                            riding = true;
                                        }
                                    }
                                }
                            }
                        }

                        // Falling in only happens on a row boundary, so stepping between rows is
                        // never fatal; when this was the last life, message 23 is queued now.
                        if (!riding)
                            if (((playerFixedY >> 8) - 13 & 0xF) == 0) {
                                if (lives == 0) {
                                    messageTimer = 32;
                                    messageIndex = 23;
                                }
                                playerAlive = false;
                                animTimer = 0;

                                soundController.play(saveData[0], sounds[4], false);
                            }

                    } else if (inRiver == 0) {
                        // Types 2 to 7 in rows 13 to 17 kill a player standing on their row and
                        // overlapping them; row 3 is checked the same way for types 17 and 18.
                        for (int slot = 0; slot < 6; ++slot) {
                            for (int posY = 13; posY <= 17; ++posY) {
                                if (cellTypes[slot][posY] < 2 || cellTypes[slot][posY] > 7)
                                    continue;
                                if (((playerFixedY >> 8) - 13 & 0xF) == 0
                                        && (((playerFixedY >> 8) - 8) >> 4) == posY) {

                                    if ((playerFixedX >> 8) > ((cellFixedX[slot][posY] >> 8) - 8)
                                            && (playerFixedX >> 8) < ((cellFixedX[slot][posY] >> 8) + 32 + 5 - 8)) {

                                        if (lives == 0) {
                                            messageTimer = 32;
                                            messageIndex = 23;
                                        }
                                        playerAlive = false;
                                        animTimer = 0;

                                        soundController.play(saveData[0], sounds[3], false);
                                    }
                                }
                            }

                            // continue skips only this slot's row 3 test.
                            if (cellTypes[slot][3] < 17 || cellTypes[slot][3] > 18)
                                continue;

                            if (((playerFixedY >> 8) - 13 & 0xF) == 0
                                    && (((playerFixedY >> 8) - 8) >> 4) == 3) {

                                if ((playerFixedX >> 8) > ((cellFixedX[slot][3] >> 8) - 8)
                                        && (playerFixedX >> 8) < ((cellFixedX[slot][3] >> 8) + 32 + 5 - 8)) {

                                    if (lives == 0) {
                                        messageTimer = 32;
                                        messageIndex = 23;
                                    }
                                    playerAlive = false;
                                    animTimer = 0;

                                    soundController.play(saveData[0], sounds[3], false);
                                }
                            }

                        }
                        // Reached the top of the map
                        if ((playerFixedY - s >> 8) - 13 <= 1) {
                            // y - s - 13 of 1 or less is only reachable through row 0, which is
                            // blocked except column 5 once every coin is taken. Message 21 stays
                            // up, since messages from 21 on never count down.
                            messageTimer = 32;
                            messageIndex = 21;
                            reachedExit = true;

                            animTimer = 0;
                            facing = 3;
                        }

                    }
                }

            }
            // Four passes with growing dead zones make the scroll speed depend on distance.
            for (int k = 0; k < 4; ++k) {

                scrollCamera(k, s);
            }

            // Objects move once per pass with the frame-scaled m, while spawning happens once per
            // tick in updateState.
            moveCells(m);

            break;
        }
        default:
            break;
        }
        // Sums the capped pass time and resets to 0 past 10,000,000 ms.
        if (frameTime < 80) {
            elapsedTime += frameTime;
        } else {
            elapsedTime += 80;
        }

        if (elapsedTime > 10000000) {

            elapsedTime = 0;
        }
    }

    /**
     * Advances the state machine once per 80 ms tick: menu input, loading in slices, and in play
     * the per-tick work of spawns, pickups, timer, animation and effect pools. Handlers consume a
     * key with clearInput so it acts in one tick.
     */
    private void updateState() {

        switch (state) {
        case 0: {

            // The canvas size is read on the first tick; initStep may then clamp screenWidth and
            // reduce screenHeight.
            screenWidth = getWidth();
            screenHeight = getHeight();
            areaHeight = screenHeight;
            // Progress bar segment: 13 segments over three quarters of the width, e.g. (176 - 44)
            // / 13 = 10 px on a 176-wide canvas.
            cellWidth = (screenWidth - (screenWidth >> 2)) / 13;

            titleBackground = loadImage("/m2.png");
            loadStep = 0;
            initStep();

            state = 1;
            break;
        }

        case 1:
            if (initStep()) {
                frameCount = 0;
                state = 2;
            }
            break;

        case 2:
            // The splash ends after 50 ticks, about 4 seconds, or on FIRE or the codes -6 and -7.
            if (frameCount > 50 || pendingAction == Canvas.FIRE
                    || pendingAction == -6 || pendingAction == -7) {
                state = 3;

                overlayImage = loadImage("/v.png");

            }
            break;

        case 3:
            // -7 sets the sound flag to 0 and -6 to 1; every play call receives this flag.
            if (!keyHandled && pendingAction == -7) {
                state = 4;
                saveData[0] = 0;

                clearInput();
            }
            if (!keyHandled && pendingAction == -6) {
                state = 4;
                saveData[0] = 1;

                clearInput();
            }

            break;

        case 4:

            // Entered from the sound prompt, from play via -7, and after the last life is lost:
            // starts the looping music, frees level images and lays out the menu.
            soundController.play(saveData[0], sounds[0], true);
            unloadGameImages();
            updateMenuLayout();

            state = 5;

            break;

        case 5: // main menu

            // The top selectable entry is 1 when there is no saved progress and no game to resume,
            // which hides entry 0.
            if (!keyHandled && pendingAction == Canvas.UP
                    && menuIndex > ((saveData[1] <= 0 && !resumed) ? 1 : 0)) {
                menuIndex--;

                // The scroll follows the selection so it stays among the visible rows.
                if (menuIndex < menuScroll)
                    menuScroll--;

                clearInput();
            }

            if (!keyHandled && pendingAction == Canvas.DOWN && menuIndex < 5) {
                menuIndex++;

                if (menuIndex >= (menuScroll + menuVisibleRows))
                    menuScroll++;

                clearInput();
            }

            if (!keyHandled && menuIndex == 0
                    && (pendingAction == Canvas.RIGHT || pendingAction == Canvas.FIRE || pendingAction == -6)) {

                // A resumed game keeps its state; otherwise lives and level come from the save.
                // State 10 then 12 loads the level, and loadGameStep skips the reset when resumed.
                if (!resumed) {
                    lives = saveData[2];
                    levelIndex = saveData[1];

                }
                state = 10;
                clearInput();
            }

            if (!keyHandled && menuIndex == 1
                    && (pendingAction == Canvas.RIGHT || pendingAction == Canvas.FIRE || pendingAction == -6)) {
                // Clearing resumed makes level loading rebuild everything from scratch.
                resumed = false;
                lives = 3;
                levelIndex = 0;
                state = 10;
                clearInput();
            }

            if (!keyHandled && menuIndex == 2
                    && (pendingAction == Canvas.RIGHT || pendingAction == Canvas.FIRE || pendingAction == -6)) {
                // Toggles the sound flag, starting or stopping the music, and saves the new flag
                // at once.
                if (saveData[0] == 0) {
                    saveData[0] = 1;
                    soundController.play(saveData[0], sounds[0], true);

                } else {
                    SoundController.stop();
                    saveData[0] = 0;
                }
                resetSave();
                clearInput();
            }

            if (!keyHandled && menuIndex == 3
                    && (pendingAction == Canvas.RIGHT || pendingAction == Canvas.FIRE || pendingAction == -6)) {
                // Wraps the page text to the screen width minus 12 and shows what fits in two
                // thirds of the height minus two lines, e.g. (138 - 30) / 15 = 7 lines for height
                // 208 and spacing 15, never more than the text has.
                listLayout = wrapText(textLines[25], screenWidth - 12, 1000, 0);
                listVisibleRows = ((screenHeight << 1) / 3 - (lineSpacing << 1)) / lineSpacing;

                if (listVisibleRows > listLayout[0])
                    listVisibleRows = listLayout[0];
                listScroll = 0;
                state = 6;
                clearInput();
            }

            if (!keyHandled && menuIndex == 4
                    && (pendingAction == Canvas.RIGHT || pendingAction == Canvas.FIRE || pendingAction == -6)) {
                listLayout = wrapText(textLines[26], screenWidth - 12, 1000, 0);
                listVisibleRows = ((screenHeight << 1) / 3 - (lineSpacing << 1)) / lineSpacing;

                if (listVisibleRows > listLayout[0])
                    listVisibleRows = listLayout[0];
                listScroll = 0;
                state = 7;
                clearInput();
            }

            if (!keyHandled && menuIndex == 5
                    && (pendingAction == Canvas.RIGHT || pendingAction == Canvas.FIRE || pendingAction == -6)) {
                // Saves before asking the MIDlet to exit.
                resetSave();
                midlet.exitRequested();
            }
            break;

        case 6:
        case 7:
        case 9: // scrollable text screens

            if (!keyHandled && pendingAction == Canvas.UP && listScroll > 0) {
                listScroll--;
                clearInput();
            }
            // Scrolling stops once the last line reaches the bottom of the view.
            if (!keyHandled && pendingAction == Canvas.DOWN
                    && listScroll < listLayout[0] - listVisibleRows) {
                listScroll++;
                clearInput();
            }

            if (!keyHandled
                    && (pendingAction == Canvas.LEFT || pendingAction == Canvas.RIGHT
                            || pendingAction == Canvas.FIRE
                            || pendingAction == -6 || pendingAction == -7)) {
                // Leaving page 9 swaps the looping end music back to the menu music.
                if (state == 9) {
                    SoundController.stop();
                    soundController.play(saveData[0], sounds[0], true);

                }
                state = 5;

                clearInput();
            }

            break;

        case 8: // all levels finished
        {
            // After the last level: end music, menu resources, and text 27 wrapped for page 9.
            soundController.play(saveData[0], sounds[1], true);

            unloadGameImages();
            updateMenuLayout();

            listLayout = wrapText(textLines[27], screenWidth - 12, 1000, 0);
            listVisibleRows = ((screenHeight << 1) / 3 - (lineSpacing << 1)) / lineSpacing;

            if (listVisibleRows > listLayout[0])
                listVisibleRows = listLayout[0];
            listScroll = 0;
            state = 9;
            break;
        }
        case 10:

            // Leaves the menu: drops its picture and starts level loading at step 0.
            loadStep = 0;
            unloadMenuImage();
            state = 12;

            break;

        case 11: { // level completed
            loadStep = 0;
            unloadGameImages();
            resumed = false;

            // Levels 0 to 10 advance and save the new level and lives, so continue starts there;
            // finishing level 11 leads to state 8.
            if (levelIndex < 11) {
                levelIndex++;
                saveData[1] = (byte) levelIndex;
                saveData[2] = (byte) lives;
                resetSave();
                state = 12;

            } else {

                state = 8;
            }
            break;
        }
        case 12: // loading a level

            if (loadGameStep()) {
                // Music stops as play begins.
                SoundController.stop();
                state = 13;

            }
            break;

        case 13: // in game
            // -7 returns to the menu keeping the level in memory: resumed makes continue return to
            // it and menuIndex 0 preselects that entry.
            if (!keyHandled && pendingAction == -7) {
                menuIndex = 0;
                resumed = true;
                state = 4;
                clearInput();
            }

            // Pause toggles on the raw '*' key code, not on a game action.
            if (!keyHandled && (lastKeyCode == '*')) {
                paused = !paused;
                clearInput();
            }

            if (!paused) {

                updateParticles();
                updateEffects();
                updatePuffs();
                updateSpawns();

                if (playerAlive) {
                    if (flashTimer == 0) {

                        if (reachedExit) {

                            // At the exit, FIRE completes the level.
                            if (fireHeld) {
                                state = 11;
                                clearInput();
                            }
                        } else if (!(movingLeft || movingRight || movingUp
                                || movingDown || leftHeld || rightHeld)) {
                            // The walk animation runs only while moving or holding left or right;
                            // animTimer wraps from 7 to 0 for walkFrames.
                            animTimer = 0;

                        } else {
                            animTimer++;

                            if (animTimer == 8)
                                animTimer = 0;
                        }

                        // Ambient sounds depending on the player's row
                        if (((frameCount & 31) == 0)) {
                            // Every 32 ticks there is a one-in-two chance of a row sound:
                            // sounds[2] in rows 13 to 17, sounds[7] in row 3, sounds[6] in rows 5
                            // to 9.
                            if ((((playerFixedY >> 8) - 8) >> 4) >= 13
                                    && (((playerFixedY >> 8) - 8) >> 4) <= 17) {
                                if (randomInt(2) == 0)
                                    soundController.play(saveData[0], sounds[2],
                                            false);
                            }

                            if ((((playerFixedY >> 8) - 8) >> 4) == 3) {
                                if (randomInt(2) == 0)
                                    soundController.play(saveData[0], sounds[7],
                                            false);
                            }

                            if ((((playerFixedY >> 8) - 8) >> 4) >= 5
                                    && (((playerFixedY >> 8) - 8) >> 4) <= 9) {
                                if (randomInt(2) == 0)
                                    soundController
                                            .play(saveData[0], sounds[6], false);
                            }
                        }
                    }

                } else {

                    // While dead in a river row, one puff is spawned per tick around the player.
                    if ((((playerFixedY >> 8) - 13) >> 4) <= 9
                            && (((playerFixedY >> 8) - 13) >> 4) >= 5) {
                        spawnPuff(((playerFixedX >> 8) + randomInt(16)),
                                ((playerFixedY >> 8) - 4) - randomInt(8));
                    }

                    // The death sequence lasts 32 ticks; then a life is spent, the timer restarts
                    // and the player respawns. With no lives left it waits for FIRE and returns to
                    // the menu.
                    if (animTimer < 32) {
                        animTimer++;
                    } else if (lives > 0) {
                        lives--;
                        resetLevelState();
                        drawHud(3);
                        resetPlayer();
                    } else if (fireHeld) {

                        state = 4;
                        clearInput();
                    }
                }

                // Per-tick object work over all rows: dive counters, pickups, and the timers for
                // trailing effects and puffs.
                for (int lane = 0; lane < 6; ++lane) {
                    for (int row = 0; row < 20; ++row) {
                        if (cellTypes[lane][row] != 0) {
                            // cellState for types 8 and 9 counts up each tick and wraps from 0 to
                            // -58, a 58-tick cycle read by the riding test and by drawCell.
                            if ((cellTypes[lane][row] == 9 || cellTypes[lane][row] == 8)
                                    && cellState[lane][row] < 0) {

                                cellState[lane][row]++;

                                if (cellState[lane][row] == 0) {
                                    cellState[lane][row] = -58;
                                }
                            }

                            switch (cellTypes[lane][row]) {

                            case 1: // coin
                                // Pickup uses tiles: the coin's column must equal the column under
                                // the player's center, (x + 8) >> 4, and its row the player's row.
                                if (cellColumn[lane][row] == ((playerFixedX >> 8) + 8) >> 4
                                        && row == ((playerFixedY >> 8) - 13 + 8) >> 4) {

                                    soundController.play(saveData[0], sounds[5],
                                            false);

                                    spawnBurst(
                                            ((cellFixedX[lane][row] >> 8) + 6),
                                            (cellFixedY[lane][row] >> 8) - 11);

                                    clearCell(lane, row);
                                    coinsLeft--;

                                    // The last coin opens the exit tile at column 5 of row 0 and
                                    // shows message 15.
                                    if (coinsLeft == 0) {
                                        // All coins collected: open the exit
                                        messageTimer = 32;
                                        messageIndex = 15;
                                        solidMap[5][0] = 0;
                                    }
                                    // Only the coin count is redrawn in the HUD.
                                    drawHud(1);

                                }
                                break;

                            case 2:
                            case 3:

                                // Cars whose timer started at 5 emit an effect every 5 ticks from
                                // their rear, at x - 2 for rightward types 2 and 3.
                                if (cellTimer[lane][row] > 0) {
                                    cellTimer[lane][row]--;
                                    if (cellTimer[lane][row] == 0) {
                                        cellTimer[lane][row] = 5;

                                        spawnEffect(
                                                ((cellFixedX[lane][row] >> 8) - 2),
                                                ((cellFixedY[lane][row] >> 8)
                                                        - (frameHeights[0] >> 1) + 4),
                                                0);
                                    }
                                }

                                break;

                            case 4:
                                if (cellTimer[lane][row] > 0) {
                                    cellTimer[lane][row]--;
                                    if (cellTimer[lane][row] == 0) {
                                        cellTimer[lane][row] = 5;
                                        // Leftward type 4 emits at its right end, x + 34 - 8 + 2.
                                        spawnEffect(
                                                ((cellFixedX[lane][row] >> 8)
                                                        + frameWidths[0] - 8 + 2),
                                                ((cellFixedY[lane][row] >> 8)
                                                        - (frameHeights[0] >> 1) + 4),
                                                0);
                                    }
                                }
                                break;
                            case 5:
                                if (cellTimer[lane][row] > 0) {
                                    cellTimer[lane][row]--;
                                    if (cellTimer[lane][row] == 0) {
                                        cellTimer[lane][row] = 5;
                                        // Type 5 uses frame set 1 and its wider 45-pixel frame.
                                        spawnEffect(
                                                ((cellFixedX[lane][row] >> 8)
                                                        + frameWidths[1] - 8 + 2),
                                                ((cellFixedY[lane][row] >> 8)
                                                        - (frameHeights[1] >> 1) + 6),
                                                1);
                                    }
                                }
                                break;

                            case 8:
                            case 10:
                            case 11:
                                if (cellTimer[lane][row] > 0) {
                                    cellTimer[lane][row]--;
                                    if (cellTimer[lane][row] == 0) {
                                        // Trailing puffs every 5 to 9 ticks behind the object: 3
                                        // px left of rightward types 8, 10 and 11, past the right
                                        // end of leftward types 9 and 12.
                                        cellTimer[lane][row] = 5 + randomInt(5);
                                        spawnPuff(
                                                ((cellFixedX[lane][row] >> 8) - 3),
                                                ((cellFixedY[lane][row] >> 8) + 6 + randomInt(3)));
                                    }
                                }
                                break;

                            case 9:
                                if (cellTimer[lane][row] > 0) {
                                    cellTimer[lane][row]--;
                                    if (cellTimer[lane][row] == 0) {
                                        cellTimer[lane][row] = 5 + randomInt(5);
                                        spawnPuff(
                                                ((cellFixedX[lane][row] >> 8) + 32 - 5) + 3,
                                                ((cellFixedY[lane][row] >> 8) + 6 + randomInt(3)));
                                    }
                                }
                                break;

                            case 12:
                                if (cellTimer[lane][row] > 0) {
                                    cellTimer[lane][row]--;
                                    if (cellTimer[lane][row] == 0) {
                                        cellTimer[lane][row] = 5 + randomInt(5);
                                        spawnPuff(
                                                ((cellFixedX[lane][row] >> 8) + 33 - 5) + 3,
                                                ((cellFixedY[lane][row] >> 8) + 6 + randomInt(3)));
                                    }
                                }
                                break;

                            case 13: // power-up items
                            case 14:
                            case 15:
                            case 16:
                                // Items are picked up like coins. 13 sets trafficPace 1, 14 sets
                                // 2, 15 freezes the player's river row, 16 adds a life up to 3; at
                                // 3 lives item 16 is still removed but changes nothing.
                                if (cellColumn[lane][row] == ((playerFixedX >> 8) + 8) >> 4
                                        && row == ((playerFixedY >> 8) - 13 + 8) >> 4) {

                                    soundController.play(saveData[0], sounds[5],
                                            false);

                                    spawnBurst(
                                            (((cellFixedX[lane][row] >> 8) + 6)),
                                            ((cellFixedY[lane][row] >> 8)) - 11);
                                    if (cellTypes[lane][row] == 13) {
                                        trafficPace = 1;
                                        messageTimer = 32;
                                        messageIndex = 16;
                                    } else if (cellTypes[lane][row] == 14) {
                                        trafficPace = 2;

                                        messageTimer = 32;
                                        messageIndex = 17;

                                    } else if (cellTypes[lane][row] == 15) {
                                        powerActive = 1;

                                        messageTimer = 32;
                                        messageIndex = 18;
                                    } else if (cellTypes[lane][row] == 16) {
                                        if (lives < 3) {
                                            lives++;
                                            drawHud(3);
                                            messageTimer = 32;
                                            messageIndex = 19;
                                        }
                                    }

                                    clearCell(lane, row);

                                }
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }
                // Count down the level timer
                if (playerAlive && !reachedExit && (frameCount & 0xF) == 0) {
                    // One second is removed every 16 ticks with borrowing: 3:00 becomes 2:59.
                    // Reaching 0:00 kills the player, with message 23 when no lives are left,
                    // otherwise 22.
                    if (timerDigits[0] > 0 || timerDigits[1] > 0 || timerDigits[2] > 0) {
                        timerDigits[2]--;

                        if (timerDigits[2] == -1) {
                            timerDigits[2] = 9;
                            timerDigits[1]--;
                            if (timerDigits[1] == -1) {
                                timerDigits[1] = 5;
                                timerDigits[0]--;
                            }
                        }
                        if (timerDigits[0] == 0 && timerDigits[1] == 0
                                && timerDigits[2] == 0) {
                            playerAlive = false;
                            animTimer = 0;
                            if (lives == 0) {
                                messageTimer = 32;
                                messageIndex = 23;
                            } else {
                                messageTimer = 32;
                                messageIndex = 22;
                            }
                        }

                        drawHud(2);
                    }
                }

                // 16 falls to 0 in 8 ticks.
                if (flashTimer > 0)
                    flashTimer -= 2;
                // Messages 21 and above stay until the state changes.
                if (messageTimer > 0 && messageIndex < 21)
                    messageTimer--;

            }

            break;

        default:
            break;
        }
        // frameCount stops during a pause in play, freezing animations and the timer; it wraps to
        // 0 above 100000.
        if (!(paused && state == 13)) {
            frameCount++;

            if (frameCount > 100000)
                frameCount = 0;
        }
        // SoundController.playState is counted down once per tick here.
        if (SoundController.playState > 0) {

            SoundController.playState--;

        }
    }

    // Redraws the HUD buffer: 0 all, 1 coins, 2 timer, 3 lives
    private static void drawHud(int mark) {

        if (mark == 1) {
            // Coin area: clip to the left part of the strip, restore the background, then draw one
            // or two digits 9 px apart from x = 1 + headerHeight.
            bufferGraphics.setClip(0, 0, 3 + headerHeight + 18, headerHeight);
            bufferGraphics.drawImage(hudImage, 0, 0, 0);
            if (coinsLeft >= 10) {

                digitSprite.drawCentered(bufferGraphics, 1 + headerHeight,
                        -1 + (headerHeight >> 4), (coinsLeft / 10), 0, false);

                digitSprite.drawCentered(bufferGraphics, 1 + headerHeight + 9,
                        -1 + (headerHeight >> 4), (coinsLeft % 10), 0, false);
                return;
            }

            digitSprite.drawCentered(bufferGraphics, 1 + headerHeight,
                    -1 + (headerHeight >> 4), (coinsLeft), 0, false);
            return;
        }

        else if (mark == 2) {

            // Timer position: 81 on a 176-wide playfield, 59 when narrower.
            int t = 81;

            if (screenWidth < 176)
                t = 59;
            bufferGraphics.setClip(t, 0, 32, headerHeight);
            bufferGraphics.drawImage(hudImage, 0, 0, 0);

            // A 4-pixel slice of the digit strip, image x 90 to 93 (the start of its eleventh
            // frame), sits between the minutes digit and the seconds.
            bufferGraphics.setClip(t + 9, 0, 4, headerHeight);
            bufferGraphics.drawImage(digitSprite.image, t + 9 - (9 * 10), -1
                    + (headerHeight >> 4), 0);
            // Digits at t, t + 13 and t + 22.
            digitSprite.drawCentered(bufferGraphics, t, -1 + (headerHeight >> 4),
                    timerDigits[0], 0, false);

            digitSprite.drawCentered(bufferGraphics, t + 13, -1 + (headerHeight >> 4),
                    timerDigits[1], 0, false);

            digitSprite.drawCentered(bufferGraphics, t + 22, -1 + (headerHeight >> 4),
                    timerDigits[2], 0, false);
        } else if (mark == 3) {

            // Lives area: clears 34 px at the right edge, then draws one 10-pixel icon per life,
            // 11 px apart, cut from the digit strip at image x 94.
            bufferGraphics.setClip(screenWidth - 3 - 33, 0, 34, headerHeight);
            bufferGraphics.drawImage(hudImage, 0, 0, 0);

            if (lives > 0) {

                for (int ly = 0; ly < lives; ++ly) {
                    bufferGraphics.setClip(screenWidth - 12 - (ly * 11),
                            0, 10, headerHeight);

                    bufferGraphics.drawImage(digitSprite.image, (screenWidth - 12
                            - (ly * 11)) - 94, (headerHeight >> 4), 0);
                }
            }
        }
        else if (mark == 0) {
            // Full redraw for a new buffer: background, coins, timer and lives in one pass.
            bufferGraphics.drawImage(hudImage, 0, 0, 0);
            if (coinsLeft >= 10) {

                digitSprite.drawCentered(bufferGraphics, 1 + headerHeight,
                        -1 + (headerHeight >> 4), (coinsLeft / 10), 0, false);

                digitSprite.drawCentered(bufferGraphics, 1 + headerHeight + 9,
                        -1 + (headerHeight >> 4), (coinsLeft % 10), 0, false);
            }

            else
                digitSprite.drawCentered(bufferGraphics, 1 + headerHeight,
                        -1 + (headerHeight >> 4), (coinsLeft), 0, false);

            int t = 81;

            if (screenWidth < 176)
                t = 59;

            bufferGraphics.setClip(t + 9, 0, 4, headerHeight);
            bufferGraphics.drawImage(digitSprite.image, t + 9 - (9 * 10), -1
                    + (headerHeight >> 4), 0);

            digitSprite.drawCentered(bufferGraphics, t, -1 + (headerHeight >> 4),
                    timerDigits[0], 0, false);

            digitSprite.drawCentered(bufferGraphics, t + 13, -1 + (headerHeight >> 4),
                    timerDigits[1], 0, false);

            digitSprite.drawCentered(bufferGraphics, t + 22, -1 + (headerHeight >> 4),
                    timerDigits[2], 0, false);

            if (lives > 0) {
                for (int ly = 0; ly < lives; ++ly) {
                    bufferGraphics.setClip(screenWidth - 12 - (ly * 11),
                            0, 10, headerHeight);

                    bufferGraphics.drawImage(digitSprite.image, (screenWidth - 12
                            - (ly * 11)) - 94, (headerHeight >> 4), 0);
                }
            }
        }
    }

    // Draws one row object, drawing the hero first if it stands behind it
    private static boolean drawCell(Graphics g, int s, int t,
            boolean heroDrawn) {
        // Coordinates are map positions plus the camera, shifted down by headerHeight; heroDrawn
        // is returned so the caller's loop draws the hero only once.
        if (cellTypes[s][t] != 0) {

            if (!heroDrawn)
                if (playerFixedY < cellFixedY[s][t]) {
                    heroSprite.draw(g, (cameraX + (playerFixedX >> 8)),
                            (headerHeight + cameraY + (playerFixedY >> 8)),
                            walkFrames[animTimer], facing);
                    heroDrawn = true;
                }

            switch (cellTypes[s][t]) {

            // Coins loop through 4 frames, offset per coin by its phase.
            case 1: // coin
                flagSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 2,
                        (frameCount + cellPhase[s][t]) & 3, 0);
                break;

            case 2:
            case 3:
            case 4:
            case 5:

                // Types 2 to 5 use enemySprites[type - 2] and alternate two frames.
                enemySprites[cellTypes[s][t] - 2].draw(g,
                        cameraX + (cellFixedX[s][t] >> 8),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 5,
                        (frameCount + cellPhase[s][t]) & 1, 0);
                break;

            case 6:
                motorSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 3,
                        (frameCount + cellPhase[s][t]) & 1, 1);
                break;

            case 7:
                motorSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 3,
                        (frameCount + cellPhase[s][t]) & 1, 0);
                break;

            case 8:
            case 9:
                int f;
                // Frame from the dive counter: -55 to -39 frames 0 to 1, -36 to -1 frames 3 to 4,
                // and -58 to -56 or -38 to -37 frame 2. The unrideable window -53 to -41 falls
                // inside frames 0 to 1.
                if (cellState[s][t] > -56 && cellState[s][t] < -38)
                    f = (((frameCount + cellPhase[s][t])) & 3) >> 1;
                else if (cellState[s][t] > -56 && cellState[s][t] >= -36)
                    f = 3 + ((((frameCount + cellPhase[s][t])) & 3) >> 1);
                else {
                    f = 2;
                }

                sudSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 24,
                        f, 0);
                break;

            case 10:
                // lodSprite steps through walkFrames at half speed, offset by its 0 to 7 phase.
                lodSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 26,
                        walkFrames[(frameCount >> 1) + cellPhase[s][t] & 7], 0);
                break;

            case 11:
            case 12:
                wormSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8) + 24),
                        ((frameCount + cellPhase[s][t]) & 3) >> 1, 0);
                break;

            case 13: // power-up items
            case 14:
            case 15:
            case 16:
                // Item frames run 0, 1, 2, 1; the sprite row is type - 13.
                int anim = ((frameCount + cellPhase[s][t]) & 3);
                if (anim == 3)
                    anim = 1;
                itemSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8) + 2),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 2, anim,
                        (cellTypes[s][t] - 13));
                break;

            case 17:
                tramSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 2,
                        (frameCount + cellPhase[s][t]) & 1, 0);
                break;

            case 18:
                tramSprite.draw(g, (cameraX + (cellFixedX[s][t] >> 8)),
                        (headerHeight + cameraY + (cellFixedY[s][t] >> 8)) + 2,
                        (frameCount + cellPhase[s][t]) & 1, 0);
                break;

            default:
                break;
            }
        }
        return heroDrawn;
    }

    /**
     * Draws the current state; in play it layers map, effects, objects with the hero sorted among
     * them, particles, the HUD strip and messages. On wide canvases drawing is shifted right and
     * black bars cover both sides.
     */
    public final void paint(Graphics g) {

        if (painting) {
            return;
        }
        painting = true;

        if (xOffset > 0) {
            g.translate(xOffset >> 1, 0);
        }

        // Once no key is pending keyHandled is cleared, so the next press can act.
        if (lastKeyCode == 0 && pendingAction == 0)
            keyHandled = false;

        switch (state) {

        case 1: // loading
        case 12:

            // Loading screen: the label is right-aligned with the bar, which has one segment per
            // finished step, the newest white and earlier ones orange, e.g. 10-pixel segments from
            // x 23 on a 176-wide canvas.
            g.drawImage(titleBackground, 0, 0, 0);

            // textLines stays null until init step 1 has loaded it.
            if (textLines != null)
                drawTextShadow(screenWidth
                        - ((screenWidth - (13 * cellWidth) - 4) >> 1)
                        - measureText(textLines[0], 0, textLines[0].length, 0),
                        areaHeight - (baseY >> 2) - 3 - lineSpacing,
                        textLines[0], 0, textLines[0].length, 0xFFFFFF, g, 0);

            // Progress bar
            for (int c = 0; c < loadStep; ++c) {
                if (c == loadStep - 1)
                    g.setColor(0xFFFFFF);
                else
                    g.setColor(0xFFA80A);
                g.fillRect(
                        (screenWidth - (13 * cellWidth) >> 1)
                        + (c * cellWidth), areaHeight - (baseY >> 2) + 2,
                        cellWidth, 3);
            }
            g.setColor(0);
            g.drawRect((screenWidth - (13 * cellWidth) - 4) >> 1,
                    areaHeight - (baseY >> 2), (13 * cellWidth) + 3, 6);
            break;

        case 2:

            g.drawImage(titleBackground, 0, 0, 0);

            // Splash: overlay at a quarter of the height, text 24 centered, menuImage at three
            // quarters.
            g.drawImage(overlayImage, screenWidth >> 1, areaHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
            drawText(screenWidth - measureText(textLines[24], 0, textLines[24].length, 0) >> 1,
                    baseY - (lineSpacing >> 1), textLines[24], 0,
                    textLines[24].length, 0, g, 0);

            g.drawImage(menuImage, screenWidth >> 1, areaHeight
                    - (areaHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);

            break;

        case 3: // sound on/off question
            g.drawImage(titleBackground, 0, 0, 0);
            // Sound prompt: the question centered, texts 9 and 10 in the bottom corners.
            drawTextShadow(screenWidth - measureText(textLines[8], 0, textLines[8].length, 0)
                    >> 1, baseY + (baseY >> 1) - lineSpacing, textLines[8],
                    0, textLines[8].length, 0xFFFFFF, g, 0);
            drawTextShadow(2, areaHeight - lineSpacing, textLines[9], 0,
                    textLines[9].length, 0xFFA800, g, 0);

            drawTextShadow(
                    screenWidth - 2
                            - measureText(textLines[10], 0, textLines[10].length, 0),
                    areaHeight - lineSpacing, textLines[10], 0,
                    textLines[10].length, 0xFFA800, g, 0);

            break;

        case 5: { // main menu

            g.drawImage(menuImage, 0, 0, 0);
            // The menu block sits above two spare lines at the bottom; entries are right-aligned
            // an eighth of the width from the right edge, the selected one in orange.
            int y = areaHeight - (lineSpacing * (menuVisibleRows + 2));
            for (int k = 0; k < menuVisibleRows; ++k) {
                // Entry 2 shows text 3 followed by text 11 or 12, chosen by the sound flag.
                if (k + menuScroll == 2) {
                    // Sound entry: label followed by its on/off value
                    int q = 11 + saveData[0];

                    drawTextShadow(screenWidth
                            - (screenWidth >> 3)
                            - measureText(textLines[3], 0, textLines[3].length, 0) - 4
                            - measureText(textLines[q], 0, textLines[q].length, 0),
                            (y + 8) + k * lineSpacing,
                            textLines[3], 0,
                            textLines[3].length, menuIndex == k + menuScroll ? 0xFFA800
                                    : 0xFFFFFF, g, 0);

                    drawTextShadow(
                            screenWidth
                                    - (screenWidth >> 3)
                                    - measureText(textLines[q], 0,
                                            textLines[q].length, 0), (y + 8)
                                    + k * lineSpacing, textLines[q], 0,
                            textLines[q].length,
                            menuIndex == k + menuScroll ? 0xFFA800 : 0xFFFFFF, g, 0);

                } else {

                    // Entry 0 is left blank when there is nothing to continue.
                    if (k + menuScroll <= 0 && saveData[1] <= 0 && !resumed)
                        continue;

                    drawTextShadow(screenWidth
                            - (screenWidth >> 3)
                            - measureText(textLines[(1 + k + menuScroll)], 0,
                                    textLines[(1 + k + menuScroll)].length, 0),
                            (y + 8) + k * lineSpacing,
                            textLines[(1 + k + menuScroll)], 0,
                            textLines[(1 + k + menuScroll)].length,
                            menuIndex == k + menuScroll ? 0xFFA800 : 0xFFFFFF, g, 0);
                }
            }

            drawTextShadow(2, areaHeight - lineSpacing, textLines[13], 0,
                    textLines[13].length, 0xFFA800, g, 0);

            // Scroll arrows appear only when not all six entries fit; each is steady while the
            // list is at its end and blinks otherwise, hidden 2 of every 8 ticks.
            if (6 > menuVisibleRows) {
                if (menuScroll == 0 || (frameCount >> 1) % 4 != 0) {
                    drawArrow(screenWidth - (screenWidth >> 3), y, 2, g);
                }

                if (menuScroll + menuVisibleRows == 6 || (frameCount >> 1) % 4 != 0) {
                    drawArrow(screenWidth - (screenWidth >> 3),
                            (y + 8 + lineSpacing * menuVisibleRows), 3, g);
                }
            }
            break;
        }

        case 6:
        case 7:
        case 9: {
            g.drawImage(titleBackground, 0, 0, 0);

            // Pages center their visible lines vertically; page 9 shows text 27, pages 6 and 7
            // texts 25 and 26.
            int p = (areaHeight - (listVisibleRows * lineSpacing)) >> 1;
            for (int m = 0; m < listVisibleRows; ++m) {
                if (state == 9)
                    drawWrappedLine(g, 6, p + (m * lineSpacing), 0, textLines[27],
                            listLayout, m + listScroll, 0xFFFFFF, 0);
                else
                    drawWrappedLine(g, 6, p + (m * lineSpacing), 0,
                            textLines[state == 6 ? 25 : 26], listLayout, m
                                    + listScroll, 0xFFFFFF, 0);
            }
            drawTextShadow(
                    screenWidth
                            - 2
                            - measureText(textLines[14], 0, textLines[14].length, 0),
                    (areaHeight - lineSpacing), textLines[14], 0,
                    textLines[14].length, 0xFFA800, g, 0);

            if (listLayout[0] > listVisibleRows) {

                if (listScroll == 0 || (frameCount >> 1) % 4 != 0) {
                    drawArrow(screenWidth - 13, p - 10, 2, g);
                }

                if (listScroll + listVisibleRows == listLayout[0] || (frameCount >> 1) % 4 != 0) {
                    drawArrow(screenWidth - 13, (p + 2 + (lineSpacing * listVisibleRows)), 3, g);
                }

            }
            break;
        }
        case 13: { // in game

            int m;

            // The background covers the whole map and is drawn at the camera offset under the HUD.
            g.drawImage(backgroundImage, cameraX, headerHeight + cameraY, 0);

            // The door sits at map x 80, the exit column, while coins remain.
            if (coinsLeft > 0) {
                doorSprite.drawCentered(g, cameraX + 80, headerHeight
                        + cameraY, 0, 0, false);
            }

            drawEffects(g);
            drawPuffs(g);
            boolean heroDrawn = false;

            if (!playerAlive) {

                // Death: frames 0 to 3 of sprite row 4 over the first 8 ticks, then frame 2
                // blinking, outside river rows 5 to 9 only; heroDrawn then keeps the normal hero
                // from being drawn.
                if (animTimer <= 7) {

                    heroSprite.draw(
                            g,
                            cameraX + (playerFixedX >> 8),
                            (headerHeight + cameraY + (playerFixedY >> 8)),
                            animTimer >> 1, 4);

                } else if ((frameCount & 3) < 3
                        && ((((playerFixedY >> 8) - 8) >> 4) > 9
                                || (((playerFixedY >> 8) - 8) >> 4) < 5)) {
                    heroSprite.draw(g,
                            (cameraX + (playerFixedX >> 8)),
                            (headerHeight + cameraY + (playerFixedY >> 8)),
                            2, 4);
                }

                heroDrawn = true;

            }

            // River rows are drawn back to front
            for (int t = 0; t < 20; ++t) {
                // Rows go top to bottom so lower objects overlap higher ones; in river rows slots
                // are drawn from 5 down to 0.
                if (t <= 9 && t >= 5) {
                    for (int s = 5; s >= 0; --s) {
                        heroDrawn = drawCell(g, s, t, heroDrawn);
                    }
                } else {
                    for (int s = 0; s < 6; ++s) {
                        heroDrawn = drawCell(g, s, t, heroDrawn);
                    }
                }
            }

            // The overlay at map position (129, 286) is drawn only when that spot is within the
            // screen.
            if ((cameraY + 286) <= areaHeight) {
                g.drawImage(overlayImage, (cameraX + 129),
                        headerHeight + cameraY + 286, 0);
            }

            // The hero is drawn last when no object lies below it, and skipped while flashTimer is
            // 8 or more, the first 4 ticks after a respawn.
            if (!heroDrawn && flashTimer < 8)
                heroSprite.draw(g, (cameraX + (playerFixedX >> 8)),
                        (headerHeight + cameraY + (playerFixedY >> 8)),
                        walkFrames[animTimer], facing);

            drawParticles(g);

            // Spawn flash around the player
            if (flashTimer > 0) {
                // Respawn flash of vertical white lines around the player's center: for flashTimer
                // 16, 14, 12, 10 there are 0, 2, 4, 6 lines each side, then 8, 6, 4, 2 as it falls
                // from 8 to 2.
                if (flashTimer > 8) {
                    for (m = 0; m < (16 - flashTimer); ++m) {
                        g.setColor(0xFFFFFF);
                        g.drawLine((cameraX + (playerFixedX >> 8) + 8 - m),
                                headerHeight,
                                cameraX + (playerFixedX >> 8) + 8 - m,
                                areaHeight);
                        g.drawLine((cameraX + (playerFixedX >> 8) + 8 + m),
                                headerHeight,
                                cameraX + (playerFixedX >> 8) + 8 + m,
                                areaHeight);
                    }
                } else {
                    for (m = 0; m < flashTimer; ++m) {
                        g.setColor(0xFFFFFF);
                        g.drawLine((cameraX + (playerFixedX >> 8) + 8 - m),
                                headerHeight,
                                cameraX + (playerFixedX >> 8) + 8 - m,
                                areaHeight);
                        g.drawLine((cameraX + (playerFixedX >> 8) + 8 + m),
                                headerHeight,
                                cameraX + (playerFixedX >> 8) + 8 + m,
                                areaHeight);
                    }
                }

            }

            // The HUD strip goes on last, so nothing on the map covers it.
            g.drawImage(bufferImage, 0, 0, 0);
            // Pause text in the large font replaces any message; otherwise an active message is
            // centered and blinks, visible 6 of every 8 ticks.
            if (paused) {

                drawTextShadow(
                        (screenWidth - measureText(textLines[7], 0, textLines[7].length, 1)) >> 1,
                        centerY - (lineSpacing >> 1), textLines[7], 0,
                        textLines[7].length, 0xFFFFFF, g, 1);
            }

            else if (messageTimer > 0 && (frameCount & 7) < 6)
                drawTextShadow(centerTextX(textLines[messageIndex], 1),
                        centerY, textLines[messageIndex], 0,
                        textLines[messageIndex].length, 0xFFFFFF, g, 1);

            break;

        }
        default:
            break;
        }

        // Black side bars on screens wider than the playfield
        if (xOffset > 0) {
            // Undoes the shift, then widens the clip to the whole canvas to paint bars on both
            // sides of the 176-pixel area.
            g.translate(-xOffset >> 1, 0);
            g.setColor(0);
            g.setClip(0, 0, clipWidth, screenHeight);
            g.fillRect(0, 0, xOffset >> 1, screenHeight);
            g.fillRect((xOffset >> 1) + 176, 0, xOffset >> 1,
                    screenHeight);
        }

        painting = false;
    }

    /**
     * Marks the key as used and forgets it; held flags stay, so play movement continues until
     * release.
     */
    private static void clearInput() {
        keyHandled = true;
        lastKeyCode = pendingAction = 0;
    }

    /**
     * Turns a key into pendingAction: getGameAction first, then codes -1 to -5 override it as UP,
     * DOWN, LEFT, RIGHT and FIRE, while -6 and -7 are kept as they are. One held flag is set and
     * the others cleared, and arrow actions also become lastDirection.
     */
    public final void keyPressed(int keyCode) {

        // getGameAction may throw for an unknown code; that counts as no action.
        try {
            pendingAction = getGameAction(keyCode);
        } catch (Exception e) {
            pendingAction = 0;
        }
        lastKeyCode = keyCode;

        if (keyCode == -5) {
            pendingAction = Canvas.FIRE;
        }

        if (keyCode == -6) {
            pendingAction = -6;
        }
        if (keyCode == -7) {
            pendingAction = -7;
        }

        if (keyCode == -3) {
            pendingAction = Canvas.LEFT;
        }
        if (keyCode == -4) {
            pendingAction = Canvas.RIGHT;
        }
        if (keyCode == -1) {
            pendingAction = Canvas.UP;
        }
        if (keyCode == -2) {
            pendingAction = Canvas.DOWN;
        }

        if (pendingAction == Canvas.LEFT) {
            leftHeld = true;
            downHeld = upHeld = rightHeld = fireHeld = false;
        }
        if (pendingAction == Canvas.RIGHT) {
            rightHeld = true;
            downHeld = upHeld = leftHeld = fireHeld = false;
        }
        if (pendingAction == Canvas.UP) {
            upHeld = true;
            downHeld = leftHeld = rightHeld = fireHeld = false;
        }
        if (pendingAction == Canvas.DOWN) {
            downHeld = true;
            upHeld = leftHeld = rightHeld = fireHeld = false;
        }
        if (pendingAction == Canvas.FIRE) {
            fireHeld = true;
            downHeld = upHeld = leftHeld = rightHeld = false;
        }
        if (pendingAction == Canvas.LEFT || pendingAction == Canvas.RIGHT
                || pendingAction == Canvas.UP || pendingAction == Canvas.DOWN)
            lastDirection = pendingAction;
    }

    /**
     * Repeats count as new presses.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Releasing any key clears all held flags and pending input.
     */
    public final void keyReleased(int keyCode) {

        keyHandled = false;
        lastKeyCode = 0;
        pendingAction = 0;
        leftHeld = rightHeld = upHeld = downHeld = fireHeld = false;
    }

    // Reads the UTF-8 text resource, one entry per line
    private void loadText() {
        // Up to 30 entries, one per '\n'-terminated line; a last line without '\n' is not stored,
        // and a missing resource leaves every entry null.
        textLines = new char[30][];

        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream("/t.cz");

            if (in != null) {

                StringBuffer sb = new StringBuffer();

                int k = 0, ch;

                while ((ch = in.read()) != -1) {
                    if (ch == '\n') {

                        // Each byte is held as one char 0 to 255 until decodeUtf8 combines the
                        // sequences.
                        textLines[k] = decodeUtf8(sb.toString()).toCharArray();
                        sb = new StringBuffer();
                        k++;
                        continue;
                    }
                    sb.append((char) ch);
                }
            }
            return;

        } catch (IOException e) {
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the cached Image for a path, otherwise creates it and stores it in the first free
     * slot. A failed load caches null for that path, so later calls return null without trying
     * again; with all 32 slots taken the image is returned uncached.
     */
    private static Image loadImage(String path) {
        int i;
        for (i = 0; i < 32; ++i) {
            if (imageCachePaths[i] != null
                    && (imageCachePaths[i].compareTo(path) == 0)) {
                break;
            }
        }
        if (i < 32) {
            return imageCache[i];
        }
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
        }

        for (i = 0; i < 32; ++i)
            if (imageCachePaths[i] == null) {
                break;
            }
        if (i < 32) {
            imageCache[i] = image;
            imageCachePaths[i] = path;
        }

        return image;
    }

    /**
     * Decodes UTF-8 bytes held one per char: the lead byte's high nibble picks 1 byte (0 to 7), 2
     * bytes (12 to 13) or 3 bytes (14); other lead bytes are skipped one at a time. Example: 0xC3
     * 0xA1 gives (0x03 << 6) | 0x21 = 0xE1.
     */
    private static String decodeUtf8(String utf8) {
        int l = utf8.length();
        StringBuffer sb = new StringBuffer(l);

        for (int i = 0; i < l;) {

            byte[] bytes = utf8.getBytes();
            int value, c = bytes[i] & 0xff;

            switch (c >> 4) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                i++;
                sb.append((char) c);
                break;

            case 12:
            case 13:
                i += 2;
                value = ((c & 0x1F) << 6)
                        | (((bytes[i - 1]) & 0x3F) << 0);

                sb.append((char) value);

                break;

            case 14:
                i += 3;
                value = ((c & 0x0F) << 12)
                        | (((bytes[i - 2]) & 0x3F) << 6)
                        | (((bytes[i - 1]) & 0x3F) << 0);

                sb.append((char) value);

                break;
            default:
                i++;
            }
        }
        return sb.toString();
    }

    private static int measureText(char[] text, int start, int length,
            int font) {
        return fonts[font].charsWidth(text, start, length);
    }

    /**
     * Left x that centers the text on the playfield width.
     */
    private static int centerTextX(char[] text, int font) {
        return (screenWidth - fonts[font].charsWidth(text, 0, text.length)) >> 1;
    }

    private static int charWidth(char ch, int font) {
        return fonts[font].charWidth(ch);
    }

    // Breaks text into lines; each entry packs start << 16 | length,
    // 0x8000 marks a line split inside a word
    private static int[] wrapText(char[] text, int pixels, int stringHeight,
            int font) {
        // Lines are no wider than pixels, breaking at the last space, at '|', or inside a word.
        // The result holds [0] line count, [1] and [4] the line and y whose band contains
        // stringHeight, [2] the width, and from index 6 one entry per line; at most 50 lines.
        int length = text.length, lineCounter = 0;
        int[] lines = new int[50];

        // n caps the characters scanned per line at the width divided by the width of 'i', at
        // least 1.
        int n = Math.max(
                pixels / charWidth('i', font), 1), k = 0, fit, x;
        int total = text.length;
        while (length >= 0 && lineCounter < lines.length) {
            x = 0;
            fit = -1;
            length = Math.min(n, total - k);
            int textEnd = -1, hyphenated = -1, forcedBreak = -1, lastSpace = -1;
            if (length <= 0)
                break;

            // x is the width before character i; fit counts characters whose preceding width still
            // fits, and after an overflow the scan stops once a space has been seen.
            for (int i = 0; i < length && textEnd == -1 && forcedBreak == -1; ++i) {

                if (x <= pixels) {
                    fit = i + 1;
                } else if (lastSpace >= 0) {
                    break;
                }

                char t = text[k + i];

                if (t == ' ')
                    lastSpace = i;
                else if (forcedBreak == -1 && t == '|') {
                    forcedBreak = i;

                } else if (textEnd == -1 && i == length - 1
                        && (k + length) == text.length) {
                    textEnd = i + 1;
                }
                x += charWidth(t, font);
            }
            // End of text takes priority, then '|', then the last space.
            if (lastSpace > -1)
                length = lastSpace;
            if (forcedBreak > -1)
                length = forcedBreak;
            if (textEnd > -1)
                length = textEnd;
            int skip = 1;
            // If the chosen break still does not fit, the line is cut at fit - 3 characters to
            // leave room for the hyphen, and the next line starts right there instead of skipping
            // a character.
            if (fit < length) {
                length = fit - 3;
                skip = 0;
                hyphenated = 1;

            }

            // A line starting at 12 with length 20 packs to (12 << 16) + 20 = 786452.
            lines[lineCounter] = ((k << 0x10) + length)
                    + ((hyphenated == 1) ? 0x00008000 : 0);
            k += length + skip;
            lineCounter++;
        }
        int[] layout = new int[lineCounter + 6];
        int selectedHead = 0;

        // When no line contains stringHeight, [1] is the line count and [4] the height of all
        // lines.
        layout[0x4] = (selectedHead = lineCounter) * lineSpacing;
        for (int i = 0; i < lineCounter; ++i)
            if (((i * lineSpacing) < stringHeight)
                    && ((i + 1) * lineSpacing) >= stringHeight) {
                layout[0x4] = (i * lineSpacing);
                selectedHead = i;
            }
        layout[0x0] = lineCounter;
        layout[0x1] = selectedHead;
        layout[0x2] = pixels;
        layout[0x5] = 0;
        System.arraycopy(lines, 0, layout, 0x6, lineCounter);
        return layout;
    }

    /**
     * Unpacks line index from a wrapText layout and draws it with a shadow, offset by align (1
     * center, 2 right, within layout[2]); a hyphen-flagged line gets a '-' after it.
     */
    private static void drawWrappedLine(Graphics g, int x, int y, int align,
            char[] text, int[] layout, int index, int color, int font) {
        int offset = 0, start = layout[0x6 + index] >>> 0x10;
        int length = layout[0x6 + index] & 0xFFFF;
        boolean hyphen = false;
        if ((length >>> 15) == 1) {
            length = length & 0x7FFF;
            hyphen = true;
        }

        int hwidth = measureText(text, start, length, font);

        switch (align) {
        case 1:
            offset = (layout[2] - hwidth) >> 1;
            break;
        case 2:
            offset = layout[2] - hwidth;
            break;
        default:
            break;
        }

        drawTextShadow(x + offset, y, text, start, length, color, g, font);

        if (hyphen)
            drawTextShadow(x + offset + hwidth, y, minusSign, 0, 1, color, g, font);

    }

    /**
     * Draws the text in black 1 px down and right, then in color on top; zero length draws
     * nothing.
     */
    private static void drawTextShadow(int x, int y, char[] text, int start,
            int length, int color, Graphics g, int font) {
        if (length > 0) {
            g.setFont(fonts[font]);

            g.setColor(0);
            g.drawChars(text, start, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(color);
            g.drawChars(text, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same as drawTextShadow without the black copy.
     */
    private static void drawText(int x, int y, char[] text, int start,
            int length, int charColor, Graphics g, int font) {
        if (length > 0) {
            g.setFont(fonts[font]);
            g.setColor(charColor);
            g.drawChars(text, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a small white arrow with a grey outline within about 11 x 11 px from (x, y); mode 0
     * left, 1 right, 2 up, 3 down.
     */
    private static void drawArrow(int x, int y, int mode, Graphics g) {

        g.setColor(0xFFFFFF);

        switch (mode) {
        case 0: // left
            g.fillRect(x + 2, y + 3, 2, 5);
            g.fillRect(x + 4, y + 1, 2, 9);
            g.fillRect(x + 1, y + 4, 2, 2);
            g.setColor(0x484848);
            g.drawLine(x + 5, y + 0, x + 0, y + 5);
            g.drawLine(x + 0, y + 5, x + 5, y + 10);
            break;
        case 1: // right
            g.fillRect(x + 2, y + 3, 2, 5);
            g.fillRect(x + 0, y + 1, 2, 9);
            g.fillRect(x + 3, y + 4, 2, 2);
            g.setColor(0x484848);
            g.drawLine(x + 0, y + 0, x + 5, y + 5);
            g.drawLine(x + 5, y + 5, x + 0, y + 10);
            break;
        case 2: // up
            g.fillRect(x + 3, y + 2, 5, 2);
            g.fillRect(x + 1, y + 4, 9, 2);
            g.fillRect(x + 4, y + 1, 2, 2);
            g.setColor(0x484848);
            g.drawLine(x + 0, y + 5, x + 5, y + 0);
            g.drawLine(x + 5, y + 0, x + 10, y + 5);
            break;
        case 3: // down
            g.fillRect(x + 3, y + 2, 5, 2);
            g.fillRect(x + 1, y + 0, 9, 2);
            g.fillRect(x + 4, y + 3, 2, 2);
            g.setColor(0x484848);
            g.drawLine(x + 0, y + 0, x + 5, y + 5);
            g.drawLine(x + 5, y + 5, x + 10, y + 0);
            break;
        default:
        }
    }

    /**
     * Color fades with life: life 20 gives (255, 255, 255) and life 1 gives (255, 217, 103).
     * Positions are map coordinates, shifted by the camera and HUD.
     */
    private static void drawParticles(Graphics g) {
        for (int n = 0; n < 44; ++n) {
            if (particleLife[n] > 0) {
                g.setColor(255, ((particleLife[n] << 1) + 215),
                        ((particleLife[n] << 3) + 95));
                g.fillRect(((particleFixedX[n] >> 8) + cameraX),
                        (headerHeight + (particleFixedY[n] >> 8) + cameraY),
                        particleSize[n], particleSize[n]);
            }
        }
    }

    /**
     * 10 to 12 particles, each group of four one pixel higher, with angles 0 to 89 and speeds 512
     * to 639.
     */
    private static void spawnBurst(int x, int y) {
        int l = 10 + randomInt(3);
        for (int i = 0; i < l; ++i) {
            spawnParticle(x, y - (i >> 2), randomInt(90),
                    512 + randomInt(128));
        }
    }

    /**
     * Takes the first free slot, or slot 43 when all are live; velocities are in 1/256 px per
     * tick.
     */
    private static void spawnParticle(int x, int y, int angle, int velocity) {
        int r;
        for (r = 0; particleLife[r] > 0 && r < 43; ++r);
        particleFixedX[r] = (x << 8);
        particleFixedY[r] = (y << 8);
        particleSize[r] = randomInt(2) + 1;
        particleAngle[r] = angle;
        // Lives 11 to 20 ticks.
        particleLife[r] = randomInt(10) + 11;
        // Adding 22 reads the table a quarter period ahead, a cosine: angle 10 at velocity 512
        // gives velX = 512 * 200 >> 8 = 400 and velY = 256 * 163 >> 8 = 163. Angles above 45 give
        // a negative velY, so those start downward.
        particleVelX[r] = (velocity * sineTable[(particleAngle[r] + 22) % 90] >> 8);
        particleVelY[r] = ((velocity >> 1) * sineTable[particleAngle[r]] >> 8);
    }

    /**
     * Each tick: life drops, size becomes 1 at life 10, x sways by velX times a sine that moves 8
     * entries per tick, y rises by velY, and velY loses 40 so the particle arcs back down.
     */
    private static void updateParticles() {
        for (int n = 0; n < 44; ++n) {
            if (particleLife[n] > 0) {
                particleLife[n]--;

                if (particleLife[n] == 10)
                    particleSize[n] = 1;
                particleFixedX[n] += (particleVelX[n] * sineTable[((particleAngle[n] + frameCount) << 3) % 90] >> 8);
                particleFixedY[n] -= particleVelY[n];
                particleVelY[n] += 40;
            }
        }
    }

    /**
     * First free slot, or slot 17 when all are busy; mode 0 starts at frame 0 and mode 1 at frame
     * 6.
     */
    private static void spawnEffect(int x, int y, int mode) {

        int s;
        for (s = 0; effectActive[s] && s < 17; ++s)
            ;
        effectActive[s] = true;
        effectX[s] = x;
        effectY[s] = y;
        effectFrame[s] = mode * 6;
    }

    /**
     * An effect rises 1 px every 4 ticks and advances a frame every second tick, ending when its
     * frame reaches 6 or 12, so each lasts about 12 ticks.
     */
    private static void updateEffects() {
        for (int i = 0; i < 18; ++i)
            if (effectActive[i]) {
                if ((frameCount & 3) == 0)
                    effectY[i] -= 1;

                if ((frameCount & 1) == 0) {
                    effectFrame[i]++;
                    if (effectFrame[i] == (1 * 6) || effectFrame[i] == (2 * 6))
                        effectActive[i] = false;
                }
            }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < 18; ++i) {
            if (effectActive[i])
                dropSprite.drawCentered(g, cameraX + effectX[i], headerHeight
                        + cameraY + effectY[i], effectFrame[i], 0, false);
        }
    }

    /**
     * First free slot, or slot 23 when all are busy.
     */
    private static void spawnPuff(int x, int y) {
        int s;
        for (s = 0; puffActive[s] && s < 23; ++s)
            ;
        puffActive[s] = true;
        puffX[s] = x;
        puffY[s] = y;
        puffFrame[s] = 0;
    }

    /**
     * Puffs last 6 ticks; drawPuffs shows frame puffFrame >> 1, so frames 0, 1 and 2 each stay 2
     * ticks.
     */
    private static void updatePuffs() {
        for (int i = 0; i < 24; ++i) {
            if (puffActive[i]) {
                puffFrame[i]++;
                if (puffFrame[i] == 3 * 2)
                    puffActive[i] = false;
            }
        }
    }

    private static void drawPuffs(Graphics g) {
        for (int i = 0; i < 24; ++i) {
            if (puffActive[i]) {
                sparkSprite.drawCentered(g, cameraX + puffX[i], headerHeight
                        + cameraY + puffY[i], (puffFrame[i] >> 1), 0, false);
            }
        }
    }

}
