/*
 * Checks that the system menu's save and the title's continue item bring back the party, stats,
 * items, equipment, flags and map state, that a save refused for want of space leaves the earlier
 * save in place with every store closed, and that an unreadable save leads to the error screen.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresWhatTheSystemMenuSaved() throws Exception {
        Game.newGame();
        Game.joinCompanion();
        Game.press(Game.UP, Game.UP, Game.UP, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);      // the chest
        Game.readToTheEnd();
        ((byte[]) Game.get("equipment"))[3] = 9;
        Game.stats()[30] = 28000;                                    // the most experience there is
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);           // save

        // Clones keep the saved values, since the live arrays go on changing with the game.
        short[] stats = (short[]) Game.stats().clone();
        byte[] items = (byte[]) Game.items().clone();
        boolean[] flags = (boolean[]) ((boolean[]) Game.get("flags")).clone();
        int money = Game.num("money");
        // These steps and the cleared stats[31] come after the save, so continuing must undo them.
        Game.press(Game.UP, Game.UP);
        Game.stats()[31] = 0;

        Game.title();
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("titleIndex"));
        Game.press(Game.FIRE);
        Game.entered();
        assertEquals(1, Game.num("screenMode"));
        assertEquals(0, Game.num("chapter"));
        assertEquals(0, Game.num("currentLayer"));
        assertEquals(5, GameCanvas.instance.playerX);
        assertEquals(8, GameCanvas.instance.playerY);
        assertEquals(money, Game.num("money"));
        assertEquals(2, Game.num("partySize"));
        // Stats 0 to 19, 30 and 31 are compared, leaving 20 to 29 out, and items are compared from
        // index 1.
        for (int i = 0; i < 20; i++) {
            assertEquals("stat " + i, stats[i], Game.stats()[i]);
        }
        assertEquals(stats[30], Game.stats()[30]);
        assertEquals(stats[31], Game.stats()[31]);
        for (int i = 1; i < items.length; i++) {
            assertEquals("item " + i, items[i], Game.items()[i]);
        }
        assertEquals(9, ((byte[]) Game.get("equipment"))[3]);
        assertArrayEquals(flags, (boolean[]) Game.get("flags"));
        TileMap map = Game.map();
        // The map's tile, object sprite and active entries come back as they were saved, and
        // triggerIndex -1 shows no script running.
        assertEquals(2, map.tiles[3][5]);
        assertEquals(11, map.objectSprite[3]);
        assertEquals(0, map.objectActive[4]);
        assertEquals(0, map.objectActive[0]);
        assertEquals(-1, Game.num("triggerIndex"));
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndKeepsTheOneBefore() throws Exception {
        Game.newGame();
        Game.Storage storage = new Game.Storage();
        Game.emulator.setRecordStoreManager(storage);
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);           // saved at (12, 8)
        assertEquals(-2, Game.num("menuCursor"));                    // 存盘完毕
        Game.press(Game.LEFT);
        // With one refusal, the next getSizeAvailable call reports 0 and counts down to 0, so this
        // save fails while later calls see the real space again.
        storage.refusals = 1;
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);
        assertEquals(-3, Game.num("menuCursor"));                    // 存盘失败
        assertTrue(storage.allClosed());

        // Continuing then puts the player back at x 12, where the first, successful save was made.
        Game.title();
        Game.press(Game.RIGHT, Game.FIRE);
        Game.entered();
        assertEquals(12, GameCanvas.instance.playerX);
    }

    @Test
    public void aSaveThatCannotBeReadShowsTheErrorScreen() throws Exception {
        Game.title();
        // A fresh Storage holds no earlier saves; the store opened here is created with no record,
        // which continue cannot read, giving screen 15.
        Game.emulator.setRecordStoreManager(new Game.Storage());
        RecordStore.openRecordStore("YangJianRMS", true).closeRecordStore();  // a save cut short
        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals(15, Game.num("screenMode"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.num("screenMode"));
    }
}
