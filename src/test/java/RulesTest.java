/*
 * Calls GameCanvas's rule methods directly on the title-screen canvas: the five condition kinds of
 * a trigger, the limits on damage, and level-ups from experience.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void title() throws Exception {
        Game.title();
    }

    private static boolean holds(int trigger) {
        // Asks checkCondition, with 0 as its first argument, whether the given trigger of the
        // current layer holds.
        return ((Boolean) Game.call("checkCondition", new Integer(0), new Byte((byte) trigger))).booleanValue();
    }

    /**
     * Sets lastX and lastY along with the position, so the game sees the player standing still
     * rather than mid-step.
     */
    private static void stand(int x, int y) {
        GameCanvas.instance.playerX = (byte) x;
        GameCanvas.instance.playerY = (byte) y;
        GameCanvas.lastX = (byte) x;
        GameCanvas.lastY = (byte) y;
    }

    @Test
    public void conditionKinds() throws Exception {
        int[] none = {0, 0, 0, 0};
        TileMap map = TileMapTest.load(new TileMap(), TileMapTest.TILES,
                // rows 2-4 and columns 3-5; facing (6, 7); flag 9 set; won against enemy 12; entered
                new int[] {5, 5, 5, 5, 2, 2, 3, 4, 5, 3, 6, 7, 0, 0, 4, 9, 1, 0, 0, 5, 12, 0, 0, 0, 1, 0, 0, 0},
                none, new int[] {5, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 2, 0, 1, 1, 3, 0, 1, 1, 4, 0}, "|", new int[] {0});
        // The test map becomes the sole layer, so checkCondition reads its triggers.
        Game.set("layers", new TileMap[] {map});
        Game.set("currentLayer", new Byte((byte) 0));

        // Trigger 0 passes for x from 2 to 4 and y from 3 to 5: (2, 3) and (4, 5) are its corners,
        // while (5, 4), (3, 2) and (3, 6) each fall one outside.
        stand(2, 3);
        assertTrue(holds(0));
        stand(4, 5);
        assertTrue(holds(0));
        stand(5, 4);
        assertFalse(holds(0));
        stand(3, 2);
        assertFalse(holds(0));
        stand(3, 6);
        assertFalse(holds(0));
        stand(3, 4);
        GameCanvas.lastX = 2;
        assertFalse("not while a step is under way", holds(0));
        stand(3, 4);

        // Trigger 1 compares triggerX and triggerY with (6, 7); trigger 2 reads flag 9; trigger 3
        // compares triggerId with 12.
        Game.set("triggerX", new Byte((byte) 6));
        Game.set("triggerY", new Byte((byte) 7));
        assertTrue(holds(1));
        Game.set("triggerY", new Byte((byte) 8));
        assertFalse(holds(1));

        boolean[] flags = (boolean[]) Game.get("flags");
        flags[9] = false;
        assertFalse(holds(2));
        flags[9] = true;
        assertTrue(holds(2));

        Game.set("triggerId", new Byte((byte) 12));
        assertTrue(holds(3));
        Game.set("triggerId", new Byte((byte) 11));
        assertFalse(holds(3));

        assertFalse(holds(4));
        Game.set("stageReady", Boolean.TRUE);
        assertTrue(holds(4));
        // stageReady is put back to false so the shared canvas is left as the other tests expect.
        Game.set("stageReady", Boolean.FALSE);
    }

    @Test
    public void damageIsAtLeastOneAndHpStopsAtZero() throws Exception {
        short[] stats = Game.stats();
        Game.call("resetState");
        Game.set("battleEnemy", new Byte((byte) 1));
        // an enemy of level 1 with no agility cannot dodge; a defence over 250 takes 1
        stats[20] = 1;
        stats[22] = 50;
        stats[26] = 251;
        stats[29] = 0;
        Game.call("attack", new Integer(0), new Integer(2), new Integer(0));
        assertEquals(49, stats[22]);
        // A defence of 1 against 3 left: stats[22] ends at 0, not below it.
        stats[26] = 1;
        stats[22] = 3;
        Game.call("attack", new Integer(0), new Integer(2), new Integer(0));
        assertEquals(0, stats[22]);
    }

    @Test
    public void levelsComeAtTheThresholdAndStopAtTwenty() throws Exception {
        short[] stats = Game.stats();
        Game.call("resetState");
        // 20 experience at level 1 gives no level; 21 gives one, to level 2, raising stats[1] past
        // 40 and refilling stats[2] and stats[4] to stats[1] and stats[3].
        stats[30] = 20;
        assertEquals(0, ((Number) Game.call("checkLevelUp")).intValue());
        stats[30] = 21;
        stats[2] = 1;
        assertEquals(1, ((Number) Game.call("checkLevelUp")).intValue());
        assertEquals(2, stats[0]);
        assertTrue(stats[1] > 40);
        assertEquals(stats[1], stats[2]);
        assertEquals(stats[3], stats[4]);

        // At level 20 levelUp changes neither the level nor stats[1].
        stats[0] = 20;
        short hp = stats[1];
        Game.call("levelUp", new Byte((byte) 0));
        assertEquals(20, stats[0]);
        assertEquals(hp, stats[1]);
    }
}
