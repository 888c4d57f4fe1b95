/*
 * From a new game at (12, 8), checks each move of the arrows and number keys, a wall stop, and
 * doors between layers 0 and 1. at checks that the map position follows the player.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
    private static void at(int x, int y) {
        GameCanvas c = GameCanvas.instance;
        assertEquals("row", x, c.playerX);
        assertEquals("column", y, c.playerY);
        assertEquals("camera row", x, Game.map().posX);
        assertEquals("camera column", y, Game.map().posY);
    }

    @Test
    public void arrowsAndDiagonalKeysWalkWallsStopAndDoorsChangeTheLayer() throws Exception {
        Game.newGame();
        at(12, 8);
        Game.press(Game.LEFT);
        at(11, 8);
        Game.press(Game.UP);
        at(11, 7);
        Game.press(Game.RIGHT);
        at(12, 7);
        Game.press(Game.DOWN);
        at(12, 8);
        Game.press(Canvas.KEY_NUM1);
        at(11, 8);
        Game.press(Canvas.KEY_NUM9);
        at(12, 8);
        Game.press(Canvas.KEY_NUM3);
        at(12, 7);
        Game.press(Canvas.KEY_NUM7);
        at(12, 8);

        // Three RIGHT presses move only two cells, yet facing ends at 4.
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        at(14, 8);
        assertEquals(4, GameCanvas.facing);

        // Six UP presses pass through a door into layer 1 at (4, 3), and one RIGHT there leads
        // back to layer 0 at (13, 2).
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
        assertEquals(1, Game.num("currentLayer"));
        at(4, 3);
        Game.press(Game.RIGHT);
        assertEquals(0, Game.num("currentLayer"));
        at(13, 2);
    }
}
