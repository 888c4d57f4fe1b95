/*
 * Drives the title menu's items, the help screen and the about screen. select presses RIGHT until
 * the wanted item, so it never returns for an item the menu skips.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleScreensTest {
    private static void select(int index) {
        while (Game.num("titleIndex") != index) {
            Game.press(Game.RIGHT);
        }
    }

    @Test
    public void leftAndRightWalkTheSixItemsAndSkipContinueWithoutASave() throws Exception {
        Game.title();
        // Relies on no YangJianRMS store existing: RIGHT from 0 skips continue, item 1, and LEFT
        // and RIGHT wrap between 0 and 5.
        select(0);
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("titleIndex"));
        Game.press(Game.LEFT);
        assertEquals(0, Game.num("titleIndex"));
        Game.press(Game.LEFT);
        assertEquals(5, Game.num("titleIndex"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.num("titleIndex"));

        // An empty store is enough to bring continue back, and finally deletes it so later tests
        // start without a save.
        RecordStore.openRecordStore("YangJianRMS", true).closeRecordStore();
        try {
            Game.press(Game.RIGHT);
            assertEquals(1, Game.num("titleIndex"));
        } finally {
            RecordStore.deleteRecordStore("YangJianRMS");
        }
    }

    @Test
    public void helpHasTwoPagesTurnedByRightSoftAndLeftSoftGoesBack() throws Exception {
        Game.title();
        select(3);
        Game.press(Game.FIRE);
        assertEquals(13, Game.num("screenMode"));
        assertEquals(0, Game.num("helpPage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, Game.num("helpPage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("helpPage"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.num("screenMode"));
    }

    @Test
    public void aboutGoesBackWithLeftSoftOnly() throws Exception {
        Game.title();
        select(4);
        Game.press(Game.FIRE);
        assertEquals(17, Game.num("screenMode"));
        // FIRE and SOFT_RIGHT leave the about screen, mode 17, open.
        Game.press(Game.FIRE, Game.SOFT_RIGHT);
        assertEquals(17, Game.num("screenMode"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.num("screenMode"));
    }
}
