/*
 * Starts the game and checks the order logo, splash, title: screen mode 12 holds while titleImage
 * changes, then mode 11 brings the font and item 0. The path strings serve only as failure
 * messages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLogoThenSplashThenTitle() throws Exception {
        Game.start();
        assertEquals(12, Game.num("screenMode"));
        Object logo = Game.get("titleImage");
        assertNotNull("/net.png", logo);
        Game.waitUntil("the splash", () -> Game.get("titleImage") != logo);
        assertNotNull("/sp.png", Game.get("titleImage"));
        assertEquals(12, Game.num("screenMode"));
        Game.waitUntil("the title", () -> Game.num("screenMode") == 11);
        assertNotNull(Game.get("fontImage"));
        assertEquals(0, Game.num("titleIndex"));
        Game.paint();
    }
}
