/*
 * Walks the in-game menu from the map: party status, the item tabs with using herbs and equipping
 * a sword, the equipment screen, casting the companion's healing skill, and the quest text,
 * checking menu states and stat changes along the way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest {
    @Test
    public void statusItemsEquipmentSkillsAndQuest() throws Exception {
        Game.newGame();
        Game.joinCompanion();
        short[] stats = Game.stats();
        // One each of items 1 and 2 fills the first tab, which menuItems then lists as {1, 2}.
        Game.items()[1] = 1;
        Game.items()[2] = 1;

        Game.press(Game.SOFT_LEFT);
        assertEquals(2, Game.num("menuState"));
        Game.press(Game.FIRE);                                  // status of hero and companion
        assertEquals(3, Game.num("menuState"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("menuCursor"));
        Game.press(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);       // items, in four tabs
        assertEquals(4, Game.num("menuState"));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) Game.get("menuItems"));
        Game.press(Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT);    // from the second weapon to a shorter tab
        assertEquals(3, TabBar.selected);
        assertArrayEquals(new byte[] {20}, (byte[]) Game.get("menuItems"));
        // Herbs raise stats[2] from 10 to 20 and use up the one in stock.
        stats[2] = 10;
        Game.press(Game.FIRE, Game.FIRE);                       // use the herbs on the hero
        assertEquals(20, stats[2]);
        assertEquals(0, Game.items()[20]);
        assertEquals(4, Game.num("menuState"));

        Game.press(Game.LEFT, Game.LEFT, Game.LEFT);
        // getStat(5) goes from 30 to 32 once item 1 is worn in equipment slot 0.
        assertEquals(30, ((Number) Game.call("getStat", new Integer(5))).intValue());
        Game.press(Game.FIRE, Game.FIRE);                       // equip the sword
        assertEquals(1, ((byte[]) Game.get("equipment"))[0]);
        assertEquals(32, ((Number) Game.call("getStat", new Integer(5))).intValue());

        Game.press(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);       // equipment
        assertEquals(11, Game.num("menuState"));
        Game.press(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);       // skills: the companion's healing
        assertEquals(6, Game.num("menuState"));
        Game.press(Game.RIGHT, Game.DOWN);
        assertEquals(10, Game.num("selectedItem"));
        Game.press(Game.FIRE);
        assertEquals(7, Game.num("menuState"));
        stats[12] = 10;
        int qi = stats[14];
        Game.press(Game.DOWN, Game.FIRE);
        // The heal adds stats[11] times 4 over 20, truncated: with stats[11] at 100 it would take
        // stats[12] from 10 to 30.
        assertEquals(10 + stats[11] * 4 / 20, stats[12]);
        assertEquals(qi - 5, stats[14]);
        assertEquals(6, Game.num("menuState"));

        Game.press(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);       // the quest text
        assertEquals(8, Game.num("menuState"));
        // FIRE then SOFT_LEFT leaves the quest text and closes the menu, state 0.
        Game.press(Game.FIRE, Game.SOFT_LEFT);
        assertEquals(0, Game.num("menuState"));
    }
}
