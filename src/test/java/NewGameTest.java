/*
 * Checks that a new game loads chapter 0 into two layers with loadProgress at 360, and that after
 * entry the player is at (12, 8) and the opening script waits on action kind 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsStageZeroAndStartsItsOpening() throws Exception {
        Game.title();
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screenMode"));
        assertEquals(0, Game.num("chapter"));
        assertEquals(360, Game.num("loadProgress"));
        assertEquals(2, ((TileMap[]) Game.get("layers")).length);
        Game.entered();
        assertEquals(8, Game.waitingOn());
        assertEquals(12, GameCanvas.instance.playerX);
        assertEquals(8, GameCanvas.instance.playerY);
    }
}
