import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

/** Runs the MIDlet in MicroEmulator's headless mode and presses its keys as a user does */
public class Phone {

    /**
     * Codes handed straight to the canvas's keyPressed; STAR is the character '*'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*';

    /** Starts the MIDlet suite, once per JVM, and waits for its canvas */
    public static void launch(String... options) throws InterruptedException {
        // Two extra slots: the class-loader flag first, the MIDlet class last.
        final String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "TestMIDP";
        // On its own thread so the test can go on pressing keys.
        new Thread(() -> org.microemu.app.Headless.main(args)).start();
        waitFor("the canvas", () -> TestMIDP.canvas != null);
    }

    /** Launches, skips the splash and answers the sound question */
    public static void toMenu(boolean sound, String... options) throws InterruptedException {
        launch(options);
        waitFor("the splash", () -> Spelldango.state == 2);
        press(FIRE);
        waitFor("the sound question", () -> Spelldango.state == 3);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the menu", () -> Spelldango.state == 5);
    }

    /** Holds a key down for a few of the game's 80 ms ticks */
    public static void press(int key) throws InterruptedException {
        TestMIDP.canvas.keyPressed(key);
        // Held for 200 ms, over two 80 ms ticks, so the game sees it down. The 100 ms after
        // release lets it see the key up before the next press.
        Thread.sleep(200);
        TestMIDP.canvas.keyReleased(key);
        Thread.sleep(100);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 30 s limit, polled every 10 ms, turns a hang into a failure naming the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Leaves a game with the right soft key */
    public static void backToMenu() throws InterruptedException {
        // Right soft is pressed only while a level is shown (state 13); any other screen is waited
        // on until the menu is back.
        if (Spelldango.state == 13) {
            press(RIGHT_SOFT);
        }
        waitFor("the menu", () -> Spelldango.state == 5);
    }

    /** Moves the menu cursor to an entry and picks it with fire */
    public static void select(int index) throws InterruptedException {
        backToMenu();
        while (Spelldango.menuIndex != index) {
            press(Spelldango.menuIndex < index ? DOWN : UP);
        }
        press(FIRE);
    }

    public static void newGame() throws InterruptedException {
        select(1);
        waitFor("level 1", () -> Spelldango.state == 13 && Spelldango.flashTimer == 0);
    }

    /** Continues from progress as if the record store held it */
    public static void continueAt(int level, int lives) throws InterruptedException {
        backToMenu();
        // Cleared so only the saved progress set below offers Continue.
        Spelldango.resumed = false;
        // Level and lives are kept as bytes, as in the stored record.
        Spelldango.saveData[1] = (byte) level;
        Spelldango.saveData[2] = (byte) lives;
        select(0);
        waitFor("the level", () -> Spelldango.state == 13 && Spelldango.levelIndex == level
                && Spelldango.flashTimer == 0);
    }

    /** Puts the hero on a tile of the 16-pixel map grid */
    public static void putHero(int column, int row) {
        putHeroAt(column << 4, row);
    }

    /** Puts the hero at pixel x on a map row */
    public static void putHeroAt(int x, int row) {
        // Pixels to fixed point with 8 fraction bits; y is the row's top plus 13, e.g. row 19
        // gives (304 + 13) << 8 = 81152.
        Spelldango.playerFixedX = x << 8;
        Spelldango.playerFixedY = ((row << 4) + 13) << 8;
    }

    public static void waitIdle() throws InterruptedException {
        waitFor("the hero to stop", () -> !(Spelldango.movingUp || Spelldango.movingDown
                || Spelldango.movingLeft || Spelldango.movingRight));
    }

    /** Finds a row object of one of the given types whose x lies in [from, to]; -1 if none */
    public static int find(int row, int from, int to, int... types) {
        // Six lanes per row are scanned lane by lane, and the first match is returned.
        for (int lane = 0; lane < 6; lane++) {
            for (int type : types) {
                int x = Spelldango.cellFixedX[lane][row] >> 8;
                if (Spelldango.cellTypes[lane][row] == type && x >= from && x <= to) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** Takes each flag in turn; the hero stands in a spawn flash, so traffic can't hit him */
    public static void takeAllFlags() throws InterruptedException {
        for (int lane = 0; lane < 6; lane++) {
            for (int row = 0; row < 20; row++) {
                if (Spelldango.cellTypes[lane][row] == 1) {
                    int before = Spelldango.coinsLeft, l = lane, r = row;
                    // Set before moving him, so traffic on the flag's row can't hit him there.
                    Spelldango.flashTimer = 16;
                    putHero(Spelldango.cellColumn[lane][row], row);
                    waitFor("the flag", () -> Spelldango.cellTypes[l][r] != 1);
                    assertTrue(Spelldango.coinsLeft == before - 1);
                }
            }
        }
        // Column 5, row 1, from which the single UP in leaveLevel walks into the exit.
        putHero(5, 1);
        waitFor("the flash to end", () -> Spelldango.flashTimer == 0);
    }

    /** Walks up through the open exit and confirms the level with fire */
    public static void leaveLevel() throws InterruptedException {
        press(UP);
        waitFor("level complete", () -> Spelldango.reachedExit && Spelldango.messageIndex == 21);
        press(FIRE);
    }

    public static byte[] storedRecord() throws Exception {
        // false opens without creating; record 1 holds sound, level and lives in bytes 0 to 2.
        RecordStore store = RecordStore.openRecordStore("FR031", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
