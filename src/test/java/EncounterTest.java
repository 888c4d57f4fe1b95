/*
 * Checks that with encounterCounter set to 0, walking back and forth starts a battle against enemy
 * 1, whose stats[22] begins at 40.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EncounterTest {
    @Test
    public void walkingOnLayerZeroStartsBattlesWithItsEnemies() throws Exception {
        Game.newGame();
        Game.set("encounterCounter", new Byte((byte) 0));
        // Up to 60 steps, stopping as soon as the screen leaves the map.
        for (int step = 0; step < 60 && Game.num("screenMode") == 1; step++) {
            Game.press(step % 2 == 0 ? Game.RIGHT : Game.LEFT);
        }
        assertEquals(2, Game.num("screenMode"));
        assertEquals(1, Game.num("battleEnemy"));
        assertEquals(1, Game.num("battleSprite"));
        assertEquals(40, Game.stats()[22]);
    }
}
