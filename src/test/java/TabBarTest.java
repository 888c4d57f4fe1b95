/*
 * Checks that TabBar.moveSelection returns true only when LEFT or RIGHT moves the selection. It
 * stops at both ends and ignores FIRE, and a second init starts again at tab 0 even with 1 as its
 * last argument.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TabBarTest {
    @Test
    public void leftAndRightMoveTheSelectionWithinTheTabs() throws Exception {
        Game.start();
        TabBar.init(0, new String[] {"武器", "身体", "饰品"}, new int[] {22, 23, 24}, 0);
        assertEquals(0, TabBar.selected);
        assertFalse(TabBar.moveSelection(Canvas.LEFT));
        assertTrue(TabBar.moveSelection(Canvas.RIGHT));
        assertTrue(TabBar.moveSelection(Canvas.RIGHT));
        assertEquals(2, TabBar.selected);
        assertFalse(TabBar.moveSelection(Canvas.RIGHT));
        assertFalse(TabBar.moveSelection(Canvas.FIRE));
        assertTrue(TabBar.moveSelection(Canvas.LEFT));
        assertEquals(1, TabBar.selected);
        TabBar.init(1, new String[] {"武器", "身体"}, new int[] {22, 23}, 1);
        assertEquals(0, TabBar.selected);
    }
}
