/*
 * Runs LevelTest in a child JVM whose user.home is a fresh directory, so its file-backed record
 * store is written there. It then launches the MIDlet in this JVM against the same home and checks
 * that Continue resumes the saved level and lives.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Progress saved by one run of the game is continued by the next */
public class ContinueTest {

    @Test
    public void job14ContinueAfterRestartLoadsSavedLevelAndLives() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "continue-home").toFile();
        // The surefire class path is used when it is set so the child JVM finds the test classes;
        // otherwise this JVM's own class path is used.
        Process first = new ProcessBuilder("java", "-Duser.home=" + home.getAbsolutePath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.junit.runner.JUnitCore", "LevelTest").redirectErrorStream(true)
                .redirectOutput(new File(home, "first-run.log")).start();
        // JUnitCore exits with 0 only when every LevelTest test passes.
        assertEquals("the first run finishes level 1", 0, first.waitFor());

        // This must happen before toMenu launches the MIDlet, so the record store is read from the
        // child's directory.
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.toMenu(false, "--rms", "file");
        // One UP from entry 1 reaches entry 0 only when Continue is offered.
        Phone.press(Phone.UP);
        assertEquals("Continue is offered", 0, Spelldango.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved level", () -> Spelldango.state == 13);
        assertEquals(1, Spelldango.levelIndex);
        assertEquals(3, Spelldango.lives);
    }
}
