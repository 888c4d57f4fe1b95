/*
 * Walks the in-game menu from a new game: SOFT_RIGHT opens it, the first item closes it and the
 * second creates the YangJianRMS store. The third toggles sound and music, and the one below it
 * returns to the title.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest {
    private static boolean saved() {
        // listRecordStores gives null when the MIDlet has no stores, hence the null check.
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains("YangJianRMS");
    }

    @Test
    public void continueSaveMusicAndBackToTheTitle() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, Game.num("menuState"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("menuState"));

        assertFalse(saved());
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);
        assertTrue(saved());
        assertEquals(0, Game.num("menuState"));

        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertNull(GameCanvas.music);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.soundOn);
        assertNotNull(GameCanvas.music);

        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(11, Game.num("screenMode"));
    }
}
