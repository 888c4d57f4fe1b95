/*
 * Buys from the first shop until money runs short, looks at a description and closes the shop,
 * then walks into the house and sells to its buyer, checking money, item counts and that each
 * closed shop hands control back to the script.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyRefuseDescribeCloseAndSell() throws Exception {
        Game.newGame();
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);
        assertEquals(9, Game.num("menuState"));
        assertEquals(0, Game.num("menuCursor"));
        Game.press(Game.FIRE);                                  // 生铁剑, 35
        // Money starts at 100 here: 35 leaves 65, then 60 leaves 5, too little for another 60.
        assertEquals(65, Game.num("money"));
        assertEquals(1, Game.items()[1]);
        Game.press(Game.DOWN, Game.FIRE);                       // 青铜剑, 60
        assertEquals(5, Game.num("money"));
        Game.press(Game.FIRE);                                  // refused: money is short
        assertEquals(5, Game.num("money"));
        assertEquals(1, Game.items()[2]);
        Game.press(Game.RIGHT);
        assertEquals(10, Game.num("menuState"));
        assertEquals(2, Game.num("selectedShopItem"));
        Game.press(Game.FIRE);
        assertEquals(9, Game.num("menuState"));
        Game.press(Game.SOFT_LEFT);                             // closed: the script goes on
        assertEquals(0, Game.num("menuState"));
        assertEquals(7, Game.waitingOn());
        Game.readToTheEnd();

        // the house, and its buyer at (1, 3)
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
        // The walk ends on the house's layer, 1.
        assertEquals(1, Game.num("currentLayer"));
        Game.press(Game.LEFT, Game.LEFT, Game.FIRE);
        assertEquals(9, Game.num("menuState"));
        assertEquals(4, Game.num("menuCursor"));
        Game.press(Game.FIRE);                                  // half of 35
        // Selling item 1 adds 17, half of 35 rounded down, so 5 becomes 22.
        assertEquals(22, Game.num("money"));
        assertEquals(0, Game.items()[1]);
        Game.press(Game.SOFT_LEFT);
        assertEquals(7, Game.waitingOn());
        Game.readToTheEnd();
    }
}
