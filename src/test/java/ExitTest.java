/*
 * Checks that choosing the title's last item, index 5, ends the MIDlet, seen as the emulator's
 * current MIDlet no longer being an RPGMIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void lastTitleItemEndsTheMidlet() throws Exception {
        Game.title();
        Game.press(Game.LEFT);
        assertEquals(5, Game.num("titleIndex"));
        assertSame(RPGMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        Game.press(Game.FIRE);
        Game.waitUntil("notifyDestroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet));
    }
}
