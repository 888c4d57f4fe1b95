/*
 * Plays the triggers of stage 0 from the title: the opening dialogue, a party join, the chest and
 * the guard's battle. After each, it checks the map, flags, items and counters that step left.
 * Game.readToTheEnd moves past dialogue, and states 6 and 7 are the waits the steps pass through.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    @Test
    public void stageZeroTriggersRunAsTheStageFileSays() throws Exception {
        Game.title();
        Game.press(Game.FIRE);
        Game.noEncounters();
        Game.entered();
        assertEquals(8, Game.waitingOn());
        Game.press(Game.FIRE);
        assertEquals(6, Game.waitingOn());
        assertEquals(12, Game.map().posX);
        assertEquals(8, Game.map().posY);
        // pages of two lines at the width the game measured for its font, the speaker's name first
        TileMap m = Game.map();
        int step = Game.step();
        String[] speakers = {"", "禄东赞: ", "吉鲁: "};
        // Characters on the current step's pages: the speaker's prefix, picked by actionArg, plus
        // the line's text.
        int length = speakers[m.actionArg[step]].length() + Game.text(m.actionA[step]).length();
        int pages = 1;
        // Presses on while each press moves one page further, so pages ends one past the number of
        // pages shown.
        while (Game.waitingOn() == 6 && Game.num("subIndex") + 1 == pages) {
            Game.press(Game.FIRE);
            pages++;
        }
        // There are two lines to a page: at 10 characters a line, 25 characters give (24 / 20) + 1
        // = 2 pages.
        assertEquals((length - 1) / (GameCanvas.charsPerLine * 2) + 1, pages - 1);
        Game.readToTheEnd();
        assertEquals(Game.text(2), Game.get("sceneText"));

        short[] stats = Game.stats();
        Game.press(Game.LEFT, Game.FIRE);
        assertEquals(6, Game.waitingOn());
        Game.readToTheEnd();
        assertEquals(2, Game.num("partySize"));
        assertTrue(stats[10] >= stats[0]);
        assertEquals(1, ((byte[]) Game.get("unlocked"))[10]);
        assertEquals(1, Game.items()[20]);
        assertEquals(150, Game.num("money"));
        assertEquals(0, Game.map().objectActive[0]);

        // the chest, from (5, 8) facing down
        Game.press(Game.UP, Game.UP, Game.UP, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(7, Game.waitingOn());
        Game.readToTheEnd();
        assertTrue(((boolean[]) Game.get("flags"))[0]);
        assertEquals(2, Game.map().tiles[3][5]);
        assertEquals(11, Game.map().objectSprite[3]);
        assertEquals(0, Game.map().objectActive[4]);
        assertEquals(1, Game.items()[21]);
        Game.press(Game.FIRE);
        // After the chest's trigger, a further FIRE leaves no trigger running.
        assertEquals(-1, Game.num("triggerIndex"));

        // the guard, from (5, 5) facing left: his line, then his battle
        Game.press(Game.UP, Game.UP, Game.RIGHT, Game.UP, Game.LEFT, Game.FIRE);
        assertEquals(6, Game.waitingOn());
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("screenMode"));
        assertEquals(2, Game.num("battleEnemy"));
        stats[22] = 1;
        stats[2] = stats[1] = 999;
        // Presses FIRE until battle state 4, the battle's end, then once more to return to the map
        // in mode 1.
        Game.pressUntil("the battle's end", Game.FIRE, () -> Game.num("battleState") == 4);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screenMode"));
        assertEquals(7, Game.waitingOn());
        assertEquals(Game.text(5), Game.text(Game.map().actionArg[Game.map().groupActions[Game.num("triggerIndex")][0]]));
        Game.readToTheEnd();
        assertTrue(((boolean[]) Game.get("flags"))[1]);
        assertEquals(0, Game.map().objectActive[2]);
    }
}
