import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    private static int storedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sound", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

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
        assertEquals(0, storedSound());
        Game.press(Game.SOFT_RIGHT);
        assertTrue(GameCanvas.soundOn);
        assertEquals(Player.STARTED, GameCanvas.music.getState());
        assertEquals(1, storedSound());
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.num("screenMode"));

        // exit, then start again in the same emulator: the canvas reads the store
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(5, Game.num("titleIndex"));
        Game.press(Game.FIRE);
        Game.waitUntil("the end", () -> !Game.running());
        Game.start();
        assertFalse(GameCanvas.soundOn);
    }
}
