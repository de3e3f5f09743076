/*
 * Checks SoundController's play and playerUpdate against Player proxies that log each call as
 * name.method into one shared list, in order. A proxy can also be made to fail on start. current,
 * playState and looping are static, so they are reset before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

/** SoundController's rules, played on players that record what they are told */
public class SoundControllerTest {

    final List<String> calls = new ArrayList<String>();

    final SoundController controller = new SoundController();

    /**
     * The proxy answers int methods with 0 and all others with null. If startFails is set, start
     * throws MediaException.
     */
    SoundPlayer sound(String name, boolean startFails) {
        SoundPlayer sound = new SoundPlayer(name);
        sound.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(name + "." + method.getName());
                    if (startFails && method.getName().equals("start")) {
                        throw new MediaException("no audio");
                    }
                    // Returning 0 for int methods such as getState prevents a null from being
                    // unboxed.
                    return method.getReturnType() == int.class ? (Object) 0 : null;
                });
        return sound;
    }

    @Before
    public void silence() {
        SoundController.current = null;
        SoundController.playState = 0;
        SoundController.looping = false;
    }

    @Test
    public void endOfMediaRestartsALoopAndReleasesTheRest() throws Exception {
        SoundPlayer music = sound("music", false);
        // A first argument of 1 means sound is on; with 0, play starts nothing.
        controller.play(1, music, true);
        controller.playerUpdate(music.player, PlayerListener.END_OF_MEDIA, null);
        assertSame(music, SoundController.current);
        // END_OF_MEDIA on the looping current sound starts it again and keeps it current.
        assertEquals(Arrays.asList("music.addPlayerListener", "music.start", "music.start"), calls);

        // play leaves playState at 6, which would make the next play be ignored, so it is cleared
        // here.
        SoundController.playState = 0;
        calls.clear();
        SoundPlayer effect = sound("effect", false);
        controller.play(1, effect, false);
        controller.playerUpdate(effect.player, PlayerListener.END_OF_MEDIA, null);
        assertNull(SoundController.current);
        // Starting the effect stops the music and prefetches it. At its end the non-looping effect
        // is stopped, prefetched and no longer current.
        assertEquals(Arrays.asList("music.stop", "music.prefetch", "effect.addPlayerListener", "effect.start",
                "effect.stop", "effect.prefetch"), calls);

        calls.clear();
        // The music is no longer current, so its end stops it and releases its resources.
        controller.playerUpdate(music.player, PlayerListener.END_OF_MEDIA, null);
        assertEquals("a player that is no longer current is let go",
                Arrays.asList("music.stop", "music.deallocate"), calls);
    }

    @Test
    public void nothingPlaysWhileSoundIsOffOrAnotherSoundJustStarted() throws Exception {
        controller.play(0, sound("music", false), true);
        assertNull(SoundController.current);
        SoundPlayer first = sound("first", false);
        controller.play(1, first, false);
        // While playState is non-zero, a further play is dropped, so the second sound is never
        // touched.
        assertEquals(6, SoundController.playState);
        controller.play(1, sound("second", false), false);
        assertSame(first, SoundController.current);
        assertEquals(Arrays.asList("first.addPlayerListener", "first.start"), calls);
    }

    @Test
    public void aSoundThatCannotStartIsClosedAndDropped() throws Exception {
        SoundPlayer broken = sound("broken", true);
        controller.play(1, broken, true);
        assertNull(SoundController.current);
        // When start throws, the player is closed, the field is set to null and looping is
        // cleared.
        assertNull(broken.player);
        assertFalse(SoundController.looping);
        assertEquals(Arrays.asList("broken.addPlayerListener", "broken.start", "broken.close"), calls);
    }
}
