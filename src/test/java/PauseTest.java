/*
 * Checks that pausing releases the music player and resuming starts a new one on the same screen,
 * 13, unless soundOn has been cleared in between.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsMusicAndResumeRestartsItOnTheSameScreen() throws Exception {
        GameCanvas canvas = Game.title();
        Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(13, Game.num("screenMode"));
        assertEquals(Player.STARTED, GameCanvas.music.getState());

        RPGMIDlet.instance.pauseApp();
        canvas.hideNotify();
        assertNull(GameCanvas.music);
        RPGMIDlet.instance.startApp();
        canvas.showNotify();
        assertEquals(Player.STARTED, GameCanvas.music.getState());
        assertSame(canvas, Display.getDisplay(RPGMIDlet.instance).getCurrent());
        assertEquals(13, Game.num("screenMode"));

        // with the music off, resuming leaves it off
        canvas.hideNotify();
        // soundOn is set directly here, not through the settings screen, so no record store is
        // written.
        GameCanvas.soundOn = false;
        canvas.showNotify();
        assertNull(GameCanvas.music);
    }
}
