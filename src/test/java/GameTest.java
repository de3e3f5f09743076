/*
 * Plays levels with sound off in a single MIDlet that is launched once for the class. Each test
 * starts its own game through newGame or continueAt, so no test relies on an earlier one's level.
 * The hero is moved by writing playerFixedX and playerFixedY directly, which hold pixels shifted
 * left by 8 bits. Rows and columns are 16-pixel tiles, and a row's y is row*16+13.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a level, with sound off; each test starts a new game or a level of its own */
public class GameTest {

    @BeforeClass
    public static void answerNoToSound() throws Exception {
        Phone.toMenu(false);
        // saveData[0] is 0 once the sound question is answered with the right soft key.
        assertEquals(0, Spelldango.saveData[0]);
        assertNull(SoundController.current);
    }

    @Test
    public void job04NewGameLoadsLevelOne() throws Exception {
        Phone.newGame();
        assertEquals(0, Spelldango.levelIndex);
        assertEquals(13, Spelldango.coinsLeft);
        assertEquals(3, Spelldango.lives);
        // The digits hold minutes, tens of seconds and seconds, so 3:00 gives 180 and 2:59 gives
        // 2*60+5*10+9=179.
        assertTrue("3:00, or 2:59 a tick later", Spelldango.timerDigits[0] * 60 + Spelldango.timerDigits[1] * 10
                + Spelldango.timerDigits[2] >= 179);
        int vehicles = 0;
        // This counts rows 13 to 17 that hold an object of types 2 to 7 between x 0 and 176.
        for (int row = 13; row <= 17; row++) {
            vehicles += Phone.find(row, 0, 176, 2, 3, 4, 5, 6, 7) >= 0 ? 1 : 0;
        }
        assertTrue("traffic in the streets", vehicles > 0);
    }

    @Test
    public void job05HeroMovesOneTileAndWallsAndEdgesStopHim() throws Exception {
        Phone.newGame();
        Phone.press(Phone.UP);
        Phone.waitIdle();
        assertEquals(80, Spelldango.playerFixedX >> 8);
        // The hero starts on row 19, at y 19*16+13=317, and one UP moves him a tile up to 301.
        assertEquals(317 - 16, Spelldango.playerFixedY >> 8);
        Phone.press(Phone.LEFT);
        Phone.waitIdle();
        assertEquals(80 - 16, Spelldango.playerFixedX >> 8);
        Phone.putHero(5, 11);
        Phone.press(Phone.LEFT);
        Phone.waitIdle();
        // 5<<12 is column 5 (5*16 pixels, shifted by 8), so the wall keeps him where he was put.
        assertEquals("the wall at column 4, row 11", 5 << 12, Spelldango.playerFixedX);
        Phone.putHero(0, 11);
        Phone.press(Phone.LEFT);
        Phone.waitIdle();
        assertEquals("the map's left edge", 0, Spelldango.playerFixedX);
        Phone.putHero(3, 1);
        Phone.press(Phone.UP);
        Phone.waitIdle();
        // Row 1 is at y 16+13=29, and UP from there leaves y unchanged.
        assertEquals("the closed top row", (1 << 4) + 13, Spelldango.playerFixedY >> 8);
    }

    @Test
    public void job06RiverCarriesARiderAndDrownsAWalker() throws Exception {
        Phone.newGame();
        int[] ride = new int[2];
        Phone.waitFor("a boat or a log", () -> {
            for (int row = 5; row <= 9; row++) {
                // The x range starts at 8 so that x+8 never places the hero to the left of the
                // map's edge.
                int x = Phone.find(row, 8, 100, 10, 11, 12);
                if (x >= 0) {
                    // 8 pixels are added so the hero stands inside the object rather than on its
                    // left end.
                    ride[0] = x + 8;
                    ride[1] = row;
                    return true;
                }
            }
            return false;
        });
        Phone.putHeroAt(ride[0], ride[1]);
        // 400 ms is about five of the game's 80 ms ticks, enough for the ride to shift his x.
        Thread.sleep(400);
        assertTrue(Spelldango.playerAlive);
        assertTrue("carried", Spelldango.playerFixedX != ride[0] << 8);

        int[] gap = new int[2];
        Phone.waitFor("open water", () -> {
            for (int row = 5; row <= 9; row++) {
                for (int column = 1; column < 10; column++) {
                    // A gap is a tile with no object of types 8 to 12 whose x lies between 64
                    // pixels left and 32 pixels right of the tile's left edge.
                    if (Phone.find(row, (column << 4) - 64, (column << 4) + 32, 8, 9, 10, 11, 12) < 0) {
                        gap[0] = column;
                        gap[1] = row;
                        return true;
                    }
                }
            }
            return false;
        });
        Phone.putHero(gap[0], gap[1]);
        Phone.waitFor("falling in", () -> !Spelldango.playerAlive);
        Phone.waitFor("a new hero", () -> Spelldango.playerAlive);
        assertEquals(2, Spelldango.lives);
        // 81152 is 317<<8, the start row's y, so the new hero respawns at the start.
        assertEquals(81152, Spelldango.playerFixedY);
    }

    /**
     * Puts the hero onto an object of the given types on a row and waits until he dies. It first
     * waits for flashTimer to reach 0, because the spawn flash keeps traffic from hitting him.
     */
    static void hitBy(int row, int... types) throws Exception {
        Phone.waitFor("the flash to end", () -> Spelldango.flashTimer == 0);
        int[] x = new int[1];
        Phone.waitFor("traffic on row " + row, () -> (x[0] = Phone.find(row, 0, 130, types)) >= 0);
        // 10 pixels right of the object's x puts him inside it.
        Phone.putHeroAt(x[0] + 10, row);
        Phone.waitFor("a hit", () -> !Spelldango.playerAlive);
    }

    @Test
    public void job07TrafficAndTramCostALifeAndTheLastEndsTheGame() throws Exception {
        Phone.newGame();
        hitBy(3, 17, 18);
        Phone.waitFor("a new hero", () -> Spelldango.playerAlive);
        assertEquals(2, Spelldango.lives);
        // With no lives left, the next hit is the last one.
        Spelldango.lives = 0;
        hitBy(15, 2, 3, 4, 5);
        assertEquals(23, Spelldango.messageIndex);
        // After the last loss the state stays 13 until animTimer reaches 32 and FIRE is pressed.
        Phone.waitFor("the end of the fall", () -> Spelldango.animTimer == 32);
        assertEquals(13, Spelldango.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
    }

    /**
     * Continues at a level with a given number of lives, puts the hero on an item's tile, and
     * waits until no object of types 13 to 16 remains on that row.
     */
    static void pickItem(int level, int lives, int column, int row) throws Exception {
        Phone.continueAt(level, lives);
        Phone.putHero(column, row);
        Phone.waitFor("the item", () -> Phone.find(row, 0, 176, 13, 14, 15, 16) < 0);
    }

    @Test
    public void job10ItemsSlowRushFreezeAndGiveALifeBelowThree() throws Exception {
        pickItem(1, 3, 8, 11);
        assertEquals(1, Spelldango.trafficPace);
        assertEquals(16, Spelldango.messageIndex);
        pickItem(2, 3, 6, 11);
        assertEquals(2, Spelldango.trafficPace);
        pickItem(3, 3, 6, 11);
        assertEquals(1, Spelldango.powerActive);
        // With 2 lives, level 6's item gives a third; with 3 lives it gives none, so lives never
        // exceed 3.
        pickItem(6, 2, 3, 10);
        assertEquals(3, Spelldango.lives);
        assertEquals(19, Spelldango.messageIndex);
        pickItem(6, 3, 3, 10);
        assertEquals("no fourth life", 3, Spelldango.lives);
    }

    @Test
    public void job11TimerCountsDownAndTimeUpCostsALife() throws Exception {
        Phone.newGame();
        // The first digit drops to 2 one tick after 3:00, at 2:59.
        Phone.waitFor("2:59", () -> Spelldango.timerDigits[0] == 2);
        assertArrayEquals(new int[] {2, 5, 9}, Spelldango.timerDigits);
        // Setting the timer to 0:02 makes it run out within seconds.
        Spelldango.timerDigits[0] = 0;
        Spelldango.timerDigits[1] = 0;
        Spelldango.timerDigits[2] = 2;
        Phone.waitFor("time up", () -> !Spelldango.playerAlive);
        assertArrayEquals(new int[] {0, 0, 0}, Spelldango.timerDigits);
        assertEquals(22, Spelldango.messageIndex);
        Phone.waitFor("a new hero", () -> Spelldango.playerAlive);
        assertEquals(2, Spelldango.lives);
        // The new hero gets a full 3:00 again.
        assertArrayEquals(new int[] {3, 0, 0}, Spelldango.timerDigits);
    }

    @Test
    public void job12StarPausesAndResumesTheTimer() throws Exception {
        Phone.newGame();
        Phone.press(Phone.STAR);
        assertTrue(Spelldango.paused);
        // A clone is needed because the game keeps updating the array in place.
        int[] stopped = Spelldango.timerDigits.clone();
        Thread.sleep(2000);
        assertArrayEquals(stopped, Spelldango.timerDigits);
        Phone.press(Phone.STAR);
        assertFalse(Spelldango.paused);
        // Only the seconds digit is compared, since it is the first to change after resuming.
        Phone.waitFor("the timer", () -> Spelldango.timerDigits[2] != stopped[2]);
    }

    @Test
    public void job13RightSoftLeavesAndContinueResumesTheSameLevel() throws Exception {
        Phone.newGame();
        // The flag on column 2 of row 19 takes coinsLeft from 13 to 12.
        Phone.putHero(2, 19);
        Phone.waitFor("a flag", () -> Spelldango.coinsLeft == 12);
        // Moving to column 3 gives a position that must survive leaving and continuing.
        Phone.putHero(3, 19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
        // Continue sits at entry 0 after a game has been left, and the cursor starts there.
        assertEquals(0, Spelldango.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level", () -> Spelldango.state == 13);
        assertEquals(0, Spelldango.levelIndex);
        assertEquals(12, Spelldango.coinsLeft);
        // 3<<12 is column 3, so the hero's position is kept as well as the flags.
        assertEquals(3 << 12, Spelldango.playerFixedX);
    }
}
