/*
 * Walks through launch, the splash, the sound question and the menu screens with sound on. Name
 * order runs the tests one after another on a single MIDlet, and each test starts on the screen
 * the one before it left, so they cannot run alone. Entries are picked by index through
 * Phone.select: 0 continues, 1 starts a game, 2 switches sound, 3 shows help, 4 shows about and 5
 * exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menu and its screens, with sound on, in the order a user meets them */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static void assertMusic(int sound) {
        // The controller's current sound must be the given entry of sounds, and its player must be
        // in the STARTED state.
        assertSame(Spelldango.sounds[sound], SoundController.current);
        assertEquals(Player.STARTED, SoundController.current.player.getState());
    }

    @Test
    public void job01StartLoadsThenShowsSplashAndSoundQuestion() throws Exception {
        Phone.launch();
        Phone.waitFor("loading", () -> Spelldango.state == 1);
        Phone.waitFor("the splash", () -> Spelldango.state == 2);
        // loadStep is 14 by the time the splash appears.
        assertEquals(14, Spelldango.loadStep);
        Phone.waitFor("the sound question", () -> Spelldango.state == 3);
        // textLines holds char arrays, and entries 8 to 10 form the sound question.
        assertEquals("Sound on?", new String(Spelldango.textLines[8]));
        assertEquals("Yes", new String(Spelldango.textLines[9]));
        assertEquals("No", new String(Spelldango.textLines[10]));
    }

    @Test
    public void job02LeftSoftTurnsSoundOnAndPlaysMenuMusic() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
        assertEquals(1, Spelldango.saveData[0]);
        assertMusic(0);
    }

    @Test
    public void job03MenuCursorMovesWithinItsEntries() throws Exception {
        Phone.press(Phone.DOWN);
        // This test runs after job03ContinueOnly, which leaves the cursor on entry 1, so one DOWN
        // reaches 2.
        assertEquals(2, Spelldango.menuIndex);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        // Four more DOWNs from 2 would reach 6, but the cursor stops at 5, the last entry.
        assertEquals(5, Spelldango.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(4, Spelldango.menuIndex);
    }

    @Test
    public void job03ContinueOnlyWithProgressOrALeftGame() throws Exception {
        // The cursor is brought to entry 1 first, so one more UP shows whether it can reach entry
        // 0.
        while (Spelldango.menuIndex > 1) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.UP);
        assertEquals("no progress: Continue is hidden", 1, Spelldango.menuIndex);
        // A non-zero saveData[1] counts as saved progress, and is reset afterwards so later tests
        // see none.
        Spelldango.saveData[1] = 2;
        Phone.press(Phone.UP);
        assertEquals("saved progress: Continue is there", 0, Spelldango.menuIndex);
        Spelldango.saveData[1] = 0;
        Phone.press(Phone.DOWN);
        // resumed on its own also makes Continue available.
        Spelldango.resumed = true;
        Phone.press(Phone.UP);
        assertEquals("a game left: Continue is there", 0, Spelldango.menuIndex);
        Spelldango.resumed = false;
        Phone.press(Phone.DOWN);
    }

    @Test
    public void job15SoundEntryTurnsMusicOffAndOnAndSavesIt() throws Exception {
        Phone.select(2);
        assertEquals(0, Spelldango.saveData[0]);
        assertNull(SoundController.current);
        // storedRecord reads record 1 of the store, whose byte 0 follows saveData[0], so each
        // switch is also saved.
        assertEquals(0, Phone.storedRecord()[0]);
        Phone.select(2);
        assertEquals(1, Spelldango.saveData[0]);
        assertMusic(0);
        assertEquals(1, Phone.storedRecord()[0]);
    }

    @Test
    public void job16HelpScrollsAndAboutShowsThenBothGoBack() throws Exception {
        Phone.select(3);
        Phone.waitFor("help", () -> Spelldango.state == 6);
        // listLayout[0] is the number of laid-out lines, and more lines than visible rows means
        // help can scroll.
        assertTrue(Spelldango.listLayout[0] > Spelldango.listVisibleRows);
        Phone.press(Phone.DOWN);
        assertEquals(1, Spelldango.listScroll);
        Phone.press(Phone.UP);
        // The second UP starts at scroll 0, so it checks that scrolling stops there.
        Phone.press(Phone.UP);
        assertEquals(0, Spelldango.listScroll);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
        Phone.select(4);
        Phone.waitFor("about", () -> Spelldango.state == 7);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
    }

    @Test
    public void job16HelpTextWrapsAtBarsAndBetweenWords() throws Exception {
        Phone.select(3);
        Phone.waitFor("help", () -> Spelldango.state == 6);
        char[] text = Spelldango.textLines[25];
        int[] layout = Spelldango.listLayout;
        int next = 0;
        for (int i = 0; i < layout[0]; i++) {
            // Each line entry from index 6 on packs its start in the upper 16 bits and its length
            // in the low 15 bits, so start 40 with length 25 is (40<<16)|25.
            int start = layout[6 + i] >>> 16, length = layout[6 + i] & 0x7FFF;
            assertEquals("lines follow each other", next, start);
            String line = new String(text, start, length);
            assertFalse(line, line.indexOf('|') >= 0);
            assertTrue(line, Spelldango.fonts[0].stringWidth(line) <= Spelldango.screenWidth - 12);
            next = start + length;
            if (next < text.length) {
                // The character that ends a line is a bar or a space, and it belongs to no line,
                // so it is skipped.
                assertTrue(line, text[next] == '|' || text[next] == ' ');
                next++;
            }
        }
        assertEquals("the whole text is laid out", text.length, next);
        // The left soft key also leaves help, as the right soft key did in the previous test.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
    }

    @Test
    public void job17LastLevelEndsWithEndingTextAndMusic() throws Exception {
        // This continues at level index 11, and its exit leads to state 9, the ending.
        Phone.continueAt(11, 3);
        Phone.takeAllFlags();
        Phone.leaveLevel();
        Phone.waitFor("the ending", () -> Spelldango.state == 9);
        // sounds[1] plays during the ending.
        assertMusic(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Spelldango.state == 5);
    }

    @Test
    public void job18ExitDestroysTheMidletAndEndsTheGameThread() throws Exception {
        Thread game = Spelldango.gameThread;
        Phone.select(5);
        // The emulator hands control back to its launcher once the MIDlet is destroyed.
        Phone.waitFor("the launcher", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof TestMIDP));
        // Destroying the MIDlet clears gameThread.
        assertNull(Spelldango.gameThread);
        // MicroEmulator's window interrupts a destroyed MIDlet's threads; headless does not
        game.interrupt();
        // The join is bounded so the test fails rather than hangs if the thread does not end.
        game.join(10000);
        assertFalse(game.isAlive());
    }
}
