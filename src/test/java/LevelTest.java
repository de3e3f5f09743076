/*
 * Finishes level 1 with the record store kept in files under user.home. Name order makes job08,
 * which takes the flags, run before job09, which walks out through the exit. ContinueTest runs
 * this class in a child JVM and reads the record it leaves behind.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Finishing level 1, with the record store kept in files under user.home */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.toMenu(false, "--rms", "file");
        Phone.newGame();
    }

    @Test
    public void job08EveryFlagTakenOpensTheExit() throws Exception {
        Phone.takeAllFlags();
        assertEquals(0, Spelldango.coinsLeft);
        // solidMap[5][0] becomes 0 once every flag is taken.
        assertEquals(0, Spelldango.solidMap[5][0]);
        assertEquals(15, Spelldango.messageIndex);
    }

    @Test
    public void job09ExitCompletesTheLevelAndSavesProgress() throws Exception {
        Phone.leaveLevel();
        Phone.waitFor("level 2", () -> Spelldango.state == 13 && Spelldango.levelIndex == 1);
        byte[] saved = Phone.storedRecord();
        // Bytes 1 and 2 of the record hold the level index and lives, the same slots continueAt
        // writes into saveData.
        assertEquals(1, saved[1]);
        assertEquals(3, saved[2]);
    }
}
