/*
 * Checks that toggling music on the settings screen stores the choice as the first byte of the
 * sound record store, and that a fresh start in the same emulator reads it back.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void musicChoiceIsStoredAndReadBackOnTheNextStart() throws Exception {
        Game.title();
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("titleIndex"));
        Game.press(Game.FIRE);
        assertEquals(16, Game.num("screenMode"));
        assertTrue(GameCanvas.soundOn);

        Game.press(Game.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertNull(GameCanvas.music);
        assertEquals(0, Game.firstByte("sound"));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(GameCanvas.soundOn);
        assertEquals(Player.STARTED, GameCanvas.music.getState());
        assertEquals(1, Game.firstByte("sound"));
        // This third toggle turns music off again, which the restart below must find.
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.num("screenMode"));

        // exit, then start again in the same emulator: the canvas reads the store
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(5, Game.num("titleIndex"));
        Game.press(Game.FIRE);
        Game.waitUntil("the end", () -> !Game.running());
        // start() reuses the emulator and its in-memory record stores, so the stored 0 survives.
        Game.start();
        assertFalse(GameCanvas.soundOn);
    }
}
